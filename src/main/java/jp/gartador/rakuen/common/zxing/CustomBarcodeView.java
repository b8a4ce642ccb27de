/*
 * Camera preview that decodes barcodes with the ZXing embedded scanner on a DecoderThread. Results
 * come back as Handler messages on the looper of the thread that built the view. decodeSingle and
 * decodeContinuous store a mode and a callback, then call startScanning. That call starts a thread
 * only while the preview is active; otherwise previewStarted starts it later. pause stops the
 * thread but keeps the mode, so scanning resumes when the preview starts again. In SINGLE mode,
 * scanning stops after the first result is delivered.
 */
package jp.gartador.rakuen.common.zxing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.CameraPreview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.gartador.rakuen.R;

import com.google.zxing.DecodeHintType;

import com.journeyapps.barcodescanner.DecoderFactory;
import com.journeyapps.barcodescanner.DecoderResultPointCallback;
import com.journeyapps.barcodescanner.DecoderThread;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Util;

/**
 * カスタムBarcodeView
 *
 * カメラでコードを読み取る
 *
 */
public class CustomBarcodeView extends CameraPreview {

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
     * NONE means no results are delivered and startScanning starts no thread.
     */
    private DecodeMode decodeMode = DecodeMode.NONE;
    private DecoderThread decoderThread;
    private DecoderFactory decoderFactory;
    private Handler resultHandler;
    /**
     * Set by the decode methods and cleared by stopScanning. Handler messages are ignored while it
     * is null.
     */
    private com.journeyapps.barcodescanner.BarcodeCallback resultCallback = null;

    public CustomBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDecoder();
    }

    /**
     * createDecoderFactory is called only when the factory is null, because initDecoder already
     * sets a DefaultDecoderFactory.
     */
    private com.journeyapps.barcodescanner.Decoder createDecoder() {
        if (decoderFactory == null) {
            decoderFactory = createDecoderFactory();
        }
        DecoderResultPointCallback resultPointCallback = new DecoderResultPointCallback();
        Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
        com.journeyapps.barcodescanner.Decoder decoder = decoderFactory.createDecoder(hints);
        // Links the two both ways: the hint lets ZXing readers report candidate points to the
        // callback, and setDecoder lets the callback pass them on to this decoder.
        resultPointCallback.setDecoder(decoder);
        return decoder;
    }

    private void initDecoder() {
        decoderFactory = new DefaultDecoderFactory();
        // Handler(Callback) binds to the looper of the constructing thread, where decodeCallback
        // then runs.
        resultHandler = new Handler(decodeCallback);
    }

    private void startScanning() {
        // Stops any running thread first, so at most one decoder thread reads from the camera at a
        // time.
        releaseDecoderThread();

        if (decodeMode != DecodeMode.NONE) {
            // If the preview is not running yet, no thread starts here; previewStarted calls this
            // method again once it is.
            if (isPreviewActive()) {
                decoderThread = new DecoderThread(getCameraInstance(), createDecoder(), resultHandler);
                // Limits decoding to the preview area inside the framing rectangle.
                decoderThread.setCropRect(getPreviewFramingRect());
                decoderThread.start();
            }
        }
    }

    private void releaseDecoderThread() {
        if(decoderThread != null){
            decoderThread.stop();
            decoderThread = null;
        }
    }

    protected DecoderFactory createDecoderFactory() {
        return new DefaultDecoderFactory();
    }

    /**
     * デコーダスレッドの解放・読み取りの中止
     */
    public void stopScanning() {
        decodeMode = DecodeMode.NONE;
        // With the callback and mode cleared, messages from the stopping thread that are already
        // queued are ignored by decodeCallback.
        resultCallback = null;
        releaseDecoderThread();
    }

    /**
     * 単一のデコードを開始する
     */
    public void decodeSingle(com.journeyapps.barcodescanner.BarcodeCallback callback) {
        decodeMode = DecodeMode.SINGLE;
        resultCallback = callback;
        startScanning();
    }

    /**
     * 連続デコードを開始する
     */
    public void decodeContinuous(com.journeyapps.barcodescanner.BarcodeCallback callback) {
        decodeMode = DecodeMode.CONTINUOUS;
        resultCallback = callback;
        startScanning();
    }

    /** Read the Decoder Factory.　*/
    public DecoderFactory getDecoderFactory(){
        return decoderFactory;
    }

    /** Sets a factory to create the Decoder which will be used to decode barcodes.　*/
    public void setDecoderFactory(DecoderFactory decoderFactory){
        // Enforces main-thread use before the factory is swapped.
        Util.validateMainThread();
        this.decoderFactory = decoderFactory;

        if (decoderThread != null){
            // A running thread gets a new decoder in place, without being restarted.
            decoderThread.setDecoder(createDecoder());
        }
    }

    @Override
    public void pause() {
        /** 非同期観測の中止 */
        releaseDecoderThread();
        // The decoder thread is stopped before the superclass pause, so it stops reading frames
        // before the camera is released. decodeMode is left as it is, so previewStarted restarts
        // scanning.
        super.pause();
    }

    @Override
    protected void previewStarted() {
        super.previewStarted();

        // Starts the decoder for a mode requested before the preview became active, or restarts it
        // after a pause.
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
                com.journeyapps.barcodescanner.BarcodeResult result = (com.journeyapps.barcodescanner.BarcodeResult) message.obj;

                if (result != null){
                    // The mode check drops results that arrive after stopScanning.
                    if (resultCallback != null && decodeMode != DecodeMode.NONE){
                        resultCallback.barcodeResult(result);
                        if (decodeMode == DecodeMode.SINGLE){
                            // A single scan ends after its first delivered result.
                            stopScanning();
                        }
                    }
                }
                // Returning true marks the message as handled; decode failures are handled the
                // same way but deliver nothing.
                return true;
            } else if (message.what == R.id.zxing_decode_failed){
                // 読み取り失敗
                return true;
            } else if (message.what == R.id.zxing_possible_result_points){
                // 結果候補点の通知
                List resultPoints = (List) message.obj;

                if (resultCallback != null && decodeMode != DecodeMode.NONE){
                    resultCallback.possibleResultPoints(resultPoints);
                }

                return true;
            }
            // Any other message id is left unhandled.
            return false;
        }
    };
}
