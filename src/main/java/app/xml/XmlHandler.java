/*
 * Parses an XML string in one pass with Android's pull parser and turns it into callbacks that
 * subclasses override. A stack of open element names tracks the nesting, so each text that is not
 * whitespace is delivered with its own element name and the name of the element around it. load
 * clears ready, walks the events and sets ready again only after END_DOCUMENT. parseXml wraps load
 * and turns any failure into a log entry.
 */
package app.xml;

import android.util.Xml;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the server XML parsers. It walks the document once and reports each element to three
 * hooks: its start, the text of an element with its parent's name, and its end. {@link #ready}
 * turns true once a document has been read to its end.
 */
public class XmlHandler {
    /** True once the last document was read to its end; false while reading or after a failure. */
    public volatile boolean ready = false;

    /**
     * Reads the document and calls the hooks. A malformed document throws; the hooks called so far
     * keep their effect.
     */
    public void load(String xml) throws XmlPullParserException, IOException {
        // Cleared first so readers on other threads never see true while a new document is half
        // read or after it failed.
        ready = false;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        ArrayList<String> path = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                path.add(parser.getName());
                onElementStart(parser.getName());
            } else if (event == XmlPullParser.TEXT) {
                // whitespace between elements is not a value
                if (parser.isWhitespace() || path.isEmpty()) {
                    continue;
                }
                // For <a><b>x</b></a> the text x arrives while the path is [a, b], so the call is
                // onElementValue("a", "b", "x").
                String parent = path.size() > 1 ? path.get(path.size() - 2) : "";
                onElementValue(parent, path.get(path.size() - 1), parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                // The name is popped before onElementEnd, so text after a closed child is reported
                // against the enclosing element again.
                path.remove(path.size() - 1);
                onElementEnd(parser.getName());
            }
        }
        ready = true;
    }

    /** Like {@link #load(String)}, but a malformed or null document is only logged. */
    public void parseXml(String xml) {
        try {
            load(xml);
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            // A null document makes StringReader throw NullPointerException, which the
            // RuntimeException branch also catches; ready stays false.
            SentryLogcatAdapter.e("XmlHandler", "Exception occurred:", e);
        }
    }

    /** Start of an element. */
    protected void onElementStart(String name) {
    }

    /** Text of the element name, whose enclosing element is parent ("" for the root). */
    protected void onElementValue(String parent, String name, String value) {
    }

    /** End of an element. */
    protected void onElementEnd(String name) {
    }
}
