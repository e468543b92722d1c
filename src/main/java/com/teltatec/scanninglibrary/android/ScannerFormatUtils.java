package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog helpers: the plain progress dialog of old devices and the picker of the account a manual
 * upload goes to. Their listeners are the named classes ClearButtonTouchListener,
 * DismissDialogListener and AccountClickListener.
 */
public class ScannerFormatUtils {

    /**
     * A ProgressDialog showing message, which the user cannot cancel; the caller sets its style
     * and progress and shows it.
     */
    public static ProgressDialog createProgressDialog(Activity activity, String message) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        // Neither the back key nor a tap outside closes the dialog, so the caller must dismiss it
        // itself.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    /**
     * Lists the linked accounts of one service in the picker dialog; tapping a row closes the
     * dialog and opens the folder screen for that account (AccountClickListener).
     */
    public static class CloudAccountSelectionAdapter extends RecyclerView.Adapter {

        /**
         * The constructor replaces this list with the caller's own list, so the caller's later
         * changes show only after a notify call.
         */
        public List<CloudAccount> accounts = new ArrayList<>();
        public Activity activity;
        public Dialog dialog;

        public class AccountViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public AccountViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.account_text_view);
            }
        }

        public CloudAccountSelectionAdapter(Activity activity, List<CloudAccount> accounts, Dialog dialog) {
            this.accounts = accounts;
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public int getItemCount() {
            // accounts must not be null here; an empty list shows no rows.
            return accounts.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from onCreateViewHolder, so this cast holds.
            AccountViewHolder vh = (AccountViewHolder) holder;
            // position is always below accounts.size(), because getItemCount reports that size.
            CloudAccount account = accounts.get(position);
            vh.textView.setText(account.accountName);
            // A fresh listener is set on each bind so a recycled row reports its current account.
            vh.itemView.setOnClickListener(new AccountClickListener(this, account));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with no parent, so the row's root gets no layout params from the list.
            View view = activity.getLayoutInflater().inflate(R.layout.cloud_account_single_item, null);
            return new AccountViewHolder(view);
        }

    }
}
