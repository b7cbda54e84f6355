/*
 * Drives the widget end to end under Robolectric. Widgets are placed through
 * ShadowAppWidgetManager, and WidgetConfigurationActivity is opened for a widget id, filled in and
 * confirmed with OK. The test then reads the views the widget was rendered into. Joda's clock is
 * pinned in setUp and released in tearDown, so ages are fixed numbers. The photo tests write real
 * PNGs, feed them in through the gallery or camera result path, and check both the copy in the
 * files dir and the sampled bitmap size.
 */
package com.dalnodor.babywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BabyWidgetTest {

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // Joda's clock, which the app's age is counted to: noon on 2026-06-15.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 6, 15, 12, 0).getMillis());
        app = RuntimeEnvironment.getApplication();
        // The shadow creates widget instances and returns the views their RemoteViews were applied
        // to.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        // Restores the system clock so the fixed time does not carry into later tests in the same
        // JVM.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void eachWidgetShowsItsOwnBabyAfterConfiguration() {
        // Both widgets share one layout but get distinct ids, so the asserts below prove each
        // keeps its own name and birthday.
        int anna = widgets.createWidget(BabyWidget.class, R.layout.baby_widget);
        int boris = widgets.createWidget(BabyWidget.class, R.layout.baby_widget);

        configure(open(anna).get(), "Anna", 2024, 5, 10);
        configure(open(boris).get(), "Boris", 2026, 4, 14);

        assertEquals("Anna", text(anna, R.id.textViewName));
        // Month 5 is June. From 2024-06-10 to 2026-06-15 is 2 years and 5 days, and 365 + 365 + 5
        // = 735 days in total.
        assertEquals("2 years, 5 days", text(anna, R.id.textViewAge));
        assertEquals("Total: 735 days", text(anna, R.id.textViewTotalDays));
        assertEquals("Boris", text(boris, R.id.textViewName));
        // From 2026-05-14 to 2026-06-15 is 1 month and 1 day; May has 31 days, so 31 + 1 = 32.
        assertEquals("1 month, 1 day", text(boris, R.id.textViewAge));
        assertEquals("Total: 32 days", text(boris, R.id.textViewTotalDays));
        // No photo was chosen, so the layout's own image stays.
        assertFalse(photo(anna) instanceof BitmapDrawable);
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDeviceShowsAgeInRussian() {
        int id = widgets.createWidget(BabyWidget.class, R.layout.baby_widget);

        // Same birthday as Anna above, so the only difference is the Russian word forms for 2
        // years, 5 days and 735 days.
        configure(open(id).get(), "Аня", 2024, 5, 10);

        assertEquals("2 года, 5 дней", text(id, R.id.textViewAge));
        assertEquals("Всего: 735 дней", text(id, R.id.textViewTotalDays));
    }

    @Test
    public void tapOnWidgetOpensItsConfiguration() {
        widgets.createWidget(BabyWidget.class, R.layout.baby_widget);
        // A second widget, so the click has to carry this widget's id rather than the first one's.
        int id = widgets.createWidget(BabyWidget.class, R.layout.baby_widget);

        widgets.getViewFor(id).findViewById(R.id.widgetRelativeLayout).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetConfigurationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void okSavesAndReopeningRestores() {
        int id = widgets.createWidget(BabyWidget.class, R.layout.baby_widget);
        Activity screen = open(id).get();

        // Month 0 is January, so this sets 31 January, the last day of that month.
        configure(screen, "Anna", 2024, 0, 31);

        ShadowActivity shadow = shadowOf(screen);
        // Pressing OK finishes the screen with RESULT_OK and the widget id, which is what the
        // widget host reads after configuration.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // A new activity for the same id shows what OK stored, so the settings outlive the first
        // screen.
        Activity reopened = open(id).get();
        assertEquals("Anna", ((EditText) reopened.findViewById(R.id.editTextName)).getText().toString());
        DatePicker picker = reopened.findViewById(R.id.datePicker);
        assertEquals(2024, picker.getYear());
        assertEquals(0, picker.getMonth());
        assertEquals(31, picker.getDayOfMonth());
    }

    @Test
    public void leavingWithoutOkCancels() {
        int id = widgets.createWidget(BabyWidget.class, R.layout.baby_widget);
        ActivityController<WidgetConfigurationActivity> screen = open(id);
        ((EditText) screen.get().findViewById(R.id.editTextName)).setText("Anna");

        screen.get().onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        // The name view stays empty, so the text typed before back never reached the widget.
        assertEquals("", text(id, R.id.textViewName));
    }

    @Test
    public void launchWithoutWidgetIdCloses() {
        // No EXTRA_APPWIDGET_ID is given, and the screen finishes at once.
        Activity screen = Robolectric.buildActivity(WidgetConfigurationActivity.class).setup().get();

        assertTrue(screen.isFinishing());
    }

    @Test
    public void galleryPhotoIsCopiedShownAndDrawnOnWidget() throws Exception {
        int id = widgets.createWidget(BabyWidget.class, R.layout.baby_widget);
        File picked = png(new File(app.getCacheDir(), "picked.png"), 400, 300);
        Activity screen = open(id).get();

        screen.findViewById(R.id.buttonSelect).performClick();

        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The select button starts a chooser, and the actual GET_CONTENT request is carried in its
        // EXTRA_INTENT.
        Intent gallery = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // The result answers the chooser request with a file: Uri, which FilePathUtils.getPath
        // returns as is.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The copy is named photo plus the widget id, with a .png ending. Equal length shows the
        // whole file arrived.
        File copy = new File(app.getFilesDir(), "photo" + id + ".png");
        assertEquals(picked.length(), copy.length());
        // Sampled by 4 to stay near REQUIRED_IMAGE_SIZE.
        assertEquals(100, shownBitmap(screen).getWidth());

        configure(screen, "Anna", 2024, 5, 10);
        // The widget's bitmap uses the same sampling by 4: 300 / 4 = 75.
        assertEquals(75, shownBitmap(photo(id)).getHeight());
    }

    @Test
    public void galleryContentUriIsReadThroughMediaStore() throws Exception {
        // 140 / 2 = 70 still fits the size limit but 140 / 4 = 35 does not, so the expected width
        // is 70.
        File picked = png(new File(app.getCacheDir(), "media7.png"), 140, 140);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registers Gallery under the authority media, so the content: Uri below is answered by
        // it. The static path must be set before the query happens.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.path = picked.getAbsolutePath();
        // Id 5 was never created as a widget; this test checks only the screen and the copied
        // file.
        Activity screen = open(5).get();

        screen.findViewById(R.id.buttonSelect).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));

        assertEquals(picked.length(), new File(app.getFilesDir(), "photo5.png").length());
        assertEquals(70, shownBitmap(screen).getWidth());
    }

    @Test
    public void cancelledPickChangesNothing() {
        Activity screen = open(5).get();

        screen.findViewById(R.id.buttonSelect).performClick();
        // A cancelled result with null data must leave no copy and no bitmap on the screen.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertFalse(new File(app.getFilesDir(), "photo5.png").exists());
        assertFalse(((ImageView) screen.findViewById(R.id.imageViewPhoto)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void cameraPhotoSurvivesScreenBeingDestroyed() throws Exception {
        int id = widgets.createWidget(BabyWidget.class, R.layout.baby_widget);
        ActivityController<WidgetConfigurationActivity> screen = open(id);

        screen.get().findViewById(R.id.buttonTakeAPhoto).performClick();

        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/photo" + id + ".png");
        // The camera is told to write into DCIM on external storage, under a name made from the
        // widget id.
        assertEquals(dcim.getAbsolutePath(), output.getPath());

        // The screen is destroyed while the camera app writes the photo.
        screen.pause().stop().destroy();
        // The directory may not exist yet, and png() writes the photo as the camera app would.
        dcim.getParentFile().mkdirs();
        png(dcim, 280, 280);
        // The result reaches a new instance that never launched the camera. The photo is still
        // found because its path contains the widget id. The camera result intent carries no data.
        Activity reopened = open(id).get();
        shadowOf(reopened).receiveResult(request.intent, Activity.RESULT_OK, new Intent());

        assertEquals(dcim.length(), new File(app.getFilesDir(), "photo" + id + ".png").length());
        // 280 / 4 = 70 fits the size limit while 280 / 8 = 35 does not, so the photo is sampled by
        // 4.
        assertEquals(70, shownBitmap(reopened).getWidth());
    }

    private ActivityController<WidgetConfigurationActivity> open(int id) {
        Intent intent = new Intent(app, WidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() takes the activity through create, start and resume, so its views are ready to
        // use.
        return Robolectric.buildActivity(WidgetConfigurationActivity.class, intent).setup();
    }

    /** Types the name, sets the picker (0-based month) and presses OK. */
    private static void configure(Activity screen, String name, int year, int month, int day) {
        ((EditText) screen.findViewById(R.id.editTextName)).setText(name);
        ((DatePicker) screen.findViewById(R.id.datePicker)).updateDate(year, month, day);
        screen.findViewById(R.id.buttonOK).performClick();
    }

    private String text(int id, int viewId) {
        // Reads from the view the shadow rebuilt after the widget's last update.
        return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private Drawable photo(int id) {
        return ((ImageView) widgets.getViewFor(id).findViewById(R.id.imageViewBabyPhoto)).getDrawable();
    }

    private static Bitmap shownBitmap(Activity screen) {
        return shownBitmap(((ImageView) screen.findViewById(R.id.imageViewPhoto)).getDrawable());
    }

    private static Bitmap shownBitmap(Drawable drawable) {
        assertNotNull(drawable);
        // A non-bitmap drawable fails the test here with a ClassCastException.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Writes a blank ARGB bitmap of the given size as a PNG and returns the same File, so the call
     * can be used inline.
     */
    private static File png(File file, int width, int height) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The gallery's MediaStore, answering the _data column for one picked image. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; each test sets it
         * before querying.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns come from the caller's projection, so a _data lookup by column
            // name finds the single column. It returns one row for any Uri.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
