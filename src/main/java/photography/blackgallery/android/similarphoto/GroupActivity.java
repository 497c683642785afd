/*
 * Finds groups of similar photos and lets the user prune them. After the storage permission check,
 * loadGroups scans the device's photos, groups them with SimilarPhotoFinder on a worker thread,
 * and posts the groups back to the main thread. There they become a GroupAdapter: one titled row
 * per group, each holding a horizontal strip of that group's photos. The menu can select or clear
 * every photo, delete the selected ones, or merge each group down to its largest photo. The delete
 * and merge jobs, and the result from a preview screen, all edit the adapter's group lists in
 * place and then refresh the rows and strips. Every path except delete first checks that the
 * adapter exists; the delete item is shown only once the adapter exists.
 */
package photography.blackgallery.android.similarphoto;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import photography.blackgallery.android.R;
import photography.blackgallery.android.SlidingDrawer;
import photography.blackgallery.android.similarphoto.adapter.PhotoListAdapter;
import photography.blackgallery.android.similarphoto.model.Photo;
import photography.blackgallery.android.similarphoto.model.PhotoGroup;
import photography.blackgallery.android.similarphoto.util.PermissionUtil;
import photography.blackgallery.android.similarphoto.util.PhotoScanner;

public class GroupActivity extends AppCompatActivity
{
    /**
     * Bound to the main looper, so the groups found on the worker thread are handed to the list
     * view on the UI thread.
     */
    private Handler handler;
    /**
     * Null until loadGroups delivers its groups; the menu, the delete and merge jobs and
     * onActivityResult all read it.
     */
    private GroupAdapter adapter;
    private ListView listView;
    /**
     * One dialog shared by loading, deleting and merging; each job shows it at the start and
     * dismisses it when finished.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle("Similar Photos");

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icn_back, getTheme());
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        // The up arrow closes the screen through this listener, which is why onOptionsItemSelected
        // has no home case.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("please wait..");
        listView = findViewById(R.id.list);

        handler = new Handler(getMainLooper());
        // Before Android M hasPermissions returns true without checking, so loading starts at
        // once. Otherwise a missing grant defers loading until onRequestPermissionsResult.
        if (hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            loadGroups();
        }
        else
        {
            PermissionUtil.requestStoragePermissions(this);
        }
    }

    /**
     * Shows the progress dialog and runs the scan on the calling thread. It then runs
     * SimilarPhotoFinder.find on a new thread and posts the groups to the main thread. Each call
     * builds a fresh GroupAdapter, so selection flags and photo strips start over.
     */
    private void loadGroups()
    {
        progressDialog.show();
        final List<Photo> photos = PhotoScanner.scanPhotos(this);
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                final List<PhotoGroup> groups = SimilarPhotoFinder.find(GroupActivity.this, photos);
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // If the activity is already finishing, the result is dropped and no
                        // adapter is set on a closing screen.
                        if(!isFinishing())
                        {
                            adapter = new GroupAdapter(groups);
                            listView.setAdapter(adapter);

                            runOnUiThread(new Runnable() {
                                public void run()
                                {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }

                });
            }
        }).start();
    }

    /**
     * Returns false at the first permission that is not granted, and true if every one is granted.
     * Before Android M, or with a null array, nothing is checked and the result is true.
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


    /**
     * Group list adapter. Each row shows a title and a horizontal RecyclerView of that group's
     * photos. The adapter also holds the selection flags that the menu, delete and merge code read
     * and set.
     */
    public class GroupAdapter extends BaseAdapter
    {
        /**
         * The lists that the delete, merge and result code edit in place. Rows show those edits
         * only after notifyDataSetChanged and refreshPhotoAdapters.
         */
        public List<PhotoGroup> groups;
        /**
         * Index-aligned with groups: slot i holds the strip adapter for group i. The slot is
         * filled the first time row i is drawn and is kept, so a recycled row gets its old strip
         * back.
         */
        public PhotoListAdapter[] photoAdapters;
        /**
         * anySelected decides whether Delete is visible; allSelected decides what the select-all
         * item does on its next tap.
         */
        public boolean anySelected = false, allSelected = false;
        public GroupAdapter(List<PhotoGroup> groups)
        {
            this.groups = groups;
            // The array length is fixed here. If groups grows or shrinks, the array must be
            // replaced, as onActivityResult does when it drops a group.
            photoAdapters = new PhotoListAdapter[groups.size()];
        }

        @Override
        public int getCount()
        {
            return groups != null ? groups.size() : 0;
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
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            ViewHolder holder;
            // A new row view gets its layout, horizontal layout manager and ViewHolder once. A
            // recycled row only has its strip adapter and title swapped.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_group, viewGroup, false);
                holder = new ViewHolder();
                holder.photoList = convertView.findViewById(R.id.similarPhotosList);
                holder.title = convertView.findViewById(R.id.name);

                LinearLayoutManager layoutManager = new LinearLayoutManager(viewGroup.getContext());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.photoList.setLayoutManager(layoutManager);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            List<Photo> photos = groups.get(i).getPhotos();
            // Made once per group index and reused on every later bind. It also receives this
            // GroupAdapter.
            if(photoAdapters[i] == null)
                photoAdapters[i] = new PhotoListAdapter(viewGroup.getContext(), photos, this);
            holder.photoList.setAdapter(photoAdapters[i]);
            // The title uses the zero-based position. For example, group 2 with 4 photos reads
            // "Group: 2 (4 duplicate photos)", while a group with one or no photos reads just
            // "Group: 2".
            if (photos.size() > 1)
            {
                holder.title.setText("Group: " + i + " (" + photos.size() + " duplicate photos)");
            }
            else
            {
                holder.title.setText("Group: " + i);
            }

            return convertView;
        }

        /**
         * Scans groups in order and sets anySelected true at the first selected photo it finds. If
         * there are no groups, or nothing is selected, it ends with false.
         */
        public void updateAnySelected()
        {
            for (int i = 0; i < groups.size(); i++)
            {
                List<Photo> photos = groups.get(i).getPhotos();
                for(int j = 0; j < photos.size(); j++)
                {
                    if(photos.get(j).isSelected())
                    {
                        anySelected = true;
                        return;
                    }
                }
            }
            anySelected = false;
        }

        /**
         * Sets every photo's flag and then redraws the strips. It does not change anySelected or
         * allSelected; the caller sets those itself.
         */
        public void selectAll(boolean select)
        {
            for (int i = 0; i < groups.size(); i++)
            {
                List<Photo> photos = groups.get(i).getPhotos();
                for(int j = 0; j < photos.size(); j++)
                {
                    photos.get(j).setSelected(select);
                }
            }
           refreshPhotoAdapters();
        }

        /**
         * Slots stay null until their row has been drawn, so only strips that exist are notified.
         */
        public void refreshPhotoAdapters()
        {
            for(int i = 0; i < photoAdapters.length; i++)
            {
                if(photoAdapters[i] != null)
                    photoAdapters[i].notifyDataSetChanged();
            }
        }

        /**
         * The row's cached views, stored in the row view's tag so they are not looked up again on
         * reuse.
         */
        class ViewHolder
        {
            RecyclerView photoList;
            TextView title;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem deleteButton = menu.findItem(R.id.deleteSelected);
        // Delete is hidden until groups are loaded and while nothing is selected.
        if(adapter == null || !adapter.anySelected)
            deleteButton.setVisible(false);
        else
            deleteButton.setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.selection_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for every item, so each event counts as handled here.
        switch (item.getItemId())
        {
            // if delete button clicked then ask confirmation and delete photo
            case R.id.deleteSelected:
                confirmDelete();
                break;

            case R.id.removeDuplicates:
                // Nothing to merge until groups are loaded.
                if(adapter != null)
                    confirmMerge();
                break;

            case R.id.select_all:
                if(adapter != null)
                {
                    // A toggle driven by allSelected. The first tap selects every photo, sets both
                    // flags true and shows the select-all icon; the next tap clears every photo,
                    // sets both flags false and shows the deselect icon.
                    if (adapter.allSelected == true)
                    {
                        adapter.anySelected = false;
                        adapter.selectAll(false);
                        adapter.allSelected = false;
                        item.setIcon(R.mipmap.icn_deselect_all);
                    }
                    else
                    {
                        adapter.anySelected = true;
                        adapter.selectAll(true);
                        adapter.allSelected = true;
                        item.setIcon(R.mipmap.icn_selectall);
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Asks for confirmation. On DELETE it shows the progress dialog, runs deleteSelected on an
     * AsyncTask worker and refreshes the lists on the UI thread when done. CANCEL only closes the
     * dialog.
     */
    private void confirmDelete()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Delete alert");

        // set icon
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);

        // set message
        alertDialogBuilder.setMessage("All selected photos will be deleted permanently.\nAre you sure you want to delete selected photos?");

        // set positive button
        alertDialogBuilder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                try { dialogInterface.dismiss(); } catch (Exception e) { e.printStackTrace(); }

                // show progress
                progressDialog.show();
                // delete selected images
                new AsyncTask<Void, Void, Void>(){
                    // Set on the worker by deleteSelected and read in onPostExecute. AsyncTask
                    // delivers onPostExecute on the UI thread after doInBackground has returned.
                    int failed;

                    @Override
                    protected Void doInBackground(Void[] objects) {
                        deleteInBackground();
                        return null;
                    }

                    protected void deleteInBackground(Void... objects) {
                        failed = deleteSelected();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        onDeleteFinished();
                    }

                    protected void onDeleteFinished(Void... objects)
                    {
                        // Delete stays offered only for selected photos that could not be deleted.
                        adapter.updateAnySelected();
                        // refresh all adapters
                        adapter.refreshPhotoAdapters();
                        // Groups emptied by the delete stay in the list, so the row count does not
                        // change; such a row's title reads just "Group: i".
                        adapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                        // For example, failed = 2 shows "2 photos could not be deleted.", and
                        // failed = 0 shows the success text.
                        Toast.makeText(GroupActivity.this, failed == 0 ? "Photos deleted successfully." : failed + " photos could not be deleted.", Toast.LENGTH_LONG).show();
                    }
                }.execute();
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

    /**
     * Same flow as confirmDelete, but the worker runs mergeDuplicates. Afterwards the delete flag
     * is cleared outright rather than recomputed.
     */
    private void confirmMerge()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Merge alert");

        // set icon
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);

        // set message
        alertDialogBuilder.setMessage("All duplicate images will be removed except 1st one. " +
                "Are you sure you want to merge images?");

        // set positive button
        alertDialogBuilder.setPositiveButton("Merge", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                try { dialogInterface.dismiss(); } catch (Exception e) { e.printStackTrace(); }

                // show progress
                progressDialog.show();

                // merge duplicate images
                new AsyncTask<Void, Void, Void>(){
                    // The number of photos whose delete threw, reported in the toast once the
                    // merge has finished.
                    int failed;

                    @Override
                    protected Void doInBackground(Void[] objects) {
                        mergeInBackground();
                        return null;
                    }

                    protected void mergeInBackground(Void... objects) {
                        failed = mergeDuplicates();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        onMergeFinished();
                    }

                    // Same refresh sequence as after a delete.
                    protected void onMergeFinished(Void... objects)
                    {
                        // reset delete
                        adapter.anySelected = false;
                        // refresh all adapters
                        adapter.refreshPhotoAdapters();
                        adapter.notifyDataSetChanged();
                        progressDialog.dismiss();
                        // Merge failures are counted per photo. For example, 3 photos that could
                        // not be deleted show "3 photos could not be deleted."
                        Toast.makeText(GroupActivity.this, failed == 0 ? "Similar Photos merged successfully." : failed + " photos could not be deleted.", Toast.LENGTH_LONG).show();
                    }
                }.execute();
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

    /************************************************** Delete Image ******************************************************************************/
    private int deleteSelected()
    {
        // Counts the selected photos whose delete threw. Each group is walked from the end, so
        // removing index j leaves the indices still to visit unchanged. For example, [a, b, c, d]
        // with b and d selected removes d, then b, leaving [a, c].
        int failed = 0;
        for (int i = 0; i < adapter.groups.size(); i++)
        {
            List<Photo> photos = adapter.groups.get(i).getPhotos();
            for(int j = photos.size() - 1; j >= 0; j--)
            {
                if(photos.get(j).isSelected())
                {
                    final File file = new File(photos.get(j).getPath());
                    // A failure is printed and counted, and the photo keeps its place in the list.
                    try
                    {
                        // A file that is already gone is not an error; only its MediaStore row is
                        // deleted. mediaChanged is set only when a file was actually removed.
                        if (file.exists())
                        {
                            if (!file.delete())
                                throw new IOException("Could not delete " + file);
                            SlidingDrawer.mediaChanged = true;
                        }

                        // Deletes the MediaStore row whose DATA column equals this path, so the
                        // media index stops listing the photo.
                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?" , new String[] { file.getPath() });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        failed++;
                        // Skips the removal below, so a photo that failed stays in the list and
                        // stays selected.
                        continue;
                    }

                    // remove from list
                    photos.remove(j);
                }
            }
        }
        return failed;
    }

    /**
     * In every group of two or more photos, keeps only the photo with the largest getSize(). The
     * rest are deleted from disk and MediaStore and removed from the list; one that cannot be
     * deleted stays and is counted. Groups of 0 or 1 photos are left alone.
     */
    private int mergeDuplicates()
    {
        int failed = 0;
        for(int i = 0; i < adapter.groups.size(); i++)
        {
            List<Photo> photos = adapter.groups.get(i).getPhotos();
            if(photos.size() > 1)
            {
                int idxImage = findLargestPhotoIndex(photos);
                // Walking from the end, every removal above idxImage happens before j reaches it,
                // and j never returns to idxImage afterwards. The comparison therefore stays
                // correct even though removals below shift the kept photo's position. For example,
                // sizes [300, 500, 200] keep index 1: index 2 goes, index 1 is skipped, index 0
                // goes.
                for(int j = photos.size() - 1; j >= 0; j--)
                {
                    if(idxImage != j) {
                        final File file = new File(photos.get(j).getPath());
                        try
                        {
                            if (file.exists())
                            {
                                if (!file.delete())
                                    throw new IOException("Could not delete " + file);
                                SlidingDrawer.mediaChanged = true;
                            }

                            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?" , new String[]{file.getPath()});
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            failed++;
                            continue;
                        }

                        // remove from list
                        photos.remove(j);
                    }
                }
            }
        }
        return failed;
    }

    // find largest image
    private int findLargestPhotoIndex(List<Photo> photos)
    {
        // Only a strictly larger getSize() moves the choice, so ties keep the earlier photo, and
        // if no size is above 0 the result is 0. For example, sizes [300, 500, 500] give 1.
        int idxImage = 0; long sizeImage = 0;
        for(int j = 0; j < photos.size(); j++)
        {
            if(sizeImage < photos.get(j).getSize()) {
                sizeImage = photos.get(j).getSize();
                idxImage = j;
            }
        }
        return idxImage;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 1, and checks only the first grant result. A denial leaves the
        // screen with no groups loaded.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    loadGroups();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(">>>>> onActivityResult()");
        // On RESULT_OK for request code 200, the photo with the returned imgId is removed from the
        // first group that holds it.
        if(requestCode == 200)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    System.out.println(">>>>> data::::" + data.getExtras().getLong("imgId"));
                    try
                    {
                        long id = data.getExtras().getLong("imgId");
                        groupLoop:
                        for (int i = 0; i < adapter.groups.size(); i++)
                        {
                            List<Photo> photos = adapter.groups.get(i).getPhotos();
                            for (int j = photos.size() - 1; j >= 0; j--)
                            {
                                if (id == photos.get(j).getId())
                                {
                                    // remove from list
                                    photos.remove(j);
                                    // If the removal empties its group, the group is dropped and
                                    // the strip array is replaced with one of the new size.
                                    if(photos.size() == 0)
                                    {
                                        adapter.groups.remove(i);
                                        // Rows after it move up: their strips are made anew.
                                        adapter.photoAdapters = new PhotoListAdapter[adapter.groups.size()];
                                        adapter.notifyDataSetChanged();
                                    }
                                    // The labeled break leaves both loops, so only the first
                                    // matching photo is removed.
                                    break groupLoop;
                                }
                            }
                        }
                        // refresh all adapters
                        adapter.refreshPhotoAdapters();
                    }
                    catch (Exception e)
                    {
                        // Any exception is printed and the result ignored, such as missing extras
                        // or no adapter yet.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
