/*
 * Asks the fused location provider for location updates every five seconds at high accuracy and
 * passes each result on to a listener. The object is itself the callback. startLocationUpdates
 * checks location permission, then whether the GPS provider is on, and only then registers this
 * instance; stopLocationUpdates unregisters the same instance. The context given to the
 * constructor must be an Activity whenever permission is missing, since it is cast to one for the
 * request.
 */
package app.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import jp.gartador.rakuen.R;

/**
 * 位置情報（GPS）の更新監視/処理を行う。
 */
public class LocationWatcher extends LocationCallback {

    /**
     * 結果を受け取るインターフェース。
     */
    public interface LocationResultListener {
        /**
         * Called with each batch of locations delivered to onLocationResult.
         */
        void onResult(LocationResult a_result);
    }

    //region フィールドたち

    private Context context;
    private FusedLocationProviderClient locationClient;
    /**
     * Called with no null check on every result, so it must not be null.
     */
    private LocationResultListener listener;

    //endregion

    //region コンストラクタ

    public LocationWatcher(Context a_context, LocationResultListener a_listener) {
        super();

        this.context = a_context;
        this.listener = a_listener;
        this.locationClient = LocationServices.getFusedLocationProviderClient(a_context);
    }

    //endregion

    //region privateメソッド

    /**
     * GPSの利用可否を判定する。
     *
     * @return 利用可否
     */
    private Boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, so a device with network location on but GPS off is
        // treated as unavailable.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * GPSを有効にするよう、位置情報設定画面へユーザーを遷移させるダイアログを表示する。
     */
    private void showLocationSettingsDialog() {
        String strMessage = context.getString(R.string.doggys_location_require_explain);
        String strPositive = context.getString(R.string.doggys_setting_button);
        String strNegative = context.getString(R.string.doggys_cancel_button);

        AlertDialog dialog =
                new AlertDialog.Builder(this.context)
                        .setMessage(strMessage)
                        .setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Nothing restarts updates on return from settings, so
                                // startLocationUpdates must be called again after the user turns
                                // GPS on.
                                context.startActivity(i);
                            }
                        })
                        .setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
                            // Does nothing; the dialog closes and updates stay off.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
        dialog.show();
    }

    //endregion

    //region publicメソッド
    /**
     * 位置情報の更新を開始する。
     */
    public void startLocationUpdates (){
        // 位置情報へのアクセス許可が得られていないなら許可を要求して抜ける
        if ((ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // Either permission being granted is enough to continue, but only fine location is
            // asked for here, with request code 1. The answer goes to the activity, and updates
            // start only on a later call.
            ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }

        // GPSの利用可否を判定する
        // 不可なら位置情報設定画面へユーザーを誘導して抜ける
        if (!this.isGpsEnabled()) {
            showLocationSettingsDialog();
            return;
        }

        // 5秒間隔、高精度で位置情報の更新を要求する
        LocationRequest req = new LocationRequest();
        // The interval is in milliseconds, so 5000 asks for an update about every five seconds.
        req.setInterval(5000);
        req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // A null looper makes callbacks run on the calling thread's looper, so this must be called
        // from a thread that has one, such as the main thread.
        this.locationClient.requestLocationUpdates(req, this, null);
    }

    /**
     * 位置情報の更新を停止する。
     */
    public void stopLocationUpdates() {
        // Removal is matched by callback instance, so it must be the same object that requested
        // updates.
        this.locationClient.removeLocationUpdates(this);
    }
    //endregion

    //region オーバーライドしたもの
    /**
     * @inheritDoc
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        this.listener.onResult(locationResult);
    }
    //endregion
}
