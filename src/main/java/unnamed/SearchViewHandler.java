package unnamed;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

/**
 * Connects the main screen's MaterialSearchView to its SearchViewListener: query text is passed on
 * as it changes and kept in currentQuery, so a search that was open before the screen was rebuilt
 * can be replayed; closing the search forgets the query.
 */
public class SearchViewHandler {

    /**
     * Static, so it outlives both the handler and the rebuilt screen, and all instances share it.
     */
    public static String currentQuery = "";
    public MaterialSearchView searchView;
    public SearchViewListener callback;
    public final MaterialSearchView.SearchViewListener searchViewListener = new SearchBarListener();
    public final MaterialSearchView.OnQueryTextListener queryTextListener = new QueryTextListener();

    public boolean isSearching() {
        // False until searchView is set.
        return searchView != null && searchView.isSearchOpen();
    }

    /**
     * Forgets the query and closes the search bar if it is open; the bar's close callback then
     * restores the list.
     */
    public void clearSearch() {
        // Cleared first, so it ends up empty even when the bar is already closed and no close
        // callback follows.
        currentQuery = "";
        if (isSearching()) {
            searchView.closeSearch();
        }
    }

    private class SearchBarListener implements MaterialSearchView.SearchViewListener {
        @Override
        public void onSearchViewShown() {
            // Events that arrive before a callback is set are dropped.
            if (callback != null) {
                callback.handleOnSearchViewShown();
            }
        }

        @Override
        public void onSearchViewClosed() {
            // The search view empties its field as it closes, which reports an empty query and
            // so shows every document again.
            currentQuery = "";
            if (callback != null) {
                callback.handleOnSearchViewClosed();
            }
        }
    }

    private class QueryTextListener implements MaterialSearchView.OnQueryTextListener {
        @Override
        public boolean onQueryTextSubmit(String query) {
            currentQuery = query;
            // Without a callback this returns false, leaving the submit to the search view's own
            // handling.
            return callback != null && callback.handleQueryTextSubmit(query);
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Stored before the callback runs, so the callback already sees currentQuery up to
            // date.
            currentQuery = newText;
            return callback != null && callback.handleQueryTextChanged(newText);
        }
    }
}
