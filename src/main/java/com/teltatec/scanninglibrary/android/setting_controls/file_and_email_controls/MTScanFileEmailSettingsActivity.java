/*
 * Runs a settings screen for four options: an email-myself address, a filename template, an email
 * subject template and an email signature. Each option checks
 * JotNotScannerApplication.didUserUpgraded(). Users who have not upgraded start a PurchaseHelper
 * purchase, and the activity remembers which option started it for analytics. Upgraded users get
 * the email dialog, MTScanPathCreatorActivity, or an editable signature field. setupViews rebuilds
 * the hints from the "preferences" SharedPreferences and AppUtils and rebinds listeners. It runs
 * on create, after every activity result and when the email dialog finishes. The signature is
 * written back to preferences when back leaves the focused field.
 */
package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.document_controls.DocumentEditText;

import unnamed.AnalyticsLogger;
import unnamed.AppUtils;
import unnamed.PathBuilder;
import unnamed.PurchaseHelper;
import unnamed.ScannerUtils;

/**
 * Every view lookup and listener binding lives in setupViews, so calling it again refreshes the
 * whole screen in place.
 */
public class MTScanFileEmailSettingsActivity extends AppCompatActivity {

    private TextView fileNameHint;
    private final String EMAIL_MYSELF_UPGRADE_EVENT = "settings_vc_email_myself";
    private final String EMAIL_SUBJECT_UPGRADE_EVENT = "settings_vc_email_subject";
    private final String FILENAME_TEMPLATE_UPGRADE_EVENT = "settings_vc_filename_template";
    private final String EMAIL_SIGNATURE_UPGRADE_EVENT = "settings_vc_email_signature";
    /**
     * Created in setupViews only while the user has not upgraded, and replaced with a new instance
     * on each such call.
     */
    private PurchaseHelper purchaseHelper;
    /**
     * Request code for both MTScanPathCreatorActivity launches; those results go to super and then
     * to setupViews, which shows the edited templates.
     */
    private final int ACTIVITY_REQUEST_CODE = 1111;
    /**
     * Holds the event of the option that started the latest purchase, so upgradeHandler can log it
     * as the purchase source.
     */
    private String upgradeEventString = "";
    private DocumentEditText signatureText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtscan_file_email_settings);
        setupViews();
        setActionBar();
    }

    @Override
    public void onBackPressed() {
        // A focused signature is saved and the field disabled before super finishes the activity;
        // otherwise the typed text would be lost.
        if(signatureText.isFocused()) {
            handleSignatureBackButton();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes through onBackPressed, so the signature is saved the same way as with
                // the hardware back key.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3216 is the purchase flow's request code
        if (requestCode == 3216) {
            purchaseHelper.activityResultHandler.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs after every result, purchase or template edit, so hints, listeners and the
        // signature field match the new state.
        setupViews();
    }

    private void handleSignatureBackButton() {
        // Saves first, then locks the field, so the text is stored while it still holds the user's
        // edit.
        updateSignature();
        toggleSignatureState(false);
    }

    private void launchPurchaseFromSettingOption(String event) {
        upgradeEventString = event;
        purchaseHelper.launchPurchase(MTScanFileEmailSettingsActivity.this,
                event, upgradeHandler);
    }

    private void setActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(R.string.email_filename_activity_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private final View.OnClickListener emailMyselfListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!JotNotScannerApplication.didUserUpgraded()) {
                launchPurchaseFromSettingOption(EMAIL_MYSELF_UPGRADE_EVENT);
            } else {
                SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                ScannerUtils.showEmailSetupDialog(MTScanFileEmailSettingsActivity.this, prefs, emailFinishHandler);
            }
            // Logged on both branches, unlike the other options, which log only for upgraded
            // users.
            AnalyticsLogger.logEvent("settings_tapped_email_me", null, MTScanFileEmailSettingsActivity.this);
        }
    };

    /**
     * Given to the email setup dialog; when it reports back, setupViews reloads the stored email
     * into the hint. Returning false also lets Handler.handleMessage run.
     */
    private final Handler emailFinishHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setupViews();
            return false;
        }
    });


    private final View.OnClickListener fileNameTemplateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!JotNotScannerApplication.didUserUpgraded()) {
                launchPurchaseFromSettingOption(FILENAME_TEMPLATE_UPGRADE_EVENT);
            } else {
                AnalyticsLogger.logEvent("settings_tapped_filename", null, MTScanFileEmailSettingsActivity.this);
                Intent intent = new Intent(MTScanFileEmailSettingsActivity.this, MTScanPathCreatorActivity.class);
                // true opens the path creator for the filename template; the subject listener
                // passes false.
                intent.putExtra("isFilePath", true);
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
            }
        }
    };

    private final View.OnClickListener emailSubjectTemplateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!JotNotScannerApplication.didUserUpgraded()) {
                launchPurchaseFromSettingOption(EMAIL_SUBJECT_UPGRADE_EVENT);
            } else {
                AnalyticsLogger.logEvent("settings_tapped_email_subject", null, MTScanFileEmailSettingsActivity.this);
                Intent intent = new Intent(MTScanFileEmailSettingsActivity.this, MTScanPathCreatorActivity.class);
                intent.putExtra("isFilePath", false);
                // Sends the filename currently shown, so the subject editor receives the present
                // document name.
                intent.putExtra("document_name_value", fileNameHint.getText().toString());
                startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
            }
        }
    };

    private final View.OnClickListener signatureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!JotNotScannerApplication.didUserUpgraded()) {
                // The field is dropped from focus and its cursor hidden, so it does not look
                // editable while the purchase runs.
                signatureText.clearFocus();
                signatureText.setCursorVisible(false);
                launchPurchaseFromSettingOption(EMAIL_SUBJECT_UPGRADE_EVENT);
            } else {
                AnalyticsLogger.logEvent("settings_tapped_email_signature", null, MTScanFileEmailSettingsActivity.this);
                // requestFocus returns false when the view cannot take focus; the keyboard is
                // requested only when focus was actually gained.
                if (signatureText.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(signatureText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }
    };

    private final Handler upgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // arg1 1 is a purchase made now, 2 an upgrade the user already owned: either hides the
            // upgrade labels; only a purchase made now is logged.
            toggleUpgradeText(false);
            if (msg.arg1 == 1) {
                AnalyticsLogger.logEventWithSource("upgrade_to_pro_purchased", upgradeEventString, MTScanFileEmailSettingsActivity.this);
            }
            return false;
        }
    });

    /**
     * Set on the signature DocumentEditText in setSignatureText; its message runs the same
     * save-and-lock step as onBackPressed.
     */
    private final Handler signatureBackButtonHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            handleSignatureBackButton();
            return false;
        }
    });

    private void setupViews() {

        fileNameHint = findViewById(R.id.file_name_path_hint);
        findViewById(R.id.email_me_container).setOnClickListener(emailMyselfListener);
        findViewById(R.id.file_name_template_container).setOnClickListener(fileNameTemplateListener);
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        setEmailMeHint(prefs);
        // The template is shown as is. The subject is built from it twice, once through
        // PathBuilder.addExtension and once by plain ".pdf" concatenation, and AppUtils receives
        // both forms.
        String filePathTemplate = AppUtils.defaultFileName(this);
        fileNameHint.setText(filePathTemplate);
        TextView subjectHint = findViewById(R.id.email_subject_hint);
        String filePathTemplateExt = PathBuilder.addExtension(filePathTemplate, ".pdf");
        String subjectTemplate = AppUtils.defaultEmailSubject(this, filePathTemplateExt, filePathTemplate + ".pdf");
        subjectHint.setText(subjectTemplate);
        findViewById(R.id.email_subject_container).setOnClickListener(emailSubjectTemplateListener);
        setSignatureText();

        // Shows the upgrade labels only here. After a purchase they are hidden by upgradeHandler,
        // not by this method.
        if (!JotNotScannerApplication.didUserUpgraded()) {
            toggleUpgradeText(true);
            purchaseHelper = new PurchaseHelper();
            // The field itself is not focusable before an upgrade, so a tap on the container also
            // has to start the purchase.
            findViewById(R.id.email_signature_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signatureText.clearFocus();
                    signatureText.setCursorVisible(false);
                    launchPurchaseFromSettingOption(EMAIL_SUBJECT_UPGRADE_EVENT);
                }
            });
        } else {
            // After an upgrade the container does nothing, and only the edit text responds to
            // taps.
            findViewById(R.id.email_signature_container).setOnClickListener(null);
        }
    }

    /**
     * Reloads the saved signature on every setupViews call, replacing any unsaved text in the
     * field.
     */
    private void setSignatureText() {
        signatureText = findViewById(R.id.email_signature_edittext);
        signatureText.setText(AppUtils.getSignature(MTScanFileEmailSettingsActivity.this));
        if (JotNotScannerApplication.didUserUpgraded()) {
            signatureText.setCursorVisible(true);
            signatureText.setFocusable(true);
            signatureText.setFocusableInTouchMode(true);
            signatureText.setBackButtonHandler(signatureBackButtonHandler);
            // Clears the focus that setFocusable may hand over, so the screen opens without the
            // signature field active and onBackPressed saves only after the user taps it.
            signatureText.clearFocus();
        } else {
            signatureText.setCursorVisible(false);
            signatureText.setFocusable(false);
            signatureText.setFocusableInTouchMode(false);
        }
        // Bound in both states: before an upgrade the click starts a purchase, after it the click
        // focuses the field and opens the keyboard.
        signatureText.setOnClickListener(signatureClickListener);
    }

    private void setEmailMeHint(SharedPreferences prefs) {
        TextView emailMyselfHint = findViewById(R.id.email_me_hint);
        // Missing key reads as "", which takes the hidden branch below.
        String currentEmail = prefs.getString("email", "");
        // With no stored email the hint is hidden.
        if(currentEmail.isEmpty()) {
            emailMyselfHint.setVisibility(View.GONE);
        } else {
            emailMyselfHint.setText(currentEmail);
            emailMyselfHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets enabled, clickable, focus and cursor together, so a false call leaves a field that
     * cannot take input until these flags are set again.
     */
    private void toggleSignatureState(boolean isEnabled) {
        signatureText.setEnabled(isEnabled);
        signatureText.setClickable(isEnabled);
        signatureText.setFocusable(isEnabled);
        signatureText.setFocusableInTouchMode(isEnabled);
        signatureText.setCursorVisible(isEnabled);
    }

    /**
     * Toggles all four upgrade labels together; no case shows only some of them.
     */
    private void toggleUpgradeText(boolean showUpgrades) {
        if(showUpgrades) {
            findViewById(R.id.email_me_upgrade_text).setVisibility(View.VISIBLE);
            findViewById(R.id.email_signature_upgrade_text).setVisibility(View.VISIBLE);
            findViewById(R.id.filename_upgrade_text).setVisibility(View.VISIBLE);
            findViewById(R.id.email_subject_upgrade_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.email_me_upgrade_text).setVisibility(View.GONE);
            findViewById(R.id.email_signature_upgrade_text).setVisibility(View.GONE);
            findViewById(R.id.filename_upgrade_text).setVisibility(View.GONE);
            findViewById(R.id.email_subject_upgrade_text).setVisibility(View.GONE);
        }
    }

    private void updateSignature() {
        SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the stored text can be read back right away.
        prefs.edit().putString("signature", signatureText.getText().toString()).apply();
    }

}
