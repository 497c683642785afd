/*
 * A group starts empty, and callers fill it by adding to the list that getPhotos returns.
 */
package photography.blackgallery.android.similarphoto.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Photos that look alike. The list is the group's own, so deleting from it shrinks the group.
 */
public class PhotoGroup
{
    private List<Photo> photos = new ArrayList<>();

    public List<Photo> getPhotos()
    {
        return photos;
    }
}
