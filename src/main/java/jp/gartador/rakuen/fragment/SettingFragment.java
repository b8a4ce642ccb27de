/*
 * Builds and runs the settings screen as a fragment. onCreate reads feature flags from the hosting
 * activity and the shared RootActivityImpl configuration, and onCreateView inflates a cached root
 * layout and starts a background thread. That thread's run method waits and then calls
 * buildContent on the main looper. buildContent assembles one vertical LinearLayout holding, in
 * order: the profile and identity rows, the attribute pickers, the favorite shops, the
 * notification and transfer cells, a version label and a menu table, using the inner row classes
 * for repeated cells. User edits are written into RootActivityImpl.memberInfo and reported through
 * callback.navigateTo as an action name plus a Bundle, while loaded images come back through
 * onImageLoaded. onDestroy releases the loader, pickers and views and nulls the activity, and the
 * delayed build checks for that before it runs.
 */
package jp.gartador.rakuen.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import navigation.FavoriteView;
import navigation.SettingsSpinner;

import app.settings.AppConfig2;
import android.os.CancellationSignal;
import app.settings.ShopItem2;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Acts as its own image callback, so loader results land in onImageLoaded. It is also the Runnable
 * started by onCreateView for the delayed build, and the FavoriteView listener whose changes are
 * forwarded as FAVORITE_CHANGE. The screen's state lives in the fields below and in the static
 * RootActivityImpl singletons it reads and writes.
 */
public class SettingFragment extends AbstractCommonFragment implements PalletImageLoader.ImageCallback, Runnable, FavoriteView.FavoriteChangeListener {
    /**
     * Table of favorite shop rows. It is created only in the favorite-category path of
     * buildContent (needsReload true), and onDestroy empties and drops it.
     */
    TableLayout favoriteTable;
    Uri imageUri;
    /**
     * Last image id passed to setPictureId, kept alongside the copy written into memberInfo.
     */
    int pictureId;
    /**
     * Pixel height of each favorite shop name row, also used as the top margin of the row's
     * divider. buildContent sets it from the scaled multi_setting image before any CategoryRow is
     * built, and it stays 0 until then.
     */
    int rowHeight;
    /**
     * Screen width in pixels, read from the display metrics in onCreate.
     */
    int screenWidth;
    /**
     * Dropdown pickers created by buildContent, one per attribute row. onDestroy calls release()
     * on each and nulls it. A single build creates either the work picker or the age picker, never
     * both, because the Japanese-site check picks one branch.
     */
    SettingsSpinner attr1Dialog;
    SettingsSpinner attr2Dialog;
    SettingsSpinner ageDialog;
    SettingsSpinner genderDialog;
    SettingsSpinner workDialog;
    ImageView logoView;
    /**
     * Image loader whose results arrive in onImageLoaded. onCreateView assigns it ahead of the
     * delayed buildContent, which calls loadImage on it. onDestroy releases it.
     */
    PalletImageLoader profileAccessor;
    /**
     * Hosting activity, cast in onCreate. onDestroy sets it to null, and the posted build in run
     * returns early when it finds null.
     */
    RootActivityImpl activity;
    /**
     * Display metrics used for dp-to-pixel conversions through TypedValue.applyDimension. For
     * example, 15 dp at density 2.0 becomes 30 px.
     */
    private DisplayMetrics displayMetrics;
    Resources resources;
    /**
     * Inflated root layout, cached across onCreateView calls so a returning fragment can reuse it
     * instead of rebuilding.
     */
    RelativeLayout rootView;
    /**
     * Full-width header picture at the top of the profile section. It is filled either from the
     * bundled setting_pic file or by onImageLoaded when the header image arrives.
     */
    ImageView birthdayImage;
    private TextView genderText;
    /**
     * Feature switches copied from appInfo in onCreate. They stay false when appInfo is null,
     * which hides the attribute section and the FavoriteView block.
     */
    boolean showAttributes;
    boolean showFavorites;
    private TextView workText;
    private TextView ageText;
    private TextView attr1Text;
    private TextView attr2Text;
    private TableLayout menuTable;
    /**
     * Pending request handle. onDestroy cancels it if one was set.
     */
    CancellationSignal requestTask;
    /**
     * Header image file id from appInfo, as a string. It is used to build the loader key and, in
     * onImageLoaded, to decide where a loaded bitmap goes.
     */
    String imageUrl;
    /**
     * Avatar view inside the profile icon frame. It exists only when the member branch of the
     * profile header was built, and setProfileImage and onImageLoaded draw into it.
     */
    ImageView avatarView;
    int pendingIndex;
    /**
     * showGuide adds the guide row to the menu table. showTranscodeOptions starts true and is
     * cleared in onCreate when appConfig2 reports transcoding unavailable; it gates the two
     * transfer cells.
     */
    boolean showGuide;
    boolean showTranscodeOptions;
    boolean showPublishSwitch;
    boolean showNewsSwitch;
    private ImageView birthdayArrow;
    private TextView birthdayText;
    /**
     * Copied from appInfo's favorite-shop-category flag, and it controls two things. onCreateView
     * re-inflates and rebuilds a reused layout when it is set. buildContent then shows the
     * favorite-category table instead of FavoriteView.
     */
    boolean needsReload;
    /**
     * Set to true by buildContent when memberInfo holds no birthday at build time.
     */
    boolean birthdayNotSet;
    private final int unsetIdA;
    private final int unsetIdB;
    /**
     * Each flag is set by a tap on the matching text view just before its picker opens, and
     * cleared by the first selection that follows. Selection callbacks not started by a tap
     * therefore return without touching memberInfo.
     */
    boolean genderPickPending;
    boolean agePickPending;
    boolean workPickPending;
    boolean attr1PickPending;
    boolean attr2PickPending;
    /**
     * Language code from AppSettings for activity.appId. It is compared with "ja" together with
     * activity.isJapanSite to choose between the work/age rows and the profile/how-to variants.
     */
    String language;



    /**
     * One favorite shop row: the shop name on a white background with a divider line drawn beneath
     * it.
     */
    private class CategoryRow extends TableRow
    {
        /**
         * Divider bitmap. Each buildRow call replaces it.
         */
        Bitmap lineBitmap;

        public CategoryRow(Context context)
        {
            super(context);
        } //end constructor.


        /**
         * Fills this row with the shop at the given index of RootActivityImpl.categoryData's shop
         * list, and returns the row itself so the caller can add it directly. The name box is
         * activity.getScale() wide and rowHeight tall, single line, ending in an ellipsis. Sizes
         * follow density times zoom: at density 2 and zoom 1.25, scale is 2.5, so the text is 17.5
         * sp and the divider is (int)(2 × 2.5) = 5 px tall.
         */
        private TableRow buildRow(int categoryListCount)
        {
            float scale = activity.getDensity() * activity.getZoomScale();

            FrameLayout frame = new FrameLayout(getActivity());
            //ショップ名の表示
            TextView textView = new TextView(getActivity());
            FrameLayout.LayoutParams textViewParam1 = new FrameLayout.LayoutParams((int) activity.getScale(), rowHeight);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setLayoutParams(textViewParam1);
            textView.setSingleLine();
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding((int)(activity.getScale() * 0.045), (int) (10 * scale), (int) (15 * scale), (int) (10 * scale));
            textView.setTextColor(Color.rgb(187, 187, 187));
            textView.setTextSize(activity.getZoomScale() * 14);
            textView.setText( RootActivityImpl.categoryData.getShopList().get(categoryListCount).getName());
            frame.addView(textView);
            //仕切り線
            lineBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
            // The divider is stretched to activity.getScale() wide and zoom times its height only
            // when zoom is not 1. At zoom 1 the file's own pixels are used.
            if( activity.getZoomScale() != 1.0f)
            {
                lineBitmap = CommonMethod.scaleBitmap(lineBitmap, activity.getScale(), lineBitmap.getHeight() * activity.getZoomScale());
            }
            ImageView lineView = new ImageView(getActivity());
            lineView.setImageBitmap(lineBitmap);
            lineView.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams viewParam1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(2 * scale));
            viewParam1.gravity = Gravity.TOP | Gravity.LEFT;
            // The divider's top margin equals the text height, so it sits directly under the name
            // inside the same FrameLayout.
            viewParam1.topMargin = rowHeight;
            lineView.setLayoutParams(viewParam1);
            frame.addView(lineView);


            this.addView(frame);
            return this;
        } //end buildRow.
    }

    /**
     * Layout params for favorite rows. The width and height arguments do not affect the result:
     * every row gets MATCH_PARENT in both directions.
     */
    private TableLayout.LayoutParams createTableParams(int width, int height)
    {
        return new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


    //MenuRow
    private class MenuRow extends TableRow
    {

        /**
         * One row of the menu table at the bottom of the screen. Each MenuRow is filled once, by
         * either buildMenuItem or buildCell, and both return the row itself.
         */
        public MenuRow(Context context)
        {
            super(context);
        } //end constructor.


        /**
         * Builds a row for a server-configured menu item: the center cell background, an icon read
         * from setting/<imageName>.png, and the bold gray title. Unlike buildCell, it attaches its
         * own click listener, which opens item.url in move_web with ACCESS set to 1. Icons are
         * resized only when zoom is not 1; for example, a 60×60 icon at zoom 1.5 becomes 90×90.
         */
        private TableRow buildMenuItem(final AppConfig2.MenuItem2 item)
        {
            float scale = activity.getDensity() * activity.getZoomScale();
            // 中央Cell
            Bitmap cellBackgroundBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/stting_cell_bg_center.png").getAbsolutePath());
            BitmapDrawable cellBackground = new BitmapDrawable(getResources(), cellBackgroundBitmap);

            File fileIcon = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/" + item.imageName + ".png");

            //背景
            this.setBackground(cellBackground);
            //アイコン
            int padding = (int)(20 * scale);
            final String sTitle = item.title;
            ImageView icon = new ImageView(getActivity());
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap loadedBitmap = BitmapLoader.loadBitmap(fileIcon.getAbsolutePath());
            if (activity.getZoomScale() != 1.0f) {
                loadedBitmap = CommonMethod.scaleBitmap(loadedBitmap, loadedBitmap.getWidth() * activity.getZoomScale(), loadedBitmap.getHeight() * activity.getZoomScale());
            }
            icon.setImageBitmap(loadedBitmap);

            icon.setPadding(padding, padding, padding, padding);

            //タイトル
            TextView label = new TextView(getActivity());
            label.setTextSize((int)(15 * activity.getZoomScale()));
            label.setTypeface(null, Typeface.BOLD);
            label.setGravity(Gravity.CENTER_VERTICAL);//縦中央
            label.setTextColor(Color.parseColor("#5b5b5a"));
            label.setMaxLines(1);
            label.setText(sTitle);

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;//縦中央
            this.addView(icon,params);

            params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The title starts 30 × scale px right of the icon, for example 90 px at scale 3.
            params.leftMargin = (int)(30 * scale);
            this.addView(label, params);
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseBundle bundle = new Bundle();
                    bundle.putString("MOVE_URL", item.url );
                    bundle.putString("ACCESS","1");
                    SettingFragment.this.callback.navigateTo(SettingFragment.this.tag,"move_web",bundle);
                }
            });

            return this;
        } //end buildMenuItem.



        /**
         * Builds a fixed menu row from an icon path relative to the image directory and a title.
         * isTop picks the top background; otherwise isCenter picks the center one; if both are
         * false, the bottom one is used. buildContent passes true/false for the FAQ row,
         * false/true for the middle rows and false/false for the account cancel row. The caller
         * must set the click listener, since this method attaches none.
         */
        private TableRow buildCell(String sImage,String sTitle ,boolean isTop,boolean isCenter)
        {
            float scale = activity.getDensity() * activity.getZoomScale();

            // 上部Cell
            Bitmap cellBackgroundBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/stting_cell_bg_top.png").getAbsolutePath());
            BitmapDrawable cellBackgroundTop = new BitmapDrawable(getResources(), cellBackgroundBitmap);
            // 中央Cell
            cellBackgroundBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/stting_cell_bg_center.png").getAbsolutePath());
            BitmapDrawable cellBackgroundCenter = new BitmapDrawable(getResources(), cellBackgroundBitmap);
            // 下部Cell
            cellBackgroundBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/stting_cell_bg_bottom.png").getAbsolutePath());
            BitmapDrawable cellBackgroundBottom = new BitmapDrawable(getResources(), cellBackgroundBitmap);
            File fileIcon = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + sImage);

            //背景
            if(isTop) {
                this.setBackground(cellBackgroundTop);
            }else if(isCenter) {
                this.setBackground(cellBackgroundCenter);
            } else {
                this.setBackground(cellBackgroundBottom);
            } //end if.
            //アイコン
            int padding = (int)(20 * scale);
            ImageView icon = new ImageView(getActivity());
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap loadedBitmap = BitmapLoader.loadBitmap(fileIcon.getAbsolutePath());
            // Same zoom rule as buildMenuItem: the icon is resized only when zoom differs from 1.
            if (activity.getZoomScale() != 1.0f) {
                loadedBitmap = CommonMethod.scaleBitmap(loadedBitmap, loadedBitmap.getWidth() * activity.getZoomScale(), loadedBitmap.getHeight() * activity.getZoomScale());
            }
            icon.setImageBitmap(loadedBitmap);

            icon.setPadding(padding, padding, padding, padding);

            //タイトル
            TextView label = new TextView(getActivity());
            label.setTextSize((int)(15 * activity.getZoomScale()));
            label.setTypeface(null, Typeface.BOLD);
            label.setGravity(Gravity.CENTER_VERTICAL);//縦中央
            label.setTextColor(Color.parseColor("#5b5b5a"));
            label.setMaxLines(1);
            label.setText(sTitle);

            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;//縦中央
            this.addView(icon,params);

            params = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = (int)(30 * scale);
            this.addView(label, params);

            return this;
        } //end buildCell.

    }

    //通知（配信許可）
    public class SettingCell extends FrameLayout {
        /**
         * Title view, created by setup. buildNotificationSection reads it directly to recolor
         * labels, so setup must run first.
         */
        private TextView label;
        /**
         * SeekBar that acts as an on/off switch. It is created only when setup gets a type other
         * than 0, and it is null for arrow cells.
         */
        private SeekBar toggle;
        /**
         * Backgrounds swapped onto the toggle to show its on and off states.
         */
        private Drawable onBackground;
        private Drawable offBackground;
        public SettingCell(Context context) { super(context); }
        /**
         * Fills the cell with a bold red title and then, by iType, with either a right arrow (0)
         * or a push-message switch (any other value). It must be called once after construction;
         * label and toggle are null until then. The title's left margin is 0.039 of
         * activity.getScale(), for example 39 px when getScale() returns 1000.
         */
        public void setup(String sTitle,int iType) //表示方法 0:右向き矢印、1:Switch
        {
            float scale = activity.getDensity() * activity.getZoomScale();
            //背景
            setBackgroundResource(R.drawable.favorite_table_bg);
            //コンテンツ設定
            label = new TextView(getContext());
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(Color.rgb(239, 59, 50));
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);//縦軸中央 | 標準で左
            label.setTextSize(14.0f * activity.getZoomScale());
            label.setText(sTitle);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) (activity.getScale() * 0.039);
            label.setLayoutParams(params);
            addView(label);

            //右矢印
            if(iType==0){
                Bitmap bitmapArrow = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_arrow.png").getAbsolutePath());
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(bitmapArrow);
                int paddingH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                params.rightMargin = (int)(25*scale);
                imageView.setLayoutParams(params);
                addView(imageView);
            }else{
                //view生成
                Bitmap switchBgBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_switch_bg.png").getAbsolutePath());
                if( activity.getZoomScale()!=1.0f )
                {
                    switchBgBitmap = CommonMethod.scaleBitmap(switchBgBitmap, switchBgBitmap.getWidth() * activity.getZoomScale(), switchBgBitmap.getHeight() * activity.getZoomScale() );
                }
                onBackground = new BitmapDrawable(getResources(), switchBgBitmap);
                toggle = new SeekBar(SettingFragment.this.getActivity());
                // The thumb is a square 0.115 of activity.getScale() on each side, for example 115
                // px when getScale() returns 1000.
                int side = (int) (activity.getScale() * 0.115);
                Bitmap thumbBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_switch_thumb.png").getAbsolutePath());
                Bitmap thumb = CommonMethod.scaleBitmap(thumbBitmap, (double) side, (double) side);
                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), thumb);
                toggle.setThumb(bitmapDrawable);
                toggle.setBackground(onBackground);
                // With no progress drawable, only the background image and the thumb are drawn, so
                // the bar reads as a two-state switch.
                toggle.setProgressDrawable(null);
                toggle.setPadding(5, 2, 5, 6);
                toggle.setThumbOffset(10);
                Bitmap switchOffBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_switch_bg_off.png").getAbsolutePath());
                offBackground = new BitmapDrawable(getResources(), switchOffBitmap);
                //配信状態
                if(RootActivityImpl.memberInfo.isPushMessageOn()==true){
                    toggle.setProgress(toggle.getMax());
                    toggle.setBackground(onBackground);
                }else{
                    toggle.setProgress(0);
                    toggle.setBackground(offBackground);
                }
                toggle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        final BaseBundle bundle = new Bundle();
                        if(toggle.getProgress() < toggle.getMax()/2d){
                            RootActivityImpl.memberInfo.setPushMessageOn(false);
                            toggle.setProgress(0);
                            bundle.putInt("NEWS_PUBLISH", 0);
                            toggle.setBackground(offBackground);
                        }else{
                            RootActivityImpl.memberInfo.setPushMessageOn(true);
                            toggle.setProgress(toggle.getMax());
                            bundle.putInt("NEWS_PUBLISH", 1);
                            toggle.setBackground(onBackground);
                        }
                        //更新確定のメッセージ送信
                        SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "PUBLISH_UPDATE", bundle);
                    }
                });
                // The switch is sized to the zoomed background bitmap and pinned right and
                // vertically centered. Under RIGHT gravity, the right margin sets its distance
                // from the edge.
                params = new FrameLayout.LayoutParams(switchBgBitmap.getWidth(), switchBgBitmap.getHeight());
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                params.leftMargin = (int)(450 * scale);
                params.rightMargin = (int) (25 * scale);
                toggle.setLayoutParams(params);

                addView(toggle);
            } //end if.
        } //end setup.

    }

    /**
     * Sets defaults before onCreate overrides them from the configuration. Every feature flag
     * starts false except showTranscodeOptions, and the language starts empty, so "ja" comparisons
     * fail until onCreate reads the real code.
     */
    public SettingFragment()
    {
        this.unsetIdA = -1;
        this.unsetIdB = -1;
        this.showAttributes = false;
        this.showFavorites = false;
        this.birthdayNotSet = false;
        this.genderPickPending = false;
        this.agePickPending = false;
        this.workPickPending = false;
        this.attr1PickPending = false;
        this.attr2PickPending = false;
        this.showGuide = false;
        this.showPublishSwitch = false;
        this.showNewsSwitch = false;
        this.showTranscodeOptions = true;
        this.language = "";
        this.pendingIndex = 0;
    }

    /**
     * Creates the note shown under the member number rows in registration mode. Margins are 10 dp
     * on top, 15 dp on each side and 30 dp at the bottom, for example 20, 30 and 60 px at density
     * 2.
     */
    private TextView buildRegisterNote() {
        TextView noteView = new TextView(getActivity());
        noteView.setTextSize(this.activity.getZoomScale() * 11.0f);
        noteView.setTextColor(Color.rgb(95, 95, 95));
        noteView.setText(getResources().getString(R.string.register_note));
        // setLineSpacing adds the text size in pixels and multiplies the normal line height by
        // 0.4. A 30 px normal line with 24 px text therefore takes 0.4 × 30 + 24 = 36 px.
        noteView.setLineSpacing(noteView.getTextSize(), 0.4f);
        int noteTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, this.displayMetrics);
        int noteSideMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, this.displayMetrics);
        int noteBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, this.displayMetrics);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = noteTopMargin;
        layoutParams.leftMargin = noteSideMargin;
        layoutParams.rightMargin = noteSideMargin;
        layoutParams.bottomMargin = noteBottomMargin;
        noteView.setLayoutParams(layoutParams);
        return noteView;
    }

    /**
     * Returns a vertical block made of a bold section title and the push-message switch cell. When
     * showTranscodeOptions is true, it adds two arrow cells that navigate to move_settingtrans and
     * move_transfer. Each cell is 50 dp times zoom tall: at density 2.0 and zoom 1.5, that is 50 ×
     * 2 × 1.5 = 150 px.
     */
    private LinearLayout buildNotificationSection() {
        LinearLayout section = new LinearLayout(getActivity());
        section.setOrientation(LinearLayout.VERTICAL);
        int cellHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, this.displayMetrics) * this.activity.getZoomScale());
        String tagText = getResources().getString(R.string.setting_notif_tag);
        TextView titleView = new TextView(getContext());
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(Color.rgb(63, 63, 63));
        titleView.setTextSize(this.activity.getZoomScale() * 17.0f);
        titleView.setText(tagText);
        int padLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, this.displayMetrics);
        int padBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, this.displayMetrics);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = padLeft;
        layoutParams.bottomMargin = padBottom;
        titleView.setLayoutParams(layoutParams);
        section.addView(titleView);
        String placeholderText = getResources().getString(R.string.setting_notif_placeholder);
        SettingCell placeholderCell = new SettingCell(getActivity());
        // Type 1 builds the switch. The label recolor below depends on setup having already
        // created the label.
        placeholderCell.setup(placeholderText, 1);
        placeholderCell.label.setTextColor(Color.rgb(187, 187, 187));
        // The gap below the switch is 40 dp normally and 20 dp when the activity is showing the
        // mypage.
        int placeholderBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, this.displayMetrics);
        if (this.activity.isMypageRequested) {
            placeholderBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, this.displayMetrics);
        }
        LinearLayout.LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
        cellLayoutParams.bottomMargin = placeholderBottom;
        placeholderCell.setLayoutParams(cellLayoutParams);
        section.addView(placeholderCell);
        if (this.showTranscodeOptions) {
            String transcodeChangeText = getResources().getString(R.string.setting_transcode_change_tag);
            SettingCell transcodeChangeCell = new SettingCell(getActivity());
            transcodeChangeCell.setup(transcodeChangeText, 0);
            transcodeChangeCell.label.setTextColor(Color.rgb(62, 62, 62));
            transcodeChangeCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "move_settingtrans", null);
                }
            });
            transcodeChangeCell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
            section.addView(transcodeChangeCell);
            String transcodeText = getResources().getString(R.string.setting_transcode_tag);
            SettingCell transcodeCell = new SettingCell(getActivity());
            transcodeCell.setup(transcodeText, 0);
            transcodeCell.label.setTextColor(Color.rgb(62, 62, 62));
            transcodeCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "move_transfer", null);
                }
            });
            transcodeCell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
            section.addView(transcodeCell);
        }
        return section;
    }

    /**
     * Builds the whole scrolling content on the main thread and appends it to setting_frame inside
     * rootView's scrollView1, so rootView and activity must both be set; run posts it only after
     * that. Sections go in a fixed order: identity block, attribute pickers, favorites,
     * notification section, version label, menu table. Each call creates new views and appends
     * them, which is why onCreateView inflates a fresh layout before a rebuild.
     */
    private void buildContent() {
        Bitmap bitmap;
        // Scale is density times zoom. At density 3.0 and zoom 1.0, 17 × scale places a view 51 px
        // in.
        float scale = this.activity.getDensity() * this.activity.getZoomScale();
        FrameLayout frameLayout = (FrameLayout) ((ScrollView) this.rootView.findViewById(R.id.scrollView1)).findViewById(R.id.setting_frame);
        LinearLayout content = new LinearLayout(getActivity());
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(contentParams);
        content.setOrientation(LinearLayout.VERTICAL);
        // The identity block takes one of three shapes. App-number mode shows only the app number
        // frame (the final else). Otherwise there is an optional profile header, followed by rows
        // chosen by showNameSection or isMemberEnabled.
        if (!this.activity.isAppNumberMode) {
            // The profile header is built only when isOfflineFlag is set and the screen is not the
            // Japanese site running in ja.
            if (!(this.activity.isJapanSite && this.language.equals("ja")) && this.activity.isOfflineFlag) {
                FrameLayout profileFrame = new FrameLayout(getActivity());
                LinearLayout.LayoutParams profileFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                profileFrame.setLayoutParams(profileFrameParams);
                this.birthdayImage = new ImageView(getActivity());
                this.birthdayImage.setScaleType(ImageView.ScaleType.FIT_XY);
                this.imageUrl = RootActivityImpl.appInfo.getHeaderImageFilesId();
                // A null or empty file id leaves headerPictureId at 0, which selects the bundled
                // setting_pic image. A positive id requests the remote header image instead.
                int headerPictureId = 0;
                if (!(this.imageUrl == null || this.imageUrl.equals(""))) {
                    headerPictureId = Integer.valueOf(this.imageUrl).intValue();
                }
                if (headerPictureId > 0) {
                    // use_image_v2023_api decides the request key format. "1" sends the bare id;
                    // any other value prefixes it with id=, so 57 becomes "id=57". The bare id is
                    // always passed as the third argument.
                    String apiFlag = this.activity.getString(R.string.use_image_v2023_api);
                    String imageKey = this.imageUrl;
                    if (!apiFlag.equals("1")) {
                        imageKey = "id=" + this.imageUrl;
                    }
                    this.profileAccessor.loadImage(this.activity, imageKey, this.imageUrl);
                } else {
                    Bitmap loadBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/setting_pic.png").getAbsolutePath());
                    if (this.activity.getZoomScale() != 1.0f) {
                        loadBitmap = CommonMethod.scaleBitmap(loadBitmap, ((float) loadBitmap.getWidth()) * this.activity.getZoomScale(), ((float) loadBitmap.getHeight()) * this.activity.getZoomScale());
                    }
                    this.birthdayImage = new ImageView(getActivity());
                    this.birthdayImage.setImageBitmap(loadBitmap);
                }
                // The header is full width and 0.568 of activity.getScale() tall, for example 568
                // px when getScale() returns 1000.
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (this.activity.getScale() * 0.568d));
                this.birthdayImage.setLayoutParams(imageParams);
                profileFrame.addView(this.birthdayImage);
                // Members also get an avatar frame with the profile icon as its background.
                // Tapping it navigates to setting_img_get, and setProfileImage later draws the
                // chosen picture into avatarView.
                if (this.activity.isMemberEnabled) {
                    Bitmap profileIconBitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/setting_profile_icon.png").getAbsolutePath()));
                    FrameLayout profileIconFrame = new FrameLayout(getActivity());
                    profileIconFrame.setBackground(new BitmapDrawable(getResources(), profileIconBitmap));
                    profileIconFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "setting_img_get", null);
                        }
                    });
                    FrameLayout.LayoutParams frameParamsEnabled = new FrameLayout.LayoutParams(profileIconBitmap.getWidth(), profileIconBitmap.getHeight());
                    frameParamsEnabled.gravity = Gravity.BOTTOM;
                    frameParamsEnabled.topMargin = (int) (345.0f * scale);
                    // The avatar frame takes the size of the zoomed icon bitmap and is offset 17 ×
                    // scale px from the left, for example 51 px at scale 3.
                    frameParamsEnabled.leftMargin = (int) (scale * 17.0f);
                    profileIconFrame.setLayoutParams(frameParamsEnabled);
                    this.avatarView = new ImageView(getActivity());
                    this.avatarView.setPadding((int) (2.0f * scale), (int) (2.0f * scale), (int) (2.0f * scale), (int) (2.0f * scale));
                    this.avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The avatar is requested only for a positive user image id, using the same
                    // key rule as the header. Until the image arrives, the frame shows just its
                    // icon background.
                    if (RootActivityImpl.memberInfo.getUserImageId() > 0) {
                        String pictureIdText = String.valueOf(RootActivityImpl.memberInfo.getUserImageId());
                        String avatarApiFlag = this.activity.getString(R.string.use_image_v2023_api);
                        String avatarKey = pictureIdText;
                        if (!avatarApiFlag.equals("1")) {
                            avatarKey = "id=" + pictureIdText;
                        }
                        this.profileAccessor.loadImage(getActivity(), avatarKey, pictureIdText);
                    }
                    FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    this.avatarView.setLayoutParams(avatarParams);
                    profileIconFrame.addView(this.avatarView);
                    profileFrame.addView(profileIconFrame);
                    // The size is truncated to a whole number before use, so zoom 1.25 gives (int)
                    // 12.5 = 12 sp rather than 12.5.
                    int textSize = (int) (this.activity.getZoomScale() * 10.0f);
                    String description = this.resources.getString(R.string.birthday_explain);
                    TextView descriptionView = new TextView(getActivity());
                    descriptionView.setTextSize((float) textSize);
                    descriptionView.setLineSpacing(1.2f, 1.2f);
                    descriptionView.setTextColor(Color.parseColor("#767573"));
                    descriptionView.setTypeface(null, Typeface.BOLD);
                    int descPadding = (int) (25.0f * scale);
                    descriptionView.setPadding(descPadding, (int) (10.0f * scale), descPadding, 0);
                    descriptionView.setText(description);
                    // The explanation text is 0.7 of getScale() wide and placed at 226 × scale px
                    // from the left and 424 × scale px from the top of the header frame.
                    FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.7d), ViewGroup.LayoutParams.WRAP_CONTENT);
                    descParams.gravity = Gravity.TOP;
                    descParams.topMargin = (int) (424.0f * scale);
                    descParams.leftMargin = (int) (226.0f * scale);
                    descriptionView.setLayoutParams(descParams);
                    profileFrame.addView(descriptionView);
                    content.addView(profileFrame);
                    // The birthday row: a label image centered in the row, an arrow at the end,
                    // and the date text aligned right with padding clearing the arrow.
                    FrameLayout birthdayFrame = new FrameLayout(getActivity());
                    LinearLayout.LayoutParams birthdayFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    birthdayFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
                    birthdayFrameParams.topMargin = (int) (this.activity.getScale() * 0.03d);
                    birthdayFrame.setLayoutParams(birthdayFrameParams);
                    Bitmap birthdayBitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getContext()).getImageDirectory() + "setting/section_1_birthday.png").getAbsolutePath()));
                    ImageView birthdayLabel = new ImageView(getActivity());
                    FrameLayout.LayoutParams birthdayLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    birthdayLabelParams.gravity = Gravity.CENTER;
                    birthdayLabel.setLayoutParams(birthdayLabelParams);
                    birthdayLabel.setImageBitmap(birthdayBitmap);
                    birthdayFrame.addView(birthdayLabel);
                    Bitmap arrowBitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/setting_icon_arrow.png").getAbsolutePath()));
                    this.birthdayArrow = new ImageView(getActivity());
                    this.birthdayArrow.setImageBitmap(arrowBitmap);
                    FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    arrowParams.rightMargin = (int) (this.activity.getScale() * 0.05d);
                    arrowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    this.birthdayArrow.setLayoutParams(arrowParams);
                    this.birthdayArrow.setVisibility(View.VISIBLE);
                    birthdayFrame.addView(this.birthdayArrow);
                    String birthdayHint = this.resources.getString(R.string.birthday_hint);
                    this.birthdayText = new TextView(getActivity());
                    FrameLayout.LayoutParams birthdayTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    birthdayTextParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    // The right padding of 0.09 of getScale() keeps the date text left of the
                    // arrow, which sits 0.05 of getScale() in from the edge.
                    int birthdayRightPadding = (int) (this.activity.getScale() * 0.09d);
                    this.birthdayText.setLayoutParams(birthdayTextParams);
                    this.birthdayText.setLines(1);
                    this.birthdayText.setMaxLines(1);
                    this.birthdayText.setHint(birthdayHint);
                    this.birthdayText.setBackground(null);
                    this.birthdayText.setPadding(0, 0, birthdayRightPadding, 0);
                    this.birthdayText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    this.birthdayText.setTextColor(Color.rgb(0, 0, 0));
                    this.birthdayText.setTextSize(this.activity.getZoomScale() * 12.0f);
                    // With no stored birthday, the row keeps its hint and arrow, and tapping the
                    // label opens the date picker. With a stored birthday, it shows the date and
                    // cannot be changed here.
                    String existingBirthday = RootActivityImpl.memberInfo.getUserBirthday();
                    if (existingBirthday == null || existingBirthday.equals("")) {
                        this.birthdayNotSet = true;
                        birthdayLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The check is repeated at tap time. Once a birthday has been
                                // stored, later taps open nothing even though the listener stays
                                // attached.
                                if (RootActivityImpl.memberInfo.getUserBirthday() == null || RootActivityImpl.memberInfo.getUserBirthday().equals(""))
                                {
                                    FragmentTransaction transaction = SettingFragment.this.getActivity().getSupportFragmentManager().beginTransaction();
                                    BirthdayDatePickerFragment.newInstance().show(transaction, "Tag");
                                }
                            }
                        });
                    } else {
                        // Locales whose name contains ja, or that equal zh_TW or yo, show the
                        // stored string unchanged. Locales containing th or vi show the three
                        // slash-separated parts reversed, so a/b/c becomes c/b/a. Every other
                        // locale shows b/c/a.
                        if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
                        {
                            this.birthdayText.setText(RootActivityImpl.memberInfo.getUserBirthday());
                        } else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                            String[] birthdayParts = RootActivityImpl.memberInfo.getUserBirthday().split("/");
                            this.birthdayText.setText(birthdayParts[2] + "/" + birthdayParts[1] + "/" + birthdayParts[0]);
                        } else {
                            String[] birthdayParts2 = RootActivityImpl.memberInfo.getUserBirthday().split("/");
                            this.birthdayText.setText(birthdayParts2[1] + "/" + birthdayParts2[2] + "/" + birthdayParts2[0]);
                        }
                        // A filled birthday is shown as large bold text at 30 × zoom, disabled,
                        // with the arrow removed from the layout.
                        this.birthdayText.setTypeface(null, Typeface.BOLD);
                        this.birthdayText.setTextSize(this.activity.getZoomScale() * 30.0f);
                        this.birthdayText.setEnabled(false);
                        this.birthdayArrow.setVisibility(View.GONE);
                    }
                    birthdayFrame.addView(this.birthdayText);
                    content.addView(birthdayFrame);
                } else {
                    content.addView(profileFrame);
                }
            }
            // Right padding shared by the name, mail and member number fields: 0.04 of getScale(),
            // for example 40 px at 1000.
            int inputPadding = (int) (this.activity.getScale() * 0.04d);
            LinearLayout attributesSection = new LinearLayout(getActivity());
            LinearLayout.LayoutParams attributesSectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            attributesSectionParams.topMargin = (int) (this.activity.getScale() * 0.03d);
            attributesSection.setLayoutParams(attributesSectionParams);
            attributesSection.setOrientation(LinearLayout.VERTICAL);
            // When the name section is enabled, the name, mail and member number rows follow, plus
            // the registration note in registration mode.
            if (RootActivityImpl.appConfig3.showNameSection) {
                Bitmap nameSectionBitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/section_1_name.png").getAbsolutePath()));
                FrameLayout nameFrame = new FrameLayout(getActivity());
                nameFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                nameFrame.setBackground(new BitmapDrawable(getResources(), nameSectionBitmap));
                // On the mypage, the name editor is left out, so the frame shows only its
                // background image.
                if (!this.activity.isMypageRequested) {
                    String placeholder = this.resources.getString(R.string.username_not_selected);
                    final EditText nameEdit = new EditText(getActivity());
                    nameEdit.setBackground(null);
                    nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    nameEdit.setTextSize(this.activity.getZoomScale() * 16.0f);
                    nameEdit.setHint(placeholder);
                    nameEdit.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    nameEdit.setLines(1);
                    nameEdit.setPadding(0, 0, inputPadding, 0);
                    String existingName = RootActivityImpl.memberInfo.getUserName();
                    if (existingName != null && !existingName.equals("")) {
                        nameEdit.setText(RootActivityImpl.memberInfo.getUserName());
                    }
                    FrameLayout.LayoutParams nameEditParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.7d), nameSectionBitmap.getHeight());
                    nameEditParams.gravity = Gravity.END;
                    nameEdit.setLayoutParams(nameEditParams);
                    nameEdit.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            // Only a key-down of Enter commits the text, and all other keys fall through
                            // so normal editing continues.
                            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {

                            } else {
                                ((InputMethodManager) SettingFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                                String nameText = nameEdit.getText().toString();
                                nameEdit.setText(nameText);
                                RootActivityImpl.memberInfo.setUserName(nameText);
                                BaseBundle bundle = new Bundle();
                                bundle.putString("NAME", nameText);
                                SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "update_name", bundle);
                                return true;
                            }

                            return false;
                        }
                    });
                    nameFrame.addView(nameEdit);
                }
                // The name frame enters the layout only in registration mode. Otherwise it is
                // built but not added.
                if (this.activity.isRegistrationMode) {
                    attributesSection.addView(nameFrame);
                }
                // attributesSection is added even when it holds nothing, and it still adds its top
                // margin of 0.03 of getScale().
                content.addView(attributesSection);
                LinearLayout mailSectionLayout = new LinearLayout(getActivity());
                mailSectionLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mailSectionLayout.setOrientation(LinearLayout.VERTICAL);
                Bitmap mailSectionBitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/section_1_mail_address.png").getAbsolutePath()));
                FrameLayout mailFrame = new FrameLayout(getActivity());
                mailFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mailFrame.setBackground(new BitmapDrawable(getResources(), mailSectionBitmap));
                TextView mailLabel = new TextView(getActivity());
                // Dividing by activity.scaleFactor2 shrinks the label's text size by that factor.
                // With zoom 1 and scaleFactor2 of 2, the size is 8 sp.
                mailLabel.setTextSize((this.activity.getZoomScale() * 16.0f) / this.activity.scaleFactor2);
                mailLabel.setTextColor(Color.rgb(187, 187, 187));
                mailLabel.setTypeface(Typeface.DEFAULT_BOLD);
                // The gray label at the left shows the contact mail from appConfig3, while the
                // editor on the right holds the member's own address.
                mailLabel.setText(RootActivityImpl.appConfig3.getContactMail());
                mailLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams mailLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mailSectionBitmap.getHeight());
                mailLabelParams.leftMargin = (int) (this.activity.getScale() * 0.04d);
                mailLabelParams.gravity = Gravity.START;
                mailLabel.setLayoutParams(mailLabelParams);
                mailFrame.addView(mailLabel);
                String mailPlaceholder = this.resources.getString(R.string.username_not_selected);
                final EditText mailEdit = new EditText(getActivity());
                mailEdit.setBackground(null);
                mailEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                mailEdit.setTextSize(this.activity.getZoomScale() * 16.0f);
                mailEdit.setHint(mailPlaceholder);
                mailEdit.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                mailEdit.setLines(1);
                mailEdit.setPadding(0, 0, inputPadding, 0);
                String existingMail = RootActivityImpl.memberInfo.getMailAddress();
                if (existingMail != null && !existingMail.equals("")) {
                    mailEdit.setText(existingMail);
                }
                FrameLayout.LayoutParams mailEditParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.7d), mailSectionBitmap.getHeight());
                mailEditParams.gravity = Gravity.END;
                mailEdit.setLayoutParams(mailEditParams);
                mailEdit.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        // Like the name field, only an Enter key-down commits the text. The
                        // address is stored in memberInfo and sent with update_mail_address under
                        // the bundle key NAME.
                        if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {

                        } else {
                            ((InputMethodManager) SettingFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                            String mailText = mailEdit.getText().toString();
                            mailEdit.setText(mailText);
                            RootActivityImpl.memberInfo.setMailAddress(mailText);
                            BaseBundle bundle = new Bundle();
                            bundle.putString("NAME", mailText);
                            SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "update_mail_address", bundle);
                            return true;
                        }

                        return false;
                    }
                });
                mailFrame.addView(mailEdit);
                mailSectionLayout.addView(mailFrame);
                content.addView(mailSectionLayout);
                // Member number row on the section_1_member background, shown in the OSP-DIN asset
                // font.
                bitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/section_1_member.png").getAbsolutePath()));
                FrameLayout memberFrame = new FrameLayout(getActivity());
                memberFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                memberFrame.setBackground(new BitmapDrawable(getResources(), bitmap));
                TextView memberNumberText = new TextView(getActivity());
                memberNumberText.setInputType(InputType.TYPE_CLASS_TEXT);
                memberNumberText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
                memberNumberText.setTextSize((this.activity.getZoomScale() * 36.0f) / this.activity.scaleFactor2);
                memberNumberText.setTextColor(Color.BLACK);
                memberNumberText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                memberNumberText.setPadding(0, 0, inputPadding, 0);
                // The %1$07d format zero-pads to seven digits, so 42 becomes 0000042. Numbers with
                // more digits are printed in full.
                memberNumberText.setText(String.format("%1$07d", new Object[]{Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber())}));
                FrameLayout.LayoutParams memberTextParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.7d), bitmap.getHeight());
                memberTextParams.gravity = Gravity.END;
                memberNumberText.setLayoutParams(memberTextParams);
                memberFrame.addView(memberNumberText);
                // Only a display_member_no resource value of "1" shows the row. For any other
                // value the row is GONE, though it is still added.
                if (this.resources.getString(R.string.display_member_no).equals("1")) {
                    memberFrame.setVisibility(View.VISIBLE);
                } else {
                    memberFrame.setVisibility(View.GONE);
                }
                content.addView(memberFrame);
                if (this.activity.isRegistrationMode) {
                    content.addView(buildRegisterNote());
                }
            } else if (this.activity.isMemberEnabled) {
                Bitmap nameSectionBitmap2 = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/section_1_name.png").getAbsolutePath()));
                FrameLayout nameFrame2 = new FrameLayout(getActivity());
                nameFrame2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                nameFrame2.setBackground(new BitmapDrawable(getResources(), nameSectionBitmap2));
                if (!this.activity.isMypageRequested) {
                    String placeholder2 = this.resources.getString(R.string.username_not_selected);
                    final EditText nameEdit2 = new EditText(getActivity());
                    nameEdit2.setBackground(null);
                    nameEdit2.setInputType(InputType.TYPE_CLASS_TEXT);
                    nameEdit2.setTextSize(this.activity.getZoomScale() * 16.0f);
                    nameEdit2.setHint(placeholder2);
                    nameEdit2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    nameEdit2.setLines(1);
                    nameEdit2.setPadding(0, 0, inputPadding, 0);
                    String existingName2 = RootActivityImpl.memberInfo.getUserName();
                    if (existingName2 != null && !existingName2.equals("")) {
                        nameEdit2.setText(RootActivityImpl.memberInfo.getUserName());
                    }
                    FrameLayout.LayoutParams nameEditParams2 = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.7d), nameSectionBitmap2.getHeight());
                    nameEditParams2.gravity = Gravity.END;
                    nameEdit2.setLayoutParams(nameEditParams2);
                    nameEdit2.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER) {

                            } else {
                                ((InputMethodManager) SettingFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                                String nameText2 = nameEdit2.getText().toString();
                                nameEdit2.setText(nameText2);
                                RootActivityImpl.memberInfo.setUserName(nameText2);
                                BaseBundle bundle = new Bundle();
                                bundle.putString("NAME", nameText2);
                                SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "update_name", bundle);
                                return true;
                            }

                            return false;
                        }
                    });
                    nameFrame2.addView(nameEdit2);
                }
                if (this.activity.isRegistrationMode) {
                    attributesSection.addView(nameFrame2);
                }
                content.addView(attributesSection);
                bitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/section_1_member.png").getAbsolutePath()));
                FrameLayout memberFrame2 = new FrameLayout(getActivity());
                memberFrame2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                memberFrame2.setBackground(new BitmapDrawable(getResources(), bitmap));
                TextView memberNumberText2 = new TextView(getActivity());
                memberNumberText2.setInputType(InputType.TYPE_CLASS_TEXT);
                memberNumberText2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
                memberNumberText2.setTextSize((this.activity.getZoomScale() * 36.0f) / this.activity.scaleFactor2);
                memberNumberText2.setTextColor(Color.BLACK);
                memberNumberText2.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                memberNumberText2.setPadding(0, 0, inputPadding, 0);
                memberNumberText2.setText(String.format("%1$07d", new Object[]{Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber())}));
                FrameLayout.LayoutParams memberTextParams2 = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.7d), bitmap.getHeight());
                memberTextParams2.gravity = Gravity.END;
                memberNumberText2.setLayoutParams(memberTextParams2);
                memberFrame2.addView(memberNumberText2);
                if (this.resources.getString(R.string.display_member_no).equals("1")) {
                    memberFrame2.setVisibility(View.VISIBLE);
                } else {
                    memberFrame2.setVisibility(View.GONE);
                }
                content.addView(memberFrame2);
                if (this.activity.isRegistrationMode) {
                    content.addView(buildRegisterNote());
                }
            } else {
                // Non-members see only the member number, followed by a bottom gap of 0.05 of
                // getScale().
                bitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/section_1_member.png").getAbsolutePath()));
                FrameLayout memberFrame3 = new FrameLayout(getActivity());
                LinearLayout.LayoutParams memberFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                memberFrameParams.bottomMargin = (int) (this.activity.getScale() * 0.05d);
                memberFrame3.setLayoutParams(memberFrameParams);
                memberFrame3.setBackground(new BitmapDrawable(getResources(), bitmap));
                TextView memberNumberText3 = new TextView(getActivity());
                memberNumberText3.setInputType(InputType.TYPE_CLASS_TEXT);
                memberNumberText3.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
                memberNumberText3.setTextSize((this.activity.getZoomScale() * 36.0f) / this.activity.scaleFactor2);
                memberNumberText3.setTextColor(Color.BLACK);
                memberNumberText3.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                memberNumberText3.setPadding(0, 0, inputPadding, 0);
                memberNumberText3.setText(String.format("%1$07d", new Object[]{Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber())}));
                FrameLayout.LayoutParams memberTextParams3 = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.7d), bitmap.getHeight());
                memberTextParams3.gravity = Gravity.END;
                memberNumberText3.setLayoutParams(memberTextParams3);
                memberFrame3.addView(memberNumberText3);
                if (this.resources.getString(R.string.display_member_no).equals("1")) {
                    memberFrame3.setVisibility(View.VISIBLE);
                } else {
                    memberFrame3.setVisibility(View.GONE);
                }
                content.addView(memberFrame3);
            }
        } else {
            // App-number mode shows the number on the list_app_number_zr background. Its text size
            // is not divided by scaleFactor2, and the text is wrap-sized, pinned right with a
            // margin of 0.04 of getScale().
            bitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getContext()).getImageDirectory() + "setting/list_app_number_zr.png").getAbsolutePath()));
            FrameLayout memberNumberFrame = new FrameLayout(getActivity());
            LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.topMargin = (int) (this.activity.getScale() * 0.05d);
            memberNumberFrame.setLayoutParams(frameParams);
            memberNumberFrame.setBackground(new BitmapDrawable(getResources(), bitmap));
            TextView memberNumberText = new TextView(getActivity());
            memberNumberText.setInputType(InputType.TYPE_CLASS_TEXT);
            memberNumberText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            memberNumberText.setTextSize(this.activity.getZoomScale() * 36.0f);
            memberNumberText.setTextColor(Color.BLACK);
            memberNumberText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            memberNumberText.setText(String.format("%1$07d", new Object[]{Integer.valueOf(RootActivityImpl.memberInfo.getMembershipNumber())}));
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            textParams.rightMargin = (int) (this.activity.getScale() * 0.04d);
            memberNumberText.setLayoutParams(textParams);
            memberNumberFrame.addView(memberNumberText);
            content.addView(memberNumberFrame);
        }
        // The attribute pickers appear only when all four hold: the activity allows attributes,
        // appInfo turned them on, isMaintenanceFlag is set, and the screen is not the mypage.
        if (this.activity.isAttributeEnabled && this.showAttributes && this.activity.isMaintenanceFlag && !this.activity.isMypageRequested) {
            bitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/attribute.png").getAbsolutePath()));
            LinearLayout genderSection = new LinearLayout(getActivity());
            genderSection.setBackground(new BitmapDrawable(getResources(), bitmap));
            LinearLayout.LayoutParams genderSectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap above the section, 0.05 of getScale(), is added only outside registration
            // mode.
            if (!this.activity.isRegistrationMode) {
                genderSectionParams.topMargin = (int) (this.activity.getScale() * 0.05d);
            }
            genderSection.setLayoutParams(genderSectionParams);
            genderSection.setOrientation(LinearLayout.VERTICAL);
            String placeholder3 = this.resources.getString(R.string.username_not_selected);
            FrameLayout genderRow = new FrameLayout(getActivity());
            LinearLayout.LayoutParams genderRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The first picker row starts 0.072 of getScale() below the section top. Each row's
            // text box is 0.22 of the attribute image height, so a 600 px image gives 132 px rows.
            genderRowParams.topMargin = (int) (this.activity.getScale() * 0.072d);
            genderRow.setLayoutParams(genderRowParams);
            genderRow.setBackground(null);
            String dialogTitle = this.resources.getString(R.string.dialog_attribute_title);
            // The gender choices come from a resource array, and the listener maps the selected
            // index back into this same list.
            final ArrayList<String> genderItems = new ArrayList<>(Arrays.asList(this.resources.getStringArray(R.array.array_gender_attr)));
            this.genderDialog = CommonMethod.createDropdownSpinner(getActivity(), genderItems);
            this.genderDialog.set_title(dialogTitle);
            this.genderDialog.set_cancelable(true);
            // Only a selection that follows a tap is committed. It updates the visible text and
            // memberInfo, then sends update_gender with the chosen string under GENDER.
            AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                    if (!SettingFragment.this.genderPickPending) {
                        return;
                    }
                    SettingFragment.this.genderPickPending = false;
                    String selectedGender = genderItems.get(i);
                    SettingFragment.this.genderText.setText(selectedGender);
                    RootActivityImpl.memberInfo.setGender(selectedGender);
                    BaseBundle bundle = new Bundle();
                    bundle.putString("GENDER", selectedGender);
                    SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "update_gender", bundle);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };
            // The listener is registered twice, both as the normal listener and as the
            // even-if-unchanged one. Choosing the item that is already selected therefore still
            // commits and sends the update.
            this.genderDialog.setOnItemSelectedListener(genderListener);
            this.genderDialog.setOnItemSelectedEvenIfUnchangedListener(genderListener);
            // The picker stays invisible, and the text view beside it is what the user taps.
            this.genderDialog.setVisibility(View.INVISIBLE);
            this.genderText = new TextView(getActivity());
            this.genderText.setTextSize(this.activity.getZoomScale() * 16.0f);
            this.genderText.setTextColor(Color.BLACK);
            this.genderText.setHint(placeholder3);
            this.genderText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            this.genderText.setPadding(20, 0, 0, 0);
            String existingGender = RootActivityImpl.memberInfo.getGender();
            if (existingGender != null && !existingGender.equals("")) {
                this.genderText.setText(existingGender);
            }
            this.genderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag must be set before performClick opens the picker, or the resulting
                    // selection would be ignored.
                    SettingFragment.this.genderPickPending = true;
                    SettingFragment.this.genderDialog.performClick();
                }
            });
            FrameLayout.LayoutParams genderTextParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.547d), (int) (((double) bitmap.getHeight()) * 0.22d));
            genderTextParams.gravity = Gravity.END;
            genderTextParams.rightMargin = (int) (this.activity.getScale() * 0.04d);
            this.genderText.setLayoutParams(genderTextParams);
            genderRow.addView(this.genderText);
            genderSection.addView(genderRow);
            // The Japanese site in ja shows an occupation row; every other combination shows an
            // age row. Both follow the same tap-then-select pattern as gender.
            if (this.activity.isJapanSite && this.language.equals("ja")) {
                FrameLayout workRow = new FrameLayout(getActivity());
                workRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                workRow.setBackground(null);
                final ArrayList<String> workItems = new ArrayList<>(Arrays.asList(this.resources.getStringArray(R.array.array_work)));
                this.workDialog = CommonMethod.createDropdownSpinner(getActivity(), workItems);
                this.workDialog.set_title(dialogTitle);
                this.workDialog.set_cancelable(true);
                AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                        if (!SettingFragment.this.workPickPending) {
                            return;
                        }
                        SettingFragment.this.workPickPending = false;
                        String selectedWork = workItems.get(i);
                        SettingFragment.this.workText.setText(selectedWork);
                        RootActivityImpl.memberInfo.setJobs(selectedWork);
                        BaseBundle bundle = new Bundle();
                        bundle.putString("WORK", selectedWork);
                        SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "update_work", bundle);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                };
                this.workDialog.setOnItemSelectedListener(workListener);
                this.workDialog.setOnItemSelectedEvenIfUnchangedListener(workListener);
                this.workDialog.setVisibility(View.INVISIBLE);
                this.workText = new TextView(getActivity());
                this.workText.setTextColor(Color.BLACK);
                this.workText.setTextSize(this.activity.getZoomScale() * 16.0f);
                this.workText.setHint(placeholder3);
                this.workText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                this.workText.setPadding(20, 0, 0, 0);
                String existingWork = RootActivityImpl.memberInfo.getJobs();
                if (!(existingWork == null || existingWork.equals(""))) {
                    this.workText.setText(existingWork);
                }
                this.workText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SettingFragment.this.workPickPending = true;
                        SettingFragment.this.workDialog.performClick();
                    }
                });
                FrameLayout.LayoutParams workTextParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.547d), (int) (((double) bitmap.getHeight()) * 0.22d));
                workTextParams.gravity = Gravity.END;
                workTextParams.rightMargin = (int) (this.activity.getScale() * 0.04d);
                this.workText.setLayoutParams(workTextParams);
                workRow.addView(this.workText);
                genderSection.addView(workRow);
            } else {
                FrameLayout ageRow = new FrameLayout(getActivity());
                ageRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ageRow.setBackground(null);
                final ArrayList<String> ageItems = new ArrayList<>(Arrays.asList(this.resources.getStringArray(R.array.array_age_attr)));
                this.ageDialog = CommonMethod.createDropdownSpinner(getActivity(), ageItems);
                this.ageDialog.set_title(dialogTitle);
                this.ageDialog.set_cancelable(true);
                AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                        if (!SettingFragment.this.agePickPending) {
                            return;
                        }
                        SettingFragment.this.agePickPending = false;
                        String selectedAge = ageItems.get(i);
                        SettingFragment.this.ageText.setText(selectedAge);
                        RootActivityImpl.memberInfo.setAge(selectedAge);
                        BaseBundle bundle = new Bundle();
                        bundle.putString("AGE", selectedAge);
                        SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "update_age", bundle);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                };
                this.ageDialog.setOnItemSelectedListener(ageListener);
                this.ageDialog.setOnItemSelectedEvenIfUnchangedListener(ageListener);
                this.ageDialog.setVisibility(View.INVISIBLE);
                this.ageText = new TextView(getActivity());
                this.ageText.setTextColor(Color.BLACK);
                this.ageText.setTextSize(this.activity.getZoomScale() * 16.0f);
                this.ageText.setHint(placeholder3);
                this.ageText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                this.ageText.setPadding(20, 0, 0, 0);
                String existingAge = RootActivityImpl.memberInfo.getAge();
                if (!(existingAge == null || existingAge.equals(""))) {
                    this.ageText.setText(existingAge);
                }
                this.ageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SettingFragment.this.agePickPending = true;
                        SettingFragment.this.ageDialog.performClick();
                    }
                });
                FrameLayout.LayoutParams ageTextParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.547d), (int) (((double) bitmap.getHeight()) * 0.22d));
                ageTextParams.gravity = Gravity.END;
                ageTextParams.rightMargin = (int) (this.activity.getScale() * 0.04d);
                this.ageText.setLayoutParams(ageTextParams);
                ageRow.addView(this.ageText);
                genderSection.addView(ageRow);
            }

            FrameLayout attr1Row = new FrameLayout(getActivity());
            attr1Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            attr1Row.setBackground(null);
            TextView attr1ItemLabel = new TextView(getActivity());
            attr1ItemLabel.setTextColor(Color.rgb(187, 187, 187));
            attr1ItemLabel.setTextSize(this.activity.getZoomScale() * 16.0f);
            attr1ItemLabel.setGravity(Gravity.CENTER_VERTICAL);
            attr1ItemLabel.setLines(1);
            attr1ItemLabel.setText(RootActivityImpl.appInfo.getUsersPropertyParam1Name());
            FrameLayout.LayoutParams attr1ItemLabelParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.5d), (int) (((double) bitmap.getHeight()) * 0.22d));
            attr1ItemLabelParams.gravity = Gravity.START;
            attr1ItemLabelParams.leftMargin = (int) (this.activity.getScale() * 0.039d);
            attr1ItemLabel.setLayoutParams(attr1ItemLabelParams);
            attr1Row.addView(attr1ItemLabel);
            // When appInfo has no values for the first custom attribute, the picker is built over
            // an empty list.
            this.attr1Dialog = RootActivityImpl.appInfo.getUsersPropertyParam1Values() != null ? CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam1Values()) : CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<>());
            this.attr1Dialog.set_title(dialogTitle);
            this.attr1Dialog.set_cancelable(true);
            AdapterView.OnItemSelectedListener attr1Listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                    if (!SettingFragment.this.attr1PickPending) {
                        return;
                    }
                    SettingFragment.this.attr1PickPending = false;
                    // The chosen value is read again from appInfo's list at the selected index,
                    // not from the picker's own copy.
                    String selectedAttr1 = (String) RootActivityImpl.appInfo.getUsersPropertyParam1Values().get(i);
                    SettingFragment.this.attr1Text.setText(selectedAttr1);
                    RootActivityImpl.memberInfo.setPropertyParam1(selectedAttr1);
                    BaseBundle bundle = new Bundle();
                    bundle.putString("ATTR1", selectedAttr1);
                    SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "update_attr1", bundle);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };
            this.attr1Dialog.setOnItemSelectedListener(attr1Listener);
            this.attr1Dialog.setOnItemSelectedEvenIfUnchangedListener(attr1Listener);
            this.attr1Dialog.setVisibility(View.INVISIBLE);
            this.attr1Text = new TextView(getActivity());
            this.attr1Text.setTextColor(Color.BLACK);
            // This size is truncated to a whole number, unlike the second attribute's text, so
            // zoom 1.1 gives (int) 17.6 = 17 sp.
            this.attr1Text.setTextSize((int) (this.activity.getZoomScale() * 16.0f));
            this.attr1Text.setHint(placeholder3);
            this.attr1Text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            this.attr1Text.setPadding(20, 0, 0, 0);
            String existingAttr1 = RootActivityImpl.memberInfo.getPropertyParam1();
            if (!(existingAttr1 == null || existingAttr1.equals(""))) {
                this.attr1Text.setText(existingAttr1);
            }
            this.attr1Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingFragment.this.attr1PickPending = true;
                    SettingFragment.this.attr1Dialog.performClick();
                }
            });
            FrameLayout.LayoutParams attr1TextParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.547d), (int) (((double) bitmap.getHeight()) * 0.22d));
            attr1TextParams.gravity = Gravity.END;
            attr1TextParams.rightMargin = (int) (this.activity.getScale() * 0.04d);
            this.attr1Text.setLayoutParams(attr1TextParams);
            attr1Row.addView(this.attr1Text);
            genderSection.addView(attr1Row);
            FrameLayout attr2Row = new FrameLayout(getActivity());
            attr2Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            attr2Row.setBackground(null);
            TextView attr2ItemLabel = new TextView(getActivity());
            attr2ItemLabel.setTextColor(Color.rgb(187, 187, 187));
            attr2ItemLabel.setTextSize((int) (this.activity.getZoomScale() * 16.0f));
            attr2ItemLabel.setGravity(Gravity.CENTER_VERTICAL);
            attr2ItemLabel.setLines(1);
            attr2ItemLabel.setText(RootActivityImpl.appInfo.getUsersPropertyParam2Name());
            FrameLayout.LayoutParams attr2ItemLabelParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.5d), (int) (((double) bitmap.getHeight()) * 0.22d));
            attr2ItemLabelParams.gravity = Gravity.START;
            attr2ItemLabelParams.leftMargin = (int) (this.activity.getScale() * 0.039d);
            attr2ItemLabel.setLayoutParams(attr2ItemLabelParams);
            attr2Row.addView(attr2ItemLabel);
            this.attr2Dialog = RootActivityImpl.appInfo.getUsersPropertyParam2Values() != null ? CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam2Values()) : CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<>());
            this.attr2Dialog.set_title(dialogTitle);
            this.attr2Dialog.set_cancelable(true);
            AdapterView.OnItemSelectedListener attr2Listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                    if (!SettingFragment.this.attr2PickPending) {
                        return;
                    }
                    SettingFragment.this.attr2PickPending = false;
                    String selectedAttr2 = (String) RootActivityImpl.appInfo.getUsersPropertyParam2Values().get(i);
                    SettingFragment.this.attr2Text.setText(selectedAttr2);
                    RootActivityImpl.memberInfo.setPropertyParam2(selectedAttr2);
                    BaseBundle bundle = new Bundle();
                    bundle.putString("ATTR2", selectedAttr2);
                    SettingFragment.this.callback.navigateTo(SettingFragment.this.tag, "update_attr2", bundle);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            };
            this.attr2Dialog.setOnItemSelectedListener(attr2Listener);
            this.attr2Dialog.setOnItemSelectedEvenIfUnchangedListener(attr2Listener);
            this.attr2Dialog.setVisibility(View.INVISIBLE);
            this.attr2Text = new TextView(getActivity());
            this.attr2Text.setTextSize(this.activity.getZoomScale() * 16.0f);
            this.attr2Text.setTextColor(Color.BLACK);
            this.attr2Text.setHint(placeholder3);
            this.attr2Text.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            this.attr2Text.setPadding(20, 0, 0, 0);
            String existingAttr2 = RootActivityImpl.memberInfo.getPropertyParam2();
            if (!(existingAttr2 == null || existingAttr2.equals(""))) {
                this.attr2Text.setText(existingAttr2);
            }
            this.attr2Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingFragment.this.attr2PickPending = true;
                    SettingFragment.this.attr2Dialog.performClick();
                }
            });
            FrameLayout.LayoutParams attr2TextParams = new FrameLayout.LayoutParams((int) (this.activity.getScale() * 0.547d), (int) (((double) bitmap.getHeight()) * 0.22d));
            attr2TextParams.gravity = Gravity.END;
            attr2TextParams.rightMargin = (int) (this.activity.getScale() * 0.04d);
            this.attr2Text.setLayoutParams(attr2TextParams);
            attr2Row.addView(this.attr2Text);
            genderSection.addView(attr2Row);
            content.addView(genderSection);
        }

        // Favorites take one of two forms. With needsReload, the screen shows a title image, a
        // button leading to shop categories, and a table of favorite shops. Otherwise, when
        // showFavorites is set, it shows a FavoriteView.
        if (this.activity.isFavoriteEnabled) {
            if (this.needsReload) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/setting_attribute_favtitle.png").getAbsolutePath())));
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                imageParams.gravity = Gravity.START;
                imageParams.topMargin = (int) (this.activity.getScale() * 0.1d);
                imageView.setLayoutParams(imageParams);
                content.addView(imageView);
                ImageView setting = new ImageView(getActivity());
                Bitmap multiSettingBitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity).getImageDirectory() + "multi/multi_setting.png").getAbsolutePath()));
                // rowHeight multiplies the already zoomed image height by zoom again. At zoom 1.5,
                // a 100 px source becomes 150 px and then rowHeight 225. It must be set here,
                // before the CategoryRow rows below read it.
                this.rowHeight = (int) (multiSettingBitmap.getHeight() * this.activity.getZoomScale());
                setting.setImageBitmap(multiSettingBitmap);
                LinearLayout.LayoutParams settingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                setting.setLayoutParams(settingParams);
                settingParams.topMargin = (int) (this.activity.getScale() * 0.02d);
                content.addView(setting);
                setting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BaseBundle bundle = new Bundle();
                        bundle.putBoolean("memberToShop", false);
                        // The category screen is opened through activity.navigateTo, not callback,
                        // with memberToShop set to false.
                        SettingFragment.this.activity.navigateTo(SettingFragment.this.tag, "move_category", bundle);
                    }
                });
                // The table is filled by matching each cached favorite id against the shop list's
                // shop ids. Ids with no matching shop add no row.
                List<ShopItem2> categoryList = RootActivityImpl.categoryData.getShopList();
                this.favoriteTable = new TableLayout(getActivity());
                if (!(RootActivityImpl.adCache.getFavoriteIds() == null || RootActivityImpl.adCache.getFavoriteIds().size() == 0)) {
                    // The cached ids are walked from last to first, so the most recently stored
                    // favorite is added to the table first. Each id adds one row for every
                    // shop with a matching shop id, so duplicate shop ids give duplicate rows.
                    for (int favIndex = RootActivityImpl.adCache.getFavoriteIds().size() - 1; favIndex >= 0; favIndex--) {
                        int catIndex = 0;
                        while (catIndex < categoryList.size()) {
                            if (categoryList.get(catIndex).getShopId() == RootActivityImpl.adCache.getFavoriteIds().get(favIndex).intValue())
                            {
                                CategoryRow row = new CategoryRow(getActivity());
                                this.favoriteTable.addView(row.buildRow(catIndex), createTableParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            }
                            catIndex++;
                        }
                    }
                }
                LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.favoriteTable.setLayoutParams(tableParams);
                content.addView(this.favoriteTable);
                File historyCellFile = new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "setting/setting_table_history_cell.png");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapLoader.loadBitmap(historyCellFile.getAbsolutePath(), options);
                ImageView historyText = new ImageView(getActivity());
                historyText.setImageBitmap(scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity).getImageDirectory() + "setting/setting_attribute_favtxt.png").getAbsolutePath())));
                LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                historyParams.topMargin = (int) (this.activity.getScale() * 0.02d);
                historyText.setLayoutParams(historyParams);
                content.addView(historyText);
            } else if (this.showFavorites) {
                // FavoriteView fills itself from the activity and reports changes to
                // onFavoriteChanged. Its width is that of the section bitmap loaded last above:
                // the member row image, or the attribute image when that section was built.
                FavoriteView favoriteView = new FavoriteView(getActivity());
                favoriteView.loadFavorites(this.activity);
                favoriteView.setOnFavoriteChangeFrameCallbackListener(this);
                LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(bitmap.getWidth(), favoriteView.contentHeight);
                favoriteParams.topMargin = (int) (this.activity.getScale() * 0.05d);
                favoriteView.setLayoutParams(favoriteParams);
                content.addView(favoriteView);
            }
        }
        LinearLayout notificationSection = buildNotificationSection();
        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The notification section sits 0.08 of getScale() below whatever precedes it.
        sectionParams.topMargin = (int) (this.activity.getScale() * 0.08d);
        notificationSection.setLayoutParams(sectionParams);
        content.addView(notificationSection);
        TextView appVersionText = new TextView(getActivity());
        appVersionText.setTextSize(this.activity.getZoomScale() * 16.0f);
        appVersionText.setTextColor(Color.BLACK);
        appVersionText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        appVersionText.setPadding(0, 20, 40, 20);
        appVersionText.setText(CommonMethod.getVersionLabel());
        content.addView(appVersionText);
        List<AppConfig2.MenuItem2> menuItems = RootActivityImpl.appConfig2.menuItems;
        this.menuTable = new TableLayout(getActivity());
        // menuRowIndex and its successors track how many fixed rows are already in the table, so
        // server items can later be placed by position. The FAQ row is index 0.
        int menuRowIndex = 0;
        MenuRow faqRow = new MenuRow(getActivity());
        faqRow.setOnClickListener(view -> openFaq(view));
        this.menuTable.addView(faqRow.buildCell("setting/setting_icon_faq.png", getString(R.string.setting_table_faq), true, false));
        int topMenuItemCount = menuRowIndex + 1;
        // The Japanese site in ja skips the how-to row. Otherwise it is added and the count moves
        // one further.
        if (this.activity.isJapanSite && this.language.equals("ja")) {
            menuRowIndex = topMenuItemCount;
        } else {
            MenuRow howToRow = new MenuRow(getActivity());
            howToRow.setOnClickListener(view -> openHowTo(view));
            this.menuTable.addView(howToRow.buildCell("setting/setting_icon_howto.png", getString(R.string.setting_howto_app), false, true));
            menuRowIndex = topMenuItemCount + 1;
        }
        if (this.showGuide) {
            MenuRow guideRow = new MenuRow(getActivity());
            guideRow.setOnClickListener(view -> openGuide(view));
            this.menuTable.addView(guideRow.buildCell("setting/setting_icon_guide.png", getString(R.string.app_guide), false, true));
            menuRowIndex++;
        }
        if (this.activity.isSyncedFlag) {
            MenuRow rulesRow = new MenuRow(getActivity());
            rulesRow.setOnClickListener(view -> openRules(view));
            this.menuTable.addView(rulesRow.buildCell("setting/setting_icon_rules.png", getString(R.string.setting_rule), false, true));
            menuRowIndex++;
        }
        if (this.activity.isEnabledFlag) {
            MenuRow privacyRow = new MenuRow(getActivity());
            privacyRow.setOnClickListener(view -> openPrivacy(view));
            this.menuTable.addView(privacyRow.buildCell("setting/setting_icon_privacy.png", getString(R.string.setting_privacy), false, true));
            menuRowIndex++;
        }
        MenuRow licenseRow = new MenuRow(getActivity());
        licenseRow.setOnClickListener(view -> openLicense(view));
        this.menuTable.addView(licenseRow.buildCell("setting/setting_icon_license.png", getString(R.string.app_license), false, true));
        // menuItemCount now equals the number of rows in the table. For example, outside the
        // Japanese site with no guide, rules or privacy rows: FAQ, how-to and license make 3.
        int menuItemCount = menuRowIndex + 1;
        if (RootActivityImpl.appConfig2.contactEnabled) {
            MenuRow contactRow = new MenuRow(getActivity());
            contactRow.setOnClickListener(view -> openContact(view));
            this.menuTable.addView(contactRow.buildCell("setting/setting_icon_contact.png", getString(R.string.app_contact), false, true));
            menuItemCount++;
        }
        // Visible server items are inserted at min(order + count, count). An order of 0 or more
        // appends at the end. A negative order moves the item earlier: with a count of 3, order -1
        // goes to index 2, just above the license row. Each insertion raises the count by one.
        for (int i = 0; i < menuItems.size(); i++) {
            AppConfig2.MenuItem2 menuItem2 = menuItems.get(i);
            if (menuItem2.visible) {
                TableRow menuRow = new MenuRow(getActivity()).buildMenuItem(menuItem2);
                this.menuTable.addView(menuRow, Math.min(menuItem2.order + menuItemCount, menuItemCount));
                menuItemCount++;
            }
        }
        // When account deletion is allowed, the cancel row goes last with the bottom background.
        if (RootActivityImpl.appConfig2.isAccountDeletable()) {
            MenuRow cancelRow = new MenuRow(getActivity());
            cancelRow.setOnClickListener(view -> cancelAccount(view));
            this.menuTable.addView(cancelRow.buildCell("setting/setting_icon_exit.png", getString(R.string.setting_app_cancel_account), false, false));
        }
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A bottom gap of 0.2 of getScale() keeps the last menu row clear of the screen edge.
        menuParams.bottomMargin = (int) (this.activity.getScale() * 0.2d);
        this.menuTable.setLayoutParams(menuParams);
        content.addView(this.menuTable);
        frameLayout.addView(content);
    }

    /**
     * On the mypage, FAQ opens the activity's mypage URL in the web screen. Otherwise, an empty or
     * missing faqUrl opens the native FAQ screen, and a set one opens in the web screen with
     * SETTING set to 1.
     */
    private void openFaq(View view) {
        if (this.activity.isMypageRequested) {
            BaseBundle bundle = new Bundle();
            bundle.putString("MOVE_URL", this.activity.mypageUrl );
            bundle.putString("ACCESS","1");
            callback.navigateTo(tag,"move_web",bundle);
        } else {
            String faqUrl = RootActivityImpl.appConfig3.faqUrl;
            if (faqUrl == null || faqUrl.length() <= 0) {
                callback.navigateTo(tag, "move_faq", null);
            } else {
                BaseBundle bundle = new Bundle();
                bundle.putString("MOVE_URL", RootActivityImpl.appConfig3.faqUrl);
                bundle.putString("ACCESS","1");
                bundle.putString("SETTING","1");
                callback.navigateTo(tag,"move_web",bundle);
            }
        }
    }

    /**
     * Same choice as FAQ: no howToUrl opens the native how-to screen; otherwise the URL opens in
     * the web screen.
     */
    private void openHowTo(View view) {
        String howToUrl = RootActivityImpl.appConfig3.howToUrl;
        if (howToUrl == null || howToUrl.length() <= 0) {
            callback.navigateTo(tag, "move_howto", null);
        } else {
            BaseBundle bundle = new Bundle();
            bundle.putString("MOVE_URL", RootActivityImpl.appConfig3.howToUrl);
            bundle.putString("ACCESS","1");
            bundle.putString("SETTING","1");
            callback.navigateTo(tag,"move_web",bundle);
        }
    }

    /**
     * A use_new_ui resource value of 0 opens the older guide. Any other number opens the
     * introduction guide with IS_HOW_TO_USE set.
     */
    private void openGuide(View view) {
        if (Integer.parseInt(getString(R.string.use_new_ui)) == 0) {
            callback.navigateTo(tag,"move_guide", null);
        } else {
            BaseBundle bundle = new Bundle();
            bundle.putBoolean("IS_HOW_TO_USE", true);
            callback.navigateTo(tag,"move_introduction_guide", bundle);
        }
    }

    private void openRules(View view) {
        callback.navigateTo(tag,"move_rule", null);
    }

    private void openPrivacy(View view) {
        callback.navigateTo(tag,"move_privacy", null);
    }

    private void openLicense(View view) {
        callback.navigateTo(tag,"move_license", null);
    }

    /**
     * When appConfig2 enables the car feature, contact sends MYCAR_UPDATE_MAIL with an empty JSON
     * object instead of opening the contact screen.
     */
    private void openContact(View view) {
        if (RootActivityImpl.appConfig2.isMycarEnabled) {
            this.activity.sendMessageWithoutData("MYCAR_UPDATE_MAIL", "{}");
        } else {
            callback.navigateTo(tag,"move_contact", null);
        }
    }

    private void cancelAccount(View view) {
        callback.navigateTo(tag,"move_user_account_delete", null);
    }

    /**
     * Applies the zoom to both sides and returns the same bitmap unchanged at zoom 1. At zoom 1.5,
     * a 200×80 bitmap becomes 300×120.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        return this.activity.getZoomScale() != 1.0f ? CommonMethod.scaleBitmap(bitmap, ((float) bitmap.getWidth()) * this.activity.getZoomScale(), ((float) bitmap.getHeight()) * this.activity.getZoomScale()) : bitmap;
    }

    /**
     * Shows a picked birthday the same way buildContent shows a stored one, without writing it to
     * memberInfo. It relies on birthdayText and birthdayArrow, which exist only when the member
     * birthday row was built. The arrow is made INVISIBLE here rather than GONE, so it keeps its
     * space.
     */
    public void setBirthday(String birthday) {
        this.birthdayText.setText(birthday);
        this.birthdayText.setTextColor(Color.BLACK);
        this.birthdayText.setTypeface(null, Typeface.BOLD);
        this.birthdayText.setTextSize(this.activity.getZoomScale() * 30.0f);
        this.birthdayText.setEnabled(false);
        this.birthdayArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * The maintenance key sends the app to the maintenance screen whatever the bitmap. A null
     * bitmap otherwise changes nothing. A loaded bitmap is routed either to the avatar, zoomed and
     * posted to the main looper, or straight into the header image view.
     */
    @Override
    public void onImageLoaded(final Bitmap bitmap, String key) {
        if (key.equals("maintenance")) {
            this.callback.navigateTo(this.tag, "maintenance", null);
        } else if (bitmap != null) {
            if (this.imageUrl != key || this.birthdayImage == null) {
                final Bitmap scaleBitmap = CommonMethod.scaleBitmap(bitmap, ((float) bitmap.getWidth()) * this.activity.getZoomScale(), ((float) bitmap.getHeight()) * this.activity.getZoomScale());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // By the time the posted task runs, onDestroy may have cleared avatarView,
                        // so the bitmap is dropped in that case.
                        if (SettingFragment.this.avatarView != null) {
                            SettingFragment.this.avatarView.setImageBitmap(scaleBitmap);
                        }
                    }
                });
                return;
            }
            this.birthdayImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Fits the picked image within activity.getScale() wide and activity.getScaleFactor() tall,
     * keeping its proportions, then shows it in the avatar. With a width limit of 1080 and a
     * height limit of 600, a 2160×1620 image is halved to 1080×810, then scaled by 600/810 to
     * about 800×600. The uri is kept for getImageUri before setting_img_regist is sent.
     */
    public void setProfileImage(Bitmap bitmap, Uri uri) {
        if (bitmap.getWidth() > this.activity.getScale()) {
            float scale = this.activity.getScale() / ((float) bitmap.getWidth());
            bitmap = CommonMethod.scaleBitmap(bitmap, ((float) bitmap.getWidth()) * scale, ((float) bitmap.getHeight()) * scale);
        }
        if (bitmap.getHeight() > this.activity.getScaleFactor()) {
            float scaleFactor = this.activity.getScaleFactor() / ((float) bitmap.getHeight());
            bitmap = CommonMethod.scaleBitmap(bitmap, ((float) bitmap.getWidth()) * scaleFactor, scaleFactor * ((float) bitmap.getHeight()));
        }
        this.avatarView.setImageBitmap(bitmap);
        this.avatarView.invalidate();
        this.imageUri = uri;
        this.callback.navigateTo(this.tag, "setting_img_regist", null);
    }

    /**
     * Stores the server image id both in memberInfo and in the pictureId field.
     */
    public void setPictureId(int i) {
        RootActivityImpl.memberInfo.setUserImageId(i);
        this.pictureId = i;
    }

    /**
     * Returns the uri saved by the last setProfileImage call, or null if none has been saved.
     */
    public Uri getImageUri() {
        if (this.imageUri != null) {
            return this.imageUri;
        }
        return null;
    }

    /**
     * Sets the tag used for every navigateTo call from this screen and copies feature flags from
     * appInfo (skipped when it is null) and appConfig2. It then shows the loading dialog, which
     * run hides after the build, and reads the language for the app id.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.tag = "SettingFragment";
        this.activity = (RootActivityImpl) getActivity();
        this.resources = getActivity().getResources();
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
        if (RootActivityImpl.appInfo != null) {
            this.showAttributes = RootActivityImpl.appInfo.isUsersPropertyOn();
            this.showFavorites = RootActivityImpl.appInfo.isPaymentAvailable();
            this.needsReload = RootActivityImpl.appInfo.isFavoriteShopCategoryFlag();
            this.showGuide = RootActivityImpl.appInfo.isIntroduction();
        }
        if (!RootActivityImpl.appConfig2.isTranscodeAvailable()) {
            this.showTranscodeOptions = false;
        }
        if (RootActivityImpl.appConfig2.publishSwitchFlag) {
            this.showPublishSwitch = true;
        }
        if (RootActivityImpl.appConfig2.newsSwitchFlag) {
            this.showNewsSwitch = true;
        }
        this.activity.setLoadingDialog(true);
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
        this.language = AppSettings.getInstance(this.activity).getLanguage(this.activity.appId);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A cached layout is first detached from its previous parent, since a view can have only
        // one parent.
        if (this.rootView != null) {
            ViewGroup parent = (ViewGroup) this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
            // With needsReload, the old layout is emptied and a fresh one is inflated. The build
            // thread is started before profileAccessor is assigned, but buildContent only runs
            // after the 400 ms wait in run. Without needsReload, the old content is returned as it
            // was.
            if (this.needsReload) {
                this.rootView.removeAllViews();
                this.rootView = null;
                this.rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, viewGroup, false);
                this.rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
                Thread thread = new Thread(this);
                thread.start();
                this.profileAccessor = new PalletImageLoader(getActivity());
                this.profileAccessor.setCallback(this);
            }
            return this.rootView;
        }
        // The view is built whenever none is cached, including after a restore with saved state.
        if (this.rootView == null) {
            this.rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, null);
            this.rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
            this.profileAccessor = new PalletImageLoader(getActivity());
            this.profileAccessor.setCallback(this);
            new Thread(this).start();
        }
        return this.rootView;
    }

    /**
     * Clears views, pickers and the loader so nothing keeps the activity alive, then calls through
     * to the superclass last.
     */
    @Override
    public void onDestroy() {
        if (this.rootView != null) {
            this.rootView.setBackground(null);
            this.rootView.removeAllViews();
            this.rootView = null;
        }
        // The photo flag is written through activity, so it must come before activity is nulled a
        // line later.
        this.activity.isPhotoSelected = true;
        this.displayMetrics = null;
        this.activity = null;
        this.resources = null;
        if (this.requestTask != null) {
            this.requestTask.cancel();
            this.requestTask = null;
        }
        if (this.favoriteTable != null) {
            this.favoriteTable.setBackground(null);
            this.favoriteTable.removeAllViews();
            this.favoriteTable = null;
        }
        if (this.avatarView != null) {
            this.avatarView.setImageDrawable(null);
            this.avatarView.setBackground(null);
            this.avatarView = null;
        }
        this.imageUri = null;
        if (this.logoView != null) {
            this.logoView.setImageDrawable(null);
            this.logoView.setBackground(null);
            this.logoView = null;
        }
        if (this.profileAccessor != null) {
            this.profileAccessor.release();
            this.profileAccessor = null;
        }
        if (this.genderDialog != null) {
            this.genderDialog.release();
            this.genderDialog = null;
        }
        if (this.ageDialog != null) {
            this.ageDialog.release();
            this.ageDialog = null;
        }
        if (this.workDialog != null) {
            this.workDialog.release();
            this.workDialog = null;
        }
        if (this.attr1Dialog != null) {
            this.attr1Dialog.release();
            this.attr1Dialog = null;
        }
        if (this.attr2Dialog != null) {
            this.attr2Dialog.release();
            this.attr2Dialog = null;
        }
        if (this.birthdayImage != null) {
            this.birthdayImage.setImageDrawable(null);
            this.birthdayImage.setBackground(null);
            this.birthdayImage = null;
        }
        if (this.genderText != null) {
            this.genderText.setBackground(null);
            this.genderText.setOnClickListener(null);
            this.genderText = null;
        }
        if (this.workText != null) {
            this.workText.setBackground(null);
            this.workText.setOnClickListener(null);
            this.workText = null;
        }
        if (this.ageText != null) {
            this.ageText.setBackground(null);
            this.ageText.setOnClickListener(null);
            this.ageText = null;
        }
        if (this.attr1Text != null) {
            this.attr1Text.setBackground(null);
            this.attr1Text.setOnClickListener(null);
            this.attr1Text = null;
        }
        if (this.attr2Text != null) {
            this.attr2Text.setBackground(null);
            this.attr2Text.setOnClickListener(null);
            this.attr2Text = null;
        }
        if (this.birthdayText != null) {
            this.birthdayText.setBackground(null);
            this.birthdayText.setOnClickListener(null);
            this.birthdayText = null;
        }
        if (this.birthdayArrow != null) {
            this.birthdayArrow.setImageDrawable(null);
            this.birthdayArrow.setBackground(null);
            this.birthdayArrow = null;
        }
        super.onDestroy();
    }

    /**
     * Restores the header for this screen. A non-negative leftNavigation or rightNavigation
     * selects a configured side icon and action; a negative one falls back to fixed states, 0 on
     * the left and 2 on the right. It also sets the footer and logs a screen view.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.activity != null) {
            this.activity.clearPendingFlag();
            this.activity.callCount = 10;
            if (this.activity.homeFragment != null) {
                if (this.leftNavigation >= 0) {
                    this.activity.homeFragment.setSideIcon(this.leftNavigation, 0);
                    this.activity.homeFragment.setSideClickAction(this.leftNavigation, 0);
                } else {
                    this.activity.homeFragment.setLeftIconState(0);
                    this.activity.homeFragment.setLeftClickListener(0);
                }
                if (rightNavigation >= 0) {
                    this.activity.homeFragment.setSideIcon(rightNavigation, 1);
                    this.activity.homeFragment.setSideClickAction(rightNavigation, 1);
                } else {
                    this.activity.homeFragment.setRightIconState(2);
                    this.activity.homeFragment.setRightClickListener(2);
                }
            }
            if (this.activity.contentFragment != null) {
                this.activity.addNavigationFooter("SETTING,", null);
                this.activity.setContentFragmentVisible(true);
            }
            AnalyticsLogger.logScreenView(this.activity.getAnalytics(), getString(R.string.ga_setting), getClass().getName());
        }
    }

    /**
     * Forwards FavoriteView's change bundle unchanged as FAVORITE_CHANGE.
     */
    @Override
    public void onFavoriteChanged(Bundle bundle) {
        this.callback.navigateTo(this.tag, "FAVORITE_CHANGE", bundle);
    }

    /**
     * Runs on the thread started in onCreateView. It sleeps 400 ms and then posts buildContent to
     * the main looper, since views must be built on the UI thread. An exception during the sleep
     * ends the thread without building, which leaves the loading dialog showing.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(400);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // onDestroy may already have cleared activity during the pause, in which case
                    // there is nothing left to build.
                    if (SettingFragment.this.activity == null) {
                        return;
                    }
                    SettingFragment.this.buildContent();
                    // The loading dialog shown in onCreate is hidden once the content exists.
                    // Navigation is re-enabled only when the activity has a home fragment.
                    SettingFragment.this.activity.setLoadingDialog(false);
                    if (SettingFragment.this.activity != null && SettingFragment.this.activity.homeFragment != null) {
                        SettingFragment.this.activity.setNavigationEnabled(true);
                    }

                }
            });
        } catch (Exception e) {
        }
    }
}
