/*
 * Connects a bound beacon service to the app's request and popup flow. bind starts the connection,
 * and onServiceConnected registers this object as the callback. Detections arrive on a service
 * thread and are moved to the main thread, where detected starts a chain of two requests whose
 * answers come back through onResult. The UUID travels as the request extra through both requests
 * so show can match notices. The state shared with RootActivityImpl is the static beaconData and
 * beaconAdData parsers and the beaconHandled flag, which popup sets and the popup's destruction
 * clears.
 */
package jp.gartador.rakuen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.beacon.BeaconAlertReceiver;
import app.settings.BeaconItem;
import app.settings.NoticeList;
import app.storage.AppSettings;
import jp.gartador.rakuen.beacon.service.BeaconCallback;
import jp.gartador.rakuen.beacon.service.BeaconServiceInterface;
import jp.gartador.rakuen.beacon.service.iBeaconService;

/**
 * ビーコン (RootActivityImpl から呼ぶ)。アプリ設定の ibeacon_flag が立っていれば iBeaconService に接続して
 * BeaconCallback を登録する。検知したビーコン (UUID) ごとに、BEACON_REQUEST でビーコンとお知らせを
 * beaconData に、BEACON_AD_REQUEST でそのビーコンの広告を beaconAdData に読み、アプリが前面なら広告
 * (広告が無ければお知らせ) のポップアップ (AdDialogFragment) を出し、裏にいればお知らせをアラート
 * (BeaconAlertReceiver → iBeaconAlertDialogActivity) で知らせる。アラートで開くと UUID を持ってアプリに戻り、
 * お知らせのポップアップを出す。ポップアップがお知らせを出すと (beacon_notice) BEACON_NOTICE_REQUEST で
 * 会員が受け取ったことを送る。
 * 一つのビーコンは起動中に一度だけ扱い、ポップアップを出している間 (beaconHandled) は次のビーコンを扱わない。
 */
final class BeaconRequests extends BeaconCallback.BeaconCallbackStub implements ServiceConnection {

    private static final String TAG = "BeaconRequests";

    private static final String POPUP = "jp.gartador.rakuen.fragment.AdDialogFragment";

    private final RootActivityImpl activity;
    /**
     * Runs everything on the main looper, so handled and beaconHandled are touched by one thread
     * only and handled can be a plain HashSet.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 扱ったビーコンの UUID */
    private final Set<String> handled = new HashSet<>();
    private BeaconServiceInterface service;

    private BeaconRequests(RootActivityImpl activity) {
        this.activity = activity;
    }

    /**
     * Values are joined without encoding; the user id comes from the saved settings for this
     * appId.
     */
    private static String userQuery(RootActivityImpl activity) {
        return "apps_id=" + activity.appId + "&users_id=" + AppSettings.getInstance(activity).getUserId(activity.appId);
    }

    /** iBeaconService に接続する (サービスは BeaconServiceInterface のクラス名のアクションにだけ応える) */
    static BeaconRequests bind(RootActivityImpl activity) {
        BeaconRequests beacons = new BeaconRequests(activity);
        Intent intent = new Intent(activity, iBeaconService.class).setAction(BeaconServiceInterface.class.getName());
        activity.bindService(intent, beacons, Context.BIND_AUTO_CREATE);
        return beacons;
    }

    void unbind() {
        if (service != null) {
            try {
                // The callback is removed before unbindService, so no further detections reach
                // this object.
                service.unregisterCallback(this);
            } catch (RemoteException e) {
                Log.w(TAG, "unregisterCallback", e);
            }
            service = null;
        }
        activity.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = BeaconServiceInterface.BeaconServiceStub.asInterface(binder);
        try {
            // A failed registration is only logged; service stays set, so unbind still tries to
            // unregister.
            service.registerCallback(this);
        } catch (RemoteException e) {
            Log.w(TAG, "registerCallback", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** サービスの走査のスレッドから来る: メインスレッドで扱う */
    @Override
    public void onBeaconDetected(String uuid, String major, String minor, int rssi, int tx) {
        mainHandler.post(() -> detected(uuid));
    }

    private void detected(String uuid) {
        // iBeacon でない広告は UUID が空
        if (uuid == null || uuid.isEmpty() || activity.isDestroyed() || activity.beaconHandled || !handled.add(uuid)) {
            // handled.add is tested last, so a UUID skipped while a popup is open or the activity
            // is gone is not recorded and can be handled on a later detection; a UUID seen before
            // makes add return false.
            return;
        }
        // The UUID goes along as the extra so onResult can carry it into the advert request and
        // then into show.
        activity.networkAccessor.startRequest("BEACON_REQUEST", activity, userQuery(activity), uuid);
    }

    /** ビーコンの応答なら処理して true。extra は検知したビーコンの UUID。 */
    static boolean onResult(RootActivityImpl activity, String requestType, String response, String extra) {
        switch (requestType) {
            case "BEACON_REQUEST":
                // Reset before parsing so notices from an earlier beacon do not mix into this one.
                RootActivityImpl.beaconData.reset();
                RootActivityImpl.beaconData.parseXml(response);
                // Uri.encode escapes the UUID for the query; the raw UUID is passed on again as
                // the extra.
                activity.networkAccessor.startRequest("BEACON_AD_REQUEST", activity, userQuery(activity) + "&uuid=" + Uri.encode(extra), extra);
                return true;
            case "BEACON_AD_REQUEST":
                RootActivityImpl.beaconAdData.reset();
                RootActivityImpl.beaconAdData.parseXml(response);
                show(activity, extra);
                return true;
            case "BEACON_NOTICE_REQUEST":
                // The receipt answer needs no handling; returning true marks it as consumed.
                return true;
            default:
                return false;
        }
    }

    private static void show(RootActivityImpl activity, String uuid) {
        NoticeList.NoticeItem notice = null;
        for (NoticeList.NoticeItem item : RootActivityImpl.beaconData.getItems()) {
            // The loop never stops early, so when two notices match, the last one wins; a prefix
            // AB and a suffix CD match the UUID ABCD.
            if ((item.getUuidPrefix() + item.getUuidSuffix()).equals(uuid)) {
                notice = item;
            }
        }
        // Any state short of RESUMED counts as background, a started but paused activity included.
        if (!activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // アプリが裏にいる: お知らせのあるビーコンならアラートで知らせる
            if (notice != null) {
                activity.sendBroadcast(new Intent(activity, BeaconAlertReceiver.class)
                        .putExtra("message", notice.getContent().getTitle()).putExtra("UUID", uuid));
            }
            return;
        }
        ArrayList<BeaconItem> adverts = RootActivityImpl.beaconAdData.getBeaconItems();
        if (!adverts.isEmpty()) {
            // An advert wins over a notice; only the first advert's id is used, and the UUID slot
            // is -1.
            popup(activity, "-1", String.valueOf(adverts.get(0).getId()));
        } else if (notice != null) {
            popup(activity, uuid, "-1");
        }
    }

    /**
     * 広告 (NEWS_ID) かお知らせ (NEWS_UUID) のポップアップ。使わない方は "-1"。ポップアップがある間は
     * beaconHandled: スタンプの演出の閉じる処理はオーバーレイを残し、ポップアップの閉じるボタンが消す
     * (dismissOverlay)。
     */
    private static void popup(RootActivityImpl activity, String uuid, String advertId) {
        Bundle args = new Bundle();
        args.putString("NEWS_UUID", uuid);
        args.putString("NEWS_ID", advertId);
        Fragment shown = activity.openScreen(POPUP, args, false);
        // When openScreen returns null, beaconHandled is left as it was and no observer is added.
        if (shown != null) {
            activity.beaconHandled = true;
            // Clearing the flag when the popup is destroyed lets the next beacon be handled.
            shown.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    activity.beaconHandled = false;
                }
            });
        }
    }

    /** ビーコンのアラートから開かれた (UUID): そのビーコンのお知らせを出す */
    static void openNotice(RootActivityImpl activity, Intent intent) {
        String uuid = intent.getStringExtra("UUID");
        // An intent without a UUID opens nothing.
        if (uuid != null && !uuid.isEmpty()) {
            popup(activity, uuid, "-1");
        }
    }

    /** お知らせのポップアップが出た (beacon_notice、BEACON_ID): 会員が受け取ったことを送る */
    static boolean handle(RootActivityImpl activity, String action, Bundle bundle) {
        if (!"beacon_notice".equals(action) || bundle == null) {
            return false;
        }
        // A missing BEACON_ID reads as 0; the answer returns through onResult as
        // BEACON_NOTICE_REQUEST.
        activity.networkAccessor.startRequest("BEACON_NOTICE_REQUEST", activity,
                userQuery(activity) + "&beacons_id=" + bundle.getInt("BEACON_ID"), null);
        return true;
    }
}
