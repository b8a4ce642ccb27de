/*
 * Shows a full-screen, title-less dialog where the user picks one of nine shop categories from a
 * 3x3 grid of image icons, then searches or cancels. onCreate builds the Dialog, reads the search
 * type from the arguments, calls createItems to allocate the item records and icon array, and then
 * calls buildLayout to load every bitmap from the app image directory and attach the views.
 * onCreateDialog only returns that prebuilt dialog. Icon taps reach this fragment's onClick, which
 * records the chosen label in selectedCategory and swaps image files so only the tapped icon shows
 * its _on variant. The search button passes that label to the my-list fragment or to activity
 * navigation, and onDestroy clears the search fragment's searching flag.
 */
package app.myshop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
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
 * アプリ お店検索 カテゴリ選択ダイアログ
 */

public class SelectAppDialogFragment extends DialogFragment
        implements OnClickListener {
    /**
     * Built in onCreate and handed to the framework by onCreateDialog; the cancel and search
     * listeners dismiss it directly.
     */
    private Dialog dialog;
    /**
     * Host activity, cast in onCreate; supplies scale, zoom, navigation and the other fragments
     * used here.
     */
    private RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    Resources resources;
    /**
     * Label of the last tapped icon. It stays null until a tap, and the search button refuses to
     * continue while it is null or empty.
     */
    String selectedCategory;
    /**
     * Value of the TYPE_SEARCH argument; "mylist" sends the search to list filtering, and any
     * other value sends it to navigation.
     */
    String type;
    int count =0;
    boolean tabletLayout = false;
    /**
     * Nine records where position i belongs to the icon with view id i+1; filled by createItems.
     */
    ArrayList<CategoryItem> items = new ArrayList<>();
    ImageView iconView;
    /**
     * iconViews[i] is the icon whose view id is i+1, so onClick can replace its bitmap.
     * createItems allocates it, and buildLayout writes into it.
     */
    ImageView[] iconViews;
    CategoryItem currentItem;
    int marginScale;

    /**
     * Builds the popup inside the layout's frame: a background-sized frame holding three rows of
     * three icons, plus a cancel button and a search button at the bottom. All images come from
     * the omiseapp folder under the AppSettings image directory and are scaled by the zoom factor.
     */
    private void buildLayout() {

        // Exact float comparison: only these three scale values select the wider spacing.
        // marginScale is a count of pixcel units, so the side margins are 18 or 12 scaled dp.
        if (activity.getScale() == 480.0F || activity.getScale() == 540.0F || activity.getScale() == 1440.0F) {
            tabletLayout = true;
            marginScale = 18;
        } else {
            tabletLayout = false;
            marginScale = 12;
        }

        // 1dp をズーム率で補正したピクセル数
        int pixcel = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, displayMetrics) * activity.getZoomScale() / activity.scaleFactor2);
        LayoutParams lp;

        ScrollView scrollView = dialog.findViewById(R.id.scrollView1);
        FrameLayout dialogFrame = scrollView.findViewById(R.id.layout_dialog_frame);

        RelativeLayout rl = new RelativeLayout(getActivity());
        // Added to the frame before popupFrame, so the popup is drawn above this layer.
        rl.setLayoutParams(new RelativeLayout.LayoutParams((int) activity.getScale(), (int) activity.getScaleFactor()));
        dialogFrame.addView(rl);

        AppSettings appSettings = AppSettings.getInstance(activity.getApplicationContext());
        File file = new File(appSettings.getImageDirectory() + "omiseapp/pop_bg.png");

        Bitmap bitmap = BitmapLoader.loadBitmap(file.getAbsolutePath());
        // Every image gets the same treatment: at zoom 1.5, a 200x100 bitmap is requested at
        // 300x150. At zoom 1.0 the loaded bitmap is used as is.
        if (activity.getZoomScale() != 1.0F) {
            bitmap = CommonMethod.scaleBitmap(bitmap, activity.getZoomScale() * bitmap.getWidth(), activity.getZoomScale() * bitmap.getHeight());
        }

        BitmapDrawable objBitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        FrameLayout popupFrame = new FrameLayout(getActivity());
        popupFrame.setBackground(objBitmapDrawable);
        if (tabletLayout) {
            // The popup frame is exactly the size of its background image. The top and bottom
            // padding keep the grid and buttons inside the drawn area: 55 and 18 units in the
            // wider layout, 40 and 12 otherwise.
            lp = new LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            popupFrame.setLayoutParams(lp);
            popupFrame.setPadding(0, 55 * pixcel, 0, 18 * pixcel);
            // The gravity goes onto the params object the frame already holds, so it still takes
            // effect when the frame is laid out.
            lp.gravity = Gravity.CENTER;
        } else {
            lp = new LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            popupFrame.setLayoutParams(lp);
            popupFrame.setPadding(0, 40 * pixcel, 0, 12 * pixcel);
            lp.gravity = Gravity.CENTER;
        }

        File firstIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_1.png");

        Bitmap firstIconBitmap = BitmapLoader.loadBitmap(firstIconFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            firstIconBitmap = CommonMethod.scaleBitmap(firstIconBitmap, activity.getZoomScale() * firstIconBitmap.getWidth(), activity.getZoomScale() * firstIconBitmap.getHeight());
        }

        FrameLayout firstLayout = new FrameLayout(getActivity());
        // Room for three icon rows plus 22 scaled dp. For example, a 100 px icon with pixcel 2
        // gives 300 + 44 = 344 px.
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, firstIconBitmap.getHeight() * 3 + pixcel * 8 * 2 + 6 * pixcel);
        firstLayout.setLayoutParams(lp);

        FrameLayout firstLine = new FrameLayout(getActivity());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, firstIconBitmap.getHeight());
        firstLine.setLayoutParams(lp);

        // Each row places one icon at the left with a margin, one centred and one at the right
        // with a margin. Ids 1 to 9 run row by row, and every icon uses this fragment as its click
        // listener.
        iconView = new ImageView(getActivity());
        // The id is the key in onClick's switch, so it must match a case there and the iconViews
        // slot id-1.
        iconView.setId(1);
        lp = new LayoutParams(firstIconBitmap.getWidth(), firstIconBitmap.getHeight());
        lp.gravity = Gravity.LEFT;
        lp.leftMargin = marginScale * pixcel;
        iconView.setLayoutParams(lp);
        iconView.setImageBitmap(firstIconBitmap);
        iconViews[0] = iconView;
        iconView.setOnClickListener(this);
        firstLine.addView(iconView);

        File secondIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_2.png");

        Bitmap secondIconBitmap = BitmapLoader.loadBitmap(secondIconFile.getAbsolutePath());

        if (activity.getZoomScale() != 1.0F) {
            secondIconBitmap = CommonMethod.scaleBitmap(secondIconBitmap, activity.getZoomScale() * secondIconBitmap.getWidth(), activity.getZoomScale() * secondIconBitmap.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(2);
        lp = new LayoutParams(secondIconBitmap.getWidth(), secondIconBitmap.getHeight());
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(lp);
        iconView.setImageBitmap(secondIconBitmap);
        // Slot 1 pairs with id 2; the slot-to-id offset of one holds for all nine icons.
        iconViews[1] = iconView;
        iconView.setOnClickListener(this);
        firstLine.addView(iconView);

        File thirdIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_3.png");

        Bitmap thirdIconBitmap = BitmapLoader.loadBitmap(thirdIconFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            thirdIconBitmap = CommonMethod.scaleBitmap(thirdIconBitmap, activity.getZoomScale() * thirdIconBitmap.getWidth(), activity.getZoomScale() * thirdIconBitmap.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(3);
        lp = new LayoutParams(thirdIconBitmap.getWidth(), thirdIconBitmap.getHeight());
        lp.gravity = Gravity.RIGHT;
        lp.rightMargin = marginScale * pixcel;
        iconView.setLayoutParams(lp);
        iconView.setImageBitmap(thirdIconBitmap);
        iconViews[2] = iconView;
        iconView.setOnClickListener(this);
        firstLine.addView(iconView);
        firstLayout.addView(firstLine);

        FrameLayout secondLine = new FrameLayout(getActivity());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, thirdIconBitmap.getHeight());
        // The rows are not stacked in sequence. This one is centred vertically in firstLayout and
        // the first sits at the top, so each gap is (layout height minus three icon heights) / 2:
        // 11 scaled dp when the icons share a height.
        lp.gravity = Gravity.CENTER_VERTICAL;
        secondLine.setLayoutParams(lp);

        File fourthIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_4.png");
        Bitmap fourthIconBitmap = BitmapLoader.loadBitmap(fourthIconFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            fourthIconBitmap = CommonMethod.scaleBitmap(fourthIconBitmap, activity.getZoomScale() * fourthIconBitmap.getWidth(), activity.getZoomScale() * fourthIconBitmap.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(4);
        lp = new LayoutParams(fourthIconBitmap.getWidth(), fourthIconBitmap.getHeight());
        lp.gravity = Gravity.LEFT;
        lp.leftMargin = marginScale * pixcel;
        iconView.setLayoutParams(lp);
        iconView.setImageBitmap(fourthIconBitmap);
        iconViews[3] = iconView;
        iconView.setOnClickListener(this);
        secondLine.addView(iconView);

        File fifthIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_5.png");
        Bitmap fifthIconBitmap = BitmapLoader.loadBitmap(fifthIconFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            fifthIconBitmap = CommonMethod.scaleBitmap(fifthIconBitmap, activity.getZoomScale() * fifthIconBitmap.getWidth(), activity.getZoomScale() * fifthIconBitmap.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(5);
        lp = new LayoutParams(fifthIconBitmap.getWidth(), fifthIconBitmap.getHeight());
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(lp);
        iconView.setImageBitmap(fifthIconBitmap);
        iconViews[4] = iconView;
        iconView.setOnClickListener(this);
        secondLine.addView(iconView);

        File sixthIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_6.png");
        Bitmap sixthIconBitmap = BitmapLoader.loadBitmap(sixthIconFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            sixthIconBitmap = CommonMethod.scaleBitmap(sixthIconBitmap, activity.getZoomScale() * sixthIconBitmap.getWidth(), activity.getZoomScale() * sixthIconBitmap.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(6);
        lp = new LayoutParams(sixthIconBitmap.getWidth(), sixthIconBitmap.getHeight());
        lp.gravity = Gravity.RIGHT;
        lp.rightMargin = marginScale * pixcel;
        iconView.setLayoutParams(lp);
        iconView.setImageBitmap(sixthIconBitmap);
        iconViews[5] = iconView;
        iconView.setOnClickListener(this);
        secondLine.addView(iconView);
        firstLayout.addView(secondLine);

        FrameLayout thirdLine = new FrameLayout(getActivity());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, sixthIconBitmap.getHeight());
        // The bottom row is pinned to the bottom edge of firstLayout, which completes the evenly
        // spaced three-row grid.
        lp.gravity = Gravity.BOTTOM;
        thirdLine.setLayoutParams(lp);

        File seventhIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_7.png");
        Bitmap seventhIconBitmap = BitmapLoader.loadBitmap(seventhIconFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            seventhIconBitmap = CommonMethod.scaleBitmap(seventhIconBitmap, activity.getZoomScale() * seventhIconBitmap.getWidth(), activity.getZoomScale() * seventhIconBitmap.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(7);
        lp = new LayoutParams(seventhIconBitmap.getWidth(), seventhIconBitmap.getHeight());
        lp.gravity = Gravity.LEFT;
        lp.leftMargin = marginScale * pixcel;
        iconView.setLayoutParams(lp);
        iconView.setImageBitmap(seventhIconBitmap);
        iconViews[6] = iconView;
        iconView.setOnClickListener(this);
        thirdLine.addView(iconView);

        File eighthIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_8.png");
        Bitmap eighthIconBitmap = BitmapLoader.loadBitmap(eighthIconFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            eighthIconBitmap = CommonMethod.scaleBitmap(eighthIconBitmap, activity.getZoomScale() * eighthIconBitmap.getWidth(), activity.getZoomScale() * eighthIconBitmap.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(8);
        lp = new LayoutParams(eighthIconBitmap.getWidth(), eighthIconBitmap.getHeight());
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(lp);
        iconView.setImageBitmap(eighthIconBitmap);
        iconViews[7] = iconView;
        iconView.setOnClickListener(this);
        thirdLine.addView(iconView);

        File ninthIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_9.png");
        Bitmap ninthIconBitmap = BitmapLoader.loadBitmap(ninthIconFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            ninthIconBitmap = CommonMethod.scaleBitmap(ninthIconBitmap, activity.getZoomScale() * ninthIconBitmap.getWidth(), activity.getZoomScale() * ninthIconBitmap.getHeight());
        }

        iconView = new ImageView(getActivity());
        iconView.setId(9);
        lp = new LayoutParams(ninthIconBitmap.getWidth(), ninthIconBitmap.getHeight());
        lp.gravity = Gravity.RIGHT;
        lp.rightMargin = marginScale * pixcel;
        iconView.setLayoutParams(lp);
        iconView.setImageBitmap(ninthIconBitmap);
        iconViews[8] = iconView;
        iconView.setOnClickListener(this);
        thirdLine.addView(iconView);
        firstLayout.addView(thirdLine);
        // firstLayout has no gravity, so it sits at the top of popupFrame, just below the top
        // padding.
        popupFrame.addView(firstLayout);

        FrameLayout secondLayout = new FrameLayout(getActivity());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The button strip sits at the bottom of the popup, inside the bottom padding: cancel at
        // the left, search at the right.
        lp.gravity = Gravity.BOTTOM;
        secondLayout.setLayoutParams(lp);

        File btnCancelFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_btn_cancel.png");
        Bitmap btnCancelBitmap = BitmapLoader.loadBitmap(btnCancelFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            btnCancelBitmap = CommonMethod.scaleBitmap(btnCancelBitmap, activity.getZoomScale() * btnCancelBitmap.getWidth(), activity.getZoomScale() * btnCancelBitmap.getHeight());
        }

        ImageView btnCancel = new ImageView(getActivity());
        btnCancel.setImageBitmap(btnCancelBitmap);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        lp.leftMargin = marginScale * pixcel;
        btnCancel.setLayoutParams(lp);
        btnCancel.setOnClickListener(
                 new OnClickListener() {

                        // Cancel closes the dialog and calls setLoadingDialog(false) on the
                        // activity. It does not clear the selected category.
                        public void onClick(View v) {
                            dialog.dismiss();
                            activity.setLoadingDialog(false);
                        }
                    }
            );
        secondLayout.addView(btnCancel);

        File btnSearchFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_btn_search.png");
        Bitmap btnSearchBitmap = BitmapLoader.loadBitmap(btnSearchFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            btnSearchBitmap = CommonMethod.scaleBitmap(btnSearchBitmap, activity.getZoomScale() * btnSearchBitmap.getWidth(), activity.getZoomScale()* btnSearchBitmap.getHeight());
        }

        ImageView btnSearch = new ImageView(getActivity());
        btnSearch.setImageBitmap(btnSearchBitmap);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        lp.rightMargin = marginScale * pixcel;
        btnSearch.setLayoutParams(lp);
        btnSearch.setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        // A search needs a tapped icon first; otherwise the error branch runs and
                        // this dialog stays open.
                        if(selectedCategory != null && !selectedCategory.equals("")) {
                            activity.errorMessage = true;
                            Bundle objBundle = new Bundle();
                            objBundle.putString("INDUSTRY_CATEGORY", selectedCategory);
                            // For "mylist", the existing list fragment is filtered by the label.
                            // Otherwise the label goes in a Bundle under INDUSTRY_CATEGORY, and
                            // the activity navigates to the shop search screen.
                            if(type.equals("mylist")) {
                                ((MyListShopFragment) activity.myShopListFragment).filterByKeyword(selectedCategory);
                            }else {
                                activity.navigateTo("SelectAppDialogFragment", "search_app_shop", objBundle);
                            }
                            // The dialog is dismissed only on this successful path.
                            dialog.dismiss();
                        }else {
                            String msgErr = getResources().getString(R.string.app_search_no_selected);
                            showErrorDialog(msgErr);
                        }
                    }
                }
        );

        secondLayout.addView(btnSearch);
        popupFrame.addView(secondLayout);

        dialogFrame.addView(popupFrame);
    }



    /**
     * Returns an instance with no arguments set; onCreate reads TYPE_SEARCH from getArguments(),
     * so the caller must attach a Bundle before the fragment is created.
     */
    public static SelectAppDialogFragment newInstance(){
        return new SelectAppDialogFragment();
    }

    /**
     * Allocates the nine-slot icon array and appends nine unselected records numbered 1 to 9. It
     * must run before buildLayout, which fills iconViews, and it adds to items rather than
     * replacing them, so onCreate calls it once.
     */
    public void createItems(){
        iconViews = new ImageView[9];

        for (int i =1; i<=9; i++){
            currentItem = new CategoryItem();
            currentItem.setIndex(i);
            currentItem.setSelected(false);
            items.add(currentItem);
        }
        Toast.makeText(getContext(), "list size : " + items.toString(),Toast.LENGTH_SHORT );
    }
    /**
     * Per-icon record. selected is only a short-lived marker: onClick sets it for the tapped icon
     * and clears it in the same call.
     */
    public class CategoryItem{
        int index;
        boolean selected;



        public boolean isSelected(){
            return selected;
        }
        public void setIndex(int i){
            this.index = i;
        }
        public void setSelected(boolean b){
            this.selected = b;
        }

    }

    /**
     * Shows a modal error box with a close button. It is raised over the category dialog without
     * closing it.
     */
    public void showErrorDialog(String text){

        String title = getResources().getString(R.string.error_title);
        String strCancel = getResources().getString(R.string.dialog_button_close);

        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(strCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show()
                .setCancelable(false);

    }
    @Override
    public void onClick(View v){

        // Maps the tapped view id to a fixed category label and marks the matching record. Ids
        // outside 1 to 9 change nothing, and the loop below just redraws the icons unchanged.
        switch(v.getId()){
            case 1:
                selectedCategory = "リラク・ボディケア";
                items.get(0).setSelected(true);
                break;
            case 2:
                selectedCategory = "ビューティ";
                items.get(1).setSelected(true);
                break;
            case 3:
                selectedCategory = "医療";
                items.get(2).setSelected(true);
                break;
            case 4:
                selectedCategory = "趣味・教育";
                items.get(3).setSelected(true);
                break;
            case 5:
                selectedCategory = "暮らし・生活";
                items.get(4).setSelected(true);
                break;
            case 6:
                selectedCategory = "グルメ";
                items.get(5).setSelected(true);
                break;
            case 7:
                selectedCategory = "お出かけ・レジャー";
                items.get(6).setSelected(true);
                break;
            case 8:
                selectedCategory = "ショッピング";
                items.get(7).setSelected(true);
                break;
            case 9:
                selectedCategory = "ビジネス";
                items.get(8).setSelected(true);
                break;
        }

        // 選択されたアイコンだけ _on 画像にし、選択状態は戻す
        for(int i =0;  i<items.size(); i++){
            if(items.get(i).isSelected()){
                AppSettings appSettings = AppSettings.getInstance(activity.getApplicationContext());
                File firstIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_" + (i+1) + "_on.png");

                Bitmap firstIconBitmap = BitmapLoader.loadBitmap(firstIconFile.getAbsolutePath());
                if (activity.getZoomScale() != 1.0F) {
                    firstIconBitmap = CommonMethod.scaleBitmap(firstIconBitmap, activity.getZoomScale() * firstIconBitmap.getWidth(), activity.getZoomScale() * firstIconBitmap.getHeight());
                }

                iconViews[i].setImageBitmap(firstIconBitmap);
                // Clearing the mark here means the next tap starts with nothing selected. Without
                // it, earlier choices would keep their _on image too.
                items.get(i).setSelected(false);
            }else{
                AppSettings appSettings = AppSettings.getInstance(activity.getApplicationContext());
                File firstIconFile = new File(appSettings.getImageDirectory() + "omiseapp/pop_icon_" + (i+1) + ".png");

                Bitmap firstIconBitmap = BitmapLoader.loadBitmap(firstIconFile.getAbsolutePath());
                if (activity.getZoomScale() != 1.0F) {
                    firstIconBitmap = CommonMethod.scaleBitmap(firstIconBitmap, activity.getZoomScale() * firstIconBitmap.getWidth(), activity.getZoomScale() * firstIconBitmap.getHeight());
                }

                iconViews[i].setImageBitmap(firstIconBitmap);
            }
        }




    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The host must be a RootActivityImpl; the cast fails otherwise.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView on the following lines, or the
        // platform throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the screen on and allows the dialog to show over the lock screen, waking the
        // device.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // A transparent window background, so only the popup bitmap is visible around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_select_app_layout);
        displayMetrics = getActivity().getResources().getDisplayMetrics();
        type = getArguments().getString("TYPE_SEARCH");
        // The order matters: createItems allocates iconViews, which buildLayout then fills with
        // the nine icons.
        createItems();
        buildLayout();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Returns the dialog already built in onCreate instead of creating a new one.
        return dialog;
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Resets the searching flag of the shop search fragment, if it exists, whenever this
        // fragment is destroyed, including after cancel or search.
        SearchOmiseFragment searchFragment = (SearchOmiseFragment) activity.appSearchOmiseFragment;
        if (searchFragment != null) {
            searchFragment.searching = false;
        }
    }
}
