/*
 * Turns raw sensor angles into one of four snapped rotations and reports each change to a Handler.
 * onOrientationChanged maps the angle into a band. Only when the snapped rotation differs from the
 * current one does it move the old value into previousRotation, work out a direction with
 * deviceMovedRight, and post a message. Angles in the gaps between bands (141–159, 241–249,
 * 311–329) leave the state unchanged, which damps flicker between neighbouring rotations.
 */
package com.teltatec.scanninglibrary.android.camera_controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;

public class CameraOrientationListener extends OrientationEventListener {
    private final int ROTATION_O = 0;
    private final int ROTATION_90 = 90;
    private final int ROTATION_180 = 180;
    private final int ROTATION_270 = 270;

    /**
     * Starts at 0, so a device held in the 0 band from the start sends nothing until it leaves
     * that band.
     */
    private int rotation = 0;
    private int previousRotation;

    private Handler orientationHandler;

    public CameraOrientationListener(Context context, Handler orientationHandler) {
        super(context);
        this.orientationHandler = orientationHandler;
    }

    /**
     * Compares the two stored rotations, so it must run after both fields are updated. A drop
     * counts as right unless it lands on 0, and a rise counts as right only when it starts from 0.
     * For example, 90 to 0 is false, 180 to 90 is true, 0 to 270 is true, and 90 to 180 is false.
     */
    private boolean deviceMovedRight() {
        if(previousRotation > rotation && rotation == ROTATION_O) {
            return false;
        } else if(previousRotation > rotation) {
            return true;
        } else if(previousRotation < rotation && previousRotation == ROTATION_O) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Message.obtain takes a message from the pool. The handler receives the rotation in arg1 and
     * the direction in arg2 (1 for right, 0 otherwise).
     */
    private void sendRotation(int rotation, boolean movedRight) {
        Message msg = Message.obtain();
        msg.arg1 = rotation;

        if(movedRight)
            msg.arg2 = 1;
        else
            msg.arg2 = 0;

        orientationHandler.sendMessage(msg);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // determine our orientation based on sensor response
        if (orientation == ORIENTATION_UNKNOWN) return;
        if((orientation >= 55) && (orientation <= 140)) {
            if(rotation != ROTATION_90) {
                previousRotation = rotation;
                rotation = ROTATION_90;
                sendRotation(ROTATION_90, this.deviceMovedRight());
            }
            return;
        }
        if((orientation >= 160) && (orientation <= 240)) {
            if(rotation != ROTATION_180) {
                previousRotation = rotation;
                rotation = ROTATION_180;
                sendRotation(ROTATION_180, this.deviceMovedRight());
            }
            return;
        }
        if((orientation >= 250) && (orientation <= 310)) {
            if(rotation != ROTATION_270) {
                previousRotation = rotation;
                rotation = ROTATION_270;
                sendRotation(ROTATION_270, this.deviceMovedRight());
            }
            return;
        }
        if((orientation >= 330) || (orientation <= 54)) {
            if(rotation != ROTATION_O) {
                previousRotation = rotation;
                rotation = ROTATION_O;
                sendRotation(0, this.deviceMovedRight());
            }
            return;
        }
    }
}
