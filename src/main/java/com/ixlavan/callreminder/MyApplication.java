package com.ixlavan.callreminder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.ixlavan.callreminder.receivers.AlarmReceiver;
import com.ixlavan.callreminder.receivers.DailyReceiver;
import com.ixlavan.callreminder.receivers.EventReceiver;
import com.ixlavan.callreminder.receivers.PreAlarmReceiver;
import com.ixlavan.callreminder.receivers.QuickReminderReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.billing.InAppBilling;

/**
 * Application object shared by every screen, service and receiver: preference wrappers over the
 * default SharedPreferences, the id counters, the alarms and the premium check.
 */
public class MyApplication extends Application {
    // The in-app product that unlocks the premium features.
    private static final String PRO_PRODUCT_ID = "premium_upgrade";
    // How many of R.array.themeColors, from the start, free users may pick.
    private static final int FREE_COLOR_COUNT = 4;

    // Drawer filter of RemindersList: 500 all, 501 today, 502 tomorrow, 503 next seven days.
    public static int REMINDER_SELECTION = 500;
    public static boolean callInProgress;
    // Set while a list is in search or action mode; CustomViewPager refuses swipes then.
    public static boolean isPagerLocked;
    public static boolean isSearchActive;
    public static List<Integer> freeColors = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The settings' defaults, written once, so the receivers read them before the user has
        // opened the settings (the call kinds of the multi-select lists above all).
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        int[] colors = getResources().getIntArray(R.array.themeColors);
        freeColors.clear();
        for (int i = 0; i < colors.length && i < FREE_COLOR_COUNT; i++) {
            freeColors.add(colors[i]);
        }

        // DailyTaskService runs once a day, from next midnight on. The same PendingIntent on
        // every start replaces the alarm instead of adding one.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DATE, 1);
        PendingIntent daily = PendingIntent.getBroadcast(this, 0, new Intent(this, DailyReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager().setInexactRepeating(AlarmManager.RTC, midnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, daily);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    public boolean isPro() {
        return InAppBilling.isPurchased(this, PRO_PRODUCT_ID);
    }

    // Preferences

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    // Values of a multi-select list; an empty set when nothing is stored.
    public Set<String> getSetList(String key) {
        return prefs().getStringSet(key, new HashSet<String>());
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    // Counters

    /**
     * A new reminder id on every call. It is the row's count, its alarm's and its notification's
     * id, so the last one given out is kept in the "count" preference.
     */
    public int getCount() {
        int count = getInt("count", 0) + 1;
        putInt("count", count);
        return count;
    }

    public void setCount(int count) {
        putInt("count", count);
    }

    /**
     * A new request code on every call, for notification actions that differ only in extras. It
     * is kept too, so actions of notifications still shown after a restart are not overwritten.
     */
    public int getActionCount() {
        int actionCount = getInt("action_count", 0) + 1;
        putInt("action_count", actionCount);
        return actionCount;
    }

    // Colours

    public int getThemeColor() {
        return getInt("theme_color", ContextCompat.getColor(this, R.color.PrimaryColor));
    }

    // A darker shade of the theme colour.
    public int getStatusBarColor() {
        float[] hsv = new float[3];
        Color.colorToHSV(getThemeColor(), hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    // Toasts

    public void shortToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void longToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Alarms

    public void setReminderAlarm(long timeInMillis, int count, int type) {
        setExactAlarm(timeInMillis, alarmIntent(AlarmReceiver.class, count, type));
    }

    // The reminder's pre-alarm, if it has one, goes with it.
    public void cancelReminderAlarm(int count, int type) {
        alarmManager().cancel(alarmIntent(AlarmReceiver.class, count, type));
        alarmManager().cancel(alarmIntent(PreAlarmReceiver.class, count, type));
    }

    public void setPreAlarm(long timeInMillis, int count, int type) {
        setExactAlarm(timeInMillis, alarmIntent(PreAlarmReceiver.class, count, type));
    }

    public void setMoveEventtoRemindersListAlarm(long timeInMillis, int count, int type) {
        setExactAlarm(timeInMillis, alarmIntent(EventReceiver.class, count, type));
    }

    public void cancelMoveEventtoReminderListAlarm(int count, int type) {
        alarmManager().cancel(alarmIntent(EventReceiver.class, count, type));
    }

    // Removes the quick-reminder notification at the given time.
    public void setDismissQuickReminderAlarm(long timeInMillis) {
        setExactAlarm(timeInMillis, dismissQuickReminderIntent());
    }

    public void cancelDismissQuickReminderAlarm() {
        alarmManager().cancel(dismissQuickReminderIntent());
    }

    /**
     * The receiver gets "count" and "type". The request code is the count and the data holds the
     * type too, so alarms of two types with the same count stay apart; setting the same (count,
     * type) again replaces the alarm.
     */
    private PendingIntent alarmIntent(Class<?> receiver, int count, int type) {
        Intent intent = new Intent(this, receiver);
        intent.setData(Uri.parse("alarm://" + type + "/" + count));
        intent.putExtra("count", count);
        intent.putExtra("type", type);
        return PendingIntent.getBroadcast(this, count, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent dismissQuickReminderIntent() {
        // -1, like the quick-reminder notification's id.
        return PendingIntent.getBroadcast(this, -1, new Intent(this, QuickReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void setExactAlarm(long timeInMillis, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager().setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        } else {
            alarmManager().set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }
}
