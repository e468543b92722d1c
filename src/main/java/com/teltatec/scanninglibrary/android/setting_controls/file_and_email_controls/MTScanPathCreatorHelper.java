/*
 * Edits a file path template as a row of editable text segments with non-editable value chips
 * between them, all inside a FlexboxLayout. setPath parses bracketed tokens into that row, and
 * buildPathString turns the row back into a token string. tagViews holds the display order, and
 * viewValues maps each chip to its PathValues, so any view missing from viewValues is handled as a
 * text segment. Text edits, chip inserts and backspace merges each ask the activity to refresh its
 * preview from buildPreviewText and to show or hide its value footer. focusedLayout names the
 * segment that insertValue splits and focusCurrentText focuses.
 */
package com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.document_controls.DocumentEditText;
import com.teltatec.scanninglibrary.android.setting_controls.file_and_email_controls.MTScanCustomPathHelper.PathValues;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.PathBuilder;
import unnamed.ScannerUtils;

/*
Note this is a custom edittext made up of isolated piped edittexts in a flexbox layout
 */

public class MTScanPathCreatorHelper {
    /**
     * The child order of this layout is kept in step with tagViews, because every add or remove
     * here updates both.
     */
    public FlexboxLayout container;
    public MTScanPathCreatorActivity activity;
    /**
     * Only chip views are keys, so a lookup here is how buildPreviewText and buildPathString tell
     * chips from text segments.
     */
    public HashMap<View, MTScanCustomPathHelper.PathValues> viewValues = new HashMap<>();
    public ArrayList<View> tagViews = new ArrayList<>(); //holds the text and view.. used to order
    /**
     * Set by setPath, by the touch handlers, by a backspace merge and by a chip touch; insertValue
     * and focusCurrentText need it non-null.
     */
    public LinearLayout focusedLayout; //the current focused edit text

    /**
     * Brackets are on the list so that typed text can never form a token that setPath would later
     * read as a value.
     */
    public String forbiddenChars = "[]?:\"*|/\\<>";
    public InputFilter forbiddenCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Check if any entered character is in the list of forbidden characters
            if (source != null) {
                // Example: typing or pasting "a/b" yields "ab", because '/' is dropped and the
                // other characters are kept in order.
                StringBuilder allowed = new StringBuilder();
                boolean removed = false;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (forbiddenChars.indexOf(c) >= 0) {
                        removed = true;
                    } else {
                        allowed.append(c);
                    }
                }
                // Returning null when nothing was dropped lets the framework keep the original
                // input, including its spans.
                if (removed) {
                    return allowed.toString(); // Keep only the allowed characters
                }
            }
            return null; // Allow the input by returning null
        }
    };

    public MTScanPathCreatorHelper(MTScanPathCreatorActivity act, FlexboxLayout flexboxLayout) {
        this.activity = act;
        this.container = flexboxLayout;
    }

    /**
     * Rebuilds the rows from a token path and then focuses the last text segment. Example:
     * "A[x]B[y]C" gives text A, chip, text B, chip, text C, which is five views. Each '[' must
     * have a ']' after it, or substring throws.
     */
    public void setPath(String path) {
        viewValues.clear();
        tagViews.clear();
        // Counts '[' by the drop in length once they are removed. For "A[x]B[y]" the length goes
        // from 8 to 6, so there are 2 values.
        int valuesInPath = path.length() - path.replace("[", "").length();
        if (valuesInPath == 0) {
            // With no tokens, the whole path becomes a single text segment, so the row is never
            // empty.
            addTextTag(path, 0, false);
        } else {
            String remainingPath = path;
            int currentViewIndex = 0;
            for (int i = 0; i < valuesInPath; i++) {
                //split the string into 3 sections...
                int startIndex = remainingPath.indexOf("[");
                int endIndex = remainingPath.indexOf("]");
                // The text before a token may be empty. It still gets its own segment, so a chip
                // always has a segment before it.
                String firstTextSegment = remainingPath.substring(0, startIndex);
                addTextTag(firstTextSegment, currentViewIndex, false);
                currentViewIndex++;
                // The segment keeps both brackets, so the token passed to pathValueFromToken has
                // the form "[...]".
                String valueSegment = remainingPath.substring(startIndex, endIndex+1);
                addValueChip(ScannerUtils.pathValueFromToken(valueSegment), currentViewIndex);
                currentViewIndex++;
                // Cuts off everything up to and including the ']', so the next loop pass finds the
                // next token.
                remainingPath = remainingPath.substring(endIndex+1, remainingPath.length());
                if (i == (valuesInPath -1)) {
                    addTextTag(remainingPath, currentViewIndex, false);
                }
            }
        }
        activity.updatePreviewText(buildPreviewText());
        focusedLayout = (LinearLayout) tagViews.get(tagViews.size() - 1);
        focusCurrentText();
    }

    /**
     * Inflates one editable segment, sets it up and wires its listeners, then inserts it into both
     * tagViews and container. When setFocus is true, it only records focusedLayout; the caller
     * must still call focusCurrentText.
     */
    public final void addTextTag(String text, int position, boolean setFocus) { //position 0 based
        final LinearLayout tagContainer = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.mtscan_tag_container_edittext, container, false);
        FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        tagContainer.setLayoutParams(layoutParams);

        final DocumentEditText tagEditTextLayout = (DocumentEditText) tagContainer.findViewById(R.id.tag_layout_text);
        tagEditTextLayout.setTextColor(ContextCompat.getColor(activity, R.color.textViewColor)); // Apply the desired color
        tagEditTextLayout.setClickable(true);
        tagEditTextLayout.setHint("");
        tagEditTextLayout.setGravity(Gravity.CENTER);
        // An empty segment gets a larger minimum width, so it stays visible and can still be
        // tapped.
        updateTextWidth(tagEditTextLayout, text.isEmpty());
        LinearLayout.LayoutParams editTextLayoutParams = (LinearLayout.LayoutParams) tagEditTextLayout.getLayoutParams();
        editTextLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        tagEditTextLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        tagEditTextLayout.setImeOptions(EditorInfo.IME_ACTION_DONE); // Set the IME action to "Done"
        tagEditTextLayout.setInputType(InputType.TYPE_CLASS_TEXT); // Set input type to text
        tagEditTextLayout.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        tagEditTextLayout.setSingleLine(false);
        tagEditTextLayout.setText(text);
        tagEditTextLayout.setClickable(true);
        tagEditTextLayout.setFocusable(true);
        tagEditTextLayout.setFocusableInTouchMode(true);
        tagEditTextLayout.setCursorVisible(true);
        tagEditTextLayout.clearFocus();
        // Every segment shares the id tag_layout_text. Turning off state saving stops Android from
        // restoring one segment's text into all of them.
        tagEditTextLayout.setSaveEnabled(false);
        // This replaces any filters set by the layout, so forbiddenChars is the only input filter
        // on the segment.
        tagEditTextLayout.setFilters(new InputFilter[]{forbiddenCharFilter}); // Set the input filter
        tagContainer.clearFocus();

        // On finger-up, this focuses the segment, shows the keyboard, opens the footer and records
        // focusedLayout. It returns false so the EditText still handles the touch, for example to
        // place the cursor.
        tagEditTextLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tagEditTextLayout.setCursorVisible(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Handle the click event
                    tagEditTextLayout.setHorizontallyScrolling(false);
                    tagEditTextLayout.setVerticalScrollBarEnabled(false);
                    tagEditTextLayout.setBackground(null);  // Remove the background
                    if (tagEditTextLayout.requestFocus()) {
                        tagEditTextLayout.setCursorVisible(true);
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(tagEditTextLayout, InputMethodManager.SHOW_IMPLICIT);
                        activity.togglePathFooter(true);
                        focusedLayout = tagContainer;
                    }
                }
                return false;
            }
        });
        // Backspace at the start of a segment that is not first removes the chip before it. The
        // segment's text is then merged into the segment before that chip. Example: [A, chip, B]
        // with the cursor at the start of B becomes [AB], with the chip's value back in the
        // footer. This assumes index-1 is a chip and index-2 is a text segment.
        tagEditTextLayout.setBackSpaceButtonHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // This code will be executed when backspace is pressed on the software keyboard
                if (tagEditTextLayout.getSelectionStart() == 0 && tagViews.indexOf(tagContainer) > 0) {
                    String currentText = tagEditTextLayout.getText().toString(); // Get the current text in the EditText
                    int currentViewIndex = tagViews.indexOf(tagContainer);
                    View viewToRemove = tagViews.get(currentViewIndex - 1);
                    View viewToAppendTo = tagViews.get(currentViewIndex - 2);
                    // This gives the value back to the footer, the reverse of
                    // removeValueFromFooter in addValueChip.
                    PathValues removedValue = viewValues.remove(tagViews.get(currentViewIndex - 1));
                    activity.addValueToFooter(removedValue);
                    // Views are removed by object rather than by index, because the first removal
                    // shifts the indices of later views.
                    tagViews.remove(viewToRemove);
                    tagViews.remove(tagContainer);
                    container.removeView(tagContainer);
                    container.removeView(viewToRemove);
                    if (!currentText.isEmpty()) {
                        DocumentEditText newEditTextView = (DocumentEditText) viewToAppendTo.findViewById(R.id.tag_layout_text);
                        // The merged text goes at the end of the earlier segment, and
                        // focusCurrentText puts the cursor after it.
                        newEditTextView.setText(newEditTextView.getText().toString() + currentText);
                        focusedLayout = (LinearLayout) viewToAppendTo;
                        // Set focus to the previous EditText
                        focusCurrentText();
                    }
                    // Focus moves back even when the removed segment was empty, so the cursor
                    // always lands on the segment that is left.
                    focusedLayout = (LinearLayout) viewToAppendTo;
                    // Set focus to the previous EditText
                    focusCurrentText();
                    activity.updatePreviewText(buildPreviewText());
                }
                return false;
            }
        }), true);
        // The back key hides the footer and the cursor but does not clear focus.
        tagEditTextLayout.setBackButtonHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // This code will be executed when the back button is pressed on the software keyboard
                activity.togglePathFooter(false);
                tagEditTextLayout.setCursorVisible(false);
                return false;
            }
        }));
        tagEditTextLayout.addTextChangedListener(new TextWatcher() {
            // Holds the text from before each change, so that an input that is too long can be
            // undone.
            private String previousString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousString = tagEditTextLayout.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newString = s.toString();
                // setText here fires this watcher again with the cleaned string, and that second
                // pass reaches the last branch, which updates the width and the preview.
                if ((newString.contains("[") || newString.contains("]"))) {
                    newString = newString.replace("[", "").replace("]", ""); //remove braces
                    tagEditTextLayout.setText(newString);
                    tagEditTextLayout.setSelection(newString.length());
                } else if (newString.length() > 100) {
                    // Revert to the previous string if it exceeds 100 characters
                    tagEditTextLayout.setText(previousString);
                } else {
                    updateTextWidth(tagEditTextLayout, newString.isEmpty());
                    activity.updatePreviewText(buildPreviewText());
                    // Keeps the cursor at the end after each accepted edit.
                    tagEditTextLayout.setSelection(newString.length());
                }
            }

        });

        // The footer is shown only while a text segment has focus, and it is hidden as soon as the
        // focus leaves.
        tagEditTextLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    activity.togglePathFooter(true);
                } else {
                    activity.togglePathFooter(false);
                }
            }
        });
        // Done closes the footer and hides the cursor. Returning false lets the default Done
        // handling run as well.
        tagEditTextLayout.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.togglePathFooter(false);
                    tagEditTextLayout.setCursorVisible(false);
                }
                return false;
            }
        });
        // This repeats the segment's touch handling, so a touch on the container's padding also
        // focuses its text.
        tagContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tagEditTextLayout.setCursorVisible(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Handle the click event
                    tagEditTextLayout.setHorizontallyScrolling(false);
                    tagEditTextLayout.setVerticalScrollBarEnabled(false);
                    tagEditTextLayout.setBackground(null);  // Remove the background
                    if (tagEditTextLayout.requestFocus()) {
                        tagEditTextLayout.setCursorVisible(true);
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(tagEditTextLayout, InputMethodManager.SHOW_IMPLICIT);
                        activity.togglePathFooter(true);
                        focusedLayout = tagContainer;
                    }
                }
                return false;
            }
        });

        // With 3 views, position 1 inserts at index 1, while position 2 or higher appends at the
        // end. insertValue depends on this when it splits the last segment.
        if (position < tagViews.size() - 1) {
            tagViews.add(position, tagContainer);
            container.addView(tagContainer, position);
        } else {
            tagViews.add(tagContainer);
            container.addView(tagContainer);
        }
        if (setFocus) {
            focusedLayout = tagContainer;
        }
    }

    /**
     * Splits the focused segment at the cursor: the text before the cursor stays, a chip is added,
     * and the text after the cursor becomes a new focused segment. Example: "AB|C" becomes "AB",
     * chip, "C", with the cursor at the end of "C".
     */
    public void insertValue(PathValues value) {
        DocumentEditText currentFocusedText = focusedLayout.findViewById(R.id.tag_layout_text);
        int position = tagViews.indexOf(focusedLayout);
        // A focusedLayout that is not in tagViews falls back to the first position.
        if (position == -1) {
            position = 0;
        }
        // With a selection, only its start counts, so the selected text moves into the new
        // segment.
        String afterCursor = currentFocusedText.getText().toString().substring(currentFocusedText.getSelectionStart());
        String beforeCursor = currentFocusedText.getText().toString().substring(0,
                currentFocusedText.getSelectionStart()
        );
        currentFocusedText.setText(beforeCursor);
// Move the cursor to the end of the text in the EditText
        currentFocusedText.setSelection(currentFocusedText.getText().toString().length());
        // The chip goes right after the split segment, and the new text right after the chip,
        // which keeps text and chips alternating.
        addValueChip(value, position + 1);
        addTextTag(afterCursor, position + 2, true);
        // This refresh is needed because addValueChip built its preview before the trailing
        // segment existed.
        activity.updatePreviewText(buildPreviewText());
        focusCurrentText();
    }

    /**
     * Inflates a chip that shows the value's label and cannot be focused. It maps the chip to its
     * value, inserts it using the same position rule as addTextTag, and takes the value out of the
     * footer.
     */
    public final void addValueChip(PathValues value, int position) {
        LinearLayout chipLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.mtscan_chip_layout, container, false);
        EditText text = chipLayout.findViewById(R.id.tag_edit_text);
        chipLayout.invalidate();
        text.invalidate();
        text.setText(ScannerUtils.pathValueLabel(value, activity));
        chipLayout.findViewById(R.id.tag_delete_icon).setVisibility(View.GONE);

        // Set margins for the TextView using FlexboxLayoutParams
        FlexboxLayout.LayoutParams layoutParams = (FlexboxLayout.LayoutParams) chipLayout.getLayoutParams();
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.document_tag_spacing);
        // A 1dp side margin turned into pixels. At a density of 2.0, the margin is 2px.
        int leftMargin = (int)(1 * activity.getResources().getDisplayMetrics().density);
        int rightMargin = (int)(1 * activity.getResources().getDisplayMetrics().density);
        layoutParams.setMargins(leftMargin, margin, rightMargin, margin); //left, top, right, bottom
        chipLayout.setLayoutParams(layoutParams);

        chipLayout.findViewById(R.id.tag_delete_icon).setVisibility(View.GONE);
        text.setClickable(false);
        text.setFocusable(false);
        text.setFocusableInTouchMode(false);
        text.setCursorVisible(false); // Initially make the cursor invisible
        text.setSaveEnabled(false);

        // Touching a chip moves focus to the text segment after it, which assumes the chip is
        // never last in the row.
        text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int position = tagViews.indexOf(chipLayout);
                View viewToAppendTo = tagViews.get(position + 1);
                focusedLayout = (LinearLayout) viewToAppendTo;
                // Set focus to the EditText after this chip
                focusCurrentText();
                return false; // Return false to let the event propagate to the parent
            }
        });

        viewValues.put(chipLayout, value);

        if (position < tagViews.size() - 1) {
            tagViews.add(position, chipLayout);
            container.addView(chipLayout, position);
        } else {
            tagViews.add(chipLayout);
            container.addView(chipLayout);
        }
        activity.removeValueFromFooter(value);
        activity.updatePreviewText(buildPreviewText());
    }

    /**
     * Joins the display form of the row: chips for CITY and DOCUMENT_NAME take the activity's
     * current values, other chips use pathValueText, and text segments are copied as they are.
     */
    public String buildPreviewText() {
        String previewText = "";
        try {
            for (int loop = 0; loop < tagViews.size(); loop++) {
                View view = tagViews.get(loop);
                if (viewValues.containsKey(view)) {
                    PathValues value = viewValues.get(view);
                    if (value == PathValues.CITY) {
                        previewText = previewText + activity.getCityValue();
                    } else if (value == PathValues.DOCUMENT_NAME) {
                        previewText = previewText + activity.getDocumentNameValue();
                    } else {
                        previewText = previewText + ScannerUtils.pathValueText(value, activity);
                    }
                } else {
                    DocumentEditText textEditView = view.findViewById(R.id.tag_layout_text);
                    previewText = previewText + textEditView.getText().toString();
                }
            }
        } catch (Exception ignored) {
            // On any exception, the text built so far is returned, so the preview shows only a
            // prefix.
            return previewText;
        }
        return previewText;
    }

    /**
     * Moves the cursor to the end of the focused segment and shows the keyboard only when the
     * focus request succeeds.
     */
    public void focusCurrentText() {
        DocumentEditText currentFocusedText = focusedLayout.findViewById(R.id.tag_layout_text);
        if (currentFocusedText != null) {
            currentFocusedText.setClickable(true);
            currentFocusedText.setFocusable(true);
            currentFocusedText.setFocusableInTouchMode(true);
            currentFocusedText.setSelection(currentFocusedText.getText().toString().length());
            currentFocusedText.setCursorVisible(true);
            if (currentFocusedText.requestFocus()) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(currentFocusedText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * The reverse of setPath: chips become tokens through pathValueToken, text segments are added
     * as they are, and all parts are joined in tagViews order through PathBuilder.
     */
    public String buildPathString() {
        String path = "";
        for (int loop = 0; loop < tagViews.size(); loop++) {
            View view = tagViews.get(loop);
            if (viewValues.containsKey(view)) {
                PathValues value = viewValues.get(view);
                String buildValue = ScannerUtils.pathValueToken(value);
                path = PathBuilder.wrap(path).append(buildValue).toString();
            } else {
                androidx.appcompat.widget.AppCompatEditText textEditView = view.findViewById(R.id.tag_layout_text);
                path = PathBuilder.wrap(path).append(textEditView.getText().toString()).toString();
            }
        }
        return path;
    }

    public final void updateTextWidth(DocumentEditText text, boolean isEmpty) {
        // Convert density-independent pixels (dp) to pixels
        int emptyPixels = 20;
        int valuePixels = 8;

        // Example: at a density of 3.0, an empty segment gets a minimum width of 60px and a filled
        // one 24px.
        int desiredWidth = isEmpty ? emptyPixels : valuePixels;
        int desiredWidthInPixels = (int) (desiredWidth * activity.getResources().getDisplayMetrics().density);
        // Set the width
        text.setMinimumWidth(desiredWidthInPixels);
    }
}
