package unnamed;

import java.util.List;

/**
 * The SmallList that SmallList.of builds: it holds the read-only view it was given.
 */
public final class BoundedListImpl extends SmallList {

    /**
     * items() returns this same list object; nothing here copies it, so the list passed in is the
     * one callers see.
     */
    public final List<Object> items;

    public BoundedListImpl(List<Object> items) {
        this.items = items;
    }

    @Override
    public List<Object> items() {
        return items;
    }
}
