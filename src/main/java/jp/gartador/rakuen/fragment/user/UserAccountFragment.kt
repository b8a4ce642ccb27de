/*
 * Shows the account settings screen as a list of rows whose set depends on the login state and on
 * two integer string resource flags, and sends taps on those rows to navigation targets or to a
 * logout confirmation. buildItems gives each row kind a position, or -1 when the row is hidden,
 * plus a total count. The item click listener and the inner adapter both compare positions against
 * these shared index fields, so the fields must be rebuilt before the list is refreshed.
 * onCreateView resolves the login state, wires the view model and the list, then builds the rows.
 * onViewCreated collects the view model's state, and onPause resets it.
 */
package jp.gartador.rakuen.fragment.user

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.storage.AppSettings

import jp.gartador.rakuen.fragment.ui.cells.HeaderCell
import jp.gartador.rakuen.fragment.ui.cells.SectionCell
import app.widget.TextArrowCell

import jp.gartador.rakuen.R
import jp.gartador.rakuen.RootActivityImpl
import jp.gartador.rakuen.common.method.CommonMethod
import jp.gartador.rakuen.fragment.ui.components.ItemListView
import jp.gartador.rakuen.fragment.ui.components.LayoutParamsFactory
import jp.gartador.rakuen.omiseapp.viewmodel.AccountViewModel
import jp.gartador.rakuen.omiseapp.viewmodel.UiState

import kotlinx.coroutines.launch

/**
 * Fragment whose row layout lives in index fields shared by buildItems, the item click listener
 * and SettingsAdapter.
 */
class UserAccountFragment : jp.gartador.rakuen.common.fragment.AbstractCommonFragment() {
    
    // defs
    private var itemCount = 0
    /**
     * Position of the header row; buildItems always sets it to 0.
     */
    private var headerIndex = 0
    /**
     * This and the row positions below are -1 when buildItems hides that row, and otherwise hold
     * its adapter position.
     */
    private var userInfoEditIndex: Int = 0
    private var accountEditIndex = 0
    private var emailChangeIndex = 0
    private var passwordChangeIndex = 0
    /**
     * Position of the separator row; -1 when use_free_userinfo is not 1 and the account rows are
     * not shown.
     */
    private var sectionIndex = 0
    private var logoutIndex = 0
    /**
     * Position of the delete row; buildItems always gives it the last position.
     */
    private var deleteIndex = 0
    /**
     * Login state that selects which rows buildItems lays out and how each row is bound; a
     * Completed state sets it back to false.
     */
    private var  loggedIn = false
    private lateinit var rootActivity: RootActivityImpl
    private lateinit var fragmentView: View
    private lateinit var listView: ItemListView
    /**
     * Nullable, so every call made through it with ?. is skipped while it is unset.
     */
    private var viewModel: AccountViewModel? = null
    /**
     * Assigned in onCreateView; buildItems and onResume use it, so they depend on that assignment
     * having happened.
     */
    private lateinit var listAdapter: SettingsAdapter
    
    /**
     * Fragmentが生成された時に呼ばれます.
     * @return 無し
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Extract load arguments
        val arguments = getArguments()
        // Reads the login flag from the arguments, or uses false when there are no arguments or no
        // USER_LOGIN key; onCreateView later overwrites it with the value from AppSettings.
        loggedIn = if(arguments != null && arguments.containsKey("USER_LOGIN")) {
            arguments.getBoolean("USER_LOGIN", false)
        } else {
            false
        }
    }
    
    /**
     * Fragmentのviewを生成します.
     * @return 生成したview
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Set tag
        tag = "UserAccountChangeFragment"

        // Get root activity
        rootActivity = getActivity() as RootActivityImpl

        // Get settings for login property
        val appSettings = AppSettings.getInstance(rootActivity)
        // The stored login state for the container app id replaces the USER_LOGIN argument read in
        // onCreate, so the rows follow the saved session.
        loggedIn = appSettings.isLoggedIn(rootActivity.container_app_id)

        // Inject ViewModel
        viewModel = ViewModelProvider(this, AccountViewModel.ViewModelFactory(rootActivity)).get(AccountViewModel::class.java)
        // A view model kept across a recreation lets go of the destroyed activity.
        viewModel?.rootActivity = rootActivity

        // Init ViewList
        listAdapter = SettingsAdapter(rootActivity)
        // A plain FrameLayout serves as the root view, and the list fills it in both directions.
        val frame = FrameLayout(rootActivity)

        fragmentView = frame
        // Uses the same light grey as the header and separator cells, so the area around the rows
        // blends with them.
        fragmentView.setBackgroundColor(Color.parseColor("#f0f0f0"))

        listView = ItemListView(rootActivity)
        // Vertical and not reversed, so the positions from buildItems run from top to bottom.
        listView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        listView.setVerticalScrollBarEnabled(false)

        var lParams: FrameLayout.LayoutParams = LayoutParamsFactory.create(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        frame.addView(listView, lParams)

        // The adapter is attached before buildItems runs, so the first notifyDataSetChanged
        // already reaches the list.
        listView.setAdapter(listAdapter)
        listView.setOnItemClickListener(object : jp.gartador.rakuen.fragment.ui.components.ItemListView.OnItemClickListener {

            //! 項目がクリックされた時に呼ばれます.
            override fun onItemClick(parent: View?, position: Int) {

                // Taps on a disabled row view are ignored; a null parent is treated as disabled.
                if((parent?.isEnabled ?: false) == false)
                    return

                // Each branch compares the tapped position with an index from buildItems; the
                // header and separator positions match none of these branches, so tapping them
                // does nothing.
                if( position == userInfoEditIndex) {

                    // Move to user info change fragment
                    val bundle: Bundle = Bundle()
                    // Only this target gets a bundle; every other navigation passes null.
                    bundle.putBoolean("USER_INFO_EDIT", true)
                    callback.navigateTo(tag, "move_user_info_edit", bundle)
                } else if(position == accountEditIndex) {

                    // Move to user account change fragment
                    callback.navigateTo(tag, "move_user_account_edit", null)
                } else if(position == emailChangeIndex) {

                    // Move to email change fragment
                    callback.navigateTo(tag, "move_user_account_email_change", null)
                } else if(position == passwordChangeIndex) {

                    // Move to password change fragment
                    callback.navigateTo(tag, "move_user_account_password_change", null)
                } else if(position == logoutIndex) {

                    // logout

                    // Show dialog for confirmation before logout
                    val builder = AlertDialog.Builder(activity)
                    // Logout runs only from the Yes button, and No does nothing.
                    // setCancelable(false) is applied after show, so a tap outside cannot close
                    // the dialog and the user must pick a button.
                    val dialog = builder
                        .setMessage(getString(R.string.change_user_logout_confirm_text))
                        .setPositiveButton(getString(R.string.dialog_button_yes)) { di, i ->

                            // 確認ダイアログでYESだった場合にログアウトを行います.
                            viewModel?.logoutUser(rootActivity.container_app_id, RootActivityImpl.memberInfo.memberId)

                        }.setNegativeButton(getString(R.string.dialog_button_no)) { di, i ->

                        }.show()
                    // 背景のタッチを無効にする
                    dialog.setCancelable(false)

                } else if(position == deleteIndex) {

                    // Move to delete account fragment
                    callback.navigateTo(tag, "move_user_account_delete", null)
                }
            }
        })
        // The rows are laid out only after the adapter and click listener are in place.
        buildItems()

        // The returned FrameLayout is the view later handed to onViewCreated.
        return fragmentView
    }

    /**
     * Fragmentが一時停止状態になったときに呼ばれます.
     * @return 無し
     */
    override fun onPause() {

        // Do default operation
        super.onPause()

        // Reset view model state
        viewModel?.resetState()
    }

    /**
     * Fragmentがアクティブ状態になったときに呼ばれます.
     * @return 無し
     */
    override fun onResume() {

        // Do default operation
        super.onResume()

        // Rebinds every row with the current loggedIn value; it does not recompute positions,
        // which only buildItems does.
        listAdapter.notifyDataSetChanged()

        // Clear pending flag
        rootActivity.clearPendingFlag()

        // ヘッダー表示
        val homeFragment = rootActivity.homeFragment
        // The header icons, click listeners and navigation bar are set up only when the home
        // fragment exists; the numeric states are passed through as given.
        if(homeFragment != null) {
            homeFragment.setLeftIconState(1)
            homeFragment.setRightIconState(1)
            homeFragment.setLeftClickListener(4)
            homeFragment.setRightClickListener(4)
            rootActivity.setNavigationVisible(true)
        }
        // Hides the content fragment while this screen is active.
        if(rootActivity.contentFragment != null) {
            rootActivity.setContentFragmentVisible(false)
        }
    }

    /**
     * viewが生成された時に呼ばれるメソッド.
     *
     * @return 無し
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observe state
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts whenever the fragment reaches CREATED and is cancelled when it
            // drops below that state; a null viewModel skips collection.
            this@UserAccountFragment.repeatOnLifecycle(Lifecycle.State.CREATED) {

                // Collect state
                viewModel?.state?.collect {

                    when(it) {

                        is UiState.Loading -> {

                            // set loading dialog open
                            rootActivity.setLoadingDialog(true)
                        }

                        is UiState.Completed -> {

                            // A Completed state is treated as a finished logout. The flag is
                            // cleared before buildItems, so the list is rebuilt with the
                            // logged-out layout. For example, with both flags at 1, the eight rows
                            // (header, info, account, email, password, separator, logout, delete)
                            // shrink to four (header, info, separator, delete).
                            loggedIn = false

                            // Refresh list
                            buildItems()

                            // set loading dialog close
                            rootActivity.setLoadingDialog(false)
                        }

                        is UiState.Error -> {

                            // set loading dialog close
                            rootActivity.setLoadingDialog(false)

                            // The error is cast to String, so an error of any other type throws
                            // here. "403" gets its own authentication dialog, and any other string
                            // is shown as the message of a centred alert.
                            when(val error = it.error as String) {

                                "403" -> {

                                    // Convert title to alignment center
                                    val title = SpannableString(getString(R.string.dialog_error_title))
                                    // Centres the whole title by spanning it from 0 to its length.
                                    title.setSpan(
                                        AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                        0, title.length, 0)

                                    // Show alert dialog

                                    val builder = AlertDialog.Builder(rootActivity)
                                    // OK pops the back stack to leave this screen; with cancelable
                                    // off, OK is the only way to close the dialog.
                                    val dialog = builder
                                        .setTitle(title)
                                        .setMessage(getString(R.string.error_login_authentication))
                                        .setPositiveButton(getString(R.string.dialog_button_ok)) { di, i ->

                                            rootActivity.supportFragmentManager.popBackStack()

                                        }.show()
                                    // 背景のタッチを無効にする
                                    dialog.setCancelable(false)
                                }

                                else -> {

                                    // Show alert dialog
                                    CommonMethod.showCenteredAlert(
                                        rootActivity,
                                        "",
                                        error,
                                        getString(R.string.dialog_button_ok))
                                }
                            }
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Build list item
     * @return 無し
     */
    private fun buildItems() {

        // Header
        itemCount = 0
        // Rebuilds every position from scratch. Each visible row takes the current itemCount and
        // then increments it, so itemCount ends up as the number of rows, with no gaps.
        headerIndex = itemCount

        itemCount++

        // Not logged in
        if(!loggedIn) {

            // The flag resource must hold an integer string, because toInt throws otherwise; while
            // logged out, the user info row appears only when the flag is 1.
            if (getString(R.string.use_free_userinfo).toInt() == 1) {

                // Enable user info edit
                userInfoEditIndex = itemCount++
            } else {
                userInfoEditIndex = -1
            }

            // Account change
            accountEditIndex = -1
            emailChangeIndex = -1
            passwordChangeIndex = -1

            if (getString(R.string.use_free_userinfo).toInt() == 1) {
                // While logged out, the separator appears only together with the user info row.
                // With the flag at 1: header 0, info 1, separator 2, delete 3, itemCount 4. With
                // any other value: header 0, delete 1, itemCount 2.
                sectionIndex = itemCount++
            } else {
                sectionIndex = -1
            }
            // No logout row is offered while logged out.
            logoutIndex = -1

        } else {

            // Enable login user info edit
            if (getString(R.string.use_free_userinfo).toInt() == 1) {

                // Enable login user info edit
                userInfoEditIndex = itemCount++
            } else {
                userInfoEditIndex = -1
            }

            // The account, email and password rows, the separator and the logout row are added
            // together in that order. With both flags at 1: header 0, info 1, account 2, email 3,
            // password 4, separator 5, logout 6, delete 7, itemCount 8.
            if (getString(R.string.use_account_login).toInt() == 1) {

                // Account setting
                accountEditIndex = itemCount++
                emailChangeIndex = itemCount++
                passwordChangeIndex = itemCount++

                sectionIndex = itemCount++
                logoutIndex = itemCount++

            } else {

                // Disable account setting
                accountEditIndex = -1
                emailChangeIndex = -1
                passwordChangeIndex = -1

                // Without account login, the separator follows the user info row only when that
                // row exists, and no logout row is added.
                if (getString(R.string.use_free_userinfo).toInt() == 1) {
                    sectionIndex = itemCount++
                } else {
                    sectionIndex = -1
                }
                logoutIndex = -1
            }
        }

        // Delete account
        deleteIndex = itemCount++

        listAdapter.notifyDataSetChanged()
    }

    /**
     *  List Adapter
     */
    inner class SettingsAdapter(private val context: Context) : jp.gartador.rakuen.fragment.ui.components.ItemListView.ItemAdapter() {

        /**
         * A row is clickable only when its holder position equals one of the action row indexes;
         * the header, the separator and a null holder are not clickable.
         */
        override fun isClickablePosition(cell: RecyclerView.ViewHolder?): Boolean {

            var holderPosition = false

            if(cell != null) {
                val position = cell.bindingAdapterPosition

                holderPosition = (position == userInfoEditIndex
                        || position == accountEditIndex || position == emailChangeIndex || position == passwordChangeIndex
                        || position == logoutIndex
                        || position == deleteIndex
                        )
            }

            return holderPosition
        }

        override fun getItemCount(): Int {
            // Returns the count left by the last buildItems call.
            return this@UserAccountFragment.itemCount
        }

        override fun getItemViewType(i: Int): Int {
            // Checks the header first, then the action rows, then the separator. List positions
            // start at 0, so the hidden rows' -1 never selects a type here.
            return if (i == headerIndex) {
                jp.gartador.rakuen.fragment.ui.cells.CellType.HEADER_CELL.viewType

            } else if (i == userInfoEditIndex ||
                i == accountEditIndex || i == emailChangeIndex || i == passwordChangeIndex ||
                i == logoutIndex ||
                i == deleteIndex
                ) {
                jp.gartador.rakuen.fragment.ui.cells.CellType.TEXT_ARROW_CELL.viewType

            } else if (i == sectionIndex) {
                jp.gartador.rakuen.fragment.ui.cells.CellType.SECTION_CELL.viewType

            } else {
                // buildItems assigns every position below itemCount, so this branch is not reached
                // for positions inside the list.
                jp.gartador.rakuen.fragment.ui.cells.CellType.NONE_CELL.viewType
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {

            // Dispatches on the view type from getItemViewType first and then on position, so each
            // cast below matches the cell class created in onCreateViewHolder.
            val type = viewHolder.itemViewType
            if (type == jp.gartador.rakuen.fragment.ui.cells.CellType.HEADER_CELL.viewType) {
                val textCell = viewHolder.itemView as HeaderCell
                if (i == headerIndex) {
                     // The header title depends on the login state at bind time.
                     if(loggedIn) {
                        textCell.setTitle(getString(R.string.change_customer_information_text), false)
                    } else {
                         textCell.setTitle(getString(R.string.change_user_information_text), false)
                     }
                }
            } else if (type == jp.gartador.rakuen.fragment.ui.cells.CellType.TEXT_ARROW_CELL.viewType) {
                val textCell = viewHolder.itemView as TextArrowCell
                if (i == userInfoEditIndex) {
                    // The two booleans take loggedIn and its negation; the password row passes
                    // them in the opposite order.
                    textCell.setTextWithOptions(getString(R.string.change_user_info_edit_text), loggedIn, !loggedIn)
                } else if (i == accountEditIndex) {
                    // The account, email, password and logout rows exist only while logged in, so
                    // loggedIn is true whenever they are bound.
                    textCell.setText(getString(R.string.change_customer_info_edit_text), loggedIn)
                } else if (i == emailChangeIndex) {
                    textCell.setText(getString(R.string.change_user_email_edit_text), loggedIn)
                } else if (i == passwordChangeIndex) {
                    textCell.setTextWithOptions(getString(R.string.change_user_password_edit_text), !loggedIn, loggedIn)
                } else if (i == logoutIndex) {
                    textCell.setText(getString(R.string.change_user_logout_text), loggedIn)
                } else if(i == deleteIndex) {
                    // The delete row uses fixed flags that do not depend on the login state.
                    textCell.setTextWithOptions(getString(R.string.change_user_delete_text), false, true)
                }
            } else if (type == jp.gartador.rakuen.fragment.ui.cells.CellType.SECTION_CELL.viewType) {
                val textCell = viewHolder.itemView as SectionCell
                textCell.tag = i
                textCell.setBackground(textCell.createBackgroundDrawable(context, 2131230951, Color.BLACK))
                textCell.setBackgroundColor(Color.parseColor("#f0f0f0"))
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
            val view: View

            // Each view type maps to one cell class; any unknown type falls back to a HeaderCell
            // with a white background.
            if (i == jp.gartador.rakuen.fragment.ui.cells.CellType.HEADER_CELL.viewType) {
                view = HeaderCell(context)
                view.setBackgroundColor(Color.parseColor("#f0f0f0"))

            } else if (i == jp.gartador.rakuen.fragment.ui.cells.CellType.TEXT_ARROW_CELL.viewType) {
                view = TextArrowCell(context)
                view.setBackgroundColor(Color.parseColor("#ffffff"))

            } else if (i == jp.gartador.rakuen.fragment.ui.cells.CellType.SECTION_CELL.viewType) {
                view = SectionCell(context)

            } else {
                view = HeaderCell(context)
                view.setBackgroundColor(Color.parseColor("#ffffff"))
            }
            // Every cell is wrapped in the same CellViewHolder class; onBindViewHolder tells them
            // apart by itemViewType.
            return jp.gartador.rakuen.fragment.ui.components.ItemListView.CellViewHolder(view)
        }
    }
}
