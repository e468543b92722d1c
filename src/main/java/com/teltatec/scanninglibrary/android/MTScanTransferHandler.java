/*
 * Keeps the state of one long-running import, export, PDF or cloud-upload run, and the single
 * progress dialog that shows it on the current Activity. Worker code posts to progressHandler,
 * updateHandler, finishHandler or the static callbacks. These set processState and route progress
 * through updateProgress, or swap the dialog. A one-permit Semaphore guards dialog swaps, progress
 * updates and reset. Showing and dismissing both go through isDialogActive, so they do nothing
 * once the activity is finishing or the run is FINISHED, until reset returns the fields to their
 * idle defaults.
 */
package com.teltatec.scanninglibrary.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountFolderActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

import unnamed.AppUtils;
import unnamed.ScanStorage;

public class MTScanTransferHandler {

    // constants
    public enum ImportType {
        BJOT, JOT;
    }

    public enum ProcessType {
        IMPORT, EXPORT, GENERATING_PDF;
    }

    public enum ProcessState {
        IDLE, IMPORT_INITIAL, PENDING, SAVING, FINISHED, FAILED;
    }

    /**
     * Running totals captured by an upload's progress lambda: transferred accumulates reported
     * increments and is compared with total to decide when to hide the dialog.
     */
    public class ProgressTracker {
        private ProgressTracker() {}
        public long transferred = 0, total = 0;
    }

    /**
     * The one dialog this handler owns; each show method dismisses the previous one before
     * replacing it.
     */
    public Dialog dialog;
    /**
     * Screen the dialogs attach to; reset clears it, and showImportMessage and prepareImport
     * dereference it, so it must be set first.
     */
    public Activity activity;
    public Handler completionHandler, doneHandler;
    public File file;
    /**
     * progress is the last known position; showProgressDialog and ExportProgressCallback apply it
     * again to a new dialog.
     */
    public int maxProgress = 0, progress;
    public boolean cancelled = false;
    public ProcessType processType = ProcessType.EXPORT;
    public ProcessState processState = ProcessState.IDLE;
    public ImportType importType;
    /**
     * Number of items of the running export or PDF run; a recreated screen shows the progress
     * dialog again with it.
     */
    public int itemCount;
    /**
     * Single permit and not reentrant: code holding it must not call acquireLock or
     * updateProgress, which would block the thread forever.
     */
    public Semaphore lock = new Semaphore(1);

    /**
     * On interruption the trace is printed and the method returns normally, so the caller goes on
     * as if it held the lock.
     */
    public final void acquireLock() {
        try {
            lock.acquire();
        } catch (InterruptedException iex) {
            iex.printStackTrace();
        }
    }

    /**
     * All four checks must pass. The FINISHED check makes dismissDialog and showDialog no-ops
     * after finishProcess or showPdfGenerated.
     */
    public final boolean isDialogActive() {
        return (dialog != null && activity != null && !activity.isFinishing() && processState != ProcessState.FINISHED);
    }

    /**
     * The dialog is dismissed before the fields are cleared, because once dialog or activity is
     * null, dismissDialog can no longer reach it.
     */
    public void reset() {
        acquireLock();
        dismissDialog();
        dialog = null;
        completionHandler = null;
        doneHandler = null;
        file = null;
        maxProgress = 0;
        cancelled = false;
        progress = 0;
        activity = null;
        processType = ProcessType.EXPORT;
        processState = ProcessState.IDLE;
        importType = null;
        lock.release();
    }

    /**
     * Builds the dialog with the given context but shows it only if isDialogActive, which checks
     * this.activity, so activity must already be set.
     */
    public void showSettingsProgressDialog(Activity context, String text, int max) {
        dismissDialog();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        // Determinate horizontal bar from 0 to max, with the min/max numbers shown.
        builder.progress(false, max, true);
        builder.backgroundColor(ContextCompat.getColor(context, R.color.settings_background_color));
        builder.contentColor(ContextCompat.getColor(builder.getContext(), R.color.textViewColor));
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);
        builder.content(text);
        MaterialDialog dialog = builder.build();
        this.dialog = dialog;
        showDialog();
    }

    /**
     * Switches the run to IMPORT / IMPORT_INITIAL and replaces any dialog with an indeterminate
     * message chosen by archive type, under the lock.
     */
    public final void showImportMessage(boolean isZipped) {
        acquireLock();
        String msg = isZipped ? activity.getString(R.string.initial_import_message_bjot) : activity.getString(R.string.initial_import_message_jot);
        processType = ProcessType.IMPORT;
        processState = ProcessState.IMPORT_INITIAL;
        dismissDialog();
        dialog = AppUtils.createProgressDialog(activity, msg);
        showDialog();
        lock.release();
    }

    /**
     * Same dialog as showSettingsProgressDialog, but in white and grey colours; it takes no lock
     * itself.
     */
    public void showWhiteProgressDialog(Activity context, String text, int max) {
        dismissDialog();
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.progress(false, max, true);
        builder.backgroundColor(ContextCompat.getColor(context, R.color.white));
        builder.contentColor(ContextCompat.getColor(builder.getContext(), R.color.grey_800));
        builder.cancelable(false);
        builder.canceledOnTouchOutside(false);
        builder.content(text);
        MaterialDialog dialog = builder.build();
        this.dialog = dialog;
        showDialog();
    }

    /**
     * Marks the start of a backup import, a zipped .bjot (isZipped) or a single .jot, and shows
     * the initial import message until the import reports its progress. activity must be set.
     */
    public void prepareImport(boolean isZipped) {
        importType = isZipped ? ImportType.BJOT : ImportType.JOT;
        showImportMessage(isZipped);
    }

    /**
     * Shows the progress dialog of a run over max items (an import whose count is not known yet
     * passes 0 and gets maxProgress), set to the progress made so far. The caller holds the lock.
     */
    public void showProgressDialog(Activity context, String text, int max) {
        // itemCount keeps the requested max even when it is 0. For example, an import with max 0
        // and maxProgress 40 gets a bar of 40, and a stored progress of 12 is set on it straight
        // away.
        itemCount = max;
        showWhiteProgressDialog(context, text, max > 0 ? max : maxProgress);
        // Progress is restored only on a MaterialDialog and only when some has been made.
        if (progress > 0 && dialog instanceof MaterialDialog) {
            ((MaterialDialog) dialog).setProgress(progress);
        }
    }

    public boolean isFinished() {
        return processState == ProcessState.FINISHED;
    }

    /**
     * Any exception from isShowing or dismiss is ignored, so a dismiss against a detached window
     * does not crash the caller.
     */
    public final void dismissDialog() {
        if (isDialogActive()) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unlike dismissDialog, this checks the passed activity rather than the field, ignores
     * processState, and lets exceptions propagate.
     */
    public void hideDialog(Activity activity) {
        if (!activity.isFinishing()) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Uploads one file to the account chosen in CloudAccountFolderActivity. The bar counts bytes,
     * except for Evernote, where the whole file counts as one unit.
     */
    public void uploadFile(final Activity activity, File file, String path, Handler successHandler, Handler failHandler, boolean override) {
        CloudAccount account = CloudAccountFolderActivity.account;
        this.activity = activity;
        final ProgressTracker tracker = new ProgressTracker();
        if (account.accountType.equals(CloudAccountHelper.getInstance(activity).getCloudAccountTypeString(CloudAccountHelper.CloudAccountType.EVERNOTE))) {
            tracker.total = 1; // not using bytes
        } else {
            tracker.total = file.length();
        }
        // The same dialog is later advanced by updateProgress and closed by hideDialog, both from
        // the progress callback below.
        showWhiteProgressDialog(activity, "Uploading files...", (int) tracker.total);
        // Each message carries a Long increment in obj, and a negative value means the upload
        // stopped. For example, with a 2000-byte file, increments of 1500 and then 500 bring
        // transferred to 2000 ≥ total, which hides the dialog.
        Handler progressHandler = new Handler(message -> {
                activity.runOnUiThread(() -> {
                        long increment = (Long) message.obj;
                        if (increment < 0) {
                            hideDialog(activity);
                        } else {
                            tracker.transferred += increment;
                            updateProgress(activity, (int) tracker.transferred);
                            if (tracker.transferred >= tracker.total) {
                                hideDialog(activity);
                            }
                        }
                });
                // Returning false lets the Handler's own handleMessage also run.
                return false;
        });
        CloudAccountHelper.getInstance(activity).uploadFileManually(account, file, path, successHandler, failHandler, progressHandler, override);
    }

    /**
     * The bar total is the summed byte length of each document's PDF file, or the document count
     * for Evernote. For example, three Evernote documents give a total of 3, with increments of 1
     * per document.
     */
    public void uploadDocuments(final Activity activity, List<MTScanDocument> docs, String path, Handler successHandler, Handler failHandler, boolean override) {
        CloudAccount account = CloudAccountFolderActivity.account;
        this.activity = activity;
        final ProgressTracker tracker = new ProgressTracker();
        if (account.accountType.equals(CloudAccountHelper.getInstance(activity).getCloudAccountTypeString(CloudAccountHelper.CloudAccountType.EVERNOTE))) {
            tracker.total = docs.size(); // not using bytes
        } else {
            for (MTScanDocument doc : docs) {
                // File.length gives 0 for a file that does not exist, so such a document adds
                // nothing to the total.
                tracker.total += doc.getPDFFile().length();
            }
        }
        showWhiteProgressDialog(activity, "Uploading files...", (int) tracker.total);
        Handler progressHandler = new Handler(message -> {
                activity.runOnUiThread(() -> {
                        long increment = (Long) message.obj;
                        if (increment < 0) {
                            hideDialog(activity);
                        } else {
                            tracker.transferred += increment;
                            updateProgress(activity, (int) tracker.transferred);
                            if (tracker.transferred >= tracker.total) {
                                hideDialog(activity);
                            }
                        }
                });
                return false;
        });
        CloudAccountHelper.getInstance(activity).uploadDocumentsManually(account, docs, path, successHandler, failHandler, progressHandler, override);
    }

    /**
     * The failure message (arg1 = -1) is sent even when the screen is gone; handler must be
     * non-null.
     */
    public final void sendFailure(Handler handler) {
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            dismissDialog();
        }
        Message msg = Message.obtain();
        msg.arg1 = -1;
        handler.sendMessage(msg);
    }

    /**
     * When the screen is alive, doneHandler must be set, because it receives arg1 = 1. The state
     * becomes FINISHED in either case, which blocks later show and dismiss calls until reset.
     */
    public final void finishProcess() {
        acquireLock();
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            dismissDialog();
            Message msg1 = Message.obtain();
            msg1.arg1 = 1;
            doneHandler.sendMessage(msg1);
        }
        processState = ProcessState.FINISHED;
        lock.release();
    }

    /**
     * The lock is held only for the dismiss. The snackbar reports the PDF directory path through
     * the generate_pdf_message format and needs the activity's content view.
     */
    public final void showPdfGenerated() {
        acquireLock();
        dismissDialog();
        lock.release();
        if (activity != null && !activity.isFinishing()) {
            String message = String.format(activity.getString(R.string.generate_pdf_message), ScanStorage.getInstance().getPdfDir().getPath());
            Snackbar snackBar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            snackBar.setActionTextColor(ContextCompat.getColor(activity, R.color.mtscan_accentColor));
            snackBar.getView().setBackgroundColor(ContextCompat.getColor(activity, R.color.mtscan_accentColor));
            snackBar.show();
        }
        // Set after the snackbar and outside the lock.
        processState = ProcessState.FINISHED;
    }

    public final void showDialog() {
        if (isDialogActive()) {
            try {
                if (processState != ProcessState.FINISHED) {
                    dialog.show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Takes the lock itself, so callers must not hold it. Any dialog that is not a MaterialDialog
     * is cast to ProgressDialog, and a dialog of another type would make that cast throw.
     */
    public void updateProgress(Activity context, final int progress) {
        if (context != null && !context.isFinishing()) {
            acquireLock();
            if (isDialogActive()) {
                if (dialog instanceof MaterialDialog) {
                    ((MaterialDialog) dialog).setProgress(progress);
                } else {
                    ((ProgressDialog) dialog).setProgress(progress);
                }
            }

            lock.release();
        }
    }

    /**
     * Created with the constructing thread's Looper, so this object must be built on a thread that
     * has one. obj must be non-null: the String "init" with arg1 as the total count opens the
     * import bar, and any other message must carry an int[] whose first element is the current
     * position.
     */
    public final Handler progressHandler = new Handler(msg -> {
            // Set on every message, the "init" one included.
            processState = ProcessState.PENDING;
            if (msg.obj.equals("init")) {
                maxProgress = msg.arg1;
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    acquireLock();
                    dismissDialog();
                    showSettingsProgressDialog(activity, activity.getString(R.string.import_jot_message), maxProgress);
                    lock.release();
                }
            } else {
                int[] values = (int[]) msg.obj;
                updateProgress(activity, values[0]);
            }
            return false;
    });

    /**
     * Takes only the int[] form; element 0 is the new position.
     */
    public final Handler updateHandler = new Handler(msg -> {
            processState = ProcessState.PENDING;
            int[] values = (int[]) msg.obj;
            updateProgress(activity, values[0]);
            return false;
    });

    public Handler finishHandler = new Handler(msg -> {
            finishProcess();
            return false;
    });

    /**
     * Shows the PDF-created snackbar only while the handler's activity is alive.
     */
    public static class PdfGeneratedCallback implements Handler.Callback {
        public final MTScanTransferHandler transferHandler;

        public PdfGeneratedCallback(MTScanTransferHandler transferHandler) {
            this.transferHandler = transferHandler;
        }

        public boolean handleMessage(Message msg) {
            if (transferHandler.activity != null && !transferHandler.activity.isFinishing() && !transferHandler.activity.isDestroyed()) {
                transferHandler.showPdfGenerated();
            }
            return false;
        }
    }

    public static class ResumedSavingDialogCallback implements Handler.Callback {
        public final MTScanTransferHandler transferHandler;
        public final Activity context;

        public ResumedSavingDialogCallback(MTScanTransferHandler transferHandler, Activity context) {
            this.transferHandler = transferHandler;
            this.context = context;
        }

        public boolean handleMessage(Message msg) {
            // A recreated screen finds the export saving its backup file: the saving message is shown
            // again until the export thread dismisses it.
            if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                // The lock keeps updateProgress from touching the old dialog while it is being
                // replaced.
                transferHandler.acquireLock();
                transferHandler.dismissDialog();
                transferHandler.dialog = AppUtils.createProgressDialog(context, context.getString(R.string.saving_backup));
                transferHandler.showDialog();
                transferHandler.lock.release();
            }
            return false;
        }
    }

    /**
     * The message content is ignored; the bar is set from the shared progress field.
     */
    public static class ExportProgressCallback implements Handler.Callback {
        public final MTScanTransferHandler transferHandler;
        public final Activity context;

        public ExportProgressCallback(MTScanTransferHandler transferHandler, Activity context) {
            this.transferHandler = transferHandler;
            this.context = context;
        }

        public boolean handleMessage(Message msg) {
            transferHandler.updateProgress(this.context, transferHandler.progress);
            return false;
        }
    }

    /**
     * Reposts the work to a fresh Handler on the current Looper, so the saving dialog is swapped
     * on a later pass of the message loop rather than inside this callback.
     */
    public static class DelayedSavingDialogCallback implements Handler.Callback {
        public final MTScanTransferHandler transferHandler;
        public final Activity context;

        public DelayedSavingDialogCallback(MTScanTransferHandler transferHandler, Activity context) {
            this.transferHandler = transferHandler;
            this.context = context;
        }

        public boolean handleMessage(Message msg) {
            Handler delayDialogHandler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                        try {
                            // Same effect as acquireLock: an interruption is only logged, and the
                            // swap goes ahead.
                            transferHandler.lock.acquire();
                        } catch (InterruptedException iex) {
                            iex.printStackTrace();
                        }
                        transferHandler.dismissDialog();
                        transferHandler.dialog = AppUtils.createProgressDialog(context, context.getString(R.string.saving_backup));
                        transferHandler.showDialog();
                        transferHandler.lock.release();
                    }
                    return false;
                }
            });
            delayDialogHandler.sendEmptyMessage(0);
            return false;
        }
    }

    /**
     * Dismisses without taking the lock and leaves processState unchanged.
     */
    public static class ExportDoneCallback implements Handler.Callback {
        public final MTScanTransferHandler transferHandler;

        public ExportDoneCallback(MTScanTransferHandler transferHandler) {
            this.transferHandler = transferHandler;
        }

        public boolean handleMessage(Message msg) {
            transferHandler.dismissDialog();
            return false;
        }
    }

}
