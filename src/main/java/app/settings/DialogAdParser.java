/*
 * Collects dialog ad entries from XML callbacks and decides whether the ad dialog should appear.
 * onElementStart appends a DialogAdInfo for each root element, and onElementValue fills the newest
 * one through its setters. shouldShowAd checks a stored date in the app's shared preferences.
 * reset restores an empty list and re-enables shouldShowAd, while release drops the list and the
 * held references.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import app.xml.XmlHandler;
import jp.gartador.rakuen.RootActivityImpl;
import util.BluetoothHelper;

public class DialogAdParser extends XmlHandler {
	private String listTag = "DialogAdList";
	private ArrayList<DialogAdInfo> ads;
	FragmentManager fragmentManager;
	
	/**
	 * Set by the first shouldShowAd call, so later calls return false; only reset clears it.
	 */
	boolean initialized;

	RootActivityImpl activity;
	
	public DialogAdParser() {
		ads = new ArrayList<DialogAdInfo>();
		initialized = false;
	}
	
	@Override
	protected void onElementStart(String localName) {
		if(localName.equals("root"))
			ads.add(new DialogAdInfo());
	}

	@Override
	protected void onElementValue(String localName, String ele, String value) {

        if(localName.equals("root")) {
			DialogAdInfo e;
			if(ads.size() <= 0)
				return;
			e = ads.get(ads.size() - 1);
			if(ele.equals("id"))
				e.setId(value);

			else if(ele.equals("ad_name"))
				e.setAdName(value);

			else if(ele.equals("title"))
				e.setTitle(value);

			else if(ele.equals("content"))
				e.setContent(value);

			else if(ele.equals("link_title"))
				e.setLinkTitle(value);

			else if(ele.equals("link_url"))
				e.setLinkUrl(value);

			else if(ele.equals("image_files_id"))
				e.setImageFilesId(value);

			else if(ele.equals("always_display_flag"))
				e.setAlwaysDisplayFlag(value);

			else if(ele.equals("message_flag"))
				e.setMessageFlag(value);

			else if(ele.equals("message"))
				e.setMessage(value);
		}
	}

    @Override
	protected void onElementEnd(String localName) {
	}
	
	public boolean shouldShowAd(Context ctx) {
		if(initialized)
			return false;
		initialized = true;
		
		String prefKey;
		SharedPreferences sharePref;
		ctx.getResources();
		// ctx must be a RootActivityImpl; its appId completes the preferences file name as
		// prefKey_appId.
		activity = (RootActivityImpl) ctx;
		
		prefKey = AppCommonData.getInstance().getPrefKey();

		sharePref = ctx.getSharedPreferences(prefKey + "_" + activity.appId, Context.MODE_PRIVATE);
		String strDate = new String();
		if(sharePref.contains("DIALOG_AD_DATE")) {
			strDate = sharePref.getString("DIALOG_AD_DATE", "-1");
		}
		
		// Shows the ad when no date is stored (strDate stays empty), when the date is -1, empty or
		// has no slash, or when BluetoothHelper.isPastDate returns true.
		return strDate == null || strDate.length() == 0 || strDate.equals("-1") || strDate.indexOf("/") == -1 || BluetoothHelper.isPastDate(strDate);
	}
	
	public ArrayList<DialogAdInfo> getAds() {
		return ads;
	}
	
	public void reset() {
		if(ads != null && ads.size() != 0) {
			ads.clear();
		}
		ads = new ArrayList<DialogAdInfo>();
		initialized = false;
	}

	/**
	 * After release, getAds returns null, and reset must run before parsing again.
	 */
	public void release() {
		if(ads != null){
			ads.clear();
			ads = null;
		}
		fragmentManager = null;
		activity = null;
	}
}
