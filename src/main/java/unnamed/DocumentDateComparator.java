package unnamed;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders documents by the modified date stored in their index.json, oldest first; the main list
 * reverses the result to show the newest first. A date that cannot be read falls back to the
 * folder's last-modified time.
 */
public class DocumentDateComparator implements Comparator<MTScanDocument> {

    private final Activity activity;
    // An unreadable date is reported once per sort rather than once per comparison.
    private boolean reported;

    public DocumentDateComparator(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(MTScanDocument first, MTScanDocument second) {
        // Both dates go through getDate, so a document with an unreadable date still compares with
        // the rest by its folder time.
        return getDate(first).compareTo(getDate(second));
    }

    private Date getDate(MTScanDocument document) {
        try {
            // A missing or malformed stored date arrives as ParseException or
            // NullPointerException; both take the fallback below.
            return document.getModifiedDate();
        } catch (ParseException | NullPointerException e) {
            // The flag stays set for this instance's lifetime, so only a new comparator reports
            // again.
            if (!reported) {
                reported = true;
                FirebaseCrashlytics.getInstance().recordException(e);
                AnalyticsLogger.logEvent("non_fatal_event_occurred", null, activity);
            }
            // In the UTC form the stored dates have (MTScanDocument.setModifiedDate).
            return AppUtils.toUtcDate(new Date(document.getDocumentFile().lastModified()));
        }
    }
}
