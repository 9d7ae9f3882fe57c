package Api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap files and the share picture.
 */
public class Image_Module {

    /**
     * Writes the bitmap to path, creating missing parent folders. A path ending in ".png" is saved
     * as PNG, any other as JPEG at quality 100.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
            out.flush();
        } catch (IOException e) {
            Log.e("MSG", "saveBitmap: " + e.getMessage());
        }
    }

    /**
     * The image file at path as a Bitmap, or null when it is missing or not an image.
     */
    public static Bitmap getLoacalBitmap(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("MSG", "getLoacalBitmap: " + e.getMessage());
            return null;
        }
    }

    /**
     * Draws the share picture on white: the cover scaled to the full width on top, the title
     * below it, and the QR code centred under the title. width and height give the size of the
     * result; 0 (or less) takes each from the content: the wider of cover and QR code, and the
     * height of everything stacked. A null cover (not downloaded yet) leaves only title and QR
     * code.
     */
    public static Bitmap combineBitmap(Bitmap cover, Bitmap qr, int width, int height, String title) {
        int w = width > 0 ? width : Math.max(cover != null ? cover.getWidth() : 0, qr.getWidth());
        int pad = w / 20;

        int coverHeight = 0;
        if (cover != null) {
            coverHeight = cover.getHeight() * w / cover.getWidth();
        }

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(Math.max(w / 18f, 12f));
        StaticLayout titleLayout = StaticLayout.Builder
                .obtain(title, 0, title.length(), textPaint, w - 2 * pad)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        int qrWidth = Math.min(qr.getWidth(), w);
        int qrHeight = qr.getHeight() * qrWidth / qr.getWidth();
        int h = height > 0 ? height : coverHeight + pad + titleLayout.getHeight() + pad + qrHeight + pad;

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int top = 0;
        if (cover != null) {
            canvas.drawBitmap(cover, null, new Rect(0, 0, w, coverHeight), paint);
            top = coverHeight;
        }
        top += pad;
        canvas.save();
        canvas.translate(pad, top);
        titleLayout.draw(canvas);
        canvas.restore();
        top += titleLayout.getHeight() + pad;
        int left = (w - qrWidth) / 2;
        canvas.drawBitmap(qr, null, new Rect(left, top, left + qrWidth, top + qrHeight), paint);
        return result;
    }
}
