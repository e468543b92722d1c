/*
 * Wraps a list of DocumentCloudInfo records in one object with a single list field.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers;

import java.util.ArrayList;
import java.util.List;

public class DocumentCloudInfoJsonObj {
    public List<DocumentCloudInfo> documentInfos;

    public DocumentCloudInfoJsonObj(List<DocumentCloudInfo> list)
    {
        documentInfos = new ArrayList<>();
        documentInfos = list;
    }

    /**
     * Starts with an empty list rather than null.
     */
    public DocumentCloudInfoJsonObj(){
        documentInfos = new ArrayList<>();
    }
}
