/*
 * Schedules and delivers reminder alarms that fire at 20:00 on the day before each upcoming
 * reservation. scheduleAlarms rebuilds the static alarmTimes list through computeNextAlarmTime and
 * addAlarmDay from RootActivityImpl.configStore, cancels earlier alarms, and sets one RTC alarm
 * per future time. When an alarm arrives, onReceive either opens SleepAlertDialogActivity or posts
 * a notification, depending on whether the app was running when the alarms were scheduled.
 */
package jp.gartador.rakuen.common.method;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.settings.ReserveHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import jp.gartador.rakuen.R;
import jp.gartador.rakuen.RootActivityImpl;
import jp.gartador.rakuen.network.service.SleepAlertDialogActivity;

public class ReceiveActivity extends BroadcastReceiver {
    /**
     * Copied into the alarm intent at scheduling time, so onReceive sees the value from when
     * scheduleAlarms ran, not from when the alarm fires.
     */
    public static boolean appRunning = false;
    /**
     * Shared list of alarm times in epoch milliseconds. addAlarmDay fills it and scheduleAlarms
     * reads it.
     */
    static ArrayList alarmTimes = new ArrayList();

    private static void addAlarmDay(String year, String month, String day) {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(System.currentTimeMillis());
        next.set(Calendar.YEAR, Integer.valueOf(year).intValue());
        // Calendar.MONTH is zero-based, so month "07" becomes 6.
        next.set(Calendar.MONTH, Integer.valueOf(month).intValue() - 1);
        // Subtracting one moves the alarm to the day before the reservation. Day 1 becomes day 0,
        // which the lenient Calendar rolls to the last day of the previous month.
        next.set(Calendar.DAY_OF_MONTH, Integer.valueOf(day).intValue() - 1);
        // Milliseconds keep the current value.
        next.set(Calendar.HOUR_OF_DAY, 20);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        alarmTimes.add(Long.valueOf(next.getTimeInMillis()));
    }

    private void showEveningNotification(Context context) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        // The notification is posted only when the current hour is 20. An alarm delivered at any
        // other hour shows nothing.
        if (now.get(Calendar.HOUR_OF_DAY) != 20) {
            return;
        }
        String title = context.getString(R.string.app_name) + context.getString(R.string.from);
        String message = context.getString(R.string.notice_mes);
        Intent launchIntent = new Intent(context, RootActivityImpl.class);
        // NEW_TASK and CLEAR_TOP are needed to start an activity from a receiver context.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.setType("notification");
        launchIntent.putExtra("title", title);
        launchIntent.putExtra("app_name", context.getString(R.string.app_name));
        launchIntent.putExtra("message", message);
        launchIntent.putExtra("reserve_event", "eight_pm_alarm_notify");
        launchIntent.putExtra("start_activity", true);
        // From API 31 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        String expandedTitle = title + context.getString(R.string.dialog_notification_title);
        // raw resource id of the notification sound
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/2131820546");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getPackageName() + ".Notification";
        // Recreating an existing channel does not change its sound or vibration settings.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription(context.getPackageName());
        notificationChannel.enableLights(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(sound, null);
        notificationChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification notification = new NotificationCompat.Builder(context, channelId).setContentIntent(contentIntent).setSmallIcon(getNotificationIcon()).setTicker(expandedTitle).setContentTitle(title).setContentText(message).setWhen(System.currentTimeMillis()).setOngoing(false).setChannelId(channelId).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
        // The vibration pattern is no delay, 100 ms on, 300 ms off, then 1000 ms on.
        notification.vibrate = new long[]{0, 100, 300, 1000};
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // A fixed id is used, so each new reminder replaces the previous one instead of stacking.
        notificationManager.notify(R.string.app_name, notification);
    }

    private int getNotificationIcon() {
        // drawable resource id of the notification icon
        return 2131230979;
    }

    /**
     * Cancels any pending reminder and registers one alarm per future reservation date. Each alarm
     * uses its own request code, so every future time stays active.
     */
    public static void scheduleAlarms(RootActivityImpl context) {
        // Every alarm uses this same intent, so the PendingIntents differ only by request code.
        Intent reciver = new Intent(context, ReceiveActivity.class);
        reciver.setAction("ALARM ACTION");
        reciver.putExtra("isAppRunning", appRunning);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, reciver, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmTimes != null && alarmTimes.size() > 0) {
            // The list is emptied before recomputing, so times from an earlier call are not
            // scheduled again.
            alarmTimes.clear();
            alarmTimes = new ArrayList();
        }
        computeNextAlarmTime();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
        // Earlier alarms under request codes 1, 2, ... are looked up with FLAG_NO_CREATE (plus
        // FLAG_IMMUTABLE from API 31), so they are cancelled even after a process restart.
        PendingIntent oldIntent;
        for (int i = 1; (oldIntent = PendingIntent.getBroadcast(context, i, reciver, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_NO_CREATE)) != null; i++) {
            alarmManager.cancel(oldIntent);
        }
        Iterator it = alarmTimes.iterator();
        // Codes start at 0, so the first alarm reuses the code cancelled above and later ones take
        // 1, 2, and so on. The lookup loop finds these on the next call.
        int requestCode = 0;
        while (it.hasNext()) {
            Long alarmTime = (Long) it.next();
            // Past times are skipped. For example, a reservation tomorrow has an alarm at 20:00
            // today, and after 20:00 that time has already passed.
            if (alarmTime.longValue() >= System.currentTimeMillis()) {
                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode++, reciver, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC does not wake the device.
                alarmManager.set(AlarmManager.RTC, alarmTime.longValue(), alarmIntent);
            }
        }
    }

    /**
     * Its work is filling alarmTimes through addAlarmDay. It returns -1 when there are no
     * reservations.
     */
    private static long computeNextAlarmTime() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int todayYear = now.get(Calendar.YEAR);
        int todayMonth = now.get(Calendar.MONTH) + 1;
        int todayDay = now.get(Calendar.DAY_OF_MONTH);
        ArrayList reserves = null;
        if (RootActivityImpl.configStore != null) {
            reserves = RootActivityImpl.configStore.getReserves();
        }
        if (reserves == null || reserves.isEmpty()) {
            return -1L;
        }
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Iterator<ReserveHandler.ReserveEntry> it = RootActivityImpl.configStore.getReserves().iterator();
        while (it.hasNext()) {
            ReserveHandler.ReserveEntry reserve = it.next();
            // Flagged entries and entries whose author is "manage" get no alarm.
            if (!reserve.isFlagged() && !reserve.getAuthor().equals("manage")) {
                // The date is formatted as yyyy/MM/dd and split, so month "07" and day "15" are
                // parsed later as 7 and 15.
                String[] dateParts = format.format(reserve.getReserveDate()).split("/");
                // Keeps only dates strictly after today: a later year, or the same year with a
                // later month, or the same month with a later day. For example, today 3/10 and a
                // reservation on 3/11 pass and give an alarm at 20:00 on 3/10.
                if (todayYear < Integer.valueOf(dateParts[0]).intValue()) {
                    addAlarmDay(dateParts[0], dateParts[1], dateParts[2]);
                } else if (todayYear <= Integer.valueOf(dateParts[0]).intValue()) {
                    if (todayMonth < Integer.valueOf(dateParts[1]).intValue()) {
                        addAlarmDay(dateParts[0], dateParts[1], dateParts[2]);
                    } else if (todayMonth <= Integer.valueOf(dateParts[1]).intValue() && todayDay < Integer.valueOf(dateParts[2]).intValue()) {
                        addAlarmDay(dateParts[0], dateParts[1], dateParts[2]);
                    }
                }
            }
        }
        if (now.getTimeInMillis() < System.currentTimeMillis()) {
            return -1L;
        }
        return now.getTimeInMillis();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // After boot the receiver only holds a short partial wake lock, which releases itself
        // after 1500 ms, and returns without scheduling.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + ":ReceiveActivity");
            wakeLock.acquire(1500L);
            return;
        }
        PowerManager pm2 = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it on briefly
        // after the 1500 ms timeout releases the lock.
        PowerManager.WakeLock wakeLock2 = pm2.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, context.getPackageName() + ":ReceiveActivity");
        wakeLock2.acquire(1500L);
        boolean isAppRunning = intent.getBooleanExtra("isAppRunning", false);
        if (isAppRunning) {
            String appName = context.getString(R.string.app_name);
            String message = context.getString(R.string.notice_mes);
            Intent openLinkIntent = new Intent(context, SleepAlertDialogActivity.class);
            openLinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required to start an activity from a receiver's context.
            openLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openLinkIntent.setType("notification");
            openLinkIntent.putExtra("app_name", appName);
            openLinkIntent.putExtra("message", message);
            openLinkIntent.putExtra("reserve_event", "eight_pm_alarm_notify");
            context.startActivity(openLinkIntent);
        } else {
            showEveningNotification(context);
        }
    }
}
