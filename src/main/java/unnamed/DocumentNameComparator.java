package unnamed;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import java.util.Comparator;

/**
 * Orders documents by their name without the folder extension, ignoring case; names that differ
 * only in case keep a fixed order.
 */
public class DocumentNameComparator implements Comparator<MTScanDocument> {

    @Override
    public int compare(MTScanDocument first, MTScanDocument second) {
        String firstName = first.getName(false);
        String secondName = second.getName(false);
        int result = firstName.compareToIgnoreCase(secondName);
        // The case-sensitive tie-break gives names equal under ignore-case a fixed order, e.g.
        // "Scan" before "scan" because 'S' precedes 's'.
        if (result == 0) {
            result = firstName.compareTo(secondName);
        }
        return result;
    }
}
