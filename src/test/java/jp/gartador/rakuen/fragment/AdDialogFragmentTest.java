/*
 * Opens AdDialogFragment directly through activity.openScreen, with a hand-filled beaconAdData
 * list of two items. It checks that the popup shows the item whose id matches NEWS_ID, here 5 out
 * of ids 4 and 5. Clearing the shared list first keeps items loaded at launch out of the lookup.
 */
package jp.gartador.rakuen.fragment;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;

import app.settings.BeaconItem;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The beacon advert popup shows the advert that NEWS_ID names in the beacon data. */
@RunWith(RobolectricTestRunner.class)
public class AdDialogFragmentTest {

    @Test
    public void showsTheAdvertNamedById() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 2000);
        RootActivityImpl.beaconAdData.getBeaconItems().clear();
        // Item 4 is placed before item 5, so the absence of its title shows that the popup picked
        // its item by id and not by position.
        RootActivityImpl.beaconAdData.getBeaconItems().add(new BeaconItem(4, 0, "Other", "other body", "", ""));
        RootActivityImpl.beaconAdData.getBeaconItems().add(new BeaconItem(5, 0, "Spring sale", "<b>20%</b> off", "", "Until May"));
        Bundle args = new Bundle();
        args.putString("NEWS_UUID", "-1");
        args.putString("NEWS_ID", "5");
        AdDialogFragment popup = (AdDialogFragment) activity.openScreen(AdDialogFragment.class.getName(), args, false);
        AppHost.settle(500);

        List<String> texts = AppHost.texts(popup.getDialog().findViewById(R.id.beacon_dialog_frame));
        assertTrue(texts.toString(), texts.contains("Spring sale"));
        assertTrue(texts.toString(), texts.contains("20% off"));
        assertTrue(texts.toString(), texts.contains("Until May"));
        assertTrue(texts.toString(), !texts.contains("Other"));
    }
}
