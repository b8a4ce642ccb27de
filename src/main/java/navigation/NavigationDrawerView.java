/*
 * Builds a navigation drawer: a list of menu buttons, each described by an entry string, followed
 * by a coloured filler view. buildDrawer runs the steps in order: buildMenuItems picks entries
 * from flags on the hosting RootActivityImpl and static RootActivityImpl config, buildFooterItems
 * records the footer entries, filterMenuItems drops repeated destinations unless duplicates are
 * allowed, and moveMemberItem relocates the member entry. DrawerAdapter then renders one
 * NavigationButton row per entry. menuItems is the state every step reads and replaces, and the
 * adapter's row count follows it. refreshBadges loads per-member counts and rebinds rows so their
 * badge labels update, and release drops every held reference.
 */
package navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import app.settings.UserResource;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationDrawerView extends LinearLayout {

    private Context context = null;
    private RootActivityImpl activity = null;
    private Resources resources = null;

    /**
     * Starts true and is cleared by the constructor unless activity.errorShown is set;
     * buildMenuItems uses it to choose the longer menu variants.
     */
    private boolean fullMenu = true;

    private ListView listView = null;
    /**
     * Entry strings for the current drawer rows. The build steps replace the list with a new one
     * after clearing the old one, so a reference taken earlier goes empty.
     */
    private ArrayList menuItems = null;
    /**
     * Read only by findFooterIndex, whose result is an index into this list.
     */
    private ArrayList footerItems = null;
    DrawerAdapter adapter = null;
    private OnClickListener click_listener = null;
    /**
     * Stays null until refreshBadges finds the member; while it is null, getView computes a count
     * of 0 for every badge type.
     */
    UserResource badgeCounts = null;

    /**
     * The context must be a RootActivityImpl, because the constructor casts it and reads its
     * flags.
     */
    public NavigationDrawerView(Context context) {
        super(context);
        this.context = context;
        activity = (RootActivityImpl) context;
        resources = context.getResources();
        if (!activity.errorShown) {
            fullMenu = false;
        }
    }

    // Moves the member item to the configured position in the menu
    private void moveMemberItem() {
        if (!RootActivityImpl.appConfig3.isMemberPositionEnabled()) {
            return;
        }
        int lCount = 0, offset = 0;
        String lItem = null;
        ArrayList lArrayTmp = null;

        int memberPosition = RootActivityImpl.menuLayoutConfig.memberPosition;
        // Position 1 and negative positions leave the list exactly as built.
        if (memberPosition == 1 || memberPosition < 0) {
            return;
        }

        lCount = menuItems.size();

        // Only the first entry containing "MEMBER," is taken out; if there is none, the method
        // returns with the list unchanged.
        for (int i = 0; i < lCount; i++) {
            String candidate = (String) menuItems.get(i);
            if (candidate.contains("MEMBER,")) {
                lItem = candidate;
                menuItems.remove(i);
                break;
            }
        }
        if (lItem == null) {
            return;
        }
        // lCount still counts the removed entry, so any position of lCount or more appends it.
        // With [A, MEMBER, B, C], lCount is 4, so position 4 or 5 gives [A, B, C, MEMBER].
        if (lCount - 1 < RootActivityImpl.menuLayoutConfig.memberPosition) {
            menuItems.add(lItem);
            return;
        }

        lArrayTmp = new ArrayList();
        offset = 0;
        // Rebuilds a list of the original length with the member entry placed at memberPosition.
        // For [A, MEMBER, B, C] and position 2, the loop gives A, B, MEMBER, C.
        for (int i = 0; i < lCount; i++) {
            if (i == RootActivityImpl.menuLayoutConfig.memberPosition) {
                lArrayTmp.add(lItem);
            } else {
                lArrayTmp.add((String) menuItems.get(offset++));
            }
        }
        if (menuItems != null && menuItems.size() > 0) {
            menuItems.clear();
            menuItems = null;
        }

        menuItems = new ArrayList(lArrayTmp);
    }

    /**
     * Holds five activity values in a fixed order; findFooterIndex reports positions in this
     * order.
     */
    private void buildFooterItems() {
        if (footerItems != null) {
            footerItems.clear();
            footerItems = null;
        }
        footerItems = new ArrayList();
        footerItems.add(activity.languageName);
        footerItems.add(activity.lastOffset);
        footerItems.add(activity.lastState);
        footerItems.add(activity.lastFormat);
        footerItems.add(activity.langCode);

    }

    /**
     * The listener is attached only when getView creates a new row. A listener set after the rows
     * exist does not reach them until they are inflated again.
     */
    private void attachClickListener(int location, NavigationButton button) {
        if (click_listener != null) {
            button.setOnClickListener(click_listener);
        }
    }

    private void bindTitle(int location, NavigationButton button) {
        button.setup((String) menuItems.get(location), NavigationButton.NavigationArea.NAVIGATION_DRAWER);
    }

    /**
     * configure is called with false, and the on and off drawables come from the row's DrawerItem
     * rather than from the button itself.
     */
    private void bindIcons(int location, NavigationButton button, Drawable img_on, Drawable img_off) {
        button.configure((String) menuItems.get(location), NavigationButton.NavigationArea.NAVIGATION_DRAWER, false);
        button.setImages(img_on, img_off);
    }

    // Drops a trailing "true" flag, keeping the last comma
    private String stripTrueFlag(String item) {
        String flag = "";
        String result = null;
        int index = 0;
        // For "X,a,true" the flag is "true" and the result is "X,a,", which keeps the comma. An
        // entry with no comma is its own flag, so "true" on its own becomes an empty string.
        index = item.lastIndexOf(",") + 1;
        flag = item.substring(index);
        if (!flag.isEmpty() && flag.toLowerCase().equals("true")) {
            result = item.substring(0, index);
        } else {
            result = item;
        }
        return result;
    }

    /**
     * Keeps the first entry for each destination type and drops later repeats. The kept entries
     * replace menuItems in their original order.
     */
    public void filterMenuItems() {
        ArrayList aList = new ArrayList();
        long move_Code = 0;
        long badge_Code = 0;
        TreeSet uSet = new TreeSet();
        // A throwaway NavigationButton parses each entry so that its move type, URL and badge can
        // be compared.
        for (String item : (ArrayList<String>) menuItems) {
            NavigationButton button = new NavigationButton(context);
            button.setup(item, NavigationButton.NavigationArea.NAVIGATION_DRAWER);

            // Entries whose move type is MOVE_DRAWER are always dropped.
            if (button.move == NavigationButton.MoveType.MOVE_DRAWER) {
                continue;
            }

            // MOVE_MYPAGE entries are kept every time, and they neither set a bit nor record a
            // URL.
            if (button.move == NavigationButton.MoveType.MOVE_MYPAGE) {
                aList.add(item);
            } else if (button.move.getValue() < 100) {
                // Move types with a value below 100 use the bit at their ordinal; for example,
                // ordinal 5 gives mask 32. The first entry of a type sets the bit and is kept.
                long mask = (long) (1 << button.move.ordinal());
                if ((move_Code & mask) == 0) {
                    move_Code |= mask;
                    aList.add(item);
                } else if (button.move == NavigationButton.MoveType.MOVE_WEB) {
                    if (!uSet.contains(button.url)) {
                        aList.add(item);
                    }
                }
                // Every non-empty URL from this branch is recorded, including URLs from the first
                // entry of a type, so a later web repeat with that URL is dropped.
                if (button.url != null && button.url.length() > 0) {
                    uSet.add(button.url);
                }
            } else {
                // Move types with a value of 100 or more use the bit at value minus 100; for
                // example, 103 uses bit 3. Any repeat of such a type is dropped, whatever its URL.
                long mask = (long) (1 << button.move.getValue() - (long) 100);
                if ((badge_Code & mask) != 0) {
                    continue;
                }
                badge_Code |= mask;
                aList.add(item);
            }

        }

        if (menuItems != null) {
            if (menuItems.size() > 0) {
                menuItems.clear();
                menuItems = null;
            }
        }
        menuItems = new ArrayList(aList);
    }

    /**
     * Fills the given layout with the menu list followed by the filler view. Any exception is
     * caught here, so the layout keeps whatever views were added before it.
     */
    public void buildDrawer(LinearLayout layout) {
        java.util.List<DrawerItem> data = null;
        try {
            buildMenuItems();
            buildFooterItems();

            // The order matters: filtering and moving work on the list that buildMenuItems has
            // just produced, and the adapter is built from the final list.
            if (!RootActivityImpl.appConfig3.allowDuplicates) {
                filterMenuItems();
            }
            moveMemberItem();

            if (listView == null) {
                listView = new ListView(context);
            }

            File file = null;
            BitmapFactory.Options opts = null;

            // The row height comes from this image's bounds. opts has inJustDecodeBounds set, the
            // BitmapFactory flag for reading a size without pixels, and the height is then read
            // from opts.outHeight.
            file = new File(AppSettings.getInstance(context.getApplicationContext()).getImageDirectory() + "drawer_menu_setting.png");
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            int imageHeight = 0;

            BitmapLoader.loadBitmap(file.getAbsolutePath(), opts);
            imageHeight = opts.outHeight;

            file = new File(AppSettings.getInstance(context.getApplicationContext()).getImageDirectory() + "nav_bar_bg.png");
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            BitmapLoader.loadBitmap(file.getAbsolutePath(), opts);
            int drawerTopHeight = 0;
            drawerTopHeight = opts.outHeight;

            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            int imageWidth = metrics.widthPixels;
            int drawerBottomHeight = metrics.heightPixels;
            LayoutParams bottomParams = null;

            // Filler height is screen height minus (rows × row image height − top image height).
            // For example, 2000 − (6 × 120 − 150) = 1430 pixels.
            drawerBottomHeight -= (menuItems.size() * imageHeight - drawerTopHeight);

            bottomParams = new LayoutParams(imageWidth, drawerBottomHeight);

            // Filler view below the menu list
            ImageView bottomView = new ImageView(context);
            // bgColorMenu is read as comma-separated integers, where the first three give red,
            // green and blue. bgOpacityMenu is parsed as a float and used as the view's alpha.
            List<String> rgb = new ArrayList<String>(Arrays.asList(RootActivityImpl.bgColorMenu.split(",")));
            float bgAlpha = Float.parseFloat(RootActivityImpl.bgOpacityMenu);
            if (activity.hasInsideMenu) {
                bottomView.setBackgroundColor(Color.WHITE);
            } else {
                bottomView.setBackgroundColor(Color.rgb(Integer.parseInt(rgb.get(0)), Integer.parseInt(rgb.get(1)),
                        Integer.parseInt(rgb.get(2))));
                bottomView.setAlpha(bgAlpha);
            }

            // Setting any click listener makes the view clickable, so taps on the filler are
            // consumed by it.
            bottomView.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {

                }
            });
            bottomView.setLayoutParams(bottomParams);

            // Redraws the list whenever the scroll state changes.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    view.invalidate();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }

            });

            // installState is used directly as the divider colour, giving a 1 px line. A value of
            // 0 gives a transparent divider of zero height.
            if (RootActivityImpl.appConfig.installState != 0) {
                listView.setDivider(new ColorDrawable(RootActivityImpl.appConfig.installState));
                listView.setDividerHeight(1);
            } else {
                listView.setDivider(new ColorDrawable(0));
                listView.setDividerHeight(0);
            }

            LayoutParams startPrams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            listView.setLayoutParams(startPrams);
            data = new ArrayList<DrawerItem>();
            String name;
            for (int i = 0; i < menuItems.size(); i++) {
                name = (String) menuItems.get(i);
                DrawerItem item = new DrawerItem();
                NavigationButton button = new NavigationButton(context);
                button.setup(name, NavigationButton.NavigationArea.NAVIGATION_DRAWER);
                // newDrawable gives the item its own drawable instance, built from the temporary
                // button's shared constant state.
                item.setImageOn(button.getImageOn().getConstantState().newDrawable());
                item.setImageOff(button.getImageOff().getConstantState().newDrawable());
                data.add(item);
            }
            // The resource id is 0 because getView inflates R.layout.drawer_layout itself.
            adapter = new DrawerAdapter(context, 0, data);
            listView.setAdapter(adapter);

            layout.addView(listView);
            layout.addView(bottomView);

        } catch (Exception e) {

        }
    }

    /**
     * Chooses the entry strings from RootActivityImpl flags, inserts configured custom buttons
     * when a custom menu is used, and keeps only non-empty visible entries, with any "true" flag
     * stripped.
     */
    public void buildMenuItems() {
        if (menuItems != null) {
            menuItems.clear();
            menuItems = null;
        }
        menuItems = new ArrayList();

        // Without a custom menu there are three variants: a fixed coupon list, a full list, and a
        // shorter list when fullMenu is false.
        if (!RootActivityImpl.menuLayoutConfig.useCustomMenu) {
            if (fullMenu) {
                if (activity.couponMenuEnabled) {
                    menuItems.add(activity.languageName);
                    menuItems.add(activity.lastLocale);
                    menuItems.add(activity.lastCategory);
                    menuItems.add(activity.lastGroup);
                    menuItems.add("COUPON,");
                    menuItems.add(activity.lastRegion);
                    menuItems.add(activity.lastGenre);
                    menuItems.add(activity.lastStatus);
                    menuItems.add(activity.lastPayload);
                    menuItems.add(activity.lastBody);
                    menuItems.add(activity.langCode);
                } else if (activity.hasAppSettings) {
                    menuItems.add(activity.languageName);
                    // The member slot becomes "MEACA," for card members, otherwise "MYPAGE," when
                    // a my-page is requested, otherwise "MEMBER,".
                    if (activity.isCardMember) {
                        menuItems.add("MEACA,");
                    } else if (activity.isMypageRequested) {
                        menuItems.add("MYPAGE,");
                    } else {
                        menuItems.add("MEMBER,");
                    }
                    menuItems.add(activity.currentScreen);
                    menuItems.add(activity.lastSource);
                    menuItems.add(activity.pendingUrl);
                    menuItems.add(activity.lastFormat);
                    menuItems.add(activity.lastSort);
                    menuItems.add(activity.lastState);
                    menuItems.add(activity.installTag);
                    menuItems.add(activity.lastOffset);
                    menuItems.add(activity.langCode);
                    if (activity.hasAppSettings) {
                        // At most one extra group is added, checked in this order: OMISE_SEARCH,
                        // then APPLE_CAR, then SHOPCODE followed by OMISEAPP or WAGAMACHIAPP.
                        // OMISEAPP takes precedence when both shop flags are set.
                        if (activity.isBookmarkMode || activity.couponListReady || activity.dataReady) {
                            menuItems.add("OMISE_SEARCH");
                        } else if (activity.isAppCarMode) {
                            menuItems.add("APPLE_CAR");
                        } else if (activity.isListShopEnabled || activity.isType2) {
                            menuItems.add("SHOPCODE");

                            if (activity.isListShopEnabled) {
                                menuItems.add("OMISEAPP");
                            } else if (activity.isType2) {
                                menuItems.add("WAGAMACHIAPP");
                            }
                        }
                    }
                } else {
                    menuItems.add(activity.languageName);
                    if (activity.isCardMember) {
                        menuItems.add("MEACA,");
                    } else if (activity.isMypageRequested) {
                        menuItems.add("MYPAGE,");
                    } else {
                        menuItems.add("MEMBER,");
                    }
                    menuItems.add(activity.currentScreen);
                    menuItems.add(activity.lastSource);
                    menuItems.add(activity.pendingUrl);
                    menuItems.add(activity.lastFormat);
                    menuItems.add(activity.lastSort);
                    menuItems.add(activity.lastState);
                    menuItems.add(activity.installTag);
                    menuItems.add(activity.lastOffset);
                    menuItems.add(activity.langCode);
                }
            } else {
                menuItems.add(activity.languageName);
                if (activity.isCardMember) {
                    menuItems.add("MEACA,");
                } else if (activity.isMypageRequested) {
                    menuItems.add("MYPAGE,");
                } else {
                    menuItems.add("MEMBER,");
                }
                menuItems.add(activity.currentScreen);
                menuItems.add(activity.lastSource);
                menuItems.add(activity.pendingUrl);
                menuItems.add(activity.lastSort);
                menuItems.add(activity.installTag);
            }
        } else {
            // With a custom menu, the first true flag among hasInsideMenu, isHomeVisible,
            // logoutMenuEnabled and fullMenu picks the base list, and otherwise the last variant
            // is used.
            if (activity.hasInsideMenu) {
                menuItems.add(activity.languageName);
                menuItems.add("C2W");
                menuItems.add("A2W");
                menuItems.add(activity.lastFormat);
                menuItems.add(activity.langCode);
            } else if (activity.isHomeVisible) {
                menuItems.add(activity.languageName);
                menuItems.add(activity.lastFormat);
                menuItems.add(activity.lastState);
                menuItems.add(activity.lastOffset);
                menuItems.add(activity.langCode);
                menuItems.add("MAIL_HAKUJU");

            } else if (activity.logoutMenuEnabled) {
                menuItems.add(activity.languageName);
                menuItems.add(activity.lastOffset);
                menuItems.add(activity.lastState);
                menuItems.add(activity.lastFormat);
                menuItems.add("MOVE_LOGOUT_GNOTE");
                menuItems.add(activity.langCode);

            } else if (fullMenu) {
                menuItems.add(activity.languageName);
                // When appId is "700", no member entry is added at all.
                if (!activity.appId.equals("700")) {
                    if (activity.isCardMember) {
                        menuItems.add("MEACA,");
                    } else if (activity.isMypageRequested) {
                        menuItems.add("MYPAGE,");
                    } else {
                        menuItems.add("MEMBER,");
                    }
                }
                menuItems.add(activity.lastOffset);
                menuItems.add(activity.lastState);
                menuItems.add(activity.lastFormat);
                menuItems.add(activity.langCode);
                if (activity.hasAppSettings) {
                    if (activity.isBookmarkMode || activity.couponListReady || activity.dataReady) {
                        menuItems.add("OMISE_SEARCH");
                    } else if (activity.isAppCarMode) {
                        menuItems.add("APPLE_CAR");
                    } else if (activity.isListShopEnabled || activity.isType2) {
                        menuItems.add("SHOPCODE");

                        if (activity.isListShopEnabled) {
                            menuItems.add("OMISEAPP");
                        } else if (activity.isType2) {
                            menuItems.add("WAGAMACHIAPP");
                        }
                    }
                }
            } else {
                // This variant has no "MYPAGE," choice: non-card members always get "MEMBER,".
                menuItems.add(activity.languageName);
                if (activity.isCardMember) {
                    menuItems.add("MEACA,");
                } else {
                    menuItems.add("MEMBER,");
                }
                menuItems.add(activity.lastOffset);
                menuItems.add(activity.lastState);
                menuItems.add(activity.lastFormat);
                menuItems.add(activity.langCode);
                if (activity.hasAppSettings) {
                    if (activity.isBookmarkMode || activity.couponListReady || activity.dataReady) {
                        menuItems.add("OMISE_SEARCH");
                    } else if (activity.isAppCarMode) {
                        menuItems.add("APPLE_CAR");
                    } else if (activity.isListShopEnabled || activity.isType2) {
                        menuItems.add("SHOPCODE");

                        if (activity.isListShopEnabled) {
                            menuItems.add("OMISEAPP");
                        } else if (activity.isType2) {
                            menuItems.add("WAGAMACHIAPP");
                        }
                    }
                }
            }

            // Insert the custom buttons at their configured drawer positions
            try {
                JSONObject customJson = RootActivityImpl.customizeStore.buttonSettings;
                // Reads button1, button2 and so on, stopping at the first missing number; a gap
                // therefore ends the sequence.
                for (int i = 1; customJson.has("button" + String.valueOf(i)); i++) {

                    int index = customJson.getJSONObject("button" + String.valueOf(i)).getInt("drawer_index");
                    String move = customJson.getJSONObject("button" + String.valueOf(i)).getString("type");
                    // An index at or past the current size appends the entry. Because insertions
                    // happen in key order, earlier insertions shift the positions seen by later
                    // buttons.
                    if (index >= menuItems.size()) {
                        menuItems.add(move);
                    } else {
                        menuItems.add(index, move);
                    }
                }
            } catch (JSONException ex) {

            }
        }

        // Despite its name, this list collects the entries that are kept.
        // An empty slot defines no button (NavigationButton.configure) and is not kept.
        ArrayList deleteItems = new ArrayList();
        String item = null;
        for (int i = 0; i < menuItems.size(); i++) {
            item = (String) menuItems.get(i);
            if (!item.isEmpty() && isVisibleItem(item))
                deleteItems.add(stripTrueFlag(item));
        }

        menuItems.clear();
        menuItems.addAll(deleteItems);
    }

    /**
     * Returns the live field list rather than a copy.
     */
    public ArrayList<String> getmSlideMenuContents() {
        return menuItems;
    }

    // Hidden when flagged "false", or when it is a member item and the member menu is off
    public boolean isVisibleItem(String item) {
        String sFlag = "";
        boolean flag;
        int index = 0;
        // The flag is the text after the last comma, for example "false" in "X,a,false", which
        // hides the entry. Matching is case-insensitive, and an empty flag or any other value
        // keeps the entry visible.
        index = item.lastIndexOf(",") + 1;
        sFlag = item.substring(index);
        if (sFlag.isEmpty()) {
            flag = true;
        } else {
            if (!sFlag.toLowerCase().equals("false")) {
                flag = true;
            } else {
                flag = false;
            }
        }

        // Any entry whose text contains "MEMBER" is hidden while memberMenuEnabled is off,
        // whatever its flag.
        if (item.contains("MEMBER")) {
            if (!activity.memberMenuEnabled) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * Returns the footer position of the first footer entry that leads to the same place as the
     * button, or -1 if there is none or before buildFooterItems has run.
     */
    public int findFooterIndex(NavigationButton button) {
        String name = null;
        int result = -1;
        if (footerItems == null) {
            return result;
        }
        for (String item : (ArrayList<String>) footerItems) {
            NavigationButton btn1 = new NavigationButton(context);
            // Each footer entry is parsed in the footer area so that its move type and URL can be
            // compared with the button's.
            btn1.configure(item, NavigationButton.NavigationArea.NAVIGATION_FOOTER, false);
            String url1 = btn1.url;
            String url2 = button.url;

            if (btn1.move != button.move)
                continue;

            // For any move type other than MOVE_WEB, a matching type is enough. indexOf gives the
            // first equal string, so identical footer entries report the earlier position.
            if (btn1.move != NavigationButton.MoveType.MOVE_WEB) {
                result = footerItems.indexOf(item);
                return result;
            } else {
                // Web entries match only when both URLs are present.
                if (url1 == null || url2 == null)
                    continue;
                boolean ret;
                // The longer URL must contain the shorter one, so "/shop" and "/shop/list" match
                // in either order.
                if (url1.length() > url2.length()) {
                    ret = url1.contains(url2);
                } else {
                    ret = url2.contains(url1);
                }
                if (ret) {
                    result = footerItems.indexOf(item);
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Clears the lists, the adapter and the listeners, and releases badgeCounts. Any later build
     * or badge refresh on this view then has no context or activity to use.
     */
    public void release() {
        context = null;
        activity = null;
        resources = null;
        if (listView != null) {
            listView.setOnScrollListener(null);
            listView.setAdapter(null);
            listView = null;
        }
        if (menuItems != null) {
            menuItems.clear();
            menuItems = null;
        }

        if (footerItems != null) {
            footerItems.clear();
            footerItems = null;
        }

        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        click_listener = null;

        if (badgeCounts != null) {
            badgeCounts.release();
            badgeCounts = null;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener click_listener) {
        this.click_listener = click_listener;
    }

    /**
     * Per-row data: the on and off icons, plus the button created when the row view was first
     * inflated.
     */
    public class DrawerItem {
        private Drawable imageOff;
        private Drawable imageOn;
        private NavigationButton button;

        public DrawerItem() {

        }

        public void setImageOff(Drawable image) {
            this.imageOff = image;
        }

        public void setImageOn(Drawable image) {
            this.imageOn = image;
        }
    }

    public class DrawerAdapter extends ArrayAdapter {

        @SuppressWarnings({ "rawtypes", "unchecked" })
        public DrawerAdapter(Context context, int resource, java.util.List objects) {
            super(context, resource, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (menuItems != null)
                return menuItems.size();

            return 0;
        }

        private LayoutInflater inflater;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DrawerItem item = (DrawerItem) getItem(position);
            int badgeCount = 0;
            // The button and its click listener are created only for a new row view.
            // The id, title and icons are rebound on every call so recycled views match their position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.drawer_layout, null);
                FrameLayout frame = convertView.findViewById(R.id.drawer_cell_frame);
                item.button = new NavigationButton(context);

                item.button.setTag("NavigationButton");
                item.button.setId(position);
                frame.addView(item.button);
                float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.LEFT;
                item.button.setLayoutParams(params);
                bindTitle(position, item.button);
                attachClickListener(position, item.button);
            }
            // The button is found by its tag, which works for both new and recycled row views.
            NavigationButton newBtn = (NavigationButton) convertView.findViewWithTag("NavigationButton");
            newBtn.setId(position);
            bindTitle(position, newBtn);
            bindIcons(position, newBtn, item.imageOn, item.imageOff);

            // When getScale() returns 480, the row button height is set to 41.666 dp.
            if (activity.getScale() == 480f) {
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41.666f,
                        resources.getDisplayMetrics());
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) newBtn.getLayoutParams();
                params.height = height;
                newBtn.setLayoutParams(params);
            }

            // An empty badge setting for this appId skips badge handling, so the row's badge view
            // is left in whatever state the layout or a previous binding gave it.
            String badgeCountType = AppSettings.getInstance(getContext()).getBadgeSetting(activity.appId);
            if (badgeCountType.equals("")) {
                return convertView;
            }

            TextView timeLineBadge = convertView.findViewById(R.id.textView1);
            timeLineBadge.bringToFront();
            timeLineBadge.setTextColor(Color.WHITE);
            timeLineBadge.setVisibility(View.INVISIBLE);
            if (newBtn.badge == NavigationButton.BadgeType.BADGE_COUPON) {
                if (badgeCounts != null) {
                    // Uses the view model's coupon count when use_new_coupon is "1", and otherwise
                    // the size of the stored coupon list. Either way, badgeCounts must have been
                    // loaded first.
                    int useNewCoupon = Integer.parseInt(context.getString(R.string.use_new_coupon));
                    if (useNewCoupon == 1) {
                        if (activity.omiseViewModel != null) {
                            badgeCount = activity.omiseViewModel.getCouponBadgeCount();
                        }
                    } else {
                        if (badgeCounts.coupons != null) {
                            badgeCount = badgeCounts.coupons.size();
                        }
                    }
                }
            } else if (newBtn.badge == NavigationButton.BadgeType.BADGE_NEWS) {
                if (badgeCounts != null && badgeCounts.news != null) {
                    badgeCount = badgeCounts.news.size();
                }
            } else if (newBtn.badge == NavigationButton.BadgeType.BADGE_TIMELINE) {
                if (badgeCounts != null && badgeCounts.timeline != null) {
                    badgeCount = badgeCounts.timeline.size();
                }
            } else if (newBtn.badge == NavigationButton.BadgeType.BADGE_STAMP) {
                // Any stored stamps produce a count of 1, which is shown as "NEW" rather than as a
                // number.
                if (badgeCounts != null && badgeCounts.stamps != null && badgeCounts.stamps.size() > 0) {
                    if (badgeCounts.stamps.size() > 0) {
                        badgeCount = 1;
                    }
                }
            } else if (newBtn.badge == NavigationButton.BadgeType.BADGE_TICKET) {
                if (badgeCounts != null && badgeCounts.tickets != null) {
                    badgeCount = badgeCounts.tickets.size();
                }
            }

            // The right margin is 20 dp scaled by the zoom; for example, at density 2 and zoom 1.5
            // it is 60 px.
            int rightMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    resources.getDisplayMetrics()) * activity.getZoomScale());
            timeLineBadge.setTextSize(activity.getZoomScale() * 12f);
            if (badgeCount == 0) {
                timeLineBadge.setVisibility(View.INVISIBLE);
            } else if (1 < badgeCount && badgeCount < 10) {
                int dimension = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 21,
                        resources.getDisplayMetrics()) * activity.getZoomScale());
                FrameLayout.LayoutParams bv = new FrameLayout.LayoutParams(dimension, dimension);
                bv.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                bv.rightMargin = rightMargin;
                timeLineBadge.setLayoutParams(bv);
                timeLineBadge.setText(String.valueOf(badgeCount));
            } else {
                FrameLayout.LayoutParams bv = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                bv.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                bv.rightMargin = rightMargin;
                timeLineBadge.setLayoutParams(bv);
                if (badgeCount == 1) {
                    timeLineBadge.setText("NEW");
                } else {
                    timeLineBadge.setText(String.valueOf(badgeCount));
                }
            }
            if (badgeCount != 0)
                timeLineBadge.setVisibility(View.VISIBLE);

            return convertView;
        }

    }

    /**
     * Does nothing until a member id is known. It then loads that member's badge counts and
     * rebinds the badge rows.
     */
    public void refreshBadges() {
        if (RootActivityImpl.memberInfo.getMemberId() == null || RootActivityImpl.memberInfo.getMemberId().equals("")) {
            return;
        }

        badgeCounts = RootActivityImpl.dataStore.findByUserId(RootActivityImpl.memberInfo.getMemberId());
        if (listView != null && listView.getAdapter() != null) {
            int start = listView.getFirstVisiblePosition();
            // For each entry that has a badge, the child at index i is rebound as adapter position
            // start + i, so its label updates at once. The size check keeps that position within
            // the menu.
            for (int i = 0; i < menuItems.size(); i++) {
                NavigationButton newBtn = new NavigationButton(context);
                newBtn.setup((String) menuItems.get(i), NavigationButton.NavigationArea.NAVIGATION_DRAWER);
                if (newBtn.badge != NavigationButton.BadgeType.BADGE_NONE && menuItems.size() > start + i) {
                    View v = listView.getChildAt(i);
                    listView.getAdapter().getView(start + i, v, listView);
                }
            }
        }

        // notifyDataSetChanged then rebinds all visible rows through getView.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

}
