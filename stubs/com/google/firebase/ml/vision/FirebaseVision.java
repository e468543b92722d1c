/*
 * Stand-in for com.google.firebase.ml.vision.FirebaseVision (firebase-ml-vision, not served and
 * discontinued). Hands out the on-device text recognizer, which here runs Debian's Tesseract
 * (see FirebaseVisionTextRecognizer).
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public class FirebaseVision {

    private static final FirebaseVision INSTANCE = new FirebaseVision();

    private FirebaseVision() {
    }

    /**
     * Needs no FirebaseApp, unlike Firebase's, which throws without one.
     */
    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return new FirebaseVisionTextRecognizer();
    }
}
