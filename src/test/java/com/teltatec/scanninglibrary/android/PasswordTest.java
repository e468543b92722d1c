/*
 * Robolectric tests cover a document's password, which is set and confirmed on the document
 * screen, asked before the document opens or prints, then removed. They also cover the app lock
 * chosen in the settings as a PIN, a password or the device credential. The helpers next and back
 * step ActivityControllers through pause, start, stop and resume in the order the system uses when
 * one screen covers or uncovers another. A minute away is simulated by moving the stored
 * "password_protection_date" back 61000 ms rather than advancing a clock. The tests read the app's
 * state from the preferences keys "manzana", "app_password_on", "app_password_simple" and
 * "mtscan_device_locked".
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.lambdaworks.crypto.SCryptUtil;
import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.DocumentPasswordActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.setting_controls.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.ScanStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A document's password (set, asked before opening and printing, removed) and the app lock. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Test
    public void documentPasswordIsSetTwiceThenAskedBeforeTheDocumentOpensAndRemoved() throws Exception {
        TestDocuments.make("Private", 1);
        MTScanMainActivity main = TestDocuments.startApp();
        row(main).performClick();
        MTScanDocumentActivity screen = open(main, MTScanDocumentActivity.class);
        shadowOf(screen).clickMenuItem(R.id.document_password);
        DocumentPasswordActivity lock = open(screen, DocumentPasswordActivity.class);
        // Three characters are refused before any confirmation is asked.
        enter(lock, "abc");
        assertEquals("Use at least 4 characters.", error(lock));
        // A first entry followed by a different second one is rejected as a mismatch, and the
        // entry restarts.
        enter(lock, "secret1");
        enter(lock, "secret2");
        assertEquals("Passwords did not match.", error(lock));
        // Two matching entries set the password and close the screen.
        enter(lock, "secret1");
        enter(lock, "secret1");
        assertTrue(lock.isFinishing());
        // Reading the document back from disk shows the password was saved, not only held in
        // memory.
        assertEquals("secret1", reread("Private").getDocumentPassword());

        // A new start shows the now-protected document, so tapping it asks for the password first.
        main = TestDocuments.startApp();
        row(main).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3243, asked.requestCode);
        DocumentPasswordActivity verify = Robolectric.buildActivity(DocumentPasswordActivity.class, asked.intent).setup().get();
        enter(verify, "secret2");
        // A wrong password shows the error and keeps the screen open.
        assertEquals("Wrong password. Try again.", error(verify));
        assertFalse(verify.isFinishing());
        enter(verify, "secret1");
        // The verify screen's result, passed back to the main screen, leads it on to the document
        // screen.
        shadowOf(main).receiveResult(asked.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        screen = open(main, MTScanDocumentActivity.class);

        // On a protected document the same menu item removes the password, and it asks for the
        // current one first.
        shadowOf(screen).clickMenuItem(R.id.document_password);
        DocumentPasswordActivity unlock = open(screen, DocumentPasswordActivity.class);
        enter(unlock, "wrong");
        assertFalse(unlock.isFinishing());
        // A wrong entry leaves the document protected on disk.
        assertTrue(reread("Private").checkIfProtected());
        enter(unlock, "secret1");
        assertTrue(unlock.isFinishing());
        assertFalse(reread("Private").checkIfProtected());
    }

    @Test
    public void printAsksForTheDocumentsPassword() throws Exception {
        TestDocuments.make("Private", 1).setDocumentPassword("secret1");
        MTScanMainActivity main = TestDocuments.startApp();
        row(main).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        DocumentPasswordActivity verify = Robolectric.buildActivity(DocumentPasswordActivity.class, asked.intent).setup().get();
        enter(verify, "secret1");
        // The result is passed as RESULT_OK explicitly, with the verify screen's data.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
        MTScanDocumentActivity screen = open(main, MTScanDocumentActivity.class);

        shadowOf(screen).clickMenuItem(R.id.share);
        idle();
        GridView options = ShadowDialog.getLatestDialog().findViewById(R.id.share_grid_view);
        // The test takes the fourth share option as print and clicks it through the grid with a
        // freshly built view for that position.
        options.performItemClick(options.getAdapter().getView(3, null, options), 3, 0);
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = ask.findViewById(R.id.print_password_text);
        field.setText("wrong");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password keeps the dialog open and puts the error on its input layout.
        assertTrue(ask.isShowing());
        assertEquals("Passwords did not match.", String.valueOf(((TextInputLayout) ask.findViewById(R.id.print_password_layout)).getError()));
        field.setText("secret1");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The right password closes the dialog.
        assertFalse(ask.isShowing());
    }

    @Test
    public void pinSetInTheSettingsLocksTheAppWhenItComesBackAfterAMinute() throws Exception {
        TestDocuments.make("Receipt", 1);
        ActivityController<MTScanMainActivity> main = launch();
        ActivityController<SettingsActivity> settings = settings(main);
        // With no lock set yet, the first choice in the app lock dialog opens the PIN set-up
        // screen.
        choose(appLock(settings.get()), 0);
        ActivityController<DocumentPasswordActivity> set = next(settings, DocumentPasswordActivity.class);
        pin(set.get(), "1234");
        pin(set.get(), "1234");
        // The screen finishes only after the PIN is stored, which need not happen within one idle,
        // so this polls.
        waitFor(() -> set.get().isFinishing());
        // The stored value starts with the prefix of SCryptUtil's scrypt output, so a hash is
        // kept, not the digits.
        assertTrue(prefs().getString("manzana", "").startsWith("$s0$"));
        assertTrue(prefs().getBoolean("app_password_on", false) && prefs().getBoolean("app_password_simple", false));
        back(set, settings);
        // The settings row now shows the chosen lock type.
        assertEquals("4-digit PIN", appLockValue(settings.get()));
        settings.get().finish();
        back(settings, main);
        // Coming back within the minute starts no lock screen.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // Home, a minute away (the app's clock is the stored time), and back from the launcher.
        main.pause().stop();
        // 61000 ms is one second past a minute, so the resume below sees the app as away long
        // enough to lock.
        prefs().edit().putLong("password_protection_date", prefs().getLong("password_protection_date", 0) - 61000).apply();
        main.restart().start().resume();
        ActivityController<DocumentPasswordActivity> lock = next(main, DocumentPasswordActivity.class);
        // A PIN lock shows the digit layout.
        assertEquals(View.VISIBLE, lock.get().findViewById(R.id.simple_password_layout).getVisibility());
        pin(lock.get(), "9999");
        // A wrong PIN shows the error message and keeps the lock open.
        waitFor(() -> lock.get().findViewById(R.id.password_error_message).getVisibility() == View.VISIBLE);
        assertFalse(lock.get().isFinishing());
        pin(lock.get(), "1234");
        waitFor(() -> lock.get().isFinishing());
        back(lock, main);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // After unlocking, the main screen is back and shows its document.
        assertTrue(AppStart.shownTexts(main.get().getWindow().getDecorView()).contains("Receipt"));
    }

    @Test
    public void passwordLockShowsAtLaunchAndIsChangedThenTurnedOffInTheSettings() throws Exception {
        // A scrypt hash with N 1024, r 8 and p 1 and the on flag are stored before launch, so the
        // lock shows at the very first start.
        prefs().edit().putString("manzana", SCryptUtil.scrypt("opensesame", 1024, 8, 1))
                .putBoolean("app_password_on", true).apply();
        ActivityController<MTScanMainActivity> main = launch();
        ActivityController<DocumentPasswordActivity> lock = next(main, DocumentPasswordActivity.class);
        // Back does not dismiss the lock screen.
        lock.get().onBackPressed();
        assertFalse(lock.get().isFinishing());
        enter(lock.get(), "sesame");
        waitFor(() -> error(lock.get()) != null);
        assertFalse(lock.get().isFinishing());
        enter(lock.get(), "opensesame");
        waitFor(() -> lock.get().isFinishing());
        back(lock, main);

        ActivityController<SettingsActivity> settings = settings(main);
        // With a lock on, the second choice changes it: the current password is asked first, then
        // the hint switches to the new one.
        choose(appLock(settings.get()), 1);
        ActivityController<DocumentPasswordActivity> changing = next(settings, DocumentPasswordActivity.class);
        DocumentPasswordActivity change = changing.get();
        enter(change, "opensesame");
        waitFor(() -> ((TextInputLayout) change.findViewById(R.id.password_text_input_layout)).getHint().toString().equals("Enter new password"));
        // The new password is entered twice to confirm it.
        enter(change, "newsecret");
        enter(change, "newsecret");
        waitFor(change::isFinishing);
        back(changing, settings);

        // The first choice now turns the lock off and asks the current password: the old one is
        // refused and the changed one accepted.
        choose(appLock(settings.get()), 0);
        DocumentPasswordActivity off = next(settings, DocumentPasswordActivity.class).get();
        enter(off, "opensesame");
        waitFor(() -> error(off) != null);
        enter(off, "newsecret");
        waitFor(off::isFinishing);
        assertFalse(prefs().getBoolean("app_password_on", true));
        // Turning the lock off clears the flag and leaves an empty string as the stored hash.
        assertEquals("", prefs().getString("manzana", null));
    }

    @Test
    public void deviceLockIsAskedThroughTheKeyguardAndDropsWhenTheDeviceLockIsGone() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // The device must report a secure lock for the device-credential choice to take effect.
        shadowOf(keyguard).setIsDeviceSecure(true);
        ActivityController<MTScanMainActivity> main = launch();
        ActivityController<SettingsActivity> settings = settings(main);
        choose(appLock(settings.get()), 2);
        ShadowActivity.IntentForResult confirm = shadowOf(settings.get()).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.DEVICE_PASSWORD_REQUEST_CODE, confirm.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());
        // Stands in for the user confirming the device credential; the settings screen then
        // records both flags.
        shadowOf(settings.get()).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        assertTrue(prefs().getBoolean("app_password_on", false) && prefs().getBoolean("mtscan_device_locked", false));
        settings.get().finish();
        back(settings, main);

        // After a minute away the main screen asks for the device credential itself, with its own
        // request code.
        awayAMinute(main);
        confirm = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(9993, confirm.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());
        // The main screen is stopped while the confirmation covers it, gets the result, then
        // restarts, as the system orders it.
        main.pause().stop();
        shadowOf(main.get()).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        main.restart().start().resume();

        // Once the device has no secure lock, the next return starts nothing and both flags are
        // cleared.
        shadowOf(keyguard).setIsDeviceSecure(false);
        awayAMinute(main);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertFalse(prefs().getBoolean("app_password_on", true) || prefs().getBoolean("mtscan_device_locked", true));
    }

    // --- the app's screens, as the system runs them ---

    @SuppressWarnings("unchecked")
    private static ActivityController<MTScanMainActivity> launch() throws Exception {
        // Permissions and graphics are prepared first; the launcher intent then starts whichever
        // activity AppStart.launcherClass() returns.
        TestDocuments.grantPermissions();
        AppStart.warmUpGraphics();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The cast through a wildcard retypes the controller, and holds only if the launcher class
        // is MTScanMainActivity.
        ActivityController<MTScanMainActivity> main = (ActivityController<MTScanMainActivity>)
                (ActivityController<?>) Robolectric.buildActivity(AppStart.launcherClass(), intent).setup();
        idle();
        return main;
    }

    /** The screen the activity started: the old one pauses, the new one shows, the old one stops. */
    private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // started.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The old screen pauses before the new one is set up, and stops only after it shows, as
        // the system orders it.
        from.pause();
        ActivityController<T> to = Robolectric.buildActivity(type, intent).setup();
        from.stop();
        idle();
        return to;
    }

    /** A finished screen goes, and the one below it comes back. */
    private static void back(ActivityController<?> from, ActivityController<?> to) {
        // The finished screen pauses, the one below restarts and resumes, then the finished one
        // stops and is destroyed.
        from.pause();
        to.restart().start().resume();
        from.stop().destroy();
        idle();
    }

    private static void awayAMinute(ActivityController<MTScanMainActivity> main) {
        // Same minute-away step as the PIN test, used twice by the device-lock test.
        main.pause().stop();
        prefs().edit().putLong("password_protection_date", prefs().getLong("password_protection_date", 0) - 61000).apply();
        main.restart().start().resume();
        idle();
    }

    private static ActivityController<SettingsActivity> settings(ActivityController<MTScanMainActivity> main) {
        // Opens the settings from the main screen's menu and moves to the settings screen.
        shadowOf(main.get()).clickMenuItem(R.id.setting);
        return next(main, SettingsActivity.class);
    }

    private static AlertDialog appLock(SettingsActivity settings) {
        ListView list = settings.findViewById(R.id.settings_list_view);
        // The fourth settings row is the app lock entry; its view is built from the adapter and
        // clicked, and the dialog it opens is returned.
        list.getAdapter().getView(3, null, list).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String appLockValue(SettingsActivity settings) {
        ListView list = settings.findViewById(R.id.settings_list_view);
        // Reads the row's second line, the lock type now chosen.
        return ((TextView) list.getAdapter().getView(3, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    private static void choose(Dialog dialog, int which) {
        ListView items = ((AlertDialog) dialog).getListView();
        // Clicks the dialog item at the given index, passing that index as both position and id.
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
        idle();
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Takes the screen started for a result and builds it from that intent after checking its
        // class.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T to = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return to;
    }

    private static View row(MTScanMainActivity main) {
        ListView list = main.findViewById(R.id.document_list_view);
        // Builds the first row from the adapter with no recycled view rather than reading the
        // shown list.
        return list.getAdapter().getView(0, null, list);
    }

    /** Types into the password field and presses the keyboard's action key. */
    private static void enter(DocumentPasswordActivity screen, String text) {
        EditText field = screen.findViewById(R.id.password_edit_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Types a PIN's digits, as the keyboard puts each into the first digit's field. */
    private static void pin(DocumentPasswordActivity screen, String digits) {
        EditText first = screen.findViewById(R.id.first_digit_view);
        for (char digit : digits.toCharArray()) {
            first.append(String.valueOf(digit));
        }
        idle();
    }

    private static String error(DocumentPasswordActivity screen) {
        CharSequence error = ((TextInputLayout) screen.findViewById(R.id.password_text_input_layout)).getError();
        // Gives null for a missing or empty error, so waiting for a non-null result means waiting
        // for a shown message.
        return error == null || error.length() == 0 ? null : error.toString();
    }

    private static MTScanDocument reread(String name) {
        // Builds a new document object from the document's directory on disk, so it reflects what
        // was saved.
        return new MTScanDocument(new File(ScanStorage.getInstance().getDocumentsDir(), name + MTScanDocument.DOCUMENT_DIRECTORY_EXTENSION), false);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 20 ms real sleep and a 100 ms looper idle, about 10 s, before the
        // final assert fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
