/*
 * Collects static helpers for a document scanner: choosing a page size from a measured aspect
 * ratio, finding a document's four corners in a bitmap with OpenCV, expanding bracketed path
 * templates such as [Date] into text, and saving per-document JSON files. It also starts location,
 * settings and on-device text-recognition requests whose results come back through Handler
 * callbacks, and adds small string, HTTP, class-loading, camera and dialog utilities.
 * setPaperSizeForRatio builds on pageAspectRatio, pageDimensions, swapDimensions,
 * isWithinTolerance and setPageSize, and expandPathTemplate builds on pathValueFromToken and
 * pathValueText. detectDocumentCorners works through the static fields debugBitmap, debugEnabled
 * and maxContourArea, which it sets or resets on each call, and requestLocation clears
 * locationFound.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.JotNotScannerApplication;
import com.teltatec.scanninglibrary.android.MTScanPermissionsHandler;
import com.teltatec.scanninglibrary.android.camera_controls.ScannerCameraUtils;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocument;
import com.teltatec.scanninglibrary.android.document_controls.MTScanDocumentPageHelper;
import com.teltatec.scanninglibrary.android.document_controls.document_json_utils.DocumentJSONObj;
import com.teltatec.scanninglibrary.android.filter_controls.FilterActivity;
import com.teltatec.scanninglibrary.android.scannershareutils.ScannerShareOptionsHelper;
import com.teltatec.scanninglibrary.android.setting_controls.EmailSelfControl;
import com.teltatec.scanninglibrary.android.setting_controls.ScannerSupportHelper;
import com.teltatec.scanninglibrary.android.setting_controls.cloud_accounts_controls.cloud_account_file_picker_controls.document_cloud_helpers.DocumentCloudInfoJsonObj;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanCustomPathHelper;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ServiceConfigurationError;
import java.util.Timer;
import java.util.concurrent.Semaphore;

import okio.ByteString;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public final class ScannerUtils {

   /**
    * Tries the context class loader, then the caller's loader, then Class.forName, asking each
    * loader once without walking up to its parents; if all fail it throws the first
    * ClassNotFoundException it met.
    */
   public static Class loadClass(final Class caller, String className) throws ClassNotFoundException {
      return loadClassWithParents(caller, className, false);
   }

   /**
    * Holds the edge image of the channel detectDocumentCorners processed last, and is filled only
    * while a debug handler is given; being static, each debug run replaces the bitmap of the
    * previous one.
    */
   public static Bitmap debugBitmap;
   /**
    * Area, in downscaled pixels, of the best quadrilateral detectDocumentCorners has accepted so
    * far; each call resets it to zero, and a later candidate must reach at least this area to
    * replace the current one.
    */
   public static double maxContourArea = 0.0;
   /**
    * detectDocumentCorners sets this on every call to whether a handler was passed, and it decides
    * whether debugBitmap is built and posted.
    */
   public static boolean debugEnabled = false;
   /**
    * requestLocation sets this to false before it asks for location updates.
    */
   public static boolean locationFound = false;
   /**
    * Works like Objects.requireNonNull, but the message can be any object; String.valueOf turns a
    * null message into the text "null".
    */
   public static <T> T requireNonNull(T obj, Object message) {
      if (obj == null)
         throw new NullPointerException(String.valueOf(message));
      return obj;
   }

   /**
    * Matches whole bracketed tokens exactly and case-sensitively, so "[date]" or "Date" gives
    * null. "[Filename]", which pathValueToken produces, is not among the cases and also gives
    * null. A null token throws NullPointerException, because a switch on a String calls its
    * hashCode.
    */
   public static MTScanCustomPathHelper.PathValues pathValueFromToken(String token) {
      switch (token) {
         case "[DocumentName]":
            return MTScanCustomPathHelper.PathValues.DOCUMENT_NAME;
         case "[Day]":
            return MTScanCustomPathHelper.PathValues.DAY;
         case "[Month]":
            return MTScanCustomPathHelper.PathValues.MONTH;
         case "[Year]":
            return MTScanCustomPathHelper.PathValues.YEAR;
         case "[Time]":
            return MTScanCustomPathHelper.PathValues.TIME;
         case "[Seconds]":
            return MTScanCustomPathHelper.PathValues.SECONDS;
         case "[DeviceModel]":
            return MTScanCustomPathHelper.PathValues.DEVICE_MODEL;
         case "[City]":
            return MTScanCustomPathHelper.PathValues.CITY;
         case "[Date]":
            return MTScanCustomPathHelper.PathValues.DATE;
         default:
            return null;
      }
   }

   /**
    * Parses as a long so that values outside int range are clamped instead of rejected:
    * "3000000000" gives Integer.MAX_VALUE and "-5" gives 0. Input such as "abc", an empty string,
    * null, or a number beyond long range makes Long.parseLong throw NumberFormatException, so
    * defaultValue comes back.
    */
   public static int parseIntClamped(final String str, int defaultValue) {
      try {
         final long l = Long.parseLong(str);
         if (l > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
         if (l < 0L)
            return 0;
         return (int) l;
      } catch (NumberFormatException ignored) {
      }
      return defaultValue;
   }

   /**
    * Looks up a resource in the same order loadClassWithParents uses for classes: the context
    * loader, then the caller's loader, then the system loader. When recursive is false, each of
    * the first two loaders is asked only once. The result is null when no loader has the resource.
    */
   public static URL findResource(final Class caller, final String resourceName, final boolean recursive) {
      URL resource;
      ClassLoader classLoader;
      // First, try to use the context class loader:
      classLoader = Thread.currentThread().getContextClassLoader();
      resource = null;
      // The loop stops once the resource is found, after a single try when not recursive, or when
      // getParent returns null at the top of the chain.
      while (resource == null && classLoader != null) {
         resource = classLoader.getResource(resourceName);
         if (resource == null && recursive) {
            // Walk up the Classloader hierarchy:
            classLoader = classLoader.getParent();
         } else {
            // Else, we terminate the loop:
            classLoader = null;
         }
      }
      // Try the class loader of the caller:
      classLoader = caller == null ? null : caller.getClassLoader();
      while (resource == null && classLoader != null) {
         resource = classLoader.getResource(resourceName);
         if (resource == null && recursive) {
            // Walk up the Classloader hierarchy:
            classLoader = classLoader.getParent();
         } else {
            // Else, we are finished
            classLoader = null;
         }
      }
      // try to find the resource via the systems classloader
      if (resource == null)
         resource = ClassLoader.getSystemResource(resourceName);
      return resource;
   }

   /**
    * Maps a position in the share list to its option, in the same order as shareIconRes; an index
    * outside 0 to 4 falls back to EMAIL.
    */
   public static ScannerShareOptionsHelper.ScannerShareOptions shareOptionFromIndex(int index) {
      switch (index) {
         case 0:
            return ScannerShareOptionsHelper.ScannerShareOptions.EMAIL;
         case 1:
            return ScannerShareOptionsHelper.ScannerShareOptions.EMAIL_MYSELF;
         case 2:
            return ScannerShareOptionsHelper.ScannerShareOptions.OPEN_PDF;
         case 3:
            return ScannerShareOptionsHelper.ScannerShareOptions.PRINT;
         case 4:
            return ScannerShareOptionsHelper.ScannerShareOptions.FAX;
         default:
            return ScannerShareOptionsHelper.ScannerShareOptions.EMAIL;
      }
   }

   /**
    * Formats the current moment with the given SimpleDateFormat pattern in the default locale at
    * the time of the call; an invalid pattern makes the constructor throw
    * IllegalArgumentException.
    */
   public static String formatCurrentDate(String dateFormat) {
      Date date = Calendar.getInstance().getTime();
      return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(date);
   }

   /**
    * Returns the localized display name of each path value. FILENAME and any unlisted value give
    * an empty string. A null pathValue throws NullPointerException when the switch reads its
    * ordinal.
    */
   public static String pathValueLabel(MTScanCustomPathHelper.PathValues pathValue, Context context) {
      switch (pathValue) {
         case DATE:
            return context.getString(R.string.date);
         case MONTH:
            return context.getString(R.string.month);
         case DAY:
            return context.getString(R.string.day);
         case YEAR:
            return context.getString(R.string.year);
         case TIME:
            return context.getString(R.string.time);
         case SECONDS:
            return context.getString(R.string.seconds);
         case DOCUMENT_NAME:
            return context.getString(R.string.document_name);
         case CITY:
            return context.getString(R.string.city);
         case DEVICE_MODEL:
            return context.getString(R.string.device_name);
         case FILENAME:
            return "";
         default:
            return "";
      }
   }
   
   /**
    * Looks up the inch dimensions, swaps them when landscape, and stores them on the document with
    * the unit "inches" and the given quality; the PaperSize passed to the document is also
    * returned. Example: a table entry of 8.5 by 11.0 with isLandscape true is stored as 11.0 by
    * 8.5.
    */
   public static PaperSize setPageSize(MTScanDocumentPageHelper.PageSize pageSize, MTScanDocument document, int quality, boolean isLandscape) {
      PaperSize paperSize = pageDimensions(pageSize);
      paperSize = swapDimensions(paperSize, isLandscape);
      String unit = "inches";
      switch (pageSize) {
         case A4:
         case BUSINESS_CARD:
         case LEGAL:
         case LETTER:
         case RECEIPT_NARROW:
         case RECEIPT_WIDE:
            break;
         default:
            break;
      }
      document.setPaperSize(paperSize, unit, quality);
      return paperSize;
   }

   /**
    * Builds a plain-text support email whose body lists the device name, Android release, country
    * code, app version, the calling activity's class name and the caller's activityName, then adds
    * the support address and the optional attachment.
    */
   public static void sendSupportEmail(Activity context, String activityName, File attachment) {
      String subject = context.getString(R.string.jotnot_support_subject);
      StringBuilder bodyBuilder = new StringBuilder();
      Resources res = context.getResources();
      final String manufacturer = Build.MANUFACTURER;
      final String model = Build.MODEL;
      final String deviceName;
      // Keeps the manufacturer from appearing twice: manufacturer "maker" with model "maker Z5"
      // gives "Maker Z5", and with model "Z5" gives "Maker Z5" as well. startsWith is
      // case-sensitive, so "Maker Z5" with manufacturer "maker" takes the second branch.
      if (model.startsWith(manufacturer)) {
         deviceName = capitalize(model);
      } else {
         deviceName = capitalize(manufacturer) + " " + model;
      }
      bodyBuilder
              .append(res.getString(R.string.device) + " " + deviceName + "\n")
              .append(res.getString(R.string.android) + " " + Build.VERSION.RELEASE + "\n");
      Locale locale;
      // getLocales exists only from API 24 (N); older releases expose only the deprecated locale
      // field. The country code is upper-cased and is empty when the locale has no country.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         locale = context.getResources().getConfiguration().getLocales().get(0);
      } else {
         locale = context.getResources().getConfiguration().locale;
      }
      bodyBuilder.append(res.getString(R.string.cc) + " " + locale.getCountry().toUpperCase() + "\n");

      // The app name from resources is followed by "-", so appVersion reads like "<name>-2.1
      // (<build label> 40)" for version name 2.1 and version code 40.
      String appName = context.getString(com.microsoft.services.msa.R.string.app_name) + "-";
      String version = JotNotScannerApplication.VERSION_NAME;
      int versionCode = JotNotScannerApplication.VERSION_CODE;
      String buildString = context.getString(R.string.build) + " " + versionCode;
      String appVersion = appName + version + " (" + buildString + ")";
      bodyBuilder.append(res.getString(R.string.app_version) + " " + appVersion + "\n");
      String classString = context.getClass().getSimpleName();
      bodyBuilder.append(res.getString(R.string.activity) + " " + classString + "\n");
      bodyBuilder.append(res.getString(R.string.type) + " " + activityName + "\n\n");

      bodyBuilder.append(res.getString(R.string.email_message)).append("\n");
      String[] addresses = {context.getString(R.string.jotnot_support_email)};
      String title = context.getString(R.string.email_with);
      String provider = JotNotScannerApplication.get().getFileProviderName();
      // Without an attachment, the array below still holds one entry, a null Uri, and is passed to
      // AppUtils.sendEmail as it is.
      Uri attachmentUri = null;
      if (null != attachment) {
         attachmentUri = FileProvider.getUriForFile(context, provider, attachment);
      }
      Uri[] attachments = {attachmentUri};
      createSupportHandler(context);
      AppUtils.sendEmail(context, addresses, subject, bodyBuilder.toString(), title, attachments);
   }



   /**
    * Strict on both sides, so it is true only when |aspectRatio − oppositeRatio| < maxDiff. A
    * difference exactly equal to maxDiff, or a maxDiff of zero or less, gives false. Example: 0.75
    * against 0.7727 with maxDiff 0.0386 has a difference of −0.0227, so it is true. A NaN or
    * infinite ratio always gives false.
    */
   public static boolean isWithinTolerance(float aspectRatio, float oppositeRatio, float maxDiff) {
      return aspectRatio - oppositeRatio < maxDiff && aspectRatio - oppositeRatio > -maxDiff;
   }

   /**
    * Returns the index of the first character at or after strStartIndex that appears in
    * searchChars, or str.length() when there is none, never −1. Example: indexOfAny("a;b,c", 2,
    * ";,") returns 3. A start at or past the end returns the length at once, and a negative start
    * makes charAt throw.
    */
   public static int indexOfAny(String str, int strStartIndex, String searchChars) {
      for (int i = strStartIndex; i < str.length(); i++) {
         if (searchChars.indexOf(str.charAt(i)) != -1)
            return i;
      }
      return str.length();
   }

   /**
    * Serializes cloudInfo with Moshi into accounts.json in the document's folder, the same file
    * loadCloudInfo reads. An IOException is sent to Crashlytics and not rethrown, so the caller is
    * not told when the write fails.
    */
   public static void saveCloudInfo(MTScanDocument selectedDocument, DocumentCloudInfoJsonObj cloudInfo) {
      String jsonOutput;
      Moshi moshi = new Moshi.Builder().build();
      JsonAdapter<DocumentCloudInfoJsonObj> adapter = moshi.adapter(DocumentCloudInfoJsonObj.class);
      jsonOutput = adapter.toJson(cloudInfo);

      try {
         File accountsFile = new File(selectedDocument.getDocumentFile(), "accounts.json");
         if (!accountsFile.exists()) {
            accountsFile.createNewFile();
         }
         // FileWriter opens the file truncated, so the new JSON replaces earlier content instead
         // of being appended.
         FileWriter jsonWriter = new FileWriter(accountsFile);
         jsonWriter.write(jsonOutput);
         jsonWriter.flush();
         jsonWriter.close();
      } catch (IOException e) {
         FirebaseCrashlytics.getInstance().recordException(e);
      }
   }

   /**
    * Builds an HTTP Basic credential: "user:password" is encoded as ISO-8859-1 bytes and then in
    * Base64. Example: "a" and "b" give "a:b", bytes 61 3A 62, and so "Basic YTpi". Characters
    * outside Latin-1 become '?' when encoded.
    */
   public static String basicAuthHeader(String username, String password) {
      try {
         String usernameAndPassword = username + ":" + password;
         String encoded =
                 ByteString.of(usernameAndPassword.getBytes("ISO-8859-1")).base64();
         return "Basic " + encoded;
      } catch (UnsupportedEncodingException e) {
         // Every Java platform must support ISO-8859-1, so this branch cannot be reached in
         // practice.
         throw new AssertionError();
      }
   }

   /**
    * Replaces each bracketed token with its value and keeps the text around it. Example:
    * "Scans/[Year]/[DocumentName]" with documentName "Receipt" counts two '[' characters. The
    * first pass emits "Scans/" and then the four-digit year, the second emits "/" and then
    * "Receipt", and the empty remainder is appended last. A path with no '[' is returned
    * unchanged.
    */
   public static String expandPathTemplate(Context context, String path, String documentName, String userCity) {
      int tagCount = path.length() - path.replace("[", "").length();
      String finalPath = "";
      String restOfPath = path;
      if (tagCount != 0) {
         for (int i = 0; i < tagCount; i++) {
            // Each pass uses the first '[' and the first ']' of what is left; the substring at the
            // end of the pass drops everything through that ']', so the next pass finds the next
            // token.
            int startIndex = restOfPath.indexOf("[");
            int endIndex = restOfPath.indexOf("]");
            finalPath += restOfPath.substring(0, startIndex);
            String token = restOfPath.substring(startIndex, endIndex + 1);
            // Document name and city come from the arguments instead of pathValueText, which
            // returns "" for DOCUMENT_NAME and reads the stored city for CITY.
            if (ScannerUtils.pathValueFromToken(token) == MTScanCustomPathHelper.PathValues.DOCUMENT_NAME) {
               finalPath += documentName;
            } else if (ScannerUtils.pathValueFromToken(token) == MTScanCustomPathHelper.PathValues.CITY) {
               finalPath += userCity;
            } else {
               // Bracket text that pathValueFromToken does not know, such as "[Foo]" or
               // "[Filename]", expands to an empty string.
               finalPath += ScannerUtils.pathValueFromToken(token) != null ? ScannerUtils.pathValueText(ScannerUtils.pathValueFromToken(token), context) : "";
            }

            restOfPath = restOfPath.substring(endIndex + 1, restOfPath.length());
            // Text after the last token is added only on the final pass; earlier passes carry it
            // forward in restOfPath.
            if (i == tagCount - 1) {
               finalPath += restOfPath;
            }
         }
      } else {
         finalPath = path;
      }


      return finalPath;
   }

   /**
    * Works like saveCloudInfo but writes DocumentJSONObj to index.json in the same document
    * folder, overwrites earlier content, and reports IOException to Crashlytics without
    * rethrowing.
    */
   public static void saveDocumentIndex(MTScanDocument selectedDocument, DocumentJSONObj docObj) {
      String jsonOutput;
      Moshi moshi = new Moshi.Builder().build();
      JsonAdapter<DocumentJSONObj> adapter = moshi.adapter(DocumentJSONObj.class);
      jsonOutput = adapter.toJson(docObj);

      try {
         File indexFile = new File(selectedDocument.getDocumentFile(), "index.json");
         if (!indexFile.exists()) {
            indexFile.createNewFile();
         }
         FileWriter jsonWriter = new FileWriter(indexFile);
         jsonWriter.write(jsonOutput);
         jsonWriter.flush();
         jsonWriter.close();
      } catch (IOException e) {
         FirebaseCrashlytics.getInstance().recordException(e);
      }
   }



   /**
    * Asks Play services whether the current device settings can serve a high-accuracy request with
    * the same intervals requestLocation uses. The answer comes asynchronously: success goes to the
    * callback handler, and failure goes to the signal handler together with activityRequestCode.
    * Both listeners are registered against the activity.
    */
   public static void requestLocationSettings(Activity activity, Handler callback, Handler signal, int activityRequestCode) {
      LocationSettingsRequest settingsRequest;
      LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
      // Create the location request to define the priority and fastest interval
      LocationRequest locationRequest = new LocationRequest();
      locationRequest.setInterval(UPDATE_INTERVAL);
      locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
      locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      // Add the location request to the settings request
      builder.addLocationRequest(locationRequest);
      settingsRequest = builder.build();

      // Check if the device has the necessary location settings.
      SettingsClient settingsClient = LocationServices
              .getSettingsClient(activity);
      Task<LocationSettingsResponse> locationSettingsResponseTask =
              settingsClient.checkLocationSettings(settingsRequest);

      // This listener will be activated when the settings check completes
      locationSettingsResponseTask.addOnSuccessListener(activity,
              new SettingsSuccessListener(callback));

      // This listener will be activated if the settings check fails
      locationSettingsResponseTask.addOnFailureListener(activity,
              new SettingsFailureListener(activityRequestCode, activity, signal));
   }





   /**
    * Preferred time between location updates, in milliseconds (6 seconds).
    */
   private static final long UPDATE_INTERVAL = 6 * 1000;
   /**
    * Fastest rate, in milliseconds, at which updates are accepted even when other requests produce
    * them more often.
    */
   private static final long FASTEST_UPDATE_INTERVAL = 3000;
   /**
    * Delay before the first location timeout and the period between later ones, in milliseconds
    * (30 seconds).
    */
   private static final int LOCATION_TIMEOUT = 1000 * 30;


   /**
    * Upper-cases only the first character. Example: "abc" becomes "Abc", while "Abc" and "1abc"
    * come back unchanged. Null or empty input gives "".
    */
   public static String capitalize(final String line) {
      return line == null || line.length() == 0 ? "" : (Character.isUpperCase(line.charAt(0)) ? line
              : (Character.toUpperCase(line.charAt(0)) + line.substring(1)));
   }

   /**
    * Compares exact upper-case method names and adds DELETE to the methods that carry a body;
    * "post" gives false, and a null method throws NullPointerException.
    */
   public static boolean expectsRequestBody(String method) {
      return isBodyMethod(method) || method.equals("DELETE");
   }

   public static boolean isBodyMethod(String method){
      return (method.equals("POST") ||
              method.equals("PUT") ||
              method.equals("PATCH"));
   }

   /**
    * Every method other than exactly "GET" or "HEAD" counts here, including OPTIONS and lower-case
    * spellings such as "get".
    */
   public static boolean isUnsafeMethod(String method) {
      return !method.equals("GET") &&
              !method.equals("HEAD");
   }

   /**
    * Advances past spaces and tabs only, not other whitespace. It returns input.length() when
    * nothing else follows, so callers compare the result with the length to detect the end.
    */
   public static int skipSpaces(String input, int pos) {
      while (pos < input.length()) {
         char c = input.charAt(pos);
         if (c == ' ' || c == '\t') {
            pos++;
         } else {
            break;
         }
      }
      return pos;
   }

   public static String getRequestPath(URL url) {
      String file = url.getFile();
      if (file == null) {
         return "/";
      } else if (!file.startsWith("/")) {
         return "/" + file;
      } else {
         return file;
      }
   }

   public static String getPathWithQuery(okhttp3.HttpUrl statusLine) {
      String path = statusLine.encodedPath();
      String query = statusLine.encodedQuery();
      return (query != null) ? (path + "?" + query) : path;
   }


   /**
    * Sorts a measured width-to-height ratio into a page size. A ratio above 1 counts as landscape,
    * and every reference ratio is taken in that same orientation. A standard size matches when the
    * ratio is within 5% of its own ratio, and the order of the tests depends on the locale, so
    * sizes with overlapping windows resolve in that locale's order. A ratio near 0.45 becomes a
    * narrow receipt, and anything else becomes a wide receipt whose length comes from the ratio.
    */
   public static PaperSize setPaperSizeForRatio(MTScanDocument document, int quality, float ratio) {
      boolean returnLandscape;
      returnLandscape = ratio > 1f;
      final boolean USorCanada;
      // Compares whole locales, so only en_US and en_CA take this branch; fr_CA, for example, goes
      // to the other one.
      if (Locale.getDefault().equals(Locale.US) || Locale.getDefault().equals(Locale.CANADA)) {
         USorCanada = true;
      } else {
         USorCanada = false;
      }

      if (USorCanada) {
         float letterRatio = pageAspectRatio(MTScanDocumentPageHelper.PageSize.LETTER, returnLandscape);
         float legalRatio = pageAspectRatio(MTScanDocumentPageHelper.PageSize.LEGAL, returnLandscape);
         float a4Ratio = pageAspectRatio(MTScanDocumentPageHelper.PageSize.A4, returnLandscape);
         float businessCardRatio = pageAspectRatio(MTScanDocumentPageHelper.PageSize.BUSINESS_CARD, returnLandscape);

         MTScanDocumentPageHelper.PageSize docPageSize;
         PaperSize paperSize;

         // The window scales with each reference: a reference ratio of 0.7727 gives a tolerance of
         // ±0.0386, so 0.76 matches and 0.73, off by 0.0427, does not.
         if (isWithinTolerance(ratio, letterRatio, letterRatio * .05f)) {
            return setPageSize(MTScanDocumentPageHelper.PageSize.LETTER, document, quality, returnLandscape);
         } else if (isWithinTolerance(ratio, legalRatio, legalRatio * .05f)) {
            return setPageSize(MTScanDocumentPageHelper.PageSize.LEGAL, document, quality, returnLandscape);
         } else if (isWithinTolerance(ratio, a4Ratio, a4Ratio * .05f)) {
            return setPageSize(MTScanDocumentPageHelper.PageSize.A4, document, quality, returnLandscape);
         } else if (isWithinTolerance(ratio, businessCardRatio, businessCardRatio * .05f)) {
            return setPageSize(MTScanDocumentPageHelper.PageSize.BUSINESS_CARD, document, quality, returnLandscape);
         } else if (isWithinTolerance(ratio, 0.45f, 0.022499999f)) {
            docPageSize = MTScanDocumentPageHelper.PageSize.RECEIPT_NARROW;
            paperSize = pageDimensions(docPageSize);
            paperSize.height = 5.0f;
            paperSize = swapDimensions(paperSize, returnLandscape);
            document.setPaperSize(paperSize, "inches", quality);
         } else {
            // Keeps the table width and derives the other side from the ratio. Example: with a
            // table width of 3.0, a portrait ratio of 0.5 gives 3.0 by 6.0, and a landscape ratio
            // of 2.0 gives a width of 6.0 and a height of 3.0.
            docPageSize = MTScanDocumentPageHelper.PageSize.RECEIPT_WIDE;
            paperSize = pageDimensions(docPageSize);
            if (returnLandscape) {
               float currentWidth = paperSize.width;
               paperSize.width = ratio * currentWidth;
               paperSize.height = currentWidth;
            } else {
               paperSize.height = paperSize.width / ratio;
            }
            document.setPaperSize(paperSize, "inches", quality);
         }
         // Only the two receipt branches reach this point; the standard sizes return earlier
         // through setPageSize.
         return paperSize;
      } else {
         float letterRatio = pageAspectRatio(MTScanDocumentPageHelper.PageSize.LETTER, returnLandscape);
         float legalRatio = pageAspectRatio(MTScanDocumentPageHelper.PageSize.LEGAL, returnLandscape);
         float a4Ratio = pageAspectRatio(MTScanDocumentPageHelper.PageSize.A4, returnLandscape);
         float businessCardRatio = pageAspectRatio(MTScanDocumentPageHelper.PageSize.BUSINESS_CARD, returnLandscape);

         MTScanDocumentPageHelper.PageSize docPageSize;
         PaperSize paperSize;

         // Outside the US and Canada, A4 and business card are tried first and the narrow receipt
         // before letter and legal, so a ratio that falls in several windows resolves the other
         // way.
         if (isWithinTolerance(ratio, a4Ratio, a4Ratio * .05f)) {
            return setPageSize(MTScanDocumentPageHelper.PageSize.A4, document, quality, returnLandscape);
         } else if (isWithinTolerance(ratio, businessCardRatio, businessCardRatio * .05f)) {
            return setPageSize(MTScanDocumentPageHelper.PageSize.BUSINESS_CARD, document, quality, returnLandscape);
         } else if (isWithinTolerance(ratio, 0.45f, 0.022499999f)) {
            docPageSize = MTScanDocumentPageHelper.PageSize.RECEIPT_NARROW;
            paperSize = pageDimensions(docPageSize);
            paperSize.height = 5.0f;
            paperSize = swapDimensions(paperSize, returnLandscape);
            document.setPaperSize(paperSize, "inches", quality);
         } else if (isWithinTolerance(ratio, letterRatio, letterRatio * .05f)) {
            return setPageSize(MTScanDocumentPageHelper.PageSize.LETTER, document, quality, returnLandscape);
         } else if (isWithinTolerance(ratio, legalRatio, legalRatio * .05f)) {
            return setPageSize(MTScanDocumentPageHelper.PageSize.LEGAL, document, quality, returnLandscape);
         } else {
            docPageSize = MTScanDocumentPageHelper.PageSize.RECEIPT_WIDE;
            paperSize = pageDimensions(docPageSize);
            if (returnLandscape) {
               float currentWidth = paperSize.width;
               paperSize.width = ratio * currentWidth;
               paperSize.height = currentWidth;
            } else {
               paperSize.height = paperSize.width / ratio;
            }
            document.setPaperSize(paperSize, "inches", quality);
         }
         return paperSize;

      }
   }

   /**
    * Shows a dialog prefilled with the stored "email" preference and wires its confirm button to
    * EmailSelfControl with the field, prefs, dialog, handler and layout.
    */
   public static void showEmailSetupDialog(Activity context, SharedPreferences prefs, Handler handler) {
      AlertDialog.Builder builder = new AlertDialog.Builder(
              context);
      builder.setTitle(context.getString(R.string.my_email));
      // Get the layout inflater
      LayoutInflater inflater = context.getLayoutInflater();
      // Inflate and set the layout for the dialog
      // Pass null as the parent view because its going in the dialog layout
      View view = inflater.inflate(R.layout.user_email_layout, null);
      final EditText emailText = (EditText) view
              .findViewById(R.id.user_email);
      emailText.setText(prefs.getString("email", ""));
      TextInputLayout emailLayout = (TextInputLayout) view
              .findViewById(R.id.email_layout);
      builder.setPositiveButton(context.getString(R.string.confirm),
              new EmailSelfControl.UserEmailPositiveListener());
      builder.setNegativeButton(context.getString(R.string.cancel), new EmailSelfControl.UserEmailNegativeListener());
      builder.setView(view);
      AlertDialog emailDialog = builder.create();
      // show() is skipped if the activity is finishing, and the button is then left unset.
      if (context.isFinishing())
         return;
      emailDialog.show();
      // getButton returns the button only after show(). Setting an OnClickListener directly on it
      // replaces the dialog's built-in handler, so a confirm click no longer dismisses the dialog
      // on its own; the listener receives the dialog to do that itself.
      Button positiveButton = emailDialog
              .getButton(DialogInterface.BUTTON_POSITIVE);
      positiveButton.setOnClickListener(new EmailSelfControl.UserEmailPositiveButtonOnClickListener(emailText, prefs, emailDialog,
              handler, emailLayout, context));
   }

   /**
    * Shows a dialog that cannot be cancelled: back presses and outside taps leave it open, and
    * only the dismiss button closes it. It is skipped when the activity is finishing, since a
    * dialog on a finishing activity can fail for lack of a valid window.
    */
   public static void showImportError(Activity context) {
      AlertDialog.Builder builder = new AlertDialog.Builder(
              context);
      builder.setMessage(context.getString(R.string.unable_to_import_image));
      builder.setCancelable(false);
      builder.setNegativeButton(context.getString(R.string.dismiss),
              new ScannerCameraUtils.CameraCropImportDialogClick());
      if (!context.isFinishing())
         builder.show();
   }

   /**
    * Builds a new list on each call, so a caller may change it; photoCurvePoints and bwCurvePoints
    * return lists with the same five pairs.
    */
   public static ArrayList<Pair<Float, Float>> defaultCurvePoints() {
      ArrayList<Pair<Float, Float>> curvePoints = new ArrayList<Pair<Float, Float>>();
      curvePoints.add(new Pair<Float, Float>(140.00f, 240.00f));
      curvePoints.add(new Pair<Float, Float>(120.00f, 225.00f));
      curvePoints.add(new Pair<Float, Float>(100.00f, 210.00f));
      curvePoints.add(new Pair<Float, Float>(80.00f, 195.00f));
      curvePoints.add(new Pair<Float, Float>(60.00f, 180.00f));
      return curvePoints;
   }


   /**
    * Builds a text line describing a background-normalization step from the pixel size and the
    * computed morphology size.
    */
   public static String describeBackgroundNorm(int pixWidth, int pixHeight, int morphSize, Context context) {
      return context.getString(R.string.pix_background_morph) + " pix width: " + pixWidth + " pix height: " + pixHeight + " calculated size" + morphSize;
   }


   /**
    * Builds a text line describing a masked gamma filter from its type, pixel size, gamma value
    * and low and high bounds.
    */
   public static String describeGammaFilter(int pixWidth, int pixHeight, String type, float low, float high, float gamma, Context context) {
      String description =
              context.getString(R.string.pix_gamma_masked) +
                      " filter type: " +
                      type + " pix width: " + pixWidth + " pix height: " + pixHeight + " gamma: " + gamma + " low value: " + low + " high value: " + high;

      return description;
   }


   /**
    * Encodes with the charset held by Charsets.DEFAULT; if that fails with any exception, it uses
    * the platform default charset instead.
    */
   public static byte[] encodeBytes(final String instr) {
      try {
         return instr.getBytes(Charsets.DEFAULT);
      } catch (Exception e) {
         return instr.getBytes();
      }
   }


   /**
    * Loads and instantiates a new service implementation.
    *
    * @param providerClass an implementation of the service
    * @param serviceType   the service's type
    * @return a new service implementation
    * @throws ServiceConfigurationError if the requested class could not be
    *                                   instantiated, or does not match the service type
    */
   public static <T> T newInstanceOf(Class<?> providerClass, Class<T> serviceType) {
      try {
         // asSubclass throws ClassCastException when providerClass does not extend serviceType,
         // and getConstructor needs a public no-argument constructor. Every such failure, and any
         // exception the constructor throws, is wrapped in a single ServiceConfigurationError.
         Class<? extends T> implClass = providerClass
                 .asSubclass(serviceType);
         Constructor<? extends T> constructor = implClass
                 .getConstructor();
         return constructor.newInstance();
      } catch (Exception e) {
         throw new ServiceConfigurationError(
                 "Provider " + providerClass.getName()
                         + " could not be instantiated.", e);
      }
   }

   /**
    * Changes the given object and returns that same object, so every holder of it sees the swap;
    * portrait input is returned untouched.
    */
   public static PaperSize swapDimensions(PaperSize paperSize, boolean isLandscape) {
      if (isLandscape) {
         float width = paperSize.width;
         paperSize.width = paperSize.height;
         paperSize.height = width;
      }
      return paperSize;
   }

   /**
    * Maps the indexes 0 to 4 onto 0.5 to 1.5 in steps of 0.25; any other index gives 1.0.
    */
   public static float zoomFactorFor(final int zoomType) {
      switch (zoomType) {
         case 0: // .5
            return .5f;
         case 1: // .75
            return .75f;
         case 2: // 1.0
            return 1.0f;
         case 3: // 1.25
            return 1.25f;
         case 4: // 1.5
            return 1.5f;
         default:
      }
      return 1.0f;
   }

   /**
    * Gives width/height for portrait and height/width for landscape. Example: an entry of 8.5 by
    * 11.0 gives 0.7727 in portrait and 1.2941 in landscape. A table entry with zero height gives
    * Infinity, or NaN when both sides are zero, and isWithinTolerance rejects both values.
    */
   public static float pageAspectRatio(MTScanDocumentPageHelper.PageSize pageSize, boolean isLandscape) {
      PaperSize paperSize = pageDimensions(pageSize);
      float logicalAspectRatio;
      float pageDimension1;
      float pageDimension2;
      if (isLandscape) {
         pageDimension1 = paperSize.height;
         pageDimension2 = paperSize.width;
      } else {
         pageDimension1 = paperSize.width;
         pageDimension2 = paperSize.height;
      }
      logicalAspectRatio = pageDimension1 / pageDimension2;
      return logicalAspectRatio;
   }

   public static ArrayList<Pair<Float, Float>> photoCurvePoints() {
      ArrayList<Pair<Float, Float>> curvePoints = new ArrayList<Pair<Float, Float>>();
      curvePoints.add(new Pair<Float, Float>(140.00f, 240.00f));
      curvePoints.add(new Pair<Float, Float>(120.00f, 225.00f));
      curvePoints.add(new Pair<Float, Float>(100.00f, 210.00f));
      curvePoints.add(new Pair<Float, Float>(80.00f, 195.00f));
      curvePoints.add(new Pair<Float, Float>(60.00f, 180.00f));
      return curvePoints;
   }

   /**
    * Only exactly 90, 180 and 270 map to quadrants 1 to 3; every other value, such as −90, 360 or
    * 45, gives 0.
    */
   public static int rotationToQuadrant(final int rotationDegrees) {
      int quadrant = 0;
      switch (rotationDegrees) {
         case 90:
            quadrant = 1;
            break;
         case 180:
            quadrant = 2;
            break;
         case 270:
            quadrant = 3;
            break;
         default:
            quadrant = 0;
      }
      return quadrant;
   }

   /**
    * Returns the icon drawable for each share index, in the same order as shareOptionFromIndex; an
    * unknown index returns 0, which is not a resource id.
    */
   public static int shareIconRes(int index) {
      switch (index) {
         case 0:
            return R.drawable.ic_email_to_myself;
         case 1:
            return R.drawable.ic_email_myself;
         case 2:
            return R.drawable.ic_open_pdf;
         case 3:
            return R.drawable.ic_print;
         case 4:
            return R.drawable.ic_fax;
         default:
            return 0;
      }
   }

   /**
    * Starts asynchronous on-device text recognition and returns at once. The recognized text goes
    * to the callback handler through TextSuccessListener, and a failure goes to the signal handler
    * through TextFailureListener.
    */
   public static void recognizeText(Bitmap textBitmap, Handler callback, Handler signal) {
      FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance()
              .getOnDeviceTextRecognizer();
      FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(textBitmap);
      Task<FirebaseVisionText> result =
              detector.processImage(image)
                      .addOnSuccessListener(new TextSuccessListener(callback))
                      .addOnFailureListener(new TextFailureListener(signal));
   }

   /**
    * Picks width and height in inches by the enum constant's ordinal, so reordering PageSize's
    * constants changes which entry each size gets. Ordinals 6 and 7 have zero height, and 8 and
    * above are zero by zero; setPaperSizeForRatio fills in those heights itself. Each call returns
    * a new PaperSize, so callers may change it.
    */
   public static PaperSize pageDimensions(MTScanDocumentPageHelper.PageSize pageSize) {
      Pair<Float, Float> dimensions;
      // width and height in inches, by the page size's declaration order
      switch (pageSize.ordinal()) {
         case 0:
            dimensions = new Pair<Float, Float>(11.7f, 16.5f);
            break;

         case 1:
            dimensions = new Pair<Float, Float>(8.3f, 11.7f);
            break;

         case 2:
            dimensions = new Pair<Float, Float>(5.8f, 8.3f);
            break;

         case 3:
            dimensions = new Pair<Float, Float>(2.0f, 3.5f);
            break;

         case 4:
            dimensions = new Pair<Float, Float>(8.5f, 14.0f);
            break;

         case 5:
            dimensions = new Pair<Float, Float>(8.5f, 11.0f);
            break;

         case 6:
            dimensions = new Pair<Float, Float>(2.25f, 0.00f);
            break;

         case 7:
            dimensions = new Pair<Float, Float>(3.125f, 0.00f);
            break;
         case 8:
            dimensions = new Pair<Float, Float>(0.00f, 0.00f);
            break;
         default:
            dimensions = new Pair<Float, Float>(0.00f, 0.00f);
            break;
      }
      return new PaperSize(dimensions.first, dimensions.second);
   }

   public static ArrayList<Pair<Float, Float>> bwCurvePoints() {
      ArrayList<Pair<Float, Float>> curvePoints = new ArrayList<Pair<Float, Float>>();
      curvePoints.add(new Pair<Float, Float>(140.00f, 240.00f));
      curvePoints.add(new Pair<Float, Float>(120.00f, 225.00f));
      curvePoints.add(new Pair<Float, Float>(100.00f, 210.00f));
      curvePoints.add(new Pair<Float, Float>(80.00f, 195.00f));
      curvePoints.add(new Pair<Float, Float>(60.00f, 180.00f));
      return curvePoints;
   }


   /**
    * Packs each Mat's native address into one row of a count×1 two-channel 32-bit int Mat: the
    * high 32 bits go in the first channel and the low 32 bits in the second. Only addresses are
    * stored, so the listed Mats must not be released while the result is in use. A null or empty
    * list gives an empty Mat.
    */
   public static Mat matListToMat(List<Mat> matList) {
      int count = (matList != null) ? matList.size() : 0;
      if (count > 0) {
         Mat res = new Mat(count, 1, MatTypes.CV_32SC2);
         int[] buff = new int[count * 2];
         for (int i = 0; i < count; i++) {
            Mat m = matList.get(i);
            long addr = m.nativeObj;
            buff[i * 2 + 0] = (int) (addr >> 32);
            buff[i * 2 + 1] = (int) (addr & 0xffffffff);
         }
         res.put(0, 0, buff);
         return res;
      } else {
         return new Mat();
      }
   }

   /**
    * Produces the bracketed token for each path value, the reverse of pathValueFromToken except
    * for "[Filename]"; an unlisted value gives "".
    */
   public static String pathValueToken(MTScanCustomPathHelper.PathValues pathValue) {
      switch (pathValue) {
         case DATE:
            return "[Date]";
         case MONTH:
            return "[Month]";
         case DAY:
            return "[Day]";
         case YEAR:
            return "[Year]";
         case TIME:
            return "[Time]";
         case SECONDS:
            return "[Seconds]";
         case DOCUMENT_NAME:
            return "[DocumentName]";
         case CITY:
            return "[City]";
         case FILENAME:
            return "[Filename]";
         case DEVICE_MODEL:
            return "[DeviceModel]";
         default:
            return "";
      }
   }

   /**
    * Produces the text inserted for each token at the moment of the call. DOCUMENT_NAME gives "",
    * so callers have to supply the name themselves.
    */
   public static String pathValueText(MTScanCustomPathHelper.PathValues pathValue, Context context) {
      switch (pathValue) {
         case DATE:
            // Medium date format in the default locale; any '/' is replaced with '-' so the date
            // does not split the path it is placed in.
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date()).replace("/", "-");
         case MONTH:
            return formatCurrentDate("LL");
         case DAY:
            return formatCurrentDate("dd");
         case YEAR:
            return formatCurrentDate("yyyy");
         case TIME:
            return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date());
         case SECONDS:
            return formatCurrentDate("ss");
         case DEVICE_MODEL:
            return AppUtils.getDeviceModelName();
         case CITY:
            // Reads the city from the "preferences" file and falls back to the literal "City" when
            // none has been stored.
            SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
            String city = prefs.getString("default_city_value", "City");
            return city;
         case DOCUMENT_NAME:
         default:
            return "";
      }
   }

   /**
    * Chooses the tone-curve points by filter: PHOTO and BW have their own lists, and any other
    * filter gets the default list. A null filter throws NullPointerException at equals.
    */
   public static ArrayList<Pair<Float, Float>> curvesForFilter(FilterActivity.Filters previousFilter) {
      ArrayList<Pair<Float, Float>> curvePoints;
      if (previousFilter.equals(FilterActivity.Filters.PHOTO))
         curvePoints = photoCurvePoints();
      else if (previousFilter.equals(FilterActivity.Filters.BW)) {
         curvePoints = bwCurvePoints();
      } else {
         curvePoints = defaultCurvePoints();
      }
      return curvePoints;
   }

   /**
    * Builds a path from the fragment's position in its manager, its id and its tag. Example: a
    * top-level fragment at list index 2 with id 5 and no tag gives "2/5/null"; a child at index 1
    * under a parent at index 0 starts with "0-1".
    */
   public static String fragmentPath(Fragment fragment) {
      String path = buildFragmentPrefix(fragment);

      path += "/";
      path += fragment.getId();
      path += "/";

      String tag = fragment.getTag();
      if (tag == null) {
         tag = "null";
      }
      path += tag;

      return path;
   }

   /**
    * Recurses up through parent fragments, so the prefix lists the indexes from the outermost
    * fragment inward, joined by "-". If the fragment is not in its manager's list, its own index
    * is left out.
    */
   public static String buildFragmentPrefix(Fragment fragment) {
      String prefix = "";
      // see if we have a parent
      if (fragment.getParentFragment() != null) {
         prefix = buildFragmentPrefix(fragment.getParentFragment());
         prefix += "-";
      }

      // get the index of this fragment from it's parent manager
      FragmentManager parent = fragment.getFragmentManager();
      List<Fragment> fragments = parent.getFragments();
      if (fragments != null) {
         for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (fragment.equals(f)) {
               String index = "" + i;
               prefix += index;
               break;
            }
         }
      }
      return prefix;
   }


   /**
    * Tries the class loaders in this order: the context loader, then the caller's loader (each
    * with its parents when recursive), then Class.forName, which uses the loader of this utility
    * class. Only the first ClassNotFoundException is kept, and it is thrown when every attempt
    * fails.
    */
   public static Class loadClassWithParents(final Class caller, final String name, final boolean recursive)
           throws ClassNotFoundException {
      Class clazz;
      ClassLoader classLoader;
      ClassNotFoundException cause = null;
      // First, try to use the context class loader:
      classLoader = Thread.currentThread().getContextClassLoader();
      clazz = null;
      while (clazz == null && classLoader != null) {
         try {
            clazz = classLoader.loadClass(name);
         } catch (ClassNotFoundException ex) {
            if (cause == null) {
               cause = ex;
            }
         }
         if (clazz == null && recursive) {
            // Walk up the Classloader hierarchy:
            classLoader = classLoader.getParent();
         } else {
            // Else, we terminate the loop:
            classLoader = null;
         }
      }
      // Try the class loader of the caller:
      classLoader = caller == null ? null : caller.getClassLoader();
      while (clazz == null && classLoader != null) {
         try {
            clazz = classLoader.loadClass(name);
         } catch (ClassNotFoundException ex) {
            if (cause == null) {
               cause = ex;
            }
         }
         if (clazz == null && recursive) {
            // Walk up the Classloader hierarchy:
            classLoader = classLoader.getParent();
         } else {
            // Else, we are finished
            classLoader = null;
         }
      }
      // try to find the class via Class.forName
      if (clazz == null) {
         try {
            clazz = Class.forName(name);
         } catch (ClassNotFoundException ex) {
            if (cause == null) {
               cause = ex;
            }
         }
      }
      if (clazz == null) {
         throw cause;
      }
      return clazz;
   }

   /**
    * Looks for a document outline in a copy of the bitmap scaled to one-eighth size. Each of the
    * first three channels is closed, blurred and passed through Canny edge detection, and the
    * contours found are simplified to polygons. The largest four-sided polygon whose checked
    * corners are all near right angles is kept. It returns four points labelled top-left,
    * top-right, bottom-right and bottom-left in downscaled pixel coordinates, or null. With a
    * handler, the edge image is sent to it as a Message.
    */
   public static List detectDocumentCorners(Bitmap bm, Handler handler) {
      org.opencv.core.Size size = null;
      Mat mRgba = null;
      debugEnabled = (handler != null);
      // Processing runs at one-eighth size; a bitmap shorter than 8 pixels gives a height of zero
      // and returns null.
      int sampleWidth = bm.getWidth() / 8;
      int sampleHeight = bm.getHeight() / 8;
      if (sampleWidth < 0 || sampleHeight <= 0) {
         mRgba = null;
      } else {
         Bitmap b = Bitmap.createScaledBitmap(bm, sampleWidth, sampleHeight, true);
         mRgba = new Mat();
         if (b == null) {
            throw new IllegalArgumentException("bmp == null");
         }
         Utils.bitmapToMat(b, mRgba);
      }
      if (null == mRgba) {
         return null;
      }
      size = mRgba.size();
      // 1 channel
      Mat mZero = new Mat(size, 0); // 1 channel
      Mat m1 = new Mat();
      Mat biggest_rectangle = null;
      List<Mat> listSrc = new ArrayList<>();
      listSrc.add(mRgba);
      List<Mat> listDst = new ArrayList<>();
      listDst.add(mZero);
      maxContourArea = 000;
      // Takes channels 0, 1 and 2 of the RGBA Mat in turn and skips alpha; the loop stops after
      // the first channel that yields a rectangle. maxContourArea is not reset between channels.
      for (int index = 0; index < 3; index++) {
         int fromto[] = {index, 0};
         IndexMat fromtoMat = new IndexMat(fromto);
         Core.mixChannels(listSrc, listDst, fromtoMat);

         // A 3×3 closing bridges small gaps in the channel, a 5×5 Gaussian blur removes noise, and
         // Canny with thresholds 60 and 80 and the L2 gradient marks edges.
         Mat mKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new org.opencv.core.Size(3.0, 3.0));
         Imgproc.morphologyEx(mZero, m1, Imgproc.MORPH_CLOSE, mKernel);
         Imgproc.GaussianBlur(m1, mZero, new org.opencv.core.Size(5.0, 5.0), 0.0);
         Imgproc.Canny(mZero, m1, 60.0, 80.0, 3, true);

         // findContours is given mZero, so the edge image is copied there first and m1 stays whole
         // for the debug bitmap.
         m1.copyTo(mZero);

         if (debugEnabled) {
            Utils.matToBitmap(m1, ScannerUtils.debugBitmap = Bitmap.createBitmap(mRgba.cols(),
                    mRgba.rows(), Bitmap.Config.ARGB_8888));
         }
         List<ContourMat> contours = new ArrayList<ContourMat>();
         Mat hierarchy = new Mat();
         List<org.opencv.core.MatOfPoint> mlist = new ArrayList<org.opencv.core.MatOfPoint>();
         // RETR_LIST returns every contour without nesting, and CHAIN_APPROX_SIMPLE keeps only the
         // end points of straight runs.
         Imgproc.findContours(mZero, mlist, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
         for (Mat mmm : mlist) {
            contours.add(new ContourMat(mmm));
            mmm.release();
         }
         mlist.clear();

         Iterator<ContourMat> contourIterator = contours.iterator();

         while (contourIterator.hasNext()) {
            ContourMat contour = contourIterator.next();
            int pointCount = (int) (contour.total());

            // Copies the integer contour points into a PointMat, which is then used for the
            // perimeter and the polygon approximation.
            ContourPoint[] ContourPointArray = new ContourPoint[pointCount];
            if (0 != pointCount) {
               int buff[] = new int[pointCount * 2];
               contour.get(0, 0, buff);
               for (int j = 0; j < pointCount; j++) {
                  ContourPointArray[j] = new ContourPoint(buff[j * 2], buff[j * 2 + 1]);
               }
            }

            PointMat c2f = new PointMat(ContourPointArray);
            double area = Imgproc.contourArea(contour);

            PointMat approxCurve = new PointMat();

            // approximate the contour by a polygon
            double approxDistance = Imgproc.arcLength(c2f, true) * 0.02;
            Imgproc.approxPolyDP(c2f, approxCurve, approxDistance, true);
            // Because the test is >=, a later candidate with equal area replaces the current one.
            if ((approxCurve.total() == 4L) &&
                    (area >= maxContourArea)) {
               int pointCount2 = (int) (approxCurve.total());
               ContourPoint[] ContourPoint2Array = new ContourPoint[pointCount2];
               if (0 != pointCount2) {
                  int bufferLength = pointCount2 * 2;
                  float buff[] = new float[bufferLength];
                  int type = approxCurve.type();
                  int pointType = MatTypes.POINT_TYPE;
                  // The OpenCV type keeps the depth in the low 3 bits and the channel count minus
                  // one above them. A two-channel float Mat has type 13, so (13>>3)+1 = 2 channels
                  // and 13&7 = 5, the 32-bit float depth the checks below require.
                  int channels = (type >> 3) + 1;
                  if (bufferLength % channels != 0) {
                     throw new UnsupportedOperationException("Provided data element number (" + bufferLength
                             + ") should be multiple of the Mat channels count (" + channels + ")");
                  }
                  if ((type & 7) != 5) {
                     throw new UnsupportedOperationException("Mat data type is not compatible: " + type);
                  }
                  approxCurve.get(0, 0, buff);
                  for (int j = 0; j < pointCount2; j++) {
                     ContourPoint2Array[j] = new ContourPoint(buff[j * 2], buff[j * 2 + 1]);
                  }
               }
               List<ContourPoint> approxCurveVector =
                       Arrays.asList(ContourPoint2Array);
               double maxCosine = 0;
               // Measures the angles at vertices 1, 2 and 3 through the cosine between their two
               // edges; the 1e-10 term keeps repeated points from dividing by zero. Example: a
               // right angle has cosine 0. The 0.35 limit allows angles of about 69.5° to 110.5°.
               for (int j = 2; j < 5; j++) {
                  ContourPoint p1 = approxCurveVector.get(j % 4);
                  ContourPoint p2 = approxCurveVector.get(j - 2);
                  ContourPoint p0 = approxCurveVector.get(j - 1);
                  double dx1 = p1.x - p0.x;
                  double dy1 = p1.y - p0.y;
                  double dx2 = p2.x - p0.x;
                  double dy2 = p2.y - p0.y;
                  double cosine = (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
                  maxCosine = Math.max(maxCosine, Math.abs(cosine));
               }
               Log.i("contourArea", "area: " + area + "maxCosine: " + maxCosine);
               if (maxCosine < 0.35) {
                  maxContourArea = area;
                  biggest_rectangle = approxCurve;
               }
            }
         }
         if (null != biggest_rectangle) {
            break;
         }
      }
      // Integer arithmetic gives the downscaled image area: for a 4000×3000 bitmap, 3000×500/8 =
      // 187500. A rectangle must then cover at least 18750 pixels, a tenth of that area.
      double requiredContourArea = bm.getHeight() * (bm.getWidth() / 8) / 8;
      Log.i("area", "maxArea: " + maxContourArea + " bitmapArea: " + requiredContourArea / 4.0 + "bm: " + requiredContourArea + "img: " + mRgba.size().height + " " + mRgba.size().width);
      if ((maxContourArea >= requiredContourArea / 10.0) && null != biggest_rectangle) {

         if (debugEnabled) {
            Message m = Message.obtain();
            m.obj = ScannerUtils.debugBitmap;
            handler.sendMessage(m);
         }

         // Reads the four vertices in the order approxPolyDP returned them and labels them by
         // position; the coordinates are in the one-eighth image, so they must be multiplied by 8
         // to map back onto the original bitmap.
         double[] data_tl = biggest_rectangle.get(0, 0);
         double dl1 = data_tl[0];
         double dl2 = data_tl[1];
         ContourPoint topLeft = new ContourPoint(dl1, dl2);

         double[] data_tr = biggest_rectangle.get(1, 0);
         double dr1 = data_tr[0];
         double dr2 = data_tr[1];
         ContourPoint topRight = new ContourPoint(dr1, dr2);

         double[] data_br = biggest_rectangle.get(2, 0);
         double brd1 = data_br[0];
         double brd2 = data_br[1];
         ContourPoint bottomRight = new ContourPoint(brd1, brd2);

         double[] data_bl = biggest_rectangle.get(3, 0);
         double bld1 = data_bl[0];
         double bld2 = data_bl[1];
         ContourPoint bottomLeft = new ContourPoint(bld1, bld2);
         List<ContourPoint> reorganizedPoints = new ArrayList<ContourPoint>();
         reorganizedPoints.add(topLeft);
         reorganizedPoints.add(topRight);
         reorganizedPoints.add(bottomRight);
         reorganizedPoints.add(bottomLeft);

         return reorganizedPoints;
      }
      // When no outline is accepted, the last edge image is still sent to the debug handler.
      if (debugEnabled && null != ScannerUtils.debugBitmap) {
         if (null != handler) {
            Message m = Message.obtain();
            m.obj = ScannerUtils.debugBitmap;
            handler.sendMessage(m);
         } else if (!ScannerUtils.debugBitmap.isRecycled()) {
            ScannerUtils.debugBitmap.recycle();
         }
      }
      return null;
   }


   /**
    * Reads accounts.json from the document folder and parses it with Moshi. A missing file is
    * created empty, and a new DocumentCloudInfoJsonObj is returned both in that case and after an
    * IOException, which is reported to Crashlytics.
    */
   public static DocumentCloudInfoJsonObj loadCloudInfo(MTScanDocument selectedDocument) {
      DocumentCloudInfoJsonObj savedCloudItems = new DocumentCloudInfoJsonObj();
      try {
         File accountsFile = new File(selectedDocument.getDocumentFile(), "accounts.json");
         if (accountsFile.exists()) {
            InputStream is = new FileInputStream(accountsFile);
            // Determine the size of file
            int size = is.available();
            // read until end of file and create a byte-buffer
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Create a String from the byte-buffer, with UTF-8 encoding
            String json = new String(buffer, "UTF-8");

            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<DocumentCloudInfoJsonObj> adapter = moshi.adapter(DocumentCloudInfoJsonObj.class);
            savedCloudItems = adapter.fromJson(json);
         } else {
            accountsFile.createNewFile();
         }

      } catch (IOException e) {
         FirebaseCrashlytics.getInstance().recordException(e);
      }

      return savedCloudItems;
   }


   /**
    * Starts high-accuracy location updates only when ACCESS_FINE_LOCATION is granted; otherwise it
    * returns without sending anything to either handler. The update callback and the two timeout
    * Handler callbacks share the fused client, and the two Handler callbacks share one
    * single-permit semaphore. Both Handlers attach to the calling thread's Looper, so the caller
    * needs a thread that has one.
    */
   public static void requestLocation(Context context, Handler callback, Handler signal) {
      locationFound = false;
      Semaphore sem = new Semaphore(1);
      Handler timeoutHandler = new Handler(new MTScanCustomPathHelper.filenameCreatedCallback(sem, callback));
      boolean accepted = false;
      accepted = MTScanPermissionsHandler.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
      if (accepted) {
         FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
         LocationUpdateCallback locationUpdateCallback = new LocationUpdateCallback(context, callback, timeoutHandler, signal, fusedLocationProviderClient);
         Handler locationTimeoutHandler = new Handler(new MTScanCustomPathHelper.locationTimeoutCallback(sem, signal, fusedLocationProviderClient, locationUpdateCallback));
         Timer timer = new Timer();
         LocationTimeoutTask locationTimeout = new LocationTimeoutTask(locationTimeoutHandler, timer);
         // The timeout task first runs after 30 seconds and then again every 30 seconds on the
         // Timer's own thread; it posts through locationTimeoutHandler.
         timer.schedule(locationTimeout, LOCATION_TIMEOUT, LOCATION_TIMEOUT);
         LocationRequest locationRequest = new LocationRequest();
         locationRequest.setInterval(UPDATE_INTERVAL);
         locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
         locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
         // A null Looper makes the update callbacks run on the calling thread's Looper.
         fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationUpdateCallback, null);
      }
   }


   /**
    * Picks the preview size whose ratio is within 0.05 of the picture size's ratio and whose
    * height is closest to the shorter side of the screen. If no size is that close in ratio, it
    * takes the size with the nearest ratio. Example: a 4000×3000 picture (1.333) on a 1080×2340
    * screen targets a height of 1080, so 1440×1080 wins and 1920×1080 (1.778) is skipped. A null
    * or empty list gives null.
    */
   public static Camera.Size chooseCameraPreviewSize(List<Camera.Size> previewSizes, Activity activity, Camera.Size optimalPictureSize) {
      if (previewSizes == null)
         return null;
      Camera.Size previewSize;
      Point deviceScreenSize = new Point();
      activity.getWindowManager().getDefaultDisplay()
              .getSize(deviceScreenSize);
      final double targetAspectRatio = (double) optimalPictureSize.width
              / optimalPictureSize.height;

      final double ASPECTTOLERANCE = 0.05;
      double minDiffAspectRatio = Double.MAX_VALUE;
      int targetHeight = Math.min(deviceScreenSize.y, deviceScreenSize.x);
      if (targetHeight <= 0) {
         targetHeight = deviceScreenSize.y;
      }

      previewSize = null;
      double minDiffHeight = Double.MAX_VALUE;
      for (Camera.Size size : previewSizes) {
         double ratio = (double) size.width / size.height;
         if ((Math.abs(ratio - targetAspectRatio) > ASPECTTOLERANCE)) {
            continue;
         }
         // The strict < keeps the earlier of two sizes that are equally close in height.
         if (Math.abs(size.height - targetHeight) < minDiffHeight) {
            previewSize = size;
            minDiffHeight = Math.abs(size.height - targetHeight);
         }
      }

      if (previewSize == null) {
         for (Camera.Size size : previewSizes) {
            double ratio = (double) size.width / size.height;
            if ((Math.abs(ratio - targetAspectRatio) < minDiffAspectRatio)) {
               minDiffAspectRatio = Math.abs(ratio - targetAspectRatio);
               previewSize = size;
            }
         }
      }
      return previewSize;
   }

   /**
    * Creates a Handler on the calling thread's Looper that passes messages to
    * ScannerSupportHelper.DefaultCallResponseHandler; the Handler constructor throws on a thread
    * without a Looper.
    */
   public static Handler createSupportHandler(final Activity context) {
      Handler scannerGenericHandler = new Handler(new ScannerSupportHelper.DefaultCallResponseHandler(context));
      return scannerGenericHandler;
   }

   /**
    * Sorts the points around their centroid: those left of it become the left corners and those
    * right of it the right corners, and on each side the smaller y becomes the top. Example:
    * (0,0), (10,0), (10,10), (0,10) have their centre at (5,5) and come out as TL (0,0), TR
    * (10,0), BR (10,10), BL (0,10). If any corner stays unset, the input list itself is returned.
    */
   public static ArrayList<PointF> orderCorners(ArrayList<PointF> rawCorners) {
      ArrayList<PointF> updatedCorners = new ArrayList<>();
      PointF centerPoint = new PointF();
      int cornerCount = rawCorners.size();
      for (PointF corner : rawCorners) {
         centerPoint.x += corner.x / cornerCount;
         centerPoint.y += corner.y / cornerCount;
      }
      PointF topLeftCorner = null;
      PointF topRightCorner = null;
      PointF bottomRightCorner = null;
      PointF bottomLeftCorner = null;
      // find the left corners
      for (PointF corner : rawCorners) {
         // A point exactly on the centre's x belongs to neither side; with two points per side,
         // the second replaces the first as top only when its y is smaller.
         if (corner.x < centerPoint.x) {
            if (topLeftCorner == null) {
               topLeftCorner = corner;
            } else if (topLeftCorner.y > corner.y) {
               bottomLeftCorner = topLeftCorner;
               topLeftCorner = corner;
            } else {
               bottomLeftCorner = corner;
            }
         }
         // find the right corners
         else if (corner.x > centerPoint.x) {
            if (topRightCorner == null)
               topRightCorner = corner;
            else if (topRightCorner.y > corner.y) {
               bottomRightCorner = topRightCorner;
               topRightCorner = corner;
            } else
               bottomRightCorner = corner;
         }
         // points exactly on the vertical center line are ignored
      }
      updatedCorners.add(topLeftCorner);
      updatedCorners.add(topRightCorner);
      updatedCorners.add(bottomRightCorner);
      updatedCorners.add(bottomLeftCorner);
      boolean didFail = false;
      for (PointF corner : updatedCorners) {
         if (corner == null) {
            didFail = true;
            break;
         }
      }
      if (didFail)
         updatedCorners = rawCorners;
      return updatedCorners;
   }

}
