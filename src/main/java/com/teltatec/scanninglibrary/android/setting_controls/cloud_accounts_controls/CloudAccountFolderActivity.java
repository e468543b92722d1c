/*
 * Lets the user browse the folders of a linked cloud storage account, or its Evernote notebooks,
 * and pick one, which is returned to the caller as the "folder_info" extra. The caller puts the
 * account in the static account field before launch. onCreate requests the top-level listing
 * through CloudAccountHelper, and its success handler builds the inner adapter and reveals the
 * prompt and select button. The adapter keeps a stack of parent folders and a current folder:
 * tapping a folder pushes the current one and reloads through getSubDirectories, and the parent
 * row pops it. A create row makes a folder for the current account type and inserts it locally; in
 * moving mode the select button first starts a document move.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.ScannerErrorHandler;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AppUtils;
import unnamed.FileInfoComparator;
import unnamed.PathBuilder;

public class CloudAccountFolderActivity extends AppCompatActivity {

	public static final int REQUEST_CODE = 7731;

	/**
	 * Must hold the account to browse before the activity starts, since onCreate reads its
	 * accountType without a null guard and every helper call passes it.
	 */
	public static CloudAccount account;
	private CloudAccountHelper helper;
	private CloudFolderPickerAdapter adapter;
	private RecyclerView folderRecyclerView;
	private Dialog progressDialog;
	/**
	 * Becomes true once any Evernote notebook row is tapped and is never reset; until then the
	 * select button refuses an Evernote selection.
	 */
	private boolean selectedNotebook;
	private boolean isManualUpload;
	private boolean isEvernoteAccount;
	private boolean isMovingFiles;

	/**
	 * Builds the failure handler shared by folder listings: it closes the progress dialog, returns
	 * RESULT_CANCELED with msg.obj as the "error_message" extra, and finishes. msg.obj must be a
	 * String or the cast throws. Returning false lets Handler also run its own handleMessage.
	 */
	private Handler createFolderPickerFailure() {
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(final Message msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgressDialog();
						String message = (String) msg.obj;
						Intent response = new Intent();
						response.putExtra("error_message", message);
						setResult(Activity.RESULT_CANCELED, response);
						finish();
					}
				});
				return false;
			}
		});
	}

	/**
	 * Creates a folder, or an Evernote notebook, inside the folder the adapter currently shows,
	 * choosing the helper call by account type; success replies carry the new id. An empty path
	 * marks the top level, where Google Drive uses the overload without a parent id and Box uses
	 * parent id "0". Dropbox is addressed by the joined path, OneDrive by the parent's fileId, and
	 * account types not listed request nothing.
	 */
	private void createNewFolder(String folderName, Handler successHandler, Handler failureHandler){

		CloudAccountFileInfo folderInfo = adapter.getCurrentFolderInfo();
		String folderPath = folderInfo.path;
		String newPath = PathBuilder.join(folderPath, "/", folderName);

        switch (helper.getAccountTypeFromString(account.accountType)){
            case GOOGLE_DRIVE:
                if (folderPath.equals("")) {
                    helper.createFolderGoogleDrive(account, this, folderName, successHandler, failureHandler);
                } else {
                    helper.createFolderGoogleDrive(account, this, folderInfo.fileId, folderName, successHandler, failureHandler);
                }
                break;
            case DROPBOX:
                helper.createDropboxFolder(account, newPath, successHandler, failureHandler);
                break;
			case BOX:
				if (folderPath.equals("")) {
					helper.createFolderBox("0", folderName, account, successHandler, failureHandler);
				} else {
					helper.createFolderBox(folderInfo.fileId, folderName, account, successHandler, failureHandler);
				}
				break;
			case ONEDRIVE:
				helper.createFolderOneDrive(folderInfo.fileId, folderName, account, successHandler, failureHandler);
				break;
			case EVERNOTE:
				// No current folder is passed for Evernote.
				helper.createEvernoteNoteBook(account, folderName, successHandler, failureHandler);
				break;
        }
	}

	/**
	 * Dismisses only a dialog that exists and is showing, and leaves it alone while the activity
	 * is finishing.
	 */
	private void dismissProgressDialog(){
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Id given to the adapter's starting folder: "root" for Google Drive, "0" for Box, and empty
	 * for every other type.
	 */
	private String getDefaultRootId(String accountType){
		switch (helper.getAccountTypeFromString(accountType)){
			case GOOGLE_DRIVE:
				return "root";
			case BOX:
				return "0";
		}
		return "";
	}

	/**
	 * Starts moving the account's documents from the folder in uploadFolderId to the selected
	 * folder. It then returns the selection as RESULT_OK and finishes at once, without waiting for
	 * either handler; both handlers only close a progress dialog.
	 */
	private void handleMoveTask(){
		Handler successHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
					}
				});
				return false;
			}
		});
		Handler failureHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
					}
				});
				return false;
			}
		});

		CloudAccountFileInfo folderInfo = adapter.getCurrentFolderInfo();
		helper.getAccountTypeFromString(CloudAccountFolderActivity.account.accountType);
		CloudAccount helperAccount = new CloudAccount(account.accountName, account.uploadFolderId, account.accountType);
		helperAccount.uploadFolderPath = account.uploadFolderPath;
		helperAccount.uploadFolderId = account.uploadFolderName;

		// Dropbox names the destination by its path; other types name it by the folder's fileId.
		if (helper.getAccountTypeFromString(helperAccount.accountType) == CloudAccountHelper.CloudAccountType.DROPBOX){
			helper.moveDocumentsToNewFolder(account, account.uploadFolderId, folderInfo.path, folderInfo.fileName, successHandler, failureHandler);
		}else{
			helper.moveDocumentsToNewFolder(account, account.uploadFolderId, folderInfo.fileId, folderInfo.fileName, successHandler, failureHandler);
		}

		Intent response = new Intent();
		response.putExtra("folder_info", folderInfo);
		setResult(Activity.RESULT_OK, response);
		finish();
	}

	private void hideProgressDialog(){
		if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Picks one of six prompts. Manual upload takes precedence over moving files, which takes
	 * precedence over plain selection, and each has an Evernote notebook wording.
	 */
	private void setTitle(TextView titleView){
		if (isManualUpload){
			if (isEvernoteAccount){
				titleView.setText(R.string.cloud_account_manual_notebook_message);
			}else{
				titleView.setText(R.string.cloud_account_manual_message);
			}

		}else if (isMovingFiles){
			if (isEvernoteAccount){
				titleView.setText(R.string.cloud_account_move_notebooks_message);
			}else{
				titleView.setText(R.string.cloud_account_move_files_message);
			}
		}else{
			if (isEvernoteAccount){
				titleView.setText(R.string.cloud_account_notebook_selection_message);
			}else{
				titleView.setText(R.string.cloud_account_folder_selection_message);
			}
		}
	}

	/**
	 * Dismisses any dialog still showing before the reference is replaced, so an earlier one is
	 * not left on screen with nothing able to close it. The new one is shown only if the activity
	 * is not finishing.
	 */
	private void showFolderProgressDialog(){
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = AppUtils.createProgressDialog(CloudAccountFolderActivity.this,
            getString(R.string.acquiring_files_message));
        if (!isFinishing()){
            progressDialog.show();
        }
	}

	/**
	 * Asks for a new folder name, prefilled with a default not already used by infos, the entries
	 * of the current folder.
	 */
	private void showNewFolderDialog(List<CloudAccountFileInfo> infos){

		View newFolderView = getLayoutInflater().inflate(R.layout.new_folder_add_dialog, null);

		String newFolderName = getDefaultName(getString(R.string.default_folder_name), infos);
		EditText newFolderNameView = (EditText) newFolderView.findViewById(R.id.new_folder_name_view);
		newFolderNameView.setText(newFolderName);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(newFolderView);
		dialogBuilder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (!isFinishing()){
					dialog.dismiss();
				}
			}
		});
		dialogBuilder.setPositiveButton(R.string.new_folder,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String newFolderName = newFolderNameView.getText().toString();
				// An empty name makes no request.
				if (!newFolderName.isEmpty()){

					if (!isFinishing()){
						dialog.dismiss();
					}

					// msg.obj carries the new folder's id. The path is built from the adapter's
					// current folder at the moment the reply arrives, and the row is inserted
					// locally instead of reloading the listing.
					Handler successHandler= new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							String folderName = newFolderNameView.getText().toString();
							String newFolderId = (String) msg.obj;
							String newFolderPath = PathBuilder.newBuilder(adapter.getCurrentFolderInfo().path, "/")
									.append(newFolderName).toString();
							adapter.updateNewFolder(newFolderId, newFolderPath, folderName);
							adapter.notifyDataSetChanged();
							return false;
						}
					});

					// On failure the list is only redrawn; no error is shown here.
					Handler failureHandler= new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							adapter.notifyDataSetChanged();
							return false;
						}
					});

					createNewFolder(newFolderName, successHandler, failureHandler);
				}
			}
		});
        if (!isFinishing()){
            dialogBuilder.show();
        }
	}

	/**
	 * Starts from originalName and keeps applying updatedDocName until the result matches no
	 * fileName in fileInfos; with an empty list the original name comes back unchanged. Matching
	 * is exact and case-sensitive, because List.contains uses String.equals.
	 */
	public String getDefaultName(String originalName, List<CloudAccountFileInfo> fileInfos){
		List<String> fileNames = new ArrayList<>();
		for (CloudAccountFileInfo info : fileInfos){
			fileNames.add(info.fileName);
		}

		String updatedName = originalName;
		while (fileNames.contains(updatedName)){
			updatedName = updatedDocName(updatedName);
		}

		return updatedName;
	}

	/**
	 * Loads a folder's children and swaps them into the adapter. Only path and accountId reach the
	 * helper; the adapter passes the folder's fileId as accountId and its name as folderId.
	 */
	public void getSubDirectories(String path, String accountId, String folderId){

		showFolderProgressDialog();

		Handler successHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				hideProgressDialog();
				// msg.obj must be the list of entries; it is sorted in place before the adapter
				// takes it.
				List<CloudAccountFileInfo> fileInfos = (ArrayList<CloudAccountFileInfo>) msg.obj;
				Collections.sort(fileInfos, new FileInfoComparator());
				adapter.addNewList(fileInfos);
				return false;
			}
		});

		// A failed listing ends the whole activity, not just this navigation step.
		Handler failureHandler = createFolderPickerFailure();

		helper.getAccountSubDirectories(account, accountId, path, successHandler, failureHandler);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_account_folder);
		helper = CloudAccountHelper.getInstance(this);
		folderRecyclerView = findViewById(R.id.folder_recycler_view);
		// The first listing request starts here, before the intent extras and the Evernote flag
		// below are set.
		if (account != null){
			showFolderDialog(account, false, false);
		}
		Intent requestIntent = getIntent();
		isManualUpload = requestIntent.getBooleanExtra("manual_upload", false);
		isMovingFiles = requestIntent.getBooleanExtra("moving_files", false);

		switch (helper.getAccountTypeFromString(account.accountType)){
			case EVERNOTE:
				isEvernoteAccount = true;
		}



		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setTitle(CloudAccountHelper.getInstance(this).getAccountTypeReadableString(account.accountType));
		}

		// The prompt and select button stay hidden until the first listing arrives and
		// showFolderDialog's success handler reveals them.
		TextView titleView = findViewById(R.id.folder_picker_text);
		setTitle(titleView);
		titleView.setVisibility(View.GONE);
		findViewById(R.id.select_folder_button).setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action bar's up arrow cancels the whole picker instead of going to the parent
		// folder.
		if (itemId == android.R.id.home) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the picker at the account's top level. It shows a progress dialog that cannot be
	 * cancelled, requests the listing with an empty path and id, and on success builds a fresh
	 * adapter and wires the select button.
	 */
	public void showFolderDialog(final CloudAccount account, boolean accountPicked, boolean removeAccount){

        progressDialog = AppUtils.createProgressDialog(CloudAccountFolderActivity.this, getString(R.string.checking_file_info));
        progressDialog.setCancelable(false);

		Handler successHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                dismissProgressDialog();
                ArrayList<CloudAccountFileInfo> fileInfos = (ArrayList<CloudAccountFileInfo>) msg.obj;

                helper.getAccountTypeFromString(account.accountType);

                Collections.sort(fileInfos, new FileInfoComparator());
                // A new adapter is built on each top-level load, which starts with an empty parent
                // stack and the synthetic root as current folder.
                adapter = new CloudFolderPickerAdapter(fileInfos, 0, false);
				folderRecyclerView.setLayoutManager(new LinearLayoutManager(CloudAccountFolderActivity.this, LinearLayoutManager.VERTICAL, false));
                folderRecyclerView.setAdapter(adapter);
                folderRecyclerView.scrollToPosition(0);

                findViewById(R.id.folder_picker_text).setVisibility(View.VISIBLE);
                TextView selectionButton = findViewById(R.id.select_folder_button);
                selectionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CloudAccountFileInfo folderInfo = adapter.getCurrentFolderInfo();
                        // Choosing the folder already stored as the upload folder counts as no
                        // change and cancels, except for manual uploads. At the top level the
                        // current id is the default root id, so a Google Drive upload folder id of
                        // "root" picked there cancels.
                        if (folderInfo.fileId.equals(account.uploadFolderId) && !isManualUpload){
							setResult(Activity.RESULT_CANCELED);
							finish();
                        }else{
                            // Evernote needs a notebook row tapped first, because the starting
                            // current folder is the synthetic root.
                            if (isEvernoteAccount && !selectedNotebook){
								new ScannerErrorHandler(CloudAccountFolderActivity.this).showError(ScannerErrorHandler.Errors.EVERNOTE_NOTEBOOK_SELECTION);
                            }else {
								if (isMovingFiles){
									handleMoveTask();
								}else{
									Intent response = new Intent();
									response.putExtra("folder_info", folderInfo);
									setResult(Activity.RESULT_OK, response);
									finish();
								}
                            }
                        }
                    }
                });
                selectionButton.setVisibility(View.VISIBLE);
                return false;
            }
        });

		Handler failureHandler = createFolderPickerFailure();

        if (!isFinishing()){
            progressDialog.show();
        }

		helper.getAccountSubDirectories(account, "", "", successHandler, failureHandler);
	}

	/**
	 * Increments a trailing counter in parentheses or adds one. It looks at the text between the
	 * last '(' and the last ')' after it. If that text parses as an int, the name is cut right
	 * after the '(' and the number plus one and ')' are appended: if it yields 2, "Scan(2)"
	 * becomes "Scan(3)", and so does "Scan(2)x", because text after ')' is dropped. Otherwise, as
	 * with "Scan(a)", "Scan)(" or no '(' at all, "(1)" is added through PathBuilder.appendSuffix.
	 */
	public String updatedDocName(String docName){
		int nameNumberIndex1 = docName.lastIndexOf('(');
		boolean foundPattern = false;
		if (nameNumberIndex1 >= 0){
			int nameNumberIndex2 = docName.lastIndexOf(')');
			if (nameNumberIndex2 > nameNumberIndex1) {
				String textNumber = PathBuilder.newBuilder("")
						.append(docName.substring(nameNumberIndex1 + 1, nameNumberIndex2)).toString();
				try {
					int docNumber = Integer.parseInt(textNumber);
					docName = docName.substring(0, nameNumberIndex1 + 1);
					docName = docName + (docNumber + 1);
					docName = docName + ")";
					foundPattern = true;
				}catch (NumberFormatException e){
					foundPattern = false;
				}
			}
		}
		if (!foundPattern){
			docName = PathBuilder.appendSuffix(docName, "(1)");
		}
		return docName;
	}

	/**
	 * Shows the current folder's entries behind one or two control rows and tracks where the user
	 * is. parentInfos is the stack of folders above the current one, so it is empty at the
	 * starting level.
	 */
	public class CloudFolderPickerAdapter extends RecyclerView.Adapter<CloudFolderPickerAdapter.FolderViewHolder> {

		public class FolderViewHolder extends RecyclerView.ViewHolder {

			public TextView fileNameView;
			public ImageView pickerLogo;
			public View mainView;

			public FolderViewHolder(View itemView) {
				super(itemView);
				mainView = itemView;
				fileNameView = itemView.findViewById(R.id.cloud_folder_name);
				pickerLogo = itemView.findViewById(R.id.cloud_folder_picker_logo);
			}
		}

		/**
		 * Entries of the folder on screen. Each listing replaces it and creating a folder adds to
		 * it, so it must be a mutable list.
		 */
		private List<CloudAccountFileInfo> currentInfoList;
		/**
		 * Folders passed through on the way down, most recent last; the parent row pops from the
		 * end.
		 */
		private ArrayList<CloudAccountFileInfo> parentInfos;
		/**
		 * The Evernote row currently highlighted, kept so its highlight can be cleared when
		 * another row is tapped.
		 */
		private FolderViewHolder previousHolder;
		private String currentPath;
		/**
		 * Folder whose contents are shown, or for Evernote the tapped notebook. The select button
		 * returns it and new folders are created inside it.
		 */
		private CloudAccountFileInfo currentFolderInfo;

		/**
		 * Starts at the top level with a synthetic folder named "root" whose id comes from
		 * getDefaultRootId and whose path is empty, the empty path that createNewFolder reads as
		 * the top level. Stable ids let RecyclerView match rows by getItemId across
		 * notifyDataSetChanged.
		 */
		public CloudFolderPickerAdapter(List<CloudAccountFileInfo> infoList, int widthAdjust, boolean isSelected) {
			currentPath = "";
			parentInfos = new ArrayList<>();
			currentInfoList = infoList;
			currentFolderInfo = new CloudAccountFileInfo("root", getDefaultRootId(account.accountType),"", true);
			setHasStableIds(true);
		}

		private int getAccountFolderCount(){
			if (parentInfos.isEmpty()) {
				//Account Root Folder
				if (isEvernoteAccount){
					return currentInfoList.size();
				}else{
					return currentInfoList.size() + 1;
				}
			} else {
				//Non-Root Folder
				if (isEvernoteAccount){
					return currentInfoList.size();
				}else{
					return currentInfoList.size() + 2;
				}
			}
		}

		/**
		 * Binds one listing entry; position is already an index into currentInfoList, shifted past
		 * the control rows. Only directories get the folder icon.
		 */
		private void setUpFolderRow(final FolderViewHolder holder, final int position){

            final CloudAccountFileInfo info = currentInfoList.get(position);
            holder.fileNameView.setText(info.fileName);
            if (info.isDirectory){
                holder.pickerLogo.setImageResource(R.drawable.ic_cloud_folder_picker);
            }

            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// For Evernote a tap selects the notebook instead of opening it: the row is
					// highlighted, the previous one is cleared, and no listing loads, so
					// parentInfos stays empty.
					if (isEvernoteAccount){
						selectedNotebook = true;
						holder.mainView.setSelected(true);
						holder.mainView.setBackgroundColor(ContextCompat.getColor(CloudAccountFolderActivity.this, R.color.folder_highlight_color));
						if (previousHolder != null){
							previousHolder.mainView.setSelected(false);
							previousHolder.mainView.setBackgroundColor(ContextCompat.getColor(CloudAccountFolderActivity.this, R.color.settings_background_color));
						}

						previousHolder = holder;
						currentFolderInfo = info;
					}else if (info.isDirectory){
                        if (currentFolderInfo == null){
                            parentInfos.add(new CloudAccountFileInfo("", "root", "", true));
                        }else{
                            parentInfos.add(currentFolderInfo);
                        }
                        sortByPath(info.path, info.fileId, info.fileName);
                        currentFolderInfo = info;
                    }
                }

            });
        }

		/**
		 * Records the path and loads that folder's listing; the arguments pass straight to
		 * getSubDirectories.
		 */
		private void sortByPath(String path, String accountId, String folderId){
			currentPath = path;
			getSubDirectories(path, accountId, folderId);
		}

		public void addNewList(List<CloudAccountFileInfo> newInfos){
			currentInfoList = newInfos;
			notifyDataSetChanged();
		}

		public CloudAccountFileInfo getCurrentFolderInfo() {
			return currentFolderInfo;
		}

		public String getCurrentPath() {
			return currentPath;
		}

		/**
		 * Adds one row at the top level (create) and two below it (parent and create), matching
		 * the layout onBindViewHolder uses; three folders below the root give 5 rows.
		 */
		@Override
		public int getItemCount() {
			if (parentInfos.isEmpty()) {
				//Account Root Folder
				return currentInfoList.size() + 1;
			} else {
				//Non-Root Folder
				return currentInfoList.size() + 2;
			}
		}

		/**
		 * Positions under the list size take the hash of the fileId at that same list index;
		 * higher positions use the position itself.
		 */
		@Override
		public long getItemId(int position) {
			if (position < currentInfoList.size()){
				return currentInfoList.get(position).fileId.hashCode();
			}else{
				return position;
			}
		}

		/**
		 * Turns a row into the create button: a blue add icon, notebook or folder wording, and a
		 * tap that opens the name dialog with the current entries so the default name avoids them.
		 */
		public void setUpNewFolderRow(FolderViewHolder holder){
			holder.pickerLogo.setImageResource(R.drawable.ic_add_account);
			holder.pickerLogo.setColorFilter(ContextCompat.getColor(CloudAccountFolderActivity.this, R.color.blue_500));
			if (isEvernoteAccount){
				holder.fileNameView.setText(R.string.evernote_new_notebook);
			}else{
				holder.fileNameView.setText(R.string.new_folder);
			}

			holder.mainView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNewFolderDialog(currentInfoList);
				}
			});
		}

		/**
		 * Pops the most recent parent and reloads it. It is reached only from the parent row,
		 * which is bound only when parentInfos is not empty, so the removal always has an element.
		 */
		public void showPreviousDirectory(){
			CloudAccountFileInfo parentFileInfo = parentInfos.remove(parentInfos.size() - 1);

			sortByPath(parentFileInfo.path, parentFileInfo.fileId, parentFileInfo.fileName);
			currentFolderInfo = parentFileInfo;
		}

		/**
		 * Adds the created folder locally and re-sorts with the same comparator used for fetched
		 * listings.
		 */
		public void updateNewFolder(String fileId, String folderPath, String folderName){
			CloudAccountFileInfo folderInfo = new CloudAccountFileInfo(folderName, fileId, folderPath, true);
			currentInfoList.add(folderInfo);
			Collections.sort(currentInfoList, new FileInfoComparator());
			notifyDataSetChanged();
		}

		/**
		 * Maps positions to rows. Below the top level, 0 is the parent row, 1 the create row, and
		 * the rest are entries at position - 2; at the top level, 0 is the create row and the rest
		 * are entries at position - 1. For example, position 4 below the root binds list index 2.
		 */
		@Override
		public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {

			if (!parentInfos.isEmpty()) {

				if (position == 0 && !isEvernoteAccount) {
					//Parent Folder Directory
					holder.fileNameView.setText(R.string.parent_folder_text);
					holder.mainView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPreviousDirectory();
						}
					});
					holder.mainView.setSelected(false);
					holder.pickerLogo.setImageResource(R.drawable.ic_up_arrow);
					ImageViewCompat.setImageTintList(holder.pickerLogo,
							ColorStateList.valueOf(ContextCompat.getColor(CloudAccountFolderActivity.this, R.color.menu_icon_color)));
				}else if (position == 1){
					//New Folder Button
					setUpNewFolderRow(holder);
				} else {
					//Folder Item
					setUpFolderRow(holder, position - 2);
				}

			}else{

				if (position == 0){
					//New Folder Button
					setUpNewFolderRow(holder);
				}else{
					//Folder Item
					setUpFolderRow(holder, position - 1);
				}
			}
		}

		/**
		 * Every row uses one layout. It is inflated against the parent for its layout params but
		 * not attached, since RecyclerView attaches it.
		 */
		@NonNull
		@Override
		public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View fileInfoView = getLayoutInflater().inflate(R.layout.cloud_account_folder_picker_item, parent, false);
			return new FolderViewHolder(fileInfoView);
		}
	}
}
