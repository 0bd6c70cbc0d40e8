package standin.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Stand-in for the barcode scanner app's scan screen (action com.dallaria.zxing.client.android.SCAN) and its
 * camera, which can't be had here: it decodes the QR code in the image file that the system property
 * standin.scanner.image names and returns its text as SCAN_RESULT; no file or no code cancels.
 */
public class ScanActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // the file's bytes: decodeFile fails in the NATIVE graphics mode on Java 17
            byte[] file = Files.readAllBytes(Paths.get(System.getProperty("standin.scanner.image")));
            Bitmap picture = BitmapFactory.decodeByteArray(file, 0, file.length);
            int w = picture.getWidth(), h = picture.getHeight();
            int[] pixels = new int[w * h];
            picture.getPixels(pixels, 0, w, 0, 0, w, h);
            // Only QR codes are read here, while the ZXing scan screen also reads other barcode
            // formats unless told otherwise.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, pixels)))).getText();
            // Only SCAN_RESULT is set, unlike the ZXing scanner, whose result also carries
            // SCAN_RESULT_FORMAT.
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
