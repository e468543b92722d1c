package unnamed;

/**
 * What the screen with a search bar is told by SearchViewHandler: query text as it changes or is
 * submitted, and the search bar opening and closing.
 */
public interface SearchViewListener {

    /**
     * Return true when the query was handled; false leaves it to the search view.
     */
    boolean handleQueryTextSubmit(String query);

    boolean handleQueryTextChanged(String newText);

    void handleOnSearchViewShown();

    void handleOnSearchViewClosed();
}
