package jp.gartador.rakuen.common.zxing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import d7.a_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.gartador.rakuen.R;

import k5.e_2;

import o6.g_2;
import o6.h_2;
import o6.i_2;
import o6.j_2;
import o6.r_2;

/**
 * カスタムBarcodeView
 *
 * カメラでコードを読み取る
 *
 */
public class CustomBarcodeView extends d7.a_2 {

    // 読み取りモード
    private enum DecodeMode {
        /**
         * Decoding has not been started.
         * デコード停止中
         */
        NONE,
        /**
         * Decode a single scanCode delivered via {@link #resultCallback}
         * returns to NONE decodeMode.
         * 単一のデコード
         */
        SINGLE,
        /**
         * Decode a continuous stream of zxing scanCodes, delivered via {@link #resultCallback}
         * 連続デコード
         */
        CONTINUOUS
    };
    /**
     * startScanning creates a decoder thread only while the mode is not NONE.
     */
    private DecodeMode decodeMode = DecodeMode.NONE;
    private i_2 decoderThread;
    private g_2 decoderFactory;
    private Handler resultHandler;
    /**
     * While this is null, decoded results and result points are dropped.
     */
    private o6.a_2 resultCallback = null;

    public CustomBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDecoder();
    }

    private o6.f_2 createDecoder() {
        if (decoderFactory == null) {
            decoderFactory = createDecoderFactory();
        }
        // Each decoder gets a new point callback. The callback goes into the hints before the
        // decoder exists and is handed the decoder afterwards.
        h_2 resultPointCallback = new h_2();
        Map<e_2, Object> hints = new HashMap<e_2, Object>();
        hints.put(e_2.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        o6.f_2 decoder = decoderFactory.a(hints);
        resultPointCallback.b(decoder);
        return decoder;
    }

    private void initDecoder() {
        decoderFactory = new j_2();
        // decodeCallback is a field initializer, so it is already set when the constructor body
        // runs. The Handler binds to the constructing thread's Looper, and results are handled on
        // that thread.
        resultHandler = new Handler(decodeCallback);
    }

    private void startScanning() {
        // Any earlier thread is released first, so at most one decoder thread is held.
        releaseDecoderThread();

        if (decodeMode != DecodeMode.NONE) {
            if (t()) {
                decoderThread = new i_2(getCameraInstance(), createDecoder(), resultHandler);
                decoderThread.i(getPreviewFramingRect());
                decoderThread.k();
            }
        }
    }

    private void releaseDecoderThread() {
        if(decoderThread != null){
            decoderThread.l();
            decoderThread = null;
        }
    }

    protected g_2 createDecoderFactory() {
        return new j_2();
    }

    /**
     * デコーダスレッドの解放・読み取りの中止
     */
    public void stopScanning() {
        decodeMode = DecodeMode.NONE;
        resultCallback = null;
        releaseDecoderThread();
    }

    /** Read the Decoder Factory.　*/
    public g_2 getDecoderFactory(){
        return decoderFactory;
    }

    /** Sets a factory to create the Decoder which will be used to decode barcodes.　*/
    public void setDecoderFactory(g_2 decoderFactory){
        r_2.a();
        this.decoderFactory = decoderFactory;

        // A running thread gets a decoder built from the new factory and keeps running.
        if (decoderThread != null){
            decoderThread.j(createDecoder());
        }
    }

    @Override
    public void u() {
        /** 非同期観測の中止 */
        releaseDecoderThread();
        super.u();
    }

    @Override
    protected void x() {
        super.x();

        startScanning();
    }

    /**
     * Handler for realtime barcode scanning.
     * バーコード読み取り
     */
    private final Handler.Callback decodeCallback = new Handler.Callback(){
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == R.id.zxing_decode_succeeded){
                // 読み取り成功
                o6.b_2 result = (o6.b_2) message.obj;

                if (result != null){
                    // stopScanning clears both the mode and the callback, so results still queued
                    // after it are ignored.
                    if (resultCallback != null && decodeMode != DecodeMode.NONE){
                        resultCallback.b(result);
                        if (decodeMode == DecodeMode.SINGLE){
                            // In SINGLE mode, delivering the first result stops scanning and
                            // clears the callback.
                            stopScanning();
                        }
                    }
                }
                // Returning true marks the message as handled. Unknown message types return false,
                // so the Handler's own handleMessage runs instead.
                return true;
            } else if (message.what == R.id.zxing_decode_failed){
                // 読み取り失敗
                return true;
            } else if (message.what == R.id.zxing_possible_result_points){
                // 結果候補点の通知
                List resultPoints = (List) message.obj;

                if (resultCallback != null && decodeMode != DecodeMode.NONE){
                    resultCallback.a(resultPoints);
                }

                return true;
            }
            return false;
        }
    };
}
