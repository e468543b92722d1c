/*
 * Acts as the process-wide Application: onCreate reads the package version and sets up document
 * storage, Firebase crash reporting and remote config, ads for the lite variant, a charging-only
 * network job, a Google sign-in client and a four-thread executor for cloud work, then registers
 * activity lifecycle callbacks and an hourly city lookup. The lifecycle callbacks keep the resumed
 * activity in currentActivity. notifyAccountStatusChanged, notifyDocumentStatusChanged and
 * refreshCloudScreen use that field to route cloud results to the screen in front, or to a
 * notification otherwise. The same callbacks time how long the app was away and, when the app
 * password is on, ask for it again through a device credential prompt or DocumentPasswordActivity.
 * Static accessors such as get(), getExecutorService() and didUserUpgraded() give other code the
 * single instance and its shared state.
 */
package com.teltatec.scanninglibrary.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.DocumentPasswordActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentPagePreviewActivity;
import com.teltatec.scanninglibrary.android.filter_controls.FilterActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.CloudErrorNotificationHandler;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.NetworkSchedulerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;

import unnamed.AppLockManager;
import unnamed.AppUtils;
import unnamed.DefaultPurchaseVerifier;
import unnamed.InventoryListener;
import unnamed.ProductSkus;
import unnamed.PurchaseVerifier;
import unnamed.ScanStorage;
import unnamed.SignatureVerifier;

public class JotNotScannerApplication extends MultiDexApplication {

    /**
     * Built in onCreate and read by other code through this public static field; it is null before
     * onCreate runs.
     */
    public static GoogleSignInClient googleSignInClient;
    /**
     * Set in the constructor, so get() returns this object before onCreate and before any activity
     * starts.
     */
    private static JotNotScannerApplication instance;
    /**
     * Created with four threads in onCreate; getExecutorService dereferences it without a null
     * check, so it must not be called before onCreate has run.
     */
    private static ExecutorService cloudTaskService;
    /**
     * Assigned only in onActivityResumed and never cleared on pause or destroy, so it can still
     * name an activity that is no longer in front; the notify methods choose their branch with
     * instanceof tests on it.
     */
    public Activity currentActivity;
    public static   boolean isDebug;
    private Checkout checkout;
    private Billing billing;
    /**
     * Sixty seconds in milliseconds; used as the app-lock grace period in onActivityResumed and,
     * through REMOTE_CONFIG_FETCH_TIME, as the remote config retry period.
     */
    private final int ONE_MINUTE_MILLIS = 60000;
    private final long REMOTE_CONFIG_FETCH_TIME = ONE_MINUTE_MILLIS;

    /**
     * wasPaused is set in onActivityStopped when the tracked activity goes away, and justLaunched
     * stays true until the first onActivityResumed. devicePasswordCalled blocks a second lock
     * prompt until a resume that does not prompt clears it.
     */
    private boolean wasPaused = false;
    private boolean justLaunched = true;
    /**
     * Set by resetDevicePassword and read or changed through getMoveDialogCalled and
     * setMoveDialogCalled.
     */
    private boolean moveDialogCalled = false;
    private boolean devicePasswordCalled = false;
    /**
     * Set from a successful fetch listener; startRecoveryTask checks it on each tick to decide
     * whether to stop retrying.
     */
    private boolean remoteConfigWasUpdated = false;

    /**
     * As written here it returns false, so onCreate sets isLite to false and the full-variant
     * branches run.
     */
    public boolean appIsFreeVersion() {
        return false;
    }

    /**
     * Set in onCreate: true for the full variant, and for the lite variant taken from the stored
     * "upgraded" preference; setUserPaid can change it later.
     */
    private static boolean userPaid;
    private static boolean isLite;

    public static int VERSION_CODE;
    public static String VERSION_NAME;

    private final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * Returned by the billing configuration's a() and passed to the SignatureVerifier built in
     * e().
     */
    private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Billing and Checkout are built here, before onCreate, so getCheckout has a value from the
     * start. The product list holds one in-app SKU. Assigning instance here makes get() usable as
     * soon as the platform constructs the Application.
     */
    public JotNotScannerApplication() {
        super();

        billing = new Billing(this, createNewConfiguration());
        final ProductSkus productSkus = new ProductSkus();
        List<String> skus = new ArrayList<>();
        skus.add("pro_upgrade");
        productSkus.addSkus("inapp", skus);
        checkout = new Checkout(null, billing, productSkus);

        instance = this;
    }

    /**
     * Adds one extra OAuth scope, for Drive, to the default sign-in options, so the client built
     * here asks for that access when the user signs in.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        Scope scope = new Scope("https://www.googleapis.com/auth/drive");
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(scope)
                        .build();
        return GoogleSignIn.getClient(this, signInOptions);
    }

    /**
     * Calls the reload method that matches the activity's type; an activity of any other type is
     * left unchanged. It runs from the move-documents handler, so the screen that started the move
     * shows the documents again.
     */
    private void checkIfActivityNeedsRefresh(Activity activity) {
        if (activity instanceof MTScanDocumentActivity) {
            ((MTScanDocumentActivity) activity).reload();
        } else if (activity instanceof MTScanMainActivity) {
            ((MTScanMainActivity) activity).refreshList(true);
        } else if (activity instanceof CornerSelectionActivity) {
            ((CornerSelectionActivity) activity).reloadActivity();
        } else if (activity instanceof FilterActivity) {
            ((FilterActivity) activity).reloadActivity();
        } else if (activity instanceof MTScanDocumentPagePreviewActivity) {
            ((MTScanDocumentPagePreviewActivity) activity).reloadDocument();
        }
    }

    /**
     * Each call builds a new configuration object. d() and e() create a new verifier on every
     * call, a() returns the stored key string, c() returns null and b() returns false.
     */
    private Billing.e createNewConfiguration() {
        return new Billing.e() {
            @Override
            @Nullable
            public PurchaseVerifier d() {
                return new DefaultPurchaseVerifier();
            }

            @Override
            @Nullable
            public InventoryListener c(@NonNull Checkout checkout, @NonNull Executor main) {
                return null;
            }

            @NonNull
            @Override
            public String a() {
                return base64EncodedPublicKey;
            }

            @Override
            public boolean b() {
                return false;
            }

            @NonNull
            @Override
            public SignatureVerifier e() {
                return new SignatureVerifier(base64EncodedPublicKey);
            }
        };
    }

    /**
     * Returns the flag set in onCreate or by setUserPaid; it is false until onCreate runs.
     */
    public static boolean didUserUpgraded() {
        return userPaid;
    }

    public static JotNotScannerApplication get() {
        return instance;
    }

    /**
     * Replaces the pool with a new four-thread one once it has been shut down, for example by
     * stopExecutorService, so the next caller after a shutdown gets a pool that accepts tasks.
     * isTerminated implies isShutdown, so the first test alone decides.
     */
    public static ExecutorService getExecutorService() {
        if (cloudTaskService.isShutdown() || cloudTaskService.isTerminated()) {
            cloudTaskService = Executors.newFixedThreadPool(4);
        }
        return cloudTaskService;
    }

    /**
     * Only the exact strings "authentication" and "missing_folder" count; null, empty or any other
     * message returns false.
     */
    private boolean isAccountError(String errorMessage) {
        if (errorMessage == null) return false;
        return errorMessage.equals("authentication") || errorMessage.equals("missing_folder");
    }

    public static boolean isLiteVersion() {
        return isLite;
    }

    /**
     * Probes for a screenshot test class at runtime: true when the class loads, false on any
     * exception, including ClassNotFoundException.
     */
    public static boolean isTestBuild() {
        try {
            Class.forName("com.teltatec.scannerscreenshot.MTScanScreenshotTest");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Overrides the value set in onCreate; it is only kept in this static field and is not written
     * to preferences here.
     */
    public static void setUserPaid(boolean userPaid) {
        JotNotScannerApplication.userPaid = userPaid;
    }

    /**
     * Interrupts running tasks and drops queued ones; the next getExecutorService call replaces
     * the pool. Does nothing if onCreate has not created the pool yet.
     */
    public static void stopExecutorService() {
        if (cloudTaskService != null) {
            cloudTaskService.shutdownNow();
        }
    }

    public Checkout getCheckout() {
        return checkout;
    }

    /**
     * Picks the authority string by variant; with appIsFreeVersion returning false here, the
     * second string is returned.
     */
    public String getFileProviderName() {
        if (isLiteVersion()) {
            return "com.teltatec.jotnotlite.android.provider";
        } else {
            return "com.teltatec.scanninglibrary.android.provider";
        }
    }

    public boolean getMoveDialogCalled() {
        return moveDialogCalled;
    }

    /**
     * Returns the default FirebaseRemoteConfig singleton, so onCreate and startRecoveryTask fetch
     * into the same object.
     */
    public FirebaseRemoteConfig getRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        return firebaseRemoteConfig;
    }

    /**
     * Reads the app password flag from the "preferences" file. init(true) is passed only for the
     * full variant with no app password; with the password on, or in the lite variant, init(false)
     * is used.
     */
    public void initializeDocumentStorage() {
        SharedPreferences preferences = getSharedPreferences("preferences", 0);
        boolean appPassword = preferences.getBoolean("app_password_on", false);

        if (!isLiteVersion()) {
            if (appPassword) {
                ScanStorage.getInstance().init(false, this);
            } else {
                ScanStorage.getInstance().init(true, this);
            }
        } else {
            ScanStorage.getInstance().init(false, this);
        }
    }

    public boolean isDebugBuild() {
        return false;
    }

    public boolean isFireBaseProject() {
        return true;
    }

    /**
     * Routes an account change by the activity in front. The main screen gets handleAccountError
     * on its UI thread plus a notification. The cloud account screen reacts only to account
     * errors. Any other screen gets a notification only for a non-empty message. With
     * currentActivity null, no instanceof test matches, so the last branch decides.
     */
    public void notifyAccountStatusChanged(final CloudAccount account, final String errorMessage) {
        if (currentActivity instanceof MTScanMainActivity) {
            // runOnUiThread lets cloud worker threads call this method; exceptions inside the
            // posted task are recorded, because nothing waits on it to see them.
            currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ((MTScanMainActivity) currentActivity).handleAccountError(account, errorMessage);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            // On the main screen the notification is shown even for a null or empty message,
            // unlike the last branch.
            CloudErrorNotificationHandler.getInstance().showErrorNotification(this, errorMessage, account);
        } else if (currentActivity instanceof CloudAccountActivity) {
            // Here handlerError is called directly on the calling thread, not posted to the UI
            // thread as in the other branches.
            if (isAccountError(errorMessage)) {
                ((CloudAccountActivity) currentActivity).handlerError();
            }
        } else if (errorMessage != null && !errorMessage.isEmpty()) {
            CloudErrorNotificationHandler.getInstance().showErrorNotification(this, errorMessage, account);
        }
    }

    /**
     * Marks and saves an account error first, then updates the screen in front. Finally, an
     * account error still raises a notification unless the cloud account screen is showing.
     * Example: an "authentication" error with the document screen in front sets account.error,
     * posts updateDocumentStatus, then shows one notification in the final block. With no known
     * screen in front, the else branch shows the notification and sets notified, which stops the
     * final block from showing it again.
     */
    public void notifyDocumentStatusChanged(final MTScanDocument document, final CloudAccount account, final String errorMessage) {
        try {
            boolean notified = false;
            if (isAccountError(errorMessage)) {
                // account must be non-null whenever the message is an account error, or this
                // assignment throws NullPointerException.
                account.error = errorMessage;
                CloudAccountHelper.getInstance(this).updateCloudAccount(this);
            }

            if (currentActivity instanceof MTScanDocumentActivity) {
                currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ((MTScanDocumentActivity) currentActivity).updateDocumentStatus(document);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else if (currentActivity instanceof MTScanMainActivity) {
                currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            ((MTScanMainActivity) currentActivity).updateDocumentStatus(document);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } else if (currentActivity instanceof CloudAccountActivity) {
                if (isAccountError(errorMessage)) {
                    currentActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ((CloudAccountActivity) currentActivity).handlerError();
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });
                }
            } else if (errorMessage != null && !errorMessage.isEmpty()) {
                // Recorded so the account-error check below does not show the same notification
                // twice.
                notified = true;
                CloudErrorNotificationHandler.getInstance().showErrorNotification(this, errorMessage, account);
            }
            // Runs after the screen update, so the document and main screens, whose branches above
            // only refresh status, still get a notification for account errors.
            if (isAccountError(errorMessage)) {
                if (!(currentActivity instanceof CloudAccountActivity)) {
                    if (!notified) {
                        CloudErrorNotificationHandler.getInstance().showErrorNotification(this, errorMessage, account);
                    }
                }
            }
        } catch (ClassCastException ex) {
            // On a ClassCastException the whole call runs again with the same arguments,
            // re-reading currentActivity. Any account error is set and saved again.
            notifyDocumentStatusChanged(document, account, errorMessage);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Billing and Checkout are recreated on every configuration change.
        billing = new Billing(this, createNewConfiguration());
        // Same single in-app SKU as the constructor, so the new Checkout lists the same product as
        // the one it replaces.
        final ProductSkus productSkus = new ProductSkus();
        List<String> skus = new ArrayList<>();
        skus.add("pro_upgrade");
        productSkus.addSkus("inapp", skus);
        checkout = new Checkout(null, billing, productSkus);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // One preferences file named "preferences" holds the version, rating, password and startup
        // settings read here and by the lifecycle callbacks below.
        final SharedPreferences sharedPreferences = getSharedPreferences("preferences", 0);

        // Firebase is initialised before Crashlytics and remote config are used later in this
        // method.
        FirebaseApp.initializeApp(this);

        try {
            // If the lookup fails, VERSION_NAME stays null and VERSION_CODE stays 0, so the
            // "version" check below would store 0.
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            JotNotScannerApplication.VERSION_NAME = packageInfo.versionName;
            JotNotScannerApplication.VERSION_CODE = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must be set before initializeDocumentStorage and the branches below, all of which read
        // it through isLiteVersion.
        isLite = appIsFreeVersion();

        initializeDocumentStorage();

        isDebug = isDebugBuild();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // The lite variant takes paid status from the stored "upgraded" flag and starts the ads
        // SDK with an empty completion listener; the full variant is treated as paid.
        if (isLiteVersion()) {
            if (sharedPreferences.getBoolean("upgraded", false)) {
                userPaid = true;
            } else {
                userPaid = false;
            }
            MobileAds.initialize(this, new OnInitializationCompleteListener() {

                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } else {
            userPaid = true;
        }

        // Records the version code only while the stored value is 0; a stored non-zero value is
        // not overwritten here.
        if (sharedPreferences.getInt("version", 0) == 0) {
            sharedPreferences.edit().putInt("version", VERSION_CODE).apply();
        }
        // Both rating dates are written only when absent, so values stored on earlier launches
        // survive.
        if (sharedPreferences.getString("scanner_rating_check_date", "").isEmpty()) {
            sharedPreferences.edit().putString("scanner_rating_check_date", "03/22/2017").apply();
        }
        if (sharedPreferences.getString("scanner_rating_dismiss_date", "").isEmpty()) {
            sharedPreferences.edit().putString("scanner_rating_dismiss_date", AppUtils.currentDateString()).apply();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // periodic network job that only runs while charging
            JobInfo myJob = new JobInfo.Builder(0, new ComponentName(this, NetworkSchedulerService.class))
                    .setRequiresCharging(true)
                    .setPeriodic(2000)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(false)
                    .build();
            // Scheduling with job id 0 on each launch replaces any earlier job with that id.
            // Because the job is not persisted, it is dropped on reboot until the next launch
            // schedules it again.
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(myJob);
        }

        // Both are static and rebuilt on each onCreate; getExecutorService relies on the pool
        // existing from this point on.
        googleSignInClient = buildGoogleSignInClient();
        cloudTaskService = Executors.newFixedThreadPool(4);

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // createdActivity is the last non-password activity created or resumed,
            // previousActivity the last one paused, and documentPasswordActivityCalled marks that
            // the password screen was just created, so the next stop is not counted as leaving the
            // app.
            private Activity createdActivity;
            private Activity previousActivity;
            private boolean documentPasswordActivityCalled;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Phones are locked to portrait; setRequestedOrientation can throw
                // IllegalStateException, which is recorded and ignored so the activity still
                // opens.
                if (!ScannerIntentHelper.checkIsTablet(JotNotScannerApplication.this)) {
                    try {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } catch (IllegalStateException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }

                // Runs only for activities created before the first resume, because justLaunched
                // is cleared at the end of onActivityResumed.
                if (justLaunched) {
                    CloudAccountHelper.getInstance(JotNotScannerApplication.this).init(activity);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent serviceIntent = new Intent(activity, NetworkSchedulerService.class);
                        try {
                            // startService can throw, for example IllegalStateException when the
                            // app is in the background on newer Android versions; the exception is
                            // recorded so startup continues.
                            startService(serviceIntent); // start monitoring
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }

                // The password screen is never stored in createdActivity, so its own stop can
                // never count as the app going away.
                if (activity instanceof DocumentPasswordActivity) {
                    documentPasswordActivityCalled = true;
                } else {
                    createdActivity = activity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                previousActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Set for every resumed activity, including the password screen, so the notify
                // methods see whichever one is in front.
                currentActivity = activity;

                // The camera opens at start only on the first resume after process start, and only
                // for the main screen.
                if (justLaunched) {
                    if (activity instanceof MTScanMainActivity) {
                        if (sharedPreferences.getBoolean("start_with_camera", false)) {
                            ScannerIntentHelper.startCamera(activity);
                        }
                    }
                }

                if (!(activity instanceof DocumentPasswordActivity)) {
                    createdActivity = activity;

                    // A stored time of 0 means no lock time was recorded. Otherwise the lock
                    // applies again only after at least ONE_MINUTE_MILLIS away. Example: stopped
                    // at t and resumed at t+45000 gives 45000 < 60000, so safe stays false and no
                    // prompt is shown.
                    long passwordProtectionTime = sharedPreferences.getLong("password_protection_date", 0);
                    long timeNow = Calendar.getInstance().getTimeInMillis();
                    boolean safe = false;

                    if (passwordProtectionTime == 0) {
                        safe = true;
                    } else {
                        if (timeNow - passwordProtectionTime >= ONE_MINUTE_MILLIS) {
                            safe = true;
                        }
                    }

                    // Prompts on first launch, or when the paused activity returns after the app
                    // was stopped, the grace period has passed and no device credential prompt is
                    // pending. Any other resume takes the else branch and clears
                    // devicePasswordCalled.
                    if (((wasPaused && previousActivity == activity && safe && !devicePasswordCalled)) || justLaunched) {
                        justLaunched = false;
                        boolean appPassword = sharedPreferences.getBoolean("app_password_on", false);

                        if (appPassword) {
                            // In device-lock mode, the system credential screen is requested with
                            // request code 9993; if it cannot be shown,
                            // showDevicePasswordOffDialog runs instead.
                            if (sharedPreferences.getBoolean("mtscan_device_locked", false)) {
                                boolean calledActivity = ScannerIntentHelper.requestDeviceCredential(activity, 9993, getString(
                                        R.string.verify_password), "");
                                if (calledActivity) {
                                    devicePasswordCalled = true;
                                } else {
                                    showDevicePasswordOffDialog(activity);
                                }
                            } else {
                                // Creates the shared lock manager on demand, so the requireNonNull
                                // check that follows passes.
                                if (AppLockManager.instance == null) {
                                    AppLockManager.instance = new AppLockManager();
                                }
                                Objects.requireNonNull(AppLockManager.instance);
                                SharedPreferences lockPreferences = activity.getSharedPreferences("preferences", 0);
                                // Rereads the flag from the same "preferences" file through the
                                // activity and opens DocumentPasswordActivity in verify mode,
                                // passing whether the simple password style is in use.
                                if (lockPreferences.getBoolean("app_password_on", false)) {
                                    Intent intent = new Intent(activity, DocumentPasswordActivity.class);
                                    intent.putExtra("simple_password", lockPreferences.getBoolean("app_password_simple", false));
                                    intent.putExtra("checking_password", true);
                                    intent.putExtra("intent_type", "verify_app_password");
                                    activity.startActivity(intent);
                                }
                            }
                            // Records the prompt time, which the grace-period check above reads on
                            // later resumes.
                            previousActivity = activity;
                            sharedPreferences.edit().putLong("password_protection_date", Calendar.getInstance().getTimeInMillis()).apply();
                        }
                        // Cleared whenever this branch runs, so a later resume needs a new stop
                        // before it can prompt again.
                        wasPaused = false;
                    } else {
                        devicePasswordCalled = false;
                    }
                }

                // Cleared after the first resume of any activity, including the password screen,
                // which also ends the startup-only work in onActivityCreated.
                justLaunched = false;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A stop counts as leaving the app only for the tracked activity, and not when the
                // password screen was just created on top of it. The flag is reset on every stop,
                // so it covers a single stop.
                if (!(activity instanceof DocumentPasswordActivity) && !documentPasswordActivityCalled) {
                    if (createdActivity == activity) {
                        wasPaused = true;
                        // The grace period in onActivityResumed is measured from this stop time.
                        sharedPreferences.edit().putLong("password_protection_date", Calendar.getInstance().getTimeInMillis()).apply();
                    }
                }
                documentPasswordActivityCalled = false;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // One fetch at startup; if it fails, startRecoveryTask retries every minute until a fetch
        // succeeds.
        if (isFireBaseProject()) {
            FirebaseRemoteConfig firebaseRemoteConfig = getRemoteConfig();
            // The listener runs after onCreate returns, so code that runs early can still see
            // remoteConfigWasUpdated as false.
            firebaseRemoteConfig.fetch().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    firebaseRemoteConfig.activate();
                    remoteConfigWasUpdated = true;
                } else {
                    startRecoveryTask();
                }
            });
        }

        launchCityTimerTask();
    }

    /**
     * Once an hour, starting at once, a timer thread checks location settings. On success it
     * passes the request to cityHandler, which asks for location updates if fine location
     * permission is held. The first fix is turned into a locality and stored as
     * "default_city_value" through a second handler, and the callback then removes itself.
     */
    private void launchCityTimerTask() {
        final Timer cityTimer = new Timer();
        // Handler(Callback) binds to the looper of the thread running this method, here the main
        // thread from onCreate, so location requests and preference writes happen there rather
        // than on the Timer thread.
        final Handler cityHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                final LocationRequest request = (LocationRequest) msg.obj;
                final Handler handler = new Handler(new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message message) {
                        String city = (String) message.obj;
                        SharedPreferences preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
                        preferences.edit().putString("default_city_value", city).apply();
                        return false;
                    }
                });
                final FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(JotNotScannerApplication.this);
                // Without fine location permission this hour is skipped silently; the next timer
                // run checks again.
                if (MTScanPermissionsHandler.hasPermission(JotNotScannerApplication.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // A null looper makes the location client deliver results on the calling
                    // thread's looper, the main thread here.
                    locationClient.requestLocationUpdates(request, new LocationCallback() {

                        @Override
                        public void onLocationResult(@NonNull LocationResult locationResult) {
                            Location location = locationResult.getLastLocation();
                            Geocoder geocoder = new Geocoder(JotNotScannerApplication.this, Locale.getDefault());
                            try {
                                // Only one address is requested and only its locality is sent; an
                                // IOException from the geocoder skips the update but still reaches
                                // the removal below.
                                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                                if (addresses.size() > 0) {
                                    Message message = Message.obtain();
                                    message.obj = addresses.get(0).getLocality();
                                    handler.sendMessage(message);
                                }
                            } catch (IOException e) {
                            }
                            // Removing the callback after the first result turns the continuous
                            // request into a single fix per hour.
                            locationClient.removeLocationUpdates(this);
                        }
                    }, null);
                }
                return false;
            }
        });
        TimerTask cityTask = new TimerTask() {

            @Override
            public void run() {
                // The 5000 ms interval and 2000 ms fastest interval only matter until the first
                // result, since the callback removes itself after one.
                final LocationRequest request = new LocationRequest();
                request.setInterval(5000);
                request.setFastestInterval(2000);
                request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                builder.addLocationRequest(request);
                LocationSettingsRequest settingsRequest = builder.build();
                SettingsClient settingsClient = LocationServices.getSettingsClient(JotNotScannerApplication.this);
                settingsClient.checkLocationSettings(settingsRequest).addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {

                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Message message = Message.obtain();
                        message.obj = request;
                        cityHandler.sendMessage(message);
                    }
                });
            }
        };
        // A delay of 0 runs the first check at once; 60 * 60 * 1000 = 3600000 ms repeats it
        // hourly.
        cityTimer.schedule(cityTask, 0, 60 * 60 * 1000);
    }

    /**
     * Turns off both lock modes and overwrites the stored "manzana" string, each with its own
     * apply, then sets moveDialogCalled, which getMoveDialogCalled exposes.
     */
    private void resetDevicePassword() {
        SharedPreferences sharedPreferences = getSharedPreferences("preferences", 0);
        sharedPreferences.edit().putBoolean("app_password_on", false).apply();
        sharedPreferences.edit().putBoolean("mtscan_device_locked", false).apply();
        sharedPreferences.edit().putString("manzana", "").apply();
        moveDialogCalled = true;
    }

    /**
     * Only the cloud account screen is reloaded; reloadList runs on the calling thread, and any
     * exception is recorded rather than thrown.
     */
    public void refreshCloudScreen() {
        try {
            if (currentActivity instanceof CloudAccountActivity) {
                ((CloudAccountActivity) currentActivity).reloadList();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Writes the flag that onActivityResumed checks before it prompts for the app password.
     */
    public void setDevicePasswordCalled(boolean devicePasswordCalled) {
        this.devicePasswordCalled = devicePasswordCalled;
    }

    public void setMoveDialogCalled(boolean moveDialogCalled) {
        this.moveDialogCalled = moveDialogCalled;
    }

    /**
     * Each call starts its own Timer. It fetches on every tick, the first at once, until a fetch
     * succeeds or the flag is already set, then cancels itself. Example: if the tick at 0 fails
     * and the tick at 60000 ms succeeds, that success listener cancels the timer.
     */
    public void startRecoveryTask() {
        final Timer recoveryTimer = new Timer();
        TimerTask recoveryTask = new TimerTask() {

            @Override
            public void run() {
                if (!remoteConfigWasUpdated) {
                    FirebaseRemoteConfig firebaseRemoteConfig = getRemoteConfig();
                    firebaseRemoteConfig.fetch().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            firebaseRemoteConfig.activate();
                            remoteConfigWasUpdated = true;
                            recoveryTimer.cancel();
                        }
                    });
                } else {
                    recoveryTimer.cancel();
                }
            }
        };
        recoveryTimer.schedule(recoveryTask, 0, REMOTE_CONFIG_FETCH_TIME);
    }

    /**
     * In the lite variant the lock settings are reset without asking. Otherwise a dialog that
     * cannot be dismissed asks for confirmation. On confirm, the settings are reset,
     * useExternalStorage is set to true, documents are moved, and the activity is refreshed when
     * the move handler receives a message.
     */
    private void showDevicePasswordOffDialog(final Activity activity) {
        if (isLiteVersion()) {
            resetDevicePassword();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage(getString(R.string.device_password_removed));
            dialogBuilder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetDevicePassword();
                    ScanStorage.getInstance().useExternalStorage = true;
                    // The Handler is created inside the click listener on the main thread, so
                    // checkIfActivityNeedsRefresh runs there when a message reaches it.
                    ScannerFileUtils.moveDocuments(false, activity, new Handler(new Handler.Callback() {

                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            checkIfActivityNeedsRefresh(activity);
                            return false;
                        }
                    }));
                }
            });
            dialogBuilder.show();
        }
    }
}
