/*
 * Collects reservation records from an XML response into a list of ReserveEntry objects, driven by
 * the XmlHandler start, value and end callbacks. Each start of a "root" element appends a fresh
 * entry and makes it current. Element values are then written into that entry, while the date and
 * time strings are buffered and merged into start and end times when "root" closes. Every date is
 * parsed from a year-first form, reformatted in a pattern chosen from the default locale, and
 * passed with that pattern to CommonMethod.parseDate. reset must run before parsing because the
 * list starts null, and sortByDate then removeDuplicateDates order the list and keep one entry per
 * day.
 */
package app.settings;

import app.xml.XmlHandler;
import jp.gartador.rakuen.common.method.CommonMethod;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

//予約一覧取得レスポンス
public class ReserveHandler extends XmlHandler
{
	/**
	 * One reservation record; the enclosing handler's callbacks write its fields directly, and
	 * callers only read them through the getters.
	 */
	public class ReserveEntry
	{
		private int    id;
		/**
		 * The date fields stay null until their element is seen, and startTime and endTime also
		 * stay null when their time element is missing or empty.
		 */
		private Date   reserveDate   = null;
		private Date   startTime       = null;
		private Date   endTime         = null;
		private Date   modified      = null;
		private String content       = "";
		private boolean flagged      = false;
		private String  author       = "";

		public Date getModified()
		{
			return modified;
		}

		public String getContent()
		{
			return content;
		}

		public Date getEndTime()
		{
			return endTime;
		}

		public Date getStartTime()
		{
			return startTime;
		}

		public boolean isFlagged() {
			return flagged;
		}

		public String getAuthor() {
			return author;
		}

		public Date getReserveDate() {
			return reserveDate;
		}

		public int getId() {
			return id;
		}
	}
	
	private String rootName = "ReserveData";
	private ReserveEntry currentEntry;
	/**
	 * Parsed entries in document order; null until reset is called, and handed out live by
	 * getReserves.
	 */
	private ArrayList reserves = null;

	/**
	 * Raw strings for the current entry, buffered because the times need reserveDate, which may
	 * arrive after them, so they are combined only when "root" closes.
	 */
	private String reserveDate = "";
	private String reserveTimeStart = "";
	private String reserveTimeEnd = "";

	/**
	 * 終了タグ処理
	 * 
	 * @param name
	 */
	@Override
	protected void onElementEnd(String name) {
		// Only the close of a "root" element finishes an entry; other end tags are ignored.
		if(name.equals("root")){
			//日付と時刻を連結して日時に変換する
			java.util.Date time = null;
			if(this.reserveTimeStart != null && !this.reserveTimeStart.equals("")) {
				java.util.Date startDate = null;
				// With a start time of "09:30:00" this gives the reserve date string, a space,
				// then "09:30:00", which is the form the pattern below expects.
				String timeStr = this.reserveDate + " " + this.reserveTimeStart;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					startDate = sdf.parse(timeStr);
				} catch (ParseException ex) {
				}
				DateFormat df = null;
				// A default locale string containing "ja", or exactly "zh_TW" or "yo", gets
				// year-first; one containing "th" or "vi", such as "th_TH", gets day-first;
				// anything else, such as "en_US", gets month-first. The same check repeats in
				// every date conversion in this class.
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
					df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				} else {
					df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				}
				String tmpDateString = df.format(startDate);
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
					// The pattern passed here must match the one chosen above, since tmpDateString
					// was just formatted with it.
					currentEntry.startTime = CommonMethod.parseDate(tmpDateString, "yyyy-MM-dd HH:mm:ss");
				} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					currentEntry.startTime = CommonMethod.parseDate(tmpDateString, "dd-MM-yyyy HH:mm:ss");
				} else {
					currentEntry.startTime = CommonMethod.parseDate(tmpDateString, "MM-dd-yyyy HH:mm:ss");
				}
				// Clearing the buffer keeps the next entry from inheriting this entry's start
				// time.
				this.reserveTimeStart = "";
			}
			if(this.reserveTimeEnd != null && !this.reserveTimeEnd.equals("")) {
				String timeStr = this.reserveDate + " " + this.reserveTimeEnd;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					time = sdf.parse(timeStr);
				} catch (ParseException ex) {
				}
				DateFormat df = null;
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
					df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				} else {
					df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
				}
				String tmpDateString = df.format(time);
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
					currentEntry.endTime = CommonMethod.parseDate(tmpDateString, "yyyy-MM-dd HH:mm:ss");
				} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
					currentEntry.endTime = CommonMethod.parseDate(tmpDateString, "dd-MM-yyyy HH:mm:ss");
				} else {
					currentEntry.endTime = CommonMethod.parseDate(tmpDateString, "MM-dd-yyyy HH:mm:ss");
				}
				this.reserveTimeEnd = "";
			}
			// reserveDate is cleared only after both times have been combined with it.
			this.reserveDate = "";
		}
	}

	/**
	 * CDATA処理
	 * 
	 * @param path
	 * @param name
	 * @param value
	 */
	@Override
	protected void onElementValue(String path, String name, String value)
	{
		// Values go to the current entry by element name alone, so a "root" start must come first;
		// id must be a decimal integer or Integer.valueOf throws NumberFormatException.
		if(name.equals("id")){
			currentEntry.id = Integer.valueOf(value);
		}else if(name.equals("content")){
			currentEntry.content = value;
		}else if(name.equals("author")){
			currentEntry.author = value;
		}else if(name.equals("reserve_date")){
			// The raw string is kept for the time combination in onElementEnd, while the entry
			// gets the converted date right away.
			this.reserveDate = value;
			java.util.Date time = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				time = sdf.parse(value);
			} catch (ParseException ex) {
			}
			DateFormat df = null;
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")){
				df = new SimpleDateFormat("yyyy-MM-dd");
			} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
				df = new SimpleDateFormat("dd-MM-yyyy");
			} else {
				df = new SimpleDateFormat("MM-dd-yyyy");
			}
			String tmpDateString = df.format(time);
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
				currentEntry.reserveDate = CommonMethod.parseDate(tmpDateString, "yyyy-MM-dd");
			} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
				currentEntry.reserveDate = CommonMethod.parseDate(tmpDateString, "dd-MM-yyyy");
			} else {
				currentEntry.reserveDate = CommonMethod.parseDate(tmpDateString, "MM-dd-yyyy");
			}
		}else if(name.equals("reserve_time_start")){
			// Only buffered here; it becomes startTime when "root" closes.
			this.reserveTimeStart = value;
		}else if(name.equals("reserve_time_end")){
			this.reserveTimeEnd = value;
		}else if(name.equals("modified")){
			java.util.Date time = null;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				time = sdf.parse(value);
			} catch (ParseException ex) {
			}
			DateFormat df = null;
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
				df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			} else {
				df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			}
			String tmpDateString = df.format(time);
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
				currentEntry.modified = CommonMethod.parseDate(tmpDateString, "yyyy-MM-dd HH:mm:ss");
			} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
				currentEntry.modified = CommonMethod.parseDate(tmpDateString, "dd-MM-yyyy HH:mm:ss");
			} else {
				currentEntry.modified = CommonMethod.parseDate(tmpDateString, "MM-dd-yyyy HH:mm:ss");
			}
		}
		
	}

	/**
	 * 開始タグ処理
	 * 
	 * @param name
	 */
	@Override
	protected void onElementStart(String name)
	{
		// Appending and then reading back the last element makes the new entry current.
		if(name.equals("root")){
			this.reserves.add(new ReserveEntry());
			this.currentEntry = (ReserveEntry)this.reserves.get(this.reserves.size()-1);
		}
	}
	
	/**
	 * Sorts in place, ascending by reserveDate; lists of zero or one entry are left as they are.
	 */
	public void sortByDate() {
		if(this.reserves.size() > 1) {
			Collections.sort(this.reserves, new ReserveEntryComparator(this.reserves));
		}
	}
	
	/**
	 * Returns the live list rather than a copy, so a later reset, release or removeDuplicateDates
	 * changes what the caller holds.
	 */
	public ArrayList getReserves() {
		return this.reserves;
	}
	
	public void reset()
	{
		// The old list is cleared in place before being replaced, so a list returned earlier by
		// getReserves is emptied too.
		if((this.reserves != null) && (this.reserves.size() != 0)){
			this.reserves.clear();
		}
		this.reserves = new ArrayList();
	}

	/**
	 * After release, onElementStart and sortByDate fail on the null list until reset is called
	 * again.
	 */
	public void release()
	{
		if(this.reserves != null){
			this.reserves.clear();
			this.reserves = null;
		}
		this.currentEntry = null;
	}

	class ReserveEntryComparator implements Comparator {

		ArrayList entries;

		public ReserveEntryComparator (ArrayList entries) {
			this.entries = entries;
		}

		public int compareByDate(ReserveEntry v1, ReserveEntry v2) {
			// Equal dates return 0. A null reserveDate throws here.
			return v1.reserveDate.compareTo(v2.reserveDate);
		}

		@Override
		public int compare(Object o1, Object o2) {
			int rtn = 0;
			// The casts rely on the list holding only ReserveEntry objects, which onElementStart
			// is the only code to add.
			ReserveEntry v1 = (ReserveEntry)o1;
			ReserveEntry v2 = (ReserveEntry)o2;
			rtn = compareByDate(v1, v2);
			return rtn;
		}
	}

	/**
	 * Only neighbouring entries are compared, so sortByDate should run first to group same-day
	 * entries. Example: A, B, C on one day with modified times 10, 20 and 5; B beats A, so A is
	 * removed, then B beats C, so C is removed, leaving B.
	 */
	public void removeDuplicateDates() {
		// 同じ日付の予約は更新日時を比較して、新しい方を残す
		ArrayList tmpList = new ArrayList(this.reserves);
		DateFormat df = null;
		if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
			df = new SimpleDateFormat("yyyy-MM-dd");
		} else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
			df = new SimpleDateFormat("dd-MM-yyyy");
		} else {
			df = new SimpleDateFormat("MM-dd-yyyy");
		}
		ReserveEntry lastEntry = null;
		for (Iterator it = tmpList.iterator(); it.hasNext();) {
			ReserveEntry nextEntry = (ReserveEntry) it.next();
			if (lastEntry != null) {
				// Entries match by their formatted day only, so time of day is ignored.
				if (df.format(lastEntry.reserveDate).equals(df.format(nextEntry.reserveDate))) {
					// When the modified times are equal, the else branch removes the earlier entry
					// and keeps the later one.
					if (lastEntry.modified.getTime() > nextEntry.modified.getTime()) {
						this.reserves.remove(nextEntry);
						// Skipping the update keeps lastEntry as the survivor, so it is also
						// compared with the following entry.
						continue;
					} else {
						this.reserves.remove(lastEntry);
					}
				}
			}
			lastEntry = nextEntry;
		}
	}
}
