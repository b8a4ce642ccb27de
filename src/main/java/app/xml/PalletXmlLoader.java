/*
 * Background loader that turns a configured URL plus an optional query into a POST with an empty
 * form body. The request goes through an ApiService built for the URL's scheme and authority, and
 * the result is the response body text. Loading is forced whenever the loader starts and cancelled
 * when it stops. Any failure is logged and gives an empty string. Results pass through
 * deliverResult to the one-argument startLoading, which hands them to the framework.
 */
package app.xml;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.rakuen.RootActivityImpl;

import okhttp3.ResponseBody;
import okhttp3.FormBody;

import app.storage.AppSettings;

import app.api2.ApiService;
import app.api2.ApiServiceFactory;

import androidx.loader.content.AsyncTaskLoader;

public class PalletXmlLoader extends AsyncTaskLoader {
    private final String TAG = "PalletXMLLoader";
    private String query;
    private String username;
    private String password;
    private final String url;
    private Context context;
    RootActivityImpl activity;

    public PalletXmlLoader(Context context, String url, String query, String username, String password ) {
        super(context);
        this.url = url;
        this.query = query;
        this.username = username;
        this.password = password;
        this.context = context;
        // The context must be a RootActivityImpl, since its appId keys every AppSettings lookup;
        // any other context throws ClassCastException here.
        this.activity = (RootActivityImpl)context;
    }

    /**
     * Puts the same access-token and user-id headers on a plain HttpsURLConnection that
     * loadInBackground puts on its own requests; null or empty values are left off.
     */
    public static void addOmiseHeaders(Context context, HttpsURLConnection urlConnection ) {
        RootActivityImpl activity = (RootActivityImpl)context;
        String acsessToken = AppSettings.getInstance(context).getAccessToken( activity.appId );
        String userId = AppSettings.getInstance(context).getUserId( activity.appId );
        if( acsessToken != null && !acsessToken.equals( "" ) ){
            urlConnection.setRequestProperty( "x-omise-app-access-token", acsessToken );
        }

        if( userId != null && !userId.equals( "" ) ){
            urlConnection.setRequestProperty( "x-omise-app-users-id", userId );
        }
    }


    // 結果を配信し、例外は無視する
    public void startLoading( String xml ){
        // Any exception from the framework's delivery is dropped here, so it never reaches the
        // caller.
        try {
            super.deliverResult(xml);
        } catch (Exception e) {
        }
    }

    @Override
    public String loadInBackground() {
        try {
            // URLを解析
            Uri parsedUri = Uri.parse(url);
            // スキームとホスト (ポートがあればポートも) をベースにする
            String baseUrl = parsedUri.getScheme() + "://" + parsedUri.getEncodedAuthority();
            // The +1 also drops the slash after the authority, so a URL whose authority is
            // followed by "/list?a=1" gives paramUrl "list?a=1", a path relative to baseUrl.
            String paramUrl = url.substring(baseUrl.length() + 1);
            if(query != null && !query.isEmpty()) {
                // If the path already has a query, this.query is appended as is; otherwise it
                // starts a new one after "?".
                if (paramUrl.contains("?")) {
                    paramUrl = paramUrl + this.query;
                } else {
                    paramUrl = paramUrl + "?" + this.query;
                }
            }

            ApiService apiService = ApiServiceFactory.create( baseUrl );

            // NO_WRAP keeps the Base64 text on one line so the header value has no line breaks.
            String basicAuth = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
            Map<String, String> headerMap = new HashMap<>();
            headerMap.put("Authorization", "Basic " + basicAuth); // Basic認証
            headerMap.put( "language", AppSettings.getInstance(context).getLanguage( activity.appId ) );  // 言語

            // AccessTokenとUserIdをHeaderにセット
            RootActivityImpl act = (RootActivityImpl)context;
            String acsessToken = AppSettings.getInstance(context).getAccessToken( act.appId );
            String userId = AppSettings.getInstance(this.context).getUserId(act.appId );
            if( acsessToken != null && !acsessToken.equals( "" ) ){
                headerMap.put( "x-omise-app-access-token", acsessToken );
            }

            if( userId != null && !userId.equals( "" ) ){
                headerMap.put( "x-omise-app-users-id", userId );
            }

            FormBody.Builder config = new FormBody.Builder();
            FormBody client = config.build();

            // A literal "+" is sent as %2B so it reaches the server as a plus rather than being
            // read as a space.
            ResponseBody response = (ResponseBody) apiService.post( paramUrl.replaceAll("\\+", "%2B"), headerMap,
                    client).execute().body();
            return response.string();
        } catch (Exception e) {
            // A null body from execute() also lands here, through the NullPointerException on
            // response.string(), so every failure ends in the "" below.
            SentryLogcatAdapter.e(TAG, "Exception occurred:", e);
        }
        return "";
    }

    @Override
    public void deliverResult(Object o) {
        // Routes every result, "" included, through startLoading(String) above.
        startLoading( (String)o );
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        // Always starts a fresh load; no earlier result is kept to deliver first.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

}
