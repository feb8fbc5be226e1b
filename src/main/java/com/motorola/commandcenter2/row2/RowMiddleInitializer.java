/*
 * Fills the middle of the widget's RemoteViews with a clock and a date row, both driven by the
 * default locale. initialize runs the clock step and then the calendar step on the same
 * RemoteViews. The clock's 12- and 24-hour formats come from the locale's best pattern with the
 * AM/PM marker stripped. The date row shows either the left-month/right-weekday pair or the
 * opposite pair, depending on whether the locale puts the day after the month. Taps open the clock
 * and calendar-day intents from Utils.
 */
package com.motorola.commandcenter2.row2;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.Utils;

import java.util.Locale;

/**
 * Initialize the middle of the widget.
 *
 **/
public class RowMiddleInitializer {

    /**
     * Skeleton passed to getBestDateTimePattern; only the relative positions of 'd' and 'M' in the
     * localized result are used.
     */
    private static final String DATE_FORMAT = "MMMdEEE";

    public static final String TAG = "RowMiddleInitializer";

    private Context mContext;

    public RowMiddleInitializer(Context context) {
        // Keeps the application context rather than the caller's, so the instance holds no
        // reference to a shorter-lived component context.
        mContext = context.getApplicationContext();
    }

    public void initialize(RemoteViews root) {
        initializeClock(root);
        initializeCalendar(root);
    }

    private void initializeClock(RemoteViews root) {
        // 'h' is the 12-hour field and 'H' the 0-23 hour field. The locale supplies the separators
        // and order.
        root.setCharSequence(R.id.clock, "setFormat12Hour", getClockFormatString("hmm"));
        root.setCharSequence(R.id.clock, "setFormat24Hour", getClockFormatString("Hmm"));
        root.setOnClickPendingIntent(R.id.clock, Utils.getClockIntent(mContext));
    }

    /**
     * replaceAll drops every 'a' in the pattern and trim removes the space left around it, so a
     * pattern of "h:mm a" becomes "h:mm".
     */
    private String getClockFormatString(String skeleton) {
        //Remove 'a' from DateFormat, so that AM/PM is never shown. 
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)
                .replaceAll("a", "").trim();
    }

    private void initializeCalendar(RemoteViews root) {
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), DATE_FORMAT);
        int dayIndex = pattern.indexOf("d");
        int monthIndex = pattern.indexOf("M");
        // With "EEE, MMM d" the day comes after the month, so the month shows on the left and the
        // weekday on the right; "EEE d MMM" takes the else branch. If neither letter is found,
        // both indices are -1 and the else branch is used.
        if (dayIndex > monthIndex) {
            root.setViewVisibility(R.id.month_left, View.VISIBLE);
            root.setViewVisibility(R.id.weekday_right, View.VISIBLE);
            root.setViewVisibility(R.id.month_right, View.GONE);
            root.setViewVisibility(R.id.weekday_left, View.GONE);
        } else {
            root.setViewVisibility(R.id.month_left, View.GONE);
            root.setViewVisibility(R.id.weekday_right, View.GONE);
            root.setViewVisibility(R.id.month_right, View.VISIBLE);
            root.setViewVisibility(R.id.weekday_left, View.VISIBLE);
        }
        // These two views are shown whichever order was chosen, and the calendar tap target is
        // dynamic_space only.
        root.setViewVisibility(R.id.dynamic_space, View.VISIBLE);
        root.setViewVisibility(R.id.day, View.VISIBLE);
        root.setOnClickPendingIntent(R.id.dynamic_space, Utils.getCalendarDayIntent(mContext));
    }
}
