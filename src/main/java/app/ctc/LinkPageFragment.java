/*
 * Shows a screen with a title image above a map frame that holds a map, an illustration and seven
 * image buttons. Each button carries a code, and a tap looks that code up in the JSON array passed
 * as the TARGET_URL argument and asks the callback to move to the matching URL. onCreate reads the
 * argument and turns the loading dialog on. onCreateView inflates the root layout once and starts
 * this object as a thread, which waits 400 ms and then posts populateLayout to the main thread
 * before hiding the dialog and showing the header and footer. Every image is read from the app's
 * image directory and scaled by the activity's zoom scale when that scale is not 1.
 */
package app.ctc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.BitmapLoader;
import app.storage.AppSettings;

public class LinkPageFragment extends AbstractCommonFragment implements Runnable {
    private RelativeLayout layout;
    private RootActivityImpl activity;
    private Resources resources;
    /**
     * Set true in onPause and false in onStart; nothing in this class reads it.
     */
    boolean paused = false;
    /**
     * Read only in onResume, where it decides which default left and right icons are set when no
     * navigation index is given.
     */
    public boolean isSecondTab;
    /**
     * Only ever cleared, in onDestroy.
     */
    ArrayList items;
    /**
     * JSON array text of objects with "code" and "url" keys. While it stays empty, parsing it on a
     * tap throws JSONException, so the tap navigates nowhere.
     */
    private String targetUrl = "";

    /**
     * Builds the map frame in three layers in add order: the map centered horizontally, the
     * illustration at the bottom-left, then the seven buttons. Each button's margins are fractions
     * of the scaled map bitmap, measured from the frame's top-left corner.
     */
    private FrameLayout buildAreaMap() {
        FrameLayout linkPageFrame = new FrameLayout(getActivity());

        String areaMapPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/" + "coopdeli/choose_area_map.png";
        Bitmap EBitmap = BitmapLoader.loadBitmap(new File(areaMapPath).getAbsolutePath());
        // Scaling resizes both sides by the zoom factor, e.g. a 400x300 image at zoom 1.5 becomes
        // 600x450; the layout params below take that scaled size.
        if (activity.getZoomScale() != 1.0F) {
            EBitmap = CommonMethod.scaleBitmap(EBitmap, EBitmap.getWidth() * activity.getZoomScale(), EBitmap.getHeight() * activity.getZoomScale());
        }
        ImageView mapImage = new ImageView(getActivity());
        mapImage.setImageBitmap(EBitmap);
        FrameLayout.LayoutParams bkParams = new FrameLayout.LayoutParams(
                EBitmap.getWidth(),
                EBitmap.getHeight());
        bkParams.gravity = Gravity.CENTER_HORIZONTAL;
        mapImage.setLayoutParams(bkParams);

        linkPageFrame.addView(mapImage);

        String areaMapIllustPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/" + "coopdeli/choose_area_illust.png";
        Bitmap IBitmap = BitmapLoader.loadBitmap(new File(areaMapIllustPath).getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            IBitmap = CommonMethod.scaleBitmap(IBitmap, IBitmap.getWidth() * activity.getZoomScale(), IBitmap.getHeight() * activity.getZoomScale());
        }
        ImageView mapIllustImage = new ImageView(getActivity());
        mapIllustImage.setImageBitmap(IBitmap);
        // 15 dp converted to pixels for the current density, e.g. 30 px on a density-2.0 screen.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        FrameLayout.LayoutParams iParams = new FrameLayout.LayoutParams(
                IBitmap.getWidth(),
                IBitmap.getHeight());
        iParams.gravity = Gravity.BOTTOM;
        iParams.leftMargin = margin;
        mapIllustImage.setLayoutParams(iParams);
        linkPageFrame.addView(mapIllustImage);

        // AreaButton
        for (int i = 0; i < 7; i++) {
            PointF pos = new PointF();
            String tag = "";
            String resourcePath = "";
            // Each index picks one code tag, one button image and a fractional position; the
            // default branch never runs because i only goes from 0 to 6.
            switch (i) {
                case 0:
                    tag = "515";
                    resourcePath = "coopdeli/choose_area_btn_1_nagano.png";
                    pos.x = 0.043f;
                    pos.y = 0.426f;
                    break;
                case 1:
                    tag = "185";
                    resourcePath = "coopdeli/choose_area_btn_2_gunma.png";
                    pos.x = 0.309f;
                    pos.y = 0.373f;
                    break;
                case 2:
                    tag = "163";
                    resourcePath = "coopdeli/choose_area_btn_3_tochigi.png";
                    pos.x = 0.559f;
                    pos.y = 0.268f;
                    break;
                case 3:
                    tag = "210";
                    resourcePath = "coopdeli/choose_area_btn_4_saitama.png";
                    pos.x = 0.273f;
                    pos.y = 0.568f;
                    break;
                case 4:
                    tag = "142";
                    resourcePath = "coopdeli/choose_area_btn_5_ibaraki.png";
                    pos.x = 0.754f;
                    pos.y = 0.478f;
                    break;
                case 5:
                    tag = "302";
                    resourcePath = "coopdeli/choose_area_btn_6_tokyo.png";
                    pos.x = 0.342f;
                    pos.y = 0.696f;
                    break;
                case 6:
                    tag = "240";
                    resourcePath = "coopdeli/choose_area_btn_7_chiba.png";
                    pos.x = 0.754f;
                    pos.y = 0.742f;
                    break;
                default:
                    break;
            }
            String areaButtonPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/" + resourcePath;
            Bitmap currentBitmap = BitmapLoader.loadBitmap(new File(areaButtonPath).getAbsolutePath());
            if (activity.getZoomScale() != 1.0F) {
                currentBitmap = CommonMethod.scaleBitmap(currentBitmap, currentBitmap.getWidth() * activity.getZoomScale(), currentBitmap.getHeight() * activity.getZoomScale());
            }
            BitmapDrawable cbkDrawable = new BitmapDrawable(getResources(), currentBitmap);
            Button currentButton = new Button(getActivity());
            currentButton.setText("");
            currentButton.setBackground(cbkDrawable);
            // The tag is a String so that the String comparison in onClick can match it against
            // the "code" values from the JSON.
            currentButton.setTag(tag);
            currentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Button b = (Button) v;
                    try {
                        String targetStr = "";
                        // The array is parsed again on every tap rather than once.
                        JSONArray array = new JSONArray(targetUrl);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject link = array.getJSONObject(i);
                            String code = link.getString("code");
                            // The first entry whose code matches wins. If none matches, targetStr
                            // stays empty and the move is still requested with an empty URL.
                            if (code.equals(b.getTag())) {
                                targetStr = link.getString("url");
                                break;
                            }
                        }

                        Bundle b_log = new Bundle();
                        b_log.putString("ACCESS", "1");
                        b_log.putString("MOVE_URL", targetStr);
                        // Qualified with LinkPageFragment.this because the loop's local variable
                        // tag is in scope here and would otherwise shadow the fragment's field.
                        callback.navigateTo(LinkPageFragment.this.tag, "move_web", b_log);
                    } catch (JSONException e) {
                    }
                }
            });
            FrameLayout.LayoutParams cbkParams = new FrameLayout.LayoutParams(
                    currentBitmap.getWidth(),
                    currentBitmap.getHeight());

            // Positions scale with the map, e.g. on a 600x800 map the button at (0.309, 0.373)
            // gets leftMargin 185 and topMargin 298, truncated by the int casts.
            cbkParams.leftMargin = (int) (pos.x * EBitmap.getWidth());
            cbkParams.topMargin = (int) (pos.y * EBitmap.getHeight());
            currentButton.setLayoutParams(cbkParams);
            linkPageFrame.addView(currentButton);
        }
        return linkPageFrame;
    }

    /**
     * Runs on the main thread after the delay in run(). It adds the title image, then the map
     * frame, to the LinearLayout, so the title sits on top.
     */
    private void populateLayout() {
        LinearLayout frame =
                layout.findViewById(R.id.linkpageFrame);

        String localTitleImg = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "/" + "coopdeli/choose_area_title.png";
        Bitmap titleBitMap = BitmapLoader.loadBitmap(new File(localTitleImg).getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            titleBitMap = CommonMethod.scaleBitmap(titleBitMap, titleBitMap.getWidth() * activity.getZoomScale(), titleBitMap.getHeight() * activity.getZoomScale());
        }

        // タイトル
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(titleBitMap);
        frame.addView(imageView);
        View mapFrame = buildAreaMap();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Uses the activity's offset as the bottom margin, so the map frame leaves that much space
        // at the bottom of the screen.
        params.bottomMargin = (int) activity.getOffset();
        mapFrame.setLayoutParams(params);
        frame.addView(mapFrame);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the fragment's name, which is passed to callback.navigateTo when a button is
        // tapped.
        tag = "CTCLinkPageFragment";
        Bundle b = getArguments();
        // Assumes arguments were set; getArguments returning null would throw here.
        if (b.containsKey("TARGET_URL")) {
            targetUrl = b.getString("TARGET_URL", "");
        }
        activity = (RootActivityImpl) getActivity();
        activity.isBackFlag = true;
        activity.clearPendingFlag();
        resources = getActivity().getResources();

        // The loading dialog stays visible until the posted task in run() turns it off.
        activity.setLoadingDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so a reused layout is first detached from its old
        // container before being returned again.
        if (layout != null) {
            ViewGroup parent = (ViewGroup) layout.getParent();
            if (parent != null)
                parent.removeView(layout);
            return layout;
        }
        // The layout is inflated whenever it has not been built yet, including after a restore.
        if (layout == null) {
            layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ctc_linkpage, null);
            layout.setBackgroundColor(Color.WHITE);
            // The background thread starts only when the layout is first built, so a reused layout
            // is not populated twice.
            new Thread(this).start();
        }
        return layout;
    }

    /**
     * Dropping the layout reference makes the posted task in run() skip populateLayout if it
     * arrives after destruction.
     */
    @Override
    public void onDestroy() {
        if (items != null) {
            items = null;
        }
        if (layout != null) {
            layout = null;
        }
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.clearPendingFlag();

            if (activity.homeFragment != null) {

                //左右のタップイベント
                if (leftNavigation >= 0) {
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                } else {
                    if (isSecondTab) {
                        activity.homeFragment.setLeftIconState(1);
                        activity.homeFragment.setLeftClickListener(1);
                    } else {
                        activity.homeFragment.setLeftIconState(0);
                        activity.homeFragment.setLeftClickListener(0);
                    }
                }

                if (rightNavigation >= 0) {
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                } else {
                    // On the second tab with no right index, the right icon and listener are left
                    // as they were.
                    if (!isSecondTab) {
                        activity.homeFragment.setRightIconState(2);
                        activity.homeFragment.setRightClickListener(2);
                    }
                }
            }
            if (activity.contentFragment != null) {
                activity.contentFragment.selectAllItems();
                activity.setContentFragmentVisible(true);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        paused = false;

    }

    /**
     * Runs on the background thread started in onCreateView. The sleep delays the build so the
     * loading dialog can appear first, and all view work is posted to the main looper because
     * views may only be changed there.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (layout != null) {
                        populateLayout();
                    }
                    // Called even when layout is null, so the dialog is turned off in both cases.
                    activity.setLoadingDialog(false);

                    //ヘッダー&フッター表示
                    if ((activity != null) && (activity.homeFragment != null)) {
                        activity.setHeaderFooterVisible(true);
                    }
                }
            });

        } catch (Exception e) {
        }
    }

}
