/*
 * Collects stamp-card data from XML callbacks and answers lookups for the card's tiers.
 * onElementStart appends a StampEntry for each started element, or only for "list" elements when
 * listOnly is set. onElementValue fills the newest entry, or for card-level fields sets the
 * explain text, the default sheet and a settings map keyed like BRONZE_SHEET or ADD2_EXPLAIN. The
 * getters then resolve a tier type (bronze, silver, gold, platinum, add1 to add3, or anything else
 * for the default card) to its explanation, sheet layout, image asset path and target stamp count.
 * reset or resetLists must run before reusing the object for another document, since the lists
 * otherwise keep growing.
 */
package app.settings;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.common.method.CommonMethod;

import org.json.JSONArray;
import org.json.JSONException;

import app.xml.XmlHandler;

/**
 * Holds card-level data (default sheet, explain text, tier settings, target count) alongside
 * per-element entries; reset clears only the entries and authors.
 */
public class StampCardData extends XmlHandler {
    private String dataName = "StampData";
    /**
     * When true, onElementStart creates entries only for elements named list; set through
     * resetLists.
     */
    private boolean listOnly = false;
    /**
     * Layout string of the default card such as 5×5, taken from the stamp field; non-tier types
     * fall back to it in getSheet, getSheetImagePath and updateTargetCount.
     */
    private String defaultSheet;
    /**
     * Total stamps needed on the current sheet, kept as a decimal string; written only by
     * updateTargetCount.
     */
    private String targetCount;
    /**
     * Every author value in the order received, including any that arrive before an entry exists,
     * so its size can differ from the number of entries.
     */
    private ArrayList authors = new ArrayList();
    /**
     * StampEntry objects in element-start order; onElementValue always writes into the last one.
     */
    private ArrayList entries = new ArrayList();
    /**
     * Tier settings keyed by tier name plus _COUNT, _EXPLAIN or _SHEET, for example GOLD_SHEET;
     * values are the document's strings, with sheet values already normalised.
     */
    private HashMap settings = new HashMap();
    /**
     * Explanation for the default card; getExplain returns it for any type outside the seven tier
     * names.
     */
    private String explain = "";

    public StampCardData() {
    }

    @Override
    protected void onElementValue(String elementName, String fieldName, String value) {
        // Field values apply to the newest entry; with no entry yet, entry-level fields are
        // skipped while card-level fields still apply.
        StampEntry entry = null;
        int num = this.entries.size();
        if (num > 0) {
            entry = (StampEntry) this.entries.get(this.entries.size() - 1);
        }

        if (fieldName.equals("author")) {
            // The author is recorded in the card-wide list even when there is no entry to attach
            // it to.
            this.authors.add(value);
            if (entry != null) {
                entry.author = value;
            }
            return;
        }

        if (fieldName.equals("qr_stamps_id")) {
            if (entry != null) {
                // Integer.valueOf throws NumberFormatException on a non-numeric id, and it
                // propagates out of the callback.
                int data = Integer.valueOf(value);
                entry.qrStampsId = data;
            }
            return;
        }

        // A created timestamp in yyyy-MM-dd HH:mm:ss form becomes a short day and month label on
        // the entry; a ParseException abandons the field and leaves the entry's date null.
        if (fieldName.equals("created") && entry != null) {
            Date datetime;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                datetime = format.parse(value);
            } catch (ParseException e) {
                return;
            }

            // Rewrites the timestamp in a locale-dependent order: year first for locales
            // containing ja or equal to zh_TW or yo, day first for Thai or Vietnamese, otherwise
            // month first.
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            } else {
                if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                } else {
                    format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                }
            }

            String dateText = format.format(datetime);
            Locale locale;

            // The text is read back with the same pattern it was written in, so the round trip
            // keeps the same instant; if CommonMethod.parseDate returns null, date stays unset.
            if (Locale.getDefault().toString().contains("ja") || Locale.getDefault().toString().equals("zh_TW") || Locale.getDefault().toString().equals("yo")) {
                datetime = CommonMethod.parseDate(dateText, "yyyy-MM-dd HH:mm:ss");

                if (datetime != null) {
                    locale = Locale.getDefault();
                    // Only locale names containing th get day/month; all others get month/day, so
                    // day 5 of month 4 shows as 05/04 under Thai and 04/05 elsewhere.
                    if (locale.toString().contains("th")) {
                        format = new SimpleDateFormat("dd/MM");
                    } else {
                        format = new SimpleDateFormat("MM/dd");
                    }
                    entry.date = format.format(datetime);
                }

            } else {
                // Parses with the same day-first or month-first pattern chosen above for this
                // locale.
                if (Locale.getDefault().toString().contains("th") || Locale.getDefault().toString().contains("vi")) {
                    datetime = CommonMethod.parseDate(dateText, "dd-MM-yyyy HH:mm:ss");
                } else {
                    datetime = CommonMethod.parseDate(dateText, "MM-dd-yyyy HH:mm:ss");
                }
                if (datetime != null) {
                    locale = Locale.getDefault();
                    if (locale.toString().contains("th")) {
                        format = new SimpleDateFormat("dd/MM");
                    } else {
                        format = new SimpleDateFormat("MM/dd");
                    }
                    entry.date = format.format(datetime);
                }
            }
            return;
        }

        // The stamp field sets the default sheet and recomputes the target count right away from
        // it.
        if (fieldName.equals("stamp")) {
            this.defaultSheet = value;
            String tmpStr = value;
            // Outside the Japanese language setting a 5×20 sheet becomes 5×5, so loadRegular sets
            // targetCount to 25; with ja it stays 5×20 and yields 100.
            if (tmpStr.equals("5×20") && !RootActivityImpl.languageCode.equals("ja")) {
                this.defaultSheet = "5×5";
            }
            this.loadRegular();
            return;
        }

        if (fieldName.equals("stamp_explain")) {
            this.explain = value;
            return;
        }

        // Each remaining tier field maps to one settings key; a repeated field overwrites the
        // earlier value.
        String key;
        if (fieldName.equals("stamp_bronze")) {
            key = "BRONZE_COUNT";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_bronze_explain")) {
            key = "BRONZE_EXPLAIN";
            this.settings.put(key, value);
            return;
        }

        // Tier sheets get the same 5×20 to 5×5 substitution as the default sheet, so image path
        // and target count follow the language setting.
        if (fieldName.equals("stamp_bronze_seet")) {
            key = "BRONZE_SHEET";
            if (value.equals("5×20") && !RootActivityImpl.languageCode.equals("ja")) {
                value = "5×5";
            }

            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_silver")) {
            key = "SILVER_COUNT";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_silver_explain")) {
            key = "SILVER_EXPLAIN";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_silver_seet")) {
            key = "SILVER_SHEET";
            if (value.equals("5×20") && !RootActivityImpl.languageCode.equals("ja")) {
                value = "5×5";
            }

            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_gold")) {
            key = "GOLD_COUNT";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_gold_explain")) {
            key = "GOLD_EXPLAIN";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_gold_seet")) {
            key = "GOLD_SHEET";
            if (value.equals("5×20") && !RootActivityImpl.languageCode.equals("ja")) {
                value = "5×5";
            }

            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_platinum")) {
            key = "PLATINUM_COUNT";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_platinum_explain")) {
            key = "PLATINUM_EXPLAIN";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_platinum_seet")) {
            key = "PLATINUM_SHEET";
            if (value.equals("5×20") && !RootActivityImpl.languageCode.equals("ja")) {
                value = "5×5";
            }

            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_add1")) {
            key = "ADD1_COUNT";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_add1_explain")) {
            key = "ADD1_EXPLAIN";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_add1_seet")) {
            key = "ADD1_SHEET";
            if (value.equals("5×20") && !RootActivityImpl.languageCode.equals("ja")) {
                value = "5×5";
            }

            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_add2")) {
            key = "ADD2_COUNT";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_add2_explain")) {
            key = "ADD2_EXPLAIN";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_add2_seet")) {
            key = "ADD2_SHEET";
            if (value.equals("5×20") && !RootActivityImpl.languageCode.equals("ja")) {
                value = "5×5";
            }

            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_add3")) {
            key = "ADD3_COUNT";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_add3_explain")) {
            key = "ADD3_EXPLAIN";
            this.settings.put(key, value);
            return;
        }

        if (fieldName.equals("stamp_add3_seet")) {
            key = "ADD3_SHEET";
            if (value.equals("5×20") && !RootActivityImpl.languageCode.equals("ja")) {
                value = "5×5";
            }

            this.settings.put(key, value);
            return;
        }

        // Stores the current multiple-coupon step on the shared member info, where getExplain
        // later reads it as an array index; Integer.parseInt throws on non-numeric text. Field
        // names matched by none of the branches are ignored.
        if (fieldName.equals("multiple_coupon_current_step")) {
            RootActivityImpl.memberInfo.setCouponStep(Integer.parseInt(value));
        }
    }

    @Override
    protected void onElementStart(String entry) {
        // In list-only mode only list elements open a new entry, so the fields that follow fill
        // that same entry; otherwise every started element appends one and values land in the
        // latest.
        if (this.listOnly) {
            if (entry.equals("list")) {
                this.entries.add(new StampEntry());
            }
        } else {
            this.entries.add(new StampEntry());
        }
    }

    /**
     * idx must be below getAuthorCount, or ArrayList.get throws IndexOutOfBoundsException.
     */
    public String getAuthor(int idx) {
        return (String) this.authors.get(idx);
    }

    public int getAuthorCount() {
        return this.authors.size();
    }

    /**
     * Indexes the entries list, whose size can differ from the author count because entries are
     * also created for elements that carry no author.
     */
    public StampEntry getEntry(int idx) {
        return (StampEntry) this.entries.get(idx);
    }

    public String getTargetCount() {
        return this.targetCount;
    }

    /**
     * type must be non-null; a type outside the seven tier names keeps the card-level text from
     * stamp_explain.
     */
    public String getExplain(String type) {
        String text = this.explain;
        String key;
        String explain = "";
        if (type.equals("bronze")) {
            key = "BRONZE_EXPLAIN";
            text = (String) this.settings.get(key);
        } else {
            if (type.equals("silver")) {
                key = "SILVER_EXPLAIN";
                text = (String) this.settings.get(key);
            } else {
                if (type.equals("gold")) {
                    key = "GOLD_EXPLAIN";
                    text = (String) this.settings.get(key);
                } else {
                    if (type.equals("platinum")) {
                        key = "PLATINUM_EXPLAIN";
                        text = (String) this.settings.get(key);
                    } else {
                        if (type.equals("add1")) {
                            key = "ADD1_EXPLAIN";
                            text = (String) this.settings.get(key);
                        } else {
                            if (type.equals("add2")) {
                                key = "ADD2_EXPLAIN";
                                text = (String) this.settings.get(key);
                            } else {
                                if (type.equals("add3")) {
                                    key = "ADD3_EXPLAIN";
                                    text = (String) this.settings.get(key);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Missing or empty text yields an empty string, for example for a tier whose _EXPLAIN
        // field never arrived.
        if (TextUtils.isEmpty(text))
            return explain;

        // With multiple coupons the text is a JSON array of one explanation per coupon step: for
        // text ["a","b"] and step 1 the result is b. Invalid JSON or a step past the array's end
        // throws JSONException, which leaves the empty string.
        if (RootActivityImpl.appInfo.isMultipleCoupon()) {
            int idx = RootActivityImpl.memberInfo.getCouponStep();
            try {
                JSONArray jsonArray = new JSONArray(text);
                explain = jsonArray.getString(idx);
            } catch (JSONException e) {

            }
        } else {
            explain = text;
        }
        return explain;
    }

    /**
     * A null or empty type is treated as regular, which selects the default sheet and the
     * suffix-free image.
     */
    public String getSheetImagePath(String type) {
        if (type == null || type.isEmpty() || type.length() == 0) {
            type = "regular";
        }
        // A tier type reads only its own sheet and never falls back to the default sheet; an unset
        // tier sheet gets the 5×5 image.
        String sheet = this.defaultSheet;
        String key;
        if (type.equals("bronze")) {
            key = "BRONZE_SHEET";
            sheet = (String) this.settings.get(key);
        } else if (type.equals("silver")) {
            key = "SILVER_SHEET";
            sheet = (String) this.settings.get(key);
        } else if (type.equals("gold")) {
            key = "GOLD_SHEET";
            sheet = (String) this.settings.get(key);
        } else if (type.equals("platinum")) {
            key = "PLATINUM_SHEET";
            sheet = (String) this.settings.get(key);
        } else if (type.equals("add1")) {
            key = "ADD1_SHEET";
            sheet = (String) this.settings.get(key);
        } else if (type.equals("add2")) {
            key = "ADD2_SHEET";
            sheet = (String) this.settings.get(key);
        } else if (type.equals("add3")) {
            key = "ADD3_SHEET";
            sheet = (String) this.settings.get(key);
        }

        // Starts at 5×5 so a sheet string outside the recognised list also gets the 5×5 image.
        String lSheet = "5×5";
        if (sheet == null || sheet.isEmpty()) {
            return this.imagePath(lSheet, type);
        }

        if (sheet.equals("3×1")) {
            lSheet = sheet;
        } else if (sheet.equals("3×2")) {
            lSheet = sheet;
        } else if (sheet.equals("3×3")) {
            lSheet = sheet;
        } else if (sheet.equals("4×4")) {
            lSheet = sheet;
        } else if (sheet.equals("5×2")) {
            lSheet = "4×3";
        } else if (sheet.equals("5×4")) {
            lSheet = sheet;
        } else if (sheet.equals("5×5")) {
            lSheet = sheet;
        } else if (sheet.equals("5×8")) {
            lSheet = sheet;
        } else if (sheet.equals("5×6")) {
            lSheet = sheet;
        } else if (sheet.equals("5×10")) {
            lSheet = sheet;
        } else if (sheet.equals("4×3＋1")) {
            // The 4×3＋1 layout, written with a full-width plus, has its own asset per tier and
            // returns directly instead of going through imagePath.
            return type.equals("bronze") ? "stamp/stampcard_base4_4-3_bronze.png" :
                    type.equals("silver") ? "stamp/stampcard_base4_4-3_silver.png" :
                            type.equals("gold") ? "stamp/stampcard_base4_4-3_gold.png" :
                                    type.equals("platinum") ? "stamp/stampcard_base4_4-3_platinum.png" :
                                            type.equals("add1") ? "stamp/stampcard_base4_4-3_additional1.png" :
                                                    type.equals("add2") ? "stamp/stampcard_base4_4-3_additional2.png" :
                                                            type.equals("add3") ? "stamp/stampcard_base4_4-3_additional3.png" :
                                                                    "stamp/stampcard_base4_4-3.png";
        } else if (sheet.equals("5×20")) {
            // 5×20 keeps its own name and resolves to stampcard_base5_20 plus the tier suffix.
            lSheet = sheet;

        } else if (sheet.equals("3＋2")) {
            // 3+2の場合
            return type.equals("bronze") ? "stamp/stampcard_base3_2_5_bronze.png" :
                    type.equals("silver") ? "stamp/stampcard_base3_2_5_silver.png" :
                            type.equals("gold") ? "stamp/stampcard_base3_2_5_gold.png" :
                                    type.equals("platinum") ? "stamp/stampcard_base3_2_5_platinum.png" :
                                            "stamp/stampcard_base3_2_5.png";
        }

        // Recognised layouts arrive here under their own name, so gold with 3×2 gives
        // stamp/stampcard_base3_2_gold.png. The 3＋2 layout returns its asset earlier, and only the
        // four metal tiers have distinct 3＋2 images there.
        return this.imagePath(lSheet, type);
    }

    /**
     * Returns the raw sheet string: a tier type yields its stored _SHEET value, or null if none
     * arrived, and any other type yields the default sheet. type must be non-null.
     */
    public String getSheet(String type) {
        String result = this.defaultSheet;
        String key;
        if (type.equals("bronze")) {
            key = "BRONZE_SHEET";
            return (String) this.settings.get(key);
        }

        if (type.equals("silver")) {
            key = "SILVER_SHEET";
            return (String) this.settings.get(key);
        }

        if (type.equals("gold")) {
            key = "GOLD_SHEET";
            return (String) this.settings.get(key);
        }

        if (type.equals("platinum")) {
            key = "PLATINUM_SHEET";
            return (String) this.settings.get(key);
        }

        if (type.equals("add1")) {
            key = "ADD1_SHEET";
            return (String) this.settings.get(key);
        }

        if (type.equals("add2")) {
            key = "ADD2_SHEET";
            return (String) this.settings.get(key);
        }

        if (type.equals("add3")) {
            key = "ADD3_SHEET";
            return (String) this.settings.get(key);
        }

        return result;
    }

    /**
     * REGULAR matches none of the tier names, so updateTargetCount uses the default sheet.
     */
    private void loadRegular() {
        this.updateTargetCount("REGULAR");
    }

    /**
     * Replaces the tier settings with an empty map; the default sheet, explain text, entries and
     * target count are kept.
     */
    public void clearSettings() {
        if (this.settings != null) {
            settings.clear();
            this.settings = null;
        }
        this.settings = new HashMap();
    }

    /**
     * Builds the asset path from a string of two parts joined by ×: 4×4 splits into 4 and 4,
     * giving stamp/stampcard_base4_4, then the tier suffix is added, e.g. _additional2.png for
     * add2 or plain .png for any other type.
     */
    private String imagePath(String sheet, String type) {
        if (sheet != null) {
            String path;
            String[] items = sheet.split("×");
            // A string that does not split into exactly two parts falls back to the 5×5 base name.
            if (items.length == 2) {
                path = String.format("stamp/stampcard_base%s_%s", items[0], items[1]);
            } else {
                path = "stamp/stampcard_base5_5";
            }

            if (type.equals("bronze"))
                return path + "_bronze.png";
            if (type.equals("silver"))
                return path + "_silver.png";
            if (type.equals("gold"))
                return path + "_gold.png";
            if (type.equals("platinum"))
                return path + "_platinum.png";
            if (type.equals("add1"))
                return path + "_additional1.png";
            if (type.equals("add2"))
                return path + "_additional2.png";
            if (type.equals("add3"))
                return path + "_additional3.png";
            return path + ".png";
        } else {
            // A null sheet maps to the same 5×5 assets as the fallback above.
            if (type.equals("bronze"))
                return "stamp/stampcard_base5_5_bronze.png";
            if (type.equals("silver"))
                return "stamp/stampcard_base5_5_silver.png";
            if (type.equals("gold"))
                return "stamp/stampcard_base5_5_gold.png";
            if (type.equals("platinum"))
                return "stamp/stampcard_base5_5_platinum.png";
            if (type.equals("add1"))
                return "stamp/stampcard_base5_5_additional1.png";
            if (type.equals("add2"))
                return "stamp/stampcard_base5_5_additional2.png";
            if (type.equals("add3"))
                return "stamp/stampcard_base5_5_additional3.png";
            return "stamp/stampcard_base5_5.png";
        }
    }

    /**
     * Clears the lists and turns list-only mode off, so every started element creates an entry.
     */
    public void reset() {
        this.resetLists(false);
    }

    /**
     * Sets list-only mode and starts both lists empty; tier settings, default sheet, explain text
     * and target count survive, so clearSettings is needed separately to drop settings. Calling it
     * after release throws NullPointerException because the size checks read the nulled lists.
     */
    public void resetLists(boolean bool) {
        this.listOnly = bool;
        if (this.authors.size() != 0) {
            this.authors.clear();
        }
        this.authors = new ArrayList();
        if (this.entries.size() != 0) {
            this.entries.clear();
        }
        this.entries = new ArrayList();
    }

    /**
     * Drops all three collections; afterwards both XML callbacks and any getter that touches them
     * throw NullPointerException, and clearSettings restores only the settings map.
     */
    public void release() {
        if (this.authors != null) {
            authors.clear();
            this.authors = null;
        }
        if (this.entries != null) {
            entries.clear();
            this.entries = null;
        }
        if (this.settings != null) {
            settings.clear();
            this.settings = null;
        }
    }

    /**
     * Sets targetCount from the sheet of the given type: the default sheet for a non-tier type,
     * else the tier's _SHEET value. The count is the number of cells, e.g. 5×8 gives 40 and 4×3＋1
     * gives 13; a missing, empty or 5×5 sheet gives 25, and an unrecognised sheet leaves the
     * previous count in place.
     */
    public void updateTargetCount(String type) {
        String sheet;
        String key;
        sheet = this.defaultSheet;

        if (type.equals("bronze")) {
            key = "BRONZE_SHEET";
            sheet = (String) this.settings.get(key);
        } else {
            if (type.equals("silver")) {
                key = "SILVER_SHEET";
                sheet = (String) this.settings.get(key);
            } else {
                if (type.equals("gold")) {
                    key = "GOLD_SHEET";
                    sheet = (String) this.settings.get(key);
                } else {
                    if (type.equals("platinum")) {
                        key = "PLATINUM_SHEET";
                        sheet = (String) this.settings.get(key);
                    } else {
                        if (type.equals("add1")) {
                            key = "ADD1_SHEET";
                            sheet = (String) this.settings.get(key);
                        } else {

                            if (type.equals("add2")) {
                                key = "ADD2_SHEET";
                                sheet = (String) this.settings.get(key);
                            } else {

                                if (type.equals("add3")) {
                                    key = "ADD3_SHEET";
                                    sheet = (String) this.settings.get(key);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (sheet == null || sheet.equals("") || sheet.equals("5×5")) {
            this.targetCount = "25";
        } else {
            if (sheet.equals("3×1")) {
                this.targetCount = "3";
            } else if (sheet.equals("3×2")) {
                this.targetCount = "6";
            } else if (sheet.equals("3×3")) {
                this.targetCount = "9";
            } else if (sheet.equals("4×4")) {
                this.targetCount = "16";
            } else if (sheet.equals("5×2")) {
                this.targetCount = "10";
            } else if (sheet.equals("5×4")) {
                this.targetCount = "20";
            } else if (sheet.equals("5×8")) {
                this.targetCount = "40";
            } else if (sheet.equals("5×6")) {
                this.targetCount = "30";
            } else if (sheet.equals("5×10")) {
                this.targetCount = "50";
            } else if (sheet.equals("4×3＋1")) {
                this.targetCount = "13";
            } else if (sheet.equals("5×20")) {
                this.targetCount = "100";
            } else if (sheet.equals("3＋2")) {
                this.targetCount = "5";
            }

        }
    }

    /**
     * Per-element record that the outer class writes directly: author starts empty, date stays
     * null until a created value parses, and qrStampsId stays 0 until a qr_stamps_id arrives.
     * Being an inner class, each instance is tied to its StampCardData.
     */
    public class StampEntry {
        private String author = "";
        private String date;
        private int qrStampsId = 0;

        /**
         * Month/day label such as 04/05, or day/month under a Thai locale; null when no created
         * value was parsed.
         */
        public String getDate() {
            return this.date;
        }

        public int getQrStampsId() {
            return this.qrStampsId;
        }
    }


}
