/*
 * Builds a login screen for a point or members card in code, on top of an inflated scroll layout.
 * onCreate turns the loading dialog on and reads the barcode type. onCreateView inflates the root
 * once and starts a thread on this fragment's run, which waits 400 ms, posts buildLayout to the
 * main thread and then turns the dialog off. buildLayout adds the card with its mail and password
 * fields, a login button, links, the membership barcode and the card-type buttons. onResume resets
 * the header, the footer and both fields.
 */
package app.point;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.fragment.NavigationFragment;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Runnable is implemented for the delayed layout build in run(). The ImageCallback method is left
 * empty.
 */
public class CartPlusLoginFragment extends AbstractCommonFragment implements Runnable, PalletImageLoader.ImageCallback {

    //基底画面
    RootActivityImpl activity;

    //リソース
    Resources res;

    //ルートビュー
    RelativeLayout rootView;

    public boolean busy = false;

    //空の文字列のフィールド
    String emptyText = "";
    /**
     * The point_frame container inside the scroll view. buildLayout appends every section to it,
     * so the order of the addView calls is the order of the sections on screen.
     */
    LinearLayout contentLayout;
    /**
     * A FrameLayout draws later children over earlier ones, so the fields and the login button
     * added after cardImage lie over the card picture.
     */
    FrameLayout cardContainer;
    ImageView cardImage;
    /**
     * Read when login is tapped and emptied on every resume, together with passwordField.
     */
    EditText mailField;
    EditText passwordField;
    ImageView loginButton;
    ImageView newUserButton;
    TextView forgotLink;
    ImageView useButton;
    ImageView changeButton;
    /**
     * Reassigned on every barcode tap, so it holds only the popup shown most recently.
     */
    CartPlusPopupFragment cartPlusDialog;
    /**
     * A code read once in onCreate. In buildLayout it chooses the barcode format while the drawer
     * is closed.
     */
    String cartPlusType;

    /**
     * Runs on the main thread, posted from run(), and only while rootView exists. Positions and
     * field sizes are fractions of activity.getScale(). Image sizes follow getZoomScale, and text
     * sizes are 13 or 12 multiplied by it.
     */
    private void buildLayout() {
        activity.getDensity();
        activity.getZoomScale();

        //スクロールビューを取得
        final ScrollView scrollView = rootView.findViewById(R.id.scrollView1);
        // A ScrollView takes a single direct child, so the sections are added to point_frame
        // inside it rather than to the scroll view itself.
        contentLayout = scrollView.findViewById(R.id.point_frame);

        //カード部分の作成
        cardContainer = new FrameLayout(getActivity());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the raw pixel size, so only getZoomScale controls the final size.
        options.inScaled = false;
        Bitmap work = null;
        // Only card types "3" and "2" load an image. For any other type, work stays null and the
        // next getWidth call throws.
        if (RootActivityImpl.appInfo.getCardType().equals("3")) {
            // The path is the app's image directory, then "point/", then a file name that the card
            // type chooses. The same pattern is used for every image below.
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" +"point_login_card_j.png",options);
        } else if (RootActivityImpl.appInfo.getCardType().equals("2")) {
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/members_card_login_card.png",options);
        }
        // Scaling is skipped at zoom 1.0. This pattern assumes BitmapLoader returned a bitmap,
        // because work is dereferenced for its size.
        if (activity.getZoomScale() != 1.0f) {
            // Example: a 600×380 bitmap at zoom 1.5 is scaled to 900×570. The float products are
            // passed to scaleBitmap without rounding.
            work = CommonMethod.scaleBitmap(work, (work.getWidth() * activity.getZoomScale()), (work.getHeight() * activity.getZoomScale()));
        }
        cardImage = new ImageView(getActivity());
        cardImage.setImageBitmap(work);
        // The frame is sized to the scaled bitmap. The text fields below are positioned as
        // fractions of getScale over this image.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(work.getWidth(), work.getHeight());
        cardImage.setLayoutParams(layoutParams);
        // gravity is set after setLayoutParams on the same object. The view keeps that params
        // instance and reads it at layout time, so the setting still takes effect.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        cardContainer.addView(cardImage);

        //カード部分にメールアドレス入力エリア
        mailField = new EditText(getActivity());
        // bringToFront runs before the view has a parent, so the field's stacking comes from
        // addView order, after cardImage.
        mailField.bringToFront(); // 一番上に持ってくる
        mailField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The size is cut to a whole number before it is set; for example 13 × 1.5 = 19.5 gives
        // 19.
        mailField.setTextSize(((int) (13 * activity.getZoomScale())));
        mailField.setMaxLines(1);
        mailField.setHint("メールアドレス");
        mailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mailField.setTextColor(Color.parseColor("#000000"));
        InputFilter[] filterArray = new InputFilter[1];
        // Mail input is capped at 50 characters, and the password is capped at 20 below.
        filterArray[0] = new InputFilter.LengthFilter(50);
        mailField.setFilters(filterArray);
        mailField.setBackground(null);
        /* 位置設定*/
        layoutParams = new FrameLayout.LayoutParams((int) ((int) activity.getScale() * 0.628), (int) (0.15 * activity.getScale()));
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The mail field sits at 0.1875 of scale from the top and the password field at about
        // 0.348, both at 0.28 from the left. This places them over the card image's input areas.
        layoutParams.topMargin = (int) (0.1875 * activity.getScale());
        layoutParams.leftMargin = (int) (0.28 * activity.getScale());
        mailField.setLayoutParams(layoutParams);

        cardContainer.addView(mailField);

        //カード部分にパスワード入力エリア
        passwordField = new EditText(getActivity());
        passwordField.bringToFront(); // 一番上に持ってくる
        passwordField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        passwordField.setHint("パスワード");
        passwordField.setMaxLines(1);
        passwordField.setTextSize(((int) (13 * activity.getZoomScale())));
        passwordField.setTextColor(Color.parseColor("#000000"));
        passwordField.setBackground(null);
        // TYPE_CLASS_TEXT must be combined with the password variation, because a variation alone
        // does not set the input class.
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(20);
        passwordField.setFilters(filterArray);
        /*位置設定*/
        layoutParams = new FrameLayout.LayoutParams((int) ((int) activity.getScale() * 0.628), (int) (0.15 * activity.getScale()));
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // At scale 720 this is 250, which is 115 below the mail field's top. The two 108-high
        // fields therefore do not overlap.
        layoutParams.topMargin = (int) (0.34791666 * activity.getScale());
        layoutParams.leftMargin = (int) (0.28 * activity.getScale());
        passwordField.setLayoutParams(layoutParams);

        cardContainer.addView(passwordField);

        // The same options object and the same card-type choice serve the login button. work is
        // overwritten, so after this the card bitmap is held only by cardImage.
        if (RootActivityImpl.appInfo.getCardType().equals("3")) {
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" +"point_login_btn_j.png",options);
        } else if (RootActivityImpl.appInfo.getCardType().equals("2")) {
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/members_card_login_btn.png",options);
        }
        if (activity.getZoomScale() != 1.0f) {
            work = CommonMethod.scaleBitmap(work, (work.getWidth() * activity.getZoomScale()), (work.getHeight() * activity.getZoomScale()));
        }
        loginButton = new ImageView(getActivity());
        loginButton.setImageBitmap(work);
        layoutParams = new FrameLayout.LayoutParams(work.getWidth(), work.getHeight());
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // At scale 720 the margin is 381, just below the bottom of the password field at 250 + 108
        // = 358.
        layoutParams.topMargin = (int) (0.53 * activity.getScale());
        loginButton.setLayoutParams(layoutParams);
        cardContainer.addView(loginButton);
        // The card container is added only after all of its children are in place. It is the first
        // section that this method adds to contentLayout.
        contentLayout.addView(cardContainer);

        //ログインボタンを押されたらタップイベント
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle keyBundle = new Bundle();
                // String.valueOf turns each field's Editable into plain text before the checks
                // below.
                String mailAddress = String.valueOf(mailField.getText());
                String password = String.valueOf(passwordField.getText());

                // The checks run in order: both empty, mail empty, password empty, then mail
                // format. Only the first failing check shows a dialog.
                if (mailAddress.equals("") && password.equals("")) {
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.card_plus_mail_name_null);
                    String button = getString(R.string.dialog_button_close);
                    activity.showAlertDialog(title, message, button);
                    return;
                }
                if (mailAddress.equals("")){
                    //メールアドレス入力エリアが空の場合
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.card_plus_mail_null);
                    String button = getString(R.string.dialog_button_close);
                    activity.showAlertDialog(title, message, button);
                    return;
                }
                if (password.equals("")) {
                    //パスワード入力エリアが空の場合
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.card_plus_name_null);
                    String button = getString(R.string.dialog_button_close);
                    activity.showAlertDialog(title,message,button);
                    return;
                }
                // isValidEmail is reached only when both fields hold text.
                if (!activity.isValidEmail(mailAddress)) {
                    //メールアドレスの形式が正しく無い場合
                    String title = getString(R.string.dialog_error_title);
                    String message = getString(R.string.card_plus_chek_format_mail);
                    String button = getString(R.string.dialog_button_close);
                    activity.showAlertDialog(title, message, button);
                    return;
                }
                // The minimum length of 6 applies only to card type "2". Card type "3" accepts any
                // non-empty password.
                if (RootActivityImpl.appInfo.getCardType().equals("2")) {
                    if (password.length() < 6) {
                        String title = getString(R.string.dialog_error_title);
                        String button = getString(R.string.dialog_button_close);
                        activity.showAlertDialog(title, "パスワードは６文字以上で入力してください。", button);
                        return;
                    }
                }
                keyBundle.putString("mail_address", mailAddress);
                keyBundle.putString("name_kana", password);
                // Nothing in this class turns this dialog off after a login tap.
                activity.setLoadingDialog(true);
                // The password is sent under the key "name_kana". The receiving step reads these
                // exact keys.
                activity.runRequestStep("GET_CART_PLUS_REQUEST_START", null, keyBundle);

            }
            });
        // This button is added for every card type when pointFeatureEnabled is set. Its container
        // gets a white background, which gives a white band behind the button.
        if (RootActivityImpl.appConfig2.pointFeatureEnabled) {
            FrameLayout cartContainer = new FrameLayout(getActivity());
            cartContainer.setBackgroundColor(Color.rgb(255, 255, 255));
            // A new options object, again with inScaled false, so the raw bitmap size is kept. The
            // card-type "3" images below reuse it when this block runs.
            options = new BitmapFactory.Options();
            options.inScaled = false;
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" +"point_btn_jh_new_user.png", options);
            if (activity.getZoomScale() != 1.0f) {
                work = CommonMethod.scaleBitmap(work, (work.getWidth() * activity.getZoomScale()), (work.getHeight() * activity.getZoomScale()));
            }
            newUserButton = new ImageView(getActivity());
            newUserButton.setImageBitmap(work);
            FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(work.getWidth(), work.getHeight());
            iLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // 0.02 × scale; for example 14 at scale 720.
            iLayoutParams.topMargin = (int) (0.02 * activity.getScale());
            newUserButton.setLayoutParams(iLayoutParams);
            cartContainer.addView(newUserButton);
            contentLayout.addView(cartContainer);
            newUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle locBundle = new Bundle();
                    // Every web link on this screen passes MOVE_URL and ACCESS "1" with the
                    // "move_web" route. tag is the value set in onCreate.
                    locBundle.putString("MOVE_URL", RootActivityImpl.appConfig2.newUserUrl);
                    locBundle.putString("ACCESS", "1");
                    callback.navigateTo(tag, "move_web", locBundle);
                }
            });
        }

        // Holds only the forgot-password link, centered on a white background across the full
        // width.
        FrameLayout playStoreContainer = new FrameLayout(getActivity());
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        playStoreContainer.setBackgroundColor(Color.rgb(255, 255, 255));
        playStoreContainer.setLayoutParams(layoutParams);

        forgotLink = new TextView(getActivity());
        // For a card type other than "3" or "2", no text is set and the link shows nothing.
        if (RootActivityImpl.appInfo.getCardType().equals("3")) {
            forgotLink.setText(Html.fromHtml("<u>ログインID・パスワードをお忘れの場合</u>"));
        }else if(RootActivityImpl.appInfo.getCardType().equals("2")){
            forgotLink.setText(Html.fromHtml("<u>パスワードを忘れた方はこちら</u>"));
        }
        forgotLink.setTextSize(((int) (12 * activity.getZoomScale())));
        forgotLink.setTextColor(Color.rgb(61, 61, 61));
        // The top padding of 0.04 × scale (28 at scale 720) separates the link from the section
        // above it.
        forgotLink.setPadding(0, (int) (0.04 * activity.getScale()), 0, 0); //上のみにパディング
        FrameLayout.LayoutParams linkParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        linkParams.gravity = Gravity.CENTER_HORIZONTAL;
        forgotLink.setLayoutParams(linkParams);
        playStoreContainer.addView(forgotLink);
        forgotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card type is checked again at tap time to pick the URL. For any other type
                // the tap does nothing.
                if (RootActivityImpl.appInfo.getCardType().equals("3")) {
                    Bundle locBundle = new Bundle();
                    locBundle.putString("MOVE_URL", RootActivityImpl.appConfig2.pointLoginUrl);
                    locBundle.putString("ACCESS", "1");
                    callback.navigateTo(tag, "move_web", locBundle);
                }else if(RootActivityImpl.appInfo.getCardType().equals("2")){
                    Bundle locBundle = new Bundle();
                    locBundle.putString("MOVE_URL", RootActivityImpl.appConfig2.membersCardUrl());
                    locBundle.putString("ACCESS", "1");
                    callback.navigateTo(tag, "move_web", locBundle);
                }
            }
        });
        contentLayout.addView(playStoreContainer);

        FrameLayout spaceLayout = new FrameLayout(getActivity());
        // A white spacer 0.03 × scale high (21 at scale 720) comes before the first divider.
        LinearLayout.LayoutParams spaceLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (0.03 * activity.getScale()));
        spaceLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        spaceLayout.setLayoutParams(spaceLayoutParams);

        //スペースレイアウトが間隔のためリスナー不要
        contentLayout.addView(spaceLayout);

        // 区切り線１
        FrameLayout hrLayout = new FrameLayout(getActivity());
        // The height of 1 is in pixels, so the divider is one pixel thick at any density.
        LinearLayout.LayoutParams hrLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        hrLayout.setBackgroundColor(Color.parseColor("#c8c7cc"));
        hrLayout.setLayoutParams(hrLayoutParams);

        contentLayout.addView(hrLayout);



        //バーコード領域
        FrameLayout barcodeContainer = new FrameLayout(getActivity());
        // The container is scale wide and 0.25 × scale high, while the barcode inside is 0.15 ×
        // scale high and centered. At scale 720 this leaves a white band of 36 above and below the
        // 108-high code.
        barcodeContainer.setLayoutParams(new FrameLayout.LayoutParams((int) (activity.getScale()), (int) (0.25 * activity.getScale())));
        // The white background keeps the barcode's quiet zone, so scanners read it reliably.
        barcodeContainer.setBackgroundColor(Color.WHITE);


        //バーコードイメージ
        ImageView image = new ImageView(getActivity());
        try {
            // Spaces are removed from the prefix before it is joined to the member number, because
            // spaces would break the numeric formats.
            String barcodeData = RootActivityImpl.appInfo.getPointNumber().replaceAll(" ", "") + RootActivityImpl.memberInfo.getMembershipNumber();
            BarcodeFormat formatA;
            // While the drawer is open, EAN_13 is forced regardless of cartPlusType. If the data
            // does not fit EAN_13, the CODE_128 fallback below applies.
            if (activity.isDrawerOpen) {
                formatA = BarcodeFormat.EAN_13;
            } else {
                // cartPlusType is read in onCreate. A null value would make this switch throw
                // NullPointerException, which the WriterException catch does not cover.
                switch (cartPlusType) {
                    case "0":
                        formatA = BarcodeFormat.CODE_128;
                        break;
                    case "1":
                        formatA = BarcodeFormat.EAN_13;
                        break;
                    case "2":
                        // CODABAR needs start and stop characters from A–D, so they are added
                        // before encoding when they are missing.
                        barcodeData = fixCodabarText(barcodeData);
                        formatA = BarcodeFormat.CODABAR;
                        break;
                    case "3":
                        formatA = BarcodeFormat.CODE_39;
                        break;
                    default:
                        formatA = BarcodeFormat.CODE_128;
                        break;
                }
            }
            // The 1450x250 size is only the requested matrix size. The ImageView below is then
            // sized to getScale() by 0.15*getScale(), so the bitmap is scaled to fit.
            Bitmap bitmap = this.createBarcodeBitmap(barcodeData, formatA, 1450, 250);
            // A null result means the content was null or invalid for the selected format. The
            // second attempt uses CODE_128, which accepts the widest range of characters. A
            // WriterException from either attempt leaves the image empty.
            if (bitmap == null) {
                bitmap = this.createBarcodeBitmap(barcodeData, BarcodeFormat.CODE_128, 1450, 250); /*処理をCode-128に変更*/
            }
            // When both attempts return null, setImageBitmap(null) leaves the image empty, and the
            // white container still shows.
            image.setImageBitmap(bitmap);
        } catch (WriterException ignored) {
        }

        //バーコードイメージのレイアウト設定
        layoutParams = new FrameLayout.LayoutParams((int) (activity.getScale()), (int) (0.15 * activity.getScale()));
        layoutParams.gravity = Gravity.CENTER;
        image.setLayoutParams(layoutParams);

        //レイアウトに追加
        barcodeContainer.addView(image);

        //リスナー処理 タップイベント
        barcodeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The first newInstance result is discarded, so only the second instance is shown.
                CartPlusPopupFragment.newInstance();
                cartPlusDialog = CartPlusPopupFragment.newInstance();
                Bundle extras = new Bundle();
                // The TYPE argument "CART_PLUS_SYSTEM" tells the popup what to show.
                extras.putString("TYPE", "CART_PLUS_SYSTEM");
                cartPlusDialog.setArguments(extras);
                // DialogFragment.show with a transaction adds the dialog under the tag "Tag" and
                // commits the transaction itself.
                cartPlusDialog.show(transaction, "Tag");
            }
        });
        //レイアウトを追加
        contentLayout.addView(barcodeContainer);

        //区切り線

        FrameLayout hrLayout2 = new FrameLayout(getActivity());
        // This divider is exactly scale wide, while the first divider matches its parent's width.
        FrameLayout.LayoutParams hrLayoutParams2 = new FrameLayout.LayoutParams((int) (activity.getScale()), 1);
        hrLayout2.setBackgroundColor(Color.parseColor("#c8c7cc"));
        hrLayout2.setLayoutParams(hrLayoutParams2);
        contentLayout.addView(hrLayout2);

        // Card type "3" adds a use and about row, a change button, and, when pointFeatureEnabled
        // is set, a stamp and coupon row. Type "2" adds only a signup button. Other types add
        // nothing after the second divider.
        if (RootActivityImpl.appInfo.getCardType().equals("3")) {
            FrameLayout aboutContainer = new FrameLayout(getActivity());
            // options is the object from the new-user block when pointFeatureEnabled is set, and
            // the card's object otherwise. Both have inScaled false.
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_use.png",options);
            if (activity.getZoomScale() != 1.0f) {
                work = CommonMethod.scaleBitmap(work, (work.getWidth() * activity.getZoomScale()), (work.getHeight() * activity.getZoomScale()));
            }
            useButton = new ImageView(getActivity());
            useButton.setImageBitmap(work);
            FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(work.getWidth(), work.getHeight());
            // With LEFT gravity here and RIGHT gravity on the about button, the two sit side by
            // side in one container, each inset 0.045 × scale (32 at scale 720).
            iLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            iLayoutParams.topMargin = (int) (0.045 * activity.getScale());
            iLayoutParams.leftMargin = (int) (0.045 * activity.getScale());
            // A FrameLayout that wraps its content counts child margins in its own height, so this
            // bottom margin adds space below the row.
            iLayoutParams.bottomMargin = (int) (0.04 * activity.getScale());
            useButton.setLayoutParams(iLayoutParams);
            aboutContainer.addView(useButton);
            contentLayout.addView(aboutContainer);
            useButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle locBundle = new Bundle();
                    locBundle.putString("MOVE_URL", RootActivityImpl.appConfig2.pointUseUrl);
                    locBundle.putString("ACCESS", "1");
                    callback.navigateTo(tag, "move_web", locBundle);
                }
            });

            // The bitmap is scaled for display, but the layout size below comes from a second
            // unscaled load. The view therefore keeps the original pixel size.
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/"+ "point_btn_about_j.png", options);
            if (activity.getZoomScale() != 1.0f) {
                work = CommonMethod.scaleBitmap(work, (work.getWidth() * activity.getZoomScale()), (work.getHeight() * activity.getZoomScale()));
            }
            // useButton is reassigned here and again below, so the field ends up on the last
            // button created. The earlier buttons stay reachable only through their containers.
            useButton = new ImageView(getActivity());
            useButton.setImageBitmap(work);

            // This reload yields the unscaled dimensions used for iLayoutParams.
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/"  + "point_btn_about_j.png", options);
            iLayoutParams = new FrameLayout.LayoutParams(work.getWidth(), work.getHeight());
            iLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            iLayoutParams.topMargin = (int) (0.045 * activity.getScale());
            iLayoutParams.rightMargin = (int) (0.045 * activity.getScale());
            iLayoutParams.bottomMargin = (int) (0.04 * activity.getScale());
            useButton.setLayoutParams(iLayoutParams);
            // aboutContainer already holds the use button on the left; the about button joins it
            // on the right.
            aboutContainer.addView(useButton);
            useButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle locBundle = new Bundle();
                    locBundle.putString("MOVE_URL", RootActivityImpl.appConfig2.pointAboutUrl);
                    locBundle.putString("ACCESS", "1");
                    callback.navigateTo(tag, "move_web", locBundle);
                }
            });

            FrameLayout changeContainer = new FrameLayout(getActivity());
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_before-change.png",options);
            if (activity.getZoomScale() != 1.0f) {
                work = CommonMethod.scaleBitmap(work, (work.getWidth() * activity.getZoomScale()), (work.getHeight() * activity.getZoomScale()));
            }
            changeButton = new ImageView(getActivity());
            changeButton.setImageBitmap(work);
            // The change button has no margins, so it sits centered directly under the use and
            // about row.
            iLayoutParams = new FrameLayout.LayoutParams(work.getWidth(), work.getHeight());
            iLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            changeButton.setLayoutParams(iLayoutParams);
            changeContainer.addView(changeButton);
            contentLayout.addView(changeContainer);
            changeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //設定 -> ポイント引き継ぎ
                    activity.navigateTo(tag, "move_settingtrans", null);
                }
            });

            // The stamp and coupon row appears only for card type "3" with pointFeatureEnabled.
            // Type "2" shows the signup button instead.
            if (RootActivityImpl.appConfig2.pointFeatureEnabled) {
                // The stamp and coupon buttons share stambentoContainer, on the left and right
                // like the row above. Their bottom margin of 0.2 × scale (144 at scale 720) adds
                // space after the last section of this card type.
                FrameLayout stambentoContainer = new FrameLayout(getActivity());
                work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" + "point_btn_stamp.png",options);
                if (activity.getZoomScale() != 1.0f) {
                    work = CommonMethod.scaleBitmap(work, (work.getWidth() * activity.getZoomScale()), (work.getHeight() * activity.getZoomScale()));
                }
                useButton = new ImageView(getActivity());
                useButton.setImageBitmap(work);
                FrameLayout.LayoutParams iLayoutParams2 = new FrameLayout.LayoutParams(work.getWidth(), work.getHeight());
                iLayoutParams2.gravity = Gravity.TOP | Gravity.LEFT;
                iLayoutParams2.topMargin = (int) (0.04 * activity.getScale());
                iLayoutParams2.leftMargin = (int) (0.045 * activity.getScale());
                iLayoutParams2.bottomMargin = (int) (0.2 * activity.getScale());
                useButton.setLayoutParams(iLayoutParams2);
                stambentoContainer.addView(useButton);
                contentLayout.addView(stambentoContainer);
                useButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.navigateTo(tag, "move_stamp_cart_plus", null);
                    }
                });

                // The coupon image is loaded with the same options and scaled the same way as the
                // stamp image.
                work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/"  + "point_btn_coupon.png", options);
                if (activity.getZoomScale() != 1.0f) {
                    work = CommonMethod.scaleBitmap(work, (work.getWidth() * activity.getZoomScale()), (work.getHeight() * activity.getZoomScale()));
                }
                useButton = new ImageView(getActivity());
                useButton.setImageBitmap(work);

                iLayoutParams2 = new FrameLayout.LayoutParams(work.getWidth(), work.getHeight());
                iLayoutParams2.gravity = Gravity.TOP | Gravity.RIGHT;
                iLayoutParams2.topMargin = (int) (0.04 * activity.getScale());
                iLayoutParams2.rightMargin = (int) (0.045 * activity.getScale());
                iLayoutParams2.bottomMargin = (int) (0.2 * activity.getScale());
                useButton.setLayoutParams(iLayoutParams2);
                stambentoContainer.addView(useButton);
                useButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.navigateTo(tag, "move_coupon_cart_plus", null);
                    }
                });
            }

        } else if (RootActivityImpl.appInfo.getCardType().equals("2")) {
            // For type "2" this centered signup button, 0.04 × scale below the second divider, is
            // the last section added.
            FrameLayout signupContainer = new FrameLayout(getActivity());
            work = BitmapLoader.loadBitmap(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "point/" +"members_card_signup_btn.png",options);
            if (activity.getZoomScale() != 1.0f) {
                work = CommonMethod.scaleBitmap(work, (work.getWidth() * activity.getZoomScale()), (work.getHeight() * activity.getZoomScale()));
            }
            ImageView signupButton = new ImageView(getActivity());
            signupButton.setImageBitmap(work);
            FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(work.getWidth(), work.getHeight());
            iLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            iLayoutParams.topMargin = (int) (0.04 * activity.getScale());
            signupButton.setLayoutParams(iLayoutParams);
            signupContainer.addView(signupButton);
            contentLayout.addView(signupContainer);
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle locBundle = new Bundle();
                    // The URL is read from appConfig2 at tap time, not when the layout is built.
                    locBundle.putString("MOVE_URL", RootActivityImpl.appConfig2.signupUrl());
                    locBundle.putString("ACCESS", "1");
                    callback.navigateTo(tag, "move_web", locBundle);
                }
            });
        }
    }

    /**
     * 指定バーコードタイプで文字列から Bitmap を生成する。
     */
    private Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {

        // A null result covers both null contents and the IllegalArgumentException case below. A
        // WriterException is not caught here and passes up to buildLayout.
        if (contents == null) {
            return null;
        }

        // Hints are created only when a non-Latin-1 character is present. For plain digit member
        // numbers, encode is called with null hints.
        Map<EncodeHintType,Object> hints = null;
        // needsUtf8 returns "UTF-8" or null, and only the "UTF-8" result adds a CHARACTER_SET
        // hint.
        String encoding = needsUtf8(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            //バーコードを作る本体部分
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException e) {
            // Unsupported format
            return null;
        }
        //バーコードを作った後の整形処理
        int imgWidth = result.getWidth();
        int imgHeight = result.getHeight();
        // One int per pixel. For example, a 1450x250 matrix gives 362500 entries.
        int[] imgPixels = new int[imgWidth * imgHeight];
        for (int y=0; y < imgHeight; y++) {
            int offset = y * imgWidth;
            for (int x=0; x < imgWidth; x++) {
                // Each set module becomes opaque black and each unset module opaque white. The
                // pixel array is filled row-major, with index y*width+x.
                imgPixels[offset + x] = result.get(x,y) ? 0xff000000 : 0xffffffff;
            }
        }
        // ARGB_8888 keeps each int color as given. setPixels copies the array row by row with a
        // stride of imgWidth.
        Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(imgPixels, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        return bitmap;
    }

    /**
     * バーコード文字列に UTF-8 のみでエンコードする必要のある文字が含まれているかチェック
     */
    private static String needsUtf8(CharSequence s) {
        // Every char is checked in turn, and the first one above 0xFF ends the scan.
        for (int i=0; i < s.length(); i++) {
            // A single char above 0xFF cannot be expressed in ISO-8859-1, so UTF-8 is requested.
            // Otherwise the hints stay null and ZXing uses its default charset.
            if (s.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    // CODABAR 用に先頭と末尾へ A〜D のスタート／ストップ文字を補う
    private String fixCodabarText(String barcodeData) {
        // Appends a trailing "A" only when the last character is not one of A–D, then prepends a
        // leading "A" only when the first is not. For example, "12345" becomes "A12345A", and
        // "B12345" becomes "B12345A". An empty input throws here, because substring(length-1) gets
        // -1.
        String fixedCodabarText = barcodeData.substring(barcodeData.length()-1);
        String begin = "A";
        String end = "A";
        // The anchors make the pattern accept one uppercase letter A–D only, so a lowercase a–d
        // counts as missing.
        String regex = "^[A-D]$";

        if (!fixedCodabarText.matches(regex)) {
            barcodeData = barcodeData+end;
        }
        // The first character is checked after the end has been fixed. So "5" becomes "5A" and
        // then "A5A", and a lone "B" passes both checks and stays "B".
        fixedCodabarText = barcodeData.substring(0,1);
        if (!fixedCodabarText.matches(regex)) {
            barcodeData = begin+barcodeData;
        }
        return barcodeData;
    }

    /**
     * 画像読み込みのコールバック。この画面では何もしない。
     */
    @Override
    public void onImageLoaded(Bitmap bitmap, String filePath) {
    }

    /**
     * onCreate は Views を生成しない フラグメントの実行処理を含める
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every navigateTo call in this class passes this tag as the source screen.
        tag = "PointFragment";
        // The cast requires the hosting activity to be a RootActivityImpl; with any other activity
        // it throws ClassCastException.
        activity = (RootActivityImpl) getActivity();
        res = getActivity().getResources();
        // The loading dialog stays visible until the delayed buildLayout in run() completes.
        activity.setLoadingDialog(true);
        // Read once per onCreate, so the barcode format stays fixed until the fragment is created
        // again.
        cartPlusType = RootActivityImpl.appConfig2.loadCartPlusType();
    }

    /**
     * onCreateView でレイアウトにクローンされたビューを作成する(XMLのインフレートだけこのメソッドで実施)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view already exists, such as after a back-stack return, it is detached from its
        // old parent and reused. Adding a view that still has a parent throws
        // IllegalStateException.
        if (rootView != null) {
            ViewGroup currentViewGroup = (ViewGroup) rootView.getParent();
            if (currentViewGroup != null) {
                currentViewGroup.removeView(rootView);
            }
            return rootView;
        }

        // The view is inflated and the layout thread started whenever no view is cached,
        // including after a state restore.
        if (rootView == null) {
            // フラグメント用のレイアウトをインフレート
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_login_cart_plus, null);
            rootView.setBackgroundColor(Color.parseColor("#f2f0eb"));
            // run() waits 400 ms and then posts buildLayout to the main thread, so the view tree
            // is only filled after the screen is shown.
            new Thread(this).start();
        }

        // レイアウトビューを返す
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Views are cleared and the reference is dropped so the cached view is not reused after
        // the fragment is destroyed.
        if (rootView != null) {
            // removeAllViews also drops the sections that buildLayout added. A later onCreateView
            // therefore inflates a new root and builds it again.
            rootView.removeAllViews();
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Runs only while activity is set, which onCreate does before any resume.
            activity.clearPendingFlag();

            // The value is set on every resume of this screen.
            activity.callCount = 2;

            if (activity.homeFragment != null) {
                //ヘッダー部分のボタンを戻す
                if (leftNavigation >= 0) {
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                } else {
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                } else {
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }
            if (activity.contentFragment != null) {
                //フッターメニュー
                activity.addNavigationFooter("", null);
                activity.setContentFragmentVisible(true);
            }
            // This uses a non-short-circuit &. Both operands are simple null checks, so the result
            // is the same as &&. Both fields are cleared each time the screen resumes.
            if ((passwordField != null) & (mailField != null)) {
                passwordField.setText("");
                mailField.setText("");
            }

        }
    }

    @Override
    public void run() {
        try {
            // The delay happens off the main thread. All view work is posted back to the main
            // looper, because views may only be touched on that thread.
            Thread.sleep(400);
            // The Handler is bound to the main looper, so the Runnable runs on the UI thread after
            // any work already queued there.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // 次のステップの実行
                            if (rootView != null) {
                                buildLayout();
                            }
                            // This dismisses the loading dialog that onCreate turned on. It is
                            // hidden only after the layout has been built.
                            activity.setLoadingDialog(false);
                            // The null check comes after activity has already been used on the
                            // line above, so it only guards the navigation update.
                            if (activity != null) {
                                // The navigation is shown only when the home fragment exists.
                                if (activity.homeFragment != null) {
                                    activity.setNavigationVisible(true);
                                }
                            }
                        }
                    }
            );
        } catch (Exception e) {
        }
    }
}
