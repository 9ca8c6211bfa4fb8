/*
 * Launches the camera once, decodes the returned thumbnail as a QR code with ZXing, and either
 * starts a download of the decoded text or shows the invalid-link toast; the activity always
 * finishes once the result arrives, whatever it was.
 */
package com.dalsavio.da.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dalsavio.app.R;
import com.dalsavio.da.util.DownloadUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Adds a task from the link in a QR code. The camera app takes the picture and returns it as the
 * bitmap in the result's "data" extra.
 */
public class AddQrcDownloadTaskActivity extends AppCompatActivity {
    private static final int CAPTURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a recreation the capture is already pending, and launching
        // it again would open a second camera screen.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAPTURE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures, other request codes and a null intent skip straight to finish.
        if (requestCode == CAPTURE_REQUEST && resultCode == RESULT_OK && data != null) {
            String text = decode((Bitmap) data.getParcelableExtra("data"));
            if (DownloadUtils.isValidUrl(text)) {
                DownloadUtils.startDownloadUrl(this, text);
            } else {
                Toast.makeText(this, R.string.invalide_link_result, Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

    /**
     * The text of the QR code in the picture, or null when it holds none.
     */
    private static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel in ARGB, row after row with a stride equal to the width, the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
