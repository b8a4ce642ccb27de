package app.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Second part of the app configuration: the extra setting-menu entries.
 */
public class AppConfig2 {
    public List<MenuItem2> menuItems = new ArrayList<>();

    /**
     * One extra entry of the setting menu: icon file name (under the "setting/" image folder),
     * title, URL opened on tap, whether it is shown and its position.
     */
    public static class MenuItem2 {
        public boolean visible;
        public int order;
        public String imageName = "";
        public String title = "";
        public String url = "";
    }
}
