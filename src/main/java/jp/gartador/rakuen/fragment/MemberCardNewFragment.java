/*
 * Builds a member-card registration screen in code and submits the member number it collects.
 * onCreate reads the host activity and the app config, and onCreateView inflates the base layout
 * and then calls buildScanView. buildScanView stacks several rows into one vertical frame: a
 * header card, an optional camera-scan row, shop rows, the number field and the register button.
 * The number typed into the field is kept in activity.memberNumber, and outside membership mode it
 * is also kept in RootActivityImpl.memberInfo. On submit, validateNumber checks the number by
 * trying to encode it with ZXing in the configured barcode format, and the fragment then navigates
 * with "insert_membership_number" or "update_card_number".
 */
package jp.gartador.rakuen.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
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

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import listener.ViewClickListener;
import app.settings.MemberInfo;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Screen fragment built mostly in code rather than from XML. tag and callback are not declared
 * here and are used as inherited members; callback.navigateTo and activity.navigateTo both drive
 * the screen changes.
 */
public class MemberCardNewFragment extends AbstractCommonFragment {

    /**
     * Host activity, set in onCreate. It holds the state shared with other screens: memberNumber,
     * shopNameText, membershipMode, cameraScanEnabled and shopNameInputEnabled.
     */
    RootActivityImpl activity;

    RelativeLayout rootView;
    Resources resources;
    EditText barcodeInput;//会員証画像のコード入力欄
    /**
     * Taken from the scaled size of the settings cell background in buildScanView. Every row and
     * the number field use this size, so all rows match it.
     */
    int barcodeWidth, barcodeHeight;
    /**
     * Stays null when isRegisterButtonEnabled is false, because buildScanView then never creates
     * it.
     */
    public ImageView registerButton;//登録ボタン

    EditText shopNameInput;//店舗名の入力欄
    TextView shopNameLabel;//店舗名の表示欄
    FrameLayout shopSelectFrame;//店舗選択表示フレーム
    /**
     * buildScanView sets this to -1 in membership mode when no saved shop selection has an
     * "id,name" form. Both submit paths treat -1 as "no shop chosen" when shopRegisterMode is on.
     */
    int shopId;//店舗ID
    String shopName = "";//店舗名
    /**
     * Reset to true whenever a saved shop is parsed, and cleared only when a membership with the
     * same shop id is found.
     */
    boolean shopNotFound = true;//店舗表示がない
    /**
     * Shop name taken from the first membership whose shop id matches the saved selection.
     * Otherwise it stays empty.
     */
    String matchedShopName = "";//照合した後の店舗名

    /**
     * validateNumber reads this value: "1" means EAN-13 or Code 128, "2" Codabar, "3" Code 39 and
     * "0" any text. Any other value makes every number invalid.
     */
    String scanType;//バーコードの種類
	/**
	 * Reused as the text source for several rows. Each row reads it right after assigning it, so
	 * the order of assignment inside buildScanView matters.
	 */
	String hint;//バーコード入力欄のヒント
    /**
     * Blocks a second membership submission. It is set to true just before
     * insert_membership_number is sent, and set back to false on the missing-input and
     * missing-shop error paths.
     */
    public boolean submitting = false;//申請中

    /**
     * Number supplied before the view is built. When non-empty it overrides both the field text
     * and activity.memberNumber. When the register button is disabled, it triggers an automatic
     * submit.
     */
    public String presetNumber = "";//予め番号を入れる場合

    /**
     * Copied from isMultiShopOn in onCreate. Later checks combine it with a fresh isMultiShopOn
     * call, so both must be true for the shop register row to appear.
     */
    boolean shopRegisterMode = false;//店舗登録のモード

    // -----------------------------------------------------------------------------------------------------------------
    // for Activity Life Cycle
    // -----------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fields are set here, before onCreateView, because buildScanView reads activity,
		// resources, scanType and shopRegisterMode.
		super.onCreate(savedInstanceState);
        // Sent as the source name with every navigateTo call from this screen.
        tag = "MemberCardNewFragment";
        // Fields are filled on every creation, including a restore.
        activity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        //Set Barcode type
        scanType = RootActivityImpl.appConfig2.getBarcodeType();
        shopRegisterMode = RootActivityImpl.appConfig2.isMultiShopOn();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// The layout is inflated without a parent, so layout attributes on the XML root are not
		// applied. rootView must be set before buildScanView runs, because buildScanView looks up
		// its scroll view through it.
		rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_scan, null);
		rootView.setBackgroundColor(Color.rgb(243, 240, 235));
        buildScanView();
		
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		
		// Empties the arguments bundle in place, so any later read of getArguments on this
		// instance finds no keys.
		if(getArguments() != null){
			getArguments().clear();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		
		// Detaches every child view and drops the root, so the built rows and their bitmaps are no
		// longer referenced from this fragment.
		if(rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Every resume resets the host's pending flag and call counter, and marks a fragment
            // as resumed.
            activity.clearPendingFlag(); // 保留中フラグをクリア

            activity.fragmentResumed = true;
            activity.callCount = 1;
            if( activity.homeFragment != null ){
                if (activity.homeFragment != null) {
                    // Sets the header to left icon state 0 and right icon state 2, with matching
                    // click listeners.
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }
            if (activity.contentFragment != null) {
                // Selects all items in the content fragment and then hides it while this screen is
                // shown.
                activity.contentFragment.selectAllItems();
                activity.setContentFragmentVisible(false);
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Private Method
    // -----------------------------------------------------------------------------------------------------------------

    private void submitMembership(){


        // Automatic version of the register button's action. It reads the number from
        // activity.memberNumber instead of the field and skips the submitting guard. It is called
        // only from buildScanView, when the register button is disabled and presetNumber is set.
        // activity.memberNumber must be non-null here.
        if (!activity.memberNumber.isEmpty()) {
            // validateNumber switches the loading dialog on before it checks the number. Each
            // branch below therefore sets the dialog state again.
            if (validateNumber(activity.memberNumber)) {

                activity.setLoadingDialog(false);
                if (activity.membershipMode) {
                // Setting the shop name to its own text fires the field's TextWatcher, which
                // copies the text into activity.shopNameText before it is sent.
                if (shopNameInput != null) {
                    String inputText = shopNameInput.getText().toString();
                    shopNameInput.setText(inputText);
                }
                if (shopRegisterMode) {
                    // -1 means buildScanView found no saved "id,name" shop selection. The user
                    // must pick a shop before a membership number can be inserted.
                    if (shopId == -1) {
                                                String title = getResources().getString(R.string.dialog_error_title);
                                                String msg = resources.getString(R.string.error_dialog_select_shop);
                                                String btn = getResources().getString(R.string.dialog_button_close);
                                                activity.showAlertDialog(title, msg, btn);
                    } else {
                        activity.setLoadingDialog(true);
                        String number = activity.memberNumber;
                        String name = shopNameInput != null ? shopNameInput.getText().toString() : "";
                        // The parameters are joined with commas. For example, number "12345",
                        // shopId 7 and name "Ginza" give "12345,7,Ginza".
                        String params = number + "," + shopId + "," + name;
                        activity.navigateTo(tag, "insert_membership_number", params);
                    }
                } else {
                    // パラメータを渡す（例：「番号,店舗ID,店舗名」）
                    activity.setLoadingDialog(true);
                    String number = activity.memberNumber;
                    String name = shopNameInput != null ? shopNameInput.getText().toString() : "";
                    String params = number + "," + shopId + "," + name;
                    activity.navigateTo(tag, "insert_membership_number", params);
                }
                } else {
                    activity.setLoadingDialog(true);
                    // Outside membership mode, the card list is refreshed first, and then the
                    // number update is requested with the fixed argument "InputText".
                    activity.memberFragment2.refreshCardList();
                    callback.navigateTo(tag, "update_card_number", "InputText");
                }
            } else {
                // A number that fails the format check and an empty number both end here. Both
                // show the empty-number message with the title_button_no button.
                activity.setLoadingDialog(false);
                activity.showAlertDialog(getString(R.string.dialog_error), getString(R.string.dialog_member_number_empty_error), getString(R.string.title_button_no));
            }
        } else {
            activity.setLoadingDialog(false);
            activity.showAlertDialog(getString(R.string.dialog_error), getString(R.string.dialog_member_number_empty_error), getString(R.string.title_button_no));
        }
    }

    //CODE39の検証
    private boolean generateCode39(String text)
    {
        // trim removes spaces at both ends, and replaceAll removes the inner spaces. For example,
        // " AB 12 " becomes "AB12".
        text = text.trim().replaceAll(" ", "");
        // Accepts 1 to 43 letters, digits or the symbols - . $ + % * /. Any other character, or a
        // longer string, returns false before encoding is tried.
        if (!text.matches("^[a-zA-Z0-9\\-\\.\\$\\+\\%\\*\\/]{1,43}$")) {
            return false;
        }

        try {
            // The 1450×250 size is only a request. A true result means the text could be encoded
            // as Code 39.
            return renderBarcode(text, BarcodeFormat.CODE_39, 1450, 250);
        } catch (WriterException e) {
            SentryLogcatAdapter.e(tag, "WriterException occurred:",e);
            return false;
        }

    }

    //入力したバーコードは EAN13 かどうかを判断します。　　EAN13 の場合に　バーコードを生成しますが、　EAN13 以外の場合に　Code128 のバーコードを生成されます。
    private boolean generateEanOrCode128(String text)
    {
        // Exactly 13 digits are tried as EAN-13 only. If that encode fails, false is returned
        // without trying Code 128. A 13-digit string that ZXing refuses as EAN-13 is therefore
        // rejected.
        if (text.matches("^[0-9]{13}$")) {
            try {
                return renderBarcode(text, BarcodeFormat.EAN_13, 1450, 250);
            } catch (WriterException e) {
                SentryLogcatAdapter.e(tag, "WriterException occurred:",e);
                return false;
            }
        }


        try {
            // All other text, such as 12 digits or text with letters, is tried as Code 128. Text
            // the writer rejects gives false through renderBarcode.
            return renderBarcode(text, BarcodeFormat.CODE_128, 1450, 250);
        } catch (WriterException e) {
            SentryLogcatAdapter.e(tag, "WriterException occurred:",e);
            return false;
        }
    }

    //CODABARの検証
    private boolean generateCodabar(String text)
    {
        //CODABARは番号が [A, B, C, D] の間に書かれる必要があるため、間違い処理を行います。
        if (!text.matches("^([A-D]{0,1})?([-+$:/.0-9]+)?([A-D]{0,1})$") && !text.matches("^([a-d]{0,1})?([-+$:/.0-9]+)?([a-d]{0,1})$")) {
            // Passes an optional start letter A–D, then digits and - + $ : / ., then an optional
            // stop letter, in one case only. "A123B" and "a123b" pass, while "A123b" and "12a3"
            // fail.
            return false;
        }

        try {

            // Missing start or stop letters are filled in with "A". For example, "12345" becomes
            // "12345A" and then "A12345A", and "B123" becomes "B123A".
            if (!(text.substring(text.length() - 1).matches(("^[A-D]$")) || text.substring(text.length() - 1).matches(("^[a-d]$")))) {
                text += "A";
            }
            if (!(text.substring(0, 1).matches(("^[A-D]$")) || text.substring(0, 1).matches(("^[a-d]$")))) {
                text = "A" + text;
            }
            return renderBarcode(text, BarcodeFormat.CODABAR, 1450, 250);
        } catch (WriterException e) {
            SentryLogcatAdapter.e(tag, "WriterException occurred:",e);
            return false;
        }
    }

    /**
     * The boolean reports whether ZXing could encode the text in the given format. Null text and
     * content the writer rejects with IllegalArgumentException both give false, while
     * WriterException is passed up to the caller.
     */
    private boolean renderBarcode(String text, BarcodeFormat format, int width, int height) throws WriterException {
        if (text == null) return false;
        String encoding = detectCharset(text);
        // A null hint map means the writer uses its default character set. A map is built only
        // when detectCharset asks for UTF-8.
        Map options = null;
        if (encoding != null) {
            options = new EnumMap(EncodeHintType.class);
            options.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bitMatrix;
        try {
            bitMatrix = writer.encode(text, format, width, height, options);
        }
        catch (IllegalArgumentException e) {
            return false;
        }
        // The matrix can differ from the requested size, so width and height are replaced with its
        // real dimensions before the pixel array is sized. A 1450×250 matrix needs 362,500 ints.
        int[] pixels = new int[(width=bitMatrix.getWidth())*(height=bitMatrix.getHeight())];
        int offset = 0;
        for (int y = 0; y < height; ++y) {
            // The array is row-major, so row y starts at y*width. For example, row 2 of a
            // 1450-wide matrix starts at index 2900.
            offset = y * width;
            for (int x = 0; x < width; ++x) {
                // Set modules become opaque black pixels, and unset modules become white.
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the rows are packed with no padding.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }

    /**
     * Returns "UTF-8" as soon as a character above U+00FF is found, and null otherwise. "ABC123"
     * gives null, and text with any kana gives "UTF-8".
     */
    private static String detectCharset(final CharSequence strings) {
        String encoding = null;
        for (int i = 0; i < strings.length(); ++i) {
            if (strings.charAt(i) > 'ÿ') {
                encoding = "UTF-8";
                break;
            }
        }
        return encoding;
    }

    /**
     * Adds a full-width divider image that is 2×zoomScale pixels tall, so it is 3 px at zoom 1.5.
     * The first divider of a group also gets a top margin of 5% of scale, which is 54 px at scale
     * 1080. Nothing is attached when parent is null.
     */
    private void addDividerImage(final LinearLayout parent, final Bitmap bitmap, final boolean isFirst) {
        ImageView img = new ImageView(getActivity());
        img.setImageBitmap(bitmap);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        if (isFirst) {
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getZoomScale() * 2.0f));
            params.topMargin = (int)(activity.getScale() * 0.05);
            img.setLayoutParams(params);
        }
        else {
            img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getZoomScale() * 2.0f)));
        }
        if (parent != null) {
            parent.addView(img);
        }
    }

    /**
     * Switches the loading dialog on before dispatching, so every caller must hide it again or
     * navigate on. For example, scanType "2" with "12345" is checked as Codabar "A12345A", and
     * scanType "0" accepts any non-empty number.
     */
    private boolean validateNumber(String number){
        activity.setLoadingDialog(true);
        if (scanType.equals("1")) {
            return generateEanOrCode128(number);
        } else if (scanType.equals("2")) {
            return generateCodabar(number);
        } else if (scanType.equals("3")) {
            return generateCode39(number);
        } else if (scanType.equals("0")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends the rows to member_scan_frame in this order: header card, divider, camera row, shop
     * register row, selected-shop row, shop name row, and finally the number field with the
     * register button. It needs rootView inflated and the onCreate fields set. Each call adds
     * another copy of the rows.
     */
    public void buildScanView(){

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        final LinearLayout scanFrame = (LinearLayout)scrollView.findViewById(R.id.member_scan_frame);
        scanFrame.setOrientation(LinearLayout.VERTICAL);

        //会員証フレーム
        FrameLayout memberCardFrame = new FrameLayout(getContext());

        // The header height depends on the mode. In membership mode it is 45% of scale when scale
        // is exactly 1440 and 52% otherwise. For example, scale 1080 gives 561 px in membership
        // mode and 885 px outside it.
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getScale() * 0.82));
        if(activity.membershipMode){
            if(activity.getScale() == 1440){
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getScale() * 0.45));
                memberCardFrame.setLayoutParams(params);
            }else{
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getScale() * 0.52));
                memberCardFrame.setLayoutParams(params);
            }
        }else{
            memberCardFrame.setLayoutParams(params1);
        }

        //閉じるボタン
        TextView closeBtn = new TextView(getActivity());
        closeBtn.setText(R.string.member_barcode_title_button_yes);
        // The size is truncated to an int before it is set in sp. With zoomScale 1.5 and
        // scaleFactor2 1, for example, it becomes 21.
        closeBtn.setTextSize((int)(14 * activity.getZoomScale() / activity.scaleFactor2));
        closeBtn.setTextColor(Color.rgb(63, 63, 63));
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.gravity = Gravity.TOP;
        // A left margin of 86% of scale pushes the close text to the right edge, which is 928 px
        // at scale 1080.
        params3.leftMargin = (int)(activity.getScale() * 0.86);
        params3.topMargin = (int)(activity.getScale() * 0.03);
        closeBtn.setLayoutParams(params3);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Goes back with an empty source tag and no parameters.
                callback.navigateTo("", "page_back", null);

            }
        });
        memberCardFrame.addView(closeBtn);
        if(!activity.membershipMode) {
            // The card illustration is shown only outside membership mode. Its view is sized to
            // the bitmap after zoom scaling, so a 300×200 image at zoom 1.5 takes 450×300 px.
            File imgFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/" + "card_illust" + ".png");
            Bitmap bitmap = BitmapLoader.loadBitmap(imgFile.getAbsolutePath());
            if (activity.getZoomScale() != 1){
                bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
            }
            //会員画像
            ImageView cardImg = new ImageView(getActivity());
            cardImg.setImageBitmap(bitmap);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            params2.gravity = Gravity.CENTER_HORIZONTAL;
            params2.topMargin = (int) (activity.getScale() * 0.05);
            cardImg.setLayoutParams(params2);
            //会員画像追加
            memberCardFrame.addView(cardImg);
        }
        //タイトルフレーム
        FrameLayout titleFrame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getScale() * 0.35));
        params4.gravity = Gravity.CENTER_HORIZONTAL;
        // The title starts lower, at 44% of scale, when the illustration sits above it. With no
        // illustration in membership mode it starts at 15%.
        params4.topMargin = (int) (activity.getScale() * 0.44);
        if(activity.membershipMode) {
            params4.topMargin = (int) (activity.getScale() * 0.15);
        }
        titleFrame.setLayoutParams(params4);

        //タイトル文字
        TextView titleLabel = new TextView(getActivity());
        titleLabel.setTextColor(Color.rgb(63, 63, 63));
        titleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        titleLabel.setTextSize((int)(20 * activity.getZoomScale() / activity.scaleFactor2));
        titleLabel.setText(R.string.member_title);
        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params6.gravity = Gravity.CENTER_HORIZONTAL;
        titleLabel.setLayoutParams(params6);
        titleFrame.addView(titleLabel);
        //本文
        TextView noticeLabel = new TextView(getActivity());
        noticeLabel.setText(R.string.member_content);
        noticeLabel.setTextColor(Color.rgb(94, 93, 92));
        // Adds 2 dp of extra line spacing, converted to pixels for the current display density.
        noticeLabel.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getResources().getDisplayMetrics()), 1.0f);
        noticeLabel.setTextSize((int)(12 * activity.getZoomScale() / activity.scaleFactor2));
        FrameLayout.LayoutParams params7 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params7.gravity = Gravity.LEFT;
        if(!activity.membershipMode) {
            params7.leftMargin = (int) (activity.getScale() * 0.02);
            params7.topMargin = (int) (activity.getScale() * 0.12);
        }
        // These margins apply in both modes. At scale 1080 they give 32 px on the left and right
        // and 97 px at the top.
        params7.leftMargin = (int) (activity.getScale() * 0.03);
        params7.rightMargin = (int) (activity.getScale() * 0.03);
        params7.topMargin = (int) (activity.getScale() * 0.09);
        noticeLabel.setLayoutParams(params7);
        titleFrame.addView(noticeLabel);
        //タイトルフレーム追加
        memberCardFrame.addView(titleFrame);
        //会員証フレーム追加
        scanFrame.addView(memberCardFrame);

        //入力欄上の線image
        File imgFile5 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/" + "common_line" + ".png");
        Bitmap bitmap5 = BitmapLoader.loadBitmap(imgFile5.getAbsolutePath());
        if (activity.getZoomScale() != 1){
            bitmap5 = CommonMethod.scaleBitmap(bitmap5, activity.getScale(), bitmap5.getHeight());
        }

        addDividerImage(scanFrame, bitmap5, false);

        //コード入力背景
        File imgFile4 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/" + "stting_cell_bg_center.png");
        Bitmap bitmap4 = BitmapLoader.loadBitmap(imgFile4.getAbsolutePath());

        if (activity.getZoomScale() != 1){
            bitmap4 = CommonMethod.scaleBitmap(bitmap4, bitmap4.getWidth() * activity.getZoomScale(), bitmap4.getHeight() * activity.getZoomScale());
        }
        barcodeWidth = bitmap4.getWidth();
        barcodeHeight = bitmap4.getHeight();
        //カメラから番号を入れるフレーム
        if(activity.cameraScanEnabled) {
            FrameLayout cameraLayout = new FrameLayout(getActivity());
            cameraLayout.setLayoutParams(new FrameLayout.LayoutParams(barcodeWidth, barcodeHeight));
            cameraLayout.setBackgroundColor(Color.WHITE);
            cameraLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    callback.navigateTo(tag, "move_barcode", null);
                }
            });
            hint = resources.getString(R.string.member_barcode_camenra);
            TextView cameraText = new TextView(getActivity());
            cameraText.setText(hint);
            cameraText.setTextSize((int) (16 * activity.getZoomScale()) / activity.scaleFactor2);
            cameraText.setTextColor(Color.rgb(63, 63, 63));
            cameraText.setTypeface(Typeface.DEFAULT_BOLD);
            cameraText.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams cameraTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            cameraTextParams.leftMargin = (int) (activity.getScale() * 0.04);
            cameraText.setLayoutParams(cameraTextParams);
            //追加
            cameraLayout.addView(cameraText);

            // A right-aligned arrow icon, scaled by zoom like the other images.
            File cameraArrowFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/" + "infoIcon_arrow.png");
            Bitmap cameraArrowBitmap = BitmapLoader.loadBitmap(cameraArrowFile.getAbsolutePath());
            if (activity.getZoomScale() != 1) {
                cameraArrowBitmap = CommonMethod.scaleBitmap(cameraArrowBitmap, cameraArrowBitmap.getWidth() * activity.getZoomScale(), cameraArrowBitmap.getHeight() * activity.getZoomScale());
            }
            ImageView cameraImgView = new ImageView(getActivity());
            cameraImgView.setImageBitmap(cameraArrowBitmap);
            FrameLayout.LayoutParams cameraImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cameraImageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            cameraImageParams.rightMargin = (int) (activity.getScale() * 0.04);
            cameraImgView.setLayoutParams(cameraImageParams);
            //追加
            cameraLayout.addView(cameraImgView);
            //フレーム追加
            scanFrame.addView(cameraLayout);

                //入力欄上の線image
                addDividerImage(scanFrame, bitmap5, false);
        }

        if(activity.membershipMode) {
            // Shown only in membership mode when multi-shop is on. A first-style divider separates
            // it from the camera row when that row exists.
            if( RootActivityImpl.appConfig2.isMultiShopOn() && shopRegisterMode) {
                if(activity.cameraScanEnabled) {
                    addDividerImage(scanFrame, bitmap5, true);
                }
                FrameLayout shopRegister = new FrameLayout(getActivity());
                // LinearLayout parameters are used because this row is added directly to the
                // vertical scanFrame.
                shopRegister.setLayoutParams(new LinearLayout.LayoutParams(barcodeWidth, barcodeHeight));
                shopRegister.setBackgroundColor(Color.WHITE);
                shopRegister.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The flags tell the category screen that it was opened to choose a shop
                        // for a membership, not from the member-to-shop path.
                        Bundle arg = new Bundle();
                        arg.putBoolean("memberToShop", false);
                        arg.putBoolean("MemberChoseShop", true);
                        activity.navigateTo(tag, "move_category", arg);
                    }
                });
                hint = resources.getString(R.string.member_shop_register);
                TextView shopRegisterLabel = new TextView(getActivity());
                shopRegisterLabel.setGravity(Gravity.CENTER_VERTICAL);
                shopRegisterLabel.setText(hint);
                shopRegisterLabel.setTextSize((int) (16 * activity.getZoomScale()) / activity.scaleFactor2);
                shopRegisterLabel.setTextColor(Color.rgb(63, 63, 63));
                shopRegisterLabel.setTypeface(Typeface.DEFAULT_BOLD);
                FrameLayout.LayoutParams shopRegisterLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                shopRegisterLabelParams.leftMargin = (int) (activity.getScale() * 0.04);
                shopRegisterLabel.setLayoutParams(shopRegisterLabelParams);
                shopRegister.addView(shopRegisterLabel);
                File shopRegisterFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/" + "infoIcon_arrow.png");
                Bitmap shopRegisterBitmap = BitmapLoader.loadBitmap(shopRegisterFile.getAbsolutePath());
                if (activity.getZoomScale() != 1) {
                    shopRegisterBitmap = CommonMethod.scaleBitmap(shopRegisterBitmap, shopRegisterBitmap.getWidth() * activity.getZoomScale(), shopRegisterBitmap.getHeight() * activity.getZoomScale());
                }
                ImageView shopRegisterImg = new ImageView(getActivity());
                shopRegisterImg.setImageBitmap(shopRegisterBitmap);
                FrameLayout.LayoutParams shopRegisterImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                shopRegisterImageParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                shopRegisterImageParams.rightMargin = (int) (activity.getScale() * 0.04);
                shopRegisterImg.setLayoutParams(shopRegisterImageParams);
                shopRegister.addView(shopRegisterImg);
                scanFrame.addView(shopRegister);
            }
        }

        if (activity.membershipMode) {
            //店舗選択 Frame
            shopSelectFrame = new FrameLayout(getActivity());
            LinearLayout.LayoutParams shopSelectFramelParams = new LinearLayout.LayoutParams(barcodeWidth, barcodeHeight);
            shopSelectFrame.setLayoutParams(shopSelectFramelParams);
            shopSelectFrame.setBackgroundColor(Color.WHITE);
            shopSelectFrame.setVisibility(View.GONE);

            //入力欄上の線image
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getZoomScale() * 2.0f));
            final ImageView img = new ImageView(this.getActivity());
            img.setImageBitmap(bitmap5);
            img.setLayoutParams(params);
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            shopSelectFrame.addView(img);

            //店舗選択ラベル
            shopNameLabel = new TextView(getActivity());
            // The app name is only a placeholder, replaced by the saved shop name when a selection
            // is found.
            shopNameLabel.setText(resources.getString(R.string.app_name));
            shopNameLabel.setGravity(Gravity.CENTER_VERTICAL);
            shopNameLabel.setTextSize((int) (16 * activity.getZoomScale()) / activity.scaleFactor2);
            shopNameLabel.setTextColor(Color.rgb(63, 63, 63));
            shopNameLabel.setTypeface(Typeface.DEFAULT_BOLD);
            shopNameLabel.setMaxLines(1);
            FrameLayout.LayoutParams shopNameLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            shopNameLabelParams.leftMargin = (int) (activity.getScale() * 0.04);
            shopNameLabel.setLayoutParams(shopNameLabelParams);
            shopSelectFrame.addView(shopNameLabel);

            //追加
            scanFrame.addView(shopSelectFrame);

            //選択した店を表示する
            String s = AppSettings.getInstance(this.getContext()).getSelectedShop();
            shopId = -1;
            shopName = "";
            if (s.length() > 0 && s.contains(",")) {
                String[] shopParts = s.split(",");
                // A non-numeric first part makes parseInt throw NumberFormatException, and the
                // build stops there.
                shopId = Integer.parseInt(shopParts[0]);
                shopName = shopParts[1];
                shopSelectFrame.setVisibility(View.VISIBLE);
                shopNameLabel.setText(shopName);
                shopNotFound = true;
                // Compares ids as strings and stops at the first match. For example, shopId 12
                // matches a membership whose getShopId is "12".
                for (MemberInfo info : RootActivityImpl.memberInfo.getMemberships()) {
                    if (info.getShopId().equals(String.valueOf(shopId))) {
                        shopNotFound = false;
                        matchedShopName = info.getShopName();
                        break;
                    }
                }
            } else {
                shopSelectFrame.setVisibility(View.GONE);
            }

            if( RootActivityImpl.appConfig2.isMultiShopOn() && shopRegisterMode) {
                //入力欄上の線image
                addDividerImage(scanFrame, bitmap5, false);
            }

            // The shop name row appears only when the host enables it. The dividers around it are
            // added only when a camera row or shop register row is above.
            if(activity.shopNameInputEnabled) {
                if(activity.cameraScanEnabled || (RootActivityImpl.appConfig2.isMultiShopOn() && shopRegisterMode)) {
                    addDividerImage(scanFrame, bitmap5, true);
                }
                //会員付加情報 店舗名フレーム
                final FrameLayout shopNameFrame = new FrameLayout(getActivity());
                shopNameFrame.setLayoutParams(new LinearLayout.LayoutParams(barcodeWidth, barcodeHeight));
                shopNameFrame.setBackgroundColor(Color.WHITE);

                //表示文
                hint = resources.getString(R.string.input_member_shop_name);
                TextView shopNameViewLabel = new TextView(this.getActivity());
                shopNameViewLabel.setText(hint);
                shopNameViewLabel.setGravity(Gravity.CENTER_VERTICAL);
                shopNameViewLabel.setTextSize((int) (16 * activity.getZoomScale()) / activity.scaleFactor2);
                shopNameViewLabel.setTextColor(Color.rgb(63, 63, 63));
                shopNameViewLabel.setTypeface(Typeface.DEFAULT_BOLD);
                FrameLayout.LayoutParams shopNameViewLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                shopNameViewLabelParams.leftMargin = (int) (activity.getScale() * 0.04);
                shopNameViewLabel.setLayoutParams(shopNameViewLabelParams);
                shopNameFrame.addView(shopNameViewLabel);
                //入力欄
                shopNameInput = new EditText(getActivity());
                shopNameInput.setBackground(null);
                hint = resources.getString(R.string.username_not_selected);
                shopNameInput.bringToFront();
                shopNameInput.setInputType(InputType.TYPE_CLASS_TEXT); // Set the input type to text
                shopNameInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                shopNameInput.setTextSize((int) (16 * activity.getZoomScale()) / activity.scaleFactor2);
                shopNameInput.setSingleLine();
                shopNameInput.setHint(hint);
                shopNameInput.setEnabled(true);
                shopNameInput.setMaxLines(1);
                if(!activity.shopNameText.equals("")){
                    shopNameInput.setText(activity.shopNameText);
                }
                shopNameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                    }

                    @Override
                    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    }

                    @Override
                    public void afterTextChanged(final Editable editable) {
                        final String inputText = ((SpannableStringBuilder) shopNameInput.getText()).toString();
                        // The text size is applied again after each edit, so the field keeps the
                        // 16-based size no matter what is typed.
                        shopNameInput.setTextSize((int) (16 * activity.getZoomScale()) / activity.scaleFactor2);
                        activity.shopNameText = inputText;
                    }
                });
                // The field covers 80% of the width from the right, so right-aligned text sits
                // beside the label on the left.
                FrameLayout.LayoutParams shopNameInputParams = new FrameLayout.LayoutParams((int)(activity.getScale() * 0.8), ViewGroup.LayoutParams.MATCH_PARENT);
                shopNameInputParams.gravity = Gravity.RIGHT;
                shopNameInput.setLayoutParams(shopNameInputParams);

                shopNameFrame.addView(shopNameInput);

                //追加
                scanFrame.addView(shopNameFrame);
                if(activity.cameraScanEnabled || (RootActivityImpl.appConfig2.isMultiShopOn() && shopRegisterMode)) {
                    //入力欄上の線image
                    addDividerImage(scanFrame, bitmap5, false);
                }
            }
        }
        // Holds the number field border and the register button, at a fixed height of half the
        // scale.
        FrameLayout btnFrame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params8 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(activity.getScale() * 0.50));
        btnFrame.setLayoutParams(params8);

        FrameLayout btnFrameBorder = new FrameLayout(getActivity());
        btnFrameBorder.setBackgroundResource(R.drawable.layout_border);

        //登録ボタン
        File imgFile6 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/" + "card_btn-register" + ".png");
        Bitmap bitmap6 = BitmapLoader.loadBitmap(imgFile6.getAbsolutePath());
        if (activity.getZoomScale() != 1){
            bitmap6 = CommonMethod.scaleBitmap(bitmap6, bitmap6.getWidth() * activity.getZoomScale(), bitmap6.getHeight() * activity.getZoomScale());
        }

        // The border is as wide as the register button image and as tall as a cell row.
        FrameLayout.LayoutParams btnFrameBorderParams = new FrameLayout.LayoutParams(bitmap6.getWidth(), bitmap4.getHeight());
        btnFrameBorderParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnFrameBorderParams.topMargin = (int) (activity.getScale() * 0.08);

        btnFrameBorder.setLayoutParams(btnFrameBorderParams);

        if(RootActivityImpl.appConfig3.isBarcodeInputEnabled()){
                barcodeInput = new EditText(getActivity());
                barcodeInput.setBackground(null);
                hint = resources.getString(R.string.member_barcode_input);
                barcodeInput.bringToFront();
                // This only chooses the keyboard. Types "0" and "3", and type "2" with
                // isCodabarTextInput, get a text keyboard, while the rest get numbers only. Type
                // "0" sets text again below.
                if (scanType.equals("0") || scanType.equals("3") || (scanType.equals("2") && RootActivityImpl.appConfig2.isCodabarTextInput())) {
                    barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    barcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                barcodeInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                barcodeInput.setTextSize((int) (16 * activity.getZoomScale()) / activity.scaleFactor2);
                barcodeInput.setSingleLine();
                barcodeInput.setHint(hint);
                barcodeInput.setEnabled(true);
                barcodeInput.setMaxLines(1);
                // An existing activity number is shown in the large 32-based size. A non-empty
                // presetNumber then replaces it and is copied back to activity.memberNumber, so
                // the preset wins.
                if (activity.memberNumber != null && !activity.memberNumber.equals("")) {
                    barcodeInput.setText(activity.memberNumber);
                    barcodeInput.setTextSize((int) (32 * activity.getZoomScale()) / activity.scaleFactor2);
                }
                if (presetNumber != null && !presetNumber.equals("")) {
                    barcodeInput.setText(presetNumber);
                    activity.memberNumber = barcodeInput.getText().toString();
                }

                // Every type is capped at 50 characters. For type "0", each inserted chunk must
                // consist only of letters, digits, '-', '_' or '.', or the whole chunk is dropped.
                // Pasting "AB CD" therefore adds nothing, and deletions still work because their
                // source is empty.
                final InputFilter[] filters;
                if (scanType.equals("0")) {
                    barcodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    final InputFilter typefilter = new InputFilter() {
                        @Override
                        public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
                            // Allow only letters, digits, '-', '_' and '.'
                            if (source.toString().matches("^[0-9a-zA-Z-_.]+$")) {
                                return source;
                            } else {
                                // If not, return an empty CharSequence to filter out the input
                                return "";
                            }
                        }
                    };
                    filters = new InputFilter[]{new InputFilter.LengthFilter(50), typefilter};
                } else {
                    filters = new InputFilter[]{new InputFilter.LengthFilter(50)};
                }
                barcodeInput.setFilters(filters);
                // The DIN font file is read from assets each time the view is built.
                barcodeInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/" + "OSP-DIN.ttf"));//change font

                barcodeInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                        // The sizes set before and during a change are temporary. afterTextChanged
                        // sets the final size: 16-based when the field is empty and 32-based
                        // otherwise.
                        barcodeInput.setTextSize((int) (16 * activity.getZoomScale()) / activity.scaleFactor2);
                    }

                    @Override
                    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        barcodeInput.setTextSize((int) (32 * activity.getZoomScale()) / activity.scaleFactor2);
                    }

                    @Override
                    public void afterTextChanged(final Editable editable) {
                        final String inputText = ((SpannableStringBuilder) barcodeInput.getText()).toString();
                        if (inputText == null || inputText.length() == 0) {
                            barcodeInput.setTextSize((int) (16 * activity.getZoomScale()) / activity.scaleFactor2);
                        } else {
                            barcodeInput.setTextSize((int) (32 * activity.getZoomScale()) / activity.scaleFactor2);
                        }
                        // The global member number is updated on every change for all types.
                        // In membership mode it is never updated here.
                        if (!activity.membershipMode) {
                            RootActivityImpl.memberInfo.setMembershipNumber(inputText);
                        }
                        activity.memberNumber = inputText;
                    }
                });

                // The field is sized like a cell row and placed inside the border with a margin of
                // 0.5% on the left and 1% on the top.
                FrameLayout.LayoutParams params10 = new FrameLayout.LayoutParams(barcodeWidth, barcodeHeight);
                params10.gravity = Gravity.LEFT;
                params10.leftMargin = (int) (activity.getScale() * 0.005);
                params10.topMargin = (int) (activity.getScale() * 0.01);
                barcodeInput.setLayoutParams(params10);
                btnFrameBorder.addView(barcodeInput);
                btnFrame.addView(btnFrameBorder);
        }else if(presetNumber != null && !presetNumber.equals("")){
            // With no number field, a preset goes straight to the shared number, so the register
            // button or the automatic submit can use it.
            activity.memberNumber = presetNumber;
        }

        if(RootActivityImpl.appConfig3.isRegisterButtonEnabled()){
                registerButton = new ImageView(getActivity());//会員証登録ボタン
                registerButton.setImageBitmap(bitmap6);
                FrameLayout.LayoutParams params11 = new FrameLayout.LayoutParams(bitmap6.getWidth(), bitmap6.getHeight());
                params11.gravity = Gravity.CENTER_HORIZONTAL;
                // The button sits lower when the number field is above it. At scale 1080 the top
                // margin is 270 px with the field and 86 px without it.
                if(barcodeInput != null){
                    params11.topMargin = (int) (activity.getScale() * 0.25);
                }else{
                    params11.topMargin = (int) (activity.getScale() * 0.08);
                }
                registerButton.setLayoutParams(params11);
                registerButton.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onViewClick(final View view) {
                        // Checks run in this order: empty number, format, mode-specific input, the
                        // submitting guard, and then navigation. validateNumber turns the loading
                        // dialog on, so each failure turns it off before showing its dialog.
                        if(activity.memberNumber.isEmpty()) {
                            activity.setLoadingDialog(false);
                            activity.showAlertDialog(getString(R.string.dialog_error), getString(R.string.dialog_member_number_empty_error), getString(R.string.dialog_button_close));
                            return;
                        }

                        if(!validateNumber(activity.memberNumber)){
                            activity.setLoadingDialog(false);
                            activity.showAlertDialog(getString(R.string.dialog_error), getString(R.string.dialog_member_number_format_error), getString(R.string.dialog_button_close));
                            return;
                        }
                        activity.setLoadingDialog(false);
                        if (activity.membershipMode && !submitting) {
                            // Without a visible field, a detached EditText holds
                            // activity.memberNumber so that the reads of barcodeInput text below
                            // still work. It is never added to a layout.
                            if (!RootActivityImpl.appConfig3.isBarcodeInputEnabled() && activity.memberNumber != null) {
                                barcodeInput = new EditText(getActivity());
                                barcodeInput.setText(activity.memberNumber);
                            }

                            if (barcodeInput.getText().toString().equals("")) {
                                String title = getResources().getString(R.string.dialog_error_title);
                                String msg = getResources().getString(R.string.dialog_error_input);
                                String btn = getResources().getString(R.string.dialog_button_close);
                                activity.showAlertDialog(title, msg, btn);
                                submitting = false;
                                return;
                            }
                        } else if (RootActivityImpl.memberInfo.getMembershipNumber().equals("")) {
                            String title = getResources().getString(R.string.dialog_error_title);
                            String msg = getResources().getString(R.string.dialog_error_input);
                            String btn = getResources().getString(R.string.dialog_button_close);
                            activity.showAlertDialog(title, msg, btn);
                            submitting = false;
                            return;
                        }
                        // Any tap that gets this far while submitting is true stops here. This
                        // keeps a second insert_membership_number from starting during a
                        // submission.
                        if (submitting) return;

                        if(activity.membershipMode) {
                            // Set before the shop check and cleared again when no shop is chosen,
                            // so the user can retry after picking one.
                            submitting = true;
                            if (shopNameInput != null) {
                                String inputText = shopNameInput.getText().toString();
                                shopNameInput.setText(inputText);
                            }
                            if (shopRegisterMode) {
                                if (shopId == -1) {
                                    String title = getResources().getString(R.string.dialog_error_title);
                                    String msg = resources.getString(R.string.error_dialog_select_shop);
                                    String btn = getResources().getString(R.string.dialog_button_close);
                                    activity.showAlertDialog(title, msg, btn);
                                    submitting = false;
                                } else {
                                    activity.setLoadingDialog(true);
                                    // Uses the field text, not activity.memberNumber.
                                    String number = barcodeInput.getText().toString();
                                    String name = shopNameInput != null ? shopNameInput.getText().toString() : "";
                                    // Same "number,shopId,name" format as submitMembership. For
                                    // example, "A12345A" is not sent; the raw field text such as
                                    // "12345" is.
                                    String params = number + "," + shopId + "," + name;
                                    activity.navigateTo(tag, "insert_membership_number", params);
                                }
                            } else {
                                // パラメータを渡す（例：「番号,店舗ID,店舗名」）
                                activity.setLoadingDialog(true);
                                String number = barcodeInput.getText().toString();
                                String name = shopNameInput != null ? shopNameInput.getText().toString() : "";
                                String params = number + "," + shopId + "," + name;
                                activity.navigateTo(tag, "insert_membership_number", params);
                            }
                        } else {
                            activity.setLoadingDialog(true);
                            // The card list is refreshed before navigating, as in
                            // submitMembership's non-membership branch.
                            activity.memberFragment2.refreshCardList();
                            callback.navigateTo(tag, "update_card_number", "InputText");
                        }
                    }
                });
                btnFrame.addView(registerButton);

        }else if(presetNumber != null && !presetNumber.equals("")) {
            activity.memberNumber = presetNumber;
            // ここで自動登録処理を呼び出す
            submitMembership();
            return;
        }

        // Added last, so the number field and the button always sit below every optional row.
        scanFrame.addView(btnFrame);
    }
}
