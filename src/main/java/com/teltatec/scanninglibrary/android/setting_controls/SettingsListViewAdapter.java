/*
 * Builds the settings rows and carries out a tap on each: a choice dialog for page size and
 * attachment size, an in-place toggle for starting with the camera, an app lock menu, and new
 * screens or calls for the rest. Each row's value is read again from the "preferences" file every
 * time the row is bound, so a change appears as soon as the list is notified. Storing from a
 * choice dialog goes through saveSelectedOption on the dialog's item adapter, which is given this
 * adapter. The app lock menu passes its choice to the password screen or to the device credential
 * prompt.
 */
package com.teltatec.scanninglibrary.android.setting_controls;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;
import com.teltatec.scanninglibrary.android.document_controls.DocumentPasswordActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanFileEmailSettingsActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.PathBuilder;
import unnamed.ScannerUtils;

/**
 * Rows of the settings screen, one per SettingOptions value in declaration order; the upgrade row
 * is only listed until the user has upgraded. Each row shows its title and, where it has one, the
 * current value, and a tap opens the setting.
 */
public class SettingsListViewAdapter extends BaseAdapter {

    /**
     * The declaration order is the row order, and getItemId returns the ordinal. Upgrade is
     * declared last, so hiding it never moves another row or changes its id.
     */
    public enum SettingOptions {
        Default_Page_Size,
        Attachment_Size,
        Start_With_Camera,
        App_Lock,
        Cloud_Accounts,
        File_Email_Settings,
        Suggest_Feature,
        Support_Email,
        Upgrade
    }

    /**
     * Stored "attachment_size" values, one per row of R.array.attachment_size_options.
     */
    public static final int[] ATTACHMENT_SIZES = {20, 30, 60, 70, 80};
    /**
     * Event name passed to the purchase flow when the upgrade row is tapped.
     */
    private static final String UPGRADE_ROW_EVENT = "settings_vc_upgrade_row";

    /**
     * The activity opens the file-and-email screen for a result and starts the purchase flow, so
     * this adapter needs the settings activity type and not a plain Context.
     */
    private final SettingsActivity activity;
    private final SharedPreferences preferences;
    /**
     * The choice dialog on screen, kept so dismissDialog can close it. It stays null while no
     * dialog is open or when the activity was finishing when the dialog would have opened.
     */
    private AlertDialog settingDialog;

    public SettingsListViewAdapter(SettingsActivity activity) {
        this.activity = activity;
        // Every key this adapter reads or writes lives in this private "preferences" file.
        this.preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Built again on every call instead of cached. After an upgrade, the Upgrade row is gone from
     * the next count and layout without any other bookkeeping.
     */
    private List<SettingOptions> visibleOptions() {
        List<SettingOptions> options = new ArrayList<>();
        for (SettingOptions option : SettingOptions.values()) {
            if (option == SettingOptions.Upgrade && JotNotScannerApplication.didUserUpgraded()) {
                continue;
            }
            options.add(option);
        }
        return options;
    }

    @Override
    public int getCount() {
        // Eight rows after an upgrade and nine before, one per enum value.
        return visibleOptions().size();
    }

    @Override
    public SettingOptions getItem(int position) {
        return visibleOptions().get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A recycled row is reused as it is. Every field below is set again because it may
            // still hold another option's title, value or visibility.
            row = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final SettingOptions option = getItem(position);
        TextView titleView = row.findViewById(android.R.id.text1);
        TextView valueView = row.findViewById(android.R.id.text2);
        titleView.setText(titleFor(option));
        String value = valueFor(option);
        // Rows without a value, such as Cloud_Accounts, hide the second line. A recycled row that
        // had hidden it gets it back in the else branch.
        if (value == null) {
            valueView.setVisibility(View.GONE);
        } else {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(value);
        }
        // The listener is replaced on every bind, so a recycled row never acts for the option it
        // showed before.
        row.setOnClickListener(v -> onOptionClicked(option));
        return row;
    }

    private String titleFor(SettingOptions option) {
        switch (option) {
            case Default_Page_Size:
                return activity.getString(R.string.setting_default_page_size);
            case Attachment_Size:
                return activity.getString(R.string.setting_attachment_size);
            case Start_With_Camera:
                return activity.getString(R.string.setting_start_with_camera);
            case App_Lock:
                return activity.getString(R.string.setting_app_lock);
            case Cloud_Accounts:
                return activity.getString(R.string.setting_cloud_accounts);
            case File_Email_Settings:
                return activity.getString(R.string.email_filename_activity_title);
            case Suggest_Feature:
                return activity.getString(R.string.setting_suggest_feature);
            case Support_Email:
                return activity.getString(R.string.setting_support);
            // Upgrade and any option without a case share the upgrade title.
            case Upgrade:
            default:
                return activity.getString(R.string.upgrade_to_pro);
        }
    }

    /**
     * Null for rows that only open another screen.
     */
    private String valueFor(SettingOptions option) {
        switch (option) {
            case Default_Page_Size:
                // The page size is stored as the label the user picked. Until one is picked, the
                // "auto" label is shown.
                return preferences.getString("page_size", activity.getString(R.string.auto));
            case Attachment_Size:
                return attachmentSizeLabel();
            case Start_With_Camera:
                // Reads the same key that the Start_With_Camera tap flips, so the row shows On or
                // Off to match.
                return activity.getString(preferences.getBoolean("start_with_camera", false) ? R.string.setting_on : R.string.setting_off);
            case App_Lock:
                // The checks go in order: off wins, then the device lock, then PIN over password.
                // For example, app_password_on true with mtscan_device_locked true shows the
                // device lock label whatever app_password_simple says.
                if (!preferences.getBoolean("app_password_on", false)) {
                    return activity.getString(R.string.setting_off);
                } else if (preferences.getBoolean("mtscan_device_locked", false)) {
                    return activity.getString(R.string.app_lock_device);
                } else if (preferences.getBoolean("app_password_simple", false)) {
                    return activity.getString(R.string.app_lock_pin);
                }
                return activity.getString(R.string.app_lock_password);
            default:
                return null;
        }
    }

    private String attachmentSizeLabel() {
        String[] labels = activity.getResources().getStringArray(R.array.attachment_size_options);
        // With no stored size the default is 80. That matches the last entry of ATTACHMENT_SIZES,
        // so the last label is shown.
        int stored = preferences.getInt("attachment_size", 80);
        // Same rule as the dialog: a value not listed shows as the last row.
        int row = labels.length - 1;
        // The loop stops at the shorter of the two arrays, so a label list with fewer than five
        // entries is never read past its end.
        for (int i = 0; i < ATTACHMENT_SIZES.length && i < labels.length; i++) {
            if (ATTACHMENT_SIZES[i] == stored) {
                row = i;
                break;
            }
        }
        // An empty label array leaves row at -1, and the value line is then hidden.
        return row >= 0 ? labels[row] : null;
    }

    private void onOptionClicked(SettingOptions option) {
        switch (option) {
            case Default_Page_Size:
                // Both choice dialogs take display strings. Page size takes its options from
                // PageSizeControls, and attachment size takes the same label array that
                // attachmentSizeLabel and setAttachmentSize index.
                showSettingDialog(option, PageSizeControls.pageSizeOptions(activity));
                break;
            case Attachment_Size:
                showSettingDialog(option, activity.getResources().getStringArray(R.array.attachment_size_options));
                break;
            case Start_With_Camera:
                // Flips the stored flag without any dialog. notifyDataSetChanged redraws the row
                // so valueFor shows the new On or Off.
                PathBuilder.putBoolean(preferences, "start_with_camera", !preferences.getBoolean("start_with_camera", false));
                notifyDataSetChanged();
                break;
            case App_Lock:
                showAppLockDialog();
                break;
            case Cloud_Accounts:
                activity.startActivity(new Intent(activity, CloudAccountActivity.class));
                break;
            case File_Email_Settings:
                // Opens for every user: the screen itself starts the purchase from each of its pro
                // options until the user has upgraded.
                activity.startActivityForResult(new Intent(activity, MTScanFileEmailSettingsActivity.class),
                        SettingsActivity.FILE_EMAIL_SETTINGS_REQUEST_CODE);
                break;
            case Suggest_Feature:
                activity.startActivity(new Intent(activity, SuggestFeatureActivity.class));
                break;
            case Support_Email:
                // "Settings" names where the support e-mail came from. Its result is reported
                // through the support handler.
                ScannerUtils.sendSupportEmail(activity, "Settings", null);
                break;
            case Upgrade:
                activity.launchPurchaseFromSettingOption(UPGRADE_ROW_EVENT);
                break;
        }
        // Logged after every tap whether or not the action went ahead, named from the enum. For
        // example, App_Lock gives "settings_tapped_app_lock".
        AnalyticsLogger.logEvent("settings_tapped_" + option.name().toLowerCase(), "", activity);
    }

    /**
     * Radio list of the options; confirming stores the checked one. The page size is stored here as
     * its label, the attachment size through setAttachmentSize.
     */
    private void showSettingDialog(final SettingOptions option, final String[] values) {
        // A plain ListView is the dialog's body, and the item adapter builds the radio rows in it.
        // The list and this adapter are passed in so that adapter can work with both.
        ListView listView = new ListView(activity);
        listView.setDivider(null);
        final SettingDialogItemAdapter itemAdapter = new SettingDialogItemAdapter(activity, values, option, listView, this);
        listView.setAdapter(itemAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleFor(option));
        builder.setView(listView);
        // Confirm checks the position first. With nothing checked, for example -1, the dialog is
        // only dismissed and nothing is stored.
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            int selected = itemAdapter.getCurrentSelectedPosition();
            if (selected < 0 || selected >= values.length) {
                dismissDialog();
                return;
            }
            // The page size label is written here before saveSelectedOption runs. Attachment size
            // leaves its storing to the item adapter.
            if (option == SettingOptions.Default_Page_Size) {
                preferences.edit().putString("page_size", values[selected]).apply();
            }
            itemAdapter.saveSelectedOption();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog());
        // The dialog is not shown while the activity is finishing. In that case settingDialog
        // keeps its earlier value, normally null.
        if (!activity.isFinishing()) {
            settingDialog = builder.show();
        }
    }

    public void dismissDialog() {
        // Dismissing is skipped if the dialog is already gone or the activity is finishing. The
        // reference is cleared in every case so a later call does nothing.
        if (settingDialog != null && settingDialog.isShowing() && !activity.isFinishing()) {
            settingDialog.dismiss();
        }
        settingDialog = null;
    }

    /**
     * Stores the size of the given R.array.attachment_size_options entry; a label not in the array
     * is read for its number instead.
     */
    public void setAttachmentSize(String label) {
        // Labels are matched to sizes by position, up to the shorter array. For example, the third
        // label stores 60.
        String[] labels = activity.getResources().getStringArray(R.array.attachment_size_options);
        int size = -1;
        for (int i = 0; i < labels.length && i < ATTACHMENT_SIZES.length; i++) {
            if (labels[i].equals(label)) {
                size = ATTACHMENT_SIZES[i];
                break;
            }
        }
        // A label not in the array falls back to its digits. For example, "45 MB" keeps "45" and
        // stores 45. A label with no digits stores the largest size, 80.
        if (size < 0) {
            String digits = label.replaceAll("[^0-9]", "");
            size = digits.isEmpty() ? ATTACHMENT_SIZES[ATTACHMENT_SIZES.length - 1] : Integer.parseInt(digits);
        }
        preferences.edit().putInt("attachment_size", size).apply();
    }

    /**
     * App lock off: choose a 4-digit PIN, a password, or, on a device with a screen lock, the
     * device's own lock. App lock on: change the PIN or password, or turn the lock off; the device
     * lock is turned off by confirming the device credential. The password screen and
     * SettingsActivity's result for 1155 store the new state.
     */
    private void showAppLockDialog() {
        // Both flags are read once when the menu opens. The choice callbacks use these values even
        // if the preferences change while the menu is showing.
        boolean lockOn = preferences.getBoolean("app_password_on", false);
        final boolean deviceLocked = preferences.getBoolean("mtscan_device_locked", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.setting_app_lock);

        if (!lockOn) {
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // The device lock is only offered when the keyguard reports a secure screen lock.
            // Without one, the menu has just the PIN and password choices, positions 0 and 1.
            final boolean canUseDeviceLock = keyguardManager != null && keyguardManager.isDeviceSecure();
            String[] choices = canUseDeviceLock
                    ? new String[]{activity.getString(R.string.app_lock_pin), activity.getString(R.string.app_lock_password), activity.getString(R.string.app_lock_device)}
                    : new String[]{activity.getString(R.string.app_lock_pin), activity.getString(R.string.app_lock_password)};
            builder.setItems(choices, (dialog, which) -> {
                // Position 2 exists only in the three-choice menu, so it always means the device
                // lock. The flag is set before the credential prompt, and the activity's result
                // for that request completes the change.
                if (which == 2) {
                    PathBuilder.putBoolean(preferences, "mtscan_device_locked", true);
                    ScannerIntentHelper.requestDeviceCredential(activity, SettingsActivity.DEVICE_PASSWORD_REQUEST_CODE,
                            activity.getString(R.string.set_password), "");
                } else {
                    PathBuilder.putBoolean(preferences, "mtscan_device_locked", false);
                    Intent intent = passwordIntent();
                    intent.putExtra("turn_on", true);
                    // Position 0 is the PIN and 1 is the password. simple_password tells the
                    // password screen which kind to set up, and mtscan_device_locked is cleared so
                    // valueFor falls through to the PIN or password label.
                    intent.putExtra("simple_password", which == 0);
                    activity.startActivity(intent);
                }
            });
        } else {
            // With the device lock there is only "turn off", because its credential cannot be
            // changed here. Otherwise position 0 turns the lock off and position 1 changes it.
            String[] choices = deviceLocked
                    ? new String[]{activity.getString(R.string.turn_password_off)}
                    : new String[]{activity.getString(R.string.turn_password_off), activity.getString(R.string.change_password)};
            builder.setItems(choices, (dialog, which) -> {
                // Any tap in the device-lock menu asks for the device credential. The activity's
                // result for DEVICE_PASSWORD_REQUEST_CODE decides the outcome.
                if (deviceLocked) {
                    ScannerIntentHelper.requestDeviceCredential(activity, SettingsActivity.DEVICE_PASSWORD_REQUEST_CODE,
                            activity.getString(R.string.turn_password_off), "");
                } else {
                    Intent intent = passwordIntent();
                    // Without change_password, the intent opens the password screen to turn the
                    // lock off, since position 0 is "turn off".
                    if (which == 1) {
                        intent.putExtra("change_password", true);
                    }
                    activity.startActivity(intent);
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, null);
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Every app lock action that doesn't go through the device credential uses the password screen
     * in its app-password mode. Extras added by the caller pick the action.
     */
    private Intent passwordIntent() {
        Intent intent = new Intent(activity, DocumentPasswordActivity.class);
        intent.putExtra(DocumentPasswordActivity.INTENT_TYPE_KEY, DocumentPasswordActivity.APP_PASSWORD_SET_INTENT);
        return intent;
    }
}
