package app.settings;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import app.xml.XmlHandler;
import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

/**
 * Parsed timeline feed. Each "root" element starts a new entry, and the following values fill the
 * entry held in current.
 */
public class TimelineList extends XmlHandler {
	
	private final String listName = "TimeLineDataList";
	private ArrayList entries = new ArrayList();
	private TimelineEntry current;
	private Context context;
	
	public class TimelineEntry {
		private int id;
		private String content;
		private Date reserveDate;
		private int image1Id;
		private int image2Id;
		private int image3Id;
		private int image4Id;
		private String author;
		
		public String getAuthor() {
			return author;
		}
		public String getContent() {
			return content;
		}
		public Date getReserveDate() {
			return reserveDate;
		}
		
		public int getId() {
			return id;
		}
		public int getImage1Id() {
			return image1Id;
		}
		public int getImage2Id() {
			return image2Id;
		}
		public int getImage3Id() {
			return image3Id;
		}
		public int getImage4Id() {
			return image4Id;
		}
	}
	
	class TimelineComparator implements Comparator {
		ArrayList entries;

		public TimelineComparator(ArrayList entries) {

			this.entries = entries;

		}

		/**
		 * The install entry is pinned to the front, and the rest run in ascending order of
		 * reserveDate. Equal dates return 0.
		 */
		public int compareEntries(TimelineEntry d1, TimelineEntry d2) {
			// the first thing is to pin the Install item to the start of the list
			String installTxt = "";
			// Without a context installTxt is empty. Any entry whose content is empty is then
			// treated as the install entry.
			if (context != null) {
				installTxt = context.getResources().getString(R.string.timeline_install_txt);
			}
			
			if (d1.content.equals(installTxt)) {
				return -1;
			}

			if (d2.content.equals(installTxt)) {
				return 1;
			}

			// chronological - use the time in ms values in the comparison
			// subtract the dates with their values in ms

			return d1.reserveDate.compareTo(d2.reserveDate);
		}

		@Override
		public int compare(Object obj1, Object obj2) {
			return compareEntries((TimelineEntry) obj1,
					(TimelineEntry) obj2);
		}
	}
	
	/**
	 * Keeps exactly one install entry. It has id 0 and author "user", and its date is the member's
	 * install date, or the current time if that is not set.
	 */
	private void addInstallEntry() {
		// remove the install entry if it exists
		String installTxt = "";
		if (context != null) {
			installTxt = context.getResources().getString(R.string.timeline_install_txt);
		}
		
		for (TimelineEntry entry : (ArrayList<TimelineEntry>) entries) {
			if (entry.content.equals(installTxt)) {
				entries.remove(entry);
				break;
			}
		}
		
		// add an install item to the timeline
		TimelineEntry entry = new TimelineEntry();

		entry.id = 0; // fixed for the system
		if(RootActivityImpl.memberInfo.getCreatedDate() != null) {
			entry.reserveDate = RootActivityImpl.memberInfo.getCreatedDate();
		} else {
			// current date
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			entry.reserveDate = c.getTime();		
		}
		entry.content = installTxt;
		entry.image1Id = 0;
		entry.image2Id = 0;
		entry.image3Id = 0;
		entry.image4Id = 0;
		entry.author = "user";
		
		// add it to the list; sorting moves it to the start
		entries.add(entry);
	}
	
	@Override
	protected void onElementStart(String element) {
		if(element.equals("root")) {
			this.entries.add(new TimelineEntry());
			
			current = (TimelineEntry)this.entries.get(this.entries.size() - 1);
		}
	}
	
	@Override
	protected void onElementValue(String element, String name, String value) {
		// parse the fields into the container
		if( name == null || value == null) {
			return;
		}
		
		if (name.equals("id")) {
			current.id = Integer.valueOf(value);
		} else if (name.equals("content")) {
			current.content = value;
		} else if (name.equals("author")) {
			current.author = value;
		} else if (name.equals("reserve_date")) {
			// The feed date is read as year-month-day. It is then written in a locale order
			// (day-month-year or month-day-year) and parsed back with that same pattern, so the
			// resulting day does not change.
			DateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date finalDateCountFromPHP = null;
			try {
				finalDateCountFromPHP = fromFormat.parse(value);
			} catch (ParseException e) {
				// An entry without a readable date is dropped, as it cannot be placed in the timeline.
				entries.remove(current);
				return;
			}

			SimpleDateFormat toFormat;
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") 
				|| Locale.getDefault().toString().equals("yo") ) {
				toFormat = new SimpleDateFormat("yyyy-MM-dd");
			}else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
				toFormat = new SimpleDateFormat("dd-MM-yyyy");			    
			} else {
				toFormat = new SimpleDateFormat("MM-dd-yyyy");
			}

			String finalDateCountFromPHP_String = toFormat.format(finalDateCountFromPHP);
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") 
					|| Locale.getDefault().toString().equals("yo") ) {
					current.reserveDate = CommonMethod.parseDate(finalDateCountFromPHP_String, "yyyy-MM-dd");
				} else if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi") ) {
					current.reserveDate = CommonMethod.parseDate(finalDateCountFromPHP_String, "dd-MM-yyyy");
				} else {
					current.reserveDate = CommonMethod.parseDate(finalDateCountFromPHP_String, "MM-dd-yyyy");
				}
			} else if (name.equals("image1_id")) {
				current.image1Id = Integer.valueOf(value);
			} else if (name.equals("image2_id")) {
				current.image2Id = Integer.valueOf(value);
			} else if (name.equals("image3_id")) {
				current.image3Id = Integer.valueOf(value);
			} else if (name.equals("image4_id")) {
				current.image4Id = Integer.valueOf(value);
			}
	}
	
	public TimelineList(Context context) {
		this.context = context;
	}
	
	/**
	 * The install entry is added before the size check, so the list always holds at least one
	 * entry afterwards.
	 */
	public void sortEntries() {
		// ensure we have an allocated array
		if(entries == null) {
			entries = new ArrayList();
		}

		// add in the install item - an existing one is replaced
		addInstallEntry();
		
		// if there is only one element or nothing - dont bother trying to sort
		if(entries.size() > 1) {
			// timeline event comparator
			TimelineComparator comparator = new TimelineComparator(entries);
		
			// sorted by date in ascending order
			Collections.sort(entries, comparator);
		}
	}
	
	public ArrayList getEntries() {
		return entries;
	}
	
	/**
	 * Always leaves entries as a new, non-null list.
	 */
	public void clearEntries() {
		if(entries != null && entries.size() != 0) {
			entries.clear();
		}
		
		entries = new ArrayList();
	}
	
	/**
	 * After this, entries is null. sortEntries allocates a new list if it is used again.
	 */
	public void release() {
		this.context = null;
		if(entries != null){
			entries.clear();
			entries = null;
		}
		this.current = null;
	}
	
	/**
	 * An image1Id of -1 marks an entry to drop. All other entries keep their order.
	 */
	public void removeDeleted() {
		// drop the entries whose image 1 id is -1
		
		ArrayList keptList = new ArrayList();
		for(TimelineEntry entry : (ArrayList<TimelineEntry>)this.entries) {
			if (entry.image1Id == -1) {
				continue;
			}
			
			keptList.add(entry);
		}
		
		// sync the kept list to our app entry list
		this.entries.clear();
		this.entries = keptList;
	}
}
