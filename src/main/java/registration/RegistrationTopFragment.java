/*
 * Builds the registration start screen: a welcome image, then a stack of tappable cards that each
 * lead to a sign-up, existing-member, login, transfer or invite flow. onCreate reads string
 * resources and the shared app configuration to decide which optional cards appear. onCreateView
 * inflates a bare layout once and caches it, and run posts addButtonViews to the main thread to
 * fill it. Each card's click handler disables its siblings and calls callback.navigateTo with a
 * route name and a bundle. onPause and the invite dialog's cancel and empty-input paths re-enable
 * the cards through setButtonsClickable, and onResume sets up the host activity's header and flags
 * for this screen.
 */
package registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Implementing Runnable lets onCreateView hand this fragment to a new Thread, whose run only posts
 * the button-building work to the main thread.
 */
public class RegistrationTopFragment extends AbstractCommonFragment  implements Runnable {
	/**
	 * Cached inflated layout, kept across view recreation so the buttons are built once per
	 * fragment instance rather than on every onCreateView.
	 */
	RelativeLayout rootView;
	RootActivityImpl activity;
	RegistrationButton registerButton;
	RegistrationButton loginButton;
	RegistrationButton transferButton;
	RegistrationButton introduceButton;
	RegistrationButton existingMemberButton;
	DisplayMetrics displayMetrics;
	/**
	 * Kept as a field so the Send listener in showInviteDialog can read the number typed into the
	 * dialog it was placed in.
	 */
	EditText memberNumberInput;
	/**
	 * The show flags and hasMemberAccount are settled in onCreate before any view exists, then
	 * read by addButtonViews; hasMemberAccount is also checked again by the action 4 click
	 * handler.
	 */
	boolean showLoginButton = false;
	boolean showTransferButton = true;
	boolean showIntroduceButton = true;
	boolean hasMemberAccount = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tag is passed as the source name in every callback.navigateTo call made from the card
		// handlers and the invite dialog.
		tag = "RegistrationTopFragment";

		// The cast requires the host to be RootActivityImpl; any other host throws
		// ClassCastException here.
		activity = (RootActivityImpl)getActivity();
		// Screen metrics used for every dp-to-pixel conversion in this class, including those
		// inside RegistrationButton.
		displayMetrics = getActivity().getResources().getDisplayMetrics();

		// Display a login button if new UI is enabled and account login is enabled
		showLoginButton = (Integer.parseInt(getString(R.string.use_new_ui)) == 1 &&
				Integer.parseInt(getString(R.string.use_account_login)) == 1);

		// Hide the transfer account button if the option is disabled
		if (!RootActivityImpl.appConfig2.isTransferEnabled()) {
			showTransferButton = false;
		}

		// Hide the introduction button if the referral feature is disabled
		if (!RootActivityImpl.appConfig2.isIntroduceEnabled()) {
			showIntroduceButton = false;
		}

		// Show button for existing members
		hasMemberAccount = RootActivityImpl.appConfig2.isExistingMemberEnabled();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no layout is inflated and no
		// background thread is started.
		if(container == null) {
			return null;
		}

		// Reuse the loaded rootView if it already exists
		if (rootView != null) {
			// A cached view can still be attached to the previous container; detaching it first
			// avoids the IllegalStateException thrown when a view that already has a parent is
			// added again.
			ViewGroup parent = (ViewGroup)rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			return rootView;
		}

		if (rootView == null) {
			// Inflated with a null root, so the layout's own root is returned unattached and the
			// framework attaches it after this method returns.
			rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_registration_top, null);
			rootView.setBackgroundColor(Color.rgb(242, 240, 235));

			// The background thread only posts back to the main looper, so the buttons are built
			// on a later main-thread pass, after this method has returned the bare layout. That
			// post happens whenever a new layout is inflated here, including on a restored
			// fragment with no cached view.
			new Thread(this).start();
		}

		return rootView;
	}

	/**
	 * Runs on the main thread from the task posted in run. It appends views to registrationView in
	 * a fixed order: image, register, existing member, login, transfer, introduce. Each call adds
	 * a fresh set, so it must run once per inflated layout.
	 */
	private void addButtonViews() {
		LinearLayout registrationView = rootView.findViewById(R.id.registrationView);

		// Add the welcome image to the registration screen
		int imageGapPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
		// The welcome image is read from the app's image directory. With a zoom scale of 1.5, a
		// 200x100 bitmap is scaled to 300x150.
		Bitmap loader = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "install/install_welcome.png").getAbsolutePath());
		Bitmap bitmap;
		// Exact float comparison: only a zoom of exactly 1.0 skips scaling and uses the loaded
		// bitmap as is.
		if (activity.getZoomScale() != 1.0f) {
			bitmap = CommonMethod.scaleBitmap(loader, loader.getWidth() * activity.getZoomScale(), loader.getHeight() * activity.getZoomScale());
		} else {
			bitmap = loader;
		}
		ImageView imgView = new ImageView(getActivity());
		imgView.setImageBitmap(bitmap);
		// Set layout parameters for the image
		LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		imgParam.topMargin = imageGapPX;
		imgParam.bottomMargin = imageGapPX;
		imgView.setLayoutParams(imgParam);
		registrationView.addView(imgView);

		// Add user registration button
		String mainText = getResources().getString(R.string.registration_register_btn_main);
		String subText = getResources().getString(R.string.registration_register_btn_sub);

		registerButton = new RegistrationButton(getActivity());
		// Action codes select the branch in setAction's switch: 0 register, 1 transfer, 2
		// introduce, 3 login, 4 existing member.
		registerButton.setAction(0);
		registerButton.setLabels(mainText, subText);
		// On a density of 2.0, this 10dp gap becomes 20px, and the 30dp image gap above becomes
		// 60px.
		int gapPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
		// Set layout parameters for the button
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = imageGapPX;
		registerButton.setLayoutParams(param);
		registrationView.addView(registerButton);

		// Add button for existing members
		if (hasMemberAccount) {
			// The existing-member card takes its labels from the app configuration instead of
			// string resources.
			mainText = RootActivityImpl.appConfig2.getExistingMemberButtonMain();
			subText = RootActivityImpl.appConfig2.getExistingMemberButtonSub();

			existingMemberButton = new RegistrationButton(getActivity());
			existingMemberButton.setAction(4);
			existingMemberButton.setLabels(mainText, subText);
			param.topMargin = gapPX;
			existingMemberButton.setLayoutParams(param);
			registrationView.addView(existingMemberButton);
		}
		// Show login button
		if (showLoginButton) {
			mainText = getResources().getString(R.string.registration_login_btn_main);
			subText = getResources().getString(R.string.registration_login_btn_sub);

			loginButton = new RegistrationButton(getActivity());
			loginButton.setAction(3);
			loginButton.setLabels(mainText, subText);
			param.topMargin = gapPX;
			loginButton.setLayoutParams(param);
			registrationView.addView(loginButton);
		}
		// Show transfer button
		if (showTransferButton) {
			mainText = getResources().getString(R.string.registration_transfer_btn_main);
			subText = getResources().getString(R.string.registration_transfer_btn_sub);

			transferButton = new RegistrationButton(getActivity());
			transferButton.setAction(1);
			transferButton.setLabels(mainText, subText);
			param.topMargin = gapPX;
			transferButton.setLayoutParams(param);
			registrationView.addView(transferButton);
		}
		// Show introduction button
		if (showIntroduceButton) {
			mainText = getResources().getString(R.string.registration_introduce_btn_main);
			subText = getResources().getString(R.string.registration_introduce_btn_sub);

			introduceButton = new RegistrationButton(getActivity());
			introduceButton.setAction(2);
			introduceButton.setLabels(mainText, subText);
			param.bottomMargin = gapPX;
			introduceButton.setLayoutParams(param);
			registrationView.addView(introduceButton);
		}
	}

	/**
	 * Restores clickability after a card tap disabled the cards. It is called from onPause and
	 * from the invite dialog's cancel and empty-input branches. The null checks cover cards that
	 * addButtonViews did not create.
	 */
	public void setButtonsClickable() {
		if(registerButton != null){
			registerButton.setClickable(true);
		}
		if(transferButton != null){
			transferButton.setClickable(true);
		}
		if(introduceButton != null){
			introduceButton.setClickable(true);
		}
		if(existingMemberButton != null){
			existingMemberButton.setClickable(true);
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

	@Override
	public void onPause() {
		super.onPause();
		// Re-enabling on pause means that when the user returns after navigating away, the cards
		// disabled by the last tap can be tapped again.
		setButtonsClickable();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Every change to host state below is made only when the activity reference captured in
		// onCreate is set.
		if (activity != null) {
			activity.hasPendingNav = false;
			activity.clearPendingFlag();
			activity.callCount = 0;
			if (activity.homeFragment != null) {
				// Sets the header icons to states 3 and 4 first. When hasAppSettings is true, the
				// left side is then overwritten with icon 1 and listener 5, so this order must be
				// kept.
				activity.homeFragment.setLeftIconState(3);
				activity.homeFragment.setLeftClickListener(3);
				activity.homeFragment.setRightIconState(4);
				activity.homeFragment.setRightClickListener(4);
				if (activity.hasAppSettings) {
					activity.homeFragment.setLeftIconState(1);
					activity.homeFragment.setLeftClickListener(5);
				}
			}

			if (activity.contentFragment != null) {
				activity.setContentFragmentVisible(false);
			}
			// Navigation is switched on when any of these host flags is set; otherwise
			// isNaviEnabled keeps whatever value it already had.
			if (activity.isBookmarkMode || activity.couponListReady || activity.dataReady) {
				activity.isNaviEnabled = true;
			}
			if (activity.isAppCarMode) {
				activity.isNaviEnabled = true;
			}
			activity.isRegistrationTopShown = true;

			// Records one screen view per resume, using the analytics screen-name resource and
			// this class's fully qualified name.
			AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_registration), getClass().getName());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void run() {
		try {
			// A Handler on the main looper queues the task. Any exception from creating the
			// Handler or posting is caught and ignored, and then no cards are added.
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					addButtonViews();
					activity.setLoadingDialog(false);
					if (activity != null && activity.homeFragment != null) {
						activity.setNavigationVisible(true);
					}
				}
			});
		} catch (Exception e) {}
	}

	// Inner class for registration buttons
	public class RegistrationButton extends FrameLayout {

		public RegistrationButton(Context context) {
			super(context);
		}

		/**
		 * Builds the card content inside this FrameLayout: a vertical pair of bold labels, with an
		 * arrow icon layered on the right. Text sizes are scaled by zoom and truncated to int. A
		 * zoom of 1.5 gives 18 and 12; a zoom of 1.3 gives 15 (from 15.6) and 10 (from 10.4).
		 */
		public void setLabels(String mainLabel, String subLabel) {
			setBackgroundResource(R.drawable.favorite_table_bg);

			// Container for labels
			LinearLayout labelContainer = new LinearLayout(getContext());
			labelContainer.setOrientation(LinearLayout.VERTICAL);

			// Setup main label
			TextView mainLabelView = new TextView(getContext());
			mainLabelView.setTypeface(null, Typeface.BOLD);
			mainLabelView.setTextColor(Color.rgb(239, 59, 50));
			mainLabelView.setTextSize((int)(12.0f * activity.getZoomScale()));
			mainLabelView.setText(mainLabel);
			labelContainer.addView(mainLabelView);

			// Setup sub label
			TextView subLabelView = new TextView(getContext());
			subLabelView.setTypeface(null, Typeface.BOLD);
			subLabelView.setTextColor(Color.rgb(121, 121, 121));
			subLabelView.setTextSize((int)(8.0f * activity.getZoomScale()));
			subLabelView.setText(subLabel);
			labelContainer.addView(subLabelView);

			// Set layout parameters for the label container
			int marginTopPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
			int marginSidePX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
			int marginLowPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
			// The label container fills the card, and its 10dp top and bottom margins set the
			// card's height around the two labels.
			LayoutParams containerParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			containerParam.topMargin = marginTopPX;
			containerParam.leftMargin = marginSidePX;
			containerParam.bottomMargin = marginLowPX;
			labelContainer.setLayoutParams(containerParam);
			addView(labelContainer);

			// Setup arrow icon
			Bitmap loader = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "shop/infoIcon_arrow.png").getAbsolutePath());
			Bitmap arrowIconBitmap;
			if (activity.getZoomScale() != 1.0f) {
				arrowIconBitmap = CommonMethod.scaleBitmap(loader, loader.getWidth() * activity.getZoomScale(), loader.getHeight() * activity.getZoomScale());
			} else {
				arrowIconBitmap = loader;
			}
			ImageView arrowIcon = new ImageView(getActivity());
			arrowIcon.setImageBitmap(arrowIconBitmap);
			int marginRightPX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
			LayoutParams imgParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// FrameLayout stacks its children, so right and vertical-center gravity draws the
			// arrow over the right edge of the label container, inset by 5dp.
			imgParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			imgParam.rightMargin = marginRightPX;
			arrowIcon.setLayoutParams(imgParam);
			addView(arrowIcon);
		}

		/**
		 * Installs a click listener that captures type, which later picks the route in the switch.
		 * Only the register, transfer and introduce cards are disabled before the route runs;
		 * setButtonsClickable re-enables them.
		 */
		public void setAction(final int type) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// registerButton is not null-checked because addButtonViews always creates it
					// before any other card.
					registerButton.setClickable(false);	// Disable the register button
					if (transferButton != null) {
						transferButton.setClickable(false);	// Disable the transfer button if it exists
					}
					if (introduceButton != null) {
						introduceButton.setClickable(false);	// Disable the introduction button if it exists
					}

					// Handle various action types based on provided type
					switch (type) {
					// Registration process for new users
					case 0:
						// Type 0 branches on the use_new_ui resource. The new UI takes the first
						// matching route in order: user info edit, favorite shop registration,
						// introduction guide, and otherwise registration confirmation.
						if (Integer.parseInt(getString(R.string.use_new_ui)) == 1) {
							if (Integer.parseInt(getString(R.string.use_free_userinfo)) == 1 && activity.omiseViewModel.hasAppConfigData()) {
								// Direct to user info edit screen if free user info is enabled and user info exists
								callback.navigateTo(tag, "move_user_info_edit", null);

							} else if (RootActivityImpl.appInfo.isFavoriteShopRegisterEnabled()) {
								// Direct to favorite shop registration screen
								callback.navigateTo(tag, "move_user_register_favorite_shop", null);
							} else if (RootActivityImpl.appInfo.isIntroductionGuideEnabled()) {
								// Direct to introduction screen
								callback.navigateTo(tag, "move_introduction_guide", null);
							} else {
								// Navigate to registration confirmation
								callback.navigateTo(tag, "move_user_register_confirm", null);
							}
						} else {
							// If any of these three conditions holds, host flags choose between
							// member_regist and move_registration. Otherwise member_regist is
							// requested only with a network connection, and without one an error
							// alert is shown.
							if (activity.isRegisterName
									|| activity.isOfflineFlag
									|| RootActivityImpl.appInfo.useExternalRegistration()) {
								if (activity.isRegistrationBlocked) {
									// Member registration request if registration is blocked
									Bundle bundle = new Bundle();
									callback.navigateTo(tag, "member_regist", bundle);
								} else if (activity.isTermsAccepted) {
									// Member registration request if terms are accepted
									activity.isLoginRegistration = true;
									Bundle bundle = new Bundle();
									callback.navigateTo(tag, "member_regist", bundle);
								} else if (activity.isFragmentShown) {
									// Member registration request if a fragment is shown
									Bundle bundle = new Bundle();
									callback.navigateTo(tag, "member_regist", bundle);
								} else {
									// Navigate to registration
									callback.navigateTo(tag, "move_registration", null);
								}
							} else {
								// Request member registration if the network is available
								if (CommonMethod.isNetworkAvailable(getContext())) {
									Bundle bundle = new Bundle();
									// This is the only member_regist route that puts ATTR_REGIST
									// in its bundle; the other paths pass an empty bundle or an
									// INVITE value.
									bundle.putBoolean("ATTR_REGIST", false);
									callback.navigateTo(tag, "member_regist", bundle);
								} else {
									String dialogTitle = getContext().getResources().getString(R.string.dialog_error_title);
									String errorMessage = getContext().getResources().getString(R.string.communication_can_not_performed);
									String closeButtonText = getContext().getResources().getString(R.string.dialog_button_close);
									activity.showAlertDialog(dialogTitle, errorMessage, closeButtonText);
								}
							}
						}
						break;
					// Navigate to transfer account screen
					case 1:
						callback.navigateTo(tag, "move_transfer", null);
						break;
					// Show friend introduction dialog
					case 2:
						showInviteDialog();
						break;
						// Navigate to user account login screen
					case 3:
						// Handle logic based on whether terms are accepted or not
						if (activity.isTermsAccepted) {
							// Sets the host's isLoginRegistration flag before requesting
							// member_regist, the same as the terms-accepted path for type 0.
							activity.isLoginRegistration = true;	// Member registration
							Bundle bundle = new Bundle();
							callback.navigateTo(tag, "member_regist", bundle);
						} else {
							Bundle bundlePatchbug = new Bundle();
							// The login route receives IS_REGISTRATION_TOP set to true. Other
							// routes here either pass null or a bundle without this key.
							bundlePatchbug.putBoolean("IS_REGISTRATION_TOP", true);
							callback.navigateTo(tag, "move_user_account_login", bundlePatchbug);
						}
						break;
					// Existing member registration
					case 4:
						if (hasMemberAccount) {
							// The host flag is set before navigating, so it is already in place
							// when the member_regist route is handled.
							activity.isExistingMemberRegistration = true;
							Bundle bundle = new Bundle();
							callback.navigateTo(tag, "member_regist", bundle);
						} else {
							// Navigate to registration screen
							callback.navigateTo(tag, "move_registration", null);
						}
						break;
					}
				}
			});
		}

		/**
		 * Opens a dialog that asks for a member number. setCancelable(false) on the shown dialog
		 * means back presses and outside taps do not dismiss it; only Send or Cancel closes it,
		 * and Cancel re-enables the cards.
		 */
		private void showInviteDialog() {
			memberNumberInput = new EditText(getActivity());
			// TYPE_CLASS_NUMBER brings up a numeric keyboard for the member number.
			memberNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
			String title = getContext().getResources().getString(R.string.dialog_introduce_title);
			String send = getContext().getResources().getString(R.string.dialog_button_send);
			String cancel = getContext().getResources().getString(R.string.dialog_button_cancel);
			new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setView(memberNumberInput)
			.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setButtonsClickable();
				}
			})
			.setPositiveButton(send, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String memberNumberText = CommonMethod.getViewText(memberNumberInput);
					// Empty input re-enables the cards and shows an error alert. Non-empty text is
					// passed under INVITE to member_regist, and the cards stay disabled until
					// onPause re-enables them.
					if (memberNumberText.equals("")) {
						setButtonsClickable();
						String dialogTitle = getContext().getResources().getString(R.string.dialog_error_title);
						String errorMessage = getContext().getResources().getString(R.string.dialog_member_number_empty_error);
						String closeBtnText = getContext().getResources().getString(R.string.dialog_button_close);
						activity.showAlertDialog(dialogTitle, errorMessage, closeBtnText);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("INVITE", memberNumberText);
						callback.navigateTo(tag, "member_regist", bundle);
					}
				}
			}).show().setCancelable(false);
		}
	}
}
