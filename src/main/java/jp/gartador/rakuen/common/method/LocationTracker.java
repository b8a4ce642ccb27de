/*
 * Reads the device location through LocationManager, GPS first and the network provider as
 * fallback, and keeps the first non-null result. Each request registers this object for updates
 * and then reads the provider's last known location; the first onLocationChanged call removes the
 * registration, but the location it carries is not stored. Once lastLocation holds a value, later
 * calls return it without querying any provider. The class extends Service but is made directly
 * with a context, and onBind returns null.
 */
package jp.gartador.rakuen.common.method;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/**
 * 位置情報を取得クラス
 */
public class LocationTracker extends Service implements LocationListener {

    private final Context context;

    // フラグ
    boolean gpsEnabled = false;         // GPSステータス
    /**
     * Set by requestLocation only; requestNetworkLocation does not read or update either flag.
     */
    boolean networkEnabled = false;     // ネットワークステータス
    boolean active = false;

    //位置情報
    Location lastLocation;

    //GPS検出の最小距離（10m）
    private final static float DISTANCE = 10;

    //GPS検出の間隔（10秒）
    private final static int INTERVAL = 1000 * 10;

    //LocationManager
    protected LocationManager locationManager;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public LocationTracker(Context context) {
        this.context = context;
    }


    /**
     * 位置情報取得
     */
    public Location requestLocation() {
        try {
            //初期化
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            //GPS & ネットワーク情報を取得
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            //アクセスパーミションが無い場合は処理せず。
            boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Either fine or coarse permission is enough; with neither, nothing is requested and
            // the cached value, possibly null, is returned.
            if( fine == false && coarse == false ){
                //処理無い
            }else{

                //GPSで情報を取得する
                if (gpsEnabled && lastLocation == null) {
                    //GPSから情報を取得
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL, DISTANCE, this);

                    //最後に取得した位置情報を取得
                    if (locationManager != null) {
                        // The last known location may be null even though updates were requested,
                        // in which case the network branch below still runs.
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }

                //GPSで取得できないときにはネットワークで取得する
                if (lastLocation == null && networkEnabled) {
                    //ネットワークから情報を取得
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, INTERVAL, DISTANCE, this);

                    //最後に取得した位置情報を取得
                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }

        } catch (Exception e) {
        }

        //位置情報を返す
        return lastLocation;
    }


    /**
     * 位置情報取得
     */
    public Location requestNetworkLocation() {
        try {
            //初期化
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

            //アクセスパーミションが無い場合は処理せず。
            boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED;
            boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // The empty statement after the condition means only the else branch does work, and
            // only when at least one permission is granted.
            if( fine == false && coarse == false );else{

                //ネットワークで情報を取得する
                if(lastLocation == null){
                    //ネットワークから情報を取得
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, INTERVAL, DISTANCE, this);

                    //最後に取得した位置情報を取得
                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }

        } catch (Exception e) {
        }

        //位置情報を返す
        return lastLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * 位置情報更新
     *
     * @param location 位置
     */
    @Override
    public void onLocationChanged(Location location) {
        //位置を取得したら更新を停止する
        if (locationManager != null) {
            // Unregisters from every provider after the first fix, so each request delivers at
            // most one update here.
            locationManager.removeUpdates(this);
        }
    }


    /**
     * 位置情報サービス変更
     *
     * @param provider  プロバイダ
     * @param status    変更情報
     * @param extras    配置
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //位置情報サービスのステータスが変更になった場合
    }


    /**
     * 使用可能検知
     *
     * @param provider  プロバイダ
     */
    @Override
    public void onProviderEnabled(String provider) {
        //位置情報サービスが使用可能になった場合
    }


    /**
     * 使用不可
     *
     * @param provider  プロバイダ
     */
    @Override
    public void onProviderDisabled(String provider) {
        //位置情報サービスが使用不可になった場合
    }

}
