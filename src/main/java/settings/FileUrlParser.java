/*
 * Walks an XML answer with a pull parser and keeps the text of the first "url" start tag at any
 * depth for getUrl(). parse() clears the stored value first, so each call reflects only its own
 * input, and a failed or url-less parse leaves null.
 */
package settings;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the answer of the file detail API (/v2023/file/detail/): the download URL of the file is
 * the text of its "url" element.
 */
public class FileUrlParser {
    private String url;

    public void parse(String xml) throws XmlPullParserException, IOException {
        url = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "url".equals(parser.getName())) {
                // Only the first url element counts: returning here ends the walk, so later url
                // elements are never read.
                url = parser.nextText();
                return;
            }
        }
    }

    /** The URL read by the last parse, or null when the answer had none. */
    public String getUrl() {
        return url;
    }
}
