/*
 * Activity that picks its source from the intent. A "file" extra is decoded at once on the main
 * thread. Otherwise a "url" extra is downloaded on a new thread, and the result is handed back
 * through runOnUiThread. The close button finishes it, and with neither extra the image stays
 * empty.
 */
package com.synoza.appdialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows one image (AppdialogApplication.showImage): the local file of extra "file", or the image that extra "url"
 * downloads from the server, with the progress bar showing meanwhile.
 */
public class ImageViewActivity extends AppCompatActivity {

    private final String LOG_TAG = getClass().getName();

    private ImageView imageView;
    private ProgressBar imageProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        imageView = findViewById(R.id.imageView);
        imageProgressBar = findViewById(R.id.imageProgressBar);
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());

        String file = getIntent().getStringExtra("file");
        String url = getIntent().getStringExtra("url");
        // When both extras are set, file wins; decodeFile gives null for an unreadable file, which
        // leaves the view empty.
        if (file != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(file));
        } else if (url != null) {
            imageProgressBar.setVisibility(View.VISIBLE);
            new Thread(() -> {
                Bitmap bitmap = download(url);
                // View changes must run on the UI thread, so the result is posted back; the
                // progress bar is hidden in both outcomes.
                runOnUiThread(() -> {
                    imageProgressBar.setVisibility(View.GONE);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_LONG).show();
                    }
                });
            }).start();
        }
    }

    /**
     * Returns null on any exception, including an HTTP error status, for which getInputStream
     * throws; decodeStream also returns null for data that is not an image, so both cases show the
     * not-found toast.
     */
    private Bitmap download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not download image: " + e.getMessage());
            return null;
        }
    }
}
