/*
 * Builds a two-panel registration screen: a user panel with name, birthday, consent text and a
 * start or next button, and an attribute panel with card numbers, attribute spinners, a nickname
 * row and favorite categories. onCreate copies the app's feature flags. onCreateView inflates the
 * root layout once and starts a thread that only posts showForm to the main thread, which then
 * fills the user panel or slides straight to the attribute panel. Click listeners validate the
 * built fields, guard repeated submits with registering and hand off through callback.navigateTo.
 * saveFormInputs, buildQueryString, saveNickname and getFavoriteIds read back the same field
 * references.
 */
package registration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import app.settings.AppCommonData;
import app.settings.ShopItem2;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.CustomLinkMovementMethod;
import jp.gartador.rakuen.fragment.BirthdayDatePickerFragment;

import navigation.FavoriteView;
import navigation.RegistrationBox;

import textinput.EditTextWatcher;

/**
 * Acts as its own Runnable so onCreateView can hand this to a worker thread, and as the link
 * listener for the consent text built in buildUserView; tag and callback are inherited from
 * AbstractCommonFragment and name this screen in every navigateTo call.
 */
public class RegistrationFragment extends AbstractCommonFragment implements Runnable, CustomLinkMovementMethod.OnLinkClickListener {
    private final int unsetId = -1;
    private final int unsetIndex = -1;
    /**
     * Read once in onCreate; it feeds the dp-to-pixel conversions done through
     * TypedValue.applyDimension and the exact widthPixels checks that size the inline favorites
     * view.
     */
    DisplayMetrics displayMetrics;

    RootActivityImpl activity;

    RelativeLayout rootView;
    ImageButton userButton;
    EditText nicknameEdit;
    RegistrationBox nameField;
    public RegistrationBox birthField;

    TextView explainText = null;
    TextView privacyText = null;

    TableLayout categoryTable;
    /**
     * Holds Integer category ids. loadFavorites may clear this list and swap in a new one, so a
     * reference obtained earlier from getFavoriteIds can end up pointing at an emptied list.
     */
    ArrayList favoriteIds = new ArrayList<>();

    RelativeLayout attrView;
    RelativeLayout userView;

    LinearLayout attrLayout;
    LinearLayout userLayout;

    /**
     * Set by either submit listener when it starts navigating and cleared only by hideUserForm or
     * the no-network branch of attrClickListener; while it is true, further taps on the submit
     * buttons return early.
     */
    boolean registering = false;
    /**
     * These four flags are copied from RootActivityImpl.appInfo in onCreate and never refreshed,
     * so a settings change after creation is not seen by this instance.
     */
    boolean requiresAttr = false;
    boolean requiresUserPage = false;
    boolean favoriteEnabled = false;
    boolean showNextButton = false;
    /**
     * Reloaded from shared preferences on every onResume; when true the user panel is switched to
     * its registered form, and the consent text and skip buttons are not built.
     */
    boolean isSolvaRenRegistered = false;

    RegistrationBox genderField;
    RegistrationBox jobAgeField;
    RegistrationBox property1Field;
    RegistrationBox property2Field;

    ImageButton attrButton = null;
    ImageButton skipUserButton;
    RegistrationBox cardNumberField;
    RegistrationBox memberNumberField2;
    RegistrationBox memberNumberField3;
    RegistrationBox memberNumberField4;

    /**
     * Besides holding the slide-in animation, a non-null value marks that slideToAttr already ran,
     * which keeps the attribute panel from being animated a second time.
     */
    Animation slideAnimation = null;
    /**
     * Written by buildAttrView from the add-genre image and by every CategoryRow.buildRow from the
     * cell background, so once rows are built it holds the last row's cell height.
     */
    int cellHeight = 0;

    /**
     * Set only when the user panel's next button slid to the attribute panel; attrClickListener
     * clears it on any submit, and if it is still set when the fragment pauses, onPause navigates
     * to "move_registration".
     */
    boolean attrShownAfterUser = false;

    /**
     * Called by CustomLinkMovementMethod for the terms and privacy anchors in privacyText; instead
     * of opening the link itself, it forwards the full URI string to the "move_web" destination
     * with a "REGIST" marker of "1".
     */
    @Override
    public void onLinkClick(TextView widget, Uri uri) {
        Bundle extras = new Bundle();
        extras.putString("MOVE_URL", uri.toString());
        extras.putString("REGIST", "1");
        callback.navigateTo(tag, "move_web", extras);
    }

    /**
     * Returns null rather than an empty list when no favorite is held, so callers must treat null
     * as no favorites; otherwise the live list itself is returned, not a copy.
     */
    public ArrayList getFavoriteIds() {
        if (favoriteIds.size() != 0)
            return favoriteIds;
        else
            return null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Casts the host to RootActivityImpl, which every other method relies on for flags, zoom scale
     * and navigation, so this fragment must be hosted by that activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "RegistrationFragment";

        activity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // requiresAttr turns on validation in attrClickListener; requiresUserPage decides whether
        // the user panel leads on to the attribute panel and whether allFieldsFilled runs;
        // favoriteEnabled adds the favorites check; showNextButton adds the consent text, the skip
        // buttons and the next image on attrButton.
        requiresAttr = RootActivityImpl.appInfo.isUsersPropertyRequire();
        requiresUserPage = RootActivityImpl.appInfo.isUsersPropertyOn();
        favoriteEnabled = RootActivityImpl.appInfo.isFavoriteShopFlag();
        showNextButton = RootActivityImpl.appInfo.isOrixSolvaRenOn();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs on every return to this screen: it reloads the registered flag, resets the activity's
     * pending navigation state and call counter, sets the home fragment's corner icons, hides the
     * content fragment, and refreshes the favorite list and its table.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Both the preference file name and the key include the app id, so each app id keeps its
        // own registered flag; a missing key reads as false.
        SharedPreferences pref = this.getActivity().getSharedPreferences(AppCommonData.getInstance().getPrefKey() + "_" + activity.appId, Activity.MODE_PRIVATE);
        isSolvaRenRegistered = pref.getBoolean("SolvaRenRegist_" + activity.appId, false);

        if (activity != null) {
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;

            if (activity.homeFragment != null) {
                // Registered users get left state 0 and right state 2, others get left 1 and right
                // 4; in both branches each click listener index matches its icon state.
                if (isSolvaRenRegistered) {
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                } else {
                    activity.homeFragment.setLeftIconState(1);
                    activity.homeFragment.setLeftClickListener(1);
                    activity.homeFragment.setRightIconState(4);
                    activity.homeFragment.setRightClickListener(4);
                }
            }

            // When a content fragment exists it is hidden while this screen is shown.
            if (activity.contentFragment != null) {
                activity.setContentFragmentVisible(false);
            }

            // On the first resume the panels may not be built yet, because showForm runs later
            // from a posted task, so hideUserForm skips each view that is still null.
            if (isSolvaRenRegistered) {
                hideUserForm();
            }
        }

        // Order matters: favoriteIds must be reloaded before rebuildCategoryList filters the shop
        // list against it.
        loadFavorites();
        rebuildCategoryList();
    }

    /**
     * attrClickListener clears attrShownAfterUser before submitting, so this navigation fires only
     * when the user leaves after reaching the attribute panel through the next button without
     * submitting.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (attrShownAfterUser) {
            callback.navigateTo(tag, "move_registration", null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads this app id's stored favorite string, a comma-separated list of ids, and appends each
     * parsed id to favoriteIds; for example "3,12" yields [3, 12]. A null or empty string leaves
     * the list empty. String.split drops trailing empty pieces, so "3,12," also yields [3, 12]. A
     * leading or doubled comma leaves an empty piece, which Integer.parseInt rejects with a
     * NumberFormatException.
     */
    private void loadFavorites() {
        // A non-empty list is cleared and then replaced, so neither the old reference nor the new
        // list carries stale ids into the parse below.
        if (favoriteIds != null && favoriteIds.size() > 0) {
            favoriteIds.clear();
            favoriteIds = new ArrayList();
        }

        String favString = AppSettings.getInstance(activity.getApplicationContext())
                .getFavoriteString(activity.appId);
        if (favString == null || favString.equals(""))
            return;

        List idStrings = new ArrayList<>(Arrays.asList(favString.split(",")));
        if (!favString.equals("")) {
            for (int i = 0; i < idStrings.size(); i++) {
                String parsed = (String) idStrings.get(i);
                favoriteIds.add(Integer.parseInt(parsed));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Builds the root view once per fragment instance and returns that same view on later calls;
     * the form content is filled in later by run, so the first returned view is the bare inflated
     * layout.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a container there is nowhere to attach a view, so none is created and the
        // fragment has no view.
        if (container == null)
            return null;

        // A view can have only one parent, so the cached root is detached from its old container
        // first; adding it again while still attached would throw IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        // With no cached view the view is built here, when restoring from saved state as well.
        if (rootView == null) {
            // Inflated with a null parent, so the layout's root layout parameters are not applied
            // here and the container supplies its own when it adds the view.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_registration, null);
            rootView.setBackgroundColor(Color.rgb(242, 240, 235));

            // These references are looked up once here; showForm, slideToAttr and hideUserForm use
            // them, while buildUserView and buildAttrView look the two inner layouts up again by
            // the same ids.
            userView = rootView.findViewById(R.id.userView);
            attrView = rootView.findViewById(R.id.attrView);

            userLayout = rootView.findViewById(R.id.registrationUserView);
            attrLayout = rootView.findViewById(R.id.registrationAttrView);

            // The worker thread only posts showForm to the main looper, so all view building still
            // happens on the main thread, after onCreateView has returned the bare layout.
            Thread th = new Thread(this);
            th.start();
        }

        return rootView;
    }

    /**
     * Shared by the attribute button and both skip buttons; it disables the tapped button once the
     * checks pass, and a repeated submit leaves it disabled.
     */
    OnClickListener attrClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cleared first, so that whatever the outcome of this tap, a later onPause does not
            // redirect to "move_registration".
            attrShownAfterUser = false;

            // Validation runs only when the app requires attributes; each failing check shows the
            // attribute alert and returns before the button is disabled, so the user can correct
            // the input and tap again.
            if (requiresAttr) {
                if (!isNameValid()) {
                    callback.navigateTo(tag, "ATTR_ALERT", null);
                    return;
                }

                // Example: with requiresUserPage on and the gender box still empty,
                // allFieldsFilled returns false and the alert is shown even though the name is
                // filled.
                if (requiresUserPage && !allFieldsFilled()) {
                    callback.navigateTo(tag, "ATTR_ALERT", null);
                    return;
                }

                if (favoriteEnabled && !hasFavorites()) {
                    callback.navigateTo(tag, "ATTR_ALERT", null);
                    return;
                }
            }

            ((ImageButton) v).setClickable(false);

            // registering guards against a second submit while the first navigation is in flight;
            // it is reset by hideUserForm or when no network is available.
            if (registering)
                return;

            // Set before navigating so that a second tap arriving before the next screen appears
            // returns at the guard above.
            registering = true;

            // Without a network the alert is shown, registering is cleared and the button is
            // enabled again, so the user can retry.
            if (CommonMethod.isNetworkAvailable(getContext())) {
                // The nickname is written to memberInfo before navigating so it is stored by the
                // time "member_regist" is handled; saveNickname also hides the keyboard.
                if (RootActivityImpl.appConfig3.nicknameEnabled) {
                    saveNickname();
                }

                // ATTR_REGIST is false for every submit through this listener, whichever of
                // userButton, attrButton or a skip button triggered it.
                Bundle extras = new Bundle();
                extras.putBoolean("ATTR_REGIST", false);
                callback.navigateTo(tag, "member_regist", extras);
            } else {
                // Without a network no registration is attempted; an error dialog built from
                // string resources is shown instead.
                String title = getContext().getResources().getString(R.string.dialog_error_title);
                String message = getContext().getResources().getString(R.string.communication_can_not_performed);
                String btnText = getContext().getResources().getString(R.string.dialog_button_close);
                activity.showAlertDialog(title, message, btnText);
                registering = false;
                v.setClickable(true);
            }
        }
    };

    /**
     * Like attrClickListener, a failed name check leaves userButton enabled so the user can correct
     * the name and retry.
     */
    OnClickListener userClickListener = new OnClickListener() {
        // Attached to the user panel's button for registered users, directly or through
        // hideUserForm; only the name and birthday are checked before moving on to "member_user".
        @Override
        public void onClick(View v) {
            ((ImageButton) v).setClickable(false);

            if (!isNameValid()) {
                callback.navigateTo(tag, "ATTR_ALERT", null);
                // Re-enables userButton rather than v; they are the same view because this
                // listener is only ever attached to userButton.
                userButton.setClickable(true);
                return;
            }

            // When an earlier tap already started navigation, the button stays disabled and
            // nothing more happens.
            if (registering)
                return;

            registering = true;
            callback.navigateTo(tag, "member_user", null);
        }
    };

    /**
     * Receives toggles from the inline FavoriteView built in buildAttrView; the bundle carries the
     * toggle direction and the category id, and favoriteIds is kept free of duplicates.
     */
    FavoriteView.FavoriteChangeListener favoriteListener = new FavoriteView.FavoriteChangeListener() {
        @Override
        public void onFavoriteChanged(Bundle resultData) {
            // getInt returns 0 when FAVORITE_ID is absent, so a bundle without an id toggles id 0.
            boolean isRegister = resultData.getBoolean("FAVORITE_REGIST");
            int favId = resultData.getInt("FAVORITE_ID");

            if (isRegister) {
                if (favoriteIds.size() <= 0 || !favoriteIds.contains(favId)) {
                    favoriteIds.add(favId);
                }
            } else {
                if (favoriteIds.contains(favId)) {
                    // The position is looked up first because remove(int) removes by index;
                    // passing favId directly would remove the element at position favId instead of
                    // the id itself.
                    int index = favoriteIds.indexOf(favId);
                    favoriteIds.remove(index);
                }
            }
        }
    };

    /**
     * Runs on the thread started in onCreateView and only posts work to the main looper; the try
     * block covers just the posting, so an exception thrown later inside showForm on the main
     * thread is not caught here.
     */
    @Override
    public void run() {
        try {
            final Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showForm();

                    // The loading dialog is closed once the form is built; the navigation bar is
                    // shown only when the activity has a home fragment.
                    activity.setLoadingDialog(false);

                    if (activity != null && activity.homeFragment != null) {
                        activity.setNavigationVisible(true);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the first panel: when the activity asks for a name or is in offline mode the user
     * panel is built, otherwise the attribute panel is built and slid in directly and the user
     * panel stays empty.
     */
    private void showForm() {
        if (activity.isRegisterName || activity.isOfflineFlag) {
            buildUserView();
        } else {
            slideToAttr();
        }
    }

    /**
     * Refreshes the favorite category table after favorites may have changed on another screen. It
     * empties the table and re-adds one CategoryRow for each category, in shop-list order, whose
     * id is in favoriteIds; for example shop list [A(5), B(8), C(9)] with favorites [9, 5] gives
     * rows for A then C, built from shop indexes 0 and 2. It does nothing until buildAttrView has
     * created the table.
     */
    private void rebuildCategoryList() {
        if (categoryTable == null)
            return;

        int rowCount = categoryTable.getChildCount();
        // Each row's children are removed before the rows themselves are dropped, so the row
        // containers are detached as well.
        for (int i = 0; i < rowCount; i++) {
            View rowView = categoryTable.getChildAt(i);
            if (rowView instanceof TableRow) {
                TableRow row = (TableRow) rowView;
                row.removeAllViews();
            }
        }
        categoryTable.removeAllViews();

        File cellBgFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/stting_cell_bg_center.png");
        Bitmap cellBg = BitmapLoader.loadBitmap(cellBgFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            cellBg = CommonMethod.scaleBitmap(cellBg, (cellBg.getWidth() * activity.getZoomScale()), (cellBg.getHeight() * activity.getZoomScale()));
        }

        ArrayList allCategories = RootActivityImpl.categoryData.getShopList();
        for (int i = 0; i < allCategories.size(); i++) {
            ShopItem2 cat = (ShopItem2) allCategories.get(i);
            if (favoriteIds != null && favoriteIds.contains(cat.getId())) {
                CategoryRow catRow = new CategoryRow(getActivity());
                catRow.buildRow(i);
                categoryTable.addView(catRow, createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
            }
        }
    }

    /**
     * Switches the user panel into its registered form. It clears registering so a new submit is
     * possible and replaces the explanation text. It hides the consent text and the attribute
     * panel, shows the user panel with userButton re-enabled and rebound to userClickListener, and
     * hides the skip button.
     */
    private void hideUserForm() {
        registering = false;

        if (explainText != null) {
            String text = getResources().getString(R.string.future_pay_regist_force_explain);
            explainText.setText(text);
        }

        if (privacyText != null) {
            privacyText.setVisibility(View.GONE);
        }

        if (attrView != null) {
            attrView.setVisibility(View.GONE);
        }

        // userView is assigned in onCreateView before buildUserView can create userButton, so a
        // non-null button implies a non-null userView here.
        if (userButton != null) {
            userView.setVisibility(View.VISIBLE);
            userButton.setClickable(true);
            userButton.setOnClickListener(userClickListener);
        }

        if (skipUserButton != null) {
            // INVISIBLE rather than GONE, so the skip button keeps its space in the layout.
            skipUserButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns the bitmap unchanged at zoom 1.0; otherwise both sides are multiplied by the zoom,
     * e.g. 200x80 at zoom 1.5 becomes 300x120.
     */
    private Bitmap scaleBitmap(Bitmap bmp) {
        if (activity.getZoomScale() == 1.0F) {
            return bmp;
        }
        return CommonMethod.scaleBitmap(bmp, (bmp.getWidth() * activity.getZoomScale()), (bmp.getHeight() * activity.getZoomScale()));
    }

    /**
     * The view's text must be a SpannableStringBuilder, or the cast throws ClassCastException;
     * only the empty string counts as unfilled, so a single space passes.
     */
    private boolean isTextFilled(TextView tv) {
        String text = (((SpannableStringBuilder) tv.getText()).toString());
        return text != null && !text.equals("");
    }

    /**
     * Card fields are checked only for card members whose card fields were built, and the three
     * extra numbers only for combined apps; attribute fields count only if they were built.
     */
    private boolean allFieldsFilled() {
        // Example: a combined-app card member who filled fields 1, 2 and 4 but left field 3 empty
        // fails here, before any attribute box is checked.
        if (activity.isCardMember && cardNumberField != null) {
            if (!isTextFilled(cardNumberField.getEditBox()))
                return false;

            if (activity.isCombinedApp) {
                if (!isTextFilled(memberNumberField2.getEditBox()))
                    return false;
                if (!isTextFilled(memberNumberField3.getEditBox()))
                    return false;
                if (!isTextFilled(memberNumberField4.getEditBox()))
                    return false;
            }
        }

        // Each attribute box passes only once its text box shows a non-empty value, such as an
        // option picked from its spinner.
        if (genderField != null && !isTextFilled(genderField.getTextBox()))
            return false;
        if (jobAgeField != null && !isTextFilled(jobAgeField.getTextBox()))
            return false;
        if (property1Field != null && !isTextFilled(property1Field.getTextBox()))
            return false;
        if (property2Field != null && !isTextFilled(property2Field.getTextBox()))
            return false;

        return true;
    }

    /**
     * True only when at least one id is held; the list is filled by loadFavorites and by
     * favoriteListener.
     */
    private boolean hasFavorites() {
        return favoriteIds != null && favoriteIds.size() != 0;
    }

    /**
     * nameField exists whenever buildUserView ran, even when it was hidden with GONE because no
     * name is asked for, and its edit box must still be non-empty to pass. The birthday check
     * fails only when getSendDate returns an empty string; null passes.
     */
    private boolean isNameValid() {
        if (nameField != null && !isTextFilled(nameField.getEditBox()))
            return false;
        if (birthField != null && birthField.getSendDate() != null) {
            if (birthField.getSendDate().length() <= 0)
                return false;
        }
        return true;
    }

    /**
     * One table row per favorite category: a fixed-height white label with the category name and a
     * thin separator under it, both stacked in one FrameLayout.
     */
    public class CategoryRow extends TableRow {
        Bitmap lineBitmap;

        public CategoryRow(Context context) {
            super(context);
        }

        public TableRow buildRow(int catIndex) {
            // Density times app zoom gives the pixel factor; e.g. density 3.0 and zoom 1.0 give
            // 3.0, so the vertical padding is 30 px and the separator 9 px tall.
            float scaleFactor = activity.getDensity() * activity.getZoomScale();

            FrameLayout container = new FrameLayout(getActivity());

            Bitmap cellBg = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/stting_cell_bg_center.png").getAbsolutePath());
            if (activity.getZoomScale() != 1.0F) {
                cellBg = CommonMethod.scaleBitmap(cellBg, (cellBg.getWidth() * activity.getZoomScale()), (cellBg.getHeight() * activity.getZoomScale()));
            }

            // The label height follows the cell background image, and the outer cellHeight field
            // is overwritten as a side effect.
            cellHeight = cellBg.getHeight();

            TextView catLabel = new TextView(getActivity());
            // The label is getScale() pixels wide and as tall as the background image, so a scale
            // of 1080 and a 120 px image give a 1080x120 label.
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams((int) activity.getScale(), cellHeight);
            catLabel.setEllipsize(TextUtils.TruncateAt.END);
            catLabel.setLayoutParams(labelParams);
            catLabel.setSingleLine();
            catLabel.setBackgroundColor(Color.parseColor("#FFFFFF"));
            catLabel.setGravity(Gravity.CENTER_VERTICAL);
            // Side padding is 4.5% of the scale, e.g. 1080 * 0.045 = 48.6, truncated to 48 px.
            int paddingSide = (int) (activity.getScale() * 0.045);
            int paddingTb = (int) (10.0F * scaleFactor);
            catLabel.setPadding(paddingSide, paddingTb, (int) (15 * scaleFactor), paddingTb);
            catLabel.setTextColor(Color.rgb(187, 187, 187));
            // The size is truncated to a whole number and applied in the default sp unit; zoom 1.3
            // gives 18.2, so 18 sp.
            catLabel.setTextSize((int) (activity.getZoomScale() * 14.0F));
            ArrayList catList = RootActivityImpl.categoryData.getShopList();
            // catIndex is a position in the shop list, not a category id, so the list must be
            // unchanged between the caller's filter loop and this lookup.
            catLabel.setText(((ShopItem2) catList.get(catIndex)).getName());
            container.addView(catLabel);

            lineBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
            if (activity.getZoomScale() != 1.0F) {
                // When zoomed, the line is scaled to the full scale width with a zoomed height; at
                // zoom 1.0 the original bitmap is kept and FIT_XY stretches it to the view
                // instead.
                lineBitmap = CommonMethod.scaleBitmap(lineBitmap, activity.getScale(), (lineBitmap.getHeight() * activity.getZoomScale()));
            }

            ImageView separator = new ImageView(getActivity());
            separator.setImageBitmap(lineBitmap);
            separator.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (3.0F * scaleFactor));
            lineParams.gravity = Gravity.LEFT | Gravity.TOP;
            // A top margin equal to cellHeight places the line just below the label inside the
            // same FrameLayout.
            lineParams.topMargin = cellHeight;
            separator.setLayoutParams(lineParams);
            container.addView(separator);

            addView(container);
            return this;
        }
    }

    // The requested size is ignored; rows always wrap their content height.
    private TableLayout.LayoutParams createRowParams(int width, int height) {
        return new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds the attribute panel and plays the left slide-in on it, hiding the user panel when the
     * animation starts and making the attribute panel visible when it ends; it runs at most once
     * per fragment instance because slideAnimation stays set.
     */
    private void slideToAttr() {
        if (slideAnimation != null) return;

        // The panel is made invisible before its content is added, so the new content is not shown
        // until the animation's end listener reveals it.
        attrView.setVisibility(View.INVISIBLE);

        buildAttrView();

        slideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_slide_left_enter);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                userView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                attrView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        attrView.startAnimation(slideAnimation);
    }

    /**
     * Fills the user panel top to bottom: title image, explanation, name tag and box, caution
     * note, birthday box in offline mode, consent text, userButton and an optional skip button,
     * then picks userButton's click behavior from the flags. It assigns explainText, nameField,
     * birthField, privacyText, userButton and skipUserButton, which hideUserForm, the validators
     * and buildQueryString read later.
     */
    private void buildUserView() {
        LinearLayout userForm = rootView.findViewById(R.id.registrationUserView);

        Bitmap titleBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_title.png").getAbsolutePath());
        if (activity.getZoomScale() != 1.0F) {
            titleBitmap = CommonMethod.scaleBitmap(titleBitmap, (titleBitmap.getWidth() * activity.getZoomScale()), (titleBitmap.getHeight() * activity.getZoomScale()));
        }

        ImageView titleView = new ImageView(getActivity());
        titleView.setImageBitmap(titleBitmap);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        userForm.addView(titleView);

        // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so these are simply
        // 0.02 em of letter spacing and a 1.1 line-height multiplier, independent of density.
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        String explainText1 = getResources().getString(R.string.registration_register_explain);
        String registerText1 = getResources().getString(R.string.registration_register_explain);
        if (isSolvaRenRegistered == true) {
            explainText1 = getResources().getString(R.string.registration_register_explain);
            registerText1 = explainText1;
        }
        explainText = new TextView(getContext());
        explainText.setTypeface(null, Typeface.BOLD);
        explainText.setLetterSpacing(letterSpacing);
        explainText.setLineSpacing(0, lineSpacing);
        explainText.setTextColor(Color.rgb(95, 95, 95));
        explainText.setTextSize((int) (activity.getZoomScale() * 12.0F));
        explainText.setText(registerText1);
        // Dip margins become pixels through the display density; at density 3.0, 15 dp becomes 45
        // px and 10 dp becomes 30 px.
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        explainParams.topMargin = marginTop;
        explainParams.leftMargin = marginLeft;
        explainParams.rightMargin = marginRight;
        explainText.setLayoutParams(explainParams);
        userForm.addView(explainText);

        String nameTagStr = getResources().getString(R.string.registration_name_tag);
        TextView nameTag = new TextView(getContext());
        nameTag.setTypeface(null, Typeface.BOLD);
        nameTag.setTextColor(Color.rgb(63, 63, 63));
        nameTag.setTextSize((int) (activity.getZoomScale() * 14.0F));
        nameTag.setText(nameTagStr);
        int nameTagMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int nameTagMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        LinearLayout.LayoutParams nameTagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameTagParams.topMargin = nameTagMarginTop;
        nameTagParams.leftMargin = marginLeft;
        nameTagParams.bottomMargin = nameTagMarginBottom;
        nameTag.setLayoutParams(nameTagParams);
        userForm.addView(nameTag);

        // The name tag, name box and caution note follow the activity's name flag; the name box is
        // created and added either way, and only its visibility changes.
        boolean showName = activity.isRegisterName;
        if (!showName) {
            nameTag.setVisibility(View.GONE);
        } else {
            nameTag.setVisibility(View.VISIBLE);
        }

        String namePlaceholder = getResources().getString(R.string.registration_name_placeholder);
        nameField = new RegistrationBox(getActivity());
        nameField.addEditBox(namePlaceholder, "");
        // Edit text size is zoom * 30 truncated, e.g. zoom 1.2 gives 36.
        nameField.getEditBox().setTextSize((int) (activity.getZoomScale() * 30.0F));
        userForm.addView(nameField);

        if (!showName) {
            nameField.setVisibility(View.GONE);
        } else {
            nameField.setVisibility(View.VISIBLE);

            TextView cautionText = new TextView(getActivity());
            cautionText.setTextSize(activity.getZoomScale() * 11.0F);
            cautionText.setTextColor(Color.rgb(95, 95, 95));
            cautionText.setText(getResources().getString(R.string.register_note));
            // The extra spacing equals the text size in pixels and the multiplier is 0.4, so each
            // line is 0.4 of its normal height plus one text size.
            cautionText.setLineSpacing(cautionText.getTextSize(), 0.4f);
            int cautionMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int cautionMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
            FrameLayout.LayoutParams cautionParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cautionParams.topMargin = cautionMarginTop;
            cautionParams.leftMargin = marginLeft;
            cautionParams.rightMargin = marginLeft;
            cautionParams.bottomMargin = cautionMarginBottom;
            cautionText.setLayoutParams(cautionParams);
            userForm.addView(cautionText);
        }

        // The birthday block is built only in offline mode; otherwise birthField stays null and
        // the birthday checks, save and query part are all skipped.
        if (activity.isOfflineFlag) {
            String birthTagStr = getResources().getString(R.string.registration_birth_tag);
            TextView birthTag = new TextView(getContext());
            birthTag.setTypeface(null, Typeface.BOLD);
            birthTag.setTextColor(Color.rgb(63, 63, 63));
            birthTag.setTextSize(activity.getZoomScale() * 14.0F);
            birthTag.setText(birthTagStr);
            int birthTagMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
            int birthTagMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
            LinearLayout.LayoutParams birthTagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top margin is applied only when the name is hidden; with the name shown, the
            // caution note's 30 dp bottom margin already separates the blocks.
            if (!showName)
                birthTagParams.topMargin = birthTagMarginTop;
            birthTagParams.leftMargin = marginLeft;
            birthTagParams.bottomMargin = birthTagMarginBottom;
            birthTag.setLayoutParams(birthTagParams);
            userForm.addView(birthTag);

            String birthPlaceholder = getResources().getString(R.string.registration_birth_placeholder);
            birthField = new RegistrationBox(getActivity());
            birthField.buildBox(birthPlaceholder, "", RegistrationBox.BoxType.REGISTRATIONBOX_DATEBOX, false);
            birthField.getTextBox().setTextSize(activity.getZoomScale() * 30.0F);

            String birthDate = RootActivityImpl.memberInfo.getUserBirthday();
            // An empty stored birthday makes the box open a date picker dialog on tap; a stored
            // one is set as the send date and the box gets no click listener, so it cannot be
            // changed here.
            if (birthDate.equals("")) {
                birthField.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        BirthdayDatePickerFragment dateDialog = BirthdayDatePickerFragment.newInstance();
                        dateDialog.show(transaction, "Tag");
                    }
                });
            } else {
                birthField.setSendDate(birthDate);
            }

            userForm.addView(birthField);
        }

        // The consent text appears only for apps with the next button enabled and users not yet
        // registered.
        if (showNextButton && !isSolvaRenRegistered) {
            String privacyRaw = getActivity().getResources().getString(R.string.future_pay_privacy_explain);
            String linkTermText = getActivity().getResources().getString(R.string.future_pay_terms_linktag);
            String linkPrivacyText = getActivity().getResources().getString(R.string.future_pay_privacy_linktag);
            String termsUrl = RootActivityImpl.appConfig3.getTermsUrl();
            String privacyUrl = RootActivityImpl.appConfig3.getPrivacyPolicyUrl();
            // Each link tag substring is wrapped in an anchor carrying its URL, and String.replace
            // changes every occurrence. Example: with the tag "Terms" and URL u, "Read Terms"
            // becomes "Read <a href="u">Terms</a>", and the whole result is then parsed as HTML.
            String formattedText = privacyRaw.replace(linkTermText, "<a href=\"" + termsUrl + "\">" + linkTermText + "</a>")
                    .replace(linkPrivacyText, "<a href=\"" + privacyUrl + "\">" + linkPrivacyText + "</a>");
            privacyText = new TextView(getActivity());
            privacyText.setTextColor(Color.rgb(95, 95, 95));
            privacyText.setLinkTextColor(Color.rgb(95, 95, 95));
            CustomLinkMovementMethod movementMethod = (CustomLinkMovementMethod) CustomLinkMovementMethod.getInstance();
            // Registering this fragment routes anchor taps to onLinkClick instead of the default
            // link handling.
            movementMethod.setOnLinkClickListener(this);
            privacyText.setMovementMethod(movementMethod);
            // Flag value 0 is Html.FROM_HTML_MODE_LEGACY.
            privacyText.setText(Html.fromHtml(formattedText, 0));
            userForm.addView(privacyText);
        }

        userButton = new ImageButton(getActivity());
        userButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap btnBitmap;
        // The start image and the "UserRegist" tag are used when this button finishes
        // registration, because there is no attribute page or it is skipped; otherwise the next
        // image is shown and no tag is set.
        if (!requiresUserPage || RootActivityImpl.appConfig2.skipsAttributePage()) {
            btnBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/btn_start.png").getAbsolutePath());
            userButton.setTag("UserRegist");
        } else {
            btnBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/btn_next.png").getAbsolutePath());
        }
        if (activity.getZoomScale() != 1.0F) {
            btnBitmap = CommonMethod.scaleBitmap(btnBitmap, (btnBitmap.getWidth() * activity.getZoomScale()), (btnBitmap.getHeight() * activity.getZoomScale()));
        }
        userButton.setImageBitmap(btnBitmap);
        userButton.setBackground(null);
        int btnMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        int btnMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        btnParams.topMargin = btnMarginTop;
        btnParams.leftMargin = 0;
        btnParams.bottomMargin = btnMarginBottom;
        userButton.setLayoutParams(btnParams);
        userForm.addView(userButton);

        // Traced: registered users get userClickListener; unregistered users with the attribute
        // page skipped, or with no attribute page, get attrClickListener; when the page is
        // required and there is no confirmation step, the panel slides to attributes at once and
        // userButton gets no listener; otherwise tapping slides over and sets attrShownAfterUser.
        if (isSolvaRenRegistered) {
            userButton.setOnClickListener(userClickListener);
        } else {
            if (requiresUserPage) {
                if (requiresUserPage && RootActivityImpl.appConfig2.skipsAttributePage()) {
                    userButton.setOnClickListener(attrClickListener);
                } else {
                    // When reached through showForm, isRegisterName or isOfflineFlag is already
                    // true, so in that path only confirmUserBeforeAttr decides between the two
                    // branches.
                    if (!activity.confirmUserBeforeAttr || (!activity.isRegisterName && !activity.isOfflineFlag)) {
                        slideToAttr();
                    } else {
                        userButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                attrShownAfterUser = true;
                                slideToAttr();
                            }
                        });
                    }
                }
            } else {
                userButton.setOnClickListener(attrClickListener);
            }
        }

        if (showNextButton && !isSolvaRenRegistered) {
            RelativeLayout skipContainer = rootView.findViewById(R.id.userView);
            Bitmap skipBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry-skip.png").getAbsolutePath());
            if (activity.getZoomScale() != 1.0F) {
                skipBitmap = CommonMethod.scaleBitmap(skipBitmap, (skipBitmap.getWidth() * activity.getZoomScale()), (skipBitmap.getHeight() * activity.getZoomScale()));
            }
            skipUserButton = new ImageButton(getActivity());
            skipUserButton.setBackground(null);
            skipUserButton.setImageBitmap(skipBitmap);
            // The zoom is applied to the already zoomed bitmap height, so a 100 px image at zoom
            // 1.5 is drawn 150 px tall inside a 225 px tall button.
            RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (skipBitmap.getHeight() * activity.getZoomScale()));
            // The skip button is placed below the view whose id is 1 and pinned to the bottom of
            // the user panel's RelativeLayout.
            skipParams.addRule(RelativeLayout.BELOW, 1);
            skipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            skipUserButton.setLayoutParams(skipParams);
            skipUserButton.setOnClickListener(attrClickListener);
            skipContainer.addView(skipUserButton);
        }
    }

    /**
     * Fills the attribute panel once; attrButton, created at the end, marks it as built. In
     * maintenance mode it adds the card number section for card members, an explanation, gender,
     * job-or-age and two configurable boxes, and an optional nickname row. It then adds the
     * favorites section when enabled, attrButton, and a skip button for unregistered users of
     * next-button apps.
     */
    private void buildAttrView() {
        if (attrButton != null)
            return;

        attrLayout = rootView.findViewById(R.id.registrationAttrView);
        attrLayout.setBackgroundColor(Color.rgb(242, 240, 235));

        Bitmap photoBitmap;

        if (activity.isMaintenanceFlag) {
            // Combined apps get four compact number fields over a card image; other card members
            // get a title, tag, explanation and one field prefilled with the membership number.
            if (activity.isCardMember) {
                String cardHint = getContext().getResources().getString(R.string.member_cardnumber_hint);
                if (activity.isCombinedApp) {
                    Bitmap cardImg = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(getContext()).getImageDirectory() + "install/install_user_card-4.png").getAbsolutePath());
                    if (activity.getZoomScale() != 1.0F) {
                        cardImg = CommonMethod.scaleBitmap(cardImg, (cardImg.getWidth() * activity.getZoomScale()), (cardImg.getHeight() * activity.getZoomScale()));
                    }
                    BitmapDrawable cardDrawable = new BitmapDrawable(getResources(), cardImg);
                    // The card container is sized exactly to the zoomed card image, and the inner
                    // layout's top margin moves the four fields down onto it.
                    LinearLayout.LayoutParams cardContainerParams = new LinearLayout.LayoutParams(cardImg.getWidth(), cardImg.getHeight());
                    cardContainerParams.topMargin = (int) (activity.getScale() * 0.07);
                    LinearLayout cardContainer = new LinearLayout(getContext());
                    cardContainer.setBackground(cardDrawable);
                    cardContainer.setLayoutParams(cardContainerParams);
                    LinearLayout innerLayout = new LinearLayout(getContext());
                    innerLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams((int) activity.getScale(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The fields start 18% of the scale down, or 19% for the listed scales; e.g.
                    // 1080 * 0.19 = 205.2 gives 205 px, against 194 px at 18%.
                    innerParams.topMargin = (int) (activity.getScale() * 0.18);
                    if (activity.getScale() == 720.0F || activity.getScale() == 768.0F || activity.getScale() == 1080.0F ||
                            (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F)) {
                        innerParams.topMargin = (int) (activity.getScale() * 0.19);
                    }
                    innerLayout.setLayoutParams(innerParams);
                    // Each field is prefilled from its matching card number in memberInfo;
                    // buildQueryString later joins the four in this same order.
                    cardNumberField = createFormField(null, cardHint, RootActivityImpl.memberInfo.getCardNumber1(), true);
                    innerLayout.addView(cardNumberField);
                    memberNumberField2 = createFormField(null, cardHint, RootActivityImpl.memberInfo.getCardNumber2(), true);
                    innerLayout.addView(memberNumberField2);
                    memberNumberField3 = createFormField(null, cardHint, RootActivityImpl.memberInfo.getCardNumber3(), true);
                    innerLayout.addView(memberNumberField3);
                    memberNumberField4 = createFormField(null, cardHint, RootActivityImpl.memberInfo.getCardNumber4(), true);
                    innerLayout.addView(memberNumberField4);
                    cardContainer.addView(innerLayout);
                    attrLayout.addView(cardContainer);
                } else {
                    photoBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_title.png").getAbsolutePath());
                    Bitmap attrBitmap = activity.getZoomScale() != 1.0F ? CommonMethod.scaleBitmap(photoBitmap, (photoBitmap.getWidth() * activity.getZoomScale()), (photoBitmap.getHeight() * activity.getZoomScale())) : photoBitmap;
                    ImageView attrImageView = new ImageView(getActivity());
                    attrImageView.setImageBitmap(attrBitmap);
                    attrImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    attrLayout.addView(attrImageView);

                    String cardTagStr = getResources().getString(R.string.registration_card_tag);
                    TextView cardTag = new TextView(getContext());
                    cardTag.setTypeface(null, Typeface.BOLD);
                    cardTag.setTextColor(Color.rgb(63, 63, 63));
                    cardTag.setTextSize(14.0F);
                    cardTag.setText(cardTagStr);
                    int cardTagMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                    int cardTagMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
                    int cardTagMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
                    LinearLayout.LayoutParams cardTagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    cardTagParams.topMargin = cardTagMarginTop;
                    cardTagParams.leftMargin = cardTagMarginLeft;
                    cardTagParams.rightMargin = cardTagMarginRight;
                    cardTag.setLayoutParams(cardTagParams);
                    attrLayout.addView(cardTag);

                    float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
                    float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
                    String cardExplain = getResources().getString(R.string.registration_card_explain);
                    TextView cardExplainView = new TextView(getContext());
                    cardExplainView.setTypeface(null, Typeface.BOLD);
                    cardExplainView.setLetterSpacing(letterSpacing);
                    cardExplainView.setLineSpacing(0, lineSpacing);
                    cardExplainView.setTextColor(Color.rgb(95, 95, 95));
                    cardExplainView.setTextSize(12.0F);
                    cardExplainView.setText(cardExplain);
                    int cardExplainMarginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
                    LinearLayout.LayoutParams cardExplainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    cardExplainParams.topMargin = cardTagMarginTop;
                    cardExplainParams.leftMargin = cardTagMarginLeft;
                    cardExplainParams.rightMargin = cardTagMarginRight;
                    cardExplainParams.bottomMargin = cardExplainMarginBottom;
                    cardExplainView.setLayoutParams(cardExplainParams);
                    attrLayout.addView(cardExplainView);

                    // The single field gets the tag text as its label and the normal width, and is
                    // prefilled with the stored membership number.
                    cardNumberField = createFormField(cardTagStr, cardHint, RootActivityImpl.memberInfo.getMembershipNumber(), false);
                    attrLayout.addView(cardNumberField);
                }
            }

            float letterSpacingAttr = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
            float lineSpacingAttr = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
            String regExplain = getResources().getString(R.string.registration_register_explain);
            TextView regExplainView = new TextView(getContext());
            regExplainView.setTypeface(null, Typeface.BOLD);
            regExplainView.setLetterSpacing(letterSpacingAttr);
            regExplainView.setLineSpacing(0, lineSpacingAttr);
            regExplainView.setTextColor(Color.rgb(95, 95, 95));
            regExplainView.setTextSize(12 * activity.getZoomScale());
            regExplainView.setText(regExplain);
            int regExplainMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
            int regExplainMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int regExplainMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            int regExplainMarginBot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
            LinearLayout.LayoutParams regExplainParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            regExplainParams.topMargin = regExplainMarginTop;
            regExplainParams.leftMargin = regExplainMarginLeft;
            regExplainParams.rightMargin = regExplainMarginRight;
            regExplainParams.bottomMargin = regExplainMarginBot;
            regExplainView.setLayoutParams(regExplainParams);
            attrLayout.addView(regExplainView);

            String attrTitle = getResources().getString(R.string.dialog_attribute_title);
            // The resource options are copied into an ArrayList for addSpinner; the same dialog
            // title string is used by all four spinners.
            String[] genderOptions = getResources().getStringArray(R.array.array_gender_attr);
            ArrayList genderList = new ArrayList();
            for (int i = 0; i < genderOptions.length; i++) {
                genderList.add(genderOptions[i]);
            }
            String genderTagStr = getResources().getString(R.string.registration_gender_tag);
            genderField = new RegistrationBox(getActivity());
            genderField.buildBox(genderTagStr, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            genderField.addSpinner(attrTitle, genderList);
            attrLayout.addView(genderField);

            String appLanguage = AppSettings.getInstance(activity).getLanguage(activity.appId);
            ArrayList jobAgeList = new ArrayList();
            // Japanese-language apps with the busy flag list jobs instead of ages in the same box;
            // buildQueryString checks the same condition to send the value as jobs rather than
            // age.
            if (activity.isBusyFlag && appLanguage.equals("ja")) {
                String[] jobOptions = getResources().getStringArray(R.array.array_work);
                for (int i = 0; i < jobOptions.length; i++) {
                    jobAgeList.add(jobOptions[i]);
                }
            } else {
                String[] ageOptions = getResources().getStringArray(R.array.array_age_attr);
                for (int i = 0; i < ageOptions.length; i++) {
                    jobAgeList.add(ageOptions[i]);
                }
            }

            String ageTagStr = getResources().getString(R.string.registration_age_tag);
            jobAgeField = new RegistrationBox(getActivity());
            jobAgeField.buildBox(ageTagStr, "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            jobAgeField.addSpinner(attrTitle, jobAgeList);
            attrLayout.addView(jobAgeField);

            property1Field = new RegistrationBox(getActivity());
            property1Field.buildBox(RootActivityImpl.appInfo.getUsersPropertyParam1Name(), "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            // Without configured values the spinner gets an empty list, so the box is still built
            // and is still checked by allFieldsFilled.
            if (RootActivityImpl.appInfo.getUsersPropertyParam1Values() != null) {
                property1Field.addSpinner(attrTitle, RootActivityImpl.appInfo.getUsersPropertyParam1Values());
            } else {
                property1Field.addSpinner(attrTitle, new ArrayList());
            }
            attrLayout.addView(property1Field);

            property2Field = new RegistrationBox(getActivity());
            property2Field.buildBox(RootActivityImpl.appInfo.getUsersPropertyParam2Name(), "", RegistrationBox.BoxType.REGISTRATIONBOX_TEXTBOX, false);
            if (RootActivityImpl.appInfo.getUsersPropertyParam2Values() != null) {
                property2Field.addSpinner(attrTitle, RootActivityImpl.appInfo.getUsersPropertyParam2Values());
            } else {
                property2Field.addSpinner(attrTitle, new ArrayList());
            }
            attrLayout.addView(property2Field);

            // The nickname row overlays a left label and a right-aligned edit box in one
            // FrameLayout as tall as the cell background; nicknameEdit is what saveNickname later
            // reads.
            if (RootActivityImpl.appConfig3.nicknameEnabled) {
                LinearLayout nicknameContainer = new LinearLayout(getActivity());
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nicknameContainer.setLayoutParams(containerParams);
                nicknameContainer.setOrientation(LinearLayout.VERTICAL);
                Bitmap nicknameBitmap = scaleBitmap(BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_table_history_cell.png").getAbsolutePath()));
                FrameLayout nicknameLayout = new FrameLayout(getActivity());
                LinearLayout.LayoutParams nicknameLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                nicknameLayout.setLayoutParams(nicknameLayoutParams);
                nicknameLayout.setBackground(new BitmapDrawable(getResources(), nicknameBitmap));
                TextView nicknameLabel = new TextView(getActivity());
                // Label size is zoom * 16 divided by the activity's scaleFactor2; e.g. zoom 1.5
                // with scaleFactor2 1.2 gives 20.
                nicknameLabel.setTextSize((activity.getZoomScale() * 16.0F) / activity.scaleFactor2);
                nicknameLabel.setTextColor(Color.rgb(187, 187, 187));
                nicknameLabel.setTypeface(Typeface.DEFAULT_BOLD);
                nicknameLabel.setText(RootActivityImpl.appConfig3.getNicknameLabel());
                nicknameLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                FrameLayout.LayoutParams nicknameLabelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nicknameBitmap.getHeight());
                // The label's left margin and the edit box's right padding are both 4% of the
                // scale, e.g. 43 px at 1080.
                nicknameLabelParams.leftMargin = (int) (activity.getScale() * 0.04);
                nicknameLabelParams.gravity = Gravity.START;
                nicknameLabel.setLayoutParams(nicknameLabelParams);
                nicknameLayout.addView(nicknameLabel);
                String namePlaceholder = getResources().getString(R.string.username_not_selected);
                nicknameEdit = new EditText(getActivity());
                nicknameEdit.setBackground(null);
                nicknameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                nicknameEdit.setTextSize(activity.getZoomScale() * 16.0F);
                nicknameEdit.setHint(namePlaceholder);
                nicknameEdit.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                nicknameEdit.setLines(1);
                nicknameEdit.setPadding(0, 0, (int) (activity.getScale() * 0.04), 0);
                FrameLayout.LayoutParams nicknameEditParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nicknameBitmap.getHeight());
                nicknameEditParams.gravity = Gravity.END;
                nicknameEdit.setLayoutParams(nicknameEditParams);
                nicknameLayout.addView(nicknameEdit);
                nicknameContainer.addView(nicknameLayout);
                attrLayout.addView(nicknameContainer);
            }
        }

        // The category flag chooses between a table of favorite categories edited on another
        // screen and an inline FavoriteView that reports each toggle through favoriteListener.
        if (RootActivityImpl.appInfo.isFavoriteShopFlag()) {
            if (RootActivityImpl.appInfo.isFavoriteShopCategoryFlag()) {
                ImageView favTitle = new ImageView(getActivity());
                photoBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_favtitle.png").getAbsolutePath());
                photoBitmap = activity.getZoomScale() != 1.0F ? CommonMethod.scaleBitmap(photoBitmap, (photoBitmap.getWidth() * activity.getZoomScale()), (photoBitmap.getHeight() * activity.getZoomScale())) : photoBitmap;
                favTitle.setImageBitmap(photoBitmap);
                int favTitleMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                int favTitleMarginBot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
                FrameLayout.LayoutParams favTitleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                favTitleParams.gravity = Gravity.LEFT | Gravity.TOP;
                favTitleParams.topMargin = favTitleMarginTop;
                favTitleParams.bottomMargin = favTitleMarginBot;
                favTitle.setLayoutParams(favTitleParams);
                attrLayout.addView(favTitle);

                ImageView addGenreBtn = new ImageView(getActivity());
                photoBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity).getImageDirectory() + "multi/multi_setting.png").getAbsolutePath());
                if (activity.getZoomScale() != 1.0F) {
                    photoBitmap = CommonMethod.scaleBitmap(photoBitmap, (photoBitmap.getWidth() * activity.getZoomScale()), (photoBitmap.getHeight() * activity.getZoomScale()));
                }
                // The already zoomed image height is multiplied by the zoom again, e.g. 80 px at
                // zoom 1.5 gives 120 then 180; building the category rows below overwrites this
                // value.
                cellHeight = (int) (photoBitmap.getHeight() * activity.getZoomScale());
                addGenreBtn.setImageBitmap(photoBitmap);
                LinearLayout.LayoutParams addGenreParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                addGenreParams.topMargin = (int) (activity.getScale() * 0.035);
                addGenreBtn.setLayoutParams(addGenreParams);
                attrLayout.addView(addGenreBtn);

                Bitmap separatorBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
                separatorBitmap = activity.getZoomScale() != 1.0F ? CommonMethod.scaleBitmap(separatorBitmap, activity.getScale(), (separatorBitmap.getHeight() * activity.getZoomScale())) : separatorBitmap;
                ImageView separator = new ImageView(getActivity());
                separator.setImageBitmap(separatorBitmap);
                separator.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (3 * activity.getZoomScale()));
                lineParams.gravity = Gravity.LEFT | Gravity.TOP;
                separator.setLayoutParams(lineParams);
                attrLayout.addView(separator);

                addGenreBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("memberToShop", true);
                        // The category screen is opened with memberToShop set to true; when this
                        // fragment resumes, onResume reloads favorites and rebuilds categoryTable
                        // from them.
                        activity.navigateTo(tag, "move_category", extras);
                    }
                });

                // Favorites are loaded here as well, because on the first pass onResume may have
                // run before this table existed and rebuildCategoryList skipped it.
                loadFavorites();

                File cellBottomFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/stting_cell_bg_center.png");
                Bitmap cellBg = BitmapLoader.loadBitmap(cellBottomFile.getAbsolutePath());
                if (activity.getZoomScale() != 1.0F) {
                    cellBg = CommonMethod.scaleBitmap(cellBg, (cellBg.getWidth() * activity.getZoomScale()), (cellBg.getHeight() * activity.getZoomScale()));
                }

                ArrayList allCategories = RootActivityImpl.categoryData.getShopList();
                // A fresh table is created here, but buildAttrView runs only once, so
                // rebuildCategoryList keeps working on this same instance.
                categoryTable = new TableLayout(getActivity());
                for (int i = 0; i < allCategories.size(); i++) {
                    ShopItem2 cat = (ShopItem2) allCategories.get(i);
                    if (favoriteIds != null && favoriteIds.contains(cat.getId())) {
                        CategoryRow catRow = new CategoryRow(getActivity());
                        catRow.buildRow(i);
                        categoryTable.addView(catRow, createRowParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
                FrameLayout.LayoutParams tableParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tableParams.gravity = Gravity.TOP;
                categoryTable.setLayoutParams(tableParams);
                attrLayout.addView(categoryTable);
            } else {
                FavoriteView favView = new FavoriteView(getActivity());
                favView.buildFavorites(activity, true);
                favView.setOnFavoriteChangeFrameCallbackListener(favoriteListener);
                new LinearLayout.LayoutParams((int) activity.getScale(), favView.contentHeight);
                // Extra height depends on the exact pixel width: 1440 to 1600 adds 70 px, exactly
                // 1080 adds 50 px, and any other width 100 px; e.g. content height 600 at width
                // 1080 gives 650.
                if (displayMetrics.widthPixels >= 1440 && displayMetrics.widthPixels <= 1600) {
                    LinearLayout.LayoutParams favParams = new LinearLayout.LayoutParams((int) activity.getScale(), favView.contentHeight + 70);
                    favView.setLayoutParams(favParams);
                } else if (displayMetrics.widthPixels == 1080) {
                    LinearLayout.LayoutParams favParams = new LinearLayout.LayoutParams((int) activity.getScale(), favView.contentHeight + 50);
                    favView.setLayoutParams(favParams);
                } else {
                    LinearLayout.LayoutParams favParams = new LinearLayout.LayoutParams((int) activity.getScale(), favView.contentHeight + 100);
                    favView.setLayoutParams(favParams);
                }
                attrLayout.addView(favView);
            }
        }

        attrButton = new ImageButton(getActivity());
        attrButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        attrButton.setTag("AttrRegist");
        // Next-button apps show the next image on attrButton and others the start image; the click
        // behavior is attrClickListener either way.
        String buttonImagePath = showNextButton ? (AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/btn_next.png") : (AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/btn_start.png");
        Bitmap startBitmap = BitmapLoader.loadBitmap(new File(buttonImagePath).getAbsolutePath());
        Bitmap startBitmapScaled = activity.getZoomScale() != 1.0F ?
                CommonMethod.scaleBitmap(startBitmap, (startBitmap.getWidth() * activity.getZoomScale()), (startBitmap.getHeight() * activity.getZoomScale())) : startBitmap;
        attrButton.setImageBitmap(startBitmapScaled);
        attrButton.setBackground(null);

        int startMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        int startMarginBot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        LinearLayout.LayoutParams startButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        startButtonParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        startButtonParams.topMargin = startMarginTop;
        startButtonParams.leftMargin = 0;
        startButtonParams.bottomMargin = startMarginBot;
        attrButton.setLayoutParams(startButtonParams);
        attrButton.setOnClickListener(attrClickListener);
        attrLayout.addView(attrButton);

        if (showNextButton && !isSolvaRenRegistered) {
            RelativeLayout skipRoot = rootView.findViewById(R.id.attrView);
            Bitmap skipBmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "orix/entry-skip.png").getAbsolutePath());
            if (activity.getZoomScale() != 1.0F) {
                skipBmp = CommonMethod.scaleBitmap(skipBmp, (skipBmp.getWidth() * activity.getZoomScale()), (skipBmp.getHeight() * activity.getZoomScale()));
            }
            ImageButton skipAttrButton = new ImageButton(getActivity());
            skipAttrButton.setBackground(null);
            skipAttrButton.setImageBitmap(skipBmp);
            RelativeLayout.LayoutParams skipAttrParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (skipBmp.getHeight() * activity.getZoomScale()));
            // Unlike the user panel's skip button, this one is placed below attrLayout by its id
            // and pinned to the bottom of the attribute panel.
            skipAttrParams.addRule(RelativeLayout.BELOW, attrLayout.getId());
            skipAttrParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            skipAttrButton.setLayoutParams(skipAttrParams);
            skipAttrButton.setOnClickListener(attrClickListener);
            skipRoot.addView(skipAttrButton);
        }
    }

    /**
     * Builds a numeric RegistrationBox for a card or membership number: digits-only input, at most
     * 20 characters, small bold text while empty and large text when filled. The tag parameter is
     * passed to addEditBoxCompact as the label and shadows the fragment's tag field inside this
     * method.
     */
    private RegistrationBox createFormField(String tag, String hint, String prefilledValue, boolean useCompactWidth) {
        RegistrationBox field = new RegistrationBox(getContext());
        field.addEditBoxCompact(tag, hint, useCompactWidth);

        field.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        field.getEditBox().setHintTextColor(Color.rgb(150, 150, 150));
        // LengthFilter stops input at 20 characters and cuts longer pasted text to its first 20.
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(20);
        InputFilter[] filters = new InputFilter[]{lengthFilter};
        field.getEditBox().setFilters(filters);
        field.getEditBox().setTypeface(null, Typeface.BOLD);

        // Prefilled values start at the large size, e.g. zoom 1.0 gives 32 against 14 for an empty
        // box, the same sizes the watcher below applies after edits.
        if (prefilledValue != null && prefilledValue.length() > 0) {
            field.getEditBox().setText(prefilledValue);
            field.getEditBox().setTextSize((int) (activity.getZoomScale() * 32.0F));
        } else {
            field.getEditBox().setTextSize((int) (activity.getZoomScale() * 14.0F));
        }

        // The edit box is 77% of the scale wide and right-aligned, e.g. 831 px at 1080.
        FrameLayout.LayoutParams fieldParams = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.77), ViewGroup.LayoutParams.WRAP_CONTENT);
        fieldParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        field.getEditBox().setLayoutParams(fieldParams);

        field.getEditBox().addTextChangedListener(new EditTextWatcher(getActivity(), field.getEditBox()) {
            @Override
            public void afterTextEdited(View v, Editable arg1) {
                EditText editText = (EditText) v;
                String inputValue = ((SpannableStringBuilder) editText.getText()).toString();
                // Every edit stores the current text as this app's membership number; in the
                // combined layout all four fields write to the same setting, so the last field
                // edited wins.
                AppSettings.getInstance(activity.getApplicationContext()).setMembershipNumber(activity.appId, inputValue);
                if (inputValue != null && !inputValue.equals("")) {
                    // Filled text switches to the font loaded from assets at the large size;
                    // clearing the box returns it to the bold default face at the small size.
                    editText.setTextSize((int) (activity.getZoomScale() * 32.0F));
                    editText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
                } else {
                    editText.setTextSize((int) (activity.getZoomScale() * 14.0F));
                    editText.setTypeface(null, Typeface.BOLD);
                }
            }
        });

        return field;
    }

    /**
     * Copies each built field's non-empty value into memberInfo; empty or unbuilt fields leave the
     * stored values untouched, so a value saved earlier survives a blank field. Card numbers are
     * not copied here.
     */
    public void saveFormInputs() {
        if (nameField != null) {
            String name = CommonMethod.getViewText(nameField.getEditBox());
            if (name != null && !name.equals("")) {
                RootActivityImpl.memberInfo.setUserName(name);
            }
        }

        if (birthField != null) {
            String birthDate = birthField.getSendDate();
            if (birthDate != null && !birthDate.equals("")) {
                RootActivityImpl.memberInfo.setUserBirthday(birthDate);
            }
        }

        if (genderField != null) {
            String gender = CommonMethod.getViewText(genderField.getTextBox());
            if (gender != null && !gender.equals("")) {
                RootActivityImpl.memberInfo.setGender(gender);
            }
        }

        // The job or age choice is stored through setAge whenever it is non-empty.
        if (jobAgeField != null) {
            String language = AppSettings.getInstance(activity).getLanguage(activity.appId);
            String jobAge = CommonMethod.getViewText(jobAgeField.getTextBox());
            if (activity.isBusyFlag && language.equals("ja")) {
                if (jobAge != null && !jobAge.equals("")) {
                    RootActivityImpl.memberInfo.setAge(jobAge);
                }
            } else {
                if (jobAge != null && !jobAge.equals("")) {
                    RootActivityImpl.memberInfo.setAge(jobAge);
                }
            }
        }

        if (property1Field != null) {
            String prop1 = CommonMethod.getViewText(property1Field.getTextBox());
            if (prop1 != null && !prop1.equals("")) {
                RootActivityImpl.memberInfo.setPropertyParam1(prop1);
            }
        }

        if (property2Field != null) {
            String prop2 = CommonMethod.getViewText(property2Field.getTextBox());
            if (prop2 != null && !prop2.equals("")) {
                RootActivityImpl.memberInfo.setPropertyParam2(prop2);
            }
        }
    }

    /**
     * Hides the soft keyboard and stores nicknameEdit's text as the member's user name,
     * overwriting a name set by saveFormInputs if that ran first. Any exception, such as one from
     * a nicknameEdit that buildAttrView never created, is logged through the Sentry logcat adapter
     * and swallowed, so attrClickListener still goes on to navigate.
     */
    public void saveNickname() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The nickname is stored only when the input method service is available; otherwise
            // nothing is saved.
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
                String nickname = nicknameEdit.getText().toString();
                RootActivityImpl.memberInfo.setUserName(nickname);
            }
        } catch (Exception e) {
            SentryLogcatAdapter.e(tag, "Exception occurred:", e);
        }
    }

    /**
     * Builds the registration parameters as "&key=value" pairs in a fixed order: name, birthday,
     * card numbers, gender, age or jobs, then the two property values. Each pair is added only
     * when its field was built and holds text. For example, a name "Aki" and gender "F" alone give
     * "&name=Aki&gender=F". With nothing filled the result is empty; otherwise it starts with "&".
     */
    public String buildQueryString() {
        String nameStr = "";
        if (nameField != null) {
            String name = CommonMethod.getViewText(nameField.getEditBox());
            if (name != null && !name.equals("")) {
                nameStr = "&name=" + name;
            }
        }
        String birthStr = "";
        if (birthField != null) {
            String birthDate = birthField.getSendDate();
            if (birthDate != null && !birthDate.equals("")) {
                birthStr = "&birthday=" + birthDate;
            }
        }
        String queryParams = nameStr + birthStr;
        if (activity.isCardMember) {
            String cardStr = "";
            // Combined apps send four comma-separated slots even when fields are empty or unbuilt;
            // fields "12", "", "34", "56" give "&membership_number=12,,34,56".
            if (activity.isCombinedApp) {
                cardStr = "&membership_number=";
                if (cardNumberField != null) {
                    cardStr += CommonMethod.getViewText(cardNumberField.getEditBox());
                }
                cardStr += ",";
                if (memberNumberField2 != null) {
                    cardStr += CommonMethod.getViewText(memberNumberField2.getEditBox());
                }
                cardStr += ",";
                if (memberNumberField3 != null) {
                    cardStr += CommonMethod.getViewText(memberNumberField3.getEditBox());
                }
                cardStr += ",";
                if (memberNumberField4 != null) {
                    cardStr += CommonMethod.getViewText(memberNumberField4.getEditBox());
                }
            } else {
                if (cardNumberField != null) {
                    String cardNum = CommonMethod.getViewText(cardNumberField.getEditBox());
                    if (cardNum != null && !cardNum.equals("")) {
                        // For the app id compared here, the number is also saved to memberInfo and
                        // sent as card_number; any other app id sends it as membership_number.
                        if (activity.appId.equals("255")) {
                            RootActivityImpl.memberInfo.setMembershipNumber(cardNum);
                            cardStr = "&card_number=" + cardNum;
                        } else {
                            cardStr = "&membership_number=" + cardNum;
                        }
                    }
                }
            }
            queryParams += cardStr;
        }
        String genderStr = "";
        if (genderField != null) {
            String genderVal = CommonMethod.getViewText(genderField.getTextBox());
            if (genderVal != null && !genderVal.equals("")) {
                genderStr = "&gender=" + genderVal;
            }
        }
        queryParams += genderStr;

        String ageStr = "";
        if (jobAgeField != null) {
            String language = AppSettings.getInstance(activity).getLanguage(activity.appId);
            String jobAge = CommonMethod.getViewText(jobAgeField.getTextBox());
            // Same condition that chose the spinner's list in buildAttrView, so a value from the
            // job list is sent as jobs and a value from the age list as age.
            if (activity.isBusyFlag && language.equals("ja")) {
                if (jobAge != null && !jobAge.equals("")) {
                    ageStr = "&jobs=" + jobAge;
                }
            } else {
                if (jobAge != null && !jobAge.equals("")) {
                    ageStr = "&age=" + jobAge;
                }
            }
        }
        queryParams += ageStr;

        String prop1Str = "";
        if (property1Field != null) {
            String prop1 = CommonMethod.getViewText(property1Field.getTextBox());
            if (prop1 != null && !prop1.equals("")) {
                prop1Str = "&property_param1=" + prop1;
            }
        }
        queryParams += prop1Str;

        String prop2Str = "";
        if (property2Field != null) {
            String prop2 = CommonMethod.getViewText(property2Field.getTextBox());
            if (prop2 != null && !prop2.equals("")) {
                prop2Str = "&property_param2=" + prop2;
            }
        }
        queryParams += prop2Str;

        return queryParams;
    }
}
