/*
 * Shared part of the cloud storage stand-ins (Box, Dropbox, Google Drive, OneDrive, Evernote SDKs,
 * whose services can't be reached from this host): where each service keeps its files on this
 * machine and who is signed in. Nothing goes over a network.
 *
 * The folder root is the system property "cloud.standin.root" when set, else "cloud" under the
 * app's files dir (the running Application's, else that of the first Context a stand-in was
 * handed), else "cloud-standin" under java.io.tmpdir. Each service has its own subfolder: box, dropbox,
 * google_drive, onedrive, evernote. Sign-in answers with the local account named by the system
 * property "cloud.standin.account" (default: the user name at localhost).
 */
package com.microsoft.cloudstandin;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CloudStandIn {

    public static final String ROOT_PROPERTY = "cloud.standin.root";
    public static final String ACCOUNT_PROPERTY = "cloud.standin.account";

    private static volatile File filesDir;

    private CloudStandIn() {
    }

    /** Remembers the app's files dir, the default root when the running Application can't be asked. */
    public static void rememberContext(Context context) {
        if (filesDir == null && context != null) {
            Context app = context.getApplicationContext();
            filesDir = (app != null ? app : context).getFilesDir();
        }
    }

    /** The folder of one service, created when missing. */
    public static File serviceRoot(String service) {
        File root = new File(root(), service);
        root.mkdirs();
        return root;
    }

    private static File root() {
        String property = System.getProperty(ROOT_PROPERTY);
        if (property != null && !property.isEmpty()) {
            return new File(property);
        }
        Context app = currentApplication();
        File dir = app != null ? app.getFilesDir() : filesDir;
        if (dir != null) {
            return new File(dir, "cloud");
        }
        return new File(System.getProperty("java.io.tmpdir"), "cloud-standin");
    }

    /** The running Application (asked each time: a test runs each case in a fresh one). */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * True while the running Application's ConnectivityManager has no connected network: a real
     * SDK's request fails then, and a stand-in that checks this fails the same way.
     */
    public static boolean isOffline() {
        Context app = currentApplication();
        if (app == null) {
            return false;
        }
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        return cm != null && (network == null || !network.isConnected());
    }

    /** The signed-in local account, e.g. "alice@localhost". */
    public static String accountName() {
        String name = System.getProperty(ACCOUNT_PROPERTY);
        if (name == null || name.isEmpty()) {
            name = System.getProperty("user.name", "user") + "@localhost";
        }
        return name;
    }

    /**
     * The access token a service hands the local account now; a token for another account, or one
     * handed out before the service's last revokeTokens, is refused.
     */
    public static String accessToken(String service) {
        return service + ".standin." + accountName() + "." + new File(root(), service + ".revoked").length();
    }

    /** The service withdraws every token it handed out (as when the user revokes the app's access). */
    public static void revokeTokens(String service) {
        try (OutputStream out = new FileOutputStream(new File(serviceRoot(service).getParentFile(), service + ".revoked"), true)) {
            out.write('x');
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The file at a '/'-separated path relative to root ("" is root itself). Null when the path
     * leaves root.
     */
    public static File resolve(File root, String relativePath) {
        File file = root;
        for (String part : relativePath.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                return null;
            }
            file = new File(file, part);
        }
        return file;
    }

    /** The '/'-separated path of file relative to root, "" for root itself. */
    public static String relativePath(File root, File file) {
        String rootPath = root.getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(rootPath)) {
            return "";
        }
        return path.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
    }

    public interface Progress {
        void onProgress(long bytesWritten);
    }

    /** Copies in to target (replacing it, parents created), reporting the bytes written so far. */
    public static long copy(InputStream in, File target, int chunkSize, Progress progress) throws IOException {
        target.getParentFile().mkdirs();
        File part = File.createTempFile("." + target.getName() + ".", ".part", target.getParentFile());
        long written = 0;
        long reported = -1;
        try {
            try (OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long sinceReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    sinceReport += n;
                    if (progress != null && sinceReport >= chunkSize) {
                        sinceReport = 0;
                        reported = written;
                        progress.onProgress(written);
                    }
                }
            }
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        } finally {
            part.delete();
        }
        if (progress != null && reported != written) {
            progress.onProgress(written);
        }
        return written;
    }

    /** A file copy() is still writing; listings leave it out. */
    public static boolean isPartial(File file) {
        String name = file.getName();
        return name.startsWith(".") && name.endsWith(".part");
    }

    public static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Hex digest of a file ("MD5", "SHA-1", "SHA-256"), lower case. */
    public static String digest(File file, String algorithm) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return hex(digest(in, algorithm));
        }
    }

    public static byte[] digest(InputStream in, String algorithm) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            digest.update(buffer, 0, n);
        }
        return digest.digest();
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /** Moves a file or folder, parents of target created; false when target exists or it fails. */
    public static boolean move(File from, File to) {
        if (to.exists()) {
            return false;
        }
        to.getParentFile().mkdirs();
        return from.renameTo(to);
    }
}
