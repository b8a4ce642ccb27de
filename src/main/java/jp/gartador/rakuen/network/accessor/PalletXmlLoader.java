/*
 * Uploads one image plus a "type" form field as a multipart request on a background thread, then
 * hands back the response text as the loader's result. The constructor stores the target and the
 * credentials. loadInBackground builds a Basic authorization header, reads the access token and
 * user id stored for the activity's app id, and sends everything through MultipartUploader.
 * onStartLoading forces a load and onStopLoading cancels it. Any exception during the upload
 * produces an empty string instead of an error.
 */
package jp.gartador.rakuen.network.accessor;

import android.content.Context;
import android.net.Uri;

import app.storage.AppSettings;
import storage.MultipartUploader;

import io.sentry.android.core.SentryLogcatAdapter;

import jp.gartador.rakuen.RootActivityImpl;

/**
 * A loader that uploads an image as a multipart request to a Pallet
 * service URL. The result is the response as a string.
 */
public class PalletXmlLoader extends androidx.loader.content.AsyncTaskLoader {
    private final String logTag = "PalletXMLLoader";

	/**
	 * The URL the image is uploaded to.
	 */
	private final String url;

    private String username;
    private String password;
    private Uri imageUri;
    private String type;
    private Context context;

    RootActivityImpl activity;

    // コンストラクタ
    public PalletXmlLoader(Context context, String url, Uri imageUri, String username, String password, String type) {
        super(context);

        this.context = context;
        // The context must be a RootActivityImpl, because its appId later selects the stored token
        // and user id; the cast runs at construction.
        this.activity = (RootActivityImpl)context;

        this.url = url;
        this.imageUri = imageUri;
        this.type = type;
        this.username = username;
        this.password = password;
    }

    /**
     * deliverResult below funnels through here, so the result reaches the superclass as a String.
     */
    public void deliverXml(String xmlStr) {
        super.deliverResult(xmlStr);
    }

    @Override
    public String loadInBackground() {
        try {
            final String authString = username + ":" + password;
            // For example, "u" and "p" give "u:p", which encodes to "dTpw"; NO_WRAP keeps the
            // encoded value on one header line.
            final String auth_encoded = android.util.Base64.encodeToString(authString.getBytes(), android.util.Base64.NO_WRAP);

            // omise用パラメータ設定
            final String userToken = AppSettings.getInstance(context).getAccessToken(activity.appId);
            final String modelUsersId = AppSettings.getInstance(context).getUserId(activity.appId);

            MultipartUploader multipart = new MultipartUploader(url, "UTF-8", "Basic " + auth_encoded, userToken, modelUsersId);
            multipart.addFormField("type", type);
            multipart.addFilePart("image", context, imageUri);
            StringBuilder sb = new StringBuilder();
            // The lines returned by finish() are joined with no separator, so line breaks in the
            // response are lost.
            for (String line : multipart.finish()) {
                sb.append(line);
            }
            return sb.toString();
        }
        catch (Exception e) {
            // After logging, control falls through to the empty-string return, so a failed upload
            // and an empty response look the same to the receiver.
            SentryLogcatAdapter.e(logTag, "Exception occurred:", e);
        }
        return "";
    }

    @Override
    public void deliverResult(Object o) {
        deliverXml((String) o);
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        // Every start triggers a fresh upload, because no earlier result is kept to redeliver.
        forceLoad();
    }

    @Override
    public void onStopLoading () {
        cancelLoad();
    }
}
