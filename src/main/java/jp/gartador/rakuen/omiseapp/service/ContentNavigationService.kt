/*
 * Turns a coupon id, news id, v2 coupon id or URL into a screen change on the root activity, and
 * shows an alert when the item is not found. Coupon and news checks first reload the data held in
 * RootActivityImpl's shared couponData or news_list with authenticated POST requests. They then
 * search the reloaded list and navigate to the item. Network callbacks start coroutines on a
 * Default-dispatcher scope to parse the response, then switch to Main to change the loading state
 * and navigate. A coupon check chains two requests: the app-wide coupon list first, then the
 * user's coupons, and the second runs only if the first succeeded.
 */
package jp.gartador.rakuen.omiseapp.service

import android.os.Bundle
import app.settings.AppCommonData
import app.storage.AppSettings
import java.io.IOException
import java.util.Date
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.network.accessor.RetrofitRequestAPI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParserException
import timber.log.Timber

/**
 * The activity is nullable, and each entry point and each lookup returns without doing anything
 * when it is null.
 */
class ContentNavigationService(
    private val activity: RootActivityImpl?
) {
    companion object {
        private const val TAG_LOG = "ContentNavigationService"
        /**
         * Passed to every request builder through setRetryCount.
         */
        private const val REQUEST_RETRY_COUNT = 60
    }

    /**
     * Runs the public fire-and-forget wrappers and every response-handling coroutine, so XML
     * parsing runs off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Updates both the activity's isLoading2 flag and the dialog; the suspend flows wrap every
     * call in withContext(Dispatchers.Main).
     */
    private fun setLoading(loading: Boolean) {
        activity?.run {
            this.isLoading2 = loading
            setLoadingDialog(loading)
        }
    }

    private fun openCouponDetailById(couponId: String) {
        val act = activity ?: return
        // The lookup matches couponsId, but the bundle carries the entry's recordId. For example,
        // "12" finds the entry whose couponsId is 12 and sends that entry's recordId. The toInt
        // call throws NumberFormatException for text that is not a number.
        val found = RootActivityImpl.couponData.entries.firstOrNull { it.couponsId == couponId.toInt() }
        if (found == null) {
            CommonMethod.showCenteredAlert(
                act,
                act.getString(R.string.dialog_error_title),
                act.getString(R.string.coupon_no_applicable_coupons_text),
                act.getString(R.string.dialog_button_ok)
            )
            return
        }

        val b = Bundle()
        b.putInt("COUPON_ID", found.recordId)
        act.navigateTo(TAG_LOG, "move_coupon_detail", b)
    }

    private fun openNewsDetailById(newsId: String) {
        val act = activity ?: return
        // The id is matched against item.id, and the bundle below carries the same item.id, which
        // NewsDetailFragment looks the item up by.
        val targetId = newsId.toInt()
        val item = RootActivityImpl.news_list.newsList.firstOrNull { it.id == targetId }
        if (item == null) {
            CommonMethod.showCenteredAlert(
                act,
                act.getString(R.string.dialog_error_title),
                act.getString(R.string.news_no_applicable_coupons_text),
                act.getString(R.string.dialog_button_ok)
            )
            return
        }

        val b = Bundle()
        // The date is the localized value that computeDisplayDates filled in while the news list
        // was being loaded.
        b.putString("NEWS_DATE", item.displayDateLocalized)
        b.putInt("NEWS_ID", item.id)
        act.navigateTo(TAG_LOG, "move_news_detail", b)
    }

    /**
     * Reloads the user's coupon entries in couponData and reports true to the callback only after
     * the whole pipeline has run. The pipeline resets, parses, removes used or expired, repeated
     * and unavailable entries, and then sorts. Resetting first keeps stale entries from mixing
     * with the parsed ones.
     */
    private fun requestUserCoupons(act: RootActivityImpl, useCallback: suspend (Boolean) -> Unit) {
        val url = AppCommonData.getInstance().baseUrl + AppCommonData.getInstance().couponRequest
        val builder = RetrofitRequestAPI.Builder(
            url,
            AppCommonData.getInstance().userId,
            AppCommonData.getInstance().userPass
        ) { _, response, _, isTimeout ->
            scope.launch {
                try {
                    // A blank body or a timeout reports false before the reset runs, so the
                    // entries already held stay unchanged.
                    if (response.isNullOrBlank() || isTimeout) {
                        useCallback(false)
                        return@launch
                    }

                    RootActivityImpl.couponData.resetEntries()
                    RootActivityImpl.couponData.parseXml(response)
                    RootActivityImpl.couponData.removeUsedOrExpired()
                    RootActivityImpl.couponData.removeRepeatedEntries()
                    RootActivityImpl.couponData.removeUnavailableEntries()
                    RootActivityImpl.couponData.sortEntries()
                    useCallback(true)
                } catch (e: IOException) {
                    Timber.tag(TAG_LOG).e("IOException occurred: %s", e.printStackTrace().toString())
                    useCallback(false)
                } catch (e: XmlPullParserException) {
                    Timber.tag(TAG_LOG).e("XmlPullParserException occurred: %s", e.printStackTrace().toString())
                    useCallback(false)
                }
            }
        }
        // Both headers are read from AppSettings for this app id each time a request is built.
        builder.setAuthType(RetrofitRequestAPI.AuthType.BASIC)
            .setMethod(RetrofitRequestAPI.HttpMethod.POST_FORM)
            .setHeaders(object : HashMap<String, String>() {
                init {
                    put("x-omise-app-access-token", AppSettings.getInstance(act).getAccessToken(act.appId))
                    put("x-omise-app-users-id", AppSettings.getInstance(act).getUserId(act.appId))
                }
            })
            .setRetryCount(REQUEST_RETRY_COUNT)

        builder.build().execute()
    }

    /**
     * Loads the app-wide coupon list, with the app id in the query string. This request resets
     * with resetCoupons, while requestUserCoupons resets with resetEntries, and both parse into
     * the same couponData. checkCouponSuspend runs this request first.
     */
    private fun requestCouponsByApp(act: RootActivityImpl, callback: suspend (Boolean) -> Unit) {
        val url = AppCommonData.getInstance().baseUrl + AppCommonData.getInstance().couponBaseRequest + "?apps_id=" + act.appId
        val builder = RetrofitRequestAPI.Builder(
            url,
            AppCommonData.getInstance().userId,
            AppCommonData.getInstance().userPass
        ) { _, response, _, isTimeout ->
            scope.launch {
                try {
                    if (response.isNullOrBlank() || isTimeout) {
                        callback(false)
                        return@launch
                    }

                    RootActivityImpl.couponData.resetCoupons()
                    RootActivityImpl.couponData.parseXml(response)
                    RootActivityImpl.couponData.filterCoupons()
                    callback(true)
                } catch (e: IOException) {
                    Timber.tag(TAG_LOG).e("IOException occurred: %s", e.printStackTrace().toString())
                    callback(false)
                } catch (e: XmlPullParserException) {
                    Timber.tag(TAG_LOG).e("XmlPullParserException occurred: %s", e.printStackTrace().toString())
                    callback(false)
                }
            }
        }
        builder.setAuthType(RetrofitRequestAPI.AuthType.BASIC)
            .setMethod(RetrofitRequestAPI.HttpMethod.POST_FORM)
            .setHeaders(object : HashMap<String, String>() {
                init {
                    put("x-omise-app-access-token", AppSettings.getInstance(act).getAccessToken(act.appId))
                    put("x-omise-app-users-id", AppSettings.getInstance(act).getUserId(act.appId))
                }
            })
            .setRetryCount(REQUEST_RETRY_COUNT)

        builder.build().execute()
    }

    /**
     * Reloads news_list for this app. The app id is sent twice: as a path segment after "apps_id/"
     * and as the apps_id form parameter.
     */
    private fun requestNewsList(act: RootActivityImpl, useCallback: suspend (Boolean) -> Unit) {
        val url = AppCommonData.getInstance().baseUrl +
            AppCommonData.getInstance().newsRequest +
            "apps_id/" +
            act.appId

        val builder = RetrofitRequestAPI.Builder(
            url,
            AppCommonData.getInstance().userId,
            AppCommonData.getInstance().userPass
        ) { _, response, _, isTimeout ->
            scope.launch {
                try {
                    if (response.isNullOrBlank() || isTimeout) {
                        useCallback(false)
                        return@launch
                    }

                    // The four member attributes always go in this order: gender, age,
                    // propertyParam1, propertyParam2. Null or empty values become the localized
                    // "not selected" label. For example, if only age is set to A, the array is
                    // [notSelected, A, notSelected, notSelected].
                    val notSelected: String = act.getString(R.string.attribute_not_selected)
                    val filterLabels = arrayOf(
                        RootActivityImpl.memberInfo.gender.takeIf { !it.isNullOrEmpty() } ?: notSelected,
                        RootActivityImpl.memberInfo.age.takeIf { !it.isNullOrEmpty() } ?: notSelected,
                        RootActivityImpl.memberInfo.propertyParam1.takeIf { !it.isNullOrEmpty() } ?: notSelected,
                        RootActivityImpl.memberInfo.propertyParam2.takeIf { !it.isNullOrEmpty() } ?: notSelected
                    )

                    // Display dates and reserve times are computed before filtering, and the
                    // favorite split comes before the final sort.
                    RootActivityImpl.news_list.reset()
                    RootActivityImpl.news_list.parseXml(response)
                    RootActivityImpl.news_list.computeDisplayDates()
                    RootActivityImpl.news_list.computeReserveTimes()
                    RootActivityImpl.news_list.filterNewsList(filterLabels)
                    RootActivityImpl.news_list.splitFavoriteItems()
                    RootActivityImpl.news_list.sortLists()
                    useCallback(true)
                } catch (e: IOException) {
                    Timber.tag(TAG_LOG).e("IOException occurred: %s", e.printStackTrace().toString())
                    useCallback(false)
                } catch (e: XmlPullParserException) {
                    Timber.tag(TAG_LOG).e("XmlPullParserException occurred: %s", e.printStackTrace().toString())
                    useCallback(false)
                }
            }
        }
        builder.setAuthType(RetrofitRequestAPI.AuthType.BASIC)
            .setMethod(RetrofitRequestAPI.HttpMethod.POST_FORM)
            .setHeaders(object : HashMap<String, String>() {
                init {
                    put("x-omise-app-access-token", AppSettings.getInstance(act).getAccessToken(act.appId))
                    put("x-omise-app-users-id", AppSettings.getInstance(act).getUserId(act.appId))
                }
            })
            .setParams(object : HashMap<String, String>() {
                init {
                    put("apps_id", act.appId)
                }
            })
            .setRetryCount(REQUEST_RETRY_COUNT)

        builder.build().execute()
    }

    /**
     * Shows the loading dialog, then starts the two chained coupon requests. Exceptions thrown
     * inside the callbacks are not caught by this try, because the callbacks run in coroutines
     * launched later.
     */
    suspend fun checkCouponSuspend(couponId: String) {
        try {
            val act = activity ?: return

            withContext(Dispatchers.Main) { setLoading(true) }

            requestCouponsByApp(act) { success ->
                withContext(Dispatchers.Main) { setLoading(false) }
                if (success) {
                    requestUserCoupons(act) { result ->
                        withContext(Dispatchers.Main) {
                            setLoading(false)
                            // If either request fails, the method only clears the loading state
                            // and shows no alert. The not-found alert comes from
                            // openCouponDetailById.
                            if (result) {
                                openCouponDetailById(couponId)
                            }
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) { setLoading(false) }
                }
            }

            // The system time is stored once the request chain has been started, whatever the
            // requests later report.
            val calendar = Date()
            AppSettings.getInstance(act).setSystemTime(act.appId, calendar.time)
        } catch (e: Exception) {
            Timber.tag(TAG_LOG).e("Exception occurred: %s", e.printStackTrace().toString())
        }
    }

    /**
     * Returns at once; the check runs on the Default scope.
     */
    fun checkCoupon(couponId: String) {
        scope.launch { checkCouponSuspend(couponId) }
    }

    /**
     * Shows the loading dialog, reloads the news list, and on success opens the item that matches
     * newsId. A failed request only clears the loading state.
     */
    suspend fun checkNewsSuspend(newsId: String) {
        try {
            val act = activity ?: return

            withContext(Dispatchers.Main) { setLoading(true) }

            requestNewsList(act) { success ->
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    if (success) {
                        openNewsDetailById(newsId)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG_LOG).e("error: %s", e.printStackTrace().toString())
        }
    }

    fun checkNews(newsId: String) {
        scope.launch { checkNewsSuspend(newsId) }
    }

    /**
     * Clears the loading state on the calling thread and posts the navigation to the UI thread.
     * The key depends on isUserSpecific. For example, ("7", true) puts user_v2coupon_id = 7, and
     * ("7", false) puts v2coupon_id = 7. toInt throws for text that is not a number, and nothing
     * here catches it.
     */
    fun showV2Coupon(v2CouponId: String, isUserSpecific: Boolean = true) {
        val act = activity ?: return
        setLoading(false)
        act.runOnUiThread {
            val b = Bundle()
            val key = if (isUserSpecific) "user_v2coupon_id" else "v2coupon_id"
            b.putInt(key, v2CouponId.toInt())
            act.navigateTo(TAG_LOG, "move_v2coupon_list", b)
        }
    }

    suspend fun openWebUrlSuspend(url: String?) {
        try {
            // A null or blank URL is ignored.
            if (url.isNullOrBlank()) return

            withContext(Dispatchers.Main) { }

            withContext(Dispatchers.Main) {
                val b = Bundle()
                b.putString("MOVE_URL", url)

                // The return@withContext exits only the Main block. The function itself ends
                // normally right after.
                val act = activity ?: return@withContext
                // When backCount reports true for the web screen, the existing webFragment gets
                // the new bundle. Otherwise a new web screen is opened. getMethod finds only
                // public methods. A NoSuchMethodException, or an exception thrown by the invoked
                // method, reaches the outer catch and is logged.
                if (act.backCount("fragment_web", act.webFragment)) {
                    // RootActivityImpl holds the screen as a plain Fragment (screens are made by class
                    // name); WebFragment.handleMoveArgs loads the bundle's MOVE_URL in place.
                    act.webFragment.javaClass.getMethod("handleMoveArgs", Bundle::class.java).invoke(act.webFragment, b)
                } else {
                    act.navigateTo(TAG_LOG, "move_web", b)
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG_LOG).e("error: %s", e.printStackTrace().toString())
        }
    }

    /**
     * Fire-and-forget wrapper that runs openWebUrlSuspend on the Default scope.
     */
    fun openWebUrl(url: String?) {
        scope.launch { openWebUrlSuspend(url) }
    }
}
