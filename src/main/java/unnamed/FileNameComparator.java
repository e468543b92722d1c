/*
 * Orders CloudAccountFileInfo objects by fileName with String.compareTo. Entries with a null name
 * sort before named ones, and two null names compare equal. Arguments of any other type fail the
 * cast with ClassCastException.
 */
package unnamed;

import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;

import java.util.Comparator;

public final class FileNameComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		CloudAccountFileInfo file1 = (CloudAccountFileInfo) o1;
		CloudAccountFileInfo file2 = (CloudAccountFileInfo) o2;
		String name1 = file1.fileName;
		String name2 = file2.fileName;
		if (name1 != null && name2 != null) {
			return name1.compareTo(name2);
		} else if (name1 == null && name2 == null) {
			return 0;
		} else {
			return name1 != null ? 1 : -1;
		}
	}
}
