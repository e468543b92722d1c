/*
 * Runs a two-step in-app prompt: a first question whose yes leads to a request to rate the app on
 * the Play Store and whose no leads to an offer to send feedback by email. Each instance holds the
 * prompt's views and three click listeners. The static fields ratingStep, feedbackMode and
 * currentEvent hold the stage the prompt is in, are shared by every instance, and are reset by
 * markRatingShown. Each tap writes outcome keys to the "preferences" SharedPreferences and logs
 * analytics through logEvent and logShown, which pick event names from currentEvent.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltatec.jotnotlite.android.R;

import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.AppUtils;
import unnamed.PathBuilder;
import unnamed.ScannerUtils;

public class MTScanRatingLayoutHelper {
    public Activity activity;
    public RelativeLayout ratingLayout;
    public Button negativeButton;
    public Button positiveButton;
    public ImageView dismissButton;
    public TextView messageText;
    public SharedPreferences preferences;
    /**
     * 0 while the first question shows; the first tap on either button raises it to 1, and any
     * nonzero value sends later taps to the second-stage branches. Being static, it persists
     * across instances until markRatingShown sets it back to 0.
     */
    public static int ratingStep;
    /**
     * How recent the last scan must be for the prompt; remote config may change it.
     */
    public static long ratingInterval = 60 * 60 * 1000;

    /**
     * False when the app version changed since the prompt was last due; the prompt then asks to
     * rate the new version.
     */
    public static boolean sameVersion = true;
    /**
     * The stored "rating_shown" flag as the main screen last read it.
     */
    public static boolean ratingShown = false;
    /**
     * Set true only by a negative tap on the first question, so the positive listener can tell the
     * feedback stage, which sends an email, from the rating stage, which opens the store.
     */
    public static boolean feedbackMode = false;
    /**
     * Negated and passed as the second argument of every AnalyticsLogger.logEvent call in this
     * class.
     */
    public static boolean trackingDisabled = false;
    /**
     * Besides naming logged events, this decides whether a later dismiss or negative tap is stored
     * as "declined" (FEEDBACK) or "dismiss" (RATING).
     */
    public static RatingEvents currentEvent = RatingEvents.INITIAL;

    /**
     * Views are looked up by id, so the activity's content must already contain the rating layout,
     * or these fields are null; no listener is attached to the buttons here.
     */
    public MTScanRatingLayoutHelper(Activity activity) {
        this.activity = activity;
        ratingLayout = activity.findViewById(R.id.rating_layout);
        negativeButton = activity.findViewById(R.id.rating_dialog_negative_button);
        positiveButton = activity.findViewById(R.id.rating_dialog_positive_button);
        dismissButton = activity.findViewById(R.id.rating_dialog_cancel_image);
        messageText = activity.findViewById(R.id.rating_dialog_message);
        preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * INITIAL is the first question, FEEDBACK the offer to send feedback, RATING the request to
     * rate.
     */
    public enum RatingEvents {
        INITIAL,
        FEEDBACK,
        RATING
    }

    public View.OnClickListener positiveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // First question answered yes: the text switches to the rating request, using the
            // new-version wording when sameVersion is false, and the stage becomes RATING.
            if (ratingStep == 0) {
                if (sameVersion)
                    messageText.setText(activity.getString(R.string.rating_dialog_rate_message));
                else
                    messageText.setText(activity.getString(R.string.rating_dialog_rerate_rate_message));

                negativeButton.setText(R.string.no_thanks);
                positiveButton.setText(R.string.sure);
                PathBuilder.putBoolean(preferences,"rating_shown", true);
                ratingStep++;
                // The tap is logged under the stage that was showing, before moving on
                logEvent("positive_button", activity);
                currentEvent = RatingEvents.RATING;
                logShown(activity);
            } else if (ratingStep > 0 && !feedbackMode) {
                PathBuilder.putBoolean(preferences,"rating_shown", true);
                ratingLayout.setVisibility(View.GONE);
                final String appPackageName = activity.getPackageName();
                Intent rateOnAppStore = new Intent(Intent.ACTION_VIEW,
                        appPackageName != null ? Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName) : null);
                boolean marketFound = false;

                // Prefer the Play Store app when it is installed
                final List<ApplicationInfo> otherApps = activity.getPackageManager()
                        .getInstalledApplications(0);
                // Scans every installed app for the Play Store package; when it is found,
                // setPackage pins the intent to it, otherwise any handler of the https link, such
                // as a browser, may open it.
                for (ApplicationInfo otherApp: otherApps) {
                    if (otherApp.packageName.equals("com.android.vending")) {
                        marketFound = true;
                        break;
                    }
                }

                if (marketFound) {
                    rateOnAppStore.setPackage("com.android.vending");
                }

                logEvent("positive_button", activity);
                // Clearing the declined flag and storing an empty type records that the user went
                // on to rate.
                PathBuilder.putBoolean(preferences,"scanner_rating_declined", false);
                preferences.edit().putString("scanner_no_rating_type", "").apply();

                // Starting only when some activity resolves the intent avoids
                // ActivityNotFoundException; the prompt is hidden either way.
                if (rateOnAppStore.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(rateOnAppStore);
                }
            } else {
                logEvent("positive_button", activity);
                ratingLayout.setVisibility(View.GONE);
                ScannerUtils.sendSupportEmail(activity, "Scanner feedback", null);
            }
        }
    };

    /**
     * Every dismissal hides the prompt and logs "cancel_button" under the current stage; the
     * stored outcome then depends on that stage.
     */
    public View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PathBuilder.putBoolean(preferences,"rating_shown", true);
            preferences.edit().putString("scanner_no_rating_type", "dismiss").apply();
            logEvent("cancel_button", activity);
            ratingLayout.setVisibility(View.GONE);
            // Dismissing the feedback offer counts as declining; dismissing at any other stage is
            // stored as "dismiss" with the current date string, so the date is kept only for
            // these.
            if (currentEvent == RatingEvents.FEEDBACK) {
                PathBuilder.putBoolean(preferences,"scanner_rating_declined", true);
                preferences.edit().putString("scanner_no_rating_type", "declined").apply();
            } else {
                PathBuilder.putBoolean(preferences,"scanner_rating_declined", false);
                preferences.edit().putString("scanner_no_rating_type", "dismiss").apply();
                preferences.edit().putString("scanner_rating_dismiss_date", AppUtils.currentDateString()).apply();
            }
        }
    };

    /**
     * On the first question a no moves to the feedback offer; on the second stage it closes the
     * prompt.
     */
    public View.OnClickListener negativeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ratingStep == 0) {
                PathBuilder.putBoolean(preferences,"rating_shown", true);
                preferences.edit().putString("scanner_no_rating_type", "declined").apply();
                messageText.setText(activity.getString(R.string.rating_dialog_feedback_message));
                // Only the positive label changes here; the negative button keeps its text.
                positiveButton.setText(activity.getString(R.string.yes));
                ratingStep++;
                feedbackMode = true;
                // Logged before currentEvent changes, so this tap counts as "initial_tapped".
                logEvent("negative_button", activity);
                currentEvent = RatingEvents.FEEDBACK;
                logShown(activity);
            } else {
                PathBuilder.putBoolean(preferences,"rating_shown", true);
                ratingLayout.setVisibility(View.GONE);
                logEvent("negative_button", activity);
                // A no to rating is stored as "dismiss" and leaves the declined flag as it was; a
                // no to feedback sets it to true.
                if (currentEvent == RatingEvents.RATING) {
                    preferences.edit().putString("scanner_no_rating_type", "dismiss").apply();
                } else {
                    PathBuilder.putBoolean(preferences,"scanner_rating_declined", true);
                    preferences.edit().putString("scanner_no_rating_type", "declined").apply();
                }
            }
        }
    };

    /**
     * Called once the prompt is on screen: the flow starts again at its first question, and the
     * stored "rating_shown" flag records that it was offered, so later resumes only bring it back
     * for a new version or a due reminder. The first step is logged as shown.
     */
    public static void markRatingShown(Activity activity) {
        ratingShown = true;
        ratingStep = 0;
        feedbackMode = false;
        currentEvent = RatingEvents.INITIAL;
        PathBuilder.putBoolean(activity.getSharedPreferences("preferences", Context.MODE_PRIVATE), "rating_shown", true);
        logShown(activity);
    }

    /**
     * Logs one "_shown" event named after the stage now on screen; the listeners call it right
     * after changing currentEvent.
     */
    public static void logShown(Activity activity) {
        switch (currentEvent) {
            case INITIAL:
                AnalyticsLogger.logEvent("initial_shown", !trackingDisabled, activity);
                break;
            case FEEDBACK:
                AnalyticsLogger.logEvent("feedback_shown", !trackingDisabled, activity);
                break;
            case RATING:
                AnalyticsLogger.logEvent("rating_shown", !trackingDisabled, activity);
                break;
        }
    }

    /**
     * Always logs "<stage>_tapped", then an outcome event for the tapped name. Example:
     * "negative_button" in FEEDBACK logs "feedback_tapped" and "feedback_declined". INITIAL adds
     * an outcome only for "cancel_button"; any unmatched name logs just the tapped event.
     */
    public static void logEvent(String tapped, Activity activity) {
        switch (currentEvent) {
            case INITIAL:
                AnalyticsLogger.logEvent("initial_tapped", !trackingDisabled, activity);
                switch (tapped) {
                    case "cancel_button":
                        AnalyticsLogger.logEvent("initial_dismissed", !trackingDisabled, activity);
                        break;
                }
                break;
            case FEEDBACK:
                AnalyticsLogger.logEvent("feedback_tapped", !trackingDisabled, activity);
                switch (tapped) {
                    case "positive_button":
                        AnalyticsLogger.logEvent("feedback_given", !trackingDisabled, activity);
                        break;
                    case "negative_button":
                        AnalyticsLogger.logEvent("feedback_declined", !trackingDisabled, activity);
                        break;
                    case "cancel_button":
                        AnalyticsLogger.logEvent("feedback_dismissed", !trackingDisabled, activity);
                        break;
                }
                break;
            case RATING:
                AnalyticsLogger.logEvent("rating_tapped", !trackingDisabled, activity);
                switch (tapped) {
                    case "positive_button":
                        AnalyticsLogger.logEvent("rating_given", !trackingDisabled, activity);
                        break;
                    case "negative_button":
                        AnalyticsLogger.logEvent("rating_declined", !trackingDisabled, activity);
                        break;
                    case "cancel_button":
                        AnalyticsLogger.logEvent("rating_dismissed", !trackingDisabled, activity);
                        break;
                }
                break;
        }
    }
}
