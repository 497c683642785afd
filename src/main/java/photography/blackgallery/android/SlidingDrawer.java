/*
 * A single process-wide flag, false until some screen sets it.
 */
package photography.blackgallery.android;

/**
 * Holds the flag that the similar-photo screens set when they delete a file, so that screens
 * showing the media can tell that it changed.
 */
public class SlidingDrawer
{
    public static boolean mediaChanged = false;
}
