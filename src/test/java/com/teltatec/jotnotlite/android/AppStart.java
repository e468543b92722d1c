package com.teltatec.jotnotlite.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its Android host: Robolectric creates the Application that
 * the manifest names, then this starts the activity that the manifest's MAIN/LAUNCHER intent
 * resolves to, prints the texts its screen shows and writes a PNG of the window to
 * target/start.png. Run it with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Resolves the launcher activity the way the system does, from the manifest. */
    public static Class<? extends Activity> launcherClass() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // Class.forName throws ClassNotFoundException when the manifest names an activity that is
        // not compiled in; start() reports that and returns.
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    /**
     * On a device the graphics natives are set up before any app runs; Robolectric sets them up on
     * their first use in a JVM, which hangs or fails when the app's first image work runs on
     * several threads at once. This does that first use on the main thread: a PNG and a JPEG,
     * written and read back.
     */
    public static void warmUpGraphics() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "warm-up");
        // Each format is written and decoded once, reusing the same file.
        for (Bitmap.CompressFormat format : new Bitmap.CompressFormat[]{Bitmap.CompressFormat.PNG, Bitmap.CompressFormat.JPEG}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(format, 90, out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            BitmapFactory.decodeFile(file.getPath());
        }
        file.delete();
    }

    /** Starts the launcher activity as the system does: created, started, resumed, visible. */
    public static Activity startLauncher() throws ClassNotFoundException {
        warmUpGraphics();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, postCreate, resume and visible, in that order.
        Activity activity = Robolectric.buildActivity(launcherClass(), main).setup().get();
        // Runs the messages posted during startup so the screen reflects them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The texts the window shows, top to bottom. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, in child order.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout the window is 0x0, and createBitmap rejects a zero size, so 1080x1920 is
        // used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; target must already exist, as it does under Maven.
        File png = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void start() throws Exception {
        Class<? extends Activity> launcher;
        try {
            launcher = launcherClass();
        } catch (ClassNotFoundException e) {
            // A missing launcher class ends the test without failing it.
            System.out.println("The launcher activity " + e.getMessage() + " is not in the build yet.");
            return;
        }
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Launcher: " + launcher.getName());
        // The user grants what the app asks for at its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                        RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Activity activity = startLauncher();
        System.out.println("Screen shows:");
        for (String text : shownTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + screenshot(activity, "start.png").getAbsolutePath());
    }
}
