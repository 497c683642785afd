/*
 * Only asks for access; it doesn't check whether access is already granted. The answer arrives
 * later in the activity's callback, not as a return value.
 */
package photography.blackgallery.android.similarphoto.util;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil
{
    /**
     * Asks for storage access with request code 1, which the screens' onRequestPermissionsResult
     * handles. Write comes first: the screens check the first result.
     */
    public static void requestStoragePermissions(Activity activity)
    {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }
}
