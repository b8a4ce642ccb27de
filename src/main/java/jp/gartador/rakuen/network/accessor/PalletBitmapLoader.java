/*
 * Loads one image in the background for androidx Loader users, and the url given at construction
 * decides how. A file detail url is posted as a form through ApiService, FileUrlParser reads an
 * image url out of the reply, and fetchBitmap downloads it, adding the app's credentials only when
 * it shares this url's origin. Other http: urls are posted with the body and decoded directly.
 * Anything else is posted twice over HTTPS with Basic auth: first to read the image bounds and
 * choose a sample size from the screen width, then to decode the pixels.
 */
package jp.gartador.rakuen.network.accessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import app.api2.ApiService;
import app.api2.ApiServiceFactory;
import app.settings.AppCommonData;
import settings.FileUrlParser;
import app.storage.AppSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.FormBody;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;

/**
 * A loader that loads an image in the background.
 */
public class PalletBitmapLoader extends androidx.loader.content.AsyncTaskLoader {
    private final String logTag = "PalletImageLoader";

    /**
     * The request target. It picks the branch in loadInBackground and is the origin that
     * fetchBitmap compares against.
     */
    private String url;
    public  boolean busy = false;
    /**
     * Sent as the id form field for file detail urls, and as the raw POST body on the other
     * branches.
     */
    private String body;
    /**
     * Together with password, this is used only for the Basic authorization header on the HTTPS
     * branch.
     */
    private String username;
    private String password;
    private Context context;
    /**
     * When true, the HTTPS branch skips down-sampling and decodes the image at full size.
     */
    public boolean fullSize;

    /**
     * Both are read once in the constructor, but only screenWidth is used, to choose the sample
     * size.
     */
    private int screenWidth;
    private int screenHeight;

    // コンストラクタ
    public PalletBitmapLoader(Context context, String url, String bodyStr, String _username, String _password, boolean isFullSize) {
        super(context);

        this.context = context;
        this.fullSize = isFullSize;

        this.url = url;
        this.body = bodyStr;
        this.username = _username;
        this.password = _password;
        WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = windowmanager.getDefaultDisplay();
        // Display.getSize does not exist before HONEYCOMB_MR2 (API 13), so older devices use the
        // width and height getters instead.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            this.screenWidth = disp.getWidth();
            this.screenHeight = disp.getHeight();
        } else {
            Point p = new Point();
            disp.getSize(p);
            this.screenHeight = p.y;
            this.screenWidth = p.x;
        }
    }

    /**
     * Hands the bitmap to the base Loader delivery, which passes it on to the registered listener,
     * if there is one.
     */
    public void deliverBitmap(Bitmap bitmap) {
        super.deliverResult(bitmap);
    }

    /**
     * Downloads and decodes an image from filepath with a GET request. Returns null on any
     * IOException, and also when the stream is not a decodable image.
     */
    public Bitmap fetchBitmap(String filepath) {
        try
        {
            URL url = new URL(filepath);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);

            conn.setConnectTimeout( 10000 ); // 通信タイムアウトは10秒。
            conn.setReadTimeout( 10000 ); // 応答受信タイムアウトは10秒。

            // setUseCaches(true) lets an installed ResponseCache, if there is one, serve the
            // image.
            conn.setUseCaches(true);

            // Credentials are sent only when the target has the same scheme, host and port as this
            // loader's url. That keeps them from going to the host named in a resolved file URL.
            if (isSameOrigin(url)) {
                // The credentials come from the shared AppCommonData and from the per-app
                // AppSettings, both keyed by the container app id.
                final String userId = AppCommonData.getInstance().getUserId();
                final String userPass = AppCommonData.getInstance().getUserPass();
                // アプリＩＤ
                final String appId = AppCommonData.getInstance().getContainerAppId();
                // omise用パラメータ設定
                final String userToken = AppSettings.getInstance(context).getAccessToken(appId);
                final String modelUsersId = AppSettings.getInstance(context).getUserId(appId);
                // The user id and password are joined with a colon and Base64-encoded without line
                // breaks. For example, "u:p" becomes "dTpw".
                final String auth_string = userId + ":" + userPass;
                final String auth_encoded = android.util.Base64.encodeToString(auth_string.getBytes(), android.util.Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", "Basic " + auth_encoded);

                // The access token headers are added only when both values are non-empty. A null
                // from either getter would throw here, and that is not caught.
                if(userToken.length() > 0 && modelUsersId.length() > 0) {
                    conn.setRequestProperty("x-omise-app-users-id", modelUsersId);
                    conn.setRequestProperty("x-omise-app-access-token", userToken);
                }
            }

            // A failure to connect, or an HTTP error status when the stream is opened, surfaces as
            // an IOException, and the method then returns null.
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            return null;
        }
    }

    private boolean isSameOrigin(URL target) {
        try {
            URL origin = new URL(this.url);
            int originPort = origin.getPort() != -1 ? origin.getPort() : origin.getDefaultPort();
            int targetPort = target.getPort() != -1 ? target.getPort() : target.getDefaultPort();
            return origin.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && origin.getHost().equalsIgnoreCase(target.getHost())
                    && originPort == targetPort;
        } catch (MalformedURLException e) {
            // A loader url that cannot be parsed never matches, so no credentials are sent.
            return false;
        }
    }

    @Override
    public Bitmap loadInBackground() {

        // This is cleared at the start of every load and is never set to true in this class.
        busy = false;

        HttpURLConnection conn = null;
        HttpsURLConnection httpsConn = null;
        StringBuilder response = null;
        Bitmap this_bitmap = null;

        try {
            // This check comes before the http: check, so a file detail URL takes this path
            // whatever its scheme.
            if(this.url.contains("/v2023/file/detail/")){
                ApiService apiService = ApiServiceFactory.createWithInterceptor(this.url, context);

                FormBody body = new FormBody.Builder()
                        .add("id", this.body)
                        .build();

                HashMap<String, String> headers = new HashMap<>();

                Call<ResponseBody> call = apiService.post(this.url, headers, body);

                // A null body gives a null bitmap. An XmlPullParserException from parsing is
                // caught below, and the method then returns null.
                ResponseBody responseBody = call.execute().body();

                if (responseBody != null) {
                    // string() reads the whole reply. The parsed url then goes to fetchBitmap, so
                    // whether credentials are sent depends on that url sharing this.url's origin.
                    String text = responseBody.string();
                    FileUrlParser parser = new FileUrlParser();
                    parser.parse(text);
                    text = parser.getUrl();
                    // fetchBitmap's result, null included, becomes the load result directly.
                    // finally still runs, but both connection fields are still null on this path.
                    return fetchBitmap(text);
                } else {
                    return null;
                }
            } else if(this.url.startsWith("http://maps.google.com/maps/api/staticmap") || this.url.startsWith("http:")) { // Google Mapのstatic map読み込み処理

                // Every plain http: url lands here, with the body posted but no Authorization
                // header.
                conn = (HttpURLConnection) new URL(this.url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);

                conn.setConnectTimeout( 10000 ); // 通信タイムアウトは10秒。
                conn.setReadTimeout( 10000 ); // 応答受信タイムアウトは10秒。

                conn.setUseCaches(true);

                if((body != null) && !body.isEmpty() && !body.equals("")) {
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes());
                    out.flush();
                    out.close();
                }

                InputStream inputStream = conn.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                // The http response is always decoded at full size, whatever fullSize says.
                this_bitmap = BitmapFactory.decodeStream(bufferedInputStream);

                // This reads the same stream after decodeStream has consumed it. The text is not
                // used for the result and is only trimmed in finally.
                InputStreamReader reader = new InputStreamReader(inputStream);
                response = new StringBuilder();
                char[] buffer = new char[1024];
                int val;
                while ((val = reader.read(buffer)) >= 0) {
                    response.append(buffer, 0, val);
                }

            } else {
                // The cast throws ClassCastException for any scheme other than https. That
                // exception is not caught here.
                httpsConn = (HttpsURLConnection) new URL(this.url).openConnection();
                httpsConn.setRequestMethod("POST");
                httpsConn.setDoOutput(true);

                httpsConn.setConnectTimeout( 10000 ); // 通信タイムアウトは10秒。
                httpsConn.setReadTimeout( 10000 ); // 応答受信タイムアウトは10秒。

                httpsConn.setUseCaches(true);
                // username and password come from the constructor, and this value is sent on both
                // requests to this.url.
                final String authString = username + ":" + password;
                final String auth_encoded = android.util.Base64.encodeToString(authString.getBytes(), android.util.Base64.NO_WRAP);
                httpsConn.setRequestProperty("Authorization", "Basic " + auth_encoded);

                // A null or empty body sends the request without writing a body.
                if((this.body != null) && !this.body.isEmpty() && !this.body.equals("")) {
                    OutputStream out = httpsConn.getOutputStream();
                    out.write(this.body.getBytes());
                    out.flush();
                    out.close();
                }

                // bitmapのリサイズ処理
                InputStream inputStream = httpsConn.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The first request reads only the image bounds. The stream cannot be rewound, so
                // the image is requested a second time below to decode the pixels.
                BitmapFactory.decodeStream(bufferedInputStream,null,options);
                float ratio;
                if(!fullSize)
                {
                    // The sample size is the largest power of two not above width/screenWidth, and
                    // only when that ratio exceeds 2. For example, a width of 4000 on a 1080
                    // screen gives ratio 3.7 and inSampleSize 2. A ratio of 2 or less decodes at
                    // full size.
                    ratio = (float)options.outWidth / (float)this.screenWidth;
                    if(ratio > 2)
                    {
                        // The loop keeps doubling while idx stays within ratio. For ratio 9 it
                        // sets 2, then 4, then 8, and stops at 16.
                        for(int idx = 2; idx <= ratio; idx *= 2)
                        {
                            options.inSampleSize = idx;
                        }
                    }
                }
                // The bounds pass has filled in outWidth, so turning the flag off lets the same
                // options, now carrying inSampleSize, decode the pixels.
                options.inJustDecodeBounds = false;

                // 画像データを読み込み
                inputStream.close();
                // The earlier connection object is replaced without being disconnected. Only this
                // second connection is disconnected in finally.
                httpsConn = (HttpsURLConnection) new URL(this.url).openConnection();
                httpsConn.setRequestMethod("POST");
                httpsConn.setDoOutput(true);

                httpsConn.setConnectTimeout( 10000 ); // 通信タイムアウトは10秒。
                httpsConn.setReadTimeout( 10000 ); // 応答受信タイムアウトは10秒。

                httpsConn.setUseCaches(true);

                // auth_encoded from the first request is reused, so both requests carry the same
                // credentials.
                httpsConn.setRequestProperty("Authorization", "Basic " + auth_encoded);

                if((this.body != null) && !this.body.isEmpty() && !this.body.equals("")) {
                    OutputStream out = httpsConn.getOutputStream();
                    out.write(this.body.getBytes());
                    out.flush();
                    out.close();
                }

                // An empty second response gives a zero-length array, and decodeByteArray then
                // returns null.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                InputStream is = httpsConn.getInputStream();

                byte[] b = new byte[1024];
                int len;
                byte[] data;
                try {
                    while ((len = is.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }

                    data = bos.toByteArray();
                } finally {
                    bos.close();
                }

                // The second response is buffered fully into memory before it is decoded with the
                // computed options.
                this_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }

        } catch (MalformedURLException exception) {
            // 取得済みのbitmapを返す
        } catch (IOException exception) {
            // 取得済みのbitmapを返す
        } catch (OutOfMemoryError error) {
            // Running out of memory while decoding returns null.
            this_bitmap = null;
        } catch (XmlPullParserException e) {
            // 取得済みのbitmapを返す
        } finally {
            // Runs on every path, including the early returns in the file detail branch.
            if (response != null) {
                response.trimToSize();
            }

            if (conn != null) {
                conn.disconnect();
            }
            if (httpsConn != null) {
                httpsConn.disconnect();
            }
        }
        // Null unless some path decoded a bitmap before any caught exception.
        return this_bitmap;
    }

    /**
     * Passes the loaded bitmap on to {@link #deliverBitmap(Bitmap)}.
     */
    @Override
    public void deliverResult(Object o) {
        // The cast assumes the load result is always a Bitmap, as loadInBackground() returns.
        deliverBitmap((Bitmap) o);
    }

    /**
     * Only calls the base class, and no bitmap is released here.
     */
    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        // Every start begins a new load, because no earlier result is kept here to deliver
        // instead, so the image is downloaded again each time.
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        // cancelLoad asks the running task to cancel. loadInBackground never checks for
        // cancellation, so a load already in progress runs to the end.
        cancelLoad();
    }
}
