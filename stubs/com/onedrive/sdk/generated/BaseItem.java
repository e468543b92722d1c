/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.generated.BaseItem (the SDK is not served and
 * OneDrive can't be reached from this host): the fields of a drive item (file or folder).
 */
package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.File;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.ItemReference;

public class BaseItem {

    public String id;
    public String name;
    public Long size;
    /** Set for a file. */
    public File file;
    /** Set for a folder. */
    public Folder folder;
    public ItemReference parentReference;
}
