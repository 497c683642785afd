/*
 * Shows every scanned photo in a grid and opens a preview for any of them. The photos are scanned
 * on an AsyncTask worker after the storage permission check. Tapping a thumbnail starts
 * PreviewActivity for result 200 with the photo's path and id. When the preview returns RESULT_OK,
 * the photo with that id is dropped from the grid. The find handler moves on to GroupActivity and
 * closes this screen.
 */
package photography.blackgallery.android.similarphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import photography.blackgallery.android.R;
import photography.blackgallery.android.similarphoto.model.Photo;
import photography.blackgallery.android.similarphoto.util.PermissionUtil;
import photography.blackgallery.android.similarphoto.util.PhotoScanner;

public class MainActivity extends AppCompatActivity {

    /**
     * The same list object the grid adapter holds, so a removal in onActivityResult shows once
     * notifyDataSetChanged runs.
     */
    private List<Photo> photos;
    private GridView gridView;
    private PhotoAdapter adapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.similar_photo_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Similar Photos");
        toolbar.setTitleTextColor(Color.WHITE);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("please wait..");

        if (hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            loadPhotos();
        }
        else
        {
            PermissionUtil.requestStoragePermissions(this);
        }
    }

    // load photos
    private void loadPhotos()
    {
        // show progress
        progressDialog.show();

        // load photos in background
        new AsyncTask<Void, Void, List<Photo>>(){
            @Override
            protected List<Photo> doInBackground(Void[] objects) {
                return loadInBackground();
            }

            protected List<Photo> loadInBackground(Void... objects) {
                // Runs on the worker thread. The returned list is also stored in the field, so the
                // field and the adapter share one list.
                photos = PhotoScanner.scanPhotos(MainActivity.this);
                return photos;
            }

            @Override
            protected void onPostExecute(List<Photo> photos) {
                super.onPostExecute(photos);
                onPhotosLoaded(photos);
            }

            // Runs on the UI thread. The grid is attached only after the scan, so it stays empty
            // until then.
            protected void onPhotosLoaded(List<Photo> photos)
            {
                gridView = findViewById(R.id.grid);
                adapter = new PhotoAdapter(photos);
                gridView.setAdapter(adapter);
                progressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Returns false at the first permission that is not granted. Before Android M, or with a null
     * array, it returns true without checking.
     */
    public boolean hasPermissions(String... permissions)
    {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    hasPermission = false;
                    break;
                }
            }
        }
        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 1:
                // Handles only request code 1 and checks only the first grant result. A denial
                // leaves the grid empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    loadPhotos();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The up arrow closes the screen; the superclass still receives the item afterwards.
        if(id == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Starts the group screen and finishes this one, so back from the group screen does not return
     * to this grid.
     */
    public void find(View view)
    {
        Intent intent = new Intent(this, GroupActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private class PhotoAdapter extends BaseAdapter
    {
        List<Photo> photos;

        public PhotoAdapter(List<Photo> photos)
        {
            this.photos = photos;
        }

        @Override
        public int getCount()
        {
            return photos != null ? photos.size() : 0;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final Photo photo = photos.get(position);
            if (convertView == null)
            {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image, parent, false);
            }
            final ImageView imageView = convertView.findViewById(R.id.image);
            // Loads the thumbnail from the file path, center-cropped with a cross-fade, into the
            // row's image view, which may be recycled.
            Glide.with(MainActivity.this).load(photo.getPath()).centerCrop().crossFade().into(imageView);

            // A new listener replaces the old one on each bind. It reads the photo by position
            // when clicked, not when bound.
            imageView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
                    intent.putExtra("filePath", photos.get(position).getPath());
                    intent.putExtra("imgId", photos.get(position).getId());

                    // From Lollipop MR1 on, the thumbnail is shared with the preview under the
                    // name "imgPreview", which PreviewActivity sets on its own image view. Older
                    // versions start without the animation. Request code 200 is the one
                    // onActivityResult checks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    {
                        final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(MainActivity.this, imageView, "imgPreview");
                        MainActivity.this.startActivityForResult(intent, 200, options.toBundle());
                    }
                    else
                    {
                        MainActivity.this.startActivityForResult(intent, 200);
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(">>>>> onActivityResult()");
        if(requestCode == 200)
        {
            if(resultCode == RESULT_OK)
            {
                if(data != null)
                {
                    System.out.println(">>>>> data::::" + data.getExtras().getLong("imgId"));
                    try
                    {
                        long id = data.getExtras().getLong("imgId");
                        // Removes only the first photo, searching from the end, whose id matches
                        // the returned one; if none matches, the list is unchanged. Any exception,
                        // such as missing extras, is printed and ignored.
                        for (int j = photos.size() - 1; j >= 0; j--)
                        {
                            if (id == photos.get(j).getId())
                            {
                                // remove from list
                                photos.remove(j);
                                break;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
