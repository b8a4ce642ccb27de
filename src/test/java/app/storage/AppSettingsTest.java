/*
 * Tests the rules of AppSettings, the shared key-value store behind the screens. setUp takes the
 * single instance from the application context and clears it, so each test starts with nothing
 * stored. The tests then write through setters and read back through getters, another getInstance
 * result or the raw putString key. Values keyed by an app id are checked to stay separate per id.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the screens rest on: one store, "" for unset values, values kept per app id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSettingsTest {

    /**
     * This is the store every test uses; setUp replaces and clears it before each one.
     */
    private AppSettings settings;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(context);
        // Clearing is needed because getInstance hands out the same store across tests, so values
        // from an earlier test would otherwise remain.
        settings.clear();
    }

    @Test
    public void unsetStringsAreEmptyNotNull() {
        assertEquals("", settings.getUserId("100"));
        assertEquals("", settings.getAccessToken("100"));
        assertEquals("", settings.getLanguage("100"));
        assertEquals("", settings.getFavoriteShopsJson());
        // An unset login flag reads as false.
        assertFalse(settings.isLoggedIn("100"));
    }

    @Test
    public void setterIsReadBackByGetterAndRawKeyJoinsToken() {
        settings.setAccessToken("100", "tok");
        settings.setLoggedIn("100", true);
        settings.setFavoriteShopsJson("[{\"APP_ID\":100}]");
        // A second getInstance call sees what was written through the first.
        AppSettings again = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("tok", again.getAccessToken("100"));
        assertTrue(again.isLoggedIn("100"));
        assertEquals("[{\"APP_ID\":100}]", again.getFavoriteShopsJson());
        // MemberCarPagerAdapter clears the token through the raw key "token_" + appId.
        again.putString("token_100", "");
        assertEquals("", settings.getAccessToken("100"));
    }

    @Test
    public void perAppValuesStayApart() {
        settings.setUserId("100", "0000001");
        settings.setUserId("200", "0000002");
        assertEquals("0000001", settings.getUserId("100"));
        assertEquals("0000002", settings.getUserId("200"));
        // An app id that was never written, such as 300, reads as "".
        assertEquals("", settings.getUserId("300"));
    }

    @Test
    public void imageDirectoryEndsWithSlash() {
        assertTrue(settings.getImageDirectory().endsWith("/"));
        // The storage path for an app id is the same as the image directory.
        assertEquals(settings.getImageDirectory(), settings.getStoragePath("100"));
    }
}
