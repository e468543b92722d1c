package unnamed;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The app's global tag list: every tag used on any document, kept as a serialized
 * ArrayList&lt;String&gt; in the private file "Tags" (the file the main screen merges document tags
 * into). The tag editor offers these as suggestions.
 */
public class TagStore {

    public static final String FILE_NAME = "Tags";
    private final Context context;

    public TagStore(Context context) {
        this.context = context;
    }

    /**
     * A missing or unreadable file gives an empty list. Empty tags are left out.
     */
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<String> load() {
        ArrayList<String> tags = new ArrayList<>();
        try {
            // openFileInput throws FileNotFoundException before the file first exists, which ends
            // as the empty list.
            FileInputStream fis = context.openFileInput(FILE_NAME);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Unchecked cast. A non-String element throws ClassCastException in the loop below, is
            // caught, and gives an empty list.
            ArrayList<String> stored = (ArrayList<String>) ois.readObject();
            ois.close();
            if (stored != null) {
                for (String tag : stored) {
                    // Duplicates are dropped, keeping the first-seen order.
                    if (tag != null && !tag.isEmpty() && !tags.contains(tag)) {
                        tags.add(tag);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tags;
    }

    /**
     * Adds the tags that are not yet stored and writes the file.
     */
    public synchronized void addTags(Collection<String> newTags) {
        // Reloads the file on every call, so tags written through other TagStore instances are
        // kept.
        ArrayList<String> tags = load();
        for (String tag : newTags) {
            if (tag != null && !tag.isEmpty() && !tags.contains(tag)) {
                tags.add(tag);
            }
        }
        save(tags);
    }

    /**
     * Drops a tag from the suggestions. A document that still carries it brings it back the next
     * time the main screen merges the document tags.
     */
    public synchronized void removeTag(String tag) {
        ArrayList<String> tags = load();
        // Nothing is written when the tag was not stored.
        if (tags.remove(tag)) {
            save(tags);
        }
    }

    private void save(ArrayList<String> tags) {
        try {
            // The file is rewritten whole. If writing fails partway, load later reads it as an
            // empty list.
            FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(tags);
            // Closing flushes the object stream into the file.
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
