/*
 * Finds alike photos in two passes. find first asks hash for a 64-bit fingerprint of every photo.
 * hash decodes a reduced copy of the picture and compares the grey means of neighbouring cells.
 * find then gathers, greedily, each photo not yet grouped together with every later photo whose
 * fingerprint is close enough. Nothing is kept between calls, so each call decodes every file
 * again.
 */
package photography.blackgallery.android.similarphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import photography.blackgallery.android.similarphoto.model.Photo;
import photography.blackgallery.android.similarphoto.model.PhotoGroup;

/**
 * Groups photos whose pictures look alike. Each picture is decoded small, reduced to a 9x8 grid
 * of grey means and hashed into 64 bits, one for each pair of neighbours in a row (set where the
 * left one is brighter). Pictures whose hashes differ in at most MAX_DISTANCE bits are alike.
 */
public class SimilarPhotoFinder
{
    /**
     * Hamming limit: two hashes that differ in 10 or fewer of their 64 bits count as alike.
     */
    private static final int MAX_DISTANCE = 10;
    /**
     * COLUMNS is one more than the 8 comparisons made per row, so ROWS × (COLUMNS − 1) gives
     * exactly 64 bits. DECODE_SIZE is the least side length that the subsampling below keeps.
     */
    private static final int COLUMNS = 9, ROWS = 8, DECODE_SIZE = 64;

    /**
     * Groups of two or more alike photos, in the order of the given list, and so are the photos in
     * each. Files that can't be decoded are left out.
     */
    public static List<PhotoGroup> find(Context context, List<Photo> photos)
    {
        // These two lists stay index-aligned, so the grouping loop can find each photo's hash by
        // its position.
        List<Photo> decoded = new ArrayList<>();
        List<Long> hashes = new ArrayList<>();
        for (Photo photo : photos)
        {
            Long hash = hash(photo.getPath());
            if (hash != null)
            {
                decoded.add(photo);
                hashes.add(hash);
            }
        }

        List<PhotoGroup> groups = new ArrayList<>();
        // Marks photos already placed in an earlier group, so a photo joins at most one group: the
        // first whose seed is close enough. Photo i itself is never marked, since the outer loop
        // never returns to it.
        boolean[] grouped = new boolean[decoded.size()];
        for (int i = 0; i < decoded.size(); i++)
        {
            if (grouped[i])
                continue;
            PhotoGroup group = new PhotoGroup();
            group.getPhotos().add(decoded.get(i));
            for (int j = i + 1; j < decoded.size(); j++)
            {
                // Each photo is compared with the seed i only, not with every member. Two members
                // can therefore differ by up to 20 bits, and a photo close to a later seed stays
                // with the earlier group that claimed it.
                if (!grouped[j] && Long.bitCount(hashes.get(i) ^ hashes.get(j)) <= MAX_DISTANCE)
                {
                    grouped[j] = true;
                    group.getPhotos().add(decoded.get(j));
                }
            }
            // A seed that matched nothing is dropped, so a lone photo never forms a group.
            if (group.getPhotos().size() > 1)
                groups.add(group);
        }
        return groups;
    }

    /** The picture's 64-bit hash, or null when the file can't be decoded. */
    private static Long hash(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions. A missing or non-image file leaves them
        // non-positive, and the next check catches that.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving keeps both sides at 64 or more. For
        // example, 4000×3000 stops at inSampleSize 32 (about 125×93), and the tests' 240×180 stops
        // at 2 (120×90).
        while (options.outWidth / (options.inSampleSize * 2) >= DECODE_SIZE
                && options.outHeight / (options.inSampleSize * 2) >= DECODE_SIZE)
            options.inSampleSize *= 2;
        // The full decode can still fail after the bounds pass succeeded, hence the second null
        // check.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;

        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels were copied out above, so the bitmap's memory can be released before the long
        // grid loop.
        bitmap.recycle();
        double[] sums = new double[COLUMNS * ROWS];
        int[] counts = new int[COLUMNS * ROWS];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int pixel = pixels[y * width + x];
                // Scales the coordinates into the 9×8 grid, multiplying before dividing so every
                // cell stays in 0..71. For example, in 120×90 the pixel (119, 89) gives row
                // 89·8/90 = 7 and column 119·9/120 = 8, which is cell 71.
                int cell = (y * ROWS / height) * COLUMNS + x * COLUMNS / width;
                // BT.601 luma weights turn each colour into one grey value.
                sums[cell] += 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
                counts[cell]++;
            }
        }

        long hash = 0;
        for (int row = 0; row < ROWS; row++)
        {
            for (int column = 0; column < COLUMNS - 1; column++)
            {
                int cell = row * COLUMNS + column;
                // Bits enter at the low end and move up, 8 per row over 8 rows. All 64 bits are
                // used, and the first comparison ends up as the top bit.
                hash <<= 1;
                // Compares means rather than sums, because cells can hold different numbers of
                // pixels when the sizes don't divide evenly.
                if (sums[cell] / counts[cell] > sums[cell + 1] / counts[cell + 1])
                    hash |= 1;
            }
        }
        return hash;
    }
}
