/*
 * Feeds a RecyclerView with the folders of one cloud directory and lets the user step into
 * subfolders and back out, while a placeholder for a folder not yet created stays at the top of
 * the list. To navigate, the adapter asks CloudAccountActivity.getSubDirectories for a directory,
 * and addNewList installs a new listing. parentInfos acts as a stack of folders the user has left.
 * When it is not empty, an extra parent-folder row takes adapter position 0, so each list index is
 * the adapter position minus one.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;

import java.util.ArrayList;
import java.util.List;

public class CloudFolderPickerAdapter extends RecyclerView.Adapter<CloudFolderPickerAdapter.FolderViewHolder> {

    // Placeholder id for a folder that has not been created in the cloud yet
    public static final String DEFAULT_DIRECTORY_TEMP_ID = "<<TEMP_JOTNOTSCANNER>>";

    private CloudAccountActivity context;
    /**
     * Path of the directory being shown, and the prefix of the placeholder folder's path.
     */
    private String currentPath = "";

    /**
     * Folder being shown. It starts as a root entry and is pushed onto parentInfos when a
     * subfolder is entered.
     */
    private CloudAccountFileInfo currentFolderInfo;
    private List<CloudAccountFileInfo> currentInfoList;

    /**
     * Adapter position of the highlighted row, or -1 for none. It counts the parent-folder row
     * when that row is shown.
     */
    private int selectedPosition = -1;

    /**
     * Stack of folders that were left; its last element is where showPreviousDirectory goes back
     * to.
     */
    private ArrayList<CloudAccountFileInfo> parentInfos = new ArrayList<>();

    private FolderViewHolder previousHolder = null;

    /**
     * Placeholder entry at the head of the list, edited in place by updateNewFolder.
     */
    private CloudAccountFileInfo newFolderInfo = null;

    /**
     * When true, isNewFolder returns false, and binding does not point newFolderInfo at list index
     * 0.
     */
    private boolean isMovingFolder;

    /**
     * When true, item rows are disabled and clicking them does not navigate.
     */
    private boolean isEvernote;

    /**
     * Stable ids are turned on, so getItemId decides how rows are matched across data changes.
     */
    public CloudFolderPickerAdapter(CloudAccountActivity context, List<CloudAccountFileInfo> currentInfoList, int selectedPosition, boolean isEvernote, boolean isMovingFolder){
        this.context = context;
        this.currentInfoList = currentInfoList;
        this.selectedPosition = selectedPosition;

        currentFolderInfo = new CloudAccountFileInfo("root", "", "", true);

        setHasStableIds(true);
        this.isMovingFolder = isMovingFolder;
        this.isEvernote = isEvernote;
    }

    /**
     * Makes path the current path, asks the activity for that directory's listing and clears the
     * selection.
     */
    private void sortByPath(String path, String id, String name){
        currentPath = path;

        context.getSubDirectories(path, id, name);

        selectedPosition = -1;
    }

    /**
     * Removes the first entry carrying the temp id so that at most one placeholder is shown. It
     * then puts a new placeholder at index 0, named by getDefaultName from the remaining list.
     * Example: inside a subfolder the placeholder is at list index 0 but at row 1, so
     * selectedPosition becomes 1 before the list scrolls there.
     */
    public void addNewFolder(){
        CloudAccountFileInfo tempInfo = null;
        for(CloudAccountFileInfo fileInfo : currentInfoList){
            if(fileInfo.fileId.equals(DEFAULT_DIRECTORY_TEMP_ID)){
                tempInfo = fileInfo;
                break;
            }
        }
        if(tempInfo != null){
            currentInfoList.remove(tempInfo);
        }

        String newFolderName = context.getDefaultName(context.getString(R.string.default_folder_name), currentInfoList);
        newFolderInfo = new CloudAccountFileInfo(newFolderName,
                DEFAULT_DIRECTORY_TEMP_ID,
                currentPath + "/" + newFolderName,
                true);

        currentInfoList.add(0, newFolderInfo);

        selectedPosition = currentInfoList.indexOf(newFolderInfo);
        if(!parentInfos.isEmpty()){
            selectedPosition++;
        }
        notifyDataSetChanged();
        context.scrollToPosition(selectedPosition);
        context.setFolderText(newFolderName, true);
    }

    /**
     * Replaces the listing with infoList and then adds a placeholder to it, which changes infoList
     * itself.
     */
    public void addNewList(List<CloudAccountFileInfo> infoList){
        currentInfoList = infoList;

        addNewFolder();

        notifyDataSetChanged();
    }

    public CloudAccountFileInfo getCurrentFolderInfo(){
        return currentFolderInfo;
    }

    public boolean isNewFolder(){
        return !isMovingFolder;
    }

    /**
     * Once the placeholder has a real id, path and name, addNewFolder runs again. The old object
     * no longer holds the temp id, so it stays in the list as an ordinary folder, and a fresh
     * placeholder goes on top.
     */
    public void updateNewFolder(String fileId, String path, String fileName){
        if(newFolderInfo != null){
            newFolderInfo.fileId = fileId;
            newFolderInfo.fileName = fileName;
            newFolderInfo.path = path;
            addNewFolder();
            notifyDataSetChanged();
        }
    }

    /**
     * Renames the placeholder in place and does nothing while there is no placeholder.
     */
    public void updateNewFolder(String fileName){
        if(newFolderInfo != null){
            newFolderInfo.fileName = fileName;
            notifyDataSetChanged();
        }
    }

    /**
     * Compares names exactly and skips the placeholder, so the placeholder's own name never counts
     * as a clash.
     */
    public boolean checkFolderExist(String fileName){

        for(CloudAccountFileInfo info : currentInfoList){
            if(info.fileName.equals(fileName) && !info.fileId.equals(DEFAULT_DIRECTORY_TEMP_ID)){
                return true;
            }
        }

        return false;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * The id is the hash of the fileId at the same list index as position, with no offset for the
     * parent row. A position past the end of the list, such as the last row when a parent row is
     * shown, returns the position itself.
     */
    @Override
    public long getItemId(int position) {
        if(position < currentInfoList.size()){
            return currentInfoList.get(position).fileId.hashCode();
        }else {
            return position;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder holder, int pos) {
        // When inside a subfolder, the first row navigates to the parent folder
        if(!parentInfos.isEmpty() && pos == 0){
            holder.fileNameView.setText(R.string.parent_folder_text);
            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreviousDirectory();
                    selectedPosition = -1;

                }
            });

            holder.mainView.setSelected(false);
            holder.pickerLogo.setImageResource(R.drawable.ic_up_arrow);
            ImageViewCompat.setImageTintList(holder.pickerLogo, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.menu_icon_color)));
        }else{
            // Turns the adapter position into a list index by skipping the parent row.
            int position = pos;
            if(!parentInfos.isEmpty()){
                position--;
            }

            CloudAccountFileInfo info = currentInfoList.get(position);

            holder.fileNameView.setText(info.fileName);

            if(info.isDirectory){
                holder.pickerLogo.setImageResource(R.drawable.ic_cloud_folder_picker);
            }

            if(isEvernote){
                holder.mainView.setEnabled(false);
            }

            holder.mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isEvernote) {
                        // Only real folders open. The placeholder still has the temp id instead of
                        // a cloud id, so clicking it does nothing.
                        if (info.isDirectory && !info.fileId.equals(DEFAULT_DIRECTORY_TEMP_ID)) {
                            // A null current folder is recorded as an entry whose id is "root", so
                            // going back still has a target.
                            if(currentFolderInfo == null){
                                parentInfos.add(new CloudAccountFileInfo("",
                                        "root",
                                        "",
                                        true));
                            }else {
                                parentInfos.add(currentFolderInfo);
                            }

                            sortByPath(info.path, info.fileId, info.fileName);

                            // This assignment comes after sortByPath, so the folder pushed above
                            // is the one that going back returns to.
                            currentFolderInfo = info;
                        }
                    }

                }
            });

            // selectedPosition is compared with the adapter position, not the list index.
            if(selectedPosition == pos){
                holder.mainView.setSelected(true);
            }else{
                holder.mainView.setSelected(false);
            }

            // When a new folder is being created, the entry bound at list index 0 becomes
            // newFolderInfo; after addNewFolder, that entry is the placeholder.
            if(position == 0 && !isMovingFolder) {
                newFolderInfo = currentInfoList.get(position);
            }

        }

    }

    /**
     * parentInfos must not be empty here; the parent row that calls this method is shown only when
     * it has entries.
     */
    public void showPreviousDirectory(){
        CloudAccountFileInfo folderInfo = parentInfos.remove(parentInfos.size() - 1);
        sortByPath(folderInfo.path, folderInfo.fileId, folderInfo.fileName);
        currentFolderInfo = folderInfo;
    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.cloud_account_folder_picker_item, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Inside a subfolder, one extra row is counted for the parent-folder entry.
        if(parentInfos.isEmpty()) {
            return currentInfoList.size();
        }else{
            return currentInfoList.size() + 1;
        }
    }

    /**
     * Holds the row's root view, name text and icon, each looked up once when the item is
     * inflated.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder{

        public TextView fileNameView;
        public View mainView;
        public ImageView pickerLogo;

        public FolderViewHolder(View itemView) {
            super(itemView);

            mainView = itemView;

            fileNameView = mainView.findViewById(R.id.cloud_folder_name);
            pickerLogo = mainView.findViewById(R.id.cloud_folder_picker_logo);
        }
    }

}
