/*
 * Calls SimilarPhotoFinder.find directly on written pictures, without the screens. The photos
 * helper numbers the files 1, 2, 3 and so on in the order given, so a group can be checked by the
 * ids it holds; ids reads them back in group order.
 */
package photography.blackgallery.android.similarphoto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import photography.blackgallery.android.similarphoto.model.Photo;
import photography.blackgallery.android.similarphoto.model.PhotoGroup;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimilarPhotoFinderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<Photo> photos(File... files)
    {
        List<Photo> photos = new ArrayList<>();
        for (File file : files)
            photos.add(new Photo(photos.size() + 1, file.getPath(), file.length()));
        return photos;
    }

    private static List<Long> ids(PhotoGroup group)
    {
        List<Long> ids = new ArrayList<>();
        for (Photo photo : group.getPhotos())
            ids.add(photo.getId());
        return ids;
    }

    @Test
    public void alikePicturesGroupInScanOrderAndUnlikeOnesFormNone() throws Exception
    {
        File root = folder.getRoot();
        // Order a, c, b, a2 splits the A pair with two unlike pictures. The group must still pair
        // 1 with 4 in that order, while c and b, alike to nothing, form no group.
        List<PhotoGroup> groups = SimilarPhotoFinder.find(RuntimeEnvironment.getApplication(), photos(
                Pictures.write(root, "a.png", Pictures.A), Pictures.write(root, "c.png", Pictures.C),
                Pictures.write(root, "b.png", Pictures.B), Pictures.write(root, "a2.png", Pictures.A_LIGHTER)));

        assertEquals(1, groups.size());
        assertEquals(Arrays.asList(1L, 4L), ids(groups.get(0)));
    }

    @Test
    public void undecodableAndMissingFilesAreLeftOut() throws Exception
    {
        File root = folder.getRoot();
        File broken = new File(root, "broken.jpg");
        try (FileWriter writer = new FileWriter(broken))
        {
            // Text under an image name, so the bounds decode finds no picture and the photo is
            // dropped.
            writer.write("not a picture");
        }
        // gone.png is never written, so both the broken and the missing file are dropped, and only
        // ids 3 and 4 group.
        List<PhotoGroup> groups = SimilarPhotoFinder.find(RuntimeEnvironment.getApplication(), photos(
                broken, new File(root, "gone.png"), Pictures.write(root, "b.png", Pictures.B),
                Pictures.write(root, "b2.png", Pictures.B_LIGHTER)));

        assertEquals(1, groups.size());
        assertEquals(Arrays.asList(3L, 4L), ids(groups.get(0)));
    }
}
