/*
 * Builds one asynchronous HTTP request through Retrofit and reports its outcome to a Callback. A
 * Builder fills in the url, credentials, headers, params, method and auth type. execute then takes
 * the Basic path, which adds the authorization header itself, or the Digest path, which uses an
 * authenticator with a credential cache. Both paths copy the headers into a String map and build
 * either a GET or a POST with form fields or a JSON string. Both then pass the call to enqueue,
 * whose response or failure handler calls deliver with requestId and userData, passing an empty
 * result on failure.
 */
package jp.gartador.rakuen.network.accessor;

import android.util.Base64;

import app.api2.ApiService;
import app.api2.ApiServiceFactory;
import app.settings.AppCommonData;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class RetrofitRequestAPI {
	public enum AuthType { BASIC, DIGEST };
	/**
	 * GET sends no body; POST_FORM encodes params as form fields; POST_JSON sends the String
	 * stored under params key "json" as the whole body.
	 */
	public enum HttpMethod { GET, POST_FORM, POST_JSON };

	private String url;
	/**
	 * Keys and values in headers and params are cast to String when a request is built.
	 */
	private Map headers = new HashMap();
	private Map params = new HashMap();
	/**
	 * Echoed back as the tag argument of every deliver call.
	 */
	private String requestId = "";
	private String username;
	private String password;
	private AuthType authType =  AuthType.BASIC;
	private Callback callback;
	private HttpMethod httpMethod = HttpMethod.GET;
	private int retryCount = 10;	// TODO:未対応
	private int timeoutSeconds = 30; //	TODO:未対応
	/**
	 * Passed unchanged to deliver, whether the request succeeds or fails.
	 */
	private Object userData = new Object();
	
	public interface Callback {
		/**
		 * result is empty whenever the request did not succeed; timeout is true only for a failure
		 * whose message mentions a connect timeout or a failed connection.
		 */
		public void deliver(String tag, String result, Object userData, boolean timeout);
	}

	public static class Builder {
		RetrofitRequestAPI p;
		public Builder(String url, String username, String password, Callback callback) {
			// The instance is created here and the setters change it directly. build returns this
			// same object, and setHeaders/setParams keep the caller's map itself.
			p = new RetrofitRequestAPI( url, username, password, callback );
		}

		public RetrofitRequestAPI build() {
			return p;
		}

		public Builder setAuthType(AuthType authType) {
			p.authType = authType;
			return this;
		}

		public Builder setHeaders(Map headers) {
			p.headers = headers;
			return this;
		}

		public Builder setUserData(Object userData) {
			p.userData = userData;
			return this;
		}

		public Builder setParams(Map params) {
			p.params = params;
			return this;
		}

		public Builder setMethod(HttpMethod httpMethod) {
			p.httpMethod = httpMethod;
			return this;
		}

		public Builder setRetryCount(int count) {
			p.retryCount = count;
			return this;
		}

		public Builder setRequestId(String requestId) {
			p.requestId = requestId;
			return this;
		}
	}

	private RetrofitRequestAPI(String url, String username, String password, Callback callback) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.callback = callback;
	}

	private void executeDigest() {
		com.burgstaller.okhttp.digest.DigestAuthenticator authenticator =
				new com.burgstaller.okhttp.digest.DigestAuthenticator(new com.burgstaller.okhttp.digest.Credentials(username, password));
		// The same cache instance goes to both the interceptor and the decorator, so they read and
		// write shared authentication entries.
		final ConcurrentHashMap authCache = new ConcurrentHashMap<>();

		com.burgstaller.okhttp.AuthenticationCacheInterceptor cacheInterceptor =
				new com.burgstaller.okhttp.AuthenticationCacheInterceptor(authCache);

		com.burgstaller.okhttp.CachingAuthenticatorDecorator cachingAuthenticator =
				new com.burgstaller.okhttp.CachingAuthenticatorDecorator(authenticator, authCache);
		RequestBody reqBody = null;
		final Map<String, String> tmpHeaders = new HashMap<>();

		for(String key : (Set<String>) headers.keySet()) {
			tmpHeaders.put(key, (String)headers.get(key));
		}

		Call<ResponseBody> call = null;

		// A client with the digest authenticator is created for each call. The base URL comes from
		// app settings, and the url field is passed per request.
		final ApiService apiService = ApiServiceFactory.createWithSettings(AppCommonData.getInstance().getBaseUrl(), cachingAuthenticator, cacheInterceptor);

		if(httpMethod == HttpMethod.GET) {
			call = apiService.get(url, tmpHeaders);
		} else {
			if (httpMethod == HttpMethod.POST_FORM) {
				FormBody.Builder body = new FormBody.Builder();
				for(String key : (Set<String>) params.keySet()) {
					String value = (String)params.get(key);
					if(value != null) {
						body.add(key, value);
					}
				}
				reqBody = body.build();
			} else if (httpMethod == HttpMethod.POST_JSON) {
				MediaType mediaType = MediaType.get("application/json; charset=utf-8");
				String jsonParam = "";

				// If params has no "json" key, jsonParam stays "", so an empty body with the JSON
				// media type is still sent.
				if(params.get("json") != null) {
					jsonParam = (String) params.get("json");
				}
				if(jsonParam != null) {
					reqBody = RequestBody.create(jsonParam, mediaType);
				}
			} else {
				reqBody = null;
			}
			call = apiService.post(url, tmpHeaders, reqBody);
		}
		enqueue(call);
	}

	private void executeBasic() {
		final ApiService apiService = ApiServiceFactory.create(AppCommonData.getInstance().getBaseUrl());

		final String authString = username + ":" + password;
		final String auth_encoded = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
		RequestBody reqBody = null;
		Call<ResponseBody> call = null;

		Map<String, String> tmpHeaders = new HashMap<String, String>();
		// Caller headers are copied after this, so a caller entry with the exact key
		// "authorization" replaces the Basic value.
		tmpHeaders.put("authorization", "Basic " + auth_encoded);

		for(String key : (Set<String>) headers.keySet()) {
			tmpHeaders.put(key, (String)headers.get(key));
		}

		if(httpMethod == HttpMethod.GET) {
			call = apiService.get(url, tmpHeaders);
		} else {
			if (httpMethod == HttpMethod.POST_FORM) {
				FormBody.Builder body = new FormBody.Builder();
				for(String key : (Set<String>) params.keySet()) {
					String value = (String)params.get(key);
					if(value != null) {
						body.add(key, value);
					}
				}
				reqBody = body.build();
			} else if (httpMethod == HttpMethod.POST_JSON) {
				MediaType mediaType = MediaType.get("application/json; charset=utf-8");
				String jsonParam = "";

				if(params.get("json") != null) {
					jsonParam = (String) params.get("json");
				}
				if(jsonParam != null) {
					reqBody = RequestBody.create(jsonParam, mediaType);
				}
			} else {
				reqBody = null;
			}
			call = apiService.post(url, tmpHeaders, reqBody);
		}
		enqueue(call);
	}

	private void enqueue(Call<ResponseBody> call) {
		call.enqueue(new retrofit2.Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				String msg = t.getMessage();
				boolean timeout = false;
				// Timeout is judged only by substrings of the failure message; every other failure
				// reports timeout false.
				if( msg !=  null && (msg.contains("connect timed out") || msg.contains("failed to connect")) ) {
					timeout = true;
				}
				callback.deliver(requestId, "", userData, timeout);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// Only statuses 200 to 204 count as success. If a success with no body, or an
				// IOException while reading the body, occurs, deliver receives an empty string.
				if (response.isSuccessful() && response.code() >= 200 && response.code() <= 204) {
					ResponseBody body = response.body();
					String resultString = "";

					if (body != null) {
						try {
							resultString = body.string();
						} catch (IOException e) {
							SentryLogcatAdapter.e("RetrofitRequestAPI", "IOException occurred:", e);
						}
					}
					callback.deliver(requestId, resultString, userData, false);
				}
				// 失敗の場合
				else {
					// Any status outside 200–204 gives an empty result with timeout false, just
					// like a successful empty body.
					callback.deliver(requestId, "", userData, false);
				}
			}
		});
	}

	private void dispatch() throws IOException {
		// Each branch only enqueues the request and returns; the outcome arrives later through the
		// callback.
		switch(authType) {
			case BASIC:
				executeBasic();
				break;
			case DIGEST:
				executeDigest();
				break;
		}
	}

	public void execute() {
		// execute returns as soon as the request is queued, not when the response comes back.
		try {
			dispatch();
		}catch(IOException e) {
			SentryLogcatAdapter.e("RetrofitRequestAPI", "IOException occurred:", e);
		}

	}
}
