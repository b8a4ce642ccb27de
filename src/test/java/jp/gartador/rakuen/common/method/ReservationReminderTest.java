/*
 * Checks the reminder alarms that ReceiveActivity.scheduleAlarms sets from the reservations held
 * in RootActivityImpl.configStore. Each test launches the app and replaces configStore's contents
 * with an XML response of one or two reservations dated ahead of today. It then schedules the
 * reminders and reads them back through Robolectric's shadow AlarmManager. The reset before
 * parseXml drops whatever the launch loaded, so only the test's own reservations are scheduled.
 */
package jp.gartador.rakuen.common.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.stub.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** A reservation gets its reminder alarm at 20:00 on the evening before, in any locale. */
@RunWith(RobolectricTestRunner.class)
public class ReservationReminderTest {

    @Test
    public void theReminderRingsAtEightOnTheEveningBefore() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        Calendar visit = Calendar.getInstance();
        // Ten days ahead keeps the evening before the visit in the future at the time of
        // scheduling.
        visit.add(Calendar.DAY_OF_MONTH, 10);
        // Locale.US pins the digits and layout of reserve_date, so the XML is the same whatever
        // the default locale is.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(visit.getTime());
        RootActivityImpl.configStore.reset();
        RootActivityImpl.configStore.parseXml("<response><root><id>1</id><content>カット</content><author>user</author><reserve_date>"
                + date + "</reserve_date></root></response>");

        ReceiveActivity.scheduleAlarms(activity);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm gives the earliest alarm, and with one reservation that alarm is
        // its reminder.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(alarm.triggerAtTime);
        // Visit is moved back one day to give the expected day of the ring. For example, a visit
        // on day 100 of the year must ring on day 99 at 20:00.
        visit.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(visit.get(Calendar.DAY_OF_YEAR), ring.get(Calendar.DAY_OF_YEAR));
        assertEquals(20, ring.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, ring.get(Calendar.MINUTE));
    }

    @Test
    public void eachReservationGetsItsOwnReminder() throws Exception {
        RootActivityImpl activity = AppHost.launch(AppHost.launcherIntent(), 3000);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar visit = Calendar.getInstance();
        visit.add(Calendar.DAY_OF_MONTH, 10);
        String first = format.format(visit.getTime());
        // The second reservation falls ten days after the first, so the two reminders cannot share
        // a trigger time and must count as two alarms.
        visit.add(Calendar.DAY_OF_MONTH, 10);
        String second = format.format(visit.getTime());
        RootActivityImpl.configStore.reset();
        RootActivityImpl.configStore.parseXml("<response><root><id>1</id><content>カット</content><author>user</author><reserve_date>"
                + first + "</reserve_date></root><root><id>2</id><content>カラー</content><author>user</author><reserve_date>"
                + second + "</reserve_date></root></response>");

        ReceiveActivity.scheduleAlarms(activity);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }
}
