/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.Item (the SDK is not served and
 * OneDrive can't be reached from this host): a drive item (file or folder).
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.generated.BaseItem;

public class Item extends BaseItem {
}
