/*
 * Debug screen that shows camera and screen measurements passed in by the launching intent.
 * onCreate inflates the layout, reads the camera_1 flag and copies each string extra into its
 * TextView. It then fills the preview and picture size lists and sets the toolbar title from
 * camera_name. Both list fillers read the static ScannerCamera2Activity.availableSizes array and
 * run only when camera_1 is false. On the legacy camera path, the two list views therefore keep
 * whatever the layout gives them.
 */
package com.teltatec.scanninglibrary.android.camera_controls;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Size;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltatec.jotnotlite.android.R;

import unnamed.PathBuilder;

/**
 * Targets Lollipop because android.util.Size, used for the size lists, exists only from that API
 * level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DebugInfoActivity extends AppCompatActivity {
    /**
     * Set from the camera_1 extra with a default of false, so a missing extra is treated as the
     * camera2 path.
     */
    private boolean camera1Called;

    /**
     * Each entry appends its 1-based index, width and height to a builder from
     * PathBuilder.builderOf, then joins the result onto the running string with
     * PathBuilder.concat.
     */
    private void setPictureSizes() {
        if(!camera1Called) {
            Size[] sizes = ScannerCamera2Activity.availableSizes;

            // A null array leaves the view untouched.
            if(sizes != null) {
                TextView tv = findViewById(R.id.pictureSizesText);
                String sizesString = "";

                for(int i = 0; i < sizes.length; i++) {
                    StringBuilder builder = PathBuilder.builderOf("Size: ");
                    sizesString = PathBuilder.concat(sizesString, builder.append(i + 1).append("  width: ").append(sizes[i].getWidth()).append("  height: ").append(sizes[i].getHeight()).append("  \n").toString());
                }

                tv.setText(sizesString);
            }
        }
    }

    /**
     * Built from the same availableSizes array as setPictureSizes, so the preview and picture
     * lists show the same entries.
     */
    private void setPreviewSizes() {
        if(!camera1Called) {
            Size[] sizes = ScannerCamera2Activity.availableSizes;

            if(sizes != null) {
                TextView tv = findViewById(R.id.previewSizesText);
                String sizesString = "";

                for(int i = 0; i < sizes.length; i++) {
                    StringBuilder builder = PathBuilder.builderOf("Size: ");
                    sizesString = PathBuilder.concat(sizesString, builder.append(i + 1).append("  width: ").append(sizes[i].getWidth()).append("  height: ").append(sizes[i].getHeight()).append("  \n").toString());
                }

                tv.setText(sizesString);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_info);

        Intent i = getIntent();
        camera1Called = i.getBooleanExtra("camera_1", false);

        TextView previewWidth = findViewById(R.id.previewWidthText);
        TextView previewHeight = findViewById(R.id.previewHeightText);
        TextView screenWidth = findViewById(R.id.screenWidthText);
        TextView screenHeight = findViewById(R.id.screenHeightText);
        TextView cameraWidth = findViewById(R.id.cameraViewWidth);
        TextView cameraHeight = findViewById(R.id.cameraViewHeight);
        TextView surfaceWidth = findViewById(R.id.surfaceCreationWidthText);
        TextView surfaceHeight = findViewById(R.id.surfaceCreationHeightText);
        TextView pictureWidth = findViewById(R.id.pictureWidthText);
        TextView pictureHeight = findViewById(R.id.pictureHeightText);
        TextView orientation = findViewById(R.id.orientation);

        // getStringExtra returns null for a missing key, and TextView shows null as empty text.
        previewWidth.setText(i.getStringExtra("preview_width"));
        previewHeight.setText(i.getStringExtra("preview_height"));
        screenHeight.setText(i.getStringExtra("screen_height"));
        screenWidth.setText(i.getStringExtra("screen_width"));
        cameraWidth.setText(i.getStringExtra("camera_width"));
        cameraHeight.setText(i.getStringExtra("camera_height"));
        surfaceWidth.setText(i.getStringExtra("surface_width"));
        surfaceHeight.setText(i.getStringExtra("surface_height"));
        pictureWidth.setText(i.getStringExtra("picture_width"));
        pictureHeight.setText(i.getStringExtra("picture_height"));
        orientation.setText(i.getStringExtra("orientation"));

        setPreviewSizes();
        setPictureSizes();

        // Requires a theme with an action bar; without one, getSupportActionBar returns null.
        getSupportActionBar().setTitle(i.getStringExtra("camera_name"));
    }
}
