package unnamed;

import android.os.Handler;
import android.os.Message;

import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Text recognition finished: the recognized text goes to the handler as a String in msg.obj, as
 * the OCR screens read it.
 */
public final class TextSuccessListener implements OnSuccessListener<FirebaseVisionText> {

    public final Handler handler;

    public TextSuccessListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(FirebaseVisionText visionText) {
        // Same zero what code as the failure message; receivers must check whether obj is a String
        // or an Exception.
        Message message = Message.obtain();
        // A result without text is passed on as "" so the screens show an empty page, not null.
        String text = visionText != null ? visionText.getText() : null;
        message.obj = text != null ? text : "";
        handler.sendMessage(message);
    }
}
