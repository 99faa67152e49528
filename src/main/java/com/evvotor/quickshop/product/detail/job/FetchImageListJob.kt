/*
 * Fetches a product's image list from the image host as a background job and posts full image URLs
 * on the event bus. onRun requests the list for the product id with ID_SUFFIX appended, strips the
 * wrapper around the JSON body, and parses the result into ImageSet. It then turns each
 * comma-separated entry into a URL. A failed response posts a JobErrorEvent after reporting to
 * Crashlytics, and onCancel posts one carrying the throwable's message.
 */
package com.evvotor.quickshop.product.detail.job

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.evvotor.quickshop.R
import com.evvotor.quickshop.app.JobErrorEvent
import com.evvotor.quickshop.app.RestClient
import com.evvotor.quickshop.app.base.BaseJob


import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * Request all the image's url.
 */
class FetchImageListJob(private val productId: String) : BaseJob() {
    override fun onRun() {
        val call: Call<ResponseBody> = RestClient(app!!, app!!.getString(R.string.evvotor_image_url)).getApiService().getImageListJson(productId + ID_SUFFIX)
        val response: Response<ResponseBody> = call.execute()
        if (response.isSuccessful) {
            val responseBody = response.body()
            val json = responseBody?.string() ?: ""
            Log.i(TAG, "JSON: $json")
            // Strip the JSONP wrapper around the image set JSON
            val imageSetJson = json
                    .replace("/*jsonp*/s7jsonResponse(", "")
                    .replace(",\"\");", "")
            val gson = Gson()
            val imageSet = gson.fromJson(imageSetJson, ImageSet::class.java)
            // Splitting "a;x,b;y," on commas and dropping the trailing empty pieces leaves the two
            // entries "a;x" and "b;y".
            val imageSplits = imageSet.imageSet!!.split(",".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            val images = ArrayList<String>(imageSplits.size)
            for (image in imageSplits) {
                val urlsource = image.split(";".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // Only the text before the first ';' is kept, so "c;d" becomes the image host +
                // BASE_IMAGE_PATH + "c".
                val imageLocation = urlsource[0]
                // The host string is the same one the RestClient was built with, so each URL has
                // the form host + "is/image/" + location.
                images.add(app!!.getString(R.string.evvotor_image_url) + BASE_IMAGE_PATH + imageLocation)
            }
            app!!.eventBus.post(Success(images))
        } else {
            RestClient.reportCrashlytics(call.request(), response)
            FirebaseCrashlytics.getInstance().recordException(Exception("Fetch Image Job Failed"))
            app!!.eventBus.post(JobErrorEvent("Failed to get image"))
        }
    }

    /**
     * When there is no throwable, the error event is posted without a message.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        if (throwable != null) {
            app!!.eventBus.post(JobErrorEvent(throwable.message))
        } else {
            app!!.eventBus.post(JobErrorEvent())
        }
    }

    class Success(val imageList: ArrayList<String>)

    /**
     * Gson fills imageSet from the IMAGE_SET key. The private setter means no other code in the
     * app can assign it.
     */
    class ImageSet {
        @SerializedName("IMAGE_SET")
        internal var imageSet: String? = null
            private set
    }

    companion object {
        private const val BASE_IMAGE_PATH = "is/image/"
        private const val ID_SUFFIX = "_IS"
        private const val TAG = "FetchImageListJob"
    }
}
