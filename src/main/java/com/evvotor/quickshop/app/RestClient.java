/*
 * Builds one Retrofit service per backend and wraps the blocking calls made to them. The
 * constructor creates every service up front. The main account, basket and store API gets an
 * OkHttp client with a WebViewCookieHandler cookie jar, while the catalogue, review, distance and
 * offline config services share a second client without one. Each wrapper runs its call with
 * execute and returns the parsed body; a null body is logged to Crashlytics and turned into an
 * exception. Catalogue requests are signed with an HMAC over the path and a Date header built at
 * call time, and the key query parameters are stripped before any URL is logged.
 */
package com.evvotor.quickshop.app;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.evvotor.quickshop.R;
import com.evvotor.quickshop.catalogue.list.CatalogueResponse;
import com.evvotor.quickshop.home.UserRequest;
import com.evvotor.quickshop.home.UserResponse;
import com.evvotor.quickshop.home.jobs.BasketResponse;
import com.evvotor.quickshop.home.jobs.GoogleDistanceResponse;
import com.evvotor.quickshop.home.jobs.LoginJob;
import com.evvotor.quickshop.offline.OfflineConfigResponse;
import com.evvotor.quickshop.product.detail.job.ProductDetailResponse;
import com.evvotor.quickshop.product.detail.job.ReviewResponse;
import com.evvotor.quickshop.project.job.CheckStockResponse;
import com.evvotor.quickshop.store.jobs.StoresFoundResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class RestClient {

    /**
     * Used with Locale.UK and UTC in getDateHeader; the literal suffix GMT is appended there
     * rather than coming from the pattern.
     */
    private static final String DATE_HEADER_FORMAT = "EEE, dd MMM yyyy HH:mm:ss";
    /**
     * Kept equal to the path in the CatalogueService GET annotation, because getXAuth signs this
     * string with a leading slash and not the URL Retrofit actually builds.
     */
    private static final String CATALOGUE_SERVICE_PATH_GET_CATALOGUES = "api/catalogue";
    /**
     * Sent as the v query parameter, which is not part of the signed text.
     */
    private static final int CATALOGUE_API_VERSION = 3;

    /**
     * Endpoints on the main API base URL, all sent through the client whose cookie jar is a
     * WebViewCookieHandler; only getCheckStockResponse also takes a Cookie header from its caller.
     */
    public interface ApiService {

        @Headers({"Accept: application/json", "Content-Type: application/json"})
        @POST("api/account/put/index.jsp")
        Call<UserResponse> login(@Body UserRequest request);

        @Headers({"Accept: application/json", "Content-Type: application/json"})
        @GET("api/account/index.jsp")
        Call<UserResponse> checkLoginStatus();

        @Headers({"Accept: application/json", "Content-Type: application/json"})
        @GET("api/trolley/index.jsp")
        Call<BasketResponse> getUsersBasket();

        /**
         * Same path as getDetailedProductDescription, but parsed into a different response type
         * and with a caller-supplied Cookie header.
         */
        @Headers({"Accept: application/json", "Content-Type: application/json"})
        @GET("api/catalog/product/index.jsp")
        Call<CheckStockResponse> getCheckStockResponse(@Query("productId") String productId, @Header("Cookie") String cookies);

        @Headers({"Accept: application/json", "Content-Type: application/json"})
        @GET("api/catalog/product/index.jsp")
        Call<ProductDetailResponse> getDetailedProductDescription(@Query("productId") String productId);

        @FormUrlEncoded
        @POST("api/trolley/edit/index.jsp")
        @Headers({"Accept: application/json", "Content-Type: application/x-www-form-urlencoded"})
        Call<BasketResponse> deleteUsersBasket(@FieldMap Map<String, String> selectedProductsMap);

        @GET("api/tradeCounter/index.jsp")
        @Headers({"Accept: application/json", "Content-Type: application/json"})
        Call<StoresFoundResponse> getStoreDetail(@Query("id") String storeId);

        /**
         * The reply is read into EmptyResponse, so callers learn only whether the call succeeded.
         */
        @GET("api/tradeCounter/edit/index.jsp")
        @Headers({"Accept: application/json", "Content-Type: application/json"})
        Call<EmptyResponse> setSelectedStore(@Query("cpc_code") String cpcCode, @Query("cpc_branch") String cpcBranch);

        /**
         * The ResponseBody return type bypasses the Gson converter, which leaves the caller to
         * read and close the raw body.
         */
        @Headers({"Accept: application/json", "Content-Type: application/json"})
        @GET("is/image/ae235/{product}?req=imageset,json")
        Call<ResponseBody> getImageListJson(@Path(value = "product") String product);
    }

    /**
     * Reached only through getCatalogues, which supplies the Date header, its HMAC in X-Auth, and
     * the API version.
     */
    interface CatalogueService {

        @Headers("Accept: application/json")
        @GET("api/catalogue")
        Call<CatalogueResponse> getCatalogues(@Header("Date") String date,
                                              @Header("X-Auth") String auth,
                                              @Query("v") int version);

    }

    /**
     * The fixed query options sit in the annotation paths, and Retrofit appends the pass key, the
     * ProductId filter and the paging values after them.
     */
    interface BazaarVoiceService {

        @GET("data/reviews.json?apiversion=5.4&Include=Products&Stats=Reviews")
        Call<ReviewResponse> getReviews(@Query("passkey") String key, @Query("Filter") String productId,
                                        @Query("Limit") String limit, @Query("Offset") String offset);

        @GET("data/questions.json?apiversion=5.4&Include=Products,Answers&Stats=Questions,Answers")
        Call<ReviewResponse> getQnA(@Query("passkey") String key, @Query("Filter") String productId,
                                    @Query("Sort") String sort, @Query("Limit") String limit,
                                    @Query("Offset") String offset);

        @GET("data/answers.json?apiversion=5.4&Include=Products,Answers,Questions&Stats=Questions,Answers")
        Call<ReviewResponse> getAnswers(@Query("passkey") String key, @Query("Filter") String productId,
                                        @Query("Sort") String sort, @Query("Limit") String limit);
    }

    /**
     * Origins and destinations are passed through unchanged, so the caller formats them; a null
     * value leaves that parameter out.
     */
    interface GoogleAPIService {
        @GET("maps/api/distancematrix/json?units=imperial")
        Call<GoogleDistanceResponse> getDistances(@Query("key") String key, @Query("origins") String origins, @Query("destinations") String locations);
    }

    public interface OfflineConfigAPIService {
        @GET("offline-config.json")
        Call<OfflineConfigResponse> getConfig();
    }

    private final ApiService apiService;
    private final CatalogueService catalogueService;
    private final String catalogueServiceXAuthKey;
    private final BazaarVoiceService bazaarVoiceService;
    private final String bazaarVoiceServicePassKey;
    private final GoogleAPIService googleAPIService;
    private final String googleAPIServiceAPIKey;
    private final EvvotorApplication app;
    private final OfflineConfigAPIService offlineConfigAPIService;

    /**
     * A null baseUrl falls back to the main API URL resource; the other four services always use
     * their own URL resources.
     */
    public RestClient(@NonNull EvvotorApplication app, String baseUrl) {
        this.app = app;

        String url = baseUrl != null ? baseUrl : app.getString(R.string.evvotor_base_url_api);
        // Client for ApiService only: it alone gets the WebViewCookieHandler cookie jar, while the
        // second client keeps OkHttp's default of storing and sending no cookies.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(app.getResources().getInteger(R.integer.api_connect_timeout_seconds), TimeUnit.SECONDS);
        builder.readTimeout(app.getResources().getInteger(R.integer.api_read_timeout_seconds), TimeUnit.SECONDS);
        builder.cookieJar(new WebViewCookieHandler());
        OkHttpClient apiOkHttpClient = builder.build();

        OkHttpClient.Builder defaultClientBuilder = new OkHttpClient().newBuilder();
        defaultClientBuilder.connectTimeout(app.getResources().getInteger(R.integer.api_connect_timeout_seconds), TimeUnit.SECONDS);
        defaultClientBuilder.readTimeout(app.getResources().getInteger(R.integer.api_read_timeout_seconds), TimeUnit.SECONDS);
        OkHttpClient evvotorOkHttpClient = defaultClientBuilder.build();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Keeps characters such as <, >, = and & literal in serialized JSON instead of writing
        // them as Unicode escape sequences.
        gsonBuilder.disableHtmlEscaping();
        // Applies to Date fields in both directions; because the pattern names no zone, it uses
        // the device's default time zone.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        GsonConverterFactory factory = GsonConverterFactory.create(gsonBuilder.create());
        RxJavaCallAdapterFactory adapterFactory = RxJavaCallAdapterFactory.create();
        // The converter and call adapter are shared by all five Retrofit instances; only the base
        // URL and the OkHttp client differ between them.
        apiService = new Retrofit.Builder().baseUrl(url).addConverterFactory(factory).addCallAdapterFactory(adapterFactory).client(apiOkHttpClient).build().create(ApiService.class);
        catalogueService = new Retrofit.Builder().baseUrl(app.getString(R.string.evvotor_base_url_catalogue)).addConverterFactory(factory).addCallAdapterFactory(adapterFactory).client(evvotorOkHttpClient).build().create(CatalogueService.class);
        // Read from a string resource and used only as the HMAC key in getXAuth.
        catalogueServiceXAuthKey = app.getString(R.string.evvotor_catalogue_api_key);
        bazaarVoiceService = new Retrofit.Builder().baseUrl(app.getString(R.string.evvotor_bazaar_voice_api_url)).addConverterFactory(factory).addCallAdapterFactory(adapterFactory).client(evvotorOkHttpClient).build().create(BazaarVoiceService.class);
        // Sent as the passkey query parameter on every review call, and removed by redactUrl
        // before a URL is logged.
        bazaarVoiceServicePassKey = app.getString(R.string.evvotor_bazaar_voice_api_key);
        googleAPIService = new Retrofit.Builder().baseUrl(app.getString(R.string.google_api_url)).addConverterFactory(factory).addCallAdapterFactory(adapterFactory).client(evvotorOkHttpClient).build().create(GoogleAPIService.class);
        googleAPIServiceAPIKey = app.getString(R.string.google_api_key);
        offlineConfigAPIService = new Retrofit.Builder().baseUrl(app.getString(R.string.offline_config_api_url)).addConverterFactory(factory).addCallAdapterFactory(adapterFactory).client(evvotorOkHttpClient).build().create(OfflineConfigAPIService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }

    public OfflineConfigAPIService getOfflineConfigApiService() {
        return offlineConfigAPIService;
    }

    /**
     * Returns the ApiService instance, logging the stored user in again if the session is no longer valid.
     */
    public ApiService getLoggedInApiService() throws Throwable {
        // With no stored user, or with a user whose password is null, the method returns
        // apiService at once and sends no status request.
        UserResponse.UserProfile loggedInUser = app.getLoggedInUser();

        if (loggedInUser != null && loggedInUser.getPassword() != null) {  //we have session cookie stored in cookie store, check if still valid or login again
            // execute blocks the calling thread, so this method must not run on the main thread,
            // where Android rejects network access.
            Call<UserResponse> statusCall = apiService.checkLoginStatus();
            try {
                Response<UserResponse> statusResponse = statusCall.execute();
                UserResponse response = statusResponse.body();
                // Retrofit gives a null body for a non-2xx status, so both checks send an expired
                // session to a fresh login with the stored email and password before the service
                // is returned.
                if (!statusResponse.isSuccessful() || response == null) {
                    LoginJob.Companion.login(app, loggedInUser.getEmail(), loggedInUser.getPassword(), true);
                }
            } catch (Exception ex) {
                RestClient.reportCrashlytics(statusCall.request(), null);
                FirebaseCrashlytics.getInstance().recordException(ex);
                throw ex;
            }
        }

        return apiService;
    }

    public CatalogueResponse getCatalogues() throws Exception {
        // The date string is computed once and used both as the Date header and inside the signed
        // text, so the two always match.
        String dateHeader = getDateHeader();
        String xAuth = getXAuth("/" + CATALOGUE_SERVICE_PATH_GET_CATALOGUES, dateHeader);
        Call<CatalogueResponse> catalogues = catalogueService.getCatalogues(dateHeader, xAuth, CATALOGUE_API_VERSION);
        // execute blocks and throws IOException on a network failure, before the body check is
        // reached.
        Response<CatalogueResponse> response = catalogues.execute();
        CatalogueResponse cr = response.body();

        // A null body covers non-2xx replies and 204 or 205 replies. reportCrashlyticsAndThrow
        // never returns normally, so cr is never returned as null.
        if (cr == null) {
            reportCrashlyticsAndThrow(catalogues.request(), response, new IOException("Error parsing response"));
        }

        return cr;
    }

    public ReviewResponse getReviews(@NonNull String productId, int limit, int offset) throws Exception {
        // For productId 123, limit 10 and offset 20, the query carries Filter ProductId:123, Limit
        // 10 and Offset 20 after the fixed options in the path.
        Call<ReviewResponse> reviews = bazaarVoiceService.getReviews(bazaarVoiceServicePassKey, "ProductId:" + productId, String.valueOf(limit), String.valueOf(offset));
        Response<ReviewResponse> response = reviews.execute();
        ReviewResponse reviewResponse = response.body();

        if (reviewResponse == null) {
            reportCrashlyticsAndThrow(reviews.request(), response, new IOException("Error parsing response"));
        }

        return reviewResponse;
    }

    public ReviewResponse getQnA(@NonNull String productId, String sort, int limit, int offset) throws Exception {
        // Same shape as getReviews plus a Sort value passed through unchanged; a null sort makes
        // Retrofit leave the Sort parameter out.
        Call<ReviewResponse> reviews = bazaarVoiceService.getQnA(bazaarVoiceServicePassKey, "ProductId:" + productId, sort, String.valueOf(limit), String.valueOf(offset));
        Response<ReviewResponse> response = reviews.execute();
        ReviewResponse reviewResponse = response.body();

        if (reviewResponse == null) {
            reportCrashlyticsAndThrow(reviews.request(), response, new IOException("Error parsing response"));
        }

        return reviewResponse;
    }

    public ReviewResponse getAnswers(@NonNull String productId, String sort, int limit) throws Exception {
        // Sends no Offset parameter, only Sort and Limit beside the filter and pass key.
        Call<ReviewResponse> reviews = bazaarVoiceService.getAnswers(bazaarVoiceServicePassKey, "ProductId:" + productId, sort, String.valueOf(limit));
        Response<ReviewResponse> response = reviews.execute();
        ReviewResponse reviewResponse = response.body();

        if (reviewResponse == null) {
            reportCrashlyticsAndThrow(reviews.request(), response, new IOException("Error parsing response"));
        }

        return reviewResponse;
    }

    public GoogleDistanceResponse getDistances(@NonNull String origins, String destinations) throws Exception {
        Call<GoogleDistanceResponse> googleDistanceResponseCall = googleAPIService.getDistances(googleAPIServiceAPIKey, origins, destinations);
        Response<GoogleDistanceResponse> response = googleDistanceResponseCall.execute();
        GoogleDistanceResponse googleDistanceResponse = response.body();

        if (googleDistanceResponse == null) {
            reportCrashlyticsAndThrow(googleDistanceResponseCall.request(), response, new IOException("Error parsing response"));
        }

        return googleDistanceResponse;
    }

    public OfflineConfigResponse getConfig() throws Exception {
        // Uses the cookie-less client and the offline config base URL, and reports and throws on a
        // null body like the other wrappers.
        Call<OfflineConfigResponse> configResponseCall = offlineConfigAPIService.getConfig();
        Response<OfflineConfigResponse> response = configResponseCall.execute();
        OfflineConfigResponse offlineConfigResponse = response.body();

        if (offlineConfigResponse == null) {
            reportCrashlyticsAndThrow(configResponseCall.request(), response, new IOException("Error parsing response"));
        }

        return offlineConfigResponse;
    }

    @NonNull
    private String getDateHeader() {
        Calendar instance = Calendar.getInstance();
        // Locale.UK keeps day and month names in English whatever the device language, and UTC
        // plus the literal GMT suffix gives the shape of an HTTP Date header.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_HEADER_FORMAT, Locale.UK);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(instance.getTime()) + " GMT";
    }

    @Nullable
    private String getXAuth(@NonNull String path, @NonNull String dateHeader) {
        try {
            // The signed text is the path, a space, the date header and a trailing space; dropping
            // that trailing space changes every signature.
            String headerText = path + " " + dateHeader + " ";
            byte[] headerTextBytes = headerText.getBytes(StandardCharsets.UTF_8);

            // The key bytes are the UTF-8 bytes of the key resource, and the same algorithm name
            // is used for both the key and the Mac.
            SecretKeySpec signingKey = new SecretKeySpec(catalogueServiceXAuthKey.getBytes(StandardCharsets.UTF_8), "HMACSHA256");
            Mac mac = Mac.getInstance("HMACSHA256");
            mac.init(signingKey);
            // NO_WRAP keeps the Base64 text on one line, since a line break is not valid inside a
            // header value.
            return Base64.encodeToString(mac.doFinal(headerTextBytes), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Logs the request and response, then always throws the given exception, so callers use it as
     * the failure exit after a null body.
     */
    public static void reportCrashlyticsAndThrow(Request request, Response response, Exception exception) throws Exception {
        RestClient.reportCrashlytics(request, response);
        throw exception;
    }

    public static void reportCrashlytics(Request request, Response response) {
        // The request URL is logged only after redactUrl strips its key and passkey parameters.
        FirebaseCrashlytics.getInstance().log("Request url: " + redactUrl(request.url()));

        if (response != null) {
            HttpUrl responseUrl = response.raw().request().url();
            // Response.toString embeds the full URL, so that exact text is replaced with its
            // redacted form before logging.
            FirebaseCrashlytics.getInstance().log("Response: " + response.toString().replace(responseUrl.toString(), redactUrl(responseUrl)));

            if (response.errorBody() != null) {
                FirebaseCrashlytics.getInstance().log("Response error: " + response.errorBody());
            }
        }
    }

    // Strips the API keys sent as query parameters so they don't end up in crash logs
    private static String redactUrl(HttpUrl url) {
        // For example, a query of key=A&units=imperial becomes units=imperial; every occurrence of
        // key and passkey is removed, and all other parameters stay.
        return url.newBuilder().removeAllQueryParameters("key").removeAllQueryParameters("passkey").build().toString();
    }

    /**
     * Has no fields, so Gson drops every value in the setSelectedStore reply.
     */
    class EmptyResponse {
    }

}
