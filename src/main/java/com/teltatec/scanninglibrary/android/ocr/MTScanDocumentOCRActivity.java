/*
 * Shows the OCR text of the static `document` as a vertical list and lets the user copy it from
 * the action bar. The static `document` must be assigned before the activity is created, because
 * onCreate builds the adapter from it and reads its name for the title. For users who have not
 * upgraded, onCreate shows an upgrade header and registers a clipboard listener that overwrites
 * every clipboard change with the upgrade text. Tapping the header starts a purchase, and its
 * handler takes down the header and the listener on success. The "copy all" action joins the text
 * of the adapter's holders, but non-upgraded users get the upgrade text instead.
 */
package com.teltatec.scanninglibrary.android.ocr;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;

import unnamed.AnalyticsLogger;
import com.teltatec.scanninglibrary.android.ocr.MTScanDocumentOCRAdapter;
import unnamed.PurchaseHelper;

public class MTScanDocumentOCRActivity extends AppCompatActivity {

    public static final int REQUEST_CODE = 4728;
    /**
     * Static, so it outlives any single activity instance and must be set by the caller before
     * launch; a null value here fails in onCreate at the adapter and title.
     */
    public static MTScanDocument document;
    private MTScanDocumentOCRAdapter adapter;
    private TextView ocrUpgradeView;
    /**
     * Created only in onCreate when the user has not upgraded; otherwise it stays null.
     */
    private PurchaseHelper purchaseHelper;
    private String OCR_UPGRADE_EVENT = "ocr_activity_upgrade_event";

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful result with request code 3216 goes to the purchase helper and skips
        // the superclass; every other result, including a cancelled purchase, goes to super.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3216) {
                purchaseHelper.activityResultHandler.handleActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtscan_document_ocr);

        // When the user has already upgraded, this whole block is skipped, leaving ocrUpgradeView
        // and purchaseHelper null and registering no clipboard listener.
        if (!JotNotScannerApplication.didUserUpgraded()) {
            ocrUpgradeView = findViewById(R.id.pro_upgrade_ocr_header);
            ocrUpgradeView.setVisibility(View.VISIBLE);
            purchaseHelper = new PurchaseHelper();
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // If no clipboard service is returned, the header is still made visible but gets no
            // click listener, so no purchase can start from it.
            if (clipboard != null) {
                // Keeps replacing the clipboard content with the upgrade text until the user upgrades
                final ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        String upgradeText = getString(R.string.ocr_upgrade_text);
                        String clipboardText = "";
                        // With no primary clip, clipboardText stays empty, which never equals the
                        // upgrade text, so the clip is then set to the upgrade text.
                        if (clipboard.getPrimaryClip() != null) {
                            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                            if (item != null) {
                                clipboardText = item.getText().toString();
                            }
                        }
                        // The equality check ends the loop this listener causes: setPrimaryClip
                        // fires the listener again, and that second call finds the upgrade text
                        // and does nothing. Re-checking the upgrade state means an upgrade made
                        // after this point stops the replacement.
                        if (!clipboardText.equals(upgradeText) && !JotNotScannerApplication.didUserUpgraded()) {
                            ClipData clip = ClipData.newPlainText("ocr", upgradeText);
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                };
                clipboard.addPrimaryClipChangedListener(listener);

                // Built without an explicit Looper, so it is bound to the thread running onCreate.
                // This code treats arg1 == 1 as a completed purchase. Returning false lets the
                // Handler's own handleMessage run as well.
                final Handler postUpgradeHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.arg1 == 1) {
                            AnalyticsLogger.logEvent("upgrade_to_pro_purchased", "", MTScanDocumentOCRActivity.this);
                            ocrUpgradeView.setVisibility(View.GONE);
                            // The listener is detached only here, so for a user who has not
                            // upgraded it stays registered after this activity finishes.
                            clipboard.removePrimaryClipChangedListener(listener);
                            // Rebuilds the menu through onCreateOptionsMenu after the upgrade.
                            invalidateOptionsMenu();
                        }
                        return false;
                    }
                });

                ocrUpgradeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        purchaseHelper.launchPurchase(MTScanDocumentOCRActivity.this,
                                OCR_UPGRADE_EVENT, postUpgradeHandler);
                    }
                });
            }
        }

        // The adapter must exist before onOptionsItemSelected, which reads adapter.holders.
        adapter = new MTScanDocumentOCRAdapter(document, this);

        RecyclerView recyclerView = findViewById(R.id.ocr_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        recyclerView.setAdapter(adapter);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(document.getName(false));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_ocr_activity, menu);
        MenuItem copyAll = menu.findItem(R.id.copy_all);
        SpannableString spannableString = new SpannableString(getString(R.string.copy_all));
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.mtscan_accentColor));
        // The span covers the whole title, from 0 to its length, so the entire "copy all" label
        // takes the accent color.
        spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), 0);
        copyAll.setTitle(spannableString);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.copy_all){
            StringBuilder builder = new StringBuilder();
            // Each holder's text is followed by a newline, so holders showing "a" and "b" give
            // "a\nb\n".
            for (MTScanDocumentOCRAdapter.ViewHolder holder: adapter.holders) {
                builder.append(holder.textView.getText().toString()).append("\n");
            }
            String text = builder.toString();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // For non-upgraded users the joined OCR text is discarded and the upgrade text is
                // copied in its place.
                if (!JotNotScannerApplication.didUserUpgraded()) {
                    text = getString(R.string.ocr_upgrade_text);
                }
                ClipData clip = ClipData.newPlainText("ocr", text);
                clipboard.setPrimaryClip(clip);
            }
        }

        // Reached for every item, including home and copy_all, so the superclass still sees each
        // selection.
        return super.onOptionsItemSelected(item);
    }
}
