/*
 * Builds the settings screen as one vertical list whose rows change with the shop-list mode, the
 * app config, a login resource flag and the member's login state. updateRows gives each row-index
 * field its current list position, or -1 when that row is hidden. getItemViewType,
 * onBindViewHolder, isClickablePosition and the click listener all compare positions against these
 * same fields, so a row added in one place must be added in all four. On creation a
 * VerifyViewModel checks the member token; onViewCreated collects its state, toggles the loading
 * dialog, stores isLoggedInCustomer and rebuilds the rows. Most clicks go through
 * callback.navigateTo with a route string.
 */
package jp.gartador.rakuen.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.cells.CellType
import jp.gartador.rakuen.fragment.ui.cells.HeaderCell
import jp.gartador.rakuen.fragment.ui.cells.SectionCell
import app.widget.TextArrowCell
import app.widget.TextCheckCell
import app.widget.TextValueCell
import jp.gartador.rakuen.fragment.ui.components.ItemListView
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.omiseapp.viewmodel.UiState
import jp.gartador.rakuen.omiseapp.viewmodel.VerifyViewModel
import kotlinx.coroutines.launch
import app.shop.ShopListHelper

class SettingsFragment : AbstractCommonFragment() {
    private lateinit var fragmentView: View
    private lateinit var listAdapter: SettingsAdapter
    private lateinit var listView: ItemListView
    private lateinit var rootActivity: RootActivityImpl
    /**
     * Stays false until the verify flow emits SuccessWithData; it decides whether the login rows
     * are laid out and which label the account row shows.
     */
    private var isLoggedInCustomer: Boolean = false
    /**
     * Set in onCreateView, before onViewCreated starts collecting its state, so the collector
     * finds it set.
     */
    private var verifyViewModel: VerifyViewModel? = null

    /**
     * Each of these fields holds an adapter position, or -1 when its row is hidden. No position is
     * ever -1, so a hidden row matches no branch of the position-based when blocks. Every call to
     * updateRows overwrites all of them.
     */
    private var shopSectionRow = -1
    private var favoriteHeaderRow = -1
    private var shopRegisterRow = -1
    /**
     * Shop-name rows run from textValueStart up to but not including textValueEnd. Both are -1
     * when there are none, which makes the range empty.
     */
    private var textValueStart = -1
    private var textValueEnd = -1
    private var userSectionRow = -1
    private var registerHeaderRow = -1
    private var accountChangeRow = -1
    private var birthdayRow = -1
    private var transferRow = -1
    private var restoreRow = -1
    private var loginSectionRow = -1
    private var loginRow = -1
    private var userRegisterRow = -1
    private var notificationSectionRow = -1
    private var notificationHeaderRow = -1
    private var newsRow = -1
    private var supportSectionRow = -1
    private var supportHeaderRow = -1
    private var faqRow = -1
    private var howToRow = -1
    private var tellFriendRow = -1
    private var contactRow = -1
    private var appInfoSectionRow = -1
    private var appInfoHeaderRow = -1
    private var appVersionRow = -1
    private var licenseRow = -1
    private var termsRow = -1
    private var privacyRow = -1
    private var bottomSectionRow1 = -1
    private var bottomSectionRow2 = -1
    private var bottomSectionRow3 = -1
    private var lastRow = -1
    /**
     * Total number of rows, returned by getItemCount. It is only valid after updateRows has run.
     */
    private var rowCount = 0

    // Assigns a list position to every row; rows that are not shown get -1
    private fun updateRows(){
        // Positions are handed out in order from zero, so each block below starts where the
        // previous one ended. For example, with shop mode on, 3 favourite shops, birthday enabled
        // and both login rows shown: shop rows 0–5 (shop names at 3, 4 and 5), user block 6–8,
        // birthday 9, transfer/restore 10–11, login rows 12–14, fixed tail 15–33, giving rowCount
        // 34.
        rowCount = 0

        // shop list
        if (ShopListHelper.isExclusiveShopMode() or ShopListHelper.isShopListMode()) {
            //Header cell
            shopSectionRow = rowCount
            // The section and header rows take two positions; the register-shop row follows them
            // whether or not any favourites exist.
            favoriteHeaderRow = rowCount + 1
            rowCount += 2
            // Register shop
            if (RootActivityImpl.categoryData.getShopList().isNotEmpty() && ShopListHelper.getFavoriteShops().size != 0) {
                // textValueEnd ends up one past the last favourite. With rowCount 2 and 3
                // favourites: shopRegisterRow 2, textValueStart 3, rowCount 3 then 6, textValueEnd
                // 6.
                shopRegisterRow = rowCount
                textValueStart = rowCount + 1
                rowCount++
                rowCount += ShopListHelper.getFavoriteShops().size
                textValueEnd = rowCount
            } else {
                // There are no shops or no favourites, so only the register-shop row is shown and
                // the shop-name range is emptied.
                shopRegisterRow = rowCount
                rowCount++
                textValueStart = -1
                textValueEnd = -1
            }
        } else {
            // Outside both shop modes the whole shop block is hidden and the user block starts at
            // position 0.
            shopSectionRow = -1
            favoriteHeaderRow = -1
            shopRegisterRow = -1
            textValueStart = -1
            textValueEnd  = -1
        }

        // user registration information
        userSectionRow = rowCount
        // The user section, its header and the account-change row are always shown.
        registerHeaderRow = rowCount + 1
        accountChangeRow = rowCount + 2
        rowCount += 3

        // birthday
        val birthdayEnabled =
            if (rootActivity.omiseViewModel.appConfig != null) {
                // A missing config or a missing birthday setting counts as 0, which hides the
                // birthday row. Any is_enabled value of 1 or more shows it.
                if (rootActivity.omiseViewModel.appConfig!!.birthdayCouponSetting != null) {
                    rootActivity.omiseViewModel.appConfig!!.birthdayCouponSetting!!.is_enabled
                } else {
                    0
                }
            } else {
                0
            }
        if (birthdayEnabled >= 1) {
            birthdayRow = rowCount
            rowCount += 1
        } else {
            birthdayRow = -1
        }

        // Data transfer
        transferRow = rowCount
        restoreRow = rowCount + 1
        rowCount += 2

        // Account login
        if ((getString(R.string.use_account_login).toInt() == 1) and !isLoggedInCustomer) {
            loginSectionRow = rowCount
            loginRow = rowCount + 1
            rowCount += 2
            // The register row is added only while terms are not yet accepted, so it always sits
            // directly after the login row.
            if (!rootActivity.isTermsAccepted) {
                userRegisterRow = rowCount
                rowCount += 1
            } else {
                userRegisterRow = -1
            }
        } else {
            loginSectionRow = -1
            loginRow = -1
            userRegisterRow = -1
        }

        // Notification, support and app information
        notificationSectionRow = rowCount
        notificationHeaderRow = rowCount + 1
        newsRow = rowCount + 2
        supportSectionRow = rowCount + 3
        supportHeaderRow = rowCount + 4
        faqRow = rowCount + 5
        howToRow = rowCount + 6
        tellFriendRow = rowCount + 7
        contactRow = rowCount + 8
        appInfoSectionRow = rowCount + 9
        appInfoHeaderRow = rowCount + 10
        appVersionRow = rowCount + 11
        licenseRow = rowCount + 12
        termsRow = rowCount + 13
        privacyRow = rowCount + 14
        bottomSectionRow1 = rowCount + 15
        bottomSectionRow2 = rowCount + 16
        bottomSectionRow3 = rowCount + 17
        lastRow = rowCount + 18

        rowCount += 19

        // Every position may have moved, so the whole list is rebound. listAdapter must already
        // exist when this runs, which is why onCreateView creates it before calling updateRows.
        listAdapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This tag is passed as the source in every callback.navigateTo call below.
        tag = "SettingsFragment"

        // Throws ClassCastException if the host activity is not a RootActivityImpl.
        rootActivity = activity as RootActivityImpl
        // Initialize ViewModel
        val factory = VerifyViewModel.Factory(rootActivity)
        // The provider is scoped to this fragment, so the factory builds a new view model only
        // when none is stored for it.
        verifyViewModel = ViewModelProvider(this, factory).get(VerifyViewModel::class.java)
        // A view model kept across a recreation lets go of the destroyed activity.
        verifyViewModel?.activity = rootActivity
        // Starts the token check. Its outcome arrives through the state flow collected in
        // onViewCreated, not as a return value.
        verifyViewModel?.verifyToken(rootActivity.container_app_id, RootActivityImpl.memberInfo.memberId)
        listAdapter = SettingsAdapter(rootActivity)

        val layout = FrameLayout(rootActivity)
        fragmentView = layout
        layout.setBackgroundColor(Color.parseColor("#00f0f0f0"))

        listView = ItemListView(rootActivity)
        listView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        listView.isVerticalScrollBarEnabled = false

        layout.addView(
            listView,
            LayoutParamsFactory.create(MATCH_PARENT, MATCH_PARENT)
        )

        listView.adapter = listAdapter

        // Positions are matched against the current row fields, so a click on a hidden row's old
        // position cannot fire, because hidden fields are -1.
        listView.setOnItemClickListener(object : ItemListView.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Clicks on a missing or disabled cell are dropped.
                if (view == null || !view.isEnabled) {
                    return
                }
                // Stays false for every row except newsRow, where it holds the push setting as it
                // was before the toggle.
                var newsValue = false
                when (position) {
                    shopRegisterRow -> {
                        // The mode is checked again at click time, so the shop screen opens only
                        // if a shop mode is still active.
                        if (ShopListHelper.isExclusiveShopMode() or ShopListHelper.isShopListMode())  {
                            callback.navigateTo(tag, "move_user_favorite_shop", null)
                        }
                    }
                    newsRow -> {
                        // Flips the stored push setting and passes the new value as 0 or 1 under
                        // NEWS_PUBLISH.
                        newsValue = RootActivityImpl.memberInfo.isPushMessageOn()
                        val arguments = Bundle()
                        if (newsValue) {
                            RootActivityImpl.memberInfo.setPushMessageOn(false)
                            arguments.putInt("NEWS_PUBLISH", 0)
                        } else {
                            RootActivityImpl.memberInfo.setPushMessageOn(true)
                            arguments.putInt("NEWS_PUBLISH", 1)
                        }
                        callback.navigateTo(tag, "PUBLISH_UPDATE", arguments)
                    }
                    accountChangeRow -> {
                        // Change contact information
                        val arguments = Bundle().apply {
                            putBoolean("USER_LOGIN", isLoggedInCustomer)
                        }
                        callback.navigateTo(tag, "move_user_account_change", arguments)
                    }
                    birthdayRow -> {
                        callback.navigateTo(tag, "move_user_birthday_registration", null)
                    }
                    transferRow -> {
                        // Data transfer
                        callback.navigateTo(tag, "move_settingtrans", null)
                    }
                    restoreRow -> {
                        // Data restore
                        callback.navigateTo(tag, "move_transfer", null)
                    }
                    loginRow -> {
                        // With terms accepted the member is sent to the external members page;
                        // otherwise the in-app login form opens.
                        if (rootActivity.isTermsAccepted) {
                            // Use Amember link
                            val memberNo =
                                String.format("%1\$07d", Integer.valueOf(RootActivityImpl.memberInfo.memberId))
                            val membersUrl = RootActivityImpl.current_app.getMembersUrl()
                            // A URL that already has a query and no &members gets &members=0000042
                            // appended, so a URL ending in ?a=1 becomes ?a=1&members=0000042.
                            // Every other URL gets ?members=0000042.
                            val amemberLoginUrl = membersUrl + if (membersUrl.contains("?") && !membersUrl.contains("&members")) {
                                "&members=$memberNo"
                            } else {
                                "?members=$memberNo"
                            }
                            rootActivity.openWebPage(amemberLoginUrl, 5)
                        } else {
                            // Use custom form for Amember
                            callback.navigateTo(tag, "move_user_account_login", null)
                        }
                    }
                    userRegisterRow -> {
                        callback.navigateTo(tag, "move_user_account_register", null)
                    }
                    faqRow -> {
                        val url = RootActivityImpl.current_app.FAQ_PAGE_URL
                        // A configured FAQ URL opens the web screen with ACCESS and SETTING set to
                        // "1"; a null or empty URL falls back to the native FAQ screen.
                        if (!url.isNullOrEmpty()) {
                            val arguments = Bundle()
                            arguments.putString("MOVE_URL", RootActivityImpl.current_app.FAQ_PAGE_URL)
                            arguments.putString("ACCESS", "1")
                            arguments.putString("SETTING", "1")
                            callback.navigateTo(tag, "move_web", arguments)
                        } else {
                            callback.navigateTo(tag, "move_faq", null)
                        }
                    }
                    howToRow -> {
                        // The introduction guide takes priority. Only when it is disabled does the
                        // HOWTO URL decide between the web screen and the native how-to screen,
                        // the same way as the FAQ row.
                        if (RootActivityImpl.appInfo.isIntroductionGuideEnabled()) {
                            val arguments = Bundle().apply {
                                putBoolean("IS_HOW_TO_USE", true)
                            }
                            callback.navigateTo(tag, "move_introduction_guide", arguments)
                        } else {
                            val url = RootActivityImpl.current_app.HOWTO_PAGE_URL
                            if (!url.isNullOrEmpty()) {
                                val arguments = Bundle().apply {
                                    putString("MOVE_URL", RootActivityImpl.current_app.HOWTO_PAGE_URL)
                                    putString("ACCESS", "1")
                                    putString("SETTING", "1")
                                }
                                callback.navigateTo(tag, "move_web", arguments)
                            } else {
                                callback.navigateTo(tag, "move_howto", null)
                            }
                        }
                    }
                    tellFriendRow -> {
                        val introduceTop = getString(R.string.dialog_introduce_top)
                        val introduceCenter = getString(R.string.dialog_introduce_center)
                        val introduceLast = getString(R.string.dialog_introduce_last)
                        // Joins the app name, the introduction URL and the member id with the
                        // three resource strings. trimIndent then drops the blank first and last
                        // lines made by the leading and trailing newlines.
                        val text = ("\n" + RootActivityImpl.appInfo.getAppName() + introduceTop + "\n" +
                            RootActivityImpl.appInfo.getIntroductionUrl() + introduceCenter + "(" +
                            RootActivityImpl.memberInfo.memberId + ")" + introduceLast + "\n").trimIndent()
                        val sendIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        // Sends the text straight to ACTION_SEND, with no chooser wrapped around
                        // the intent.
                        startActivity(sendIntent)
                    }
                    contactRow -> {
                        // The feature flag picks between the alternate contact route, which
                        // receives IS_APP_OMISE_SEARCH=true, and the normal contact screen.
                        if (RootActivityImpl.FeatureFlags.isAppFensaNor) {
                            // Only using app Omise search
                            val bundle = Bundle().apply {
                                putBoolean("IS_APP_OMISE_SEARCH", true)
                            }
                            callback.navigateTo(tag, "move_contact_gnote", bundle)
                        } else {
                            // Open 「Contact」 Screen
                            callback.navigateTo(tag, "move_contact", null)
                        }
                    }
                    licenseRow -> {
                        callback.navigateTo(tag, "move_license", null)
                    }
                    termsRow -> {
                        // Terms of use manual
                        callback.navigateTo(tag, "move_rule", null)
                    }
                    privacyRow -> {
                        callback.navigateTo(tag, "move_privacy", null)
                    }
                }
                // Only newsRow is bound as a TextCheckCell, so this updates that cell at once to
                // the newly stored value, the opposite of newsValue, without waiting for a rebind.
                if (view is TextCheckCell) {
                    view.setChecked(!newsValue)
                }
            }
        })

        updateRows()

        return fragmentView
    }

    /**
     * Runs on every pause, so each return to this screen starts from whatever state resetState
     * leaves.
     */
    override fun onPause() {
        super.onPause()
        // Reset data provider
        verifyViewModel?.resetState()
    }

    override fun onResume() {
        super.onResume()
        // The navigation bar and footer are set again on every resume, because other screens may
        // have changed them while this one was hidden.
        rootActivity.clearPendingFlag()

        rootActivity.callCount = 10
        if (rootActivity.homeFragment != null) {
            // leftNavigation and rightNavigation are used as side-icon indexes when they are 0 or
            // more; a negative value falls back to the fixed left or right icon state.
            if (leftNavigation >= 0) {
                rootActivity.homeFragment.setSideIcon(leftNavigation, 0)
                rootActivity.homeFragment.setSideClickAction(leftNavigation, 0)
            } else {
                rootActivity.homeFragment.setLeftIconState(0)
                rootActivity.homeFragment.setLeftClickListener(0)
            }
            if (rightNavigation >= 0) {
                rootActivity.homeFragment.setSideIcon(rightNavigation, 1)
                rootActivity.homeFragment.setSideClickAction(rightNavigation, 1)
            } else {
                rootActivity.homeFragment.setRightIconState(2)
                rootActivity.homeFragment.setRightClickListener(2)
            }
            rootActivity.setNavigationVisible(true)
        }

        if (rootActivity.contentFragment != null) {
            rootActivity.addNavigationFooter("SETTING,", null)
            rootActivity.setContentFragmentVisible(true)
        }

        // Rebinds every row so values changed on other screens show when the user returns, such as
        // the push toggle, the birthday text and the favourite shops. The row layout itself is not
        // recomputed here.
        listAdapter.notifyDataSetChanged()
    }

    // Observe the UiState
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flow is collected while the view lifecycle is at least CREATED; collection is
        // cancelled when the view is destroyed.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED) {
                // If verifyViewModel were null the safe call would skip collection entirely, but
                // onCreateView always sets it first.
                verifyViewModel?.state?.collect { state ->
                    when (state) {
                        is UiState.Loading -> {
                            rootActivity.setLoadingDialog(true)
                        }
                        is UiState.SuccessWithData -> {
                            // The payload is cast to Boolean, so any other type throws here. Rows
                            // are rebuilt because the login rows and the account label depend on
                            // this value.
                            isLoggedInCustomer = state.data as Boolean
                            updateRows()
                            rootActivity.setLoadingDialog(false)
                        }
                        is UiState.Error -> {
                            // The loading dialog is closed before the alert so the two do not
                            // overlap. isLoggedInCustomer and the rows are left unchanged.
                            rootActivity.setLoadingDialog(false)
                            CommonMethod.showCenteredAlert(
                                rootActivity,
                                getString(R.string.dialog_error_title),
                                state.error,
                                getString(R.string.dialog_button_ok)
                            )
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Reads rowCount and the row fields straight from the outer fragment, so it always reflects
     * the last updateRows call.
     */
    inner class SettingsAdapter(private val context: Context) : ItemListView.ItemAdapter() {

        override fun getItemCount(): Int {
            return rowCount
        }

        /**
         * Check if the item at the specified position is selectable.
         *
         * @param holder The ViewHolder of the item.
         * @return True if the item is selectable; false otherwise.
         */
        override fun isClickablePosition(holder: RecyclerView.ViewHolder?): Boolean {
            if (holder == null) {
                return false
            }
            // The position is compared with the row fields; hidden rows hold -1, and the remaining
            // section and header positions are not in this list, so they return false.
            val position = holder.bindingAdapterPosition

            if (position == shopRegisterRow ||
                position == accountChangeRow ||
                position == birthdayRow ||
                position == transferRow ||
                position == restoreRow ||
                position == loginRow ||
                position == userRegisterRow ||
                position == newsRow ||
                position == faqRow ||
                position == howToRow ||
                position == tellFriendRow ||
                position == contactRow ||
                position == licenseRow ||
                position == termsRow ||
                position == privacyRow) {
                return true
            }

            // Default to not selectable for unknown positions.
            return false
        }

        /**
         * viewType comes from getItemViewType. Every type except SECTION_CELL gets a white
         * background. Unknown types, including NONE_CELL, fall back to a header cell so a holder
         * is still returned.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemListView.CellViewHolder {
            when (viewType) {
                CellType.HEADER_CELL.viewType -> {
                    val headerCell =
                        HeaderCell(context).apply {
                            setBackgroundColor(Color.parseColor("#ffffff"))
                        }
                    return ItemListView.CellViewHolder(headerCell)
                }
                CellType.TEXT_VALUE_CELL.viewType -> {
                    val templeTextValueCell =
                        TextValueCell(context).apply {
                            setBackgroundColor(Color.parseColor("#ffffff"))
                        }
                    return ItemListView.CellViewHolder(templeTextValueCell)
                }
                CellType.TEXT_ARROW_CELL.viewType -> {
                    val templeTextArrowCell =
                        TextArrowCell(context).apply {
                            setBackgroundColor(Color.parseColor("#ffffff"))
                        }
                    return ItemListView.CellViewHolder(templeTextArrowCell)
                }
                CellType.TEXT_CHECK_CELL.viewType -> {
                    val templeTextCheckCell =
                        TextCheckCell(context).apply {
                            setBackgroundColor(Color.parseColor("#ffffff"))
                        }
                    return ItemListView.CellViewHolder(templeTextCheckCell)
                }
                CellType.SECTION_CELL.viewType -> {
                    val sectionCell = SectionCell(context)
                    return ItemListView.CellViewHolder(sectionCell)
                }
                else -> {
                    val defaultHeaderCell =
                        HeaderCell(context).apply {
                            setBackgroundColor(Color.parseColor("#ffffff"))
                        }
                    return ItemListView.CellViewHolder(defaultHeaderCell)
                }
            }
        }

        /**
         * Each type branch matches the position again to pick the text. A position that matches no
         * row inside its type branch is left with whatever the recycled cell last showed.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            when (holder.itemViewType) {
                CellType.HEADER_CELL.viewType -> {
                    val headerCell = holder.itemView as HeaderCell
                    when (i) {
                        favoriteHeaderRow -> {
                            headerCell.setTitle(getString(R.string.setting_user_favorite_text), true)
                        }
                        registerHeaderRow -> {
                            headerCell.setTitle(
                                getString(R.string.setting_user_registration_info_text),
                                true
                            )
                        }
                        notificationHeaderRow -> {
                            headerCell.setTitle(
                                getString(R.string.setting_user_notification_settings_text),
                                true
                            )
                        }
                        supportHeaderRow -> {
                            headerCell.setTitle(getString(R.string.setting_user_support_text), true)
                        }
                        appInfoHeaderRow -> {
                            headerCell.setTitle(getString(R.string.setting_app_info_text), true)
                        }
                    }
                }
                CellType.TEXT_VALUE_CELL.viewType -> {
                    val textValueCell = holder.itemView as TextValueCell
                    when (i) {
                        // Shows the version name followed by the version label in brackets.
                        appVersionRow -> {
                            textValueCell.setTexts(
                                getString(R.string.setting_app_version_text),
                                "${CommonMethod.getAppVersionName(rootActivity)} (${CommonMethod.getVersionLabel()})",
                                true
                            )
                            textValueCell.setTextColor("#000000")
                        }
                        in textValueStart until textValueEnd -> {
                            // getShopName is given both the position and the start of the range,
                            // so the shop index is taken relative to textValueStart. The fourth
                            // flag is true only for the last shop row, e.g. row 5 when the range
                            // is 3 until 6.
                            textValueCell.bindTexts(
                                ShopListHelper.getShopName(i, textValueStart),
                                "",
                                i != textValueEnd,
                                i == textValueEnd - 1
                            )
                            textValueCell.setTextColor("#000000")
                        }
                    }
                }
                CellType.TEXT_ARROW_CELL.viewType -> {
                    val textArrowCell = holder.itemView as TextArrowCell
                    when (i) {
                        // The two flags are always opposite: the first is true and the second
                        // false when shop-name rows follow this row.
                        shopRegisterRow -> {
                            textArrowCell.setTextWithOptions(
                                getString(R.string.setting_user_register_shop_text),
                                textValueStart > -1,
                                textValueStart == -1
                            )
                        }
                        accountChangeRow -> {
                            // The label depends on isLoggedInCustomer, which is why updateRows,
                            // and with it a rebind, runs after the verify result.
                            if (isLoggedInCustomer) {
                                textArrowCell.setText(
                                    getString(R.string.change_customer_information_text),
                                    true
                                )
                            } else {
                                textArrowCell.setText(
                                    getString(R.string.change_user_information_text),
                                    true
                                )
                            }
                        }
                        birthdayRow -> {
                            val birthday = RootActivityImpl.memberInfo.getUserBirthday()
                            // A stored birthday shows only the title. Without one, a grey value
                            // from not_register_user_birthday_text is shown beside the title.
                            if (!birthday.isNullOrEmpty()) {
                                textArrowCell.setText(getString(R.string.register_user_birthday_text), true)
                            } else {
                                val text1 = getString(R.string.register_user_birthday_text)
                                val text2 = getString(R.string.not_register_user_birthday_text)
                                val color2 = Color.parseColor("#5A5858")
                                textArrowCell.setTitleAndValue(text1, text2, color2, -1, true, false)
                            }
                        }
                        transferRow -> {
                            textArrowCell.setText(
                                getString(R.string.setting_user_transfer_information_text),
                                true
                            )
                        }
                        restoreRow -> {
                            textArrowCell.setTextWithOptions(
                                getString(R.string.setting_user_restore_data_text),
                                false,
                                true
                            )
                        }
                        loginRow -> {
                            textArrowCell.setText(
                                getString(R.string.setting_user_login_text),
                                true
                            )
                        }
                        userRegisterRow -> {
                            textArrowCell.setTextWithOptions(
                                getString(R.string.setting_user_register_text),
                                false,
                                true
                            )
                        }
                        faqRow -> {
                            textArrowCell.setText(
                                getString(R.string.setting_app_faq_text),
                                true
                            )
                        }
                        howToRow -> {
                            textArrowCell.setText(
                                getString(R.string.setting_app_howtouse_text),
                                true
                            )
                        }
                        tellFriendRow -> {
                            textArrowCell.setText(
                                getString(R.string.setting_app_tell_friend_text),
                                true
                            )
                        }
                        contactRow -> {
                            textArrowCell.setTextWithOptions(
                                getString(R.string.setting_app_contact_text),
                                false,
                                true
                            )
                        }
                        licenseRow -> {
                            textArrowCell.setText(
                                getString(R.string.setting_app_license_text),
                                true
                            )
                        }
                        termsRow -> {
                            textArrowCell.setText(
                                getString(R.string.setting_app_terms_text),
                                true
                            )
                        }
                        privacyRow -> {
                            textArrowCell.setTextWithOptions(
                                getString(R.string.setting_app_privacy_text),
                                false,
                                true
                            )
                        }
                    }
                }
                CellType.TEXT_CHECK_CELL.viewType -> {
                    val textCheckCell = holder.itemView as TextCheckCell
                    when (i) {
                        // The check state is read from the stored push setting on every bind,
                        // matching what the click handler writes.
                        newsRow -> {
                            textCheckCell.bindLabel(
                                getString(R.string.setting_app_news_text),
                                RootActivityImpl.memberInfo.isPushMessageOn(),
                                false,
                                true
                            )
                        }
                    }
                }
                CellType.SECTION_CELL.viewType -> {
                    val sectionCell = holder.itemView as SectionCell
                    // The view's tag is set to its position on every bind, so a recycled section
                    // cell always carries its current position.
                    sectionCell.tag = i
                    val background =
                        sectionCell.createBackgroundDrawable(context, 2131230951, Color.BLACK)
                    sectionCell.background = background
                    sectionCell.setBackgroundColor(Color.parseColor("#f0f0f0"))
                }
            }
        }

        /**
         * Branches are tried in order and the first match wins. Hidden rows hold -1 and never
         * match. The shop-name range comes after appVersionRow and the headers, and shop positions
         * never coincide with those rows. Any position not listed, which updateRows should not
         * produce, maps to NONE_CELL.
         */
        override fun getItemViewType(i: Int): Int {
            return when (i){
                favoriteHeaderRow,
                registerHeaderRow,
                notificationHeaderRow,
                supportHeaderRow,
                appInfoHeaderRow -> CellType.HEADER_CELL.viewType
                // appVersionRow and the shop-name rows share the text-value cell; onBindViewHolder
                // tells them apart by position.
                appVersionRow -> CellType.TEXT_VALUE_CELL.viewType
                in textValueStart until textValueEnd -> CellType.TEXT_VALUE_CELL.viewType
                shopRegisterRow,
                accountChangeRow,
                birthdayRow,
                transferRow,
                restoreRow,
                loginRow,
                userRegisterRow,
                faqRow,
                howToRow,
                tellFriendRow,
                contactRow,
                licenseRow,
                termsRow,
                privacyRow -> CellType.TEXT_ARROW_CELL.viewType
                // newsRow is the only check cell, which is why the click listener can treat any
                // TextCheckCell as the push toggle.
                newsRow -> CellType.TEXT_CHECK_CELL.viewType
                // Every row placed by updateRows that is not a header, value, arrow or check row
                // is listed here, including the final lastRow.
                shopSectionRow,
                userSectionRow,
                loginSectionRow,
                notificationSectionRow,
                supportSectionRow,
                appInfoSectionRow,
                bottomSectionRow1,
                bottomSectionRow2,
                bottomSectionRow3,
                lastRow -> CellType.SECTION_CELL.viewType
                else -> CellType.NONE_CELL.viewType
            }
        }
    }
}
