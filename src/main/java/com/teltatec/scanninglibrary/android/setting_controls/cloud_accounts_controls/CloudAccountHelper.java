/*
 * Keeps the user's linked cloud-storage accounts and routes document uploads, renames, folder
 * moves, folder checks and settings-file sync to a per-service helper class for Evernote, Dropbox,
 * Google Drive, Box or OneDrive. The account list is loaded once through CloudAccountJsonHandler
 * and saved back after changes. One client or session per service is built by initializeAccount or
 * the add methods, and later calls look it up before doing any network work. Most operations start
 * a new thread and get their results back through Android Handlers; the success and failure
 * handlers store per-account status in each MTScanDocument's DocumentCloudInfo entries and report
 * changes to the application. Upload and rename tasks for the same document and service are
 * checked against currentTaskList and pendingList under readWriteLock. Callers normally get the
 * singleton, call init with an Activity to build clients, and then trigger uploads.
 */
package com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFolder;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderResult;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.edam.type.Notebook;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudTask;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers.DocumentCloudInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.MTScanBoxHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.MTScanConnectionReceiver;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.MTScanDropboxHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.MTScanEvernoteHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.MTScanGoogleDriveHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.MTScanOneDriveHelper;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okio.Okio;

import unnamed.AnalyticsLogger;
import unnamed.ScanStorage;

public class CloudAccountHelper {

    public final static String DOCUMENT_ACCOUNTS_ID_FILENAME = "accounts.json";
    /**
     * Passed with the secret below to EvernoteSession.Builder.build every time an Evernote account
     * is initialized, which replaces the shared Evernote session.
     */
    private static final String EVERNOTE_CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
    private static final String EVERNOTE_CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
    /**
     * Name of the settings file that storeJotNotSettings and getTempSettingsFile both use in the
     * cache directory; Box settings updates also pass it as the file name.
     */
    public final static String JOTNOT_SETTINGS_FILENAME = ".jotnotsettings";
    /**
     * Created lazily by getInstance and then kept for the life of the process, so every caller
     * shares the maps, task lists and counters below.
     */
    private static CloudAccountHelper instance;

    /**
     * Stored accounts hold these as lowercase strings ("evernote", "dropbox", "google_drive",
     * "box", "one_drive"); getAccountTypeFromString and getCloudAccountTypeString convert between
     * the two forms.
     */
    public enum CloudAccountType {
        EVERNOTE, DROPBOX, GOOGLE_DRIVE, BOX, ONEDRIVE
    }

    /**
     * Holds the persisted account list that every loop in this class iterates; a change only
     * reaches storage when updateCloudAccount or CloudAccountJsonHandler.updateAccount runs after
     * it.
     */
    private CloudAccountJsonObj accountObj = null;
    /**
     * Google Drive services keyed by the CloudAccount object, so lookups depend on CloudAccount's
     * equals and hashCode; a missing entry is treated as not signed in, and callers that check for
     * null skip the network call.
     */
    private HashMap<CloudAccount, Drive> signInMap;
    /**
     * Dropbox clients keyed by account; updateDropBoxAccount replaces the entry whose name and
     * type match, so a refreshed access token gets a fresh client.
     */
    private HashMap<CloudAccount, DbxClientV2> dbClientMap;
    /**
     * Box sessions keyed by account, filled by initializeAccount only when the stored auth info
     * has an access token, and by addBoxAccount.
     */
    private HashMap<CloudAccount, BoxSession> boxSessionMap;
    /**
     * One Evernote session for the whole helper, whichever Evernote account set it;
     * checkIfAccountExists reports any existing Evernote account as a match, so a second one is
     * not expected.
     */
    private EvernoteSession evernoteSession;
    /**
     * Upload and rename tasks treated as in flight: checkIfTaskExists queues a new task behind any
     * entry with the same document object and service type, and removeTaskFromList and
     * stopRunningTasks take entries out.
     */
    private ArrayList<CloudTask> currentTaskList = new ArrayList<>();
    /**
     * Tasks waiting behind an in-flight task; addToPendingList keeps at most one per document
     * object and service type, and deleteCloudAccount drops every entry of the removed account's
     * type.
     */
    private ArrayList<CloudTask> pendingList = new ArrayList<>();
    /**
     * Single OneDrive client shared by all OneDrive accounts; it stays null until the login
     * callback in initializeAccount succeeds or addOneDriveClient runs, and many methods skip
     * OneDrive work while it is null.
     */
    private IOneDriveClient oneDriveClient = null;
    /**
     * Only the write lock is taken in this class; it makes the list edits in checkIfTaskExists,
     * addToPendingList, removeTaskFromList, deleteCloudAccount and both stopRunningTasks methods
     * run one at a time.
     */
    private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Maps a task to the Future running it so stopRunningTasks can cancel it; addRunningFuture
     * fills it.
     */
    private HashMap<CloudTask, Future> runningTaskList = new HashMap<>();
    private JotNotScannerApplication applicationContext;
    /**
     * Counts settings-file check results, success or failure, across updateFolderPath calls;
     * settingsCheckHandler compares it with the account count to decide when a full round has
     * finished.
     */
    private int settingsChecked = 0;
    /**
     * Dispatched directly with dispatchMessage after each count, so its callback runs at once on
     * the thread that reported the result rather than through a message queue.
     */
    private Handler settingsCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The save and refresh happen only when the count equals the account count exactly:
            // with two accounts, the first result does nothing and the second saves, refreshes the
            // cloud screen and restarts the count at 0.
            if (settingsChecked == accountObj.accounts.size()) {
                updateCloudAccount(applicationContext);
                JotNotScannerApplication.get().refreshCloudScreen();
                settingsChecked = 0;
            }
            return false;
        }
    });
    /**
     * Number of finished documents in the current manual upload batch, shared by every handler
     * that uploadDocumentsManually and uploadFileManually create.
     */
    private int documentsUploaded = 0;
    /**
     * One permit, so the manual-upload handlers use it as a mutex around documentsUploaded and the
     * failed-document map.
     */
    private Semaphore uploadSemaphore = new Semaphore(1);

    /**
     * Only the first call's context is used, to load the stored accounts; later calls return the
     * same instance and ignore their argument.
     */
    public static CloudAccountHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CloudAccountHelper(context);
        }
        return instance;
    }

    /**
     * Loads the account list before any client exists; clients are built later by init or the add
     * methods.
     */
    private CloudAccountHelper(Context context) {
        accountObj = CloudAccountJsonHandler.getAccounts(context);
        signInMap = new HashMap<>();
        dbClientMap = new HashMap<>();
        boxSessionMap = new HashMap<>();
        applicationContext = JotNotScannerApplication.get();
        // BoxConfig fields are static, so these credentials apply to every BoxSession created
        // afterwards, including those built in initializeAccount.
        BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID";
        BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
    }

    /**
     * Blocks until the single permit is free. If the wait is interrupted, the exception is
     * recorded to Crashlytics and the method returns without the permit.
     */
    private void acquireUploadSemaphore () {
        try {
            uploadSemaphore.acquire();
        }
        catch (InterruptedException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Starts one settings-file check for each stored account; the results come back one at a time
     * through settingsChecked and settingsCheckHandler.
     */
    public void updateFolderPath() {
        for (CloudAccount account : accountObj.accounts) {
            updateFolderPath(account);
        }
    }

    /**
     * Reports the account only when its error is exactly "missing_folder"; account.error must be
     * non-null, because equals is called on it.
     */
    private void checkAndNotifyMissingFolderError (final CloudAccount account) {
        if (account.error.equals("missing_folder")) {
            applicationContext.notifyAccountStatusChanged(account,account.error);
        }
    }

    /**
     * The returned handler first retries this account's outdated uploads and then re-reads its
     * settings file, so it should only fire once a client for the account exists.
     */
    private Handler createInitializeAccountSuccess (final CloudAccount account) {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                uploadOutdatedDocuments(account);
                updateFolderPath(account);
                return false;
            }
        });
    }

    /**
     * For Google Drive, the folder data comes back in the "info" parcelable. The account's upload
     * folder is overwritten from it, saved and re-uploaded as the settings file; a folder found by
     * its id comes without it and the account keeps its folder. The success handler runs then.
     */
    private void checkJotNotSettings (final CloudAccount account, final Handler success) {
        // Runs when the upload folder is found; the info-present branch saves twice, once through
        // updateCloudAccount and once as the uploaded settings file.
        Handler folderFound = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                Bundle data = message.getData();
                JotNotSettingsFileInfo info = data.getParcelable("info");
                if (info != null) {
                    account.uploadFolderId = info.uploadFolderId;
                    account.uploadFolderName = info.uploadFolderName;
                    updateCloudAccount(JotNotScannerApplication.get());
                    saveSettingsFile(account);
                }
                else {
                    updateCloudAccount(JotNotScannerApplication.get());
                }
                // dispatchMessage runs the initialize handler synchronously on this thread, so the
                // retry of outdated uploads starts only after the folder data has been applied.
                success.dispatchMessage(Message.obtain());
                return false;
            }
        });

        // Does nothing, so a missing upload folder ends Google Drive initialization here: no
        // outdated uploads are retried and no settings check is counted for this account.
        Handler folderNotFound = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                return false;
            }
        });

        // Passes save as true, unlike the public four-argument checkFolderExists, which passes
        // false.
        checkFolderExists(account, account.uploadFolderId, true, folderFound, folderNotFound);
    }

    /**
     * Builds or restores the client for one stored account and, once it is ready, fires the
     * handler that retries uploads and re-reads settings. A null context returns at once, and an
     * unknown type string is handled as Google Drive through getAccountTypeFromString.
     */
    public void initializeAccount(final Context context, Activity activity, final CloudAccount account) {

        if (context == null) return;

        final Handler initializeHandler = createInitializeAccountSuccess(account);

        switch (getAccountTypeFromString(account.accountType)) {

            // The session is rebuilt on each call with app-linked notebooks enabled; no sign-in
            // request is made here, so the initialize handler is signalled straight away.
            case EVERNOTE:
                evernoteSession = new EvernoteSession.Builder(applicationContext)
                        .setEvernoteService(EvernoteSession.EvernoteService.PRODUCTION)
                        .setSupportAppLinkedNotebooks(true)
                        .build(EVERNOTE_CONSUMER_KEY, EVERNOTE_CONSUMER_SECRET);
                checkAndNotifyMissingFolderError(account);
                initializeHandler.sendEmptyMessage(0);
                break;

            case GOOGLE_DRIVE:

                // Asks for full Drive and app-data scopes plus the e-mail address for the stored
                // account name, so silentSignIn can reuse an earlier grant without showing any UI.
                GoogleSignInOptions signInOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE), new Scope(DriveScopes.DRIVE_APPDATA))
                        .requestEmail()
                        .setAccountName(account.accountName)
                        .build();

                GoogleSignInClient driveSignClient = GoogleSignIn.getClient(context, signInOption);
                final Task<GoogleSignInAccount> task = driveSignClient.silentSignIn();
                task.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        // The Drive service is stored before checkJotNotSettings runs, because
                        // that check looks the service up in signInMap.
                        Drive googleDriveService = getDriveService(googleSignInAccount);
                        googleSignInAccount.getEmail();
                        signInMap.put(account, googleDriveService);
                        checkAndNotifyMissingFolderError(account);
                        checkJotNotSettings(account, initializeHandler);
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Only a NETWORK_ERROR status becomes "connection"; every other
                        // ApiException status and any other exception type become
                        // "authentication". The initialize handler is not sent on this path.
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException)e;
                            if (apiException.getStatusCode() == GoogleSignInStatusCodes.NETWORK_ERROR) {
                                account.error = "connection";
                            } else {
                                account.error = "authentication";
                            }
                        } else {
                            account.error = "authentication";
                        }
                        applicationContext.notifyAccountStatusChanged(account,account.error);
                    }
                });
                break;

            case BOX:
                // The session is restored from the stored user id; whether it is signed in is read
                // from its stored auth info below.
                final BoxSession session = new BoxSession(context, account.userID);
                // The refresh provider is set on the BoxAuthentication singleton, so it applies to
                // every Box session; it returns no refreshed info, and launchAuthUi returns false.
                BoxAuthentication.getInstance().setRefreshProvider(new BoxAuthentication.AuthenticationRefreshProvider() {
                    @Override
                    public BoxAuthentication.BoxAuthenticationInfo refreshAuthenticationInfo(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {
                        return null;
                    }

                    @Override
                    public boolean launchAuthUi(String s, BoxSession boxSession) {
                        return false;
                    }
                });
                BoxAuthentication.BoxAuthenticationInfo info =  session.getAuthInfo();
                // A session counts as signed in only when its stored auth info has an access
                // token; otherwise the account is marked "authentication" and the session is not
                // stored.
                if (info != null && info.accessToken() != null) {
                    boxSessionMap.put(account, session);
                    checkAndNotifyMissingFolderError(account);
                }
                else {
                    account.error = "authentication";
                    applicationContext.notifyAccountStatusChanged(account,account.error);
                }
                // Sent on both branches, so outdated uploads are retried even without a session;
                // startUploadTask then finds no session and releases the document's read lock.
                initializeHandler.sendEmptyMessage(0);
                break;

            case DROPBOX:
                // The client is built from the stored access token without any network request, so
                // an expired token only shows up on the first real call.
                DbxRequestConfig config = DbxRequestConfig.newBuilder("jotnotscanner-android/1.0").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
                DbxClientV2 client = new DbxClientV2(config, account.accountAccessToken);
                dbClientMap.put(account, client);
                checkAndNotifyMissingFolderError(account);
                initializeHandler.sendEmptyMessage(0);
                break;

            case ONEDRIVE:
                // The authenticator supplies the client id and scopes; its two login overrides
                // return null or never invoke their callback.
                final MSAAuthenticator msaAuthenticator = new MSAAuthenticator() {
                    @Override
                    public String getClientId() {
                        return "YOUR_ONEDRIVE_CLIENT_ID";
                    }

                    @Override
                    public String[] getScopes() {
                        return new String[]{"onedrive.readwrite", "offline_access"};
                    }

                    @Override
                    public synchronized IAccountInfo login(String userId) {
                        return null;
                    }

                    @Override
                    public void login(String hint, ICallback<IAccountInfo> callback) {
                        // This login adapter never calls back to the calling code
                    }
                };

                final ICallback<IOneDriveClient> loginCallback = new ICallback<IOneDriveClient>() {

                    @Override
                    public void success(final IOneDriveClient result) {
                        // The client is shared by all OneDrive accounts, so a later login for any
                        // OneDrive account replaces it.
                        oneDriveClient = result;
                        checkAndNotifyMissingFolderError(account);
                        initializeHandler.sendEmptyMessage(0);
                    }

                    @Override
                    public void failure(ClientException ex) {
                        // When offline, the error is set to "connection" without notifying anyone;
                        // any other failure becomes "authentication" and is reported. Both paths
                        // still send the initialize handler.
                        if (!MTScanConnectionReceiver.isInternetAvailable()) {
                            account.error = "connection";
                        }
                        else {
                            account.error = "authentication";
                            applicationContext.notifyAccountStatusChanged(account,account.error);
                        }
                        initializeHandler.sendEmptyMessage(0);
                    }

                };

                final IClientConfig oneDriveConfig = DefaultClientConfig.createWithAuthenticator(msaAuthenticator);
                // Without an Activity no OneDrive login starts, so neither callback runs,
                // oneDriveClient keeps its earlier value and the initialize handler never fires
                // for this account.
                if (activity != null) new OneDriveClient.Builder().fromConfig(oneDriveConfig).loginAndBuildClient(activity, loginCallback);
                break;
        }
    }

    /**
     * Joins the document's tags, each followed by a comma, into the text passed to Google Drive
     * when a file is created or updated. Tags "bill" and "tax" give "bill,tax,"; a document with
     * no tags gives "".
     */
    private String createIndexableText (MTScanDocument document) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String tag : document.getTags()) {
            stringBuilder.append(tag).append(",");
        }
        return stringBuilder.toString();
    }

    /**
     * Copies the account's upload folder id, name and path into the object that
     * storeJotNotSettings writes out as JSON.
     */
    public JotNotSettingsFileInfo createSettingsInfo (CloudAccount account) {
        JotNotSettingsFileInfo notSettingsFileInfo = new JotNotSettingsFileInfo();
        notSettingsFileInfo.uploadFolderId = account.uploadFolderId;
        notSettingsFileInfo.uploadFolderName = account.uploadFolderName;
        notSettingsFileInfo.uploadFolderPath = account.uploadFolderPath;
        return notSettingsFileInfo;
    }

    /**
     * Matches on service type and on accountId against the account name, and removes only the
     * first matching entry; updateCurrentInfoList runs even when nothing matched.
     */
    public void deleteAccountFromDocument (MTScanDocument document, CloudAccount account) {

        Iterator<DocumentCloudInfo> it = document.getDocumentInfoList().iterator();
        while (it.hasNext()) {
            DocumentCloudInfo info = it.next();
            if (info.accountType.equals(account.accountType) && info.accountId.equals(account.accountName)) {
                it.remove();
                break;
            }
        }
        document.updateCurrentInfoList();
    }

    /**
     * Holds the write lock for the whole removal. Pending tasks are dropped by service type alone,
     * so with two Google Drive accounts, pending tasks for both are dropped. Running tasks are
     * left alone here; stopRunningTasks(account) cancels those.
     */
    public void deleteCloudAccount(CloudAccount account) {
        readWriteLock.writeLock().lock();

        Iterator<CloudTask> it = pendingList.iterator();
        while (it.hasNext()) {
            CloudTask t = it.next();
            if (t.account.accountType.equals(account.accountType)) {
                it.remove();
            }
        }

        accountObj.accounts.remove(account);
        // getDocumentList reads every document from storage, so this step runs on the caller's
        // thread while the lock is held.
        for (MTScanDocument document : getDocumentList()) {
            deleteAccountFromDocument(document, account);
        }

        logRemoveAccountEvent(account);
        updateCloudAccount(applicationContext);
        readWriteLock.writeLock().unlock();
    }

    /**
     * Returns "authentication" as soon as an auto-upload account has that error; otherwise it
     * returns the error of the last account in the list, even when that is empty. For accounts
     * with errors "connection" and then "", the result is ""; an empty list also gives "".
     */
    public String getAccountError () {
        String error = "";
        for (CloudAccount account : accountObj.accounts) {
            if (account.error.equals("authentication") && account.shouldAutoUpload) {
                return "authentication";
            }
            else {
                error = account.error;
            }
        }
        return error;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change what the next
     * save writes.
     */
    public List<CloudAccount> getAccountList() {
        return accountObj.accounts;
    }

    /**
     * Lists the child folders for a folder picker. Evernote lists all notebooks and ignores
     * folderId and path, Dropbox works from the path, Google Drive and Box from the folder id, and
     * OneDrive switches on the path.
     */
    public void getAccountSubDirectories(final CloudAccount account, String folderId, String path, final Handler success, final Handler failure) {
        switch (getAccountTypeFromString(account.accountType)) {
            case EVERNOTE:
                MTScanEvernoteHelper.getNotebooks(evernoteSession, success, failure);
                break;

            case GOOGLE_DRIVE:
                Drive drive = signInMap.get(account);
                MTScanGoogleDriveHelper.getFolders(drive, folderId, path, success, failure);
                break;

            case BOX:
                // An empty id becomes "0", the same folder id that the settings-file upload passes
                // to Box.
                if (folderId.isEmpty()) {
                    folderId = "0";
                }
                MTScanBoxHelper.getFolders(boxSessionMap.get(account), folderId, path, success, failure);
                break;

            case DROPBOX:
                DbxClientV2 client = dbClientMap.get(account);
                MTScanDropboxHelper.getSubFolders(client, path, success, failure);
                break;

            case ONEDRIVE:
                // Both "" and "/" list the top level; any other path lists the children of
                // folderId.
                if (path.equals("") || path.equals("/")) {
                    MTScanOneDriveHelper.getFolders(oneDriveClient, success, failure);
                }
                else {
                    MTScanOneDriveHelper.getSubDirectories(oneDriveClient, folderId, path, success, failure);
                }
                break;
        }
    }

    /**
     * Any string not in the list, for example "onedrive" without the underscore, maps to
     * GOOGLE_DRIVE; a null string throws NullPointerException, as any switch on a null String
     * does.
     */
    public CloudAccountType getAccountTypeFromString (String accountType) {
        switch (accountType) {
            case "evernote":
                return CloudAccountType.EVERNOTE;
            case "dropbox":
                return CloudAccountType.DROPBOX;
            case "google_drive":
                return CloudAccountType.GOOGLE_DRIVE;
            case "box":
                return CloudAccountType.BOX;
            case "one_drive":
                return CloudAccountType.ONEDRIVE;
        }
        /*Default*/
        return CloudAccountType.GOOGLE_DRIVE;
    }

    /**
     * Gives the localized display name for a stored type string, with the Google Drive label for
     * any unknown string, matching getAccountTypeFromString.
     */
    public String getAccountTypeReadableString (String accountType) {
        switch (accountType) {
            case "evernote":
                return applicationContext.getString(R.string.evernote);
            case "dropbox":
                return applicationContext.getString(R.string.dropbox);
            case "google_drive":
                return applicationContext.getString(R.string.google_drive);
            case "box":
                return applicationContext.getString(R.string.box);
            case "one_drive":
                return applicationContext.getString(R.string.onedrive);
        }
        /*Default*/
        return applicationContext.getString(R.string.google_drive);
    }

    /**
     * Inverse of getAccountTypeFromString:
     * getCloudAccountTypeString(getAccountTypeFromString("box")) gives "box" again. The empty
     * string is only reached if the enum gains a value that is not listed here.
     */
    public String getCloudAccountTypeString(CloudAccountType type) {
        switch (type) {
            case EVERNOTE:
                return "evernote";
            case ONEDRIVE:
                return "one_drive";
            case DROPBOX:
                return "dropbox";
            case GOOGLE_DRIVE:
                return "google_drive";
            case BOX:
                return "box";
        }
        return "";
    }

    /**
     * Finds the entry whose accountId equals the task account's name and whose type matches. It
     * returns null when the document has none for that account, and the upload and rename code
     * takes null to mean there is no earlier cloud copy.
     */
    public DocumentCloudInfo getDocumentInfo (CloudTask task) {

        for (DocumentCloudInfo info : task.document.getDocumentInfoList()) {
            if (info.accountId.equals(task.account.accountName) && info.accountType.equals(task.account.accountType)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Builds a new list holding only the accounts with auto-upload switched on, in stored order.
     */
    public List<CloudAccount> getEnabledAccountList() {
        ArrayList<CloudAccount> enabledList = new ArrayList<>();
        for (CloudAccount account : accountObj.accounts) {
            if (account.shouldAutoUpload) enabledList.add(account);
        }
        return enabledList;
    }

    /**
     * Feeds the file into an MD5 digest in 1024-byte chunks and returns the 16 raw digest bytes.
     */
    private static byte[] getFileMd5(File file) throws IOException, NoSuchAlgorithmException {
        InputStream fis = new FileInputStream(file);
        byte[] dataBytes = new byte[1024];
        int nread = 0;
        MessageDigest md = MessageDigest.getInstance("MD5");
        while ((nread = fis.read(dataBytes)) != -1) {
            if (nread > 0) {
                md.update(dataBytes, 0, nread);
            }
        }
        fis.close();
        byte[] mdbytes = md.digest();
        return mdbytes;
    }

    /**
     * Turns each byte into exactly two lowercase hex digits: adding 0x100 forces a three-digit
     * string and substring(1,3) drops the leading "1". Byte 0x0A gives 266, then "10a", then "0a";
     * byte 0xFF gives 511, then "1ff", then "ff". Sixteen digest bytes give 32 characters.
     */
    private static String getMD5String(byte[] mdbytes) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mdbytes.length; i++) {
            builder.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1,3));
        }
        return builder.toString();
    }

    /**
     * Returns the MD5 of the file's contents as a 32-character lowercase hex string; I/O errors
     * from reading are passed on to the caller.
     */
    public static String getMD5Checksum(File file) throws IOException, NoSuchAlgorithmException {
        byte[] mdbytes = getFileMd5(file);
        return getMD5String(mdbytes);
    }

    /**
     * Reads the stream to its end. Returns null on IOException; Moshi may also return null for a
     * JSON null.
     */
    public JotNotSettingsFileInfo getJotNotSettingsInfo (InputStream inputStream) {
        JotNotSettingsFileInfo info = new JotNotSettingsFileInfo();
        try {
            String file = Okio.buffer(Okio.source(inputStream)).readUtf8();
            inputStream.close();

            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<JotNotSettingsFileInfo> adapter = moshi.adapter(JotNotSettingsFileInfo.class);
            // Malformed JSON makes Moshi throw JsonEncodingException, which is an IOException, so
            // it also ends in the null result below.
            info = adapter.fromJson(file);
        }
        catch (IOException ex) {
            info = null;
        }

        return info;
    }

    /**
     * Picks one error to show for a document: "connection" wins at once from the second entry
     * onward, then "authentication", then "missing_folder", then "file_conflict". The first entry
     * always seeds the result, and an empty result is replaced by the next entry's error. For "",
     * "file_conflict", "authentication" the result goes from "" to "file_conflict" to
     * "authentication"; for "missing_folder", "connection" it returns "connection".
     */
    public String getPriorityError (MTScanDocument document){
        String error = "";

        for (DocumentCloudInfo info : document.getDocumentInfoList()) {

            if (error.isEmpty()) {
                error = info.error;
            }
            else if (info.error.equals("connection")) {
                return info.error;
            }
            else if (info.error.equals("authentication")) {
                error = info.error;
            }
            else if (info.error.equals("missing_folder") && !error.equals("authentication")) {
                error = info.error;
            }
            else if (info.error.equals("file_conflict") && !error.equals("authentication") && !error.equals("missing_folder")) {
                error = info.error;
            }

        }
        return error;
    }

    /**
     * Turns a stored error code into a user-facing message. For a reached storage quota, the
     * OneDrive and Evernote messages name only the service, and the others also name the account.
     * Unknown codes and "" give "".
     */
    public String getPriorityErrorDialog (MTScanDocument document, DocumentCloudInfo info) {
        switch (info.error) {
            case "connection":
                return applicationContext.getString(R.string.document_upload_failed_connection);
            case "missing_folder":
                return applicationContext.getString(R.string.document_error_folder);
            case "file_upload":
            case "general":
                return applicationContext.getString(R.string.document_error_file_upload);
            case "authentication":
                return applicationContext.getString(R.string.document_error_authentication);
            case "storage_quota_reached":
                if (info.accountType.equals(getCloudAccountTypeString(CloudAccountType.ONEDRIVE)) || info.accountType.equals(getCloudAccountTypeString(CloudAccountType.EVERNOTE))) {
                    return applicationContext.getString(R.string.account_storage_quota_reached_single,getAccountTypeReadableString(info.accountType));
                }
                else {
                    return applicationContext.getString(R.string.account_storage_quota_reached,getAccountTypeReadableString(info.accountType),info.accountId);
                }
            case "file_conflict":
                return applicationContext.getString(R.string.document_upload_conflict_error);
            case "monthly_quota_reached":
                return applicationContext.getString(R.string.evernote_monthly_quote_reached,getAccountTypeReadableString(info.accountType));
            case "rename_failed":
                return applicationContext.getString(R.string.rename_file_error,getAccountTypeReadableString(info.accountType),info.accountId);
        }
        return "";
    }

    /**
     * Uses the same ranking as getPriorityError but returns the whole entry and seeds only when
     * nothing is held yet, so an empty first error can stay. For errors "" and "general",
     * getPriorityError returns "general" while this returns the first entry; an empty list gives
     * null.
     */
    public DocumentCloudInfo getPriorityErrorInfo (MTScanDocument document){
        DocumentCloudInfo finalInfo = null;

        for (DocumentCloudInfo info : document.getDocumentInfoList()) {

            if (finalInfo == null) {
                finalInfo = info;
            }
            else if (info.error.equals("connection")) {
                return info;
            }
            else if (info.error.equals("authentication")) {
                finalInfo = info;
            }
            else if (info.error.equals("missing_folder") && !finalInfo.error.equals("authentication")) {
                finalInfo = info;
            }
            else if (info.error.equals("file_conflict") && !finalInfo.error.equals("authentication") && !finalInfo.error.equals("missing_folder")) {
                finalInfo = info;
            }

        }
        return finalInfo;
    }

    /**
     * Returns the settings file in the cache directory, creating it empty if needed. It is the
     * same file that storeJotNotSettings overwrites, so downloaded and outgoing settings share it.
     * If creation fails, the stack trace is printed and the file is still returned.
     */
    public File getTempSettingsFile() {

        File settingsFile = new File(applicationContext.getCacheDir(), JOTNOT_SETTINGS_FILENAME);
        if (!settingsFile.exists()) {
            try {
                settingsFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return settingsFile;
    }

    /**
     * The credential asks only for the full Drive scope and is bound to the signed-in Android
     * account; the service uses the Android HTTP transport and Gson for JSON.
     */
    private Drive getDriveService (GoogleSignInAccount account) {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        JotNotScannerApplication.get(), Collections.singleton(DriveScopes.DRIVE));
        credential.setSelectedAccount(account.getAccount());
        return new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential).build();
    }

    /**
     * Runs for every account, including those without auto-upload, but uploadOutdatedDocuments
     * itself does nothing for those; the settings re-check runs for all of them.
     */
    public void handleConnection () {
        for (CloudAccount account : accountObj.accounts) {
            uploadOutdatedDocuments(account);
            updateFolderPath(account);
        }
    }

    /**
     * Checks the upload folder contents of auto-upload accounts only; each service helper reports
     * through the same pair of handlers.
     */
    public void handleImports(Handler success, Handler failure) {
        for (CloudAccount account : accountObj.accounts) {
            if (account.shouldAutoUpload) {
                verifyUploadFolderContents(account, success, failure);
            }
        }
    }

    /**
     * Does nothing while offline. When wifi-only is switched on while on mobile data, the
     * account's running tasks are cancelled; when it is switched off, outdated documents are
     * retried. Switching it on while already on wifi changes nothing.
     */
    public void handleWifiSwitchChange(boolean isChecked, CloudAccount account) {
        if (MTScanConnectionReceiver.connectionType != MTScanConnectionReceiver.ConnectionType.NOT_CONNECTED) {

            if (isChecked && MTScanConnectionReceiver.connectionType == MTScanConnectionReceiver.ConnectionType.MOBILE) {
                stopRunningTasks(account);
            } else if (!isChecked) {
                uploadOutdatedDocuments(account);
            }
        }
    }

    public boolean hasCloudAccounts() {
        return accountObj.accounts.size() > 0;
    }

    /**
     * The Activity is only needed for the OneDrive login; with a null Activity, OneDrive accounts
     * get no client.
     */
    public void init(Activity activity) {
        initializeAccounts(applicationContext, activity);
    }

    /**
     * Client setup finishes asynchronously for Google Drive and OneDrive, and cleanDocumentIds
     * works on its own thread, while cleanCloudAccounts runs and saves right here, so nothing here
     * waits for the clients to be ready.
     */
    private void initializeAccounts(Context context, Activity activity) {
        for (CloudAccount account : accountObj.accounts) {
            initializeAccount(context, activity, account);
        }
        cleanDocumentIds();
        cleanCloudAccounts();
    }

    /**
     * Logs one analytics event, with no parameters, naming the kind of service that was added.
     */
    public void logAddAccountEvent(CloudAccountType type) {
        switch (type) {
            case EVERNOTE:
                AnalyticsLogger.logEvent("added_evernote_account", null, applicationContext);
                break;
            case DROPBOX:
                AnalyticsLogger.logEvent("added_dropbox_account", null, applicationContext);
                break;
            case BOX:
                AnalyticsLogger.logEvent("added_box_account",null,applicationContext);
                break;
            case GOOGLE_DRIVE:
                AnalyticsLogger.logEvent("added_google_drive_account", null, applicationContext);
                break;
            case ONEDRIVE:
                AnalyticsLogger.logEvent("added_onedrive_account",null, applicationContext);
                break;
        }
    }

    /**
     * Goes through getAccountTypeFromString, so an unknown type string is logged as a Google Drive
     * account.
     */
    public void logAddAccountEvent(CloudAccount account) {
        logAddAccountEvent(getAccountTypeFromString(account.accountType));
    }

    /**
     * Logs the moved-folder analytics event for the account's service, with unknown types counted
     * as Google Drive.
     */
    public void logMoveFolderEvent(CloudAccount account) {
        switch (getAccountTypeFromString(account.accountType)) {
            case DROPBOX:
                AnalyticsLogger.logEvent("moved_dropbox_folder", null, applicationContext);
                break;
            case EVERNOTE:
                AnalyticsLogger.logEvent("moved_evernote_folder", null, applicationContext);
                break;
            case ONEDRIVE:
                AnalyticsLogger.logEvent("moved_onedrive_folder", null, applicationContext);
                break;
            case BOX:
                AnalyticsLogger.logEvent("moved_box_folder",null,applicationContext);
                break;
            case GOOGLE_DRIVE:
                AnalyticsLogger.logEvent("moved_google_drive_folder", null, applicationContext);
                break;
        }
    }

    /**
     * Logs the removed-account analytics event; deleteCloudAccount calls it before saving the
     * account list.
     */
    public void logRemoveAccountEvent(CloudAccount account) {
        switch (getAccountTypeFromString(account.accountType)) {
            case DROPBOX:
                AnalyticsLogger.logEvent("removed_dropbox_account", null, applicationContext);
                break;
            case EVERNOTE:
                AnalyticsLogger.logEvent("removed_evernote_account", null, applicationContext);
                break;
            case ONEDRIVE:
                AnalyticsLogger.logEvent("removed_onedrive_account", null, applicationContext);
                break;
            case BOX:
                AnalyticsLogger.logEvent("removed_box_account",null,applicationContext);
                break;
            case GOOGLE_DRIVE:
                AnalyticsLogger.logEvent("removed_google_drive_account", null, applicationContext);
                break;
        }
    }

    /**
     * Builds a MOVE task with no document and hands it to startMoveTask, which starts a thread of
     * its own. The task never enters currentTaskList, so it is not deduplicated or cancelled by
     * stopRunningTasks.
     */
    public void moveDocumentsToNewFolder(final CloudAccount account, final String oldFolderId, final String newFolderId, final String newFolderName, final Handler success, final Handler failure) {
        Thread t = new Thread (){

            @Override
            public void run() {
                new Thread () {
                    public void run() {
                        super.run();
                        CloudTask task = new CloudTask(null, account, CloudTask.CloudTaskType.MOVE);
                        startMoveTask(applicationContext, task, oldFolderId, newFolderId, newFolderName, success,failure);
                    }
                }.start();
            }
        };
        t.start();
    }

    /**
     * Removes only the first account of the given type and saves. Unlike deleteCloudAccount, it
     * does not touch the client maps, pending tasks or document entries.
     */
    public void removeAccountType(Context context, String accountType) {
        CloudAccount accountToRemove = null;
        for (CloudAccount acc : accountObj.accounts) {
            if (acc.accountType.equals(accountType)) {
                accountToRemove = acc;
                break;
            }
        }
        if (accountToRemove != null) {
            accountObj.accounts.remove(accountToRemove);
            CloudAccountJsonHandler.updateAccount(context, accountObj);
        }
    }

    /**
     * Taken under the write lock so it cannot interleave with checkIfTaskExists scanning the same
     * list.
     */
    public void removeTaskFromList(CloudTask task) {
        readWriteLock.writeLock().lock();
        currentTaskList.remove(task);
        readWriteLock.writeLock().unlock();
    }

    /**
     * When uploads are allowed now and auto-upload is on, it starts a RENAME task whose new name
     * is the current PDF file name. Otherwise it flags the entry with needsRenameUpdate so
     * uploadOutdatedDocuments can retry the rename later.
     */
    public void renameDocument(final CloudAccount account, final MTScanDocument document, final boolean overrideConflict) {

        if (checkCanUpload(account) && account.shouldAutoUpload) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    super.run();
                    CloudTask task = new CloudTask(document, account, CloudTask.CloudTaskType.RENAME);
                    task.overrideConflict = overrideConflict;
                    document.setPending(account, true);
                    checkIfTaskExists(task, document.getPDFFile().getName(), null, null);
                }
            };
            t.start();
        }
        else {
            document.setPending(account,true);
            setNeedsRenameUpdate(document, account);
        }
    }

    /**
     * Renames on each auto-upload account; accounts without auto-upload are skipped rather than
     * flagged.
     */
    public void renameDocumentOnAllAccounts(final MTScanDocument document, final boolean overrideConflict) {
        for (CloudAccount account : accountObj.accounts) {
            if (account.shouldAutoUpload) {
                renameDocument(account, document, overrideConflict);
            }
        }
    }

    /**
     * Starts a folder rename through startRenameFolderTask, which reads the current folder id from
     * the account and runs on a thread of its own. The task is typed MOVE and never enters the
     * task lists.
     */
    public void renameDocumentsToNewFolder(final CloudAccount account, final String newFolderName, final Handler success, final Handler failure) {
        Thread t = new Thread () {
            public void run() {
                new Thread () {
                    public void run() {
                        super.run();
                        CloudTask task = new CloudTask(null, account, CloudTask.CloudTaskType.MOVE);
                        startRenameFolderTask(task, newFolderName, success, failure);
                    }
                }.start();
            }
        };
        t.start();
    }

    /**
     * Saves the account's folder info as JSON through storeJotNotSettings and, if that succeeds,
     * starts uploading it at once; settings tasks skip the currentTaskList check.
     */
    public void saveSettingsFile (CloudAccount account) {
        /*Store settings file*/
        JotNotSettingsFileInfo info = createSettingsInfo(account);
        File settingsFileDirectory;
        if (ScanStorage.getInstance().useExternalStorage) {
            settingsFileDirectory = ScanStorage.externalRootDir;
        }
        else {
            settingsFileDirectory = ScanStorage.internalRootDir;
        }
        File settingsFile = storeJotNotSettings(settingsFileDirectory, info);
        if (settingsFile != null) {
            CloudTask task = new CloudTask(null, account, CloudTask.CloudTaskType.UPLOAD_SETTINGS);
            checkIfSettingsTaskExists(task, settingsFile);
        }
    }

    /**
     * Matches the first entry whose accountId equals the account name, without comparing service
     * type, so if the same name is linked on two services only the first entry is flagged.
     */
    public void setNeedsRenameUpdate (MTScanDocument document, CloudAccount account) {
        for (DocumentCloudInfo info : document.getDocumentInfoList()) {

            if (info.accountId.equals(account.accountName)) {
                info.needsRenameUpdate = true;
                break;
            }
        }
        document.updateCurrentInfoList();
    }

    /**
     * Flags the first entry for the account name so the next uploadOutdatedDocuments pass
     * re-uploads the document; service type is not compared.
     */
    public void setNeedsUpdate (MTScanDocument document, CloudAccount account) {
        for (DocumentCloudInfo info : document.getDocumentInfoList()) {
            if (info.accountId.equals(account.accountName)) {
                info.needsUpdate = true;
                break;
            }
        }
        document.updateCurrentInfoList();
    }

    /**
     * Flags every account entry of the document for re-upload, whatever its current error.
     */
    public void setNeedsUpdateForAll (MTScanDocument document) {
        for (DocumentCloudInfo info : document.getDocumentInfoList()) {
            info.needsUpdate = true;
        }
        document.updateCurrentInfoList();
    }

    /**
     * Writes "pending" into the error field of the matching entry, not the status field, and skips
     * null entries; updateCurrentInfoList runs even when nothing matched.
     */
    public void setPendingStatus (CloudTask task) {
        for (DocumentCloudInfo info : task.document.getDocumentInfoList()) {
            if (info != null && info.accountId.equals(task.account.accountName) && info.accountType.equals(task.account.accountType)) {
                info.error = "pending";
                break;
            }
        }
        task.document.updateCurrentInfoList();
    }

    /**
     * Cancels every tracked task with interruption. A task whose cancel succeeds is flagged for a
     * later rename or re-upload; one that had already finished is not. Both tracking lists are
     * cleared and the application's executor is stopped. pendingList is kept.
     */
    public void stopRunningTasks() {
        readWriteLock.writeLock().lock();
        for (CloudTask task : currentTaskList) {

            Future future = runningTaskList.get(task);
            if (future != null) {
                if (future.cancel(true)) {
                    if (task.taskType == CloudTask.CloudTaskType.RENAME) {
                        setNeedsRenameUpdate(task.document, task.account);
                    }
                    else {
                        setNeedsUpdate(task.document, task.account);
                    }
                }
            }
        }
        currentTaskList.clear();
        runningTaskList.clear();
        JotNotScannerApplication.stopExecutorService();
        readWriteLock.writeLock().unlock();
    }

    /**
     * Only tasks of this account that have a recorded Future are cancelled and taken off both
     * lists; a matching task with no Future stays in currentTaskList.
     */
    public void stopRunningTasks(CloudAccount account) {
        readWriteLock.writeLock().lock();
        Iterator<CloudTask> it = currentTaskList.iterator();
        while (it.hasNext()) {
            CloudTask task = it.next();
            if (task.account.accountType.equals(account.accountType) && task.account.accountName.equals(account.accountName) && task.account.equals(account)) {
                Future future = runningTaskList.get(task);
                if (future != null) {
                    if (future.cancel(true)) {
                        if (task.taskType == CloudTask.CloudTaskType.RENAME) {
                            setNeedsRenameUpdate(task.document, task.account);
                        }
                        else {
                            setNeedsUpdate(task.document, task.account);
                        }
                    }
                    runningTaskList.remove(task);
                    it.remove();
                }
            }
        }
        readWriteLock.writeLock().unlock();
    }

    /**
     * Always writes to the cache-directory settings file, overwriting what it held, and returns
     * that file, or null if writing fails.
     */
    public File storeJotNotSettings(File filePath, JotNotSettingsFileInfo settingsFileInfo) {
        String json = "";
        Moshi moshi = new Moshi.Builder().build();
        JsonAdapter<JotNotSettingsFileInfo> adapter = moshi.adapter(JotNotSettingsFileInfo.class);
        json = adapter.toJson(settingsFileInfo);

        try {
            File file = new File(applicationContext.getCacheDir(), JOTNOT_SETTINGS_FILENAME);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileWriter writer = new FileWriter(file);
            writer.write(json);
            writer.flush();
            writer.close();
            return file;

        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Saves the whole account object, so it also saves changes made to other accounts in memory.
     */
    public void updateCloudAccount(Context context) {
        CloudAccountJsonHandler.updateAccount(context, accountObj);
    }

    /**
     * Replaces the client of any stored key with the same name and type, even when that key is a
     * different CloudAccount object, so later lookups by the new account object find a client with
     * the new access token.
     */
    public void updateDropBoxAccount(CloudAccount account) {
        DbxRequestConfig config = DbxRequestConfig.newBuilder("jotnotscanner-android/1.0").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
        DbxClientV2 client = new DbxClientV2(config, account.accountAccessToken);
        CloudAccount oldAccount = null;
        for (CloudAccount a : dbClientMap.keySet()) {
            if (a.accountName.equals(account.accountName) && a.accountType.equals(account.accountType)) {
                oldAccount = a;
                break;
            }
        }

        if (oldAccount != null) {
            dbClientMap.remove(oldAccount);
        }
        dbClientMap.put(account, client);
    }

    /**
     * Overwrites the Drive service for this account key with one bound to the given sign-in.
     */
    public void updateGoogleDriveAccount(CloudAccount account, Context context, GoogleSignInAccount signInAccount) {
        Drive drive = getDriveService(signInAccount);
        signInMap.put(account, drive);
    }

    /**
     * Uploads to each auto-upload account; the per-account overload then checks the wifi-only
     * rule.
     */
    public void uploadDocument(MTScanDocument document, boolean overrideConflict) {
        for (CloudAccount account : accountObj.accounts) {
            if (account.shouldAutoUpload) {
                uploadDocument(document, account, overrideConflict);
            }
        }
    }

    /**
     * Uploads the document's PDF into the chosen folder without creating a task or storing any
     * status on the document.
     */
    public void uploadDocumentManually (CloudAccount account, String folderId, MTScanDocument document, Handler success, Handler failure, Handler upload, boolean overrideConflict) {
        File documentFile = document.getPDFFile();
        uploadFile(account, folderId, documentFile, success, failure, upload, overrideConflict);
    }

    /**
     * Every document reports through its own handlers, and documentsUploaded counts across all of
     * them. The final failure message carries a map from error code to failed documents. When the
     * counter reaches the batch size, progress -1 is sent, then that failure message if any
     * document failed or a success message otherwise, and the counter is then reset.
     */
    public void uploadDocumentsManually (CloudAccount account, final List<MTScanDocument> documents, String folderId, final Handler success, final Handler failure, final Handler upload, final boolean overrideConflict) {
        final HashMap<String,List<MTScanDocument>> failedDocumentMap = new HashMap<>();
        for (final MTScanDocument document : documents) {
            // Each document gets its own pair of handlers, but all of them share documentsUploaded
            // and failedDocumentMap; an empty document list sends nothing at all.
            uploadDocumentManually(account, folderId, document, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // The semaphore makes the counter update, the end-of-batch check and the reset
                    // one step, so two handlers finishing together cannot both send the final
                    // result.
                    acquireUploadSemaphore();
                    documentsUploaded++;
                    if (documentsUploaded >= documents.size()) {
                        Message progressMessage = Message.obtain();
                        progressMessage.obj = -1L;
                        upload.sendMessage(progressMessage);
                        if (failedDocumentMap.isEmpty()) {
                            success.sendMessage(Message.obtain());
                        }
                        else {
                            Message resultMessage = Message.obtain();
                            resultMessage.obj = failedDocumentMap;
                            failure.sendMessage(resultMessage);
                        }
                        documentsUploaded = 0;
                    }
                    uploadSemaphore.release();
                    return false;
                }
            }), new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    acquireUploadSemaphore();
                    documentsUploaded++;
                    String error = (String)message.obj;

                    List<MTScanDocument> failedDocuments;
                    // Groups failed documents by error code: two documents failing with
                    // "connection" and one with "file_conflict" give {"connection": [d1, d2],
                    // "file_conflict": [d3]}.
                    if (failedDocumentMap.containsKey(error)) {
                        failedDocuments = failedDocumentMap.get(error);
                    }
                    else {
                        failedDocuments = new ArrayList<>();
                    }
                    failedDocuments.add(document);
                    failedDocumentMap.put(error, failedDocuments);

                    if (documentsUploaded >= documents.size()) {
                        Message progressMessage = Message.obtain();
                        progressMessage.obj = -1L;
                        upload.sendMessage(progressMessage);

                        Message resultMessage = Message.obtain();
                        resultMessage.obj = failedDocumentMap;
                        failure.sendMessage(resultMessage);
                        documentsUploaded = 0;
                    }
                    uploadSemaphore.release();
                    return false;
                }
            }), upload, overrideConflict);
        }

    }

    /**
     * Starts an upload task for every stored account, without checking auto-upload or the
     * wifi-only rule.
     */
    public void uploadFile(Context context, final MTScanDocument document) {
        Thread t = new Thread() {

            public void run() {
                super.run();
                for (CloudAccount account : accountObj.accounts) {
                    CloudTask task = new CloudTask(document, account, CloudTask.CloudTaskType.UPLOADING);
                    checkIfTaskExists(task, "", null, null);
                }
            }
        };
        t.start();
    }

    /**
     * Wraps the caller's handlers: success becomes an empty message after the counter is raised,
     * and failure passes on the error string and sets the counter back to 0.
     */
    public void uploadFileManually (CloudAccount account, final File file, String folderId, final Handler success, final Handler failure, final Handler upload, boolean overrideConflict) {
        uploadFile(account,folderId,file,new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                acquireUploadSemaphore();
                documentsUploaded++;
                success.sendMessage(Message.obtain());
                uploadSemaphore.release();
                return false;
            }
        }), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                acquireUploadSemaphore();
                String error = (String)message.obj;
                Message resultMessage = Message.obtain();
                resultMessage.obj = error;
                failure.sendMessage(resultMessage);
                documentsUploaded = 0;
                uploadSemaphore.release();
                return false;
            }
        }), upload, overrideConflict);
    }

    /**
     * For each document, one entry for this account is acted on. A pending full upload takes
     * precedence and carries the rename flag with it, as does an upload that failed for the
     * sign-in once the account has no error (signed in again); then comes a rename alone.
     * Otherwise a stored error is surfaced as status "error".
     */
    public void uploadOutdatedDocuments(final CloudAccount account) {

        final ArrayList<MTScanDocument> documents = getDocumentList();
        // Nothing happens when there are no documents on disk or the account has auto-upload
        // switched off.
        if (!documents.isEmpty() && account.shouldAutoUpload) {
            Thread t = new Thread() {
                public void run() {

                    for (final MTScanDocument document : documents) {
                        for (final DocumentCloudInfo info : document.getDocumentInfoList()) {
                            if (info.accountId.equals(account.accountName) && info.accountType.equals(account.accountType)) {
                                // && binds tighter than ||, so the test is needsUpdate OR (entry
                                // error "authentication" AND account error empty). An entry with
                                // needsUpdate false and error "authentication" is re-uploaded once
                                // the account's error is "", but not while the account still has
                                // "authentication".
                                if (info.needsUpdate || info.error.equals("authentication") && account.error.isEmpty()) {
                                    Thread innerThread = new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            CloudTask task = new CloudTask(document, account, CloudTask.CloudTaskType.UPLOADING);
                                            // startUploadTask may replace this flag with the
                                            // stored needsRenameUpdate when the entry has both a
                                            // document id and a version.
                                            task.needsRenameUpdate = info.needsRenameUpdate;
                                            task.overrideConflict = false;
                                            document.setPending(account, false);
                                            checkIfTaskExists(task, "", null, null);
                                        }
                                    };
                                    innerThread.start();
                                }
                                else if (info.needsRenameUpdate) {
                                    Thread innerThread = new Thread() {
                                        @Override
                                        public void run() {
                                            super.run();
                                            CloudTask task = new CloudTask(document, account, CloudTask.CloudTaskType.RENAME);
                                            task.overrideConflict = false;
                                            document.setPending(account,false);
                                            checkIfTaskExists(task, document.getPDFFile().getName(), null, null);
                                        }
                                    };
                                    innerThread.start();
                                }
                                else {
                                    // An entry with no pending work but a stored error, such as
                                    // "connection", is shown as failed instead of retried.
                                    if (!info.error.isEmpty()) {
                                        info.status = "error";
                                        document.updateCurrentInfoList();
                                        applicationContext.notifyDocumentStatusChanged(document, account, info.error);
                                    }
                                }
                                // Stops at the first entry matching this account, so each document
                                // gets at most one action per account.
                                break;
                            }
                        }
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Asks the service helper to compare the account's upload folder with the documents on disk; a
     * service without a client or session calls neither handler.
     */
    public void verifyUploadFolderContents (CloudAccount account, Handler success, Handler failure) {
        switch (getAccountTypeFromString(account.accountType)) {
            case DROPBOX:
                DbxClientV2 client = dbClientMap.get(account);
                if (client != null) {
                    MTScanDropboxHelper.handleReaddingAccount(client,account, account.uploadFolderId, getDocumentList(), this, success, failure);
                }
            case GOOGLE_DRIVE:
                Drive drive = signInMap.get(account);
                if (drive != null) {
                    MTScanGoogleDriveHelper.handleReaddingAccount(drive, account, getDocumentList(), account.uploadFolderName, this, success, failure);
                }
                break;
            case BOX:
                BoxSession session = boxSessionMap.get(account);
                if (session != null) {
                    MTScanBoxHelper.handleReaddingAccount(session, account.uploadFolderId, getDocumentList(), account, this, success, failure);
                }
                break;
            case ONEDRIVE:
                if (oneDriveClient != null) {
                    MTScanOneDriveHelper.handleReaddingAccount (oneDriveClient, account, account.uploadFolderId, getDocumentList(), this, success, failure);
                }
                else if (account.error.isEmpty()){
                    Message message = Message.obtain();
                    message.obj = account.error;
                    failure.dispatchMessage(message);
                }
                break;
            case EVERNOTE:
                if (evernoteSession != null) {
                    MTScanEvernoteHelper.handleReaddingAccount(evernoteSession, account.uploadFolderId, getDocumentList(), account, this, success, failure);
                }
                break;
        }

    }

    /**
     * Marks an error-free account without an upload folder id as "missing_folder", then saves
     * every account.
     */
    private void cleanCloudAccounts() {
        for (CloudAccount account : accountObj.accounts) {
            if (account.error == null || account.error.isEmpty()) {
                if (account.uploadFolderId == null || account.uploadFolderId.isEmpty()) {
                    account.error = "missing_folder";
                }
            }
        }
        updateCloudAccount(applicationContext);
    }

    /**
     * A null array, which File.listFiles returns when the directory is missing or cannot be read,
     * gives an empty list; only documents whose verify passes are kept.
     */
    private ArrayList<MTScanDocument> getDocumentFromFileArray(File[] files) {
        ArrayList<MTScanDocument> documents = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (File file : files) {
                MTScanDocument document = new MTScanDocument(file, false);
                if (document.verify()) {
                    documents.add(document);
                }
            }
        }
        return documents;
    }

    /**
     * Builds new MTScanDocument objects on every call, external storage first. checkIfTaskExists
     * and addToPendingList compare documents by identity, so documents from two separate calls
     * never match each other.
     */
    private ArrayList<MTScanDocument> getDocumentList() {
        File[] externalFiles = ScanStorage.getInstance().externalDocumentsDir.listFiles();
        File[] internalFiles = ScanStorage.getInstance().internalDocumentsDir.listFiles();
        ArrayList<MTScanDocument> documents = getDocumentFromFileArray(externalFiles);
        documents.addAll(getDocumentFromFileArray(internalFiles));
        return documents;
    }

    private void cleanDocumentIds() {
        cleanDocumentIds(getDocumentList());
    }

    /**
     * Brings each document's account entries in line with the stored accounts on a background
     * thread. Any exception is recorded to Crashlytics and ends the pass, leaving the remaining
     * documents unprocessed.
     */
    public void cleanDocumentIds(final List<MTScanDocument> documentList) {
        Thread t = new Thread() {
            public void run() {
                try {
                    for (MTScanDocument document : documentList) {

                        List<DocumentCloudInfo> infoList = document.getDocumentInfoList();
                        if (infoList.isEmpty()) {
                            /*Add all the current cloud accounts*/
                            for (CloudAccount account : accountObj.accounts) {
                                // A document with no entries gets one per account with the
                                // account's error and needsUpdate set, so the next outdated-upload
                                // pass uploads it everywhere.
                                DocumentCloudInfo info = new DocumentCloudInfo();
                                info.error = account.error;
                                info.accountId = account.accountName;
                                info.accountType = account.accountType;
                                info.needsUpdate = true;

                                document.addDocumentInfo(info);
                            }
                            document.updateCurrentInfoList();
                        }
                        else {

                            List<DocumentCloudInfo> foundList = new ArrayList<>();
                            Iterator<DocumentCloudInfo> it = infoList.iterator();
                            while (it.hasNext()) {

                                DocumentCloudInfo info = it.next();

                                boolean hasAccount = false;

                                for (CloudAccount account : accountObj.accounts) {
                                    // A null entry never matches and is removed below. For a
                                    // matching entry, an account-level "authentication" always
                                    // overwrites the entry's error, and "missing_folder"
                                    // overwrites it unless the entry already holds
                                    // "authentication".
                                    if (info != null && info.accountId.equals(account.accountName) && info.accountType.equals(account.accountType)) {
                                        hasAccount = true;

                                        if (account.error.equals("authentication")) {
                                            info.error = "authentication";
                                        }
                                        else if (account.error.equals("missing_folder") && !info.error.equals("authentication")) {
                                            info.error = "missing_folder";
                                        }
                                        break;
                                    }
                                }

                                // Entries for accounts that no longer exist are removed through
                                // the iterator, which is safe during iteration.
                                if (!hasAccount) {
                                    it.remove();
                                }
                            }

                            if (!foundList.isEmpty()) {
                                Iterator<DocumentCloudInfo> it2 = foundList.iterator();
                                while (it2.hasNext()) {
                                    DocumentCloudInfo info = it2.next();
                                    document.addDocumentInfo(info);
                                }
                            }
                            document.updateCurrentInfoList();
                        }
                    }
                }
                catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        t.start();
    }

    /**
     * Downloads the account's settings file into the temp file. A success carrying both info and a
     * settings id overwrites the folder path, id, name and settings id in memory; every result,
     * success or failure, is counted toward the combined save in settingsCheckHandler.
     */
    public void updateFolderPath(final CloudAccount account) {
        final Handler success = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Bundle data = message.getData();
                JotNotSettingsFileInfo info = data.getParcelable("info");
                String settingFileId = data.getString("settings_id");
                // A success without a settings id leaves the account unchanged but is still
                // counted.
                if (info != null && settingFileId != null) {

                    account.uploadFolderPath = info.uploadFolderPath;
                    account.uploadFolderId = info.uploadFolderId;
                    account.uploadFolderName = info.uploadFolderName;
                    account.settingsFileId = settingFileId;
                }
                settingsChecked++;
                settingsCheckHandler.dispatchMessage(Message.obtain());

                return false;
            }
        });

        Handler failure = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                settingsChecked++;
                settingsCheckHandler.dispatchMessage(Message.obtain());
                return false;
            }
        });

        checkAccountJotNotSettings(applicationContext, account,getTempSettingsFile(), success, failure);
    }

    public void uploadDocument(MTScanDocument document, CloudAccount account, boolean overrideConflict) {
        // A null document is ignored. Auto-upload is not checked here, only the wifi-only rule
        // through checkCanUpload.
        if (document == null) return;

        if (checkCanUpload(account)) {
            Thread t = new Thread() {
                public void run() {
                    super.run();
                    CloudTask task = new CloudTask(document, account, CloudTask.CloudTaskType.UPLOADING);
                    task.overrideConflict = overrideConflict;
                    document.setPending(account, false);
                    // Marked before the task starts, so a quick result is not overwritten.
                    setPendingStatus(task);
                    checkIfTaskExists(task, "", null, null);
                }
            };
            t.start();
        }
        else {
            // When uploads are not allowed now, the document is flagged so a later outdated-upload
            // pass sends it.
            document.setPending(account, false);
            setNeedsUpdate(document, account);
        }
    }

    public void uploadOutdatedDocuments() {
        for (CloudAccount account : accountObj.accounts) {
            if (account.shouldAutoUpload) uploadOutdatedDocuments(account);
        }
    }

    /**
     * Public form that never saves; checkJotNotSettings uses the five-argument form with save set
     * to true.
     */
    public void checkFolderExists (CloudAccount account, String folderId, Handler success, Handler failure) {
        checkFolderExists(account, folderId, false, success, failure);
    }

    /**
     * Uploads one document to one account. It looks up the entry's stored id and version to choose
     * between creating and updating the remote copy, takes a read lock on the document, and leaves
     * the result to the success and failure handlers.
     */
    private void startUploadTask(Context context, final CloudTask task) {
        HandlerThread thread = new HandlerThread("tread") {
            @Override
            public void run() {
                // Prepares a Looper on this thread so the success and failure handlers created
                // below bind to it; those handlers quit it when they finish.
                Looper.prepare();
                CloudAccountType type = getAccountTypeFromString(task.account.accountType);

                // Bound to the main looper, so the status notification reaches the UI thread.
                Handler notify =  new Handler(Looper.getMainLooper(), new Handler.Callback(){
                    @Override
                    public boolean handleMessage (Message message) {
                        applicationContext.notifyDocumentStatusChanged(task.document, task.account,"");
                        return false;
                    }
                });

                Handler success = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        // Releases the read lock taken below, stores the new id and version with
                        // an empty error, and takes the task off currentTaskList before quitting
                        // this thread's looper.
                        task.document.unlockRead();
                        Bundle data = message.getData();
                        String documentId = data.getString("document_id");
                        String version = data.getString("version");
                        task.document.storeDocumentStatus(task.account, documentId, version, "", false);
                        removeTaskFromList(task);
                        if (Looper.myLooper() != null) {
                            try {
                                Looper.myLooper().quit();
                            }
                            catch (Exception e) {
                            }
                        }
                        // When a rename is still owed, it is chained here and the UI is notified
                        // when the rename finishes instead of now.
                        if (task.needsRenameUpdate) {
                            renameDocument(task.account, task.document, false);
                        }
                        else {
                            notify.sendEmptyMessage(0);
                        }
                        return false;
                    }
                });

                // Both stay "" unless the entry has a document id and a version, and an empty id
                // selects the create path in the services below.
                String documentId = "";
                String version = "";
                DocumentCloudInfo info = getDocumentInfo(task);
                if (info != null && info.documentId != null && info.version != null) {
                    documentId = info.documentId;
                    version = info.version;
                    task.needsRenameUpdate = info.needsRenameUpdate;
                }

                // One read lock on the document, which the success or failure handler, or a
                // missing client, releases through unlockRead.
                File file = lockAndGetDocumentFile(task.document);
                // Captures the id and version found above, so a failed upload stores its error
                // without losing the earlier remote id and version.
                final Handler failure = createUploadFailureHandler(task, documentId, version, Looper.myLooper());

                switch (type) {
                    case EVERNOTE:
                        if (evernoteSession != null) {

                            // An empty id creates a new note; otherwise the stored id and version
                            // are passed so the helper can detect a conflict unless
                            // overrideConflict is set.
                            if (info == null || documentId.isEmpty()) {
                                MTScanEvernoteHelper.createNote(evernoteSession, file, task, CloudAccountHelper.this, success, failure, task.overrideConflict);
                            }
                            else {
                                MTScanEvernoteHelper.updateNote(evernoteSession, info.documentId, file, task, CloudAccountHelper.this, info.version, success, failure, task.overrideConflict);
                            }
                        }
                        else {
                            task.document.unlockRead();
                        }
                        break;

                    case ONEDRIVE:
                        if (oneDriveClient != null) {

                            // With no entry, a blank DocumentCloudInfo stands in so reading its
                            // version below does not throw; OneDrive always goes through
                            // createFile, with an empty id for a new file.
                            if (info == null) {
                                info = new DocumentCloudInfo();
                                documentId = "";
                            }
                            else {
                                documentId = info.documentId;
                            }

                            MTScanOneDriveHelper.createFile(oneDriveClient, documentId, file, task.account.uploadFolderId, info.version, success, failure, task.overrideConflict);
                        }

                        else if (!task.account.error.isEmpty()){
                            Message message = Message.obtain();
                            message.obj = task.account.error;
                            failure.dispatchMessage(message);
                        }
                        else {
                            task.document.unlockRead();
                        }
                        break;

                    case GOOGLE_DRIVE:
                        Drive drive = signInMap.get(task.account);
                        if (drive != null) {

                            if (info == null || documentId.isEmpty()) {
                                MTScanGoogleDriveHelper.createFile(drive, task.account.uploadFolderId, file, createIndexableText(task.document), "application/pdf", success, failure);
                            }
                            else {
                                MTScanGoogleDriveHelper.updateFile(drive, task.account.uploadFolderId, info.documentId, createIndexableText(task.document), file, info.version, success, failure, task.overrideConflict);
                            }
                        }
                        else {
                            // Without a Drive service, the task is also taken off currentTaskList
                            // here, unlike the other services' missing-client branches.
                            task.document.unlockRead();
                            removeTaskFromList(task);
                        }
                        break;

                    case BOX:
                        BoxSession session = boxSessionMap.get(task.account);
                        if (session != null) {
                            // The two false flags here are the same positional arguments the
                            // settings upload passes as true and false respectively.
                            if (info == null || documentId.isEmpty()) {
                                MTScanBoxHelper.createFile(session, file, task.account.uploadFolderId, success, failure, false, task.overrideConflict);
                            } else {
                                MTScanBoxHelper.uploadFile(session, info.documentId, task.account.uploadFolderId, file, info.version, success, failure, task.overrideConflict);
                            }
                        }
                        else {
                            task.document.unlockRead();
                        }
                        break;

                    case DROPBOX:
                        // Dropbox always uses uploadFile, with an empty id when the document has
                        // no entry yet.
                        if (info == null) {
                            info = new DocumentCloudInfo();
                            documentId = "";
                        }
                        else {
                            documentId = info.documentId;
                        }
                        DbxClientV2 client = dbClientMap.get(task.account);
                        if (client != null) {
                            MTScanDropboxHelper.uploadFile(client, documentId, file, task.account.uploadFolderId, info.version, success, failure, task.overrideConflict);
                        }
                        else {
                            task.document.unlockRead();
                        }
                        break;
                }
            }
        };

        // The thread starts only when checkCanDownload allows it for the account; otherwise no
        // lock is taken and neither handler runs.
        if (MTScanConnectionReceiver.checkCanDownload(task.account)) thread.start();
    }

    /**
     * Starts the settings upload at once; settings uploads are never checked against
     * currentTaskList or queued in pendingList.
     */
    public void checkIfSettingsTaskExists(CloudTask task, File settingsFile) {
        startUploadSettingsTask(applicationContext, settingsFile, task);
    }

    /**
     * A running task matches when it has the same document object and the same service type;
     * account names are not compared. A match queues the new task in pendingList, and otherwise it
     * starts now.
     */
    public void checkIfTaskExists(CloudTask task, String newFileName, Handler success, Handler failure) {
        boolean taskFound = false;
        readWriteLock.writeLock().lock();
        for (CloudTask t : currentTaskList) {
            if (t.document == task.document && t.account.accountType.equals(task.account.accountType)) {
                taskFound = true;
                break;
            }
        }
        readWriteLock.writeLock().unlock();

        if (taskFound) {
            addToPendingList(task);
        }
        else {
            startTask(JotNotScannerApplication.get(),task, newFileName, success, failure);
        }
    }

    /**
     * Only UPLOADING and RENAME start work here; MOVE and any other type start nothing.
     */
    private void startTask (Context context, CloudTask task,String newFileName,Handler success, Handler failure) {
        switch (task.taskType) {
            case UPLOADING:
                startUploadTask(context,task);
                break;
            case MOVE:
                break;
            case RENAME:
                startRenameFileTask(context, newFileName, task, success, failure, task.overrideConflict);
                break;
        }
    }
    /**
     * Uploads the settings file to the account's service on a new thread, choosing update when a
     * settings id is stored and create otherwise.
     */
    private void startUploadSettingsTask(Context context, final File settingsFile, final CloudTask task) {
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                CloudAccountType type = getAccountTypeFromString(task.account.accountType);

                // On success the returned id is stored on the account and all accounts are saved,
                // so later uploads update that file instead of creating another.
                Handler success = new Handler(Looper.myLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        Bundle data = message.getData();
                        String settingsId = data.getString("settings_id");
                        task.account.settingsFileId = settingsId;
                        if (Looper.myLooper() != null) {
                            try {
                                Looper.myLooper().quit();
                            }
                            catch (Exception e) {
                            }
                        }
                        updateCloudAccount(applicationContext);
                        return false;
                    }
                });

                // Failures are ignored: the account keeps its old settings id and nothing is
                // reported.
                Handler failure = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        return false;
                    }
                });

                String settingsId = "";
                switch (type) {
                    case EVERNOTE:
                        if (evernoteSession != null) {
                            if (task.account.settingsFileId != null && !task.account.settingsFileId.isEmpty()) {
                                MTScanEvernoteHelper.updateSettingsFile(evernoteSession, settingsFile, success, failure);
                            }
                            else {
                                MTScanEvernoteHelper.createSettingsFile(evernoteSession, settingsFile, success, failure);
                            }
                        }
                        break;

                    case ONEDRIVE:
                        if (oneDriveClient != null) {

                            if (task.account.settingsFileId != null && !task.account.settingsFileId.isEmpty()) {
                                settingsId = task.account.settingsFileId;
                            }
                            // An empty id makes the OneDrive helper create the file; a stored id
                            // updates it.
                            MTScanOneDriveHelper.createFile(oneDriveClient, settingsId, settingsFile, "", null, success, failure, false);
                        }
                        break;

                    case GOOGLE_DRIVE:
                        Drive drive = signInMap.get(task.account);
                        if (task.account.settingsFileId != null && !task.account.settingsFileId.isEmpty()) {
                            MTScanGoogleDriveHelper.launchUploadSettingsFile(drive, settingsFile, success, failure);
                        }
                        else {
                            MTScanGoogleDriveHelper.createSettingsFile(drive, settingsFile, success, failure);
                        }
                        break;

                    case BOX:
                        BoxSession session = boxSessionMap.get(task.account);
                        if (session != null) {
                            if (task.account.settingsFileId != null && !task.account.settingsFileId.isEmpty()) {
                                // Box update identifies the settings file by name inside folder
                                // "0" rather than by the stored id.
                                MTScanBoxHelper.uploadFile(session, JOTNOT_SETTINGS_FILENAME, "0", settingsFile, "", success, failure, false);
                            }
                            else {
                                MTScanBoxHelper.createFile(session, settingsFile, "0", success, failure, true, false);
                            }
                        }
                        break;

                    case DROPBOX:
                        // An empty id is passed when none is stored, and the Dropbox helper is
                        // handed the choice between creating and updating.
                        if (task.account.settingsFileId != null && !task.account.settingsFileId.isEmpty()) {
                            settingsId = task.account.settingsFileId;
                        }
                        DbxClientV2 client = dbClientMap.get(task.account);

                        if (client != null) {
                            MTScanDropboxHelper.uploadSettingsFile(client, settingsId, settingsFile, "", success, failure);
                        }
                        break;
                }
            }
        };

        t.start();
    }

    /**
     * Every call must be matched by one unlockRead; startUploadTask releases it in its success and
     * failure handlers or in its missing-client branches.
     */
    private File lockAndGetDocumentFile (MTScanDocument document) {
        document.lockRead();
        return document.getPDFFile();
    }

    /**
     * Records a failed upload. It releases the document's read lock, stores the error with the
     * earlier id and version, and notifies the UI on the main thread. It raises "authentication"
     * and "missing_folder" to the account and saves them, then quits the task thread's looper;
     * other errors such as "connection" stay on the document only.
     */
    private Handler createUploadFailureHandler(final CloudTask task, final String documentId, final String version, final Looper myLooper) {

        Handler failureHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                task.document.unlockRead();
                final String error = (String)message.obj;
                task.document.storeDocumentStatus(task.account, documentId, version, error, false);

                Handler notification = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        applicationContext.notifyDocumentStatusChanged(task.document, task.account, error);
                        return false;
                    }
                });
                notification.sendEmptyMessage(0);

                if (error.equals("authentication") || error.equals("missing_folder")) {
                    task.account.error = error;
                    updateCloudAccount(applicationContext);
                }

                if (myLooper != null) {
                    myLooper.quit();
                }

                return false;
            }
        });

        return failureHandler;
    }

    /**
     * Records a failed rename with the rename flag set, so the rename can be retried later. No
     * read lock is released here because renames take none.
     */
    private Handler createRenameFileFailureHandler(final CloudTask task, final String documentId, final String version, final Looper myLooper) {

        Handler failureHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                final String error = (String)message.obj;
                task.document.storeDocumentStatus(task.account, documentId, version, error, true);

                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        applicationContext.notifyDocumentStatusChanged(task.document, task.account, error);
                        return false;
                    }
                }).dispatchMessage(Message.obtain());

                if (error.equals("authentication") || error.equals("missing_folder")) {
                    task.account.error = error;
                    updateCloudAccount(applicationContext);
                }

                myLooper.quit();

                return false;
            }
        });

        return failureHandler;
    }

    /**
     * Renames the remote copy of one document to newFileName using its stored id and version; the
     * notify handler acts as the success path.
     */
    private void startRenameFileTask (final Context context, final String newFileName, final CloudTask task, final Handler success, final Handler failure, final boolean overrideConflict) {
        Thread t = new Thread() {
            public void run() {

                Looper.prepare();
                CloudAccountType type = getAccountTypeFromString(task.account.accountType);

                Handler notify =  new Handler(Looper.myLooper(), new Handler.Callback(){
                    @Override
                    public boolean handleMessage (Message message) {

                        Bundle data = message.getData();
                        String documentId = data.getString("document_id");
                        String version = data.getString("version");
                        // An empty version is stored as null rather than as "".
                        if (version == null || version.isEmpty()) {
                            version = null;
                        }

                        task.document.storeDocumentStatus(task.account, documentId, version, "", true);
                        removeTaskFromList(task);
                        if (Looper.myLooper() != null) {
                            try {
                                Looper.myLooper().quit();
                            }
                            catch (Exception e) {
                            }
                        }
                        new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                applicationContext.notifyDocumentStatusChanged(task.document, task.account,"");
                                return false;
                            }
                        }).dispatchMessage(Message.obtain());

                        return false;
                    }
                });

                final String documentId;
                final String version;

                /*Get stored value for last update*/
                DocumentCloudInfo info = getDocumentInfo(task);
                if (info != null) {
                    version = info.version;
                    documentId = info.documentId;
                }
                else {
                    documentId = "";
                    version = "";
                }

                Handler failureHandler = createRenameFileFailureHandler(task, documentId, version, Looper.myLooper());

                switch (type) {
                    case EVERNOTE:
                        if (evernoteSession != null) {
                            // With no stored entry there is nothing to rename, so Evernote,
                            // OneDrive, Google Drive and Box skip the call and neither handler
                            // runs; Dropbox still calls its helper with an empty id.
                            if (info != null) {
                                MTScanEvernoteHelper.renameNote(evernoteSession, documentId, newFileName, task, version, CloudAccountHelper.this, notify, failureHandler, overrideConflict);
                            }
                        }
                        break;

                    case ONEDRIVE:
                        if (oneDriveClient != null) {
                            if (info != null) {
                                MTScanOneDriveHelper.renameFile(oneDriveClient,task, documentId, newFileName, task.account.uploadFolderPath, notify, failureHandler, version, CloudAccountHelper.this, overrideConflict);
                            }
                        }
                        else if (!task.account.error.isEmpty()){
                            Message message = Message.obtain();
                            message.obj = task.account.error;
                            failureHandler.dispatchMessage(message);
                        }
                        break;

                    case GOOGLE_DRIVE:
                        Drive drive = signInMap.get(task.account);
                        if (drive != null) {
                            if (info != null) {
                                MTScanGoogleDriveHelper.renameFile(drive, task, info.documentId, newFileName, notify, failureHandler, CloudAccountHelper.this, version, overrideConflict);
                            }
                        }
                        else {
                            removeTaskFromList(task);
                        }
                        break;

                    case BOX:
                        BoxSession session = boxSessionMap.get(task.account);
                        if (session != null) {
                            if (info != null) {
                                MTScanBoxHelper.renameFile(session, task, documentId, newFileName, version, notify, failureHandler, CloudAccountHelper.this, overrideConflict);
                            }
                        }
                        break;

                    case DROPBOX:
                        DbxClientV2 client = dbClientMap.get(task.account);
                        if (client != null) {
                            MTScanDropboxHelper.renameFile(client, task, documentId, newFileName, notify, failureHandler, version, CloudAccountHelper.this, overrideConflict);
                        }
                        break;
                }
            }
        };
        // Like uploads, the rename thread starts only when checkCanDownload allows it for the
        // account.
        if(MTScanConnectionReceiver.checkCanDownload(task.account)) t.start();
    }

    /**
     * Renames the account's upload folder, read from task.account.uploadFolderId, on a new thread;
     * Google Drive does nothing, and neither handler runs for it.
     */
    private void startRenameFolderTask (final CloudTask task, final String newFolderName, final Handler success, final Handler failure) {
        Thread t = new Thread() {
            public void run() {

                CloudAccountType type = getAccountTypeFromString(task.account.accountType);
                Looper.prepare();

                // Quits this thread's looper, then hands the message on to the caller's success
                // handler.
                final Handler successHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        if (Looper.myLooper() != null) {
                            try {
                                Looper.myLooper().quit();
                            }
                            catch (Exception e) {
                            }
                        }
                        success.dispatchMessage(message);
                        return false;
                    }
                });

                switch (type) {
                    case EVERNOTE:
                        if (evernoteSession != null) {
                            MTScanEvernoteHelper.renameNoteBook(evernoteSession, task.account.uploadFolderId, newFolderName, task, successHandler, failure);
                        }
                        break;

                    case ONEDRIVE:
                        if (oneDriveClient != null) {
                            MTScanOneDriveHelper.renameFolder(oneDriveClient, task.account.uploadFolderId, newFolderName, successHandler, failure);
                        }
                        else if (!task.account.error.isEmpty()){
                            Message message = Message.obtain();
                            message.obj = task.account.error;
                            failure.dispatchMessage(message);
                        }
                        break;

                    case GOOGLE_DRIVE:
                        break;

                    case DROPBOX:
                        DbxClientV2 client = dbClientMap.get(task.account);
                        if (client != null) {
                            MTScanDropboxHelper.moveFolder(client, newFolderName, task, successHandler, failure);
                        }
                    case BOX:
                        BoxSession session = boxSessionMap.get(task.account);
                        if (session != null) {
                            // Box receives the caller's success handler directly, so this thread's
                            // looper is not quit by the Box path.
                            MTScanBoxHelper.renameFolder(session, newFolderName, task, success, failure);
                        }
                        break;
                }
            }
        };

        t.start();
    }

    /**
     * Moves the account's documents from one remote folder to another on a new thread. With no
     * documents on disk nothing happens, and neither handler runs.
     */
    private void startMoveTask (final Context context, final CloudTask task, final String currentFolderId, final String destinationID, final String newFolderName, final Handler success, final Handler failure) {
        Thread t = new Thread() {
            public void run() {

                CloudAccountType type = getAccountTypeFromString(task.account.accountType);
                Looper.prepare();
                final List<MTScanDocument> documents = getDocumentList();
                if (documents != null && documents.size() > 0) {

                    final Handler notifyHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {

                            Looper looper = Looper.myLooper();
                            if (looper != null) {
                                try {
                                    looper.quit();
                                } catch (Exception e) {

                                }
                            }
                            success.sendMessage(message);

                            return false;
                        }
                    });

                    switch (type) {
                        case EVERNOTE:
                            if (evernoteSession != null) {
                                MTScanEvernoteHelper.moveNotes(evernoteSession, documents, currentFolderId, destinationID, notifyHandler, failure);
                            }
                            break;

                        case ONEDRIVE:
                            if (oneDriveClient != null) {
                                MTScanOneDriveHelper.moveFiles(oneDriveClient, currentFolderId, destinationID, task, documents, notifyHandler, failure);
                            }
                            else if (!task.account.error.isEmpty()){
                                Message message = Message.obtain();
                                message.obj = task.account.error;
                                failure.dispatchMessage(message);
                            }
                            break;

                        case GOOGLE_DRIVE:
                            Drive drive = signInMap.get(task.account);
                            // Google Drive and Dropbox get a freshly read document list rather
                            // than the one checked above.
                            MTScanGoogleDriveHelper.moveFiles(drive, getDocumentList(), task, currentFolderId, destinationID, notifyHandler, failure);
                            break;

                        case BOX:
                            BoxSession session = boxSessionMap.get(task.account);
                            if (session != null) {
                                // Box receives the caller's success handler directly instead of
                                // notifyHandler, so this thread's looper stays prepared.
                                MTScanBoxHelper.moveFiles(session, documents, currentFolderId, destinationID, task, success, failure);
                            }
                            break;

                        case DROPBOX:
                            DbxClientV2 client = dbClientMap.get(task.account);
                            if (client != null) {
                                MTScanDropboxHelper.moveFiles(client, getDocumentList(), currentFolderId, destinationID, task, notifyHandler, failure);
                            }
                            break;
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Adds a Google Drive account, saves the list and stores its Drive service; duplicates are not
     * checked here, checkIfAccountExists does that separately.
     */
    public void addAccount(CloudAccount account, Context context, GoogleSignInAccount googleAccount) {
        accountObj.accounts.add(account);
        CloudAccountJsonHandler.updateAccount(context, accountObj);
        signInMap.put(account, getDriveService(googleAccount));
    }

    /**
     * Saves the new account and keeps its session; the auth listener set on the session ignores
     * every event.
     */
    public void addBoxAccount(CloudAccount account, Context context, BoxSession session) {
        accountObj.accounts.add(account);
        CloudAccountJsonHandler.updateAccount(context, accountObj);
        boxSessionMap.put(account, session);
        session.setSessionAuthListener(new BoxAuthentication.AuthListener() {
            @Override
            public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {

            }

            @Override
            public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {

            }

            @Override
            public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {

            }

            @Override
            public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {

            }
        });
    }

    /**
     * Builds a client from the new access token; the account list is saved after the client is
     * stored.
     */
    public void addDropBoxAccount(CloudAccount account, Context context) {
        accountObj.accounts.add(account);
        DbxRequestConfig config = DbxRequestConfig.newBuilder("jotnotscanner-android/1.0").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
        DbxClientV2 client = new DbxClientV2(config, account.accountAccessToken);
        dbClientMap.put(account, client);
        CloudAccountJsonHandler.updateAccount(context, accountObj);
    }

    /**
     * Replaces the shared Evernote session, which all Evernote work in this class then uses.
     */
    public void addEvernoteAccount(CloudAccount account, Context context, EvernoteSession session) {
        accountObj.accounts.add(account);
        CloudAccountJsonHandler.updateAccount(context, accountObj);
        this.evernoteSession = session;
    }

    /**
     * Replaces the shared OneDrive client, which all OneDrive work in this class then uses.
     */
    public void addOneDriveClient(CloudAccount account, Context context, IOneDriveClient client) {
        accountObj.accounts.add(account);
        CloudAccountJsonHandler.updateAccount(context, accountObj);
        oneDriveClient = client;
    }

    /**
     * Pairs a task with its Future so the stopRunningTasks methods can cancel it later.
     */
    public void addRunningFuture(CloudTask task, Future future) {
        runningTaskList.put(task, future);
    }

    /**
     * Queues the task, replacing an existing pending entry for the same document and service.
     */
    public void addToPendingList(final CloudTask newTask) {
        readWriteLock.writeLock().lock();
        CloudTask task = null;
        for (CloudTask t : pendingList) {
            // The same test as checkIfTaskExists: same document object and service type, without
            // comparing account names.
            if (t.document == newTask.document && t.account.accountType.equals(newTask.account.accountType)) {
                task = t;
                break;
            }
        }
        if (task != null) {
            pendingList.remove(task);
        }
        pendingList.add(newTask);
        readWriteLock.writeLock().unlock();
    }

    /**
     * Queues an upload of every document on disk, one thread per document, for an auto-upload
     * account, without checking the wifi-only rule.
     */
    public void backupDocumentsToAccount(final CloudAccount account) {
        if (account.shouldAutoUpload) {
            ArrayList<MTScanDocument> documents = getDocumentList();
            if (!documents.isEmpty()) {

                Thread t = new Thread() {
                    public void run() {

                        for (final MTScanDocument document : documents) {

                            Thread innerThread = new Thread() {
                                public void run() {
                                    super.run();
                                    CloudTask task = new CloudTask(document, account, CloudTask.CloudTaskType.UPLOADING);
                                    document.setPending(account, false);
                                    checkIfTaskExists(task, "", null, null);
                                }
                            };
                            innerThread.start();
                        }
                    }
                };
                t.start();
            }
        }
    }

    public void backupDocumentsToAllAccounts() {
        for (CloudAccount account : accountObj.accounts) {
            backupDocumentsToAccount(account);
        }
    }

    /**
     * Returns false only for a wifi-only account while on mobile data; when not connected it
     * returns true, and the later checkCanDownload gate decides.
     */
    private boolean checkCanUpload(CloudAccount account) {
        if (account.uploadWifiOnly && (MTScanConnectionReceiver.connectionType == MTScanConnectionReceiver.ConnectionType.MOBILE)) {
            return false;
        }
        return true;
    }

    /**
     * Downloads and verifies the account's settings file on a new thread. Only Google Drive goes
     * through the wrappers below; every other service gets the caller's handlers directly.
     */
    public void checkAccountJotNotSettings (final Context context, final CloudAccount account, final File settingsFile, final Handler success, final Handler failure) {
        // Copies the result Bundle into a fresh message and dispatches it synchronously, so the
        // caller sees the same "info" and "settings_id" data.
        Handler s = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                Bundle data = message.getData();
                Message m = Message.obtain();
                m.setData(data);
                success.dispatchMessage(m);
                return false;
            }
        });

        Handler f = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Any failure payload is dropped; the caller only learns that the check failed.
                failure.dispatchMessage(Message.obtain());
                return false;
            }
        });

        Thread t = new Thread() {

            @Override
            public void run() {
                switch (getAccountTypeFromString(account.accountType)) {
                    case EVERNOTE:
                        MTScanEvernoteHelper.verifySettingsWithName(evernoteSession, settingsFile, CloudAccountHelper.this, success, failure);
                        break;

                    case GOOGLE_DRIVE:
                        Drive drive = signInMap.get(account);
                        // When the Drive service or OneDrive client is missing, neither handler
                        // runs, so that account adds nothing to settingsChecked.
                        if (drive != null) {
                            MTScanGoogleDriveHelper.verifyJotNotSettingsWithName(drive, CloudAccountHelper.this, s, f);
                        }
                        break;

                    case BOX:
                        BoxSession session = boxSessionMap.get(account);
                        // Box searches by file name until a settings id has been stored, and by
                        // that id afterwards.
                        if (account.settingsFileId == null || account.settingsFileId.isEmpty()) {
                            MTScanBoxHelper.verifySettingsWithName(session, settingsFile, CloudAccountHelper.this, success, failure);
                        }
                        else {
                            MTScanBoxHelper.verifyJotNotSettingsWithId (session, account.settingsFileId, settingsFile, CloudAccountHelper.this, success, failure);
                        }
                        break;

                    case DROPBOX:
                        DbxClientV2 client = dbClientMap.get(account);
                        // Dropbox reads the default path until a settings id is stored, and uses
                        // that id as the path afterwards.
                        String path = "/.jotnotsettings";
                        if (account.settingsFileId != null && !account.settingsFileId.isEmpty()) {
                            path = account.settingsFileId;
                        }
                        MTScanDropboxHelper.verifyJotNotSettings(client, CloudAccountHelper.this, settingsFile, path, success, failure);
                        break;

                    case ONEDRIVE:
                        if (oneDriveClient != null) {
                            MTScanOneDriveHelper.verifySettingsWithName(oneDriveClient, CloudAccountHelper.this, success, failure);
                        }
                }
            }
        };
        t.start();
    }

    /**
     * Checks the documentError field of each entry, not the upload error field that
     * getPriorityError reads.
     */
    public boolean checkDocumentContainsError (MTScanDocument document) {
        for (DocumentCloudInfo info : document.getDocumentInfoList()) {
            if (info.documentError != null && !info.documentError.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any existing Evernote or OneDrive account counts as a match whatever the name; Dropbox
     * compares the stored userID, and Google Drive and Box compare accountName.
     */
    public boolean checkIfAccountExists (String accountName, CloudAccountType type) {
        for (CloudAccount account : accountObj.accounts) {
            if (getAccountTypeFromString(account.accountType).equals(type)) {
                switch (type) {
                    case EVERNOTE:
                    case ONEDRIVE:
                        return true;
                    case DROPBOX:
                        if (account.userID.equals(accountName)) {
                            return true;
                        }
                        break;
                    case GOOGLE_DRIVE:
                    case BOX:
                        if (account.accountName.equals(accountName)) {
                            return true;
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * Matches on the raw type string, such as "one_drive", without going through
     * getAccountTypeFromString.
     */
    public boolean checkIfAccountTypeInList (String type) {
        List<CloudAccount> accounts = getAccountList();
        for (CloudAccount acc : accounts) {
            if (acc.accountType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that the given upload folder still exists; Google Drive also passes the folder name
     * and the save flag, and a service without a client or session calls neither handler.
     */
    public void checkFolderExists(CloudAccount account, String uploadFolderId, boolean save, Handler success, Handler failure) {
        switch (getAccountTypeFromString(account.accountType)) {
            case EVERNOTE:
                if (evernoteSession != null) {
                    MTScanEvernoteHelper.checkNotebookExists(evernoteSession, uploadFolderId, success, failure);
                }
                break;

            case GOOGLE_DRIVE:
                Drive drive = signInMap.get(account);
                if (drive != null) {
                    MTScanGoogleDriveHelper.checkFolderExists(drive,account.uploadFolderName, uploadFolderId, save , success, failure);
                }
                break;

            case BOX:
                BoxSession session = boxSessionMap.get(account);
                if (session != null) {
                    MTScanBoxHelper.checkFolderExists(session, uploadFolderId, success, failure);
                }
                break;

            case DROPBOX:
                DbxClientV2 client = dbClientMap.get(account);
                if (client != null) {
                    MTScanDropboxHelper.checkFileExists(client, uploadFolderId, success, failure);
                }
                break;

            case ONEDRIVE:
                if (oneDriveClient != null) {
                    MTScanOneDriveHelper.checkFileExists(oneDriveClient, uploadFolderId, success, failure);
                }
                break;
        }
    }

    public void createDropboxFolder (final CloudAccount account, final String pathOrID, final Handler success, final Handler failure) {
        final DbxClientV2 client = dbClientMap.get(account);
        Thread t = new Thread() {
            public void run() {
                try {
                    // The second argument turns on autorename, so a name clash gives a folder with
                    // a changed name instead of an error; the new folder's id is sent in obj.
                    CreateFolderResult result = client.files().createFolderV2(pathOrID, true);
                    Message m = Message.obtain();
                    m.obj = result.getMetadata().getId();
                    success.sendMessage(m);
                }
                catch (DbxException ex) {
                    failure.sendEmptyMessage(0);
                }
            }
        };
        t.start();
    }

    public void createEvernoteNoteBook (final CloudAccount account, final String newNoteBookName, final Handler success, final Handler failure) {
        // Runs on the application's shared executor; the new notebook's guid is sent in obj, and
        // any failure sends an empty message.
        JotNotScannerApplication.getExecutorService().submit(new Thread () {
            @Override
            public void run() {
                final Notebook notebook = new Notebook();
                notebook.setName(newNoteBookName);
                final EvernoteNoteStoreClient noteClient = evernoteSession.getEvernoteClientFactory().getNoteStoreClient();
                noteClient.createNotebookAsync(notebook, new EvernoteCallback<Notebook>() {
                    @Override
                    public void onSuccess(Notebook result) {
                        Message m = Message.obtain();
                        m.obj = result.getGuid();
                        success.sendMessage(m);
                    }

                    @Override
                    public void onException(Exception exception) {
                        failure.sendMessage(Message.obtain());
                    }
                });
            }
        });
    }

    public void createFolderBox(final String parentId, final String folderName, final CloudAccount account, final Handler success, final Handler failure) {
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {
                try {
                    BoxSession session = boxSessionMap.get(account);
                    BoxApiFolder apiFolder = new BoxApiFolder(session);
                    // Creates the folder under parentId; the new folder's id is sent in obj, and a
                    // BoxException becomes an empty failure message.
                    BoxRequestsFolder.CreateFolder createRequest = apiFolder.getCreateRequest(parentId, folderName);
                    BoxFolder createdFolder = createRequest.send();
                    Message m = Message.obtain();
                    m.obj = createdFolder.getId();
                    success.sendMessage(m);
                }
                catch (BoxException ex) {
                    ex.getAsBoxError();
                    failure.sendEmptyMessage(0);
                }
            }
        });
    }

    public void createFolderGoogleDrive(final CloudAccount account, final Context context, final String newFolderName, final Handler success, final Handler failure) {
        // "root" is the Google Drive alias for the top-level folder.
        createFolderGoogleDrive(account, context, "root" ,newFolderName, success, failure);
    }

    public void createFolderGoogleDrive(final CloudAccount account, final Context context, final String parentId, final String newFolderName, final Handler success, final Handler failure) {
        final Drive drive = signInMap.get(account);
        MTScanGoogleDriveHelper.createUploadFolder(drive, parentId, newFolderName, success, failure);
    }

    public void createFolderOneDrive (final String parentId, final String name, final CloudAccount account, final Handler success, final Handler failure) {
        JotNotScannerApplication.getExecutorService().submit(new Thread(){
            @Override
            public void run() {

                final Item item = new Item();
                item.name = name;
                item.folder = new Folder();

                // A null or empty parent id creates the folder at the drive root; otherwise it is
                // created under that item. The new item id is sent in obj.
                if (parentId == null || parentId.isEmpty()) {
                    oneDriveClient.getDrive().getRoot().getChildren().buildRequest().post(item, new ICallback<Item>() {
                        @Override
                        public void success(Item item) {
                            Message m = Message.obtain();
                            m.obj = item.id;
                            success.sendMessage(m);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            failure.sendEmptyMessage(0);
                        }
                    });
                }
                else {
                    oneDriveClient.getDrive().getItems(parentId).getChildren().buildRequest().post(item, new ICallback<Item>() {
                        @Override
                        public void success(Item item) {
                            Message m = Message.obtain();
                            m.obj = item.id;
                            success.sendMessage(m);
                        }

                        @Override
                        public void failure(ClientException ex) {
                            failure.sendEmptyMessage(0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a file to the chosen folder through each service's manual-upload helper; when the
     * service has no client or session, neither handler is called.
     */
    private void uploadFile(CloudAccount account, String folderId, File file, Handler success, Handler failure, Handler progress, boolean overrideConflict) {
        switch (getAccountTypeFromString(account.accountType)) {
            case EVERNOTE:
                if (evernoteSession != null) {
                    MTScanEvernoteHelper.createNoteManually(evernoteSession, file, folderId, success, failure, progress, overrideConflict);
                }
                break;

            case ONEDRIVE:
                if (oneDriveClient != null) {
                    MTScanOneDriveHelper.createFileManually(oneDriveClient, file, folderId, "", success, failure, overrideConflict, progress);
                }
                break;

            case GOOGLE_DRIVE:
                Drive drive = signInMap.get(account);
                if (drive != null) {
                    MTScanGoogleDriveHelper.createFileManually(drive, file, folderId, "application/pdf", success, failure, progress);
                }
                break;

            case BOX:
                BoxSession session = boxSessionMap.get(account);
                if (session != null) {
                    MTScanBoxHelper.createFileManually(session, file, folderId, success, failure, progress, overrideConflict);
                }
                break;

            case DROPBOX:
                DbxClientV2 client = dbClientMap.get(account);
                if (client != null) {
                    MTScanDropboxHelper.createFileManually(client, file, folderId, success, failure, progress, overrideConflict);
                }
                break;
        }
    }

    public void launchGoogleDriveFilePicker(final Activity activity, final CloudAccount account, final int requestIntent, final Handler success) {

    }

    public void getGoogleDriveSubfolders(final CloudAccount account, final Context context, final String pathOrId, final Handler success, final Handler failure) {

    }
}
