/*
 * Shows the member's transaction history as a pull-to-refresh list of day-grouped, expandable
 * entries. When the view is first built, a background thread posts work to the main thread that
 * creates the network accessor and sends an "inquiry_history" request for the current card number.
 * The accessor's callback parses the JSON response into a flat list of date-header items and entry
 * items, and binds that list to a ListView through the inner adapter. The adapter builds each
 * row's contents in code: a compact summary when an entry is collapsed, or per-balance breakdown
 * rows once a tap has expanded it.
 */
package solvaren;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.fragment.AbstractCommonFragment;
import jp.gartador.rakuen.common.method.CommonMethod;
import jp.gartador.rakuen.network.accessor.SolvaRenAccessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.storage.AppSettings;
import app.storage.BitmapLoader;

/**
 * Acts as its own Runnable for the first load and its own refresh listener for the swipe gesture,
 * so both paths end in requestHistory() on the main thread.
 */
public class SolvaRenHistoryFragment extends AbstractCommonFragment implements Runnable, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Cached in onCreate and used for every dp-to-pixel conversion in the adapter; it must be set
     * before any row is built.
     */
    DisplayMetrics displayMetrics;

    RootActivityImpl activity;

    FrameLayout contentView;
    SwipeRefreshLayout swipeRefresh;
	/**
	 * Raw list of HistoryItem objects, mixing date headers and entries. It stays null until a
	 * response carrying "history" has been parsed, and refreshList() is skipped while it is null.
	 */
	List items;
    /**
     * Passed to the accessor as the request number and incremented after each request, so
     * successive loads use 70000, 70001, 70002 and so on.
     */
    private int requestSeq = 70000;
	
	/**
	 * Null until connectAccessor() runs on the main thread; requestHistory() relies on it being
	 * set.
	 */
	SolvaRenAccessor historyAccessor = null;
    ListView historyList;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "SolvaRenHistoryFragment";
        // The activity reference is kept for the fragment's whole life and used by the callback,
        // the adapter and onResume.
        activity = (RootActivityImpl)getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }	
	
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment returns to the foreground, it resets the host's
        // pending-navigation state and reconfigures the shared header's side buttons.
        if(activity != null){
            activity.hasPendingNav = false;
            activity.clearPendingFlag();
            activity.callCount = 0;
            if(activity.homeFragment != null){
                // A non-negative leftNavigation or rightNavigation value picks the icon and action
                // for that side; otherwise a fixed default state is applied to that side.
                if(leftNavigation >= 0){
                    activity.homeFragment.setSideIcon(leftNavigation, 0);
                    activity.homeFragment.setSideClickAction(leftNavigation, 0);
                } else {
                    activity.homeFragment.setLeftIconState(0);
                    activity.homeFragment.setLeftClickListener(0);
                }
                if(rightNavigation >= 0){
                    activity.homeFragment.setSideIcon(rightNavigation, 1);
                    activity.homeFragment.setSideClickAction(rightNavigation, 1);
                } else {
                    activity.homeFragment.setRightIconState(2);
                    activity.homeFragment.setRightClickListener(2);
                }
            }
            // The footer and content visibility are only touched when the host has a content
            // fragment to show.
            if(activity.contentFragment != null){
                activity.addNavigationFooter("SOLVAREN_HISTORY,", null);

                activity.setContentFragmentVisible(true);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no parent container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }
        // A cached view is reused so the list and its loaded data survive view recreation. Android
        // lets a view have only one parent, so it is first detached from its old parent; adding it
        // again while it is still attached would throw.
        if(contentView != null){
            ViewGroup vg = (ViewGroup)contentView.getParent();
            if (vg != null) {
                vg.removeView(contentView);
            }

            return contentView;
        }
        // The layout is built and the first load started when there is no cached view, after a
        // state restore as well.
        if (contentView == null) {
            // The tinted background covers the gaps between rows, since date header rows make
            // their own layout transparent.
            contentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_solvaren_history, null);
            contentView.setBackgroundColor(Color.rgb(242,240,235));

            swipeRefresh = contentView.findViewById(R.id.solvaren_history_swipe);
            swipeRefresh.setOnRefreshListener(this);


			// The thread does no network work itself; run() only posts a task to the main looper,
			// so the accessor and loader are created and started on the UI thread.
			Thread thread = new Thread(this);
   			thread.start();

        }

        return contentView;
    }

    /**
     * Runs on the worker thread started in onCreateView; the Handler bound to the main looper
     * moves all real work back to the UI thread.
     */
    @Override
    public void run() {
		
		try {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Order matters: requestHistory() uses historyAccessor, which only exists once
					// connectAccessor() has run.
					connectAccessor();
					requestHistory();
					// Runs right after startLoader returns, on the same main-thread pass in which
					// requestHistory() showed the dialog.
					activity.setLoadingDialog(false);

				}
			});
		} catch (Exception e) {

		}
    }

    /**
     * Called by SwipeRefreshLayout on a pull gesture. It reuses the accessor built during the
     * first load, so it depends on that posted task having run already.
     */
    @Override
    public void onRefresh() {
        activity.setLoadingDialog(true);
        requestHistory();
    }
	

	/**
	 * Builds the request body, which carries the path "inquiry_history" and the member's card
	 * number, and hands it to the accessor together with a new request number.
	 */
	private void requestHistory() {
		JSONObject jsonParam = new JSONObject();
		
		try {
            jsonParam.put("Path","inquiry_history");
            // Reads the static member info on the activity class; the card number must be
            // available before the first load.
            jsonParam.put("card_no", RootActivityImpl.memberInfo.getMembershipNumber());

			activity.setLoadingDialog(true);			
            // Post-increment: the current value is sent, then the field moves on for the next
            // request.
            historyAccessor.startLoader(getActivity(), jsonParam, requestSeq++);

        } catch (JSONException jex) {
        }		
	}
	
	/**
	 * Creates a fresh accessor bound to the current activity and registers historyCallback, so
	 * every response for this fragment goes through onResponse below.
	 */
	private void connectAccessor(){
        historyAccessor = new SolvaRenAccessor(getActivity());

        historyAccessor.setListener(historyCallback);
    }

    /**
     * Handles one server response. It hides the loading dialog, unwraps and parses the JSON, and
     * then shows an error dialog, rebuilds the list, or leaves the current list as it is.
     */
    SolvaRenAccessor.ResponseListener historyCallback = new SolvaRenAccessor.ResponseListener() {
        @Override
        public void onResponse(String result) {
			try {
				activity.setLoadingDialog(false);

				// The response body is wrapped in one extra character at each end
				String temp = result.substring(1, result.length() - 1);

				JSONObject jsonObject = new JSONObject(temp);

				// Any non-null "error" value shows the generic server error dialog and leaves the
				// existing list untouched.
				if (!jsonObject.isNull("error")) {
					String error_title = getActivity().getString(R.string.dialog_error_title);
					String error_message = getActivity().getString(R.string.future_pay_regist_server_error);
					String close_title = getActivity().getString(R.string.dialog_button_close);
					activity.showAlertDialog(error_title, error_message, close_title);

				} else {
					// If "history" is absent, items keeps its previous contents; on the very first
					// response it stays null and nothing is drawn.
					if(!jsonObject.isNull("history")){
                        JSONArray historyList = jsonObject.getJSONArray("history");
						parseHistory(historyList);
					}
					if(items != null) {
						refreshList();
					}
				}
			} catch (JSONException e) {
				// A parse failure is swallowed here; the finally block below also clears the
				// spinner, so a pull-to-refresh never stays stuck spinning.
				if(swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
			} finally {
				if(swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
			}
        }
    };

	/**
	 * Rebuilds items from the "history" array in server order, inserting a header item whenever
	 * the day changes. For entries on day A, day A, day B the result is header A, entry (white),
	 * entry (light blue), header B, entry (white).
	 */
	private void parseHistory(JSONArray list) {
		
		try {
			if(items != null) {items.clear();}
			
            // A new list replaces the old one, so the adapter built in refreshList() is bound to
            // this fresh instance.
            items = new ArrayList<HistoryItem>();

            // A date header row precedes the first entry of each day; entries alternate colours within a day
            Date prevDealDate = null;
            int backgroundVariationCount = 0;
            // Expects entries grouped by day; a date that reappears after a different day starts a
            // second header for it.
            for (int index = 0; index < list.length(); index++) {
				HistoryItem historyItem = new HistoryItem();

                JSONObject historyJSON = list.getJSONObject(index);

				historyItem.dealType = createDealType(historyJSON);
				// Entries whose deal_type_name is not recognised keep the default code -1 and are
				// left out, so no header is added for them and they do not affect the colour
				// count.
				if(historyItem.dealType.code == -1) continue;
				
                String dealAt = historyJSON.getString("deal_at");
                // Parsed with a day-only pattern so that two entries on the same day compare equal
                // below, even if their times differ.
                Date currentDealDate = CommonMethod.parseDate(dealAt, "yyyy-MM-dd");
                // The part before the first space is taken as the date text, and any time part is
                // dropped.
                String[] dealAtVariation = dealAt.split(" ");
                dealAt = dealAtVariation[0];
                // The entry keeps a slash-separated date, while the header created below uses
                // dealAt with its hyphens still in place.
                historyItem.dateLabel = dealAt.replace("-", "/");
                historyItem.json = historyJSON;
                // A changed day resets the colour counter, so the first entry of each day is
                // white; later entries on the same day alternate from there.
                if(prevDealDate == null || currentDealDate.compareTo(prevDealDate) != 0){
                    backgroundVariationCount = 0;

                    HistoryItem dateItem = new HistoryItem();
                    dateItem.dateLabel = dealAt;
                    dateItem.json = null;

                    items.add(dateItem);
                }
                else
                    backgroundVariationCount++;

                if(backgroundVariationCount%2 == 0)
                    historyItem.backgroundColor = Color.WHITE;
                else
                    historyItem.backgroundColor = Color.rgb(235, 243, 254);

				items.add(historyItem);
				
				// Updated only for kept entries, so skipped entries never start or split a day
				// group.
				prevDealDate = currentDealDate;
			}	
		} catch (JSONException e) {
		} 

	}
	
	/**
	 * Maps the server's deal_type_name to a numeric code, a summary title, and optional labels.
	 * The Name fields label issued amounts and the Used fields label used amounts in the expanded
	 * view, and an empty label hides that row. hasEMoney and hasPoint choose which sections are
	 * drawn at all, and a name matching no branch returns the defaults with code -1.
	 */
	private DealType createDealType(JSONObject historyJSON) throws JSONException {
		String dealTypeName = historyJSON.getString("deal_type_name");
		DealType dt = new DealType();
		
		if (dealTypeName.equals("預り金チャージ")) {
			dt.code = 201;
			dt.title = "電子マネーチャージ";
			dt.accountName = "チャージ";
			// Chained assignment: bonusName and pointName both receive the same label.
			dt.bonusName = dt.pointName = "チャージ特典";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("ボーナスチャージ")) {
			dt.code = 202;
			dt.title = "電子マネーチャージ";
			dt.bonusName = "特典";
			dt.hasEMoney = true;
			dt.hasPoint = false;
		}
		else if (dealTypeName.equals("クーポンチャージ")) {
			dt.code = 203;
			dt.title = "電子マネーチャージ";
			dt.couponName = "特典";
			dt.hasEMoney = true;
			dt.hasPoint = false;
		}
		else if (dealTypeName.equals("ポイントチャージ")) {
			dt.code = 204;
			dt.title = "ポイントチャージ";
			dt.pointName = "特典";
			dt.hasEMoney = false;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("預り金チャージ取消")) {
			dt.code = 251;
			dt.title = "電子マネーチャージ取消";
			dt.accountUsed = "チャージ取消";
			dt.bonusUsed = dt.pointUsed = "チャージ特典取消";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("ボーナスチャージ取消")) {
			dt.code = 252;
			dt.title = "電子マネーチャージ取消";
			dt.bonusUsed = "特典取消";
			dt.hasEMoney = true;
			dt.hasPoint = false;
		}
		else if (dealTypeName.equals("クーポンチャージ取消")) {
			dt.code = 253;
			dt.title = "電子マネーチャージ取消";
			dt.couponUsed = "特典取消";
			dt.hasEMoney = true;
			dt.hasPoint = false;
		}
		else if (dealTypeName.equals("ポイントチャージ取消")) {
			dt.code = 254;
			dt.title = "ポイントチャージ取消";
			dt.pointUsed = "特典取消";
			dt.hasEMoney = false;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("電子マネー利用")) {
			dt.code = 300;
			dt.title = "電子マネー利用";
			dt.accountUsed = "利用";
			dt.bonusName = "利用特典";
			dt.bonusUsed = "利用";
			dt.couponUsed = "利用";
			dt.pointName = "利用特典";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("電子マネー利用取消")) {
			dt.code = 350;
			dt.title = "電子マネー利用取消";
			dt.accountName = "利用取消";
			dt.bonusName = "利用取消";
			dt.bonusUsed = "利用特典取消";
			dt.couponName = "利用取消";
			dt.pointUsed = "利用特典取消";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("電子マネー返品")) {
			dt.code = 360;
			dt.title = "電子マネー利用取消";
			dt.accountName = "利用";
			dt.bonusName = "利用";
			dt.bonusUsed = "利用特典取消";
			dt.couponName = "利用";
			dt.pointUsed = "利用特典取消";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("ポイント利用")) {
			dt.code = 404;
			dt.title = "ポイント利用";
			dt.pointUsed = "利用取消";
			dt.hasEMoney = false;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("ポイント利用取消")) {
			dt.code = 454;
			dt.title = "ポイント利用取消";
			dt.pointName = "利用";
			dt.hasEMoney = false;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("現金利用")) {
			dt.code = 500;
			dt.title = "電子マネー利用";
			dt.bonusName = "現金利用特典";
			dt.pointName = "現金利用特典";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("現金利用取消")) {
			dt.code = 550;
			dt.title = "電子マネー利用取消";
			dt.bonusUsed = "現金利用特典取消";
			dt.pointUsed = "現金利用特典取消";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("移動(元)")) {
			dt.code = 630;
			dt.title = "移動(元)";
			dt.accountUsed = "移動(元)";
			dt.bonusUsed = "移動(元)";
			dt.couponUsed = "移動(元)";
			dt.pointUsed = "移動(元)";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("移動(先)")) {
			dt.code = 631;
			dt.title = "移動(先)";
			dt.accountName = "移動(先)";
			dt.bonusName = "移動(先)";
			dt.couponName = "移動(先)";
			dt.pointName = "移動(先)";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("清算")) {
			dt.code = 640;
			dt.title = "清算";
			dt.accountUsed = "清算";
			dt.bonusUsed = "清算";
			dt.couponUsed = "清算";
			dt.pointUsed = "清算";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("カード失効")) {
			dt.code = 650;
			dt.title = "カード失効";
			dt.accountUsed = "カード失効";
			dt.bonusUsed = "カード失効";
			dt.couponUsed = "カード失効";
			dt.pointUsed = "カード失効";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("残高失効")) {
			dt.code = 660;
			dt.title = "残高失効";
			dt.accountUsed = "残高失効";
			dt.bonusUsed = "残高失効";
			dt.couponUsed = "残高失効";
			dt.pointUsed = "残高失効";
			dt.hasEMoney = true;
			dt.hasPoint = true;
		}
		else if (dealTypeName.equals("電文取消")) {
			// Sets no labels, so when this entry is expanded it can show only the e-money total
			// row, with no breakdown rows beneath it.
			dt.code = 990;
			dt.title = "電文取消";
			dt.hasEMoney = true;
			dt.hasPoint = false;
		}
		
		return dt;
	}
	
	/**
	 * Toggles the empty-data label and binds a new adapter over the current items each time a
	 * response is processed. It also re-registers the click handler that flips an entry between
	 * collapsed and expanded.
	 */
	private void refreshList() {
		if(items.size() == 0) {
			TextView labelView = contentView.findViewById(R.id.nodata_text);
        	labelView.setVisibility(View.VISIBLE);
		} else {
		    TextView labelView = contentView.findViewById(R.id.nodata_text);
	        labelView.setVisibility(View.GONE);
		}

		historyList = contentView.findViewById(R.id.solvaren_history_list);
		
        HistoryAdapter adapter = new HistoryAdapter(getActivity(),0,items);
        historyList.setAdapter(adapter);

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to items because the adapter's count and elements
                // come from that same list.
                HistoryItem item = (HistoryItem)items.get(position);

                // The flag is kept on the item, not on the row view, so the state follows the
                // entry when rows are recycled.
                item.expanded = !item.expanded;

                // Rebuilds the tapped row in place by passing its existing view back to getView as
                // the convertView.
                historyList.getAdapter().getView(position, view, parent);
            }

        });
	}

    /**
     * Ties ListView rows to the fragment's items list, and builds every row's contents in code
     * from the item's JSON and DealType.
     */
    public class HistoryAdapter extends ArrayAdapter {

        private LayoutInflater inflater;

        public HistoryAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Counts the fragment's items field rather than the list given to the constructor;
         * refreshList() passes that same list, so the two agree.
         */
        public int getCount() {
            return items.size();
        }

        /**
         * Inflates the row layout only when there is no view to recycle, then clears and refills
         * historyLayout for the item at this position. Header items get a single date label,
         * entries get summary or detail rows, and the arrow icon shows only on entries.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            final HistoryItem item = (HistoryItem) getItem(position);


            if (convertView == null) {
                convertView = inflater.inflate(R.layout.solvaren_history_layout, null);

                ImageView arrowView = convertView.findViewById(R.id.arrowImage);

                // The arrow starts with no background so that only the bitmap set later is
                // visible.
                arrowView.setBackground(null);

            }

            LinearLayout historyLayout = convertView.findViewById(R.id.historyLayout);
            // Recycled views still hold the previous item's rows, so they are removed before the
            // new ones are added.
            historyLayout.removeAllViews();
            
            // A null json marks a date header; these carry no DealType, so this branch must not
            // touch item.dealType.
            if(item.json == null) {
                historyLayout.setBackgroundColor(Color.TRANSPARENT);
                // A clickable row consumes the tap itself, so the list's item-click handler does
                // not fire and headers cannot be expanded. Entry rows are set non-clickable below
                // so that taps reach that handler.
                convertView.setClickable(true);
				
                TextView dateLabel = new TextView(getActivity());
                dateLabel.setTextColor(Color.rgb(32, 32, 32));
                dateLabel.setText(item.dateLabel);

                // 10dp converted to pixels and scaled by the app zoom; for example, at density 2.0
                // and zoom 1.0 this gives 20px.
                int topPadding = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics) * activity.getZoomScale());
                LinearLayout.LayoutParams labelLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                labelLayoutParam.topMargin = topPadding;
                dateLabel.setLayoutParams(labelLayoutParam);
                historyLayout.addView(dateLabel);
			} else {

                convertView.setClickable(false);
			
                convertView.setBackgroundColor(item.backgroundColor);

                try {
                    // Expanded entries show the full breakdown, while collapsed ones show one
                    // summary row per currency.
                    if(item.expanded){
                        addDetailRows(historyLayout, item);
                    } else {
                        addBonusRows(historyLayout, item);
                    }
			    } catch (JSONException e) {
			    }
            }

            if(item.json != null) {
                String iconPath;
                // The arrow points up while expanded and down while collapsed; the image is loaded
                // from the app's image directory under "setting/".
                if(item.expanded){
                    iconPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/" +
                                "setting_faq_icon_up" + ".png";
                } else {
                    iconPath = AppSettings.getInstance(activity.getApplicationContext()).getImageDirectory() + "setting/" +
                                "setting_faq_icon_down" + ".png";
                }

                if(!iconPath.equals("")){

                    Bitmap bmp = BitmapLoader.loadBitmap(new File(iconPath).getAbsolutePath());

                    // Scales the loaded icon by the zoom factor; with a zoom of 1.5, a 40x40
                    // bitmap becomes 60x60.
                    if(activity.getZoomScale() != 1.0) {
                        bmp = CommonMethod.scaleBitmap(bmp, bmp.getWidth()*activity.getZoomScale(), bmp.getHeight()*activity.getZoomScale());
                    }

                    ImageView arrowImg = convertView.findViewById(R.id.arrowImage);
                    arrowImg.setImageBitmap(bmp);
                    arrowImg.setVisibility(View.VISIBLE);
                }
            } else {
                ImageView arrowImg = convertView.findViewById(R.id.arrowImage);
                arrowImg.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Builds the expanded breakdown. For e-money it adds a net row over the basic, bonus and
         * coupon sections, then one indented row for each non-zero amount whose label is
         * non-empty. The point section follows the same pattern. Issued amounts are shown as
         * positive and used amounts as negative.
         */
        private void addDetailRows(LinearLayout layout, HistoryItem item)
                throws JSONException{

            if(item.dealType.hasEMoney) {
                String eMoneyLabelValue = activity.getResources().getString(R.string.future_pay_balance_emoney);
                String accountLabelValue = activity.getResources().getString(R.string.future_pay_balance_account);
                String bonusLabelValue = activity.getResources().getString(R.string.future_pay_balance_bonus);
                String couponLabelValue = activity.getResources().getString(R.string.future_pay_balance_coupon);

                JSONObject basicJSON, bonusJSON, couponJSON;
                String issued1, used1, issued2, used2, issued3, used3;
                int sum;

                // The amounts arrive as numeric strings and are converted with Integer.valueOf;
                // basic, bonus and coupon must all be present whenever hasEMoney is set.
                basicJSON = item.json.getJSONObject("basic");
                bonusJSON = item.json.getJSONObject("bonus");
                couponJSON = item.json.getJSONObject("coupon");

                issued1 = basicJSON.getString("issued");
                used1 = basicJSON.getString("used");

                sum = Integer.valueOf(issued1).intValue() - Integer.valueOf(used1).intValue();

                issued2 = bonusJSON.getString("issued");
                used2 = bonusJSON.getString("used");

                sum += Integer.valueOf(issued2).intValue() - Integer.valueOf(used2).intValue();

                issued3 = couponJSON.getString("issued");
                used3 = couponJSON.getString("used");

                // Net e-money is the total issued minus the total used. For basic 1000/0, bonus
                // 50/0 and coupon 0/0 this gives 1050, so the total row reads "+1,050" with the
                // currency text, followed by indented rows of +1,000 and +50 when accountName and
                // bonusName are set.
                sum += Integer.valueOf(issued3).intValue() - Integer.valueOf(used3).intValue();

                // Rows are shown only when at least one amount is non-zero
                if (Integer.valueOf(issued1).intValue() != 0 || Integer.valueOf(used1).intValue() != 0
                        || Integer.valueOf(issued2).intValue() != 0 || Integer.valueOf(used2).intValue() != 0
                        || Integer.valueOf(issued3).intValue() != 0 || Integer.valueOf(used3).intValue() != 0) {
                    String currencyValue = activity.getResources().getString(R.string.future_pay_balance_currency);
                    // The total row is not indented, so its second label is not drawn and the
                    // empty string passed here is unused.
                    layout.addView(createBalanceRow(eMoneyLabelValue, "", sum, currencyValue, false));

                    if (!item.dealType.accountName.equals("")) {
                        if (Integer.valueOf(issued1).intValue() != 0)
                            layout.addView(createBalanceRow(accountLabelValue, item.dealType.accountName,
                                    Integer.valueOf(issued1).intValue(), currencyValue, true));
                    }
                    if (!item.dealType.accountUsed.equals("")) {
                        // Used amounts are negated for display; a used value of 300 appears as
                        // "-300".
                        if (Integer.valueOf(used1).intValue() != 0)
                            layout.addView(createBalanceRow(accountLabelValue, item.dealType.accountUsed,
                                    -Integer.valueOf(used1).intValue(), currencyValue, true));
                    }

                    if (!item.dealType.bonusName.equals("")) {
                        if (Integer.valueOf(issued2).intValue() != 0)
                            layout.addView(createBalanceRow(bonusLabelValue, item.dealType.bonusName,
                                    Integer.valueOf(issued2).intValue(), currencyValue, true));
                    }

                    if (!item.dealType.bonusUsed.equals("")) {
                        if (Integer.valueOf(used2).intValue() != 0)
                            layout.addView(createBalanceRow(bonusLabelValue, item.dealType.bonusUsed,
                                    -Integer.valueOf(used2).intValue(), currencyValue, true));
                    }

                    if (!item.dealType.couponName.equals("")) {
                        if (Integer.valueOf(issued3).intValue() != 0)
                            layout.addView(createBalanceRow(couponLabelValue, item.dealType.couponName,
                                    Integer.valueOf(issued3).intValue(), currencyValue, true));
                    }

                    if (!item.dealType.couponUsed.equals("")) {
                        if (Integer.valueOf(used3).intValue() != 0)
                            layout.addView(createBalanceRow(couponLabelValue, item.dealType.couponUsed,
                                    -Integer.valueOf(used3).intValue(), currencyValue, true));
                    }
                }
            }

            // Shown independently of the e-money section, with "pt" as the unit and the same rule
            // that rows appear only when issued or used is non-zero.
            if(item.dealType.hasPoint) {
                String pointLabelValue = activity.getResources().getString(R.string.future_pay_balance_point);
                JSONObject pointJSON = item.json.getJSONObject("point");
                String issued4, used4;
                int sum;

                issued4 = pointJSON.getString("issued");
                used4 = pointJSON.getString("used");

                if (Integer.valueOf(issued4).intValue() != 0 || Integer.valueOf(used4).intValue() != 0) {
                    sum = Integer.valueOf(issued4).intValue() - Integer.valueOf(used4).intValue();
                    layout.addView(createBalanceRow(pointLabelValue, null, sum, "pt", false));

                    if (!item.dealType.pointName.equals("")) {
                        if (Integer.valueOf(issued4).intValue() != 0)
                            layout.addView(createBalanceRow(pointLabelValue, item.dealType.pointName,
                                    Integer.valueOf(issued4).intValue(), "pt", true));
                    }
                    if (!item.dealType.pointUsed.equals("")) {
                        if (Integer.valueOf(used4).intValue() != 0)
                            layout.addView(createBalanceRow(pointLabelValue, item.dealType.pointUsed,
                                    -Integer.valueOf(used4).intValue(), "pt", true));
                    }
                }
            }

        }

        /**
         * Builds the collapsed view: one row titled with the deal title for the net e-money
         * amount, and one for net points. The e-money row is added even when its net is zero
         * (showing "0"), while the point row appears only when its net is non-zero.
         */
        private void addBonusRows(LinearLayout layout, HistoryItem item)
                throws JSONException{
            if(item.dealType.hasEMoney) {
                JSONObject basicJSON, bonusJSON, couponJSON;
                String issued1, used1, issued2, used2, issued3, used3;
                int sum;

                basicJSON = item.json.getJSONObject("basic");
                bonusJSON = item.json.getJSONObject("bonus");
                couponJSON = item.json.getJSONObject("coupon");

                issued1 = basicJSON.getString("issued");
                used1 = basicJSON.getString("used");

                sum = Integer.valueOf(issued1).intValue() - Integer.valueOf(used1).intValue();

                issued2 = bonusJSON.getString("issued");
                used2 = bonusJSON.getString("used");
                sum += Integer.valueOf(issued2).intValue() - Integer.valueOf(used2).intValue();

                issued3 = couponJSON.getString("issued");
                used3 = couponJSON.getString("used");
                sum += Integer.valueOf(issued3).intValue() - Integer.valueOf(used3).intValue();

                String currencyValue = activity.getResources().getString(R.string.future_pay_balance_currency);
                // For basic 0/500 with empty bonus and coupon amounts, the net is -500 and the row
                // shows "-500" with the currency text.
                layout.addView(createBalanceRow(item.dealType.title, null, sum, currencyValue, false));
            }

            if(item.dealType.hasPoint) {
                JSONObject pointJSON = item.json.getJSONObject("point");
                String issued4, used4;
                int sum;
                issued4 = pointJSON.getString("issued");
                used4 = pointJSON.getString("used");

                sum = Integer.valueOf(issued4).intValue() - Integer.valueOf(used4).intValue();

                if(sum != 0)
                    layout.addView(createBalanceRow(item.dealType.title, null, sum, "pt", false));
            }
        }

        /**
         * Lays out one horizontal row with a leading label, a second label only when indented, and
         * a right-aligned signed amount followed by the unit. Indented rows are grey and carry a
         * 15dp left margin on the first label, a 40dp margin on the second label, and a 3dp top
         * margin.
         */
        private LinearLayout createBalanceRow(String boldLabelValue, String labelValue, int balanceValue, String currencyLabelValue, boolean indented)
        {
            LinearLayout linearLayout = new LinearLayout(activity);
            // 15dp in pixels, scaled by the zoom; at density 3.0 and zoom 1.0 this gives 45px.
            int indentValue = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics) * activity.getZoomScale());
            TextView textView;
            int color = Color.rgb(32, 32, 32);

            if(indented) color = Color.rgb(95, 95, 95);

            textView = new TextView(activity);
            textView.setTextColor(color);
            textView.setText(boldLabelValue);
            LinearLayout.LayoutParams txtLp = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (indented)
                txtLp.leftMargin = indentValue;
            textView.setLayoutParams(txtLp);

            linearLayout.addView(textView);

            // labelValue is only read here, so callers pass null or "" for rows that are not
            // indented.
            if(indented) {
                textView = new TextView(activity);
                textView.setTextColor(color);
                textView.setText(labelValue);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                if (indented)
                    tlp.leftMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics) * activity.getZoomScale());
                textView.setLayoutParams(tlp);

                linearLayout.addView(textView);
            }

            textView = new TextView(activity);
            textView.setTextColor(color);
            // The amount view fills the remaining width, and right gravity pushes its text to the
            // row's right edge.
            textView.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams tlplast = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Only positive values get an explicit "+", because negative values already carry "-"
            // and zero is shown bare. With no explicit locale, "%,d" uses the default locale's
            // grouping separator, so 1234 shows as "+1,234" in an English locale.
            if (balanceValue > 0) {
                textView.setText(String.format("+%,d" + currencyLabelValue, balanceValue));
            }
            else {
                textView.setText(String.format("%,d" + currencyLabelValue, balanceValue));
            }
            textView.setLayoutParams(tlplast);

            linearLayout.addView(textView);

            LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (indented) {
                int topPadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics) * activity.getZoomScale());
                linearLp.topMargin = topPadding;
            }
            linearLayout.setLayoutParams(linearLp);

            return linearLayout;
        }
    }
	
	/**
	 * One list element. A header has only dateLabel set and json null. An entry also has its JSON
	 * object, a DealType, an alternating background colour, and the expanded flag toggled by taps.
	 */
	public class HistoryItem {
		private boolean expanded;
		
		/**
		 * Null is the marker getView uses to tell a header row from an entry row.
		 */
		private JSONObject json;
		private String dateLabel;
		private DealType dealType;
		private int backgroundColor;

	}
	/**
	 * Display rules for one deal type, filled by createDealType. The hasEMoney and hasPoint flags
	 * choose which JSON sections are read, and each label field decides whether its breakdown row
	 * appears.
	 */
	public class DealType {
		private boolean hasEMoney = false;
		private boolean hasPoint = false;
		/**
		 * -1 means the deal type name was not recognised, and parseHistory drops such entries.
		 */
		private int code = -1;
		private String title = "";
		/**
		 * Empty strings are the "no row" marker; addDetailRows checks each label with equals(""),
		 * so these defaults must stay non-null.
		 */
		private String accountName = "";
		private String accountUsed = "";
		private String bonusName = "";
		private String bonusUsed = "";
		private String couponName = "";
		private String couponUsed = "";
		private String pointName = "";
		private String pointUsed = "";

	}
}
