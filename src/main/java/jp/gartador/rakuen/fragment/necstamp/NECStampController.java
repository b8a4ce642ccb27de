/*
 * Registers the device with a remote stamp service and then posts stamp requests to it, each as a
 * form-encoded HTTPS POST run through an androidx loader. start() first ensures a stored random
 * equipment number, then asks for a customer id and, once that is known, a customer number. Each
 * reply comes back through onLoadFinished to handleResponse, which stores the id, re-enters
 * start() and finally reports onRegistered. sendStamp reuses the stored equipment and customer
 * numbers in a stamp request whose reply goes to onStampResult. The ids live both in fields and in
 * a private SharedPreferences file, so later runs skip the requests already answered.
 */
package jp.gartador.rakuen.fragment.necstamp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.settings.AppCommonData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.rakuen.RootActivityImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class NECStampController implements androidx.loader.app.LoaderManager.LoaderCallbacks<String> {

    /**
     * Receives the outcome of registration through onRegistered and of each stamp request through
     * onStampResult; handleResponse makes both calls.
     */
    public interface ResultCallback {

        public void onRegistered(boolean result);

        public void onStampResult(String resultCode, boolean result);

    }

    private String serviceName = "NECStampService";
    private String endpointUrl;
    private String svcCode;

    private String systemGroup;
    private String equipmentType;

    private String equipNo;
    private String customerId;
    private String customerNo;
    private String customerPassword;

    private String generation;
    private String areaCode;

    private String functionCode;

    /**
     * Separate loader ids for the three request kinds. restartLoader replaces any running request
     * with the same id, and handleResponse checks stampLoaderId to route replies it cannot read.
     */
    private final int customerIdLoaderId = 20000;
    private final int customerNoLoaderId = 20001;
    private final int stampLoaderId = 20002;

    /**
     * The host cast to RootActivityImpl. Its appId names the preferences file, so a host of any
     * other type makes the constructor throw ClassCastException.
     */
    RootActivityImpl activity;
    FragmentActivity host;

    private ResultCallback callback;

    /**
     * Field defaults are set first, then loadSavedIds overwrites equipNo, customerId and
     * customerNo with any stored values, and svcCode is read from the app info last; no request
     * starts until start() is called.
     */
    public NECStampController(FragmentActivity host, ResultCallback callback) {
        endpointUrl = "https://stamp.pluszone.jp/app/EG1200.action";

        svcCode = "";
        systemGroup = "R";
        equipmentType = "A";
        equipNo = "";
        customerId = "";
        customerNo = "";
        customerPassword = "1111";
        generation = "1";
        areaCode = "13";

        this.host = host;
        this.activity = (RootActivityImpl) host;
        this.callback = callback;
        loadSavedIds();
        svcCode = RootActivityImpl.appInfo.getNecCode();
    }

    /**
     * Returns true when a customer number is already held. Otherwise it queues an EC1020 request
     * that also carries the customer id, generation, area code and password, and returns false so
     * start() stops and waits for handleResponse.
     */
    private boolean requestCustomerNo() {
        if (customerNo.isEmpty() || customerNo.equals("")) {
            functionCode = "EC1020";
            String query = "svcCd=" + svcCode +
                    "&sysGbn=" + systemGroup +
                    "&equipTyp=" + equipmentType +
                    "&equipNo=" + equipNo +
                    "&custId=" + customerId +
                    "&gen=" + generation +
                    "&areaCd=" + areaCode +
                    "&custPwd=" + customerPassword +
                    "&function=" + functionCode;
            Bundle bundle = new Bundle();
            bundle.putString("url", endpointUrl);
            bundle.putString("params", query);
            androidx.loader.app.LoaderManager.getInstance(host).restartLoader(customerNoLoaderId, bundle, this);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when a customer id is already held; otherwise it queues an EC1010 request with
     * only the service, system, equipment type and equipment number, and returns false.
     */
    private boolean requestCustomerId() {
        if (customerId.isEmpty() || customerId.equals("")) {
            functionCode = "EC1010";
            String query = "svcCd=" + svcCode +
                    "&sysGbn=" + systemGroup +
                    "&equipTyp=" + equipmentType +
                    "&equipNo=" + equipNo +
                    "&function=" + functionCode;
            Bundle bundle = new Bundle();
            bundle.putString("url", endpointUrl);
            bundle.putString("params", query);
            androidx.loader.app.LoaderManager.getInstance(host).restartLoader(customerIdLoaderId, bundle, this);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads result.custId from a reply. A missing or null result, a missing custId or an empty
     * string leaves customerId unchanged and returns false, which handleResponse turns into
     * onRegistered(false).
     */
    private boolean parseCustomerId(JSONObject root) throws JSONException {
        boolean result = false;
        if (!root.isNull("result") && root.has("result")) {
            JSONObject resultJson = root.getJSONObject("result");
            if (resultJson != null && resultJson.has("custId")) {
                String id = resultJson.getString("custId");
                if (!id.isEmpty()) {
                    customerId = id;
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Same rules as parseCustomerId, reading result.custNo into customerNo.
     */
    private boolean parseCustomerNo(JSONObject root) throws JSONException {
        boolean result = false;
        if (!root.isNull("result") && root.has("result")) {
            JSONObject resultJson = root.getJSONObject("result");
            if (resultJson != null && resultJson.has("custNo")) {
                String no = resultJson.getString("custNo");
                if (!no.isEmpty()) {
                    customerNo = no;
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Reads the three ids from the preferences file named prefKey + "_" + appId, so key "k" and
     * appId 3 give "k_3". Missing entries become empty strings, which the request methods treat as
     * not yet known. The key spellings must match saveIds and ensureEquipmentNo, or stored ids
     * would no longer be found.
     */
    private boolean loadSavedIds() {
        String sharedPrefName = AppCommonData.getInstance().getPrefKey() + "_" + activity.appId;
        SharedPreferences prefs = this.host.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        equipNo = prefs.getString("EQUIP_NO", "");
        customerId = prefs.getString("CUSTMER_ID", "");
        customerNo = prefs.getString("CUSTMER_NO", "");
        return true;
    }

    /**
     * Stores only the id that the given function code produced: EC1010 writes the customer id,
     * EC1020 the customer number, and any other code writes nothing. apply() writes in the
     * background.
     */
    private boolean saveIds(String functionCode) {
        String sharedPrefName = AppCommonData.getInstance().getPrefKey() + "_" + activity.appId;
        SharedPreferences prefs = this.host.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        if (functionCode.equals("EC1010")) {
            edit.putString("CUSTMER_ID", customerId);
        } else if (functionCode.equals("EC1020")) {
            edit.putString("CUSTMER_NO", customerNo);
        }
        edit.apply();
        return true;
    }

    /**
     * Returns true whatever the reply holds, so a parsed EC2040 reply is reported with result true
     * and the server's verdict is carried only by resultCode.
     */
    private boolean parseStampResult(JSONObject root) {
        return true;
    }

    @Override
    public androidx.loader.content.Loader<String> onCreateLoader(int id, Bundle args) {
        try {
            if (args != null) {
                String url = args.getString("url");
                if (args.containsKey("params")) {
                    String params = args.getString("params");
                    return new FormPostLoader(host.getApplicationContext(), url, params);
                }
            }
        } catch (Exception err) {
        }
        return null;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<String> loader, String data) {
        handleResponse(loader, (String) data);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<String> loader) { }

    /**
     * Sends a stamp request with the stored equipment and customer numbers, inserting params as
     * given. params must already be in name=value&name=value form, as NECStampView.onStamp builds
     * it. If registration has not finished, custNo is sent empty.
     */
    public void sendStamp(String params) {
        functionCode = "EC2040";
        String query = "svcCd=" + svcCode +
                "&sysGbn=" + systemGroup +
                "&equipTyp=" + equipmentType +
                "&equipNo=" + equipNo +
                "&custNo=" + customerNo +
                "&" + params +
                "&function=" + functionCode;
        Bundle bundle = new Bundle();
        bundle.putString("url", endpointUrl);
        bundle.putString("params", query);
        androidx.loader.app.LoaderManager.getInstance(host).restartLoader(stampLoaderId, bundle, this);
    }

    /**
     * Creates a random UUID as the equipment number only while none is held, and stores it at once
     * so every later request and run reuses the same value.
     */
    public void ensureEquipmentNo() {
        if (equipNo.isEmpty() || equipNo.equals("")) {
            equipNo = UUID.randomUUID().toString();
            String sharedPrefName = AppCommonData.getInstance().getPrefKey() + "_" + activity.appId;
            SharedPreferences prefs = this.host.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("EQUIP_NO", equipNo);
            edit.apply();
        }
    }

    public void handleResponse(androidx.loader.content.Loader<String> loader, String data) {
        FragmentActivity fragmentActivity = this.host;
        int id = loader.getId();
        // The loader is destroyed first so a finished request is not delivered again when the host
        // is re-created, and its id is free for the next restartLoader.
        androidx.loader.app.LoaderManager.getInstance(fragmentActivity).destroyLoader(id);
        boolean result = false;
        try {
            JSONObject root = new JSONObject(data);
            String resultCd = root.getString("resCd");
            // The function echoed in the reply, not the functionCode field, chooses the branch.
            String functionCode = root.getString("function");
            // Stamp replies are reported whatever their resCd; only registration replies need
            // "0000".
            if (functionCode.equals("EC2040")) {
                result = parseStampResult(root);
                callback.onStampResult(resultCd, result);
                return;
            }
            if (!resultCd.isEmpty() && resultCd.equals("0000")) {
                if (!functionCode.isEmpty()) {
                    if (functionCode.equals("EC1010")) {
                        result = parseCustomerId(root);
                    } else if (functionCode.equals("EC1020")) {
                        result = parseCustomerNo(root);
                    }
                }
                if (result) {
                    saveIds(functionCode);
                }
                // After the customer id is known, continue with the customer number
                if (functionCode.equals("EC1010") && result) {
                    // start() now finds customerId set and sends the EC1020 request. If a customer
                    // number was already stored, it returns true here and no onRegistered call
                    // follows.
                    start();
                    return;
                }
                if (functionCode.equals("EC1020")) {
                    this.callback.onRegistered(result);
                    return;
                }
            }
        } catch (JSONException err) {
            // An empty or unreadable body, which is what FormPostLoader returns after a timeout or
            // I/O failure, makes new JSONObject throw. For a stamp request that ends as
            // onStampResult("", false), with a toast only when the body was empty.
            if (id == stampLoaderId) {
                if (data == null || data.isEmpty()) {
                    Toast.makeText(host, "データ取得に失敗しました。", Toast.LENGTH_LONG).show();
                }
                callback.onStampResult("", false);
                return;
            }
        }
        // Registration parse failures, non-"0000" codes and unknown functions all fall through to
        // here and are reported as onRegistered(false).
        if (data == null) {
            Toast.makeText(host, "データ取得に失敗しました。", Toast.LENGTH_LONG).show();
            return;
        }
        callback.onRegistered(result);
    }

    /**
     * Returns true only when both ids are already known and no request is sent. False means a
     * request is in flight and the outcome arrives later through onRegistered. handleResponse
     * calls it again after the customer id arrives, so the two requests run one after the other.
     */
    public boolean start() {
        ensureEquipmentNo();
        if (this.requestCustomerId() == false) {
            return false;
        } else {
            if (this.requestCustomerNo() == false) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Runs one form POST off the main thread and delivers the reply body as a string, or "" on any
     * failure.
     */
    private static class FormPostLoader extends androidx.loader.content.AsyncTaskLoader<String> {

        private final String logTag = "NECStampLoader";
        private final String url;
        private String body;

        public FormPostLoader(Context context, String url, String body) {
            super(context);
            this.url = url;
            this.body = body;
        }

        /**
         * Any exception thrown by the base delivery is caught and dropped, so that result is not
         * delivered.
         */
        public void deliverResultSafely(String data) {
            try {
                super.deliverResult(data);
            } catch (Exception err) {
            }
        }

        @Override
        public void deliverResult(String data) {
            deliverResultSafely((String) data);
        }

        @Override
        protected void onReset() {
            super.onReset();
        }

        @Override
        protected void onStartLoading() {
            // Each start runs a new request; no earlier result is kept and handed back.
            forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public String loadInBackground() {
            int size = 1024;
            StringBuilder builder = null;
            HttpsURLConnection connection = null;
            try {

                URL url = new URL(this.url);
                connection = (HttpsURLConnection)url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setDoOutput(true);
                // Connecting and reading each time out after 10 000 ms, and a timeout ends as "".
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.setUseCaches(true);

                // An empty body sends a POST with no content.
                if (!this.body.isEmpty() && !this.body.equals("")) {
                    OutputStream out = connection.getOutputStream();
                    out.write(this.body.getBytes());
                    out.flush();
                    out.close();
                }
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                // getContentLength is -1 when the length is unknown. ensureCapacity ignores
                // non-positive values, so in that case the builder just grows as it reads.
                int capacity = connection.getContentLength();
                InputStreamReader in = new InputStreamReader(inputStream);
                builder = new StringBuilder();
                builder.ensureCapacity(capacity);
                char[] buf = new char[size];
                int read;
                // Reads chunks of 1024 chars until read returns -1.
                while ((read = in.read(buf)) >= 0) {
                    builder.append(buf, 0, read);
                }
                inputStream.close();
                builder.trimToSize();
            } catch (SocketTimeoutException e) {
                // A timed-out request yields an empty result, even if part of it was read
                builder = null;
            } catch (MalformedURLException err) {
            } catch (IOException err) {
            } catch (OutOfMemoryError err) {
                // Running out of memory while reading ends the process instead of returning a
                // result.
                System.exit(-1);
            } finally {
                if (builder != null) {
                    builder.trimToSize();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Timeouts, malformed URLs, I/O errors and empty replies all come out as "", which
            // handleResponse cannot parse as JSON.
            if (builder == null || builder.length() == 0) {
                return "";
            } else {
                return builder.toString();
            }
        }
    }

}
