/*
 * Drives the main scan list screen. It loads scanned documents from the external and internal
 * document directories into a shared static list and shows them as a list or a grid. It also
 * handles selection mode, search, sorting, sharing, backup import and export, PDF generation,
 * Wi-Fi sharing and upgrade and rating prompts. Long transfers run on worker threads through one
 * static MTScanTransferHandler, whose type and state fields let handleState reopen or finish a
 * process after the activity is recreated; onPause detaches its dialog and activity.
 * populateDocumentList is the central refresh, reached from most activity results and from import
 * completion, and it ends by calling handleState.
 */
package com.teltatec.scanninglibrary.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraActivity;
import com.teltatec.scanninglibrary.android.document_controls.DocumentPasswordActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentActivity;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentAdapter;
import com.teltatec.scanninglibrary.android.eventtracking.JotNotException;
import com.teltatec.scanninglibrary.android.scannershareutils.ScannerShareHelper;
import com.teltatec.scanninglibrary.android.setting_controls.SettingsActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccount;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountFolderActivity;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.CloudAccountHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.CloudAccountFileInfo;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_helpers.CloudErrorNotificationHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.PathBuilder;
import unnamed.SearchViewHandler;
import unnamed.BitmapFileUtils;
import unnamed.SearchViewListener;
import unnamed.DocumentImportThread;
import unnamed.PdfGenerationThread;
import unnamed.DocumentExportThread;
import unnamed.WifiServer;
import unnamed.PurchaseHelper;
import unnamed.ScanStorage;
import unnamed.AppUtils;
import unnamed.DocumentDateComparator;
import unnamed.DocumentNameComparator;

@SuppressWarnings("rawtypes")
public class MTScanMainActivity extends AppCompatActivity implements SearchViewListener {
	/**
	 * Scan count at or above which checkUserPassedScanLimit returns true, which makes the upgrade
	 * banner appear.
	 */
	private final int SCANS_BEFORE_AD = 10;
	/**
	 * Event-source labels passed to purchase launches and analytics, so a purchase can be traced
	 * to the banner, the limit dialog or a menu item.
	 */
	private final String UPGRADE_BANNER_EVENT_SOURCE = "root_vc_upgrade_banner";
	private final String LIMIT_REACHED_EVENT_SOURCE = "root_vc_limit_reached_dialog";
	private final String MENU_EXPORT_UPGRADE_EVENT = "menu_vc_export_backup";
	private final String MENU_WIFI_SHARING_UPGRADE_EVENT = "menu_vc_wifi_sharing";
	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult branch on; other codes
	 * are used as literals inline, such as 1478 for the document screen and 1235 for the camera
	 * shortcut.
	 */
	private static final int CAMERA_PERMISSION_CODE = 6;
	private static final int POPULATE_DOCUMENT_REQUEST_CODE = 2;
	private static final int SETTINGS_REQUEST_CODE = 4422;
	private static final int PASSWORD_CHECK_REQUEST_CODE = 3243;
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 4;
	private static final int RESOLVE_INTENT_REQUEST_CODE = 8;
	private FloatingActionButton cameraView;
	private ProgressBar progressBar;
	private MTScanDocumentAdapter documentAdapter;
	/**
	 * Public and static, and replaced wholesale on each populateDocumentList call; adapters, the
	 * sorters and the rating check all read this one list.
	 */
	public static ArrayList<MTScanDocument> documentList;
	private ListView documentListView;
	private GridView documentGridView;
	/**
	 * True in list mode. setUpListView and setUpGridView set it, and createOverflowMenu clears it
	 * when the "list" preference is false.
	 */
	private boolean usingList = true;
	/**
	 * Static, so an in-progress import, export or PDF job and its state outlive a recreated
	 * activity; handleState in the new instance reads it to resume.
	 */
	private static MTScanTransferHandler exportHelper = new MTScanTransferHandler();
	private Menu menu;
	private LinearLayout selectionFooter;
	private RelativeLayout upgradeBanner;
	private RelativeLayout footerContainer;
	/**
	 * Toggled by changeState and the long-click listener; it decides which menu createOverflowMenu
	 * inflates and how the footer is laid out.
	 */
	private boolean isSelectionState = false;
	private TextView selectionView;
	/**
	 * Restored from saved state; while non-null, setUpListView and adjustGridViewSize pass it to
	 * the new adapter and call changeState to re-enter selection mode. clearTransferHandler sets
	 * it back to null.
	 */
	private ArrayList<Integer> selectedPositionList;
	private boolean purchaseVerified = false;
	/**
	 * Set true when verifyPurchase starts and false by purchaseVerificationHandler; the thread in
	 * showVerificationDialog spins until it turns false.
	 */
	private boolean verifyingPurchase = false;
	private PurchaseHelper purchaseHelper;
	/**
	 * Cleared on any activity result; the rating check in onResume runs only after that or when
	 * the intent carries check_rating.
	 */
	private boolean openedFirstTime = true;
	private String sourceString;
	private SharedPreferences sharedPreferences;
	private MTScanWifiSharingHelper wifiSharingHelper;
	/**
	 * Restored from saved state; handleState restarts Wi-Fi sharing once and then clears it.
	 */
	private boolean wasWifiSharing;
	/**
	 * Set with importUri when a backup file is picked (code 3333); onResume starts the import and
	 * clears it.
	 */
	private boolean importFromIntent;
	private Uri importUri;
	private boolean showSearchInMenu = true;
	private SearchViewHandler searchViewHandler = new SearchViewHandler();
	private boolean wasSearching;
	private File backUpFile = null;
	private ScannerErrorHandler scannerErrorHandler;
	/**
	 * Set by resolveIntent; after the unsupported-type error is dismissed, the list is reloaded
	 * only when this is set.
	 */
	private boolean importedFromOutside;
	/**
	 * Which share flow is open. It is saved across recreation: DOCUMENT makes the rebuilt adapter
	 * reopen sharing for the selected documents, and EXPORT makes handleState share the exported
	 * backup file again.
	 */
	public enum SharingType {
		DOCUMENT, IMPORT, EXPORT, NONE
	}
	private SharingType sharingType = SharingType.NONE;
	/**
	 * True while populateDocumentList runs; onResume skips its own handleState call while it is
	 * set, since populateDocumentList ends with that call.
	 */
	private boolean isPopulatingList = false;
	private boolean canCallUpload = true;


	/**
	 * Import protocol keyed on arg1. A value of 1 means an import finished and was registered, -1
	 * means it failed, and anything else (0 from resolveIntent, onResume and the test hooks)
	 * starts an import of importUri.
	 */
	private Handler importHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == 1){
				//import file registered
				importUri = null;
				// Clears the pending URI so onResume does not start the same import again, then
				// rebuilds the list so the new documents show.
				canCallUpload = false;
				populateDocumentList(false);
				if (exportHelper != null){
                    exportHelper.reset();
                }

                // Reloads the list again once the cloud helper signals; runOnUiThread is used
                // because the list views must be touched on the main thread.
                Handler populateHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                populateDocumentList(false);
                            }
                        });
                        return false;
                    }
                });

                Handler emptyHandler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        return false;
                    }
                });

                // The cloud helper receives the pending imports with the reload handler; the
                // second handler ignores its messages.
                CloudAccountHelper.getInstance(MTScanMainActivity.this).handleImports(populateHandler, emptyHandler);
            } else if (msg.arg1 == -1){
				//import failed
				importUri = null;
				// On failure the unsupported-type error is shown; its dismiss handler reloads the
				// list only for imports that came from an outside intent, and it clears that flag.
				scannerErrorHandler.showError(ScannerErrorHandler.Errors.UNSUPPORTED_IMPORT_TYPE,
					new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if (importedFromOutside){
								importedFromOutside = false;
								populateDocumentList(false);
							}
							return false;
						}
					}));
			}else {
				// Reset first, then attach this activity and importHandler so the import thread
				// reports back here; a null URI starts nothing.
				exportHelper.reset();
				Uri uri = importUri;
				exportHelper.activity = MTScanMainActivity.this;
				exportHelper.doneHandler = importHandler;
				if (uri != null) {
					String fileName = ScannerFileUtils.getFileName(uri, MTScanMainActivity.this);
					// The extension is the text after the last dot, and the whole name when there
					// is no dot: "backup.bjot" gives "bjot" and "scan" gives "scan". The match is
					// case-sensitive, so "BJOT" is rejected.
					String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
					String[] supportedExtensions = {"bjot", "jot"};
					boolean supported = false;
					for (int i = 0; i < 2; i++) {
						if (extension.equals(supportedExtensions[i])) {
							supported = true;
						}
					}

					if (supported) {
						// Marking the process as an import in its initial state lets handleState
						// resume it if the activity is recreated mid-import; prepareImport is told
						// whether the file is bjot or jot.
						exportHelper.processType = MTScanTransferHandler.ProcessType.IMPORT;
						exportHelper.processState = MTScanTransferHandler.ProcessState.IMPORT_INITIAL;
						exportHelper.cancelled = true;
						exportHelper.prepareImport(extension.equals("bjot"));
						new DocumentImportThread(exportHelper, extension, uri, fileName).start();
					} else {
						// Unsupported types are marked FAILED, recorded as a non-fatal exception
						// and reported through doneHandler, which is importHandler here.
						exportHelper.processState = MTScanTransferHandler.ProcessState.FAILED;
						FirebaseCrashlytics.getInstance().recordException(new JotNotException(
								exportHelper.activity.getString(R.string.import_bjot_error) + " file extension: " + extension));
						AnalyticsLogger.logEvent("non_fatal_event_occurred", null, exportHelper.activity);
						exportHelper.sendFailure(exportHelper.doneHandler);
					}
				}
			}
			return false;
		}
	});

	/**
	 * Puts the logo layout into the action bar's custom view. On Android 8.0 and later the logo
	 * image shows; on older versions the text view shows the app name plus a space in the bundled
	 * font. It is also called after search closes, to replace the search bar.
	 */
	private void addActionBarTitle(ActionBar actionBar) {
		LayoutInflater inflator = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.logo_layout, null);

		TextView logoTextView = (TextView) v.findViewById(R.id.logo_text);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			logoTextView.setVisibility(View.GONE);
			v.findViewById(R.id.logo_image).setVisibility(View.VISIBLE);
		} else {
			logoTextView.setText(getString(R.string.jotnot) + " ");
			Typeface typeface = ResourcesCompat.getFont(this, R.font.creampuff);
			logoTextView.setTypeface(typeface);
		}

		actionBar.setCustomView(v);
	}

	/**
	 * Merges every tag of the given documents into the serialized string list stored in the
	 * private file "Tags", on a background thread. A missing, unreadable or null list starts from
	 * empty, tags already present are skipped, and write errors are ignored.
	 */
	@SuppressWarnings({"unchecked"})
	private void addTagsToGlobalThread(final ArrayList<MTScanDocument> documentList) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<String> tagList = null;
				try {
					FileInputStream fis = openFileInput("Tags");
					ObjectInputStream ois = new ObjectInputStream(fis);
					tagList = (ArrayList<String>) ois.readObject();
					ois.close();
					if (tagList == null) {
						tagList = new ArrayList<>();
					}
				} catch(Exception e){
					e.printStackTrace();
					tagList = new ArrayList<>();
				}

				for (MTScanDocument document : documentList) {
					String[] tags = document.getTags();
					for (String tag : tags) {
						if (!tagList.contains(tag)) {
							tagList.add(tag);
						}
					}
				}

				try {
					FileOutputStream fos = openFileOutput("Tags", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(tagList);
					oos.close();
				} catch (Exception e) {}
			}
		}.start();
	}

	/**
	 * Fits as many preview cells as the screen allows and spreads the leftover width evenly.
	 * Example: width 1080 px and cell 300 px give 3 columns and 180 px excess, so 180/4 = 45 px
	 * per gap; if the minimum gap is 50 px, this drops to 2 columns, 480 px excess and 160 px gaps
	 * and padding.
	 */
	private void adjustGridViewSize(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float cellWidth = getResources().getDimension(R.dimen.grid_preview_width);
		// Integer truncation rounds down, so a partial cell never counts as a column.
		int columns = (int) ((float) metrics.widthPixels / cellWidth);
		int horizontalPadding = 0;
		if(columns > 1) {
			int excessWidth = (int) ((float) metrics.widthPixels - ((float) columns * cellWidth));
			int minimumSpace = (int) getResources().getDimension(R.dimen.grid_view_image_padding);
			if(excessWidth / (columns + 1) < minimumSpace) {
				columns--;
				excessWidth = (int) ((float) metrics.widthPixels - ((float) columns * cellWidth));
			}

			// With one column no spacing or padding is applied, and the adapter gets a padding of
			// 0.
			if(columns > 1){
				horizontalPadding = excessWidth / (columns + 1);
				documentGridView.setHorizontalSpacing(horizontalPadding);
				documentGridView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
			}
		}

		// A new adapter is built on each call, so selection is restored from selectedPositionList
		// rather than carried over from the previous adapter.
		documentAdapter = new MTScanDocumentAdapter(this, documentList, false, horizontalPadding, selectedPositionList);
		documentGridView.setAdapter(documentAdapter);
		documentGridView.setNumColumns(columns);

		// These restore steps match setUpListView: re-enter selection, reopen search, and reopen
		// document sharing if it was open before recreation.
		if (selectedPositionList != null){
			changeState();
		}

		if (wasSearching){
			initializeSearchView();
		}

		if (sharingType == SharingType.DOCUMENT) {
			documentAdapter.shareSelectedDocuments(shareDialogDismissHandler);
		}
	}

	/**
	 * Lays out the footer for the current selection state. The footer container holds both the
	 * selection footer and the upgrade banner, so its height is recomputed from whichever of the
	 * two is visible.
	 */
	private void changeToolbar(){
		if(!isSelectionState){
			// Leaving selection clears the selected documents, shrinks the footer to the banner's
			// height or hides it when there is no banner, and shows the camera button again.
			resetSelection();
			
			if (upgradeBanner.getVisibility() == View.VISIBLE){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerContainer.getLayoutParams();
				params.height = upgradeBanner.getHeight();
				footerContainer.setLayoutParams(params);
			} else {
				footerContainer.setVisibility(View.GONE);
			}

			cameraView.show();
		} else {
			footerContainer.setVisibility(View.VISIBLE);
			selectionFooter.setVisibility(View.VISIBLE);
			selectionView = (TextView) findViewById(R.id.select_all);
			// With zero or one document the toggle starts as "select none" instead of "select
			// all".
			if (documentList.size() <= 1){
				selectionView.setText(getString(R.string.select_none));
			}
			selectionView.setOnTouchListener(selectionListener);

			// Footer height is the share footer's height, plus the banner's current height when
			// the banner is showing.
			int selectionHeight = (int) getResources().getDimension(R.dimen.share_footer_height);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerContainer.getLayoutParams();

			if (upgradeBanner.getVisibility() == View.VISIBLE){
				params.height = upgradeBanner.getHeight() + selectionHeight;
			} else {
				params.height = selectionHeight;
			}

			footerContainer.setLayoutParams(params);

			cameraView.hide();
		}
	}

	/**
	 * Shows the upgrade banner once the stored scan count reaches the limit.
	 */
	private void checkShowUpgradeBanner(){
		// Seeds the stored count from the current list only while it is still 0. Example: 12
		// existing documents and no stored count store 12, which already meets the limit of 10.
		if (documentList.size() > 0 && sharedPreferences.getInt("scanned_documents", 0) == 0){
			sharedPreferences.edit().putInt("scanned_documents", documentList.size()).apply();
		}
		
		if (isSelectionState){
			selectionFooter.setVisibility(View.VISIBLE);
		}
		
		if (checkUserPassedScanLimit()){
			upgradeBanner.setVisibility(View.VISIBLE);
			footerContainer.setVisibility(View.VISIBLE);

			// The container is sized to hold the banner plus the selection footer when both are
			// visible.
			int bannerHeight = (int) getResources().getDimension(R.dimen.upgrade_banner_height);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerContainer.getLayoutParams();

			if (selectionFooter.getVisibility() == View.VISIBLE){
				params.height = selectionFooter.getHeight() + bannerHeight;
			} else {
				params.height = bannerHeight;
			}

			footerContainer.setLayoutParams(params);
		}
	}

	private boolean checkUserPassedScanLimit(){
		int numScans = sharedPreferences.getInt("scanned_documents", 0);

		return numScans >= SCANS_BEFORE_AD;
	}

	/**
	 * Drops any finished or stale transfer state and pending share before opening a document, so
	 * handleState does not reopen it later.
	 */
	private void clearTransferHandler(){
		if (exportHelper != null){
            exportHelper.reset();
        }
		sharingType = SharingType.NONE;
		selectedPositionList = null;
	}

	/**
	 * Registers two dynamic launcher shortcuts (Android 7.1 and later) that relaunch this activity
	 * with a camera_shortcut or import_shortcut extra. onResume acts on these extras, and
	 * isExportIntent excludes them so their ACTION_VIEW is not treated as a file import.
	 */
	private void createAppShortcuts(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
			ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
			if (shortcutManager != null){
				Intent scanPhotoIntent = new Intent(this, MTScanMainActivity.class);
				scanPhotoIntent.setAction(Intent.ACTION_VIEW);
				scanPhotoIntent.putExtra("camera_shortcut", true);

				ShortcutInfo newScanShortcut = new ShortcutInfo.Builder(this, "camera_shortcut")
						.setShortLabel(getString(R.string.app_shortcut_scan_from_camera))
						.setIcon(Icon.createWithResource(this, R.drawable.ic_mtscan_app_shorcut_camera))
						.setIntents(new Intent[] {scanPhotoIntent})
						.build();

				Intent addPhotoIntent = new Intent(this, MTScanMainActivity.class);
				addPhotoIntent.putExtra("import_shortcut", true);
				addPhotoIntent.setAction(Intent.ACTION_VIEW);

				ShortcutInfo addPhotoShortcut = new ShortcutInfo.Builder(this, "import_shortcut")
						.setShortLabel(getString(R.string.app_shortcut_scan_from_photos))
						.setIcon(Icon.createWithResource(this, R.drawable.ic_mtscan_app_shortcut_import))
						.setIntents(new Intent[] {addPhotoIntent})
						.build();

				shortcutManager.setDynamicShortcuts(Arrays.asList(newScanShortcut, addPhotoShortcut));
			}
		}
	}

	/**
	 * Shown when reading the launch intent throws; it is skipped when the activity is finishing,
	 * because showing a dialog on a finishing activity can fail.
	 */
	private void createIntentErrorDialog(){
		AlertDialog.Builder changeDialog = new AlertDialog.Builder(this);
		changeDialog.setMessage(getString(R.string.import_intent_exception));
		changeDialog.setPositiveButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				arg0.dismiss();
			}
		});

		if (!MTScanMainActivity.this.isFinishing()) {
			changeDialog.show();
		}
	}

	/**
	 * Builds the options menu for the current state: the main or lite menu outside selection, and
	 * the selection menu inside it. Item titles reflect the saved preferences.
	 */
	private void createOverflowMenu(final Menu menu){
		MenuItem menuItem;
		if (!isSelectionState) {
			if (!JotNotScannerApplication.isLiteVersion()) {
				getMenuInflater().inflate(R.menu.menu_mtscan_main_activity, menu);
			} else {
				getMenuInflater().inflate(R.menu.menu_mtscan_main_lite, menu);
			}

			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
			}

			// In grid mode the item offers the switch back to list view.
			if (!sharedPreferences.getBoolean("list", true)) {
				MenuItem listItem = menu.findItem(R.id.grid_view_option);
				listItem.setTitle(getString(R.string.list_view));
				listItem.setIcon(R.drawable.ic_list);
				AppUtils.mirrorMenuIcon(listItem);
				usingList = false;
			}

			// The sort item always names the order not in use. onOptionsItemSelected compares this
			// title to decide which sort to apply.
			if (!sharedPreferences.getBoolean("sort_by_date", true)) {
				menuItem = menu.findItem(R.id.sort);
				menuItem.setTitle(getString(R.string.sort_by_date));
			}

			// For users who have not upgraded, export and Wi-Fi sharing are labelled "pro" in red;
			// choosing them launches a purchase instead of running.
			if (!JotNotScannerApplication.didUserUpgraded()) {
				menuItem = menu.findItem(R.id.export_jotnot);
				SpannableString spanString = new SpannableString(getString(R.string.export_backup_file_pro));
				spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
				menuItem.setTitle(spanString);

				menuItem = menu.findItem(R.id.wifi_sharing);
				spanString = new SpannableString(getString(R.string.wifi_sharing) + " (" + getString(R.string.pro) + ")");
				spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, spanString.length(), 0);
				menuItem.setTitle(spanString);
				AppUtils.tintMenuIcon(menuItem, this, R.color.menu_icon_color);
			}

			menuItem = menu.findItem(R.id.generate_pdfs);
			AppUtils.mirrorMenuIcon(menuItem);
			AppUtils.tintMenuIcon(menuItem, this, R.color.menu_icon_color);
			// PDF generation is hidden while the app password preference is on.
			if (sharedPreferences.getBoolean("app_password_on", false)) {
				menuItem.setVisible(false);
			} else {
				menuItem.setVisible(true);
			}
			AppUtils.mirrorMenuIcon(menu.findItem(R.id.sort));
			AppUtils.tintMenuIcon(menu.findItem(R.id.sort), this, R.color.menu_icon_color);
		} else {
			getMenuInflater().inflate(R.menu.menu_mtscan_document_selection, menu);
			ActionBar actionBar = getSupportActionBar();
			// In selection mode the up arrow (set to the cancel icon in setActionBar) is shown
			// unless a search is open.
			if(actionBar != null && !searchViewHandler.isSearching()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// In right-to-left layouts the share icon is replaced with a mirrored copy and
				// tinted again.
				if (getResources().getBoolean(R.bool.is_right_to_left)) {
					Drawable drawableIcon = AppUtils.getMirroredDrawable(this, R.drawable.ic_share);
					shareItem.setIcon(drawableIcon);

					AppUtils.tintMenuIcon(shareItem, this, R.color.menu_icon_color);
				}
			}
		}

		JotNotScannerApplication.isLiteVersion();
		// The search item and the overflow item show together only when no search is open and
		// showSearchInMenu is set; a menu without a search item always shows the overflow item.
		menuItem = menu.findItem(R.id.search);
		if (menuItem != null){
			if (!searchViewHandler.isSearching() && showSearchInMenu){
				menuItem.setVisible(true);
				toggleOverflowMenu(menu, true);
			} else {
				menuItem.setVisible(false);
				toggleOverflowMenu(menu, false);
			}
		} else{
			toggleOverflowMenu(menu, true);
		}

		AppUtils.tintMenuIcon(menu.findItem(R.id.import_jotnot), this, R.color.menu_icon_color);
		AppUtils.tintMenuIcon(menu.findItem(R.id.export_jotnot), this, R.color.menu_icon_color);
		AppUtils.tintMenuIcon(menu.findItem(R.id.setting), this, R.color.menu_icon_color);
		AppUtils.tintMenuIcon(menu.findItem(R.id.grid_view_option), this, R.color.menu_icon_color);
		AppUtils.tintMenuIcon(menu.findItem(R.id.wifi_sharing), this, R.color.menu_icon_color);
	}

	/**
	 * Exports the whole shared list on a worker thread; nothing happens when the list is empty.
	 * The three handlers receive progress, delayed-saving errors and completion, and completion
	 * goes on to exportFinishedHandler.
	 */
	private void exportBackupFile(){
		if (documentList != null && documentList.size() > 0) {
			exportHelper.reset();
			exportHelper.completionHandler = exportFinishedHandler;

			ArrayList<MTScanDocument> exportList = MTScanMainActivity.documentList;
			Handler updateHandler = new Handler(new MTScanTransferHandler.ExportProgressCallback(exportHelper, this));
			Handler errorHandler = new Handler(new MTScanTransferHandler.DelayedSavingDialogCallback(exportHelper, this));
			Handler doneHandler = new Handler(new MTScanTransferHandler.ExportDoneCallback(exportHelper));
			Thread exportThread = new DocumentExportThread(exportHelper, exportList, updateHandler, errorHandler, doneHandler);

			// The lock is held while the process fields and progress dialog are set and until the
			// thread has started; handleState and onPause take the same lock around dialog
			// changes.
			exportHelper.acquireLock();
			exportHelper.processType = MTScanTransferHandler.ProcessType.EXPORT;
			exportHelper.activity = this;
			exportHelper.showProgressDialog(this, getString(R.string.exporting_documents_message), exportList.size());
			exportThread.start();
			exportHelper.lock.release();
		}
	}

	/**
	 * Wraps each entry in a document and keeps only those that pass verify(); a null or empty
	 * array yields an empty list.
	 */
	private ArrayList<MTScanDocument> getDocumentFromFileArray(File[] filesArray){
		ArrayList<MTScanDocument> tempList = new ArrayList<>();

		if (filesArray != null && filesArray.length > 0) {
			MTScanDocument dummyDocument;

			for (File file : filesArray) {
				dummyDocument = new MTScanDocument(file, false);
				if (dummyDocument.verify()) {
					tempList.add(dummyDocument);
				}
			}
		}

		return tempList;
	}

	private void handleCameraButtonClick(){
		JotNotScannerApplication.didUserUpgraded();
		launchCameraIntent();
	}

	/**
	 * Restores transfer or sharing state after the list is (re)built or the activity resumes.
	 * Wi-Fi sharing is restarted first, then an interrupted process is reattached and resumed, or
	 * a pending export share is reopened.
	 */
	private void handleState() {
		if (wasWifiSharing){
			startWifiSharing();
			wasWifiSharing = false;
		}

		// Entered unless an export share is pending, meaning sharingType is EXPORT or a finished
		// export exists; those cases fall to the branch that reshares exportHelper.file.
		if (sharingType != SharingType.EXPORT
				&& (!exportHelper.isFinished() || exportHelper.processType != MTScanTransferHandler.ProcessType.EXPORT)){
			// Only processes flagged cancelled and not finished are resumed; handlers and the
			// activity are reattached because onPause cleared the activity.
			if (exportHelper.cancelled && !exportHelper.isFinished()) {
				if (exportHelper.processType == MTScanTransferHandler.ProcessType.EXPORT) {
					exportHelper.completionHandler = exportFinishedHandler;
				} else if (exportHelper.processType == MTScanTransferHandler.ProcessType.IMPORT) {
					exportHelper.doneHandler = importHandler;
				}

				exportHelper.activity = this;

				// resume the interrupted process, ordinals follow the declaration order of the enums
				int processState = exportHelper.processState.ordinal();
				// Case 0 resumes an import, case 1 an export, case 2 PDF generation. For an
				// import, state 1 prepares the import again and then shows the dialog, state 2
				// only shows the dialog, state 4 finishes the process, and other states do
				// nothing.
				switch (exportHelper.processType.ordinal()) {
					case 0:
						if (processState == 1) {
							exportHelper.prepareImport(exportHelper.importType == MTScanTransferHandler.ImportType.BJOT);
						} else if (processState == 4) {
							exportHelper.finishProcess();
							break;
						} else if (processState != 2) {
							break;
						}

						// The progress dialog is rebuilt under the lock with the saved item count,
						// because onPause dismissed the old one.
						exportHelper.acquireLock();
						Activity importActivity = exportHelper.activity;
						exportHelper.showProgressDialog(importActivity, importActivity.getString(R.string.import_jot_message), exportHelper.itemCount);
						exportHelper.lock.release();
						break;
					case 1:
						// For an export, state 2 reopens the progress dialog; state 3 drops the
						// stale dialog and posts the resumed-saving callback; state 4 dismisses
						// any dialog and hands the exported file to completionHandler, which is
						// exportFinishedHandler.
						if (processState == 2) {
							exportHelper.acquireLock();
							Activity exportActivity = exportHelper.activity;
							exportHelper.showProgressDialog(exportActivity, exportActivity.getString(R.string.exporting_documents_message), exportHelper.itemCount);
							exportHelper.lock.release();
						} else if (processState == 3) {
							try {
								exportHelper.lock.acquire();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							exportHelper.dialog = null;
							exportHelper.lock.release();
							Activity failedActivity = exportHelper.activity;
							new Handler(new MTScanTransferHandler.ResumedSavingDialogCallback(exportHelper, failedActivity)).sendEmptyMessage(0);
						} else if (processState == 4) {
							File exportedFile = exportHelper.file;
							exportHelper.dismissDialog();
							if (exportHelper.completionHandler != null) {
								Message fileMsg = Message.obtain();
								fileMsg.obj = exportedFile;
								exportHelper.completionHandler.sendMessage(fileMsg);
							}
						}
						break;
					case 2:
						// For PDF generation, state 2 reopens the progress dialog and state 4
						// shows the finished result.
						if (processState == 2) {
							exportHelper.acquireLock();
							Activity pdfActivity = exportHelper.activity;
							exportHelper.showProgressDialog(pdfActivity, pdfActivity.getString(R.string.generating_pdfs), exportHelper.itemCount);
							exportHelper.lock.release();
						} else if (processState == 4) {
							exportHelper.showPdfGenerated();
						}
						break;
				}
			} else if (exportHelper.isFinished()) {
				// A finished process that was not flagged for resuming is simply reset.
				exportHelper.reset();
			}
		} else if (exportHelper.file != null){
			// Reopens the share sheet for the exported backup; dismissing it clears the share
			// state and resets the transfer handler.
			ScannerShareHelper shareHelper = new ScannerShareHelper(this, null);
			Handler shareDialogDismissHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					sharingType = SharingType.NONE;
					exportHelper.reset();
					return false;
				}
			});

			shareHelper.showForFile(exportHelper.file, null, shareDialogDismissHandler);
		}
	}

	/**
	 * Binds the views, hides the progress bar and the upgrade banner until checkShowUpgradeBanner
	 * decides, and sets up the action bar.
	 */
	private void initializeViews(){
		documentListView = (ListView) findViewById(R.id.document_list_view);
		documentGridView = (GridView) findViewById(R.id.document_grid_view);

		cameraView = (FloatingActionButton) findViewById(R.id.camera_option);
		cameraView.setOnClickListener(scanButtonListener);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		upgradeBanner = (RelativeLayout) findViewById(R.id.pro_upgrade_banner);
		upgradeBanner.setVisibility(View.GONE);
		upgradeBanner.setOnClickListener(upgradeBannerListener);

		selectionFooter = (LinearLayout) findViewById(R.id.selection_footer);
		footerContainer = (RelativeLayout) findViewById(R.id.footer_container);

		setActionBar();
	}

	/**
	 * True for an ACTION_VIEW or ACTION_SEND launch without a shortcut extra, meaning a file was
	 * sent in. Any exception or out-of-memory error while reading the intent shows an error dialog
	 * and leaves the result false.
	 */
	private boolean isExportIntent(){
		Intent intent = getIntent();
		boolean result = false;
		if(intent != null) {
			try {
				String intentAction = intent.getAction();
				if (intentAction != null && (intentAction.equals(Intent.ACTION_VIEW) || intentAction.equals(Intent.ACTION_SEND))
						&& !intent.hasExtra("camera_shortcut") && !intent.hasExtra("import_shortcut")) {
					result = true;
				}
			} catch (Exception | OutOfMemoryError e) {
				this.createIntentErrorDialog();
			}
		}

		return result;
	}

	/**
	 * requestPermission returns true when storage access is already granted; otherwise the camera
	 * starts from onRequestPermissionsResult under CAMERA_PERMISSION_CODE once the user grants it.
	 */
	private void launchCameraIntent(){
		if (MTScanPermissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this, CAMERA_PERMISSION_CODE))
		{
			ScannerIntentHelper.startCamera(this);
		}
	}

	/**
	 * Opens the document screen with code 1478, whose result reloads the list, and then releases
	 * the adapter's cached preview images.
	 */
	private void launchDocumentActivity(MTScanDocument document) {
		Intent intent = new Intent(this, MTScanDocumentActivity.class);
		ScannerIntentHelper.putDocumentExtra(intent, document);
		intent.putExtra("fromMain", true);
		startActivityForResult(intent, 1478);

		if (documentAdapter != null) {
			documentAdapter.recycleImages();
		}
	}

	/**
	 * Rebuilds the shared list from both document directories, external entries first, though the
	 * sort below sets the final order. Missing PDFs are regenerated here on the calling thread.
	 * The list is then sorted and shown by the saved preferences, tags are merged after layout,
	 * and stale cloud ids are cleaned. An empty list clears the list adapter and shows the empty
	 * view.
	 */
	private void populateDocumentList(boolean uploadPendingDocuments){
		isPopulatingList = true;

		File[] externalFilesArray = ScanStorage.getInstance().externalDocumentsDir.listFiles();
		File[] internalFilesArray = ScanStorage.getInstance().internalDocumentsDir.listFiles();
		ArrayList<MTScanDocument> tempList = getDocumentFromFileArray(externalFilesArray);
		tempList.addAll(getDocumentFromFileArray(internalFilesArray));

		documentList = tempList;

		if (!documentList.isEmpty()) {
			for (MTScanDocument doc : documentList) {
				File file = doc.getPDFFile();
				if (!file.exists()){
					doc.savePDF(this);
				}
			}

			findViewById(R.id.empty_view).setVisibility(View.GONE);
			boolean date = sharedPreferences.getBoolean("sort_by_date", true);
			if (date) {
				sortListByDate(false);
			} else {
				sortListByName(false);
				// Reaching the name sort means the preference is already false; it is written back
				// as false.
				PathBuilder.putBoolean(sharedPreferences, "sort_by_date", false);
			}

			boolean list = sharedPreferences.getBoolean("list", true);
			if (list) {
				setUpListView();
			} else {
				setUpGridView();
			}

			if (documentAdapter != null) {
				documentAdapter.notifyDataSetChanged();
			}

			// A one-shot layout listener defers the tag merge until the view has been laid out; it
			// removes itself, so each populate merges tags once.
			if (usingList && documentListView != null) {
				documentListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						addTagsToGlobalThread(documentList);
						documentListView.removeOnLayoutChangeListener(this);
					}
				});
			} else if (documentGridView != null) {
				documentGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						addTagsToGlobalThread(documentList);
						documentGridView.removeOnLayoutChangeListener(this);
					}
				});
			}

			CloudAccountHelper cloudAccountHelper = CloudAccountHelper.getInstance(this);
			if (canCallUpload || uploadPendingDocuments){
				canCallUpload = false;
			}

			cloudAccountHelper.cleanDocumentIds(documentList);
		} else {
			documentListView.setAdapter(null);
			findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
		}

		// handleState runs last so an interrupted transfer resumes against the rebuilt list and
		// adapter.
		handleState();
		isPopulatingList = false;
	}

	/**
	 * Restores the "select all" label and listener, deselects everything and hides the selection
	 * footer; it needs documentAdapter to exist.
	 */
	private void resetSelection(){
		selectionView = (TextView) findViewById(R.id.select_all);
		selectionView.setText(getString(R.string.select_all));
		selectionView.setOnTouchListener(selectionListener);

		documentAdapter.deselectAllDocuments();
		selectionFooter.setVisibility(View.GONE);
	}

	/**
	 * Reads the incoming file URI: ACTION_VIEW uses the intent data and ACTION_SEND uses
	 * EXTRA_STREAM, while other actions store null. With permission already granted, an arg1 0
	 * message starts the import right away.
	 */
	private void resolveIntent(){
		final Intent intent = getIntent();
		if(intent != null) {
			String action = intent.getAction();
			if(action != null) {
				Uri receivedUri = null;
				if(action.equals(Intent.ACTION_VIEW)){
					receivedUri =  intent.getData();
				} else if(action.equals(Intent.ACTION_SEND)){
					receivedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				}
				importUri = receivedUri;
				if(MTScanPermissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this, RESOLVE_INTENT_REQUEST_CODE)){
					Message importMsg = Message.obtain();
					importMsg.arg1 = 0;
					importHandler.sendMessage(importMsg);
				}
				// Marks the import as external so dismissing the failure dialog reloads the list.
				importedFromOutside = true;
			}
			// Replacing the intent with an empty one keeps later resumes and isExportIntent from
			// acting on the same file again.
			setIntent(new Intent());
		}
	}

	/**
	 * Sets the action bar icon, hides the default title in favour of the custom logo view, and
	 * uses the cancel icon for the up arrow shown in selection mode.
	 */
	private void setActionBar(){
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_add_page);
			actionBar.setIcon(drawable);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_mtscan_cancel);

			addActionBarTitle(actionBar);
		}
	}

	/**
	 * Switches to grid mode; adjustGridViewSize builds the grid adapter and restores selection,
	 * search and sharing.
	 */
	private void setUpGridView(){
		usingList = false;
		findViewById(R.id.document_list_view).setVisibility(View.GONE);
		documentGridView.setVisibility(View.VISIBLE);
		documentGridView.setOnItemClickListener(documentListGridListener);
		documentGridView.setOnItemLongClickListener(documentListGridLongClickListener);

		adjustGridViewSize();

		findViewById(R.id.main_activity_view).setBackgroundColor(ContextCompat.getColor(this, R.color.grid_view_background));
		findViewById(R.id.list_grid_container).setBackgroundColor(ContextCompat.getColor(this, R.color.grid_view_background));
	}

	/**
	 * Switches to list mode with a fresh list adapter; padding 0 because list rows need no grid
	 * spacing.
	 */
	private void setUpListView(){
		usingList = true;
		documentGridView.setVisibility(View.GONE);
		documentListView.setVisibility(View.VISIBLE);
		documentAdapter = new MTScanDocumentAdapter(this, documentList, true, 0, selectedPositionList);
		documentListView.setAdapter(documentAdapter);
		documentListView.setOnItemClickListener(documentListGridListener);
		documentListView.setOnItemLongClickListener(documentListGridLongClickListener);

		// A saved selection from before recreation puts the screen back into selection mode.
		if (selectedPositionList != null){
			changeState();
		}

		if (wasSearching){
			initializeSearchView();
		}

		if (sharingType == SharingType.DOCUMENT) {
			documentAdapter.shareSelectedDocuments(shareDialogDismissHandler);
		}

		findViewById(R.id.main_activity_view).setBackgroundColor(ContextCompat.getColor(this, R.color.background_color));
	}

	/**
	 * Non-cancelable prompt shown when the free limit is reached; the upgrade button launches a
	 * purchase whose result goes to upgradeHandler.
	 */
	private void showUpgradeDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.reached_free_limit));
		dialog.setMessage(getString(R.string.upgrade_dialog_message));
		dialog.setPositiveButton(getString(R.string.upgrade_to_pro), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				{
					purchaseHelper.launchPurchase(MTScanMainActivity.this, LIMIT_REACHED_EVENT_SOURCE, upgradeHandler);
				}
			}
		});
		dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		if (!this.isFinishing()) {
			dialog.show();
		}
	}

	/**
	 * Shows a non-cancelable message while a purchase check runs. A background thread waits until
	 * verifyingPurchase turns false, then posts to the main-thread handler, which dismisses the
	 * dialog and opens the camera if the purchase was verified or the upgrade dialog if not.
	 */
	private void showVerificationDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.purchase_verification_message));

		final Dialog dialog = builder.create();

		if (!this.isFinishing()) {
			dialog.show();
		}

		final Handler dismissDialogHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				dialog.dismiss();

				if (purchaseVerified){
					launchCameraIntent();
				} else{
					showUpgradeDialog();
				}
				return false;
			}
		});

		new Thread(){
			@Override
			public void run() {
				while (verifyingPurchase);
				dismissDialogHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Sorts newest first. The list is sorted by name first, and because Collections.sort is
	 * stable, documents with equal dates keep name order; reversing then puts them in descending
	 * name order.
	 */
	private void sortListByDate(boolean refreshList){
		if (documentList != null && documentList.size() > 1) {
			//sort by date, newest first
			sortListByName(false);
			Comparator<MTScanDocument> comparator = new DocumentDateComparator(this);
			Collections.sort(documentList, comparator);
			Collections.reverse(documentList);
			if(refreshList) {
				// In debug builds, a document named "Contract" is moved to the top after a
				// menu-triggered sort.
				if (JotNotScannerApplication.isDebug) {
					MTScanDocument document = null;

					for (MTScanDocument doc : documentList) {
						if (doc.getName(false).equals("Contract")) {
							document = doc;
							break;
						}
					}

					if (document != null) {
						documentList.remove(document);
						documentList.add(0, document);
					}
				}

				documentAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Lists of zero or one document are left as they are, and the adapter is not notified.
	 */
	private void sortListByName(boolean notifyAdapter){
		if (documentList != null && documentList.size() > 1){
			Comparator<MTScanDocument> comparator = new DocumentNameComparator();
			Collections.sort(documentList, comparator);

			if (notifyAdapter) {
				documentAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts the local HTTP server for Wi-Fi sharing when the active network is available,
	 * connected, of type "WIFI" and Wi-Fi is enabled; otherwise a dismissable "not connected"
	 * message is shown.
	 */
	private void startWifiSharing(){
		wifiSharingHelper = new MTScanWifiSharingHelper(this);
		final MTScanWifiSharingHelper sharingHelper = wifiSharingHelper;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		WifiManager wifiManager = (WifiManager) sharingHelper.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		NetworkInfo networkInfo = ((ConnectivityManager) sharingHelper.activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		boolean isWifiReady = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()
				&& wifiManager.isWifiEnabled() && networkInfo.getTypeName().equals("WIFI");

		if (isWifiReady) {
			View dialogView = sharingHelper.activity.getLayoutInflater().inflate(R.layout.mtscan_wifi_sharing_dialog_layout, null);
			TextView ipAddressText = (TextView) dialogView.findViewById(R.id.ip_address_text);
			WifiManager wm = (WifiManager) sharingHelper.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			int ipAddress = wm.getConnectionInfo().getIpAddress();
			// getIpAddress packs the address with its first octet in the lowest byte, so the bytes
			// are printed from low to high: an int whose low byte is 10 and high byte is 20 prints
			// "10.x.x.20".
			String ip = String.format("%d.%d.%d.%d",
					(ipAddress & 0xff),
					(ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff),
					(ipAddress >> 24 & 0xff));
			String urlText = "http://" + ip + ":";
			int port = 8080;
			urlText += port;

			ipAddressText.setText(urlText);

			builder.setView(dialogView);
			// The server is tied to the helper so the stop button and onDestroy can stop it, and
			// onSaveInstanceState can read sharingActive.
			WifiServer server = new WifiServer(port, sharingHelper);
			sharingHelper.server = server;
			server.activity = sharingHelper.activity;

			DialogInterface.OnClickListener stopSharingListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sharingHelper.server.stop();
					sharingHelper.sharingActive = false;
					dialog.dismiss();
				}
			};
			builder.setPositiveButton(sharingHelper.activity.getString(R.string.stop_sharing), stopSharingListener);
			// The dialog shows and sharingActive is set only when the server starts; an
			// IOException leaves no dialog and sharing inactive.
			try {
				sharingHelper.server.start();
				builder.show();
				sharingHelper.sharingActive = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			String message = sharingHelper.activity.getString(R.string.wifi_not_connected_message);
			builder.setMessage(message);

			String label = sharingHelper.activity.getString(R.string.dismiss);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			builder.setPositiveButton(label, listener);
			builder.show();
		}
	}

	/**
	 * Flips between list and grid, updates the menu item to offer the other mode, and saves the
	 * choice in "list". It relies on menu having been set by onCreateOptionsMenu.
	 */
	private void switchDocumentView(){
		if (!usingList) {
			setUpListView();
			MenuItem itemView = menu.findItem(R.id.grid_view_option);
			itemView.setTitle(getString(R.string.grid_view));
			itemView.setIcon(R.drawable.ic_grid);
			PathBuilder.putBoolean(sharedPreferences, "list", true);
			AppUtils.tintMenuIcon(itemView, this, R.color.menu_icon_color);
			AnalyticsLogger.logEvent("menu_tapped_list_view", null, this);
		} else {
			setUpGridView();
			MenuItem itemView = menu.findItem(R.id.grid_view_option);
			itemView.setTitle(getString(R.string.list_view));
			itemView.setIcon(R.drawable.ic_list);
			PathBuilder.putBoolean(sharedPreferences, "list", false);
			AppUtils.tintMenuIcon(itemView, this, R.color.menu_icon_color);
			AnalyticsLogger.logEvent("menu_tapped_grid_view", null, this);
		}
	}

	/**
	 * Shows or hides the overflow item; menus without one are left unchanged.
	 */
	private void toggleOverflowMenu(Menu menu, boolean show){
		MenuItem menuItem = menu.findItem(R.id.overflow_menu);

		if (menuItem != null){
			menuItem.setVisible(show);
		}
	}

	/**
	 * A long press enters selection mode: the adapter switches to its selection view, the menu is
	 * rebuilt as the selection menu, and the footer is laid out.
	 */
	private AdapterView.OnItemLongClickListener documentListGridLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
									   long arg3) {
			isSelectionState = true;
			documentAdapter.changeViewState(true);
			MTScanMainActivity.this.invalidateOptionsMenu();
			changeToolbar();
			return false;
		}
	};

	private View.OnClickListener upgradeBannerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//upgrade to premium version
			purchaseHelper.launchPurchase(MTScanMainActivity.this, UPGRADE_BANNER_EVENT_SOURCE, upgradeHandler);
		}
	};

	/**
	 * Pressing highlights the label. Releasing toggles all-or-none selection by comparing the
	 * label's current text with the "select all" string, then flips the label. The touch is always
	 * consumed.
	 */
	private View.OnTouchListener selectionListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(ContextCompat.getColor(MTScanMainActivity.this, R.color.blue_500));
					break;

				case MotionEvent.ACTION_UP:
					if (selectionView.getText().toString().equals(getString(R.string.select_all))){
						documentAdapter.selectAllDocuments();
						selectionView.setText(getString(R.string.select_none));
					} else {
						documentAdapter.deselectAllDocuments();
						selectionView.setText(getString(R.string.select_all));
					}
					break;
			}

			return true;
		}
	};

	private View.OnClickListener scanButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			handleCameraButtonClick();
		}
	};

	/**
	 * Protected documents go through startDocumentActivity, which asks for the password first;
	 * others open directly with code 1478.
	 */
	private AdapterView.OnItemClickListener documentListGridListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
								long arg3) {
			MTScanDocument document = documentList.get(position);
			if (document.checkIfProtected()) {
				startDocumentActivity(document);
				return;
			}
			Intent intent = new Intent(MTScanMainActivity.this, MTScanDocumentActivity.class);
			ScannerIntentHelper.putDocumentExtra(intent, document);
			intent.putExtra("fromMain", true);
			startActivityForResult(intent, 1478);

			if (documentAdapter != null){
				documentAdapter.recycleImages();
			}
		}
	};

	/**
	 * Result of a banner or limit-dialog purchase. Success (arg1 1) hides the banner, leaves the
	 * footer just tall enough for the selection footer or hides it, and logs the purchase. Any
	 * other result shows an "already purchased" dialog whose dismissal hides the banner the same
	 * way.
	 */
	private Handler upgradeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == 1){
				upgradeBanner.setVisibility(View.GONE);
				if (selectionFooter.getVisibility() == View.VISIBLE){
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerContainer.getLayoutParams();
					params.height = selectionFooter.getHeight();
					footerContainer.setLayoutParams(params);
				} else{
					footerContainer.setVisibility(View.GONE);
				}
				AnalyticsLogger.logEventWithSource("upgrade_to_pro_purchased", UPGRADE_BANNER_EVENT_SOURCE, MTScanMainActivity.this);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(MTScanMainActivity.this);
				builder.setCancelable(false);
				builder.setMessage(MTScanMainActivity.this.getString(R.string.already_purchased_update));
				String buttonLabel = MTScanMainActivity.this.getString(R.string.dismiss);
				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						upgradeBanner.setVisibility(View.GONE);
						if (selectionFooter.getVisibility() == View.VISIBLE){
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerContainer.getLayoutParams();
							params.height = selectionFooter.getHeight();
							footerContainer.setLayoutParams(params);
						} else{
							footerContainer.setVisibility(View.GONE);
						}
					}
				};
				builder.setPositiveButton(buttonLabel, closeListener);

				if (!MTScanMainActivity.this.isFinishing()) {
					builder.show();
				}
			}

			// The menu is rebuilt in both cases so the red "pro" labels reflect the new state.
			MTScanMainActivity.this.invalidateOptionsMenu();
			return false;
		}
	});

	/**
	 * Receives the exported backup File in msg.obj. It opens the share sheet, deletes the internal
	 * working directory and sets sharingType to EXPORT, so a recreated activity reopens the share;
	 * dismissing the share clears both.
	 */
	private Handler exportFinishedHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			backUpFile = (File) msg.obj;
			ScannerShareHelper shareHelper = new ScannerShareHelper(MTScanMainActivity.this, null);

			Handler shareDialogDismissHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					sharingType = SharingType.NONE;
					if (exportHelper != null) {
						exportHelper.reset();
					}
					return false;
				}
			});

			shareHelper.showForFile(backUpFile, null, shareDialogDismissHandler);
			ScannerFileUtils.deleteInternalDirectory();
			sharingType = SharingType.EXPORT;
			return false;
		}
	});

	/**
	 * Clears the pending document share when its dialog closes, so recreation stops reopening it.
	 */
	private Handler shareDialogDismissHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			sharingType = SharingType.NONE;
			return false;
		}
	});

	/**
	 * Result of verifyPurchase. Success (arg1 1) marks the user as paid, saves "upgraded" and
	 * rebuilds the menu; any other result leaves the purchase unverified. Both clear
	 * verifyingPurchase, which releases the waiting thread in showVerificationDialog.
	 */
	private Handler purchaseVerificationHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == 1){
				JotNotScannerApplication.setUserPaid(true);
				sharedPreferences.edit().putBoolean("upgraded", true).apply();
				purchaseVerified = true;
				verifyingPurchase = false;
				MTScanMainActivity.this.invalidateOptionsMenu();
			} else {
				verifyingPurchase = false;
				purchaseVerified = false;
			}
			return false;
		}
	});

	/**
	 * Public entry for starting a purchase from elsewhere; msg.obj must be the event-source
	 * String, which is kept for logging when the purchase succeeds.
	 */
	public Handler initializeUpgradeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			sourceString = (String) msg.obj;
			if (purchaseHelper == null){
				purchaseHelper = new PurchaseHelper();
			}
			purchaseHelper.launchPurchase(MTScanMainActivity.this, sourceString, postUpgradeHandler);
			return false;
		}
	});

	/**
	 * On a successful purchase (arg1 1), logs it with sourceString, refreshes the adapter's share
	 * helper and rebuilds the menu to drop the "pro" labels.
	 */
	private Handler postUpgradeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == 1){
				AnalyticsLogger.logEventWithSource("upgrade_to_pro_purchased", sourceString, MTScanMainActivity.this);
				documentAdapter.updateShareHelper();
				MTScanMainActivity.this.invalidateOptionsMenu();
			}
			return false;
		}
	});

	/**
	 * Passing false sets the label to "select none", passing true sets it to "select all"; nothing
	 * happens before selectionView has been bound.
	 */
	public void changeSelectionText(boolean selectNone){
		if (!selectNone) {
			if (selectionView != null){
				selectionView.setText(getString(R.string.select_none));
			}
		} else {
			if (selectionView != null) {
				selectionView.setText(getString(R.string.select_all));
			}
		}
	}

	/**
	 * Toggles selection mode, then relays out the footer and rebuilds the menu. Outside a search,
	 * entering selection clears the search and hides the search item; leaving selection always
	 * shows the search item again.
	 */
	public void changeState(){
		isSelectionState = !isSelectionState;
		changeToolbar();
		this.invalidateOptionsMenu();

		if (documentList == null || documentList.isEmpty()){
			findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
		}

		if (searchViewHandler.isSearching()) {
			if (isSelectionState){
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null){
					actionBar.setDisplayHomeAsUpEnabled(false);
				}
			} else if (!searchViewHandler.isSearching()) {
				if (searchViewHandler.searchView != null && searchViewHandler.searchView.isSearchOpen()){
					searchViewHandler.searchView.setQuery(SearchViewHandler.currentQuery, true);
					searchViewHandler.searchView.showSearch();
				}

				showSearchInMenu = true;
				MTScanMainActivity.this.invalidateOptionsMenu();
			}
		} else {
			searchViewHandler.clearSearch();
			showSearchInMenu = false;
			MTScanMainActivity.this.invalidateOptionsMenu();
		}

		if (!isSelectionState){
			showSearchInMenu = true;
			MTScanMainActivity.this.invalidateOptionsMenu();
		}
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any returning activity counts as the screen having been used, which allows the rating
		// check in onResume.
		openedFirstTime = false;
		// Password results are consumed by the helper before any other handling.
		if (ScannerIntentHelper.handlePasswordResult(this, requestCode, resultCode)){
			return;
		}

		if(resultCode == Activity.RESULT_OK) {
			if (requestCode == 3333) {
				//remember the uri, it is imported on resume
				importFromIntent = true;
				// The picked backup is only remembered here; onResume starts the import, after
				// this activity is in the foreground.
				importUri = intent.getData();
			} else if (requestCode == 2345 || requestCode == 1235) {
				//got an image to crop
				Intent newIntent = new Intent(this, CornerSelectionActivity.class);
				// Picked images (2345) and images returned from the camera shortcut (1235) go to
				// corner selection to be cropped.
				newIntent.putExtra("image_uri", intent.getData().toString());
				newIntent.putExtra("fromMain", true);
				startActivity(newIntent);
			} else if(requestCode == 1478) {
				//returned from document view screen
				populateDocumentList(false);
			} else if(requestCode == 3216){
				purchaseHelper.activityResultHandler.handleActivityResult(requestCode, resultCode, intent);
			} else if (requestCode == PASSWORD_CHECK_REQUEST_CODE) {
				MTScanDocument document = ScannerIntentHelper.getDocumentFromIntent(intent);
				launchDocumentActivity(document);
			} else if (requestCode == SETTINGS_REQUEST_CODE){
				populateDocumentList(false);
			} else if (requestCode == 9999){
				ArrayList<String> matches = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
				if (matches != null && matches.size() > 0){
					String result = matches.get(0);
					if (result != null && !result.isEmpty()){
					}
				}
			} else if (requestCode == 7731){
				// Uploads the selected documents to the cloud folder chosen in the picker; only
				// failures are handled, and the success handler ignores its messages.
				final MTScanTransferHandler transferHandler = new MTScanTransferHandler();
				CloudAccountFileInfo folderInfo = intent.getParcelableExtra("folder_info");
				final String folderId = folderInfo.fileId;
				ArrayList<MTScanDocument> selectedDocuments = documentAdapter.getSelectedDocumentsList();

				Handler failHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(@NonNull Message msg) {
						transferHandler.hideDialog(MTScanMainActivity.this);
						// The failure map's keys are error types, and each maps to the list of
						// affected file names.
						HashMap<String, List<String>> failMap =  (HashMap<String, List<String>>) msg.obj;
						if (failMap != null && !failMap.isEmpty()){
							ScannerErrorHandler errorHandler = new ScannerErrorHandler(MTScanMainActivity.this);
							CloudAccount account = CloudAccountFolderActivity.account;
							errorHandler.errorMap = failMap;

							// pick the first error type present in the map
							String errorType = "authentication";
							// Priority is authentication, then file_upload, file_conflict,
							// rename_failed. A map with none of these keys ends with
							// "file_upload", and errorFiles is then null.
							if (!failMap.containsKey("authentication")) {
								errorType = "file_upload";
								if (!failMap.containsKey("file_upload")) {
									if (failMap.containsKey("file_conflict")) {
										errorType = "file_conflict";
									} else if (failMap.containsKey("rename_failed")) {
										errorType = "rename_failed";
									}
								}
							}

							errorHandler.errorType = errorType;
							errorHandler.errorFiles = failMap.get(errorType);
							errorHandler.folderId = folderId;
							errorHandler.showErrors(true);
						}
						return false;
					}
				});

				Handler emptyHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						return false;
					}
				});
				transferHandler.uploadDocuments(this, selectedDocuments, folderId, emptyHandler, failHandler, false);
			}
		} else {
			// A cancelled shortcut camera (1235) also clears the intent so the shortcut does not
			// fire again; every non-OK result reloads the list.
			if(requestCode == 1235){
				setIntent(new Intent());
			}
			populateDocumentList(false);
			if(requestCode == 3216){
				purchaseHelper.activityResultHandler.handleActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	/**
	 * Back first leaves selection mode, then closes an open search, and only then leaves the
	 * activity.
	 */
	@Override
	public void onBackPressed(){
		if (isSelectionState){
			changeState();
			documentAdapter.changeViewState(false);
			searchViewHandler.clearSearch();
		} else if (searchViewHandler.isSearching()){
			searchViewHandler.clearSearch();
			invalidateOptionsMenu();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Saved state is restored before the list is populated, because setUpListView and
	 * adjustGridViewSize read selectedPositionList, wasSearching and sharingType while building
	 * the adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mtscan_main);

		sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		scannerErrorHandler = new ScannerErrorHandler(this);
		purchaseHelper = new PurchaseHelper();

		initializeViews();

		createAppShortcuts();

		if (savedInstanceState != null) {
			selectedPositionList = savedInstanceState.getIntegerArrayList("selectedPositions");
			wasWifiSharing = savedInstanceState.getBoolean("was_wifi_sharing");
			wasSearching = savedInstanceState.getBoolean("search_open");
			sharingType = (SharingType) savedInstanceState.getSerializable("sharing_type");
		}

		// A file sent in is imported instead of the list being loaded here; otherwise, once
		// storage permission is granted, the list loads and a purchase check starts for
		// non-upgraded users who have documents.
		if (isExportIntent()) {
			resolveIntent();
		} else {
			if (MTScanPermissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this, POPULATE_DOCUMENT_REQUEST_CODE)) {
				populateDocumentList(true);

				if (documentList != null && !documentList.isEmpty() && !JotNotScannerApplication.didUserUpgraded()) {
					purchaseHelper.verifyPurchase(this, purchaseVerificationHandler);
					verifyingPurchase = true;
				}
			}
		}

		Intent intent = getIntent();
		if (intent.hasExtra("cloud_notification_type")) {
			CloudErrorNotificationHandler.getInstance().clearNotificationType(intent.getStringExtra("cloud_notification_type"));
		}

		// A cloud-account notification opens settings once; the intent is replaced first so a
		// recreated activity does not reopen it.
		if (intent.getBooleanExtra("cloud_account_notification", false)){
			intent = new Intent();
			setIntent(intent);
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			settingsIntent.putExtra("cloud_account_notification", true);
			startActivity(settingsIntent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so switchDocumentView can update the view-mode item later.
		this.menu = menu;
		createOverflowMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// Preview images and the Wi-Fi server are released before the activity goes away.
		if (documentAdapter != null) {
			documentAdapter.recycleImages();
		}

		if (wifiSharingHelper != null && wifiSharingHelper.server != null) {
			wifiSharingHelper.server.stop();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.setting) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivityForResult(intent, SETTINGS_REQUEST_CODE);
			AnalyticsLogger.logEvent("menu_tapped_settings", null, this);

		} else if (itemId == R.id.grid_view_option) {
			// Switching needs at least one document, since populateDocumentList builds the views
			// only for a non-empty list.
			if (documentList != null && documentList.size() >= 1){
				switchDocumentView();
			}
		} else if (itemId == R.id.import_jotnot) {
			if (MTScanPermissionsHandler.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this, WRITE_EXTERNAL_STORAGE_REQUEST_CODE)) {
				ScannerIntentHelper.importBackup(this);
			}
			AnalyticsLogger.logEvent("menu_tapped_import_backup", null, this);
		} else if (itemId == R.id.export_jotnot) {
			if (JotNotScannerApplication.didUserUpgraded()) {
				exportBackupFile();
				AnalyticsLogger.logEvent("menu_tapped_export_backup", null, this);
			} else {
				if (purchaseHelper == null){
					purchaseHelper = new PurchaseHelper();
				}
				purchaseHelper.launchPurchase(MTScanMainActivity.this, MENU_EXPORT_UPGRADE_EVENT, postUpgradeHandler);
			}
		} else if (itemId == android.R.id.home) {
			isSelectionState = false;
			showSearchInMenu = true;
			MTScanMainActivity.this.invalidateOptionsMenu();
			changeToolbar();
			documentAdapter.changeViewState(false);
		} else if (itemId == R.id.generate_pdfs){
			// Generates PDFs for the whole list on a worker thread. The state is PENDING and the
			// item count is stored so handleState can rebuild the dialog after recreation; as with
			// export, the lock covers setup until the thread starts.
			exportHelper.activity = this;
			if (documentList != null && !documentList.isEmpty()) {
				Handler pdfHandler = new Handler(new MTScanTransferHandler.PdfGeneratedCallback(exportHelper));
				Thread pdfThread = new PdfGenerationThread(exportHelper, documentList, pdfHandler);
				if (!exportHelper.activity.isFinishing()) {
					exportHelper.acquireLock();
					exportHelper.processType = MTScanTransferHandler.ProcessType.GENERATING_PDF;
					exportHelper.processState = MTScanTransferHandler.ProcessState.PENDING;
					exportHelper.itemCount = documentList.size();
					exportHelper.cancelled = true;
					Activity pdfActivity = exportHelper.activity;
					exportHelper.showProgressDialog(pdfActivity, pdfActivity.getString(R.string.generating_pdfs), documentList.size());
					pdfThread.start();
					exportHelper.lock.release();
				}
			}

			AnalyticsLogger.logEvent("menu_tapped_generate_pdfs", null, this);
        } else if (itemId == R.id.sort) {
			// The current title decides the action: a title of "sort by date" sorts by date and
			// then offers "sort by name", and the reverse for name.
			if (item.getTitle().equals(getString(R.string.sort_by_date))) {
				sortListByDate(true);
				item.setTitle(getString(R.string.sort_by_name));
				PathBuilder.putBoolean(sharedPreferences, "sort_by_date", true);
				AnalyticsLogger.logEvent("menu_tapped_sort_by_date", null, this);
			} else {
				sortListByName(true);
				item.setTitle(getString(R.string.sort_by_date));
				PathBuilder.putBoolean(sharedPreferences, "sort_by_date", false);
				AnalyticsLogger.logEvent("menu_tapped_sort_by_name", null, this);
			}
		} else if (itemId == R.id.share){
			sharingType = SharingType.DOCUMENT;
			documentAdapter.shareSelectedDocuments(shareDialogDismissHandler);
		} else if (itemId == R.id.delete){
			documentAdapter.showDeletionDialog();
		} else if (itemId == R.id.search){
			if (documentAdapter != null && documentList != null && documentList.size() > 0) {
				initializeSearchView();
			}
		} else if (itemId == R.id.wifi_sharing){
			if (JotNotScannerApplication.didUserUpgraded()){
				startWifiSharing();
				AnalyticsLogger.logEvent("menu_tapped_wifi_sharing", null, this);
			} else {
				if (purchaseHelper == null){
					purchaseHelper = new PurchaseHelper();
				}
				purchaseHelper.launchPurchase(MTScanMainActivity.this, MENU_WIFI_SHARING_UPGRADE_EVENT, postUpgradeHandler);
			}
		}

		// Every item is also passed to the superclass handler, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The progress dialog is dismissed and dropped under the lock, and the activity is detached;
	 * handleState and the start paths reattach an activity before showing a dialog again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		exportHelper.acquireLock();
		exportHelper.dismissDialog();
		exportHelper.dialog = null;
		exportHelper.lock.release();
		exportHelper.activity = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An empty result array (a cancelled request) counts as denied; for the populate request
		// the empty view is shown so the screen is not blank.
		if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
			if (requestCode == POPULATE_DOCUMENT_REQUEST_CODE){
				findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			}

			if (requestCode == CAMERA_PERMISSION_CODE){
				MTScanPermissionsHandler.onPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE, this, requestCode);
			} else {
				MTScanPermissionsHandler.onPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE, this, requestCode);
			}
		} else {
			// On a grant, document storage is initialized before the action the permission was
			// requested for is retried.
			if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE){
				AnalyticsLogger.logEvent("user_gave_storage_permission", null, this);
				JotNotScannerApplication.get().initializeDocumentStorage();
				ScannerIntentHelper.importBackup(this);
			} else if (requestCode == CAMERA_PERMISSION_CODE) {
				AnalyticsLogger.logEvent("user_gave_storage_permission", null, this);
				JotNotScannerApplication.get().initializeDocumentStorage();
				ScannerIntentHelper.startCamera(this);
			} else if (requestCode == POPULATE_DOCUMENT_REQUEST_CODE){
				AnalyticsLogger.logEvent("user_gave_storage_permission", null, this);
				JotNotScannerApplication.get().initializeDocumentStorage();
				populateDocumentList(false);

				if (documentList != null && !documentList.isEmpty() && !JotNotScannerApplication.didUserUpgraded()) {
					purchaseHelper.verifyPurchase(this, purchaseVerificationHandler);
					verifyingPurchase = true;
				}
			} else if (requestCode == RESOLVE_INTENT_REQUEST_CODE){
				JotNotScannerApplication.get().initializeDocumentStorage();
				resolveIntent();
			}
		}
	}

	/**
	 * On resume, a pending picked import starts, the banner or selection footer is refreshed, the
	 * rating prompt may show, transfer state is resumed, and launcher shortcuts are acted on.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (importUri != null && importFromIntent){
			importFromIntent = false;
			Message importMsg = Message.obtain();
			importMsg.arg1 = 0;
			importHandler.sendMessage(importMsg);
		}
		
		if (documentList != null){
			// Non-upgraded users without a pending import get the banner check; otherwise the
			// selection footer and adapter selection view are restored, or the footer is hidden.
			if (!JotNotScannerApplication.didUserUpgraded() && importUri == null) {
				checkShowUpgradeBanner();
			} else {
				if (isSelectionState) {
					selectionFooter.setVisibility(View.VISIBLE);
					if (documentAdapter != null) {
						documentAdapter.changeViewState(true);
					}
				} else {
					footerContainer.setVisibility(View.GONE);
				}

				// The rating check works on a copy of the list and the "preferences" store.
				if (!openedFirstTime || this.getIntent().getBooleanExtra("check_rating", false)) {
					MTScanRatingLayoutHelper ratingHandler = new MTScanRatingLayoutHelper(this);
					List<MTScanDocument> ratingDocuments = new ArrayList<>(documentList);
					SharedPreferences ratingPreferences = ratingHandler.activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
					int savedVersion = ratingPreferences.getInt("version", 0);
					int currentVersion = JotNotScannerApplication.VERSION_CODE;

					// When a remote-config experiment is available, it picks how recent the last
					// scan must be: one day, one week, or one hour by default. Otherwise
					// ratingInterval keeps its current value.
					if (JotNotScannerApplication.get().isFireBaseProject()) {
						String experiment = JotNotScannerApplication.get().getRemoteConfig().getString("rating_prompt_experiment");
						if (!JotNotScannerApplication.isDebug) {
							FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
							if (analytics != null) {
								analytics.setUserProperty("rating_prompt_experiment", experiment);
							}
						}

						// how recent the last scan has to be for the rating prompt
						switch (experiment) {
							case "one_day":
								MTScanRatingLayoutHelper.ratingInterval = 86400000L;
								break;
							case "one_week":
								MTScanRatingLayoutHelper.ratingInterval = 604800000L;
								break;
							default:
								MTScanRatingLayoutHelper.ratingInterval = 3600000L;
								break;
						}
					}

					MTScanRatingLayoutHelper.ratingShown = ratingPreferences.getBoolean("rating_shown", false);
					Activity ratingActivity = ratingHandler.activity;

					boolean recentScan = false;
					// The last scan time is checked only when there are at least two documents.
					// Sorting here reorders a copy, so the shared documentList keeps its order.
					if (ratingDocuments.size() >= 2) {
						Collections.sort(ratingDocuments, new DocumentDateComparator(ratingActivity));
						Collections.reverse(ratingDocuments);
						long lastScanTime = AppUtils.newestFileDate(ratingDocuments.get(0).getDocumentFile()).getTime();
						// The scan is recent when the newest file of the newest document lies
						// within ratingInterval of now, in either direction.
						recentScan = Math.abs(System.currentTimeMillis() - lastScanTime) <= MTScanRatingLayoutHelper.ratingInterval;
					}

					boolean newVersion = savedVersion < currentVersion;
					MTScanRatingLayoutHelper.sameVersion = !newVersion;
					String noRatingType = ratingPreferences.getString("scanner_no_rating_type", "");

					boolean reminderDue = false;
					// After the prompt has been shown and a no-rating reason saved, a reminder is
					// due after 365 days from the check date when the reason is "declined", or
					// after 3 days from the dismiss date for any other reason.
					if (MTScanRatingLayoutHelper.ratingShown && !noRatingType.isEmpty()) {
						int waitDays;
						String dateKey;
						if (noRatingType.equals("declined")) {
							waitDays = 365;
							dateKey = "scanner_rating_check_date";
						} else {
							waitDays = 3;
							dateKey = "scanner_rating_dismiss_date";
						}

						String savedDate = ratingPreferences.getString(dateKey, "");
						if (!savedDate.isEmpty()) {
							SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
							try {
								Date date = format.parse(savedDate);
								Calendar savedCalendar = Calendar.getInstance();
								savedCalendar.setTime(date);
								Calendar now = Calendar.getInstance();
								// Whole days are counted by integer division: a date saved three
								// days and two hours ago gives 3, which meets a 3-day wait. When
								// the reminder is due, the date is reset to today so the next wait
								// starts now; a missing date never makes it due.
								reminderDue = (now.getTimeInMillis() - savedCalendar.getTimeInMillis()) / 86400000L >= waitDays;
								String today = format.format(now.getTime());
								if (reminderDue) {
									ratingActivity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString(dateKey, today).apply();
								}
							} catch (ParseException e) {
								FirebaseCrashlytics.getInstance().recordException(e);
								AnalyticsLogger.logEvent("non_fatal_event_occurred", null, ratingActivity);
							}
						}
						newVersion = false;
					}

					// The prompt shows when a recent scan exists and it was never shown, when it
					// was shown without a saved reason but the app version is newer and a scan is
					// recent, or when a reminder is due.
					if (recentScan && !MTScanRatingLayoutHelper.ratingShown
							|| MTScanRatingLayoutHelper.ratingShown && noRatingType.isEmpty() && newVersion && recentScan
							|| reminderDue) {
						// The current version is stored so the same version does not prompt again
						// through the version clause; a newer version gets the re-rate message.
						ratingPreferences.edit().putInt("version", currentVersion).apply();
						MTScanRatingLayoutHelper.ratingStep = 0;
						if (!MTScanRatingLayoutHelper.sameVersion) {
							ratingHandler.messageText.setText(ratingHandler.activity.getString(R.string.rating_dialog_rerate_initial_message));
						}
						ratingHandler.positiveButton.setOnClickListener(ratingHandler.positiveListener);
						ratingHandler.negativeButton.setOnClickListener(ratingHandler.negativeListener);
						ratingHandler.dismissButton.setOnClickListener(ratingHandler.dismissListener);
						ratingHandler.ratingLayout.setVisibility(View.VISIBLE);
						MTScanRatingLayoutHelper.markRatingShown(ratingHandler.activity);
					}
				}
			}
		}
		
		this.invalidateOptionsMenu();

		// Skipped while populateDocumentList runs, since that method calls handleState itself.
		if (!isPopulatingList) {
			handleState();
		}

		Intent launchCameraIntent = getIntent();
		if(launchCameraIntent != null) launchCameraIntent.getBooleanExtra("camera_shortcut", false);

		// A shortcut launch for non-upgraded users goes through the permission check and camera
		// start. Upgraded users go to the camera screen with both flags, and the result returns
		// under 1235.
		if (getIntent().getBooleanExtra("camera_shortcut", false) ||
				getIntent().getBooleanExtra("import_shortcut", false)){
			if (!JotNotScannerApplication.didUserUpgraded()) {
				handleCameraButtonClick();
			} else {
				Intent newIntent = new Intent(this, ScannerCameraActivity.class);
				newIntent.putExtra("camera_shortcut", getIntent().getBooleanExtra("camera_shortcut", false));
				newIntent.putExtra("import_shortcut", getIntent().getBooleanExtra("import_shortcut", false));
				// The camera_shortcut and import_shortcut flags are cleared and the action removed,
				// so a later resume does not launch the camera again.
				setIntent(getIntent().putExtra("camera_shortcut", false).putExtra("import_shortcut", false).setAction(null));
				startActivityForResult(newIntent, 1235);
			}
		}
	}

	/**
	 * Saves the selection, Wi-Fi sharing, search and share state that onCreate restores; each
	 * boolean key is written only when true.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (isSelectionState) {
			outState.putIntegerArrayList("selectedPositions", documentAdapter.getSelectedPositions());
		}

		if (wifiSharingHelper != null && wifiSharingHelper.sharingActive){
			outState.putBoolean("was_wifi_sharing", true);
		}

		if (searchViewHandler.isSearching()) {
			outState.putBoolean("search_open", true);
		}

		outState.putSerializable("sharing_type", sharingType);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean handleQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean handleQueryTextChanged(String newText) {
		// Each keystroke filters the adapter; returning true marks the change as handled.
		documentAdapter.getFilter().filter(newText);
		return true;
	}

	/**
	 * While selecting, the up arrow is hidden so it does not sit beside the search bar.
	 */
	@Override
	public void handleOnSearchViewShown() {
		if (isSelectionState){
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null){
				actionBar.setDisplayHomeAsUpEnabled(false);
			}
		}
	}

	/**
	 * Closing search puts the logo back in the action bar. When in selection mode it also leaves
	 * selection, like the home button does.
	 */
	@Override
	public void handleOnSearchViewClosed() {
		if (isSelectionState){
			isSelectionState = false;
			showSearchInMenu = true;
			MTScanMainActivity.this.invalidateOptionsMenu();
			changeToolbar();
			documentAdapter.changeViewState(false);
			if (getSupportActionBar() != null){
				addActionBarTitle(getSupportActionBar());
			}
		} else if (getSupportActionBar() != null) {
			addActionBarTitle(getSupportActionBar());
			showSearchInMenu = true;
			MTScanMainActivity.this.invalidateOptionsMenu();
		}
	}

	/**
	 * Replaces the action bar's custom view with a search bar and wires its listeners to
	 * searchViewHandler, which reports back through this activity's callbacks. The search opens on
	 * layout, and the last static query is reapplied.
	 */
	public void initializeSearchView(){
		if (searchViewHandler == null){
			searchViewHandler = new SearchViewHandler();
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			View searchBar = getLayoutInflater().inflate(R.layout.search_bar_layout, null);
			searchViewHandler.searchView = (MaterialSearchView) searchBar.findViewById(R.id.document_search_view);
			searchViewHandler.callback = this;
			searchViewHandler.searchView.setOnSearchViewListener(searchViewHandler.searchViewListener);
			searchViewHandler.searchView.setOnQueryTextListener(searchViewHandler.queryTextListener);
			searchViewHandler.searchView.setHint(getString(R.string.search));
			actionBar.setCustomView(searchBar);
			searchBar.addOnLayoutChangeListener(new OpenSearchOnLayoutListener(searchViewHandler, this, searchBar));
			searchViewHandler.searchView.setQuery(SearchViewHandler.currentQuery, true);
		}
	}

	/**
	 * Lets other screens and the adapter check whether the list is in selection mode.
	 */
	public boolean checkIfInSelectionState(){
		return isSelectionState;
	}

	/**
	 * Deletes the folder of every listed document; the list itself is not reloaded here.
	 */
	public void deleteTestDocuments(){
		for (MTScanDocument document : documentList){
			ScannerFileUtils.deleteRecursively(document.getDocumentFile());
		}
	}

	/**
	 * Marks every listed document with the error for the given account and redraws the rows;
	 * nothing happens before the list exists.
	 */
	public void handleAccountError(CloudAccount account, String error){
		if (documentList != null) {
			for (MTScanDocument document : documentList) {
				document.setError(error, account);
			}

			if (documentAdapter != null) {
				documentAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Always reloads the list; the argument is not used.
	 */
	public void refreshList(boolean upload){
		populateDocumentList(false);
	}

	/**
	 * Protected documents go to the password screen first, and the result is handled under
	 * PASSWORD_CHECK_REQUEST_CODE. Either way, the transfer state and search are cleared.
	 */
	public void startDocumentActivity(MTScanDocument document){
		if (!document.checkIfProtected()) {
			launchDocumentActivity(document);
		} else {
			Intent intent = new Intent(this, DocumentPasswordActivity.class);
			intent.putExtra("check_password", true);
			intent.putExtra("intent_type", "verify_document_password");
			ScannerIntentHelper.putDocumentExtra(intent, document);

			startActivityForResult(intent, PASSWORD_CHECK_REQUEST_CODE);
		}

		clearTransferHandler();

		searchViewHandler.clearSearch();
	}

	/**
	 * Copies the stream to a bjot file and imports it. The arg1 1 message is sent even when
	 * copying fails, so the list reloads in every case.
	 */
	public void testImportBjot(InputStream inputStream){
		try {
			File bjotFile = BitmapFileUtils.copyStreamToFile(this, inputStream, "screenshot.bjot");
			BitmapFileUtils.importBjot(this, bjotFile, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Message importMsg = Message.obtain();
		importMsg.arg1 = 1;
		importHandler.sendMessage(importMsg);
	}

	/**
	 * Same flow for a jot contact file; the completion message is sent whether or not the import
	 * succeeded.
	 */
	public void testImportContact(InputStream inputStream){
		try {
			File inputFile = BitmapFileUtils.copyStreamToFile(this, inputStream, "Contact.jot");
			BitmapFileUtils.importContact(inputFile, "Contact.jot", this);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Message importMsg = Message.obtain();
		importMsg.arg1 = 1;
		importHandler.sendMessage(importMsg);
	}

	/**
	 * Forwards a single document's status change to the adapter once it exists.
	 */
	public void updateDocumentStatus(MTScanDocument document){
		if (documentAdapter != null){
			documentAdapter.changeDocumentStatus(document);
		}
	}
}
