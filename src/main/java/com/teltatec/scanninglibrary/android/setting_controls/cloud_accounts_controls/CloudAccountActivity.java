/*
 * Every service is linked by the same path. handleAuthenticationRequest records in
 * reauthenticatingAccount whether an existing account is signing in again, then starts the
 * service's sign-in. The sign-in reports back through onActivityResult, onResume, a listener or a
 * callback. A finish method for each service either restores the recorded account
 * (finishReauthentication) or rejects a duplicate and adds a new one (finishLinking). A new
 * account then goes to the folder dialog: listings arrive in main-thread Handlers, the picker
 * adapter calls back into getSubDirectories, setFolderText and getDefaultName, and confirming
 * reuses or creates a folder before setUploadFolder stores it. account, reauthenticatingAccount
 * and the pending folder fields are shared across these steps, and later results act on whatever
 * those fields hold when they arrive.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxSession;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.DriveScopes;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudFolderPickerAdapter;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.CloudErrorNotificationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.FileInfoComparator;

/**
 * The linked cloud accounts (CloudAccountAdapter rows). The menu links a Google Drive, Dropbox,
 * OneDrive, Box or Evernote account through the service's sign-in and CloudAccountHelper's add
 * methods, after which the new account's upload folder is picked in a dialog (a new folder in the
 * folder the user opens, CloudFolderPickerAdapter). A long press starts selecting accounts to
 * remove. Rows with an error offer to sign in again (handleAuthenticationRequest) or to pick the
 * folder again in CloudAccountFolderActivity (launchFolderActivity).
 */
public class CloudAccountActivity extends AppCompatActivity implements EvernoteLoginFragment.ResultCallback {

    /**
     * Public request code that the Google sign-in result is matched against in onActivityResult.
     */
    public static final int GOOGLE_SIGN_IN_REQUEST_CODE = 7732;
    /**
     * Only one of the two menu items exists at a time: add while browsing, delete while selecting.
     */
    private static final int MENU_ADD_ACCOUNT = Menu.FIRST;
    private static final int MENU_REMOVE_ACCOUNTS = Menu.FIRST + 1;
    /**
     * Passed to the Dropbox, Evernote and OneDrive sign-ins in handleAuthenticationRequest.
     */
    private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
    private static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
    private static final String ONEDRIVE_CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";

    private CloudAccountHelper helper;
    private CloudAccountAdapter adapter;
    private RecyclerView accountRecyclerView;
    private TextView emptyView;
    /**
     * True while the user picks accounts to remove. It switches the menu item, and the back button
     * turns it off before leaving the screen.
     */
    private boolean selectionState = false;

    /**
     * The account a row action works on (folder picking, signing in again).
     */
    private CloudAccount account;
    /**
     * The account being signed in again, or null while a new account is linked.
     */
    private CloudAccount reauthenticatingAccount;
    /**
     * Set when the Dropbox sign-in starts, so that only the next onResume reads the token, and
     * only once.
     */
    private boolean waitingForDropbox = false;
    /**
     * Kept after authenticate so both result paths can check isLoggedIn and hand the session to
     * the helper.
     */
    private EvernoteSession evernoteSession;
    /**
     * Holds the isChangingFolder argument until the folder activity returns. It then decides
     * whether setUploadFolder treats the result as a move or as a first folder.
     */
    private boolean changingFolder = false;

    private AlertDialog folderDialog;
    /**
     * Null until the first folder listing arrives. Until then, createPickedFolder and
     * getSubDirectories' results do nothing.
     */
    private CloudFolderPickerAdapter folderPickerAdapter;
    private RecyclerView folderRecyclerView;
    private TextView folderTextView;
    /**
     * Set by the picker adapter through setFolderText and read when the user confirms. isNew
     * decides between creating the folder and using the shown folder as it is.
     */
    private String pendingFolderName;
    private boolean pendingFolderIsNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must exist before the adapter, which reaches it through getInstance while
        // it is being built.
        helper = CloudAccountHelper.getInstance(this);

        FrameLayout content = new FrameLayout(this);
        accountRecyclerView = new RecyclerView(this);
        accountRecyclerView.setId(R.id.account_recycler_view);
        accountRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        content.addView(accountRecyclerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        emptyView = new TextView(this);
        emptyView.setId(R.id.empty_view);
        emptyView.setText(R.string.cloud_no_accounts);
        emptyView.setGravity(Gravity.CENTER);
        int padding = dp(24);
        emptyView.setPadding(padding, padding, padding, padding);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyView.setOnClickListener(v -> showAddAccountDialog());
        content.addView(emptyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(content);

        // The adapter gets the helper's current list. It must be built before the empty view state
        // and the menu depend on it.
        adapter = new CloudAccountAdapter(helper.getAccountList(), this);
        accountRecyclerView.setAdapter(adapter);
        // Shows the tap-to-add text instead of the list when nothing is linked yet.
        toggleEmptyView(helper.getAccountList().isEmpty());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.setting_cloud_accounts);
        }

        // Opened from an error notification: that notification type may be shown again.
        if (getIntent().hasExtra("cloud_notification_type")) {
            CloudErrorNotificationHandler.getInstance().clearNotificationType(getIntent().getStringExtra("cloud_notification_type"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dropbox signs in through its own activity and leaves the token with Auth.
        if (waitingForDropbox) {
            waitingForDropbox = false;
            String token = Auth.getOAuth2Token();
            if (token != null) {
                finishDropboxSignIn(token);
            }
        }
        // Reloaded on every return to the screen, so changes made by the folder activity or a
        // sign-in screen appear in the rows.
        reloadList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called again through invalidateOptionsMenu whenever the selection state changes, so the
        // bar shows delete or add to match.
        if (selectionState) {
            MenuItem removeItem = menu.add(Menu.NONE, MENU_REMOVE_ACCOUNTS, Menu.NONE, R.string.delete);
            removeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem addItem = menu.add(Menu.NONE, MENU_ADD_ACCOUNT, Menu.NONE, R.string.cloud_add_account);
            addItem.setIcon(R.drawable.ic_add_account);
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Up goes through onBackPressed, so it also leaves selection mode first instead of
            // closing the screen.
            onBackPressed();
            return true;
        } else if (itemId == MENU_ADD_ACCOUNT) {
            showAddAccountDialog();
            return true;
        } else if (itemId == MENU_REMOVE_ACCOUNTS) {
            confirmRemoveAccounts();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (selectionState) {
            changeSelectionState(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Google sign-in arrives here with an account inside the intent. The task's
        // listeners run finishGoogleSignIn, or showLinkError, which also resets the sign-in state.
        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                // The user backed out of the sign-in.
                reauthenticatingAccount = null;
                return;
            }
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(this::finishGoogleSignIn)
                    .addOnFailureListener(e -> showLinkError());
        } else if (requestCode == EvernoteSession.REQUEST_CODE_LOGIN) {
            // Evernote can finish through this result or through onLoginFinished. Both check that
            // the session is logged in before linking.
            if (resultCode == Activity.RESULT_OK && evernoteSession != null && evernoteSession.isLoggedIn()) {
                finishEvernoteSignIn();
            }
        } else if (requestCode == CloudAccountFolderActivity.REQUEST_CODE) {
            // The result is applied to the account set before launchFolderActivity. changingFolder
            // tells setUploadFolder whether the documents were moved.
            if (resultCode == Activity.RESULT_OK && data != null && account != null) {
                CloudAccountFileInfo folderInfo = data.getParcelableExtra("folder_info");
                if (folderInfo != null) {
                    setUploadFolder(account, folderInfo.fileId, folderInfo.fileName, folderInfo.path, changingFolder);
                }
            } else if (data != null && data.hasExtra("error_message")) {
                // The folder listing failed, usually because the account lost its sign-in.
                handlerError();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The Evernote SDK signs in through its login fragment on a FragmentActivity and reports here.
     */
    @Override
    public void onLoginFinished(boolean successful) {
        // Failed logins are ignored here. reauthenticatingAccount stays as it is until the next
        // sign-in request replaces it.
        if (successful && evernoteSession != null && evernoteSession.isLoggedIn()) {
            finishEvernoteSignIn();
        }
    }

    // API used by the account rows and the application -------------------------------------

    public void setAccount(CloudAccount account) {
        // Must be called before launchFolderActivity or getSubDirectories, which both do nothing
        // while no account is set.
        this.account = account;
    }

    public boolean isSelectionState() {
        return selectionState;
    }

    public void changeSelectionState(boolean selecting) {
        // Checked rows are cleared only when leaving selection mode. Entering it, or setting the
        // same state again, keeps them.
        if (selectionState && !selecting) {
            adapter.deselectAccounts();
        }
        selectionState = selecting;
        invalidateOptionsMenu();
    }

    /**
     * Called by the adapter after removing accounts. isEmpty decides whether the empty text
     * replaces the list.
     */
    public void finishedDeletingAccounts(boolean isEmpty) {
        selectionState = false;
        // The old rows still hold the removed accounts' positions: fresh rows, none checked.
        adapter = new CloudAccountAdapter(helper.getAccountList(), this);
        accountRecyclerView.setAdapter(adapter);
        invalidateOptionsMenu();
        toggleEmptyView(isEmpty);
    }

    public void toggleEmptyView(boolean isEmpty) {
        // The list and the empty text are always shown one at a time.
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        accountRecyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the rows from the stored accounts; the application calls it when an account or
     * its folder changed.
     */
    public void reloadList() {
        reloadList(false);
    }

    /**
     * newAddition lets the adapter treat the reload as a freshly linked account. The null check
     * covers a call before onCreate has built the adapter.
     */
    private void reloadList(boolean newAddition) {
        if (adapter != null) {
            adapter.reloadData(helper.getAccountList(), newAddition);
        }
    }

    /**
     * An account reported a sign-in or folder error while this screen is open: the rows are
     * rebuilt so they offer the matching action.
     */
    public void handlerError() {
        // Error reports can arrive from worker threads. On another thread the reload is posted to
        // the UI thread, because it touches the RecyclerView.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            reloadList();
        } else {
            runOnUiThread(this::reloadList);
        }
    }

    /**
     * Opens CloudAccountFolderActivity for the account set with setAccount. When the account
     * already has a folder the documents move to the new one.
     */
    public void launchFolderActivity(boolean isChangingFolder) {
        if (account == null) {
            return;
        }
        changingFolder = isChangingFolder;
        // The account reaches the folder activity through its static field, not through the
        // intent. moving_files tells it whether to move the documents.
        CloudAccountFolderActivity.account = account;
        Intent intent = new Intent(this, CloudAccountFolderActivity.class);
        intent.putExtra("moving_files", isChangingFolder);
        startActivityForResult(intent, CloudAccountFolderActivity.REQUEST_CODE);
    }

    /**
     * Starts the service's sign-in. With isReauthenticating the account keeps its folder and
     * settings and only gets its access back; otherwise a new account is linked.
     */
    public void handleAuthenticationRequest(String accountType, boolean isReauthenticating, CloudAccount cloudAccount) {
        // Recorded before the sign-in starts and read by every finish method. It is cleared by
        // finishReauthentication, showLinkError and a cancelled Google sign-in, so the next
        // sign-in links a new account.
        reauthenticatingAccount = isReauthenticating ? cloudAccount : null;
        switch (helper.getAccountTypeFromString(accountType)) {
            case GOOGLE_DRIVE: {
                // Asks for full Drive and app-data scopes plus the e-mail, which becomes the
                // account name. When signing in again, the stored name picks the same Google
                // account.
                GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE), new Scope(DriveScopes.DRIVE_APPDATA))
                        .requestEmail();
                if (reauthenticatingAccount != null) {
                    builder.setAccountName(reauthenticatingAccount.accountName);
                }
                startActivityForResult(GoogleSignIn.getClient(this, builder.build()).getSignInIntent(), GOOGLE_SIGN_IN_REQUEST_CODE);
                break;
            }
            case DROPBOX:
                // The flag is set before Dropbox's own activity starts, so that onResume on the
                // way back knows to read the token.
                waitingForDropbox = true;
                Auth.startOAuth2Authentication(this, DROPBOX_APP_KEY);
                // Without Dropbox's own activity nothing pauses this screen, so onResume won't
                // run again: a token that is already there is taken at once.
                if (Auth.getOAuth2Token() != null) {
                    waitingForDropbox = false;
                    finishDropboxSignIn(Auth.getOAuth2Token());
                }
                break;
            case BOX: {
                // Signing in again builds the session for the stored Box user id, so the same user
                // gets fresh credentials. A new link starts a session with no user.
                final BoxSession session = reauthenticatingAccount != null
                        ? new BoxSession(this, reauthenticatingAccount.userID)
                        : new BoxSession(this);
                // The listener holds this session so a successful sign-in can hand it to the
                // helper.
                session.setSessionAuthListener(new BoxSignInListener(session));
                session.authenticate(this);
                break;
            }
            case EVERNOTE:
                // A new session is built for each request, for the production service and with
                // linked notebooks enabled. Its login reports through onActivityResult or
                // onLoginFinished.
                evernoteSession = new EvernoteSession.Builder(getApplicationContext())
                        .setEvernoteService(EvernoteSession.EvernoteService.PRODUCTION)
                        .setSupportAppLinkedNotebooks(true)
                        .build(EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET);
                evernoteSession.authenticate(this);
                break;
            case ONEDRIVE: {
                // The authenticator supplies the client id and asks for read-write and offline
                // access scopes.
                MSAAuthenticator authenticator = new MSAAuthenticator() {
                    @Override
                    public String getClientId() {
                        return ONEDRIVE_CLIENT_ID;
                    }

                    @Override
                    public String[] getScopes() {
                        return new String[]{"onedrive.readwrite", "offline_access"};
                    }
                };
                new OneDriveClient.Builder()
                        .fromConfig(DefaultClientConfig.createWithAuthenticator(authenticator))
                        .loginAndBuildClient(this, new ICallback<IOneDriveClient>() {
                            @Override
                            public void success(IOneDriveClient client) {
                                // Both results are moved to the UI thread because the finish
                                // methods show dialogs and touch the list.
                                runOnUiThread(() -> finishOneDriveSignIn(client));
                            }

                            @Override
                            public void failure(ClientException ex) {
                                runOnUiThread(() -> showLinkError());
                            }
                        });
                break;
            }
        }
    }

    // Linking ----------------------------------------------------------------------------------

    private void showAddAccountDialog() {
        // The dialog lists the services in this order, and the tapped position indexes this array
        // to pick the service.
        final CloudAccountHelper.CloudAccountType[] types = {
                CloudAccountHelper.CloudAccountType.GOOGLE_DRIVE,
                CloudAccountHelper.CloudAccountType.DROPBOX,
                CloudAccountHelper.CloudAccountType.ONEDRIVE,
                CloudAccountHelper.CloudAccountType.BOX,
                CloudAccountHelper.CloudAccountType.EVERNOTE
        };
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // Each readable name goes through the type's string form, the same form stored in
            // CloudAccount.accountType.
            names[i] = helper.getAccountTypeReadableString(helper.getCloudAccountTypeString(types[i]));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cloud_add_account);
        builder.setItems(names, (dialog, which) ->
                handleAuthenticationRequest(helper.getCloudAccountTypeString(types[which]), false, null));
        builder.setNegativeButton(R.string.cancel, null);
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void finishGoogleSignIn(GoogleSignInAccount signInAccount) {
        String email = signInAccount.getEmail();
        // Signing in again hands the new Google account to the helper. Then, with rebuildClient
        // false, only the waiting documents are uploaded.
        if (reauthenticatingAccount != null) {
            helper.updateGoogleDriveAccount(reauthenticatingAccount, this, signInAccount);
            finishReauthentication(reauthenticatingAccount, false);
            return;
        }
        // A Drive account is a duplicate when its e-mail is already linked.
        if (isAlreadyLinked(email, CloudAccountHelper.CloudAccountType.GOOGLE_DRIVE)) {
            return;
        }
        CloudAccount newAccount = newAccount(email, CloudAccountHelper.CloudAccountType.GOOGLE_DRIVE);
        helper.addAccount(newAccount, this, signInAccount);
        finishLinking(newAccount);
    }

    /**
     * Reads the signed-in Dropbox user off the main thread, then links or refreshes the account.
     */
    private void finishDropboxSignIn(final String token) {
        // The network call runs on a worker thread. Both outcomes are posted back to the main
        // looper, because linking updates views and dialogs.
        final Handler resultHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                DbxRequestConfig config = DbxRequestConfig.newBuilder("scanner-android/1.0")
                        .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
                // Reads the account that owns the token, to get its e-mail for the name and its id
                // for the duplicate check.
                final FullAccount dropboxAccount = new DbxClientV2(config, token).users().getCurrentAccount();
                resultHandler.post(() -> linkDropboxAccount(dropboxAccount.getEmail(), dropboxAccount.getAccountId(), token));
            } catch (DbxException e) {
                resultHandler.post(this::showLinkError);
            }
        }).start();
    }

    private void linkDropboxAccount(String email, String accountId, String token) {
        if (reauthenticatingAccount != null) {
            // Signing in again stores the new token on the existing account before the helper
            // updates the Dropbox client.
            reauthenticatingAccount.accountAccessToken = token;
            helper.updateDropBoxAccount(reauthenticatingAccount);
            finishReauthentication(reauthenticatingAccount, false);
            return;
        }
        // Dropbox duplicates are found by account id, not by the e-mail shown as the name.
        if (isAlreadyLinked(accountId, CloudAccountHelper.CloudAccountType.DROPBOX)) {
            return;
        }
        CloudAccount newAccount = newAccount(email, CloudAccountHelper.CloudAccountType.DROPBOX);
        newAccount.userID = accountId;
        newAccount.accountAccessToken = token;
        helper.addDropBoxAccount(newAccount, this);
        finishLinking(newAccount);
    }

    private void linkBoxAccount(BoxSession session, BoxAuthentication.BoxAuthenticationInfo info) {
        if (reauthenticatingAccount != null) {
            // The session already holds the new credentials, so the account only needs its client
            // rebuilt.
            finishReauthentication(reauthenticatingAccount, true);
            return;
        }
        String login = info.getUser().getLogin();
        if (isAlreadyLinked(login, CloudAccountHelper.CloudAccountType.BOX)) {
            return;
        }
        CloudAccount newAccount = newAccount(login, CloudAccountHelper.CloudAccountType.BOX);
        // The Box user id is kept so a later sign-in-again can build the session for the same
        // user.
        newAccount.userID = info.getUser().getId();
        helper.addBoxAccount(newAccount, this, session);
        finishLinking(newAccount);
    }

    /**
     * Evernote and OneDrive link one account each, named after the service.
     */
    private void finishEvernoteSignIn() {
        if (reauthenticatingAccount != null) {
            finishReauthentication(reauthenticatingAccount, true);
            return;
        }
        String name = getString(R.string.evernote);
        // Because the name is the service's own label, a second Evernote account is always
        // reported as already linked.
        if (isAlreadyLinked(name, CloudAccountHelper.CloudAccountType.EVERNOTE)) {
            return;
        }
        CloudAccount newAccount = newAccount(name, CloudAccountHelper.CloudAccountType.EVERNOTE);
        helper.addEvernoteAccount(newAccount, this, evernoteSession);
        finishLinking(newAccount);
    }

    private void finishOneDriveSignIn(IOneDriveClient client) {
        if (reauthenticatingAccount != null) {
            finishReauthentication(reauthenticatingAccount, true);
            return;
        }
        String name = getString(R.string.onedrive);
        if (isAlreadyLinked(name, CloudAccountHelper.CloudAccountType.ONEDRIVE)) {
            return;
        }
        CloudAccount newAccount = newAccount(name, CloudAccountHelper.CloudAccountType.ONEDRIVE);
        helper.addOneDriveClient(newAccount, this, client);
        finishLinking(newAccount);
    }

    /**
     * The upload folder id stays empty until the folder dialog or folder activity sets it.
     */
    private CloudAccount newAccount(String name, CloudAccountHelper.CloudAccountType type) {
        return new CloudAccount(name, "", helper.getCloudAccountTypeString(type));
    }

    /**
     * Dropbox is matched by its user id, Drive and Box by the account name, Evernote and OneDrive
     * by the service alone; a match is reported instead of linked twice.
     */
    private boolean isAlreadyLinked(String nameOrId, CloudAccountHelper.CloudAccountType type) {
        // Returns false when the account is new. A duplicate shows a message and stops the link
        // before anything is stored.
        if (!helper.checkIfAccountExists(nameOrId, type)) {
            return false;
        }
        showMessage(getString(R.string.cloud_account_already_linked));
        return true;
    }

    private void finishLinking(CloudAccount newAccount) {
        helper.logAddAccountEvent(newAccount);
        // Becomes the account that the folder dialog's listings and getSubDirectories work on.
        account = newAccount;
        reloadList(true);
        // Adding the first account has to swap the empty text for the list by hand.
        toggleEmptyView(false);
        showNewAccountFolderPicker(newAccount);
    }

    /**
     * Clears the account's error and rebuilds its client where the service needs it; documents
     * that waited for the account are then uploaded.
     */
    private void finishReauthentication(CloudAccount reauthenticated, boolean rebuildClient) {
        // Cleared first, so a later sign-in links a new account even if the steps below fail.
        reauthenticatingAccount = null;
        reauthenticated.error = "";
        // Saves the cleared error through the helper before any upload starts.
        helper.updateCloudAccount(this);
        if (rebuildClient) {
            // Rebuilding the client also uploads the documents that waited for it.
            helper.initializeAccount(this, this, reauthenticated);
        } else {
            helper.uploadOutdatedDocuments(reauthenticated);
        }
        reloadList();
    }

    private void showLinkError() {
        // A failed sign-in also ends any sign-in-again, so the next success is not applied to the
        // old account.
        reauthenticatingAccount = null;
        showMessage(getString(R.string.cloud_account_link_failed));
    }

    private void showMessage(String message) {
        // No dialog is built while the activity is finishing, since it could no longer be shown.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.dismiss, null)
                .show();
    }

    /**
     * Box reports the finished sign-in through the session's listener.
     */
    private class BoxSignInListener implements BoxAuthentication.AuthListener {
        private final BoxSession session;

        BoxSignInListener(BoxSession session) {
            this.session = session;
        }

        /**
         * Refresh and logout events need no action on this screen.
         */
        @Override
        public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
        }

        @Override
        public void onAuthCreated(final BoxAuthentication.BoxAuthenticationInfo info) {
            runOnUiThread(() -> linkBoxAccount(session, info));
        }

        @Override
        public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception e) {
            runOnUiThread(CloudAccountActivity.this::showLinkError);
        }

        @Override
        public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception e) {
        }
    }

    // Removing -----------------------------------------------------------------------------------

    private void confirmRemoveAccounts() {
        // Pressing delete with nothing checked just leaves selection mode, without asking.
        if (adapter.getSelectedAccounts() == 0) {
            changeSelectionState(false);
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.cloud_remove_accounts_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> adapter.deleteSelectedAccounts())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // Upload folder ------------------------------------------------------------------------------

    /**
     * Stores the folder picked for the account, uploads the settings file beside it and, for a
     * first folder, backs up the documents there. A changed folder's documents were moved by
     * CloudAccountFolderActivity.
     */
    private void setUploadFolder(CloudAccount folderAccount, String folderId, String folderName, String folderPath, boolean isMove) {
        // Dropbox accounts store the folder path as their upload folder id. Every other service
        // stores the service's folder id.
        boolean isDropbox = helper.getAccountTypeFromString(folderAccount.accountType) == CloudAccountHelper.CloudAccountType.DROPBOX;
        // Dropbox addresses its folders by path.
        folderAccount.uploadFolderId = isDropbox ? folderPath : folderId;
        folderAccount.uploadFolderName = folderName;
        folderAccount.uploadFolderPath = folderPath;
        // A picked folder clears any stored error, such as "missing_folder", so the row goes back
        // to normal.
        folderAccount.error = "";
        helper.updateCloudAccount(this);
        // The settings file is uploaded to the new folder before any backup starts.
        helper.saveSettingsFile(folderAccount);
        // A move only logs, because the documents were already moved. A first folder backs up the
        // documents only while auto-upload is on, which is the default for a new account.
        if (isMove) {
            helper.logMoveFolderEvent(folderAccount);
        } else if (folderAccount.shouldAutoUpload) {
            helper.backupDocumentsToAccount(folderAccount);
        }
        reloadList();
    }

    /**
     * The last step of linking: the account's root folders are listed and a new folder (named
     * like R.string.default_folder_name) is offered in the folder the user opens; confirming
     * creates it and makes it the upload folder. Cancelling leaves the account without a folder,
     * which its row then asks for.
     */
    private void showNewAccountFolderPicker(final CloudAccount newAccount) {
        // Cleared so that a confirm pressed before this account's listing arrives does nothing.
        // The adapter from an earlier dialog is not reused.
        folderPickerAdapter = null;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        layout.setPadding(padding, padding, padding, 0);
        folderTextView = new TextView(this);
        folderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        layout.addView(folderTextView);
        folderRecyclerView = new RecyclerView(this);
        folderRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The folder list gets a fixed 320dp height inside the dialog, with the text of the chosen
        // folder above it.
        layout.addView(folderRecyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(320)));

        final boolean isEvernote = helper.getAccountTypeFromString(newAccount.accountType) == CloudAccountHelper.CloudAccountType.EVERNOTE;
        folderDialog = new AlertDialog.Builder(this)
                .setTitle(isEvernote ? R.string.cloud_account_notebook_selection_message : R.string.cloud_account_folder_selection_message)
                .setView(layout)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // A finishing activity skips the dialog and the listing. The dialog object is created but
        // never shown.
        if (isFinishing()) {
            return;
        }
        folderDialog.show();
        // Set after show so that the dialog stays open until the folder exists.
        folderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> createPickedFolder(newAccount));

        // The root listing is sorted and becomes the picker's first page. Later pages come through
        // getSubDirectories.
        Handler success = new Handler(Looper.getMainLooper(), msg -> {
            List<CloudAccountFileInfo> infos = listFromMessage(msg);
            folderPickerAdapter = new CloudFolderPickerAdapter(this, infos, -1, isEvernote, false);
            folderRecyclerView.setAdapter(folderPickerAdapter);
            folderPickerAdapter.addNewList(infos);
            return false;
        });
        // An empty folder id and path ask the helper for the account's top level.
        helper.getAccountSubDirectories(newAccount, "", "", success, folderFailureHandler());
    }

    private Handler folderFailureHandler() {
        // Shared by listing and creating: it closes the dialog, rebuilds the rows so they offer
        // the matching action, and shows the folder error.
        return new Handler(Looper.getMainLooper(), msg -> {
            if (folderDialog != null && folderDialog.isShowing() && !isFinishing()) {
                folderDialog.dismiss();
            }
            handlerError();
            showMessage(getString(R.string.document_error_folder));
            return false;
        });
    }

    @SuppressWarnings("unchecked")
    private static List<CloudAccountFileInfo> listFromMessage(Message msg) {
        // A message without a list gives an empty listing. A list is copied so that sorting never
        // reorders the sender's list.
        List<CloudAccountFileInfo> infos = msg.obj instanceof List
                ? new ArrayList<>((List<CloudAccountFileInfo>) msg.obj)
                : new ArrayList<>();
        // Sorted with FileInfoComparator before it reaches the picker.
        Collections.sort(infos, new FileInfoComparator());
        return infos;
    }

    /**
     * Creates the offered folder inside the folder open in the picker; each service addresses the
     * parent its own way, as in CloudAccountFolderActivity.
     */
    private void createPickedFolder(final CloudAccount newAccount) {
        // Nothing happens until a listing has arrived and the picker has reported a folder through
        // setFolderText.
        if (folderPickerAdapter == null || pendingFolderName == null) {
            return;
        }
        final String folderName = pendingFolderName;
        CloudAccountFileInfo parent = folderPickerAdapter.getCurrentFolderInfo();
        if (!pendingFolderIsNew) {
            // An existing folder: it becomes the upload folder as it is.
            folderDialog.dismiss();
            setUploadFolder(newAccount, parent.fileId, parent.fileName, parent.path, false);
            return;
        }
        // The new folder's path under the open folder. For example, parent path "/Scans" with name
        // "Folder" gives "/Scans/Folder", and the top level, with path "", gives "/Folder".
        final String folderPath = parent.path + "/" + folderName;
        Handler success = new Handler(Looper.getMainLooper(), msg -> {
            if (folderDialog != null && folderDialog.isShowing() && !isFinishing()) {
                folderDialog.dismiss();
            }
            // When the service returns no id as a String, the path stands in as the id. Dropbox
            // uses the path anyway.
            String folderId = msg.obj instanceof String ? (String) msg.obj : folderPath;
            boolean isEvernote = helper.getAccountTypeFromString(newAccount.accountType) == CloudAccountHelper.CloudAccountType.EVERNOTE;
            // An Evernote notebook keeps its own name as its path.
            setUploadFolder(newAccount, folderId, folderName, isEvernote ? folderName : folderPath, false);
            return false;
        });
        Handler failure = folderFailureHandler();
        // Confirm is disabled so a second tap cannot start another creation while this one runs.
        // Success or failure then dismisses the dialog.
        folderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        switch (helper.getAccountTypeFromString(newAccount.accountType)) {
            case GOOGLE_DRIVE:
                // At the top level, the overload without a parent id is used.
                if (parent.path.isEmpty()) {
                    helper.createFolderGoogleDrive(newAccount, this, folderName, success, failure);
                } else {
                    helper.createFolderGoogleDrive(newAccount, this, parent.fileId, folderName, success, failure);
                }
                break;
            case DROPBOX:
                helper.createDropboxFolder(newAccount, folderPath, success, failure);
                break;
            case BOX:
                // Box folders are addressed by id, and "0" is passed as the parent at the top
                // level.
                helper.createFolderBox(parent.path.isEmpty() ? "0" : parent.fileId, folderName, newAccount, success, failure);
                break;
            case ONEDRIVE:
                helper.createFolderOneDrive(parent.fileId, folderName, newAccount, success, failure);
                break;
            case EVERNOTE:
                // Evernote notebooks are created by name alone, so the open folder is not used.
                helper.createEvernoteNoteBook(newAccount, folderName, success, failure);
                break;
        }
    }

    // Called by CloudFolderPickerAdapter ---------------------------------------------------------

    /**
     * Lists the folder the user opened in the picker.
     */
    public void getSubDirectories(String path, String folderId, String folderName) {
        // Listings are only requested for the account set through setAccount or finishLinking.
        if (account == null) {
            return;
        }
        Handler success = new Handler(Looper.getMainLooper(), msg -> {
            // A page that arrives before the picker exists is dropped.
            if (folderPickerAdapter != null) {
                folderPickerAdapter.addNewList(listFromMessage(msg));
            }
            return false;
        });
        helper.getAccountSubDirectories(account, folderId, path, success, folderFailureHandler());
    }

    /**
     * The first free name: "Folder", then "Folder(1)", "Folder(2)"... compared exactly with the
     * names in the listing.
     */
    public String getDefaultName(String originalName, List<CloudAccountFileInfo> fileInfos) {
        // Names are compared exactly, so case matters. For example, with "Folder" and "Folder(1)"
        // listed, the loop tries "Folder(1)", then returns "Folder(2)".
        List<String> fileNames = new ArrayList<>();
        for (CloudAccountFileInfo info : fileInfos) {
            fileNames.add(info.fileName);
        }
        String name = originalName;
        int counter = 1;
        while (fileNames.contains(name)) {
            name = originalName + "(" + counter + ")";
            counter++;
        }
        return name;
    }

    public void scrollToPosition(int position) {
        // Negative positions are ignored, as is any call while the folder dialog has not been
        // built.
        if (folderRecyclerView != null && position >= 0) {
            folderRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * Shows the folder the account will upload to; isNew marks a folder that confirming creates.
     */
    public void setFolderText(String folderName, boolean isNew) {
        // The choice is stored even before the text view exists, so confirm acts on the last
        // folder the picker reported.
        pendingFolderName = folderName;
        pendingFolderIsNew = isNew;
        if (folderTextView != null) {
            folderTextView.setText(getString(isNew ? R.string.cloud_new_upload_folder : R.string.cloud_upload_folder, folderName));
        }
    }

    private int dp(int value) {
        // Converts dp to pixels for this display, dropping the fraction. For example, 16 at
        // density 2.0 gives 32.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
