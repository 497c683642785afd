/*
 * Stand-in for the phone that starts the app: under Robolectric it registers the media-database
 * stand-in over a folder of images, starts the manifest's launcher activity as Android does, and
 * answers the storage prompt as a user allowing it. Run it with the README's start command:
 *   mvn -q test -Dtest=Launcher -Dphotos=FOLDER [-Dfind=true]
 * It prints the toolbar's title and the number of photos in the grid and draws the screen to
 * target/main.png; with -Dfind=true it then taps the find button, prints the group screen's rows
 * and draws it to target/groups.png. The tests start the app through its static methods too.
 */
package photography.blackgallery.android.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import photography.blackgallery.android.R;
import photography.blackgallery.android.similarphoto.GroupActivity;
import photography.blackgallery.android.similarphoto.model.Photo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    private static final Map<Activity, ActivityController<? extends Activity>> started = new HashMap<>();

    @Test
    public void start() throws Exception
    {
        Activity main = launch(new File(System.getProperty("photos")));
        answerPermission(main, true);
        AbsListView grid = main.findViewById(R.id.grid);
        idleUntil(() -> shown(grid));
        System.out.println(((AppCompatActivity) main).getSupportActionBar().getTitle());
        System.out.println(grid.getAdapter().getCount() + " photos");
        draw(main, "main.png");

        if (Boolean.getBoolean("find"))
        {
            tap(main, "Find similar photos");
            Activity groups = next(main);
            AbsListView list = groups.findViewById(R.id.list);
            idleUntil(() -> shown(list));
            GroupActivity.GroupAdapter adapter = (GroupActivity.GroupAdapter) list.getAdapter();
            for (int i = 0; i < list.getChildCount(); i++)
            {
                StringBuilder line = new StringBuilder(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText());
                for (Photo photo : adapter.groups.get(i).getPhotos())
                    line.append(" ").append(new File(photo.getPath()).getName());
                System.out.println(line);
            }
            draw(groups, "groups.png");
        }
    }

    /** Registers the media stand-in over the folder and starts the manifest's launcher activity. */
    public static Activity launch(File folder) throws Exception
    {
        started.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media").over(folder);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Answers the last permission prompt of the activity as a user allowing or denying it. */
    public static void answerPermission(Activity activity, boolean allow)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Starts the activity that the given one asked Android to start last, which covers the given one. */
    public static Activity next(Activity activity) throws Exception
    {
        // The caller is stopped here before the next activity is created. Android instead runs the
        // new activity's create, start and resume between the caller's pause and stop.
        started.get(activity).pause().stop();
        return start(shadowOf(activity).getNextStartedActivity());
    }

    /** Goes back from a finished activity to the one that started it for a result, as Android does. */
    public static void back(Activity finished, Activity caller)
    {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // The finished activity is never paused, stopped or destroyed here, whereas Android would
        // tear it down on return.
        started.get(caller).restart().resume();
    }

    private static Activity start(Intent intent) throws Exception
    {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.put(controller.get(), controller);
        return controller.get();
    }

    /** Taps the activity's view that reads the text, as a user does. */
    public static void tap(Activity activity, String text)
    {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    /** Taps a button of the dialog shown last. */
    public static void answerDialog(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread and the app's background work run until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the list has its adapter and shows its first items with their pictures. */
    public static boolean shown(AbsListView list)
    {
        return list.getAdapter() != null && (list.getChildCount() > 0 || list.getAdapter().isEmpty()) && thumbnailsShown(list);
    }

    /** Whether every image view under the view shows a picture. */
    public static boolean thumbnailsShown(View view)
    {
        if (view instanceof ImageView)
            return ((ImageView) view).getDrawable() != null;
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                if (!thumbnailsShown(((ViewGroup) view).getChildAt(i)))
                    return false;
            }
        }
        return true;
    }

    private static void draw(Activity activity, String name) throws Exception
    {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name)))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
