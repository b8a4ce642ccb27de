/*
 * Splits one comma-separated line into fields, where double quotes group text that may contain
 * commas. split fixes the delimiter and the quote and hands off to splitFields, which walks the
 * chars through a small quoted/unquoted state machine. stripQuotes then removes every double quote
 * that splitting leaves in a field.
 */
package jp.gartador.rakuen.common.method;

import java.util.ArrayList;
import java.util.List;

public abstract class CsvUtil {

    /**
     * Returns a raw List of String fields in input order.
     */
    public static List split(String a_str) {
        return splitFields(a_str, ',', '\"');
    }

    private static List splitFields(String a_str, char a_delim, char a_quote) {
        List an_item_list = new ArrayList();
        // Parses only non-empty input. An empty string or null returns an empty list.
        if (a_str != null && !a_str.isEmpty()) {
            // is_quoted tracks being inside quotes. append_flag marks that a quoted section just
            // closed in the current field, so a quote that opens right after it is kept as a
            // literal.
            boolean is_quoted = false;
            boolean is_enters_quoted = false;
            boolean append_flag = false;
            char delim_chg = a_delim;
            char quote_chg = a_quote;
            if (quote_chg == ' ') {
                quote_chg = '\"';
            }
            if (delim_chg == ' ') {
                delim_chg = ',';
            }
            StringBuffer ex_str = new StringBuffer();
            char[] chars = a_str.toCharArray();
            for (char ch : chars) {
                if (is_quoted) {
                    // Because split passes '"' as the quote, any '"' inside quotes closes the
                    // section here. The next two branches only differ when another quote char is
                    // used.
                    if (ch == quote_chg) {
                        append_flag = true;
                        is_quoted = false;
                        is_enters_quoted = false;
                    } else if (ch != '\"') {
                        append_flag = true;
                        ex_str.append(ch);
                    } else if (!is_enters_quoted) {
                        append_flag = true;
                        ex_str.append(ch);
                        is_enters_quoted = true;
                    } else {
                        append_flag = true;
                    }
                } else if (ch == quote_chg) {
                    is_quoted = true;
                    // keep the opening quote when the whole text does not start with one
                    if (chars[0] != '\"' && quote_chg == '\"') {
                        ex_str.append('\"');
                    }
                    if (append_flag) {
                        ex_str.append('\"');
                    }
                } else if (ch == delim_chg) {
                    an_item_list.add(ex_str.toString());
                    ex_str = new StringBuffer();
                    append_flag = false;
                } else if (ch != '\r') {
                    if (ch != '\n') {
                        ex_str.append(ch);
                    } else {
                        ex_str.append(ch);
                    }
                }
            }
            // The last field is always added, so "a," gives ["a", ""] and any non-empty input
            // yields at least one field.
            an_item_list.add(ex_str.toString());
        }
        return an_item_list;
    }

    /**
     * Removes every double quote, for example "\"b,c" becomes "b,c". After one replace no quotes
     * remain, so the recursion ends. A null value throws NullPointerException.
     */
    public static String stripQuotes(String value) {
        if (!value.contains("\"")) {
            return value;
        }
        return stripQuotes(value.replace("\"", ""));
    }
}
