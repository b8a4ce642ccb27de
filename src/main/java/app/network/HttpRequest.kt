/*
 * Builds and sends one blocking HTTP call with OkHttp. HttpRequestBuilder holds the base URL,
 * method, headers, parameters, JSON text, Basic credentials and timeouts in mutable fields.
 * build() passes that same builder object to HttpRequest, which reads the fields only inside
 * execute, so a builder change made after build() still affects the next execute. execute chooses
 * where the parameters go by method, picks the body, copies the headers, adds the Basic
 * authorization header and builds a new client with both timeouts for each call. Transport
 * failures are logged and returned as an empty string, not thrown.
 */
package app.network

import android.content.Context
import android.util.Base64
import app.settings.AppCommonData
import app.storage.AppSettings
import io.sentry.android.core.SentryLogcatAdapter
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * One synchronous HTTP request, built by [HttpRequestBuilder]: base URL, method, headers, query
 * or form parameters or a JSON body, and the app's credentials. [execute] sends it to a path
 * below the base URL on the calling thread and returns the response body as text.
 */
class HttpRequest private constructor(private val builder: HttpRequestBuilder) {

    /**
     * Sends the request to [path] (relative to the base URL; it may carry its own query) and
     * returns the body, also for an error status, whose JSON carries the server's message; "" when
     * no response arrived.
     */
    fun execute(path: String): String {
        // Uppercasing lets callers pass "post" or "get". The comparisons below and OkHttp's method
        // call both see the uppercase form.
        val method = builder.method.uppercase()
        // The path is joined to the base URL as plain text, so any slash between them must come
        // from one of the two strings. toHttpUrl then parses the combined text.
        val urlBuilder = (builder.url + path).toHttpUrl().newBuilder()
        var body: RequestBody? = null
        // For GET, DELETE and HEAD the parameters become the query and body stays null, so a JSON
        // body is not sent. A null value becomes an empty string; for example {a=1, b=null} adds
        // the query a=1&b=.
        if (method == "GET" || method == "DELETE" || method == "HEAD") {
            for ((k, v) in builder.params) urlBuilder.addQueryParameter(k, v?.toString() ?: "")
        } else if (builder.json != null) {
            // The header names are matched case-insensitively, so "Content-Type" set by a caller
            // fixes the media type of the JSON text.
            val type = builder.headers.entries.firstOrNull { it.key.equals("content-type", true) }?.value
                ?: "application/json; charset=utf-8"
            body = builder.json!!.toRequestBody(type.toMediaType())
        } else {
            // Without JSON, every other method gets a form body, which is empty when there are no
            // params. OkHttp's method() rejects POST or PUT without a body, so this branch matters
            // even when nothing is posted.
            val form = FormBody.Builder()
            for ((k, v) in builder.params) form.add(k, v?.toString() ?: "")
            body = form.build()
        }
        val request = Request.Builder().url(urlBuilder.build())
        // Headers are copied in insertion order, and header() replaces any earlier value with the
        // same name.
        for ((k, v) in builder.headers) {
            // the body's own type is set from the body above
            if (body != null && k.equals("content-type", true)) continue
            request.header(k, v)
        }
        // Only basicUser decides whether the Basic header is added. The password is placed into
        // the text as it stands.
        if (builder.basicUser != null) {
            val credentials = "${builder.basicUser}:${builder.basicPassword}"
            // NO_WRAP keeps the Base64 text on one line, because a header value cannot hold line
            // breaks.
            request.header("authorization", "Basic " + Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
        }
        // The branches above pair each method with a body that OkHttp accepts: none for GET and
        // HEAD, and a JSON or form body for the others.
        request.method(method, body)
        // Each call builds its own client, so connections are not pooled across separate execute
        // calls.
        val client = OkHttpClient.Builder()
            .connectTimeout(builder.connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(builder.readTimeoutMillis, TimeUnit.MILLISECONDS)
            .build()
        return try {
            // use() closes the response after the body is read. An HTTP error status is not an
            // IOException, so its body is returned like any other.
            client.newCall(request.build()).execute().use { it.body?.string() ?: "" }
        } catch (e: IOException) {
            SentryLogcatAdapter.e("HttpRequest", "IOException occurred:", e)
            ""
        }
    }

    /**
     * Holds the mutable settings that execute reads. The defaults are GET, no headers or params,
     * no JSON and 60-second connect and read timeouts.
     */
    class HttpRequestBuilder {
        internal var url: String = ""
        internal var method: String = "GET"
        internal val headers = LinkedHashMap<String, String>()
        internal val params = LinkedHashMap<String, Any?>()
        internal var json: String? = null
        internal var basicUser: String? = null
        internal var basicPassword: String? = null
        internal var connectTimeoutMillis = 60_000L
        internal var readTimeoutMillis = 60_000L

        /** Adds request headers. */
        fun headers(headers: Map<String, String>) = apply { this.headers.putAll(headers) }

        /**
         * Signs the request as the app's user: HTTP Basic with the app credentials, and the access
         * token stored for appId with the app and user ids (the headers AuthHeaderInterceptor
         * adds). The token headers are left out while no token is stored.
         */
        fun userAuth(context: Context, appId: String, userId: String) =
            tokenAuth(context, appId, userId, AppSettings.getInstance(context).getAccessToken(appId))

        /** Like [userAuth], with the given access token. */
        fun tokenAuth(context: Context, appId: String, userId: String, token: String?) = apply {
            // The Basic credentials always come from AppCommonData, whatever the arguments are.
            // context is not read in this method.
            basicAuth(AppCommonData.getInstance().userId, AppCommonData.getInstance().userPass)
            if (!token.isNullOrEmpty()) {
                headers["x-omise-app-access-token"] = token
                headers["x-omise-app-app-id"] = appId
                headers["x-omise-app-user-id"] = userId
                headers["x-omise-app-users-id"] = userId
            }
        }

        /** HTTP Basic credentials. */
        fun basicAuth(id: String?, password: String?) = apply {
            basicUser = id
            basicPassword = password
        }

        /** The base URL that the paths given to [HttpRequest.execute] are appended to. */
        fun url(url: String) = apply { this.url = url }

        /** Parameters: the query of a GET, the form body of any other method without a JSON body. */
        fun params(params: Map<String, Any?>) = apply { this.params.putAll(params) }

        /** A JSON body (type from a content-type header, else application/json). */
        fun jsonBody(json: String?) = apply { this.json = json }

        /** The HTTP method ("GET", "POST", "PUT", ...). */
        fun method(method: String) = apply { this.method = method }

        /**
         * The value is in milliseconds. The Int is widened to Long for OkHttp's timeout setters.
         */
        fun readTimeOut(millis: Int) = apply { readTimeoutMillis = millis.toLong() }

        fun connectTimeOut(millis: Int) = apply { connectTimeoutMillis = millis.toLong() }

        fun build(): HttpRequest = HttpRequest(this)
    }
}
