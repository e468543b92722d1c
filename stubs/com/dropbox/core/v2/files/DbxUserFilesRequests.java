/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.DbxUserFilesRequests: the files
 * routes, done on the local folder standing for the user's Dropbox (see DbxClientV2.root()).
 * Paths are Dropbox paths ("/Scans/a.pdf"; "" is the root where a route allows it); an entry's id
 * is "id:" followed by the path it had when it was looked up. A file's rev is taken from its
 * content hash, so it changes whenever the content does. Nothing goes over a network.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.microsoft.cloudstandin.CloudStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbxUserFilesRequests {

    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    private final DbxClientV2 client;

    public DbxUserFilesRequests(DbxClientV2 client) {
        this.client = client;
    }

    public Metadata getMetadata(String path) throws GetMetadataErrorException, DbxException {
        File root = client.root();
        File file = locate(root, path, false);
        if (!file.exists()) {
            throw new GetMetadataErrorException("2/files/get_metadata", GetMetadataError.path(LookupError.NOT_FOUND));
        }
        return metadata(root, file);
    }

    public ListFolderResult listFolder(String path) throws ListFolderErrorException, DbxException {
        File root = client.root();
        File folder = locate(root, path, true);
        if (!folder.exists()) {
            throw new ListFolderErrorException("2/files/list_folder", ListFolderError.path(LookupError.NOT_FOUND));
        }
        File[] children = folder.listFiles();
        if (children == null) {
            throw new ListFolderErrorException("2/files/list_folder", ListFolderError.path(LookupError.NOT_FOLDER));
        }
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        List<Metadata> entries = new ArrayList<>();
        for (File child : children) {
            if (!CloudStandIn.isPartial(child)) {
                entries.add(metadata(root, child));
            }
        }
        // Every entry comes back in one page with hasMore false and a cursor built from the folder
        // path, whereas the SDK's list_folder can return hasMore true with an opaque cursor.
        return new ListFolderResult(entries, "cursor:" + displayPath(root, folder), false);
    }

    /** Every entry comes in listFolder's one page, so nothing is left after its cursor. */
    public ListFolderResult listFolderContinue(String cursor) throws DbxException {
        // Any cursor string is accepted here, unlike the SDK, which throws
        // ListFolderContinueErrorException for a cursor it cannot use.
        return new ListFolderResult(new ArrayList<>(), cursor, false);
    }

    public CreateFolderResult createFolderV2(String path, boolean autorename) throws CreateFolderErrorException, DbxException {
        File root = client.root();
        File folder = locate(root, path, false);
        if (folder.exists()) {
            if (!autorename) {
                throw new CreateFolderErrorException("2/files/create_folder_v2", CreateFolderError.path(WriteError.CONFLICT));
            }
            folder = freeName(folder);
        }
        if (!folder.mkdirs()) {
            throw new CreateFolderErrorException("2/files/create_folder_v2", CreateFolderError.path(WriteError.CONFLICT));
        }
        return new CreateFolderResult((FolderMetadata) metadata(root, folder));
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(this, path);
    }

    FileMetadata upload(String path, WriteMode mode, boolean autorename, InputStream in, IOUtil.ProgressListener progressListener) throws UploadErrorException, DbxException, IOException {
        File root = client.root();
        File target = locate(root, path, false);
        if (target.isDirectory() || hasFileAncestor(root, target)) {
            throw uploadConflict();
        }
        if (target.exists()) {
            boolean conflict = mode.isAdd() || mode.isUpdate() && !rev(target).equals(mode.getUpdateValue());
            if (conflict) {
                if (!autorename) {
                    throw uploadConflict();
                }
                target = freeName(target);
            }
        }
        CloudStandIn.copy(in, target, 64 * 1024, progressListener == null ? null : progressListener::onProgress);
        return (FileMetadata) metadata(root, target);
    }

    public DbxDownloader<FileMetadata> download(String path) throws DownloadErrorException, DbxException {
        File root = client.root();
        File file = locate(root, path, false);
        if (!file.exists()) {
            throw new DownloadErrorException("2/files/download", DownloadError.path(LookupError.NOT_FOUND));
        }
        if (file.isDirectory()) {
            throw new DownloadErrorException("2/files/download", DownloadError.path(LookupError.NOT_FILE));
        }
        return new DbxDownloader<>((FileMetadata) metadata(root, file), file);
    }

    public RelocationResult moveV2(String fromPath, String toPath) throws RelocationErrorException, DbxException {
        File root = client.root();
        File from = locate(root, fromPath, false);
        File to = locate(root, toPath, false);
        if (!from.exists()) {
            throw new RelocationErrorException("2/files/move_v2", RelocationError.fromLookup(LookupError.NOT_FOUND));
        }
        boolean caseChangeOnly = from.getParentFile().equals(to.getParentFile()) && from.getName().equalsIgnoreCase(to.getName());
        if (to.exists() && !caseChangeOnly || hasFileAncestor(root, to)) {
            throw new RelocationErrorException("2/files/move_v2", RelocationError.to(WriteError.CONFLICT));
        }
        to.getParentFile().mkdirs();
        // A folder moved into its own subtree fails here as to/conflict, where the SDK reports the
        // RelocationError cant_move_folder_into_itself.
        if (!from.renameTo(to)) {
            throw new RelocationErrorException("2/files/move_v2", RelocationError.to(WriteError.CONFLICT));
        }
        return new RelocationResult(metadata(root, to));
    }

    public DeleteResult deleteV2(String path) throws DeleteErrorException, DbxException {
        File root = client.root();
        File file = locate(root, path, false);
        if (!file.exists()) {
            throw new DeleteErrorException("2/files/delete_v2", DeleteError.pathLookup(LookupError.NOT_FOUND));
        }
        Metadata metadata = metadata(root, file);
        // The entry is removed from disk for good, whereas Dropbox keeps deleted entries
        // restorable; nothing here imitates that.
        CloudStandIn.deleteRecursively(file);
        return new DeleteResult(metadata);
    }

    /** The local file for a Dropbox path; "" (the root) only where allowRoot is set. */
    private static File locate(File root, String path, boolean allowRoot) {
        String relative = path;
        // An id is only a prefixed path here, so an id taken before a move no longer finds the
        // entry, unlike Dropbox ids, which stay with an entry when it moves.
        if (relative != null && relative.startsWith("id:")) {
            relative = relative.substring(3);
        }
        if (relative == null || !(relative.startsWith("/") || allowRoot && relative.isEmpty())) {
            throw new IllegalArgumentException("String 'path' does not match pattern: " + path);
        }
        File file = CloudStandIn.resolve(root, relative);
        if (file == null || file.equals(root) && !allowRoot) {
            throw new IllegalArgumentException("String 'path' does not match pattern: " + path);
        }
        return file;
    }

    private static boolean hasFileAncestor(File root, File file) {
        for (File parent = file.getParentFile(); parent != null && !parent.equals(root); parent = parent.getParentFile()) {
            if (parent.isFile()) {
                return true;
            }
        }
        return false;
    }

    private static UploadErrorException uploadConflict() {
        return new UploadErrorException("2/files/upload", UploadError.path(new UploadWriteFailed(WriteError.CONFLICT)));
    }

    /** "name (1).pdf", "name (2).pdf"... beside file, the first that is free. */
    private static File freeName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParentFile(), base + " (" + i + ")" + extension);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    private static String displayPath(File root, File file) {
        return "/" + CloudStandIn.relativePath(root, file);
    }

    private static Metadata metadata(File root, File file) throws DbxException {
        String display = displayPath(root, file);
        if (file.isDirectory()) {
            return new FolderMetadata(file.getName(), "id:" + display, display.toLowerCase(), display);
        }
        try {
            String hash = contentHash(file);
            return new FileMetadata(file.getName(), "id:" + display, hash.substring(0, 16), file.length(), display.toLowerCase(), display, hash);
        } catch (IOException e) {
            throw new DbxException(e.getMessage());
        }
    }

    private static String rev(File file) throws IOException {
        return contentHash(file).substring(0, 16);
    }

    /** Dropbox's content hash: SHA-256 of the SHA-256 digests of each 4 MiB block. */
    private static String contentHash(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest overall = MessageDigest.getInstance("SHA-256");
            MessageDigest block = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int inBlock = 0;
            int n;
            while ((n = in.read(buffer, 0, Math.min(buffer.length, BLOCK_SIZE - inBlock))) != -1) {
                block.update(buffer, 0, n);
                inBlock += n;
                if (inBlock == BLOCK_SIZE) {
                    overall.update(block.digest());
                    inBlock = 0;
                }
            }
            if (inBlock > 0) {
                overall.update(block.digest());
            }
            return CloudStandIn.hex(overall.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
