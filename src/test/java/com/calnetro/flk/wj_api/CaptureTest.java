/*
 * Builds the capture activity under Robolectric and calls its camera preview callback twice
 * through the camera's shadow. The first frame is blank; the second has a QR code drawn into the
 * same buffer. The checks require that only the second frame makes the activity finish with the
 * code's text as its OK result.
 */
package com.calnetro.flk.wj_api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A code in a camera preview frame comes back as the result. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    @Test
    public void decodesAQrCodeFromAPreviewFrame() throws Exception {
        // setup() takes the activity through create, start and resume, and capture.camera must
        // already be set when it returns, or shadowOf on the next calls has nothing to reach.
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
        // This is the size of a 4:2:0 preview frame: 640*480 = 307200 bytes of luminance plus half
        // as much again, 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Every byte is 255, so the image is plain white with nothing to decode, and this callback
        // must leave the activity running.
        shadowOf(capture.camera).invokePreviewCallback(frame);
        assertFalse(capture.isFinishing());

        BitMatrix code = new QRCodeWriter().encode("FLK|SICSGD|2001", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Dark modules become 0 at an offset of 170 columns and 90 rows, which centres the
                // square (170+300+170 = 640, 90+300+90 = 480). Only bytes below 640*480 are
                // written, so the rest of the buffer stays 255.
                if (code.get(x, y)) frame[(y + 90) * 640 + x + 170] = 0;
            }
        }
        shadowOf(capture.camera).invokePreviewCallback(frame);
        // The shadow records what the activity passed to setResult, which is how the code and the
        // intent are read back here.
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals("FLK|SICSGD|2001", shadowOf(capture).getResultIntent().getStringExtra("result"));
        assertTrue(capture.isFinishing());
    }
}
