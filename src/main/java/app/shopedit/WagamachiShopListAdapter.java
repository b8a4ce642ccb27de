/*
 * Binds each ShopInfo in the list to one inflated shop_list_row and wires up its taps.
 * onCreateViewHolder captures the context, the RootActivityImpl, the display metrics and a fresh
 * parse of the registered-shop JSON, and bindRow relies on all of these being set first. Each bind
 * rebuilds every layout param from dpUnit and the activity's zoom scale. It loads local images
 * from the AppSettings image directory and fetches the shop photo through Glide with a Basic
 * Authorization header. The add/open button image depends on whether the shop code is in the
 * registered list, and its tap is gated by the adapter-wide loading flag before it registers the
 * shop and navigates.
 */
package app.shopedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppCommonData;
import app.settings.ShopInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

//RecyclerViewアダプター
public class WagamachiShopListAdapter extends RecyclerView.Adapter{
    /**
     * Null until the first onCreateViewHolder; bindRow and its click listeners use it for Glide
     * and AppSettings lookups.
     */
    private Context context;
    /**
     * Same object as context, cast once; bindRow reads zoom scale, scale and scaleFactor2 from it,
     * and the listeners call its navigation and registration methods.
     */
    RootActivityImpl activity;
    /**
     * Each element is cast to ShopInfo in bindRow, so any element of another type throws
     * ClassCastException when its row is bound.
     */
    private List items; //表示する店舗データ一式
    /**
     * Set in onCreateViewHolder and used only to turn 1dp into pixels when dpUnit is computed.
     */
    DisplayMetrics metrics;
    /**
     * Shared by all rows and recomputed at the start of every bindRow, before any margin reads it.
     */
    int dpUnit;
    /**
     * Registered shops as parsed by Gson; stays null before the first holder is created and when
     * the stored JSON is "", since Gson returns null for empty input, so the button then always
     * shows the add image.
     */
    List shopList=null;
    /**
     * Public, so code outside the adapter can clear it; inside, only the button tap sets it and
     * onCreateViewHolder clears it.
     */
    public boolean loading=false;

    //コンストラクタ
    public WagamachiShopListAdapter(List items){
        this.items=items;
    }

    /**
     * Inner class holding the views of one row, looked up once per inflate so that bindRow only
     * reconfigures them.
     */
    public class ShopViewHolder extends RecyclerView.ViewHolder{
        LinearLayout rowFrame, shopFrame, textFrame;
        LinearLayout shopCodeFrame;
        LinearLayout buttonFrame;
        TextView detailText;
        TextView shopCodeText;
        TextView distanceText;
        ImageView shopImage;
        ImageView shopCodeImage;
        ImageView buttonImage;
        ImageView lineImage;
        ImageView categoryImage;

        //ViewHolderのコンストラクタ(項目のviewを取得)
        public ShopViewHolder(View itemView){
            super(itemView);

            this.rowFrame = itemView.findViewById(R.id.list_shop_frame_row);
            this.shopFrame = itemView.findViewById(R.id.list_shop_frame);
            this.shopCodeFrame = itemView.findViewById(R.id.frame_shopcode);
            this.buttonFrame = itemView.findViewById(R.id.frame_button);
            this.textFrame = itemView.findViewById(R.id.frame_text);
            this.detailText = itemView.findViewById(R.id.text_detail);
            this.shopCodeText = itemView.findViewById(R.id.text_shop_code);
            this.distanceText = itemView.findViewById(R.id.text_distance);
            this.shopImage = itemView.findViewById(R.id.img_shop);
            this.shopCodeImage = itemView.findViewById(R.id.img_shopcode);
            this.categoryImage = itemView.findViewById(R.id.img_category);
            this.buttonImage = itemView.findViewById(R.id.img_button);
            this.lineImage = itemView.findViewById(R.id.img_line);
        }
    }

    // レイアウトファイルを取得してviewとして保持したViewHolderを生成
    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType){

        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params for the inflated root.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_list_row, parent, false);
        // context and activity are taken from the first parent; the context must be a
        // RootActivityImpl or the cast throws.
        this.context=parent.getContext();
        this.activity=(RootActivityImpl) this.context;
        // Read only in bindRow for the dp conversion, so a bind before any holder creation would
        // have no metrics.
        this.metrics = this.context.getResources().getDisplayMetrics();

        Gson gson=new Gson();
        // The registered-shop list is re-read and re-parsed on every holder creation, so bindRow
        // compares against the stored JSON as of the latest inflate, not of the bind.
        String strJson= AppSettings.getInstance(this.context).getFavoriteShopsJson();
        //登録済み店舗の一覧をJSONから取得
        List jsonParsed = gson.fromJson(strJson, new TypeToken<List<ShopInfo>>(){}.getType());
        this.shopList=jsonParsed;
        // onCreateViewHolder resets the double-tap guard each time a holder is created, so
        // creating new rows re-enables the button even after a tap has set loading.
        this.loading=false;//押下時の処理の二重実行防止用フラグ
        //一行分の項目を表すviewHolderを生成
        return new ShopViewHolder(view);
    }

    // リストの項目数を返す
    @Override
    public int getItemCount() {
        // Counts the live items list; RecyclerView asks for positions 0 to size-1 only.
        return items.size();
    }

    // リストの項目の値を設定
    //一行分のデータのpositionは0からの通し番号. viewHolderは該当位置のviewが渡される
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){
        // The cast always holds because onCreateViewHolder creates only ShopViewHolder instances.
        bindRow((ShopViewHolder) viewHolder, position);
    }

    /**
     * Every property of the row is set again on each call, because a recycled holder still carries
     * the images, params and listeners of the shop it showed before.
     */
    public void bindRow(ShopViewHolder viewHolder, final int position){

        // Position indexes items directly; the same position later decides whether this is the
        // last row.
        final ShopInfo shop = (ShopInfo) this.items.get(position);

        // dpUnit is one dp in pixels divided by scaleFactor2, truncated to int; if that quotient
        // is below 1, dpUnit becomes 0 and every margin derived from it collapses to 0.
        this.dpUnit=(int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, this.metrics)/this.activity.scaleFactor2);//一時的に使う小単位

        //高さ可変で中身のレイアウトに合わせる
        LinearLayout.LayoutParams viewHolder_a_param =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // Row height follows its content, so rows of one or two title lines differ in height.
        viewHolder.rowFrame.setLayoutParams(viewHolder_a_param);

        //枠線
        LinearLayout.LayoutParams viewHolder_b_param =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // Example: a density of 3.0 with scaleFactor2 1.5 gives dpUnit (int)2.0 = 2, so the frame
        // gets a 20px margin on every side.
        viewHolder_b_param.setMargins(dpUnit*10,dpUnit*10,dpUnit*10,dpUnit*10);

        viewHolder.shopFrame.setLayoutParams(viewHolder_b_param);

        //店舗画像

        //画像読み込み
        Bitmap omise_img = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.activity.getApplicationContext()).getImageDirectory() + "news/news_list_no_img.png").getAbsolutePath());

        // The placeholder is scaled before its width and height are used, so the Glide override
        // and the image view width follow the zoomed size.
        if(this.activity.getZoomScale()!=1.f){
            // Example: a 200x150 placeholder at zoom 1.5 becomes 300x225, and both the view width
            // and the Glide override use 300x225.
            omise_img=CommonMethod.scaleBitmap(omise_img,omise_img.getWidth()*this.activity.getZoomScale(),omise_img.getHeight()*this.activity.getZoomScale());
        }

        // The view width comes from the placeholder bitmap, so downloaded images and the
        // placeholder occupy the same width.
        LinearLayout.LayoutParams img_shop_param =
                new LinearLayout.LayoutParams(
                        omise_img.getWidth(),
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        // Centres the image horizontally within its slot in the shop frame.
        img_shop_param.gravity=Gravity.CENTER;

        viewHolder.shopImage.setLayoutParams(img_shop_param);

        // The id is turned into text only to build the request URL below.
        String imageid= String.valueOf(shop.getImageId());

        //画像idが0でない場合
        if(shop.getImageId()!=0){

            // Basic authentication: "userId:userPass" is Base64-encoded without line breaks, as
            // the Authorization header needs a single line.
            String idtokenBase64 = Base64.encodeToString((AppCommonData.getInstance().getUserId( ) + ":" + AppCommonData.getInstance().getUserPass()).getBytes(), Base64.NO_WRAP);

            // Base URL plus image request path; the id segment is appended to this for each shop.
            String api_url = AppCommonData.getInstance().getBaseUrl( ) + AppCommonData.getInstance().getImageRequest( );

            // An image id of 0 means no image; any other id is fetched from the image request URL
            // with "id/" and the id appended.
            String request_url = api_url + "id/" + imageid;

            // The header is attached to this one request only, through the GlideUrl below.
            LazyHeaders headers = new LazyHeaders.Builder()
                    .addHeader( "Authorization", "Basic " + idtokenBase64 )
                    .build();

            //GlideUrlで認証ID/PASSを渡して画像を読み込む
            //Glideで逐次読み込み
            GlideUrl authenticatedUrl = new GlideUrl( request_url, headers );
            // Memory cache is bypassed, so a rebound row reloads from Glide's disk cache or the
            // server; the override decodes the photo at the placeholder's size so the row height
            // matches rows without a photo.
            Glide.with( this.context )
                    .load( authenticatedUrl )
                    .skipMemoryCache( true ) //キャッシュ画像を使わない true
                    .override(omise_img.getWidth(), omise_img.getHeight())
                    .into(viewHolder.shopImage);


        }else {
            // Rows with no image id get the placeholder set directly, replacing whatever a
            // recycled holder last showed.
            Glide.with( this.context ).clear(viewHolder.shopImage);
            viewHolder.shopImage.setImageBitmap(omise_img);

        }

        //店舗画像タップ時の処理
        viewHolder.shopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is replaced on every bind and captures this row's shop, so a
                // recycled holder opens the page of the shop it shows now.
                activity.openWebPage(shop.getNodeId());
            }
        });
        //店舗テキストエリア
        LinearLayout.LayoutParams omise_txtarea_param =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The left margin keeps the text column clear of the shop image beside it.
        omise_txtarea_param.leftMargin = dpUnit*10;
        viewHolder.textFrame.setLayoutParams(omise_txtarea_param);

        //店舗名（最大2行 超えたら…）
        String omise_content=shop.getName();

        // テキストサイズ（指定値を画面幅サイズに適用し、画像が大きくなった分適用）
        viewHolder.detailText.setTextSize(14f * this.activity.getZoomScale());
        // Bold with a dark grey colour; the title size is 14sp times the zoom, e.g. 17.5sp at zoom
        // 1.25.
        viewHolder.detailText.setTypeface(null,Typeface.BOLD);
        viewHolder.detailText.setTextColor(Color.rgb(34,34,34));
        viewHolder.detailText.setText(omise_content);
        viewHolder.detailText.setMaxLines(2);
        viewHolder.detailText.setEllipsize(TextUtils.TruncateAt.END);//「…」
        LinearLayout.LayoutParams osg_detail_param =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.detailText.setLayoutParams(osg_detail_param);
        // Requests a redraw after the text, style and params change on a reused view.
        viewHolder.detailText.invalidate();

        //店固有コードエリア
        LinearLayout.LayoutParams shopcode_param =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shopcode_param.topMargin=dpUnit*8;
        viewHolder.shopCodeFrame.setLayoutParams(shopcode_param);

        //店固有コードタイトル
        //画像読み込み
        Bitmap shopcode_img = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.context).getImageDirectory() + "wagamachi/shopcode-ttl.png").getAbsolutePath());
        // Scaled by the same zoom rule as the placeholder, so the title image grows with the text
        // sizes.
        if(this.activity.getZoomScale()!=1.f){
            shopcode_img=CommonMethod.scaleBitmap(shopcode_img,shopcode_img.getWidth()*this.activity.getZoomScale(),shopcode_img.getHeight()*this.activity.getZoomScale());
        }
        // Set on every bind, though it is the same image on each row, because the holder may be
        // reused.
        viewHolder.shopCodeImage.setImageBitmap(shopcode_img);
        LinearLayout.LayoutParams img_shopcode_param =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        img_shopcode_param.gravity=Gravity.CENTER_VERTICAL;
        // Vertically centred so the title image lines up with the code text next to it.
        viewHolder.shopCodeImage.setLayoutParams(img_shopcode_param);

        //店固有コード
        String shopcode=shop.getShopCode();
        // The leading space separates the code from the title image beside it.
        viewHolder.shopCodeText.setText(" "+shopcode);
        viewHolder.shopCodeText.setTextColor(Color.rgb(87, 196, 235));
        // 16sp times the zoom, matching the distance text size.
        viewHolder.shopCodeText.setTextSize(16f * this.activity.getZoomScale());
        viewHolder.shopCodeText.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams shopcode_txt_param =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        viewHolder.shopCodeText.setLayoutParams(shopcode_txt_param);

        //距離
        float km=Float.parseFloat(shop.getDistance());
        String distance;
        // The distance is read as metres; a value that is not numeric throws
        // NumberFormatException. Example: "1534.5" becomes 1.5345 and shows "1.53km", while "850"
        // shows "850.00m".
        if(km>=1000){
            km=km/1000;
            // String.format uses the default locale, so the decimal separator may be a comma on
            // some devices.
            distance=String.format("%.2fkm", km);
        }else{
            distance=String.format("%.2fm", km);
        }

        // The distance text is bold orange, at the same zoomed size as the shop code.
        viewHolder.distanceText.setText(distance);
        viewHolder.distanceText.setTypeface(Typeface.DEFAULT_BOLD);
        viewHolder.distanceText.setTextSize(16f * this.activity.getZoomScale());
        viewHolder.distanceText.setTextColor(Color.rgb(244, 128, 18));
        LinearLayout.LayoutParams km_txt_param =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        km_txt_param.gravity=Gravity.LEFT;
        km_txt_param.topMargin=dpUnit*8;
        viewHolder.distanceText.setLayoutParams(km_txt_param);

        //ボタンエリア
        LinearLayout.LayoutParams button_area_param =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The button area spans the full width and wraps the height of the button image.
        viewHolder.buttonFrame.setLayoutParams(button_area_param);


        //カテゴリイメージ
        String category="";
        // Unknown categories leave category_gazou null, so the path ends in "wagamachi/null" and
        // the category image is loaded from that name.
        String category_gazou=null;
        // The category must equal one of these Japanese labels exactly; getCategory returning null
        // throws here.
        if(shop.getCategory().equals("リラク・ボディケア")){category="list_cate_1_relax.png";}
        else if(shop.getCategory().equals("ビューティ")){category="list_cate_2_beauty.png";}
        else if(shop.getCategory().equals("医療")){category="list_cate_3_medi.png";}
        else if(shop.getCategory().equals("趣味・教育")){category="list_cate_4_edu.png";}
        else if(shop.getCategory().equals("暮らし・生活")){category="list_cate_5_life.png";}
        else if(shop.getCategory().equals("グルメ")){category="list_cate_6_meal.png";}
        else if(shop.getCategory().equals("お出かけ・レジャー")){category="list_cate_7_out.png";}
        else if(shop.getCategory().equals("ショッピング")){category="list_cate_8_shop.png";}
        else if(shop.getCategory().equals("ビジネス")){category="list_cate_9_business.png";}
        // An empty category means none of the labels above matched.
        if(!category.equals("")){
            category_gazou=category;
        }

        //画像読み込み
        Bitmap category_img = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.context).getImageDirectory() + "wagamachi/" + category_gazou).getAbsolutePath());

        // The category image is not zoom-scaled, unlike the placeholder, the code title and the
        // button.
        viewHolder.categoryImage.setImageBitmap(category_img);
        LinearLayout.LayoutParams img_category_param =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Sits at the bottom left of its area, 8 dp units below the previous line.
        img_category_param.gravity=Gravity.BOTTOM|Gravity.LEFT;
        img_category_param.topMargin=dpUnit*8;
        viewHolder.categoryImage.setLayoutParams(img_category_param);


        //店舗追加ボタン（登録済みの店舗は開くボタン）
        Bitmap btnimg= BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.context).getImageDirectory() + "wagamachi/btn_add.png").getAbsolutePath());

        // shopList is a List, so equals("") is never true here; only the null check decides
        // whether registered shops are compared.
        if(this.shopList!=null && !this.shopList.equals("")){

            // The loop does not break on a match, so every registered shop is checked; any match
            // switches the button to the open image, otherwise the add image stays.
            for(int i=0;i<this.shopList.size();i++){
                // Registered shops are matched by shop code only, not by id or name.
                if(shop.getShopCode().equals(((ShopInfo)this.shopList.get(i)).getShopCode())){
                    // The open image is reloaded from disk on each match found.
                    btnimg=BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.context).getImageDirectory() + "wagamachi/btn_open.png").getAbsolutePath());
                }
            }
        }

        if(this.activity.getZoomScale()!=1.f){
            // Scaling happens after the add/open choice, so whichever image was chosen follows the
            // zoom.
            btnimg=CommonMethod.scaleBitmap(btnimg,btnimg.getWidth()*this.activity.getZoomScale(),btnimg.getHeight()*this.activity.getZoomScale());
        }

        // The image changes only after the registered list is re-read in onCreateViewHolder, so
        // registering a shop does not flip the button of rows already bound.
        viewHolder.buttonImage.setImageBitmap(btnimg);
        LinearLayout.LayoutParams img_button_param =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        viewHolder.buttonImage.setLayoutParams(img_button_param);
        // The listener captures the final shop of this bind, so the tap always registers the shop
        // the row shows now.
        viewHolder.buttonImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // loading is shared by every row of this adapter, so after one button press no
                // row's button reacts until loading is reset.
                if(!loading){
                    // Set before the registration and navigation calls, so a second tap arriving
                    // during them is ignored.
                    loading=true;
                    // The stamp is cached and shopCount raised before navigating; the guard keeps
                    // a double tap from doing these twice.
                    activity.registerShop("", String.valueOf(shop.getShopCode()));
                    // The counter lives on the activity, so it survives this adapter and its rows.
                    activity.shopCount++;

                    //Bundle を作成
                    Bundle bundle = new Bundle( );
                    // Only the shop id is passed to the next screen, under the key SHOP_ID.
                    bundle.putInt( "SHOP_ID", shop.getId() );

                    //遷移先の画面を読み込む
                    activity.navigateTo("ShopOmiseAdapter", "load_app_omise", bundle);

                }
            }
        });



        //区切り線
        //画像読み込み
        Bitmap line_img = BitmapLoader.loadBitmap(new File(AppSettings.getInstance(this.context).getImageDirectory() + "common/common_line.png").getAbsolutePath());

        if(this.activity.getZoomScale()!=1.f) {
            // Unlike the other images, the line is scaled to getScale() in width and keeps its
            // height; FIT_XY then stretches it into a MATCH_PARENT by 2dp box.
            line_img = CommonMethod.scaleBitmap(line_img, this.activity.getScale(), line_img.getHeight());
        }

        viewHolder.lineImage.setImageBitmap(line_img);

        LinearLayout.LayoutParams img_line_param =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpUnit*2
                );

        // Keeps the divider at the bottom of the row.
        img_line_param.gravity=Gravity.BOTTOM;

        // Set here as well, because the last-row branch below replaces the params but a recycled
        // holder must still stretch the line.
        viewHolder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
        viewHolder.lineImage.setLayoutParams(img_line_param);
        //リストの最後のviewの場合、画面幅に応じて下に余白を追加
        if (items.size() == (position+1)) {

            // Other rows get fresh params without the margin, so a recycled holder that was once
            // last does not keep the extra space.
            LinearLayout.LayoutParams img_line_param2 =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dpUnit*2
                    );

            img_line_param2.gravity=Gravity.BOTTOM;
            // Default bottom padding of 120 dp units for the last row, so it can scroll clear of
            // the screen bottom.
            img_line_param2.bottomMargin=dpUnit*120;

            // A scale of 540 or less gets 160dp, 1440 or more gets 150dp, and anything between
            // keeps the 120dp default.
            if(this.activity.getScale()<=540f){
                // Example: a scale of 480 with dpUnit 2 gives a bottom margin of 320px.
                img_line_param2.bottomMargin=dpUnit*160;
            }else if(this.activity.getScale()>=1440f){
                img_line_param2.bottomMargin=dpUnit*150;
            }

            viewHolder.lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // Replaces the params set above, so only the last row carries the bottom margin.
            viewHolder.lineImage.setLayoutParams(img_line_param2);
        }



    }
}
