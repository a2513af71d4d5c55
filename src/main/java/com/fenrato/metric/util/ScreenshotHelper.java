package com.fenrato.metric.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that draw views into bitmaps, combine and blur them, and save them as PNG files
 * on external storage for sharing.
 */
public class ScreenshotHelper {
    private static final String FOLDER_NAME = "Metric";

    /**
     * Draws the view, at its current size, into a new ARGB_8888 bitmap.
     */
    public static Bitmap captureScreen(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Renders every row of the list's adapter, including rows off screen, at the list's width and
     * stacks them vertically in one bitmap.
     */
    public static Bitmap getWholeListViewItemsToBitmap(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int width = listView.getWidth();
        int totalHeight = 0;
        List<View> rows = new ArrayList<>();

        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            rows.add(row);
            totalHeight += row.getMeasuredHeight();
        }

        Bitmap bitmap = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View row : rows) {
            row.draw(canvas);
            canvas.translate(0, row.getMeasuredHeight());
        }
        return bitmap;
    }

    /**
     * Stacks the two bitmaps vertically, the first on top. The result is as wide as the wider one.
     */
    public static Bitmap combineImages(Bitmap top, Bitmap bottom) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(top.getWidth(), bottom.getWidth()),
                top.getHeight() + bottom.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(top, 0, 0, null);
        canvas.drawBitmap(bottom, 0, top.getHeight(), null);
        return bitmap;
    }

    /**
     * Returns a blurred copy of the bitmap: a box blur of the given radius, run across the rows and
     * then down the columns. The source bitmap is left unchanged.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurPass(pixels, temp, w, h, radius, 1, w);
        blurPass(temp, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One box blur pass along each of `lines` lines of `length` pixels, with a running sum per
     * channel. Pixels past either end repeat the edge pixel.
     */
    private static void blurPass(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int divisor = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[base + Math.min(Math.max(k, 0), length - 1) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[base + i * step] = ((a / divisor) << 24) | ((r / divisor) << 16) | ((g / divisor) << 8) | (b / divisor);
                int pOut = in[base + Math.max(i - radius, 0) * step];
                int pIn = in[base + Math.min(i + radius + 1, length - 1) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    /**
     * Saves the bitmap as "metric_share.png" in the Metric folder on external storage, replacing
     * any earlier file, and returns its file:// Uri for an EXTRA_STREAM attachment.
     */
    public static Uri saveImage(Bitmap bitmap) throws IOException {
        return saveBitmap(bitmap, "metric_share.png");
    }

    /**
     * Saves the blue box header as "metric_blue_box.png" in the Metric folder on external storage
     * and returns its file:// Uri, which MediaStore.Images.Media.getBitmap can read back.
     */
    public static Uri saveBlueBoxImage(Bitmap bitmap) throws IOException {
        return saveBitmap(bitmap, "metric_blue_box.png");
    }

    private static Uri saveBitmap(Bitmap bitmap, String fileName) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
        folder.mkdirs();
        File file = new File(folder, fileName);
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } finally {
            outputStream.close();
        }
        return Uri.fromFile(file);
    }
}
