/*
 * Performs a login on a job thread and reports the outcome as event-bus messages. onRun first
 * checks connectivity, then calls the companion login. login stores the returned profile on the
 * application and returns true, returns false for ordinary HTTP failures, and throws typed
 * exceptions for rejected credentials or status 429. onRun maps each outcome to LoginJobSuccess or
 * to LoginJobFailure with a matching error type.
 */
package com.evvotor.quickshop.home.jobs

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evvotor.quickshop.app.RestClient
import com.evvotor.quickshop.app.EvvotorApplication
import com.evvotor.quickshop.app.base.BaseJob
import com.evvotor.quickshop.app.isNetworkAvailable
import com.evvotor.quickshop.home.UserRequest
import com.evvotor.quickshop.home.UserResponse
import retrofit2.Response

class LoginJob(private val userEmail: String,
               private val password: String,
               private val rememberMe: Boolean) : BaseJob() {

    override fun onRun() {
        // The connectivity check happens before any request, so an offline device gets a
        // Connectivity failure without a network attempt.
        if (!app.isNetworkAvailable) {
            app.eventBus.post(LoginJobFailure(NetworkJobErrorType.Connectivity))
        } else {
            try {
                if (login(app, userEmail, password, rememberMe)) {
                    app.eventBus.post(LoginJobSuccess(userEmail, password))
                } else {
                    // After a failed login, the stored user loses its persistent-login flag. The
                    // user is then assigned back through the app.loggedInUser setter.
                    val loggedInUser = app.loggedInUser
                    if (loggedInUser != null) {
                        loggedInUser.loginPersistent = false
                        app.loggedInUser = loggedInUser
                    }
                    app.eventBus.post(LoginJobFailure(NetworkJobErrorType.Other))
                }
            } catch (e: AuthorisationException) {
                app.eventBus.post(LoginJobFailure(NetworkJobErrorType.Authorisation))
            } catch (tmr: TooManyRequestsException) {
                app.eventBus.post(LoginJobFailure(NetworkJobErrorType.TooManyRequests))
            }
        }
    }

    /**
     * Posting a failure on cancel means a screen waiting for the result still hears back when the
     * job is cancelled.
     */
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        app.eventBus.post(LoginJobFailure(NetworkJobErrorType.Other))
    }


    class LoginJobSuccess(val username: String, val password: String)

    class LoginJobFailure(val fail: NetworkJobErrorType)

    class AuthorisationException : Exception()

    class TooManyRequestsException : Exception()

    companion object {
        /**
         * HTTP status 429, Too Many Requests.
         */
        private val tooManyRequestsCode = 429

        @Throws(Exception::class)
        fun login(app: EvvotorApplication, userEmail: String, password: String, rememberMe: Boolean): Boolean {
            val loginCall = app.restClient.apiService.login(UserRequest(userEmail, password))

            val response: Response<UserResponse> =
                loginCall.execute()
            if (response.isSuccessful) {
                val userResponse = response.body()
                // Rejected unless the result is 0 or the login status is "5"
                if (userResponse!!.result != 0 && !"5".equals(userResponse.loginStatus)) {
                    RestClient.reportCrashlytics(loginCall.request(), response)
                    AuthorisationException().run {
                        FirebaseCrashlytics.getInstance().recordException(this)
                        throw this
                    }
                }
                // The profile is given the rememberMe flag and the password before it becomes the
                // application's logged-in user.
                val loggedInUser = userResponse.profile!!
                loggedInUser.loginPersistent = rememberMe
                loggedInUser.password = password
                app.loggedInUser = loggedInUser

                return true
            } else if (response.code() == tooManyRequestsCode) {
                RestClient.reportCrashlytics(loginCall.request(), response)
                TooManyRequestsException().run {
                    FirebaseCrashlytics.getInstance().recordException(this)
                    throw this
                }
            }
            return false
        }

    }

}
