/*
 * Builds coupon definitions and the user's coupon records from XML callbacks, then links, checks
 * and filters them. onElementStart opens a new Coupon for each coupons element and a new
 * CouponRecord for each root element. onElementValue fills the newest one with field values and
 * locale-formatted dates. onElementEnd gives each finished record a copy of its matching Coupon,
 * works out its expiry date and marks it expired. The two lists and the section flag are shared
 * across these callbacks, so a record's coupon must be parsed before that record closes. Callers
 * can then sort and prune the lists, and each pruning method replaces the list it works on.
 */
package app.settings;

import app.xml.XmlHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

public class CouponListParser extends XmlHandler {
	private String listTag = "CouponDataList";
	/**
	 * Coupon definitions, one per coupons element, in document order; onElementEnd searches this
	 * list to link records, so it must already hold a record's coupon when that record closes.
	 */
	private ArrayList<Coupon> coupons;
	/**
	 * Records the user holds, one per root element; each linked record gets its own copy of its
	 * Coupon.
	 */
	private ArrayList<CouponRecord> entries;
	/**
	 * 1 inside a coupons element, 2 inside a root element, 0 once either closes; onElementEnd
	 * links a record only while this is still 2.
	 */
	private int section;
	
	public enum CouponCategory { COUPON_NORMAL, COUPON_PROMOTION, COUPON_BIRTH, COUPON_STAMP, COUPON_INSTALL, COUPON_INTRODUCE, COUPON_CAMPAIGN };
	
	/**
	 * When the XML omits a field it keeps its default: empty strings, imageId 0, and null dates
	 * and category.
	 */
	public class Coupon {
		private CouponCategory category;
		private String stampRank = "";
		private int id;
		private String expirationTerm = "";
		private String remark = "";
		private String title = "";
		private int imageId = 0;
		private String content = "";
		private String requirement = "";
		private String attention = "";
		private Date reserveDate;
		private Date expirationStart;
		private Date expirationEnd;
		private Date createdDate;
		public CouponCategory getCategory() {
			return category;
		}
		public String getAttention() {
			return attention;
		}
		public String getContent() {
			return content;
		}
		public Date getExpirationEnd() {
			return expirationEnd;
		}
		public int getId() {
			return id;
		}
		public int getImageId() {
			return imageId;
		}
		public String getRequirement() {
			return requirement;
		}
		public Date getExpirationStart() {
			return expirationStart;
		}
		public String getTitle() {
			return title;
		}
	}

	/**
	 * issueDate and createdDate both come from the record's created value, and expiryDate comes
	 * from the coupon's term; used and expired drive removeUsedOrExpired.
	 */
	public class CouponRecord {
		private int recordId;
		private int couponsId;
		private Date issueDate;
		private Date expiryDate;
		private Date createdDate;
		private String createdText;
		private String barcode1;
		private String barcode2;
		private String barcodeColorFlag;
		private boolean scratched;
		private boolean used;
		private boolean expired;
		/**
		 * Time read from current_time; when present, markExpired compares against it instead of
		 * the device clock.
		 */
		private Date currentTime;
		public Date getCreatedDate() {
			return createdDate;
		}
		public Date getCurrentTime() {
			return currentTime;
		}
		public Date getExpiryDate() {
			return expiryDate;
		}
		public int getRecordId() {
			return recordId;
		}
		public boolean isScratched() {
			return scratched;
		}
		public Date getIssueDate() {
			return issueDate;
		}
		public String getBarcode1() {
			return barcode1;
		}
		public String getBarcode2() {
			return barcode2;
		}
		public String getBarcodeColorFlag() {
			return barcodeColorFlag;
		}
		private Coupon coupon;
		public Coupon getCoupon() {
			return coupon;
		}
		public int getCouponsId() {
			return couponsId;
		}
	}
	
	public CouponListParser() {
		coupons = new ArrayList<Coupon>();
		entries = new ArrayList<CouponRecord>();
	}
	
	@Override
	protected void onElementStart(String localName) {
		// Each opening tag appends a fresh object, and onElementValue always writes to the last
		// one, so values go to the most recently opened element of that kind.
		if(localName.equals("coupons")) {
			section = 1;
			coupons.add(new Coupon());
		}
		else if(localName.equals("root")) {
        	section = 2;
        	entries.add(new CouponRecord());
        }
	}

	@Override
	protected void onElementValue(String localName, String ele, String value) {
		String dateStr = null;
		Date date;
		// Date values are parsed with the fixed input pattern, then reformatted into dateStr with
		// the locale's display pattern; each field below parses dateStr back with that same
		// pattern. On a ParseException date stays null, so dateStr stays null too.
		if(ele.equals("reserve_date") || ele.equals("expiration_date_start") || ele.equals("expiration_date_end")|| ele.equals("created")|| ele.equals("current_time")) {
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			date = null;
			try {
				date = sdf.parse(value);
			} catch (ParseException e) {}
			
			sdf = null;
			// Locales containing ja, or exactly zh_TW or yo, keep year-first order; locales
			// containing th or vi use day-month-year; all others use month-day-year.
			if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
				sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
			else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
				sdf = new SimpleDateFormat ("dd-MM-yyyy HH:mm:ss");
			else
				sdf = new SimpleDateFormat ("MM-dd-yyyy HH:mm:ss");
			
			if(date != null) {
				dateStr = sdf.format(date);
			}
		}

		if(localName.equals("coupons")) {
			Coupon e;
			// Values that arrive before any coupons element has opened are dropped.
			if(coupons.size() <= 0)
				return;
			e = coupons.get(coupons.size() - 1);
			// An unrecognised category leaves category null, so markExpired and
			// removeUnavailableEntries treat the coupon like a non-term coupon, and filterCoupons
			// keeps it.
			if(ele.equals("category")) {
				if(value.equals("normal"))
					e.category = CouponCategory.COUPON_NORMAL;
				else if(value.equals("birthday"))
					e.category = CouponCategory.COUPON_BIRTH;
				else if(value.equals("sales"))
					e.category = CouponCategory.COUPON_PROMOTION;
				else if(value.equals("expiry"))
					e.category = CouponCategory.COUPON_STAMP;
				else if(value.equals("download"))
					e.category = CouponCategory.COUPON_INSTALL;
				else if(value.equals("introduce"))
					e.category = CouponCategory.COUPON_INTRODUCE;
				else if(value.equals("campaign"))
					e.category = CouponCategory.COUPON_CAMPAIGN;
			}
			else if(ele.equals("stamp_rank")) {
				// An empty rank is stored as regular, so filterCoupons groups it with coupons that
				// are explicitly regular.
				if(value == null || value.length() == 0 || value.equals(""))
					e.stampRank = "regular";
				else
					e.stampRank = value;
			}
			else if(ele.equals("id"))
				e.id = Integer.valueOf(value);
			else if(ele.equals("reserve_date")) {
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
					e.reserveDate = CommonMethod.parseDate(dateStr, "yyyy-MM-dd HH:mm:ss");
				else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
					e.reserveDate = CommonMethod.parseDate(dateStr, "dd-MM-yyyy HH:mm:ss");
				else
					e.reserveDate = CommonMethod.parseDate(dateStr, "MM-dd-yyyy HH:mm:ss");
			}
			else if(ele.equals("expiration_date_start")) {
				// An empty start leaves expirationStart unchanged, which is null by default.
				if(!value.isEmpty() && !value.equals("")) {
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
						e.expirationStart = CommonMethod.parseDate(dateStr, "yyyy-MM-dd HH:mm:ss");
					else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
						e.expirationStart = CommonMethod.parseDate(dateStr, "dd-MM-yyyy HH:mm:ss");
					else
						e.expirationStart = CommonMethod.parseDate(dateStr, "MM-dd-yyyy HH:mm:ss");
				}
			}
			else if(ele.equals("expiration_date_end")) {
				// An empty end clears expirationEnd, which makes markExpired fall back to the
				// start and created dates.
				if(!value.isEmpty() && !value.equals("")) {
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
						e.expirationEnd = CommonMethod.parseDate(dateStr, "yyyy-MM-dd HH:mm:ss");
					else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
						e.expirationEnd = CommonMethod.parseDate(dateStr, "dd-MM-yyyy HH:mm:ss");
					else
						e.expirationEnd = CommonMethod.parseDate(dateStr, "MM-dd-yyyy HH:mm:ss");
				}
				else
					e.expirationEnd = null;
			}
			else if(ele.equals("expiration_term"))
				e.expirationTerm = value;
			else if(ele.equals("title"))
				e.title = value;
			else if(ele.equals("image_id")) {
				// An empty image_id keeps the default of 0.
				if(value != null && !value.equals("")) {
					e.imageId = Integer.valueOf(value);
				}
			}
			else if(ele.equals("content"))
				e.content = value;
			else if(ele.equals("requirement"))
				e.requirement = value;
			else if(ele.equals("attention"))
				e.attention = value;
			else if(ele.equals("created")) {
				// createdDate orders coupons in filterCoupons and counts as an availability date
				// in removeUnavailableEntries.
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo"))
					e.createdDate = CommonMethod.parseDate(dateStr, "yyyy-MM-dd HH:mm:ss");
				else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi"))
					e.createdDate = CommonMethod.parseDate(dateStr, "dd-MM-yyyy HH:mm:ss");
				else
					e.createdDate = CommonMethod.parseDate(dateStr, "MM-dd-yyyy HH:mm:ss");
			}
		}
		else if(localName.equals("root")) {
			CouponRecord e;
			if(entries.size() <= 0)
				return;
			e = entries.get(entries.size() - 1);
			// recordId comes from id and couponsId from coupons_id; both must be numeric text.
			if(ele.equals("id"))
				e.recordId = Integer.valueOf(value);
			if(ele.equals("coupons_id"))
        		e.couponsId = Integer.valueOf(value);
			else if(ele.equals("created")) {
				// Both dates get the same parsed value, and the raw text is kept in createdText.
				if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
        			e.issueDate = CommonMethod.parseDate(dateStr, "yyyy-MM-dd HH:mm:ss");
        			e.createdDate = CommonMethod.parseDate(dateStr, "yyyy-MM-dd HH:mm:ss");
        		}
        		else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
        			e.issueDate = CommonMethod.parseDate(dateStr, "dd-MM-yyyy HH:mm:ss");
        			e.createdDate = CommonMethod.parseDate(dateStr, "dd-MM-yyyy HH:mm:ss");
        		}
        		else {
        			e.issueDate = CommonMethod.parseDate(dateStr, "MM-dd-yyyy HH:mm:ss");
        			e.createdDate = CommonMethod.parseDate(dateStr, "MM-dd-yyyy HH:mm:ss");
        		}
        		e.createdText = value;
        	}
			else if(ele.equals("coupon_barcode1"))
				e.barcode1 = value;
			else if(ele.equals("coupon_barcode2"))
				e.barcode2 = value;
			else if(ele.equals("coupon_barcode1_color_flag"))
				e.barcodeColorFlag = value;
			else if(ele.equals("scratched_flag"))
				e.scratched = Integer.valueOf(value) == 0 ? false : true;
			else if(ele.equals("used_flag"))
				e.used = Integer.valueOf(value) == 0 ? false : true;
			else if(ele.equals("current_time")) {
				// An empty current_time leaves currentTime null, so markExpired uses the device
				// clock.
				if(!value.isEmpty() && !value.equals("")) {
					if(Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().contains("zh_TW") || Locale.getDefault().toString().equals("yo")) {
						e.currentTime = CommonMethod.parseDate(dateStr, "yyyy-MM-dd HH:mm:ss");
					}
					else if(Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
						e.currentTime = CommonMethod.parseDate(dateStr, "dd-MM-yyyy HH:mm:ss");
					}
					else {
						e.currentTime = CommonMethod.parseDate(dateStr, "MM-dd-yyyy HH:mm:ss");
					}
				}
			}
		}
	}

	@Override
	protected void onElementEnd(String localName) {
		// section must still be 2 from this record's start; a coupons element opening or closing
		// inside the record resets it, and linking and expiry are skipped.
		if(localName.equals("root") && section == 2) {
			CouponRecord e;
			if(entries.size() <= 0)
				return;
			e = entries.get(entries.size() - 1);
			// The first coupon whose id equals couponsId is copied field by field into a new
			// Coupon. A record with no match keeps coupon null and returns before its expiry is
			// set; removeUnavailableEntries skips it, and removeRepeatedEntries reads record.coupon
			// without a null check.
			for(Coupon c : coupons) {
				if(c.getId() == e.getCouponsId()) {
					e.coupon = new Coupon();
					e.coupon.category = c.category;
					e.coupon.stampRank = c.stampRank;
					e.coupon.id = c.id;
					e.coupon.expirationTerm = c.expirationTerm;
					e.coupon.remark = c.remark;
					e.coupon.title = c.title;
					e.coupon.imageId = c.imageId;
					e.coupon.content = c.content;
					e.coupon.requirement = c.requirement;
					e.coupon.attention = c.attention;
					e.coupon.reserveDate = c.reserveDate;
					e.coupon.expirationStart = c.expirationStart;
					e.coupon.expirationEnd = c.expirationEnd; //expiration_date_end
					e.coupon.createdDate = c.createdDate;
					break;
				}
			}
			
			if(e.coupon == null)
				return;
			if(e.coupon.expirationTerm == null)
				return;
			// expiryDate is issueDate plus expirationTerm months through Calendar.add; a term of 3
			// gives three calendar months after issue. An empty term or a missing issueDate leaves
			// expiryDate null, and a non-numeric term throws NumberFormatException.
			if(!e.coupon.expirationTerm.isEmpty() && !e.coupon.expirationTerm.equals("")){
				if(e.issueDate != null) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(e.issueDate);
					calendar.add(Calendar.MONTH, Integer.valueOf(e.coupon.expirationTerm)); //e.issueDate + e.coupon.expiration_term
					e.expiryDate = calendar.getTime();
				}
			}
            // Reached only for linked records with a non-null term, so other records never have
            // expired set.
            markExpired(e);
		}
		// onElementValue routes by localName, not by section, so values that arrive after this
		// still go to the last object of their kind.
		if(localName.equals("root") || localName.equals("coupons")) section = 0;
	}

	// Flags the record as expired once its validity period lies before the current time.
	private void markExpired(CouponRecord e) {
		// Birthday, stamp, install and introduce coupons expire by the record's own expiryDate. A
		// term of 0 makes expiryDate equal issueDate, so compareTo returns 0, the check is skipped
		// and the record never expires. issueDate is non-null here because expiryDate is only set
		// from it.
		if((e.coupon.category == CouponCategory.COUPON_BIRTH) || (e.coupon.category == CouponCategory.COUPON_STAMP) ||
				(e.coupon.category == CouponCategory.COUPON_INSTALL) || (e.coupon.category == CouponCategory.COUPON_INTRODUCE)) {
			if(e.expiryDate != null && e.issueDate.compareTo(e.expiryDate) != 0) {
				Date current = new Date();
				long curTime = 0;
				curTime = e.getCurrentTime() == null ? current.getTime() : e.getCurrentTime().getTime();
				if(e.expiryDate.getTime() < curTime) {
					e.expired = true;
				}
			}
		}
		else {
			// Other categories expire by the coupon's end date; with no end date, a coupon that
			// lacks both start and created dates counts as expired.
			if(e.coupon.expirationEnd != null) {
				Date current = new Date();
				long curTime = 0;
				curTime = e.getCurrentTime() == null ? current.getTime() : e.getCurrentTime().getTime();
				if(e.coupon.expirationEnd.getTime() < curTime) {
					e.expired = true;
				}
			}
			else if(e.coupon.expirationStart == null && e.coupon.createdDate == null) {
				e.expired = true;
			}
		}
	}
	
	/**
	 * A list is cleared and nulled only when it is non-empty, so afterwards getCoupons and
	 * getEntries may return either null or an empty list.
	 */
	public void dispose() {
		if(coupons != null && coupons.size() != 0) {
			coupons.clear();
			coupons = null;
		}
		if(entries != null && entries.size() != 0) {
			entries.clear();
			entries = null;
		}
	}
	
	class CouponRecordIdComparator implements Comparator<Object>{
		ArrayList<CouponRecord> list;
		public CouponRecordIdComparator(ArrayList<CouponRecord> list){
				this.list = list;
		}

		@Override
		public int compare(Object a, Object b) {
			return compareById((CouponRecord) a, (CouponRecord) b);
		}
		
		public int compareById(CouponRecord x, CouponRecord y) {
			// Descending by recordId: comparing 5 with 9 returns 4, so 9 sorts first.
			return y.recordId - x.recordId;
		}
	}
	
	class CouponCreatedComparator implements Comparator<Object>{
		ArrayList<Coupon> list;
		public CouponCreatedComparator(ArrayList<Coupon> list){
				this.list = list;
		}

		@Override
		public int compare(Object a, Object b) {
			return compareByCreated((Coupon) a, (Coupon) b);
		}
		
		public int compareByCreated(Coupon x, Coupon y) {
			// Sorts newest created first. A null createdDate sorts as oldest, and equal dates
			// return 0.
			long xTime = x.createdDate == null ? Long.MIN_VALUE : x.createdDate.getTime();
			long yTime = y.createdDate == null ? Long.MIN_VALUE : y.createdDate.getTime();
			if(xTime < yTime)
				return 1;
			else if(xTime > yTime)
				return -1;
			else
				return 0;
		}
	}
	
	/**
	 * Orders entries with the newest recordId first; lists of zero or one are left as they are.
	 */
	public void sortEntries() {
		CouponRecordIdComparator recordIdComparator;
		if(entries.size() > 1) {
			recordIdComparator = new CouponRecordIdComparator(entries);
			Collections.sort(entries, recordIdComparator);
		}
	}
	
	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}

	public ArrayList<CouponRecord> getEntries() {
		return entries;
	}

	/**
	 * Always leaves a new empty list, so parsing can start again after dispose or clearAll.
	 */
	public void resetCoupons() {
		if(coupons != null && coupons.size() != 0) {
			coupons.clear();
			coupons = null;
		}
		coupons = new ArrayList<Coupon>();
	}
	
	public void resetEntries() {
		if(entries != null && entries.size() != 0) {
			entries.clear();
		}
		entries = new ArrayList<CouponRecord>();
	}
	
	/**
	 * Unlike dispose, this nulls both lists even when they are empty; call resetCoupons and
	 * resetEntries before parsing again, because onElementStart adds to these lists.
	 */
	public void clearAll() {
		if(coupons != null){
			coupons.clear();
			coupons = null;
		}
		if(entries != null){
			entries.clear();
			entries = null;
		}
	}
	
	public void removeRepeatedEntries() {
		ArrayList<CouponRecord> newlist = new ArrayList<CouponRecord>();
		String repeatedDate = "";
		for(CouponRecord record : entries) {
			if(repeatedDate.equals("") || !repeatedDate.equals(record.createdText) || 
					(record.coupon.category != CouponCategory.COUPON_BIRTH && record.coupon.category != CouponCategory.COUPON_STAMP &&
					record.coupon.category != CouponCategory.COUPON_INSTALL && record.coupon.category != CouponCategory.COUPON_INTRODUCE)) {
				newlist.add(record);
			}
			else
				repeatedDate = record.createdText;
		}
		// Clearing the old list empties any list a caller took from getEntries earlier;
		// filterCoupons and the other remove methods do the same.
		entries.clear();
		entries = newlist;
		newlist = null;
	}
	
	/**
	 * Sorts coupons newest created first. When the app disallows duplicate stamp coupons, only the
	 * newest stamp coupon of each known rank is kept: with two gold stamp coupons, the newer one
	 * sets gold and stays, and the older hits continue. Non-stamp coupons are always kept.
	 */
	public void filterCoupons() {
		if(coupons.size() > 1) {
			CouponCreatedComparator couponComparator = new CouponCreatedComparator(coupons);
			Collections.sort(coupons, couponComparator);
		}
		ArrayList<Coupon> newlist = new ArrayList<Coupon>();
		boolean regular = false, bronze = false, silver = false, gold = false, platinum = false;
		for(Coupon coupon : coupons) {
			if(!RootActivityImpl.appInfo.allowsDuplicateStampCoupons()) {
				if(coupon.category == CouponCategory.COUPON_STAMP) {
					// An empty rank counts as "regular". The parser already stores "regular" for
					// an empty stamp_rank, and "regular" itself shares this branch, so those
					// coupons are deduplicated too. Unknown ranks are always kept.
					if(coupon.stampRank == null || coupon.stampRank.equals("") || coupon.stampRank.length() == 0 || coupon.stampRank.equals("regular")) {
						if(regular == true) 
							continue;
						else 
							regular = true;
					} else if(coupon.stampRank.equals("bronze")) {
						if(bronze == true) 
							continue;
						else
							bronze = true;
					} else if(coupon.stampRank.equals("silver")) {
						if(silver == true) 
							continue;
						else
							silver = true;
					} else if(coupon.stampRank.equals("gold")) {
						if(gold == true) 
							continue;
						else
							gold = true;
					} else if(coupon.stampRank.equals("platinum")) {
						if(platinum == true) 
							continue;
						else
							platinum = true;
					}
				}
				newlist.add(coupon);
			}
			else {
				newlist.add(coupon);
			}
		}
		coupons.clear();
		coupons = newlist;
		newlist = null;
	}
	
	public void removeUnavailableEntries() {
		ArrayList<CouponRecord> newlist = new ArrayList<CouponRecord>();
		for(CouponRecord record : entries) {
			if(record.coupon == null)
				continue;
			// Linked records of the four term-based categories always stay. Other linked records
			// stay only if they have a start or created date, which is the reverse of the test
			// markExpired uses to flag coupons without an end date.
			if(record.coupon.category == CouponCategory.COUPON_BIRTH || record.coupon.category == CouponCategory.COUPON_STAMP ||
					record.coupon.category == CouponCategory.COUPON_INSTALL || record.coupon.category == CouponCategory.COUPON_INTRODUCE){
				newlist.add(record);
			}
			else if(record.coupon.expirationStart != null || record.coupon.createdDate != null) {
				newlist.add(record);
			}
		}
		entries.clear();
		entries = newlist;
		newlist = null;
	}
	
	/**
	 * Keeps linked records that are neither used nor expired, so it depends on onElementEnd having
	 * run markExpired; unlinked records are dropped.
	 */
	public void removeUsedOrExpired() {
		ArrayList<CouponRecord> newlist = new ArrayList<CouponRecord>();
		for(CouponRecord record : entries) {
			if(record.coupon != null) {
				if(!record.used && !record.expired) {
					newlist.add(record);
				}
			}
		}
		entries.clear();
		entries = newlist;
		newlist = null;
	}
}
