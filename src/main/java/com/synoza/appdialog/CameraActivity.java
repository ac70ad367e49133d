package com.synoza.appdialog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaActionSound;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes one photo for the page (WebViewActivity.openCamera); CameraHelper stores it in the upload
 * folder, calls the page back and finishes this activity. Extra "resizeTo" (optional) caps the width.
 */
public class CameraActivity extends AppCompatActivity {

    private static final int MY_CAMERA_PERMISSIONS = 1;

    private ExecutorService cameraExecutor;
    private CameraHelper cameraHelper;
    private MediaActionSound mediaActionSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Keeps WebViewActivity from starting a wake-up sync when the camera returns to it.
        ((AppdialogApplication) getApplication()).setOnTopActivityActive(true);

        mediaActionSound = new MediaActionSound();
        mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);

        Integer resizeTo = getIntent().hasExtra("resizeTo") ? getIntent().getIntExtra("resizeTo", 0) : null;
        cameraExecutor = Executors.newSingleThreadExecutor();
        cameraHelper = new CameraHelper(this, cameraExecutor, resizeTo);
        findViewById(R.id.image_capture_button).setOnClickListener(v -> cameraHelper.takePhoto());

        if (AppdialogApplication.hasPermissions(this, Manifest.permission.CAMERA)) {
            cameraHelper.startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, MY_CAMERA_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_PERMISSIONS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraHelper.startCamera();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraExecutor.shutdown();
        mediaActionSound.release();
    }

    /**
     * Display rotation as Surface.ROTATION_*, the capture's initial target rotation.
     */
    public int getRotation() {
        return getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Plays the shutter sound; called on the camera executor's thread.
     */
    public void shootSound() {
        mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
    }
}
