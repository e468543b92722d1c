/*
 * Lets the user build a filename or email-subject template out of token chips, preview it, pick
 * one of three presets, and save it to the "preferences" store under a key chosen from the
 * launching intent. onCreate reads the stored template. If it holds the city token and location
 * permission is granted, building the screen waits for a location-settings check and a location
 * request, which report back through the Handler chain created in the instance initializer;
 * otherwise setUpViews runs at once. The cityRequest field records whether a settings check came
 * from entry, a resume refresh or a city-chip tap, so onActivityResult can route the result to the
 * matching handler. Chips, the footer of remaining values and the preview go through
 * MTScanPathCreatorHelper and TemplateFooterAdapter, and the template is written back on back, up
 * and state saving.
 */
package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.leanback.widget.HorizontalGridView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.MTScanPermissionsHandler;
import com.teltatec.scanninglibrary.android.ScannerErrorHandler;

import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.AppUtils;
import unnamed.PathBuilder;
import unnamed.ScannerUtils;
import unnamed.TemplateFooterAdapter;

public class MTScanPathCreatorActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermission for the location permission;
     * onRequestPermissionsResult matches on it to know the result belongs to the city-chip flow.
     */
    private final int LOCATION_PERMISSION_REQUEST_CODE = 5;
    /**
     * Request code passed to requestLocationSettings by onCreate, onResume and handleCityCallback;
     * onActivityResult matches on it to tell the location-settings result apart from other
     * results. handleDocumentNameValue passes a different code, so its requests never reach that
     * branch.
     */
    private final int LOCATION_SERVICES_RESOLVE_CODE = 3214;
    /**
     * Raw preset templates: setUpTemplates shows them expanded through getFullPathValue, while the
     * template click listeners install the raw strings as the path. The third preset is prefixed
     * with the localized scan string and a space in both places.
     */
    private final String FIRST_TEMPLATE_PATH = "JotNot_[Year]-[Month]-[Day]";
    private final String SECOND_TEMPLATE_PATH = "[Year]-[Month]-[Day]";
    private final String THIRD_TEMPLATE_PATH = "[Date], [Time]";
    private final String DOCUMENT_NAME_PATH = "[DocumentName]";
    /**
     * Only one dialog is tracked at a time; showProgressDialog dismisses the current one before
     * creating its replacement.
     */
    public Dialog progressDialog;
    /**
     * Overwritten in onCreate from the "isFilePath" extra; it also picks the action bar title, the
     * header text, the preset used when the template is empty and the analytics event name.
     */
    private PathTypes pathType = PathTypes.FILENAME;
    /**
     * Either "default_filename_path" or "default_email_subject_path"; the same key is read in
     * onCreate and setUpFlexBoxLayout and written in saveTemplateValue.
     */
    private String pathTypePreferenceKey;
    /**
     * Latest city text: a fetched city on success, otherwise the last value saved under
     * "default_city_value", or the "City" placeholder when nothing was saved or permission was
     * denied.
     */
    private String cityValue = "City";
    /**
     * Document name from the intent with ".pdf" appended, handed out through getDocumentNameValue.
     */
    private String documentNameValue = "";
    /**
     * Path captured in onSaveInstanceState and restored in onCreate; setUpFlexBoxLayout prefers it
     * over the stored preference once, then clears it so later rebuilds read the preference.
     */
    private String savedPath = "";
    private TextView previewText;
    /**
     * Set in onStop and cleared in onResume, so the city refresh only happens when the activity
     * returns after being stopped, not on the first resume after onCreate.
     */
    private boolean wasPaused = false;
    /**
     * Replaced each time togglePathFooter(true) runs and null until the first time;
     * removeValueFromFooter is the only method that checks for null.
     */
    private TemplateFooterAdapter footerAdapter;
    private FlexboxLayout flexboxLayout;
    /**
     * Created in setUpFlexBoxLayout, so it stays null while onCreate waits for the location check;
     * the null checks in onResume, onSaveInstanceState and the refresh handlers cover that window.
     */
    private MTScanPathCreatorHelper pathCreatorHelper;
    /**
     * Must be set before each requestLocationSettings call that uses
     * LOCATION_SERVICES_RESOLVE_CODE, because onActivityResult switches on it to pick the
     * follow-up.
     */
    private CityRequest cityRequest = CityRequest.INITIAL;
    private boolean activityWasRecreated = false;
    /**
     * Each success/failure pair is handed to ScannerUtils for one flow (entry check, chip tap,
     * resume refresh); the success ones are also fired from onActivityResult when the settings
     * dialog returns RESULT_OK. All six are built in the instance initializer.
     */
    private Handler cityCheckSuccessHandler;
    private Handler cityCheckFailureHandler;
    private Handler cityTappedSuccessHandler;
    private Handler cityTappedFailureHandler;
    private Handler cityRefreshSuccessHandler;
    private Handler cityRefreshFailureHandler;
    /**
     * Built in the instance initializer and attached to the preset rows in setUpTemplates.
     */
    private View.OnClickListener firstTemplateListener;
    private View.OnClickListener secondTemplateListener;
    private View.OnClickListener thirdTemplateListener;

    /**
     * Which template is being edited; chosen once in onCreate.
     */
    public enum PathTypes {
        FILENAME,
        EMAIL_SUBJECT
    }

    /**
     * Origin of the pending location-settings check: INITIAL is set by onCreate, REFRESH by
     * onResume and ADDED by handleCityCallback.
     */
    public enum CityRequest {
        INITIAL,
        REFRESH,
        ADDED
    }

    @Override
    public void onResume() {
        super.onResume();

        //If location permissions have been granted by user, hide message
        if(MTScanPermissionsHandler.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            toggleLocationPermissionMessage(false);
        }

        //If we've been paused before, the path has already been created, and the path has city value, then request to refresh it
        if(wasPaused && pathCreatorHelper != null) {
            // Only templates that hold the city token trigger a refresh, and only with permission.
            // REFRESH is recorded before the request so that a settings-dialog result coming
            // through onActivityResult updates the preview instead of rebuilding the views.
            if(pathCreatorHelper.buildPathString().contains(ScannerUtils.pathValueToken(MTScanCustomPathHelper.PathValues.CITY))) {
                if(MTScanPermissionsHandler.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showProgressDialog(getString(R.string.checking_location_services));
                    cityRequest = CityRequest.REFRESH;
                    ScannerUtils.requestLocationSettings(this,cityRefreshSuccessHandler,cityRefreshFailureHandler,LOCATION_SERVICES_RESOLVE_CODE);
                }
            }
            // Cleared whether or not a refresh started, so a later resume without another onStop
            // does nothing here.
            wasPaused = false;
        }
    }

    @Override
    public void onStop() {
        // Read on the next onResume to decide whether the city value should be refreshed.
        wasPaused = true;
        super.onStop();
    }

    /* =============================================================================================================
     * ========================================== START BASIC OVERRIDES ============================================
     * ============================================================================================================= */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mtscan_path_creator);

        // Reset so the first onResume after creation does not count as a return from the
        // background.
        wasPaused = false;
        //If the activity is being recreated, retrieve whatever the path value was from onSaveInstanceState
        if(savedInstanceState != null) {
            // A restored path takes priority over the stored preference when setUpFlexBoxLayout
            // fills the chips.
            savedPath = savedInstanceState.getString("saved_path", "");
            activityWasRecreated = true;
        }

        //Extract whether activity was opened with path type of file name or email subject
        Intent prevActivityIntent = getIntent();
        // A missing extra reads as false, so the activity falls back to email-subject mode.
        if(prevActivityIntent.getBooleanExtra("isFilePath",false)) {
            pathType = PathTypes.FILENAME;
            pathTypePreferenceKey = "default_filename_path";
        } else {
            pathType = PathTypes.EMAIL_SUBJECT;
            pathTypePreferenceKey = "default_email_subject_path";
        }

        //Extract whatever the current filename or email subject is, so that we can build a proper preview text
        documentNameValue = prevActivityIntent.getStringExtra("document_name_value") + ".pdf";

        previewText = findViewById(R.id.filename_preview_text);
        previewText.setText("");//Empty preview text right away so we dont see old preview text

        //Set action bar title
        setActionBar();
        ((TextView) findViewById(R.id.template_header)).setText(getString(R.string.presets));

        /* Get the current path saved in shared preferences and see if it uses city value.
         * If the path doesnt contain city value then we dont need to ping for coordinates.
         * If path has a city value and permissions are approved, then check for location services.
         */
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Used only for the city-token check; the template actually loaded is chosen later in
        // setUpFlexBoxLayout. The filename preset is the default even in email mode.
        String templatePath = sharedPreferences.getString(pathTypePreferenceKey,"JotNot_[Year]-[Month]-[Day]");
        //If path uses city value, then we will try to ping city
        if(templatePath.contains(ScannerUtils.pathValueToken(MTScanCustomPathHelper.PathValues.CITY))) {
            //If we are allowed to ping for location
            if(MTScanPermissionsHandler.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Views are not built on this branch; setUpViews runs later from the
                // cityCheckSuccessHandler chain, from cityCheckFailureHandler, or from
                // onActivityResult when the settings dialog is declined.
                showProgressDialog(getString(R.string.checking_location_services));
                cityRequest = CityRequest.INITIAL;
                ScannerUtils.requestLocationSettings(this,cityCheckSuccessHandler,cityCheckFailureHandler,LOCATION_SERVICES_RESOLVE_CODE);
            } else {
                setUpViews();
            }
        } else {
            setUpViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Nothing is captured or persisted before setUpViews has created the helper.
        if(pathCreatorHelper != null) {
            savedPath = pathCreatorHelper.buildPathString();
            flexboxLayout.requestLayout();
            outState.putString("saved_path",savedPath);
            // Persisting here too keeps the preference current if the process is killed after the
            // state is saved.
            saveTemplateValue();
            super.onSaveInstanceState(outState);//<-- must put this after done configuring outState, because this will take the updated outState and restore it when activity is recreated
        }
    }

    @Override
    public void onBackPressed() {
        // Persists the template before leaving; saveTemplateValue relies on pathCreatorHelper
        // already existing.
        saveTemplateValue();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        //If they press up button, go back
        if (item.getItemId() == android.R.id.home) {
            // Routing the up arrow through onBackPressed saves the template the same way as the
            // back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /* =============================================================================================================
     * =========================================== START RESULT HANDLERS ===========================================
     * ============================================================================================================= */

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Only the first grant result is checked, since this code requests a single
            // permission. requestPermission is called again for the granted permission, and its
            // boolean result decides whether the city lookup starts and the footer is rebuilt.
            switch (requestCode) {
               case LOCATION_PERMISSION_REQUEST_CODE: {
                    if(MTScanPermissionsHandler.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,this,LOCATION_PERMISSION_REQUEST_CODE))
                    {
                        handleCityCallback();
                        togglePathFooter(true);
                    }
                }
                break;
                default:
                    // Grants for other request codes are left to the base class.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        } else {

            switch (requestCode) {
                case LOCATION_PERMISSION_REQUEST_CODE:
                    // Denied or cancelled (empty result arrays land here too): the chip is still
                    // inserted with the "City" placeholder, which is saved as the city so later
                    // fallbacks read it. The city value is then dropped from the footer choices
                    // and the permission message is shown.
                    cityValue = "City";
                    getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("default_city_value",cityValue).apply();
                    pathCreatorHelper.insertValue(MTScanCustomPathHelper.PathValues.CITY);
                    togglePathFooter(true);
                    footerAdapter.removeValue(MTScanCustomPathHelper.PathValues.CITY);
                    toggleLocationPermissionMessage(true);
                break;
            }

        }
        // Runs for every request code, so it needs setUpViews to have created pathCreatorHelper.
        pathCreatorHelper.focusCurrentText();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for the location-settings request counts as services being on.
        // sendEmptyMessage queues the chosen success handler, so it runs on a later main-looper
        // turn, and each one then requests the actual location.
        if(resultCode == RESULT_OK && requestCode == LOCATION_SERVICES_RESOLVE_CODE){//If location services is on
            dismissProgressDialog();
            switch (cityRequest) {
                case INITIAL://If we are checking on location because they came into activity
                    cityCheckSuccessHandler.sendEmptyMessage(0);
                    break;
                case REFRESH://If we are refreshing the location value because they came back here after app was paused
                    cityRefreshSuccessHandler.sendEmptyMessage(0);
                    break;
                case ADDED://If they tap the city chip when creating path
                    cityTappedSuccessHandler.sendEmptyMessage(0);
                    break;
            }
        } else if(requestCode == LOCATION_SERVICES_RESOLVE_CODE){//If location services stayed off, fall back to the saved city value
            // Any other result for this request falls back to the saved city; unlike the failure
            // handlers, no location error dialog is shown on this path.
            cityValue = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("default_city_value","City");//Populate city value field with whatever is the most recent city value saved in shared preferences
            dismissProgressDialog();
            switch (cityRequest) {
                case INITIAL://If we are checking on location because they came into activity
                    // INITIAL: the views were never built, so they are built now with the fallback
                    // city.
                    setUpViews();
                    break;
                case REFRESH://If we are refreshing the location value because they came back here after app was paused
                    // REFRESH only updates the preview and restores focus and the footer; the
                    // chips themselves are kept.
                    if(pathCreatorHelper != null) {
                        updatePreviewText(pathCreatorHelper.buildPreviewText());
                        pathCreatorHelper.focusCurrentText();
                        togglePathFooter(true);
                    }
                    break;
                case ADDED://If they tap the city chip when creating path
                    // ADDED: the chip goes in with the fallback city, and the footer that
                    // handleCityCallback hid is shown again.
                    pathCreatorHelper.insertValue(MTScanCustomPathHelper.PathValues.CITY);
                    pathCreatorHelper.focusCurrentText();
                    togglePathFooter(true);
                    break;
            }
        } else {
            // Any result for another request code still clears the dialog before deferring to the
            // base class.
            dismissProgressDialog();
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /* =============================================================================================================
    * ============================================ END RESULT HANDLERS ============================================
    * ============================================================================================================= */


    /* =============================================================================================================
    * ======================================== START MAIN FUNCTIONALITY ===========================================
    * ============================================================================================================= */

    private void setActionBar() {
        // The up arrow enabled here is handled in onOptionsItemSelected; the title follows
        // pathType.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if(pathType == PathTypes.FILENAME) {
                actionBar.setTitle(getString(R.string.filename_template_activity_title));
            } else {
                actionBar.setTitle(getString(R.string.email_template_activity_title));
            }
        }
    }

    private void setUpTemplates() {
        final TextView firstTemplate = findViewById(R.id.first_template_row);
        final TextView secondTemplate = findViewById(R.id.second_template_row);
        final TextView thirdTemplate = findViewById(R.id.third_template_row);
        // Each row shows its preset expanded to display text, for example "[Year]-[Month]-[Day]"
        // shown with the three values filled in, while the click listener installs the raw
        // template.
        firstTemplate.setText(getFullPathValue(FIRST_TEMPLATE_PATH,this));
        secondTemplate.setText(getFullPathValue(SECOND_TEMPLATE_PATH,this));
        // Built the same way as in thirdTemplateListener so the row matches the path it sets.
        thirdTemplate.setText(getFullPathValue(getString(R.string.scan) + " " + THIRD_TEMPLATE_PATH,this));
        firstTemplate.setOnClickListener(firstTemplateListener);
        secondTemplate.setOnClickListener(secondTemplateListener);
        thirdTemplate.setOnClickListener(thirdTemplateListener);
    }

    private void setUpFlexBoxLayout() {
        flexboxLayout = findViewById(R.id.filename_template_flexbox_layout);
        // Old chips are removed before a new helper is attached, so the layout only holds chips of
        // the current helper.
        flexboxLayout.removeAllViews();
        flexboxLayout.requestLayout();
        flexboxLayout.invalidate();
        flexboxLayout.refreshDrawableState();
        flexboxLayout.setFlexWrap(FlexWrap.WRAP);
        flexboxLayout.setAlignItems(AlignItems.CENTER);
        flexboxLayout.setJustifyContent(JustifyContent.CENTER);
        // Each call replaces any earlier helper; fields and listeners read pathCreatorHelper at
        // use time, so they follow the new one.
        pathCreatorHelper = new MTScanPathCreatorHelper(this,flexboxLayout);
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // Priority: the path restored from instance state, then the stored preference, then the
        // preset default for the path type.
        if(!savedPath.isEmpty()) {
            pathCreatorHelper.setPath(savedPath);
            savedPath= "";
        } else {
            if(pathType == PathTypes.FILENAME){//filename
                String path = sharedPreferences.getString(pathTypePreferenceKey, "JotNot_[Year]-[Month]-[Day]");
                // An empty stored value also falls back to the preset, because getString's default
                // only covers a missing key.
                if (path.isEmpty()) {
                    path = "JotNot_[Year]-[Month]-[Day]";
                }
                pathCreatorHelper.setPath(path);
            } else {//email subject
                // The email-subject default is just the document-name token.
                String path = sharedPreferences.getString(pathTypePreferenceKey, "[DocumentName]");
                if (path.isEmpty()) {
                    path = "[DocumentName]";
                }
                pathCreatorHelper.setPath(path);
            }
        }
    }

    private void setUpViews() {
        // Tapping the template area focuses the text and reopens the footer only when the helper's
        // tagViews holds exactly one entry; otherwise the tap does nothing here.
        findViewById(R.id.default_file_name_template_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pathCreatorHelper.tagViews.size() == 1) {
                    pathCreatorHelper.focusCurrentText();
                    togglePathFooter(true);
                }
            }
        });

        TextView textView = findViewById(R.id.filename_template_header);
        if(pathType == PathTypes.FILENAME) {
            textView.setText(getString(R.string.default_filename));
        } else {
            textView.setText(getString(R.string.default_email_subject));
        }

        // The chip layout and helper are built first, because the footer, the clear button and the
        // preset listeners all use them. checkCityEnabled then sets the permission message from
        // the current permission state.
        setUpFlexBoxLayout();
        checkCityEnabled();
        findViewById(R.id.default_file_name_template_container).requestFocus();//Giving the filenameContainer focus makes keyboard to go away
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.default_file_name_template_container).getWindowToken(), 0);

        //Load the items in the horizontal templates list
        setUpTemplates();

        // Clears any dialog still showing from the entry location check.
        dismissProgressDialog();

        //Set up clear button action
        findViewById(R.id.template_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing leaves an empty path; saveTemplateValue later stores the preset default
                // in place of an empty string.
                flexboxLayout.removeAllViews();
                pathCreatorHelper.setPath("");
            }
        });
    }

    /**
     * Turns a raw template into display text by replacing each bracketed token with
     * ScannerUtils.pathValueText. Trace for "[Date], [Time]": numValues is 2. In pass 1, the text
     * before "[" is "", "[Date]" becomes its display text and the rest is ", [Time]". In pass 2,
     * ", " is copied, "[Time]" is replaced, and the empty remainder is appended on this final
     * pass. Text without "[" is returned unchanged.
     */
    private String getFullPathValue(String path, Context context) {
        String currentText = path;
        String remainingPath = "";
        // Counts the tokens by counting "[" characters: the length drop after removing them.
        int numValues = path.length() - path.replace("[", "").length();
        if(numValues != 0) {
            String substring;
            int startIndex;
            int endIndex;
            MTScanCustomPathHelper.PathValues value;
            String valueText;
            remainingPath = path;
            currentText = "";
            for (int i = 0; i < numValues; i++)
            {
                // Each pass copies the text before the next "[", swaps the token through "]" for
                // its display text, and keeps only what follows. Every "[" is expected to be
                // closed by a later "]".
                startIndex = remainingPath.indexOf("[");
                endIndex = remainingPath.indexOf("]");
                currentText = PathBuilder.concat(currentText, remainingPath.substring(0, startIndex));
                substring = remainingPath.substring(startIndex, endIndex + 1);
                value = ScannerUtils.pathValueFromToken(substring);
                // Tokens that pathValueFromToken does not recognise contribute an empty string.
                valueText = value == null ? "" : ScannerUtils.pathValueText(value, context);
                currentText = PathBuilder.builderFrom(currentText).append(valueText).toString();
                remainingPath = remainingPath.substring(endIndex + 1, remainingPath.length());
                // Text after the last token is appended only once, on the final pass; a prefix
                // before the first token is copied on the first pass.
                if (i == numValues - 1) {
                    currentText = PathBuilder.concat(currentText, remainingPath);
                }
            }
        }

        return currentText;
    }

    @SuppressLint("DefaultLocale")
    private void toggleLocationPermissionMessage(boolean toggle) {
        // Showing sets both the message view and its container to visible and fills in the
        // formatted text; hiding only touches the container, which hides the message along with
        // it.
        if(toggle) {
            //Show location permission denied message
            TextView linkTextView = findViewById(R.id.location_permission_message);
            String templateType;
            if(pathType == PathTypes.FILENAME) {
                // The template type name is lowercased and placed into the localized message
                // through String.format.
                templateType = getString(R.string.template_type_filename).toLowerCase();
            } else {
                templateType = getString(R.string.template_type_email_subject).toLowerCase();
            }
            String message = String.format(getString(R.string.location_permission_denied_message),templateType);
            findViewById(R.id.location_permission_message).setVisibility(View.VISIBLE);
            findViewById(R.id.location_permission_message_container).setVisibility(View.VISIBLE);
            linkTextView.setText(message);
        } else {
            findViewById(R.id.location_permission_message_container).setVisibility(View.GONE);
        }
    }

    private void checkCityEnabled() {
        // Message rules: with permission it is hidden. Without permission it is shown when the
        // system says a rationale should be shown, hidden when "show_city_value" is true (the
        // default), and shown otherwise.
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        //If location permission isnt already given, show option to allow it
        if(!MTScanPermissionsHandler.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            //If app is showing why we are asking for location permissions, we should show option to allow it
            //Show it if it was already showing, or show it since it would be the first time showing a rationale
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) { toggleLocationPermissionMessage(true); }
            //If city support is enabled and no rationale is shown, hide the message
            else if(sharedPreferences.getBoolean("show_city_value",true)) { toggleLocationPermissionMessage(false); }
            //Otherwise give option to allow permissions
            else { toggleLocationPermissionMessage(true); }
        } else {
            // Permission is already granted, so there is nothing to ask for.
            toggleLocationPermissionMessage(false);
        }
    }

    /**
     * Writes the current template to the pathType key. The stored value is never empty, because an
     * empty path becomes the preset default first.
     */
    private void saveTemplateValue() {
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Needs pathCreatorHelper, which only exists after setUpViews.
        String templatePath = pathCreatorHelper.buildPathString();
        if(templatePath.isEmpty()) {
            if (pathType == PathTypes.FILENAME) {
                templatePath = "JotNot_[Year]-[Month]-[Day]";
            } else {
                templatePath = "[DocumentName]";
            }
        }

        sharedPreferences.edit().putString(pathTypePreferenceKey,templatePath).apply();

        // Logs an analytics event only when the saved template uses the city token, with the event
        // name chosen by path type.
        if (templatePath.contains(ScannerUtils.pathValueToken(MTScanCustomPathHelper.PathValues.CITY))) {
            if(pathType == PathTypes.FILENAME) {
                AnalyticsLogger.logEvent("filename_uses_city", null, this);
            } else {
                AnalyticsLogger.logEvent("email_subject_uses_city", null, this);
            }
        }
    }

    private void handleCityCallback() {
        // The footer is hidden while the check runs; each success and failure handler of this flow
        // calls togglePathFooter(true) to bring it back.
        togglePathFooter(false);
        //If location permission was granted, check location services before pinging for the city
        if(MTScanPermissionsHandler.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            //When adding city chip, we need to check location accuracy settings and if on then we try to ping and insert the city name when that works
            cityRequest = CityRequest.ADDED;
            // ADDED is recorded before the request so a settings-dialog result in onActivityResult
            // reaches cityTappedSuccessHandler or the ADDED fallback.
            showProgressDialog(getString(R.string.checking_location_services));
            ScannerUtils.requestLocationSettings(this,cityTappedSuccessHandler,cityTappedFailureHandler,LOCATION_SERVICES_RESOLVE_CODE);
        } else {
            // Without permission it goes straight to the failure handler, which inserts the chip
            // with the saved city and shows the location error.
            cityTappedFailureHandler.sendEmptyMessage(0);
        }
    }

    private void handleDocumentNameValue() {
        // Shows a progress bar, expands the stored filename template, then inserts the
        // document-name chip. Every branch ends by sending a message to loadingDoneHandler, so the
        // insertion always happens on a later looper turn.
        final ProgressBar progressBar = findViewById(R.id.path_creator_progressbar);
        progressBar.setVisibility(View.VISIBLE);
        final Handler loadingDoneHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Final step shared by all branches: inserts the chip, hides the progress bar and
                // removes the value from the footer.
                pathCreatorHelper.insertValue(MTScanCustomPathHelper.PathValues.DOCUMENT_NAME);
                progressBar.setVisibility(View.GONE);
                footerAdapter.removeValue(MTScanCustomPathHelper.PathValues.DOCUMENT_NAME);
                return false;
            }
        });

        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Reads the filename template key whatever pathType is, and checks it for the literal
        // "[City]" text.
        final String defaultFilenamePath = sharedPreferences.getString("default_filename_path","JotNot_[Year]-[Month]-[Day]");
        if(defaultFilenamePath.contains("[City]")) {
            //Build the path with the retrieved city name
            Handler coordinatesResultHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Treats message.obj as the city string and expands the template with it.
                    Message pathMessage = Message.obtain();
                    pathMessage.obj = ScannerUtils.expandPathTemplate(MTScanPathCreatorActivity.this, defaultFilenamePath, "", (String) message.obj);
                    loadingDoneHandler.sendMessage(pathMessage);
                    return false;
                }
            });
            //Build the path with the placeholder city name
            Handler cityErrorHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    Message pathMessage = Message.obtain();
                    // On failure the template is expanded with the "City" placeholder instead.
                    pathMessage.obj = ScannerUtils.expandPathTemplate(MTScanPathCreatorActivity.this, defaultFilenamePath, "", "City");
                    loadingDoneHandler.sendMessage(pathMessage);
                    return false;
                }
            });

            if (MTScanPermissionsHandler.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // With permission, the expansion waits on the location-settings result through the
                // two handlers above.
                ScannerUtils.requestLocationSettings(this, coordinatesResultHandler, cityErrorHandler, -1);
            } else {
                // Without permission, the placeholder is used right away.
                String editedPath = ScannerUtils.expandPathTemplate(this, defaultFilenamePath, "", "City");
                Message message = Message.obtain();
                message.obj = editedPath;
                loadingDoneHandler.sendMessage(message);
            }
        } else {
            // The template has no city token, so an empty city is passed.
            String editedPath = ScannerUtils.expandPathTemplate(this, defaultFilenamePath, "", "");
            Message message = Message.obtain();
            message.obj = editedPath;
            loadingDoneHandler.sendMessage(message);
        }
    }

    /* =============================================================================================================
    * ======================================== END MAIN FUNCTIONALITY =============================================
    * ============================================================================================================= */


    /* =============================================================================================================
    * ========================================= START HELPER METHODS ==============================================
    * ============================================================================================================= */

    //Replace any showing progress dialog with a new one
    private void showProgressDialog(String message) {
        // Any dialog still showing is dismissed before its reference is replaced, so it does not
        // stay on screen untracked.
        if(progressDialog != null && progressDialog.isShowing()) {
            if (!isFinishing()) {
                progressDialog.dismiss();
            }
        }
        // A new dialog is always created, but it is shown only while the activity is not
        // finishing.
        progressDialog = AppUtils.createProgressDialog(this,message);
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        // Does nothing while finishing or before any dialog has been created.
        if(!isFinishing()) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public void togglePathFooter(boolean show) {
        if(show) {
            // A new adapter is built on each show from the values the helper currently maps to
            // chip views, so the footer reflects the chips present at that moment.
            findViewById(R.id.tags_footer).setVisibility(View.VISIBLE);
            List<MTScanCustomPathHelper.PathValues> footerValues = new ArrayList<>();
            for(View currentView : pathCreatorHelper.viewValues.keySet()) {
                footerValues.add(pathCreatorHelper.viewValues.get(currentView));
            }
            // The adapter is told whether this is the filename template.
            footerAdapter = new TemplateFooterAdapter(this,footerValues,pathType == PathTypes.FILENAME);
            HorizontalGridView horizontalGridView = findViewById(R.id.tags_footer_chips_grid_view);
            horizontalGridView.setAdapter(footerAdapter);
        } else {
            findViewById(R.id.tags_footer).setVisibility(View.GONE);
        }
    }

    public void updatePreviewText(String s) {
        // Public so code outside this activity can push the preview built from the current chips.
        previewText.setText(s);
    }

    public String getCityValue() {
        // Returns whichever city text the last location attempt or fallback left here.
        return cityValue;
    }

    public String getDocumentNameValue() {
        return documentNameValue;
    }

    public void removeValueFromFooter(MTScanCustomPathHelper.PathValues pathValue) {
        // Skipped before the footer has ever been shown.
        if(footerAdapter != null) {
            footerAdapter.removeValue(pathValue);
        }
    }

    public void addValueToFooter(MTScanCustomPathHelper.PathValues pathValue) {
        // Takes pathValue out of footerValues, then adds to availableValues each value that
        // footerValues lacks. CITY is offered only when "show_city_value" is true (the default),
        // and FILENAME is never offered. Needs footerAdapter to exist.
        footerAdapter.footerValues.remove(pathValue);
        MTScanCustomPathHelper.PathValues[] availableValues = MTScanCustomPathHelper.PathValues.values();
        MTScanCustomPathHelper.PathValues currentValue;
        final SharedPreferences sharedPreferences = footerAdapter.context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean showCity = sharedPreferences.getBoolean("show_city_value",true);
        for(int i = 0; i < availableValues.length; i++) {
            currentValue = availableValues[i];
            if(!footerAdapter.footerValues.contains(currentValue)) {
                if(currentValue == MTScanCustomPathHelper.PathValues.CITY) {
                    if(showCity) {
                        footerAdapter.availableValues.add(currentValue);
                    }
                } else if(currentValue != MTScanCustomPathHelper.PathValues.FILENAME) {
                    footerAdapter.availableValues.add(currentValue);
                }
            }
        }
        // Refreshes the footer list after the additions.
        footerAdapter.notifyDataSetChanged();
    }

    public void addSymbolToText(MTScanCustomPathHelper.PathValues pathValue) {
        // CITY with permission starts the location flow. Without permission, if a rationale
        // applies, the chip goes in with the "City" placeholder and the message is shown;
        // otherwise the footer is hidden and permission is requested, with the answer arriving in
        // onRequestPermissionsResult.
        if(pathValue == MTScanCustomPathHelper.PathValues.CITY) {
            if(MTScanPermissionsHandler.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                handleCityCallback();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION)) {
                    findViewById(R.id.location_permission_message).setVisibility(View.VISIBLE);
                    //Add placeholder "City" value and return, user can then grant location permissions afterwards
                    cityValue = "City";
                    getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("default_city_value",cityValue).apply();
                    pathCreatorHelper.insertValue(MTScanCustomPathHelper.PathValues.CITY);
                    togglePathFooter(true);
                    footerAdapter.removeValue(MTScanCustomPathHelper.PathValues.CITY);
                } else {
                    togglePathFooter(false);
                    // The matching result carries LOCATION_PERMISSION_REQUEST_CODE, which
                    // onRequestPermissionsResult switches on.
                    MTScanPermissionsHandler.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,this,LOCATION_PERMISSION_REQUEST_CODE);
                }
            }
        } else if(pathValue == MTScanCustomPathHelper.PathValues.DOCUMENT_NAME) {
            // The document-name chip is inserted asynchronously once the template expansion
            // finishes.
            handleDocumentNameValue();
        } else {
            // All other values are inserted at once and dropped from the footer choices.
            pathCreatorHelper.insertValue(pathValue);
            footerAdapter.removeValue(pathValue);
        }
    }

    /* =============================================================================================================
    * ======================================== END HELPER METHODS =================================================
    * ============================================================================================================= */

    /* =============================================================================================================
     * ========================================= START HELPER HANDLERS =============================================
     * ============================================================================================================= */
    {
        // Built in an instance initializer, so every handler exists before onCreate; a Handler
        // made with only a Callback binds to the constructing thread's looper. Entry flow: once
        // settings are on, a second request fetches the location, and either outcome ends in
        // setUpViews so the screen is always built.
        cityCheckSuccessHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Handler successHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        // The success message carries the city as a String; it is saved under
                        // "default_city_value" so later failures can fall back to it.
                        cityValue = (String) message.obj;

                        //Save city value so it is ready for use before it may not be retrieved in the future
                        sharedPreferences.edit().putString("default_city_value",cityValue).apply();

                        dismissProgressDialog();
                        setUpViews();
                        return false;
                    }
                });

                Handler failureHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        // On failure the views are still built, using the last saved city.
                        cityValue = sharedPreferences.getString("default_city_value","City");//Populate city value field with whatever is the most recent city value saved in shared preferences

                        dismissProgressDialog();
                        (new ScannerErrorHandler(MTScanPathCreatorActivity.this)).showError(ScannerErrorHandler.Errors.LOCATION_ERROR);
                        setUpViews();
                        return false;
                    }
                });

                // Swaps the settings-check dialog for one shown while the location is being
                // fetched.
                showProgressDialog(getString(R.string.acquiring_location_dialog));

                //Try to get coordinates and if successful retrieve city value then set up views, otherwise just set up views (just ignore city preference)
                ScannerUtils.requestLocation(MTScanPathCreatorActivity.this,successHandler,failureHandler);

                return false;
            }
        });

        // Location settings could not be used at entry: fall back to the saved city, report the
        // error and build the views anyway.
        cityCheckFailureHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                cityValue = sharedPreferences.getString("default_city_value","City");//Populate city value field with whatever is the most recent city value saved in shared preferences
                dismissProgressDialog();
                (new ScannerErrorHandler(MTScanPathCreatorActivity.this)).showError(ScannerErrorHandler.Errors.LOCATION_ERROR);
                setUpViews();
                return false;
            }
        });

        // Chip-tap flow: after settings succeed, the location is fetched and the chip is inserted
        // whether the fetch succeeds or fails.
        cityTappedSuccessHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Handler successHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        cityValue = (String) message.obj;
                        //Save city value so it is ready for use before it may not be retrieved in the future
                        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString("default_city_value",cityValue).apply();

                        // cityValue is updated and saved before the chip is inserted.
                        pathCreatorHelper.insertValue(MTScanCustomPathHelper.PathValues.CITY);
                        dismissProgressDialog();
                        togglePathFooter(true);
                        pathCreatorHelper.focusCurrentText();
                        return false;
                    }
                });

                Handler failureHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        cityValue = sharedPreferences.getString("default_city_value","City");
                        dismissProgressDialog();
                        (new ScannerErrorHandler(MTScanPathCreatorActivity.this)).showError(ScannerErrorHandler.Errors.LOCATION_ERROR);
                        // On failure the chip is inserted with the last saved city, after the
                        // error is shown.
                        pathCreatorHelper.insertValue(MTScanCustomPathHelper.PathValues.CITY);
                        togglePathFooter(true);
                        pathCreatorHelper.focusCurrentText();
                        return false;
                    }
                });

                showProgressDialog(getString(R.string.acquiring_location_dialog));
                ScannerUtils.requestLocation(MTScanPathCreatorActivity.this,successHandler,failureHandler);

                return false;
            }
        });

        // This path is also reached directly when permission is missing. It inserts the chip and
        // shows the footer again.
        cityTappedFailureHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                cityValue = sharedPreferences.getString("default_city_value","City");
                dismissProgressDialog();
                (new ScannerErrorHandler(MTScanPathCreatorActivity.this)).showError(ScannerErrorHandler.Errors.LOCATION_ERROR);
                pathCreatorHelper.insertValue(MTScanCustomPathHelper.PathValues.CITY);
                togglePathFooter(true);
                pathCreatorHelper.focusCurrentText();
                return false;
            }
        });

        // Resume-refresh flow: only the preview text and focus are updated; chips and footer are
        // left as they are, and each step checks that the helper exists.
        cityRefreshSuccessHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Handler successHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        cityValue = (String) message.obj;
                        //Save city value so it is ready for use before it may not be retrieved in the future
                        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString("default_city_value",cityValue).apply();

                        dismissProgressDialog();
                        if(pathCreatorHelper != null) {
                            updatePreviewText(pathCreatorHelper.buildPreviewText());
                            pathCreatorHelper.focusCurrentText();
                        }
                        return false;
                    }
                });

                Handler failureHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        cityValue = sharedPreferences.getString("default_city_value","City");
                        dismissProgressDialog();
                        (new ScannerErrorHandler(MTScanPathCreatorActivity.this)).showError(ScannerErrorHandler.Errors.LOCATION_ERROR);
                        if(pathCreatorHelper != null) {
                            updatePreviewText(pathCreatorHelper.buildPreviewText());
                            pathCreatorHelper.focusCurrentText();
                        }
                        return false;
                    }
                });

                showProgressDialog(getString(R.string.acquiring_location_dialog));
                ScannerUtils.requestLocation(MTScanPathCreatorActivity.this,successHandler,failureHandler);

                return false;
            }
        });

        // Settings failed during a refresh: the saved city is reused and the preview rebuilt with
        // it.
        cityRefreshFailureHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                SharedPreferences sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                cityValue = sharedPreferences.getString("default_city_value","City");
                dismissProgressDialog();
                (new ScannerErrorHandler(MTScanPathCreatorActivity.this)).showError(ScannerErrorHandler.Errors.LOCATION_ERROR);
                if(pathCreatorHelper != null) {
                    updatePreviewText(pathCreatorHelper.buildPreviewText());
                    pathCreatorHelper.focusCurrentText();
                }
                return false;
            }
        });

        // Preset listeners clear the chips and install the raw template, which the helper turns
        // back into chips.
        firstTemplateListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flexboxLayout.removeAllViews();
                pathCreatorHelper.setPath(FIRST_TEMPLATE_PATH);
            }
        };

        secondTemplateListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flexboxLayout.removeAllViews();
                pathCreatorHelper.setPath(SECOND_TEMPLATE_PATH);
            }
        };

        thirdTemplateListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flexboxLayout.removeAllViews();
                // Same string as the third row's source in setUpTemplates, so the chips match what
                // the row shows.
                String path = getString(R.string.scan) + " " + THIRD_TEMPLATE_PATH;
                pathCreatorHelper.setPath(path);
            }
        };
    }
}
