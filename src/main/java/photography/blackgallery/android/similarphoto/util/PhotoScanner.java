/*
 * Reads the device's image index through the content resolver into Photo objects. It runs one
 * query per call and keeps no cache.
 */
package photography.blackgallery.android.similarphoto.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import photography.blackgallery.android.similarphoto.model.Photo;

public class PhotoScanner
{
    /**
     * Every image row of the media store as a Photo, in the store's order. Empty when the store
     * gives no cursor.
     */
    public static List<Photo> scanPhotos(Context context)
    {
        List<Photo> photos = new ArrayList<>();
        // This column order fixes the indices 0, 1 and 2 read below, so reordering it means
        // changing those getters too.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor == null)
            return photos;
        try
        {
            while (cursor.moveToNext())
            {
                // Path and size come straight from the row; a row whose file is gone still becomes
                // a Photo.
                photos.add(new Photo(cursor.getLong(0), cursor.getString(1), cursor.getLong(2)));
            }
        }
        finally
        {
            // Closed in finally, so a read that throws doesn't leave the cursor open.
            cursor.close();
        }
        return photos;
    }
}
