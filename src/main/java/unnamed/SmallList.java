package unnamed;

import java.util.Collections;
import java.util.List;

public abstract class SmallList {
    public abstract List<Object> items();

    public static SmallList of(List list) {
        // Lists over 32 elements are rejected. The list is wrapped in a read-only view, not
        // copied, so the caller's later edits show through.
        if (list.size() > 32) {
            throw new IllegalStateException("Invalid size");
        }
        return new BoundedListImpl(Collections.unmodifiableList(list));
    }

    public static final class Segment {
        public static final SmallList EMPTY = SmallList.of(Collections.emptyList());
        public final SmallList parent;

        public Segment(SmallList smallList, Access access) {
            ScannerUtils.requireNonNull(smallList, "parent");
            this.parent = smallList;
        }
    }

    /**
     * Access token of SmallList.Segment's constructor (the marker class javac makes for a private
     * constructor of a nested class); it has no instances, so callers pass null.
     */
    public static final class Access {

        private Access() {
        }
    }
}
