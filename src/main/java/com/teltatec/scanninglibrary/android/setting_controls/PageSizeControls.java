package com.teltatec.scanninglibrary.android.setting_controls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentPageHelper;

import java.util.Locale;

/**
 * Page-size labels for the crop screen and the settings. A label is an entry of the
 * page_size_options array (US and Canada) or page_size_options_international (elsewhere), which
 * list the sizes in the orders below; the default size is stored under "page_size" as its label.
 */
public class PageSizeControls {

    /**
     * Order of the entries of R.array.page_size_options.
     */
    public static final MTScanDocumentPageHelper.PageSize[] NORTH_AMERICAN_ORDER = {
            MTScanDocumentPageHelper.PageSize.AUTO,
            MTScanDocumentPageHelper.PageSize.LETTER,
            MTScanDocumentPageHelper.PageSize.LEGAL,
            MTScanDocumentPageHelper.PageSize.A4,
            MTScanDocumentPageHelper.PageSize.A3,
            MTScanDocumentPageHelper.PageSize.A5,
            MTScanDocumentPageHelper.PageSize.BUSINESS_CARD,
            MTScanDocumentPageHelper.PageSize.RECEIPT_NARROW,
            MTScanDocumentPageHelper.PageSize.RECEIPT_WIDE
    };

    /**
     * Order of the entries of R.array.page_size_options_international.
     */
    public static final MTScanDocumentPageHelper.PageSize[] INTERNATIONAL_ORDER = {
            MTScanDocumentPageHelper.PageSize.AUTO,
            MTScanDocumentPageHelper.PageSize.A4,
            MTScanDocumentPageHelper.PageSize.A3,
            MTScanDocumentPageHelper.PageSize.A5,
            MTScanDocumentPageHelper.PageSize.LETTER,
            MTScanDocumentPageHelper.PageSize.LEGAL,
            MTScanDocumentPageHelper.PageSize.BUSINESS_CARD,
            MTScanDocumentPageHelper.PageSize.RECEIPT_NARROW,
            MTScanDocumentPageHelper.PageSize.RECEIPT_WIDE
    };

    private final Activity activity;

    public PageSizeControls(Activity activity) {
        this.activity = activity;
    }

    /**
     * Same rule as the settings dialog: only an exact US or Canada default locale gets the North
     * American list.
     */
    public static boolean isNorthAmericanLocale() {
        // Locale.equals compares language and country together, so fr_CA does not equal
        // Locale.CANADA (en_CA) and gets the international list.
        return Locale.getDefault().equals(Locale.CANADA) || Locale.getDefault().equals(Locale.US);
    }

    public static String[] pageSizeOptions(Context context) {
        if (isNorthAmericanLocale()) {
            return context.getResources().getStringArray(R.array.page_size_options);
        }
        return context.getResources().getStringArray(R.array.page_size_options_international);
    }

    /**
     * The stored default label, or "auto" when none is stored. Faxes always go out at Letter size,
     * so the fax build gets that label instead.
     */
    public String savedPageSizeLabel(boolean isFax) {
        if (isFax) {
            return labelForPageSize(MTScanDocumentPageHelper.PageSize.LETTER);
        }
        // The label is returned as it was stored, in the language of the locale that stored it.
        // pageSizeForLabel resolves it against either list.
        return activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getString("page_size", activity.getString(R.string.auto));
    }

    /**
     * Looks the label up case-insensitively in the current locale's list first, then in the other
     * list (a label stored under another locale); an unknown label means AUTO.
     */
    public MTScanDocumentPageHelper.PageSize pageSizeForLabel(String label) {
        if (label != null) {
            String[] northAmerican = activity.getResources().getStringArray(R.array.page_size_options);
            String[] international = activity.getResources().getStringArray(R.array.page_size_options_international);
            boolean isNorthAmerican = isNorthAmericanLocale();
            // The two lists order the sizes differently, so each label array is paired with its
            // own order array.
            MTScanDocumentPageHelper.PageSize size = isNorthAmerican
                    ? find(label, northAmerican, NORTH_AMERICAN_ORDER)
                    : find(label, international, INTERNATIONAL_ORDER);
            // A label stored under the other locale is found in the second search, and both
            // searches map to the same PageSize.
            if (size == null) {
                size = isNorthAmerican
                        ? find(label, international, INTERNATIONAL_ORDER)
                        : find(label, northAmerican, NORTH_AMERICAN_ORDER);
            }
            if (size != null) {
                return size;
            }
        }
        return MTScanDocumentPageHelper.PageSize.AUTO;
    }

    private static MTScanDocumentPageHelper.PageSize find(String label, String[] labels, MTScanDocumentPageHelper.PageSize[] order) {
        // The loop is bounded by both lengths, so arrays of unequal size never go out of range;
        // entries beyond the shorter array never match.
        for (int i = 0; i < labels.length && i < order.length; i++) {
            if (labels[i].equalsIgnoreCase(label)) {
                return order[i];
            }
        }
        return null;
    }

    public String labelForPageSize(MTScanDocumentPageHelper.PageSize pageSize) {
        String[] labels = pageSizeOptions(activity);
        MTScanDocumentPageHelper.PageSize[] order = isNorthAmericanLocale() ? NORTH_AMERICAN_ORDER : INTERNATIONAL_ORDER;
        // Both order arrays list every PageSize, so the fallback below is only reached if the
        // label array is shorter than the order array.
        for (int i = 0; i < labels.length && i < order.length; i++) {
            if (order[i] == pageSize) {
                return labels[i];
            }
        }
        return activity.getString(R.string.auto);
    }

    /**
     * Lets the user pick the size of the page being cropped; the chosen label goes to labelHandler
     * as msg.obj. The stored default is not changed. The fax build only offers Letter.
     */
    public void showPageSizeDialog(final Handler labelHandler, boolean isFax) {
        final String[] labels = isFax
                ? new String[]{labelForPageSize(MTScanDocumentPageHelper.PageSize.LETTER)}
                : pageSizeOptions(activity);
        // Index 0 is AUTO in both lists, and the only entry in the fax list, so it is the fallback
        // choice.
        int checkedItem = 0;
        MTScanDocumentPageHelper.PageSize current = pageSizeForLabel(savedPageSizeLabel(isFax));
        for (int i = 0; i < labels.length; i++) {
            // Sizes are compared rather than strings, so a stored label in another case or
            // language still checks the right row.
            if (pageSizeForLabel(labels[i]) == current) {
                checkedItem = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setSingleChoiceItems(labels, checkedItem, new PageSizeClickListener(labels, labelHandler));
        builder.setNegativeButton(R.string.cancel, null);
        // A dialog is not shown for a finishing activity; labelHandler then gets nothing.
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Sends the tapped label on and closes the dialog.
     */
    public static final class PageSizeClickListener implements DialogInterface.OnClickListener {
        private final String[] labels;
        private final Handler labelHandler;

        public PageSizeClickListener(String[] labels, Handler labelHandler) {
            this.labels = labels;
            this.labelHandler = labelHandler;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Message message = Message.obtain();
            // which indexes the same labels array the dialog was built from.
            message.obj = labels[which];
            labelHandler.sendMessage(message);
            dialog.dismiss();
        }
    }
}
