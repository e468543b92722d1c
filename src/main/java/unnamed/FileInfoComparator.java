package unnamed;

import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;

import java.util.Comparator;

/**
 * Orders the cloud folder picker's entries by file name; the ordering itself is the existing
 * FileNameComparator's, typed for the picker's lists of CloudAccountFileInfo.
 */
public final class FileInfoComparator implements Comparator<CloudAccountFileInfo> {

    private final FileNameComparator nameComparator = new FileNameComparator();

    /**
     * Entries go to FileNameComparator unchanged, so the picker sorts exactly as it does; the
     * suppression covers that unchecked call.
     */
    @SuppressWarnings("unchecked")
    @Override
    public int compare(CloudAccountFileInfo first, CloudAccountFileInfo second) {
        return nameComparator.compare(first, second);
    }
}
