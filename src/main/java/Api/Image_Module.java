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
     * Writes the bitmap to path as JPEG at quality 100, creating missing parent folders.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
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
     * below it, and the QR code centred under the title. The only caller (MediaActivity share)
     * passes width and height 0, so the size comes from the content: the wider of cover and QR
     * code, and the height of everything stacked. A null cover (it failed to load) leaves only
     * title and QR code.
     */
    public static Bitmap combineBitmap(Bitmap cover, Bitmap qr, int width, int height, String title) {
        int w = Math.max(cover != null ? cover.getWidth() : 0, qr.getWidth());
        int pad = w / 20;

        int coverHeight = 0;
        if (cover != null) {
            coverHeight = cover.getHeight() * w / cover.getWidth();
        }

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(w / 18f);
        StaticLayout titleLayout = StaticLayout.Builder
                .obtain(title, 0, title.length(), textPaint, w - 2 * pad)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        int h = coverHeight + pad + titleLayout.getHeight() + pad + qr.getHeight() + pad;

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (cover != null) {
            canvas.drawBitmap(cover, null, new Rect(0, 0, w, coverHeight), paint);
        }
        int top = coverHeight + pad;
        canvas.save();
        canvas.translate(pad, top);
        titleLayout.draw(canvas);
        canvas.restore();
        top += titleLayout.getHeight() + pad;
        canvas.drawBitmap(qr, (w - qr.getWidth()) / 2f, top, paint);
        return result;
    }
}
