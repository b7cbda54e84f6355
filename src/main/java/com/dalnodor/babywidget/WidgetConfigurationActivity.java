/*
 * Configuration screen for one widget instance, opened by the host when the widget is placed or by
 * tapping the widget. onCreate reads the widget ID from the launch extras, loads any saved name,
 * birth date and photo into the form, and sets a cancelled result so that backing out discards the
 * widget. A photo comes from a gallery pick or the camera; either way it is copied into an
 * app-private file named after the widget ID, and getFileName records that path in imagePath. OK
 * writes every field under keys suffixed with the widget ID, redraws the widget through
 * BabyWidget.updateWidget, returns RESULT_OK and closes.
 */
package com.dalnodor.babywidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnodor.babywidget.image_processing.FilePathUtils;
import com.dalnodor.babywidget.image_processing.ImageProcessing;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public class WidgetConfigurationActivity extends Activity implements View.OnClickListener {

    /**
     * Preference key prefixes with the widget ID appended, e.g. widget 7's name is stored under
     * "Baby name7".
     */
    public static final String BABY_NAME = "Baby name";
    public static final String DAY_OF_BIRTH = "day of birth";
    public static final String MONTH_OF_BIRTH = "month of birth";
    public static final String YEAR_OF_BIRTH = "year of birth";
    public static final String PATH_TO_PHOTO = "path to photo";
    public static final String PHOTO_FILENAME = "photo";
    public static final String BABY_WIDGET_PREFERENCES = "BabyWidget preferences";
    private static final String LOG_TAG = "WidgetConfigurationActivity";
    public static final int REQUIRED_IMAGE_SIZE = 70;
    public static final int SELECT_A_PHOTO_REQUEST = 2;
    public static final int TAKE_A_PHOTO_REQUEST = 1;
    /**
     * This key gets no widget ID suffix, so all configuration sessions share one saved camera
     * target path.
     */
    public static final String IMAGE_PATH_DCIM = "imagePathDCIM";

    private int mAppWidgetId;
    private EditText mEditTextName;
    private DatePicker mDatePicker;
    private Button mButtonOK;
    private Button mButtonSelect;
    private Button mButtonTakeAPhoto;
    private ImageView mImageViewPhoto;
    /**
     * Path of the app-private photo copy saved with the widget; it is loaded from preferences on
     * restore and replaced whenever getFileName runs.
     */
    private String imagePath = "";
    /**
     * Absolute path of the file the camera writes to, set by setImageUri.
     */
    private String imagePathDCIM = "";

    /**
     * Used for both the cancelled and the OK result, so the host receives the widget ID either
     * way.
     */
    private Intent mResponseIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_configuration);

        mEditTextName = findViewById(R.id.editTextName);
        // Hides the keyboard on the Next action; returning false still lets the default Next
        // handling run.
        mEditTextName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);
                }
                return handled;
            }

        });

        mDatePicker = findViewById(R.id.datePicker);
        // setMaxDate exists only from Honeycomb on; it stops a birth date after today from being
        // chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDatePicker.setMaxDate(System.currentTimeMillis());
        }
        DateTime now = new Instant().toDateTime();
        // The date set here is overwritten by restorePreferences below; touching the picker takes
        // focus from the name field and hides the keyboard.
        mDatePicker.init(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                mEditTextName.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);
            }
        });

        mButtonOK = findViewById(R.id.buttonOK);
        mButtonOK.setOnClickListener(this);

        mButtonSelect = findViewById(R.id.buttonSelect);
        mButtonSelect.setOnClickListener(this);

        mButtonTakeAPhoto = findViewById(R.id.buttonTakeAPhoto);
        mButtonTakeAPhoto.setOnClickListener(this);

        mImageViewPhoto = findViewById(R.id.imageViewPhoto);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras, mAppWidgetId keeps its default of 0, which equals INVALID_APPWIDGET_ID,
        // so the screen finishes.
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        restorePreferences();

        mResponseIntent = new Intent();
        mResponseIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Set before any user action so that leaving with Back reports cancellation and the host
        // drops a newly placed widget.
        setResult(RESULT_CANCELED, mResponseIntent);
    }

    @Override
    protected void onDestroy() {

        Log.d(LOG_TAG, "onDestroy");

        // Saving the camera target path here lets restorePreferences recover it if the activity is
        // recreated before the camera result arrives.
        SharedPreferences sp = getSharedPreferences(BABY_WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(IMAGE_PATH_DCIM, imagePathDCIM);
        editor.commit();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSelect:

                Log.d(LOG_TAG, "buttonSelect");

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chosen content URI comes back in onActivityResult under
                // SELECT_A_PHOTO_REQUEST.
                startActivityForResult(Intent.createChooser(intent, ""), SELECT_A_PHOTO_REQUEST);

                break;

            case R.id.buttonTakeAPhoto:

                Log.d(LOG_TAG, "buttonTakeAPhoto");

                Intent intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes the full image to the DCIM file named by setImageUri, so the
                // result Intent is not read; the path is kept in imagePathDCIM.
                intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                startActivityForResult(intentPhoto, TAKE_A_PHOTO_REQUEST);

                break;

            case R.id.buttonOK:

                Log.d(LOG_TAG, "buttonOK");

                updateResult();

                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(LOG_TAG, "onActivityResult");

        if (resultCode != RESULT_CANCELED) {
            if (requestCode == SELECT_A_PHOTO_REQUEST) {
                Log.d(LOG_TAG, data.getData().toString());
                Log.d(LOG_TAG, data.getDataString());

                // setImageUri is called only to update imagePathDCIM; the picked URI is resolved
                // to a file path and copied to the private file, whose path getFileName also
                // stores in imagePath.
                setImageUri();

                ImageProcessing.copyFile(FilePathUtils.getPath(WidgetConfigurationActivity.this, data.getData()), getFileName());
                mImageViewPhoto.setImageBitmap(ImageProcessing.decodeFile(getFileName()));

            } else if (requestCode == TAKE_A_PHOTO_REQUEST) {
                Log.d(LOG_TAG, "imagePathDCIM = " + imagePathDCIM + " getFileName() = " + getFileName());
                // Copies the camera output from DCIM into the widget's private file, so the saved
                // photo path never points into shared storage.
                ImageProcessing.copyFile(imagePathDCIM, getFileName());
                mImageViewPhoto.setImageBitmap(ImageProcessing.decodeFile(getFileName()));
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Loads the saved values for mAppWidgetId into the form, defaulting to an empty name and
     * today's date; stored months are 1-based, so one is subtracted for DatePicker, e.g. a stored
     * 3 (March) becomes 2.
     */
    private void restorePreferences() {

        SharedPreferences sp = getSharedPreferences(BABY_WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        String babyName = sp.getString(BABY_NAME + mAppWidgetId, "");
        DateTime dateTime = new DateTime();
        int day = sp.getInt(DAY_OF_BIRTH + mAppWidgetId, dateTime.getDayOfMonth());
        int month = sp.getInt(MONTH_OF_BIRTH + mAppWidgetId, dateTime.getMonthOfYear());
        int year = sp.getInt(YEAR_OF_BIRTH + mAppWidgetId, dateTime.getYear());

        imagePath = sp.getString(PATH_TO_PHOTO + mAppWidgetId, "");
        if (!imagePath.equals(""))
            mImageViewPhoto.setImageBitmap(ImageProcessing.decodeFile(imagePath));

        mEditTextName.setText(babyName);
        mDatePicker.updateDate(year, month - 1, day);

        imagePathDCIM = sp.getString(IMAGE_PATH_DCIM, "");
    }

    /**
     * Commits every field synchronously before redrawing, because updateWidget reads them back
     * from the same preferences; DatePicker months are 0-based, so adding one stores January as 1.
     */
    private void updateResult() {

        SharedPreferences sp = getSharedPreferences(BABY_WIDGET_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(BABY_NAME + mAppWidgetId, mEditTextName.getText().toString());
        editor.putInt(DAY_OF_BIRTH + mAppWidgetId, mDatePicker.getDayOfMonth());
        editor.putInt(MONTH_OF_BIRTH + mAppWidgetId, mDatePicker.getMonth() + 1);
        editor.putInt(YEAR_OF_BIRTH + mAppWidgetId, mDatePicker.getYear());
        Log.d(LOG_TAG, "imagePath = " + imagePath);
        // imagePath keeps the restored path unless a photo was picked or taken in this session, in
        // which case getFileName has replaced it.
        editor.putString(PATH_TO_PHOTO + mAppWidgetId, imagePath);
        editor.commit();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfigurationActivity.this);
        BabyWidget.updateWidget(WidgetConfigurationActivity.this, appWidgetManager, sp, mAppWidgetId);

        setResult(RESULT_OK, mResponseIntent);

        finish();
    }

    /**
     * Builds the camera target in the public DCIM folder, e.g. photo7.png for widget 7, and
     * records its absolute path in imagePathDCIM as a side effect.
     */
    public Uri setImageUri() {
        // Store image in dcim
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", PHOTO_FILENAME + mAppWidgetId + ".png");
        Uri imgUri = Uri.fromFile(file);
        imagePathDCIM = file.getAbsolutePath();
        Log.d(LOG_TAG, "imagePathDCIM = " + imagePathDCIM);
        return imgUri;
    }

    /**
     * Returns this widget's app-private copy path and stores it in imagePath, so any call makes
     * that file the widget's photo on the next save.
     */
    private String getFileName() {
        File file = new File(getFilesDir(), PHOTO_FILENAME + mAppWidgetId + ".png");
        imagePath = file.getAbsolutePath();
        return imagePath;
    }
}
