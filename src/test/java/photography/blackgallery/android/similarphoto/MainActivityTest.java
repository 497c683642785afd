/*
 * Robolectric tests of the main photo grid and the single-photo preview. Setup writes three unlike
 * pictures and launches the app without answering the storage prompt, so each test decides the
 * answer itself. allowStorage grants access and waits for the grid. previewFirst taps the first
 * thumbnail, checks that it was started for result 200 and waits for the full picture. Tests cover
 * denial on both screens, the grid's contents, closing the preview, and deleting or keeping a
 * photo from it.
 */
package photography.blackgallery.android.similarphoto;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import photography.blackgallery.android.R;
import photography.blackgallery.android.stubs.Launcher;
import photography.blackgallery.android.similarphoto.util.PhotoScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo grid, the preview and delete, each started as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File first;
    private Activity main;
    private GridView grid;

    @Before
    public void launch() throws Exception
    {
        // first is the file that the first thumbnail shows; the preview title and delete asserts
        // rely on it.
        first = Pictures.write(folder.getRoot(), "a.png", Pictures.A);
        Pictures.write(folder.getRoot(), "b.png", Pictures.B);
        Pictures.write(folder.getRoot(), "c.png", Pictures.C);
        main = Launcher.launch(folder.getRoot());
        grid = main.findViewById(R.id.grid);
    }

    private void allowStorage() throws Exception
    {
        Launcher.answerPermission(main, true);
        Launcher.idleUntil(() -> Launcher.shown(grid));
    }

    /** Taps the first thumbnail and starts the preview that it asks for. */
    private Activity previewFirst() throws Exception
    {
        grid.getChildAt(0).performClick();
        // Peeking leaves the intent queued, so Launcher.next can still start it.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(200, request.requestCode);
        Activity preview = Launcher.next(main);
        // The full picture loads asynchronously, so the preview is returned only once it is shown.
        Launcher.idleUntil(() -> ((ImageView) preview.findViewById(R.id.imgPreview)).getDrawable() != null);
        return preview;
    }

    @Test
    public void withoutStorageTheGridAsksAndStaysEmptyWhenDenied() throws Exception
    {
        // Launching has already made the prompt; code 1 with write first is what PermissionUtil
        // asks for.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        Launcher.answerPermission(main, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Denied, the grid never gets an adapter.
        assertNull(grid.getAdapter());

        // The group screen asks too; denied, it has no groups to delete or merge.
        Launcher.tap(main, "Find similar photos");
        Activity groups = Launcher.next(main);
        Launcher.answerPermission(groups, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ListView) groups.findViewById(R.id.list)).getAdapter());
        // With no groups, delete stays hidden and merge opens no dialog.
        assertFalse(GroupActivityTest.deleteOffered(groups));
        ((Toolbar) groups.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.removeDuplicates, 0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void allowedStorageShowsEveryPhotoAsThumbnail() throws Exception
    {
        allowStorage();

        assertEquals("Similar Photos", ((AppCompatActivity) main).getSupportActionBar().getTitle());
        // All three pictures show, since the grid lists every photo without grouping them.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, grid.getChildCount());
        assertTrue(Launcher.thumbnailsShown(grid));
    }

    @Test
    public void thumbnailOpensPreviewThatBackCloses() throws Exception
    {
        allowStorage();
        Activity preview = previewFirst();

        // The title is the file name. Then the toolbar's second child, taken as its up button,
        // must finish the preview.
        assertEquals("a.png", ((AppCompatActivity) preview).getSupportActionBar().getTitle());
        ((Toolbar) preview.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        assertTrue(preview.isFinishing());

        // A fresh preview checks that the back key finishes it too.
        Activity again = previewFirst();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void deleteInPreviewRemovesFileRowAndThumbnail() throws Exception
    {
        allowStorage();
        // Taken before the delete, to compare with the imgId the preview returns; the first index
        // row is taken as the first thumbnail.
        long id = PhotoScanner.scanPhotos(main).get(0).getId();
        Activity preview = previewFirst();
        preview.findViewById(R.id.bottomBar).performClick();
        Launcher.answerDialog(DialogInterface.BUTTON_POSITIVE);

        assertFalse(first.exists());
        // The delete removes both the file and its media index row.
        assertEquals(2, PhotoScanner.scanPhotos(main).size());
        assertEquals("Photo deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The preview reports the deleted id back through imgId, with RESULT_OK.
        assertEquals(id, shadowOf(preview).getResultIntent().getLongExtra("imgId", -1));

        // Once the result reaches the grid, it drops the deleted thumbnail.
        Launcher.back(preview, main);
        Launcher.idleUntil(() -> grid.getChildCount() == 2);
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void cancelInPreviewKeepsThePhoto() throws Exception
    {
        allowStorage();
        Activity preview = previewFirst();
        preview.findViewById(R.id.bottomBar).performClick();
        Launcher.answerDialog(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(first.exists());
        assertEquals(3, PhotoScanner.scanPhotos(main).size());
        // Cancelling leaves the preview open.
        assertFalse(preview.isFinishing());
    }

    @Test
    public void homeClosesTheGrid() throws Exception
    {
        // Home is sent before storage is answered, so closing doesn't depend on the grid being
        // filled.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(main.isFinishing());
    }
}
