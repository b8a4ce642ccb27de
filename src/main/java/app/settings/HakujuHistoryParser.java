/*
 * Turns the point-history XML into a list of entries as the shared XmlHandler reports element
 * starts and values. Each history start creates an entry and appends it at once, so the list keeps
 * document order, and the date, type and point values that follow fill the newest entry through
 * current.
 */
package app.settings;

import java.util.ArrayList;
import java.util.List;

import app.xml.XmlHandler;

/**
 * 白寿のポイント履歴の応答 (RootActivityImpl.clipboardHelper)。root の下の history 要素 1 つが履歴の 1 行で、
 * date (表示する日付)、type (1 加算、2 利用、ほかは来店)、point を持つ。新しいものから並ぶ。
 */
public class HakujuHistoryParser extends XmlHandler {

    /** 履歴の 1 行 */
    public static class PointHistoryEntry {
        String date = "";
        int type;
        int point;

        public String getDate() {
            return date;
        }

        public int getType() {
            return type;
        }

        public int getPoint() {
            return point;
        }
    }

    private final List<PointHistoryEntry> historyList = new ArrayList<>();
    /**
     * The entry opened last, null until the first history element, so values that come before any
     * history element are dropped.
     */
    private PointHistoryEntry current;

    @Override
    protected void onElementStart(String name) {
        if (name.equals("history")) {
            current = new PointHistoryEntry();
            historyList.add(current);
        }
    }

    @Override
    protected void onElementValue(String parent, String name, String value) {
        // Only direct children of history count, so a point element under another parent never
        // changes an entry.
        if (!parent.equals("history") || current == null) {
            return;
        }
        try {
            if (name.equals("date")) {
                current.date = value;
            } else if (name.equals("type")) {
                // Spaces around the value are trimmed before parsing, so " 2 " gives 2.
                current.type = Integer.parseInt(value.trim());
            } else if (name.equals("point")) {
                current.point = Integer.parseInt(value.trim());
            }
        } catch (NumberFormatException e) {
            // 数でない値は 0 のまま
        }
    }

    public List<PointHistoryEntry> getHistoryList() {
        return historyList;
    }
}
