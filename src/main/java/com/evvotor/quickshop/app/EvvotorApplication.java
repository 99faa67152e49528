package com.evvotor.quickshop.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.birbit.android.jobqueue.JobManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.base.BaseApp;
import com.evvotor.quickshop.app.base.JobQueueName;
import com.evvotor.quickshop.app.view.CardHeaderView;
import com.evvotor.quickshop.catalogue.db.Catalogue;
import com.evvotor.quickshop.catalogue.list.job.DownloadCatalogueJob;
import com.evvotor.quickshop.catalogue.list.job.DownloadCataloguesJob;
import com.evvotor.quickshop.home.UserResponse;
import com.evvotor.quickshop.home.jobs.BasketResponse;
import com.evvotor.quickshop.offline.OfflineConfigResponse;
import com.evvotor.quickshop.store.StoreModel;
import com.evvotor.quickshop.store.locations.DownloadStoresJob;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Application object that keeps persistent state in shared preferences, opens the database helper
 * and tracks catalogue downloads in progress by catalogue name.
 */
public class EvvotorApplication extends BaseApp {

    public static final String KEY_LAST_VIEWED_URL = "KEY_LAST_VIEWED_URL";
    public static final String KEY_LAST_UPDATE_CHECK = "KEY_LAST_UPDATE_CHECK";
    public static final String KEY_LAST_STORE_UPDATE_CHECK = "KEY_LAST_STORE_UPDATE_CHECK";
    public static final String KEY_OFFLINE_START_DATE = "KEY_OFFLINE_START_DATE";
    public static final String KEY_OFFLINE_END_DATE = "KEY_OFFLINE_END_DATE";
    public static final String KEY_OFFLINE_TEXT = "KEY_OFFLINE_TEXT";

    private static final String KEY_VERSION_CODE = "KEY_VERSION_CODE";
    private static final String KEY_PREF_SEARCH_TERM = "CatalogueSearchActivity.searchTerm";
    private static final String KEY_USER = "EvvotorApplication.UserId";
    private static final String KEY_UUID = "UUID";
    /**
     * Two-digit day, UK short month name and four-digit year. SimpleDateFormat is not
     * synchronized, so this shared instance must not format on two threads at once.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy", Locale.UK);
    private static final String KEY_SHOULD_USE_DEVICE_ID = "SHOULD_USE_DEVICE_ID";
    private static final String RAN_ALREADY_KEY = "RAN_ALREADY_KEY_V2";
    private static final String KEY_USER_AUTH = "EvvotorApplication.User.Auth";
    private static final String KEY_USER_HAS_MERGED = "KEY_USER_HAS_MERGED";
    private static final String TEMPORARY_PROJECT_COUNT_KEY = "TEMPORARY_PROJECT_COUNT";
    private static final String KEY_STORE = "STORE";
    private static final String KEY_NOTIFICATION_DISMISSED = "KEY_NOTIFICATION_DISMISSED";
    private static final String KEY_WEB_BASKET_PROJECT = "WEB_BASKET_PROJECT";
    private static final String KEY_RESET_PASSWORD_EMAIL = "EvvotorApplication.EmailAddress";
    private static final String KEY_REVIEW_DIALOG_NUMBER = "KEY_REVIEW_DIALOG_NUMBER";
    private static final String KEY_REVIEW_HOME_SCREEN_COUNT = "KEY_REVIEW_HOME_SCREEN_COUNT";

    private DatabaseHelper dbHelper;
    private RestClient restClient;
    private Map<String, DownloadCatalogueJob> catalogueDownloads = new HashMap<>();

    private Class<DatabaseHelper> dbHelperClass = DatabaseHelper.class;
    private CardHeaderView.NearestStore nearestStore;

    @Override
    public void onCreate() {
        super.onCreate();

        TealiumAnalytics.Companion.setUpTealium(this);
        setupDatabase();
        checkForUpdate();
        // Runs on every process start, so a search term saved in an earlier run is never restored.
        saveCatalogueSearchTerm("");
    }

    @Override
    public void onTerminate() {
        TealiumAnalytics.Companion.stopTracking();
        super.onTerminate();
    }

    public DatabaseHelper getDatabase() {
        return dbHelper;
    }

    /**
     * Created lazily on first use. Synchronization ensures a single instance when called from
     * several threads.
     */
    public synchronized RestClient getRestClient() {
        if (restClient == null) {
            restClient = new RestClient(this, null);
        }
        return restClient;
    }

    public static String getCurrentDateFormatted() {
        return getDateFormatted(Calendar.getInstance().getTime());
    }

    public static String getDateFormatted(Date date) {
        return DATE_FORMAT.format(date);
    }

    /**
     * Keeps track of catalogue downloads in progress so the same catalogue is not downloaded
     * again while a download is running, unless its local version is outdated.
     *
     * @param catalogue The catalogue to start downloading.
     */
    public synchronized void startCatalogueDownload(Catalogue catalogue) {
        // One slot per catalogue name. An outdated catalogue starts a new job even while one is
        // tracked, and the new job replaces the old one in the map.
        if (!catalogueDownloads.containsKey(catalogue.getName()) || catalogue.isLocalVersionOutdated()) {
            DownloadCatalogueJob job = new DownloadCatalogueJob(this, catalogue);
            catalogueDownloads.put(catalogue.getName(), job);

            getJobManager(JobQueueName.Network).addJobInBackground(job);
        }
    }

    public void startRequiredCatalogueDownloads() throws SQLException {
        for (Catalogue catalogue : getDatabase().getCatalogueDao().queryForDownloading()) {
            startCatalogueDownload(catalogue);
        }
    }

    public synchronized void cancelCatalogueDownload(Catalogue catalogue) {
        if (catalogueDownloads.containsKey(catalogue.getName())) {
            DownloadCatalogueJob job = catalogueDownloads.get(catalogue.getName());
            // The job must be read from the map before the entry is removed, or it could not be
            // cancelled.
            job.cancel();

            removeCatalogueDownload(catalogue);
        }
    }

    /**
     * Completion and error both free the name's slot, so a later startCatalogueDownload for it
     * queues a fresh job.
     */
    public void onEvent(DownloadCatalogueJob.CatalogueDownloadComplete event) {
        removeCatalogueDownload(event.getCatalogue());
    }

    public void onEvent(DownloadCatalogueJob.CatalogueDownloadError event) {
        removeCatalogueDownload(event.getCatalogue());
    }

    private synchronized void removeCatalogueDownload(Catalogue catalogue) {
        catalogueDownloads.remove(catalogue.getName());
    }

    private void setupDatabase() {
        if (dbHelperClass != null) {
            dbHelper = OpenHelperManager.getHelper(this, dbHelperClass);
        }
    }

    private void setVersionCode(int versionCode) {
        getSharedPreferences().edit().putInt(KEY_VERSION_CODE, versionCode).apply();
    }

    private int getVersionCode() {
        return getSharedPreferences().getInt(KEY_VERSION_CODE, -1);
    }

    private void clearLastUpdateCheck() {
        // -1 marks "never checked", which forces the next update check.
        getSharedPreferences().edit().putLong(KEY_LAST_UPDATE_CHECK, -1).putLong(KEY_LAST_STORE_UPDATE_CHECK, -1).apply();
    }

    public void setOfflineStartDate(Long offlineStartDate) {
        // offlineStartDate must not be null; unboxing a null Long throws NullPointerException.
        getSharedPreferences().edit().putLong(KEY_OFFLINE_START_DATE, offlineStartDate).apply();
    }

    public void setOfflineEndDate(Long offlineEndDate) {
        getSharedPreferences().edit().putLong(KEY_OFFLINE_END_DATE, offlineEndDate).apply();
    }

    public void setOfflineJson(OfflineConfigResponse offlineConfigResponse) {
        Date tmpStartDate = offlineConfigResponse.startDateTime;
        Date tmpEndDate = offlineConfigResponse.endDateTime;

        // A null date leaves any previously stored value in place, so an earlier window can stay
        // in effect.
        if (tmpStartDate != null) {
            getSharedPreferences().edit().putLong(KEY_OFFLINE_START_DATE, tmpStartDate.getTime()).apply();
        }

        if (tmpEndDate != null) {
            getSharedPreferences().edit().putLong(KEY_OFFLINE_END_DATE, tmpEndDate.getTime()).apply();
        }

        Gson gson = new Gson();
        String jsonString = gson.toJson(new OfflineTextJson(offlineConfigResponse.heading, offlineConfigResponse.description));

        getSharedPreferences().edit().putString(KEY_OFFLINE_TEXT, jsonString).apply();
    }

    private Date getOfflineStartDate() {
        // -1 is the "not stored" sentinel, so a stored value of exactly -1 also reads as no date.
        long date = getSharedPreferences().getLong(KEY_OFFLINE_START_DATE, -1);
        if (date != -1) {
            return new Date(date);
        }
        return null;
    }

    private Date getOfflineEndDate() {
        long date = getSharedPreferences().getLong(KEY_OFFLINE_END_DATE, -1);
        if (date != -1) {
            return new Date(date);
        }
        return null;
    }

    public OfflineTextJson getOfflineTextJson() {
        String json = getSharedPreferences().getString(KEY_OFFLINE_TEXT, null);
        if (json != null) {
            Gson gson = new Gson();
            return gson.fromJson(json, OfflineTextJson.class);
        }

        return null;
    }

    public Boolean isOffline() {
        Date tmpStartDate = getOfflineStartDate();
        Date tmpEndDate = getOfflineEndDate();


        // A window counts only when both ends are stored. The bounds are strict: the exact start
        // or end instant reads as not offline.
        if (tmpStartDate == null && tmpEndDate == null) {
            return false;
        }

        if (tmpStartDate != null && tmpEndDate != null) {
            DateTime startJodaDate = new DateTime(tmpStartDate);
            DateTime endJodaDate = new DateTime(tmpEndDate);
            DateTime currentJodaDate = new DateTime();

            if (currentJodaDate.isAfter(startJodaDate) && currentJodaDate.isBefore(endJodaDate)) {
                return true;
            } else {
                return false;
            }
        }


        //If it gets here we have a partially filled date.
        //This is not suppose to happen.
        return false;
    }

    private void checkForUpdate() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            int storedVersionCode = getVersionCode();

            // -1 is the default when no version was ever stored, which marks a fresh install. An
            // equal or lower stored version (a downgrade) does nothing.
            if (storedVersionCode == -1) {
                onNewInstall(currentVersionCode);
            } else if (storedVersionCode < currentVersionCode) {
                onUpdate(currentVersionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package is not expected to fail; if it does, startup fails
            // with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private void onUpdate(int currentVersionCode) {
        // The version is stored before the jobs are queued, so the next launch sees the same
        // version and does not queue them again.
        setVersionCode(currentVersionCode);
        clearLastUpdateCheck();

        // Request store list on update.
        getJobManager(JobQueueName.Network).addJobInBackground(new DownloadStoresJob());
        // Request catalogue list on update
        getJobManager(JobQueueName.Network).addJobInBackground(new DownloadCataloguesJob());
    }

    private void onNewInstall(int currentVersionCode) {
        setVersionCode(currentVersionCode);
        clearLastUpdateCheck();

        // Request store list on install.
        getJobManager(JobQueueName.Network).addJobInBackground(new DownloadStoresJob());
        // Request catalogue list on install
        getJobManager(JobQueueName.Network).addJobInBackground(new DownloadCataloguesJob());
    }

    @Override
    protected JobManager configureJobManager(JobQueueName queueName) {
        JobConfig jobConfig = new JobConfig();
        // Each queue name gets its own JobManager configuration.
        return jobConfig.configureJobManager(this, queueName.name());
    }

    public void saveCatalogueSearchTerm(String searchTerm) {
        getSharedPreferences().edit().putString(KEY_PREF_SEARCH_TERM, searchTerm).apply();
    }

    public String retrieveCatalogueSearchTerm() {
        return getSharedPreferences().getString(KEY_PREF_SEARCH_TERM, "");
    }

    public boolean isUserLoggedIn() {
        return getSharedPreferences().getString(KEY_USER, null) != null;
    }

    public UserResponse.UserProfile getLoggedInUser() {
        String gsonString = getSharedPreferences().getString(KEY_USER, null);
        if (gsonString == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(gsonString, UserResponse.UserProfile.class);
    }

    public void setLoggedInUser(UserResponse.UserProfile user) {
        // A null user is ignored and does not log anyone out. isUserLoggedIn only checks that a
        // stored profile exists.
        if (user != null) {
            String gsonString = new GsonBuilder().create().toJson(user);
            getSharedPreferences().edit().putString(KEY_USER, gsonString).apply();
        }
    }

    public String getUid() {
        // The flag defaults to false, so ANDROID_ID is used only after setIsUpgrade(true). Once
        // ANDROID_ID comes back null or empty, the flag is cleared for good and the stored UUID is
        // used from then on.
        if (getIsUpgrade()) {
            String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); // This might be null!
            if (deviceId != null && !deviceId.isEmpty()) {
                return deviceId;
            } else {
                // No device id available, fall back to the stored UUID from now on
                setIsUpgrade(false);
                return getRealUUID();
            }
        } else {
            return getRealUUID();
        }
    }

    public void setIsUpgrade(boolean should) {
        getSharedPreferences().edit().putBoolean(KEY_SHOULD_USE_DEVICE_ID, should).apply();
    }

    public boolean getIsUpgrade() {
        return getSharedPreferences().getBoolean(KEY_SHOULD_USE_DEVICE_ID, false);
    }

    /**
     * Returns false on the first call ever and sets the flag. Every later call returns true.
     */
    public boolean userRequestingToMerge() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        boolean hasRequestedMerge = sharedPreferences.getBoolean(KEY_USER_HAS_MERGED, false);

        if (!hasRequestedMerge) {
            sharedPreferences.edit().putBoolean(KEY_USER_HAS_MERGED, true).apply();
        }

        return hasRequestedMerge;
    }


    /**
     * Nothing stops the count from going below zero.
     */
    public void decrementTemporaryProjectCount(int amount) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        int count = sharedPreferences.getInt(TEMPORARY_PROJECT_COUNT_KEY, 0);
        count = count - amount;
        sharedPreferences.edit().putInt(TEMPORARY_PROJECT_COUNT_KEY, count).apply();
    }


    /**
     * Returns the value after incrementing, so the first call on fresh preferences returns 1.
     */
    public int getAndIncrementTemporaryProjectCount() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        int count = sharedPreferences.getInt(TEMPORARY_PROJECT_COUNT_KEY, 0);
        count = count + 1;
        sharedPreferences.edit().putInt(TEMPORARY_PROJECT_COUNT_KEY, count).apply();
        return count;
    }

    public synchronized StoreModel getSelectedStore() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        StoreModel model = null;

        String storeJson = sharedPreferences.getString(KEY_STORE, null);
        if (storeJson != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.disableHtmlEscaping();
            model = gsonBuilder.create().fromJson(storeJson, StoreModel.class);
        }

        return model;
    }

    /**
     * commit() writes synchronously, so the store is on disk before this returns, unlike the
     * apply() calls elsewhere. The lint warning is suppressed for that reason.
     */
    @SuppressLint("ApplySharedPref")
    public synchronized void setSelectedStore(StoreModel model) {
        getSharedPreferences()
                .edit()
                .putString(KEY_STORE, new Gson().toJson(model))
                .commit();
    }

    public CardHeaderView.NearestStore getNearestStore() {
        return nearestStore;
    }

    public void setNearestStore(CardHeaderView.NearestStore nearestStore) {
        this.nearestStore = nearestStore;
    }

    public boolean shouldSkipIntro() {
        // Only a stored 1 skips the intro. Both the default -1 (never set) and 0 show it.
        return getSharedPreferences().getInt(RAN_ALREADY_KEY, -1) == 1;
    }

    public void setHasRanPreference(boolean hasRan) {
        getSharedPreferences().edit().putInt(RAN_ALREADY_KEY, hasRan ? 1 : 0).apply();
    }

    public String getDeviceIdJson() {
        return new Gson().toJson(new DeviceIdJson(getUid()));
    }

    public BasketResponse getWebBasket() {
        String gsonString = getSharedPreferences().getString(KEY_WEB_BASKET_PROJECT, null);
        if (gsonString == null) {
            return null;
        }

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(gsonString, BasketResponse.class);
    }

    public void setWebBasket(BasketResponse basketResponse) {
        // A null basket stores null, which SharedPreferences treats as removing the key, so
        // getWebBasket then returns null.
        String gsonString = basketResponse != null ? new GsonBuilder().create().toJson(basketResponse) : null;
        getSharedPreferences().edit().putString(KEY_WEB_BASKET_PROJECT, gsonString).apply();
    }

    public Date notificationDismissedDate() {
        // If nothing was dismissed, the default 0 gives the epoch, which is earlier than any real
        // dismissal date.
        return new Date(getSharedPreferences().getLong(KEY_NOTIFICATION_DISMISSED, 0));
    }

    public void dismissNotification(Date date) {
        getSharedPreferences().edit().putLong(KEY_NOTIFICATION_DISMISSED, date.getTime()).apply();
    }

    public String getPasswordResetEmailAddress() {
        return getSharedPreferences().getString(KEY_RESET_PASSWORD_EMAIL, "");
    }

    public void setPasswordResetEmailAddress(String email) {
        getSharedPreferences().edit().putString(KEY_RESET_PASSWORD_EMAIL, email).apply();
    }

    public String getLastViewWebPage() {
        return getSharedPreferences().getString(KEY_LAST_VIEWED_URL, "");
    }

    public void setLastViewWebPage(String url) {
        getSharedPreferences().edit().putString(KEY_LAST_VIEWED_URL, url).apply();
    }

    /**
     * KEY_REVIEW_DIALOG_NUMBER drives the review flow: 0 is the initial prompt, 2 follows a
     * positive answer, and -1 (or any other value) means no more review dialogs.
     */
    public void displayReviewDialogIfNeeded(Context context) {
        int dialogDisplayCount = getSharedPreferences().getInt(KEY_REVIEW_DIALOG_NUMBER, 0);

        switch (dialogDisplayCount) {
            case 0 :
                displayInitialDialogIfShould(context);
                break;
            case 2:
                displayYesDialogIfShould(context);
                break;
        }
    }

    private void displayInitialDialogIfShould(final Context context) {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        int displayCount = sharedPreferences.getInt(KEY_REVIEW_HOME_SCREEN_COUNT, 0);
        // The dialog appears on every third call. The first two calls raise the count to 1 and 2,
        // and the third sees 2, resets it to 0 and shows the dialog. If the dialog is dismissed
        // without a choice, the state stays 0 and the cycle repeats.
        if (displayCount >= 2) {
            editor.putInt(KEY_REVIEW_HOME_SCREEN_COUNT, 0).apply();
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.review_dialog_initial_message))
                    .setPositiveButton(context.getString(R.string.review_dialog_initial_positive), (dialog, which) -> {
                        // Moves the flow to state 2, so later home-screen visits go through
                        // displayYesDialogIfShould.
                        editor.putInt(KEY_REVIEW_DIALOG_NUMBER, 2).apply();
                        displayGreatDialog(context);
                    })
                    .setNegativeButton(context.getString(R.string.review_dialog_initial_negative), (dialog, which) -> {
                        displayNoDialog(context);
                    })
                    .show();
        } else {
            displayCount++;
            editor.putInt(KEY_REVIEW_HOME_SCREEN_COUNT, displayCount).apply();
        }
    }

    private void displayGreatDialog(final Context context) {
        CharSequence[] displayText = new CharSequence[] {
                context.getString(R.string.review_dialog_initial_yes_positive),
                context.getString(R.string.review_dialog_initial_yes_remind_later),
                context.getString(R.string.review_dialog_initial_yes_negative)
        };

        TextView titleTextView = (TextView) View.inflate(context, R.layout.custom_dialog_text_view, null);
        titleTextView.setText(context.getString(R.string.review_dialog_initial_yes_message));

        new AlertDialog.Builder(context)
                .setCustomTitle(titleTextView)
                .setItems(displayText, (dialog, which) -> {
                    SharedPreferences.Editor editor = getSharedPreferences().edit();
                    switch (which) {
                        case 0 :
                            editor.putInt(KEY_REVIEW_DIALOG_NUMBER, -1).apply();
                            rateThisApp(context);
                            break;
                        // "Remind later" leaves the state unchanged, so the prompt comes back
                        // after another three visits.
                        case 1 :
                            break;
                        case 2 :
                            editor.putInt(KEY_REVIEW_DIALOG_NUMBER, -1).apply();
                            break;
                    }
                })
                .show();
    }

    private void displayYesDialogIfShould(final Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int displayCount = sharedPreferences.getInt(KEY_REVIEW_HOME_SCREEN_COUNT, 0);
        // Same every-third-call counter as the initial dialog, and it shares the same preference
        // key.
        if (displayCount >= 2) {
            editor.putInt(KEY_REVIEW_HOME_SCREEN_COUNT, 0).apply();
            displayRateThisAppDialog(context);
        } else {
            displayCount++;
            editor.putInt(KEY_REVIEW_HOME_SCREEN_COUNT, displayCount).apply();
        }
    }

    private void displayRateThisAppDialog(final Context context) {
        CharSequence[] displayText = new CharSequence[] {
                context.getString(R.string.review_dialog_yes_remind_me_later_positive),
                context.getString(R.string.review_dialog_yes_remind_me_later_remind_me_later),
                context.getString(R.string.review_dialog_yes_remind_me_later_negative)
        };

        TextView titleTextView = (TextView) View.inflate(context, R.layout.custom_dialog_text_view, null);
        titleTextView.setText(context.getString(R.string.review_dialog_yes_remind_me_later_message));

        new AlertDialog.Builder(context)
                .setCustomTitle(titleTextView)
                .setItems(displayText, (dialog, which) -> {
                    SharedPreferences.Editor editor = getSharedPreferences().edit();
                    switch (which) {
                    case 0 :
                        editor.putInt(KEY_REVIEW_DIALOG_NUMBER, -1).apply();
                        rateThisApp(context);
                        break;
                    case 1 :
                        break;
                    case 2 :
                        editor.putInt(KEY_REVIEW_DIALOG_NUMBER, -1).apply();
                        break;
                }
             }).show();
    }

    private void displayNoDialog(final Context context) {
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.review_dialog_no_message))
                .setPositiveButton(context.getString(R.string.review_dialog_no_positive), (dialog, which) -> {
                    // Either answer in this dialog ends the review flow.
                    editor.putInt(KEY_REVIEW_DIALOG_NUMBER, -1).apply();
                    sendEmail(context);
                })
                .setNegativeButton(context.getString(R.string.review_dialog_no_negative), (dialog, which) -> {
                    editor.putInt(KEY_REVIEW_DIALOG_NUMBER, -1).apply();
                })
                .show();
    }

    private void rateThisApp(final Context context) {
        // The market scheme needs a store app to handle it. Without one, ActivityNotFoundException
        // falls back to the web store page.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store page out of this app's back stack and let it open as a
        // separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }

        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    private void sendEmail(final Context context) {
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","mobileenquiries@retailer.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "QuickShop app feedback");
        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    private String getRealUUID() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        String uid = sharedPreferences.getString(KEY_UUID, "");
        // An empty string means no UUID was stored yet. It is generated once, persisted and
        // returned on every later call.
        if (uid.isEmpty()) {
            // create new uid
            uid = createUid();
            sharedPreferences.edit().putString(KEY_UUID, uid).apply();
        }
        return uid;
    }

    private String createUid() {
        return UUID.randomUUID().toString();
    }

    public class UserLogOut {

    }

    public class OfflineTextJson {
        OfflineTextJson(String heading, String description) {
            this.heading = heading;
            this.description = description;
        }
        @SerializedName(value = "heading")
        String heading = "";
        @SerializedName(value = "description")
        String description = "";

        public String getHeading() {
            return heading;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Serializes as {"uid": ..., "pushtoken": "", "os": "a"}. pushtoken is always empty and os is
     * always "a".
     */
    private class DeviceIdJson {
        @SerializedName(value = "uid")
        String uid;
        @SerializedName(value = "pushtoken")
        final String pushtoken;
        @SerializedName(value = "os")
        final String os;

        DeviceIdJson(String id) {
            os = "a";
            pushtoken = "";
            uid = id;
        }
    }
}
