/*
 * Displays the user's cloud storage accounts in a RecyclerView, one row per account, sorted by
 * provider in the fixed order Google Drive, Dropbox, OneDrive, Box, Evernote. Each row shows the
 * provider logo, the account name and type, error buttons for authentication or folder problems,
 * and an expandable panel whose switches write straight into the bound CloudAccount and persist it
 * through CloudAccountHelper. A long press puts every row into selection mode; checked accounts
 * gather in selectedCloudAccounts until deleteSelectedAccounts or deselectAccounts. The owning
 * CloudAccountActivity receives folder, authentication, selection and empty-list callbacks.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.CloudErrorNotificationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudAccountAdapter extends RecyclerView.Adapter<CloudAccountAdapter.ViewHolder> {

    /**
     * Accounts in display order as built by organizeAccounts; adapter positions index into this
     * list.
     */
    private List<CloudAccount> accountList;
    /**
     * Owning activity, used both for CloudAccountHelper lookups and for the callbacks that launch
     * folder pickers, re-authentication and selection-mode changes.
     */
    private CloudAccountActivity context;
    /**
     * Every holder bound so far, added once each, so selection-mode changes can be pushed to all
     * rows, including rows not currently laid out.
     */
    private ArrayList<ViewHolder> holderList = new ArrayList<ViewHolder>();
    /**
     * Accounts checked in selection mode, kept free of duplicates by contains checks before each
     * add.
     */
    private ArrayList<CloudAccount> selectedCloudAccounts = new ArrayList<>();
    /**
     * -1 means no pending new account; any value of zero or more makes the next bound row open its
     * options panel, after which it is reset to -1.
     */
    private int addedPosition = -1;
    /**
     * Shared by all rows: set true whenever any row's panel is set up, set false only when a row's
     * panel is closed by a tap.
     */
    public boolean isAdditonalInfoState = false;

    public CloudAccountAdapter(List<CloudAccount> cloudAccounts, CloudAccountActivity cloudAccountActivity) {
        accountList = organizeAccounts(cloudAccounts);

        context = cloudAccountActivity;
        // Ids come from getItemId, which hashes the account name, so RecyclerView can match rows
        // across notifyDataSetChanged calls.
        setHasStableIds(true);
    }

    public CloudAccountAdapter(List<CloudAccount> cloudAccounts, Map<CloudAccount, CloudErrorNotificationHandler.CloudErrorType> accountErrors, CloudAccountActivity cloudAccountActivity) {
        accountList = organizeAccounts(cloudAccounts);

        context = cloudAccountActivity;
        setHasStableIds(true);
    }

    /**
     * Appends the accounts stored under accountType to list in their original order; a type with
     * no entry in the map adds nothing.
     */
    private void addAccountsToList(CloudAccountHelper.CloudAccountType accountType, HashMap<CloudAccountHelper.CloudAccountType, List<CloudAccount>> allAccounts, List<CloudAccount> list) {
        List<CloudAccount> evernoteAccounts = allAccounts.get(accountType);

        if (evernoteAccounts != null) {
            for (CloudAccount account : evernoteAccounts) {
                list.add(account);
            }
        }
    }

    /**
     * Maps the account's type string to a drawable; a type outside the five handled cases leaves
     * the result at 0.
     */
    private int getImageResourceFromAccountType(String account) {
        int logo_image = 0;

        switch (CloudAccountHelper.getInstance(context).getAccountTypeFromString(account)) {
            case GOOGLE_DRIVE:
                logo_image = R.drawable.ic_google_drive;
                break;
            case DROPBOX:
                logo_image = R.drawable.ic_dropbox;
                break;
            case ONEDRIVE:
                logo_image = R.drawable.ic_onedrive;
                break;
            case EVERNOTE:
                logo_image = R.drawable.ic_evernote;
                break;
            case BOX:
                logo_image = R.drawable.ic_box;
                break;
        }

        return logo_image;
    }

    /**
     * Despite its name, this shows the info icon container when either the checkbox or the
     * authentication button is visible and hides it otherwise, so it must run after those two
     * visibilities have been set.
     */
    private void hideAuthenticationContainer(CloudAccountAdapter.ViewHolder holder) {
        if (holder.checkBox.getVisibility() == View.VISIBLE || holder.authenticationButton.getVisibility() == View.VISIBLE) {
            View authenticationContainer =  holder.itemView.findViewById(R.id.info_icon_container);
            authenticationContainer.setVisibility(View.VISIBLE);
        }
        else {
            View authenticationContainer =  holder.itemView.findViewById(R.id.info_icon_container);
            authenticationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Groups accounts into per-type lists, then concatenates them in a fixed provider order. For
     * example, input [Box a, Drive b, Box c] becomes [Drive b, Box a, Box c]. Accounts whose type
     * maps to none of the five types passed to addAccountsToList are left out of the result.
     */
    private ArrayList<CloudAccount> organizeAccounts(List<CloudAccount> cloudAccounts) {
        ArrayList<CloudAccount> organizedArrayList = new ArrayList<>();

        HashMap<CloudAccountHelper.CloudAccountType, List<CloudAccount>> organizedHashMap = new HashMap<>();
        CloudAccountHelper accountHelper = CloudAccountHelper.getInstance(context);

        //Map the array list out according to their type.
        for (CloudAccount account : cloudAccounts) {
            CloudAccountHelper.CloudAccountType accountType = accountHelper.getAccountTypeFromString(account.accountType);
            // A fresh list is created the first time a type appears; putting it back each time is
            // harmless because the map then already holds the same list.
            List<CloudAccount> accountList = organizedHashMap.get(accountType);
            if (accountList == null) {
                accountList = new ArrayList<>();
            }

            accountList.add(account);
            organizedHashMap.put(accountType, accountList);
        }

        addAccountsToList(CloudAccountHelper.CloudAccountType.GOOGLE_DRIVE, organizedHashMap, organizedArrayList);
        addAccountsToList(CloudAccountHelper.CloudAccountType.DROPBOX, organizedHashMap, organizedArrayList);
        addAccountsToList(CloudAccountHelper.CloudAccountType.ONEDRIVE, organizedHashMap, organizedArrayList);
        addAccountsToList(CloudAccountHelper.CloudAccountType.BOX, organizedHashMap, organizedArrayList);
        addAccountsToList(CloudAccountHelper.CloudAccountType.EVERNOTE, organizedHashMap, organizedArrayList);

        return organizedArrayList;
    }
    /**
     * With hideInfoIcon true the container is hidden first, but the closing
     * hideAuthenticationContainer call shows it again if the checkbox is still visible.
     */
    private void removeErrorUI(ViewHolder holder, boolean hideInfoIcon) {
        if (hideInfoIcon) {
            View infoIcon = holder.cellView.findViewById(R.id.info_icon_container);
            infoIcon.setVisibility(View.GONE);
        }



        holder.folderButton.setVisibility(View.GONE);
        holder.authenticationButton.setVisibility(View.GONE);
        hideAuthenticationContainer(holder);
    }

    /**
     * When account.error is null, error buttons left over from a recycled row are hidden.
     */
    private void setUpErrorView(ViewHolder holder, CloudAccount account) {
        // Three cases when error is set: "authentication" shows only the re-authenticate button;
        // "missing_folder", or any other error while uploadFolderName is empty, shows the folder
        // button and opens the options panel; any other error hides both buttons.
        View infoIconView = null;
        if (account.error != null) {
            infoIconView = holder.cellView.findViewById(R.id.info_icon_container);
            infoIconView.setVisibility(View.VISIBLE);
            if (account.error.equals("authentication")) {
                holder.authenticationButton.setVisibility(View.VISIBLE);
                hideAuthenticationContainer(holder);
                holder.authenticationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.handleAuthenticationRequest(account.accountType, true, account);
                    }
                });
            }
            else if (account.error.equals("missing_folder") || account.uploadFolderName.isEmpty()) {
                holder.authenticationButton.setVisibility(View.GONE);
                hideAuthenticationContainer(holder);
                setupAdditionalInfo(holder, account);
                holder.folderButton.setVisibility(View.VISIBLE);

                // The label depends on whether a folder id is stored: no id (null or empty) reads
                // as add, an existing id reads as change.
                if (account.uploadFolderId == null || account.uploadFolderId.isEmpty()) {
                    holder.folderButton.setText(R.string.folder_error_button_add_string);
                }
                else {
                    holder.folderButton.setText(R.string.change);
                }

                holder.folderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleFolderClick(account);
                    }
                });
            }
            else {
                holder.authenticationButton.setVisibility(View.GONE);
                holder.folderButton.setVisibility(View.GONE);
                hideAuthenticationContainer(holder);
            }
        }
        else {
            removeErrorUI(holder, false);
        }
    }

    /**
     * The chosen account is handed to the activity before any launch, so the folder screen knows
     * which account to edit. Taps are ignored while rows are in selection mode. The flag passed is
     * false when the folder is missing or has no name and true otherwise; the constant-first
     * equals also covers a null error.
     */
    private void handleFolderClick(CloudAccount account) {
        context.setAccount(account);

        if (!context.isSelectionState()) {
            if ("missing_folder".equals(account.error) || account.uploadFolderName.isEmpty()) {
                context.launchFolderActivity(false);
            }
            else {
                context.launchFolderActivity(true);
            }
        }
    }

    /**
     * Opens the row's options panel and binds its folder label and three switches to this account.
     * The switch listeners change fields on the shared CloudAccount object and then save all
     * accounts through updateCloudAccount, so edits are not copied per row.
     */
    private void setupAdditionalInfo(ViewHolder holder, CloudAccount account) {
        isAdditonalInfoState = true;
        //Deal with the additional information tab.
        holder.additionalOptionsView.setVisibility(View.VISIBLE);
        // A stored folder path is preferred; the bare folder name is shown only when the path is
        // null or empty.
        if (account.uploadFolderPath == null  || account.uploadFolderPath.isEmpty()) {
            holder.folderName.setText(account.uploadFolderName);
        }
        else {
            holder.folderName.setText(account.uploadFolderPath);
        }

        // The previous listeners are cleared and the checked state is set before the new listeners
        // are attached, so restoring state here does not fire the previous row's listener.
        holder.wifiSwitch.setOnCheckedChangeListener(null);
        holder.autoUploadSwitch.setOnCheckedChangeListener(null);
        holder.notificationSwitch.setOnCheckedChangeListener(null);
        holder.autoUploadSwitch.setChecked(account.shouldAutoUpload);
        // With auto-upload on, the wifi and notification options are shown, the auto-upload
        // divider is hidden and the notification divider shown; with it off, the reverse. The same
        // layout is repeated inside the auto-upload listener below.
        if (account.shouldAutoUpload) {
            View autoUploadAdditionalInfo = holder.itemView.findViewById(R.id.wifi_option_container);
            autoUploadAdditionalInfo.setVisibility(View.VISIBLE);
            View groupNotificationInfo = holder.itemView.findViewById(R.id.notification_option_container);
            groupNotificationInfo.setVisibility(View.VISIBLE);

            View autoUploadDivider = holder.itemView.findViewById(R.id.auto_upload_divider);
            autoUploadDivider.setVisibility(View.GONE);
            View notificationDivider = holder.itemView.findViewById(R.id.notifications_divider);
            notificationDivider.setVisibility(View.VISIBLE);
        }
        else {
            View autoUploadAdditionalInfo = holder.itemView.findViewById(R.id.wifi_option_container);
            autoUploadAdditionalInfo.setVisibility(View.GONE);
            View groupNotificationInfo = holder.itemView.findViewById(R.id.notification_option_container);
            groupNotificationInfo.setVisibility(View.GONE);

            View autoUploadDivider = holder.itemView.findViewById(R.id.auto_upload_divider);
            autoUploadDivider.setVisibility(View.VISIBLE);
            View notificationDivider = holder.itemView.findViewById(R.id.notifications_divider);
            notificationDivider.setVisibility(View.GONE);
        }
        // These are set while the listeners are still null, so restoring auto-upload as on during
        // binding does not start a backup.
        holder.wifiSwitch.setChecked(account.uploadWifiOnly);
        holder.notificationSwitch.setChecked(account.showNotifications);

        holder.wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                account.uploadWifiOnly = b;
                CloudAccountHelper.getInstance(context).updateCloudAccount(context);
                // The account is saved before the helper is told about the wifi change.
                CloudAccountHelper.getInstance(context).handleWifiSwitchChange(b, account);
            }
        });

        holder.autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                account.shouldAutoUpload = b;
                CloudAccountHelper.getInstance(context).updateCloudAccount(context);
                if (b) {
                    View autoUploadAdditionalInfo = holder.itemView.findViewById(R.id.wifi_option_container);
                    autoUploadAdditionalInfo.setVisibility(View.VISIBLE);
                    View groupNotificationInfo = holder.itemView.findViewById(R.id.notification_option_container);
                    groupNotificationInfo.setVisibility(View.VISIBLE);

                    View autoUploadDivider = holder.itemView.findViewById(R.id.auto_upload_divider);
                    autoUploadDivider.setVisibility(View.GONE);
                    View notificationDivider = holder.itemView.findViewById(R.id.notifications_divider);
                    notificationDivider.setVisibility(View.VISIBLE);

                    // Only a change to on starts a backup of documents to this account; turning it
                    // off just collapses the extra options.
                    CloudAccountHelper.getInstance(context).backupDocumentsToAccount(account);
                }
                else {
                    View autoUploadAdditionalInfo = holder.itemView.findViewById(R.id.wifi_option_container);
                    autoUploadAdditionalInfo.setVisibility(View.GONE);
                    View groupNotificationInfo = holder.itemView.findViewById(R.id.notification_option_container);
                    groupNotificationInfo.setVisibility(View.GONE);

                    View autoUploadDivider = holder.itemView.findViewById(R.id.auto_upload_divider);
                    autoUploadDivider.setVisibility(View.VISIBLE);
                    View notificationDivider = holder.itemView.findViewById(R.id.notifications_divider);
                    notificationDivider.setVisibility(View.GONE);
                }
            }
        });

        // Tapping the folder area goes through the same path as the folder error button, including
        // being ignored in selection mode.
        View folderContainer = holder.cellView.findViewById(R.id.folder_info_container);
        folderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleFolderClick(account);
            }
        });

        holder.notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                account.showNotifications = b;
                CloudAccountHelper.getInstance(context).updateCloudAccount(context);
            }
        });
    }

    /**
     * Shows the two auto-upload sub-options without touching the dividers that setupAdditionalInfo
     * also adjusts.
     */
    private void showAutoUploadCells(ViewHolder holder) {
        View autoUploadAdditionalInfo = holder.itemView.findViewById(R.id.wifi_option_container);
        autoUploadAdditionalInfo.setVisibility(View.VISIBLE);
        View groupNotificationInfo = holder.itemView.findViewById(R.id.notification_option_container);
        groupNotificationInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Each selected account is removed from the displayed list (matched with equals) and deleted
     * through the helper; the activity is then told whether the list is now empty, e.g. deleting 2
     * of 2 accounts passes true.
     */
    public void deleteSelectedAccounts() {
        for (CloudAccount account : selectedCloudAccounts) {
            accountList.remove(account);
            CloudAccountHelper.getInstance(context).deleteCloudAccount(account);
        }

        selectedCloudAccounts.clear();
        notifyDataSetChanged();
        context.finishedDeletingAccounts(accountList.size() <= 0);
    }

    /**
     * Leaves selection mode on every known row. Unchecking fires each checkbox listener, which
     * removes that row's account from selectedCloudAccounts; looping over holderList rather than
     * the selection list keeps the selection list from changing under its own iteration.
     */
    public void deselectAccounts() {
        for (ViewHolder viewHolder : holderList) {
            viewHolder.checkBox.setChecked(false);
            viewHolder.checkBox.setVisibility(View.GONE);
            hideAuthenticationContainer(viewHolder);
            // Holders not currently laid out report a negative position and are skipped; the
            // others get back the error buttons that the long press hid.
            if (viewHolder.getLayoutPosition() >= 0) {
                CloudAccount account = accountList.get(viewHolder.getLayoutPosition());
                setUpErrorView(viewHolder, account);
            }
        }

        // Also drops accounts whose rows were not visited above.
        selectedCloudAccounts.clear();
    }

    @Override
    public int getItemCount() {
        return accountList.size();
    }

    @Override
    public long getItemId(int position) {
        CloudAccount account = accountList.get(position);
        // Accounts with equal names produce equal ids.
        return account.accountName.hashCode();
    }

    public int getSelectedAccounts() {
        return  selectedCloudAccounts.size();
    }

    /**
     * Re-sorts and redraws the whole list. After adding, e.g., a third account, addedPosition
     * becomes 2, and the next row bound opens its options panel. The empty view is shown when the
     * incoming list has no accounts.
     */
    public void reloadData(List<CloudAccount> cloudAccounts, boolean newAddition) {
        accountList = organizeAccounts(cloudAccounts);
        notifyDataSetChanged();
        if (newAddition == true) {
            addedPosition = cloudAccounts.size() - 1;
        }

        context.toggleEmptyView(cloudAccounts.size() > 0 ? false : true);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CloudAccount account = accountList.get(position);
        ImageView cloudImage = holder.cloudAccountIcon;
        cloudImage.setImageResource(getImageResourceFromAccountType(account.accountType));

        TextView cloudAccountName = holder.cloudAccountName;
        cloudAccountName.setText(account.accountName);

        View containerView = holder.cellView.findViewById(com.google.android.material.R.id.container);
        containerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //Enter selection mode: show the checkbox on every cell and hide the error buttons.
                for (ViewHolder cellHolder : holderList) {
                    View infoIcon = cellHolder.cellView.findViewById(R.id.info_icon_container);
                    infoIcon.setVisibility(View.VISIBLE);
                    cellHolder.checkBox.setVisibility(View.VISIBLE);
                    hideAuthenticationContainer(holder);
                    removeErrorUI(cellHolder, false);
                }

                // Checking the box also fires its listener, which adds the account too; the
                // contains check below keeps that from producing a duplicate.
                holder.checkBox.setChecked(true);
                if (!selectedCloudAccounts.contains(account)) {
                    selectedCloudAccounts.add(account);
                }

                // The activity's selection state is what later binds read to decide whether the
                // checkbox shows.
                context.changeSelectionState(true);

                return false;
            }
        });

        // Checkbox visibility is settled before hideAuthenticationContainer so the info container
        // follows it.
        if (context.isSelectionState()) {
            View infoIcon = holder.cellView.findViewById(R.id.info_icon_container);
            infoIcon.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            hideAuthenticationContainer(holder);
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
            hideAuthenticationContainer(holder);
            View infoIcon = holder.cellView.findViewById(R.id.info_icon_container);
            infoIcon.setVisibility(View.GONE);
        }

        // Attached after visibility is set and the checked state is restored from the selection,
        // and setChecked calls elsewhere will fire this listener.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(selectedCloudAccounts.contains(account));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                holder.getAdapterPosition();

                if (b) {
                    if (!selectedCloudAccounts.contains(account)) {
                        selectedCloudAccounts.add(account);
                    }
                }
                else {
                    if (selectedCloudAccounts.contains(account)) {
                        selectedCloudAccounts.remove(account);
                    }
                }
            }
        });

        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap toggles the options panel: closing it shows the divider and clears the
                // shared flag, opening it hides the divider and rebinds the panel to this account.
                if (holder.additionalOptionsView.getVisibility() == View.VISIBLE) {
                    holder.additionalOptionsView.setVisibility(View.GONE);
                    View divider = holder.itemView.findViewById(R.id.cloud_account_divider);
                    divider.setVisibility(View.VISIBLE);
                    isAdditonalInfoState = false;
                }
                else {
                    View divider = holder.itemView.findViewById(R.id.cloud_account_divider);
                    divider.setVisibility(View.GONE);
                    setupAdditionalInfo(holder, account);
                }
            }
        });

        //Add the holder to the list of all holders.
        if (!holderList.contains(holder)) {
            holderList.add(holder);
        }

        //Deal with the additional information tab.
        //Open the tab after a new account has been added.
        if (addedPosition >= 0) {
            setupAdditionalInfo(holder, account);
            addedPosition = -1;
        }

        // Run after the pending-panel step because a folder error opens the panel itself.
        setUpErrorView(holder, account);

        // Panel visibility survives recycling, so an open panel is rebound here to make its
        // switches and folder label refer to the account now in this row rather than the previous
        // one.
        if (holder.additionalOptionsView.getVisibility() == View.VISIBLE) {
            View divider = holder.itemView.findViewById(R.id.cloud_account_divider);
            divider.setVisibility(View.GONE);
            setupAdditionalInfo(holder, account);
        }
        else {
            View divider = holder.itemView.findViewById(R.id.cloud_account_divider);
            divider.setVisibility(View.VISIBLE);
        }

        TextView folderHeaderView = holder.cellView.findViewById(R.id.folder_header_view);

        // Evernote rows label the folder as a notebook; every other type uses the generic folder
        // label.
        if (account.accountType.equals("evernote")) {
            folderHeaderView.setText(R.string.evernote_notebook);
        }
        else {
            folderHeaderView.setText(R.string.folder);
        }

        //Set the cloud account type.
        TextView cloudAccountTypeText =  holder.cloudAccountType;
        cloudAccountTypeText.setText(CloudAccountHelper.getInstance(context).getAccountTypeReadableString(account.accountType));
    }

    @NonNull
    @Override
    public CloudAccountAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        View cloudAccountCell = context.getLayoutInflater().inflate(R.layout.cloud_account_list_item, parent, false);
        return new CloudAccountAdapter.ViewHolder(cloudAccountCell);
    }

    /**
     * Caches the row's child views once per inflated row so binding does not search for them each
     * time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView cloudAccountIcon;
        public TextView cloudAccountName;
        public TextView cloudAccountType;
        public CheckBox checkBox;
        public View cellView;
        public View additionalOptionsView;
        public TextView folderName;
        public SwitchCompat wifiSwitch;
        public SwitchCompat notificationSwitch;
        public Button authenticationButton;
        public Button folderButton;
        public SwitchCompat autoUploadSwitch;

        public ViewHolder(View itemView) {
            super(itemView);

            cellView = itemView;
            cloudAccountIcon = itemView.findViewById(R.id.cloud_folder_picker_logo);
            cloudAccountName = itemView.findViewById(R.id.cloud_account_email);
            checkBox = itemView.findViewById(androidx.appcompat.R.id.checkbox);
            additionalOptionsView = itemView.findViewById(R.id.additional_options_container);

            folderName = itemView.findViewById(R.id.folder_name_view);
            wifiSwitch = itemView.findViewById(R.id.wifi_switch);
            notificationSwitch = itemView.findViewById(R.id.notifications_switch);
            authenticationButton = itemView.findViewById(R.id.authentication_button);
            // Both error buttons start hidden, so a new row shows none until setUpErrorView
            // decides otherwise.
            authenticationButton.setVisibility(View.GONE);

            folderButton = itemView.findViewById(R.id.folder_error_button);
            folderButton.setVisibility(View.GONE);

            autoUploadSwitch = itemView.findViewById(R.id.auto_upload_switch);

            cloudAccountType = itemView.findViewById(R.id.cloud_account_type);
        }
    }
}
