/*
 * Robolectric tests that drive the app's Pro-upgrade gates and its rating card through the main
 * screen, settings and file and e-mail settings. Each test first puts documents on disk and, when
 * needed, records a "pro_upgrade" purchase with Billing.recordTestPurchase, then starts the app
 * and idles the main looper so answers posted there arrive. The tests check three things:
 * JotNotScannerApplication.didUserUpgraded, the "upgraded" key in the "preferences"
 * SharedPreferences, and which upgrade views are visible. The rating-card tests start an already
 * upgraded app with two documents and reach the card by going to settings and back, since the card
 * stays hidden on the first opening.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.teltatec.jotnotlite.android.AppStart;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.setting_controls.SettingsActivity;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanFileEmailSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.solovyev.android.checkout.Billing;

import java.util.List;

import unnamed.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner gives every test a new application, so purchases, preferences and
 * documents from one test do not reach the next.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * The dialog text every unpaid gate shows here. assertShowsOnly compares it with the dialog's
     * first shown text, so a change of wording fails every gate check at once.
     */
    private static final String UNAVAILABLE = "Purchases are not available right now.";

    @Test
    public void unpaidGatesOpenTheStoreWhichAnswersUnpaidAndStayShutUntilTheUpgradeIsOwned() throws Exception {
        // Ten one-page documents with PDFs are on disk before startApp, so the list loads them at
        // its start.
        for (int i = 0; i < 10; i++) {
            TestDocuments.makeWithPdf("Doc " + i, 1);
        }
        MTScanMainActivity main = TestDocuments.startApp();
        // The purchase check at start found nothing.
        assertFalse(JotNotScannerApplication.didUserUpgraded());
        // contains rather than getBoolean, so the test proves the key was never written, not just
        // that it reads false.
        assertFalse(prefs().contains("upgraded"));

        View banner = main.findViewById(R.id.pro_upgrade_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner click asks the store, and the store's answer for an unpaid user is the
        // UNAVAILABLE dialog.
        banner.performClick();
        assertShowsOnly(UNAVAILABLE);
        // menuTitle builds the menu anew, so the title matches the purchase state at this moment.
        assertEquals("Export Backup (Pro)", menuTitle(main, R.id.export_jotnot));
        shadowOf(main).clickMenuItem(R.id.export_jotnot);
        assertShowsOnly(UNAVAILABLE);
        shadowOf(main).clickMenuItem(R.id.wifi_sharing);
        assertShowsOnly(UNAVAILABLE);
        // Three failed gates leave the banner in place.
        assertEquals(View.VISIBLE, banner.getVisibility());

        shadowOf(main).clickMenuItem(R.id.setting);
        // clickMenuItem only records the started intent. The test builds SettingsActivity from
        // that intent itself, and setup runs it up to resumed.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_ad_view).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.upgrade_pro_button_container).getVisibility());
        settings.findViewById(R.id.upgrade_pro_button).performClick();
        assertShowsOnly(UNAVAILABLE);

        ListView rows = settings.findViewById(R.id.settings_list_view);
        // getView with no recycled view makes a fresh row, and the click goes to that row view
        // rather than through the ListView's item-click listener.
        rows.getAdapter().getView(fileEmailRow(rows), null, rows).performClick();
        // Settings starts this screen for a result, so its intent comes from
        // getNextStartedActivityForResult.
        MTScanFileEmailSettingsActivity fileEmail = Robolectric.buildActivity(MTScanFileEmailSettingsActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(View.VISIBLE, fileEmail.findViewById(R.id.email_me_upgrade_text).getVisibility());
        fileEmail.findViewById(R.id.email_me_container).performClick();
        assertShowsOnly(UNAVAILABLE);
        // After four gates the user is still unpaid and the key is still absent.
        assertFalse(JotNotScannerApplication.didUserUpgraded());
        assertFalse(prefs().contains("upgraded"));

        // Bought on another device: the store answers "owned", and the Pro labels go at once.
        Billing.recordTestPurchase(main, "pro_upgrade");
        // This gated click after the purchase asks the store again. Idling delivers the "owned"
        // answer, which must hide filename_upgrade_text on the screen that is already open,
        // without rebuilding it.
        fileEmail.findViewById(R.id.file_name_template_container).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, fileEmail.findViewById(R.id.filename_upgrade_text).getVisibility());
    }

    /**
     * The purchase is recorded after settings were built unpaid, so only the upgrade click's store
     * answer can hide the Pro button and the ad.
     */
    @Test
    public void anUpgradeOwnedAlreadyShowsInSettingsAtOnce() throws Exception {
        MTScanMainActivity main = TestDocuments.startApp();
        shadowOf(main).clickMenuItem(R.id.setting);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Billing.recordTestPurchase(main, "pro_upgrade"); // on another device
        settings.findViewById(R.id.upgrade_pro_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, settings.findViewById(R.id.upgrade_pro_button_container).getVisibility());
        // isShown is false when the view or any of its parents is hidden, so this holds however
        // the ad is taken away.
        assertFalse(settings.findViewById(R.id.settings_ad_view).isShown());
    }

    /**
     * With a recorded purchase, the banner click shows the already_purchased_update notice. Only
     * its positive button commits the upgrade.
     */
    @Test
    public void aRecordedPurchaseOpensTheGatesFromTheBannerAndPersists() throws Exception {
        for (int i = 0; i < 10; i++) {
            TestDocuments.makeWithPdf("Doc " + i, 1);
        }
        MTScanMainActivity main = TestDocuments.startApp();
        assertFalse(JotNotScannerApplication.didUserUpgraded());

        Billing.recordTestPurchase(main, "pro_upgrade");
        main.findViewById(R.id.pro_upgrade_banner).performClick();
        ShadowLooper.idleMainLooper();
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice is an androidx AlertDialog; the cast after this line is what makes its
        // positive button reachable.
        assertTrue(AppStart.shownTexts(notice.getWindow().getDecorView()).contains(main.getString(R.string.already_purchased_update)));
        ((androidx.appcompat.app.AlertDialog) notice).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // After the commit, the flag, the persisted key, the hidden banner and the plain
        // export_backup menu title must all agree.
        assertTrue(JotNotScannerApplication.didUserUpgraded());
        assertTrue(prefs().getBoolean("upgraded", false));
        assertEquals(View.GONE, main.findViewById(R.id.pro_upgrade_banner).getVisibility());
        assertEquals(main.getString(R.string.export_backup), menuTitle(main, R.id.export_jotnot));

        shadowOf(main).clickMenuItem(R.id.setting);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Settings built after the upgrade must hide the ad and the Pro button from their first
        // layout.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_ad_view).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.upgrade_pro_button_container).getVisibility());
    }

    @Test
    public void aPurchaseOwnedBeforeIsRestoredAtStart() throws Exception {
        // The purchase exists before startApp, so the purchase check at start alone has to find it
        // and set both the flag and the key.
        Billing.recordTestPurchase(RuntimeEnvironment.getApplication(), "pro_upgrade");
        TestDocuments.makeWithPdf("Receipt", 1);

        TestDocuments.startApp();

        assertTrue(JotNotScannerApplication.didUserUpgraded());
        assertTrue(prefs().getBoolean("upgraded", false));
    }

    @Test
    public void ratingCardShowsWhenDueAndRecordsADismissal() throws Exception {
        ActivityController<MTScanMainActivity> controller = startUpgradedWithTwoDocuments();
        MTScanMainActivity main = controller.get();
        View card = main.findViewById(R.id.rating_layout);
        // Right after setup and idling, the card is still gone; only a later return to the list
        // can show it.
        assertEquals(View.GONE, card.getVisibility()); // not on the first opening

        // The documents were scanned now, within remote config's default interval (an hour).
        returnFromSettings(controller);
        assertEquals(View.VISIBLE, card.getVisibility());

        // The cancel image hides the card and writes rating_shown, a "dismiss" type and today's
        // date as AppUtils.currentDateString formats it. The card then stays gone on the next
        // return.
        main.findViewById(R.id.rating_dialog_cancel_image).performClick();
        assertEquals(View.GONE, card.getVisibility());
        assertTrue(prefs().getBoolean("rating_shown", false));
        assertEquals("dismiss", prefs().getString("scanner_no_rating_type", null));
        assertEquals(AppUtils.currentDateString(), prefs().getString("scanner_rating_dismiss_date", null));
        returnFromSettings(controller);
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void ratingCardNegativeThenPositiveSendsTheFeedbackEmail() throws Exception {
        ActivityController<MTScanMainActivity> controller = startUpgradedWithTwoDocuments();
        MTScanMainActivity main = controller.get();
        returnFromSettings(controller);

        // Negative first turns the card into the feedback question. Positive then starts an intent
        // that carries the e-mail in EXTRA_INTENT, as a chooser does, addressed to
        // jotnot_support_email.
        main.findViewById(R.id.rating_dialog_negative_button).performClick();
        assertEquals(main.getString(R.string.rating_dialog_feedback_message),
                ((TextView) main.findViewById(R.id.rating_dialog_message)).getText().toString());
        main.findViewById(R.id.rating_dialog_positive_button).performClick();
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.jotnot_support_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Scanner feedback"));
        assertEquals(View.GONE, main.findViewById(R.id.rating_layout).getVisibility());
    }

    @Test
    public void ratingCardPositiveTwiceOpensTheStorePage() throws Exception {
        ActivityController<MTScanMainActivity> controller = startUpgradedWithTwoDocuments();
        MTScanMainActivity main = controller.get();
        // A browser is installed to open the store page.
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + main.getPackageName()));
        // A ResolveInfo registered for exactly this view intent makes the package manager find an
        // activity for the store page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(storePage, browser);
        returnFromSettings(controller);

        // The first positive asks for a rating; the second opens the store page and hides the
        // card.
        main.findViewById(R.id.rating_dialog_positive_button).performClick();
        assertEquals(main.getString(R.string.rating_dialog_rate_message),
                ((TextView) main.findViewById(R.id.rating_dialog_message)).getText().toString());
        main.findViewById(R.id.rating_dialog_positive_button).performClick();
        assertEquals(storePage.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertEquals(View.GONE, main.findViewById(R.id.rating_layout).getVisibility());
        // The default is true, so this passes only if false was actually stored.
        assertFalse(prefs().getBoolean("scanner_rating_declined", true));
    }

    // --- helpers ---

    private static SharedPreferences prefs() {
        // Every preference these tests read lives in the file "preferences".
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Finds the row by its shown title instead of by position, so reordering settings rows doesn't
     * break the test. It throws if no row shows the title.
     */
    private static int fileEmailRow(ListView rows) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (AppStart.shownTexts(rows.getAdapter().getView(i, null, rows)).contains(
                    rows.getContext().getString(R.string.email_filename_activity_title))) {
                return i;
            }
        }
        throw new AssertionError("no file and e-mail row");
    }

    /** The title the main screen's menu gives an item, as the framework builds the menu. */
    private static String menuTitle(MTScanMainActivity main, int id) {
        // A bare appcompat MenuBuilder is filled by the activity's own onCreateOptionsMenu. A
        // missing item gives null from findItem, and so a NullPointerException.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        return menu.findItem(id).getTitle().toString();
    }

    /** The latest dialog is showing and says only text (and its dismiss button). */
    private static void assertShowsOnly(String text) {
        // Idling first lets a dialog posted to the main looper appear before getLatestDialog picks
        // the newest one.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = AppStart.shownTexts(dialog.getWindow().getDecorView());
        // Only the first shown text is compared; the dismiss button's label, which comes after it,
        // is not checked.
        assertEquals(text, texts.get(0));
        // Dismissing closes the dialog before the next gate is clicked.
        dialog.dismiss();
    }

    /**
     * Unlike startApp, this keeps the ActivityController, so the tests can pause, stop and restart
     * the activity. The purchase is recorded before launch, so the app starts upgraded.
     */
    private static ActivityController<MTScanMainActivity> startUpgradedWithTwoDocuments() throws Exception {
        Billing.recordTestPurchase(RuntimeEnvironment.getApplication(), "pro_upgrade");
        TestDocuments.makeWithPdf("Receipt", 1);
        TestDocuments.makeWithPdf("Contract", 1);
        TestDocuments.grantPermissions();
        AppStart.warmUpGraphics();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Guards that the class built here is the real launcher activity.
        assertEquals(MTScanMainActivity.class, AppStart.launcherClass());
        ActivityController<MTScanMainActivity> controller = Robolectric.buildActivity(MTScanMainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(JotNotScannerApplication.didUserUpgraded());
        return controller;
    }

    /** The user opens the settings and comes back to the document list. */
    private static void returnFromSettings(ActivityController<MTScanMainActivity> controller) {
        Activity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.setting);
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // The list is paused and stopped before the result arrives, and then restarted and
        // resumed, as when another activity covers it and returns. The card's check runs during
        // this return.
        controller.pause().stop();
        // A cancelled result with no data, as when the user backs out of settings.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
    }
}
