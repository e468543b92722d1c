/*
 * Stand-in for the Evernote SDK's com.evernote.client.android.asyncclient.EvernoteNoteStoreClient
 * (the SDK is not served and Evernote can't be reached from this host): the note store of a
 * signed-in session, kept in the local folder "evernote" under the cloud stand-in root (see
 * com.microsoft.cloudstandin.CloudStandIn). Each notebook is a folder named after it, holding a
 * ".notebook" file (its guid, whether it is the default one) and one folder per note, named by
 * the note's guid, holding a ".note" file (title, ENML content, application data, the resource
 * list) and the note's resources as files under their file names. A folder made by hand is a
 * notebook too; a notebook folder deleted on disk makes requests for it fail with
 * EDAMNotFoundException. The ...Async methods work on the calling thread and answer later on the
 * main thread, as the SDK's async client posts its callbacks. findNotes and getNote
 * declare only TTransportException, as the app's caller declares: findNotes on an unknown
 * notebook finds nothing, and getNote of an unknown note, like any call without a signed-in
 * session, fails with TTransportException. Every request fails with TTransportException while
 * the device has no connected network, as the SDK's does.
 */
package com.evernote.client.android.asyncclient;

import android.os.Handler;
import android.os.Looper;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.LazyMap;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.TException;
import com.evernote.thrift.transport.TTransportException;
import com.microsoft.cloudstandin.CloudStandIn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Each request takes one static lock shared by all clients and resolves the store root, which
 * checks the network and the session first; lookups by guid then scan the folders and read the
 * ".note" and ".notebook" property files. Writes go back to those files, so a store is carried
 * across calls only on disk. Resource bodies are read from disk and hashed again on every read of
 * a note.
 */
public class EvernoteNoteStoreClient {

    private static final String NOTEBOOK_FILE = ".notebook";
    private static final String NOTE_FILE = ".note";
    private static final String APP_DATA = "app.";
    private static final Object LOCK = new Object();

    private final EvernoteSession session;

    public EvernoteNoteStoreClient(EvernoteSession session) {
        this.session = session;
    }

    // Notes ------------------------------------------------------------------------------------

    public Note createNote(Note note) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        synchronized (LOCK) {
            File root = root();
            if (note.getTitle() == null || note.getTitle().isEmpty()) {
                throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED, "Note.title");
            }
            String guid = UUID.randomUUID().toString();
            File dir = null;
            try {
                File notebook = note.getNotebookGuid() == null || note.getNotebookGuid().isEmpty()
                        ? defaultNotebook(root) : notebookDir(root, note.getNotebookGuid());
                if (notebook == null) {
                    throw new EDAMNotFoundException("Note.notebookGuid", note.getNotebookGuid());
                }
                dir = new File(notebook, guid);
                if (!dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                long now = System.currentTimeMillis();
                Properties properties = new Properties();
                properties.setProperty("guid", guid);
                properties.setProperty("title", note.getTitle());
                properties.setProperty("content", note.getContent() == null ? "" : note.getContent());
                properties.setProperty("created", Long.toString(now));
                properties.setProperty("updated", Long.toString(now));
                // The update sequence number here is a counter of each note or notebook, starting
                // at 1 and raised by one per change in this stub, unlike Evernote, where it is one
                // number for the whole account that rises with every change in it.
                properties.setProperty("usn", "1");
                writeResources(dir, properties, note.getResources() == null ? new ArrayList<>() : note.getResources());
                write(new File(dir, NOTE_FILE), properties);
                return readNote(dir, false, false);
            } catch (IOException e) {
                if (dir != null) {
                    CloudStandIn.deleteRecursively(dir);
                }
                throw new EDAMSystemException(EDAMErrorCode.INTERNAL_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Changes the note with note's guid: title, content and resources when they are set (a
     * resource without data keeps the stored data of the resource with its guid), and moves it
     * to note's notebook.
     */
    public Note updateNote(Note note) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        synchronized (LOCK) {
            File root = root();
            if (note.getGuid() == null) {
                throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED, "Note.guid");
            }
            File dir = noteDir(root, note.getGuid());
            if (dir == null) {
                throw new EDAMNotFoundException("Note.guid", note.getGuid());
            }
            try {
                if (note.getNotebookGuid() != null && !note.getNotebookGuid().equals(notebookGuid(dir.getParentFile()))) {
                    File notebook = notebookDir(root, note.getNotebookGuid());
                    if (notebook == null) {
                        throw new EDAMNotFoundException("Note.notebookGuid", note.getNotebookGuid());
                    }
                    File moved = new File(notebook, dir.getName());
                    if (!CloudStandIn.move(dir, moved)) {
                        throw new IOException("cannot move " + dir);
                    }
                    dir = moved;
                }
                Properties properties = read(new File(dir, NOTE_FILE));
                if (note.getTitle() != null) {
                    if (note.getTitle().isEmpty()) {
                        throw new EDAMUserException(EDAMErrorCode.BAD_DATA_FORMAT, "Note.title");
                    }
                    properties.setProperty("title", note.getTitle());
                }
                if (note.getContent() != null) {
                    properties.setProperty("content", note.getContent());
                }
                if (note.getResources() != null) {
                    writeResources(dir, properties, note.getResources());
                }
                properties.setProperty("updated", Long.toString(System.currentTimeMillis()));
                bumpUsn(properties);
                write(new File(dir, NOTE_FILE), properties);
                return readNote(dir, false, false);
            } catch (IOException e) {
                throw new EDAMSystemException(EDAMErrorCode.INTERNAL_ERROR, e.getMessage());
            }
        }
    }

    /** The notes of filter's notebook (all notebooks when it names none) that match its words. */
    public NoteList findNotes(NoteFilter filter, int offset, int maxNotes) throws TTransportException {
        synchronized (LOCK) {
            File root = transportRoot();
            try {
                List<File> notebooks = new ArrayList<>();
                String notebookGuid = filter == null ? null : filter.getNotebookGuid();
                if (notebookGuid == null || notebookGuid.isEmpty()) {
                    notebooks.addAll(notebookDirs(root));
                } else {
                    File notebook = notebookDir(root, notebookGuid);
                    if (notebook != null) {
                        notebooks.add(notebook);
                    }
                }
                List<Note> found = new ArrayList<>();
                for (File notebook : notebooks) {
                    for (File dir : noteDirs(notebook)) {
                        Note note = readNote(dir, true, false);
                        if (matches(note, filter == null ? null : filter.getWords())) {
                            note.setContent(null);
                            found.add(note);
                        }
                    }
                }
                found.sort((a, b) -> Long.compare(a.getCreated(), b.getCreated()));
                int from = Math.min(Math.max(offset, 0), found.size());
                int to = Math.min(from + Math.max(maxNotes, 0), found.size());
                return new NoteList(from, found.size(), new ArrayList<>(found.subList(from, to)));
            } catch (IOException e) {
                throw new TTransportException(e.getMessage());
            }
        }
    }

    /**
     * In this stub, withResourcesRecognition and withResourcesAlternateData are ignored and no
     * resource ever carries recognition or alternate data, unlike Evernote, which returns them
     * when asked.
     */
    public Note getNote(String guid, boolean withContent, boolean withResourcesData, boolean withResourcesRecognition, boolean withResourcesAlternateData) throws TTransportException {
        synchronized (LOCK) {
            File dir = noteDir(transportRoot(), guid);
            if (dir == null) {
                throw new TTransportException("Note.guid not found: " + guid);
            }
            try {
                return readNote(dir, withContent, withResourcesData);
            } catch (IOException e) {
                throw new TTransportException(e.getMessage());
            }
        }
    }

    public LazyMap getNoteApplicationData(String guid) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        synchronized (LOCK) {
            Properties properties = noteProperties(guid);
            Map<String, String> map = new HashMap<>();
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith(APP_DATA)) {
                    map.put(name.substring(APP_DATA.length()), properties.getProperty(name));
                }
            }
            return new LazyMap(map);
        }
    }

    public String getNoteApplicationDataEntry(String guid, String key) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        synchronized (LOCK) {
            String value = noteProperties(guid).getProperty(APP_DATA + key);
            if (value == null) {
                throw new EDAMNotFoundException("NoteAttributes.applicationData.key", key);
            }
            return value;
        }
    }

    public int setNoteApplicationDataEntry(String guid, String key, String value) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        synchronized (LOCK) {
            Properties properties = noteProperties(guid);
            properties.setProperty(APP_DATA + key, value);
            int usn = bumpUsn(properties);
            try {
                write(new File(noteDir(root(), guid), NOTE_FILE), properties);
            } catch (IOException e) {
                throw new EDAMSystemException(EDAMErrorCode.INTERNAL_ERROR, e.getMessage());
            }
            return usn;
        }
    }

    /** Posts the answer to the main thread, as the SDK's async client does. */
    private static <T> void answer(EvernoteCallback<T> callback, T result, Exception error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                callback.onException(error);
            } else {
                callback.onSuccess(result);
            }
        });
    }

    // Notebooks --------------------------------------------------------------------------------

    public Notebook getDefaultNotebook() throws EDAMUserException, EDAMSystemException, TException {
        synchronized (LOCK) {
            try {
                return notebook(defaultNotebook(root()));
            } catch (IOException e) {
                throw new EDAMSystemException(EDAMErrorCode.INTERNAL_ERROR, e.getMessage());
            }
        }
    }

    public void getNotebookAsync(String guid, EvernoteCallback<Notebook> callback) {
        Notebook result;
        try {
            synchronized (LOCK) {
                File dir = notebookDir(root(), guid);
                if (dir == null) {
                    throw new EDAMNotFoundException("Notebook.guid", guid);
                }
                result = notebook(dir);
            }
        } catch (Exception e) {
            answer(callback, null, e);
            return;
        }
        answer(callback, result, null);
    }

    public void listNotebooksAsync(EvernoteCallback<List<Notebook>> callback) {
        List<Notebook> result = new ArrayList<>();
        try {
            synchronized (LOCK) {
                File root = root();
                defaultNotebook(root);
                for (File dir : notebookDirs(root)) {
                    result.add(notebook(dir));
                }
            }
        } catch (Exception e) {
            answer(callback, null, e);
            return;
        }
        answer(callback, result, null);
    }

    public void createNotebookAsync(Notebook notebook, EvernoteCallback<Notebook> callback) {
        Notebook result;
        try {
            synchronized (LOCK) {
                File root = root();
                checkNotebookName(root, notebook.getName(), null);
                File dir = new File(root, notebook.getName());
                if (!dir.mkdirs()) {
                    throw new EDAMSystemException(EDAMErrorCode.INTERNAL_ERROR, "cannot create " + dir);
                }
                Properties properties = new Properties();
                properties.setProperty("guid", UUID.randomUUID().toString());
                properties.setProperty("default", "false");
                write(new File(dir, NOTEBOOK_FILE), properties);
                result = notebook(dir);
            }
        } catch (Exception e) {
            answer(callback, null, e);
            return;
        }
        answer(callback, result, null);
    }

    /** Renames the notebook with notebook's guid; answers the update sequence number. */
    public void updateNotebookAsync(Notebook notebook, EvernoteCallback<Integer> callback) {
        int result;
        try {
            synchronized (LOCK) {
                File root = root();
                File dir = notebookDir(root, notebook.getGuid());
                if (dir == null) {
                    throw new EDAMNotFoundException("Notebook.guid", notebook.getGuid());
                }
                if (notebook.getName() != null && !notebook.getName().equals(dir.getName())) {
                    checkNotebookName(root, notebook.getName(), dir);
                    File renamed = new File(root, notebook.getName());
                    if (!dir.renameTo(renamed)) {
                        throw new EDAMSystemException(EDAMErrorCode.INTERNAL_ERROR, "cannot rename " + dir);
                    }
                    dir = renamed;
                }
                Properties properties = read(new File(dir, NOTEBOOK_FILE));
                result = bumpUsn(properties);
                write(new File(dir, NOTEBOOK_FILE), properties);
            }
        } catch (Exception e) {
            answer(callback, null, e);
            return;
        }
        answer(callback, result, null);
    }

    // The local store --------------------------------------------------------------------------

    private File root() throws EDAMUserException, TTransportException {
        checkNetwork();
        if (session == null || !session.isLoggedIn()) {
            throw new EDAMUserException(EDAMErrorCode.INVALID_AUTH, "authenticationToken");
        }
        return CloudStandIn.serviceRoot("evernote");
    }

    /** Without a connected network a request fails as the SDK's does, with TTransportException. */
    private static void checkNetwork() throws TTransportException {
        if (CloudStandIn.isOffline()) {
            throw new TTransportException("no network");
        }
    }

    private File transportRoot() throws TTransportException {
        checkNetwork();
        if (session == null || !session.isLoggedIn()) {
            throw new TTransportException("Not signed in to Evernote");
        }
        return CloudStandIn.serviceRoot("evernote");
    }

    private static List<File> notebookDirs(File root) throws IOException {
        List<File> notebooks = new ArrayList<>();
        File[] children = root.listFiles();
        if (children != null) {
            Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File child : children) {
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    notebookGuid(child);
                    notebooks.add(child);
                }
            }
        }
        return notebooks;
    }

    /** The notebook's guid; a folder made by hand gets one here. */
    private static String notebookGuid(File notebook) throws IOException {
        File file = new File(notebook, NOTEBOOK_FILE);
        Properties properties = read(file);
        String guid = properties.getProperty("guid");
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            properties.setProperty("guid", guid);
            write(file, properties);
        }
        return guid;
    }

    private static File notebookDir(File root, String guid) {
        if (guid == null) {
            return null;
        }
        try {
            for (File notebook : notebookDirs(root)) {
                if (guid.equals(notebookGuid(notebook))) {
                    return notebook;
                }
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /** The default notebook; the first notebook becomes it if none is, "First Notebook" if there is none. */
    private static File defaultNotebook(File root) throws IOException {
        List<File> notebooks = notebookDirs(root);
        for (File notebook : notebooks) {
            if (Boolean.parseBoolean(read(new File(notebook, NOTEBOOK_FILE)).getProperty("default"))) {
                return notebook;
            }
        }
        File notebook = notebooks.isEmpty() ? new File(root, "First Notebook") : notebooks.get(0);
        notebook.mkdirs();
        notebookGuid(notebook);
        Properties properties = read(new File(notebook, NOTEBOOK_FILE));
        properties.setProperty("default", "true");
        write(new File(notebook, NOTEBOOK_FILE), properties);
        return notebook;
    }

    private static Notebook notebook(File dir) throws IOException {
        Notebook notebook = new Notebook();
        notebook.setGuid(notebookGuid(dir));
        notebook.setName(dir.getName());
        notebook.setDefaultNotebook(Boolean.parseBoolean(read(new File(dir, NOTEBOOK_FILE)).getProperty("default")));
        return notebook;
    }

    private static void checkNotebookName(File root, String name, File renamed) throws EDAMUserException, IOException {
        if (name == null || name.trim().isEmpty() || name.length() > 100 || name.contains("/") || name.startsWith(".")) {
            throw new EDAMUserException(EDAMErrorCode.BAD_DATA_FORMAT, "Notebook.name");
        }
        for (File notebook : notebookDirs(root)) {
            if (!notebook.equals(renamed) && notebook.getName().equalsIgnoreCase(name)) {
                throw new EDAMUserException(EDAMErrorCode.DATA_CONFLICT, "Notebook.name");
            }
        }
    }

    private static List<File> noteDirs(File notebook) {
        List<File> notes = new ArrayList<>();
        File[] children = notebook.listFiles();
        if (children != null) {
            for (File child : children) {
                if (new File(child, NOTE_FILE).isFile()) {
                    notes.add(child);
                }
            }
        }
        return notes;
    }

    private static File noteDir(File root, String guid) {
        if (guid == null || guid.isEmpty() || guid.contains("/")) {
            return null;
        }
        File[] notebooks = root.listFiles();
        if (notebooks != null) {
            for (File notebook : notebooks) {
                File dir = new File(notebook, guid);
                if (new File(dir, NOTE_FILE).isFile()) {
                    return dir;
                }
            }
        }
        return null;
    }

    private Properties noteProperties(String guid) throws EDAMUserException, EDAMNotFoundException, EDAMSystemException, TTransportException {
        File dir = noteDir(root(), guid);
        if (dir == null) {
            throw new EDAMNotFoundException("Note.guid", guid);
        }
        try {
            return read(new File(dir, NOTE_FILE));
        } catch (IOException e) {
            throw new EDAMSystemException(EDAMErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    private static Note readNote(File dir, boolean withContent, boolean withResourcesData) throws IOException {
        Properties properties = read(new File(dir, NOTE_FILE));
        Note note = new Note();
        note.setGuid(properties.getProperty("guid", dir.getName()));
        note.setTitle(properties.getProperty("title", ""));
        note.setNotebookGuid(notebookGuid(dir.getParentFile()));
        note.setCreated(Long.parseLong(properties.getProperty("created", "0")));
        note.setUpdated(Long.parseLong(properties.getProperty("updated", "0")));
        if (withContent) {
            note.setContent(properties.getProperty("content", ""));
        }
        List<Resource> resources = new ArrayList<>();
        int count = Integer.parseInt(properties.getProperty("resource.count", "0"));
        for (int i = 0; i < count; i++) {
            File file = new File(dir, properties.getProperty("resource." + i + ".file"));
            Resource resource = new Resource();
            resource.setGuid(properties.getProperty("resource." + i + ".guid"));
            resource.setNoteGuid(note.getGuid());
            resource.setMime(properties.getProperty("resource." + i + ".mime"));
            ResourceAttributes attributes = new ResourceAttributes();
            attributes.setFileName(file.getName());
            resource.setAttributes(attributes);
            Data data = new Data();
            byte[] body = CloudStandIn.readAll(file);
            data.setBodyHash(CloudStandIn.digest(new ByteArrayInputStream(body), "MD5"));
            data.setSize(body.length);
            if (withResourcesData) {
                data.setBody(body);
            }
            resource.setData(data);
            resources.add(resource);
        }
        note.setResources(resources);
        return note;
    }

    /** Replaces the note's resources; the bytes are read before any stored resource is removed. */
    private static void writeResources(File dir, Properties properties, List<Resource> resources) throws IOException, EDAMUserException {
        int oldCount = Integer.parseInt(properties.getProperty("resource.count", "0"));
        List<byte[]> bodies = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> guids = new ArrayList<>();
        List<String> mimes = new ArrayList<>();
        for (Resource resource : resources) {
            Data data = resource.getData();
            byte[] body = null;
            if (data instanceof FileData) {
                body = CloudStandIn.readAll(((FileData) data).getFile());
            } else if (data != null && data.getBody() != null) {
                body = data.getBody();
            } else if (resource.getGuid() != null) {
                for (int i = 0; i < oldCount && body == null; i++) {
                    if (resource.getGuid().equals(properties.getProperty("resource." + i + ".guid"))) {
                        body = CloudStandIn.readAll(new File(dir, properties.getProperty("resource." + i + ".file")));
                    }
                }
            }
            if (body == null) {
                throw new EDAMUserException(EDAMErrorCode.DATA_REQUIRED, "Resource.data");
            }
            String guid = resource.getGuid() != null ? resource.getGuid() : UUID.randomUUID().toString();
            String name = resource.getAttributes() == null ? null : resource.getAttributes().getFileName();
            if (name == null || name.isEmpty() || name.contains("/") || name.equals(NOTE_FILE) || name.equals(".") || name.equals("..") || names.contains(name)) {
                name = guid;
            }
            bodies.add(body);
            names.add(name);
            guids.add(guid);
            mimes.add(resource.getMime() == null ? "application/octet-stream" : resource.getMime());
        }
        for (int i = 0; i < oldCount; i++) {
            String file = properties.getProperty("resource." + i + ".file");
            if (file != null && !names.contains(file)) {
                new File(dir, file).delete();
            }
            properties.remove("resource." + i + ".file");
            properties.remove("resource." + i + ".guid");
            properties.remove("resource." + i + ".mime");
        }
        for (int i = 0; i < bodies.size(); i++) {
            CloudStandIn.copy(new ByteArrayInputStream(bodies.get(i)), new File(dir, names.get(i)), Integer.MAX_VALUE, null);
            properties.setProperty("resource." + i + ".file", names.get(i));
            properties.setProperty("resource." + i + ".guid", guids.get(i));
            properties.setProperty("resource." + i + ".mime", mimes.get(i));
        }
        properties.setProperty("resource.count", Integer.toString(bodies.size()));
    }

    /** Search words: "intitle:x" must be in the title, any other word in the title or content. */
    private static boolean matches(Note note, String words) {
        if (words == null) {
            return true;
        }
        String title = note.getTitle().toLowerCase(Locale.ROOT);
        String content = note.getContent() == null ? "" : note.getContent().toLowerCase(Locale.ROOT);
        for (String word : words.trim().split("\\s+")) {
            String term = word.toLowerCase(Locale.ROOT);
            if (term.startsWith("intitle:")) {
                term = term.substring("intitle:".length());
                if (!term.isEmpty() && !title.contains(term)) {
                    return false;
                }
            } else if (!term.isEmpty() && !title.contains(term) && !content.contains(term)) {
                return false;
            }
        }
        return true;
    }

    private static int bumpUsn(Properties properties) {
        int usn = Integer.parseInt(properties.getProperty("usn", "0")) + 1;
        properties.setProperty("usn", Integer.toString(usn));
        return usn;
    }

    private static Properties read(File file) throws IOException {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        return properties;
    }

    private static void write(File file, Properties properties) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        }
    }
}
