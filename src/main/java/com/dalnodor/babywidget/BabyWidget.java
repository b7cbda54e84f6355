/*
 * Renders the baby widget on the home screen. For each widget ID the host asks to refresh,
 * updateWidget reads that widget's name, birth date and photo path from the shared preferences
 * file. It fills a RemoteViews with the name, two age texts and the photo, adds a tap action that
 * reopens the configuration screen for that ID, and pushes the views to the AppWidgetManager. The
 * configuration activity calls updateWidget directly after saving, using the same per-widget keys.
 * The other lifecycle callbacks only log.
 */
package com.dalnodor.babywidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.dalnodor.babywidget.dates.DateProcessing;
import com.dalnodor.babywidget.dates.DateToStringProcessing;
import com.dalnodor.babywidget.image_processing.ImageProcessing;

import java.util.Arrays;

import org.joda.time.DateTime;

public class BabyWidget extends AppWidgetProvider {

    private static final String LOG_TAG = "BabyWidget";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Log.d(LOG_TAG, "onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // One preferences instance is opened per batch and shared by every widget ID in the loop.
        SharedPreferences sp = context.getSharedPreferences(WidgetConfigurationActivity.BABY_WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            updateWidget(context, appWidgetManager, sp, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        Log.d(LOG_TAG, "onDisabled");
    }

    /**
     * Public and static so the configuration activity can redraw a single widget right after
     * committing its settings; every key read here has widgetID appended, so each widget keeps its
     * own data.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, int widgetID) {

        Log.d(LOG_TAG, "updateWidget " + widgetID);

        DateTime dateTime = new DateTime();
        String babyName = sp.getString(WidgetConfigurationActivity.BABY_NAME + widgetID, null);
        // Missing date keys fall back to today's day, month and year, so an unconfigured widget is
        // treated as born today; the month is 1-based, matching what the configuration screen
        // stores.
        int day = sp.getInt(WidgetConfigurationActivity.DAY_OF_BIRTH + widgetID, dateTime.getDayOfMonth());
        int month = sp.getInt(WidgetConfigurationActivity.MONTH_OF_BIRTH + widgetID, dateTime.getMonthOfYear());
        int year = sp.getInt(WidgetConfigurationActivity.YEAR_OF_BIRTH + widgetID, dateTime.getYear());

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.baby_widget);
        DateToStringProcessing processing = new DateToStringProcessing(context);

        // Show the baby's name
        views.setTextViewText(R.id.textViewName, babyName);

        views.setTextViewText(R.id.textViewAge, processing.calendarAgeToString(DateProcessing.calculateAgeInPeriod(year, month, day)));

        views.setTextViewText(R.id.textViewTotalDays, processing.totalAgeToString(DateProcessing.calculateAgeInDays(year, month, day)));

        // An empty path means no photo was saved, and the image view is left as the layout defines
        // it.
        String imagePath = sp.getString(WidgetConfigurationActivity.PATH_TO_PHOTO + widgetID, "");
        if (!imagePath.equals("")) {
            views.setImageViewBitmap(R.id.imageViewBabyPhoto, ImageProcessing.decodeFile(imagePath));
        }

        // Create an Intent to launch WidgetConfigurationActivity
        Intent intent = new Intent(context, WidgetConfigurationActivity.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);

        // Using widgetID as the request code keeps a distinct PendingIntent per widget; intents
        // that differ only in extras would otherwise match, and every widget would open with the
        // first widget's ID.
        PendingIntent pIntent = PendingIntent.getActivity(context, widgetID, intent, 0);
        views.setOnClickPendingIntent(R.id.widgetRelativeLayout, pIntent);

        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(widgetID, views);
    }
}
