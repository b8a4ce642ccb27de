/*
 * Shows a dialog that reads an NFC tag and hands its NDEF message to a background worker. While
 * the dialog is resumed, the adapter is in reader mode. A discovered tag's cached NDEF message
 * goes to NFCReadWorker through WorkManager. The result comes back as a local broadcast with
 * action "android.biz.action.FINISH_READ_NFC", and the receiver registered in onCreate picks it
 * up. It then shows the success image and, one second later, closes the dialog and passes the
 * result to the listener. The listener must be set before onCreate to hear about missing NFC
 * hardware.
 */
package app.nfc;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.fragment.nfc.NFCReadWorker;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * NFCスキャン用ダイアログ
 */
public class NfcDialogHelper extends DialogFragment
        implements View.OnClickListener, NfcAdapter.ReaderCallback {

    /** リスナー */
    private NfcResultListener listener;

    /** コンテキスト */
    private Context context;
    /** NFCアダプター */
    private NfcAdapter nfcAdapter;

    /** タッチ画像 */
    private Bitmap touchBitmap;
    /** 成功画像 */
    private Bitmap successBitmap;

    /** NFC_IMAGE */
    private ImageView nfcImage;
    /** CLOSE_BUTTON */
    private ImageView closeButton;

    /**
     * ダイアログの戻り値リスナー
     */
    public interface NfcResultListener {

        /**
         * ダイアログ成功時の結果
         * @param data 結果データ
         */
        void onReadSuccess(String data);

        /**
         * NFC非対応時
         */
        void onNfcUnsupported();

        /**
         * NFC無効時
         */
        void onNfcDisabled();

    }

    /**
     * ダイアログの生成.
     * リスナーの設定
     * @param listener 戻り値リスナー
     */
    public static NfcDialogHelper newInstance(NfcResultListener listener) {
        // The listener is kept only in a field, not in the fragment arguments, so an instance the
        // framework recreates has none until setListener is called.
        NfcDialogHelper dialog = new NfcDialogHelper();
        dialog.setListener(listener);
        return dialog;
    }

    /**
     * リスナーの設定
     * @param listener 戻り値リスナー
     */
    public void setListener(NfcResultListener listener) {
        this.listener = listener;
    }

    /**
     * ダイアログの表示
     * @param manager フラグメントマネージャー
     */
    public void showDialog(FragmentManager manager) {
        // The fragment is added under the tag "NFCDialog".
        show(manager, "NFCDialog");
    }

    @Override
    public void onClick(View view) {
        // The close button is the only view registered with this listener, so any click here
        // closes the dialog.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コンテキストの取得
        context = getContext();
        // キャンセルの無効化
        setCancelable(false);

        // NFCアダプタの取得
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // With no NFC hardware the method returns before loading images or registering the
        // receiver. nfcAdapter stays null, so onResume and onPause skip reader mode.
        if (nfcAdapter == null) {
            if (listener != null) {
                listener.onNfcUnsupported();
            }
            return;
        }

        // 画像の読み込み
        File touchFile = new File(AppSettings.getInstance(context).getImageDirectory() + "nfc/pop_box_touch.png");
        touchBitmap = BitmapLoader.loadBitmap(touchFile.getAbsolutePath());
        File successFile = new File(AppSettings.getInstance(context).getImageDirectory() + "nfc/pop_box_success.png");
        successBitmap = BitmapLoader.loadBitmap(successFile.getAbsolutePath());

        final IntentFilter resultFilter = new IntentFilter();
        // Must match the action of the broadcast that carries the worker's result.
        resultFilter.addAction("android.biz.action.FINISH_READ_NFC");
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, resultFilter);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 標準ダイアログの初期化
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // タイトル非表示・フルスクリーン・背景透明
        Window window = dialog.getWindow();
        if (window != null) {
            // Window features must be requested before content is set, and onCreateDialog runs
            // before the dialog's view is attached.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ビューの作成
        View view = inflater.inflate(R.layout.dialog_read_nfc, container, false);

        // 閉じるアイコンの読み込み
        String path = AppSettings.getInstance(context).getImageDirectory();
        // The close icon comes from the "beacon" image folder.
        File closeFile = new File(path + "beacon/pop_close.png");
        Bitmap closeIconBitmap = BitmapLoader.loadBitmap(closeFile.getAbsolutePath());

        // 閉じるボタンの作成とリスナー設定
        closeButton = view.findViewById(R.id.icon_close);
        closeButton.setImageBitmap(closeIconBitmap);
        closeButton.setOnClickListener(this);

        // NFC画像の作成
        nfcImage = view.findViewById(R.id.image_nfc);
        nfcImage.setImageBitmap(touchBitmap);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                nfcAdapter = null;
            }
        }

        if (nfcImage != null) {
            nfcImage.setImageDrawable(null);
            nfcImage.setBackground(null);
            nfcImage = null;
        }

        if (closeButton != null) {
            closeButton.setImageDrawable(null);
            closeButton.setBackground(null);
            closeButton = null;
        }
        // Recycled only after the image views above have dropped them, so nothing still draws
        // these bitmaps.
        if (touchBitmap != null) {
            touchBitmap.recycle();
            touchBitmap = null;
        }
        if (successBitmap != null) {
            successBitmap.recycle();
            successBitmap = null;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                // Listens for every tag technology: NFC-A, B, F, V and barcode. No extras are
                // passed.
                int flags = NfcAdapter.FLAG_READER_NFC_A
                        | NfcAdapter.FLAG_READER_NFC_B
                        | NfcAdapter.FLAG_READER_NFC_F
                        | NfcAdapter.FLAG_READER_NFC_V
                        | NfcAdapter.FLAG_READER_NFC_BARCODE;
                // Reader mode sends tags to onTagDiscovered while this activity is in the
                // foreground.
                nfcAdapter.enableReaderMode(getActivity(), this, flags,null);
            } else if (listener != null) {
                // While NFC is switched off, reader mode is not enabled. Each resume checks again
                // and reports through onNfcDisabled to a listener, if one is set.
                listener.onNfcDisabled();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reader mode calls back into this dialog, so it stops here; onResume turns it on again.
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(getActivity());
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Ndef.get gives null for tags that do not support NDEF.
        Ndef ndef = Ndef.get(tag);
        // NDEF非対応のタグは無視する
        if (ndef == null) {
            return;
        }
        // Uses the message read when the tag was found, so no connection to the tag is opened
        // here.
        NdefMessage message = ndef.getCachedNdefMessage();
        // NDEFメッセージが無いタグは無視する
        if (message == null) {
            return;
        }

        // The raw message bytes travel to the worker under the key "message"; the reply arrives
        // later through resultReceiver.
        Data inputData = new Data.Builder()
                .putByteArray("message", message.toByteArray())
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NFCReadWorker.class)
                .addTag("nfc_read")
                .setInputData(inputData)
                .build();
        // Each discovered tag enqueues its own request, so several taps before a result can queue
        // several reads.
        WorkManager.getInstance(context).beginWith(request).enqueue();
    }


    /** 処理結果がブロードキャストで送りつけられてくるから、受け取ってセットするレシーバー */
    final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 大元のIntentがnullの場合は終了
            if (intent == null) {
                return;
            }

            // リザルトを取得します。
            String result = intent.getStringExtra("result");

            // NFCリスナーがある場合に通知処理
            if (listener != null) {
                // Stops reading so that no more tags enqueue work during the one-second delay
                // before the dialog closes.
                if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                    nfcAdapter.disableReaderMode(getActivity());
                }
                //ダイアログを閉じずに画面を表示
                nfcImage.setImageBitmap(successBitmap);
                closeButton.setVisibility(View.GONE);
                dismissAndDeliver(listener, result);
            }
        }

        public void dismissAndDeliver(
                final NfcResultListener listener, final String result) {
            // Closes the dialog and delivers the result after 1000 ms on the main thread.
            // dismissAllowingStateLoss does not fail if the state has already been saved.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // ダイアログを閉じる (the user may have left the screen during the second)
                    dismissAllowingStateLoss();
                    // NFCリスナー通知
                    listener.onReadSuccess(result);
                }
            }, 1000);
        }
    } ;
}
