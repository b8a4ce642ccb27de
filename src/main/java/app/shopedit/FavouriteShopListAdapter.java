package app.shopedit;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import app.settings.AppCommonData;
import app.settings.ShopInfo;
import app.settings.UserResource;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import navigation.NavigationButton;

import java.io.File;
import java.util.List;

public class FavouriteShopListAdapter extends com.daimajia.swipe.adapters.RecyclerSwipeAdapter {

    protected Context context;
    RootActivityImpl activity;

    private List shops;

    private Resources resources;

    List favouriteShops = null;
    public boolean clickLocked = false;

    DisplayMetrics displayMetrics;

    int topOffset = 0;
    int unitSpacing;

    public FavouriteShopListAdapter(List shops)
    {
        this.shops = shops;
    }

    private boolean hasDrawerMenuTarget(String menu, String appId) {
        if (activity == null || activity.footerManager == null || activity.footerManager.getmSlideMenuContents() == null) {
            return false;
        }

        // App に紐づくメニュー項目IDを取得
        String menuString = AppSettings.getInstance(context).getMenuJson(appId);

        List<String> list = (List<String>) new com.google.gson.Gson().fromJson(menuString,
                new com.google.gson.reflect.TypeToken<List<String>>() {}.getType());

        if (list == null) {
            return false;
        }

        activity.appId = appId;

        for (String s : list) {
            Context context1 = context.getApplicationContext();
            if (context1 == null) {
                continue;
            }

            NavigationButton item = new NavigationButton(context);
            item.configure(s, NavigationButton.NavigationArea.NAVIGATION_DRAWER, false);

            //stamp and m3m
            if (menu.equals("STAMP")) {
                if (item.move == NavigationButton.MoveType.MOVE_STAMP
                        || item.move == NavigationButton.MoveType.MOVE_M3M) {
                    return true;
                }
            }
            if (menu.equals("HISTORY")) {
                if (item.move == NavigationButton.MoveType.MOVE_HISTORY) {
                    return true;
                }
            }
            if (menu.equals("NEWS")) {
                if (item.move == NavigationButton.MoveType.MOVE_NEWS
                        || item.move == NavigationButton.MoveType.MOVE_M5M) {
                    return true;
                }
            }
            if (menu.equals("COUPON")) {
                if (item.move == NavigationButton.MoveType.MOVE_COUPON) {
                    return true;
                }
            }
            if (menu.equals("TICKET")) {
                if (item.move == NavigationButton.MoveType.MOVE_TICKET) {
                    return true;
                }
            }
        }
        return false;
    }
    //スワイプコントロールのidをセット
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_layout;
    }

    @Override
    public int getItemCount() {
        return this.shops.size();
    }

    public void bindRow(ShopViewHolder holder, int position) {
        final ShopInfo shop = (ShopInfo) shops.get(position);
        final ShopViewHolder holder2 = holder;

        //UNIT_DIMENSION取得
        unitSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics) * this.activity.getZoomScale() / this.activity.scaleFactor2);

        FrameLayout.LayoutParams rowFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        holder.rowFrame.setLayoutParams(rowFrameParams);

        FrameLayout.LayoutParams listShopParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listShopParam.topMargin = unitSpacing * 5;

        holder.shopFrame.setLayoutParams(listShopParam);

        //Listener登録
        holder.shopFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //連打抑制
                if (!clickLocked) {
                    clickLocked = true;

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOP", shop);
                    bundle.putBoolean("REGISTER", false);
                    //shopCodeを文字列に変換
                    String shop_code = String.valueOf(shop.getShopCode());
                    bundle.putString("SHOP_CODE", shop_code);
                    bundle.putInt("APP_ID", shop.getAppId());

                    //idが一致するものが存在する場合はshop_registedTrue
                    if (favouriteShops != null && !favouriteShops.equals("")) {
                        for (int i = 0; i < favouriteShops.size(); i++) {
                            if (shop.getShopCode().equals(((ShopInfo) favouriteShops.get(i)).getShopCode())) {
                                bundle.putBoolean("REGISTER", true);
                            }
                        }

                    }

                    activity.navigateTo("FavouriteShopAdapter", "move_shop_details", bundle);

                    clickLocked = false;

                }
            }
        });

        FrameLayout.LayoutParams listShopImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listShopImageParams.gravity = Gravity.LEFT;
        listShopImageParams.setMargins(unitSpacing * 10, unitSpacing * 5, unitSpacing * 10, unitSpacing * 5);

        holder.iconFrame.setLayoutParams(listShopImageParams);
        Bitmap icon = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png").getAbsolutePath());
        if (activity.getZoomScale() != 1f) {
            icon = CommonMethod.scaleBitmap(icon, icon.getWidth() * activity.getZoomScale(), icon.getHeight() * activity.getZoomScale());
        }
        FrameLayout.LayoutParams listShopImage = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listShopImage.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        holder.shopImage.setLayoutParams(listShopImage);

        if (!shop.getImageUrl().equals("")) {
            String user = AppCommonData.getInstance().getUserId();
            String pass = AppCommonData.getInstance().getUserPass();
            String auth = user + ":" + pass;
            String authString = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);

            String url = shop.getImageUrl();
            com.bumptech.glide.load.model.LazyHeaders.Builder builder = new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", "Basic " + authString);
            com.bumptech.glide.load.model.GlideUrl authenticatedUrl = new com.bumptech.glide.load.model.GlideUrl(url, builder.build());

            com.bumptech.glide.RequestBuilder loadDrawable = com.bumptech.glide.Glide.with(context).load(authenticatedUrl);
            com.bumptech.glide.RequestBuilder loadDrawable2 = (com.bumptech.glide.RequestBuilder) loadDrawable.skipMemoryCache(true);
            com.bumptech.glide.RequestBuilder loadDrawable3 = (com.bumptech.glide.RequestBuilder) loadDrawable2.override((int) (activity.getScale() * 0.24), (int) (activity.getScale() * 0.24));
            loadDrawable3.into(holder.shopImage);
        } else {
            com.bumptech.glide.Glide.with(context).clear(holder.shopImage);
            holder.shopImage.setImageBitmap(icon);
        }

        //shopImage Listener登録
        holder.shopImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //連打抑制
                if (!clickLocked) {
                    clickLocked = true;

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("SHOP", shop);

                    bundle.putBoolean("REGISTER", false);
                    //shopCodeを文字列に変換
                    String shop_code = String.valueOf(shop.getShopCode());
                    bundle.putString("SHOP_CODE", shop_code);
                    bundle.putInt("APP_ID", shop.getAppId());

                    //idが一致するものが存在する場合はshop_registedTrue
                    if (favouriteShops != null && !favouriteShops.equals("")) {
                        for (int i = 0; i < favouriteShops.size(); i++) {
                            if (shop.getShopCode().equals((((ShopInfo) favouriteShops.get(i)).getShopCode()))) {
                                bundle.putBoolean("REGISTER", true);
                            }
                        }

                    }

                    activity.navigateTo("FavouriteShopAdapter", "move_shop_details", bundle);

                    //連打抑制解除
                    clickLocked = false;
                }
            }
        });

        //コンテンツが読み込まれてから呼ばれるようにタイマー処理
        final Handler handler = new Handler();
        holder2.badgeRunnable = new Runnable() {
            @Override
            public void run() {
                // A later rebind of this holder replaced this Runnable
                if (holder2.badgeRunnable != this) {
                    return;
                }
                //コンテンツ読み込み完了
                if (activity.allLoaded) {
                    //appIdを保持しておく
                    int appId = shop.getAppId();
                    //UserIdを取得
                    String userId = AppSettings.getInstance(context).getUserId(String.valueOf(appId));
                    //UserDataの取得
                    String appId_s = String.valueOf(shop.getAppId());
                    UserResource ur = RootActivityImpl.dataStore.findByUserId(userId);
                    int totalCount = 0;
                    if (ur != null) {
                        if (ur.coupons != null && hasDrawerMenuTarget("COUPON", appId_s)) {
                            totalCount += ur.coupons.size();
                        }
                        if (ur.news != null && hasDrawerMenuTarget("NEWS", appId_s)) {
                            totalCount += ur.news.size();
                        }
                        if (ur.timeline != null && hasDrawerMenuTarget("HISTORY", appId_s)) {
                            totalCount += ur.timeline.size();
                        }
                        if (ur.stamps != null && hasDrawerMenuTarget("STAMP", appId_s) && ur.stamps.size() > 0) {
                            //スタンプは存在するだけでもまとまって一つの表示
                            totalCount += 1;
                        }
                        if (ur.tickets != null && hasDrawerMenuTarget("TICKET", appId_s)) {
                            totalCount += ur.tickets.size();
                        }
                    }

                    holder2.badgeText.setTextSize((int) (18 * activity.getZoomScale()));
                    FrameLayout.LayoutParams badgeTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    badgeTextParams.gravity = Gravity.TOP | Gravity.END;
                    //RIGHTかつ画像の右上部
                    holder2.badgeText.setLayoutParams(badgeTextParams);
                    holder2.badgeText.setPadding(9 * unitSpacing, 2 * unitSpacing, 9 * unitSpacing, 2 * unitSpacing);
                    holder2.badgeText.setTextColor(Color.WHITE);
                    holder2.badgeText.setText(String.valueOf(totalCount));


                    //既読数のテキストフレームの大きさが変われば画像も再セット
                    if (totalCount > 0 && totalCount < 10) {
                        FrameLayout.LayoutParams iconParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        iconParam.rightMargin = 4 * unitSpacing;
                        iconParam.topMargin = 2 * unitSpacing;
                        holder2.shopImage.setLayoutParams(iconParam);

                    } else if (totalCount >= 10) {
                        FrameLayout.LayoutParams iconParam2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        iconParam2.rightMargin = 6 * unitSpacing;
                        iconParam2.topMargin = 3 * unitSpacing;
                        holder2.badgeText.setPadding(6 * unitSpacing, 0 * unitSpacing, 6 * unitSpacing, 0 * unitSpacing);
                        holder2.shopImage.setLayoutParams(iconParam2);
                    }
                    if (totalCount != 0) {
                        holder2.badgeText.setVisibility(View.VISIBLE);

                    } else {
                        holder2.badgeText.setVisibility(View.INVISIBLE);
                    }

                    //値を取得したらhandler削除
                    handler.removeCallbacks(this);

                } else {

                    //再度runnableを追加
                    handler.postDelayed(this, 200);
                }
            }
        };
        handler.postDelayed(holder2.badgeRunnable, 500);


        FrameLayout.LayoutParams listTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listTextParams.leftMargin = unitSpacing * 20 + (int) ((double) activity.getScale() * 0.24);

        holder.textFrame.setLayoutParams(listTextParams);
        //getTitle
        String detail = shop.getName();
        holder.detailText.setTextSize((int) (14 * activity.getZoomScale()));
        holder.detailText.setTypeface(null, Typeface.BOLD);
        holder.detailText.setTextColor(Color.rgb(34, 34, 34));
        holder.detailText.setText(detail);
        holder.detailText.setMaxLines(2);
        holder.detailText.setEllipsize(TextUtils.TruncateAt.END);
        //一旦ずらす
        FrameLayout.LayoutParams detailTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        detailTextParams.topMargin = 10 * unitSpacing;
        topOffset = 10 * unitSpacing;
        holder.detailText.setLayoutParams(detailTextParams);
        holder.detailText.invalidate();
        holder.detailText.post(new Runnable() {
            @Override
            public void run() {
                final int detailLineCount = holder2.detailText.getLineCount();
                if (detailLineCount == 2) {
                    //中身のFrame
                    FrameLayout.LayoutParams bottomTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    if (activity.getScale() >= 1440) {
                        //getTitle2行の時ずらす量高解像度
                        bottomTextParams.topMargin = 20 * unitSpacing + detailLineCount * 14 * unitSpacing;
                    } else {
                        //title2行の時ずらす量
                        bottomTextParams.topMargin = 10 * unitSpacing + detailLineCount * 14 * unitSpacing;
                    }
                    holder2.bottomFrame.setLayoutParams(bottomTextParams);
                }
            }
        });
        //一旦ずらす
        FrameLayout.LayoutParams bottomTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        topOffset += (int) ((double) activity.getScale() * 0.04);
        bottomTextParams.topMargin = topOffset;
        holder.bottomFrame.setLayoutParams(bottomTextParams);




        //bottomTopMargin
        topOffset = 5 * unitSpacing;

        //getAddress
        String address = shop.getAddress();
        holder.addressText.setTextSize((int) (11 * activity.getZoomScale()));

        // lineAdditionalVerticalPadding and lineSpacingMultiplier
        holder.addressText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)
                1.2, resources.getDisplayMetrics()), 1);
        holder.addressText.setTypeface(null, Typeface.NORMAL);
        holder.addressText.setTextColor(Color.rgb(34, 34, 34));
        holder.addressText.setText(address);
        //2行取る
        holder.addressText.setMaxLines(2);
        holder.addressText.setPadding(0, 0, 6 * unitSpacing, 0);
        holder.addressText.setEllipsize(TextUtils.TruncateAt.END);


        //一旦ずらす
        FrameLayout.LayoutParams detailAddressTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        detailAddressTextParams.topMargin = topOffset;
        holder.addressText.setLayoutParams(detailAddressTextParams);
        holder.addressText.invalidate();
        topOffset += (int) ((double) activity.getScale() * 0.045);

        //bottomTopMargin
        //shopCode
        FrameLayout.LayoutParams shopCodeFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        shopCodeFrameParams.topMargin = topOffset;
        holder.shopCodeFrame.setLayoutParams(shopCodeFrameParams);
        holder.shopCodeFrame.post(new Runnable() {
            @Override
            public void run() {
                if (holder2.addressText.getLineCount() == 2) {
                    //中身のFrame
                    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    frameParams.topMargin = (int) ((double) activity.getScale() * 0.10);
                    holder2.shopCodeFrame.setLayoutParams(frameParams);
                }
            }
        });


        File shopCodeFile = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/shopcode-ttl_ver3.png");
        if (activity.couponListReady) {
            shopCodeFile = new File(AppSettings.getInstance(context).getImageDirectory() + "ofurosearch/shopcode-ttl.png");
        }

        Bitmap shopCode = BitmapLoader.loadBitmap(shopCodeFile.getAbsolutePath());
        if (activity.getZoomScale() != 1f) {
            shopCode = CommonMethod.scaleBitmap(shopCode, shopCode.getWidth() * activity.getZoomScale(), shopCode.getHeight() * activity.getZoomScale());
        }

        holder.shopCodeImage.setImageBitmap(shopCode);
        FrameLayout.LayoutParams shopCodeImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.shopCodeImage.setLayoutParams(shopCodeImageParams);
        //テキスト部分
        //getshopcode
        String shopCode_s = String.valueOf(shop.getShopCode());
        holder.shopCodeText.setText(" " + shopCode_s);

        holder.shopCodeText.setTextColor(Color.rgb(53, 141, 174));
        if (activity.couponListReady) {
            holder.shopCodeText.setTextColor(Color.rgb(58, 88, 138));
        }

        holder.shopCodeText.setTextSize((int) (13 * activity.getZoomScale()));
        holder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams shopCodeTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        shopCodeTextParams.leftMargin = shopCode.getWidth() + 3 * unitSpacing;
        holder.shopCodeText.setLayoutParams(shopCodeTextParams);

        //bottomTextのTopMargin
        topOffset = topOffset + shopCode.getHeight() + 5 * unitSpacing;


        //distance
        FrameLayout.LayoutParams distanceParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        distanceParams.topMargin = topOffset;
        holder.distanceFrame.setLayoutParams(distanceParams);
        holder.distanceFrame.post(new Runnable() {
            @Override
            public void run() {
                if (holder2.addressText.getLineCount() == 2) {
                    //中身のFrame
                    FrameLayout.LayoutParams framParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    if (activity.getScale() >= 1080) {
                        framParams.topMargin = (int) ((double) activity.getScale() * 0.155);

                    } else {
                        framParams.topMargin = (int) ((double) activity.getScale() * 0.15);
                    }
                    holder2.distanceFrame.setLayoutParams(framParams);
                }
            }
        });

        File distanceFile = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/distance-ttl.png");
        if (activity.couponListReady) {
            distanceFile = new File(AppSettings.getInstance(context).getImageDirectory() + "ofurosearch/distance-ttl.png");
        }
        Bitmap distance = BitmapLoader.loadBitmap(distanceFile.getAbsolutePath());
        if (activity.getZoomScale() != 1f) {
            distance = CommonMethod.scaleBitmap(distance, distance.getWidth() * activity.getZoomScale(), distance.getHeight() * activity.getZoomScale());
        }

        holder.distanceImage.setImageBitmap(distance);
        FrameLayout.LayoutParams distanceImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        holder.distanceImage.setLayoutParams(distanceImageParams);

        //テキスト部分
        float[] results = new float[1];
        Location.distanceBetween(activity.lastLatitude, activity.lastLongitude, shop.getLatitude(), shop.getLongitude(), results);
        double distanceValue = results[0];
        String distanceString;
        String distanceFormat;
        if (distanceValue < 1000) {
            distanceFormat = "&nbsp;<b>" + String.format("%,.0f", distanceValue) + "</b>m";
            distanceString = distanceFormat;
        } else {
            distanceValue = distanceValue / 1000;
            distanceFormat = "&nbsp;<b>" + String.format("%,.2f", distanceValue) + "</b>km";
            distanceString = distanceFormat;
        }

        holder.distanceText.setText(Html.fromHtml(distanceString));
        if (!activity.dataReady) {
            holder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        }

        if (activity.isBookmarkMode || activity.dataReady) {
            holder.distanceText.setTextColor(Color.rgb(235, 104, 104));
        } else if (activity.couponListReady) {
            holder.distanceText.setTextColor(Color.rgb(242, 31, 2));
        }

        holder.distanceText.setTextSize((int) (13 * activity.getZoomScale()));

        FrameLayout.LayoutParams distanceTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        distanceTextParams.leftMargin = distance.getWidth() + 3 * unitSpacing;
        holder.distanceText.setLayoutParams(distanceTextParams);

        //bottomTextのTopMargin
        topOffset = topOffset + distance.getHeight() + 5 * unitSpacing;

        //ボタン(Bitmap表示)
        File buttonFile = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/btn_open.png");
        Bitmap button = BitmapLoader.loadBitmap(buttonFile.getAbsolutePath());
        if (activity.getZoomScale() != 1f) {
            button = CommonMethod.scaleBitmap(button, button.getWidth() * activity.getZoomScale(), button.getHeight() * activity.getZoomScale());
        }
        holder.buttonImage.setImageBitmap(button);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = topOffset - (int) ((double) activity.getScale() * 0.045);
        buttonParams.gravity = Gravity.RIGHT;

        buttonParams.rightMargin = 10 * unitSpacing;

        holder.buttonImage.setLayoutParams(buttonParams);
        holder.buttonImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!clickLocked) {
                    clickLocked = true;
                    activity.saveItemRecord(shop.getName(), String.valueOf(shop.getShopCode()));
                    activity.shopCount++;

                    Bundle localBundle = new Bundle();
                    localBundle.putInt("SHOP_ID", shop.getAppId());
                    activity.navigateTo("FavouriteShopFensaNorAdapter", "load_app_omise", localBundle);

                    //連打抑制解除
                    clickLocked = false;

                }
            }
        });


        //getCategory
        String category = shop.getCategory();
        holder.categoryText.setText(category);

        holder.categoryText.setTextSize((int) (10 * activity.getZoomScale()));
        holder.categoryText.setTextColor(Color.rgb(171, 171, 171));

        FrameLayout.LayoutParams categoryParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        categoryParams.topMargin = topOffset;
        categoryParams.rightMargin = button.getWidth() + 6 * unitSpacing;
        holder.categoryText.setLayoutParams(categoryParams);
        holder.categoryText.post(new Runnable() {
            @Override
            public void run() {
                if (holder2.addressText.getLineCount() == 2) {
                    //中身のFrame
                    FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    frameParams.topMargin = (int) ((double) activity.getScale() * 0.21);
                    holder2.categoryText.setLayoutParams(frameParams);
                }
            }
        });

        holder.buttonImage.setVisibility(View.VISIBLE);

        //SwipeLayout
        FrameLayout.LayoutParams swipeLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.swipeLayout.setLayoutParams(swipeLayoutParams);
        holder.swipeLayout.setSwipeEnabled(false);

        //DeleteFrame
        holder.deleteFrame.setBackgroundColor(Color.rgb(235, 104, 104));
        FrameLayout.LayoutParams deleteFrameParams = new FrameLayout.LayoutParams(100 * unitSpacing, FrameLayout.LayoutParams.MATCH_PARENT);
        holder.deleteFrame.setLayoutParams(deleteFrameParams);

        //deleteFrameのリスナーを登録
        holder.deleteFrame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // userIdを取得
                String userIdStr = AppSettings.getInstance(context).getUserId(String.valueOf(shop.getAppId()));
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.app_delete_attention) +
                        "\nAPP :" +
                        shop.getName() +
                        "\nモバイル会員番号 :" +
                        userIdStr;
                String ok = resources.getString(R.string.dialog_button_yes);
                String cancel = resources.getString(R.string.dialog_button_cancel);
                //shopデータを渡す
                activity.showRemoveItemDialog(title, message, ok, cancel, shop);

                holder2.swipeLayout.close();
            }
        });
        File deleteFile = new File(AppSettings.getInstance(context).getImageDirectory() + "omiseapp/icon_list_delete.png");
        Bitmap deleteImage = BitmapLoader.loadBitmap(deleteFile.getAbsolutePath());

        if (activity.getZoomScale() != 1f) {
            deleteImage = CommonMethod.scaleBitmap(deleteImage, deleteImage.getWidth() * activity.getZoomScale(), deleteImage.getHeight() * activity.getZoomScale());
        }
        holder.deleteImage.setImageBitmap(deleteImage);
        FrameLayout.LayoutParams deleteImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        deleteImageParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        holder.deleteImage.setLayoutParams(deleteImageParams);

        //区切りの線
        File lineFile = new File(AppSettings.getInstance(context).getImageDirectory() + "common/common_dot_line.png");
        Bitmap line = BitmapLoader.loadBitmap(lineFile.getAbsolutePath());
        if (activity.getZoomScale() != 1f) {
            line = CommonMethod.scaleBitmap(line, activity.getScale(), line.getHeight());
        }

        holder.lineImage.setImageBitmap(line);
        FrameLayout.LayoutParams lineImageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 2 * unitSpacing);
        lineImageParams.gravity = Gravity.BOTTOM;
        holder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.lineImage.setLayoutParams(lineImageParams);

        // bind the item view.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View shopRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_favourite_list_row,parent,false);
        this.context = parent.getContext();
        this.activity = (RootActivityImpl) context;
        this.resources = context.getResources();
        this.displayMetrics = context.getResources().getDisplayMetrics();

        // お気に入りした店舗を確認
        String favoriteShops = AppSettings.getInstance(context).getFavoriteShopsJson();
        this.favouriteShops = (List) new com.google.gson.Gson().fromJson(favoriteShops, new com.google.gson.reflect.TypeToken<List<ShopInfo>>() {
        }.getType());

        clickLocked = false;

        return new ShopViewHolder(shopRow);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindRow((ShopViewHolder) viewHolder, position);
    }

    public class ShopViewHolder extends RecyclerView.ViewHolder {

        //swipeLayout
        SwipeLayout swipeLayout;
        //rowFrame
        FrameLayout rowFrame;
        //shopFrame
        FrameLayout shopFrame;
        //shopcodeFrame
        FrameLayout shopCodeFrame;
        //distanceFrame
        FrameLayout distanceFrame;
        //textFrame
        FrameLayout textFrame;
        //bottomFrame
        FrameLayout bottomFrame;
        //deleteFrame
        FrameLayout deleteFrame;
        //iconFrame
        FrameLayout iconFrame;
        //detailText
        TextView detailText;
        //addressText
        TextView addressText;
        //shopCodeText
        TextView shopCodeText;
        //distanceText
        TextView distanceText;
        //categoryText
        TextView categoryText;
        //badgeText
        TextView badgeText;
        Runnable badgeRunnable;
        //shopImage
        ImageView shopImage;
        //shopCodeImage
        ImageView shopCodeImage;
        //distanceImage
        ImageView distanceImage;
        //buttonImage
        ImageView buttonImage;
        //deleteImage
        ImageView deleteImage;
        //lineImages
        ImageView lineImage;




        public ShopViewHolder(View view)
        {
            super(view);

            swipeLayout = view.findViewById(R.id.swipe_layout);
            rowFrame = view.findViewById(R.id.list_shop_frame_row);
            shopFrame = view.findViewById(R.id.list_shop_frame);
            shopCodeFrame = view.findViewById(R.id.frame_shopcode);
            distanceFrame = view.findViewById(R.id.frame_shop_distance);
            textFrame = view.findViewById(R.id.frame_text);
            bottomFrame = view.findViewById(R.id.frame_bottom);
            deleteFrame = view.findViewById(R.id.frame_delete);
            iconFrame = view.findViewById(R.id.frame_icon);
            detailText = view.findViewById(R.id.text_detail);
            addressText = view.findViewById(R.id.text_address);
            shopCodeText = view.findViewById(R.id.text_shop_code);
            distanceText = view.findViewById(R.id.text_distance);
            categoryText = view.findViewById(R.id.text_category);
            badgeText = view.findViewById(R.id.txt_badge);
            shopImage = view.findViewById(R.id.img_shop);
            shopCodeImage = view.findViewById(R.id.img_shopcode);
            distanceImage = view.findViewById(R.id.img_shop_distance);
            buttonImage = view.findViewById(R.id.img_button);
            deleteImage = view.findViewById(R.id.img_delete);
            lineImage = view.findViewById(R.id.img_line);
        }
    }



}
