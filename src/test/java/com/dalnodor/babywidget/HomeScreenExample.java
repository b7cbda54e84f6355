/*
 * Runs the app's widget flow once as a runnable example rather than a check, asserting nothing. It
 * creates one widget, opens its configuration screen for that id, sets the name and birthday, and
 * optionally answers the gallery pick with a file: Uri. It then presses OK and prints the widget's
 * name, age, total-day views and photo size to standard output.
 */
package com.dalnodor.babywidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: plays the home screen in Robolectric. It places a widget, fills in its configuration
 * screen from -Dname, -Dborn=YYYY-MM-DD and, when given, -Dphoto=PATH picked as the gallery would,
 * presses OK and prints what the widget shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {

    @Test
    public void placeAndConfigureWidget() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
        int id = home.createWidget(BabyWidget.class, R.layout.baby_widget);

        Intent configure = new Intent(app, WidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity screen = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();
        // Without -Dborn it uses 2024-01-15. Joda months count from 1 and the picker's from 0, so
        // January becomes updateDate(2024, 0, 15).
        LocalDate born = LocalDate.parse(System.getProperty("born", "2024-01-15"));
        ((EditText) screen.findViewById(R.id.editTextName)).setText(System.getProperty("name", "Anna"));
        ((DatePicker) screen.findViewById(R.id.datePicker))
                .updateDate(born.getYear(), born.getMonthOfYear() - 1, born.getDayOfMonth());

        // Without -Dphoto no pick is made, and the widget keeps its layout's own image.
        String photo = System.getProperty("photo");
        if (photo != null) {
            screen.findViewById(R.id.buttonSelect).performClick();
            // The result must answer the very intent the select button started, or the activity
            // will not take it.
            Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        }
        screen.findViewById(R.id.buttonOK).performClick();

        View widget = home.getViewFor(id);
        System.out.println("Widget " + id);
        System.out.println("  name:  " + ((TextView) widget.findViewById(R.id.textViewName)).getText());
        System.out.println("  age:   " + ((TextView) widget.findViewById(R.id.textViewAge)).getText());
        System.out.println("  " + ((TextView) widget.findViewById(R.id.textViewTotalDays)).getText());
        Drawable shown = ((ImageView) widget.findViewById(R.id.imageViewBabyPhoto)).getDrawable();
        // A BitmapDrawable appears only when a photo was set on the widget; otherwise the layout's
        // drawable stays.
        if (shown instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
            System.out.println("  photo: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " from " + photo);
        } else {
            System.out.println("  photo: the layout's own image");
        }
    }
}
