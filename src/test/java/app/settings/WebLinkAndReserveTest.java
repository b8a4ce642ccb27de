package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;
import jp.gartador.rakuen.stub.StubServer;
import jp.gartador.rakuen.stub.WebEndpoints;

/** Deep links into the TeltaLor pages (DeepLinkHandler) and the reservation list (ReserveHandler). */
@RunWith(RobolectricTestRunner.class)
public class WebLinkAndReserveTest {

    /**
     * Returns the HTTP status as text in slot 0 and the UTF-8 body in slot 1. A status of 400 or
     * more is read from the error stream, which can be null, so the body is then "" rather than a
     * failure.
     */
    private static String[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return new String[]{String.valueOf(status), out.toString(StandardCharsets.UTF_8)};
    }

    @Test
    public void passwordResetLinkOpensTheResetPageWithItsToken() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        // The stub server issues a fresh token bound to this address, and the page served for it
        // shows the address back.
        String token = StubServer.endpoints(WebEndpoints.class).issueResetToken("hanako@example.jp");
        // The handler refuses links while this flag is false, as the next test shows, so it is set
        // before parsing.
        activity.isFragmentShown = true;
        DeepLinkHandler link = new DeepLinkHandler(activity);
        link.parse(Uri.parse("rakuen://teltalor/account/password?token=" + token + "&view=reset"));

        assertTrue(link.handleAccountResetUrl());
        assertEquals("reset", link.viewParam);
        // The expected URL is the two string resources and the token joined with no separator, so
        // a change to either resource changes it.
        assertEquals(activity.getString(R.string.teltalor_web_base_url) + activity.getString(R.string.teltalor_url_forgotpass_reset) + token, link.webUrl);
        String[] page = fetch(link.webUrl);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("hanako@example.jp"));
        // a reset link works once
        assertEquals("404", fetch(link.webUrl)[0]);
    }

    @Test
    public void linksAreLeftAloneOutsideTheTeltalorModeOrForOtherPaths() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        DeepLinkHandler link = new DeepLinkHandler(activity);
        // With the flag false, even the password path is refused.
        activity.isFragmentShown = false;
        link.parse(Uri.parse("rakuen://teltalor/account/password?token=abc"));
        assertFalse(link.handleAccountResetUrl());
        activity.isFragmentShown = true;
        // A path other than password or mail is refused even with the flag set.
        link.parse(Uri.parse("rakuen://teltalor/account/other"));
        assertFalse(link.handleAccountResetUrl());
        link.parse(Uri.parse("rakuen://teltalor/account/mail"));
        assertTrue(link.handleAccountResetUrl());
        // no token: the base url alone
        assertEquals(activity.getString(R.string.teltalor_web_base_url) + activity.getString(R.string.teltalor_url_mail_reset), link.webUrl);
    }

    @Test
    public void reservationsAreSortedAndOnlyTheNewestOfADayIsKept() {
        // The default locale is set before parsing so any date parsing and formatting runs under
        // the Japanese locale.
        Locale.setDefault(Locale.JAPAN);
        ReserveHandler reserves = new ReserveHandler();
        reserves.reset();
        // Entries 3 and 4 share 2026-12-20; entry 4 was modified on 12-05 and entry 3 on 12-01.
        // Entry 1 falls on 12-18 and has no times.
        reserves.parseXml("<list>"
                + "<root><id>3</id><content>カット</content><author>佐藤</author><reserve_date>2026-12-20</reserve_date>"
                + "<reserve_time_start>10:00:00</reserve_time_start><reserve_time_end>11:00:00</reserve_time_end>"
                + "<modified>2026-12-01 09:00:00</modified></root>"
                + "<root><id>1</id><content>カラー</content><author>佐藤</author><reserve_date>2026-12-18</reserve_date>"
                + "<modified>2026-12-01 09:00:00</modified></root>"
                + "<root><id>4</id><content>カット</content><author>佐藤</author><reserve_date>2026-12-20</reserve_date>"
                + "<reserve_time_start>15:00:00</reserve_time_start>"
                + "<modified>2026-12-05 18:30:00</modified></root>"
                + "</list>");
        // Sorting comes first: by date, entry 1 (12-18) leads and the two 12-20 entries follow it.
        // Duplicates are then removed from the sorted list.
        reserves.sortByDate();
        reserves.removeDuplicateDates();
        List list = reserves.getReserves();
        assertEquals(2, list.size());
        ReserveHandler.ReserveEntry first = (ReserveHandler.ReserveEntry) list.get(0);
        ReserveHandler.ReserveEntry second = (ReserveHandler.ReserveEntry) list.get(1);
        assertEquals(1, first.getId());
        assertEquals("カラー", first.getContent());
        // of the two on 12/20 the one changed last stays, with its own start time
        assertEquals(4, second.getId());
        // The kept entry's own start, 15:00, is read back rather than the 10:00 of the dropped
        // entry 3.
        assertEquals(15, second.getStartTime().getHours());
    }
}
