/*
 * Orders two strings alphabetically without regard to letter case; the helper passed to the
 * constructor is not kept.
 */
package unnamed;

import com.teltatec.scanninglibrary.android.MTScanTagsHelper;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator {
    public CaseInsensitiveComparator(MTScanTagsHelper helper) {}

    @Override
    public int compare(Object first, Object second) {
        return ((String) first).compareToIgnoreCase((String) second);
    }
}
