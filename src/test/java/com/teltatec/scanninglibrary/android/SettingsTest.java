/*
 * Robolectric tests that drive the settings screens through their real views and check two things:
 * what lands in the "preferences" SharedPreferences file, and what later screens do with it. Those
 * later screens are the crop screen, new document folders, the email hints and the camera at
 * start. Each test reaches its screen the way a user would, from TestDocuments.startApp and the
 * main menu. Activities that a screen starts are caught by the shadow and then built by hand from
 * the captured intent. After every click the main looper is idled so posted work runs before the
 * asserts. Helpers find list rows by their text1 title, dialog choices by radio label after a
 * forced layout, and footer chips by their shown text.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraActivity;
import com.teltatec.scanninglibrary.android.document_controls.DocumentPasswordActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.SettingsActivity;
import com.teltatec.scanninglibrary.android.setting_controls.SuggestFeatureActivity;
import com.teltatec.scanninglibrary.android.setting_controls.TermsWebViewActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanFileEmailSettingsActivity;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanPathCreatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.solovyev.android.checkout.Billing;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import unnamed.ScanStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a fresh application, so preferences written in one test, like the
 * start_with_camera flag, do not carry into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void pageSizeAndAttachmentSizeChoicesAreStoredAndTheCropScreenUsesThePageSize() throws Exception {
        // Settings are opened through the main screen's menu, so the activity is built from the
        // intent the app itself starts.
        SettingsActivity settings = openSettings(TestDocuments.startApp());

        clickRow(settings, "Default Page Size");
        chooseInDialog("A4");
        clickRow(settings, "Attachment Size");
        chooseInDialog("Small (30%)");

        // The two choices are stored differently: the page size as its label string, the
        // attachment size as the bare percentage 30 rather than the label "Small (30%)".
        assertEquals("A4", prefs().getString("page_size", null));
        assertEquals(30, prefs().getInt("attachment_size", 0));
        // rowValue rebuilds the row from the adapter, so these checks prove the list's subtitles
        // were refreshed once the dialogs closed.
        assertEquals("A4", rowValue(settings, "Default Page Size"));
        assertEquals("Small (30%)", rowValue(settings, "Attachment Size"));
        // The dialog opens again on the stored choice.
        clickRow(settings, "Default Page Size");
        // The dialog is measured and laid out first, because a list inside it creates its radio
        // rows only during layout; before that radio would find nothing.
        assertTrue(radio(layOut(ShadowDialog.getLatestDialog()), "A4").isChecked());

        // The crop screen is reached by an outside share, not through settings, and its page_size
        // label must show the stored "A4".
        CornerSelectionActivity crop = cropSharedImage();
        assertEquals("A4", ((TextView) crop.findViewById(R.id.page_size)).getText().toString());
    }

    @Test
    public void fileNameAndSubjectTemplatesNameNewDocumentsAndEmails() throws Exception {
        MTScanFileEmailSettingsActivity fileEmail = openFileEmailSettingsUpgraded();
        // Earlier starts are cleared so the next lookup sees only what this tap starts.
        shadowOf(fileEmail).clearNextStartedActivities();
        // The container is driven by a down/up touch pair via tap, not performClick.
        tap(fileEmail.findViewById(R.id.file_name_template_container));
        Intent creatorIntent = shadowOf(fileEmail).getNextStartedActivityForResult().intent;
        // A second started-for-result activity here would mean one tap opened the editor twice.
        assertNull(shadowOf(fileEmail).getNextStartedActivityForResult()); // one tap, one editor
        MTScanPathCreatorActivity creator = Robolectric.buildActivity(MTScanPathCreatorActivity.class, creatorIntent).setup().get();

        creator.findViewById(R.id.template_clear_button).performClick();
        // After the clear button empties the template, child 0 of the chip layout is an editable
        // text chip, which receives the literal "Scan-".
        ViewGroup chips = creator.findViewById(R.id.filename_template_flexbox_layout);
        ((EditText) chips.getChildAt(0).findViewById(R.id.tag_layout_text)).setText("Scan-");
        // The Year chip appends a tag. The preview expands it with the same yyyy pattern the test
        // formats on the next line, giving "Scan-" plus the current year.
        clickFooterChip(creator, "Year");
        String year = new SimpleDateFormat("yyyy").format(new Date());
        assertEquals("Scan-" + year, ((TextView) creator.findViewById(R.id.filename_preview_text)).getText().toString());
        creator.onBackPressed();
        // The stored template keeps the tag in brackets ("Scan-[Year]"); only the preview and the
        // hints expand it.
        assertEquals("Scan-[Year]", prefs().getString("default_filename_path", null));

        // The editor's result comes back as cancelled with no data, yet the hints still change.
        // The file-and-email screen therefore takes them from the stored template, not from the
        // result.
        shadowOf(fileEmail).receiveResult(creatorIntent, Activity.RESULT_CANCELED, null);
        assertEquals("Scan-" + year, text(fileEmail, R.id.file_name_path_hint));
        // No subject template was set, so the subject hint follows the filename template with
        // ".pdf" appended.
        assertEquals("Scan-" + year + ".pdf", text(fileEmail, R.id.email_subject_hint));

        // A document created from a shared image gets a folder named by the expanded template plus
        // DOCUMENT_DIRECTORY_EXTENSION. On failure the message lists what the documents directory
        // does hold.
        cropSharedImage();
        assertTrue(Arrays.toString(ScanStorage.getInstance().getDocumentsDir().list()),
                new File(ScanStorage.getInstance().getDocumentsDir(), "Scan-" + year + MTScanDocument.DOCUMENT_DIRECTORY_EXTENSION).isDirectory());
    }

    @Test
    public void emailMyselfAddressAndSignatureAreStored() throws Exception {
        MTScanFileEmailSettingsActivity fileEmail = openFileEmailSettingsUpgraded();

        // The email-me row opens a dialog with a user_email field, and its positive button
        // validates the text.
        fileEmail.findViewById(R.id.email_me_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText address = dialog.findViewById(R.id.user_email);
        address.setText("not an address");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An invalid address leaves the dialog open and stores nothing.
        assertTrue(dialog.isShowing());
        address.setText("me@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the store and the hint update, posted after the valid click, run before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertEquals("me@example.com", prefs().getString("email", null));
        // The hint under the row is shown only once an address is stored, and it shows that
        // address.
        assertEquals(View.VISIBLE, fileEmail.findViewById(R.id.email_me_hint).getVisibility());
        assertEquals("me@example.com", text(fileEmail, R.id.email_me_hint));

        EditText signature = fileEmail.findViewById(R.id.email_signature_edittext);
        signature.performClick();
        signature.setText("Sent by me");
        // The signature is read from preferences only after onBackPressed, the point at which this
        // test expects the screen to have saved it.
        fileEmail.onBackPressed();
        assertEquals("Sent by me", prefs().getString("signature", null));
    }

    @Test
    public void aCityThatCannotBeFoundShowsTheLocationError() throws Exception {
        // openFileNameCreator goes through the upgraded file-and-email screen to reach the
        // template editor.
        MTScanPathCreatorActivity creator = openFileNameCreator();
        // Clicking the City chip makes the editor wait for a location, so it reacts to the
        // simulated fix below.
        clickFooterChip(creator, "City");
        ShadowLooper.idleMainLooper();

        LocationManager locationManager = (LocationManager) creator.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.76);
        location.setLongitude(4.83);
        location.setTime(System.currentTimeMillis());
        // The fix goes through the shadow of the activity's own LocationManager, with the current
        // time. The test expects no city to come from it, so the error dialog must appear.
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // AppStart.shownTexts gathers the texts shown under the dialog's decor view, so the
        // message is matched wherever the dialog lays it out.
        assertTrue(AppStart.shownTexts(error.getWindow().getDecorView())
                .contains("Your location could not be found. The last known city is used."));
        // With no city found and none stored, the preview still ends with the word "City".
        assertTrue(text(creator, R.id.filename_preview_text).endsWith("City"));
    }

    @Test
    public void locationOffOpensTheLocationSettingsAndFallsBackToTheLastCity() throws Exception {
        // Location is switched off on the application's LocationManager before the editor is
        // built, so the editor sees it off from its first check.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        // default_city_value is the fallback city the editor uses when it cannot get a location.
        prefs().edit().putString("default_city_value", "Lyon").commit();
        MTScanPathCreatorActivity creator = openFileNameCreator();
        clickFooterChip(creator, "City");
        ShadowLooper.idleMainLooper();

        // With location off, the City chip starts the system location settings for a result
        // instead of waiting for a fix.
        Intent locationSettings = shadowOf(creator).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, locationSettings.getAction());
        // Returning cancelled from the settings makes the editor fall back to the stored city,
        // which then ends the preview text.
        shadowOf(creator).receiveResult(locationSettings, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(text(creator, R.id.filename_preview_text).endsWith("Lyon"));
    }

    @Test
    public void startWithCameraOpensTheCameraAtStart() throws Exception {
        // As the settings row stores it (see rowsAndFooterOpenTheirScreens...), in an earlier session.
        prefs().edit().putBoolean("start_with_camera", true).commit();
        // startApp is expected to launch the camera for a result at once when the flag is set.
        MTScanMainActivity main = TestDocuments.startApp();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerCameraActivity.class.getName(), camera.getComponent().getClassName());
    }

    @Test
    public void rowsAndFooterOpenTheirScreensAndTheSupportEmailCarriesTheDeviceDetails() throws Exception {
        SettingsActivity settings = openSettings(TestDocuments.startApp());
        assertTrue(text(settings, R.id.setting_version_text).startsWith(settings.getString(R.string.jotnot) + "-"));
        assertTrue(text(settings, R.id.setting_copyright_text).contains(new SimpleDateFormat("yyyy").format(new Date())));
        // Toggling the row updates both its "On" subtitle and the start_with_camera key that the
        // camera-at-start test preloads.
        clickRow(settings, "Start with Camera");
        assertEquals("On", rowValue(settings, "Start with Camera"));
        assertTrue(prefs().getBoolean("start_with_camera", false));

        clickRow(settings, "Cloud Accounts");
        // Cloud Accounts is a plain startActivity, so getNextStartedActivity finds it, not the
        // for-result list.
        assertEquals(CloudAccountActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        clickRow(settings, "App Lock");
        AlertDialog lock = (AlertDialog) ShadowDialog.getLatestDialog();
        // App Lock offers a list. Item 0 starts DocumentPasswordActivity with simple_password set
        // to true.
        lock.getListView().performItemClick(null, 0, 0);
        Intent pin = shadowOf(settings).getNextStartedActivity();
        assertEquals(DocumentPasswordActivity.class.getName(), pin.getComponent().getClassName());
        assertTrue(pin.getBooleanExtra("simple_password", false));

        clickRow(settings, "Suggest a Feature");
        // The suggestion screen is built from the captured intent, and its WebView must have
        // loaded a forms URL.
        Activity suggest = Robolectric.buildActivity(SuggestFeatureActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf((WebView) suggest.findViewById(R.id.form_webView)).getLastLoadedUrl().startsWith("https://docs.google.com/forms/"));
        // The privacy link is a view of its own outside the settings list, so it is clicked by id
        // rather than through clickRow.
        settings.findViewById(R.id.privacy_text).performClick();
        Activity privacy = Robolectric.buildActivity(TermsWebViewActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("https://www.docscanner.example/privacy-app.html",
                shadowOf((WebView) privacy.findViewById(R.id.terms_web_view)).getLastLoadedUrl());

        clickRow(settings, "Contact Support");
        // Contact Support starts a chooser, and the email intent sits inside it as EXTRA_INTENT.
        Intent email = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString(R.string.jotnot_support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must name the OS label with the release, the activity name and the device
        // label. The body is the assert message, so a failure prints it.
        assertTrue(body, body.contains(settings.getString(R.string.android) + " " + android.os.Build.VERSION.RELEASE) && body.contains("SettingsActivity")
                && body.contains(settings.getString(R.string.device)));
    }

    // --- helpers ---

    private static SharedPreferences prefs() {
        // The file name "preferences" in private mode is the file the asserts above read and the
        // earlier tests preload.
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SettingsActivity openSettings(MTScanMainActivity main) {
        // Clicking the item through the shadow runs the menu handler, and the started intent is
        // then used to build the screen.
        shadowOf(main).clickMenuItem(R.id.setting);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static MTScanFileEmailSettingsActivity openFileEmailSettingsUpgraded() throws Exception {
        // The purchase is recorded before the app starts, and a one-page document with a PDF is
        // made, before settings are opened.
        Billing.recordTestPurchase(RuntimeEnvironment.getApplication(), "pro_upgrade");
        TestDocuments.makeWithPdf("Receipt", 1);
        SettingsActivity settings = openSettings(TestDocuments.startApp());
        // The row title is looked up from the same string resource as the file-and-email screen's
        // title, so it follows translations.
        clickRow(settings, settings.getString(R.string.email_filename_activity_title));
        return Robolectric.buildActivity(MTScanFileEmailSettingsActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
    }

    private static MTScanPathCreatorActivity openFileNameCreator() throws Exception {
        MTScanFileEmailSettingsActivity fileEmail = openFileEmailSettingsUpgraded();
        tap(fileEmail.findViewById(R.id.file_name_template_container));
        MTScanPathCreatorActivity creator = Robolectric.buildActivity(MTScanPathCreatorActivity.class,
                shadowOf(fileEmail).getNextStartedActivityForResult().intent).setup().get();
        // Before the creator is returned, the default-template container is clicked once.
        creator.findViewById(R.id.default_file_name_template_container).performClick();
        return creator;
    }

    /** A finger's tap: down, then up. */
    private static void tap(View view) {
        // obtain takes downTime, eventTime, action, x, y and metaState: down at 0 ms and up at 50
        // ms, both at point (1,1) inside the view. The standard View touch handling posts the
        // click on ACTION_UP, which is why the looper is idled afterwards.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static View row(SettingsActivity settings, String title) {
        ListView list = settings.findViewById(R.id.settings_list_view);
        // Each position gets a fresh view from getView with a null convertView, so rows outside
        // the visible part are found too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Titles must match exactly. The first matching row wins, and if none matches an
            // AssertionError names the missing title.
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void clickRow(SettingsActivity settings, String title) {
        row(settings, title).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String rowValue(SettingsActivity settings, String title) {
        // Each call rebuilds the row, so the subtitle reflects the adapter's current data, not a
        // cached view.
        return ((TextView) row(settings, title).findViewById(android.R.id.text2)).getText().toString();
    }

    private static View layOut(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        // Width is exactly 1080 px and height at most 2400 px. The layout then uses the measured
        // height, so the whole dialog gets real bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        return root;
    }

    private static android.widget.RadioButton radio(View root, String label) {
        List<View> found = new ArrayList<>();
        // collect walks the tree depth-first, and the first RadioButton whose text equals the
        // label is returned.
        collect(root, found);
        for (View view : found) {
            if (view instanceof android.widget.RadioButton && ((TextView) view).getText().toString().equals(label)) {
                return (android.widget.RadioButton) view;
            }
        }
        throw new AssertionError("no choice " + label);
    }

    private static void chooseInDialog(String label) {
        // The latest dialog must be an AlertDialog. Choosing a radio alone is not enough; the
        // positive button commits it, and idling runs what it posts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        radio(layOut(dialog), label).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void clickFooterChip(MTScanPathCreatorActivity creator, String label) {
        ViewGroup footer = creator.findViewById(R.id.tags_footer_chips_grid_view);
        // The footer is given a fixed 4000 by 200 px size so every chip gets measured and laid out
        // before being searched.
        footer.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        footer.layout(0, 0, 4000, 200);
        for (int i = 0; i < footer.getChildCount(); i++) {
            // A chip matches when any text shown inside it equals the label. If none does, the
            // error lists all the footer's texts.
            if (AppStart.shownTexts(footer.getChildAt(i)).contains(label)) {
                footer.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no chip " + label + " in " + AppStart.shownTexts(footer));
    }

    private static void collect(View view, List<View> out) {
        // The parent is added before its children, so the list is in pre-order.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Another app shares a photo with the crop screen, as the manifest's SEND image/* filter lets it. */
    private static CornerSelectionActivity cropSharedImage() throws Exception {
        // A 400 by 520 page bitmap is written as a JPEG at quality 90 into the cache directory.
        // Its file Uri is then sent with an explicit ACTION_SEND intent of type image/jpeg.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            TestDocuments.page(400, 520).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
                .setClass(RuntimeEnvironment.getApplication(), CornerSelectionActivity.class);
        CornerSelectionActivity crop = Robolectric.buildActivity(CornerSelectionActivity.class, share).setup().get();
        ShadowLooper.idleMainLooper();
        return crop;
    }
}
