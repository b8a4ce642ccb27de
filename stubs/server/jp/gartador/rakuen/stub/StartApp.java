// The start command (not project code): `mvn -B -q test -Dtest=StartApp` (README). It runs the
// stand-in server, launches the app through its launcher intent under Robolectric, prints the
// texts the first screen shows and writes a screenshot to target/start.png.
package jp.gartador.rakuen.stub;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch(AppHost.launcherIntent(), Long.getLong("start.wait", 3000));
        System.out.println("== started " + activity.getClass().getName());
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) System.out.println("  " + text);
        File shot = AppHost.screenshot(activity, "target/start.png");
        System.out.println("== screenshot " + shot.getPath());
    }
}
