/*
 * Collects the direct children of each root element into a map, and when that root closes calls
 * addRow so the subclass can build one row from it through text and number.
 */
package app.settings;

import java.util.HashMap;

import app.xml.XmlHandler;

/**
 * 一行につき root 要素一つの応答 (ビーコンのお知らせと広告) を読む。
 * root 要素を閉じるたびに、その値で addRow を呼ぶ。
 */
abstract class RootRowsHandler extends XmlHandler {

    /** 読んでいる root 要素の値 */
    private HashMap<String, String> reading;

    /** 読み終えた root 要素一つ分 (text / number で値を読む) */
    protected abstract void addRow();

    @Override
    protected void onElementStart(String name) {
        if (name.equals("root")) {
            reading = new HashMap<>();
        }
    }

    @Override
    protected void onElementValue(String parent, String name, String value) {
        // Values outside a root, or under an element nested inside it, are ignored; a name that
        // repeats keeps its last value.
        if (parent.equals("root") && reading != null) {
            reading.put(name, value);
        }
    }

    @Override
    protected void onElementEnd(String name) {
        if (name.equals("root") && reading != null) {
            // text and number read this map, so they work only inside addRow; the map is cleared
            // right afterwards, and the next root starts a fresh one.
            addRow();
            reading = null;
        }
    }

    protected String text(String name) {
        String value = reading.get(name);
        return value == null ? "" : value;
    }

    protected int number(String name) {
        try {
            // A missing name gives "", which fails to parse, so missing and non-numeric values
            // both give 0, while " 7 " gives 7.
            return Integer.parseInt(text(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
