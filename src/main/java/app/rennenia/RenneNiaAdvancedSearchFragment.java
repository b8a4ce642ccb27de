/*
 * Shows a grid of selectable category tiles and starts a search filtered by the chosen categories.
 * On first view creation the layout is inflated and a worker thread is started. After a 500 ms
 * pause that thread posts to the main thread, where loadItems builds the item list and adapter
 * before initViews binds them, so that order must hold. Tapping a tile flips its selected flag and
 * swaps its background bitmap, then the adapter redraws. The search button joins the selected
 * positions into a dash-separated id string and navigates with it. The searching flag blocks
 * repeat taps until an error or the next resume.
 */
package app.rennenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class RenneNiaAdvancedSearchFragment extends AbstractCommonFragment
        implements Runnable{

    /**
     * Host activity, cast once in onCreate; it supplies asset directories, the zoom scale,
     * scaleFactor2 and the loading dialog used throughout.
     */
    RootActivityImpl activity;

    /**
     * Root view kept across onCreateView calls, so coming back to this fragment reuses the built
     * grid instead of rebuilding it; onDestroy clears it.
     */
    LinearLayout layout;
    DisplayMetrics metrics;
    GridView categoryGrid;
    ImageView searchButton;

    public String[] categories;
    /**
     * Number of tiles loadItems builds; categories must hold at least this many labels or the
     * label lookup throws ArrayIndexOutOfBoundsException.
     */
    public int categoryCount = 13;
    /**
     * Id string of the last submitted search, e.g. "1-3-6"; reset to empty at the start of each
     * search tap.
     */
    String industryCategory = "";

    /**
     * CategoryItem objects in grid order, null until the posted task runs loadItems; the adapter
     * holds this same list, so toggles made here show in the grid.
     */
    ArrayList  items =null;
    CategoryAdapter adapter=null;

    /**
     * Set when a search starts so a second tap cannot navigate twice; cleared on the no-selection
     * error and in onResume.
     */
    public boolean searching = false;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        tag = "RenneNiaAdvancedSearchFragment";

        activity = (RootActivityImpl)getActivity();
        metrics = getResources().getDisplayMetrics();
        // Labels indexed by tile position; loadItems reads the first categoryCount entries.
        categories = getResources().getStringArray(R.array.array_catelogy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            // currently in a layout without a container, so no
            // reason to create our view.
            return null;
        }

        // A view can have only one parent, so a kept layout is removed from its old container
        // before it is returned for reuse.
        if(layout!=null) {
            ViewGroup parent = (ViewGroup)layout.getParent();
            if(parent != null)
                parent.removeView(layout);
            return layout;
        }

        // Without a kept layout, the layout is inflated and the loader thread started, also
        // with saved state.
        if (layout == null) {
            layout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.adv_search_fragment,null);
            // -0x1 is 0xFFFFFFFF as an ARGB int, which is opaque white.
            layout.setBackgroundColor(-0x1);
            (new Thread(this)).start();
        }

        return layout;
    }

    /**
     * Binds the inflated layout to data: the navigation bar background and title, the category
     * grid and the search button handler. It must run after loadItems, because it hands the grid
     * the adapter that loadItems creates; run() calls it on the main thread.
     */
    private void initViews(){
        FrameLayout navigationLayout = layout.findViewById(R.id.nav);
        categoryGrid = layout.findViewById(R.id.grid_cate);
        searchButton = layout.findViewById(R.id.search);

        float px = (1* TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,metrics));
        px = px/activity.scaleFactor2;

        Bitmap bg=null;
        // Every bitmap here is passed through scaleBitmap so images follow the activity's zoom
        // scale.
        bg = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath()+"omiseapp/nav_bar_bg.png").getAbsolutePath());
        bg = scaleBitmap(bg);
        navigationLayout.setBackground(new BitmapDrawable(getResources(),bg));

        TextView navText = new TextView(getActivity());
        navText.setTextSize(12f*activity.getZoomScale() );
        navText.setTextColor(Color.rgb(0xff,0xff,0xff));
        navText.setText("絞り込み検索");
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        navText.setLayoutParams(layoutParams);
        navigationLayout.addView(navText);

        categoryGrid.setAdapter(adapter);
        categoryGrid.setOnItemClickListener(itemClickListener);

        searchButton = layout.findViewById(R.id.search);
        Bitmap iconBg = BitmapLoader.loadBitmap(new File(activity.getAppFilesPath()+"omiseapp/pop_bottom-btn_search.png").getAbsolutePath());
        iconBg = scaleBitmap(iconBg);
        searchButton.setBackground(new BitmapDrawable(getResources(),iconBg));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!searching) {
                    searching = true;

                    activity.setLoadingDialog(true);
                    industryCategory = "";
                    StringBuilder idBuilder = new StringBuilder();
                    // Positions are 0-based but ids are 1-based: selecting tiles 0, 2 and 5 builds
                    // "1-3-6-", and the substring below drops the trailing dash to give "1-3-6".
                    for (int i=0;i<items.size();i++) {
                        if (((CategoryItem) items.get(i)).isSelected()) {
                            idBuilder.append(i + 1);
                            idBuilder.append("-");
                        }
                    }
                    // Navigation happens only when at least one tile is selected; searching stays
                    // true so the button stays blocked until onResume.
                    if(idBuilder.length()>0) {
                        industryCategory = idBuilder.toString().substring(0, idBuilder.length() - 1);
                        Bundle bundle = new Bundle();
                        bundle.putString("INDUSTRY_CATEGORY", industryCategory);
                        callback.navigateTo(tag,"search_app_shop_apple_car",bundle);
                    }else{
                        // With nothing selected, the flag and loading dialog are reset after the
                        // error so the user can pick categories and try again.
                        String notSelectedErrorMessage = getResources().getString(R.string.app_search_no_selected);
                        showErrorDialog(notSelectedErrorMessage);
                        searching = false;
                        activity.setLoadingDialog(false);
                    }
                }
            }
        });
    }

    /**
     * Multiplies both sides by the zoom scale, e.g. 100x40 at zoom 1.5 becomes 150x60. At exactly
     * 1 the bitmap is returned as is, so a null bitmap passes through only in that case; otherwise
     * getWidth throws.
     */
    private Bitmap scaleBitmap(Bitmap bg){
        if(activity.getZoomScale()!=1f) {
            float width = bg.getWidth() * activity.getZoomScale();
            float height = bg.getHeight() * activity.getZoomScale();
            bg = CommonMethod.scaleBitmap(bg,width,height);
        }
        return bg;
    }

    /**
     * Builds one unselected CategoryItem per category, loading the off background once per tile
     * and the icon numbered from 1, so position 0 uses pop_icon_1.png. It then wraps the list in a
     * new adapter.
     */
    private void loadItems(){
        items = new ArrayList();
        Bitmap bg,icon;
        for(int i=0;i<categoryCount;i++){
            bg = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath()+"omiseapp/pop_btn-genre_off.png").getAbsolutePath());
            bg = scaleBitmap(bg);
            icon = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath()+"omiseapp/pop_icon_" + (i+1) + ".png").getAbsolutePath());
            icon = scaleBitmap(icon);
            CategoryItem item = new CategoryItem(bg,icon,categories[i],false);
            items.add(item);
        }
        adapter = new CategoryAdapter(items,R.layout.omise_search_category_item);
    }

    /**
     * Per-tile state read by the adapter; the background is replaced when selection toggles so
     * getView draws the on or off image.
     */
    private class CategoryItem{

        Bitmap background;
        Bitmap icon;
        String label;
        boolean selected;

        public CategoryItem(Bitmap background,Bitmap icon,String label,boolean selected){
            this.background = background;
            this.icon = icon;
            this.label = label;
            this.selected = selected;
        }

        public Bitmap getBackground() {
            return background;
        }

        public String getLabel(){
            return label;
        }

        public Bitmap getIcon(){
            return icon;
        }

        public boolean isSelected(){
            return selected;
        }

        public void setBackground(Bitmap bmp){
            background = bmp;
        }

        public void setSelected(boolean value){
            selected = value;
        }
    }

    /**
     * The clicked position indexes items directly, because the adapter shows items in list order.
     * Toggling loads and rescales the matching on or off background, then notifyDataSetChanged
     * makes the grid call getView again to draw it.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Bitmap bg;
            if(!((CategoryItem)items.get(i)).isSelected()){
                ((CategoryItem)items.get(i)).setSelected(true);
                bg = BitmapLoader.loadBitmap(new File(activity.getCommonDirPath()+"omiseapp/pop_btn-genre_on.png" ).getAbsolutePath());
                bg = scaleBitmap(bg);
                ((CategoryItem)items.get(i)).setBackground(bg);
            }else{
                ((CategoryItem)items.get(i)).setSelected(false);
                bg = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+"omiseapp/pop_btn-genre_off.png").getAbsolutePath());
                bg = scaleBitmap(bg);
                ((CategoryItem)items.get(i)).setBackground(bg);
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private class CategoryViewHolder{
        FrameLayout  rowLayout;
        ImageView iconView;
        TextView labelView;
    }

    private class CategoryAdapter extends BaseAdapter{

        ArrayList items;
        int layoutRes;
        public CategoryAdapter(ArrayList items, int res){
            this.items = items;
            this.layoutRes = res;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CategoryViewHolder holder;
            // A null view means no recycled row is available, so one is inflated and its holder
            // attached; otherwise the holder is read back from the tag.
            if(view==null){
                view = LayoutInflater.from(activity.getApplicationContext()).inflate(layoutRes,null);
                holder = new CategoryViewHolder();
                holder.rowLayout = view.findViewById(R.id.row_item);
                holder.iconView = view.findViewById(R.id.img_icon);
                holder.labelView = view.findViewById(R.id.content_icon);
                view.setTag(holder);
            }else{
                holder = (CategoryViewHolder)view.getTag();
            }

            // One dp in pixels divided by scaleFactor2, truncated to int. Density 2.0 with
            // scaleFactor2 1.0 gives 2, so the icon sits 20 px from the left and the label starts
            // at the icon width plus 44 px.
            int margin= (int)(1*TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1,metrics)/activity.scaleFactor2);

            view.setBackgroundColor(Color.WHITE);
            holder.rowLayout.setBackground(new BitmapDrawable(getResources(),((CategoryItem)items.get(i)).getBackground()));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layoutParams.leftMargin = margin*10;
            holder.iconView.setLayoutParams(layoutParams);
            holder.iconView.setImageBitmap(((CategoryItem)items.get(i)).getIcon());

            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.leftMargin = ((CategoryItem)items.get(i)).getIcon().getWidth()+ margin * 22;
            layoutParams.rightMargin = margin*10;
            holder.labelView.setLayoutParams(layoutParams);
            holder.labelView.setText(((CategoryItem)items.get(i)).getLabel());
            holder.labelView.setTextSize(11f*activity.getZoomScale());
            holder.labelView.setTypeface(null,Typeface.NORMAL);
            holder.labelView.setTextColor(Color.rgb(0x22,0x22,0x22));

            // The last position gets a bottom margin and positions 0 and 1 get a top margin. Each
            // row gets fresh params, so a recycled row does not keep margins from an earlier
            // position. With one item, position 0 takes the last-item branch; with two, position 1
            // does.
            if(i==items.size()-1){
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(0,0,0,margin * 10);
                holder.rowLayout.setLayoutParams(layoutParams1);
            }else if(i==0 || i==1){
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(0,margin * 10,0,0);
                holder.rowLayout.setLayoutParams(layoutParams1);
            }else{
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                holder.rowLayout.setLayoutParams(layoutParams1);
            }
            return view;
        }
    }

    /**
     * Dropping the kept layout makes the next onCreateView inflate a new one and start a new
     * loader thread; the posted task checks layout, so it builds nothing if destruction came
     * first.
     */
    @Override
    public void onDestroy() {
        if(layout!=null){
            layout = null;
        }
        super.onDestroy();
    }

    /**
     * Sets the host's header icons and click handlers for this screen and hides the content
     * fragment. It also clears searching so a search can start again after the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(activity!=null) {
            activity.clearPendingFlag();
            if(activity.homeFragment != null) {
                activity.homeFragment.setLeftIconState(3);
                activity.homeFragment.setLeftClickListener(3);
                activity.homeFragment.setRightIconState(11);
                activity.homeFragment.setRightClickListener(5);
            }
            if(activity.contentFragment != null)
                activity.setContentFragmentVisible(false);
            searching = false;
            activity.isOmiseOpen = true;

        }
    }

    /**
     * Shows a modal alert with the given message; setCancelable(false) means only the close button
     * dismisses it, not back or an outside tap.
     */
    public void showErrorDialog(String message) {
        String title = getResources().getString(R.string.error_title);
        String buttonTitle = getResources().getString(R.string.dialog_button_close);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonTitle,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .show();
        alertDialog.setCancelable(false);

    }

    /**
     * Runs on the worker thread started in onCreateView. The UI work is posted to the main looper,
     * because views may only be touched on the main thread. The loading dialog is hidden even when
     * layout was already cleared. An interrupt during the sleep skips the post and is only logged.
     */
    @Override
    public void run() {
        try{
            Thread.sleep(500);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(layout != null) {
                        loadItems();
                        initViews();
                    }
                    activity.setLoadingDialog(false);
                }
            });
        }catch (InterruptedException e){
            SentryLogcatAdapter.e(tag, "InterruptedException occurred:", e);
        }
    }
}
