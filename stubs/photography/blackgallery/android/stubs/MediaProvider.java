/*
 * Stand-in for the phone's media database (Android's media provider), which does not exist under
 * Robolectric. Register it with Robolectric.setupContentProvider(MediaProvider.class, "media") and
 * point it at a folder with over(folder): like the media scanner, that makes one image row for each
 * image file there. Rows stay until delete removes them, whether their files are there or not.
 */
package photography.blackgallery.android.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaProvider extends ContentProvider
{
    private static final String[] COLUMNS = {"_id", "_data", "_size"};
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /** The rows, each {_id, _data, _size}. */
    private final List<Object[]> rows = new ArrayList<>();

    /** Adds a row for each image file of the folder, by name. */
    public MediaProvider over(File folder)
    {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files)
        {
            String name = file.getName().toLowerCase();
            if (file.isFile() && IMAGE_TYPES.contains(name.substring(name.lastIndexOf('.') + 1)))
                rows.add(new Object[]{rows.size() + 1L, file.getPath(), file.length()});
        }
        return this;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    /** The rows that the selection picks: all, or those whose _data is the one argument. */
    private List<Object[]> select(String selection, String[] selectionArgs)
    {
        if (selection == null)
            return new ArrayList<>(rows);
        if (!selection.equals("_data=?"))
            throw new UnsupportedOperationException("selection " + selection);
        List<Object[]> picked = new ArrayList<>();
        for (Object[] row : rows)
        {
            if (row[1].equals(selectionArgs[0]))
                picked.add(row);
        }
        return picked;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : select(selection, selectionArgs))
        {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
            {
                int column = Arrays.asList(COLUMNS).indexOf(columns[i]);
                values[i] = column >= 0 ? row[column] : null;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Only the rows are removed and the files stay on disk, unlike the real media provider,
        // which also deletes a matched item's file.
        List<Object[]> picked = select(selection, selectionArgs);
        rows.removeAll(picked);
        return picked.size();
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Insert always throws in this stub, whereas the real provider adds a row and returns its
        // Uri.
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("update");
    }
}
