/*
 * Builds the pages of a horizontally paged set of bike cards, one page per BikeData.BikeItem in
 * the list passed to the constructor, and sends every user action back to the hosting
 * RootActivityImpl as a navigateTo route or a page opening. instantiateItem inflates a card layout
 * and sizes each child as a fraction of activity.getScale(). It fills the text rows from the item,
 * shows a default picture or the locally stored one through Glide, and wires the image and button
 * listeners. Deleting a bike appends its id to a comma-separated list in AppSettings and asks for
 * the list again, or logs out when only one bike is left. The fields noImageBitmap and bikeItem
 * are overwritten as each page is built, so listeners read their item again from items by
 * position.
 */
package app.garage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.BasePagerAdapter;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.common.method.ViewPager;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Pager adapter whose page objects are the inflated card views themselves, so the same instance is
 * returned by instantiateItem and checked in isViewFromObject.
 */
public class MybikeCardPagerAdapter extends BasePagerAdapter
{
    /**
     * Passed as the first argument of navigateTo only by pickBikeImage; the other routes pass an
     * empty string there.
     */
    final String logTag = "ZuttorideMarketMybikeAdapter";
    /**
     * The constructor casts the given context to this type, so the adapter must be created with a
     * RootActivityImpl as its context.
     */
    RootActivityImpl activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw list whose elements are cast to BikeData.BikeItem on every read; the page count and each
     * page's data come from it.
     */
    private ArrayList items;
    DisplayMetrics displayMetrics;
    /**
     * Scratch bitmap reused in turn for the default bike picture and then each button image; after
     * instantiateItem it holds whichever image was loaded last.
     */
    Bitmap noImageBitmap;

    /**
     * Maps a page position to its inflated card view; entries are added when a page is built and
     * removed when it is destroyed.
     */
    SparseArray viewsByPosition = new SparseArray();

    /**
     * Holds the dialog fragment most recently opened from a card's close button.
     */
    MyCarDateDialogFragment dialogFragment;
    /** 削除確認ダイアログを表示中か */
    public boolean isDialogOpen = false;

    /**
     * Overwritten with the item for each page being built, so after several pages it refers to the
     * last one instantiated, not the one on screen.
     */
    BikeData.BikeItem bikeItem;

    boolean pendingUpdate = false;

    public MybikeCardPagerAdapter(final Context context,ArrayList bikeItems)
    {
        super();

        this.context = context;
        // The inflater is fetched once here and reused for every page in instantiateItem.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.items = bikeItems;
        activity = ((RootActivityImpl) context);
        // Display metrics are kept to turn 1 dp into pixels when drawing the divider lines.
        displayMetrics = activity.getResources().getDisplayMetrics();
    }

    /**
     * Public entry point for removing a bike; the work is done entirely in addDeletedBikeId.
     */
    public void deleteBike(String bikeID)
    {
        addDeletedBikeId(bikeID);
    }

    /**
     * Nothing is removed from items here; the bike disappears only when the list is fetched again
     * and filtered by the saved id list, or the user is logged out.
     */
    private void addDeletedBikeId(String deleteBikeId)
    {
        // The check is on the adapter's current item count, so deleting the only bike goes to the
        // logout route instead of saving its id.
        if(items.size() == 1)
        {
            // 最後の1台の場合はログアウトさせる
            activity.navigateTo("", "zuttoride_market_logout", null);
        }
        else
        {
            // 削除済みバイクIDを保存し、バイク一覧を再取得する
            String deleteBikeIds = AppSettings.getInstance(context).getDeletedBikeIds();

            // Joins the new id onto any ids saved earlier, so repeated deletes build a
            // comma-separated list.
            if(!deleteBikeIds.equals(""))
            {
                // Example: saved "a,b" and deleting "c" gives "a,b,c"; with nothing saved the id
                // "c" is stored alone.
                deleteBikeId = deleteBikeIds + "," + deleteBikeId;
            }
            AppSettings.getInstance(context).setDeletedBikeIds(deleteBikeId);

            Bundle extras = new Bundle();
            // IS_UPDATE set to true travels with the list request so the receiving handler can
            // tell this is a refresh after a delete.
            extras.putBoolean("IS_UPDATE", true);
            activity.navigateTo("", "request_zuttoride_market_list", extras);
        }
    }

    /**
     * Only routes to the history screen; the page that was tapped is recorded beforehand by the
     * caller through activity.retryCount.
     */
    private void openHistory()
    {
        activity.navigateTo("", "move_history", null);
    }

    /**
     * The bike id goes in the extras under "ID" for the maintenance history list request.
     */
    private void requestHistoryList(final String id)
    {
        Bundle extras = new Bundle();
        extras.putString("ID",id);
        activity.navigateTo("","request_zuttoride_market_history_maintain_list",extras);
    }

    /**
     * Asks the activity to start picking a picture for this bike; the chosen path is later read
     * from AppSettings by bike id.
     */
    private void pickBikeImage(String bikeId)
    {
        Bundle extras = new Bundle();
        extras.putString("BIKE_ID",bikeId);
        activity.navigateTo(logTag, "pick_bike_image", extras);
    }

    /**
     * Opens the activity's reservation page through openMyCarPage rather than through navigateTo.
     */
    private void openReservation()
    {
        activity.openMyCarPage(activity.reservationPage);
    }
    /**
     * Does nothing unless AppSettings holds a non-empty image path for this bike, so a card still
     * showing the default picture gets no dialog.
     */
    private void confirmDeleteImage(final ImageView imageView, final String bikeId)
    {
        String localUrl = AppSettings.getInstance(context).getBikeImagePath(bikeId);

        if (!localUrl.equals(""))
        {
            final String title = activity.getResources().getString(R.string.dialog_confirm_title);
            final String deleteMsgText = activity.getResources().getString(R.string.dialog_confirm_delete);
            final String yesText = activity.getResources().getString(R.string.dialog_button_yes);
            final String cancelText = activity.getResources().getString(R.string.dialog_button_cancel);

            // The dialog is made non-cancelable only after show(), so the user has to pick one of
            // the two buttons to close it.
            new AlertDialog.Builder(context).
                    setTitle(title).
                    setMessage(deleteMsgText).
                    setPositiveButton(yesText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // 画像をnoimageに戻す
                            File noimageFile = new File(activity.getAppFilesPath() + "bikeshop/mycardate_noimage.png");

                            noImageBitmap = BitmapLoader.loadBitmap(noimageFile.getAbsolutePath());
                            // Scaling happens only when the zoom is not exactly 1; for example a
                            // 200x100 bitmap at zoom 1.5 becomes 300x150.
                            if (activity.getZoomScale() != 1.0f)
                            {
                                noImageBitmap = CommonMethod.scaleBitmap(noImageBitmap, noImageBitmap.getWidth() * activity.getZoomScale(), noImageBitmap.getHeight() * activity.getZoomScale());
                            }

                            // The view is reset first and the stored path is cleared after, so the
                            // next time this page is built it shows the default picture with no
                            // Glide load.
                            imageView.setImageBitmap(noImageBitmap);

                            // ここでローカル保存から削除
                            AppSettings.getInstance(context).setBikeImagePath(bikeId, "");
                        }
                    }).
                    setNegativeButton(cancelText, new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel only closes the dialog; the stored image path and the shown
                            // picture stay as they were.
                            dialog.dismiss();
                        }
                    }).
                    show().
                    setCancelable(false);

        }
    }

    /**
     * Removes the page view from the pager and drops its entry from viewsByPosition, keeping the
     * map limited to pages that still exist.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        View view = (View) object;
        ((ViewPager) container).removeView(view);

        viewsByPosition.remove(position);
    }

    @Override
    public int getCount()
    {
        // One page per bike; an empty list gives no pages.
        return items.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
        // The same -2 is returned for every object, whatever its position.
        return -2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Identity comparison works because instantiateItem returns the very view it adds to the
        // container.
        return view == object;
    }

    @Override
    public float getPageWidth(int position)
    {
        // Each page takes 0.92 of the pager width, the same for every position.
        return (0.92f);
    }

    /**
     * Builds one card: inflate, lay out the background and card frames, set the bike picture, add
     * the label and value rows and dividers, add the inspection frame and buttons, then register
     * the view under its position.
     */
    @Override
    public Object instantiateItem(ViewGroup layoutParent, final int position)
    {
        final View layout = inflater.inflate(R.layout.custom_mybike_data, layoutParent, false);

        final FrameLayout backgroundFrame = layout.findViewById(R.id.frame_backgroup);
        FrameLayout cardFrame = layout.findViewById(R.id.frame_card_mycar);
        CardView cardSlide = layout.findViewById(R.id.frame_slide_mycar);
        final ImageView noimage = layout.findViewById(R.id.img_noimage);
        FrameLayout documentFrame = layout.findViewById(R.id.frame_document);
        ImageView btnHistory = layout.findViewById(R.id.img_button_history);
        ImageView btnReservation = layout.findViewById(R.id.img_button_reservation);
        ImageView btnMybike = layout.findViewById(R.id.img_button_mygarage);

        ImageView btnClose = layout.findViewById(R.id.img_button_close);

        // Tags the root view with its page position.
        layout.setTag(position);

        // ジャスト位置にあたるバイクと画像
        bikeItem = (BikeData.BikeItem) items.get(position);

        // One dp in pixels divided by activity.scaleFactor2 and truncated; for example density 3.0
        // with scaleFactor2 2.0 gives 1.5, which truncates to 1 pixel for the dividers.
        int px1dp = (int) ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics)) / activity.scaleFactor2);

        // 背景
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins and heights here are fractions of activity.getScale(); with a scale of 1000 this
        // top margin is 50 pixels.
        frameParams.topMargin = (int) (0.05 * activity.getScale());
        backgroundFrame.setBackgroundColor(Color.rgb(238, 238, 238));
        backgroundFrame.setLayoutParams(frameParams);

        // 影カードエリア
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardFrame.setLayoutParams(cardParams);

        // 影
        FrameLayout.LayoutParams frameSlideParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The shadow card is inset by 0.02 of the scale on top, left and right, so the background
        // frame shows around it.
        frameSlideParams.topMargin = (int) (0.02 * activity.getScale());
        frameSlideParams.leftMargin = (int) (0.02 * activity.getScale());
        frameSlideParams.rightMargin = (int) (0.02 * activity.getScale());
        cardSlide.setLayoutParams(frameSlideParams);

        // バイク画像
        File noimageFile = new File(activity.getAppFilesPath() + "bikeshop/mycardate_noimage.png");

        // The default picture is set first so the card always has an image, even when no stored
        // path exists or a Glide load has not finished.
        noImageBitmap = BitmapLoader.loadBitmap(noimageFile.getAbsolutePath());
        if (activity.getZoomScale() != 1.0f)
        {
            noImageBitmap = CommonMethod.scaleBitmap(noImageBitmap, noImageBitmap.getWidth() * activity.getZoomScale(), noImageBitmap.getHeight() * activity.getZoomScale());
        }

        // The picture is 0.59 of the scale tall, which puts it just above the first text row at
        // 0.61.
        FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (0.59 * activity.getScale()));

        noimage.setLayoutParams(imgParams);
        noimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        noimage.setImageBitmap(noImageBitmap);

        // The stored path is looked up by the bike id from AppSettings, where it is saved and
        // cleared per bike.
        String imgPath = AppSettings.getInstance(context).getBikeImagePath(bikeItem.getId());

        // A null path and an empty path both leave the default picture in place.
        if (imgPath != null)
        {
            if (!imgPath.equals(""))
            {
                // The default picture is wrapped as a drawable so Glide shows it as the
                // placeholder while the stored image loads.
                BitmapDrawable placeholder = new BitmapDrawable(context.getResources(), noImageBitmap);
                // Glide takes over the same ImageView and center-crops the loaded image to the
                // height set above.
                Glide.with(context).load(imgPath).skipMemoryCache(false).centerCrop().placeholder(placeholder).into(noimage);
            }
        }

        noimage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The item is read again from items by position because the bikeItem field will
                // have moved on to another page; an item whose id equals "tempId__" cannot get a
                // picture.
                if (!((BikeData.BikeItem) items.get(position)).getId().equals("tempId__"))
                {
                    pickBikeImage(((BikeData.BikeItem) items.get(position)).getId());
                }
            }
        });

        noimage.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick(View view)
            {
                // Returning true consumes the long press, so it is not also handled as a normal
                // press.
                if (!((BikeData.BikeItem) items.get(position)).getId().equals("tempId__"))
                {
                    // The same "tempId__" check applies, so for that item a long press is consumed
                    // without opening the delete dialog.
                    confirmDeleteImage(noimage, ((BikeData.BikeItem) items.get(position)).getId());
                }

                return true;
            }
        });

        // 車種テキスト
        TextView textCarKind = new TextView(activity.getApplicationContext());
        textCarKind.setText("車種");
        textCarKind.setTextColor(Color.rgb(55,55,55));
        // Text sizes are multiplied by the activity zoom scale, so 14 at zoom 1.5 gives 21.
        textCarKind.setTextSize(14 * activity.getZoomScale());
        textCarKind.setTypeface(Typeface.DEFAULT_BOLD);

        FrameLayout.LayoutParams textCarKindParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The label rows are left-aligned at 0.05 of the scale while their values are
        // right-aligned with a 0.035 margin, and both share the same top margin so they form one
        // line.
        textCarKindParams.topMargin = (int) (0.61 * activity.getScale());
        textCarKindParams.leftMargin = (int) (0.05 * activity.getScale());
        textCarKind.setLayoutParams(textCarKindParams);
        cardSlide.addView(textCarKind);

        TextView textCarKindVal = new TextView(activity.getApplicationContext());
        // A model name equal to the literal string "null" is shown as empty text.
        textCarKindVal.setText(!bikeItem.getModelName().equals("null") ? bikeItem.getModelName() : "");
        textCarKindVal.setTextColor(Color.rgb(52,52,52));
        textCarKindVal.setTextSize(14 * activity.getZoomScale());

        FrameLayout.LayoutParams textCarKindValParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Right gravity pins the value to the card's right edge on the same row as its label.
        textCarKindValParams.gravity = Gravity.RIGHT;
        textCarKindValParams.topMargin = (int) (0.61 * activity.getScale());
        textCarKindValParams.rightMargin = (int) (0.035 * activity.getScale());
        textCarKindVal.setLayoutParams(textCarKindValParams);
        cardSlide.addView(textCarKindVal);

        // 境界線
        ImageView borderLine1 = new ImageView(activity.getApplicationContext());
        // Divider one line tall, as computed in px1dp, placed between the rows at 0.68 of the
        // scale.
        FrameLayout.LayoutParams borderLine1Params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                px1dp * 1);

        borderLine1Params.topMargin = (int) (0.68 * activity.getScale());
        borderLine1Params.leftMargin = (int) (0.035 * activity.getScale());
        borderLine1Params.rightMargin = (int) (0.035 * activity.getScale());
        borderLine1.setLayoutParams(borderLine1Params);
        borderLine1.setBackgroundColor(Color.rgb(211, 211, 211));
        cardSlide.addView(borderLine1);

        // 初年登録テキスト
        TextView textRegistDate = new TextView(activity.getApplicationContext());
        textRegistDate.setText("初年度登録");
        textRegistDate.setTextColor(Color.rgb(55,55,55));
        textRegistDate.setTextSize(14 * activity.getZoomScale());
        textRegistDate.setTypeface(Typeface.DEFAULT_BOLD);

        FrameLayout.LayoutParams textRegistDateParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        textRegistDateParams.topMargin = (int) (0.7 * activity.getScale());
        textRegistDateParams.leftMargin = (int) (0.05 * activity.getScale());
        textRegistDate.setLayoutParams(textRegistDateParams);
        cardSlide.addView(textRegistDate);

        TextView textRegistDateVal = new TextView(activity.getApplicationContext());

        String registDate = bikeItem.getFirstRegistration();

        // Only an empty string or the literal "null" leaves the value blank; any other text is
        // shown as stored.
        if(!registDate.isEmpty() && !registDate.equals("null"))
        {
            textRegistDateVal.setText(registDate);
        }
        textRegistDateVal.setTextColor(Color.rgb(51,51,51));
        textRegistDateVal.setTextSize(14 * activity.getZoomScale());

        FrameLayout.LayoutParams textRegistDateValParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        textRegistDateValParams.gravity = Gravity.RIGHT;
        textRegistDateValParams.topMargin = (int) (0.7 * activity.getScale());
        textRegistDateValParams.rightMargin = (int) (0.035 * activity.getScale());
        textRegistDateVal.setLayoutParams(textRegistDateValParams);
        cardSlide.addView(textRegistDateVal);

        // 境界線
        ImageView borderLine2 = new ImageView(activity.getApplicationContext());
        FrameLayout.LayoutParams borderLine2Params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                px1dp * 1);
        borderLine2Params.topMargin = (int) (0.77 * activity.getScale());
        borderLine2Params.leftMargin = (int) (0.035 * activity.getScale());
        borderLine2Params.rightMargin = (int) (0.035 * activity.getScale());
        borderLine2.setLayoutParams(borderLine2Params);
        borderLine2.setBackgroundColor(Color.rgb(211, 211, 211));
        cardSlide.addView(borderLine2);

        // 自賠責有効期限テキスト
        TextView textExpDate = new TextView(activity.getApplicationContext());
        textExpDate.setText("自賠責有効期限");
        textExpDate.setTextColor(Color.rgb(55,55,55));
        textExpDate.setTextSize(14 * activity.getZoomScale());
        textExpDate.setTypeface(Typeface.DEFAULT_BOLD);

        FrameLayout.LayoutParams textExpDateParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        textExpDateParams.topMargin = (int) (0.79 * activity.getScale());
        textExpDateParams.leftMargin = (int) (0.05 * activity.getScale());
        textExpDate.setLayoutParams(textExpDateParams);
        cardSlide.addView(textExpDate);

        TextView textExpDateVal = new TextView(activity.getApplicationContext());

        String expDate = bikeItem.getInsuranceExpiry();

        // The insurance expiry follows the same empty or "null" rule as the registration date.
        if(!expDate.isEmpty() && !expDate.equals("null"))
        {
            textExpDateVal.setText(expDate);
        }
        textExpDateVal.setTextColor(Color.rgb(55,55,55));
        textExpDateVal.setTextSize(14);

        FrameLayout.LayoutParams textExpDateValParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        textExpDateValParams.gravity = Gravity.RIGHT;
        textExpDateValParams.topMargin = (int) (0.79 * activity.getScale());
        textExpDateValParams.rightMargin = (int) (0.035 * activity.getScale());
        textExpDateVal.setLayoutParams(textExpDateValParams);
        cardSlide.addView(textExpDateVal);

        // 車検満了日表示エリア
        FrameLayout.LayoutParams framePercentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (0.11 * activity.getScale()));
        // The inspection frame starts at 0.87 of the scale and is 0.11 tall, so it ends at 0.98,
        // before the buttons at 1.01.
        framePercentParams.topMargin = (int) (0.87 * activity.getScale());
        framePercentParams.leftMargin = (int) (0.035 * activity.getScale());
        framePercentParams.rightMargin = (int) (0.035 * activity.getScale());
        documentFrame.setLayoutParams(framePercentParams);
        documentFrame.setBackground(activity.getResources().getDrawable(R.drawable.border_mycar_document));

        TextView percentText = new TextView(activity.getApplicationContext());
        String nextDate = bikeItem.getInspectionExpiry();

        // A real inspection date is reformatted with year, month and day markers; otherwise only
        // the label is shown.
        if(!nextDate.isEmpty() && !nextDate.equals("null"))
        {
            // The stored text is parsed with the pattern "yyyy/MM/dd" before being split into
            // parts.
            Date accessDate = CommonMethod.parseDate(nextDate, "yyyy/MM/dd");
            // Formatting with a trailing slash and splitting on "/" yields exactly three parts,
            // since split drops the trailing empty string: year, month and day.
            String strDate = new SimpleDateFormat("yyyy/MM/dd/").format(accessDate);
            String[] array = strDate.split("/");

            // The three parts are joined with the year, month and day markers after the label,
            // keeping leading zeros from the MM and dd patterns.
            percentText.setText("車検満了日  " + array[0] + "年" + array[1] + "月" + array[2] + "日");
        }
        else
        {
            String emptyStr = "車検満了日";
            percentText.setText(emptyStr);
            // With no date the text gets right padding of 0.3 of the scale; as the frame centers
            // the padded text, at a scale of 1000 the label shifts 150 pixels to the left.
            percentText.setPadding(0,0,(int) (0.3 * activity.getScale()),0);
        }
        percentText.setTextColor(Color.rgb(218,44,45));
        percentText.setTypeface(null, Typeface.BOLD);
        percentText.setTextSize(14 * activity.getZoomScale());

        FrameLayout.LayoutParams percentTextParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        percentTextParams.gravity = Gravity.CENTER;
        percentText.setLayoutParams(percentTextParams);
        documentFrame.addView(percentText);

        // ボタン
        if (activity.reservationEnabled)
        {
            // With reservation enabled, history and reservation buttons share one row, left and
            // right; otherwise a different history image is centered alone.
            noImageBitmap = BitmapLoader.loadBitmap((new File(activity.getAppFilesPath() + "bikeshop/mycardate_button_history.png")).getAbsolutePath());

            if (activity.getZoomScale() != 1.0f)
            {
                noImageBitmap = CommonMethod.scaleBitmap(noImageBitmap, noImageBitmap.getWidth() * activity.getZoomScale(), noImageBitmap.getHeight() * activity.getZoomScale());
            }

            FrameLayout.LayoutParams btnHistoryParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            btnHistoryParams.gravity = Gravity.LEFT;
            btnHistoryParams.leftMargin = (int) (0.035 * activity.getScale());
            btnHistoryParams.topMargin = (int) (1.01 * activity.getScale());
            btnHistory.setLayoutParams(btnHistoryParams);
            btnHistory.setImageBitmap(noImageBitmap);
            btnHistory.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // The page position is stored on the activity before navigating, for each
                    // button that leaves the card.
                    activity.retryCount = position;
                    openHistory();
                }
            });


            noImageBitmap = BitmapLoader.loadBitmap((new File(activity.getAppFilesPath() + "bikeshop/mycardate_button_reservation.png")).getAbsolutePath());

            if (activity.getZoomScale() != 1.0f)
            {
                noImageBitmap = CommonMethod.scaleBitmap(noImageBitmap, noImageBitmap.getWidth() * activity.getZoomScale(), noImageBitmap.getHeight() * activity.getZoomScale());
            }

            FrameLayout.LayoutParams btnReservationParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            btnReservationParams.gravity = Gravity.RIGHT;
            btnReservationParams.rightMargin = (int) (0.035 * activity.getScale());
            btnReservationParams.topMargin = (int) (1.01 * activity.getScale());
            btnReservation.setLayoutParams(btnReservationParams);
            btnReservation.setImageBitmap(noImageBitmap);
            btnReservation.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    activity.retryCount = position;
                    openReservation();
                }
            });
        }
        else
        {
            // This branch leaves btnReservation without an image or listener.
            noImageBitmap = BitmapLoader.loadBitmap((new File(activity.getAppFilesPath() + "bikeshop/mycardate_button_history2.png")).getAbsolutePath());

            if (activity.getZoomScale() != 1.0f)
            {
                noImageBitmap = CommonMethod.scaleBitmap(noImageBitmap, noImageBitmap.getWidth() * activity.getZoomScale(), noImageBitmap.getHeight() * activity.getZoomScale());
            }

            FrameLayout.LayoutParams btnHistoryParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Centered horizontally with no side margin, since it is the only button on its row.
            btnHistoryParams.gravity = Gravity.CENTER_HORIZONTAL;
            btnHistoryParams.topMargin =  (int) (1.01 * activity.getScale());
            btnHistory.setLayoutParams(btnHistoryParams);
            btnHistory.setImageBitmap(noImageBitmap);
            btnHistory.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    activity.retryCount = position;
                    openHistory();
                }
            });
        }

        // The garage button sits alone on the next row at 1.15 of the scale, and its bottom margin
        // of 0.04 sets how far the card extends below it.
        noImageBitmap = BitmapLoader.loadBitmap((new File(activity.getAppFilesPath() + "bikeshop/mycardate_button_mygarage.png")).getAbsolutePath());

        if (activity.getZoomScale() != 1.0f)
        {
            noImageBitmap = CommonMethod.scaleBitmap(noImageBitmap, noImageBitmap.getWidth() * activity.getZoomScale(), noImageBitmap.getHeight() * activity.getZoomScale());
        }

        FrameLayout.LayoutParams btnMybikeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        btnMybikeParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnMybikeParams.topMargin = (int) (1.15 * activity.getScale());
        btnMybikeParams.bottomMargin = (int) (0.04 * activity.getScale());
        btnMybike.setLayoutParams(btnMybikeParams);
        btnMybike.setImageBitmap(noImageBitmap);
        btnMybike.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // This check uses contains, so any id that includes "tempId__" anywhere is
                // skipped, while the image listeners compare the whole id.
                if (!((BikeData.BikeItem) items.get(position)).getId().contains("tempId__"))
                {
                    activity.retryCount = position;
                    requestHistoryList(((BikeData.BikeItem) items.get(position)).getId());
                }
            }
        });

        // The close icon comes from the common directory rather than the app files path used by
        // the other images.
        noImageBitmap = BitmapLoader.loadBitmap((new File(activity.getCommonDirPath() + "beacon/pop_close.png")).getAbsolutePath());

        if (activity.getZoomScale() != 1.0f)
        {
            noImageBitmap = CommonMethod.scaleBitmap(noImageBitmap, noImageBitmap.getWidth() * activity.getZoomScale(), noImageBitmap.getHeight() * activity.getZoomScale());
        }

        FrameLayout.LayoutParams btnCloseParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        btnCloseParams.gravity = Gravity.TOP | Gravity.RIGHT;
        btnClose.setLayoutParams(btnCloseParams);
        btnClose.setImageBitmap(noImageBitmap);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog fragment receives the bike id and page position as arguments, read
                // from items at click time.
                Bundle b = new Bundle();
                b.putString("id", ((BikeData.BikeItem) items.get(position)).getId());
                b.putInt("position", position);

                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

                // A new fragment is created on each click and replaces the previous reference in
                // dialogFragment.
                dialogFragment = MyCarDateDialogFragment.newInstance();
                dialogFragment.setArguments(b);
                // Showing through the transaction commits it; the tag "Tag" is used for each card.
                dialogFragment.show(ft, "Tag");
            }
        });

        // The view has to be added to the container here because the inflate call above did not
        // attach it.
        layoutParent.addView(layout);

        // Recorded after the view is attached, so the map only holds pages that are in the pager;
        // destroyItem removes the entry again.
        viewsByPosition.put(position,layout);

        return layout;
    }

}
