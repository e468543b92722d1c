/*
 * Describes one queued cloud job: which document, which account and what kind of operation it is,
 * plus flags for overriding a conflict and for a pending rename update.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls;

import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;

public class CloudTask {
	public enum CloudTaskType{
		UPLOADING, DELETE, MOVE, UPLOAD_SETTINGS, RENAME
	}

	public MTScanDocument document;
	public CloudAccount account;
	public CloudTaskType taskType;
	public boolean overrideConflict = false;
	
	public boolean needsRenameUpdate = false;
	
	public CloudTask(MTScanDocument document, CloudAccount account, CloudTaskType taskType){
		this.document = document;
		this.account = account;
		this.taskType = taskType;
	}

	/**
	 * Two tasks are equal when they hold the same document object (compared by reference), equal
	 * accounts and the same task type. The two flags are not compared.
	 */
	@Override
	public boolean equals(Object obj){
		if(obj instanceof CloudTask){
			CloudTask task = (CloudTask) obj;
			if(document == task.document){
				if(task.account.equals(account)){
					if(task.taskType.equals(taskType)){
						return true;
					}
				}
			}
		}

		return false;
	}

}
