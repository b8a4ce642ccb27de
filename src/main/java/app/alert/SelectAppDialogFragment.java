/*
 * Shows a full-screen dialog with a transparent window, holding a three-by-three grid of image
 * icons for picking one industry category, plus cancel and search image buttons. onCreate sets up
 * the dialog window, reads the TYPE_SEARCH argument, creates nine category records and the icon
 * array, then builds every view in code from PNG files in the app's image directory, each scaled
 * by the activity's zoom scale. Tapping an icon stores that icon's category label and redraws the
 * icons so only that one shows its highlighted image. Search either filters the activity's my-list
 * fragment or navigates to the shop search screen with the label in a bundle. Destroying the
 * fragment clears the search-in-progress flag on the activity's search fragment.
 */
package app.alert;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Acts as its own click listener for the nine icons; the cancel and search buttons have their own
 * anonymous listeners, so onClick here only receives icon views or views with other ids.
 */
public class SelectAppDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The host activity, cast in onCreate; image paths, zoom scale, layout sizes and navigation
     * all go through it, so the fragment must be attached to a RootActivityImpl.
     */
    private RootActivityImpl activity;
    /**
     * Built and filled in onCreate and returned unchanged by onCreateDialog; the button listeners
     * dismiss this same instance.
     */
    private Dialog dialog;
    Resources resources;
    /**
     * Captured in onCreate before buildDialogLayout runs, because that method needs it to convert
     * one dip to pixels.
     */
    DisplayMetrics displayMetrics;

    int counter = 0;
    /**
     * Margin multiplier for the outer icon columns and both buttons: 18 on large screens and 12
     * otherwise, multiplied by shift to get pixels.
     */
    int spacing;
    /**
     * Set by buildDialogLayout from the activity scale and used there to pick the panel padding.
     */
    boolean largeScreen = false;

    /**
     * Label of the last tapped icon. It stays null until a tap, each later tap overwrites it, and
     * the search button will not proceed while it is null or empty.
     */
    String industryCategory;
    /**
     * Copied from the TYPE_SEARCH argument; the value "mylist" sends search to the my-list filter,
     * and any other value sends it to navigation.
     */
    String searchType;

    /**
     * Scratch reference reused by initCategories; afterwards it points at the last item created.
     */
    CategoryItem category;
    /**
     * Grid items in icon order, so list index i matches icon id i+1; entries are appended, so each
     * initCategories call adds nine more.
     */
    ArrayList<CategoryItem> categories = new ArrayList<>();

    public static SelectAppDialogFragment newInstance() {
        return new SelectAppDialogFragment();
    }

    /**
     * Allocates the nine-slot icon array and appends nine unselected items with indexes 1 to 9; it
     * must run before buildDialogLayout, which stores views into iconViews.
     */
    public void initCategories(){
        iconViews = new ImageView[9];
        for (int i=1;i<=9;i++){
            category = new CategoryItem();
            category.setIndex(i);
            category.setSelected(false);

            this.categories.add(category);
        }

        Toast.makeText(getContext(), "list size : " + categories.toString(), Toast.LENGTH_SHORT);

    }

    /**
     * Shows a separate platform alert with the given message and a close button.
     * setCancelable(false) is applied to the dialog returned by show(), so back presses and
     * outside touches do not close it; only the button does.
     */
    public void showErrorDialog(String message) {
        String error_title = getResources().getString(R.string.error_title);
        String error_btnBack = getResources().getString(R.string.dialog_button_close);

        new AlertDialog.Builder(getActivity())
                .setTitle(error_title)
                .setMessage(message)
                .setPositiveButton(error_btnBack,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.dismiss();
                            }
                        }).show().setCancelable(false);
    }

    /**
     * Slot i holds the icon view whose id is i+1; buildDialogLayout fills the slots and onClick
     * redraws them.
     */
    ImageView[] iconViews;
    /**
     * Scratch reference for the icon view being built in buildDialogLayout.
     */
    ImageView iconView;
    @Override
    public void onClick(View view) {

        // Ids 1 to 9 are assigned by buildDialogLayout, so each case matches one grid icon: it
        // saves that icon's label and flags its item. Any other id leaves the label unchanged and
        // flags nothing, so the loop below redraws every icon in its default state.
        switch (view.getId()){
            case 1:
                industryCategory = "リラク・ボディケア";
                categories.get(0).setSelected(true);
                break;
            case 2:
                industryCategory = "ビューティ";
                categories.get(1).setSelected(true);
                break;
            case 3:
                industryCategory = "医療";
                categories.get(2).setSelected(true);
                break;
            case 4:
                industryCategory = "趣味・教育";
                categories.get(3).setSelected(true);
                break;
            case 5:
                industryCategory = "暮らし・生活";
                categories.get(4).setSelected(true);
                break;
            case 6:
                industryCategory = "グルメ";
                categories.get(5).setSelected(true);
                break;
            case 7:
                industryCategory = "お出かけ・レジャー";
                categories.get(6).setSelected(true);
                break;
            case 8:
                industryCategory = "ショッピング";
                categories.get(7).setSelected(true);
                break;
            case 9:
                industryCategory = "ビジネス";
                categories.get(8).setSelected(true);
                break;
            default:
                break;
        }

        // Redraws all nine icons: the flagged one gets its _on image and every other icon its
        // default image. Example: tapping id 4 flags list index 3, so pop_icon_4_on.png is loaded
        // into iconViews[3] and pop_icon_N.png into the other eight slots.
        for (int i=0;i<categories.size();i++){
            if(categories.get(i).isSelected()){

                // change icon to selected item
                Bitmap drawBitmap = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                        "wagamachi/pop_icon_"+(i+1)+"_on.png").getAbsolutePath());
                // Same scaling rule as every image in this class: width and height are multiplied
                // by the zoom scale, and scaling is skipped when the zoom scale is exactly 1.
                if (activity.getZoomScale() != 1.0f) {
                    drawBitmap = CommonMethod.scaleBitmap(drawBitmap, drawBitmap.getWidth() * activity.getZoomScale(), drawBitmap.getHeight() * activity.getZoomScale());
                }
                iconViews[i].setImageBitmap(drawBitmap);

                // Clearing the flag right after drawing means a selection lasts only for this
                // call, so on the next tap only the new icon is highlighted and the previous one
                // goes back to its default image.
                categories.get(i).setSelected(false);

            }else{
                // restore the default icon
                Bitmap drawBitmap = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                        "wagamachi/pop_icon_"+(i+1)+".png").getAbsolutePath());
                if (activity.getZoomScale() != 1.0f) {
                    drawBitmap = CommonMethod.scaleBitmap(drawBitmap, drawBitmap.getWidth() * activity.getZoomScale(), drawBitmap.getHeight() * activity.getZoomScale());
                }
                iconViews[i].setImageBitmap(drawBitmap);
            }
        }
    }

    /**
     * Builds the whole dialog body in code inside the frame from the inflated layout. It needs the
     * dialog content, displayMetrics and iconViews to be ready, which onCreate ensures through its
     * call order.
     */
    private void buildDialogLayout() {

        // Three specific activity scale values count as large screens; any other value gets the
        // smaller spacing and padding.
        if (activity.getScale() == 480 || activity.getScale() == 540 || activity.getScale() == 1440) {
            largeScreen = true;
            spacing = 18;
        }else{
            largeScreen = false;
            spacing = 12;
        }

        // one dip in pixels, adjusted for the zoom scale
        int shift = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);

        // shift above is one dip in pixels times the zoom scale, divided by scaleFactor2 and
        // truncated to int. For example, 3.0 px with zoom 1.5 and a divisor of 2 gives 2.25, so
        // shift is 2. Every margin, padding value and gap below is a multiple of shift, so a
        // result under 1 makes them all 0.
        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);
        FrameLayout dialogFrameLayout = scrollView.findViewById(R.id.layout_dialog_frame);

        // Sized from the activity's scale and scale factor, and added to the frame before the
        // background panel, which is then drawn above it.
        RelativeLayout bodyLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams bodyLayoutLParams =
                new RelativeLayout.LayoutParams((int) activity.getScale(), (int) activity.getScaleFactor());
        bodyLayout.setLayoutParams(bodyLayoutLParams);
        dialogFrameLayout.addView(bodyLayout);

        // The scaled background image sets the panel size: the panel below takes this bitmap's
        // exact width and height.
        Bitmap drawBitmap = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) + "wagamachi/pop_bg.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            drawBitmap = CommonMethod.scaleBitmap(drawBitmap, drawBitmap.getWidth() * activity.getZoomScale(), drawBitmap.getHeight() * activity.getZoomScale());
        }
        BitmapDrawable drawable = new BitmapDrawable(getResources(), drawBitmap);

        FrameLayout dialogBackgroundLayout = new FrameLayout(getActivity());
        dialogBackgroundLayout.setBackground(drawable);
        // Top and bottom padding, in shift units, keeps the grid and buttons inside the image
        // border: 55 and 18 on large screens, 40 and 12 otherwise. With shift 2 that is 110 and 36
        // pixels, or 80 and 24.
        if (largeScreen) {
            dialogBackgroundLayout.setPadding(0,shift * 55,0,shift * 18);
        }else{
            dialogBackgroundLayout.setPadding(0,shift * 40,0,shift * 12);
        }


        FrameLayout.LayoutParams dialogBackgroundLayoutLParams = new FrameLayout.LayoutParams(drawBitmap.getWidth(), drawBitmap.getHeight());
        dialogBackgroundLayoutLParams.gravity = Gravity.CENTER;
        dialogBackgroundLayout.setLayoutParams(dialogBackgroundLayoutLParams);

        // Icon 1's scaled height sets the height of the grid and the first row, so the layout
        // assumes every icon has that height.
        Bitmap iconBitmap = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_icon_1.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            iconBitmap = CommonMethod.scaleBitmap(iconBitmap, iconBitmap.getWidth() * activity.getZoomScale(), iconBitmap.getHeight() * activity.getZoomScale());
        }

        // Grid height is three icon heights plus 22 shift units. The rows sit at the top, the
        // vertical center and the bottom, which leaves two equal gaps of 11 shift units. Example:
        // height 100 and shift 2 give 344, with rows spanning 0-100, 122-222 and 244-344.
        int rows = 3;
        int top_margin = 22;

        FrameLayout topRow = new FrameLayout(getActivity());
        topRow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, iconBitmap.getHeight()*rows + shift * top_margin));

        FrameLayout row = new FrameLayout(getActivity());
        row.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, iconBitmap.getHeight()));

        // Each row puts one icon on the left with a spacing margin, one centered and one on the
        // right with the same margin. Ids 1 to 9 and iconViews slots 0 to 8 must stay in step with
        // the switch in onClick.
        iconView = new ImageView(getActivity());
        iconView.setId(1);
        FrameLayout.LayoutParams iconViewParams = new FrameLayout.LayoutParams(iconBitmap.getWidth(), iconBitmap.getHeight());
        iconViewParams.gravity = Gravity.LEFT;
        iconViewParams.leftMargin = spacing * shift;
        iconView.setLayoutParams(iconViewParams);
        iconView.setImageBitmap(iconBitmap);
        iconViews[0] = iconView;
        iconView.setOnClickListener(this);
        row.addView(iconView);

        Bitmap iconBitmap2 = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_icon_2.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            iconBitmap2 = CommonMethod.scaleBitmap(iconBitmap2, iconBitmap2.getWidth() * activity.getZoomScale(), iconBitmap2.getHeight() * activity.getZoomScale());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(2);
        iconViewParams = new FrameLayout.LayoutParams(iconBitmap2.getWidth(), iconBitmap2.getHeight());
        iconViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(iconViewParams);
        iconView.setImageBitmap(iconBitmap2);
        iconViews[1] = iconView;
        iconView.setOnClickListener(this);
        row.addView(iconView);

        Bitmap iconBitmap3 = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_icon_3.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            iconBitmap3 = CommonMethod.scaleBitmap(iconBitmap3, iconBitmap3.getWidth() * activity.getZoomScale(), iconBitmap3.getHeight() * activity.getZoomScale());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(3);
        iconViewParams = new FrameLayout.LayoutParams(iconBitmap3.getWidth(), iconBitmap3.getHeight());
        iconViewParams.gravity = Gravity.RIGHT;
        iconViewParams.rightMargin = spacing * shift;
        iconView.setLayoutParams(iconViewParams);
        iconView.setImageBitmap(iconBitmap3);
        iconViews[2] = iconView;
        iconView.setOnClickListener(this);
        row.addView(iconView);
        topRow.addView(row);

        FrameLayout row2 = new FrameLayout(getActivity());
        // Row height comes from icon 3's scaled bitmap, and CENTER_VERTICAL places this row in the
        // middle of the grid.
        FrameLayout.LayoutParams row2Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, iconBitmap3.getHeight());
        row2Params.gravity = Gravity.CENTER_VERTICAL;
        row2.setLayoutParams(row2Params);

        iconBitmap = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_icon_4.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            iconBitmap = CommonMethod.scaleBitmap(iconBitmap, iconBitmap.getWidth() * activity.getZoomScale(), iconBitmap.getHeight() * activity.getZoomScale());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(4);
        iconViewParams = new FrameLayout.LayoutParams(iconBitmap.getWidth(), iconBitmap.getHeight());
        iconViewParams.gravity = Gravity.LEFT;
        iconViewParams.leftMargin = spacing * shift;
        iconView.setLayoutParams(iconViewParams);
        iconView.setImageBitmap(iconBitmap);
        iconViews[3] = iconView;
        iconView.setOnClickListener(this);
        row2.addView(iconView);

        iconBitmap2 = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_icon_5.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            iconBitmap2 = CommonMethod.scaleBitmap(iconBitmap2, iconBitmap2.getWidth() * activity.getZoomScale(), iconBitmap2.getHeight() * activity.getZoomScale());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(5);
        iconViewParams = new FrameLayout.LayoutParams(iconBitmap2.getWidth(), iconBitmap2.getHeight());
        iconViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(iconViewParams);
        iconView.setImageBitmap(iconBitmap2);
        iconViews[4] = iconView;
        iconView.setOnClickListener(this);
        row2.addView(iconView);

        iconBitmap3 = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_icon_6.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            iconBitmap3 = CommonMethod.scaleBitmap(iconBitmap3, iconBitmap3.getWidth() * activity.getZoomScale(), iconBitmap3.getHeight() * activity.getZoomScale());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(6);
        iconViewParams = new FrameLayout.LayoutParams(iconBitmap3.getWidth(), iconBitmap3.getHeight());
        iconViewParams.gravity = Gravity.RIGHT;
        iconViewParams.rightMargin = spacing * shift;
        iconView.setLayoutParams(iconViewParams);
        iconView.setImageBitmap(iconBitmap3);
        iconViews[5] = iconView;
        iconView.setOnClickListener(this);
        row2.addView(iconView);
        topRow.addView(row2);

        FrameLayout row3 = new FrameLayout(getActivity());
        // Row height comes from icon 6's scaled bitmap, and BOTTOM places this row at the grid's
        // lower edge.
        FrameLayout.LayoutParams row3Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, iconBitmap3.getHeight());
        row3Params.gravity = Gravity.BOTTOM;
        row3.setLayoutParams(row3Params);

        iconBitmap = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_icon_7.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            iconBitmap = CommonMethod.scaleBitmap(iconBitmap, iconBitmap.getWidth() * activity.getZoomScale(), iconBitmap.getHeight() * activity.getZoomScale());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(7);
        iconViewParams = new FrameLayout.LayoutParams(iconBitmap.getWidth(), iconBitmap.getHeight());
        iconViewParams.gravity = Gravity.LEFT;
        iconViewParams.leftMargin = spacing * shift;
        iconView.setLayoutParams(iconViewParams);
        iconView.setImageBitmap(iconBitmap);
        iconViews[6] = iconView;
        iconView.setOnClickListener(this);
        row3.addView(iconView);

        iconBitmap2 = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_icon_8.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            iconBitmap2 = CommonMethod.scaleBitmap(iconBitmap2, iconBitmap2.getWidth() * activity.getZoomScale(), iconBitmap2.getHeight() * activity.getZoomScale());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(8);
        iconViewParams = new FrameLayout.LayoutParams(iconBitmap2.getWidth(), iconBitmap2.getHeight());
        iconViewParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(iconViewParams);
        iconView.setImageBitmap(iconBitmap2);
        iconViews[7] = iconView;
        iconView.setOnClickListener(this);
        row3.addView(iconView);

        iconBitmap3 = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_icon_9.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            iconBitmap3 = CommonMethod.scaleBitmap(iconBitmap3, iconBitmap3.getWidth() * activity.getZoomScale(), iconBitmap3.getHeight() * activity.getZoomScale());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(9);
        iconViewParams = new FrameLayout.LayoutParams(iconBitmap3.getWidth(), iconBitmap3.getHeight());
        iconViewParams.gravity = Gravity.RIGHT;
        iconViewParams.rightMargin = spacing * shift;
        iconView.setLayoutParams(iconViewParams);
        iconView.setImageBitmap(iconBitmap3);
        iconViews[8] = iconView;
        iconView.setOnClickListener(this);
        row3.addView(iconView);
        topRow.addView(row3);

        // The grid goes into the padded panel before the button row, so both sit within the same
        // padding.
        dialogBackgroundLayout.addView(topRow);

        // Full-width row at the bottom of the padded area, with cancel on its left and search on
        // its right.
        FrameLayout buttonRow = new FrameLayout(getActivity());
        FrameLayout.LayoutParams buttonRowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonRowParams.gravity = Gravity.BOTTOM;
        buttonRow.setLayoutParams(buttonRowParams);

        Bitmap buttonBitmap;
        ImageView buttonImageView;
        // Both buttons reuse spacing, so their inset matches the outer icon columns.
        int buttonLeftMargin = spacing;

        buttonBitmap = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_btn_cancel.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            buttonBitmap = CommonMethod.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * activity.getZoomScale(), buttonBitmap.getHeight() * activity.getZoomScale());
        }

        buttonImageView = new ImageView(getActivity());
        buttonImageView.setImageBitmap(buttonBitmap);
        FrameLayout.LayoutParams buttonLParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonLParams.gravity = Gravity.BOTTOM;
        buttonLParams.leftMargin = buttonLeftMargin * shift;
        buttonImageView.setLayoutParams(buttonLParams);
        // Cancel closes the dialog and tells the activity to turn its loading dialog off; any
        // chosen label is ignored.
        buttonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                activity.setLoadingDialog(false);
            }
        });

        buttonRow.addView(buttonImageView);

        buttonBitmap = BitmapLoader.loadBitmap(new File((AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()) +
                "wagamachi/pop_btn_search.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            buttonBitmap = CommonMethod.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * activity.getZoomScale(), buttonBitmap.getHeight() * activity.getZoomScale());
        }

        buttonImageView = new ImageView(getActivity());
        buttonImageView.setImageBitmap(buttonBitmap);
        buttonLParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonLParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        buttonLParams.rightMargin = buttonLeftMargin * shift;
        buttonImageView.setLayoutParams(buttonLParams);
        // Search proceeds only after an icon has been tapped; otherwise it shows the no-selection
        // error and keeps this dialog open.
        buttonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(industryCategory != null && !industryCategory.equals("")){
                    // Set on the activity before either route runs.
                    activity.errorMessage = true;

                    Bundle bundle = new Bundle();
                    bundle.putString("INDUSTRY_CATEGORY", industryCategory);
                    // For "mylist" the label filters the activity's my-list fragment in place.
                    // Otherwise the bundle with INDUSTRY_CATEGORY goes to navigateTo, with this
                    // fragment's name as the source. searchType must be non-null at this point.
                    if(searchType.equals("mylist")){
                        ((MyListShopFragment) activity.myShopListFragment).filterByKeyword(industryCategory);
                    }else{
                        activity.navigateTo("SelectAppDialogFragment", "search_app_shop", bundle);
                    }
                    // Reached after either route, so the grid closes only when a search actually
                    // starts.
                    dialog.dismiss();

                }else{
                    String error_msg = getResources().getString(R.string.app_search_no_selected);
                    showErrorDialog(error_msg);
                }
            }
        });

        buttonRow.addView(buttonImageView);

        dialogBackgroundLayout.addView(buttonRow);
        // Added after the body layout, so the panel is the last child of the frame.
        dialogFrameLayout.addView(dialogBackgroundLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All building happens here rather than in onCreateDialog: the dialog is created, its
        // window configured and its content inflated, and then the categories and views are built.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        dialog = new Dialog(getActivity());
        // requestFeature must come before setContentView on a window, so the title is removed
        // first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // While the dialog shows, these flags keep the screen on, show it over the lock screen,
        // turn the screen on and dismiss the keyguard.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // A transparent window background leaves only the bitmap panel visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The inflated layout must contain scrollView1 with layout_dialog_frame inside it, because
        // buildDialogLayout looks both up by id.
        dialog.setContentView(R.layout.dialog_select_app_layout);

        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Requires fragment arguments carrying TYPE_SEARCH, since getArguments() is used directly.
        searchType = getArguments().getString("TYPE_SEARCH");

        // Order matters here: initCategories allocates iconViews, which buildDialogLayout then
        // fills.
        initCategories();

        buildDialogLayout();

    }

    /**
     * Returns the dialog built in onCreate, so the window settings and views set up there are what
     * gets shown.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return dialog;
    }

    /**
     * Each time this fragment is destroyed, whether through cancel, search or any other path, the
     * activity's search fragment has its search-in-progress flag cleared; that activity field must
     * hold an AppSearchOmiseFragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppSearchOmiseFragment) activity.appSearchWagamachiFragment).searchInProgress = false;
    }

    /**
     * Inner, non-static record for one grid slot: its 1-based position and a flag that only lasts
     * through one onClick pass.
     */
    public class CategoryItem {

        int index;
        boolean selected;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }
}
