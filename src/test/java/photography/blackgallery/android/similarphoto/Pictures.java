/*
 * Builds test images pixel by pixel from a colour function of (x, y) and saves them as PNGs in a
 * given folder. Within each pair, the lighter copy has the same gradient shifted by a fixed
 * amount. Neighbouring grey means therefore compare the same way, and the pair's hashes match. C's
 * stripes give a pattern unlike either pair.
 */
package photography.blackgallery.android.similarphoto;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.IntBinaryOperator;

/** Writes the pictures that the tests show the app: two alike pairs and one unlike the rest. */
final class Pictures
{
    /**
     * At 240×180, SimilarPhotoFinder decodes at sample size 2, giving 120×90, which still fills
     * every cell of its 9×8 grid.
     */
    static final int WIDTH = 240, HEIGHT = 180;
    /** Darker to the right, and a lighter copy of it. */
    static final IntBinaryOperator A = (x, y) -> Color.rgb(200 - x * 180 / WIDTH, 120, 60);
    /**
     * Adds 25, 20 and 20 to A's channels. Across x from 0 to 239, red stays between 46 and 225, so
     * no channel clips and the left-to-right ordering survives.
     */
    static final IntBinaryOperator A_LIGHTER = (x, y) -> Color.rgb(225 - x * 180 / WIDTH, 140, 80);
    /** Lighter to the right and down, and a lighter copy of it. */
    static final IntBinaryOperator B = (x, y) -> Color.rgb(30, 40 + x * 180 / WIDTH, 40 + y * 180 / HEIGHT);
    /**
     * Adds 10 to every channel of B. The largest value stays within range (50 + 179 = 229).
     */
    static final IntBinaryOperator B_LIGHTER = (x, y) -> Color.rgb(40, 50 + x * 180 / WIDTH, 50 + y * 180 / HEIGHT);
    /** Stripes. */
    static final IntBinaryOperator C = (x, y) -> (x / 27) % 2 == 1 ? Color.YELLOW : Color.BLUE;

    static File write(File folder, String name, IntBinaryOperator colour) throws IOException
    {
        int[] pixels = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++)
                pixels[y * WIDTH + x] = colour.applyAsInt(x, y);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the decoded pixels are exactly these, and the quality of 100 has
            // no effect for PNG.
            Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
