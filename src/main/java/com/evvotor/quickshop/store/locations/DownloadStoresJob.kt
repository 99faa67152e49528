/*
 * Refreshes the local store table from a JSON store list downloaded from the website, at most once
 * per configured number of minutes. A due run downloads into the cache dir and compares the
 * download with the last applied copy in the files dir, first by size and then by MD5. Only when
 * the two differ does it upsert every store and move the download over the applied copy. The check
 * time is saved once download and comparison finish without throwing, and a process-wide lock
 * keeps concurrent runs from interleaving these steps.
 */
package com.evvotor.quickshop.store.locations

import android.annotation.SuppressLint
import org.apache.commons.codec.digest.DigestUtils
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.IOUtils
import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.base.BaseJob
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.net.URL
import java.sql.SQLException

class DownloadStoresJob : BaseJob(1, true) {

    /**
     * Built on first use by joining the base website URL and the list path from resources.
     */
    private val storeListUrl: String by lazy {
        app.getString(R.string.evvotor_base_url_website) + app.getString(R.string.evvotor_store_list_url)
    }

    @SuppressLint("CommitPrefEdits", "ApplySharedPref")
    override fun onRun() {
        val fileName = app.getString(R.string.evvotor_store_file_name)
        val downloadedFile = File(app.cacheDir, fileName)
        val currentFile = File(app.filesDir, fileName)
        val storeDao = app.database.storeDao
        val sharedPreferences = app.sharedPreferences
        val minutesBetweenChecks = app.resources.getInteger(R.integer.evvotor_store_list_update_check_min_minutes)

        // The lock lives in the companion, so every instance shares it; a second run waits, then
        // usually finds the timestamp fresh and skips.
        synchronized(RUN_CHECK_LOCK) {
            // Check time since last update
            val currentTime = System.currentTimeMillis()
            // A missing key gives -1, so the first run on a device always downloads.
            val lastUpdateCheckTime = sharedPreferences.getLong("KEY_LAST_UPDATE_CHECK", -1)

            // Worked example: with 60 minutes the window is 3,600,000 ms, so a check made at time
            // T allows the next download only after T + 3,600,000.
            if(lastUpdateCheckTime + (minutesBetweenChecks * 60000) < currentTime) {
                downloadStoreListToFile(downloadedFile)

                if(shouldUpdateStoreTable(downloadedFile, currentFile)) {
                    // The table is updated before the file is moved, so if parsing throws, the old
                    // applied copy stays and the next due check sees a difference again.
                    updateStoreList(storeDao, downloadedFile)
                    moveDownloadedFileToCurrent(downloadedFile, currentFile)
                }

                // commit writes synchronously, so the timestamp is stored before the lock is
                // released.
                sharedPreferences.edit().putLong("KEY_LAST_UPDATE_CHECK", currentTime).commit()
            }
        }
    }

    override fun onCancel(cancelReason : Int, throwable : Throwable?) {
        // Only a throwable whose string form equals this exact text posts JobErrorEvent(-1);
        // everything else posts the default event.
        if (throwable != null && throwable.toString() == "retrofit.RetrofitError: 404 Not Found") {
            app.eventBus.post(JobErrorEvent(-1))
        } else app.eventBus.post(JobErrorEvent())

    }

    private fun moveDownloadedFileToCurrent(
        downloadedFile: File,
        currentFile: File
    ) {
        // The existing applied copy is removed first so the rename has no file at its target.
        if (currentFile.exists()) {
            currentFile.delete()
        }

        downloadedFile.renameTo(currentFile)
    }

    private fun updateStoreList(storeDao: StoreDao, downloadedFile: File) {
        // Gson reads the whole file into a list; an empty file yields null, which skips the
        // update.
        val stores: List<StoreJSON>? = FileReader(downloadedFile).use { GsonBuilder().create().fromJson(it, object: TypeToken<List<StoreJSON>>(){}.type) }

        // A null or empty list leaves the table untouched, so a blank download does not clear
        // stored stores.
        if (stores != null && stores.isNotEmpty()) {
            // Each id is collected even when its upsert failed, so the full id list still reaches
            // deleteOthers.
            val storeIdList = stores.map { store ->
                try {
                    storeDao.createOrUpdate(Store(store))
                } catch (e: SQLException) {
                    Log.e(DownloadStoresJob::class.java.name, "Error updating store: " + store.id, e)
                }
                store.id
            }

            try {
                storeDao.deleteOthers(storeIdList)
            } catch (e: SQLException) {
                Log.e(DownloadStoresJob::class.java.name, "Error deleting old stores", e)
            }
        }
    }

    /**
     * A missing applied copy or a different length means update without hashing; equal lengths,
     * say 10,240 bytes each, fall through to comparing MD5 hashes.
     */
    private fun shouldUpdateStoreTable(downloadedFile: File, currentFile: File): Boolean {
        var shouldUpdate = true

        // Check if data size has changed
        if (!currentFile.exists() || downloadedFile.length() != currentFile.length()) {
            shouldUpdate = true

            // Data size is the same - check MD5 sum
        } else
            if (currentFile.exists()) {
                try {
                    val newFileMD5 = md5(downloadedFile)
                    val oldFileMD5 = md5(currentFile)
                    shouldUpdate = newFileMD5 != oldFileMD5
                } catch (e: IOException) {
                    Log.e(DownloadStoresJob::class.java.name, "Error calculating MD5", e)
                    // If hashing fails, the table is left as is, though the check time is still
                    // saved.
                    shouldUpdate = false
                }

            }
        return shouldUpdate
    }

    @Throws(IOException::class)
    private fun md5(file: File): String {
        val inputStream = FileInputStream(file)
        val md5 = DigestUtils.md5Hex(inputStream)
        inputStream.close()
        return md5
    }

    @Throws(IOException::class)
    private fun downloadStoreListToFile(downloadedFile: File) {
        // Any network or file error propagates out of onRun before the timestamp is saved, so the
        // next run retries the download.
        val url = URL(storeListUrl)
        val outputStream = FileOutputStream(downloadedFile)
        // Both streams are closed by use, and the cache file is overwritten on each download.
        url.openStream().use { input -> outputStream.use { IOUtils.copy(input, it) } }
    }

    companion object {
        private val RUN_CHECK_LOCK = Any()
    }
}
