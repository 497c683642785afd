/*
 * Shows one group's photos as thumbnails, each with a check box. The list is the group's own list,
 * held by reference, so a tick writes straight into the Photo objects that the group screen reads.
 * Each tick also tells the owning GroupAdapter to recount and asks the activity to rebuild its
 * options menu. The context must be an Activity, since both click listeners cast it.
 */
package photography.blackgallery.android.similarphoto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import photography.blackgallery.android.R;
import photography.blackgallery.android.similarphoto.GroupActivity;
import photography.blackgallery.android.similarphoto.PreviewActivity;
import photography.blackgallery.android.similarphoto.model.Photo;

/**
 * One group's strip of photos. The thumbnail opens PreviewActivity for result 200; the check mark
 * selects the photo for GroupActivity's delete.
 */
public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.ViewHolder>
{
    private Context context;
    private List<Photo> photos;
    /**
     * The GroupAdapter that owns this strip; every tick notifies it.
     */
    private GroupActivity.GroupAdapter groupAdapter;

    public PhotoListAdapter(Context context, List<Photo> photos, GroupActivity.GroupAdapter groupAdapter)
    {
        this.context = context;
        this.photos = photos;
        this.groupAdapter = groupAdapter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_similar_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // New listeners are made on every bind and capture this photo, so a recycled holder always
        // acts on the photo now bound to it.
        final Photo photo = photos.get(position);
        Glide.with(context).load(photo.getPath()).centerCrop().crossFade().into(holder.image);
        // Set from the model on every bind, because a recycled check box would otherwise keep the
        // previous photo's state.
        holder.check.setChecked(photo.isSelected());
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // By the time onClick runs the box has already toggled, so its current state is
                // the new selection.
                photo.setSelected(holder.check.isChecked());
                // GroupAdapter is told before the menu is invalidated, so a menu built from its
                // state sees this tick.
                groupAdapter.updateAnySelected();
                ((Activity) context).invalidateOptionsMenu();
            }
        });
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Request code 200 and the extras filePath and imgId form the contract with the
                // preview and the activity's result handling. The tests check the 200.
                Intent intent = new Intent(context, PreviewActivity.class);
                intent.putExtra("filePath", photo.getPath());
                intent.putExtra("imgId", photo.getId());
                ((Activity) context).startActivityForResult(intent, 200);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return photos.size();
    }

    /**
     * Keeps the two child views so that findViewById runs once per inflated item, not on every
     * bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView image;
        CheckBox check;

        ViewHolder(View view)
        {
            super(view);
            image = view.findViewById(R.id.image);
            check = view.findViewById(R.id.check);
        }
    }
}
