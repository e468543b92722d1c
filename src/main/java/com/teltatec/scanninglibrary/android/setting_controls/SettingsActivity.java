package com.teltatec.scanninglibrary.android.setting_controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.ScannerFileUtils;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;

import java.util.Calendar;

import unnamed.AnalyticsLogger;
import unnamed.PathBuilder;
import unnamed.PurchaseHelper;
import unnamed.ScanStorage;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request codes matched in onActivityResult.
     */
    public final static int DEVICE_PASSWORD_REQUEST_CODE = 1155;
    public final static int FILE_EMAIL_SETTINGS_REQUEST_CODE = 2221;
    private SettingsListViewAdapter settingsListViewAdapter;
    private RelativeLayout upgradeBanner;
    private final String UPGRADE_BANNER_EVENT = "settings_vc_upgrade_banner";
    private PurchaseHelper purchaseHelper;
    /**
     * The label of whatever started the purchase, kept so that upgradeHandler can log it when the
     * result arrives later.
     */
    private String settingOptionEventString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        this.purchaseHelper = new PurchaseHelper();

        initializeViews();

        // Replacing the intent keeps this instance's later getIntent calls from seeing the flag
        // again, so the cloud account screen is opened once.
        if (getIntent().getBooleanExtra("cloud_account_notification", false)) {
            setIntent(new Intent());
            Intent cloudAccountIntent = new Intent(this, CloudAccountActivity.class);
            startActivity(cloudAccountIntent);
        }
    }

    private void initializeViews() {

        // initializeViews also runs again from onActivityResult, and each run builds a new adapter
        // and reapplies the banner and ad visibility.
        this.settingsListViewAdapter = new SettingsListViewAdapter(this);
        ListView listView = (ListView) findViewById(R.id.settings_list_view);
        listView.setAdapter(this.settingsListViewAdapter);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        setCopyrightView();

        // Free users get the banner and an ad request, while upgraded users get the ad view
        // hidden.
        if (!JotNotScannerApplication.didUserUpgraded()) {
            displayUpgradeBanner();
            AdView mAdView = (AdView) findViewById(R.id.settings_ad_view);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        } else {
            findViewById(R.id.settings_ad_view).setVisibility(View.GONE);
        }

        setActionBar();
    }

    private void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View logoLayout = inflator.inflate(R.layout.logo_layout, null);
            TextView logoText = logoLayout.findViewById(R.id.logo_text);

            // Android O and later show the logo image; older versions show the app name as text in
            // the bundled font.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                logoText.setVisibility(View.GONE);
                logoLayout.findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
            } else {
                logoText.setText(this.getString(R.string.jotnot) + " ");
                logoText.setTypeface(ResourcesCompat.getFont(this, R.font.creampuff));
            }

            actionBar.setCustomView(logoLayout);
        }
    }

    private void displayUpgradeBanner() {
        // upgradeBanner is assigned only here, so it stays null for users who had already
        // upgraded; onResume checks it for null.
        upgradeBanner = (RelativeLayout) this.findViewById(R.id.upgrade_pro_button_container);
        upgradeBanner.setVisibility(View.VISIBLE);

        Button upgradeToProButton = this.findViewById(R.id.upgrade_pro_button);
        upgradeToProButton.setOnClickListener(this.upgradeProListener);
    }

    private View.OnClickListener upgradeProListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            settingOptionEventString = UPGRADE_BANNER_EVENT;
            launchPurchaseFromSettingOption(settingOptionEventString);
        }
    };

    public void launchPurchaseFromSettingOption(String alertString) {
        // The label is stored before the launch so that upgradeHandler logs the source of this
        // particular purchase.
        this.settingOptionEventString = alertString;
        this.purchaseHelper.launchPurchase(SettingsActivity.this, this.settingOptionEventString, upgradeHandler);
    }

    /**
     * arg1 1 marks a purchase made now, 2 an upgrade the user already owned: either hides the
     * banner (with its ad) and refreshes the list to show upgraded options; only a purchase made
     * now is logged.
     */
    private Handler upgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            upgradeBanner.setVisibility(View.GONE);
            settingsListViewAdapter.notifyDataSetChanged();
            if (msg.arg1 == 1) {
                AnalyticsLogger.logEvent("upgrade_to_pro_purchased", settingOptionEventString, SettingsActivity.this);
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
        if (this.settingsListViewAdapter != null) {
            this.settingsListViewAdapter.notifyDataSetChanged();
            // The upgrade may have finished on another screen, so the visible ad is removed from
            // the banner container and the banner is hidden.
            if (JotNotScannerApplication.didUserUpgraded() && this.upgradeBanner != null) {
                View adView = findViewById(R.id.settings_ad_view);
                if (adView != null && adView.getVisibility() == View.VISIBLE)
                    this.upgradeBanner.removeView(adView);
                this.upgradeBanner.setVisibility(View.GONE);
            }
        }
    }

    private void setCopyrightView() {
        TextView versionText = (TextView) findViewById(R.id.setting_version_text);
        TextView copyRightText = (TextView) findViewById(R.id.setting_copyright_text);
        versionText.setText(getString(R.string.jotnot) + "-" + JotNotScannerApplication.VERSION_NAME + " (" + getString(R.string.build) + " " + JotNotScannerApplication.VERSION_CODE + ")");
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        copyRightText.setText(String.format(getString(R.string.copyright_text), currentYear));

        TextView termsTextView = (TextView) findViewById(R.id.terms_text);
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, TermsWebViewActivity.class);
                intent.putExtra("type", TermsWebViewActivity.TERMS_OF_USE_TYPE);
                startActivity(intent);
            }
        });

        TextView privacyTextView = (TextView) findViewById(R.id.privacy_text);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, TermsWebViewActivity.class);
                intent.putExtra("type", TermsWebViewActivity.PRIVACY_POLICY_TYPE);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Password handling gets the first chance, and a result it consumes is not handled further
        // here.
        if (ScannerIntentHelper.handlePasswordResult(this, requestCode, resultCode))
            return;
        if (resultCode == Activity.RESULT_OK) {
            // 3216: request code of the purchase flow
            if (requestCode == 3216) {
                this.purchaseHelper.activityResultHandler.handleActivityResult(requestCode, resultCode, data);
            } else if (requestCode == DEVICE_PASSWORD_REQUEST_CODE) {
                SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);

                // A successful device check flips the stored flag. For example, false becomes
                // true, turning protection on and recording the time it was enabled.
                boolean isProtected = !settings.getBoolean("app_password_on", false);

                PathBuilder.putBoolean(settings, "app_password_on", isProtected);

                if (isProtected)
                    settings.edit().putLong("password_protection_date", Calendar.getInstance().getTimeInMillis()).apply();

                // Outside the lite version, protection turns external storage use off (and off
                // turns it on), and moveDocuments moves the documents to match.
                if (!JotNotScannerApplication.isLiteVersion()) {
                    ScanStorage scanStorage = ScanStorage.getInstance();
                    scanStorage.useExternalStorage = !isProtected;

                    ScannerFileUtils.moveDocuments(isProtected, this, null);
                }
            } else if (requestCode == FILE_EMAIL_SETTINGS_REQUEST_CODE) {
                // Rebuilds the views so the changed file and email settings appear.
                this.initializeViews();
            }
        } else {
            // The purchase flow still receives results that aren't RESULT_OK under its request
            // code.
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 3216)
                this.purchaseHelper.activityResultHandler.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
