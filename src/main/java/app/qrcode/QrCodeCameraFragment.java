/*
 * Shows the QR scanning screen inside the root activity. onCreate turns the loading dialog on and
 * reads an optional OMISE_MESSAGE argument. onCreateView inflates the layout once and starts a
 * worker thread whose run() posts showQrCode and the dialog switch-off to the main thread.
 * showQrCode draws the frame image scaled to screen density and prepares a QR-only format list.
 * onResume sets the header icons, hides the content fragment and checks the camera permission
 * before scanning, while the static parseCodeFromId extracts the code part from a scanned string.
 */
package app.qrcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.x_2;
import androidx.core.app.b_2;
import androidx.core.content.a_2;
import androidx.fragment.app.FragmentActivity;

import app.barcode.BarcodeFormat;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

public class QrCodeCameraFragment extends AbstractCommonFragment implements Runnable {

    //==============================================================
    //インスタンス変数
    FrameLayout rootView;
    RootActivityImpl rootActivity = null;
    private String omiseMessage = null;
    private ImageView qrBackground;

    private boolean scanStarted = false;
    private boolean paused = false;

    boolean permissionRequested = false;
    //==============================================================

    //----------------------------------------------------------------------
    // QRコード文字列から必要な部分を切り出した文字列を取得
    //----------------------------------------------------------------------
    public static String parseCodeFromId(FragmentActivity activity, String scanValue){
        // The activity must be a RootActivityImpl, or this cast throws ClassCastException; its
        // appId is the prefix a valid code must carry. Example: "app1,42" becomes "app1.42",
        // splits into ["app1", "42"] and returns "42" when appId is "app1". Elements after the
        // second are ignored, so "app1.42.9" also gives "42".
        RootActivityImpl rootActivity = (RootActivityImpl)activity;

        // カンマが入っていると小数点文字に置き換える。
        if( scanValue.contains(",") ){
            scanValue=scanValue.replaceAll(",", ".");
        }

        // "." で分割
        String[] codes = scanValue.split("\\.");

        // 要素が2つより小さい場合は無効とする。
        if( codes.length<2){
            // A string with no separator, such as "42", yields one element and is rejected with
            // the sentinel "-1", the same value returned for a foreign prefix.
            return "-1";
        }

        if( rootActivity.appId.equals(codes[0]) ){
            return codes[1];
        }
        return "-1";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.tag = "QRCodeCameraFragment";
        rootActivity = (RootActivityImpl)getActivity();
        rootActivity.setLoadingDialog(true);

        // OMISE_MESSAGE が指定されていたら取得
        BaseBundle bundle = getArguments();
        if( bundle != null){
            if( bundle.containsKey("OMISE_MESSAGE")){
                omiseMessage = bundle.getString("OMISE_MESSAGE");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView != null) {
            // A view can have only one parent, so a kept view is detached from its old container
            // before it is returned for reattachment; reusing it also avoids starting a second
            // worker thread.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // When no view was kept, the layout is inflated, also when state is being restored.
        if( rootView == null ){
            rootView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_qrcode, null);
            // The thread itself does no UI work; it only hands showQrCode to the main looper, so
            // the image setup runs after onCreateView has returned.
            Thread thread = new Thread(this);
            thread.start();
        }

        return rootView;
    }
    @Override
    public void onDestroy(){
        // Dropping the view here makes the next onCreateView inflate a fresh layout and start a
        // new worker thread.
        if( rootView != null ){
            rootView.removeAllViews( );
            rootView = null;
        }
        super.onDestroy( );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume( );

        if( rootActivity != null ) {
            rootActivity.clearPendingFlag();

            if( rootActivity.homeFragment!=null ) {
                rootActivity.homeFragment.setLeftIconState(1);
                rootActivity.homeFragment.setLeftClickListener( 1 );

                rootActivity.homeFragment.setRightIconState(2);
                rootActivity.homeFragment.setRightClickListener( 2 );
            }
            
            // コンテンツを非表示にする。
            if( rootActivity.contentFragment!=null){
                rootActivity.setContentFragmentVisible(false);
            }

            // Runtime camera permission exists only from Android M; older versions start scanning
            // directly. The request is made once per start, since onStart resets
            // permissionRequested.
            if (Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.M){
                String[] permissions = {Manifest.permission.CAMERA};
                // If the permission is already granted, scanning starts at once; otherwise the
                // request goes out with request code 1000, which identifies it when the permission
                // result comes back.
                if( a_2.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ){
                    if( b_2.e(getActivity(), Manifest.permission.CAMERA) ) {
                        if( !permissionRequested ) {
                            permissionRequested = true;
                            b_2.d(getActivity(), permissions, 1000);
                        }
                    }else{
                        if( !permissionRequested ) {
                            permissionRequested = true;
                            b_2.d(getActivity(), permissions, 1000);
                        }
                    }
                }else{
                    startScanning( );
                }
            }else{
                startScanning( );
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        permissionRequested = false;
    }

    @Override
    public void run() {
        try {
            // The handler is bound to the main looper because showQrCode touches views and the
            // loading dialog, which must happen on the UI thread.
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        showQrCode( );
                        rootActivity.setLoadingDialog( false );
                    }
                }
            );

        } catch (Exception e) {
        }
    }

    private void showQrCode( ){
        qrBackground = rootView.findViewById( R.id.qrcode_background );

        // The image directory is joined directly to "qr/qr_frame.png", so it must end with a path
        // separator.
        String fileName = (AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "qr/qr_frame.png");
        final Bitmap bmpQap = BitmapLoader.loadBitmap(new File(fileName).getAbsolutePath());
        // At density 1.0 the loaded bitmap is used as it is; at 2.0 a 200x100 frame is scaled to
        // 400x200 before display.
        Bitmap resized = rootActivity.getDensity() != 1.0f ? CommonMethod.scaleBitmap(bmpQap, bmpQap.getWidth() * rootActivity.getDensity(), bmpQap.getHeight() * rootActivity.getDensity()) : bmpQap;
        qrBackground.setImageBitmap(resized);

        //scanner
        x_2.a(rootView.findViewById( R.id.zxing_barcode_scanner));
        // Only QR_CODE is accepted; singletonList gives an immutable one-element collection.
        Collection<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);
        throw null;
    }
    private void startScanning(){
    }

}
