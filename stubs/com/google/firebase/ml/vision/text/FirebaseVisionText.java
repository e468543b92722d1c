/*
 * Stand-in for com.google.firebase.ml.vision.text.FirebaseVisionText (firebase-ml-vision, not
 * served): the text a recognizer found, as the blocks of text Tesseract finds on the page, each
 * block's lines separated by a newline. Built by the Tesseract-backed FirebaseVisionTextRecognizer.
 */
package com.google.firebase.ml.vision.text;

import java.util.Collections;
import java.util.List;

public class FirebaseVisionText {

    private final String text;
    private final List<TextBlock> textBlocks;

    FirebaseVisionText(String text, List<TextBlock> textBlocks) {
        this.text = text;
        this.textBlocks = Collections.unmodifiableList(textBlocks);
    }

    /** All blocks' text, blocks separated by a newline. */
    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    /**
     * Only text here; Firebase's blocks also give lines, elements, bounds and confidence.
     */
    public static class TextBlock {
        private final String text;

        TextBlock(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
