/*
 * Holds the camera only while the screen is resumed. onResume opens it and registers for preview
 * frames, surfaceCreated attaches the preview to the full-screen SurfaceView, and onPause detaches
 * and releases it. The shared ZXing reader tries every frame. The first frame that yields a code
 * finishes the activity with RESULT_OK and the code text. A camera that cannot be opened finishes
 * it with a toast and the default cancelled result.
 */
package com.calnetro.flk.wj_api;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

//摄像头扫描二维码/条形码, 识别成功后返回 RESULT_OK, extra "result" 为条码内容
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫描二维码/条形码");
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() throws RuntimeException when the camera is in use or cannot be opened,
            // and the catch below turns that into the toast.
            camera = Camera.open();
            camera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法打开摄像头!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before stopPreview and release, so no frame reaches
            // onPreviewFrame for a released camera. Nulling the field makes surfaceCreated skip
            // attaching.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Only the first width×height bytes of the buffer are read, which is the luminance plane.
        // A 640×480 preview uses 307,200 of them, with no crop offset.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            //本帧没有识别到条码, 等待下一帧
        } finally {
            // Runs after every attempt, whether it found a code or not.
            reader.reset();
        }
    }
}
