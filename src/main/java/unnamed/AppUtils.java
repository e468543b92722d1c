/*
 * Static helpers shared across screens: they build a progress dialog that cannot be cancelled,
 * shift dates between the default time zone and UTC, and derive default file names, e-mail
 * subjects, signatures and attachment size from the "preferences" SharedPreferences file. They
 * also send e-mail through a chooser, name the device, and flip or tint icons. The helpers keep no
 * state of their own, and those taking a Context read settings on each call, so a changed
 * preference shows up on the next call.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltatec.jotnotlite.android.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Characters that defaultFileName removes from an expanded file name template; each entry is
     * matched as a literal substring, not as a pattern.
     */
    public static final String[] ILLEGAL_FILENAME_CHARS = {"?", ":", "\"", "*", "|", "/", "\\", "<", ">"};

    public static Dialog createProgressDialog(Activity activity, String dialogMessage) {
        // Inflated with no parent and then handed to the Dialog through setContentView; the layout
        // must hold a TextView with id progress_text.
        View progressView = activity.getLayoutInflater().inflate(R.layout.progress_layout_prelollipop, null);
        TextView progressMessage = (TextView) progressView.findViewById(R.id.progress_text);
        progressMessage.setText(dialogMessage);
        Dialog progressDialog = new Dialog(activity);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(progressView);
        // Back presses and outside taps do not close it, so the caller must show() it and also
        // dismiss() it when the work ends.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    public static String formatLocalDate(Date utcDate) {
        TimeZone currentTz = TimeZone.getDefault();
        TimeZone utcTz = TimeZone.getTimeZone("UTC");
        // The UTC raw offset is zero and toMillis on milliseconds returns its input, so offset is
        // just the default zone's offset at that instant, daylight saving included; in a zone two
        // hours ahead of UTC it is 7,200,000 ms.
        long offset = currentTz.getOffset(utcDate.getTime()) - TimeUnit.MILLISECONDS.toMillis(utcTz.getRawOffset());
        // Shifts the instant forward by that offset before it is formatted as a long date in the
        // default locale.
        long localMillis = utcDate.getTime() + offset;
        Date localDate = new Date(localMillis);
        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        return dateFormatter.format(localDate);
    }

    public static String currentDateString() {
        Calendar c = Calendar.getInstance();
        Date currentDate = c.getTime();
        // Pattern gives a two-digit month, a two-digit day and a four-digit year separated by
        // slashes, in the default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        String dateStr = formatter.format(currentDate);
        if (null == dateStr) {
            dateStr = "";
        }
        return dateStr;
    }

    public static String defaultFileName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String filenamePathTemplate = prefs.getString("default_filename_path", "JotNot_[Year]-[Month]-[Day]");
        String defaultCity = prefs.getString("default_city_value", "City");
        // The stored template, or a default with bracketed Year, Month and Day fields, is expanded
        // by ScannerUtils with an empty file name and the stored city, which is "City" if unset.
        String expandedPathTemplate = ScannerUtils.expandPathTemplate(context, filenamePathTemplate, "", defaultCity);
        // Each illegal character is deleted, not replaced, so an expansion such as a/b:c becomes
        // abc.
        for (String s : ILLEGAL_FILENAME_CHARS) {
            expandedPathTemplate = expandedPathTemplate.replace(s, "");
        }
        return expandedPathTemplate;
    }

    public static String defaultEmailSubject(Context context, String fileName, String defaultSubject) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        String defaultEmailTemplate = prefs.getString("default_email_subject_path", defaultSubject);
        String defaultCity = prefs.getString("default_city_value", "City");
        // A stored template that is empty falls back to the file name, which is then expanded like
        // any template; a key that was never stored yields defaultSubject instead.
        if (defaultEmailTemplate.isEmpty()){
            defaultEmailTemplate = fileName;
        }
        String expandedPathTemplate = ScannerUtils.expandPathTemplate(context, defaultEmailTemplate, fileName, defaultCity);
        return expandedPathTemplate;
    }

    public static Date newestFileDate(File f) {
        // listFiles returns null when f is not a directory or cannot be read; that case and an
        // empty directory both report f's own modification time.
        File[] files = f.listFiles();
        if (files == null || files.length == 0) {
            return new Date(f.lastModified());
        }
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                // Comparing rhs to lhs sorts newest first, so files[0] holds the latest
                // lastModified among the direct children; a subdirectory counts by its own
                // timestamp, not by its contents.
                return Long.valueOf(((File) rhs).lastModified()).compareTo(((File) lhs).lastModified());
            }
        });
        return new Date(files[0].lastModified());
    }

    public static String getSignature(Context context) {
        String defaultSignature = PathBuilder.join(context.getString(R.string.created_by_jotnot), "\n", "http://get.docscan.example/link?app=scanner");
        // A stored signature replaces the default completely; the default is the localized
        // created-by text followed by a link on the next line.
        String currentSignature = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("signature", defaultSignature);
        return currentSignature;
    }

    public static int getAttachmentSize(Context context) {
        // Returns the stored value, or 80 when the key has never been saved.
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("attachment_size", 80);
    }

    public static Date toUtcDate(Date localDate) {
        TimeZone currentTz = TimeZone.getDefault();
        TimeZone utcTz = TimeZone.getTimeZone("UTC");
        // Reverses the shift in formatLocalDate by subtracting the default zone's offset at the
        // given instant, so in a zone two hours ahead the value moves back 7,200,000 ms.
        long offset = TimeUnit.MILLISECONDS.toMillis(utcTz.getRawOffset())
                - currentTz.getOffset(localDate.getTime());
        return new Date(localDate.getTime() + offset);
    }

    /**
     * Opens the chooser of e-mail apps on a message to addresses with the subject, body and
     * attachments (null entries skipped); the receiving app may read the attachment uris.
     */
    public static void sendEmail(Activity activity, String[] addresses, String subject, String body, String chooserTitle, Uri[] attachments) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (attachments != null) {
            for (Uri uri : attachments) {
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        // Two or more uris need SEND_MULTIPLE with an ArrayList stream extra, one uri goes as a
        // single stream, and with none no stream extra is set.
        Intent emailIntent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        if (uris.size() > 1) {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (uris.size() == 1) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Skipped when the activity is finishing, so the chooser is not launched over a screen
        // that is going away.
        if (!activity.isFinishing()) {
            activity.startActivity(Intent.createChooser(emailIntent, chooserTitle));
        }
    }

    /** The device as "Manufacturer Model", e.g. "Google Pixel 7", without repeating the maker. */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // The prefix test ignores case, using Locale.US, so the maker is not written twice when
        // the model already starts with it.
        String name = model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)) ? model : manufacturer + " " + model;
        name = name.trim();
        // When both build fields are empty the name is empty, and it is returned before charAt(0)
        // could throw.
        if (name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static boolean isNorthAmericanLocale()
    {
        return !Locale.getDefault().equals(Locale.CANADA) &&
                !Locale.getDefault().equals(Locale.US);
    }


    public static Drawable getMirroredDrawable(Context context, int resId) {

        Bitmap bitmapOrig = BitmapFactory.decodeResource(context.getResources(),
                resId);

        Bitmap bmRotated =  null;
        Matrix matrix = new Matrix();
        // A scale of -1 on x and 1 on y flips the image left to right; createBitmap applies it to
        // the whole bitmap with filtering on.
        matrix.setScale(-1.f, 1.f);
        bmRotated = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(),
                matrix, true);

        return new BitmapDrawable(context.getResources(), bmRotated);
    }

    // Lets the menu icon mirror itself in right-to-left layouts.
    public static void mirrorMenuIcon(final MenuItem menuItem) {
        if (menuItem != null) {
            final Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                drawable.setAutoMirrored(true);
            }
        }
    }

    // Tints the menu icon with the given color resource.
    public static void tintMenuIcon(final MenuItem menuItem, final Context themedContext, int color) {
        if (menuItem != null) {
            final Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                // mutate keeps the tint from reaching other users of the same icon resource, whose
                // drawables share state.
                drawable.mutate();
                // color is a color resource id resolved against themedContext; SRC_IN keeps the
                // icon's alpha shape and paints it in that color.
                drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(themedContext, color), PorterDuff.Mode.SRC_IN));
                menuItem.setIcon(drawable);
            }
        }
    }


}
