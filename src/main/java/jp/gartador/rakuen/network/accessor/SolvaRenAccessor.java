/*
 * Posts a JSON body with HTTP Basic auth on a background thread through the androidx Loader
 * framework, and hands the response text to a ResponseListener. sendRequest serializes the
 * JSONObject into a Bundle and starts a loader under a fresh id. onCreateLoader builds a
 * SolvaRenLoader from that Bundle, and its loadInBackground performs the POST. onLoadFinished
 * passes the result to deliverResult, which destroys the loader and notifies the listener.
 * loaderManager is set in startLoader and must be set before deliverResult runs.
 */
package jp.gartador.rakuen.network.accessor;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.rakuen.RootActivityImpl;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

import app.settings.AppCommonData;

//! フューチャーペイAPIアクセサクラス
public class SolvaRenAccessor implements
        androidx.loader.app.LoaderManager.LoaderCallbacks {
    public interface ResponseListener {
        /**
         * _ret is the unescaped response body, or null when the request failed.
         */
        void onResponse(String _ret);
    }

    private static class SolvaRenLoader extends androidx.loader.content.AsyncTaskLoader {
        private String url = "";
        private Context context;
        private String body;

        public SolvaRenLoader(Context context, String body){
            super(context);
            this.context = context;
            this.body = body;
        }

        /**
         * Any exception from the base delivery is discarded, and the result is lost rather than
         * crashing the caller.
         */
        public void deliverResultSafely(String body) {
            try {
                super.deliverResult(body);
            } catch (Exception e) {
                // ignore
            }
        }

        @Override
        public String loadInBackground() {
            final RootActivityImpl rootActivity = (RootActivityImpl)context;

            // The endpoint is the base URL plus the API path, and the credentials come from the
            // same AppCommonData singleton.
            String baseUrl = AppCommonData.getInstance().getBaseUrl();
            final String local_id = AppCommonData.getInstance().getUserId();
            final String local_pw = AppCommonData.getInstance().getUserPass();

            String result = null;

            HttpURLConnection con = null;
            String requestBody = null;

            InputStreamReader inputStreamReader;

            try {
                url = baseUrl + AppCommonData.getInstance().getSolvarenApi();

                URL connectURL = new URL(url);
                con = (HttpURLConnection) connectURL.openConnection();

                con.setRequestMethod("POST");
                String auth_str = local_id + ":" + local_pw;
                // The "id:password" bytes are Base64-encoded with NO_WRAP so that no line break
                // ends up inside the header value.
                con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth_str.getBytes(), Base64.NO_WRAP));
                con.setDoOutput(true);
                // The connect timeout and the read timeout are each 10 seconds.
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setUseCaches(true);

                DataOutputStream wr				= new DataOutputStream	(con.getOutputStream() );

                wr.write(body.getBytes("UTF-8"));
                wr.flush();
                wr.close();


                byte[] buff = new byte[1024];
                // HttpURLConnection throws IOException here for error statuses of 400 and above,
                // so those responses end with a null result.
                InputStream in = con.getInputStream();
                inputStreamReader = new InputStreamReader(in, "UTF-8");
                ByteArrayOutputStream barr = new ByteArrayOutputStream();

                int size;
                // Bytes are collected in 1024-byte chunks until read returns -1 and decoded only
                // once at the end, so multi-byte UTF-8 characters are never split across chunks.
                while ((size = in.read(buff)) >= 0) {
                    barr.write(buff, 0, size);
                }

                in.close();
                requestBody = barr.toString("UTF8");

                result = StringEscapeUtils.unescapeJava(requestBody);

            } catch (SocketTimeoutException ste) {

            } catch (MalformedURLException e) {

            } catch(IOException e){

            } catch(OutOfMemoryError e) {
                System.exit(-1);
            } finally {
                // The connection is released whether or not the request succeeded.
                if (con != null) {
                    con.disconnect();
                }
            }


            return result;
        }

        @Override
        public void deliverResult(Object data) {
            deliverResultSafely((String) data);
        }

        @Override
        public void onReset() {
            super.onReset();
        }

        @Override
        public void onStartLoading() {
            // No result is cached, so each start, including a restart, sends the POST again.
            forceLoad();
        }

        @Override
        public void onStopLoading() {
            cancelLoad();
        }
    }

        private String TAG = "SolvaRenAccessor";

    private Context context;
    private ResponseListener listener;
    private androidx.loader.app.LoaderManager loaderManager;
    /**
     * Incremented on every sendRequest. initLoader with an id that already exists would reuse that
     * loader instead of creating one, so each request needs its own id.
     */
    private int requestId = 50000;

    public SolvaRenAccessor(Context context) {
        this.context = context;
    }

    //region override_methods
    @Override
    public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
        // Null args, or any failure while building the loader, yields no loader, so no request is
        // made.
        if (args != null) {
            try {
                // The key must match the one written in startLoader.
                String body = args.getString("JSONObj");
                androidx.loader.content.Loader loader = new SolvaRenLoader(context, body);

                return loader;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object body) {
        deliverResult(loader, (String) body);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
    }

    /**
     * フューチャーペイAPIリクエスト
     * @param fm
     * @param obj JSONObject
     */
    public void sendRequest(FragmentActivity fm, JSONObject obj){
        startLoader(fm, obj, requestId);
        requestId++;
    }
    //endregion override_methods

    //region internal_methods
    //Loader起動
    public void startLoader(FragmentActivity fm, JSONObject bodyObj, int requestType){
        Bundle b = new Bundle();
        b.putString("JSONObj", bodyObj.toString());

        // Kept in a field so that deliverResult can later destroy the loader through the same
        // manager.
        loaderManager = fm.getSupportLoaderManager();
        loaderManager.initLoader(requestType, b, this);
    }

    // API通信結果受け取り
    public void deliverResult(androidx.loader.content.Loader loader, String result){
        // Destroying the finished loader stops the manager from keeping it and delivering its
        // result again later.
        loaderManager.destroyLoader(loader.getId());
        // Without a listener the response is dropped.
        if(listener != null){
            listener.onResponse(result);
        }
    }

    //! リスナーセット
    public void setListener(ResponseListener _listener){
        listener = _listener;
    }
    //endregion internal_methods
}
