package unnamed;

/**
 * Access token of SmallList.Segment's constructor (the marker class javac makes for a private
 * constructor of a nested class); it has no instances, so callers pass null.
 */
public final class SmallList$Access {

    private SmallList$Access() {
    }
}
