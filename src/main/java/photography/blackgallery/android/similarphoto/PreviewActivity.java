/*
 * Shows one photo full screen and can delete it. The file path and MediaStore id come from the
 * launching intent's extras. The toolbar shows the file name, and the image view takes the shared
 * transition name so the thumbnail can animate in. Tapping the bottom bar asks for confirmation,
 * then deletes the file and its MediaStore row. On success it returns the id with RESULT_OK and
 * closes, so the caller can drop that photo.
 */
package photography.blackgallery.android.similarphoto;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

import photography.blackgallery.android.R;
import photography.blackgallery.android.SlidingDrawer;

public class PreviewActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        showPreview();
    }

    private void showPreview()
    {
        // Both extras are read from the bundle, which must be present or this throws when the
        // screen opens. A missing imgId reads as 0.
        String filePath = getIntent().getExtras().getString("filePath");
        final long imgId = getIntent().getExtras().getLong("imgId");

        final File file = new File(filePath);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(file.getName());

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icn_back, getTheme());
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // From Lollipop on, finishAfterTransition plays the shared element return
                // animation back to the thumbnail; older versions simply finish.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    finishAfterTransition();
                else
                    finish();
            }
        });

        final ImageView imageView = findViewById(R.id.imgPreview);
        // Must match the name the caller passes to makeSceneTransitionAnimation, or the image does
        // not animate between the screens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            imageView.setTransitionName("imgPreview");
        Glide.with(PreviewActivity.this).load(file.getPath()).into(imageView);

        LinearLayout bottomBar = findViewById(R.id.bottomBar);
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The whole bottom bar acts as the delete button for this photo.
                confirmDelete(file, imgId);
            }
        });

    }

    // confirm delete
    private void confirmDelete(final File file, final long id)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Delete alert");

        // set icon
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);

        // set message
        alertDialogBuilder.setMessage("Selected image will be deleted permanently.\nAre " +
                "you sure you want to delete selected photos?");

        // set positive button
        alertDialogBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                try
                {
                    dialogInterface.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // delete
                try
                {
                    // A missing file counts as already deleted: its MediaStore row is removed and
                    // success is reported. mediaChanged is set only when a file was actually
                    // removed.
                    if (file.exists())
                    {
                        if (!file.delete())
                            throw new IOException("Could not delete " + file);
                        SlidingDrawer.mediaChanged = true;
                    }

                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{file.getPath()});
                    Toast.makeText(PreviewActivity.this, "Photo deleted successfully.", Toast.LENGTH_LONG).show();

                    // The result is set and the screen closed only if no exception was thrown
                    // above, a file that could not be deleted included. Otherwise the activity
                    // stays open and no RESULT_OK is sent.
                    Intent intent = new Intent();
                    intent.putExtra("imgId", id);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                catch (Exception e)
                {
                    // On failure the toast reports it, and the screen stays open with no result
                    // set.
                    e.printStackTrace();
                    Toast.makeText(PreviewActivity.this, "Photo could not be deleted.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // set negative button
        alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                dialogInterface.dismiss();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public void onBackPressed()
    {
        // Back takes the same path as the up arrow. Super is not called, since this branch
        // finishes the activity itself.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else
            finish();
    }
}
