/*
 * Builds a share sheet for a scanned document, a chosen set of its pages, a batch of documents or
 * a backup file, and carries out the option the user taps: app chooser, email, email to a saved
 * address, print or fax. A showFor method first fills the shared fields (document, pageIndexes,
 * sharedFile, messageHandler), then builds the dialog through showShareDialog, adds the cloud grid
 * and shows it. The grid's item listener later reads those same fields to decide what to export
 * and send. A null sharedFile means a PDF is exported through getExportFile; a non-null one means
 * the backup file is passed on as it is. Email paths total the file sizes and may first ask
 * through showFileSizeWarning, and the saved-address paths fall back to an email setup dialog
 * whose handler retries the send; onResume finishes an "email myself" tap that was waiting on an
 * upgrade.
 */
package com.teltatec.scanninglibrary.android.scannershareutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.MTScanMainActivity;
import com.teltatec.scanninglibrary.android.ClearButtonTouchListener;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;
import com.teltatec.scanninglibrary.android.document_controls.DocumentEditText;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import unnamed.AnalyticsLogger;
import unnamed.AppUtils;
import unnamed.BitmapFileUtils;
import unnamed.PathBuilder;
import unnamed.ScannerUtils;

/**
 * Holds the state of one share sheet at a time; each showFor call overwrites the fields the
 * listeners read, so one instance serves one sheet after another.
 */
public class ScannerShareHelper {
    public Activity activity;
    public MTScanDocument document;
    /**
     * When non-null the sheet works on this backup file, and the listeners skip PDF export, print
     * and fax.
     */
    public File sharedFile;
    /** The file the cloud row hands on to a storage app (showForFile's backup file). */
    public File filesToShare;
    /**
     * Batch to share; the batch listener, sendDocumentsHandler and the batch branch of onResume
     * all read it, and nothing in this class assigns it, so callers must set it before those run.
     */
    public MTScanDocument[] documents;
    /**
     * Name before the latest rename; applyRename puts it back into the field when an empty name is
     * entered.
     */
    public String documentName;
    /**
     * -1 means no single page was chosen; any other value makes getExportFile export just that
     * page.
     */
    public int pageIndex = -1;
    /**
     * The sheet now shown; showShareDialog replaces it and first dismisses the previous one.
     */
    public Dialog dialog;
    public DocumentEditText fileNameView;
    public Handler messageHandler;
    public ShareOptionsListAdapter shareOptionsAdapter;
    public CloudSharingGridAdapter cloudAdapter;
    /**
     * Set when "email myself" is blocked by a missing upgrade, so onResume can finish the send
     * later.
     */
    public boolean upgradePending;
    public Handler callbackHandler;
    /**
     * Page subset set by showForPages; getExportFile uses it only while pageIndex is -1.
     */
    public int[] pageIndexes;


    public ScannerShareHelper(Activity activity, MTScanDocument document, Handler callbackHandler) {
        this.activity = activity;
        this.document = document;
        this.callbackHandler = callbackHandler;
    }

    /**
     * With a page index, every PDF export from this helper covers that one page, even when
     * showForPages later sets pageIndexes.
     */
    public ScannerShareHelper(Activity activity, MTScanDocument document, Handler callbackHandler, int pageIndex) {
        this.activity = activity;
        this.document = document;
        this.callbackHandler = callbackHandler;
        this.pageIndex = pageIndex;
    }

    /**
     * Leaves document null, so applyRename and onResume take their file or batch branches, which
     * test document != null.
     */
    public ScannerShareHelper(Activity activity, Handler callbackHandler) {
        this.activity = activity;
        this.callbackHandler = null;
    }


    public AdapterView.OnItemClickListener primaryItemListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The switch runs on the ordinal of the option enum returned for the grid
                    // position, not on the position itself, so the case numbers follow that enum's
                    // order.
                    int option = ScannerUtils.shareOptionFromIndex(position).ordinal();

                    switch (option) {
                        case 2: // open in
                            dialog.dismiss();
                            // No backup file means a document share, exported as PDF with the
                            // watermark flag true.
                            if (sharedFile == null) {
                                sharePdfs(ScannerShareHelper.this, false);
                            } else {
                                shareBackupFile(ScannerShareHelper.this, sharedFile);
                            }
                            AnalyticsLogger.logEvent("share_open_in_tapped", null, activity);
                            break;
                        case 0: // email
                            dialog.dismiss();
                            if (sharedFile == null) {
                                // The document's protected flag is passed as getExportFile's
                                // showWaterMark argument.
                                emailFile(ScannerShareHelper.this, getExportFile(document.checkIfProtected()));
                            } else {
                                emailFile(ScannerShareHelper.this, sharedFile);
                            }
                            AnalyticsLogger.logEvent("share_email_tapped", null, activity);
                            break;
                        case 1: // email myself
                            // Without the upgrade the sheet stays open: upgradePending is set,
                            // messageHandler gets the event name as msg.obj, and onResume
                            // completes the send if the upgrade is in place when the activity
                            // resumes.
                            if (!JotNotScannerApplication.didUserUpgraded()) {
                                upgradePending = true;
                                Message msg = Message.obtain();
                                msg.obj = "share_vc_email_myself";
                                messageHandler.sendMessage(msg);
                                return;
                            }
                            dialog.dismiss();

                            if (sharedFile != null) {
                                emailSingleFile(sharedFile);
                            } else {
                                emailSingleFile(getExportFile(document.checkIfProtected()));
                            }

                            AnalyticsLogger.logEvent("share_email_myself_tapped", null, activity);
                            break;
                        case 3: // print
                            // Print works only for documents; for a backup file the tap returns
                            // without closing the sheet.
                            if (sharedFile != null) {
                                return;
                            }

                            dialog.dismiss();
                            AnalyticsLogger.logEvent("share_print_tapped", null, activity);

                            // A protected document must have its password typed again before it
                            // prints; an unprotected one prints at once.
                            if (document.checkIfProtected()) {
                                final AlertDialog.Builder passwordDialogBuilder = new AlertDialog.Builder(activity);
                                LayoutInflater inflater = activity.getLayoutInflater();
                                View passwordDialogView = inflater.inflate(R.layout.mtscan_print_password_layout, null);
                                final EditText passwordText = (EditText) passwordDialogView.findViewById(R.id.print_password_text);
                                final TextInputLayout passwordError = (TextInputLayout) passwordDialogView.findViewById(R.id.print_password_layout);
                                passwordError.setPasswordVisibilityToggleEnabled(true);

                                // The button is created with no listener and wired in onShow
                                // through getButton, so a click runs a plain View listener instead
                                // of the dialog's own, which would close the dialog even on a
                                // wrong password.
                                passwordDialogBuilder.setPositiveButton(activity.getString(R.string.print), null); // positive button will be set in another place
                                passwordDialogBuilder.setCancelable(false);
                                passwordDialogBuilder.setView(passwordDialogView);
                                passwordDialogBuilder.setNegativeButton(activity.getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                final AlertDialog passwordDialog = passwordDialogBuilder.create();
                                passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        // Focuses the password field and asks for the keyboard as
                                        // soon as the dialog appears.
                                        final InputMethodManager inputMethodManager = (InputMethodManager)
                                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        passwordText.requestFocus();
                                        inputMethodManager.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);

                                        Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                                        positiveButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Exact string match with the stored password; on
                                                // success the dialog closes and the PDF is exported
                                                // without the watermark and sent to the print flow.
                                                if (passwordText.getText().toString().equals(document.getDocumentPassword())) {
                                                    dialogInterface.dismiss();
                                                    BitmapFileUtils.printPdf(activity, getExportFile(false));
                                                } else {
                                                    // On a mismatch the dialog stays open: the field is
                                                    // cleared, an error is shown and the visibility
                                                    // toggle icon is tinted red.
                                                    passwordError.setError(activity.getString(R.string.password_did_not_match));
                                                    passwordText.setText("");
                                                    passwordError.setHintTextAppearance(R.style.Password_Error);
                                                    Drawable tgl = passwordError.getPasswordVisibilityToggleDrawable();
                                                    if (tgl != null) {
                                                        tgl = DrawableCompat.wrap(tgl);
                                                        DrawableCompat.setTint(tgl, ContextCompat.getColor(activity, R.color.red_800));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                                // Nothing is shown while the activity is finishing; the same guard
                                // recurs before each dialog show in this class.
                                if (!activity.isFinishing()) {
                                    passwordDialog.show();
                                }
                            } else {
                                // password is not set so can print
                                BitmapFileUtils.printPdf(activity, getExportFile(false));
                            }
                            break;
                        case 4: // fax
                            // Fax is offered only for documents; for a backup file the tap returns
                            // without closing the sheet.
                            if (sharedFile == null) {
                                dialog.dismiss();

                                Context context = activity;
                                // The fax PDF is always exported with the watermark flag true.
                                File faxPdf = getExportFile(true);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // setPackage limits the send to one app; when resolveActivity
                                // finds nothing, that app's market page is opened instead.
                                intent.setPackage("com.teltatec.jotnotfax.android");
                                intent.setType("application/pdf");
                                intent.putExtra(Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(context, JotNotScannerApplication.get().getFileProviderName(),
                                                faxPdf));
                                if (intent.resolveActivity(context.getPackageManager()) != null) {
                                    context.startActivity(intent);
                                } else {
                                    ScannerIntentHelper.openMarketPage(context, "com.teltatec.jotnotfax.android");
                                }

                                AnalyticsLogger.logEvent("share_fax_tapped", null, activity);
                            } else {
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            };

    public AdapterView.OnItemClickListener batchItemListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only email, email myself and open in are handled for a batch; any other
                    // option falls to default and leaves the sheet open.
                    int option = ScannerUtils.shareOptionFromIndex(position).ordinal();
                    float filesMbSize;

                    switch (option) {
                        case 2: // open in
                            dialog.dismiss();

                            // share created file with pdf or share original backup file
                            if (sharedFile == null) {
                                sharePdfs(ScannerShareHelper.this, true);
                            } else {
                                shareBackupFile(ScannerShareHelper.this, sharedFile);
                            }
                            AnalyticsLogger.logEvent("share_open_in_tapped", null, activity);
                            break;
                        case 0: // email
                            // hide keeps the dialog object and, unlike dismiss, does not fire the
                            // dismiss listener from showShareDialog, so dismissHandler hears
                            // nothing here.
                            dialog.hide();
                            // Exports a watermarked PDF for every document in the batch before any
                            // size check.
                            File[] files = toFiles(documents);

                            filesMbSize = 0.0f;
                            for (File file : files) {
                                // Sizes are in megabytes of 1048576 bytes; for example three 4 MB
                                // PDFs total 12, which is over 10, so the warning comes first.
                                filesMbSize += file.length() / 1048576.0f;
                            }
                            // size warning may appear
                            if (filesMbSize > 10.0f) {
                                // This handler sends the files after the user taps Continue, or at
                                // once when the warning has been turned off.
                                showFileSizeWarning(filesMbSize, new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        sendFilesChooser(files);
                                        return false;
                                    }
                                }), files.length);
                            } else {
                                sendFilesChooser(files);
                            }

                            AnalyticsLogger.logEvent("share_email_tapped", null, activity);
                            break;
                        case 1: // email myself
                            if (!JotNotScannerApplication.didUserUpgraded()) {
                                upgradePending = true;
                                Message msg = Message.obtain();
                                msg.obj = "share_vc_email_myself";
                                messageHandler.sendMessage(msg);
                                return;
                            }
                            dialog.hide();

                            // emailDocuments exports the batch again on its own and checks the
                            // size again before mailing the saved address.
                            emailDocuments(documents);

                            AnalyticsLogger.logEvent("share_email_myself_tapped", null, activity);
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Static so it can be called with any helper; batchShare picks between the current document
     * and the documents array.
     */
    public static void sharePdfs(ScannerShareHelper helper, boolean batchShare) {
        String emailInitialText = AppUtils.getSignature(helper.activity);
        String emailDialogTitle = helper.activity.getString(R.string.choose_app);

        if (!batchShare) {
            // share the current document
            String emailSubject = AppUtils.defaultEmailSubject(helper.activity,
                    helper.document.getName(false), helper.document.getName(false));
            // getExportFile applies the page or page-subset selection, with the watermark flag
            // true.
            File pdf = helper.getExportFile(true);

            BitmapFileUtils.shareWithChooser(helper.activity, "application/pdf", emailSubject,
                    emailInitialText, emailDialogTitle,
                    new Uri[]{helper.getUri(pdf)});
            return;
        }

        // share every document of the batch
        File[] batchFiles = helper.toFiles(helper.documents);
        // Expects at least one document in the batch, since the subject is built from the first
        // file's name.
        String emailSubject = AppUtils.defaultEmailSubject(helper.activity, batchFiles[0].getName(), batchFiles[0].getName());

        // The suffix counts the other attachments; three files give a quantity of 2 for the plural
        // resource.
        if (batchFiles.length > 1) {
            emailSubject = PathBuilder.concatToBuilder(emailSubject, " ")
                    .append(helper.activity.getResources().getQuantityString(R.plurals.multiple_attachments_suffix,
                            batchFiles.length - 1,
                            batchFiles.length - 1)).toString();
        }
        BitmapFileUtils.shareWithChooser(helper.activity, "application/pdf", emailSubject,
                emailInitialText, emailDialogTitle,
                helper.toUris(batchFiles));
    }

    /**
     * Shares the backup file unchanged under the application/jotnotbackup type, using the same
     * subject, signature body and chooser title as the PDF share.
     */
    public static void shareBackupFile(ScannerShareHelper helper, File backupFile) {
        String emailInitialText = AppUtils.getSignature(helper.activity);
        String emailDialogTitle = helper.activity.getString(R.string.choose_app);
        String emailSubject = AppUtils.defaultEmailSubject(helper.activity, backupFile.getName(), backupFile.getName());

        BitmapFileUtils.shareWithChooser(helper.activity, "application/jotnotbackup", emailSubject,
                emailInitialText, emailDialogTitle,
                new Uri[]{helper.getUri(backupFile)});
    }

    /**
     * Runs again once the email setup dialog has saved an address, resending the current single
     * file to that address.
     */
    public Handler sendFileHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (sharedFile != null) {
                emailFileWithAccount(sharedFile);
            } else {
                emailFileWithAccount(getExportFile(document.checkIfProtected()));
            }
            return false;
        }
    });

    /**
     * Mails one file through the chooser with no recipient set; the parameter named dialog is the
     * helper itself.
     */
    public static void emailFile(ScannerShareHelper dialog,
                                 final File file) {
        float fileMbSize = file.length() / 1048576.0f;
        // size warning may appear
        if (fileMbSize > 10.0f) {
            // The size is cut to whole megabytes before display, so a 10.7 MB file is reported as
            // 10 while the check itself used 10.7.
            dialog.showFileSizeWarning((int) fileMbSize, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    dialog.sendFileChooser(file);
                    return false;
                }
            }), 1);
        } else {
            dialog.sendFileChooser(file);
        }
    }

    /**
     * Handed to the email setup dialog by emailFilesWithAccount; once an address is saved it runs
     * emailDocuments again on the documents field, not on the files first passed in.
     */
    public Handler sendDocumentsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            emailDocuments(documents);
            return false;
        }
    });

    /**
     * The Done key commits the typed name; returning false lets the editor's default handling run
     * as well.
     */
    public TextView.OnEditorActionListener fileNameEdListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applyRename(ScannerShareHelper.this, document != null);
            }
            return false;
        }
    };

    /**
     * Set as the name field's back-button handler in showShareDialog, so leaving the field with
     * back also commits the name.
     */
    public Handler renameHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            applyRename(ScannerShareHelper.this, document != null);
            return false;
        }
    });

    /**
     * isSingle true renames the document; false renames the backup file on disk. Both branches
     * read the text now in fileNameView.
     */
    public static void applyRename(final ScannerShareHelper dialog, boolean isSingle) {
        final DocumentEditText fileNameView = dialog.fileNameView;
        String enteredName = fileNameView.getText().toString();
        if (enteredName.length() > 0) {
            if (isSingle) {
                // Keeps the old name before renaming, so a later empty entry can restore it.
                dialog.documentName = dialog.document.getName(false);
                dialog.document.renameDocument(enteredName);
            } else {
                // documentName takes the current file name minus .bjot; for example "scan.bjot"
                // gives "scan", and typing "receipts" renames the file to "receipts.bjot" in the
                // same folder.
                dialog.documentName = dialog.sharedFile.getName().replace(".bjot", "");
                File newFileName = new File(dialog.sharedFile.getParent(), enteredName + ".bjot");
                // The file keeps its .bjot after the typed text, so the app can import it again.
                // sharedFile is only changed when renameTo succeeds.
                if (dialog.sharedFile.renameTo(newFileName)) {
                    dialog.sharedFile = newFileName;
                    // filesToShare follows the rename so the cloud row hands on the renamed file.
                    dialog.filesToShare = newFileName;
                }
            }
            // Hides the cursor once the name is committed.
            fileNameView.setCursorVisible(false);
            fileNameView.setText(fileNameView.getText());
        } else {

            // An empty name is not applied; a non-cancelable alert with a single cancel button
            // puts documentName back into the field.
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(dialog.activity);
            alertDialog.setMessage(dialog.activity.getString(R.string.rename_document_message));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(dialog.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.fileNameView.setText(dialog.documentName);
                    dialogInterface.dismiss();
                }
            });

            if (!dialog.activity.isFinishing()) {
                alertDialog.show();
            }
        }
    }

    /**
     * Builds the sheet and stores it in this.dialog but does not show it; each showFor method adds
     * the cloud grid and shows it afterwards.
     */
    public final void showShareDialog(String fileName,
                                      final AdapterView.OnItemClickListener clickListener,
                                      boolean isSharedFile,
                                      final Handler dialogDismissHandler) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.scanner_share_layout);

        GridView gridView = (GridView) dialog.findViewById(R.id.share_grid_view);

        // isSharedFile tells the options adapter whether the sheet is for a backup file.
        shareOptionsAdapter = new ShareOptionsListAdapter(activity, isSharedFile);
        gridView.setAdapter(shareOptionsAdapter);
        gridView.setOnItemClickListener(clickListener);

        // close the previously shown share dialog
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if ((this.dialog != null && (this.dialog.isShowing()))) {
                this.dialog.dismiss();
            }
        }
        // From here on the listeners, handlers and onResume all work on this new dialog.
        this.dialog = dialog;

        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            // Landscape tablets get a sheet as wide as its content; everything else spans the full
            // screen width, docked at the bottom.
            if (ScannerIntentHelper.checkIsTablet(activity) &&
                    activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            } else {
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            }
            // A transparent window background leaves only the layout's own views drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setAttributes(wlp);
        }

        // A null name hides the name row, and fileNameView then keeps whatever it held from an
        // earlier sheet.
        if (fileName != null) {
            fileNameView = (DocumentEditText) dialog.findViewById(R.id.file_name_view);
            fileNameView.setText(fileName);
            fileNameView.setOnEditorActionListener(fileNameEdListener);
            fileNameView.setBackButtonHandler(renameHandler);
            // Seeds documentName so an empty first entry restores the name shown at open.
            documentName = fileName;
            // Test builds replace the name with a fixed screenshot text and put the cursor after
            // it.
            if (JotNotScannerApplication.get().isTestBuild()) {
                fileNameView.setText(activity.getString(R.string.screenshot_contract_name));
                fileNameView.setSelection(fileNameView.getText().toString().length());
            }
            fileNameView.setOnTouchListener(new ClearButtonTouchListener(fileNameView));
        } else {
            dialog.findViewById(R.id.file_name_layout).setVisibility(View.GONE);
        }

        // Every dismiss, from a tap or from code, sends message 0 to dismissHandler; hide does not
        // trigger it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogDismissHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Exports every document, sums sizes as in the batch listener and mails them to the saved
     * address, asking first when the total is over 10 MB.
     */
    public final void emailDocuments(@NonNull MTScanDocument[] docs) {
        float mbSize = 0.0f;
        final File[] filesToSend = toFiles(docs);

        for (File file : filesToSend) {
            mbSize += file.length() / 1048576.0f;
        }

        if (mbSize > 10.0f) {
            showFileSizeWarning(mbSize, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    emailFilesWithAccount(filesToSend);
                    return false;
                }
            }), filesToSend.length);
        } else {
            emailFilesWithAccount(filesToSend);
        }

    }

    /**
     * Same size check as emailFile, but mails the saved address through emailFileWithAccount.
     */
    public final void emailSingleFile(final File fileToSend) {
        float fileMbSize = fileToSend.length() / 1048576.0f;
        // size warning may appear
        if (fileMbSize > 10.0f) {
            showFileSizeWarning(fileMbSize, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    emailFileWithAccount(fileToSend);
                    return false;
                }
            }), 1);
        } else {
            emailFileWithAccount(fileToSend);
        }
    }

    // analytics
    public final String getScreenName() {
        if (activity instanceof MTScanMainActivity) {
            return "main_activity";
        } else if (activity instanceof MTScanDocumentActivity) {
            return "document_activity";
        }
        return "document_page_preview";
    }

    /**
     * Each call exports a fresh watermarked PDF per document, in the same order as docs.
     */
    public final File[] toFiles(@NonNull MTScanDocument[] docs) {
        final File[] files = new File[docs.length];

        for (int i = 0, batchSize = docs.length; i < batchSize; i++) {
            files[i] = BitmapFileUtils.exportDocumentPdf(docs[i], true);
        }

        return files;
    }

    public final Uri[] toUris(@NonNull File[] files) {
        final Uri[] uris = new Uri[files.length];

        for (int i = 0; i < files.length; i++) {
            uris[i] = getUri(files[i]);
        }

        return uris;
    }

    /**
     * Builds a content URI through the app's FileProvider authority; the file must lie under a
     * path that provider is set up for, or getUriForFile throws IllegalArgumentException.
     */
    public final Uri getUri(@NonNull File file) {
        return FileProvider.getUriForFile(activity, JotNotScannerApplication.get().getFileProviderName(), file);
    }

    /**
     * A single page wins over a page subset, and a page subset wins over the whole document.
     */
    public final File getExportFile(boolean showWaterMark) {
        if (pageIndex != -1) {
            return BitmapFileUtils.exportPagePdf(document, pageIndex, document.getName(false), showWaterMark);
        } else {
            if (pageIndexes != null) {
                return BitmapFileUtils.createPdf(document, pageIndexes, showWaterMark);
            } else {
                return BitmapFileUtils.exportDocumentPdf(document, showWaterMark);
            }
        }
    }

    /**
     * Chooser send with no recipients; unlike sendFileChooser, the second subject argument is
     * empty.
     */
    public final void sendFilesChooser(@NonNull File[] files) {
        String emailSubject = AppUtils.defaultEmailSubject(activity,
                files[0].getName(), "");

        if (files.length > 1) {
            emailSubject = PathBuilder.concatToBuilder(emailSubject, " ")
                    .append(activity.getResources().getQuantityString(R.plurals.multiple_attachments_suffix,
                            files.length - 1, // first file is already added to subject
                            files.length - 1)).toString();
        }

        String emailInitialText = AppUtils.getSignature(activity);
        String emailDialogTitle = activity.getString(R.string.share_with);
        Activity activity = ScannerShareHelper.this.activity;
        String[] emails = new String[]{};
        Uri[] uris = toUris(files);
        ScannerUtils.createSupportHandler(activity);

        BitmapFileUtils.sendEmail(activity, emails, emailSubject, emailInitialText, emailDialogTitle, uris);
    }

    public final void sendFileChooser(@NonNull File file) {
        String emailSubject = AppUtils.defaultEmailSubject(activity,
                file.getName(), file.getName());
        String emailInitialText = AppUtils.getSignature(activity);
        String emailDialogTitle = activity.getString(R.string.share_with);

        Activity activity = ScannerShareHelper.this.activity;
        // null recipients here, where the multi-file version passes an empty array.
        String[] emails = null;
        Uri[] uris = new Uri[]{getUri(file)};
        ScannerUtils.createSupportHandler(activity);

        BitmapFileUtils.sendEmail(activity, emails, emailSubject,
                emailInitialText, emailDialogTitle, uris);
    }

    /**
     * Sends to the address saved under "email"; an empty saved value counts as no address.
     */
    public final void emailFilesWithAccount(@NonNull File[] files) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String sendToEmail = sharedPreferences.getString("email", "");
        String emailDialogTitle = activity.getString(R.string.share_with);

        if (!sendToEmail.equals("")) {
            // Subject and suffix are built the same way as in sendFilesChooser.
            String emailSubject = AppUtils.defaultEmailSubject(activity,
                    files[0].getName(), "");

            if (files.length > 1) {
                emailSubject = PathBuilder.concatToBuilder(emailSubject, " ")
                        .append(activity.getResources().getQuantityString(R.plurals.multiple_attachments_suffix,
                                files.length - 1, // first file is already added to subject
                                files.length - 1)).toString();
            }

            String emailBody = sharedPreferences.getString("body", "");
            // saved body text comes first, followed by the standard email text
            if (emailBody.isEmpty()) {
                emailBody = AppUtils.getSignature(activity);
            } else {
                emailBody = PathBuilder.concatToBuilder(emailBody, "\n").append(AppUtils.getSignature(activity)).toString();
            }

            Activity activity = ScannerShareHelper.this.activity;
            String[] emails = new String[]{sendToEmail};
            Uri[] uris = toUris(files);
            ScannerUtils.createSupportHandler(activity);

            BitmapFileUtils.sendEmail(activity, emails, emailSubject,
                    emailBody, emailDialogTitle, uris);
        } else { // if email address not set, ask user to set it first
            // Without an address the setup dialog is shown, and sendDocumentsHandler retries with
            // the documents field after it is saved.
            ScannerUtils.showEmailSetupDialog(activity, sharedPreferences,
                    sendDocumentsHandler);
        }
    }

    /**
     * Single-file version of emailFilesWithAccount; the subject uses the file name for both
     * arguments.
     */
    public final void emailFileWithAccount(@NonNull File file) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String sendToEmail = sharedPreferences.getString("email", "");
        String emailDialogTitle = activity.getString(R.string.share_with);

        if (!sendToEmail.equals("")) {
            String emailSubject = AppUtils.defaultEmailSubject(activity,
                    file.getName(), file.getName());
            String emailBody = sharedPreferences.getString("body", "");
            // saved body text comes first, followed by the standard email text
            if (emailBody.isEmpty()) {
                emailBody = AppUtils.getSignature(activity);
            } else {
                emailBody = PathBuilder.concatToBuilder(emailBody, "\n").append(AppUtils.getSignature(activity)).toString();
            }
            Activity activity = ScannerShareHelper.this.activity;
            String[] emails = new String[]{sendToEmail};
            Uri[] uris = new Uri[]{getUri(file)};
            ScannerUtils.createSupportHandler(activity);

            BitmapFileUtils.sendEmail(activity, emails, emailSubject,
                    emailBody, emailDialogTitle, uris);
        } else { // if email address not set, ask user to set it first
            // The retry through sendFileHandler exports again from sharedFile or document rather
            // than reusing the file argument.
            ScannerUtils.showEmailSetupDialog(activity, sharedPreferences,
                    sendFileHandler);
        }
    }

    /**
     * Asks before a large send unless the user chose "don't show again"; handler carries the
     * deferred send and runs only on Continue or when the warning is off.
     */
    public final void showFileSizeWarning(float mbFileSize, final Handler handler, int filesCount) {
        final SharedPreferences prefs = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        boolean showFileLimitWarning = prefs.getBoolean("show_file_limit_warning", true);

        if (showFileLimitWarning) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setCancelable(false);
            LayoutInflater inflater = activity.getLayoutInflater();
            @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.mtscan_document_support_dialog_layout, null);
            TextView messageView = (TextView) dialogView.findViewById(R.id.support_dialog_message);
            // Rounds up to two decimals, so 12.341 shows as "12.35" and 12.5 as "12.5".
            DecimalFormat df = new DecimalFormat("#.##");
            df.setRoundingMode(RoundingMode.CEILING);
            // filesCount picks the singular or plural message.
            messageView.setText(activity.getResources().getQuantityString(R.plurals.attachment_size_limit_warning,
                    filesCount,
                    df.format(mbFileSize)));
            final CheckBox attachCheckBox = (CheckBox) dialogView.findViewById(R.id.support_dialog_checkbox);
            TextView checkedItemText = (TextView) dialogView.findViewById(R.id.support_dialog_checkbox_text);
            checkedItemText.setText(activity.getString(R.string.dont_show_again));
            alertDialogBuilder.setPositiveButton(activity.getString(R.string.continue_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface alertDialog, int i) {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }

                    // if checkbox is checked, file limit warning will not show in the future
                    boolean isChecked = attachCheckBox.isChecked();
                    if (isChecked) {
                        // The opt-out is saved only when Continue is tapped with the box checked;
                        // Cancel leaves the setting as it was.
                        PathBuilder.putBoolean(prefs, "show_file_limit_warning", false);
                    }
                }
            });

            // Cancel drops the pending send, since handler is never messaged.
            alertDialogBuilder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (!activity.isFinishing()) {
                        dialogInterface.dismiss();
                    }
                }
            });

            alertDialogBuilder.setView(dialogView);

            if (!activity.isFinishing()) {
                alertDialogBuilder.show();
            }
        } else {
            // With the warning turned off the send runs at once.
            handler.sendEmptyMessage(0);
        }
    }


    /**
     * Share sheet for a whole document, or for one page when the helper was built with a page
     * index.
     */
    public void showForDocument(MTScanDocument document,
                                Handler messageHandler,
                                final Handler dismissHandler) {
        this.document = document;
        this.messageHandler = messageHandler;

        // The document's name fills the rename field; the primary listener handles taps.
        showShareDialog(document.getName(false), primaryItemListener, false, dismissHandler);
        GridView gv = (GridView) dialog.findViewById(R.id.cloud_grid_view);
        // The cloud grid gets the same page index, so it works on the same single page or whole
        // document.
        cloudAdapter = new CloudSharingGridAdapter(activity,
                document,
                dialog,
                pageIndex,
                messageHandler);
        gv.setAdapter(cloudAdapter);
        // Keeps the keyboard from opening for the name field when the sheet appears.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (!activity.isFinishing()) {
            dialog.show();
        }

        AnalyticsLogger.logScreenEvent(getScreenName(), 1, activity);
    }

    /**
     * Share sheet for a subset of a document's pages; fields are set after showShareDialog, which
     * reads only the activity and its arguments.
     */
    public void showForPages(MTScanDocument document, int[] pageIndexes,
                             Handler messageHandler,
                             final Handler dismissHandler) {
        showShareDialog(document.getName(false), primaryItemListener, false, dismissHandler);
        this.messageHandler = messageHandler;
        this.document = document;
        // getExportFile uses this subset only when no single page index was given at construction.
        this.pageIndexes = pageIndexes;
        GridView gv = (GridView) dialog.findViewById(R.id.cloud_grid_view);
        cloudAdapter = new CloudSharingGridAdapter(activity,
                document, dialog, pageIndexes, messageHandler);
        gv.setAdapter(cloudAdapter);
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (!activity.isFinishing()) {
            dialog.show();
        }

        AnalyticsLogger.logScreenEvent(getScreenName(), 1, activity);
    }

    /**
     * Share sheet for a backup file, offering rename, open in, email and email myself; the sheet's
     * name field shows the file name without .bjot.
     */
    public void showForFile(File sharedFile,
                            Handler messageHandler,
                            final Handler dismissHandler) {
        this.sharedFile = sharedFile;
        this.filesToShare = sharedFile;
        // Any handler from an earlier sheet is cleared; the messageHandler argument is not stored.
        this.messageHandler = null;
        // backup file share dialog supports rename feature
        showShareDialog(sharedFile.getName().replace(".bjot", ""), primaryItemListener, true, dismissHandler);
        GridView gv = (GridView) dialog.findViewById(R.id.cloud_grid_view);
        cloudAdapter = new CloudSharingGridAdapter(activity,
                this, dialog, null);
        gv.setAdapter(cloudAdapter);
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (!activity.isFinishing())
            dialog.show();

        AnalyticsLogger.logScreenEvent(getScreenName(), 1, activity);
    }

    /**
     * Expects a showFor method to have run, since dialog is read without a null check; when the
     * sheet is visible, both grids redraw.
     */
    public void onResume() {
        if (dialog.isShowing()) {
            shareOptionsAdapter.notifyDataSetChanged();
            cloudAdapter.notifyDataSetChanged();
        }

        // finish the "email myself" action that was waiting for the upgrade
        if (upgradePending) {
            // The flag is cleared before the check, so a resume without the upgrade drops the
            // pending send for good.
            this.upgradePending = false;
            if (JotNotScannerApplication.didUserUpgraded()) {
                // A document means a single-file send to the saved address, as in the primary
                // listener; without one the batch in documents is sent.
                if (document != null) {
                    dialog.dismiss();
                    if (sharedFile != null) {
                        emailSingleFile(sharedFile);
                    } else {
                        emailSingleFile(getExportFile(document.checkIfProtected()));
                    }
                } else {
                    dialog.hide();
                    emailDocuments(documents);
                }

                AnalyticsLogger.logEvent("share_email_myself_tapped", null, activity);
            }
        }
    }
}
