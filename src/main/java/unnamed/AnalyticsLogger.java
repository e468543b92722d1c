package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Usage events of the app. Each event is written to the log and handed to FirebaseAnalytics.
 */
public final class AnalyticsLogger {

    private static final String TAG = "AnalyticsLogger";

    private AnalyticsLogger() {
    }

    /**
     * params is the event's parameters (a Bundle), the source that led to the event (a String,
     * e.g. the setting that started a purchase), or null for none.
     */
    public static void logEvent(String event, Object params, Context context) {
        // The branch is chosen by runtime type. Any other object, such as an Integer, is dropped,
        // and the event is logged without parameters.
        if (params instanceof Bundle) {
            logEventWithParams(event, (Bundle) params, context);
        } else if (params instanceof String) {
            logEventWithSource(event, (String) params, context);
        } else {
            logEventWithParams(event, null, context);
        }
    }

    /**
     * Logs the event only when track is true (the rating prompt passes false once the user has
     * turned its tracking off).
     */
    public static void logEvent(String event, boolean track, Context context) {
        if (track) {
            logEventWithParams(event, null, context);
        }
    }

    public static void logEventWithParams(String event, Bundle params, Context context) {
        // A null or empty name logs nothing, neither to the log nor to Firebase.
        if (event == null || event.isEmpty()) {
            return;
        }
        Log.i(TAG, params == null ? event : event + " " + params);
        // Without a context, the event only reaches the log.
        if (context != null) {
            FirebaseAnalytics.getInstance(context).logEvent(event, params);
        }
    }

    /**
     * The event with a "source" parameter naming what led to it; an empty or null source logs the
     * event alone.
     */
    public static void logEventWithSource(String event, String source, Context context) {
        Bundle params = null;
        // An empty source leaves params null, so the event carries no "source" key rather than an
        // empty one.
        if (source != null && !source.isEmpty()) {
            params = new Bundle();
            params.putString("source", source);
        }
        logEventWithParams(event, params, context);
    }

    /**
     * A screen view: the share sheet shown over screenName ("main_activity", "document_activity",
     * "document_page_preview"), count times.
     */
    public static void logScreenEvent(String screenName, int count, Context context) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putInt("count", count);
        logEventWithParams("screen_view", params, context);
    }

    /** An app password was set; simple tells the simple input method (PasswordInputMethod.SIMPLE) from the long one. */
    public static void logAppPasswordSet(Context context, boolean simple) {
        Bundle params = new Bundle();
        params.putString("password_type", simple ? "simple" : "long");
        logEventWithParams("app_password_set", params, context);
    }
}
