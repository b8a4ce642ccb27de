/*
 * Shows a full-screen dialog menu for one member card. onCreate builds the Dialog and its content
 * view, reads the member code and URLs from the arguments, then calls buildMenu. buildMenu fills
 * the frame with a translucent area, a centered pop box holding contract, privilege and delete
 * buttons, and two corner tap areas. onCreateDialog returns that prebuilt dialog. Delete removes
 * the member code from the comma-separated id list in AppSettings and from carListFragment's
 * memberCards, then refreshes that list; onDestroy clears rootActivity.memberCardMenuShown.
 */
package app.roadservice;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import app.settings.MemberInfoList;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

public class MemberCardMenuFragment extends DialogFragment {

	RootActivityImpl rootActivity;
	private Dialog dialog;
	private FrameLayout dialogRoot;
	Resources resources;
	int screenWidth;
	/**
	 * Member code from the "UMEDIA_MEMBER_CD" argument; it ends the contract URL and selects which
	 * card delete removes.
	 */
	String memberCode = "";
	String editUrl = "";
	String benefitUrl ="";
	/**
	 * Raw list that receives the cards kept by delete and then becomes
	 * carListFragment.memberCards.
	 */
	ArrayList cards = new ArrayList();

	/******************
	 * メニュー構築 *
	 ******************/
	private void buildMenu() {
		// Depends on onCreate having set the dialog's content view before calling this method.
		dialogRoot = (FrameLayout) dialog.findViewById(R.id.member_card_menu_dialog);
		//ScrollView
        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
		FrameLayout cardMenuFrame = (FrameLayout) scrollView.findViewById(R.id.member_card_menu_frame);

		//ナビゲーション要素
		Bitmap naviBg = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(rootActivity.getApplicationContext()).getImageDirectory() + "nav_bar_bg.png").getAbsolutePath());
		if ( rootActivity.getZoomScale()!=1.0f ) {
			naviBg = CommonMethod.scaleBitmap(
					naviBg
					, naviBg.getWidth() * rootActivity.getZoomScale()
					, naviBg.getHeight() * rootActivity.getZoomScale()
			);
		}

        //Cancel部分生成
        View cancelArea = new RelativeLayout(getActivity());
        // The cancel area is getScale wide and getScaleFactor minus the nav bar height tall; a
        // factor of 1136 and a 100 px bar give 1036 px, starting 12.1% of getScale down.
        FrameLayout.LayoutParams canselParams = new FrameLayout.LayoutParams((int) rootActivity.getScale()
                , (int) rootActivity.getScaleFactor() - naviBg.getHeight());
        canselParams.topMargin = (int)(rootActivity.getScale()*0.121);
        cancelArea.setLayoutParams(canselParams);
        // Alpha 204 of 255 makes the white overlay about 80% opaque.
        cancelArea.setBackgroundColor(Color.argb(204, 255, 255, 255));
        cardMenuFrame.addView(cancelArea);

        //重なり部分生成
        Bitmap menu = BitmapLoader.loadBitmap(new File(rootActivity.getCommonDirPath() + "zuttoride/member_pop_box.png").getAbsolutePath());
        if (rootActivity.getZoomScale() != 1.0f) {
            menu = CommonMethod.scaleBitmap(
                    menu
                    , menu.getWidth() * rootActivity.getZoomScale()
                    , menu.getHeight() * rootActivity.getZoomScale()
            );
        }
        // The pop box image becomes the layout's background, so the buttons draw over it; the
        // layout takes the bitmap's size and is centered in the frame.
        BitmapDrawable menuBackground = new BitmapDrawable(this.getResources(), menu);
        FrameLayout menuLayout = new FrameLayout(getActivity());
        menuLayout.setBackground(menuBackground);
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(menu.getWidth(),menu.getHeight());
        menuParams.gravity = Gravity.CENTER;
        menuLayout.setLayoutParams(menuParams);

        //新規申し込み
        Bitmap contract = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/member_pop_btn_contract.png").getAbsolutePath());
        if ( rootActivity.getZoomScale()!=1.0f ) {
            contract = CommonMethod.scaleBitmap(
                    contract
                    , contract.getWidth() * rootActivity.getZoomScale()
                    , contract.getHeight() * rootActivity.getZoomScale()
            );
        }
        ImageView contractBtn = new ImageView(getActivity());
        FrameLayout.LayoutParams contractParams = new FrameLayout.LayoutParams(contract.getWidth(), contract.getHeight());
        // Contract sits top-left inset by 5.5% of getScale; privilege uses the same inset from the
        // top-right through gravity RIGHT and a right margin.
        contractParams.gravity = Gravity.LEFT;
        contractParams.topMargin = (int)(rootActivity.getScale()*0.055);
        contractParams.leftMargin =(int)(rootActivity.getScale()*0.055);
        contractBtn.setLayoutParams(contractParams);
        contractBtn.setImageBitmap(contract);
        contractBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				String url;

                Bundle arguments = new Bundle();
                // URL is built by concatenation: store top, "top/", the client id resource,
                // "?members=" with the static memberInfo id, then "&url=user/umeda_login/"
                // followed by memberCode.
                url = getResources().getString(R.string.umedia_store_top)
                        + "top/" + getResources().getString(R.string.cliend_id) + "?members=" + RootActivityImpl.memberInfo.getMemberId()
                        + "&url=user/umeda_login/" + memberCode;
                arguments.putString("MOVE_URL", url);
                rootActivity.navigateTo("MemberCardMenuFragment", "move_web_zuttoride", arguments);
				dialog.dismiss();
			}
		});
        menuLayout.addView(contractBtn);

        //優待申し込み
        Bitmap privilege = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/member_pop_btn_privilege.png").getAbsolutePath());
        if ( rootActivity.getZoomScale()!=1.0f ) {
            privilege = CommonMethod.scaleBitmap(
                    privilege
                    , privilege.getWidth() * rootActivity.getZoomScale()
                    , privilege.getHeight() * rootActivity.getZoomScale()
            );
        }
        ImageView privilegeBtn = new ImageView(getActivity());
        FrameLayout.LayoutParams privilegeParams = new FrameLayout.LayoutParams(privilege.getWidth(), privilege.getHeight());
        privilegeParams.gravity = Gravity.RIGHT;
        privilegeParams.topMargin = (int)(rootActivity.getScale()*0.055);
        privilegeParams.rightMargin =(int)(rootActivity.getScale()*0.055);
        privilegeBtn.setLayoutParams(privilegeParams);
        privilegeBtn.setImageBitmap(privilege);

        privilegeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arguments = new Bundle();
                arguments.putString("MOVE_URL", getResources().getString(R.string.umedia_service_support));
                // Unlike the contract button, this navigates with an empty tag and "move_web" to
                // the service-support URL.
                rootActivity.navigateTo("", "move_web", arguments);
                dialog.dismiss();
            }
        });
        menuLayout.addView(privilegeBtn);

        //カード削除
        Bitmap delete = BitmapLoader.loadBitmap(new File(rootActivity.getAppFilesPath() + "zuttoride/member_pop_delete.png").getAbsolutePath());
        if ( rootActivity.getZoomScale()!=1.0f ) {
            delete = CommonMethod.scaleBitmap(
                    delete
                    , delete.getWidth() * rootActivity.getZoomScale()
                    , delete.getHeight() * rootActivity.getZoomScale()
            );
        }
        ImageView deleteBtn = new ImageView(getActivity());
        FrameLayout.LayoutParams deleteParams = new FrameLayout.LayoutParams(delete.getWidth(), delete.getHeight());
        deleteParams.gravity = Gravity.CENTER;
        // Centered in the pop box and pushed 18% of getScale down, below the two top buttons.
        deleteParams.topMargin = (int)(rootActivity.getScale()*0.18);
        deleteBtn.setLayoutParams(deleteParams);
        deleteBtn.setImageBitmap(delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //カード削除
                String cardProgress = AppSettings.getInstance(getContext()).getMemberIds();
                String res[] = cardProgress.split(",");
                StringBuilder tmpBuilder = new StringBuilder();
                for(int i = 0; i<res.length; i++){
                    if(!res[i].equals(memberCode)){
                        tmpBuilder.append(res[i]).append(",");
                    }
                }
                // Member data for this code is overwritten with an empty string.
                AppSettings.getInstance(getContext()).setMemberData(memberCode, "");
                String tmpProgress;
                // An empty builder (only the code was stored) or a lone "," (the stored list was
                // empty, so split gave one empty element) both store "".
                if(!tmpBuilder.toString().equals("") && !tmpBuilder.toString().equals(",")){
                    tmpProgress = tmpBuilder.substring(0, tmpBuilder.length()-1);
                    AppSettings.getInstance(getContext()).setMemberIds(tmpProgress);
                }else{
                    AppSettings.getInstance(getContext()).setMemberIds("");
                }

                //メンバーズカード情報から該当カードを除外
				//表示用編集
                MemberInfoList.MemberInfo mi;
                // Keeps every card whose getMemberCd differs from memberCode.
                for(Iterator it = rootActivity.carListFragment.memberCards.iterator(); it.hasNext();){
                    mi = (MemberInfoList.MemberInfo)it.next();
                    if(!mi.getMemberCd().equals(memberCode)){
                        cards.add(mi);
                    }
                }

                //リフレッシュ
                rootActivity.carListFragment.memberCards = cards;
                rootActivity.carListFragment.refreshMemberCards();

                dialog.dismiss();
            }
        });
        menuLayout.addView(deleteBtn);
        cardMenuFrame.addView(menuLayout);

        //メニュークローズ(左)
        View closeMenuLeft = new FrameLayout(getActivity());
        // Invisible square tap area, 12% of getScale per side, at the top-left; it only dismisses
        // the dialog.
        FrameLayout.LayoutParams closeLeftParams = new FrameLayout.LayoutParams((int)(rootActivity.getScale()*0.12)
                , (int)(rootActivity.getScale()*0.12));
        closeLeftParams.gravity = Gravity.LEFT;
        closeMenuLeft.setLayoutParams(closeLeftParams);
        closeMenuLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cardMenuFrame.addView(closeMenuLeft);

        //メニュークローズ(右)
        View closeMenuRight = new FrameLayout(getActivity());
        FrameLayout.LayoutParams closeRightParams = new FrameLayout.LayoutParams((int)(rootActivity.getScale()*0.12)
                , (int)(rootActivity.getScale()*0.12));
        closeRightParams.gravity = Gravity.RIGHT;
        closeMenuRight.setLayoutParams(closeRightParams);
        closeMenuRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                //トップ画面に移動
                rootActivity.getSupportFragmentManager().popBackStack("fragment_top", 0);
            }
        });
        cardMenuFrame.addView(closeMenuRight);

        ViewConfiguration.get(getContext()).hasPermanentMenuKey();
        KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

	}

	//インスタンス作成用
	public static MemberCardMenuFragment newInstance() {
        MemberCardMenuFragment memberCardMenuFragment = new MemberCardMenuFragment();
		return memberCardMenuFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootActivity = (RootActivityImpl)getActivity();
		resources = getActivity().getResources();
		// The dialog is created here rather than in onCreateDialog so buildMenu can find its views
		// at once; onCreateDialog just hands it back.
		dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// These window flags keep the screen on and let the dialog show over the lock screen.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        // A transparent window background lets the 80% white overlay show the screen beneath.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setContentView(R.layout.member_card_menu_layout);

        DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;

        //引数より会員情報を取得
        Bundle data = new Bundle(getArguments());
        memberCode = data.getString("UMEDIA_MEMBER_CD");
        editUrl = data.getString("EDIT_URL");
        benefitUrl = data.getString("BENEFIT_URL");

		//表示処理
		buildMenu();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		return this.dialog;
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
        // Cleared after the base class's onDestroy, each time this fragment is destroyed.
        rootActivity.memberCardMenuShown = false;
	}

	@Override
	public void onResume() {

		super.onResume();
		if(rootActivity != null ) {

			rootActivity.clearPendingFlag();
			if (rootActivity.homeFragment != null) {
				// Left side uses state 1 and right side state 2, with click listeners set to
				// match.
				rootActivity.homeFragment.setLeftIconState(1);
				rootActivity.homeFragment.setLeftClickListener(1);
				rootActivity.homeFragment.setRightIconState(2);
				rootActivity.homeFragment.setRightClickListener(2);
			}

			if (rootActivity.contentFragment != null) {
				// The content fragment is hidden while this menu is showing.
				rootActivity.setContentFragmentVisible(false);
			}

			//ナビゲーション表示
			if(rootActivity != null && rootActivity.homeFragment != null) {
				rootActivity.setNavigationVisible(true);
			}
		}
	}

}
