/*
 * Robolectric tests of the group screen, driven as a user would drive it. Setup writes two alike
 * pairs and a striped picture, launches the app over them and allows storage. It then waits for
 * the grid, taps the find button and waits until the group list shows two rows. The private
 * helpers read a row's title, strip and check boxes and act on the toolbar menu. Each helper idles
 * the main looper, so the screen's reactions run before the asserts. Tests check files on disk,
 * media index rows and what the rows show.
 */
package photography.blackgallery.android.similarphoto;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import photography.blackgallery.android.R;
import photography.blackgallery.android.similarphoto.util.PhotoScanner;
import photography.blackgallery.android.stubs.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group screen, reached from the app's start through the find button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupActivityTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * a1/a2 and b1/b2 are the alike pairs; c matches neither, so exactly two groups are expected.
     */
    private File a1, a2, b1, b2, c;
    private Activity main, groups;
    private ListView list;

    @Before
    public void find() throws Exception
    {
        File root = folder.getRoot();
        a1 = Pictures.write(root, "a1.png", Pictures.A);
        a2 = Pictures.write(root, "a2.png", Pictures.A_LIGHTER);
        b1 = Pictures.write(root, "b1.png", Pictures.B);
        b2 = Pictures.write(root, "b2.png", Pictures.B_LIGHTER);
        c = Pictures.write(root, "c.png", Pictures.C);
        main = Launcher.launch(root);
        Launcher.answerPermission(main, true);
        // Waits for the grid to fill before tapping find, so the button is pressed on a fully
        // shown screen.
        Launcher.idleUntil(() -> Launcher.shown((AbsListView) main.findViewById(R.id.grid)));
        Launcher.tap(main, "Find similar photos");
        groups = Launcher.next(main);
        list = groups.findViewById(R.id.list);
        // Waiting for two children keeps the tests from asserting on a list that the search is
        // still filling.
        Launcher.idleUntil(() -> Launcher.shown(list) && list.getChildCount() == 2);
    }

    private String title(int row)
    {
        return ((TextView) list.getChildAt(row).findViewById(R.id.name)).getText().toString();
    }

    private RecyclerView strip(int row)
    {
        return (RecyclerView) list.getChildAt(row).findViewById(R.id.similarPhotosList);
    }

    private CheckBox mark(int row, int photo)
    {
        // photo is a child index within the strip, so it reaches only thumbnails the RecyclerView
        // has laid out.
        return (CheckBox) strip(row).getChildAt(photo).findViewById(R.id.check);
    }

    private void tick(int row, int photo)
    {
        mark(row, photo).performClick();
        // Idles so that work posted by the click, such as the menu rebuild, runs before the test
        // reads the menu.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MenuItem item(int id)
    {
        return ((Toolbar) groups.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void choose(int id)
    {
        ((Toolbar) groups.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the delete item shows when the user opens the group screen's menu. */
    static boolean deleteOffered(Activity groups)
    {
        Toolbar toolbar = groups.findViewById(R.id.toolbar);
        // Opening and then closing the overflow makes the menu get prepared, so the visibility
        // read afterwards matches what a user would see.
        toolbar.showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        toolbar.hideOverflowMenu();
        return toolbar.getMenu().findItem(R.id.deleteSelected).isVisible();
    }

    /**
     * Waits for the given toast, then for every thumbnail. The asserts that follow then see the
     * redrawn rows rather than the state before the work finished.
     */
    private void answerAndWait(int button, String toast) throws Exception
    {
        Launcher.answerDialog(button);
        Launcher.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        Launcher.idleUntil(() -> Launcher.thumbnailsShown(list));
    }

    @Test
    public void findShowsEachGroupOfSimilarPhotosAsRow()
    {
        // Opening the group screen finishes the main grid.
        assertTrue(main.isFinishing());
        // Each title counts its group's photos: 2 per group, since each pair is alike and c stands
        // alone.
        assertEquals("Group: 0 (2 duplicate photos)", title(0));
        assertEquals("Group: 1 (2 duplicate photos)", title(1));
        GroupActivity.GroupAdapter adapter = (GroupActivity.GroupAdapter) list.getAdapter();
        // Groups keep scan order: a2 is second in the first group and b1 first in the second.
        assertEquals(a2.getPath(), adapter.groups.get(0).getPhotos().get(1).getPath());
        assertEquals(b1.getPath(), adapter.groups.get(1).getPhotos().get(0).getPath());
        assertEquals(2, strip(0).getChildCount());
        assertEquals(2, strip(1).getChildCount());
        assertTrue(Launcher.thumbnailsShown(list));
    }

    @Test
    public void marksAndSelectAllDecideTheDeleteItem()
    {
        // Nothing is ticked at the start, so delete is hidden.
        assertFalse(deleteOffered(groups));
        tick(1, 0);
        assertTrue(mark(1, 0).isChecked());
        assertTrue(item(R.id.deleteSelected).isVisible());
        tick(1, 0);
        assertFalse(item(R.id.deleteSelected).isVisible());

        // select_all toggles. The first press ticks all four photos and shows icn_selectall; the
        // second clears them and shows icn_deselect_all, and delete follows the selection each
        // time.
        choose(R.id.select_all);
        assertTrue(mark(0, 0).isChecked() && mark(0, 1).isChecked() && mark(1, 0).isChecked() && mark(1, 1).isChecked());
        assertEquals(R.mipmap.icn_selectall, shadowOf(item(R.id.select_all).getIcon()).getCreatedFromResId());
        assertTrue(deleteOffered(groups));

        choose(R.id.select_all);
        assertFalse(mark(0, 0).isChecked() || mark(0, 1).isChecked() || mark(1, 0).isChecked() || mark(1, 1).isChecked());
        assertEquals(R.mipmap.icn_deselect_all, shadowOf(item(R.id.select_all).getIcon()).getCreatedFromResId());
        assertFalse(deleteOffered(groups));
    }

    @Test
    public void deleteSelectedRemovesTheTickedPhotosAfterConfirming() throws Exception
    {
        tick(0, 0);
        tick(1, 1);
        choose(R.id.deleteSelected);
        // Cancelling must leave both files and all five index rows.
        Launcher.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a1.exists() && b2.exists());
        assertEquals(5, PhotoScanner.scanPhotos(groups).size());

        choose(R.id.deleteSelected);
        // Confirming removes only a1 and b2. Each group keeps one photo, so the titles lose the
        // duplicate count, and with nothing ticked delete is hidden again.
        answerAndWait(DialogInterface.BUTTON_POSITIVE, "Photos deleted successfully.");
        assertFalse(a1.exists() || b2.exists());
        assertTrue(a2.exists() && b1.exists() && c.exists());
        assertEquals(3, PhotoScanner.scanPhotos(groups).size());
        assertEquals("Group: 0", title(0));
        assertEquals("Group: 1", title(1));
        assertEquals(1, strip(0).getChildCount());
        assertEquals(1, strip(1).getChildCount());
        assertFalse(deleteOffered(groups));
    }

    @Test
    public void mergeKeepsTheLargestPhotoOfEachGroup() throws Exception
    {
        // The larger file depends on how the PNGs compress, so the expected survivors are worked
        // out from file lengths rather than fixed. Equal lengths keep the first photo of the pair.
        File keptA = a2.length() > a1.length() ? a2 : a1, goneA = keptA == a1 ? a2 : a1;
        File keptB = b2.length() > b1.length() ? b2 : b1, goneB = keptB == b1 ? b2 : b1;
        choose(R.id.removeDuplicates);
        answerAndWait(DialogInterface.BUTTON_POSITIVE, "Similar Photos merged successfully.");

        assertTrue(keptA.exists() && keptB.exists() && c.exists());
        assertFalse(goneA.exists() || goneB.exists());
        assertEquals(3, PhotoScanner.scanPhotos(groups).size());
        assertEquals(1, strip(0).getChildCount());
        assertEquals(1, strip(1).getChildCount());
    }

    @Test
    public void deleteInPreviewDropsThePhotoAndTheGroupItEmpties() throws Exception
    {
        // Deletes a1 and then a2 through the preview. Each time, the first thumbnail of row 0 is
        // the remaining A photo.
        for (File photo : new File[]{a1, a2})
        {
            strip(0).getChildAt(0).findViewById(R.id.image).performClick();
            Activity preview = Launcher.next(groups);
            assertEquals(photo.getName(), ((AppCompatActivity) preview).getSupportActionBar().getTitle());
            preview.findViewById(R.id.bottomBar).performClick();
            Launcher.answerDialog(DialogInterface.BUTTON_POSITIVE);
            assertFalse(photo.exists());
            // Hands the preview's result to the group screen and resumes it, as returning from the
            // preview would.
            Launcher.back(preview, groups);
            Launcher.idleUntil(() -> Launcher.thumbnailsShown(list));
        }

        // Emptying a group removes its row, so only the B group remains; it now sits at row 0 and
        // is titled Group 0, still with both photos.
        assertEquals(1, list.getChildCount());
        assertEquals("Group: 0 (2 duplicate photos)", title(0));
        assertEquals(2, strip(0).getChildCount());
    }

    @Test
    public void navigationClosesTheGroupScreen()
    {
        ((Toolbar) groups.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        assertTrue(groups.isFinishing());
    }
}
