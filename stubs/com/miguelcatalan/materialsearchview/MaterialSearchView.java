/*
 * Stand-in for com.miguelcatalan:materialsearchview's MaterialSearchView (not served): a small
 * working search bar, a FrameLayout holding one single-line EditText. showSearch opens it (empty,
 * focused, keyboard up) and tells the SearchViewListener; closeSearch clears and hides it and tells
 * the listener; each change of the text goes to OnQueryTextListener.onQueryTextChange, and the
 * keyboard's search/enter key (or setQuery with submit) to onQueryTextSubmit, closing the search
 * when the listener doesn't handle the submit, as the library does. The layout's android:textColor
 * and android:textColorHint colour the field, as the library's attributes of those names do. No
 * suggestions, voice or animation.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText searchText;
    private boolean isSearchOpen;
    private String oldQueryText;
    private OnQueryTextListener onQueryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setVisibility(View.GONE);
        TypedArray colors = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor, android.R.attr.textColorHint});
        if (colors.hasValue(0)) {
            searchText.setTextColor(colors.getColorStateList(0));
        }
        if (colors.hasValue(1)) {
            searchText.setHintTextColor(colors.getColorStateList(1));
        }
        colors.recycle();
        addView(searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                if (onQueryTextListener != null && !TextUtils.equals(newText, oldQueryText)) {
                    onQueryTextListener.onQueryTextChange(newText);
                }
                oldQueryText = newText;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener((view, actionId, event) -> {
            boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enterKey) {
                onSubmitQuery();
                return true;
            }
            return false;
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setHint(CharSequence hint) {
        searchText.setHint(hint);
    }

    public boolean isSearchOpen() {
        return isSearchOpen;
    }

    /** Puts query in the field; with submit, a non-empty query is submitted at once. */
    public void setQuery(CharSequence query, boolean submit) {
        searchText.setText(query);
        if (query != null) {
            searchText.setSelection(searchText.length());
        }
        if (submit && !TextUtils.isEmpty(query)) {
            onSubmitQuery();
        }
    }

    /** Opens the search with an empty, focused field; does nothing while already open. */
    public void showSearch() {
        if (isSearchOpen) {
            return;
        }
        searchText.setText(null);
        searchText.setVisibility(View.VISIBLE);
        searchText.requestFocus();
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
        isSearchOpen = true;
    }

    /** Clears and hides the search; does nothing while closed. */
    public void closeSearch() {
        if (!isSearchOpen) {
            return;
        }
        searchText.setText(null);
        searchText.clearFocus();
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        searchText.setVisibility(View.GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
        isSearchOpen = false;
    }

    private void onSubmitQuery() {
        CharSequence query = searchText.getText();
        if (query != null && TextUtils.getTrimmedLength(query) > 0) {
            if (onQueryTextListener == null || !onQueryTextListener.onQueryTextSubmit(query.toString())) {
                closeSearch();
                searchText.setText(null);
            }
        }
    }
}
