/*
 * Builds a main screen fragment whose top area is a navigation bar with a background image, a
 * centred header logo and a menu icon that toggles a left drawer, and whose scrolling body stacks
 * a road service header, a white panel with two road service buttons and a caution image, and a
 * block of notes with an apply button. A second builder fills the drawer with bold section
 * headings, one-unit divider lines and white tappable rows. The rows either navigate through
 * rootActivity or callback, or open URLs taken from string resources. Most tap handlers share the
 * inherited searchBusy flag as a re-entry guard. onResume and onDestroyView set and clear
 * rootActivity.isMainDrawerShown.
 */
package app.menu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;

import app.fensanor.FensaNorTopFragment;
import app.settings.AppCommonData;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.NavigationFragment;

/**
 * Builds every view in code rather than from layout XML. It relies on fields it does not declare
 * here, such as rootActivity, rootLayout, drawerLayout, leftMenuLayout, logoView, shopAccessor,
 * searchBusy, callback, tag and displayMetrics, so those must be set before the builder methods
 * run.
 */
public class MainDrawerFragment extends FensaNorTopFragment {

    /*********** onCreate() **************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Adds nothing to the parent's creation step; the override only delegates.
        super.onCreate(savedInstanceState);
    }

    /*********** onCreateView() **************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container app id from the AppCommonData singleton is the key that selects which
		// storage path AppSettings returns for this screen.
		AppCommonData sAData = AppCommonData.getInstance();
		String containerId = sAData.getContainerAppId();
		AppSettings appSettings = AppSettings.getInstance(getContext());
		String storagePath = appSettings.getStoragePath(containerId);
		// The storage paths are registered on the activity before the parent's onCreateView runs,
		// so they are already set by the time the parent builds the view.
		rootActivity.initStoragePaths(containerId, storagePath);

        // The parent's view is returned unchanged; this override only adds the storage path setup
        // in front of it.
        return  super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onImageLoaded(Bitmap logoImage, String imageId) {
        // Only delegates, so the loaded logo bitmap gets no handling here beyond the parent's.
        super.onImageLoaded(logoImage, imageId);
    }

    @Override
    public void setupNavigationViews() {

        // preScale is the density times the zoom scale. With density 3 and zoom 1.2 it is 3.6. It
        // is used only for the title's top margin further down, where 18 * 3.6 = 64.8 becomes 64
        // px.
        float preScale = rootActivity.getDensity() * rootActivity.getZoomScale();

        //相棒アプリ共通：ナビゲーションバー
        FrameLayout navigation = rootLayout.findViewById(R.id.navigation);

        //メインレイアウト：ドロワー
        drawerLayout =
                (DrawerLayout) rootLayout.findViewById(R.id.drawer);
        // The drawer panel is stored in the shared field, because the menu icon listener below and
        // buildDrawerMenu both test or close this same view.
        leftMenuLayout =
                (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);
        LinearLayout content;
        NestedScrollView sv =
                (NestedScrollView) drawerLayout.findViewById(R.id.scroll);
        // content is the vertical container for the body. The order of the content.addView calls
        // below (header image, second frame, third frame) is the top-to-bottom order on screen.
        content = sv.findViewById(R.id.content);

        // Closing with animate set to false means a rebuild always starts with the drawer shut at
        // once, with no slide visible while the views are created.
        if (drawerLayout.isDrawerOpen(leftMenuLayout)) {
            drawerLayout.closeDrawer(leftMenuLayout, false);
        }

        //相棒アプリ共通：ナビゲーションバー背景
        String _colorCode = "#f2f0eb";
        if(_colorCode != null) {
            // parseColor turns the fixed six-digit hex string into an opaque ARGB int for the body
            // background.
            int colorBg = Color.parseColor(_colorCode);
            content.setBackgroundColor(colorBg);
        }
        AppSettings appSettings = AppSettings.getInstance(rootActivity.getApplicationContext());
        // The path is a plain string concatenation, so getImageDirectory() must return a directory
        // ending in a separator for the relative image name to land inside it.
        String imagePath = appSettings.getImageDirectory() + "omiseapp/nav_bar_bg.png";
        File imgFile = new  File(imagePath);
        // The loader is given the absolute form of the path built above. The same pattern is
        // repeated for every image in this method.
        Bitmap navBgImage = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        // The bar background goes through the inherited scaleBitmap before it is wrapped, unlike
        // the body images, which are scaled with CommonMethod.scaleBitmap only when the zoom scale
        // is not 1.
        navBgImage = scaleBitmap(navBgImage);
        // Wrapping the bitmap with getResources() lets the drawable use the display metrics of
        // those resources when it is drawn as the bar background.
        navigation.setBackground(new BitmapDrawable(getResources(), navBgImage));

        //相棒アプリ共通：ナビゲーションバー中央ロゴ
        logoView = new ImageView(getActivity());
        //画像ズームモード(センターインサイドを設定)
        logoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is sized from the activity's scale, not from the image. For example, with
        // getScale() 720 and scaleFactor2 1 it is 396 px wide (720 * 0.55) and 72 px tall (720 *
        // 0.1), and CENTER_INSIDE fits the image inside that box.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                (int)(this.rootActivity.getScale() * 0.55 * this.rootActivity.scaleFactor2),
                (int)(this.rootActivity.getScale() * 0.1 * this.rootActivity.scaleFactor2));

        // Centres the logo both ways inside the navigation frame.
        flp.gravity = Gravity.CENTER;

        logoView.setLayoutParams(flp);

        // The header image id is read as a string from settings and decides whether a logo load
        // starts at all.
        String nameSpaceId = AppSettings.getInstance(getContext()).getHeaderImageFilesId();

        // 画像読み込み
        int idValue = 0;
        // A null or empty id leaves idValue at 0, so no load happens. A non-numeric id makes
        // Integer.parseInt throw NumberFormatException, which is not caught here and leaves the
        // method before any body views are built.
        if(nameSpaceId != null && !nameSpaceId.equals("")){
            idValue = Integer.parseInt(nameSpaceId);
        }

        // Only a positive id triggers a load. With 0 or a negative id the logo view is still added
        // to the bar, just with no image set here.
        if (idValue > 0) {
            String imageId = nameSpaceId;
            // Unless the use_image_v2023_api string resource is exactly "1", the id is sent with
            // an "id=" prefix. For example, "123" becomes "id=123"; with the flag set to "1" it
            // stays "123".
            if(!rootActivity.getString(R.string.use_image_v2023_api).equals("1")){
                // 画像IDの先頭に「id=」を付ける
                imageId = "id=" + nameSpaceId;
            }
            // The first argument is the possibly prefixed request id, while the second is always
            // the bare numeric id string read from settings.
            shopAccessor.loadImage(getActivity(), imageId, nameSpaceId);

        }

        // The logo is added before the menu icon, so in this FrameLayout the icon is drawn on top
        // wherever the two overlap.
        navigation.addView(logoView); //画像追加

        //相棒アプリ共通：メニューアイコン
        imagePath = appSettings.getImageDirectory() + "omiseapp/nav_icon_menu.png";
        imgFile = new  File(imagePath);
        // The menu icon is loaded and scaled the same way as the bar background, through the
        // inherited scaleBitmap.
        Bitmap menuIcon = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
        menuIcon = scaleBitmap(menuIcon);

        ImageView menuIconView = new ImageView(getActivity());
        FrameLayout.LayoutParams menuIconParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The icon fills the bar's height and sits at its left edge, centred vertically; its width
        // wraps the bitmap.
        menuIconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        menuIconView.setLayoutParams(menuIconParams);
        menuIconView.setImageBitmap(menuIcon);

        //タップでドロワーを開閉
        menuIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap that arrives while searchBusy is set does nothing, so the drawer is not
                // toggled while another guarded action holds the flag.
                if(searchBusy){
                    return;
                }
                searchBusy = true;

                // Toggles the drawer: when open, every drawer is closed, and otherwise the left
                // menu panel is opened with animation.
                if (drawerLayout.isDrawerOpen(leftMenuLayout)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(leftMenuLayout);
                }
                // The flag is cleared inside the same call, so this handler holds it only while it
                // runs and never blocks its own later taps.
                searchBusy = false;
            }
        });
        // The icon is the last child of the bar, after the logo.
        navigation.addView(menuIconView);

        //ここから下がコンテンツの構成要素（縦方向）

        // 道路緊急ヘルプ・ロードサービス：ヘッダ---------------------------------------
        String headerImgPath = AppSettings.getInstance(getContext()).getImageDirectory() + "zuttoride/roadservice_bar.png";
        File file = new File(headerImgPath);
        // The road service header bitmap is loaded directly from the image directory with no
        // inherited scaling step.
        Bitmap headerImage = BitmapLoader.loadBitmap(file.getAbsolutePath());

        // The bitmap is resized only when the zoom is not exactly 1. For example, a 200x100 image
        // at zoom 1.5 is passed on as 300x150.
        if(rootActivity.getZoomScale() != 1) { // 画像の倍率調整
            headerImage = CommonMethod.scaleBitmap(headerImage, headerImage.getWidth() * rootActivity.getZoomScale(), headerImage.getHeight() * rootActivity.getZoomScale());
        }

        ImageView headerImageView = new ImageView(getActivity());
        headerImageView.setImageBitmap(headerImage);
        // The view's height comes from the bitmap after zoom scaling, while its width is the full
        // getScale() value, so the header spans the body width however wide the image is.
        int headerLayoutHeight = headerImage.getHeight();
        int headerLayoutWidth = (int) (this.rootActivity.getScale());
        //レイアウトサイズの設定
        FrameLayout.LayoutParams headerImageParams = new FrameLayout.LayoutParams(headerLayoutWidth, headerLayoutHeight);
        headerImageView.setLayoutParams(headerImageParams);
        // The header is the first child of content.
        content.addView(headerImageView);

        //道路緊急ヘルプ・ロードサービスエリア（２段目）------------------
        FrameLayout secondFrame = new FrameLayout(getActivity());
        int secondFrameWidth = (int) (this.rootActivity.getScale());
        // The panel height is derived from getScaleFactor(), not getScale(). For example, a scale
        // factor of 1000 gives 580 px.
        int secondFrameHeight = (int) (this.rootActivity.getScaleFactor() * 0.58) ;
        FrameLayout.LayoutParams fl2lp = new FrameLayout.LayoutParams(secondFrameWidth, secondFrameHeight);
        // The exact float compare replaces the 0.58 factor with 0.61 for a scale of 480 and with
        // 0.62 for 768. Any other scale keeps 0.58, so with a factor of 1000 the heights are 610,
        // 620 or 580 px.
        if(rootActivity.getScale() == 480.0f){
            fl2lp = new FrameLayout.LayoutParams(secondFrameWidth, (int) (this.rootActivity.getScaleFactor() * 0.61));
        }else if(rootActivity.getScale() == 768.0f){
            fl2lp = new FrameLayout.LayoutParams(secondFrameWidth, (int) (this.rootActivity.getScaleFactor() * 0.62));
        }
        secondFrame.setLayoutParams(fl2lp);
        // The white panel separates this block from the tinted body background set earlier.
        secondFrame.setBackgroundColor(Color.WHITE);

        // 道路緊急ヘルプ・ロードサービス タイトル
        TextView secondTitle = new TextView(getActivity());
        secondTitle.setText(R.string.title_load_service);
        // The title text is drawn in a fixed blue, rgb(0, 90, 177).
        secondTitle.setTextColor(Color.rgb(0, 90, 177));
        // Text sizes are given in dp, so they follow the screen density, while the vertical
        // positions below follow getScale(). The two can drift apart on unusual screens.
        secondTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        //特に幅合わせせずに上から詰める
        FrameLayout.LayoutParams secondTitleLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        secondTitleLp.gravity = Gravity.CENTER_HORIZONTAL;
        // The title is the only child positioned with preScale. Its siblings use fractions of
        // getScale().
        secondTitleLp.topMargin = (int) (18 * preScale);
        secondTitle.setLayoutParams(secondTitleLp);
        secondFrame.addView(secondTitle);

        // 道路緊急ヘルプ・ロードサービス サブ文言
        TextView secondText = new TextView(getActivity());
        secondText.setText(R.string.mess_load_service_1);
        secondText.setTextColor(Color.rgb(59, 58, 56));
        secondText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        FrameLayout.LayoutParams secondTextLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        secondTextLp.gravity = Gravity.CENTER_HORIZONTAL;
        // Children of the FrameLayout overlap, so the lines are stacked only by their top margins.
        // With getScale() 720 this text starts at 77 px (720 * 0.108) and the next one at 117 px
        // (720 * 0.163).
        secondTextLp.topMargin = (int) (this.rootActivity.getScale() * 0.108);
        secondText.setLayoutParams(secondTextLp);
        secondFrame.addView(secondText);

        // 道路緊急ヘルプ・ロードサービス サブ文言
        TextView secondText2 = new TextView(getActivity());
        secondText2.setText(R.string.mess_load_service_2);
        secondText2.setTextColor(Color.rgb(59, 58, 56));
        secondText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        FrameLayout.LayoutParams secondText2Lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        secondText2Lp.gravity = Gravity.CENTER_HORIZONTAL;
        // This 0.163 offset has to stay below the previous line's offset plus that line's text
        // height, or the two lines overlap.
        secondText2Lp.topMargin = (int) (this.rootActivity.getScale() * 0.163);
        secondText2.setLayoutParams(secondText2Lp);
        secondFrame.addView(secondText2);


        // 道路緊急ヘルプ・ロードサービス 故障ボタン
        String loadSvcLeftImgPath = AppSettings.getInstance(getContext()).getImageDirectory() + "zuttoride/roadservice_btn_left.png";
        File loadSvcLeftImgFile = new File(loadSvcLeftImgPath);
        Bitmap loadSvcLeftImage = BitmapLoader.loadBitmap(loadSvcLeftImgFile.getAbsolutePath());
        if(rootActivity.getZoomScale() != 1) { // 画像の倍率調整
            loadSvcLeftImage =  CommonMethod.scaleBitmap(loadSvcLeftImage, loadSvcLeftImage.getWidth() * rootActivity.getZoomScale(), loadSvcLeftImage.getHeight() * rootActivity.getZoomScale());
        }
        ImageView loadSvcLeftImageView = new ImageView(getActivity());
        loadSvcLeftImageView.setImageBitmap(loadSvcLeftImage);
        // The button's size is taken from the bitmap after zoom scaling, so its tap area matches
        // the drawn image.
        int loadSvcLeftBtnHeight = loadSvcLeftImage.getHeight();
        int loadSvcLeftBtnWidth = loadSvcLeftImage.getWidth();
        //レイアウトサイズの設定
        FrameLayout.LayoutParams loadSvcLeftpp = new FrameLayout.LayoutParams(loadSvcLeftBtnWidth, loadSvcLeftBtnHeight);
        // Both buttons share a top margin of 25% of the scale, so they sit level. The left button
        // is inset 5.5%; with 720 that is 180 px down and 39 px in (39.6 truncated).
        loadSvcLeftpp.topMargin = (int) (this.rootActivity.getScale() * 0.25);
        loadSvcLeftpp.leftMargin = (int) (this.rootActivity.getScale() * 0.055);
        loadSvcLeftImageView.setLayoutParams(loadSvcLeftpp);
        loadSvcLeftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type string is stored in settings before navigation. Both buttons go to the
                // same move_road_service target and differ only in this stored value.
                AppSettings.getInstance(getContext()).setRoadServiceType("故障");
                rootActivity.navigateTo(tag, "move_road_service", null);
            }
        });
        secondFrame.addView(loadSvcLeftImageView);


        // 道路緊急ヘルプ・ロードサービス 事故ボタン
        String loadSvcRightImgPath = AppSettings.getInstance(getContext()).getImageDirectory() + "zuttoride/roadservice_btn_right.png";
        File loadSvcRightImgFile = new File(loadSvcRightImgPath);
        Bitmap loadSvcRightImage = BitmapLoader.loadBitmap(loadSvcRightImgFile.getAbsolutePath());
        if(rootActivity.getZoomScale() != 1) { // 画像の倍率調整
            loadSvcRightImage =  CommonMethod.scaleBitmap(loadSvcRightImage, loadSvcRightImage.getWidth() * rootActivity.getZoomScale(), loadSvcRightImage.getHeight() * rootActivity.getZoomScale());
        }
        ImageView loadSvcRightImageView = new ImageView(getActivity());
        loadSvcRightImageView.setImageBitmap(loadSvcRightImage);
        int loadSvcRightBtnHeight = loadSvcRightImage.getHeight();
        int loadSvcRightBtnWidth = loadSvcRightImage.getWidth();
        //レイアウトサイズの設定
        FrameLayout.LayoutParams loadSvcRightpp = new FrameLayout.LayoutParams(loadSvcRightBtnWidth, loadSvcRightBtnHeight);
        loadSvcRightpp.topMargin = (int) (this.rootActivity.getScale() * 0.25);
        // The right button mirrors the left inset by measuring from the right edge. With
        // getScale() 720 and a 300 px wide button, 720 - (39.6 + 300) = 380.4, so it starts 380 px
        // from the left.
        loadSvcRightpp.leftMargin = (int) (this.rootActivity.getScale() - (this.rootActivity.getScale() * 0.055 + loadSvcRightBtnWidth));
        loadSvcRightImageView.setLayoutParams(loadSvcRightpp);
        loadSvcRightImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This stores the second type value, and is the only difference from the left
                // button's handler.
                AppSettings.getInstance(getContext()).setRoadServiceType("事故");
                rootActivity.navigateTo(tag, "move_road_service", null);
            }
        });
        secondFrame.addView(loadSvcRightImageView);

        // 入力フォーム注意画像
        String cautionImgPath = AppSettings.getInstance(getContext()).getImageDirectory() + "zuttoride/roadservice_input_caution.png";
        File cautionImgFile = new File(cautionImgPath);
        Bitmap cautionImage = BitmapLoader.loadBitmap(cautionImgFile.getAbsolutePath());
        if(rootActivity.getZoomScale() != 1) { // 画像の倍率調整
            cautionImage =  CommonMethod.scaleBitmap(cautionImage, cautionImage.getWidth() * rootActivity.getZoomScale(), cautionImage.getHeight() * rootActivity.getZoomScale());
        }
        ImageView cautionImageView = new ImageView(getActivity());
        cautionImageView.setImageBitmap(cautionImage);
        int cautionHeight = cautionImage.getHeight();
        int cautionWidth = cautionImage.getWidth();
        //レイアウトサイズの設定
        FrameLayout.LayoutParams cautionpp = new FrameLayout.LayoutParams(cautionWidth, cautionHeight);
        cautionpp.gravity = Gravity.CENTER_HORIZONTAL;
        // The caution image sits at 81% of the scale below the panel top, 583 px at 720, and is
        // centred horizontally. It must fit above the panel height set earlier or it is clipped.
        int cautionMarginTop = (int) (this.rootActivity.getScale() * 0.81);
        cautionpp.topMargin = cautionMarginTop;
        cautionImageView.setLayoutParams(cautionpp);
        secondFrame.addView(cautionImageView);


        // The finished panel is the second child of content, just under the header.
        content.addView(secondFrame);

        // 道路緊急ヘルプ・ロードサービス サブ文言など ---------------------------------------
        FrameLayout thirdFrame = new FrameLayout(getActivity());
        // This value is used as the frame's width. It sets the frame to the full getScale() width,
        // and the height wraps its children.
        int thirdFrameHeight = (int) this.rootActivity.getScale() ;
        FrameLayout.LayoutParams fl3lp = new FrameLayout.LayoutParams(thirdFrameHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
        thirdFrame.setLayoutParams(fl3lp);

        // サブ文言
        TextView thirdText1 = new TextView(getActivity());
        thirdText1.setText(R.string.content_load_service_1);
        // All four note texts use 11 dp and the same grey as the panel's sub-texts, so they read
        // as small print.
        thirdText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        thirdText1.setTextColor(Color.rgb(59, 58, 56));

        FrameLayout.LayoutParams thirdText1Lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        thirdText1Lp.gravity = Gravity.CENTER_HORIZONTAL;
        // The note lines are stacked by top margins of 3% and 8% of the scale, 21 px and 57 px at
        // 720.
        thirdText1Lp.topMargin = (int) (this.rootActivity.getScale() * 0.03);
        thirdText1.setLayoutParams(thirdText1Lp);
        thirdFrame.addView(thirdText1);

        // サブ文言
        TextView thirdText2 = new TextView(getActivity());
        thirdText2.setText(R.string.content_load_service_2);
        thirdText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        thirdText2.setTextColor(Color.rgb(59, 58, 56));

        FrameLayout.LayoutParams thirdText2Lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        thirdText2Lp.gravity = Gravity.CENTER_HORIZONTAL;
        thirdText2Lp.topMargin = (int) (this.rootActivity.getScale() * 0.08);
        thirdText2.setLayoutParams(thirdText2Lp);
        thirdFrame.addView(thirdText2);

        //依頼ボタン
        String orderRegistImgPath = AppSettings.getInstance(getContext()).getImageDirectory() + "zuttoride/roadservice_btn_apply.png";
        File orderRegistImgFile = new File(orderRegistImgPath);
        Bitmap orderRegistImage = BitmapLoader.loadBitmap(orderRegistImgFile.getAbsolutePath());
        if(rootActivity.getZoomScale() != 1) { // 画像の倍率調整
            orderRegistImage =  CommonMethod.scaleBitmap(orderRegistImage, orderRegistImage.getWidth() * rootActivity.getZoomScale(), orderRegistImage.getHeight() * rootActivity.getZoomScale());
        }
        ImageView orderRegistImageView = new ImageView(getActivity());
        orderRegistImageView.setImageBitmap(orderRegistImage);
        int orderRegistHeight = orderRegistImage.getHeight();
        int orderRegistWidth = orderRegistImage.getWidth();
        //レイアウトサイズの設定
        FrameLayout.LayoutParams orderRegistpp = new FrameLayout.LayoutParams(orderRegistWidth, orderRegistHeight);
        orderRegistpp.gravity = Gravity.CENTER_HORIZONTAL;
        // The apply button sits at 15% of the scale, 108 px at 720, which is between the second
        // note and the third.
        int orderRegistMarginTop = (int) (this.rootActivity.getScale() * 0.15);
        orderRegistpp.topMargin = orderRegistMarginTop;
        orderRegistImageView.setLayoutParams(orderRegistpp);
        orderRegistImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 依頼ページを開く
                String orderLink =
                        getResources().getString(R.string.zuttoride_link_order_url);

                rootActivity.openWebPage(orderLink);
            }
        });
        thirdFrame.addView(orderRegistImageView); //追加


        // サブ文言
        TextView thirdText3 = new TextView(getActivity());
        FrameLayout.LayoutParams thirdText3Lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The third note starts at 28% of the scale, 201 px at 720. That must clear the apply
        // button's top margin plus its bitmap height.
        int thirdText3Top = (int) (this.rootActivity.getScale() * 0.28);
        thirdText3Lp.topMargin = thirdText3Top;
        thirdText3Lp.gravity = Gravity.CENTER_HORIZONTAL;
        thirdText3.setLayoutParams(thirdText3Lp);
        thirdText3.setText(R.string.content_load_service_3);
        thirdText3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        thirdText3.setTextColor(Color.rgb(59, 58, 56));
        thirdFrame.addView(thirdText3); //追加


        // サブ文言
        TextView thirdText4 = new TextView(getActivity());
        FrameLayout.LayoutParams thirdText4Lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int thirdText4Top = (int) (this.rootActivity.getScale() * 0.33);
        // Because the frame wraps its content, this bottom margin adds space under the last note
        // and sets the frame's height. At 720 that is 237 px top plus the text height plus 144 px.
        int thirdText4Bottom = (int) (this.rootActivity.getScale() * 0.2);
        thirdText4Lp.topMargin = thirdText4Top;
        thirdText4Lp.bottomMargin = thirdText4Bottom;
        thirdText4Lp.gravity = Gravity.CENTER_HORIZONTAL;
        thirdText4.setLayoutParams(thirdText4Lp);
        thirdText4.setText(R.string.content_load_service_4);
        thirdText4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        thirdText4.setTextColor(Color.rgb(59, 58, 56));
        thirdFrame.addView(thirdText4); //追加

        // The notes frame is the last child of content, so it ends the scrolling body.
        content.addView(thirdFrame);

    }

    @Override
    public void buildDrawerMenu() {
        //メインメニュー
        leftMenuLayout = (LinearLayout) drawerLayout.findViewById(R.id.left_omise_menu);
        // The light grey panel colour shows through only where rows do not paint their own white
        // background, such as headings and the blank spacer at the end.
        leftMenuLayout.setBackgroundColor(Color.rgb(242, 246, 248));

        // Passing null still marks the panel clickable, so taps on its empty areas are consumed by
        // the panel instead of passing through to the views behind it.
        leftMenuLayout.setOnClickListener(null);

        // Every row, heading and divider is appended to scrollMenu in order. The sequence of
        // addView calls below is the on-screen order of the drawer.
        LinearLayout leftMenuContent = leftMenuLayout.findViewById(R.id.scrollMenu);

        //共通サイズ用基本（１dp）
        int pt_1 = (int)(1.0f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)
                / rootActivity.scaleFactor2);

        //ドロワーメニュー「バイクショップマップ検索」
        TextView fensaNor = new TextView(getActivity());
        // Only this heading gets a fixed width, 290 units times the zoom. With pt_1 1 and zoom 1.2
        // that is 348 px. The other headings match the parent width.
        fensaNor.setLayoutParams(new LinearLayout.LayoutParams(
                (int)(290*pt_1*rootActivity.getZoomScale()),
                ViewGroup.LayoutParams.WRAP_CONTENT));//横幅が画面に合わせて伸縮
        fensaNor.setText(getResources().getString(R.string.bikeshop_drawer_search_title));
        fensaNor.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Headings use 30 units of top padding, 10 of bottom padding and bottom gravity, so the
        // text sits just above the divider that follows.
        fensaNor.setPadding(0, pt_1 * 30, 0, pt_1 * 10);
        fensaNor.setTextSize(13);
        fensaNor.setTextColor(Color.rgb(34, 34, 34));
        fensaNor.setTypeface(null, Typeface.BOLD);
        leftMenuContent.addView(fensaNor);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」
        TextView divider = new TextView(getActivity());
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider.setLayoutParams(dividerParams); //比率を保ったまま横幅は一杯
        divider.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider);

        //ドロワーメニュー「店舗検索」
        TextView omiseListItem = new TextView(getActivity());
        LinearLayout.LayoutParams omise1Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clickable rows share one pattern: full width, 20 units of left inset, 15 units above and
        // below, a white background and 14 sp text.
        omise1Params.gravity = Gravity.LEFT; //以下ドロワーのメニューは左詰
        omiseListItem.setLayoutParams(omise1Params); //比率を保ったまま横幅は一杯
        omiseListItem.setText(getResources().getString(R.string.app_search_drawer_search_map));
        omiseListItem.setPadding(pt_1 * 20, pt_1 * 15, 0, pt_1 * 15);
        omiseListItem.setBackgroundColor(Color.WHITE); //背景は白
        omiseListItem.setTextSize(14);
        omiseListItem.setTextColor(Color.rgb(34, 34, 34));
        omiseListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While searchBusy is set, the tap returns at once without closing the drawer or
                // navigating.
                if(searchBusy){
                    return;
                }
                searchBusy = true;

                // The drawer is closed before the navigation call, so the map screen is not shown
                // under a drawer that is still open.
                drawerLayout.closeDrawers();
                callback.navigateTo(tag, "search_all_app_omise_search_map", null);
                // The map opens for "search_all_app_omise_search_map", with the loading dialog
                // shown until it is loaded.
                rootActivity.setLoadingDialog(true);
            }
        });
        leftMenuContent.addView(omiseListItem);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider5 = new TextView(getActivity());
        LinearLayout.LayoutParams divider5Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider5.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider5.setLayoutParams(divider5Params); //比率を保ったまま横幅は一杯
        divider5.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider5);

        //ドロワーメニュー「店舗リスト」
        TextView omiseList = new TextView(getActivity());
        LinearLayout.LayoutParams omise2Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        omise2Params.gravity = Gravity.LEFT; //以下ドロワーのメニューは左詰
        omiseList.setLayoutParams(omise2Params); //比率を保ったまま横幅は一杯
        omiseList.setText(getResources().getString(R.string.app_search_drawer_search_list));
        omiseList.setPadding(pt_1 * 20, pt_1 * 15, 0, pt_1 * 15);
        omiseList.setBackgroundColor(Color.WHITE); //背景は白
        omiseList.setTextSize(14);
        omiseList.setTextColor(Color.rgb(34, 34, 34));
        omiseList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchBusy){
                    return;
                }
                searchBusy = true;

                drawerLayout.closeDrawers();
                // This uses the same callback path as the map row, with the list target instead.
                callback.navigateTo(tag, "search_all_app_omise_search", null);
                // The loading dialog is turned on after the navigation request is issued, matching
                // the map row above.
                rootActivity.setLoadingDialog(true);
            }
        });
        leftMenuContent.addView(omiseList);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider6 = new TextView(getActivity());
        LinearLayout.LayoutParams divider6Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider6.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider6.setLayoutParams(divider6Params); //比率を保ったまま横幅は一杯
        divider6.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider6);

        //ドロワーメニュー見出し（サービス）
        TextView serviceTitle = new TextView(getActivity());
        serviceTitle.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        serviceTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        serviceTitle.setText(getResources().getString(R.string.bikeshop_drawer_zt_title));
        serviceTitle.setPadding(0, pt_1 * 30, 0, pt_1 * 10);
        serviceTitle.setTextSize(13);
        serviceTitle.setTextColor(Color.rgb(34, 34, 34));
        serviceTitle.setTypeface(null, Typeface.BOLD);
        leftMenuContent.addView(serviceTitle);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider7 = new TextView(getActivity());
        LinearLayout.LayoutParams divider7Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider7.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider7.setLayoutParams(divider7Params); //比率を保ったまま横幅は一杯
        divider7.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider7);

        //ドロワーメニュー「マーケット」
        TextView marketItem = new TextView(getActivity());
        LinearLayout.LayoutParams marketItemParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        marketItemParams.gravity = Gravity.LEFT; //以下ドロワーのメニューは左詰
        marketItem.setLayoutParams(marketItemParams); //比率を保ったまま横幅は一杯
        marketItem.setText(getResources().getString(R.string.bikeshop_drawer_zt_market));
        marketItem.setPadding(pt_1 * 20, pt_1 * 15, 0, pt_1 * 15);
        marketItem.setBackgroundColor(Color.WHITE); //背景は白
        marketItem.setTextSize(14);
        marketItem.setTextColor(Color.rgb(34, 34, 34));
        marketItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This row takes the same guard as the other rows before opening the external
                // market page.
                if(searchBusy){
                    return;
                }
                searchBusy = true;

                // Closes only the left drawer by gravity, while the search rows above close every
                // drawer with closeDrawers().
                drawerLayout.closeDrawer(Gravity.LEFT);
                String marketLink =
                        getResources().getString(R.string.bikeshop_zt_market_url);

                rootActivity.openWebPage(marketLink);
            }
        });
        leftMenuContent.addView(marketItem);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider16 = new TextView(getActivity());
        LinearLayout.LayoutParams divider16Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider16.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider16.setLayoutParams(divider16Params); //比率を保ったまま横幅は一杯
        divider16.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider16);

        //ドロワーメニュー「ロードサービス」
        TextView bikeshopScreen = new TextView(getActivity());
        LinearLayout.LayoutParams bikeshopScreenParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bikeshopScreenParams.gravity = Gravity.LEFT; //以下ドロワーのメニューは左詰
        bikeshopScreen.setLayoutParams(bikeshopScreenParams); //比率を保ったまま横幅は一杯
        bikeshopScreen.setText(getResources().getString(R.string.bikeshop_drawer_zt_loadservices));
        bikeshopScreen.setPadding(pt_1 * 20, pt_1 * 15, 0, pt_1 * 15);
        bikeshopScreen.setBackgroundColor(Color.WHITE); //背景は白
        bikeshopScreen.setTextSize(14);
        bikeshopScreen.setTextColor(Color.rgb(34, 34, 34));
        bikeshopScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchBusy){
                    return;
                }
                searchBusy = true;

                drawerLayout.closeDrawer(Gravity.LEFT);
                // A shared static sound from RootActivityImpl plays on this tap before any
                // navigation.
                RootActivityImpl.pushSound.play();

                // Two navigation requests go out in order from one tap: the member info request
                // through callback first, then the screen move through rootActivity.
                callback.navigateTo(tag, "get_zuttoride_member_info", null);

                rootActivity.navigateTo(tag, "move_loadservice_bikeshop", null);

                // The flag is cleared before returning, so this row never blocks later guarded
                // taps.
                searchBusy = false;
            }
        });
        leftMenuContent.addView(bikeshopScreen);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider17 = new TextView(getActivity());
        LinearLayout.LayoutParams divider17Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider17.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider17.setLayoutParams(divider17Params); //比率を保ったまま横幅は一杯
        divider17.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider17);

        //ドロワーメニュー「その他」
        TextView othermenu = new TextView(getActivity());
        othermenu.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        othermenu.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        othermenu.setText(getResources().getString(R.string.app_search_drawer_info));
        othermenu.setPadding(0, pt_1 * 30, 0, pt_1 * 10);
        othermenu.setTextSize(13);
        othermenu.setTextColor(Color.rgb(34, 34, 34));
        othermenu.setTypeface(null, Typeface.BOLD);

        leftMenuContent.addView(othermenu);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider8 = new TextView(getActivity());
        LinearLayout.LayoutParams divider8Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider8.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider8.setLayoutParams(divider8Params); //比率を保ったまま横幅は一杯
        divider8.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider8);

        //ドロワーメニュー「店舗検索の使い方」
        TextView howUse = new TextView(getActivity());
        LinearLayout.LayoutParams how1Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        how1Params.gravity = Gravity.LEFT; //以下ドロワーのメニューは左詰
        howUse.setLayoutParams(how1Params); //比率を保ったまま横幅は一杯
        howUse.setText(getResources().getString(R.string.app_search_drawer_how_to_use));
        howUse.setPadding(pt_1 * 20, pt_1 * 15, 0, pt_1 * 15);
        howUse.setBackgroundColor(Color.WHITE); //背景は白
        howUse.setTextSize(14);
        howUse.setTextColor(Color.rgb(34, 34, 34));
        howUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchBusy){
                    return;
                }
                searchBusy = true;

                // Here navigation is requested before the drawer closes, which is the reverse of
                // the order used by the search rows.
                rootActivity.navigateTo(tag, "move_guide_omise_search_fragment", null);
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
        leftMenuContent.addView(howUse);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider9 = new TextView(getActivity());
        LinearLayout.LayoutParams divider9Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider9.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider9.setLayoutParams(divider9Params); //比率を保ったまま横幅は一杯
        divider9.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider9);

        //ドロワーメニュー「質問Q＆A」
        TextView question = new TextView(getActivity());
        LinearLayout.LayoutParams question2Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        question2Params.gravity = Gravity.LEFT; //以下ドロワーのメニューは左詰
        question.setLayoutParams(question2Params); //比率を保ったまま横幅は一杯
        question.setText(getResources().getString(R.string.app_search_drawer_question));
        question.setPadding(pt_1 * 20, pt_1 * 15, 0, pt_1 * 15);
        question.setBackgroundColor(Color.WHITE); //背景は白
        question.setTextSize(14);
        question.setTextColor(Color.rgb(34, 34, 34));
        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchBusy){
                    return;
                }
                searchBusy = true;

                drawerLayout.closeDrawer(Gravity.LEFT);
                String qaLink =
                        getResources().getString(R.string.bikeshop_qa_url);

                rootActivity.openWebPage(qaLink);
            }
        });
        leftMenuContent.addView(question);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider10 = new TextView(getActivity());
        LinearLayout.LayoutParams divider10Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider10.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider10.setLayoutParams(divider10Params); //比率を保ったまま横幅は一杯
        divider10.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider10);

        //ドロワーメニュー「問い合わせ」
        TextView appInfo = new TextView(getActivity());
        LinearLayout.LayoutParams appInfo2Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        appInfo2Params.gravity = Gravity.LEFT; //以下ドロワーのメニューは左詰
        appInfo.setLayoutParams(appInfo2Params); //比率を保ったまま横幅は一杯
        appInfo.setText(getResources().getString(R.string.bikeshop_drawer_qa));
        appInfo.setPadding(pt_1 * 20, pt_1 * 15, 0, pt_1 * 15);
        appInfo.setBackgroundColor(Color.WHITE); //背景は白
        appInfo.setTextSize(14);
        appInfo.setTextColor(Color.rgb(34, 34, 34));
        appInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchBusy){
                    return;
                }
                searchBusy = true;

                Bundle bundle = new Bundle();
                // The bundle flag IS_APP_OMISE_SEARCH travels with the move_contact navigation, so
                // the contact screen can tell where it was opened from.
                bundle.putBoolean("IS_APP_OMISE_SEARCH", true);
                rootActivity.navigateTo(tag, "move_contact", bundle);
                drawerLayout.closeDrawer(Gravity.LEFT);
                // The flag is cleared at the end of the handler, so the guard covers only the time
                // this handler is running.
                searchBusy = false;
            }
        });
        leftMenuContent.addView(appInfo);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider11 = new TextView(getActivity());
        LinearLayout.LayoutParams divider11Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider11.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider11.setLayoutParams(divider11Params); //比率を保ったまま横幅は一杯
        divider11.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider11);

        //ドロワーメニュー「プライバシーポリシー」
        TextView appPolicy = new TextView(getActivity());
        LinearLayout.LayoutParams appPolicy2Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        appPolicy2Params.gravity = Gravity.LEFT; //以下ドロワーのメニューは左詰
        appPolicy.setLayoutParams(appPolicy2Params); //比率を保ったまま横幅は一杯
        appPolicy.setText(getResources().getString(R.string.bikeshop_drawer_policy));
        appPolicy.setPadding(pt_1 * 20, pt_1 * 15, 0, pt_1 * 15);
        appPolicy.setBackgroundColor(Color.WHITE); //背景は白
        appPolicy.setTextSize(14);
        appPolicy.setTextColor(Color.rgb(34, 34, 34));
        appPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the flag but never sets it, so repeated taps each reach
                // openFensaNorWeb while the flag is false.
                if(searchBusy){
                    return;
                }

                // The privacy policy URL also comes from a string resource and is opened through
                // the same openWebPage call as the market and Q&A rows.
                drawerLayout.closeDrawer(Gravity.LEFT);
                String policyLink =
                        getResources().getString(R.string.bikeshop_zt_privacy_url);

                rootActivity.openWebPage(policyLink);
            }
        });
        leftMenuContent.addView(appPolicy);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider13 = new TextView(getActivity());
        LinearLayout.LayoutParams divider13Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider13.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider13.setLayoutParams(divider13Params); //比率を保ったまま横幅は一杯
        divider13.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider13);

        //ドロワーメニュー「設定」
        TextView setting = new TextView(getActivity());
        setting.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setting.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setting.setText(getResources().getString(R.string.ofuro_search_drawer_setting));
        setting.setPadding(0, pt_1 * 30, 0, pt_1 * 10);
        setting.setTextSize(13);
        setting.setTextColor(Color.rgb(34, 34, 34));
        setting.setTypeface(null, Typeface.BOLD);

        leftMenuContent.addView(setting);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider14 = new TextView(getActivity());
        LinearLayout.LayoutParams divider14Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider14.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider14.setLayoutParams(divider14Params); //比率を保ったまま横幅は一杯
        divider14.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider14);

        //ドロワーメニュー「アクセスコード送信」
        TextView accessCodeSetting = new TextView(getActivity());
        LinearLayout.LayoutParams accessCodeSettingParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        accessCodeSettingParams.gravity = Gravity.LEFT; //以下ドロワーのメニューは左詰
        accessCodeSetting.setLayoutParams(accessCodeSettingParams); //比率を保ったまま横幅は一杯
        accessCodeSetting.setText(getResources().getString(R.string.ofuro_search_drawer_send_mail_setting));
        accessCodeSetting.setPadding(pt_1 * 20, pt_1 * 15, 0, pt_1 * 15);
        accessCodeSetting.setBackgroundColor(Color.WHITE); //背景は白
        accessCodeSetting.setTextSize(14);
        accessCodeSetting.setTextColor(Color.rgb(34, 34, 34));
        accessCodeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(searchBusy){
                    return;
                }
                searchBusy = true;

                // It navigates, then closes the drawer, then clears the flag, the same sequence as
                // the contact row.
                rootActivity.navigateTo(tag, "send_code_omise_search", null);
                drawerLayout.closeDrawer(Gravity.LEFT);
                searchBusy = false;
            }
        });
        leftMenuContent.addView(accessCodeSetting);

        //ドロワーメニュー「バイクショップ店舗検索（罫線）」＊罫線は上記の罫線と同様のため
        TextView divider15 = new TextView(getActivity());
        LinearLayout.LayoutParams divider15Params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                pt_1 * 1);
        divider15.setBackgroundColor(Color.rgb(228, 228, 228)); //罫線の基本カラーコード
        divider15.setLayoutParams(divider15Params); //比率を保ったまま横幅は一杯
        divider15.setText(""); //罫線は文字なし。背景色だけで。
        leftMenuContent.addView(divider15);



        //一番下に透明な余白を置く
        View blank = new FrameLayout(getActivity());
        // A transparent spacer 80 units tall ends the list, so the last divider is not pressed
        // against the bottom of the scroll area.
        LinearLayout.LayoutParams blankParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (80 * pt_1));
        blank.setLayoutParams(blankParams);
        leftMenuContent.addView(blank);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the activity flag here pairs with setting it in onResume, so isMainDrawerShown
        // is true only while this fragment's view exists and has resumed.
        rootActivity.isMainDrawerShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        NavigationFragment navigationFragment = rootActivity.homeFragment;
        if (navigationFragment != null) {
            // The home fragment's left icon and its click behaviour are both switched to mode 5.
            // When homeFragment is null this step is skipped, but the shown flag is still set.
            navigationFragment.setLeftIconState(5);
            rootActivity.homeFragment.setLeftClickListener(5);
        }
        // The flag is set on every resume, including returns from screens opened from the drawer.
        rootActivity.isMainDrawerShown = true;
    }

    @Override
    public void onStart() {
        // Only delegates to the parent's start step.
        super.onStart();
    }

    @Override
    public void run() {
        // Only delegates to the parent's run, adding nothing of its own.
        super.run();
    }
}
