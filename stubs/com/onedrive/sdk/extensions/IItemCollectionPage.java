/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.IItemCollectionPage (the SDK is not
 * served and OneDrive can't be reached from this host): a page of the children of a folder (the
 * stand-in gives all of them in one page).
 */
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IItemCollectionPage {

    List<Item> getCurrentPage();
}
