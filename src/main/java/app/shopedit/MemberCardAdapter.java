/*
 * Builds the pages of a swipeable membership-card pager, one page per MemberInfo in the supplied
 * list. instantiateItem inflates a card layout and fills it in order: a background image chosen by
 * stamp rank, an optional shop or app icon, an optional editable name field, a barcode and a
 * printed number. One index, from getMembershipPosition, is the user's own membership card and is
 * drawn and edited differently from the other cards. Much of the input comes from static
 * RootActivityImpl state and from fields that each new page overwrites. The dialogShown flag
 * blocks a second barcode dialog until setDialogShown(false) is called.
 */
package app.shopedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import app.settings.AppCommonData;
import app.settings.MemberInfo;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.BasePagerAdapter;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.ViewPager;
import jp.gartador.rakuen.fragment.BarcodeDialogFragment;

/**
 * Pager adapter whose page keys are the inflated views themselves, which is why isViewFromObject
 * compares by identity.
 */
public class MemberCardAdapter extends BasePagerAdapter {

    /**
     * Untyped list whose elements are cast to MemberInfo wherever they are read; its size is the
     * page count.
     */
    private ArrayList members;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The same object as context, cast in the constructor, so the adapter only works when built
     * with a RootActivityImpl.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Set when the barcode dialog opens and checked before opening another; only setDialogShown
     * clears it.
     */
    public boolean dialogShown = false;
    /**
     * Both are shared by every page and are overwritten each time a page is instantiated.
     */
    String memberRank, memberNumber; // 会員ランク, 会員番号
    /**
     * Holds whichever member was bound last, not necessarily the page on screen.
     */
    MemberInfo currentMember;   //現在表示しているカードの会員情報
    /**
     * Launcher icon bitmap, reloaded for each membership page and scaled by the zoom factor only
     * on the shop-id path.
     */
    Bitmap iconBitmap;
    // 0 = Code128, 1 = EAN13, 2 = Codabar, 3 = Code39
    String barcodeType = "0";
    DisplayMetrics metrics;

    // バーコード拡大表示ダイアログ
    BarcodeDialogFragment barcodeDialog;
    // position→生成済みビューのマップ
    SparseArray viewsByPosition = new SparseArray();
    String pendingName = "";
    String pendingValue = "";

    /**
     * Caches the inflater and resources, and casts the context to RootActivityImpl; any other
     * Context type fails here with a ClassCastException.
     */
    public MemberCardAdapter(Context context, ArrayList members) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = members;
        activity = (RootActivityImpl) context;
        resources = context.getResources();
        metrics = activity.getResources().getDisplayMetrics();
    }

    /**
     * Shortens the number printed under the barcode for one app id. An 8-character value loses its
     * last character, so "12345670" becomes "1234567". A 13-character value loses its last
     * character and then characters 1 to 5, so "4901234567894" becomes "490123456789" and then
     * "4456789". All other lengths are returned unchanged, and the argument must not be null.
     */
    private String trimCode(String memberNumber){
        if(memberNumber.length() == 8){
            memberNumber = memberNumber.substring(0, memberNumber.length() -1);
        }else if(memberNumber.length() == 13){
            memberNumber = memberNumber.substring(0, memberNumber.length() -1);
            StringBuilder sb = new StringBuilder(memberNumber);
            sb.delete(1, 6);
            memberNumber = sb.toString();
        }
        return memberNumber;
    }

    /**
     * Renders contents as a barcode bitmap through ZXing. It returns null for null contents or
     * when the writer rejects the format or content with IllegalArgumentException, and
     * instantiateItem then retries with CODE_128. A WriterException is passed on to the caller.
     */
    private Bitmap encodeBarcode(
            String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null) {
            return null;
        }

        // Hints stay null unless chooseCharset finds a character above 0xFF, so plain Latin-1
        // content is encoded with the writer's default character set.
        Map<EncodeHintType, Object> hints = null;
        String encoding = chooseCharset(contents);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        // The background setting is read here as well as in instantiateItem, so the bitmap's
        // background always matches the white frame drawn behind it.
        boolean isWhiteBkg = RootActivityImpl.appConfig3.isMembershipBarcodeEnabled();
        int barcolor = 0x000000; // black
        int bkgcolor = 0x00FFFFFF; // transparent
        // -1 is 0xFFFFFFFF, which is opaque white. The default 0x00FFFFFF has zero alpha, so the
        // card shows through the gaps between bars.
        if (isWhiteBkg) bkgcolor = -1; // white

        // Pixel sizes come from the returned matrix rather than from the requested 1450x250,
        // because the writer may return a matrix of a different size.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Set modules become opaque black, because OR-ing 0xFF000000 sets full alpha on
                // the colour 0x000000; unset modules take the background colour. Pixels are stored
                // row by row at index y*w+x.
                pixels[offset + x] = result.get(x, y) ? barcolor | 0xFF000000 : bkgcolor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Index of the membership card. It is 0 when membershipFirst is set or the first card is the
     * member's own, otherwise the last index. With zero or one members it is always 0.
     */
    private int getMembershipPosition(){
        // For example, with three members, membershipFirst off and a first member whose number
        // differs from the member id, this returns 2, the last page.
        int position = 0;
        if(!activity.membershipFirst) {
            if (1 < members.size() && !((MemberInfo) members.get(0)).getNumber().equals(RootActivityImpl.memberInfo.getMemberId())) position = members.size() - 1;
        }
        return position;
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF and null otherwise, including for an empty
     * sequence.
     */
    private static String chooseCharset(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                // need to encode in UTF8
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Removes the page from the pager and from viewsByPosition, so the map only holds pages that
     * are currently instantiated.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        ((ViewPager) container).removeView(view);
        viewsByPosition.remove(position);
    }

    @Override
    public void finishUpdate() {
        super.finishUpdate();
    }

    /**
     * One page per list entry; the membership card is one of these entries, not an extra page.
     */
    @Override
    public int getCount() {
        return members.size();
    }

    /**
     * Each page fills the whole width of the pager.
     */
    @Override
    public float getPageWidth(int position) {
        return(1.0f);
    }

    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    /**
     * Builds one page from scratch. Because the adapter fields memberRank, barcodeType,
     * currentMember and memberNumber are rewritten here, the click and key listeners rely on the
     * captured position and not on those fields.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final View convertView = inflater.inflate(R.layout.page_list_member_card_new, container, false);

// convertViewにviewHolderが設定されていなかったらviewHolderを設定する。
        CardViewHolder viewHolder = (CardViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new CardViewHolder(convertView);
            // The tag stores the page position, not the holder.
            convertView.setTag(position); // コンバートビューへTag設定を追加
        }

        FrameLayout.LayoutParams params;

        currentMember = (MemberInfo)members.get(position);
        final int membershipPosition = getMembershipPosition();
        // The rank and barcode type come from global state, so every page uses the same rank
        // background and barcode setting whatever member it shows.
        memberRank = RootActivityImpl.memberInfo.getStampRank(); // 会員ランク
        barcodeType = RootActivityImpl.appConfig2.getBarcodeType(); // バーコード種類

        // 背景カード
        String background_card_path;// 会員カード下地：画像のパスを取得
        // The regular card image is the default, and any rank string not matched below keeps it.
        background_card_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-card_regular_2.png";
        // 会員ランクで画像を選択
        if(memberRank.equals("bronze")){
            background_card_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-card_bronze_2.png";
        }else if(memberRank.equals("silver")){
            background_card_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-card_silver_2.png";
        }else if(memberRank.equals("gold")){
            background_card_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-card_gold_2.png";
        }else if(memberRank.equals("platinum")){
            background_card_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-card_platinum_2.png";
        }else if(memberRank.equals("add1")){
            background_card_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-card_additional1_2.png";
        }else if(memberRank.equals("add2")){
            background_card_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-card_additional2_2.png";
        }else if(memberRank.equals("add3")){
            background_card_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-card_additional3_2.png";
        }
        File file = new File(background_card_path);
        String strPath = file.getAbsolutePath();
        Bitmap cardBitmap = null;
        cardBitmap = BitmapLoader.loadBitmap(strPath);
        // The bitmap is resized by the zoom factor, so for example a 900x560 image at zoom 1.2
        // becomes 1080x672.
        if(activity.getZoomScale() != 1.0f) {
            float bmpHeight = cardBitmap.getHeight() * activity.getZoomScale();
            float bmpWidth = cardBitmap.getWidth() * activity.getZoomScale();
            cardBitmap = CommonMethod.scaleBitmap(cardBitmap, bmpWidth, bmpHeight);
        }
        // The size is taken after zooming so that the alternative design image below is stretched
        // to exactly the same dimensions.
        int cardBitmapWidth = cardBitmap.getWidth();
        int cardBitmapHeight = cardBitmap.getHeight();
        if(RootActivityImpl.memberInfo.isMembershipCardDesignChangeable()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled off the resource is decoded at its stored pixel size, not
            // density-scaled, before being resized to the card size.
            options.inScaled = false;
            cardBitmap = CommonMethod.scaleBitmap(BitmapFactory.decodeResource(resources, R.drawable.member_design_card,options), cardBitmapWidth, cardBitmapHeight);
        }

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.cardFrame.setLayoutParams(params);

        RoundedBitmapDrawable card_drawable;
        // 背景カード
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // All positions and sizes on the card are fractions of activity.getScale(); here the top
        // margin is 2 percent of it.
        params.topMargin = (int) (activity.getScale() * 0.02); // 上辺のマージン
        viewHolder.memberCard.setLayoutParams(params);

        card_drawable = RoundedBitmapDrawableFactory.create(resources, cardBitmap);

        if(RootActivityImpl.memberInfo.isMembershipCardDesignChangeable()){
            // Corners are rounded only for the changeable design. The radius is 2.7 percent of the
            // scale, or 3.4 percent at a scale of 540 or below, so a scale of 1080 gives 29 and a
            // scale of 540 gives 18.
            int roundNum = (int)(activity.getScale() * 0.027);
            if ( activity.getScale() <= 540 ) roundNum = (int)(activity.getScale() * 0.034);
            card_drawable.setCornerRadius(roundNum);
        }
        viewHolder.cardImage.setImageDrawable(card_drawable);

        // 背景カードの大きさに合わせる
        params = new FrameLayout.LayoutParams(cardBitmap.getWidth(), cardBitmap.getHeight());
        params.gravity = Gravity.CENTER_HORIZONTAL;
        viewHolder.cardImage.setLayoutParams(params);

        // The icon is placed only on the user's own card and only when the changeable design is
        // not in use.
        if(!RootActivityImpl.memberInfo.isMembershipCardDesignChangeable() && position == membershipPosition) {

            // アプリアイコンの設定
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

            if(activity.hasAppSettings){    // App Settingsが存在:設定情報からアプリアイコンの画像を取得
                if(activity.isBookmarkMode || activity.isAppCarMode || activity.couponListReady || activity.dataReady) {    // ブックマークモードまたはクーポンリストモード or 立ち上げ
                    // An empty icon URL leaves the icon view unset in these modes.
                    if( !RootActivityImpl.currentCoupon.getIconUrl().equals("") ) {
                        resources.getDrawable(R.mipmap.ic_launcher);
                        int width = (int)(activity.getScale() * 0.18);
                        String sURL = RootActivityImpl.currentCoupon.getIconUrl();
                        // URLをGlideUrlでラップ
                        String credentials = Base64.encodeToString((AppCommonData.getInstance().getUserId() + ":" + AppCommonData.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
                        LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + credentials);
                        GlideUrl uri = new GlideUrl(sURL, headerBuilder.build());
                        // skipMemoryCache makes each new page request the image again instead of
                        // reusing Glide's in-memory copy; override requests a square of scale*0.18
                        // pixels.
                        RequestBuilder imgReq = (RequestBuilder) Glide.with(activity.getApplicationContext()).load(uri).skipMemoryCache(true);
                        ((RequestBuilder) imgReq.override(width,width)).into(viewHolder.memberIcon);
                    }
                }else {
                    String shopid = String.valueOf(RootActivityImpl.currentShop.getShopId());
                    if(activity.getZoomScale() != 1.0f) {
                        float bmpWidth = iconBitmap.getWidth() * activity.getZoomScale();
                        float bmpHeight = iconBitmap.getHeight() * activity.getZoomScale();
                        iconBitmap = CommonMethod.scaleBitmap(iconBitmap, bmpWidth, bmpHeight);
                    }
                    // A shop id of "0" is treated as having no shop and shows the launcher icon
                    // instead.
                    if(shopid != null && !shopid.equals("")) {
                        shopid = String.valueOf(RootActivityImpl.currentShop.getShopId());
                    }else{
                        shopid = "0";
                    }

                    // ストアIDがある場合
                    if( shopid != null && !shopid.equals("0")) {

                        String credentials = Base64.encodeToString((AppCommonData.getInstance().getUserId() + ":" + AppCommonData.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);
                        int width = (int) (activity.getScale() * 0.2);
                        String reqUrl = AppCommonData.getInstance().getBaseUrl() + AppCommonData.getInstance().getImageRequest();
                        // The shop image URL is the base URL plus the image request path plus
                        // "id/" and the shop id, so shop 15 ends in "id/15". It is loaded as a
                        // square of scale*0.2.
                        String sURL = reqUrl + "id/" + shopid;
                        LazyHeaders.Builder headerBuilder = new LazyHeaders.Builder().addHeader("Authorization", "Basic " + credentials);
                        GlideUrl uri = new GlideUrl(sURL, headerBuilder.build());
                        RequestBuilder imgReq = (RequestBuilder) Glide.with(context).load(uri).skipMemoryCache(true);
                        ((RequestBuilder) imgReq.override(width,width)).into(viewHolder.memberIcon);
                    }else{
                        viewHolder.memberIcon.setImageBitmap(iconBitmap);
                    }
                }
            }else if(activity.showDefaultIcon){
                viewHolder.memberIcon.setImageBitmap(iconBitmap);
            }
            // アプリアイコン大きさの設定
            params = new FrameLayout.LayoutParams((int)(activity.getScale() * 0.18), (int)(activity.getScale() * 0.18));
            params.gravity = Gravity.RIGHT;
            params.topMargin = (int)(activity.getScale() * 0.12);
            params.rightMargin = (int)(activity.getScale() * 0.06);
            viewHolder.memberIcon.setLayoutParams(params);
        }

        if(activity.nameInputEnabled) { // 名前入力欄を表示

            String input_name_path;
            Bitmap name_bitmap;
            Bitmap name_bitmap2;
            // 入力欄：画像のパスを取得
            input_name_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-input_name.png";
            File inputNameBitmapFile = new File(input_name_path);
            String inputNameBitmapPath = inputNameBitmapFile.getAbsolutePath();
            // The input-box image is optional, and this check decides how the box is drawn.
            name_bitmap = BitmapLoader.loadBitmap(inputNameBitmapPath);
            if (name_bitmap != null) {
                if(activity.getZoomScale() != 1.0f) {
                    float bmpWidth = name_bitmap.getWidth() * activity.getZoomScale();
                    float bmpHeight = name_bitmap.getHeight() * activity.getZoomScale();
                    name_bitmap = CommonMethod.scaleBitmap(name_bitmap, bmpWidth, bmpHeight);
                }
                LinearLayout linear;
                linear = new LinearLayout(activity.getApplicationContext());
                // The wrapper is 1.4 times as tall as the image, which leaves space around the box
                // so the EditText can be centred vertically over it.
                linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(name_bitmap.getHeight() * 1.4f)));    // hard-coding
                linear.setBackgroundColor(0);
                linear.setGravity(android.view.Gravity.CENTER);

                // 下地Box画像
                BitmapDrawable inputNameDrawable = new BitmapDrawable(resources, name_bitmap);
                ImageView inputNameImageView = new ImageView(activity.getApplicationContext());
                inputNameImageView.setImageDrawable(inputNameDrawable);
                inputNameImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linear.addView(inputNameImageView);
                viewHolder.inputNameFrame.addView(linear);
            }else {
                // 入力欄：画像のパスを取得
                input_name_path = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member-input_name.png";
                File inputNameBitmapFile2 = new File(input_name_path);
                String inputNamePath2 = inputNameBitmapFile2.getAbsolutePath();
                name_bitmap2 = BitmapLoader.loadBitmap(inputNamePath2);
                if(name_bitmap2 != null && activity.getZoomScale() != 1.0f) {
                    float bmpWidth = name_bitmap2.getWidth() * activity.getZoomScale();
                    float bmpHeight = name_bitmap2.getHeight() * activity.getZoomScale();
                    name_bitmap2 = CommonMethod.scaleBitmap(name_bitmap2, bmpWidth, bmpHeight);
                }
                // 下地Box画像
                BitmapDrawable inputNameDrawable = new BitmapDrawable(resources, name_bitmap2);
                viewHolder.inputNameFrame.setBackground(inputNameDrawable);
            }

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The name row sits 38 percent of the scale below the top of the card.
            params.topMargin = (int)(activity.getScale() * 0.38);
            viewHolder.inputNameFrame.setLayoutParams(params);

            final EditText inputName = new EditText(activity.getApplicationContext());
            inputName.setInputType(InputType.TYPE_CLASS_TEXT);
            inputName.setTextSize(14 * activity.getZoomScale());
            inputName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            inputName.setLines(1);
            inputName.setBackground(null);
            inputName.setTextColor(Color.rgb(34, 34, 34));
            // The user's own name is set first and is then replaced by the card's stored name on
            // every page except the membership card.
            inputName.setText(RootActivityImpl.memberInfo.getUserName());
            if(position != membershipPosition) inputName.setText(((MemberInfo) members.get(position)).getName());

            // 名前変更
            inputName.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the key-down of Enter is handled. It returns true to consume the key,
                    // so a single-line field never gets a newline, while every other key returns
                    // false and is typed normally.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                InputMethodManager imm = ((InputMethodManager) activity.getApplicationContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE));
                                // キーボードを隠す
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                String name = inputName.getText().toString();
                                inputName.setText(name);

                                if (position != membershipPosition) {   // メンバーシップ以外
                                    Bundle bundle = new Bundle();
                                    // The server position is counted as if the membership card
                                    // came first, so it is shifted by one when membershipFirst is
                                    // off. For example, page 0 is sent as "1".
                                    bundle.putString("position", String.valueOf((activity.membershipFirst)?position:position+1));
                                    bundle.putString("number", ((MemberInfo) members.get(position)).getNumber());
                                    bundle.putString("member_id", ((MemberInfo) members.get(position)).getMemberId());
                                    bundle.putString("shop_id", ((MemberInfo) members.get(position)).getShopId());
                                    bundle.putString("name", name);
                                    activity.navigateTo("CustomMemberAdapter", "update_membership_name",bundle);
                                }else {    // メンバーシップ
                                    // For the user's own card the name is saved locally, sent to
                                    // the settings screen and then shown again by reloading every
                                    // card.
                                    RootActivityImpl.memberInfo.setUserName(name);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("NAME", name);
                                    activity.navigateTo("SettingFragment", "update_name",bundle);
                                    activity.memberFragment2.reloadCards();
                                }
                                return true;

                            default:
                                break;

                        }
                    }
                    return false;
                }
            });

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The text starts 20 percent of the scale in from the left, past the left part of the
            // input-box image.
            params.leftMargin = (int)(activity.getScale() * 0.2);
            params.gravity = Gravity.CENTER_VERTICAL;
            inputName.setLayoutParams(params);

            viewHolder.inputNameFrame.addView(inputName);
        }

        // App Name 会員カードでアプリ名表示
        if(position != membershipPosition) {

            viewHolder.appNameText.setText(currentMember.getAppName());
            viewHolder.appNameText.setTextColor(Color.rgb(63, 63 ,63));
            viewHolder.appNameText.setTextSize(11 * activity.getZoomScale());
            params = new FrameLayout.LayoutParams((int)(activity.getScale() * 0.87), FrameLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int)(activity.getScale() * 0.58);
            params.leftMargin = (int)(activity.getScale() * 0.06);
            viewHolder.appNameText.setLayoutParams(params);
        }

        // バーコード
        params = new FrameLayout.LayoutParams((int)(activity.getScale()), (int)(activity.getScale() * 0.35));
        params.topMargin = (int)(activity.getScale() * 0.65); // 上辺のマージン
        viewHolder.barcodeFrame.setLayoutParams(params);

        if(RootActivityImpl.appConfig3.isMembershipBarcodeEnabled()) {

            viewHolder.barcodeFrame.setBackgroundColor(Color.WHITE);
        }

        viewHolder.barcodeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拡大表示無効の場合
                if(!resources.getString(R.string.open_dialog_barcode_flg).equals("1")) {
                    return;
                }
                if(position == membershipPosition && !RootActivityImpl.appConfig3.isMembershipBarcodeEnabled()) {
                    return;
                }
                if(!dialogShown) {

                    // The member is chosen by the pager's current item, not by this page's
                    // position, so the dialog always shows the card on screen.
                    int currentItem = activity.memberFragment2.viewPager.getCurrentItem();
                    String memberId = ((MemberInfo) members.get(currentItem)).getNumber();

                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE", "MEMBER");
                    if(position == membershipPosition){
                         // The membership number is zero-padded to seven digits, so "1234" becomes
                         // "0001234"; a non-numeric number throws NumberFormatException.
                         String number = String.format( "%1$07d",Integer.parseInt(memberId));
                        bundle.putString("MEMBERSHIP_NUMBER",number);
                    }else{
                        bundle.putString("MEMBERSHIP_NUMBER",memberId);
                    }
                    bundle.putInt("POSITION",currentItem);
                    bundle.putInt("MEMBERSHIP_POSITION",membershipPosition);

                    barcodeDialog = BarcodeDialogFragment.newInstance();
                    barcodeDialog.setArguments(bundle);
                    barcodeDialog.show(transaction, "Tag");
                    // This stays true until the dialog side calls setDialogShown(false), so
                    // repeated taps open only one dialog.
                    dialogShown = true;
                }
            }
        });

        // For example, a membership number of 42 becomes "0000042"; this padded value is what the
        // membership card encodes.
        memberNumber = String.format( "%1$07d",Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber()));

        // マージンを設定(これをしないと右寄せになる)
        // 先に大きさを定義
        params = new FrameLayout.LayoutParams((int)(activity.getScale() * 0.9), FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        viewHolder.barcodeImage.setLayoutParams(params);

        String coseNum = memberNumber;// バーコードの値
        BarcodeFormat codeforemat = BarcodeFormat.CODE_128;
        // Other cards encode their own stored number rather than the membership number.
        if(position != membershipPosition) coseNum = currentMember.getNumber();
        String encodeValue = coseNum; // エンコードする文字列
        // For this app id the format follows the number's length: 13 characters use EAN-13, 8 use
        // EAN-8, and any other length becomes Codabar. Only the Codabar path passes the value
        // through CommonMethod.ensureAlphaEnds first.
        if(activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
            if (coseNum.length() == 13) {
                codeforemat = BarcodeFormat.EAN_13;
            } else if (coseNum.length() == 8) {
                codeforemat = BarcodeFormat.EAN_8;
            //それ以外はCodabarにする
            } else {
                encodeValue = CommonMethod.ensureAlphaEnds(coseNum);
                codeforemat = BarcodeFormat.CODABAR;
            }
        } else {
            // Any barcodeType other than "1", "2" or "3", including "0", keeps the CODE_128
            // default.
            if (barcodeType.equals("2")) {
                encodeValue = CommonMethod.ensureAlphaEnds(coseNum);
                codeforemat = BarcodeFormat.CODABAR;
            } else {
                if (barcodeType.equals("1"))
                codeforemat = BarcodeFormat.EAN_13;
                else if (barcodeType.equals("3"))
                    codeforemat = BarcodeFormat.CODE_39;
            }
        }

        try {
            // If the chosen format rejects the value, for example EAN-13 with non-digit content,
            // encodeBarcode returns null and the unmodified number is encoded again as CODE_128.
            Bitmap codebmp = encodeBarcode(encodeValue, codeforemat, 1450, 250);
            if (codebmp == null)
                codebmp = encodeBarcode(coseNum, BarcodeFormat.CODE_128, 1450, 250);
            // With the membership barcode disabled the user's own card gets no barcode image,
            // which matches the click listener declining to open the dialog for it.
            if(RootActivityImpl.appConfig3.isMembershipBarcodeEnabled()) {
                viewHolder.barcodeImage.setImageBitmap(codebmp);
            }else{
                if(position != membershipPosition) {
                    viewHolder.barcodeImage.setImageBitmap(codebmp);
                }
            }
        } catch (WriterException e) {
        }

        viewHolder.userIdFrame.setOrientation(LinearLayout.HORIZONTAL);
        // This one LayoutParams object is shared by the frame, the "NO." label and the number
        // text, so all three are bottom-centred with the same margin.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = (int)(activity.getScale() * 0.006);
        viewHolder.userIdFrame.setLayoutParams(params);

        TextView id_no = new TextView(activity.getApplicationContext());
        id_no.setText("NO.");
        // Text sizes scale with the zoom factor and are divided by scaleFactor2.
        id_no.setTextSize(14 * activity.getZoomScale() / activity.scaleFactor2);
        id_no.setGravity(Gravity.BOTTOM);
        id_no.setTextColor(Color.rgb(14, 14, 14));
        id_no.setLayoutParams(params);

        // The "NO." label and the number follow the same visibility rule as the barcode image.
        if(RootActivityImpl.appConfig3.isMembershipBarcodeEnabled()) {

            viewHolder.userIdFrame.addView(id_no);
        }else{
            if(position != membershipPosition) {

                viewHolder.userIdFrame.addView(id_no);
            }
        }

        TextView id = new TextView(activity.getApplicationContext());
        if(position == membershipPosition){
            // The user's own card prints its stored number padded to seven digits, and parseInt
            // throws if that number is not numeric.
            id.setText( String.format( "%1$07d",Integer.parseInt(currentMember.getNumber())));
        }else{
            if (activity.appId.equals(resources.getString(R.string.app_id_kur_and_hotel_honban))) {
                coseNum = trimCode(coseNum);
            }
            // Numbers longer than 16 characters are cut to 16 and followed by "...", so a
            // 20-character number shows its first 16. trimCode only shortens 8- or 13-character
            // values, so it never meets this cut.
            id.setText((currentMember.getNumber().length()>16)?coseNum.substring(0, 16) + "...":coseNum);
        }
        id.setTextSize(26 * activity.getZoomScale() / activity.scaleFactor2);
        id.setTextColor(Color.rgb(14, 14, 14));
        id.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        id.setMaxLines(1);
        id.setLayoutParams(params);

        if(RootActivityImpl.appConfig3.isMembershipBarcodeEnabled()) {

            viewHolder.userIdFrame.addView(id);
        }else{
            if(position != membershipPosition) {

                viewHolder.userIdFrame.addView(id);
            }
        }

        container.addView(convertView);
        // The view is recorded by position here, and destroyItem removes the entry again.
        viewsByPosition.put(position, convertView);
        return convertView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Looks up the card layout's child views once per inflated page, so the binding code can reach
     * each one directly.
     */
    class CardViewHolder {
        FrameLayout cardFrame;
        FrameLayout memberCard;
        ImageView cardImage;
        ImageView memberIcon;
        FrameLayout inputNameFrame;
        TextView appNameText;
        FrameLayout barcodeFrame;
        ImageView barcodeImage;
        LinearLayout userIdFrame;

        CardViewHolder(View view) {
            cardFrame = view.findViewById(R.id.frame_card);
            memberCard = view.findViewById(R.id.member_card);
            cardImage = view.findViewById(R.id.img_card);
            memberIcon = view.findViewById(R.id.icon_member);
            inputNameFrame = view.findViewById(R.id.frame_input_name);
            appNameText = view.findViewById(R.id.txt_app_name);
            barcodeFrame = view.findViewById(R.id.frame_barcode);
            barcodeImage = view.findViewById(R.id.img_barcode);
            userIdFrame = view.findViewById(R.id.frame_user_id);
        }
    }

    /**
     * Called from outside the adapter, typically when the barcode dialog is dismissed, so that a
     * later tap can open it again.
     */
    public void setDialogShown(boolean dialogShown) {
        this.dialogShown = dialogShown;
    }
}
