/*
 * Builds one swipeable member card page for each entry in the member list. Each card is drawn by
 * loading images from the app files folder, scaling them by the activity's zoom factor, and
 * placing text fields with margins that are fractions of activity.getScale(). The bottom-left
 * button starts a renewal flow. The bottom-right button either deletes the card after a
 * confirmation dialog or opens MemberCardMenuFragment, depending on isUmedia. A delete rewrites
 * the stored member JSON and the comma-separated id list, then hands a filtered list back to
 * carListFragment. Building page 0 also runs the expiry reminder checks, which either show a
 * notification at fixed day windows or clear the reminder flags.
 */
package app.roadservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import app.settings.MemberInfoList;

import app.storage.AppSettings;
import app.storage.BitmapLoader;
import app.storage.BrowserLauncher;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.BasePagerAdapter;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Pages are plain Views rather than fragments, and the adapter works directly on shared state in
 * RootActivityImpl: carCache, carListFragment and the login flags.
 */
public class MemberCarPagerAdapter extends BasePagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw list kept by reference; every element is cast to MemberInfoList.MemberInfo when read,
     * and its size is the page count.
     */
    private ArrayList members;
    /**
     * Holds the last MemberCardMenuFragment shown from an isUmedia card, replaced on each tap.
     */
    MemberCardMenuFragment dialog;
    RootActivityImpl activity;
    ArrayList remainingmembers = new ArrayList<>();
    /**
     * Overwritten by every instantiateItem call, so it holds the member of the page built most
     * recently, not necessarily the page on screen; click handlers look members up by position
     * instead.
     */
    MemberInfoList.MemberInfo currentMember;
    /**
     * Expiration text of the most recently built page, either year/month/day joined with slashes
     * or the placeholder used when there is no expiration date.
     */
    String dateText ;

    /**
     * The context must be a RootActivityImpl, because it is cast unchecked; any other Context
     * throws ClassCastException here.
     */
    public MemberCarPagerAdapter(Context context, ArrayList members) {
        this.context = context;
        this.inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.members = members;
        activity = (RootActivityImpl) context;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    /**
     * instantiateItem returns the page View itself as the key object, so an identity check is
     * enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The object is the View returned by instantiateItem, so removing it from the container
     * discards the page.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout is inflated without attaching it to the container; the view is added at the
        // end, once every child has been sized and bound.
        View view = inflater.inflate(R.layout.page_list_member_car, container, false);
        FrameLayout frame_car = (FrameLayout) view.findViewById(R.id.frame_car);
        FrameLayout shadow = (FrameLayout) view.findViewById(R.id.shadow);
        ImageView backgound = (ImageView) view.findViewById(R.id.backgound);
        ImageView car_expert = (ImageView) view.findViewById(R.id.car_expert);
        TextView txtMobileMember = (TextView) view.findViewById(R.id.txtMobileMember);
        TextView txtNameCar = (TextView) view.findViewById(R.id.txtNameCar);
        TextView txtNameMember = (TextView) view.findViewById(R.id.txtNameMember);
        TextView txtDateCar = (TextView) view.findViewById(R.id.txtDateCar);
        TextView txtTypeCar = (TextView) view.findViewById(R.id.txtTypeCar);
        TextView txtNumberCar = (TextView) view.findViewById(R.id.txtNumberCar);
        ImageView member_car_update = (ImageView) view.findViewById(R.id.member_car_update);
        ImageView member_car_other = (ImageView) view.findViewById(R.id.member_car_other);

        // Reads the member for this page; a position at or beyond members.size() throws, so
        // getCount and the list must stay in step.
        currentMember = (MemberInfoList.MemberInfo) members.get(position);

        // The background bitmap's pixel size sets the card size, multiplied by the zoom factor
        // when it is not 1, for example 600x380 at zoom 1.5 becomes 900x570.
        String actualPath = activity.getAppFilesPath() + "zuttoride/" + "member_card_bg.png";
        Bitmap bitmap = BitmapLoader.loadBitmap(new File(actualPath).getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            bitmap = CommonMethod.scaleBitmap(bitmap, (bitmap.getWidth()*activity.getZoomScale()), (bitmap.getHeight()*activity.getZoomScale()));
        }
        // The outer frame wraps its content and is centred, so the card takes exactly the
        // background's size.
        FrameLayout.LayoutParams frameParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams1.gravity = Gravity.CENTER ;
        frame_car.setLayoutParams(frameParams1);
        backgound.setImageBitmap(bitmap);

        FrameLayout.LayoutParams frameParams4 = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        frameParams4.gravity = Gravity.CENTER ;
        backgound.setLayoutParams(frameParams4);

        // The shadow has the same size as the background but is shifted by 4.2% and 3.5% of
        // getScale(); with a scale of 1000 that is 42 px down and 35 px right.
        FrameLayout.LayoutParams frameParamsShadow = new FrameLayout.LayoutParams((bitmap.getWidth()), bitmap.getHeight());

        frameParamsShadow.topMargin = (int) ((activity.getScale())*0.042);
        frameParamsShadow.leftMargin = (int) ((activity.getScale())*0.035);

        shadow.setLayoutParams(frameParamsShadow);


        // The identifier shown is getMemberCd when isUmedia or isMybikeLogin is set, otherwise
        // getMember; the delete logic below picks its key with the same rule.
        if (activity.isUmedia || activity.isMybikeLogin) {
            txtMobileMember.setText(currentMember.getMemberCd());
        } else {
            txtMobileMember.setText(currentMember.getMember());
        }

        txtMobileMember.setTextColor(Color.rgb(52, 52, 52));
        txtMobileMember.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        // Every text row is 59% of getScale() wide with a left margin of 25%, and top margins step
        // through 0.34, 0.46, 0.575, 0.695, 0.815 and 0.93; with a scale of 1000 this row is 590
        // px wide at x 250, y 340.
        FrameLayout.LayoutParams frameParams5 = new FrameLayout.LayoutParams((int)((activity.getScale())*0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams5.topMargin = (int) ((activity.getScale())*0.34);
        frameParams5.leftMargin =(int) ((activity.getScale())*0.25);
        txtMobileMember.setLayoutParams(frameParams5);


        txtNameCar.setText(currentMember.getPlan());
        txtNameCar.setTextColor(Color.rgb(52, 52, 52));
        txtNameCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);

        FrameLayout.LayoutParams frameParams6 = new FrameLayout.LayoutParams((int)((activity.getScale())*0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams6.topMargin = (int) ((activity.getScale())*0.46);

        frameParams6.leftMargin =(int) ((activity.getScale())*0.25);
        txtNameCar.setLayoutParams(frameParams6);



        txtNameMember.setText(currentMember.getName());
        txtNameMember.setTextColor(Color.rgb(52, 52, 52));
        txtNameMember.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        FrameLayout.LayoutParams frameBottomMember = new FrameLayout.LayoutParams((int)((activity.getScale())*0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameBottomMember.topMargin = (int) ((activity.getScale())*0.575);
        frameBottomMember.leftMargin =(int) ((activity.getScale())*0.25);
        txtNameMember.setLayoutParams(frameBottomMember);


        // The parts are joined exactly as the getters return them, with no padding added here; a
        // null expiration date falls back to the fixed placeholder.
        if (currentMember.getExpirationDate() != null) {
            dateText =  currentMember.getExpirationYear() + "/" +
                    currentMember.getExpirationMonth() + "/" +
                    currentMember.getExpirationDay();
        } else {
            dateText = "0000/00/00";
        }


        txtDateCar.setText(dateText);
        txtDateCar.setTextColor(Color.rgb(52, 52, 52));
        txtDateCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        FrameLayout.LayoutParams frameParams7 = new FrameLayout.LayoutParams((int)((activity.getScale())*0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams7.topMargin = (int) ((activity.getScale())*0.695);
        frameParams7.leftMargin =(int) ((activity.getScale())*0.25);
        txtDateCar.setLayoutParams(frameParams7);


        txtTypeCar.setText(currentMember.getType());
        txtTypeCar.setTextColor(Color.rgb(52, 52, 52));
        txtTypeCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        FrameLayout.LayoutParams frameParams8 = new FrameLayout.LayoutParams((int)((activity.getScale())*0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams8.topMargin = (int) ((activity.getScale())*0.815);
        frameParams8.leftMargin =(int) ((activity.getScale())*0.25);
        txtTypeCar.setLayoutParams(frameParams8);


        txtNumberCar.setText(currentMember.getNumber());
        txtNumberCar.setTextColor(Color.rgb(52, 52, 52));
        txtNumberCar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

        FrameLayout.LayoutParams frameParams9 = new FrameLayout.LayoutParams((int)((activity.getScale())*0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams9.topMargin = (int) ((activity.getScale())*0.93);
        frameParams9.leftMargin =(int) ((activity.getScale())*0.25);
        txtNumberCar.setLayoutParams(frameParams9);

        String actualPathCar = activity.getAppFilesPath() + "zuttoride/" + "member_card_btn-update_new.png";
        Bitmap bitmap_car = BitmapLoader.loadBitmap(new File(actualPathCar).getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            bitmap_car = CommonMethod.scaleBitmap(bitmap_car, (bitmap_car.getWidth()* activity.getZoomScale()), (bitmap_car.getHeight()* activity.getZoomScale()));
        }
        member_car_update.setImageBitmap(bitmap_car);
        // With isUmedia set, the tap navigates to the one-time token request; otherwise it opens
        // the URL held in a string resource, which is the same for every card and is skipped when
        // empty.
        member_car_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.isUmedia) {
                    activity.navigateTo("" , "request_one_time_token_umedia", null);
                } else {
                    String renewUrl = activity.getResources().getString(R.string.zuttoride_819_url);
                    if (!renewUrl.equals("")) {
                        BrowserLauncher.openUrl(activity, renewUrl);
                    }
                }
            }
        });

        // Outside isUmedia and isMybikeLogin, an empty renewal URL only dims the button to 25%
        // opacity; the click listener above stays attached either way.
        if (!activity.isUmedia && !activity.isMybikeLogin && ((MemberInfoList.MemberInfo) members.get(position)).getRenewalUrl().equals("")) {


            member_car_update.setAlpha(0.25f);

        }


        // Update button sits bottom-left and the other button bottom-right, both inset 4.8% of
        // getScale() from the side and 6% from the bottom.
        FrameLayout.LayoutParams frameParegtg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParegtg.gravity = Gravity.LEFT|Gravity.BOTTOM ;
        frameParegtg.leftMargin = (int)((activity.getScale())*0.048);
        frameParegtg.bottomMargin = (int)((activity.getScale())*0.06);
        member_car_update.setLayoutParams(frameParegtg);

        Bitmap bitmap_other;
        // The icon matches what the tap does: the menu icon for isUmedia cards, the delete icon
        // otherwise.
        if (activity.isUmedia) {
            String actualPathOther = activity.getAppFilesPath() + "zuttoride/" + "member_card_btn-other" + ".png";
            bitmap_other = BitmapLoader.loadBitmap(new File(actualPathOther).getAbsolutePath());
        } else {
            String actualPathOther = activity.getAppFilesPath() + "zuttoride/" + "member_card_btn-delete" + ".png";
            bitmap_other = BitmapLoader.loadBitmap(new File(actualPathOther).getAbsolutePath());
        }

        if (activity.getZoomScale() != 1.0f) {
            bitmap_other = CommonMethod.scaleBitmap(bitmap_other, (bitmap_other.getWidth()* activity.getZoomScale()), (bitmap_other.getHeight()* activity.getZoomScale()));
        }
        member_car_other.setImageBitmap(bitmap_other);

        FrameLayout.LayoutParams frameParegth = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParegth.gravity = Gravity.RIGHT|Gravity.BOTTOM ;
        frameParegth.rightMargin = (int)((activity.getScale())*0.048);
        frameParegth.bottomMargin = (int)((activity.getScale())*0.06);
        member_car_other.setLayoutParams(frameParegth);


            // Taps are ignored entirely while activity.isLocked is set.
            member_car_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.isLocked) {
                        if (!activity.isUmedia) {
                            // Shadows the page's own position with the pager's current item, so
                            // the delete acts on the card visible at tap time.
                            final int position = activity.carListFragment.viewPager.getCurrentItem();

                            String dialogTitle = activity.getResources().getString(R.string.dialog_confirm_title);
                            String dialogMsg = activity.getResources().getString(R.string.dialog_confirm_delete_message);
                            String dialogYesBtn = activity.getResources().getString(R.string.dialog_button_yes);
                            String dialogNoBtn = activity.getResources().getString(R.string.dialog_button_no);

                            // This branch only runs when isUmedia is false, so the key is
                            // getMemberCd exactly when isMybikeLogin is set.
                            final String memberCd = activity.isUmedia || activity.isMybikeLogin ? ((MemberInfoList.MemberInfo) members.get(position)).getMemberCd() : ((MemberInfoList.MemberInfo) members.get(position)).getMember();
                            // The dialog cannot be dismissed by back or an outside tap. The
                            // positive slot carries the "no" label with no listener, so it just
                            // closes; the negative slot carries "yes" and performs the delete.
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle(dialogTitle)
                                    .setMessage(dialogMsg).setCancelable(false)
                                    .setPositiveButton(dialogNoBtn, null)
                                    .setNegativeButton(dialogYesBtn, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Removes the entry by index from the cached list,
                                            // then serialises the whole remaining list with Gson
                                            // and stores it as the member list JSON.
                                            ArrayList<MemberInfoList.MemberInfo> members = activity.carCache.members;

                                            members.remove(position);
                                            Gson gson = new Gson();
                                            String json = gson.toJson(activity.carCache.members);

                                            AppSettings.getInstance(context).setMemberListJson(json);

                                            // Rebuilds the id list without memberCd, appending a
                                            // comma after each kept id: "A,B,C" with B deleted
                                            // gives "A,C,", which is trimmed to "A,C" below.
                                            String memberIds = AppSettings.getInstance(context).getMemberIds();
                                            String[] seperateMemberId = memberIds.split(",");
                                            StringBuilder result = new StringBuilder();

                                            for (int i=0; i < seperateMemberId.length; i++) {
                                                if (!seperateMemberId[i].equals(memberCd)) {
                                                    result.append(seperateMemberId[i]).append(",");
                                                }
                                            }

                                            AppSettings.getInstance(context).setMemberData(memberCd, "");
                                            /**
                                             * deleting the token value of the mybike login.
                                             */
                                            if (activity.isMybikeLogin) {
                                                AppSettings.getInstance(context).putString("token_" + activity.appId, "");
                                            }

                                            // An empty stored list splits into one empty string,
                                            // which is kept and yields ","; both that and a truly
                                            // empty result are stored as an empty id list.
                                            if (result.toString().equals("") || result.toString().equals(",")) {
                                                AppSettings.getInstance(context).setMemberIds("");
                                            } else {
                                                String remainingIds = result.substring(0, result.length() - 1);
                                                AppSettings.getInstance(context).setMemberIds(remainingIds);
                                            }

                                            // remainingmembers is an adapter field and gets a new
                                            // list on each delete, so it never holds cards from an
                                            // earlier delete made through this adapter.
                                            remainingmembers = new ArrayList<>();
                                            // Filters the fragment's card list using the same key
                                            // rule as memberCd, so every card with a matching key
                                            // is dropped, including duplicates.
                                            for (MemberInfoList.MemberInfo activeMembers : (ArrayList<MemberInfoList.MemberInfo>) activity.carListFragment.memberCards) {
                                                if(activity.isUmedia || activity.isMybikeLogin) {
                                                    if(!activeMembers.getMemberCd().equals(memberCd)) {
                                                        remainingmembers.add(activeMembers);
                                                    }
                                                } else {
                                                    if(!activeMembers.getMember().equals(memberCd)) {
                                                        remainingmembers.add(activeMembers);
                                                    }
                                                }
                                            }
                                            // The fragment gets the filtered list and redraws;
                                            // getItemPosition's POSITION_NONE lets the pages be
                                            // rebuilt against it.
                                            activity.carListFragment.memberCards = remainingmembers;
                                            activity.carListFragment.refreshMemberCards();
                                        }
                                    })
                                    .create();
                            dialog.show();
                        } else {
                            // The isUmedia branch passes the member code of this page's own
                            // position, not the pager's current item, to the menu fragment under
                            // the "UMEDIA_MEMBER_CD" key.
                            final Bundle argsPopup = new Bundle();
                            final FragmentTransaction ft2 = activity.getSupportFragmentManager().beginTransaction();
                            argsPopup.putString("UMEDIA_MEMBER_CD", ((MemberInfoList.MemberInfo) members.get(position)).getMemberCd());
                            dialog = MemberCardMenuFragment.newInstance();
                            dialog.setArguments(argsPopup);
                            dialog.show(ft2, "Tag");
                        }
                    }
                }
            });

        // Expert badge spans the card width, centred; it stays visible unless the check below
        // hides it.
        String actualPathExpert = activity.getAppFilesPath() + "zuttoride/" + "member_card_expert.png";
        Bitmap bitmap_expert = BitmapLoader.loadBitmap(new File(actualPathExpert).getAbsolutePath());
        if (activity.getZoomScale() != 1.0f) {
            bitmap_expert = CommonMethod.scaleBitmap(bitmap_expert, (bitmap_expert.getWidth()* activity.getZoomScale()), (bitmap_expert.getHeight()* activity.getZoomScale()));
        }
        car_expert.setImageBitmap(bitmap_expert);

        FrameLayout.LayoutParams expertParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        expertParams.gravity = Gravity.CENTER;
        car_expert.setLayoutParams(expertParams);


        // Without an expiration date, contentt stays 0 and the badge is left visible, since the
        // check below requires a non-null date.
        Date currentDate = new Date();
        long currentt = currentDate.getTime();

        Date content = new Date();
        long contentt = 0;
        if (currentMember.getExpirationDate() != null) {
             content = currentMember.getExpirationDate();
             contentt = content.getTime();
        }

        // Hidden until the expiration date has passed by more than a day
        if (currentMember.getExpirationDate() != null && (currentt < contentt || compareWithinDay(currentDate, currentMember.getExpirationDate()) <= 0)) {
            car_expert.setVisibility(View.INVISIBLE);
        }

        // Line count is only known after layout, so the check is posted; a plan name of two or
        // more lines moves up to 44% and is capped at two lines with a trailing ellipsis.
        txtNameCar.post(new Runnable() {
            @Override
            public void run() {
                if (txtNameCar.getLineCount() >= 2) {
                    FrameLayout.LayoutParams frameParams6 = new FrameLayout.LayoutParams((int)((activity.getScale())*0.59), FrameLayout.LayoutParams.WRAP_CONTENT);
                    frameParams6.topMargin = (int) ((activity.getScale())*0.44);
                    frameParams6.leftMargin =(int) ((activity.getScale())*0.25);

                    txtNameCar.setLayoutParams(frameParams6);
                    txtNameCar.setMaxLines(2);
                    txtNameCar.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        });

        // Reminders are checked only when page 0 is built, so only the first member's expiry
        // counts; isUmedia selects the long-term day windows. Since pages are rebuilt on every
        // data change, this can run many times, and the hasReminder checks decide whether a
        // notification is shown again.
        if (position == 0) {
            if (activity.isUmedia) {
                applyLongTermPass(currentMember);
            } else {
                applyShortTermPass(currentMember);
            }

        }
        // 表示するViewをセット
        container.addView(view);

        return view;
    }

    /**
     * Adds 24 hours to d2 with Calendar and compares d1 against that instant, returning a
     * negative, zero or positive value as Date.compareTo does; zero or less means d1 is no later
     * than one day after d2.
     */
    public static int compareWithinDay(Date d1, Date d2) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(d2);
        cal.add(Calendar.HOUR_OF_DAY, 24 );
        Date d3 = cal.getTime();

        return d1.compareTo(d3);
    }

    /**
     * Each page takes 90% of the pager width, so part of the next card shows at the edge.
     */
    @Override
    public float getPageWidth(int position) {
        return 0.9f;
    }

    /**
     * POSITION_NONE makes the pager destroy and re-create every page whenever notifyDataSetChanged
     * is called, rather than reusing views bound to old positions.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Whole days to expiry are the millisecond gap divided by a float day length and truncated
     * toward zero, so an expiry 8.5 days ahead counts as 8 and falls in the 7-day window. Windows
     * are (7,9], (15,17] and (30,32]. More than 32 days clears all three flags, while days 0 to 7
     * and past expiries do nothing. A null date does nothing.
     */
    public void applyShortTermPass(MemberInfoList.MemberInfo carInfo) {
        Date currentDate = new Date();
        long currentt = currentDate.getTime();

        Date content = carInfo.getExpirationDate();
        long contentt = 0;
        if (content != null) {
            contentt = content.getTime();

            long miilSecsDiff = contentt - currentt;
            // The float divisor makes this float division, and the int cast truncates, so -0.5
            // days becomes 0 and never reaches any window.
            int numDays = (int) (miilSecsDiff / (1000f * 60 * 60 * 24));
            if (numDays > 7 && numDays <= 9) {
                if (!AppSettings.getInstance(context).hasReminder(7)) {
                    activity.carListFragment.showNotification(7);
                }
            } else if (numDays > 15 && numDays <= 17) {
                if (!AppSettings.getInstance(context).hasReminder(15)) {
                    activity.carListFragment.showNotification(15);
                }
            } else if (numDays > 30 && numDays <= 32) {
                if (!AppSettings.getInstance(context).hasReminder(30)) {
                    activity.carListFragment.showNotification(30);
                }
            } else if (numDays > 32) {
                disableShortTermPasses();
            }
        }
    }

    /**
     * Same day count as the short-term check, but the windows are (7,9], (30,32] and (60,62], and
     * more than 62 days clears the 7, 30 and 60 flags; 15 is not used here.
     */
    public void applyLongTermPass(MemberInfoList.MemberInfo carInfo) {
        Date currentDate = new Date();
        long currentt = currentDate.getTime();

        Date content = carInfo.getExpirationDate();
        long contentt = 0;
        if (content != null) {
            contentt = content.getTime();

            long miilSecsDiff = contentt - currentt;
            int numDays = (int) (miilSecsDiff / (1000f * 60 * 60 * 24));
            if (numDays > 7 && numDays <= 9) {
                if (!AppSettings.getInstance(context).hasReminder(7)) {
                    activity.carListFragment.showNotification(7);
                }

            } else if (numDays > 30 && numDays <= 32) {
                if (!AppSettings.getInstance(context).hasReminder(30)) {
                    activity.carListFragment.showNotification(30);
                }
            } else if (numDays > 60 && numDays <= 62) {
                if (!AppSettings.getInstance(context).hasReminder(60)) {
                    activity.carListFragment.showNotification(60);
                }
            } else if (numDays > 62) {
                disableLongTermPasses();
            }
        }
    }

    /**
     * Clears exactly the three thresholds that applyShortTermPass checks; it is called only once
     * the expiry is beyond the largest window.
     */
    public void disableShortTermPasses() {
        AppSettings.getInstance(context).setReminder(7, false);
        AppSettings.getInstance(context).setReminder(15, false);
        AppSettings.getInstance(context).setReminder(30, false);
    }

    /**
     * Clears exactly the three thresholds that applyLongTermPass checks, leaving the 15-day flag
     * untouched.
     */
    public void disableLongTermPasses() {
        AppSettings.getInstance(context).setReminder(7, false);
        AppSettings.getInstance(context).setReminder(30, false);
        AppSettings.getInstance(context).setReminder(60, false);
    }

}
