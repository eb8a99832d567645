package com.artifex.mupdfdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The user draws here, and the drawing is saved as "<markerId>.png" in the app's files directory.
 * markerId and the file path are returned with RESULT_OK.
 */
public class HandwritingActivity extends Activity {
    private HandwritingView handwritingView;
    private String markerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        markerId = getIntent().getStringExtra("markerId");

        handwritingView = new HandwritingView(this);
        setContentView(handwritingView);

        // Add a save button to the layout
        Button saveButton = new Button(this);
        saveButton.setText(getString(R.string.g_save));
        saveButton.setOnClickListener(v -> saveHandwriting());

        // Overlay the save button on top of the handwriting view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER
        );
        addContentView(saveButton, params);


        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                // Only the bottom inset is required (navigation bars)
                Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                // The bottom padding keeps the bottom-anchored button above the navigation bar.
                v.setPadding(
                        v.getPaddingLeft(),
                        v.getPaddingTop(),
                        v.getPaddingRight(),
                        systemBarInsets.bottom
                );
                return insets;
            });
        }
    }

    /**
     * A write failure is logged and the screen stays open with the drawing, returning nothing.
     * PNG is lossless, so the quality value 100 is ignored.
     */
    private void saveHandwriting() {
        // Get the bitmap from the HandwritingView
        Bitmap bitmap = handwritingView.getBitmap();

        // Save the bitmap to a file
        File handwritingFile = new File(getFilesDir(), markerId + ".png");
        try (FileOutputStream fos = new FileOutputStream(handwritingFile)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Prepare the result
        Intent result = new Intent();
        result.putExtra("markerId", markerId);
        result.putExtra("handwritingFile", handwritingFile.getAbsolutePath());
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
