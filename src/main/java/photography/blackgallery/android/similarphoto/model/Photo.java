/*
 * A plain holder whose only field that changes after construction is selected. It starts false, so
 * photos from a new scan begin unselected.
 */
package photography.blackgallery.android.similarphoto.model;

/**
 * One image of the media store: its row id, file path and size in bytes, and whether the user has
 * selected it on the group screen.
 */
public class Photo
{
    private long id;
    private String path;
    private long size;
    private boolean selected = false;

    public Photo(long id, String path, long size)
    {
        this.id = id;
        this.path = path;
        this.size = size;
    }

    public long getId()
    {
        return id;
    }

    public String getPath()
    {
        return path;
    }

    public long getSize()
    {
        return size;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
