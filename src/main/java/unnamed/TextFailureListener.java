package unnamed;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Text recognition failed: the handler gets a message with the exception in msg.obj; the OCR
 * screens only hide their progress on it.
 */
public final class TextFailureListener implements OnFailureListener {

    public final Handler handler;

    public TextFailureListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
        Log.w("ocr", "Text recognition failed", exception);
        // Message.obtain reuses a pooled message with what left at zero, so receivers tell failure
        // from success only by obj being an Exception rather than a String.
        Message message = Message.obtain();
        message.obj = exception;
        handler.sendMessage(message);
    }
}
