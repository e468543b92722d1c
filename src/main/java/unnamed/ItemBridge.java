/*
 * Contract for registering, creating view holders for, finding, moving and clearing items.
 */
package unnamed;

public interface ItemBridge {

    void register(q4 presenter);

    g5 createViewHolder(s4 parent);

    void clear();

    s4 findItem(q4 holder);

    void setListener(h5 listener);

    void move(s4 vh, s4 source);
}
