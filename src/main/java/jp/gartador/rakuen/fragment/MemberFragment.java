/*
 * Builds the member screen and handles its input, choosing the content from the MEMBER_ID
 * argument: a membership card image, a transfer and invite code form, or one of four attribute
 * forms (card number, birthday, full and compact). onCreate sets up the header, footer and
 * settings flags, and onCreateView inflates an empty root that a worker thread fills after a short
 * sleep by posting the chosen build method to the main looper. Each build method creates its views
 * in code and places them at fractions of the activity's scale, with extra offsets for fixed width
 * buckets. It prefills values from memberInfo and, in some forms, from AppSettings, and saves
 * choices back to AppSettings. Favorite register and unregister events reach onFavoriteChanged and
 * update selectedIds and removedIds, which the start buttons check before navigating to
 * registration once per instance.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.settings.ShopItem2;
import app.storage.AppSettings;
import app.storage.BitmapLoader;
import navigation.FavoriteView;
import navigation.SettingsSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.ApiRequestLoader;

/**
 * The class is its own Runnable and TextWatcher: run() is the delayed build started from
 * onCreateView, and the three text callbacks are attached to the invite field. As a
 * FavoriteChangeListener it receives register and unregister events from each FavoriteView it
 * creates. The fields hold the views of whichever form was built, so most of them stay null for
 * the forms that never create them.
 */
public class MemberFragment extends AbstractCommonFragment implements TextWatcher, Runnable, FavoriteView.FavoriteChangeListener {

	/**
	 * Root view inflated from fragment_member. Every build method looks up scrollView1 and then
	 * member_frame inside it and adds its views to that frame, so both IDs must exist in the
	 * layout. A non-null value means a view was already built, which makes onCreateView take its
	 * rebuild path; the posted build steps stop when it is null.
	 */
	RelativeLayout rootLayout;
	private final int defaultIndexA = AdapterView.INVALID_POSITION;
	private final int defaultIndexB = AdapterView.INVALID_POSITION;

	/**
	 * Code entry field taken from the layout (member_move_text) rather than created, cut to 6
	 * characters; its text is sent as the TRANSFER bundle entry.
	 */
	EditText transferEdit;
	/**
	 * Invite code field created in code, cut to 7 characters; its text is sent as the INVITE
	 * bundle entry.
	 */
	EditText inviteEdit;
	/**
	 * Button of the code-entry form; onDestroy clears its drawables before dropping it.
	 */
	ImageButton nextButton;
	/**
	 * Single card number field built when the app is not a combined app. It takes up to 10 digits
	 * and is stored under the card part 1 key.
	 */
	EditText cardNumberEdit;
	/**
	 * Four card number fields built only for a combined app. Each takes up to 15 digits and is
	 * written to its own AppSettings key on every edit.
	 */
	EditText cardPart1Edit;
	EditText cardPart2Edit;
	EditText cardPart3Edit;
	EditText cardPart4Edit;
	/**
	 * Arrow image shown beside the birthday field in the birthday form.
	 */
	ImageView arrowIcon;
	/**
	 * Text views that show the current choice for each attribute. allFieldsFilled reads gender,
	 * age, interest and hobby; a view that the current form never created stays null and is
	 * skipped there.
	 */
	TextView genderText;
	TextView ageText;
	TextView workText;
	TextView interestText;
	TextView hobbyText;
	/**
	 * Invisible spinners that back the attribute views. A tap on a text view sets the matching
	 * pending flag and calls performClick() on its spinner, which opens the choice dialog.
	 */
	SettingsSpinner genderDialog;
	SettingsSpinner ageDialog;
	SettingsSpinner workDialog;
	SettingsSpinner interestDialog;
	SettingsSpinner hobbyDialog;
	AlertDialog confirmDialog;

	RootActivityImpl activity;
	Resources resources;
	/**
	 * Value of the MEMBER_ID argument. 0 and 2 choose the code-entry form (2 also swaps images and
	 * sends ATTR_SET true), 3 chooses one of the attribute forms, and any other value shows the
	 * membership card; 1 also selects its own header icon states.
	 */
	int memberType;
	/**
	 * Copied from appInfo in onCreate; selects a white or red background for the root layout.
	 */
	boolean lightTheme = false;
	/**
	 * When true, the start buttons require filled attributes, plus a selected favorite when
	 * favoritesEnabled, before they navigate on; when false they go straight to registration.
	 */
	boolean attributeRequired = false;
	boolean birthdayPicking = false;
	/**
	 * Pending flags pair a tap with the next spinner selection. A tap sets the flag, and the
	 * listener acts only while it is set and clears it at once. Selection calls that no tap asked
	 * for, such as the one a spinner reports when it is first laid out, therefore change nothing.
	 */
	boolean genderPending = false;
	boolean agePending = false;
	boolean workPending = false;
	boolean interestPending = false;
	boolean hobbyPending = false;

	String genderValue = "";
	String monthValue = "";
	String workValue = "";
	/**
	 * Display metrics captured in onCreate. screenWidth is the pixel width compared against fixed
	 * buckets (720/768/800, 1080, 1440 to 1600) to nudge margins and heights in the build methods.
	 */
	float density;
	int densityDpi;
	int screenWidth;
	/**
	 * Raw lists of Integer favorite IDs. selectedIds holds IDs picked on this screen plus those
	 * the forms load from the ad cache or from the saved favorite string. removedIds holds cached
	 * IDs that were unregistered here. onFavoriteChanged adds an ID to either list only when it is
	 * not already present.
	 */
	ArrayList selectedIds = new ArrayList<>();
	ArrayList removedIds = new ArrayList<>();
	/**
	 * Height of the scaled card image in the card-number form. Every attribute row below the card
	 * adds this value to a top margin computed as a fraction of the scale, so the rows move down
	 * together with the card.
	 */
	int cardHeight;
	int cardWidth = 0;
	/**
	 * Vertical step between the four combined-app card fields: field N sits at the first field's
	 * top plus (N-1) times this offset.
	 */
	int cardOffset = 0;
	/**
	 * Height of the multi_setting row image. ItemRow uses it for each favorite row's height and as
	 * the top of its divider line, so it must be set before any row is bound.
	 */
	int listRowHeight;
	//［お気に入り］
	boolean favoritesEnabled = false;
	/**
	 * Holds activity.appId. The value "3" together with a light theme makes the attribute dispatch
	 * choose the birthday form.
	 */
	String userKey;

	/**
	 * Language stored in AppSettings for this app ID; "ja" together with activity.isBusyFlag swaps
	 * the age field for a work field.
	 */
	String language = "";

	String userId = "";

	/**
	 * Build.MODEL, matched by the birthday form to shift the birthday field for one model string.
	 */
	String deviceModel;

	/**
	 * Copied from appInfo.isUsersPropertyOn() by run() and by buildCardNumberForm. The rebuild
	 * path in onCreateView reads this cached value instead of asking appInfo again, so it holds
	 * whatever the last of those stored, and false before either has run.
	 */
	boolean hasUserAttributes = false;
	/**
	 * Set on the first registration navigation. After that, taps on any start button, or on the
	 * next button for types other than 2, return without navigating. Nothing in this class sets it
	 * back, so a new fragment instance is needed to submit again.
	 */
	private boolean registSubmitted = false;

	/**
	 * Attribute dialog title loaded in onCreate; each build method loads its own local copy of the
	 * same string.
	 */
	String dialogTitle = "";


	/**
	 * Prepares the host activity and reads settings before any view exists. The header and footer
	 * are set here and again in onResume, so a change to their icon mapping has to be made in both
	 * places.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tag names this fragment as the source in every navigateTo call below.
		tag = "MemberFragment";
		// The setup below runs on a fresh create, and also on a restored instance that has not set
		// activity yet. When an instance that already ran it is created again, activity, resources
		// and memberType keep whatever values this instance already holds. The lines after this
		// block read activity and resources without a null check, so they depend on this block
		// having run at least once for this instance.
		if (savedInstanceState == null || activity == null) {

			activity = (RootActivityImpl) getActivity();

			// Clears the activity's ready and paused flags while this screen is loading.
			activity.isReadyFlag = false;
			activity.isPaused = false;

			resources = getActivity().getResources();

			// Selects all footer items and hides the content fragment. onResume repeats this, so
			// returning to the screen leaves the footer in the same state.
			FooterFragment footerFragment = activity.contentFragment;
			if (footerFragment != null) {
				footerFragment.selectAllItems();
				activity.setContentFragmentVisible(false);
			}

			// callCount is reset to 1 here and again in onResume.
			activity.callCount = 1;

			// ヘッダーのセットアップ
			NavigationFragment header = activity.homeFragment;
			// Header icons: memberType 1 gets left state 1 for card members and 0 otherwise, with
			// right state 2; every other type gets left 3 and right 4. Each icon state is paired
			// with the click listener of the same number.
			if (header != null) {
				if (memberType == 1) {
					if (activity.isCardMember) {
						header.setLeftIconState(1);
						activity.homeFragment.setLeftClickListener(1);
					} else {
						header.setLeftIconState(0);
						activity.homeFragment.setLeftClickListener(0);
					}
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				} else {
					header.setLeftIconState(3);
					activity.homeFragment.setLeftClickListener(3);
					activity.homeFragment.setRightIconState(4);
					activity.homeFragment.setRightClickListener(4);
				}
			}

			// Shows the loading dialog; the block that run() posts hides it after the build.
			activity.setLoadingDialog(true);

			// App-wide flags are copied once per setup, so later changes in appInfo are not seen
			// by these fields.
			lightTheme = RootActivityImpl.appInfo.isLightTheme();
			attributeRequired = RootActivityImpl.appInfo.isUsersPropertyRequire();

			favoritesEnabled = RootActivityImpl.appInfo.isFavoriteShopFlag();

			Bundle arguments = getArguments();
			// getArguments() must not be null here. Bundle.getInt returns 0 when MEMBER_ID is
			// absent, which selects the code-entry form.
			memberType = arguments.getInt("MEMBER_ID");

			// screenWidth comes from the same display metrics and feeds the width buckets used by
			// the build methods.
			this.density = getResources().getDisplayMetrics().density;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			this.densityDpi = metrics.densityDpi;
			this.screenWidth = metrics.widthPixels;
			this.userKey = activity.appId;
			this.deviceModel = Build.MODEL;
		}

		// Read on every create, including a restore that skipped the setup block, from the
		// language stored for this app ID.
		language = AppSettings.getInstance(activity).getLanguage(activity.appId);
		dialogTitle = resources.getString(R.string.dialog_attribute_title);
		this.userId = activity.appId;
	}

	/**
	 * 保存済みの属性値を初期化し、画面を構成する
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Rebuild path for a fragment whose view was created before. The old root is detached from
		// its parent and emptied, and a fresh layout is inflated. selectedIds is cleared because
		// the rebuilt favorites section loads its IDs again. Stored attribute values are not reset
		// on this path, so choices saved in AppSettings still prefill the forms.
		if (rootLayout != null) {
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}

			rootLayout.removeAllViews();
			rootLayout = null;
			selectedIds.clear();

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			rootLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_member, null);

			//背景色をつける
			if (lightTheme) {
				rootLayout.setBackgroundColor(Color.WHITE);
			} else {
				rootLayout.setBackgroundColor(Color.rgb(198, 21, 11));
			}

			// 少し待ってからメインスレッドで画面を組み立てる
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Builds after 100 ms instead of run()'s 400 ms. Unlike run(), this path
						// does not refresh hasUserAttributes, log the screen view or hide the
						// loading dialog; it makes the navigation visible instead.
						Thread.sleep(100);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (activity == null || rootLayout == null) return;
								// This re-entry path rebuilds the same screen that run() picks
								// for memberType.
								if (memberType == 0 || memberType == 2) {
									buildTransferForm();
								} else if (memberType != 3) {
									showMembershipCard();
								} else if (activity.isCardMember) {
									buildCardNumberForm();
								} else if (userKey.equals("3") && RootActivityImpl.appInfo.isLightTheme()) {
									buildBirthdayForm();
								} else if (hasUserAttributes) {
									buildAttributeForm();
								} else {
									buildCompactAttributeForm();
								}
								// Copied to a local so the null check and the call use the same
								// reference.
								RootActivityImpl current = activity;
								if (current != null && current.homeFragment != null) {
									current.setNavigationVisible(true);
								}
							}
						});
					} catch (Exception ex) {}
				}
			}).start();
			// The freshly inflated root is returned at once and stays empty until the posted build
			// runs.
			return rootLayout;
		}

		// Built whenever no view exists yet. On a first build every attribute value is reset to
		// the "1" sentinel and every card part to "". The build methods treat "1" as "nothing
		// saved", so stored choices from an earlier session do not prefill this form.
		if (rootLayout == null) {

			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			rootLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_member, null);

			if (savedInstanceState == null) {
				AppSettings.getInstance(activity.getApplicationContext()).saveGender(activity.appId, "1");
				AppSettings.getInstance(activity.getApplicationContext()).saveAgeGroup(activity.appId, "1");
				AppSettings.getInstance(activity.getApplicationContext()).saveInterest(activity.appId, "1");
				AppSettings.getInstance(activity.getApplicationContext()).saveHobby(activity.appId, "1");

				AppSettings.getInstance(activity.getApplicationContext()).saveCardPart1(activity.appId, "");
				AppSettings.getInstance(activity.getApplicationContext()).saveCardPart2(activity.appId, "");
				AppSettings.getInstance(activity.getApplicationContext()).saveCardPart3(activity.appId, "");
				AppSettings.getInstance(activity.getApplicationContext()).saveCardPart4(activity.appId, "");
			}

			if (lightTheme) {
				rootLayout.setBackgroundColor(Color.WHITE);
			} else {
				rootLayout.setBackgroundColor(Color.rgb(198, 21, 11));
			}

			// Starts run() on a worker thread. It sleeps 400 ms there and then posts the build to
			// the main looper, so the root is returned empty and filled afterwards.
			new Thread(this).start();
		}

		return rootLayout;
	}

	/**
	 * 各ビューとリスナーの解放を行う
	 */
	@Override
	public void onDestroy() {

		// View references are dropped so the destroyed fragment does not hold the view tree. Work
		// already posted from run() or the rebuild thread stops when it finds them cleared.
		if (rootLayout != null) {
			rootLayout.setBackground(null);
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		activity = null;
		resources = null;

		// Each edit field has its background removed and its reference dropped; the same steps
		// repeat for every field that the current form created.
		if (transferEdit != null) {
			transferEdit.setBackgroundDrawable(null);
			transferEdit.setBackground(null);
			transferEdit.addTextChangedListener(null);
			transferEdit = null;
		}
		if (inviteEdit != null) {
			inviteEdit.setBackgroundDrawable(null);
			inviteEdit.setBackground(null);
			inviteEdit.addTextChangedListener(null);
			inviteEdit = null;
		}
		if (cardNumberEdit != null) {
			cardNumberEdit.setBackgroundDrawable(null);
			cardNumberEdit.setBackground(null);
			cardNumberEdit.addTextChangedListener(null);
			cardNumberEdit = null;
		}
		if (cardPart1Edit != null) {
			cardPart1Edit.setBackgroundDrawable(null);
			cardPart1Edit.setBackground(null);
			cardPart1Edit.addTextChangedListener(null);
			cardPart1Edit = null;
		}
		if (cardPart2Edit != null) {
			cardPart2Edit.setBackgroundDrawable(null);
			cardPart2Edit.setBackground(null);
			cardPart2Edit.addTextChangedListener(null);
			cardPart2Edit = null;
		}
		if (cardPart3Edit != null) {
			cardPart3Edit.setBackgroundDrawable(null);
			cardPart3Edit.setBackground(null);
			cardPart3Edit.addTextChangedListener(null);
			cardPart3Edit = null;
		}
		if (cardPart4Edit != null) {
			cardPart4Edit.setBackgroundDrawable(null);
			cardPart4Edit.setBackground(null);
			cardPart4Edit.addTextChangedListener(null);
			cardPart4Edit = null;
		}
		if (arrowIcon != null) {
			arrowIcon.setImageDrawable(null);
			arrowIcon.setBackgroundDrawable(null);
			arrowIcon = null;
		}
		//性別
		if (genderText != null) {
			genderText.setBackground(null);
			genderText.setOnClickListener(null);
			genderText = null;
		}
		// Spinner teardown clears both selection listeners, so a late selection cannot reach this
		// fragment, and then calls release() before dropping the reference. The other spinners
		// below follow the same steps.
		if (genderDialog != null) {
			genderDialog.setOnItemSelectedListener(null);
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			genderDialog.release();
			genderDialog = null;
		}
		//年齢
		if (ageText != null) {
			ageText.setBackground(null);
			ageText.setOnClickListener(null);
			ageText = null;
		}
		if (workText != null) {
			workText.setBackground(null);
			workText.setOnClickListener(null);
			workText = null;
		}
		if (ageDialog != null) {
			ageDialog.setOnItemSelectedListener(null);
			ageDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			ageDialog.release();
			ageDialog = null;
		}
		if (workDialog != null) {
			workDialog.setOnItemSelectedListener(null);
			workDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			workDialog.release();
			workDialog = null;
		}
		//興味
		if (interestText != null) {
			interestText.setBackground(null);
			interestText.setOnClickListener(null);
			interestText = null;
		}
		if (interestDialog != null) {
			interestDialog.setOnItemSelectedListener(null);
			interestDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			interestDialog.release();
			interestDialog = null;
		}
		//趣味
		if (hobbyText != null) {
			hobbyText.setBackground(null);
			hobbyText.setOnClickListener(null);
			hobbyText = null;
		}
		if (hobbyDialog != null) {
			hobbyDialog.setOnItemSelectedListener(null);
			hobbyDialog.setOnItemSelectedEvenIfUnchangedListener(null);
			hobbyDialog.release();
			hobbyDialog = null;
		}

		//ダイアログ
		if (confirmDialog != null) {
			confirmDialog = null;
		}
		//配列
		if (selectedIds != null) {
			selectedIds.clear();
			selectedIds = null;
		}
		if (removedIds != null) {
			removedIds.clear();
			removedIds = null;
		}
		//Button
		if (nextButton != null) {
			nextButton.setImageDrawable(null);
			nextButton.setBackgroundDrawable(null);
			nextButton = null;
		}
		// The superclass teardown runs last, after this fragment's own references are cleared.
		super.onDestroy();
	}

	/**
	 * ヘッダー・フッターの状態を戻す
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen and is skipped once onDestroy has cleared activity.
		if (activity != null) {
			activity.clearPendingFlag();
			activity.callCount = 1;

			NavigationFragment header = activity.homeFragment;
			if (header != null) {
				// leftNavigation and rightNavigation come from the common fragment base. When
				// either holds 0 or more, it replaces the memberType mapping for that side; the
				// second argument picks the side, 0 for left and 1 for right.
				if (leftNavigation >= 0) {
					header.setSideIcon(leftNavigation, 0);
					activity.homeFragment.setSideClickAction(leftNavigation, 0);
				} else if (memberType == 1) {
					if (activity.isCardMember) {
						header.setLeftIconState(1);
						activity.homeFragment.setLeftClickListener(1);
					} else {
						header.setLeftIconState(0);
						activity.homeFragment.setLeftClickListener(0);
					}
				} else {
					header.setLeftIconState(3);
					activity.homeFragment.setLeftClickListener(3);
				}

				if (rightNavigation >= 0) {
					activity.homeFragment.setSideIcon(rightNavigation, 1);
					activity.homeFragment.setSideClickAction(rightNavigation, 1);
				} else if (memberType == 1) {
					activity.homeFragment.setRightIconState(2);
					activity.homeFragment.setRightClickListener(2);
				} else {
					activity.homeFragment.setRightIconState(4);
					activity.homeFragment.setRightClickListener(4);
				}
			}

			FooterFragment footerFragment = activity.contentFragment;
			if (footerFragment != null) {
				footerFragment.selectAllItems();
				activity.setContentFragmentVisible(false);
			}
		}
	}

	/**
	 * メンバー登録に必須項目が入っているか判定する
	 */
	private boolean allFieldsFilled() {
		if (cardNumberEdit != null) {
			Editable member = cardNumberEdit.getText();
			String text = member.toString();
		}
		// Each attribute view that exists must show non-empty text; a hint does not count, because
		// getText() returns only entered text. Example: in the work variant ageText is never
		// created, so only gender, interest and hobby are required, and with gender chosen but
		// hobby empty the result is false.
		if (genderText != null) {
			String text = genderText.getText().toString();
			if (text == null || text.equals("")) {
				return false;
			}
		}
		if (ageText != null) {
			String text = ageText.getText().toString();
			if (text == null || text.equals("")) {
				return false;
			}
		}
		if (interestText != null) {
			String text = interestText.getText().toString();
			if (text == null || text.equals("")) {
				return false;
			}
		}
		if (hobbyText != null) {
			String text = hobbyText.getText().toString();
			if (text == null || text.equals("")) {
				return false;
			}
		}
		// Reached when every existing view has text. It is also reached when no attribute view
		// exists at all, in which case the check passes.
		return true;
	}


	/**
	 * お気に入りにIDが選択されているか判定する
	 */
	private boolean hasSelectedIds() {
		// Also false after onDestroy has dropped the list.
		if (selectedIds != null && selectedIds.size() != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Both arguments are ignored: each row gets MATCH_PARENT width and height, and ItemRow sizes
	 * its own content from listRowHeight.
	 */
	private TableLayout.LayoutParams newCellParams(int width, int height) {
		return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 非同期でコンテントをセットする
	 */
	@Override
	public void run() {
		// Sleeps 400 ms on the worker thread started by onCreateView, then hands the build to the
		// main looper, where views may be touched. An interrupt during the sleep lands in the
		// empty catch below; nothing is built then and the loading dialog stays up.
		try {
			Thread.sleep(400);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// onDestroy clears activity and rootLayout, so a build posted for a destroyed
					// fragment stops here.
					if (activity == null || rootLayout == null) return;

					boolean isLightTheme = RootActivityImpl.appInfo.isLightTheme();
					// hasUserAttributes is refreshed before the dispatch; the onCreateView rebuild
					// path later reuses this value.
					hasUserAttributes = RootActivityImpl.appInfo.isUsersPropertyOn();

					// Dispatch: types 0 and 2 get the code form. Type 3 gets the card-number form
					// for card members, the birthday form when userKey is "3" and the theme is
					// light, and otherwise the full or compact attribute form depending on
					// hasUserAttributes. Every other type logs the screen view and shows the
					// membership card.
					if (memberType == 0 || memberType == 2) {
						buildTransferForm();
					} else if (memberType == 3) {
						if (activity.isCardMember) {
							buildCardNumberForm();
						} else if (userKey.equals("3") && isLightTheme) {
							buildBirthdayForm();
						} else {
							if (hasUserAttributes) {
								buildAttributeForm();
							} else {
								buildCompactAttributeForm();
							}
						}
					} else {
						// GoogleAnalyticsログ送信
						AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_member), getClass().getName());
						showMembershipCard();
					}
					// 読み込み中フラグを落とす
					activity.setLoadingDialog(false);
				}
			});
		} catch (Exception ex) {}
	}

	/**
	 * お気に入りの変更に合わせて選択IDと解除IDのリストを更新する
	 */
	@Override
	public void onFavoriteChanged(Bundle bundle) {
		// FAVORITE_REGIST tells register from unregister, and FAVORITE_ID carries the shop ID. The
		// ID is an int, so list calls box it to Integer, and contains and indexOf compare by
		// value.
		boolean flag = bundle.getBoolean("FAVORITE_REGIST");
		int index = bundle.getInt("FAVORITE_ID");
		if (flag) {
			// A re-registered ID is no longer a pending removal. indexOf gives its position and
			// remove(int) deletes by that position; passing the int ID itself would be read as a
			// position, not a value.
			if (removedIds.contains(index)) {
				int iIndex = removedIds.indexOf(index);
				removedIds.remove(iIndex);
			}

			// IDs already in the ad cache's favorites are not added to selectedIds again. Example:
			// with the cache holding [5], registering 5 only clears it from removedIds.
			if (RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0) {
				if (RootActivityImpl.adCache.getFavoriteIds().contains(index)) {
					return;
				}
			}
			// Together these two branches add the ID only when it is not yet present. Example:
			// with selectedIds [4], registering 7 gives [4, 7], and registering 4 again leaves [4,
			// 7].
			if (selectedIds.size() != 0 && !selectedIds.contains(index)) {
				selectedIds.add(index);
			} else if (selectedIds.size() == 0) {
				selectedIds.add(index);
			}
		} else {
			// Removal is tracked in removedIds only when the ad cache has entries. Unregistering
			// always drops the ID from selectedIds.
			if (RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0) {
				if (RootActivityImpl.adCache.getFavoriteIds().contains(index)) {
					if (removedIds.size() != 0 && !removedIds.contains(index)) {
						removedIds.add(index);
					} else if (removedIds.size() == 0) {
						removedIds.add(index);
					}
				}
			}
			// Unregistering removes the ID by its position, again through indexOf, for the same
			// boxing reason as above. Example: selectedIds [4, 7] and unregistering 7 leave [4].
			if (selectedIds.contains(index)) {
				int iIndex = selectedIds.indexOf(index);
				selectedIds.remove(iIndex);
			}
		}
	}

	/*
	 * 文字入力関係の実装
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	/**
	 * These callbacks belong to the fragment itself, which buildTransferForm attaches to the
	 * invite field. They do nothing; the field's layout changes come from its own anonymous
	 * watcher.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {}

	/**
	 * 会員ランクに応じた会員証を表示する
	 */
	public void showMembershipCard() {

		// rate is density times zoom; here it only sizes the member ID's left margin.
		float rate = activity.getDensity() * activity.getZoomScale();

		// member_frame inside scrollView1 holds the card. Its background starts red and is
		// replaced by the rank color when a known rank matches.
		FrameLayout layout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.member_frame);

		layout.setBackgroundColor(Color.parseColor("#c6150a"));
		// The rank names bronze, silver, gold and platinum each pick an image and a background
		// color. Card members get the member_card_ images and others the member_ images. An
		// unknown rank keeps the red background and falls back to member_card.png for card members
		// or member.png for others.
		String rank = RootActivityImpl.memberInfo.getStampRank();

		String filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member.png";
		if (!activity.isCardMember) {
			if (rank.equals("bronze")) {
				filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_bronze.png";
				layout.setBackgroundColor(Color.parseColor("#8b5b3e"));
			} else if (rank.equals("silver")) {
				filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_silver.png";
				layout.setBackgroundColor(Color.parseColor("#979899"));
			} else if (rank.equals("gold")) {
				filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_gold.png";
				layout.setBackgroundColor(Color.parseColor("#836233"));
			} else if (rank.equals("platinum")) {
				filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_platinum.png";
				layout.setBackgroundColor(Color.parseColor("#292828"));
			}
		} else {
			if (rank.equals("bronze")) {
				filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_card_bronze.png";
				layout.setBackgroundColor(Color.parseColor("#8b5b3e"));
			} else if (rank.equals("silver")) {
				filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_card_silver.png";
				layout.setBackgroundColor(Color.parseColor("#979899"));
			} else if (rank.equals("gold")) {
				filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_card_gold.png";
				layout.setBackgroundColor(Color.parseColor("#836233"));
			} else if (rank.equals("platinum")) {
				filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_card_platinum.png";
				layout.setBackgroundColor(Color.parseColor("#292828"));
			} else {
				filepath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "member/member_card.png";
			}
		}

		// The image is loaded from the app's image directory and scaled by the zoom factor when
		// zoom is not 1. The ID margins below are fractions of this scaled height.
		Bitmap bitmap = BitmapLoader.loadBitmap(new File(filepath).getAbsolutePath());
		if (activity.getZoomScale() != 1.0F) {
			bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
		}
		ImageView backView = new ImageView(getActivity());
		backView.setImageBitmap(bitmap);
		layout.addView(backView);
		TextView memberId = new TextView(getActivity());
		memberId.setInputType(InputType.TYPE_CLASS_TEXT);
		memberId.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
		// Size is 70 × zoom / scaleFactor2, cut to an int before use.
		memberId.setTextSize((int) (activity.getZoomScale() * 70.0F / activity.scaleFactor2));
		memberId.setTextColor(Color.BLACK);
		memberId.setGravity(Gravity.CENTER);
		// The member ID string is parsed as an Integer and zero-padded to seven digits, so "42" is
		// shown as 0000042. A non-numeric ID makes Integer.valueOf throw here.
		memberId.setText(String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMemberId())));

		FrameLayout.LayoutParams memberIdParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		memberIdParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// The ID sits above the bottom edge by a fraction of the image height: 0.235 by default,
		// 0.245 when the activity scale is 1440 to 1600, and 0.24 when it is exactly 1080.
		// Example: a 900 px tall image at scale 1080 gives a 216 px bottom margin.
		memberIdParams.bottomMargin = (int) (bitmap.getHeight() * 0.235);
		if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
			memberIdParams.bottomMargin = (int) (bitmap.getHeight() * 0.245);
		} else if (activity.getScale() == 1080.0F) {
			memberIdParams.bottomMargin = (int) (bitmap.getHeight() * 0.24);
		}

		// The left margin is 70 × rate; with density 3 and zoom 1 that is 210 px.
		memberIdParams.leftMargin = (int) (rate * 70.0F);
		memberId.setLayoutParams(memberIdParams);
		layout.addView(memberId);
	}

	//
	// 引き継ぎコード・招待コード入力ページ
	//
	public void buildTransferForm() {

		// Any exception while building lands in the empty catch at the end, leaving whatever views
		// were already added.
		try {
			// activity and resources are fetched again, so this form does not depend on onCreate's
			// setup block having filled them.
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			FrameLayout layout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.member_frame);

			// Type 2 swaps the background for install_attribute_1.png; other types use
			// install.png.
			Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install.png").getAbsolutePath());
			if (memberType == 2) {
				bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_1.png").getAbsolutePath());
			}

			// scale stretches the background to the activity's width. Example: getScale() 1080 and
			// a 720 px wide image give 1.5, so a 720×1280 image becomes 1080×1920. rate combines
			// that with the common scaling ratio and turns the design offsets below into pixels.
			float scale = activity.getScale() / bitmap.getWidth();
			if (scale != 1.0F) {
				bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
			}
			final float rate = CommonMethod.getScalingRatio(getActivity()) * scale;

			ImageView backView = new ImageView(getActivity());
			backView.setImageBitmap(bitmap);
			layout.addView(backView);

			// height is the scaled background height; both code fields are placed at fractions of
			// it.
			final int height = bitmap.getHeight();

			String hint_text = resources.getString(R.string.member_transfer_placeholder);

			// Transfer codes are cut to 6 characters.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(6);

			transferEdit = (EditText) layout.findViewById(R.id.member_move_text);
			transferEdit.setFilters(FilterArray);
			transferEdit.setVisibility(View.VISIBLE);
			// On versions older than Jelly Bean the background is cleared through
			// setBackgroundDrawable, and through setBackground otherwise.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				transferEdit.setBackgroundDrawable(null);
			} else {
				transferEdit.setBackground(null);
			}
			transferEdit.bringToFront();
			transferEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			transferEdit.setTextSize((int) (activity.getZoomScale() * 13.0F) / activity.scaleFactor2);
			transferEdit.setGravity(Gravity.CENTER);
			transferEdit.setHint(hint_text);
			transferEdit.setEllipsize(TextUtils.TruncateAt.END);
			transferEdit.setSingleLine();
			transferEdit.setHintTextColor(Color.rgb(187, 187, 187));
			transferEdit.setEnabled(true);
			transferEdit.setMaxLines(1);
			transferEdit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));

			// Switches the field between an empty layout and a typed layout. Empty: centered text
			// at 13 units in a fixed box 0.0857 × height tall, with its top at half the height.
			// Typed: top-centered text at 35 units, wrap-content height, top at 0.485 × height.
			// Example: with height 1600 the empty box is 137 px tall at 800 px, and typed text
			// starts at 776 px.
			transferEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					Editable member = transferEdit.getText();
					String text = member.toString();
					if (text == null || text.equals("")) {
						transferEdit.setGravity(Gravity.CENTER);
						transferEdit.setTextSize((int) (activity.getZoomScale() * 13.0F) / activity.scaleFactor2);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), (int) (height * 0.0857));
						params.gravity = Gravity.CENTER_HORIZONTAL;
						params.topMargin = (int) (height * 0.5);
						transferEdit.setLayoutParams(params);
					} else {
						transferEdit.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						transferEdit.setTextSize((int) (activity.getZoomScale() * 35.0F) / activity.scaleFactor2);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), FrameLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_HORIZONTAL;
						params.topMargin = (int) (height * 0.485);
						transferEdit.setLayoutParams(params);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			// The initial layout equals the watcher's empty state, so the field looks the same
			// before any typing.
			int editWidth = (int) (538.0F * rate);
			FrameLayout.LayoutParams transferParams = new FrameLayout.LayoutParams(editWidth, (int) (bitmap.getHeight() * 0.0857));
			transferParams.gravity = Gravity.CENTER_HORIZONTAL;
			transferParams.topMargin = (int) (bitmap.getHeight() * 0.5);
			transferEdit.setLayoutParams(transferParams);

			// Invite codes are cut to 7 characters.
			InputFilter[] kaiwaFilterArray = new InputFilter[1];
			kaiwaFilterArray[0] = new InputFilter.LengthFilter(7);

			// 招待コード
			inviteEdit = new EditText(getActivity());

			inviteEdit.setFilters(kaiwaFilterArray);

			inviteEdit.setBackground(null);

			inviteEdit.setTextSize((int) (activity.getZoomScale() * 13.0F / activity.scaleFactor2));
			inviteEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			inviteEdit.setGravity(Gravity.CENTER);
			inviteEdit.setHint(hint_text);
			inviteEdit.setEllipsize(TextUtils.TruncateAt.END);
			inviteEdit.setSingleLine();
			inviteEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
			inviteEdit.setHintTextColor(Color.rgb(187, 187, 187));
			// The fragment's own watcher is attached as well as the anonymous one below; only the
			// anonymous one changes the layout.
			inviteEdit.addTextChangedListener(this);
			inviteEdit.setMaxLines(1);
			inviteEdit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
			// Works like the transfer watcher, but the top stays at 0.72 × height in both states.
			// Only size and height change: 13 units in a 0.0857 × height box when empty, and 35
			// units with wrap-content height when typed.
			inviteEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					Editable member = inviteEdit.getText();
					String text = member.toString();
					if (text == null || text.equals("")) {
						inviteEdit.setGravity(Gravity.CENTER);
						inviteEdit.setTextSize((int) (activity.getZoomScale() * 13.0F) / activity.scaleFactor2);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), (int) (height * 0.0857));
						params.gravity = Gravity.CENTER_HORIZONTAL;
						params.topMargin = (int) (height * 0.72);
						inviteEdit.setLayoutParams(params);
					} else {
						inviteEdit.setTextSize((int) (activity.getZoomScale() * 35.0F) / activity.scaleFactor2);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), FrameLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER_HORIZONTAL;
						params.topMargin = (int) (height * 0.72);
						inviteEdit.setLayoutParams(params);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			// Before any typing, the invite field is 86 × rate tall at 0.73 × height; the first
			// text change moves it to 0.72 × height.
			FrameLayout.LayoutParams inviteParams = new FrameLayout.LayoutParams(editWidth, (int) (86.0F * rate));
			inviteParams.gravity = Gravity.CENTER_HORIZONTAL;
			inviteParams.topMargin = (int) (height * 0.73);
			inviteEdit.setLayoutParams(inviteParams);
			layout.addView(inviteEdit);

			nextButton = new ImageButton(getActivity());
			nextButton.setScaleType(ScaleType.CENTER_CROP);

			// Type 2 shows btn_next and other types install_start; the button image gets the same
			// scale as the background.
			Bitmap buttonBitmap;
			if (memberType == 2) {
				buttonBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/btn_next.png").getAbsolutePath());
			} else {
				buttonBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_start.png").getAbsolutePath());
			}

			if (scale != 1.0F) {
				buttonBitmap = CommonMethod.scaleBitmap(buttonBitmap, buttonBitmap.getWidth() * scale, buttonBitmap.getHeight() * scale);
			}

			nextButton.setImageBitmap(buttonBitmap);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				nextButton.setBackgroundDrawable(null);
			} else {
				nextButton.setBackground(null);
			}

			// Anchored at the bottom left of the frame, 38 × rate above the bottom.
			FrameLayout.LayoutParams closebuttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			closebuttonParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			closebuttonParams.leftMargin = 0;
			closebuttonParams.bottomMargin = (int) (rate * 38.0F);
			nextButton.setLayoutParams(closebuttonParams);
			layout.addView(nextButton);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					// Taps are disabled first, so a second tap on this button does nothing.
					nextButton.setClickable(false);
					Editable edit = transferEdit.getText();
					String transferCode = edit.toString();
					// Empty codes are replaced before sending: TRANSFER becomes a single space and
					// INVITE becomes "-", so neither entry is ever an empty string.
					if (transferCode == null || transferCode.equals("")) {
						transferCode = " ";
					}
					bundle.putString("TRANSFER", transferCode);

					edit = inviteEdit.getText();
					String inviteCode = edit.toString();
					if (inviteCode == null || inviteCode.equals("")) {
						inviteCode = "-";
					}
					bundle.putString("INVITE", inviteCode);

					// Type 2 sends ATTR_SET true and skips the registSubmitted guard. Other types
					// send false and navigate at most once per fragment instance.
					if (memberType == 2) {
						bundle.putBoolean("ATTR_SET", true);
					} else {
						if (registSubmitted) return;
						registSubmitted = true;
						bundle.putBoolean("ATTR_SET", false);
					}
					// callback comes from the common fragment base; "member_regist" receives the
					// codes in this bundle.
					callback.navigateTo(tag, "member_regist", bundle);
				}
			});
		} catch (Exception e) {}
	}

	//
	// カード番号入力つき属性入力ページ
	//
	public void buildCardNumberForm() {

		// Built for type 3 when the activity reports a card member. Like the other builders, it
		// adds views straight into member_frame and ignores any exception, keeping the views added
		// before it.
		try {
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			FrameLayout layout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.member_frame);

			// The attribute forms use a fixed light background instead of the card screen's rank
			// colors.
			layout.setBackgroundColor(Color.rgb(241, 240, 235));

			//会員登録の題名の画像を取得
			Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_title.png").getAbsolutePath());

			// scale is taken from the title's unscaled width and stays fixed for every image
			// below. The title itself is resized by the zoom factor, not by scale.
			float scale = activity.getScale() / bitmap.getWidth();
			if (activity.getZoomScale() != 1.0F) {
				bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * activity.getZoomScale(), bitmap.getHeight() * activity.getZoomScale());
			}
			final float rate = CommonMethod.getScalingRatio(getActivity()) * scale;

			//表題の表示
			ImageView setting0 = new ImageView(getActivity());
			setting0.setImageBitmap(bitmap);
			FrameLayout.LayoutParams paramsSetting = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			paramsSetting.gravity = Gravity.TOP;
			setting0.setLayoutParams(paramsSetting);
			layout.addView(setting0);
			int topMargin;
			Bitmap bitmapList;

			// Combined apps get four card fields, and other apps get the single cardNumberEdit in
			// the else branch. Both branches set cardHeight, which shifts every attribute row
			// below the card.
			if (activity.isCombinedApp) {
				// cardOffset is 0.135 of the scale and spaces the four fields. Example at scale
				// 1080: the offset is 145, so the fields start at 398, 543 and 688, and the
				// fourth, on its 0.365 base, at 829.
				cardWidth = (int) (activity.getScale() * 0.397);
				cardOffset = (int) (activity.getScale() * 0.135);
				topMargin = (int) (bitmap.getHeight() + activity.getZoomScale() * 30.0F);
				bitmapList = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_user_card-4.png").getAbsolutePath());
				if (scale != 1.0F) {
					bitmapList = CommonMethod.scaleBitmap(bitmapList, bitmapList.getWidth() * scale, bitmapList.getHeight() * scale);
				}
				final int height = bitmapList.getHeight();
				cardHeight = bitmapList.getHeight();

				ImageView setting = new ImageView(getActivity());
				setting.setImageBitmap(bitmapList);
				FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params1.topMargin = topMargin;
				// Wider screens push the card image down further: +50 px for widths 1440 to 1600,
				// +30 px for exactly 1080, and nothing otherwise.
				if (screenWidth >= 1440 && screenWidth <= 1600) {
					params1.topMargin = topMargin + 50;
				} else if (screenWidth == 1080) {
					params1.topMargin = topMargin + 30;
				}
				setting.setLayoutParams(params1);
				layout.addView(setting);

				String hint_text = resources.getString(R.string.member_cardnumber_hint);

				// Each card part field is numeric, single-line, limited to 15 characters, and
				// right-aligned inside a full-width row with right padding of 0.046 of the scale.
				cardPart1Edit = new EditText(getActivity());

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					cardPart1Edit.setBackgroundDrawable(null);
				} else {
					cardPart1Edit.setBackground(null);
				}
				cardPart1Edit.bringToFront();
				cardPart1Edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardPart1Edit.setTextSize((int) (activity.getZoomScale() * 16.0F));
				cardPart1Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardPart1Edit.setHint(hint_text);
				cardPart1Edit.setEllipsize(TextUtils.TruncateAt.END);
				cardPart1Edit.setSingleLine();
				cardPart1Edit.setHintTextColor(Color.rgb(150, 150, 150));
				cardPart1Edit.setEnabled(true);
				cardPart1Edit.setMaxLines(1);

				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(15);

				cardPart1Edit.setFilters(FilterArray);
				cardPart1Edit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				//会員の番号が入力されている場合はスタイル変更
				if (RootActivityImpl.memberInfo.getCardNumber1() != null && RootActivityImpl.memberInfo.getCardNumber1().length() > 0) {
					cardPart1Edit.setText(RootActivityImpl.memberInfo.getCardNumber1());
					cardPart1Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
				}
				// Prefill order: memberInfo's part first, then the value saved in AppSettings,
				// which wins when it is non-empty. Filled fields use 32 × zoom text and empty ones
				// 16 × zoom.
				String saved = AppSettings.getInstance(activity.getApplicationContext()).getCardPart1(activity.appId);
				if (!saved.equals("")) {
					cardPart1Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
					cardPart1Edit.setText(saved);
				}

				// Saves the field's text under its AppSettings key on every change, so a rebuilt
				// form shows what was typed last. An emptied field saves "", and on the next build
				// memberInfo's part shows instead.
				cardPart1Edit.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						Editable member = cardPart1Edit.getText();
						String text = member.toString();
						AppSettings.getInstance(activity.getApplicationContext()).saveCardPart1(activity.appId, text);
						// Text size follows the content: 16 × zoom when empty and 32 × zoom when
						// typed.
						if (text == null || text.equals("")) {
							cardPart1Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardPart1Edit.setTextSize((int) (activity.getZoomScale() * 16.0F));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), (int) (height * 0.0857));
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						} else {
							cardPart1Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardPart1Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), FrameLayout.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});

				// Each row is as wide as the scale and 0.1375 of it tall; at scale 1080 that is
				// 1080×148, with the first row's top at 398.
				FrameLayout.LayoutParams transferParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				transferParams.gravity = Gravity.RIGHT;
				transferParams.topMargin = (int) (activity.getScale() * 0.369);

				cardPart1Edit.setLayoutParams(transferParams);
				cardPart1Edit.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(cardPart1Edit);

				String hint_text2 = resources.getString(R.string.member_cardnumber_hint);

				cardPart2Edit = new EditText(getActivity());

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					cardPart2Edit.setBackgroundDrawable(null);
				} else {
					cardPart2Edit.setBackground(null);
				}
				cardPart2Edit.bringToFront();
				cardPart2Edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardPart2Edit.setTextSize((int) (activity.getZoomScale() * 16.0F));
				cardPart2Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardPart2Edit.setHint(hint_text2);
				cardPart2Edit.setEllipsize(TextUtils.TruncateAt.END);
				cardPart2Edit.setSingleLine();
				cardPart2Edit.setHintTextColor(Color.rgb(150, 150, 150));
				cardPart2Edit.setEnabled(true);
				cardPart2Edit.setMaxLines(1);

				InputFilter[] FilterArray2 = new InputFilter[1];
				FilterArray2[0] = new InputFilter.LengthFilter(15);

				cardPart2Edit.setFilters(FilterArray2);
				cardPart2Edit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				// Same prefill rules as part 1, using memberInfo's second part and the second
				// saved key.
				if (RootActivityImpl.memberInfo.getCardNumber2() != null && RootActivityImpl.memberInfo.getCardNumber2().length() > 0) {
					cardPart2Edit.setText(RootActivityImpl.memberInfo.getCardNumber2());
					cardPart2Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
				}
				String saved2 = AppSettings.getInstance(activity.getApplicationContext()).getCardPart2(activity.appId);
				if (!saved2.equals("")) {
					cardPart2Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
					cardPart2Edit.setText(saved2);
				}

				// Writes part 2 to its own key on each change. An emptied field here drops to 14 ×
				// zoom rather than part 1's 16.
				cardPart2Edit.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						Editable member = cardPart2Edit.getText();
						String text = member.toString();
						AppSettings.getInstance(activity.getApplicationContext()).saveCardPart2(activity.appId, text);
						if (text == null || text.equals("")) {
							cardPart2Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardPart2Edit.setTextSize((int) (activity.getZoomScale() * 14.0F));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), (int) (height * 0.0857));
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						} else {
							cardPart2Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardPart2Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), FrameLayout.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});

				FrameLayout.LayoutParams transferParams2 = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				transferParams2.gravity = Gravity.RIGHT;
				// One cardOffset below part 1.
				transferParams2.topMargin = (int) (activity.getScale() * 0.369) + cardOffset;

				cardPart2Edit.setLayoutParams(transferParams2);
				cardPart2Edit.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(cardPart2Edit);

				String hint_text3 = resources.getString(R.string.member_cardnumber_hint);

				cardPart3Edit = new EditText(getActivity());

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					cardPart3Edit.setBackgroundDrawable(null);
				} else {
					cardPart3Edit.setBackground(null);
				}
				cardPart3Edit.bringToFront();
				cardPart3Edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardPart3Edit.setTextSize((int) (activity.getZoomScale() * 16.0F));
				cardPart3Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardPart3Edit.setHint(hint_text3);
				cardPart3Edit.setEllipsize(TextUtils.TruncateAt.END);
				cardPart3Edit.setSingleLine();
				cardPart3Edit.setHintTextColor(Color.rgb(150, 150, 150));
				cardPart3Edit.setEnabled(true);
				cardPart3Edit.setMaxLines(1);

				InputFilter[] FilterArray3 = new InputFilter[1];
				FilterArray3[0] = new InputFilter.LengthFilter(15);

				cardPart3Edit.setFilters(FilterArray3);
				cardPart3Edit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				if (RootActivityImpl.memberInfo.getCardNumber3() != null && RootActivityImpl.memberInfo.getCardNumber3().length() > 0) {
					cardPart3Edit.setText(RootActivityImpl.memberInfo.getCardNumber3());
					cardPart3Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
				}
				String saved3 = AppSettings.getInstance(activity.getApplicationContext()).getCardPart3(activity.appId);
				if (!saved3.equals("")) {
					cardPart3Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
					cardPart3Edit.setText(saved3);
				}

				// Writes part 3 to its own key on each change, with the same size switching as
				// part 2.
				cardPart3Edit.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						Editable member = cardPart3Edit.getText();
						String text = member.toString();
						AppSettings.getInstance(activity.getApplicationContext()).saveCardPart3(activity.appId, text);
						if (text == null || text.equals("")) {
							cardPart3Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardPart3Edit.setTextSize((int) (activity.getZoomScale() * 14.0F));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), (int) (height * 0.0857));
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						} else {
							cardPart3Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardPart3Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), FrameLayout.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});

				FrameLayout.LayoutParams transferParams3 = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				transferParams3.gravity = Gravity.RIGHT;
				// Two offsets below part 1.
				transferParams3.topMargin = (int) (activity.getScale() * 0.369) + cardOffset * 2;

				cardPart3Edit.setLayoutParams(transferParams3);
				cardPart3Edit.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(cardPart3Edit);

				String hint_text4 = resources.getString(R.string.member_cardnumber_hint);

				cardPart4Edit = new EditText(getActivity());

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					cardPart4Edit.setBackgroundDrawable(null);
				} else {
					cardPart4Edit.setBackground(null);
				}
				cardPart4Edit.bringToFront();
				cardPart4Edit.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardPart4Edit.setTextSize((int) (activity.getZoomScale() * 16.0F));
				cardPart4Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardPart4Edit.setHint(hint_text4);
				cardPart4Edit.setEllipsize(TextUtils.TruncateAt.END);
				cardPart4Edit.setSingleLine();
				cardPart4Edit.setHintTextColor(Color.rgb(150, 150, 150));
				cardPart4Edit.setEnabled(true);
				cardPart4Edit.setMaxLines(1);

				InputFilter[] FilterArray4 = new InputFilter[1];
				FilterArray4[0] = new InputFilter.LengthFilter(15);

				cardPart4Edit.setFilters(FilterArray4);
				cardPart4Edit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				if (RootActivityImpl.memberInfo.getCardNumber4() != null && RootActivityImpl.memberInfo.getCardNumber4().length() > 0) {
					cardPart4Edit.setText(RootActivityImpl.memberInfo.getCardNumber4());
					cardPart4Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
				}
				String saved4 = AppSettings.getInstance(activity.getApplicationContext()).getCardPart4(activity.appId);
				if (!saved4.equals("")) {
					cardPart4Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
					cardPart4Edit.setText(saved4);
				}

				// Writes part 4 to its own key on each change.
				cardPart4Edit.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						Editable member = cardPart4Edit.getText();
						String text = member.toString();
						AppSettings.getInstance(activity.getApplicationContext()).saveCardPart4(activity.appId, text);
						if (text == null || text.equals("")) {
							cardPart4Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardPart4Edit.setTextSize((int) (activity.getZoomScale() * 14.0F));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), (int) (height * 0.0857));
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						} else {
							cardPart4Edit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardPart4Edit.setTextSize((int) (activity.getZoomScale() * 32.0F));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), FrameLayout.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});

				FrameLayout.LayoutParams transferParams4 = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				transferParams4.gravity = Gravity.RIGHT;
				// The fourth row uses a 0.365 base instead of 0.369, plus three offsets.
				transferParams4.topMargin = (int) (activity.getScale() * 0.365) + cardOffset * 3;

				cardPart4Edit.setLayoutParams(transferParams4);
				cardPart4Edit.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(cardPart4Edit);
			} else {
				// Single-field branch: the card image install_user_card.png is scaled by scale,
				// and its height becomes cardHeight.
				topMargin = (int) (bitmap.getHeight() + activity.getZoomScale() * 30.0F);
				Bitmap cardBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_user_card.png").getAbsolutePath());
				bitmapList = scale != 1.0F
						? CommonMethod.scaleBitmap(cardBitmap, cardBitmap.getWidth() * scale, cardBitmap.getHeight() * scale)
						: cardBitmap;
				final int height = bitmapList.getHeight();
				cardHeight = bitmapList.getHeight();

				ImageView setting = new ImageView(getActivity());
				setting.setImageBitmap(bitmapList);
				FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params1.topMargin = topMargin;
				if (screenWidth >= 1440 && screenWidth <= 1600) {
					params1.topMargin = topMargin + 50;
				} else if (screenWidth == 1080) {
					params1.topMargin = topMargin + 30;
				}
				setting.setLayoutParams(params1);
				layout.addView(setting);

				String hint_text = resources.getString(R.string.member_cardnumber_hint);

				cardNumberEdit = new EditText(getActivity());

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					cardNumberEdit.setBackgroundDrawable(null);
				} else {
					cardNumberEdit.setBackground(null);
				}
				cardNumberEdit.bringToFront();
				cardNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				cardNumberEdit.setTextSize((int) (activity.getZoomScale() * 16.0F / activity.scaleFactor2));
				cardNumberEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				cardNumberEdit.setHint(hint_text);
				cardNumberEdit.setEllipsize(TextUtils.TruncateAt.END);
				cardNumberEdit.setSingleLine();
				cardNumberEdit.setHintTextColor(Color.rgb(150, 150, 150));
				cardNumberEdit.setEnabled(true);
				cardNumberEdit.setMaxLines(1);

				InputFilter[] FilterArray = new InputFilter[1];
				// The single card number is limited to 10 digits.
				FilterArray[0] = new InputFilter.LengthFilter(10);

				cardNumberEdit.setFilters(FilterArray);
				cardNumberEdit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

				//会員の番号が入力されている場合はスタイル変更
				if (RootActivityImpl.memberInfo.getMembershipNumber() != null && RootActivityImpl.memberInfo.getMembershipNumber().length() > 0) {
					cardNumberEdit.setText(RootActivityImpl.memberInfo.getMembershipNumber());
					cardNumberEdit.setTextSize((int) (activity.getZoomScale() * 32.0F));
				}

				// This field shares the card part 1 key. After memberInfo's membership number is
				// applied, the saved part 1 value replaces it when non-empty, and the watcher
				// writes back to the same key.
				String saved = AppSettings.getInstance(activity.getApplicationContext()).getCardPart1(activity.appId);
				if (!saved.equals("")) {
					cardNumberEdit.setTextSize((int) (activity.getZoomScale() * 32.0F));
					cardNumberEdit.setText(saved);
				}

				// Text size here is also divided by scaleFactor2: 14 units when empty and 32 when
				// typed.
				cardNumberEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						Editable member = cardNumberEdit.getText();
						String text = member.toString();
						AppSettings.getInstance(activity.getApplicationContext()).saveCardPart1(activity.appId, text);
						if (text == null || text.equals("")) {
							cardNumberEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumberEdit.setTextSize((int) (activity.getZoomScale() * 14.0F / activity.scaleFactor2));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), (int) (height * 0.0857));
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						} else {
							cardNumberEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							cardNumberEdit.setTextSize((int) (activity.getZoomScale() * 32.0F / activity.scaleFactor2));
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (rate * 538.0F), FrameLayout.LayoutParams.WRAP_CONTENT);
							params.gravity = Gravity.TOP;
							params.leftMargin = (int) (rate * 52.0);
							params.topMargin = (int) (height * 0.5);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				});
				FrameLayout.LayoutParams transferParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				transferParams.gravity = Gravity.RIGHT;
				// The top is 0.37 of the scale, or 0.359 for scales 720 to 800; scale 768 gives
				// 275.
				transferParams.topMargin = (int) (activity.getScale() * 0.37);
				if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
					transferParams.topMargin = (int) (activity.getScale() * 0.359);
				}
				cardNumberEdit.setLayoutParams(transferParams);
				cardNumberEdit.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(cardNumberEdit);
			}

			// topMargin, which started as the title height plus 30 × zoom, moves below the card by
			// scale bucket: card height plus 30 × zoom at 540 or less, plus 40 × zoom at 720 to
			// 800, plus 120 × zoom at 1080 and plus 150 × zoom at 1440 to 1600. Other scales add
			// nothing. Example: title 200, card 500, zoom 1 and scale 1080 give 230 + 620 = 850.
			if (activity.getScale() <= 540.0F) {
				topMargin += (int) (bitmapList.getHeight() + activity.getZoomScale() * 30.0F);
			}

			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				topMargin += (int) (bitmapList.getHeight() + activity.getZoomScale() * 40.0F);
			} else if (activity.getScale() == 1080.0F) {
				topMargin += (int) (bitmapList.getHeight() + activity.getZoomScale() * 120.0F);
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				topMargin += (int) (bitmapList.getHeight() + activity.getZoomScale() * 150.0F);
			}

			// Card members get the second list background; the list image sits at the topMargin
			// just computed.
			Bitmap bitmapList_line = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_list.png").getAbsolutePath());
			if (activity.isCardMember) {
				bitmapList_line = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_list_2.png").getAbsolutePath());
			}

			if (scale != 1.0F) {
				bitmapList_line = CommonMethod.scaleBitmap(bitmapList_line, bitmapList_line.getWidth() * scale, bitmapList_line.getHeight() * scale);
			}
			ImageView setting2 = new ImageView(getActivity());
			setting2.setImageBitmap(bitmapList_line);
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params2.topMargin = topMargin;
			setting2.setLayoutParams(params2);
			layout.addView(setting2);

			String dialog_title = resources.getString(R.string.dialog_attribute_title);

			// Gender choices come from the array_gender_attr resource; the position picked in the
			// dialog indexes this list.
			String dialog_lines[] = resources.getStringArray(R.array.array_gender_attr);
			final ArrayList<String> genderList = new ArrayList<String>();
			for (String line : dialog_lines) {
				genderList.add(line);
			}

			genderDialog = CommonMethod.createDropdownSpinner(getActivity(), genderList);
			genderDialog.set_title(dialog_title);
			genderDialog.set_cancelable(true);

			// Acts only after a tap (see the pending flags). It shows the chosen entry and saves
			// it with saveGender, so the next build prefills it.
			AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!genderPending) {
						return;
					} else {
						genderPending = false;
					}
					String selection = genderList.get(position);
					genderText.setText(selection);
					AppSettings.getInstance(activity.getApplicationContext()).saveGender(activity.appId, selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			genderDialog.setOnItemSelectedListener(genderListener);
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(genderListener);

			String genderRequestString = resources.getString(R.string.member_attribute_hint);

			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(genderRequestString);
			genderText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_g = RootActivityImpl.memberInfo.getGender();
			// Prefill order: memberInfo's gender when non-empty, then the saved gender unless it
			// is the "1" sentinel. Example: memberInfo has A and the saved value is B, so B shows;
			// with a saved "1", A shows; with neither, the hint stays.
			if (!memberRank_g.isEmpty() && !memberRank_g.equals("")) {
				genderText.setText(memberRank_g);
			}

			String chacheGender = AppSettings.getInstance(activity.getApplicationContext()).getGenderValue(activity.appId);
			if (!chacheGender.equals("1")) {
				genderText.setText(chacheGender);
			}

			genderText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genderPending = true;
					genderDialog.performClick();
				}
			});

			// The row top is a fraction of the scale plus cardHeight: 0.357 by default, 0.347 for
			// 720 to 800, and 0.376 for 1080 and for 1440 to 1600. Example at scale 1080 with a
			// 500 px card: 406 + 500 = 906.
			FrameLayout.LayoutParams genderParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			genderParams.gravity = Gravity.RIGHT;
			genderParams.topMargin = (int) (activity.getScale() * 0.357) + cardHeight;
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				genderParams.topMargin = (int) (activity.getScale() * 0.347) + cardHeight;
			} else if (activity.getScale() == 1080.0F) {
				genderParams.topMargin = (int) (activity.getScale() * 0.376) + cardHeight;
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				genderParams.topMargin = (int) (activity.getScale() * 0.376) + cardHeight;
			}
			// The spinner is added but kept invisible; it only serves performClick() as the source
			// of its dialog.
			genderDialog.setVisibility(View.INVISIBLE);
			layout.addView(genderDialog);

			genderText.setLayoutParams(genderParams);
			genderText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(genderText);


			// The work field replaces the age field only when isBusyFlag is set and the language
			// is "ja". It is stored under the age key, in the age field's place.
			if (activity.isBusyFlag && language.equals("ja")) {
				// Work choices come from array_work. Prefill is memberInfo's jobs, then the saved
				// age-key value unless it is "1".
				String workLines[] = resources.getStringArray(R.array.array_work);
				final ArrayList<String> workList = new ArrayList<String>();
				for (String line : workLines) {
					workList.add(line);
				}

				workDialog = CommonMethod.createDropdownSpinner(getActivity(), workList);
				workDialog.set_title(dialog_title);
				workDialog.set_cancelable(true);

				AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!workPending) {
							return;
						} else {
							workPending = false;
						}
						String selection = workList.get(position);
						workText.setText(selection);
						AppSettings.getInstance(activity.getApplicationContext()).saveAgeGroup(activity.appId, selection);
						Bundle savedData = new Bundle();
						savedData.putString("WORK", selection);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				};
				workDialog.setOnItemSelectedListener(workListener);
				workDialog.setOnItemSelectedEvenIfUnchangedListener(workListener);

				String ageRequestString = resources.getString(R.string.member_attribute_hint);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.rgb(61, 49, 28));
				workText.setHint(ageRequestString);
				workText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
				workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);

				//会員が既存の値を保有していた場合はテキストの値を変更する
				String memberRank_a = RootActivityImpl.memberInfo.getJobs();
				if (memberRank_a != null && !memberRank_a.equals("")) {
					workText.setText(memberRank_a);
				}
				String chacheWork = AppSettings.getInstance(activity.getApplicationContext()).getAgeValue(activity.appId);
				if (!chacheWork.equals("1")) {
					workText.setText(chacheWork);
				}
				workText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						workPending = true;
						workDialog.performClick();
					}
				});

				// The work row takes the age row's position: 0.4915 of the scale plus cardHeight
				// by default, 0.4815 for 720 to 800, 0.5165 for 1080 and 0.5065 for 1440 to 1600.
				FrameLayout.LayoutParams ageParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				ageParams.gravity = Gravity.RIGHT;
				ageParams.topMargin = (int) (activity.getScale() * 0.4915) + cardHeight;
				if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.4815) + cardHeight;
				} else if (activity.getScale() == 1080.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.5165) + cardHeight;
				} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.5065) + cardHeight;
				}
				workDialog.setVisibility(View.INVISIBLE);
				layout.addView(workDialog);

				workText.setLayoutParams(ageParams);
				workText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(workText);

			} else {
				// Age branch: choices from array_age_attr, saved with saveAgeGroup, and prefilled
				// from memberInfo's age and then from the saved age unless it is "1".
				String ageLines[] = resources.getStringArray(R.array.array_age_attr);
				final ArrayList<String> ageList = new ArrayList<String>();
				for (String line : ageLines) {
					ageList.add(line);
				}

				ageDialog = CommonMethod.createDropdownSpinner(getActivity(), ageList);
				ageDialog.set_title(dialog_title);
				ageDialog.set_cancelable(true);

				AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!agePending) {
							return;
						} else {
							agePending = false;
						}
						String selection = ageList.get(position);
						ageText.setText(selection);
						AppSettings.getInstance(activity.getApplicationContext()).saveAgeGroup(activity.appId, selection);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				};
				ageDialog.setOnItemSelectedListener(ageListener);
				ageDialog.setOnItemSelectedEvenIfUnchangedListener(ageListener);

				String ageRequestString = resources.getString(R.string.member_attribute_hint);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.rgb(61, 49, 28));
				ageText.setHint(ageRequestString);
				ageText.setTextSize((int) (activity.getZoomScale() * 16.0F / activity.scaleFactor2));
				ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);

				//会員が既存の値を保有していた場合はテキストの値を変更する
				String memberRank_a = RootActivityImpl.memberInfo.getAge();
				if (!memberRank_a.isEmpty() && !memberRank_a.equals("")) {
					ageText.setText(memberRank_a);
				}
				String chacheAge = AppSettings.getInstance(activity.getApplicationContext()).getAgeValue(activity.appId);
				if (!chacheAge.equals("1")) {
					ageText.setText(chacheAge);
				}

				ageText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						agePending = true;
						ageDialog.performClick();
					}
				});

				// Same position table as the work row. Rows sit about 0.1345 of the scale apart,
				// gender at 0.357 and age at 0.4915.
				FrameLayout.LayoutParams ageParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				ageParams.gravity = Gravity.RIGHT;
				ageParams.topMargin = (int) (activity.getScale() * 0.4915) + cardHeight;
				if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.4815) + cardHeight;
				} else if (activity.getScale() == 1080.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.5165) + cardHeight;
				} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.5065) + cardHeight;
				}
				ageDialog.setVisibility(View.INVISIBLE);
				layout.addView(ageDialog);
				ageText.setLayoutParams(ageParams);
				ageText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(ageText);

			}

			// Label for the first custom property, named by appInfo. It sits on the left, 0.2303
			// of the scale wide and two lines tall, with its top matching the interest row's.
			TextView interestTitle = new TextView(getActivity());
			interestTitle.setTextColor(Color.rgb(187, 187, 187));
			interestTitle.setGravity(Gravity.CENTER_VERTICAL);
			interestTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
			interestTitle.setLines(2);
			interestTitle.setText(RootActivityImpl.appInfo.getUsersPropertyParam1Name());

			FrameLayout.LayoutParams interestTitle_params = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.2303), (int) (activity.getScale() * 0.1375));
			interestTitle_params.gravity = Gravity.LEFT;
			interestTitle_params.leftMargin = (int) (activity.getScale() * 0.046);
			interestTitle_params.topMargin = (int) (activity.getScale() * 0.625) + cardHeight;
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				interestTitle_params.topMargin = (int) (activity.getScale() * 0.61) + cardHeight;
			} else if (activity.getScale() == 1080.0F) {
				interestTitle_params.topMargin = (int) (activity.getScale() * 0.645) + cardHeight;
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				interestTitle_params.topMargin = (int) (activity.getScale() * 0.635) + cardHeight;
			}
			interestTitle.setLayoutParams(interestTitle_params);
			layout.addView(interestTitle);

			// A null value list from appInfo gives an empty spinner, so its dialog opens with no
			// choices.
			if (RootActivityImpl.appInfo.getUsersPropertyParam1Values() != null) {
				interestDialog = CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam1Values());
			} else {
				interestDialog = CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<String>());
			}

			interestDialog.set_title(dialog_title);
			interestDialog.set_cancelable(true);

			// After a tap, the chosen first-property value is looked up by position in appInfo's
			// list, shown and saved with saveInterest.
			AdapterView.OnItemSelectedListener interestListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!interestPending) {
						return;
					} else {
						interestPending = false;
					}
					String selection = (String) RootActivityImpl.appInfo.getUsersPropertyParam1Values().get(position);
					interestText.setText(selection);
					AppSettings.getInstance(activity.getApplicationContext()).saveInterest(activity.appId, selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			interestDialog.setOnItemSelectedListener(interestListener);
			interestDialog.setOnItemSelectedEvenIfUnchangedListener(interestListener);

			String interestRequestString = resources.getString(R.string.member_attribute_hint);

			interestText = new TextView(getActivity());
			interestText.setTextColor(Color.rgb(61, 49, 28));
			interestText.setHint(interestRequestString);
			interestText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			interestText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			interestText.setPadding(20, 0, 0, 0);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_i = RootActivityImpl.memberInfo.getPropertyParam1();
			// Prefill: memberInfo's first property, then the saved interest unless it is "1".
			if (!memberRank_i.isEmpty() && !memberRank_i.equals("")) {
				interestText.setText(memberRank_i);
			}

			String chacheInterest = AppSettings.getInstance(activity.getApplicationContext()).getInterestValue(activity.appId);
			if (!chacheInterest.equals("1")) {
				interestText.setText(chacheInterest);
			}

			interestText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					interestPending = true;
					interestDialog.performClick();
				}
			});

			// Interest row top: 0.625 of the scale plus cardHeight by default, 0.61 for 720 to
			// 800, 0.645 for 1080 and 0.635 for 1440 to 1600.
			FrameLayout.LayoutParams interestParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			interestParams.gravity = Gravity.RIGHT;
			interestParams.topMargin = (int) (activity.getScale() * 0.625) + cardHeight;
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				interestParams.topMargin = (int) (activity.getScale() * 0.61) + cardHeight;
			} else if (activity.getScale() == 1080.0F) {
				interestParams.topMargin = (int) (activity.getScale() * 0.645) + cardHeight;
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				interestParams.topMargin = (int) (activity.getScale() * 0.635) + cardHeight;
			}
			interestDialog.setVisibility(View.INVISIBLE);
			layout.addView(interestDialog);

			interestText.setLayoutParams(interestParams);
			interestText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(interestText);

			// Label for the second custom property, placed like the interest label one row lower.
			TextView hobbyTitle = new TextView(getActivity());
			hobbyTitle.setTextColor(Color.rgb(187, 187, 187));
			hobbyTitle.setGravity(Gravity.CENTER_VERTICAL);
			hobbyTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
			hobbyTitle.setLines(2);
			hobbyTitle.setText(RootActivityImpl.appInfo.getUsersPropertyParam2Name());
			hobbyTitle.setEllipsize(TextUtils.TruncateAt.END);

			FrameLayout.LayoutParams hobbyTitle_params = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.2303), (int) (activity.getScale() * 0.1375));
			hobbyTitle_params.gravity = Gravity.LEFT;
			hobbyTitle_params.leftMargin = (int) (activity.getScale() * 0.046);
			hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.7685) + cardHeight;
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.7485) + cardHeight;
			} else if (activity.getScale() == 1080.0F) {
				hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.7835) + cardHeight;
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.7735) + cardHeight;
			}
			hobbyTitle.setLayoutParams(hobbyTitle_params);
			layout.addView(hobbyTitle);

			if (RootActivityImpl.appInfo.getUsersPropertyParam2Values() != null) {
				hobbyDialog = CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam2Values());
			} else {
				hobbyDialog = CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<String>());
			}
			hobbyDialog.set_title(dialog_title);

			// After a tap, the chosen second-property value is shown and saved with saveHobby.
			AdapterView.OnItemSelectedListener hobbyListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!hobbyPending) {
						return;
					} else {
						hobbyPending = false;
					}
					String selection = (String) RootActivityImpl.appInfo.getUsersPropertyParam2Values().get(position);
					hobbyText.setText(selection);
					AppSettings.getInstance(activity.getApplicationContext()).saveHobby(activity.appId, selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			hobbyDialog.setOnItemSelectedListener(hobbyListener);
			hobbyDialog.setOnItemSelectedEvenIfUnchangedListener(hobbyListener);

			String hobbyRequestString = resources.getString(R.string.member_attribute_hint);

			hobbyText = new TextView(getActivity());
			hobbyText.setTextColor(Color.rgb(61, 49, 28));
			hobbyText.setHint(hobbyRequestString);
			hobbyText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			hobbyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			hobbyText.setPadding(20, 0, 0, 5);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_h = RootActivityImpl.memberInfo.getPropertyParam2();
			if (!memberRank_h.isEmpty() && !memberRank_h.equals("")) {
				hobbyText.setText(memberRank_h);
			}

			// Prefill: memberInfo's second property, then the saved hobby unless it is "1".
			String chacheHobby = AppSettings.getInstance(activity.getApplicationContext()).getHobbyValue(activity.appId);
			if (!chacheHobby.equals("1")) {
				hobbyText.setText(chacheHobby);
			}

			hobbyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hobbyPending = true;
					hobbyDialog.performClick();
				}
			});

			// Hobby row top: 0.7685 by default, 0.7485 for 720 to 800, 0.7835 for 1080 and 0.7735
			// for 1440 to 1600, each plus cardHeight.
			FrameLayout.LayoutParams hobbyParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			hobbyParams.gravity = Gravity.RIGHT;
			hobbyParams.rightMargin = (int) (activity.getScale() * 0.046);
			hobbyParams.topMargin = (int) (activity.getScale() * 0.7685) + cardHeight;
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				hobbyParams.topMargin = (int) (activity.getScale() * 0.7485) + cardHeight;
			} else if (activity.getScale() == 1080.0F) {
				hobbyParams.topMargin = (int) (activity.getScale() * 0.7835) + cardHeight;
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				hobbyParams.topMargin = (int) (activity.getScale() * 0.7735) + cardHeight;
			}
			hobbyDialog.setVisibility(View.INVISIBLE);
			layout.addView(hobbyDialog);

			hobbyText.setLayoutParams(hobbyParams);
			layout.addView(hobbyText);

			// Refreshes hasUserAttributes, then lays out the favorites section in one of four
			// ways: combined app with or without property data, and non-combined app with or
			// without it. Each way sets buttonTop, which places the start button.
			boolean userAttributes = RootActivityImpl.appInfo.isUsersPropertyOn();
			hasUserAttributes = userAttributes;
			int buttonTop;
			if (activity.isCombinedApp) {
				if (!userAttributes) {
					// Without property data, a FavoriteView is shown directly below the list
					// image, and buttonTop starts at that image's bottom.
					buttonTop = topMargin + (int) (bitmapList_line.getHeight() + activity.getZoomScale());
					if (RootActivityImpl.appInfo.isFavoriteShopFlag()) {
						FavoriteView favoriteView = new FavoriteView(getActivity());
						favoriteView.buildFavorites(activity, true);
						favoriteView.setOnFavoriteChangeFrameCallbackListener(this);
						FrameLayout.LayoutParams favoriteLayoutParams;
						// Height padding and top by width bucket: +90 and top +100 for 1440 to
						// 1600, +70 and top +60 for 1080, +40 with the top unchanged for
						// 720/768/800, and +20 with top -10 elsewhere.
						if (screenWidth >= 1440 && screenWidth <= 1600) {
							favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 90);
							favoriteLayoutParams.topMargin = buttonTop + 100;
						} else if (screenWidth == 1080) {
							favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 70);
							favoriteLayoutParams.topMargin = buttonTop + 60;
						} else if (screenWidth != 720 && screenWidth != 768 && screenWidth != 800) {
							favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 20);
							favoriteLayoutParams.topMargin = buttonTop - 10;
						} else {
							favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 40);
							favoriteLayoutParams.topMargin = buttonTop;
						}
						favoriteView.setLayoutParams(favoriteLayoutParams);
						layout.addView(favoriteView);
						// buttonTop moves past the favorites by contentHeight plus 40 × rate.
						buttonTop += favoriteView.contentHeight + (int) (40.0F * rate);
						// Favorites already in the ad cache are copied into selectedIds, so
						// hasSelectedIds counts them when the start button is pressed.
						if (RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0) {
							selectedIds.addAll(RootActivityImpl.adCache.getFavoriteIds());
						}
					}
				} else {
					// With property data, the favorites are listed instead: a title image, a
					// tappable multi_setting row that opens the shop category screen, and a table
					// of shops already chosen.
					int titleTop = topMargin + bitmapList_line.getHeight();

					//お気に入りのタイトルを表示
					ImageView setting8 = new ImageView(getActivity());
					Bitmap bitmap8 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_favtitle.png").getAbsolutePath());

					if (scale != 1.0F) {
						bitmap8 = CommonMethod.scaleBitmap(bitmap8, bitmap8.getWidth() * scale, bitmap8.getHeight() * scale);
					}

					setting8.setImageBitmap(bitmap8);
					int settingTop = titleTop + bitmap8.getHeight();

					FrameLayout.LayoutParams params8 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params8.gravity = Gravity.LEFT | Gravity.TOP;
					// Title top is 0.95 of the scale plus cardHeight, 1.035 for 1080 and 1.015 for
					// 1440 to 1600.
					params8.topMargin = (int) (activity.getScale() * 0.95) + cardHeight;
					if (activity.getScale() == 1080.0F) {
						params8.topMargin = (int) (activity.getScale() * 1.035) + cardHeight;
					} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
						params8.topMargin = (int) (activity.getScale() * 1.015) + cardHeight;
					}
					int bottomMargin = params8.bottomMargin = (int) (20.0F * rate);
					setting8.setLayoutParams(params8);
					layout.addView(setting8);

					ImageView setting4 = new ImageView(getActivity());

					Bitmap bitmap2 = BitmapFactory.decodeFile(new File(AppSettings.getInstance(activity).getImageDirectory() + "multi/multi_setting.png").getAbsolutePath());

					if (scale != 1.0F) {
						bitmap2 = CommonMethod.scaleBitmap(bitmap2, bitmap2.getWidth() * scale, bitmap2.getHeight() * scale);
					}

					int tableTop = settingTop + bitmap2.getHeight();
					listRowHeight = bitmap2.getHeight();
					setting4.setImageBitmap(bitmap2);
					FrameLayout.LayoutParams paramsMuiti = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					paramsMuiti.gravity = Gravity.LEFT | Gravity.TOP;
					// The row top divides 1.18 × scale by zoom before adding cardHeight; scales of
					// 540 or less use 1.13 × scale without the division.
					paramsMuiti.topMargin = (int) (activity.getScale() * 1.18 / activity.getZoomScale()) + cardHeight;
					paramsMuiti.bottomMargin = bottomMargin;
					if (activity.getScale() <= 540.0F) {
						paramsMuiti.topMargin = (int) (activity.getScale() * 1.13) + cardHeight;
					}
					setting4.setLayoutParams(paramsMuiti);
					layout.addView(setting4);

					// Tapping the row navigates through the activity, not callback, to
					// move_category with memberToShop set.
					setting4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putBoolean("memberToShop", true);
							activity.navigateTo(tag, "move_category", bundle);
						}
					});

					// 保存済みのお気に入りIDを読み込む
					String memberFavorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
					// Saved favorites are a comma-separated ID string; "3,12" adds 3 and 12 to
					// selectedIds. The empty check matters because "".split(",") yields one empty
					// string, which parseInt would reject. A non-numeric entry throws and ends the
					// build through the outer catch.
					List selectedList = new ArrayList<String>(Arrays.asList(memberFavorite.split(",")));
					if (!memberFavorite.equals("")) {
						for (int i = 0; i < selectedList.size(); i++) {
							selectedIds.add(Integer.parseInt((String) selectedList.get(i)));
						}
					}

					//表示するアイテムのリストを取得
					ArrayList items0 = RootActivityImpl.categoryData.getShopList();
					TableLayout tableLayout = new TableLayout(getActivity());
					int rowCount = 0;

					// Adds one ItemRow per shop whose ID is in selectedIds, in shop-list order;
					// rowCount counts them for the button offset.
					for (int i = 0; i < items0.size(); i++) {
						ArrayList ids = selectedIds;
						if (ids != null && ids.contains(((ShopItem2) items0.get(i)).getId())) {
							tableLayout.addView(new ItemRow(getActivity()).bindItem(i), newCellParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
							rowCount += 1;
						}
					}

					FrameLayout.LayoutParams params9 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params9.gravity = Gravity.TOP;
					// The table starts one listRowHeight below the multi_setting row's top.
					params9.topMargin = (int) (activity.getScale() * 1.18 / activity.getZoomScale()) + cardHeight + listRowHeight;
					if (activity.getScale() <= 540.0F) {
						params9.topMargin = (int) (activity.getScale() * 1.13) + cardHeight + listRowHeight;
					}
					tableLayout.setLayoutParams(params9);
					layout.addView(tableLayout);

					Bitmap itemBackground = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_table_history_cell.png").getAbsolutePath());
					// buttonTop = tableTop + rowCount × cell height, with the cell image scaled by
					// zoom when zoom is not 1. Example: tableTop 1400, a 120 px cell and 3 rows
					// give 1760.
					buttonTop = tableTop + (activity.getZoomScale() != 1.0F
							? CommonMethod.scaleBitmap(itemBackground, activity.getScale(), itemBackground.getHeight() * activity.getZoomScale())
							: itemBackground).getHeight() * rowCount;
				}
			} else if (!userAttributes) {
				// Non-combined app without property data: buttonTop starts at 1.25 × scale plus 35
				// × rate.
				int favoriteTop = (int) (activity.getScale() * 1.25);
				int favoriteContentSize = (int) (35.0F * rate);
				buttonTop = favoriteTop + favoriteContentSize;
				if (RootActivityImpl.appInfo.isFavoriteShopFlag()) {
					FavoriteView favoriteView = new FavoriteView(getActivity());
					favoriteView.buildFavorites(activity, true);
					favoriteView.setOnFavoriteChangeFrameCallbackListener(this);
					FrameLayout.LayoutParams favoriteLayoutParams;
					// Height padding: +70 for widths 1440 to 1600, +50 for 1080 and +100
					// otherwise; the view's top is 1.27 × scale.
					if (screenWidth >= 1440 && screenWidth <= 1600) {
						favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 70);
					} else if (screenWidth == 1080) {
						favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 50);
					} else {
						favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 100);
					}
					favoriteLayoutParams.topMargin = (int) (activity.getScale() * 1.27);
					favoriteView.setLayoutParams(favoriteLayoutParams);
					layout.addView(favoriteView);
					// buttonTop moves past the favorites by contentHeight plus another 35 × rate.
					buttonTop += favoriteView.contentHeight + favoriteContentSize;
					if (RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0) {
						selectedIds.addAll(RootActivityImpl.adCache.getFavoriteIds());
					}
				}
			} else {
				// Non-combined app with property data: title at 1.25 × scale, multi_setting row at
				// 1.4 and table at 1.54. Here listRowHeight includes the zoom factor.
				ImageView setting8 = new ImageView(getActivity());
				Bitmap bitmap8 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_favtitle.png").getAbsolutePath());
				setting8.setImageBitmap(scale != 1.0F
						? CommonMethod.scaleBitmap(bitmap8, bitmap8.getWidth() * scale, bitmap8.getHeight() * scale)
						: bitmap8);
				FrameLayout.LayoutParams params8 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params8.gravity = Gravity.LEFT | Gravity.TOP;
				params8.topMargin = (int) (activity.getScale() * 1.25);
				int bottomMargin = params8.bottomMargin = (int) (20.0F * rate);
				setting8.setLayoutParams(params8);
				layout.addView(setting8);

				ImageView setting4 = new ImageView(getActivity());
				Bitmap bitmap2 = BitmapFactory.decodeFile(new File(AppSettings.getInstance(activity).getImageDirectory() + "multi/multi_setting.png").getAbsolutePath());
				if (scale != 1.0F) {
					bitmap2 = CommonMethod.scaleBitmap(bitmap2, bitmap2.getWidth() * scale, bitmap2.getHeight() * scale);
				}
				listRowHeight = (int) (bitmap2.getHeight() * activity.getZoomScale());
				setting4.setImageBitmap(bitmap2);
				FrameLayout.LayoutParams paramsMuiti = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				paramsMuiti.gravity = Gravity.LEFT | Gravity.TOP;
				paramsMuiti.topMargin = (int) (activity.getScale() * 1.4);
				paramsMuiti.bottomMargin = bottomMargin;
				setting4.setLayoutParams(paramsMuiti);
				layout.addView(setting4);
				setting4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("memberToShop", true);
						activity.navigateTo(tag, "move_category", bundle);
					}
				});

				// 保存済みのお気に入りIDを読み込む
				String memberFavorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
				// Same parsing of the saved favorite string as in the combined branch.
				List selectedList = new ArrayList<String>(Arrays.asList(memberFavorite.split(",")));
				if (!memberFavorite.equals("")) {
					for (int i = 0; i < selectedList.size(); i++) {
						selectedIds.add(Integer.parseInt((String) selectedList.get(i)));
					}
				}

				ArrayList items0 = RootActivityImpl.categoryData.getShopList();
				TableLayout tableLayout = new TableLayout(getActivity());
				int rowCount = 0;
				for (int i = 0; i < items0.size(); i++) {
					ArrayList ids = selectedIds;
					if (ids != null && ids.contains(((ShopItem2) items0.get(i)).getId())) {
						tableLayout.addView(new ItemRow(getActivity()).bindItem(i), newCellParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
						rowCount += 1;
					}
				}
				FrameLayout.LayoutParams params9 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params9.gravity = Gravity.TOP;
				params9.topMargin = (int) (activity.getScale() * 1.54);
				tableLayout.setLayoutParams(params9);
				layout.addView(tableLayout);

				Bitmap itemBackground = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_table_history_cell.png").getAbsolutePath());
				int tableRowHeight = (activity.getZoomScale() != 1.0F
						? CommonMethod.scaleBitmap(itemBackground, activity.getScale(), itemBackground.getHeight() * activity.getZoomScale())
						: itemBackground).getHeight();
				// buttonTop = 1.55 × scale + rowCount × cell height. Example: scale 1080, a 120 px
				// cell and 2 rows give 1674 + 240 = 1914.
				buttonTop = (int) (activity.getScale() * 1.55 + tableRowHeight * rowCount);
			}

			// The start button shows btn_start, scaled like the other images.
			ImageButton startButton = new ImageButton(getActivity());
			startButton.setScaleType(ScaleType.CENTER_CROP);
			Bitmap bitmapStart = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/btn_start.png").getAbsolutePath());
			startButton.setImageBitmap(scale != 1.0F
					? CommonMethod.scaleBitmap(bitmapStart, bitmapStart.getWidth() * scale, bitmapStart.getHeight() * scale)
					: bitmapStart);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				startButton.setBackgroundDrawable(null);
			} else {
				startButton.setBackground(null);
			}

			FrameLayout.LayoutParams closebuttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			closebuttonParams.gravity = Gravity.LEFT | Gravity.TOP;
			closebuttonParams.leftMargin = 0;
			// The top is buttonTop plus 70 × zoom, or plus 130 × zoom for width 1080 and 200 ×
			// zoom for 1440 to 1600. Example: buttonTop 1500, zoom 1.5 and width 1080 give 1695.
			float buttonTopF = buttonTop;
			closebuttonParams.topMargin = (int) (activity.getZoomScale() * 70.0F + buttonTopF);
			if (screenWidth == 1080) {
				closebuttonParams.topMargin = (int) (buttonTopF + activity.getZoomScale() * 130.0F);
			} else if (screenWidth >= 1440 && screenWidth <= 1600) {
				closebuttonParams.topMargin = (int) (buttonTopF + activity.getZoomScale() * 200.0F);
			}
			closebuttonParams.bottomMargin = (int) (rate * 20.0F);
			startButton.setLayoutParams(closebuttonParams);
			layout.addView(startButton);
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With attributeRequired, a missing attribute, or no selected favorite while
					// favorites are enabled, sends ATTR_ALERT and returns before registSubmitted
					// is set, so the user can correct the form and tap again.
					if (attributeRequired) {
						if (!allFieldsFilled()) {
							callback.navigateTo(tag, "ATTR_ALERT", null);
							return;
						}
						if (favoritesEnabled && !hasSelectedIds()) {
							callback.navigateTo(tag, "ATTR_ALERT", null);
							return;
						}
					}

					if (registSubmitted) return;
					registSubmitted = true;
					Bundle bundle = new Bundle();
					// ATTR_REGIST is true when memberInfo already has a non-empty member ID, and
					// false otherwise.
					if (RootActivityImpl.memberInfo.getMemberId() != null && !RootActivityImpl.memberInfo.getMemberId().equals("")) {
						bundle.putBoolean("ATTR_REGIST", true);
					} else {
						bundle.putBoolean("ATTR_REGIST", false);
					}
					callback.navigateTo(tag, "member_regist", bundle);
				}
			});
		} catch (Exception e) {}
	}

	//
	// お気に入り一覧つき属性入力ページ
	//
	private void buildAttributeForm() {

		// Built for type 3 when hasUserAttributes is true and neither the card-number nor the
		// birthday form applies. Rows use the same scale fractions as the card-number form but
		// without cardHeight, since there is no card image.
		try {
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			FrameLayout layout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.member_frame);

			layout.setBackgroundColor(Color.rgb(241, 240, 235));

			Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_title.png").getAbsolutePath());

			float scale = activity.getScale() / bitmap.getWidth();
			if (scale != 1.0F) {
				bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
			}
			float rate = CommonMethod.getScalingRatio(getActivity()) * scale;

			//表題の表示
			ImageView setting0 = new ImageView(getActivity());
			setting0.setImageBitmap(bitmap);
			FrameLayout.LayoutParams paramsSetting = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			paramsSetting.gravity = Gravity.TOP;
			setting0.setLayoutParams(paramsSetting);
			layout.addView(setting0);

			// topMargin is the title height plus 30 × zoom, moved down 70 px for widths 1440 to
			// 1600 and 50 px for 1080; it places the list image.
			int topMargin = (int) (bitmap.getHeight() + activity.getZoomScale() * 30.0F);

			Bitmap bitmapList = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_list.png").getAbsolutePath());
			Bitmap bitmapListScaled = scale != 1.0F
					? CommonMethod.scaleBitmap(bitmapList, bitmapList.getWidth() * scale, bitmapList.getHeight() * scale)
					: bitmapList;
			ImageView setting = new ImageView(getActivity());
			setting.setImageBitmap(bitmapListScaled);
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params1.topMargin = topMargin;
			if (screenWidth >= 1440 && screenWidth <= 1600) {
				topMargin += 70;
				params1.topMargin = topMargin;
			} else if (screenWidth == 1080) {
				topMargin += 50;
				params1.topMargin = topMargin;
			}
			setting.setLayoutParams(params1);
			layout.addView(setting);

			String dialog_title = resources.getString(R.string.dialog_attribute_title);

			String genderLines[] = resources.getStringArray(R.array.array_gender_attr);
			final ArrayList<String> genderList = new ArrayList<String>();
			for (String line : genderLines) {
				genderList.add(line);
			}

			genderDialog = CommonMethod.createDropdownSpinner(getActivity(), genderList);
			genderDialog.set_title(dialog_title);

			// After a tap, the gender choice is shown and saved with saveGender.
			AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!genderPending) {
						return;
					} else {
						genderPending = false;
					}
					String selection = genderList.get(position);
					genderText.setText(selection);
					AppSettings.getInstance(activity.getApplicationContext()).saveGender(activity.appId, selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			genderDialog.setOnItemSelectedListener(genderListener);
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(genderListener);

			String genderRequestString = resources.getString(R.string.member_attribute_hint);

			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(genderRequestString);
			genderText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);

			// Prefill: memberInfo's gender, then the saved gender unless it is the "1" sentinel.
			String memberRank_g = RootActivityImpl.memberInfo.getGender();
			if (!memberRank_g.isEmpty() && !memberRank_g.equals("")) {
				genderText.setText(memberRank_g);
			}
			String chacheGender = AppSettings.getInstance(activity.getApplicationContext()).getGenderValue(activity.appId);
			if (!chacheGender.equals("1")) {
				genderText.setText(chacheGender);
			}

			genderText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genderPending = true;
					genderDialog.performClick();
				}
			});

			// Gender row top: 0.357 of the scale, 0.347 for 720 to 800, and 0.376 for 1080 and for
			// 1440 to 1600.
			FrameLayout.LayoutParams genderParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			genderParams.gravity = Gravity.RIGHT;
			genderParams.topMargin = (int) (activity.getScale() * 0.357);
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				genderParams.topMargin = (int) (activity.getScale() * 0.347);
			} else if (activity.getScale() == 1080.0F) {
				genderParams.topMargin = (int) (activity.getScale() * 0.376);
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				genderParams.topMargin = (int) (activity.getScale() * 0.376);
			}
			genderDialog.setVisibility(View.INVISIBLE);
			layout.addView(genderDialog);

			genderText.setLayoutParams(genderParams);
			genderText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(genderText);

			// Work variant: the choice is shown in workText, and prefill comes only from
			// memberInfo's jobs.
			if (activity.isBusyFlag && language.equals("ja")) {
				String workLines[] = resources.getStringArray(R.array.array_work);
				final ArrayList<String> workList = new ArrayList<String>();
				for (String line : workLines) {
					workList.add(line);
				}

				workDialog = CommonMethod.createDropdownSpinner(getActivity(), workList);
				workDialog.set_title(dialog_title);
				workDialog.set_cancelable(true);

				AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!workPending) {
							return;
						} else {
							workPending = false;
						}
						String selection = workList.get(position);
						workText.setText(selection);
						Bundle savedData = new Bundle();
						savedData.putString("WORK", selection);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				};
				workDialog.setOnItemSelectedListener(workListener);
				workDialog.setOnItemSelectedEvenIfUnchangedListener(workListener);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.rgb(61, 49, 28));
				workText.setHint(genderRequestString);
				workText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
				workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);

				String memberRank_a = RootActivityImpl.memberInfo.getJobs();
				if (memberRank_a != null && !memberRank_a.equals("")) {
					workText.setText(memberRank_a);
				}

				workText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						workPending = true;
						workDialog.performClick();
					}
				});

				// Same position table as the card-number form's work row, without cardHeight.
				FrameLayout.LayoutParams ageParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				ageParams.gravity = Gravity.RIGHT;
				ageParams.topMargin = (int) (activity.getScale() * 0.4915);
				if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.4815);
				} else if (activity.getScale() == 1080.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.5165);
				} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.5065);
				}
				workDialog.setVisibility(View.INVISIBLE);
				layout.addView(workDialog);

				workText.setLayoutParams(ageParams);
				workText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(workText);
			} else {
				// Age variant: saved with saveAgeGroup, prefilled from memberInfo's age and then
				// from the saved age unless it is "1".
				String ageLines[] = resources.getStringArray(R.array.array_age_attr);
				final ArrayList<String> ageList = new ArrayList<String>();
				for (String line : ageLines) {
					ageList.add(line);
				}

				ageDialog = CommonMethod.createDropdownSpinner(getActivity(), ageList);
				ageDialog.set_title(dialog_title);

				AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!agePending) {
							return;
						} else {
							agePending = false;
						}
						String selection = ageList.get(position);
						ageText.setText(selection);
						AppSettings.getInstance(activity.getApplicationContext()).saveAgeGroup(activity.appId, selection);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				};
				ageDialog.setOnItemSelectedListener(ageListener);
				ageDialog.setOnItemSelectedEvenIfUnchangedListener(ageListener);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.rgb(61, 49, 28));
				ageText.setHint(genderRequestString);
				ageText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
				ageText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
				ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);

				String memberRank_a = RootActivityImpl.memberInfo.getAge();
				if (!memberRank_a.isEmpty() && !memberRank_a.equals("")) {
					ageText.setText(memberRank_a);
				}
				String chacheAge = AppSettings.getInstance(activity.getApplicationContext()).getAgeValue(activity.appId);
				if (!chacheAge.equals("1")) {
					ageText.setText(chacheAge);
				}

				ageText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						agePending = true;
						ageDialog.performClick();
					}
				});

				// 0.4915 of the scale by default; at scale 1080 the 0.5165 entry applies, giving
				// 557.
				FrameLayout.LayoutParams ageParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				ageParams.gravity = Gravity.RIGHT;
				ageParams.topMargin = (int) (activity.getScale() * 0.4915);
				if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.4815);
				} else if (activity.getScale() == 1080.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.5165);
				} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.5065);
				}
				ageDialog.setVisibility(View.INVISIBLE);
				layout.addView(ageDialog);

				ageText.setLayoutParams(ageParams);
				ageText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(ageText);
			}

			// Label for the first custom property, named by appInfo.
			TextView interestTitle = new TextView(getActivity());
			interestTitle.setTextColor(Color.rgb(187, 187, 187));
			interestTitle.setGravity(Gravity.CENTER_VERTICAL);
			interestTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
			interestTitle.setLines(2);
			interestTitle.setText(RootActivityImpl.appInfo.getUsersPropertyParam1Name());

			FrameLayout.LayoutParams interestTitle_params = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.2303), (int) (activity.getScale() * 0.1375));
			interestTitle_params.gravity = Gravity.LEFT;
			interestTitle_params.leftMargin = (int) (activity.getScale() * 0.046);
			interestTitle_params.topMargin = (int) (activity.getScale() * 0.625);
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				interestTitle_params.topMargin = (int) (activity.getScale() * 0.61);
			} else if (activity.getScale() == 1080.0F) {
				interestTitle_params.topMargin = (int) (activity.getScale() * 0.645);
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				interestTitle_params.topMargin = (int) (activity.getScale() * 0.635);
			}
			interestTitle.setLayoutParams(interestTitle_params);
			layout.addView(interestTitle);

			// A null value list gives an empty spinner.
			if (RootActivityImpl.appInfo.getUsersPropertyParam1Values() != null) {
				interestDialog = CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam1Values());
			} else {
				interestDialog = CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<String>());
			}
			interestDialog.set_title(dialog_title);

			// After a tap, the first-property choice is shown and saved with saveInterest.
			AdapterView.OnItemSelectedListener interestListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!interestPending) {
						return;
					} else {
						interestPending = false;
					}
					String selection = (String) RootActivityImpl.appInfo.getUsersPropertyParam1Values().get(position);
					interestText.setText(selection);
					AppSettings.getInstance(activity.getApplicationContext()).saveInterest(activity.appId, selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			interestDialog.setOnItemSelectedListener(interestListener);
			interestDialog.setOnItemSelectedEvenIfUnchangedListener(interestListener);

			interestText = new TextView(getActivity());
			interestText.setTextColor(Color.rgb(61, 49, 28));
			interestText.setHint(genderRequestString);
			interestText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			interestText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			interestText.setPadding(20, 0, 0, 0);

			// Prefill: memberInfo's first property, then the saved interest unless it is "1".
			String memberRank_i = RootActivityImpl.memberInfo.getPropertyParam1();
			if (!memberRank_i.isEmpty() && !memberRank_i.equals("")) {
				interestText.setText(memberRank_i);
			}
			String chacheInterest = AppSettings.getInstance(activity.getApplicationContext()).getInterestValue(activity.appId);
			if (!chacheInterest.equals("1")) {
				interestText.setText(chacheInterest);
			}

			interestText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					interestPending = true;
					interestDialog.performClick();
				}
			});

			FrameLayout.LayoutParams interestParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			interestParams.gravity = Gravity.RIGHT;
			interestParams.topMargin = (int) (activity.getScale() * 0.625);
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				interestParams.topMargin = (int) (activity.getScale() * 0.61);
			} else if (activity.getScale() == 1080.0F) {
				interestParams.topMargin = (int) (activity.getScale() * 0.645);
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				interestParams.topMargin = (int) (activity.getScale() * 0.635);
			}
			interestDialog.setVisibility(View.INVISIBLE);
			layout.addView(interestDialog);

			interestText.setLayoutParams(interestParams);
			interestText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(interestText);

			TextView hobbyTitle = new TextView(getActivity());
			hobbyTitle.setTextColor(Color.rgb(187, 187, 187));
			hobbyTitle.setGravity(Gravity.CENTER_VERTICAL);
			hobbyTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
			hobbyTitle.setLines(2);
			hobbyTitle.setText(RootActivityImpl.appInfo.getUsersPropertyParam2Name());
			hobbyTitle.setEllipsize(TextUtils.TruncateAt.END);

			FrameLayout.LayoutParams hobbyTitle_params = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.2303), (int) (activity.getScale() * 0.1375));
			hobbyTitle_params.gravity = Gravity.LEFT;
			hobbyTitle_params.leftMargin = (int) (activity.getScale() * 0.046);
			hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.7685);
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.7485);
			} else if (activity.getScale() == 1080.0F) {
				hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.7835);
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.7735);
			}
			hobbyTitle.setLayoutParams(hobbyTitle_params);
			layout.addView(hobbyTitle);

			if (RootActivityImpl.appInfo.getUsersPropertyParam2Values() != null) {
				hobbyDialog = CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam2Values());
			} else {
				hobbyDialog = CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<String>());
			}
			hobbyDialog.set_title(dialog_title);

			// After a tap, the second-property choice is shown and saved with saveHobby.
			AdapterView.OnItemSelectedListener hobbyListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!hobbyPending) {
						return;
					} else {
						hobbyPending = false;
					}
					String selection = (String) RootActivityImpl.appInfo.getUsersPropertyParam2Values().get(position);
					hobbyText.setText(selection);
					AppSettings.getInstance(activity.getApplicationContext()).saveHobby(activity.appId, selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			hobbyDialog.setOnItemSelectedListener(hobbyListener);
			hobbyDialog.setOnItemSelectedEvenIfUnchangedListener(hobbyListener);

			hobbyText = new TextView(getActivity());
			hobbyText.setTextColor(Color.rgb(61, 49, 28));
			hobbyText.setHint(genderRequestString);
			hobbyText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			hobbyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			hobbyText.setPadding(20, 0, 0, 5);

			// Prefill: memberInfo's second property, then the saved hobby unless it is "1".
			String memberRank_h = RootActivityImpl.memberInfo.getPropertyParam2();
			if (!memberRank_h.isEmpty() && !memberRank_h.equals("")) {
				hobbyText.setText(memberRank_h);
			}
			String chacheHobby = AppSettings.getInstance(activity.getApplicationContext()).getHobbyValue(activity.appId);
			if (!chacheHobby.equals("1")) {
				hobbyText.setText(chacheHobby);
			}

			hobbyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hobbyPending = true;
					hobbyDialog.performClick();
				}
			});

			// The hobby row is 0.547 of the scale wide with a right margin of 0.046, so it stays
			// clear of the left label; its top is 0.7685 by default.
			FrameLayout.LayoutParams hobbyParams = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.547), (int) (activity.getScale() * 0.1375));
			hobbyParams.gravity = Gravity.RIGHT;
			hobbyParams.rightMargin = (int) (activity.getScale() * 0.046);
			hobbyParams.topMargin = (int) (activity.getScale() * 0.7685);
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				hobbyParams.topMargin = (int) (activity.getScale() * 0.7485);
			} else if (activity.getScale() == 1080.0F) {
				hobbyParams.topMargin = (int) (activity.getScale() * 0.7835);
			} else if (activity.getScale() >= 1440.0F && activity.getScale() <= 1600.0F) {
				hobbyParams.topMargin = (int) (activity.getScale() * 0.7735);
			}
			hobbyDialog.setVisibility(View.INVISIBLE);
			layout.addView(hobbyDialog);

			hobbyText.setLayoutParams(hobbyParams);
			interestText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(hobbyText);

			//お気に入りのタイトルを表示
			ImageView setting8 = new ImageView(getActivity());
			Bitmap bitmap8 = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_favtitle.png").getAbsolutePath());
			setting8.setImageBitmap(scale != 1.0F
					? CommonMethod.scaleBitmap(bitmap8, bitmap8.getWidth() * scale, bitmap8.getHeight() * scale)
					: bitmap8);
			FrameLayout.LayoutParams params8 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params8.gravity = Gravity.LEFT | Gravity.TOP;
			params8.topMargin = (int) (activity.getScale() * 0.98);
			// The bottom margin of 20 × rate is shared by the title, the row and the start button.
			int bottomMargin = (int) (20.0F * rate);
			params8.bottomMargin = bottomMargin;
			setting8.setLayoutParams(params8);
			layout.addView(setting8);

			ImageView setting4 = new ImageView(getActivity());
			Bitmap bitmap2 = BitmapFactory.decodeFile(new File(AppSettings.getInstance(activity).getImageDirectory() + "multi/multi_setting.png").getAbsolutePath());
			if (scale != 1.0F) {
				bitmap2 = CommonMethod.scaleBitmap(bitmap2, bitmap2.getWidth() * scale, bitmap2.getHeight() * scale);
			}
			// listRowHeight includes the zoom factor here, as in the non-combined branch of the
			// card-number form.
			listRowHeight = (int) (bitmap2.getHeight() * activity.getZoomScale());
			setting4.setImageBitmap(bitmap2);
			FrameLayout.LayoutParams paramsMuiti = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			paramsMuiti.gravity = Gravity.LEFT | Gravity.TOP;
			paramsMuiti.topMargin = (int) (activity.getScale() * 1.13);
			paramsMuiti.bottomMargin = bottomMargin;
			setting4.setLayoutParams(paramsMuiti);
			layout.addView(setting4);

			Bitmap lineBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());
			Bitmap lineScaled = activity.getZoomScale() != 1.0F
					? CommonMethod.scaleBitmap(lineBitmap, activity.getScale(), lineBitmap.getHeight() * activity.getZoomScale())
					: lineBitmap;
			ImageView lineImage = new ImageView(getActivity());
			lineImage.setImageBitmap(lineScaled);
			lineImage.setScaleType(ScaleType.FIT_XY);
			// The divider is stretched to full width with FIT_XY and is 3 × rate tall.
			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (rate * 3.0F));
			lineParams.gravity = Gravity.LEFT | Gravity.TOP;
			lineParams.topMargin = (int) (activity.getScale() * 1.2684);
			lineImage.setLayoutParams(lineParams);
			layout.addView(lineImage);

			// Tapping the row opens move_category with memberToShop set.
			setting4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("memberToShop", true);
					activity.navigateTo(tag, "move_category", bundle);
				}
			});

			// 保存済みのお気に入りIDを読み込む
			String memberFavorite = AppSettings.getInstance(activity.getApplicationContext()).getFavoriteString(activity.appId);
			// Saved favorite IDs are parsed into selectedIds. The empty string is skipped because
			// its split would give one blank entry.
			List selectedList = new ArrayList<String>(Arrays.asList(memberFavorite.split(",")));
			if (!memberFavorite.equals("")) {
				for (int i = 0; i < selectedList.size(); i++) {
					selectedIds.add(Integer.parseInt((String) selectedList.get(i)));
				}
			}

			RootActivityImpl.categoryData.getShopList();
			TableLayout tableLayout = new TableLayout(getActivity());
			FrameLayout.LayoutParams params10 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params10.gravity = Gravity.TOP;
			params10.topMargin = (int) (activity.getScale() * 1.27);
			tableLayout.setLayoutParams(params10);
			layout.addView(tableLayout);

			Bitmap itemBackground = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_table_history_cell.png").getAbsolutePath());
			int tableRowHeight = (activity.getZoomScale() != 1.0F
					? CommonMethod.scaleBitmap(itemBackground, activity.getScale(), itemBackground.getHeight() * activity.getZoomScale())
					: itemBackground).getHeight();
			int buttonTop = (int) (activity.getScale() * 1.275 + tableRowHeight * 0);

			ImageButton startButton = new ImageButton(getActivity());
			startButton.setScaleType(ScaleType.CENTER_CROP);
			Bitmap bitmapStart = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/btn_start.png").getAbsolutePath());
			startButton.setImageBitmap(scale != 1.0F
					? CommonMethod.scaleBitmap(bitmapStart, bitmapStart.getWidth() * scale, bitmapStart.getHeight() * scale)
					: bitmapStart);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				startButton.setBackgroundDrawable(null);
			} else {
				startButton.setBackground(null);
			}

			FrameLayout.LayoutParams closebuttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			closebuttonParams.gravity = Gravity.LEFT | Gravity.TOP;
			closebuttonParams.leftMargin = 0;
			// buttonTop is 1.275 of the scale (1377 at scale 1080) and is used unchanged for every
			// width bucket.
			closebuttonParams.topMargin = buttonTop;
			if (screenWidth >= 1440 && screenWidth <= 1600) {
				closebuttonParams.topMargin = buttonTop;
			} else if (screenWidth == 1080) {
				closebuttonParams.topMargin = buttonTop;
			} else if (screenWidth == 720 || screenWidth == 768 || screenWidth == 800) {
				closebuttonParams.topMargin = buttonTop;
			}
			closebuttonParams.bottomMargin = bottomMargin;
			startButton.setLayoutParams(closebuttonParams);
			layout.addView(startButton);
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new ApiRequestLoader(activity);
					// Same validation and single-submit rules as the card-number form's start
					// button.
					if (attributeRequired) {
						if (!allFieldsFilled()) {
							callback.navigateTo(tag, "ATTR_ALERT", null);
							return;
						}
						if (favoritesEnabled && !hasSelectedIds()) {
							callback.navigateTo(tag, "ATTR_ALERT", null);
							return;
						}
					}

					if (registSubmitted) return;
					registSubmitted = true;
					Bundle bundle = new Bundle();
					if (RootActivityImpl.memberInfo.getMemberId() != null && !RootActivityImpl.memberInfo.getMemberId().equals("")) {
						bundle.putBoolean("ATTR_REGIST", true);
					} else {
						bundle.putBoolean("ATTR_REGIST", false);
					}
					callback.navigateTo(tag, "member_regist", bundle);
				}
			});
		} catch (Exception e) {}
	}

	//
	// 属性入力ページ（お気に入り選択つき）
	//
	public void buildCompactAttributeForm() {

		// Built for type 3 when hasUserAttributes is false. Choices made here only update the text
		// views: this form neither writes them to AppSettings nor prefills from saved values, so
		// memberInfo alone supplies the starting text.
		try {
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			FrameLayout layout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.member_frame);

			layout.setBackgroundColor(Color.rgb(241, 240, 235));

			//会員登録の題名の画像
			Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_title.png").getAbsolutePath());

			float scale = activity.getScale() / bitmap.getWidth();
			if (scale != 1.0F) {
				bitmap = CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
			}
			float rate = CommonMethod.getScalingRatio(getActivity()) * scale;

			//表題の表示
			ImageView setting0 = new ImageView(getActivity());
			setting0.setImageBitmap(bitmap);
			FrameLayout.LayoutParams paramsSetting = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			paramsSetting.gravity = Gravity.TOP;
			setting0.setLayoutParams(paramsSetting);
			layout.addView(setting0);

			// topMargin places the list image below the title; it is later reused as the favorites
			// top.
			int topMargin = (int) (bitmap.getHeight() + activity.getZoomScale() * 30.0F);

			Bitmap bitmapList = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_list.png").getAbsolutePath());
			Bitmap bitmapListScaled = scale != 1.0F
					? CommonMethod.scaleBitmap(bitmapList, bitmapList.getWidth() * scale, bitmapList.getHeight() * scale)
					: bitmapList;
			ImageView setting = new ImageView(getActivity());
			setting.setImageBitmap(bitmapListScaled);
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params1.topMargin = topMargin;
			setting.setLayoutParams(params1);
			layout.addView(setting);

			String dialog_title = resources.getString(R.string.dialog_attribute_title);

			String genderLines[] = resources.getStringArray(R.array.array_gender_attr);

			final ArrayList<String> genderList = new ArrayList<String>();
			for (String line : genderLines) {
				genderList.add(line);
			}

			genderDialog = CommonMethod.createDropdownSpinner(getActivity(), genderList);
			genderDialog.set_title(dialog_title);

			AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!genderPending) {
						return;
					} else {
						genderPending = false;
					}
					String selection = genderList.get(position);
					genderText.setText(selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			genderDialog.setOnItemSelectedListener(genderListener);
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(genderListener);

			String genderRequestString = resources.getString(R.string.member_attribute_hint);

			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(genderRequestString);
			// Text sizes in this form are set in dip divided by scaleFactor2, without the zoom
			// factor.
			genderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_g = RootActivityImpl.memberInfo.getGender();
			if (!memberRank_g.isEmpty() && !memberRank_g.equals("")) {
				genderText.setText(memberRank_g);
			}

			genderText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genderPending = true;
					genderDialog.performClick();
				}
			});

			// Gender row top by scale: 0.355 at 540 or less, 0.345 for 720 to 800, and 0.325 at
			// 1080 or more.
			FrameLayout.LayoutParams genderParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			genderParams.gravity = Gravity.RIGHT;
			if (activity.getScale() <= 540.0F) {
				genderParams.topMargin = (int) (activity.getScale() * 0.355);
			} else if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				genderParams.topMargin = (int) (activity.getScale() * 0.345);
			} else if (activity.getScale() >= 1080.0F) {
				genderParams.topMargin = (int) (activity.getScale() * 0.325);
			}
			genderDialog.setVisibility(View.INVISIBLE);
			layout.addView(genderDialog);

			genderText.setLayoutParams(genderParams);
			genderText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(genderText);


			// Work variant: shows the choice and prefills from memberInfo's jobs.
			if (activity.isBusyFlag && language.equals("ja")) {
				String workLines[] = resources.getStringArray(R.array.array_work);
				final ArrayList<String> workList = new ArrayList<String>();
				for (String line : workLines) {
					workList.add(line);
				}

				workDialog = CommonMethod.createDropdownSpinner(getActivity(), workList);
				workDialog.set_title(dialog_title);
				workDialog.set_cancelable(true);

				AdapterView.OnItemSelectedListener workListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!workPending) {
							return;
						} else {
							workPending = false;
						}
						String selection = workList.get(position);
						workText.setText(selection);
						Bundle savedData = new Bundle();
						savedData.putString("WORK", selection);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				};
				workDialog.setOnItemSelectedListener(workListener);
				workDialog.setOnItemSelectedEvenIfUnchangedListener(workListener);

				String ageRequestString = resources.getString(R.string.member_attribute_hint);

				workText = new TextView(getActivity());
				workText.setTextColor(Color.rgb(61, 49, 28));
				workText.setHint(genderRequestString);
				workText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
				workText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				workText.setPadding(20, 0, 0, 0);

				//会員が既存の値を保有していた場合はテキストの値を変更する
				String memberRank_a = RootActivityImpl.memberInfo.getJobs();
				if (memberRank_a != null && !memberRank_a.equals("")) {
					workText.setText(memberRank_a);
				}

				workText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						workPending = true;
						workDialog.performClick();
					}
				});

				// Work row: 0.481 of the scale for 720 to 800 and 0.461 at 1080 or more.
				FrameLayout.LayoutParams ageParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				ageParams.gravity = Gravity.RIGHT;
				if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.481);
				} else if (activity.getScale() >= 1080.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.461);
				}
				workDialog.setVisibility(View.INVISIBLE);
				layout.addView(workDialog);

				workText.setLayoutParams(ageParams);
				workText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(workText);

			} else {

				// Age variant, prefilled from memberInfo's age.
				String ageLines[] = resources.getStringArray(R.array.array_age_attr);

				final ArrayList<String> ageList = new ArrayList<String>();
				for (String line : ageLines) {
					ageList.add(line);
				}

				ageDialog = CommonMethod.createDropdownSpinner(getActivity(), ageList);
				ageDialog.set_title(dialog_title);

				AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (!agePending) {
							return;
						} else {
							agePending = false;
						}
						String selection = ageList.get(position);
						ageText.setText(selection);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				};
				ageDialog.setOnItemSelectedListener(ageListener);
				ageDialog.setOnItemSelectedEvenIfUnchangedListener(ageListener);

				ageText = new TextView(getActivity());
				ageText.setTextColor(Color.rgb(61, 49, 28));
				ageText.setHint(genderRequestString);
				ageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
				ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				ageText.setPadding(20, 0, 0, 0);

				//会員が既存の値を保有していた場合はテキストの値を変更する
				String memberRank_a = RootActivityImpl.memberInfo.getAge();
				if (!memberRank_a.isEmpty() && !memberRank_a.equals("")) {
					ageText.setText(memberRank_a);
				}

				ageText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						agePending = true;
						ageDialog.performClick();
					}
				});

				// 0.4815 by default, 0.481 for 720 to 800 and 0.461 at 1080 or more; at scale 1080
				// that is 497.
				FrameLayout.LayoutParams ageParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
				ageParams.gravity = Gravity.RIGHT;
				ageParams.topMargin = (int) (activity.getScale() * 0.4815);
				if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.481);
				} else if (activity.getScale() >= 1080.0F) {
					ageParams.topMargin = (int) (activity.getScale() * 0.461);
				}
				ageDialog.setVisibility(View.INVISIBLE);
				layout.addView(ageDialog);

				ageText.setLayoutParams(ageParams);
				ageText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
				layout.addView(ageText);

			}

			// The property labels in this form scale with zoom, unlike the dip-sized labels of the
			// other forms.
			TextView interestTitle = new TextView(getActivity());
			interestTitle.setTextColor(Color.rgb(187, 187, 187));
			interestTitle.setGravity(Gravity.CENTER_VERTICAL);
			interestTitle.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			interestTitle.setLines(2);
			interestTitle.setText(RootActivityImpl.appInfo.getUsersPropertyParam1Name());

			FrameLayout.LayoutParams interestTitle_params = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.2303), (int) (activity.getScale() * 0.1375));
			interestTitle_params.gravity = Gravity.LEFT;
			interestTitle_params.leftMargin = (int) (activity.getScale() * 0.046);
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				interestTitle_params.topMargin = (int) (activity.getScale() * 0.615);
			} else if (activity.getScale() >= 1080.0F) {
				interestTitle_params.topMargin = (int) (activity.getScale() * 0.595);
			}
			interestTitle.setLayoutParams(interestTitle_params);
			layout.addView(interestTitle);

			// A null value list gives an empty spinner.
			if (RootActivityImpl.appInfo.getUsersPropertyParam1Values() != null) {
				interestDialog = CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam1Values());
			} else {
				interestDialog = CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<String>());
			}
			interestDialog.set_title(dialog_title);

			AdapterView.OnItemSelectedListener interestListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!interestPending) {
						return;
					} else {
						interestPending = false;
					}
					String selection = (String) RootActivityImpl.appInfo.getUsersPropertyParam1Values().get(position);
					interestText.setText(selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			interestDialog.setOnItemSelectedListener(interestListener);
			interestDialog.setOnItemSelectedEvenIfUnchangedListener(interestListener);

			interestText = new TextView(getActivity());
			interestText.setTextColor(Color.rgb(61, 49, 28));
			interestText.setHint(genderRequestString);
			interestText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
			interestText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			interestText.setPadding(20, 0, 0, 0);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_i = RootActivityImpl.memberInfo.getPropertyParam1();
			if (!memberRank_i.isEmpty() && !memberRank_i.equals("")) {
				interestText.setText(memberRank_i);
			}

			interestText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					interestPending = true;
					interestDialog.performClick();
				}
			});

			// Interest row: 0.615 of the scale for 720 to 800 and 0.595 at 1080 or more.
			FrameLayout.LayoutParams interestParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			interestParams.gravity = Gravity.RIGHT;
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				interestParams.topMargin = (int) (activity.getScale() * 0.615);
			} else if (activity.getScale() >= 1080.0F) {
				interestParams.topMargin = (int) (activity.getScale() * 0.595);
			}
			interestDialog.setVisibility(View.INVISIBLE);
			layout.addView(interestDialog);

			interestText.setLayoutParams(interestParams);
			interestText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(interestText);

			TextView hobbyTitle = new TextView(getActivity());
			hobbyTitle.setTextColor(Color.rgb(187, 187, 187));
			hobbyTitle.setGravity(Gravity.CENTER_VERTICAL);
			hobbyTitle.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			hobbyTitle.setLines(2);
			hobbyTitle.setText(RootActivityImpl.appInfo.getUsersPropertyParam2Name());
			hobbyTitle.setEllipsize(TextUtils.TruncateAt.END);

			FrameLayout.LayoutParams hobbyTitle_params = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.2303), (int) (activity.getScale() * 0.1375));
			hobbyTitle_params.gravity = Gravity.LEFT;
			hobbyTitle_params.leftMargin = (int) (activity.getScale() * 0.046);
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.753);
			} else if (activity.getScale() >= 1080.0F) {
				hobbyTitle_params.topMargin = (int) (activity.getScale() * 0.733);
			}
			hobbyTitle.setLayoutParams(hobbyTitle_params);
			layout.addView(hobbyTitle);

			if (RootActivityImpl.appInfo.getUsersPropertyParam2Values() != null) {
				hobbyDialog = CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam2Values());
			} else {
				hobbyDialog = CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<String>());
			}
			hobbyDialog.set_title(dialog_title);

			AdapterView.OnItemSelectedListener hobbyListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!hobbyPending) {
						return;
					} else {
						hobbyPending = false;
					}
					String selection = (String) RootActivityImpl.appInfo.getUsersPropertyParam2Values().get(position);
					hobbyText.setText(selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			hobbyDialog.setOnItemSelectedListener(hobbyListener);
			hobbyDialog.setOnItemSelectedEvenIfUnchangedListener(hobbyListener);

			hobbyText = new TextView(getActivity());
			hobbyText.setTextColor(Color.rgb(61, 49, 28));
			hobbyText.setHint(genderRequestString);
			hobbyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
			hobbyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			hobbyText.setPadding(20, 0, 0, 5);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_h = RootActivityImpl.memberInfo.getPropertyParam2();
			if (!memberRank_h.isEmpty() && !memberRank_h.equals("")) {
				hobbyText.setText(memberRank_h);
			}

			hobbyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hobbyPending = true;
					hobbyDialog.performClick();
				}
			});

			// Hobby row, 0.547 of the scale wide: 0.753 for 720 to 800 and 0.733 at 1080 or more.
			FrameLayout.LayoutParams hobbyParams = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.547), (int) (activity.getScale() * 0.1375));
			hobbyParams.gravity = Gravity.RIGHT;
			hobbyParams.rightMargin = (int) (activity.getScale() * 0.046);
			if (activity.getScale() >= 720.0F && activity.getScale() <= 800.0F) {
				hobbyParams.topMargin = (int) (activity.getScale() * 0.753);
			} else if (activity.getScale() >= 1080.0F) {
				hobbyParams.topMargin = (int) (activity.getScale() * 0.733);
			}
			hobbyDialog.setVisibility(View.INVISIBLE);
			layout.addView(hobbyDialog);

			hobbyText.setLayoutParams(hobbyParams);
			interestText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(hobbyText);

			// Favorites start at 0.895 of the scale. favoriteContentHeight begins there plus 35 ×
			// rate, and when a FavoriteView is added it grows by that view's contentHeight plus
			// another 35 × rate. Example: scale 1080, rate 3 and contentHeight 400 give 966 + 105
			// + 505 = 1576.
			topMargin = (int) (activity.getScale() * 0.895);
			int favoriteContentSize = (int) (35.0F * rate);
			int favoriteContentHeight = topMargin + favoriteContentSize;

			if (RootActivityImpl.appInfo.isFavoriteShopFlag()) {
				FavoriteView favoriteView = new FavoriteView(getActivity());
				favoriteView.buildFavorites(activity, true);
				favoriteView.setOnFavoriteChangeFrameCallbackListener(this);
				FrameLayout.LayoutParams favoriteLayoutParams;
				// Height padding: +70 for widths 1440 to 1600, +50 for 1080 and +100 otherwise.
				if (screenWidth >= 1440 && screenWidth <= 1600) {
					favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 70);
				} else if (screenWidth == 1080) {
					favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 50);
				} else {
					favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 100);
				}
				favoriteLayoutParams.topMargin = (int) (activity.getScale() * 0.895);
				favoriteView.setLayoutParams(favoriteLayoutParams);
				layout.addView(favoriteView);

				favoriteContentHeight += favoriteView.contentHeight + favoriteContentSize;
				// Cached favorite IDs seed selectedIds, so the start button's favorite check sees
				// them.
				if (RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0) {
					selectedIds.addAll(RootActivityImpl.adCache.getFavoriteIds());
				}
			}

			ImageButton startButton = new ImageButton(getActivity());
			startButton.setScaleType(ScaleType.CENTER_CROP);

			Bitmap bitmapStart = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/btn_start.png").getAbsolutePath());

			startButton.setImageBitmap(scale != 1.0F
					? CommonMethod.scaleBitmap(bitmapStart, bitmapStart.getWidth() * scale, bitmapStart.getHeight() * scale)
					: bitmapStart);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				startButton.setBackgroundDrawable(null);
			} else {
				startButton.setBackground(null);
			}

			FrameLayout.LayoutParams closebuttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			closebuttonParams.gravity = Gravity.LEFT | Gravity.TOP;
			closebuttonParams.leftMargin = 0;
			// The start button's top equals favoriteContentHeight for every width.
			closebuttonParams.topMargin = favoriteContentHeight;
			if (screenWidth >= 1440 && screenWidth <= 1600) {
				closebuttonParams.topMargin = favoriteContentHeight;
			} else if (screenWidth == 1080) {
				closebuttonParams.topMargin = favoriteContentHeight;
			} else if (screenWidth == 720 || screenWidth == 768 || screenWidth == 800) {
				closebuttonParams.topMargin = favoriteContentHeight;
			}
			closebuttonParams.bottomMargin = (int) (rate * 20.0F);
			startButton.setLayoutParams(closebuttonParams);
			layout.addView(startButton);

			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new ApiRequestLoader(activity);
					// Same validation and single-submit rules as the other start buttons.
					if (attributeRequired) {
						if (!allFieldsFilled()) {
							callback.navigateTo(tag, "ATTR_ALERT", null);
							return;
						}
						if (favoritesEnabled && !hasSelectedIds()) {
							callback.navigateTo(tag, "ATTR_ALERT", null);
							return;
						}
					}

					if (registSubmitted) return;
					registSubmitted = true;
					Bundle bundle = new Bundle();
					if (RootActivityImpl.memberInfo.getMemberId() != null && !RootActivityImpl.memberInfo.getMemberId().equals("")) {
						bundle.putBoolean("ATTR_REGIST", true);
					} else {
						bundle.putBoolean("ATTR_REGIST", false);
					}
					callback.navigateTo(tag, "member_regist", bundle);
				}
			});

		} catch (Exception e) {}
	}

	//
	// 誕生日入力つき属性入力ページ
	//
	public void buildBirthdayForm() {

		// Built for type 3 when userKey is "3" and the theme is light, unless the activity reports
		// a card member. A birthday field sits above the four attribute rows, which are spaced
		// 0.135 of the scale apart in this form.
		try {
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();

			FrameLayout layout = (FrameLayout) ((ScrollView) rootLayout.findViewById(R.id.scrollView1)).findViewById(R.id.member_frame);

			layout.setBackgroundColor(Color.rgb(241, 240, 235));

			Bitmap bitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_attribute_title.png").getAbsolutePath());

			float scale = activity.getScale() / bitmap.getWidth();
			// The title is scaled into a new bitmap; scale comes from its unscaled width and sizes
			// every other image.
			Bitmap titleBitmap = scale != 1.0F
					? CommonMethod.scaleBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale)
					: bitmap;
			float rate = CommonMethod.getScalingRatio(getActivity()) * scale;

			//表題の表示
			ImageView setting0 = new ImageView(getActivity());
			setting0.setImageBitmap(titleBitmap);
			FrameLayout.LayoutParams paramsSetting = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			paramsSetting.gravity = Gravity.TOP;
			setting0.setLayoutParams(paramsSetting);
			layout.addView(setting0);

			Bitmap birthdayTitle = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_user_title.png").getAbsolutePath());
			if (scale != 1.0F) {
				birthdayTitle = CommonMethod.scaleBitmap(birthdayTitle, birthdayTitle.getWidth() * scale, birthdayTitle.getHeight() * scale);
			}

			ImageView birthdayView = new ImageView(getActivity());
			birthdayView.setImageBitmap(birthdayTitle);
			FrameLayout.LayoutParams birthdayParamsTitle = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// Fixed image tops: the birthday title at 0.15 of the scale and the birthday hint at
			// 0.35.
			birthdayParamsTitle.topMargin = (int) (activity.getScale() * 0.15);
			birthdayView.setLayoutParams(birthdayParamsTitle);
			layout.addView(birthdayView);

			ImageView settingHint = new ImageView(getActivity());
			Bitmap bitmapHint = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_user_bday.png").getAbsolutePath());
			if (scale != 1.0F) {
				bitmapHint = CommonMethod.scaleBitmap(bitmapHint, bitmapHint.getWidth() * scale, bitmapHint.getHeight() * scale);
			}
			settingHint.setImageBitmap(bitmapHint);
			FrameLayout.LayoutParams paramsHint = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			paramsHint.topMargin = (int) (activity.getScale() * 0.35);
			settingHint.setLayoutParams(paramsHint);
			layout.addView(settingHint);

			Bitmap arrowButton = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/setting_icon_arrow.png").getAbsolutePath());

			if (activity.getZoomScale() != 1.0F) {
				arrowButton = CommonMethod.scaleBitmap(arrowButton, arrowButton.getWidth() * activity.getZoomScale(), arrowButton.getHeight() * activity.getZoomScale());
			}
			arrowIcon = new ImageView(getActivity());
			arrowIcon.setImageBitmap(arrowButton);

			// The arrow keeps its zoomed bitmap size and sits at 0.59 of the scale with a right
			// margin of 40 × rate; of the two gravity assignments, RIGHT is the one kept.
			FrameLayout.LayoutParams arrowIconParams = new FrameLayout.LayoutParams(arrowButton.getWidth(), arrowButton.getHeight());
			arrowIconParams.gravity = Gravity.TOP;
			arrowIconParams.topMargin = (int) (activity.getScale() * 0.59);
			arrowIconParams.rightMargin = (int) (40.0F * rate);
			arrowIconParams.gravity = Gravity.RIGHT;

			arrowIcon.setLayoutParams(arrowIconParams);
			layout.addView(arrowIcon);

			//生年月日を入力するためのテキストフィールドを作成
			String prefectureRequestString = resources.getString(R.string.birthday_hint);

			// The birthday field is a local TextView, so allFieldsFilled never sees it. Taps go to
			// BirthdayPickerClickListener, which receives this fragment and rate.
			final TextView birthdayField = new TextView(getActivity());

			birthdayField.setLines(1);

			birthdayField.setMaxLines(1);
			birthdayField.setHint(prefectureRequestString);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				birthdayField.setBackgroundDrawable(null);
			} else {
				birthdayField.setBackground(null);
			}
			birthdayField.setTextSize((int) (activity.getZoomScale() * 12.0F / activity.scaleFactor2));
			birthdayField.setGravity(Gravity.RIGHT);
			birthdayField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			// birthdayPicking is set while this form is built.
			birthdayPicking = true;
			// The field box is 400 × 90 rate units, right-aligned with a 75 × rate margin. Its top
			// is at 0.55 of the scale, or 0.56 when Build.MODEL contains the one model string
			// checked here.
			FrameLayout.LayoutParams birthdayParams = new FrameLayout.LayoutParams((int) (400.0F * rate), (int) (90.0F * rate));
			birthdayParams.gravity = Gravity.RIGHT;
			birthdayParams.topMargin = (int) (activity.getScale() * 0.55);
			if (deviceModel.contains("Google Nexus 6")) {
				birthdayParams.topMargin = (int) (activity.getScale() * 0.56);
			}
			birthdayParams.rightMargin = (int) (75.0F * rate);
			birthdayField.setLayoutParams(birthdayParams);
			//生年月日フィールドのクリックリスナーを追加
			birthdayField.setOnClickListener(new BirthdayPickerClickListener(this, rate));

			layout.addView(birthdayField);

			ImageView settingAttribute = new ImageView(getActivity());
			Bitmap bitmapAttribute = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_user_attribute.png").getAbsolutePath());
			if (scale != 1.0F) {
				bitmapAttribute = CommonMethod.scaleBitmap(bitmapAttribute, bitmapAttribute.getWidth() * scale, bitmapAttribute.getHeight() * scale);
			}

			settingAttribute.setImageBitmap(bitmapAttribute);
			FrameLayout.LayoutParams paramsAttribute = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			paramsAttribute.topMargin = (int) (activity.getScale() * 0.725);

			settingAttribute.setLayoutParams(paramsAttribute);

			layout.addView(settingAttribute);

			String dialog_title = resources.getString(R.string.dialog_attribute_title);

			String dialog_lines[] = resources.getStringArray(R.array.array_gender_attr);
			final ArrayList<String> genderList = new ArrayList<String>();
			for (String line : dialog_lines) {
				genderList.add(line);
			}

			genderDialog = CommonMethod.createDropdownSpinner(getActivity(), genderList);
			genderDialog.set_title(dialog_title);

			// Selections in this form update only the text views, and prefill comes from
			// memberInfo alone.
			AdapterView.OnItemSelectedListener genderListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!genderPending) {
						return;
					} else {
						genderPending = false;
					}
					String selection = genderList.get(position);
					genderText.setText(selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			genderDialog.setOnItemSelectedListener(genderListener);
			genderDialog.setOnItemSelectedEvenIfUnchangedListener(genderListener);

			String genderRequestString = resources.getString(R.string.member_attribute_hint);

			genderText = new TextView(getActivity());
			genderText.setTextColor(Color.rgb(61, 49, 28));
			genderText.setHint(genderRequestString);
			genderText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			genderText.setPadding(20, 0, 0, 0);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_g = RootActivityImpl.memberInfo.getGender();
			if (!memberRank_g.isEmpty() && !memberRank_g.equals("")) {
				genderText.setText(memberRank_g);
			}

			genderText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					genderPending = true;
					genderDialog.performClick();
				}
			});

			FrameLayout.LayoutParams genderParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			genderParams.gravity = Gravity.RIGHT;
			// Rows step by 0.135 of the scale: gender 0.725, age 0.86, interest 0.995 and hobby
			// 1.13. At scale 1080 that is 783, 928, 1074 and 1220.
			genderParams.topMargin = (int) (activity.getScale() * 0.725);

			genderDialog.setVisibility(View.INVISIBLE);
			layout.addView(genderDialog);

			genderText.setLayoutParams(genderParams);
			genderText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(genderText);


			String ageLines[] = resources.getStringArray(R.array.array_age_attr);
			final ArrayList<String> ageList = new ArrayList<String>();
			for (String line : ageLines) {
				ageList.add(line);
			}

			ageDialog = CommonMethod.createDropdownSpinner(getActivity(), ageList);
			ageDialog.set_title(dialog_title);

			AdapterView.OnItemSelectedListener ageListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!agePending) {
						return;
					} else {
						agePending = false;
					}
					String selection = ageList.get(position);
					ageText.setText(selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			ageDialog.setOnItemSelectedListener(ageListener);
			ageDialog.setOnItemSelectedEvenIfUnchangedListener(ageListener);

			ageText = new TextView(getActivity());
			ageText.setTextColor(Color.rgb(61, 49, 28));
			ageText.setHint(genderRequestString);
			ageText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			ageText.setPadding(20, 0, 0, 0);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_a = RootActivityImpl.memberInfo.getAge();
			if (!memberRank_a.isEmpty() && !memberRank_a.equals("")) {
				ageText.setText(memberRank_a);
			}

			ageText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					agePending = true;
					ageDialog.performClick();
				}
			});

			FrameLayout.LayoutParams ageParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			ageParams.gravity = Gravity.RIGHT;
			ageParams.topMargin = (int) (activity.getScale() * 0.86);

			ageDialog.setVisibility(View.INVISIBLE);
			layout.addView(ageDialog);
			ageText.setLayoutParams(ageParams);
			ageText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(ageText);

			TextView interestTitle = new TextView(getActivity());
			interestTitle.setTextColor(Color.rgb(187, 187, 187));
			interestTitle.setGravity(Gravity.CENTER_VERTICAL);
			interestTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
			interestTitle.setLines(2);
			interestTitle.setText(RootActivityImpl.appInfo.getUsersPropertyParam1Name());

			FrameLayout.LayoutParams interestTitle_params = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.2303), (int) (activity.getScale() * 0.1375));
			interestTitle_params.gravity = Gravity.LEFT;
			interestTitle_params.leftMargin = (int) (activity.getScale() * 0.046);
			interestTitle_params.topMargin = (int) (activity.getScale() * 0.995);
			interestTitle.setLayoutParams(interestTitle_params);
			layout.addView(interestTitle);

			if (RootActivityImpl.appInfo.getUsersPropertyParam1Values() != null) {
				interestDialog = CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam1Values());
			} else {
				interestDialog = CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<String>());
			}

			interestDialog.set_title(dialog_title);

			AdapterView.OnItemSelectedListener interestListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!interestPending) {
						return;
					} else {
						interestPending = false;
					}
					String selection = (String) RootActivityImpl.appInfo.getUsersPropertyParam1Values().get(position);
					interestText.setText(selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			interestDialog.setOnItemSelectedListener(interestListener);
			interestDialog.setOnItemSelectedEvenIfUnchangedListener(interestListener);

			interestText = new TextView(getActivity());
			interestText.setTextColor(Color.rgb(61, 49, 28));
			interestText.setHint(genderRequestString);
			interestText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			interestText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			interestText.setPadding(20, 0, 0, 0);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_i = RootActivityImpl.memberInfo.getPropertyParam1();
			if (!memberRank_i.isEmpty() && !memberRank_i.equals("")) {
				interestText.setText(memberRank_i);
			}

			interestText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					interestPending = true;
					interestDialog.performClick();
				}
			});

			FrameLayout.LayoutParams interestParams = new FrameLayout.LayoutParams((int) activity.getScale(), (int) (activity.getScale() * 0.1375));
			interestParams.gravity = Gravity.RIGHT;
			interestParams.topMargin = (int) (activity.getScale() * 0.995);
			interestDialog.setVisibility(View.INVISIBLE);
			layout.addView(interestDialog);

			interestText.setLayoutParams(interestParams);
			interestText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(interestText);

			TextView hobbyTitle = new TextView(getActivity());
			hobbyTitle.setTextColor(Color.rgb(187, 187, 187));
			hobbyTitle.setGravity(Gravity.CENTER_VERTICAL);
			hobbyTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F / activity.scaleFactor2);
			hobbyTitle.setLines(2);
			hobbyTitle.setText(RootActivityImpl.appInfo.getUsersPropertyParam2Name());
			hobbyTitle.setEllipsize(TextUtils.TruncateAt.END);

			FrameLayout.LayoutParams hobbyTitle_params = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.2303), (int) (activity.getScale() * 0.1375));
			hobbyTitle_params.gravity = Gravity.LEFT;
			hobbyTitle_params.leftMargin = (int) (activity.getScale() * 0.046);
			hobbyTitle_params.topMargin = (int) (activity.getScale() * 1.13);
			hobbyTitle.setLayoutParams(hobbyTitle_params);
			layout.addView(hobbyTitle);

			if (RootActivityImpl.appInfo.getUsersPropertyParam2Values() != null) {
				hobbyDialog = CommonMethod.createDropdownSpinner(getActivity(), RootActivityImpl.appInfo.getUsersPropertyParam2Values());
			} else {
				hobbyDialog = CommonMethod.createDropdownSpinner(getActivity(), new ArrayList<String>());
			}

			hobbyDialog.set_title(dialog_title);

			AdapterView.OnItemSelectedListener hobbyListener = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (!hobbyPending) {
						return;
					} else {
						hobbyPending = false;
					}
					String selection = (String) RootActivityImpl.appInfo.getUsersPropertyParam2Values().get(position);
					hobbyText.setText(selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			};
			hobbyDialog.setOnItemSelectedListener(hobbyListener);
			hobbyDialog.setOnItemSelectedEvenIfUnchangedListener(hobbyListener);

			hobbyText = new TextView(getActivity());
			hobbyText.setTextColor(Color.rgb(61, 49, 28));
			hobbyText.setHint(genderRequestString);
			hobbyText.setTextSize(activity.getZoomScale() * 16.0F / activity.scaleFactor2);
			hobbyText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			hobbyText.setPadding(20, 0, 0, 5);

			//会員が既存の値を保有していた場合はテキストの値を変更する
			String memberRank_h = RootActivityImpl.memberInfo.getPropertyParam2();
			if (!memberRank_h.isEmpty() && !memberRank_h.equals("")) {
				hobbyText.setText(memberRank_h);
			}

			hobbyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hobbyPending = true;
					hobbyDialog.performClick();
				}
			});

			FrameLayout.LayoutParams hobbyParams = new FrameLayout.LayoutParams((int) (activity.getScale() * 0.547), (int) (activity.getScale() * 0.1375));
			hobbyParams.gravity = Gravity.RIGHT;
			hobbyParams.topMargin = (int) (activity.getScale() * 1.13);
			hobbyDialog.setVisibility(View.INVISIBLE);
			layout.addView(hobbyDialog);

			hobbyText.setLayoutParams(hobbyParams);
			hobbyText.setPadding(0, 0, (int) (activity.getScale() * 0.046), 0);
			layout.addView(hobbyText);

			// favoriteContentHeight starts at 0.895 of the scale plus 35 × rate. When favorites
			// are on, it grows by the FavoriteView's height plus another 35 × rate.
			int topMargin = (int) (activity.getScale() * 0.895);

			int favoriteContentSize = (int) (35.0F * rate);
			int favoriteContentHeight = topMargin + favoriteContentSize;

			if (RootActivityImpl.appInfo.isFavoriteShopFlag()) {
				FavoriteView favoriteView = new FavoriteView(getActivity());
				favoriteView.buildFavorites(activity, true);
				favoriteView.setOnFavoriteChangeFrameCallbackListener(this);
				FrameLayout.LayoutParams favoriteLayoutParams;
				// Height padding: +50 for widths 1080 and 1440 to 1600, +100 otherwise; the top is
				// 1.175 × scale plus 55 × rate.
				if (screenWidth >= 1440 && screenWidth <= 1600) {
					favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 50);
				} else if (screenWidth == 1080) {
					favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 50);
				} else {
					favoriteLayoutParams = new FrameLayout.LayoutParams((int) activity.getScale(), favoriteView.contentHeight + 100);
				}
				favoriteLayoutParams.topMargin = (int) (activity.getScale() * 1.175) + (int) (rate * 55.0F);
				favoriteView.setLayoutParams(favoriteLayoutParams);

				layout.addView(favoriteView);

				favoriteContentHeight += favoriteView.contentHeight + favoriteContentSize;

				if (RootActivityImpl.adCache.getFavoriteIds() != null && RootActivityImpl.adCache.getFavoriteIds().size() != 0) {
					selectedIds.addAll(RootActivityImpl.adCache.getFavoriteIds());
				}
			}

			ImageButton startButton = new ImageButton(getActivity());
			startButton.setScaleType(ScaleType.CENTER_CROP);

			Bitmap bitmapStart = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/btn_start.png").getAbsolutePath());

			startButton.setImageBitmap(scale != 1.0F
					? CommonMethod.scaleBitmap(bitmapStart, bitmapStart.getWidth() * scale, bitmapStart.getHeight() * scale)
					: bitmapStart);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				startButton.setBackgroundDrawable(null);
			} else {
				startButton.setBackground(null);
			}

			FrameLayout.LayoutParams closebuttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			closebuttonParams.gravity = Gravity.LEFT | Gravity.TOP;
			closebuttonParams.leftMargin = 0;
			closebuttonParams.topMargin = favoriteContentHeight;
			// The start button sits 0.355 of the scale below favoriteContentHeight, with a bottom
			// margin of 0.04 of the scale. Example: scale 1080 with favoriteContentHeight 1576
			// gives 1576 + 383 = 1959.
			closebuttonParams.topMargin = (int) (favoriteContentHeight + activity.getScale() * 0.355);
			closebuttonParams.bottomMargin = (int) (activity.getScale() * 0.04);
			startButton.setLayoutParams(closebuttonParams);
			layout.addView(startButton);

			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same validation and single-submit rules as the other start buttons; the
					// birthday is not part of the check.
					if (attributeRequired) {
						if (!allFieldsFilled()) {
							callback.navigateTo(tag, "ATTR_ALERT", null);
							return;
						}
						if (favoritesEnabled && !hasSelectedIds()) {
							callback.navigateTo(tag, "ATTR_ALERT", null);
							return;
						}
					}

					if (registSubmitted) return;
					registSubmitted = true;
					Bundle bundle = new Bundle();
					if (RootActivityImpl.memberInfo.getMemberId() != null && !RootActivityImpl.memberInfo.getMemberId().equals("")) {
						bundle.putBoolean("ATTR_REGIST", true);
					} else {
						bundle.putBoolean("ATTR_REGIST", false);
					}
					callback.navigateTo(tag, "member_regist", bundle);
				}
			});
		} catch (Exception e) {}
	}

	/**
	 * 選択済みお気に入りの一行
	 */
	public class ItemRow extends TableRow {

		/**
		 * ItemRow is an inner, non-static class, so it reads the fragment's activity and
		 * listRowHeight directly. This field holds the divider bitmap most recently loaded by
		 * bindItem.
		 */
		Bitmap lineBitmap;

		public ItemRow(Context context) {
			super(context);
		}

		/**
		 * index is a position in categoryData's shop list, not a shop ID; the caller passes the
		 * loop index of a matching shop.
		 */
		public TableRow bindItem(int index) {

			// rate is density times zoom and sizes the padding and the divider.
			float rate = activity.getDensity() * activity.getZoomScale();

			FrameLayout frame = new FrameLayout(getActivity());

			TextView title = new TextView(getActivity());

			// The title is as wide as the scale and listRowHeight tall, with a white background,
			// left padding of 0.045 of the scale and vertical padding of 10 × rate. Example:
			// density 3 and zoom 1 give 30 px at the top and bottom.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) activity.getScale(), listRowHeight);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setLayoutParams(params);
			title.setSingleLine();
			title.setBackgroundColor(Color.parseColor("#FFFFFF"));
			title.setGravity(Gravity.CENTER_VERTICAL);
			int paddingLeft = (int) (activity.getScale() * 0.045);
			int paddingVertical = (int) (10.0F * rate);
			title.setPadding(paddingLeft, paddingVertical, (int) (15.0F * rate), paddingVertical);
			title.setTextColor(Color.rgb(187, 187, 187));
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0F);

			title.setText(((ShopItem2) RootActivityImpl.categoryData.getShopList().get(index)).getName());

			frame.addView(title);

			// The divider line is loaded for each row and stretched to the scale's width when zoom
			// is not 1. It is placed at listRowHeight, just under the title, and is 3 × rate tall.
			lineBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/common_line.png").getAbsolutePath());

			if (activity.getZoomScale() != 1.0F) {
				lineBitmap = CommonMethod.scaleBitmap(lineBitmap, activity.getScale(), lineBitmap.getHeight() * activity.getZoomScale());
			}

			ImageView lineImage = new ImageView(getActivity());
			lineImage.setImageBitmap(lineBitmap);
			lineImage.setScaleType(ScaleType.FIT_XY);
			FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (rate * 3.0F));
			lineParams.gravity = Gravity.LEFT | Gravity.TOP;
			lineParams.topMargin = listRowHeight;
			lineImage.setLayoutParams(lineParams);

			frame.addView(lineImage);

			addView(frame);

			// Returning this lets the caller bind and add the row in one expression.
			return this;
		}
	}

}
