/*
 * Shows the detail screen for one coupon. The coupon record is found by the COUPON_ID argument. A
 * background thread then waits 400 ms and posts back to the main thread, which builds either a
 * scratch-off seal (for a promotion coupon that is not yet scratched) or the full coupon card. The
 * card is a CouponBoxView with a header, description, optional remote image, info rows and a
 * countdown clock; a Timer drives the clock and posts each tick to the fragment's handler. The use
 * button runs a chain of confirmation dialogs that lead to the COUPON_USE route or to a
 * CouponBarcodeDialogFragment. That dialog's callbacks and handleUseResult feed back into the
 * countdown and the busy flag. Time is estimated from the coupon record's current time plus device
 * time elapsed since a stored system time.
 */
package jp.gartador.rakuen.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.settings.CouponListParser;
import com.google.gson.reflect.TypeToken;
import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.AnalyticsLogger;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.CustomLinkMovementMethod;
import jp.gartador.rakuen.network.accessor.PalletImageLoader;

/**
 * Acts as the Runnable for the delayed layout build, as the link listener for the description
 * text, and as the listener that the barcode dialog reports expiry and dismissal to.
 */
public class CouponDetailFragment extends AbstractCommonFragment implements Runnable,
    CustomLinkMovementMethod.OnLinkClickListener, CouponBarcodeDialogFragment.DialogListener {

	/**
	 * Inflated once in onCreateView and returned again on later calls while it exists; onDestroy
	 * empties it and sets it to null, and the delayed build in run() checks it for null.
	 */
	RelativeLayout 	rootLayout;	//	メインビュー

	/**
	 * Created in onCreateView before any layout exists, then added to the card by
	 * CouponBoxView.buildView, which also sets its colors, text and movement method.
	 */
	TextView descriptionView;
	/**
	 * Pixel width of the display, read in onCreate; buildView uses it to raise text sizes on
	 * screens 1440 to 1600 px wide.
	 */
	int screenWidth;
	/**
	 * Validity window chosen in onCreate by category; a null endDate means the term row shows the
	 * unlimited text and no countdown clock is built.
	 */
	private Date startDate;
	private Date endDate;

	/**
	 * Set to true only by buildLayout for birthday coupons and cleared on every onResume; while
	 * true the use button skips its not-started check and the clock measures from now to endDate.
	 */
	boolean isBirthCoupon = false;
	/**
	 * Remaining milliseconds computed on the latest countdown tick, also written into
	 * activity.extraParams under couponId.
	 */
	public double countTime  ;

	/**
	 * First record in RootActivityImpl.couponData whose record id equals couponId; it stays null
	 * when no record matches or the id is -1.
	 */
	CouponListParser.CouponRecord coupon;
	/**
	 * The most recent use-flow AlertDialog; stopCountdown dismisses it if it is still showing when
	 * a normal expiry is reached.
	 */
	AlertDialog dialog = null;

	/**
	 * Counts failed use attempts in handleUseResult; five failures retry, the sixth in a row shows
	 * an error and resets it to zero.
	 */
	int retryCount = 0;	//	クーポン利用処理のリトライカウンタ
	/**
	 * Barcode dialog opened after the user confirms use; onTimeExpired dismisses and clears it,
	 * and stopCountdown navigates away only when it is not visibly showing.
	 */
	CouponBarcodeDialogFragment couponUseDialog = null;

	/**
	 * Assigned in buildLayout only when a use button is built; the click handler disables it at
	 * once and enableUseButton turns it back on.
	 */
	ImageButton useButton;

	/**
	 * Estimated current time, in milliseconds, on the coupon's clock; startCountdown and buildView
	 * set it and each countdown tick adds exactly 1000, so remaining time is the deadline minus
	 * this value.
	 */
	long timeOffset;
	CouponBoxView boxView;
	/**
	 * Non-null only while the countdown runs; startCountdown uses this as its already-started
	 * guard, and stopCountdown and onDestroy cancel and clear it.
	 */
	Timer timer = null;
	/**
	 * The no-argument constructor binds this handler to the looper of the thread that constructs
	 * the fragment; countdown ticks are posted through it so view updates run there.
	 */
	Handler handler = new Handler();
	CustomLinkMovementMethod linkHandler;
	Resources	resources;
	RootActivityImpl activity;

	/**
	 * Set to System.nanoTime() each time startCountdown creates the timer.
	 */
	long timerStartTime = 0L;
	/**
	 * couponId is the record id from the arguments; couponBaseId is taken from the matched
	 * record's getCouponsId and is passed with the no-barcode use route.
	 */
	int couponId = 0;
	int couponBaseId = 0;

	/**
	 * Set when a reserve dialog goes through checkCallPermission and cleared by that dialog's
	 * buttons; while set, onResume runs the permission check again so the dialog can appear after
	 * the permission screen returns.
	 */
	private boolean alreadyPressedCallButton = false;
	private AlertDialog callAlertDialog = null;
	/**
	 * Limits the permission request to once per onStart when the system reports that no rationale
	 * should be shown; onStart clears it.
	 */
	private boolean firstExternalDisplay = false;

	/**
	 * Set when a use confirmation opens; the No buttons clear it and onDismissed copies the
	 * barcode dialog's value, and while it is true a click opens no new confirmation.
	 */
	boolean busy = false; // busy on any dialog
	/**
	 * Readable valid time rebuilt on each click from appConfig3's hours:minutes string and used as
	 * the prefix of the barcode confirmation message.
	 */
	String limitation = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tag identifies this screen to callback.navigateTo on every route change made below.
		tag = "CouponDetailFragment" ;

		// The arguments and dates are set up once per instance, on recreation from saved state as
		// well.
		if(activity==null) {

			// The cast requires the host activity to be a RootActivityImpl; the loading dialog
			// turned on here is turned off by the posted build in run().
			activity = (RootActivityImpl) getActivity();
			resources = getActivity().getResources();
			activity.setLoadingDialog(true);

			DisplayMetrics disp = getResources().getDisplayMetrics();
			screenWidth = disp.widthPixels;
			// The stored session entry is read back. The JSON is parsed only
			// when the stored string is not empty.
			String sessionCountStr = AppSettings.getInstance(getContext()).getSessionCountJson(activity.appId);
			if(!sessionCountStr.isEmpty()) {

				Gson gson = new Gson();
				activity.sessionCount = gson.fromJson(sessionCountStr, new TypeToken<HashMap<Integer, Long>>(){}.getType());
			}

			Bundle args = getArguments();
			// getInt returns 0 when the key is absent, so only an explicit -1 skips the record
			// lookup below.
			couponId = args.getInt("COUPON_ID");
			// The id is stored on the shared member info before the lookup, whether or not a
			// record matches.
			RootActivityImpl.memberInfo.setCouponId(couponId);
			if (couponId != -1) {
				// Linear search over the cached record list; the first record with the matching id
				// wins and any later duplicate is ignored.
				ArrayList<CouponListParser.CouponRecord> tmpList = RootActivityImpl.couponData.getEntries();
				for (CouponListParser.CouponRecord item : tmpList) {
					if (item.getRecordId() == couponId) {
						coupon = item;
						break;
					}
				}
			}

			if(coupon!=null) {
				couponBaseId = coupon.getCouponsId();

				// The read mark was sent when the coupon was first opened; on a restore the
				// activity's loader is not made yet.
				if(savedInstanceState==null)
					activity.postArrayPayload("coupon", String.valueOf(coupon.getRecordId()));

				// Birthday, stamp, install and introduce coupons take their window from the
				// record's own issue and expiry dates; all other categories use the coupon
				// definition's expiration start and end.
				if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_BIRTH ||
						coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_STAMP ||
						coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_INSTALL ||
						coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_INTRODUCE){
					this.startDate = coupon.getIssueDate();
					this.endDate = coupon.getExpiryDate();
					// An expiry equal to the issue date is treated as having no limit: clearing
					// endDate makes the term row show the unlimited text and skips the countdown.
					if(endDate!=null && startDate.compareTo(endDate) ==0){
						endDate = null;
					}
				}else{
					this.startDate = coupon.getCoupon().getExpirationStart();
					this.endDate =  coupon.getCoupon().getExpirationEnd();
				}
			}

		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// When saved state exists and the root is still held, it is returned as is; a new instance
		// or a cleared root is inflated and filled again.
		if(savedInstanceState==null || rootLayout==null) {
			rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_coupon_detail, null);

			// ファイルから画像を取得
			Bitmap bmp = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "common/bg_wood.png").getAbsolutePath());
			BitmapDrawable bg_image = new BitmapDrawable(getResources(), bmp);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
				//16未満と以上でメソッドが異なる
				rootLayout.setBackgroundDrawable(bg_image);
			}else{
				rootLayout.setBackground(bg_image);
			}

			descriptionView = new TextView(getActivity());
            // Only web URLs become links, and setOnLinkClickListener below routes taps on them to
            // onLinkClick.
            descriptionView.setAutoLinkMask(Linkify.WEB_URLS);
            descriptionView.setLinksClickable(true);
            linkHandler = (CustomLinkMovementMethod) CustomLinkMovementMethod.getInstance();
            linkHandler.setOnLinkClickListener(this);
			// Building is deferred to run(), which sleeps on this new thread and then posts to the
			// main looper, so onCreateView returns the empty root right away.
			Thread th = new Thread(this);
			th.start();

		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
	    // Cancelling the timer first stops further ticks from posting text updates into views that
	    // are about to be removed.
	    if (timer != null) {
            timer.cancel();
            timer = null;
        }

		// A null rootLayout also makes a build still pending in run() skip the layout, although it
		// still hides the loading dialog.
		if (this.rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		super.onDestroy();
	}
	//	クーポンの使用ボタンを実現
	private View.OnClickListener useButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// isAppInForeground is raised for the whole flow and lowered by the dialog buttons
			// that end it.
			activity.isAppInForeground = true;
			// Disabling the button first blocks repeated clicks; most dialog buttons re-enable it
			// through enableUseButton, while the no-barcode Yes button leaves it disabled as it
			// navigates away.
			useButton.setClickable(false);

			String hour = resources.getString(R.string.date_hour);
			String minute = resources.getString(R.string.date_minute);
			// The configured valid time must be an hours:minutes string of two integers. Example:
			// 1:30 gives 1, the hour text, 30 and the minute text; 0:15 gives 15 and the minute
			// text; 2:00 gives 2 and the hour text.
			String[] time= activity.appConfig3.getCouponValidTime().split(":");
			int limit_hour = Integer.valueOf(time[0]);
			int limit_minute = Integer.valueOf(time[1]);
			if(limit_hour==0){
				limitation = String.valueOf(limit_minute)+ minute ;
			}else if(limit_minute ==0){
				limitation = String.valueOf(limit_hour)+ hour ;
			}else{
				limitation = String.valueOf(limit_hour)+ hour +String.valueOf(limit_minute)+ minute ;
			}

			long nowTime = Calendar.getInstance().getTimeInMillis();
			long getTime = AppSettings.getInstance(activity.getApplicationContext()).getSystemTime(activity.appId);
			// Device time elapsed since the stored system time.
			long systemTime = nowTime - getTime;
			long startedTime  = startDate!=null?startDate.getTime():0L;
			long used =  (coupon.getCurrentTime() == null) ? new Date().getTime() : coupon.getCurrentTime().getTime();
			// The coupon's current time (or the device time when absent) plus that elapsed time
			// must pass startDate; a null startDate counts as 0. Example: current time 10,000,
			// stored 5,000 and now 8,000 give 13,000, which is started for a start of 12,000 but
			// not for 14,000.
			boolean isStarted = used + systemTime > startedTime ? true : false;
			//	利用開始前のクーポン（誕生日クーポン以外）はエラーダイアログを開く
			if(!isStarted && !isBirthCoupon){
                String title = resources.getString(R.string.dialog_confirm_title);
                String content = resources.getString(R.string.dialog_coupon_invalid);
                String confirm = resources.getString(R.string.dialog_button_close);
               dialog = new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(content)
					.setPositiveButton(confirm, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick( DialogInterface dialog, int which) {
						activity.isAppInForeground = false;
						enableUseButton();
                    }
                }).show();
                // Dialogs in this flow are non-cancelable, so their buttons are the only way out,
                // and those buttons restore the flags and the use button.
                dialog.setCancelable(false);
				return;
			}

			// While busy is set by an earlier confirmation, a click does nothing more and the
			// button stays unclickable.
			if(!busy){
				busy = true;
				//	クーポン利用確認のダイアログ生成
				String title = resources.getString(R.string.dialog_confirm_title);
                // Coupons with neither barcode take a plain yes/no confirmation and go straight to
                // the use route; coupons with a barcode go through the session check below.
                if((coupon.getBarcode1() == null) && (coupon.getBarcode2() == null)){
                    String confirm_yes =resources.getString(R.string.dialog_button_yes);
                    String confirm_no =resources.getString(R.string.dialog_button_no);
                    String content = resources.getString(R.string.dialog_coupon_use);
                    //使用ボタンが押された時の処理
                    dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(content)
                            .setPositiveButton(confirm_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
									Bundle bundle = new Bundle();
									bundle.putString("CATEGORY", getString(R.string.ga_coupon_detail));
									bundle.putString("ACTION", getString(R.string.ga_coupon_use_act));
									bundle.putString("LABEL", getString(R.string.ga_coupon_use));
									AnalyticsLogger.logEvent(activity.getAnalytics(), getString(R.string.ga_coupon_detail), bundle);

									Bundle bundle2 = new Bundle();
									bundle2.putInt("COUPON_ID", couponId);
									bundle2.putInt("COUPON_BASE_ID", couponBaseId);
									// Both the record id and the base id are passed to the
									// COUPON_USE route.
									callback.navigateTo(tag, "COUPON_USE",bundle2);

									// A one-element message list is handed to showMessagesAsync
									// right after navigation starts.
									List<String> list = Arrays.asList("9");
									showMessagesAsync(getActivity(), list);

                                }
                            }).setNegativeButton(confirm_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining ends the flow: busy is cleared so a later click
                                    // can open the confirmation again.
                                    busy = false;
                                    enableUseButton();
				                    activity.isAppInForeground = false;
                                }
                            }).show();
                    dialog.setCancelable(false);
                }else {
					// sessionCount maps record ids to a stored time in epoch milliseconds; an
					// entry still ahead of the device clock lets the barcode confirmation open
					// again.
					if(activity.sessionCount != null && activity.sessionCount.containsKey(couponId)) {
						if(activity.sessionCount.get(couponId) > 0L) {
							long remainingMillis = activity.sessionCount.get(couponId);
							long nowMillis = System.currentTimeMillis();
							// Example: an entry of 1,000,000 with now at 940,000 leaves 60,000 ms,
							// so the confirmation opens; with now at 1,000,001 the result is
							// negative and control falls through to the interval message.
							remainingMillis = remainingMillis - nowMillis;
							if(remainingMillis > 0) {
								String confirm_yes = resources.getString(R.string.dialog_button_yes);
								String confirm_no = resources.getString(R.string.dialog_button_no);

								dialog = new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(limitation + resources.getString(R.string.dialog_coupon_barcode_user))
									.setPositiveButton(confirm_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Bundle bundle = new Bundle();
											bundle.putString("CATEGORY", getString(R.string.ga_coupon_detail));
											bundle.putString("ACTION", getString(R.string.ga_coupon_use_act));
											bundle.putString("LABEL", getString(R.string.ga_coupon_use));
											AnalyticsLogger.logEvent(activity.getAnalytics(), getString(R.string.ga_coupon_detail), bundle);
											// The button is re-enabled here, but busy stays set
											// until the barcode dialog reports its own value
											// through onDismissed.
											enableUseButton();

											Bundle bundle2 = new Bundle();
											bundle2.putInt("COUPON_ID", couponId);
											FragmentManager manager = activity.getSupportFragmentManager();
											FragmentTransaction transaction = manager.beginTransaction();
											couponUseDialog = CouponBarcodeDialogFragment.newInstance();
											// With this fragment as listener, the dialog's expiry
											// and dismissal come back through onTimeExpired and
											// onDismissed.
											couponUseDialog.setListener(CouponDetailFragment.this);
											couponUseDialog.setArguments(bundle2);
											couponUseDialog.show(transaction, "Tag");
										}
									}).setNegativeButton(confirm_no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											busy = false;
											enableUseButton();
											activity.isAppInForeground = false;

										}
									}).show();
								dialog.setCancelable(false);
								// Returning skips the interval-time message that follows for zero
								// or past entries.
								return;
							}
						}

						// Reached when an entry exists but is zero or already past: the user sees
						// the interval message and is sent to the use route with the record id
						// only.
						String confirm = resources.getString(R.string.dialog_button_close);

						dialog = new AlertDialog.Builder(getActivity())
							.setTitle(resources.getString(R.string.dialog_confirm_title))
							.setMessage(resources.getString(R.string.dialog_coupon_barcode_confirm_interval_time))
							.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.isAppInForeground = false;
									enableUseButton();
									Bundle bundle = new Bundle();
									bundle.putInt("COUPON_ID", couponId);
									callback.navigateTo(tag, "COUPON_USE", bundle);
								}
							}).show();
						dialog.setCancelable(false);
					}else{
                            // No entry for this coupon yet: the same barcode confirmation is shown
                            // without any session check.
                            String confirm_yes = resources.getString(R.string.dialog_button_yes);
                            String confirm_no = resources.getString(R.string.dialog_button_no);

                            dialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(limitation + resources.getString(R.string.dialog_coupon_barcode_user))
                                    .setPositiveButton(confirm_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("CATEGORY", getString(R.string.ga_coupon_detail));
                                            bundle.putString("ACTION", getString(R.string.ga_coupon_use_act));
                                            bundle.putString("LABEL", getString(R.string.ga_coupon_use));
                                            AnalyticsLogger.logEvent(activity.getAnalytics(), getString(R.string.ga_coupon_detail), bundle);
                                            enableUseButton();

                                            Bundle bundle2 = new Bundle();
                                            bundle2.putInt("COUPON_ID", couponId);
                                            FragmentManager manager = activity.getSupportFragmentManager();
                                            FragmentTransaction transaction = manager.beginTransaction();
                                            couponUseDialog = CouponBarcodeDialogFragment.newInstance();
                                            couponUseDialog.setListener(CouponDetailFragment.this);
                                            couponUseDialog.setArguments(bundle2);
                                            couponUseDialog.show(transaction, "Tag");
                                        }
                                    }).setNegativeButton(confirm_no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            busy = false;
                                            enableUseButton();
                                            activity.isAppInForeground = false;

                                        }
                                    }).show();
                            dialog.setCancelable(false);
					}
				}
			}
		}
	};


	/**
	 * Called by the barcode dialog when its time runs out: the dialog is closed, the use route is
	 * opened again and maximum brightness is switched off.
	 */
	@Override
	public void onTimeExpired() {
		if (couponUseDialog != null) {
			couponUseDialog.dismiss();
			couponUseDialog = null;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("COUPON_ID", couponId);
		callback.navigateTo(tag, "COUPON_USE", bundle);
		CommonMethod.setMaxBrightnessEnabled(activity, false);
	}

	/**
	 * The barcode dialog passes its own busy state, which replaces this fragment's flag and so
	 * decides whether the next use-button click opens a new flow.
	 */
	@Override
	public void onDismissed(boolean busy) {
		this.busy = busy;
	}
	@Override
	public void onResume() {
		super.onResume();
		if(activity!=null) {
			activity.clearPendingFlag();
			if(activity.homeFragment!=null){
				activity.homeFragment.setLeftIconState(1);
				activity.homeFragment.setLeftClickListener(12);
				activity.homeFragment.setRightIconState(2);
				activity.homeFragment.setRightClickListener(2);
			}

			if(activity.contentFragment != null) {
				activity.addNavigationFooter("COUPON,", null);
				activity.setContentFragmentVisible(true);

			}
			// Cleared here and set again only when buildLayout runs for a birthday coupon, so it
			// can be false at click time after a resume.
			isBirthCoupon = false;
			// A set flag means a reserve-call dialog was waiting on the permission request, so the
			// check runs again and shows the dialog if permission has since been granted.
			if (this.alreadyPressedCallButton) {
				this.checkCallPermission();
			}
			AnalyticsLogger.logScreenView(activity.getAnalytics(), getString(R.string.ga_coupon_detail), getClass().getName());
		}
	}

	/**
	 * Shows callAlertDialog directly below Android M or when CALL_PHONE is already granted;
	 * otherwise it only requests the permission and leaves the dialog to the onResume retry.
	 */
	private void checkCallPermission() {
		this.alreadyPressedCallButton = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] _PERMISSIONS = { "android.permission.CALL_PHONE" };
			if (ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {

				// When no rationale is to be shown the request is made only once per onStart; when
				// a rationale is to be shown it is requested on every call.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), "android.permission.CALL_PHONE")) {
					if (!this.firstExternalDisplay) {
						this.firstExternalDisplay = true;
						ActivityCompat.requestPermissions(this.getActivity(), _PERMISSIONS, 1001);
					}
				} else {
					this.firstExternalDisplay = true;
					ActivityCompat.requestPermissions(this.getActivity(), _PERMISSIONS, 1001);
				}
			} else {
				this.callAlertDialog.show();
			}
		} else {
			this.callAlertDialog.show();
		}
	}
	/**
	 * Clearing the flag allows one more permission request each time the screen starts again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.firstExternalDisplay = false;
	}
	@Override
	public void run(){
		//	スレッドが立ち上がった際の遅延処理

		try{
			Thread.sleep(400);	//	スレッドのためしばし待つ
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (rootLayout != null) {
						// Only promotion coupons that are not yet scratched get the scratch seal;
						// every other coupon gets the full card.
						if (coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_PROMOTION
							&& coupon.isScratched() == false)
							buildScratchLayout();
						else
							buildLayout();
					}
					activity.setLoadingDialog(false);

				}
			});
		}catch(Exception ex){
		}
	}

	/**
	 * Replaces the wood background with a solid color, then adds the hit image and, on top of it,
	 * a ScratchView of the seal's size, both centered horizontally. Example: density 2 and zoom 1
	 * give height_scale 2, so the hit image starts 240 px down and the seal 210 px down.
	 */
	private void buildScratchLayout()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			//16未満と以上でメソッドが異なる
			rootLayout.setBackgroundDrawable(null);
		}else{
			rootLayout.setBackground(null);
		}
		rootLayout.setBackgroundColor(Color.parseColor("#C61511"));

		float height_scale= activity.getDensity()*activity.getZoomScale();

		// define content layout
		ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		FrameLayout contentFrame = (FrameLayout)scrollView.findViewById(R.id.coupon_detail_frame);

		try
		{
			Bitmap hit_image = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_scratch_hit.png").getAbsolutePath());
			// Images are rescaled only when zoom differs from 1; otherwise they keep the loaded
			// pixel size.
			if(activity.getZoomScale() != 1.0F)
				hit_image = CommonMethod.scaleBitmap(hit_image, hit_image.getWidth() * activity.getZoomScale(), hit_image.getHeight() * activity.getZoomScale());

			ImageView hitView = new ImageView(getActivity());
			hitView.setImageBitmap(hit_image);

			FrameLayout.LayoutParams hitParams = new FrameLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			hitParams.gravity = Gravity.CENTER_HORIZONTAL;
			hitParams.topMargin = (int)(120.0F * height_scale);
			hitView.setLayoutParams(hitParams);
			// FrameLayout draws later children on top, so the hit image added first lies under the
			// seal added next.
			contentFrame.addView(hitView);

			Bitmap seal_image = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_scratch_seal.png").getAbsolutePath());
			if(activity.getZoomScale() != 1.0F)
				seal_image = CommonMethod.scaleBitmap(seal_image, seal_image.getWidth() * activity.getZoomScale(), seal_image.getHeight() * activity.getZoomScale());

			ScratchView scrachView = new ScratchView(getActivity());

			// The view is sized to the scaled seal bitmap, which matches the bitmap ScratchView
			// draws at its origin.
			FrameLayout.LayoutParams sealParams = new FrameLayout.LayoutParams(
					seal_image.getWidth(),
					seal_image.getHeight());

			sealParams.gravity = Gravity.CENTER_HORIZONTAL;
			sealParams.topMargin = (int)(105.0F * height_scale);
			scrachView.setLayoutParams(sealParams);
			contentFrame.addView(scrachView);
	  	}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Builds the coupon card: a category-specific top frame image, the CouponBoxView body and a
	 * bottom frame image stacked vertically, then use and reserve buttons chosen by barcode,
	 * my-page and reserve settings, and finally starts the countdown.
	 */
	private void buildLayout() {

		float height_scale= activity.getDensity()*activity.getZoomScale();

		// define content layout
		ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
		FrameLayout contentFrame = (FrameLayout)scrollView.findViewById(R.id.coupon_detail_frame);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		// ファイルから画像を取得（カテゴリごとに枠の色が異なる）
		File frameFile;
		// The top frame image depends on the category; a birthday coupon also sets isBirthCoupon
		// here.
		if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_NORMAL || coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_CAMPAIGN) {
			frameFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_box_pat_upper_red.png");
		}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_BIRTH) {
			isBirthCoupon = true;
			frameFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_box_pat_upper_pink.png");
		}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_PROMOTION) {
			frameFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_box_pat_upper_gold.png");
		}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_STAMP) {
			frameFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_box_pat_upper_blue.png");
		}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_INSTALL) {
			frameFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_box_pat_upper_green.png");
		}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_INTRODUCE) {
			frameFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_box_pat_upper_orange.png");
		}else {
			frameFile = null;
		}
		Bitmap top_image = BitmapLoader.loadBitmap(frameFile.getAbsolutePath());
		if(activity.getZoomScale() != 1.0F){
			top_image = CommonMethod.scaleBitmap(top_image, top_image.getWidth() * activity.getZoomScale(), top_image.getHeight() * activity.getZoomScale());
		}
		// Card width is the screen scale minus a 16-unit zoomed margin on each side. Example:
		// scale 1080 and zoom 1 give 1048 px with a 16 px left margin.
		float scale_ratio = activity.getScale()-32*activity.getZoomScale();

		BitmapDrawable image = new BitmapDrawable(resources, top_image);
		ImageView frameView = new ImageView(getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			//16未満と以上でメソッドが異なる
			frameView.setBackgroundDrawable(image);
		}else{
			frameView.setBackground(image);
		}

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams((int)scale_ratio, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The zero factors leave only 30 * height_scale on top and 16 * zoom on the left; the
		// frame image's own size does not move it.
		frameParams.topMargin = (int)(0 * (top_image.getHeight() * activity.getDensity()) + 30 * height_scale);
		frameParams.leftMargin = (int)(0 * (top_image.getWidth()* activity.getDensity()) + 16* activity.getZoomScale());

		frameView.setLayoutParams(frameParams);
		layout.addView(frameView);

		// add box view (main container)
		boxView = new CouponBoxView(getActivity());
		// buildView must run before startCountdown at the end, because it creates the
		// countdownView that startCountdown checks.
		layout.addView(boxView.buildView());

		// ファイルから画像を取得
		File bottomFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_box_pat_under.png");
		Bitmap frame2_image = BitmapLoader.loadBitmap(bottomFile.getAbsolutePath());
		if(activity.getZoomScale() != 1.0F){
			frame2_image = CommonMethod.scaleBitmap(frame2_image, frame2_image.getWidth() * activity.getZoomScale(), frame2_image.getHeight() * activity.getZoomScale());
		}

		BitmapDrawable image2 = new BitmapDrawable(resources, frame2_image);
		LinearLayout boxLayout = new LinearLayout(getActivity());
		boxLayout.setOrientation(LinearLayout.HORIZONTAL);
		ImageView frameView2 = new ImageView(getActivity());
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			//16未満と以上でメソッドが異なる
			frameView2.setBackgroundDrawable(image2);
		}else{
			frameView2.setBackground(image2);
		}
		FrameLayout.LayoutParams frameParams2 = new FrameLayout.LayoutParams((int)scale_ratio, FrameLayout.LayoutParams.WRAP_CONTENT);
		frameView2.setLayoutParams(frameParams2);
		boxLayout.addView(frameView2);
		layout.addView(boxLayout);

		FrameLayout.LayoutParams layoutPargams = new FrameLayout.LayoutParams((int)scale_ratio, FrameLayout.LayoutParams.WRAP_CONTENT);

		// Example: height_scale 2 and a bottom image 50 px high give a top margin of 60 + 40 = 100
		// px.
		layoutPargams.topMargin = (int)(30* height_scale + 0.8*(frame2_image.getHeight()));
		layoutPargams.leftMargin = (int)(16* activity.getZoomScale());

		layout.setLayoutParams(layoutPargams);
		// Coupons without a barcode show no buttons when my page was requested; otherwise the
		// reserve flag picks a small use button beside a reserve button, or one centered full-size
		// use button.
		if(coupon.getBarcode1() == null && coupon.getBarcode2() == null) {
			if (activity.isMypageRequested) {
				layoutPargams.bottomMargin = (int) (100 * height_scale);
				layout.setLayoutParams(layoutPargams);
			} else {
				if (RootActivityImpl.appInfo.isReserveFlag()) {
					double scale_ratio1 = 0.4;
					// Each small button is 0.4 of the scale wide and 0.359 of that width high.
					// Example: scale 1080 gives 432 by 155 px.
					double button_width = (int) (scale_ratio1 * activity.getScale());
					LinearLayout totalLayout = new LinearLayout(getActivity());
					boxLayout.setOrientation(LinearLayout.HORIZONTAL);
					boxLayout.setPadding(0,0,0,0);

					File imageFile1 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_btn_use_small.png");
					Bitmap use_image = BitmapLoader.loadBitmap(imageFile1.getAbsolutePath());
					use_image = CommonMethod.scaleBitmap(use_image, button_width, (int) (button_width * 0.359));

					useButton = new ImageButton(getActivity());
					useButton.setOnClickListener(useButtonClickListener);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						//16未満と以上でメソッドが異なる
						useButton.setBackgroundDrawable(null);
					} else {
						useButton.setBackground(null);
					}
					useButton.setImageBitmap(use_image);
					useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

					LinearLayout.LayoutParams buttonbLayoutPargams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


					buttonbLayoutPargams.rightMargin = (int) (-10 * (activity.getZoomScale()));
					buttonbLayoutPargams.leftMargin = (int) (20 * height_scale);
					useButton.setRight(-10);
					useButton.setLayoutParams(buttonbLayoutPargams);
					// The use button goes first in the row and the reserve button is added to its
					// right.
					totalLayout.addView(useButton);


					//予約ボタンを実現
					File imageFile2 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_btn_reserve_small.png");
					Bitmap reserve_image = BitmapLoader.loadBitmap(imageFile2.getAbsolutePath());
					button_width = (int) (scale_ratio1 * activity.getScale());
					use_image = CommonMethod.scaleBitmap(reserve_image, button_width, (int) (button_width * 0.359));
					// The reserve button is kept in its own variable, so enableUseButton and the
					// countdown stop still act on the use button.
					ImageButton reserveButton = new ImageButton(getActivity());
					reserveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//url欄が登録されているか否か
							if (activity.appInfo.getReserveUrl() != null && !activity.appInfo.getReserveUrl().equals("")) {
								Bundle bundle = new Bundle();  //WebView遷移
								bundle.putString("MOVE_URL", activity.appInfo.getReserveUrl());
								bundle.putString("ACCESS", "1");  //APP内アクセス
								callback.navigateTo(tag, "move_web", bundle);
								return;
							}else if ((activity.appInfo.getReserveTel() != null && !activity.appInfo.getReserveTel().equals(""))) {
								// ダイアログ生成
								String title = resources.getString(R.string.dialog_confirm_title);
								// With a phone number the call confirmation is only created here;
								// checkCallPermission shows it once CALL_PHONE is granted.
								String content = resources.getString(R.string.dialog_call_confirm);
								String confirm_yes = resources.getString(R.string.dialog_button_yes);
								String confirm_no = resources.getString(R.string.dialog_button_no);

								//それ以外の場合は、保存してあるテキストを使ってダイアログを表示させる
								callAlertDialog = new AlertDialog.Builder(getActivity())
										.setTitle(title)
										.setMessage(content+ activity.appInfo.getReserveTel() )
										.setPositiveButton(confirm_yes, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Yes goes to the CALLING route and clears the
												// pending flag so onResume stops retrying the check.
												callback.navigateTo(tag, "CALLING", null);
												alreadyPressedCallButton = false;
											}
										}).setNegativeButton(confirm_no, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												alreadyPressedCallButton = false;
											}
										}).create();
								callAlertDialog.setCancelable(false);

								checkCallPermission();
							}else{
								//予約画面URLも電話番号もプロパティから情報が取得できなかった場合

								// ダイアログ生成
								String title = resources.getString(R.string.dialog_confirm_title);
								String content = resources.getString(R.string.dialog_reserve_unregister);
								String confirm = resources.getString(R.string.dialog_button_close);

								// With neither URL nor phone number the notice also goes through
								// checkCallPermission, and its close button navigates to CALLING
								// as well.
								callAlertDialog = new AlertDialog.Builder(getActivity())
										.setTitle(title)
										.setMessage(content)
										.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												callback.navigateTo(tag, "CALLING", null);
												alreadyPressedCallButton = false;
											}
										}).create();
								callAlertDialog.setCancelable(false);

								checkCallPermission();
							}


						}
					});
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						//16未満と以上でメソッドが異なる
						reserveButton.setBackgroundDrawable(null);
					} else {
						reserveButton.setBackground(null);
					}
					reserveButton.setImageBitmap(use_image);
					reserveButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					LinearLayout.LayoutParams buttonbLayoutPargams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					buttonbLayoutPargams2.gravity = Gravity.LEFT;
					reserveButton.setLayoutParams(buttonbLayoutPargams2);
					totalLayout.addView(reserveButton);

					LinearLayout.LayoutParams totalLayoutPargams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The row's top margin reuses the use button's left margin, 20 * height_scale.
					totalLayoutPargams.topMargin = buttonbLayoutPargams.leftMargin;
					totalLayoutPargams.bottomMargin = (int) (100 * height_scale);
					totalLayout.setLayoutParams(totalLayoutPargams);

					layout.addView(totalLayout);
				}else{
					File imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_btn_use.png");
					Bitmap use_image = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());
					if (activity.getZoomScale() != 1.0F) {
						use_image = CommonMethod.scaleBitmap(use_image, use_image.getWidth() * activity.getZoomScale(), use_image.getHeight() * activity.getZoomScale());
					}

					// Without the reserve flag one full-size use button is centered with 20 units
					// above it and 100 below.
					useButton = new ImageButton(getActivity());
					useButton.setOnClickListener(useButtonClickListener);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						//16未満と以上でメソッドが異なる
						useButton.setBackgroundDrawable(null);
					} else {
						useButton.setBackground(null);
					}
					useButton.setImageBitmap(use_image);
					useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					LinearLayout.LayoutParams buttonbLayoutPargams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					buttonbLayoutPargams.gravity = Gravity.CENTER_HORIZONTAL;
					buttonbLayoutPargams.topMargin = (int) (20 * height_scale);
					buttonbLayoutPargams.bottomMargin = (int) (100 * height_scale);
					useButton.setLayoutParams(buttonbLayoutPargams);
					layout.addView(useButton);
				}
			}
		}else{
			// Coupons with a barcode choose between the same two button layouts by the reserve
			// flag alone.
			if (RootActivityImpl.appInfo.isReserveFlag()) {
				double scale_ratio1 = 0.4;
				double button_width = (int) (scale_ratio1 * activity.getScale());
				LinearLayout totalLayout = new LinearLayout(getActivity());
				boxLayout.setOrientation(LinearLayout.HORIZONTAL);
				boxLayout.setPadding(0,0,0,0);

				File imageFile1 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_btn_use_small.png");
				Bitmap use_image = BitmapLoader.loadBitmap(imageFile1.getAbsolutePath());
				use_image = CommonMethod.scaleBitmap(use_image, button_width, (int) (button_width * 0.359));

				useButton = new ImageButton(getActivity());
				useButton.setOnClickListener(useButtonClickListener);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					//16未満と以上でメソッドが異なる
					useButton.setBackgroundDrawable(null);
				} else {
					useButton.setBackground(null);
				}
				useButton.setImageBitmap(use_image);
				useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				LinearLayout.LayoutParams buttonbLayoutPargams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


				buttonbLayoutPargams.rightMargin = (int) (-10 * (activity.getZoomScale()));
				buttonbLayoutPargams.leftMargin = (int) (20 * height_scale);
				useButton.setRight(-10);
				useButton.setLayoutParams(buttonbLayoutPargams);
				totalLayout.addView(useButton);


				//予約ボタンを実現
				File imageFile2 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_btn_reserve_small.png");
				Bitmap reserve_image = BitmapLoader.loadBitmap(imageFile2.getAbsolutePath());
				button_width = (int) (scale_ratio1 * activity.getScale());
				use_image = CommonMethod.scaleBitmap(reserve_image, button_width, (int) (button_width * 0.359));
				ImageButton reserveButton = new ImageButton(getActivity());
				reserveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//url欄が登録されているか否か
						if (activity.appInfo.getReserveUrl() != null && !activity.appInfo.getReserveUrl().equals("")) {
							Bundle bundle = new Bundle();  //WebView遷移
							bundle.putString("MOVE_URL", activity.appInfo.getReserveUrl());
							bundle.putString("ACCESS", "1");  //APP内アクセス
							callback.navigateTo(tag, "move_web", bundle);
							return;
						}else if ((activity.appInfo.getReserveTel() != null && !activity.appInfo.getReserveTel().equals(""))) {
							// ダイアログ生成
							String title = resources.getString(R.string.dialog_confirm_title);
							String content = resources.getString(R.string.dialog_call_confirm);
							String confirm_yes = resources.getString(R.string.dialog_button_yes);
							String confirm_no = resources.getString(R.string.dialog_button_no);

							//それ以外の場合は、保存してあるテキストを使ってダイアログを表示させる
							callAlertDialog = new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(content+ activity.appInfo.getReserveTel() )
									.setPositiveButton(confirm_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											callback.navigateTo(tag, "CALLING", null);
											alreadyPressedCallButton = false;
										}
									}).setNegativeButton(confirm_no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											alreadyPressedCallButton = false;
										}
									}).create();
							callAlertDialog.setCancelable(false);

							checkCallPermission();
						}else{
							//予約画面URLも電話番号もプロパティから情報が取得できなかった場合

							// ダイアログ生成
							String title = resources.getString(R.string.dialog_confirm_title);
							String content = resources.getString(R.string.dialog_reserve_unregister);
							String confirm = resources.getString(R.string.dialog_button_close);

							callAlertDialog = new AlertDialog.Builder(getActivity())
									.setTitle(title)
									.setMessage(content)
									.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											callback.navigateTo(tag, "CALLING", null);
											alreadyPressedCallButton = false;
										}
									}).create();
							callAlertDialog.setCancelable(false);

							checkCallPermission();
						}


					}
				});
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					//16未満と以上でメソッドが異なる
					reserveButton.setBackgroundDrawable(null);
				} else {
					reserveButton.setBackground(null);
				}
				reserveButton.setImageBitmap(use_image);
				reserveButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				LinearLayout.LayoutParams buttonbLayoutPargams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonbLayoutPargams2.gravity = Gravity.LEFT;
				reserveButton.setLayoutParams(buttonbLayoutPargams2);
				totalLayout.addView(reserveButton);

				LinearLayout.LayoutParams totalLayoutPargams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				totalLayoutPargams.topMargin = buttonbLayoutPargams.leftMargin;
				totalLayoutPargams.bottomMargin = (int) (100 * height_scale);
				totalLayout.setLayoutParams(totalLayoutPargams);

				layout.addView(totalLayout);
			}else {

				File imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_btn_use.png");
				Bitmap use_image = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());
				if (activity.getZoomScale() != 1.0F) {
					use_image = CommonMethod.scaleBitmap(use_image, use_image.getWidth() * activity.getZoomScale(), use_image.getHeight() * activity.getZoomScale());
				}

				useButton = new ImageButton(getActivity());
				useButton.setOnClickListener(useButtonClickListener);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					//16未満と以上でメソッドが異なる
					useButton.setBackgroundDrawable(null);
				} else {
					useButton.setBackground(null);
				}
				useButton.setImageBitmap(use_image);
				useButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				LinearLayout.LayoutParams buttonbLayoutPargams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				buttonbLayoutPargams.gravity = Gravity.CENTER_HORIZONTAL;
				buttonbLayoutPargams.topMargin = (int) (20 * height_scale);
				buttonbLayoutPargams.bottomMargin = (int) (100 * height_scale);

				useButton.setLayoutParams(buttonbLayoutPargams);
				layout.addView(useButton);
			}
		}

		// add to container frame and view
		contentFrame.addView(layout);
		// A timer starts only if buildView created countdownView, meaning the coupon has started
		// and has an end date.
		boxView.startCountdown();

	}

	/**
	 * Receives the outcome of a use attempt. Success stops a running countdown as a timeout, which
	 * shows the expired stamp, or starts the countdown if none runs. Failure reopens the use route
	 * with isFetching set.
	 */
	public void handleUseResult(boolean result) {
		if (result) {
			if (timer != null) {
				boxView.stopCountdown(true);
			} else {
				boxView.startCountdown();
			}
		} else {
			// Example: failures with retryCount 0 to 4 each retry and raise it to 1 to 5; the next
			// failure at 5 shows the error dialog instead.
			if (retryCount < 5) {
				retryCount++;
				activity.isFetching = true;
				Bundle bundle = new Bundle();
				bundle.putInt("COUPON_ID", couponId);
				callback.navigateTo(tag, "COUPON_USE", bundle);
			} else {
				showErrorDialog(resources.getString(R.string.dialog_error_title), resources.getString(R.string.dialog_coupon_use_error));
				retryCount = 0;
			}
		}
	}

	/**
	 * Vertical body of the coupon card; it also owns the countdown start, tick and stop logic and
	 * receives remote image results from PalletImageLoader.
	 */
	class CouponBoxView extends LinearLayout implements PalletImageLoader.ImageCallback{
		PalletImageLoader imageAccessor;

		/**
		 * Kept so showExpiredStamp can place the stamp from its width and top.
		 */
		LinearLayout 	infoBox;
		/**
		 * Set when the clock or the unlimited text is shown, and cleared by stopCountdown.
		 */
		boolean countdownShown = false;
		/**
		 * Holds the remote coupon image, hidden until onImageLoaded fills it; it stays null when
		 * the coupon has no image id.
		 */
		ImageView 		stampView = null;
		/**
		 * limitTextView is the caption beside the clock; countdownView is the clock itself and
		 * stays null when no countdown applies.
		 */
		TextView        limitTextView= null, countdownView = null;
		TextView        limitTextView1= null;
		TextView        limitTextView2= null;

		public CouponBoxView(Context context) {
			super(context);
            imageAccessor = new PalletImageLoader(getActivity());
            // The loader reports its results to onImageLoaded on this view.
            imageAccessor.setCallback(this);
            setOrientation(VERTICAL);

		}

		/**
		 * Fills this view and returns it for buildLayout to add; it also decides from diff and
		 * endDate whether a countdown clock is built.
		 */
		public LinearLayout buildView() {

			float height_scale= activity.getDensity()*activity.getZoomScale();

			//	見出しの枠を生成
			LinearLayout infoLayout = new LinearLayout(getActivity());
			infoLayout.setOrientation(LinearLayout.HORIZONTAL);
			File imageFile = null;
			int parseColor = 0;
			// The category picks the header icon and one color used both as this box's background
			// and as the description text color.
			if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_NORMAL){
				imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+ "coupon/coupon_icon_nomal.png");
				setBackgroundColor(Color.parseColor("#c61511"));
				parseColor = Color.parseColor("#c61511");
			}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_BIRTH){
				imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+ "coupon/coupon_icon_present.png");
				setBackgroundColor(Color.parseColor("#ee396e"));
				parseColor = Color.parseColor("#ee396e");
			}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_PROMOTION){
				imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+ "coupon/coupon_icon_scratch_get.png");
				setBackgroundColor(Color.parseColor("#daa727"));
				parseColor = Color.parseColor("#daa727");
			}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_STAMP){
				imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+ "coupon/coupon_icon_complete.png");
				setBackgroundColor(Color.parseColor("#0077ce"));
				parseColor = Color.parseColor("#0077ce");
			}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_INSTALL){
				imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+ "coupon/coupon_icon_install.png");
				setBackgroundColor(Color.parseColor("#12a94e"));
				parseColor = Color.parseColor("#12a94e");
			}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_INTRODUCE){
				imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+ "coupon/coupon_icon_friends.png");
				setBackgroundColor(Color.parseColor("#f18742"));
				parseColor = Color.parseColor("#f18742");
			}else if(coupon.getCoupon().getCategory() == CouponListParser.CouponCategory.COUPON_CAMPAIGN){
				imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory()+ "coupon/coupon_icon_campaign.png");
				setBackgroundColor(Color.parseColor("#c61511"));
				parseColor = Color.parseColor("#c61511");
			}
			Bitmap logo_image = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());
			if(activity.getZoomScale() != 1.0F){
				logo_image = CommonMethod.scaleBitmap(logo_image, logo_image.getWidth() * activity.getZoomScale(), logo_image.getHeight() * activity.getZoomScale());
			}
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageBitmap(logo_image);
			infoLayout.addView(imageView);

			// Title size is 16 times zoom, truncated to an int; zoom 1.5 gives 24.
			double scale_ratio = 1.0*activity.getZoomScale();
			int scale = (int)(16*scale_ratio);
			TextView label = new TextView(getActivity());
			label.setTypeface(null, Typeface.BOLD);
			label.setTextColor(Color.WHITE);
			label.setTextSize(scale);
			label.setText(coupon.getCoupon().getTitle());

			int padt = (int)(35 * height_scale);
			int padb = (int)(0 * height_scale);
			int padl = (int)(20 * height_scale);

			// padb is zero, so the title gets left padding only.
			label.setPadding(padl, 0, padb, 0);
			infoLayout.addView(label);
			infoLayout.setPadding(padl, padt, padl, 0);
			addView(infoLayout);


			// title, content description
			descriptionView.setTextColor(parseColor);
			descriptionView.setBackgroundResource(R.drawable.frame_border_no_shadow);

			float scale1 = 1*activity.getZoomScale();
			descriptionView.setTextSize(14 * scale1);
			descriptionView.setText(coupon.getCoupon().getContent());

			LinearLayout.LayoutParams textLayoutPargams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textLayoutPargams.topMargin = (int)(30 * height_scale);
			textLayoutPargams.leftMargin = (int)(16 * height_scale);
			textLayoutPargams.rightMargin = (int)(16 * height_scale);
			descriptionView.setPadding(20, 20,20,20);
			descriptionView.setLayoutParams(textLayoutPargams);
			addView(descriptionView);
            // The movement method makes the auto-linked URLs react to taps through onLinkClick.
            descriptionView.setMovementMethod(linkHandler);


			//	画像が登録されている場合は、画像の枠を生成する
			int image = coupon.getCoupon().getImageId();
			// An image id of 0 or below means no image, and no image frame is added.
			if(image > 0){
				// provide frame view to display image
				stampView = new ImageView(getActivity());
				stampView.setScaleType(ImageView.ScaleType.FIT_XY);
				stampView.setImageBitmap(null);
				stampView.setBackgroundColor(Color.WHITE);
				stampView.setBackgroundResource(R.drawable.frame_border_no_shadow);
				stampView.setVisibility(GONE);
				LinearLayout.LayoutParams imageLayoutPargams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				imageLayoutPargams.topMargin = (int)(30 * height_scale);
				imageLayoutPargams.leftMargin = (int)(16 * height_scale);
				imageLayoutPargams.rightMargin = (int)(16 * height_scale);
				stampView.setLayoutParams(imageLayoutPargams);
				String imageId = String.valueOf(image);
				String imageCheckResource = imageId;
				// Unless the use_image_v2023_api string resource is 1, the request key takes the
				// id= form; the bare id is passed as the second argument either way.
				if (!activity.getString(R.string.use_image_v2023_api).equals("1") ) {
					imageCheckResource = "id="+imageId;
				}
				imageAccessor.loadImage(getActivity(), imageCheckResource, imageId);
				// The frame is added while GONE, so the layout does not change until onImageLoaded
				// makes it visible.
				addView(stampView);
			}
			infoBox = new LinearLayout(getActivity());
			infoBox.setOrientation(VERTICAL);
			infoBox.setBackgroundResource(R.drawable.frame_border_no_shadow);

			//QR使用範囲生成
			LinearLayout subBox1 = new LinearLayout(getActivity());
			subBox1.setOrientation(HORIZONTAL);
			String label_text = resources.getString(R.string.coupon_require_spatial);
			TextView label1 = new TextView(getActivity());
			label1.setTextColor(Color.parseColor("#5d5d5d"));
			label1.setTextSize(10*activity.getZoomScale());
			label1.setText(label_text);
			label1.setPadding(0, 0, padt,0);
			// Each caption is 0.19 of the screen scale wide, so the values of all rows start in
			// one column.
			LinearLayout.LayoutParams layoutBox = new LinearLayout.LayoutParams((int)(activity.getScale()*0.19), ViewGroup.LayoutParams.WRAP_CONTENT);
			label1.setLayoutParams(layoutBox);
			// This padding replaces the one set a few lines above.
			label1.setPadding(0,0,(int)(15 * height_scale),0);
			subBox1.addView(label1);
			TextView label2 = new TextView(getActivity());
			label2.setTextColor(Color.parseColor("#939393"));
			label2.setTextSize(11*activity.getZoomScale());
			label2.setText(coupon.getCoupon().getRequirement());
			LinearLayout.LayoutParams lineLayoutPargams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
			lineLayoutPargams.bottomMargin = (int)(10 * height_scale);
			subBox1.setLayoutParams(lineLayoutPargams);
			subBox1.addView(label2);
			LinearLayout.LayoutParams subBox1Layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			subBox1Layout.leftMargin = (int)(15 * height_scale);
			subBox1Layout.bottomMargin = (int)(10 * height_scale);
			subBox1.setLayoutParams(subBox1Layout);


			infoBox.addView(subBox1);

			//ラインを追加
			File subCouponSize = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/dot_line.png");
			Bitmap subScanString = BitmapLoader.loadBitmap(subCouponSize.getAbsolutePath());
			if(activity.getZoomScale() != 1.0F){
				// The dotted line is stretched in width by the zoom only; its height stays as
				// loaded.
				subScanString = CommonMethod.scaleBitmap(subScanString, subScanString.getWidth() * activity.getZoomScale(), subScanString.getHeight());
			}
			ImageView line = new ImageView(getActivity());
			line.setImageBitmap(subScanString);
			infoBox.addView(line);


			//利用問合せ先生成
			LinearLayout subBox2 = new LinearLayout(getActivity());
			subBox2.setOrientation(HORIZONTAL);
			String label_text1 = resources.getString(R.string.coupon_require_use);
			TextView label11 = new TextView(getActivity());
			label11.setText(label_text1);
			label11.setTextSize(10*activity.getZoomScale());
			label11.setTextColor(Color.parseColor("#5d5d5d"));
			label11.setPadding(0,0,padt,0);
			// This padding replaces the one on the line before.
			label11.setPadding(0,0,(int)(15 * height_scale),0);
			LinearLayout.LayoutParams layoutBox4 = new LinearLayout.LayoutParams((int)(activity.getScale()*0.19), ViewGroup.LayoutParams.WRAP_CONTENT);
			label11.setLayoutParams(layoutBox4);

			subBox2.addView(label11);
			TextView label22 = new TextView(getActivity());
			label22.setTextColor(Color.parseColor("#939393"));
			label22.setTextSize(11*activity.getZoomScale());
			label22.setText(coupon.getCoupon().getAttention());
			subBox2.addView(label22);

			LinearLayout.LayoutParams line3Layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			line3Layout.topMargin = (int)(10 * height_scale);
			line3Layout.leftMargin = (int)(15 * height_scale);
			line3Layout.bottomMargin = (int)(10 * height_scale);
			subBox2.setLayoutParams(line3Layout);
			infoBox.addView(subBox2);

			//ラインを追加
			File subCouponSize1 = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/dot_line.png");
			Bitmap subScanString1 = BitmapLoader.loadBitmap(subCouponSize1.getAbsolutePath());
			if(activity.getZoomScale() != 1.0F){
				subScanString1 = CommonMethod.scaleBitmap(subScanString1, subScanString1.getWidth() * activity.getZoomScale(), subScanString1.getHeight());
			}
			ImageView line1 = new ImageView(getActivity());
			line1.setImageBitmap(subScanString1);
			infoBox.addView(line1);


			//利用期限生成
			LinearLayout subBox3 = new LinearLayout(getActivity());
			subBox3.setOrientation(HORIZONTAL);
			String label_text2 = resources.getString(R.string.coupon_require_term);
			TextView label111 = new TextView(getActivity());
			label111.setText(label_text2);
			label111.setTextSize(10*activity.getZoomScale());
			label111.setTextColor(Color.parseColor("#5d5d5d"));
			label111.setPadding(0,0,padt,0);
			// This padding replaces the one on the line before.
			label111.setPadding((int)(10 * height_scale),0,(int)(15 * height_scale),0);
			LinearLayout.LayoutParams layoutBox8 = new LinearLayout.LayoutParams((int)(activity.getScale()*0.19), ViewGroup.LayoutParams.WRAP_CONTENT);
			label111.setLayoutParams(layoutBox8);
			subBox3.addView(label111);
			TextView label222 = new TextView(getActivity());
			label222.setTextSize(11*activity.getZoomScale());
			label222.setTextColor(Color.parseColor("#939393"));
			if(endDate == null) {
				label222.setText(resources.getString(R.string.coupon_limit_without));
			}else {
				String substitute1 = resources.getString(R.string.date_year);
				String substitute2 = resources.getString(R.string.date_month);
				String substitute3 = resources.getString(R.string.date_day);

				Object[] dateParts;

				// Locale names containing ja, or equal to zh_TW or yo, get year, month and day
				// each followed by its unit text; names containing th or vi get dd/MM/yyyy and all
				// others MM/dd/yyyy, each after a leading ～.
				if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
					dateParts = new Object[]{DateFormat.format("yyyy", endDate).toString(), DateFormat.format("MM", endDate).toString(), DateFormat.format("dd", endDate).toString()};
					label222.setText(String.format("～ %s" + substitute1 + "%s" + substitute2 + "%s" + substitute3, dateParts));

				}else{
					String limit = null;
					if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")){
						limit = DateFormat.format("～ dd/MM/yyyy", endDate).toString();
					}else {
						limit = DateFormat.format("～ MM/dd/yyyy", endDate).toString();
					}

					label222.setText(limit);
				}
			}
			subBox3.addView(label222);
			lineLayoutPargams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Top and left margins are both 5.4 * height_scale.
			lineLayoutPargams.topMargin= lineLayoutPargams.leftMargin = (int)(height_scale * 5.4);
			subBox3.setLayoutParams(lineLayoutPargams);
			infoBox.addView(subBox3);


			lineLayoutPargams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lineLayoutPargams.topMargin  = (int)(15 * height_scale);
			lineLayoutPargams.leftMargin = lineLayoutPargams.rightMargin = (int)(16 * height_scale);
			lineLayoutPargams.bottomMargin = padl;
			infoBox.setPadding(20,20,20,20);
			infoBox.setLayoutParams(lineLayoutPargams);
			addView(infoBox);

			// count down
			LinearLayout countGrid = new LinearLayout(getActivity());
			countGrid.setOrientation(LinearLayout.HORIZONTAL);
			countGrid.setBackgroundColor(Color.parseColor("#212121"));

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());

			// クーポン使用なし用の判定
			Date nowTime =  (coupon.getCurrentTime() == null) ? cal.getTime() : coupon.getCurrentTime();

			// diff starts at 0, so a null startDate counts as started; otherwise it is now minus
			// start and is negative before the start.
			float diff = (float)(0 * height_scale);
			if(startDate != null) {
				diff = nowTime.getTime() - startDate.getTime();
			}
			//誕生日クーポン有効期限計算
			if(isBirthCoupon && endDate != null){
				diff = endDate.getTime()-nowTime.getTime();
			}

			limitTextView = new TextView(getActivity());
			limitTextView.setGravity(Gravity.CENTER);
			limitTextView.setTextColor(Color.WHITE);
			String sampleText = resources.getString(R.string.coupon_limit_before);
			int textSize = (int)(20*activity.getZoomScale());
			// Three caption states: not started, unlimited (which also sets countdownShown), or
			// time-limited, for which a clock is added below.
			if(diff < 0) {
				sampleText = resources.getString(R.string.coupon_limit_before);
				textSize = (int)(20*activity.getZoomScale());
			}
			else if(endDate == null) {
				sampleText = resources.getString(R.string.coupon_limit_without);
				textSize = (int)(17*activity.getZoomScale());
				countdownShown = true;
			}
			else {
				sampleText = resources.getString(R.string.coupon_limit_between);
				textSize = (int)(12*activity.getZoomScale());
				if(screenWidth >= 1440 && screenWidth <= 1600) {
					textSize = (int)(14*activity.getZoomScale());
				}
			}

			limitTextView.setTextSize(textSize);
			limitTextView.setText(sampleText);
			LinearLayout.LayoutParams paramDiff = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,4);
			paramDiff.gravity = Gravity.CENTER;
			limitTextView.setLayoutParams(paramDiff);
			countGrid.addView(limitTextView);

			// No clock is built before the start or without an end date, so countdownView stays
			// null and no timer will start.
			if(diff < 0 || endDate == null) {
			}
			else {
				long countdown = endDate.getTime();
				long testtime =  (coupon.getCurrentTime() == null) ? new Date().getTime() : coupon.getCurrentTime().getTime();
				long nowTimeGet = AppSettings.getInstance(activity.getApplicationContext()).getSystemTime(activity.appId);
				long systemTime = nowTimeGet - testtime;
				// Same formula as startCountdown: device now minus (stored time minus coupon
				// time). Example: coupon time 1,000,000, stored 900,000 and device now 960,000
				// give systemTime -100,000 and timeOffset 1,060,000.
				timeOffset = new Date().getTime() - systemTime;
				double remaining = countdown-timeOffset;
				// Birthday coupons use diff instead, which is end minus the coupon's now without
				// the stored-time correction.
				if(isBirthCoupon){
					remaining = (long)diff;
				}
				// Example: 90,061,000 ms remaining gives 1 day, 25 % 24 = 1 hour, 1,501 % 60 = 1
				// minute and 90,061 % 60 = 1 second, shown as 1, the day text, then 01:01:01.
				int days = (int)(remaining/(1000*60*60*24));
				int hour = (int)(remaining/(1000*60*60)) % 24;
				int minuit = (int)(remaining/(1000*60)) % 60;
				int second = (int)(remaining/1000) % 60;
				String stringHour = String.format("%1$02d", hour);
				String stringMinuit = String.format("%1$02d", minuit);
				String stringSecond = String.format("%1$02d", second);
				// Longer spans get a smaller clock: over 100 days 21, from 10 to 100 days 27 (29
				// on 1440 to 1600 px screens), shorter spans 29, all times zoom; each branch also
				// resizes the caption.
				if(days > 100) {
					textSize = (int)(12*activity.getZoomScale());
					if(screenWidth >= 1440 && screenWidth <= 1600) {
						textSize = (int)(14*activity.getZoomScale());
					}
					limitTextView.setTextSize(textSize);
					textSize = (int)(21*activity.getZoomScale());
				}
				else if(days >= 10) {
					textSize = (int)(13*activity.getZoomScale());
					if(screenWidth >= 1440 && screenWidth <= 1600) {
						textSize = (int)(15*activity.getZoomScale());
					}
					limitTextView.setTextSize(textSize);
					textSize = (int)(27*activity.getZoomScale());
					if(screenWidth >= 1440 && screenWidth <= 1600) {
						textSize = (int)(29*activity.getZoomScale());
					}
				}
				else if(days >= 1) {
					textSize = (int)(13*activity.getZoomScale());
					if(screenWidth >= 1440 && screenWidth <= 1600) {
						textSize = (int)(15*activity.getZoomScale());
					}
					limitTextView.setTextSize(textSize);
					textSize = (int)(29*activity.getZoomScale());
				}
				else {
					textSize = (int)(14*activity.getZoomScale());
					if(screenWidth >= 1440 && screenWidth <= 1600) {
						textSize = (int)(16*activity.getZoomScale());
					}
					limitTextView.setTextSize(textSize);
					textSize = (int)(29*activity.getZoomScale());
				}

				LinearLayout countClock = new LinearLayout(getActivity());

				String time ="";
				if(days > 0) {
					String day = resources.getString(R.string.date_day);
					time = String.valueOf(days) + day + stringHour +":"+ stringMinuit +":"+ stringSecond;
				}
				else {
					time = stringHour +":"+ stringMinuit +":"+ stringSecond;
				}
				countdownView = new TextView(getActivity());
				countdownView.setGravity(Gravity.CENTER);
				countdownView.setTextSize(textSize);
				countdownView.setTypeface(null, Typeface.BOLD);
				countdownView.setTextColor(Color.WHITE);
				// An end already passed shows 00:00:00 and leaves countdownShown false, but
				// startCountdown still starts a timer because countdownView exists, and its first
				// tick stops it.
				if(remaining < 0) {
					countdownView.setText("00:00:00");
				}
				else {
					countdownShown = true;
					countdownView.setText(time);
				}

				// The caption has weight 4 and the clock weight 2 in the horizontal grid.
				LinearLayout.LayoutParams paramCount = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,2);
				paramCount.gravity = Gravity.CENTER;
				countdownView.setLayoutParams(paramCount);
				countGrid.addView(countdownView);
			}

			LinearLayout.LayoutParams countLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			countLayout.gravity = Gravity.CENTER_HORIZONTAL;
			countGrid.setPadding(8,8,8,8);
			countGrid.setLayoutParams(countLayout);
			addView(countGrid);

			return this;
		}
		/**
		 * Runs on the Timer thread every second and only posts a CountdownTick to the handler, so
		 * view and map updates happen on the handler's thread.
		 */
		class CountdownTask extends TimerTask {
			final long deadlineMillis;

			CountdownTask(long deadlineMillis) {
				this.deadlineMillis = deadlineMillis;
			}

			@Override
			public void run() {
				handler.post(new CountdownTick(this));
			}

		}

		/**
		 * One second of the countdown, run on the handler's thread.
		 */
		class CountdownTick implements Runnable {
			final CountdownTask task;

			CountdownTick(CountdownTask task) {
				this.task = task;
			}

			@Override
			public void run() {
				// Remaining is the deadline minus timeOffset; timeOffset then grows by exactly
				// 1000, so the clock steps down one second per tick whatever time really passed.
				countTime = task.deadlineMillis-timeOffset;

				// The remaining time is saved into extraParams, and the whole map's toString text
				// is stored through AppSettings on every tick.
				activity.extraParams.put(couponId, countTime);
				AppSettings.getInstance(getContext()).setExtraParamsJson(activity.appId, activity.extraParams.toString());

				timeOffset += 1000; // one second
				//クーポンの有効期限残り時間の計算、今、使用可能なクーポンの残り時間を表示する
				int day = (int)(countTime/(1000*60*60*24));
				int hour = (int)(countTime/(1000*60*60)) % 24;
				int minuit = (int)(countTime/(1000*60)) % 60;
				int second = (int)(countTime/1000) % 60;
				String s2 = String.format("%1$02d", hour);
				String s3 = String.format("%1$02d", minuit);
				String s4 = String.format("%1$02d", second);

				String timeText="";
				if(day > 0) {
					String limit_day = resources.getString(R.string.date_day);
					timeText = String.valueOf(day) + limit_day + s2 +":"+ s3 +":"+ s4;
				}
				else {
					timeText = s2 +":"+ s3 +":"+ s4;
				}

				countdownView.setText(timeText);

				// Once the remaining time reaches zero or below, stopCountdown(false) ends the
				// timer and leads to the use route.
				if ((int)Math.ceil(countTime) <= 0) {
					stopCountdown(false);
				}

			}
		}

		/**
		 * Starts the one-second timer at most once: it returns while a timer exists or when no
		 * clock was built, otherwise sets timeOffset to the coupon clock's now and schedules the
		 * first tick after 100 ms.
		 */
		public void startCountdown() {
			if (timer!=null) {
				return;	// already started
			}
			if (countdownView == null) {
				return;	// no countdown shown
			}
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());

			int countInterval = 1000; //one second

			// Timer(false) runs a non-daemon thread that lives until cancel in stopCountdown or
			// onDestroy.
			timer = new Timer(false);
			timerStartTime = System.nanoTime();
			// endDate is non-null here because countdownView is built only when an end date
			// exists.
			long countdown = endDate.getTime();
			long testtime =  (coupon.getCurrentTime() == null) ? cal.getTime().getTime() : coupon.getCurrentTime().getTime();
			long systemTime1 = AppSettings.getInstance(activity.getApplicationContext()).getSystemTime(activity.appId) - testtime;
			// Coupon time plus device time elapsed since the stored system time, the same estimate
			// buildView uses.
			timeOffset = cal.getTime().getTime() - systemTime1;
			timer.schedule(new CountdownTask(countdown), 100, countInterval);
		}
		/**
		 * Called with timeout true when a use succeeds while the clock runs, and with false when a
		 * tick reaches zero. The timer is cancelled and cleared before anything else.
		 */
		public void stopCountdown(boolean timeout) {
			if (timer==null) {
				return;	// not started timer
			}
			timer.cancel();
			timer = null;

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			long countdown = endDate.getTime();
			long testtime =  (coupon.getCurrentTime() == null) ? cal.getTime().getTime() : coupon.getCurrentTime().getTime();
			long systemTime1 = AppSettings.getInstance(activity.getApplicationContext()).getSystemTime(activity.appId) - testtime;
			// The check below uses this fresh estimate of now, not the tick-advanced timeOffset.
			timeOffset = cal.getTime().getTime() - systemTime1;
			long value1 = (int)Math.ceil(countdown-timeOffset);
			int value = (int)value1;
			// Without timeout, a still-positive remaining time returns here, with the timer
			// already stopped.
			if (value > 0  && !timeout) {
				return;
			}
			// From here the coupon is treated as ended and the use button stops responding.
			countdownShown = false;
			useButton.setClickable(false);

			// A timeout shows the animated expired stamp; a normal expiry closes any open use
			// dialog and navigates to the use route unless the barcode dialog is still showing.
			if (timeout) {
				showExpiredStamp();
			} else {
				if (dialog != null && dialog.isShowing()) {
                    activity.isAppInForeground = false;
                    dialog.dismiss();
                    dialog = null;
                }

				// Navigation is skipped only while the barcode dialog exists, is showing and is
				// not being removed; that dialog then reports expiry through onTimeExpired.
				if (couponUseDialog == null || couponUseDialog.getDialog() == null || !couponUseDialog.getDialog().isShowing() || couponUseDialog.isRemoving()) {
					Bundle bundle = new Bundle();
					bundle.putInt("COUPON_ID", couponId);
					callback.navigateTo(tag, "COUPON_USE", bundle);
				}
			}

		}

		/**
		 * Overlays the expired stamp in the content frame at 73% of the info box width and 50
		 * density units below the box's top, then navigates to coupon_stamp_end when the stamp
		 * animation ends.
		 */
		private void showExpiredStamp() {
			ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
			FrameLayout contentFrame = (FrameLayout) scrollView.findViewById(R.id.coupon_detail_frame);

			// ファイルから画像を取得
			File imageFile = new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_expired_stamp.png");
			Bitmap logo_image = BitmapLoader.loadBitmap(imageFile.getAbsolutePath());
			if (activity.getZoomScale() != 1.0F) {
				logo_image = CommonMethod.scaleBitmap(logo_image, logo_image.getWidth() * activity.getZoomScale(), logo_image.getHeight() * activity.getZoomScale());
			}
			float density = activity.getDensity() * activity.getZoomScale();

			ImageView stampView = new ImageView(getActivity());
			stampView.setImageBitmap(logo_image);
			FrameLayout.LayoutParams stampParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Example: an info box 1000 px wide gives a left margin of 730 px.
			stampParams.leftMargin = (int) ((double) (infoBox.getWidth()) * 0.73);
			stampParams.topMargin = (int) (infoBox.getTop() + density * 50);

			stampView.setLayoutParams(stampParams);
			contentFrame.addView(stampView);
			Animation animation = AnimationUtils.loadAnimation(CouponDetailFragment.this.getActivity(), R.anim.stamp_add_anim);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Navigation waits until the stamp animation has finished.
					CouponDetailFragment.this.callback.navigateTo(tag, "coupon_stamp_end", null);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			stampView.startAnimation(animation);
		}
	    // call back achieved to load image
		@Override
		public void onImageLoaded(Bitmap img, String url) {
			if(url.equals("maintenance")){
				callback.navigateTo(tag, "maintenance", null);
				return;
			}
			if(img == null) return;
			float height_scale= activity.getDensity()*activity.getZoomScale();
			// Target width is the card width minus 32 zoom units and the two 16 * height_scale
			// margins. Example: scale 1080, zoom 1 and density 3 give 1080 - 32 - 96 = 952 px, so
			// a 476 px image is scaled by 2.
			float scale_ratio2 = (activity.getScale()-32.0F*activity.getZoomScale()-32*height_scale)/ img.getWidth();
			// A zero ratio leaves the image at its loaded size.
			if(scale_ratio2 != 0)
			img = CommonMethod.scaleBitmap(img, img.getWidth() * scale_ratio2, img.getHeight() * scale_ratio2);
			try{
                if(stampView != null ) {

					// A recycled bitmap cannot be drawn, so it is not shown.
					if (img == null || img.isRecycled())
						return;
                    // add stamp item
                    stampView.setImageBitmap(null);
                    Bitmap scaledLogo = CommonMethod.toRoundedBitmap(img, 6, 6);
                    stampView.setImageBitmap(scaledLogo);
                    // The layout size follows the rounded bitmap and replaces the MATCH_PARENT
                    // width set in buildView.
                    LinearLayout.LayoutParams pargams = new LinearLayout.LayoutParams(scaledLogo.getWidth(), scaledLogo.getHeight());
                    pargams.topMargin = (int) (30 * height_scale);
                    pargams.leftMargin = (int) (16 * height_scale);
                    pargams.rightMargin = (int) (16 * height_scale);
                    stampView.setLayoutParams(pargams);
                    stampView.setPadding(0, 0, 0, 0);
                    stampView.setBackgroundResource(R.drawable.frame_border_no_shadow);
                    stampView.setVisibility(VISIBLE);
                }
			}catch(RuntimeException ex){
				// A runtime error while applying the image leaves the frame empty instead of
				// failing the callback.
				stampView.setImageBitmap(null);
			}
		}


	}  // end of CouponBoxView


	/**
	 * Scratch-off seal: touches erase the seal bitmap along the finger's path, and a touch on an
	 * already transparent pixel reports the scratch as done through the scratch_clear route.
	 */
	public class ScratchView extends View implements View.OnTouchListener{
		private Path   path;
		private Canvas canvas;
		private Bitmap sealBitmap = null;
		ArrayList	   touchPoints;

		public ScratchView(Context context) {
			super(context);

			path = new Path();
			touchPoints = new ArrayList();
			sealBitmap = null;
			// This copy is drawn until onSizeChanged reloads a mutable copy that the erase strokes
			// can write into.
			sealBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_scratch_seal.png").getAbsolutePath());

			if(activity.getZoomScale() != 1.0F)
				sealBitmap = CommonMethod.scaleBitmap(sealBitmap, sealBitmap.getWidth() * activity.getZoomScale(), sealBitmap.getHeight() * activity.getZoomScale());

			setOnTouchListener(this);
		}

		/**
		 * SRC mode with a transparent color writes transparent pixels instead of blending, so the
		 * 60 px round stroke clears the seal along the whole path each time it is drawn.
		 */
		private void drawStroke(Canvas c, Path pathParams){
			// 線の描画オブジェクトを生成
			Paint pen = new Paint();
			int w = 60;
			pen.setDither(true);
			pen.setAntiAlias(true);
			pen.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			pen.setColor(Color.TRANSPARENT);
			pen.setStyle(Paint.Style.STROKE);
			pen.setStrokeCap(Paint.Cap.ROUND);
			pen.setStrokeJoin(Paint.Join.ROUND);
			pen.setStrokeWidth(w);
			c.drawPath(pathParams, pen);



		}
		@Override
		protected void onDraw(Canvas ac){
			try {
				// The seal is drawn at the view's origin; any drawing error is dropped and leaves
				// the view blank.
				ac.drawBitmap(sealBitmap,0, 0, null);
				super.onDraw(ac);
			} catch (Exception err) {
			}
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh){
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// inMutable lets the Canvas wrap the loaded bitmap; when zoom is not 1, the Canvas
				// wraps the bitmap that scaleBitmap returns instead.
				opt.inMutable = true;
				sealBitmap = null;
				sealBitmap = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "coupon/coupon_scratch_seal.png").getAbsolutePath(), opt);
				if(activity.getZoomScale() != 1.0F)
					sealBitmap = CommonMethod.scaleBitmap(sealBitmap, sealBitmap.getWidth() * activity.getZoomScale(), sealBitmap.getHeight() * activity.getZoomScale());
				canvas = null;
				canvas = new Canvas(sealBitmap);
			} catch (Exception err) {
			}
			super.onSizeChanged(w, h, oldw,oldh);
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// タッチした位置を取得

			float x = event.getX();
			float y = event.getY();
			// Returning true only on an accepted ACTION_DOWN keeps the MOVE and UP events of that
			// gesture coming to this listener.
			boolean result = false;


			// イベントアクション別に処理
			switch (event.getAction()) {
				// 指を離した時
				case MotionEvent.ACTION_UP:
					// The path is completed at the lift point and drawn once more.
					path.lineTo(x, y);
					drawStroke(this.canvas, path);

					//
					// 使用したStrokeエリアの範囲を計算する
					//
					RectF rect = new RectF();
					// The bounds are widened by 30 px on each side, half the 60 px stroke width.
					path.computeBounds(rect, true);
					rect.left -= 30;
					rect.right += 30;
					rect.top -= 30;
					rect.bottom += 30;

					invalidate();
					break;
				case MotionEvent.ACTION_DOWN:
					// The pixel under the finger decides: 0, a fully transparent pixel, ends the
					// scratch; any other value starts a new stroke here.
					int colorx = sealBitmap.getPixel((int) x, (int) y);
					if(colorx == 0){
						Bundle bundle = new Bundle();
						bundle.putInt("COUPON_ID", coupon.getRecordId());
						callback.navigateTo(tag, "scratch_clear", bundle);
					}else{
						path.reset();
						path.moveTo(x, y);
						drawStroke(this.canvas, path);
						invalidate();
						result = true;
					}
					break;
				// 指を移動したとき
				case MotionEvent.ACTION_MOVE:
					// 前回の続きから今回のタッチ位置までパスを移動
					path.lineTo(x, y);
					// The whole path since ACTION_DOWN is redrawn on each move; pixels already
					// cleared by SRC transparent stay unchanged.
					drawStroke(this.canvas, path);
					invalidate();
					break;
			}
			return result;
		}
	}


    /**
     * Makes the use button respond again; called by the dialog buttons that end a use flow without
     * leaving the screen.
     */
    public void enableUseButton() {
        useButton.setClickable(true);
    }

	/**
	 * Navigates to the move_scratch route with the record id of the shown coupon.
	 */
	public void moveToScratch(){
		Bundle bundle = new Bundle();
		bundle.putInt("COUPON_ID", coupon.getRecordId());
		callback.navigateTo(tag, "move_scratch", bundle);
	}

	/**
	 * Shows a non-cancelable message whose only button just closes it; handleUseResult uses it
	 * after the last failed retry.
	 */
	public void showErrorDialog(String title, String message) {
		String confirm = resources.getString(R.string.dialog_button_close);

		AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(confirm, new DialogInterface.OnClickListener(){
					@Override
					public void onClick( DialogInterface dialog, int which) {
					}
				}).show();
		errorDialog.setCancelable(false);

	}


    @Override
    public void onLinkClick(TextView view, Uri uri) {
        String url = uri.toString();
        if (url.contains("www.youtube")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
			Bundle bundle = new Bundle();  //WebView遷移
			bundle.putString("MOVE_URL", uri.toString());
			bundle.putString("ACCESS", "1");  //APP内アクセス
			callback.navigateTo(tag, "move_web", bundle);
        }
    }
}
