package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;

import java.util.List;

/**
 * The upgrade purchase (sku "pro_upgrade", product "inapp") over the application's Checkout. A
 * purchase, or one found already owned, is recorded (JotNotScannerApplication.setUserPaid and the
 * "upgraded" preference) and reported to the caller's handler: arg1 1 for a purchase made now,
 * arg1 2 for one the user already owned. A cancelled flow reports nothing; a failed one tells the
 * user and reports nothing, so every pro gate stays shut.
 * <p>
 * The store's purchase screen answers on request code 3216; screens forward that result to
 * activityResultHandler.
 */
public class PurchaseHelper {

    public static final int PURCHASE_REQUEST_CODE = 3216;
    public static final String PRODUCT_TYPE = "inapp";
    public static final String UPGRADE_SKU = "pro_upgrade";
    /**
     * Play Billing's response code for a flow the user cancelled.
     */
    public static final int USER_CANCELED = 1;

    public final ActivityResultHandler activityResultHandler = new ActivityResultHandler();

    /**
     * Set only while a flow started here is waiting for its answer.
     */
    private Activity activity;
    private Handler resultHandler;
    /**
     * Whichever answer arrives first clears this flag. A later activity result for 3216 is then
     * consumed without recording the purchase twice.
     */
    private boolean purchasePending;

    /**
     * Starts the purchase; source names the screen element that led to it, for analytics.
     */
    public void launchPurchase(Activity activity, String source, Handler handler) {
        // Must be set before any answer arrives: finishPurchase reads preferences through it
        // without a null check.
        this.activity = activity;
        this.resultHandler = handler;
        this.purchasePending = true;
        AnalyticsLogger.logEvent("upgrade_to_pro_started", source, activity);
        JotNotScannerApplication.get().getCheckout().startPurchaseFlow(PRODUCT_TYPE, UPGRADE_SKU, new PurchaseListener());
    }

    /**
     * Restores an earlier purchase: arg1 1 when the store reports the upgrade as owned, else 0.
     * Only the caller's handler records the result.
     */
    public void verifyPurchase(Activity activity, Handler handler) {
        // Answers at once from the purchases Checkout returns. Nothing is recorded here.
        Message message = Message.obtain();
        message.arg1 = ownsUpgrade() ? 1 : 0;
        handler.sendMessage(message);
    }

    private static boolean ownsUpgrade() {
        List<Purchase> purchases = JotNotScannerApplication.get().getCheckout().getPurchases(PRODUCT_TYPE);
        // Only the upgrade sku counts and other in-app purchases are ignored. An empty list means
        // not owned.
        for (Purchase purchase : purchases) {
            if (UPGRADE_SKU.equals(purchase.sku)) {
                return true;
            }
        }
        return false;
    }

    private void finishPurchase(int result) {
        purchasePending = false;
        // Both the in-memory flag and the "upgraded" preference are set before the handler hears
        // of it, so it sees the new state.
        JotNotScannerApplication.setUserPaid(true);
        activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("upgraded", true).apply();
        // Without a handler the purchase is still recorded; only the report is skipped.
        if (resultHandler != null) {
            Message message = Message.obtain();
            message.arg1 = result;
            resultHandler.sendMessage(message);
        }
    }

    private void failPurchase(int response, Exception e) {
        purchasePending = false;
        Log.w("billing", "Purchase failed with response " + response, e);
        // No dialog for a missing or closing activity, where showing one can fail with a bad
        // window token.
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.purchase_unavailable)
                    .setPositiveButton(R.string.dismiss, null)
                    .show();
        }
    }

    /**
     * The answer of the purchase flow.
     */
    public class PurchaseListener implements RequestListener<Purchase> {
        @Override
        public void onSuccess(Purchase purchase) {
            finishPurchase(1);
        }

        @Override
        public void onError(int response, Exception e) {
            // An upgrade already owned counts as a purchase, reported with arg1 2 instead of 1.
            if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
                finishPurchase(2);
            } else if (response == USER_CANCELED) {
                purchasePending = false;
            } else {
                failPurchase(response, e);
            }
        }
    }

    /**
     * Takes the result of the store's purchase screen (request code 3216): the purchase counts
     * when the store then reports the upgrade as owned; a cancelled screen ends the flow quietly.
     */
    public class ActivityResultHandler {
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != PURCHASE_REQUEST_CODE) {
                // False lets the caller pass other request codes on to other handlers.
                return false;
            }
            if (!purchasePending) {
                // The listener has already answered; the code is still consumed.
                return true;
            }
            // The store's purchase list decides, whatever resultCode says. An owned upgrade counts
            // even when the screen reports RESULT_CANCELED.
            if (ownsUpgrade()) {
                finishPurchase(1);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                purchasePending = false;
            } else {
                failPurchase(resultCode, null);
            }
            return true;
        }
    }
}
