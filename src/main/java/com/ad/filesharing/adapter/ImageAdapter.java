/*
 * Queries every image in the media store, newest first by date taken, and shows thumbnails that
 * can be tapped to toggle selection up to a cap the caller gives. Paths go into a fixed-size array
 * sized by the cursor count, with a list of selection records at the same indexes. Binding loads
 * the thumbnail from the file path with Picasso and puts a click handler on the image that updates
 * the public selectedPaths list and the remaining count. When no images exist,
 * ImagePickerActivity's noImagesText is shown, so the context must be that activity.
 */
package com.ad.filesharing.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.ad.filesharing.activity.ImagePickerActivity;
import com.ad.filesharing.model.SelectionState;
import com.ad.filetransfer.datasharing.R;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    private Context context;
    /**
     * Sized exactly to the cursor's row count; slot i holds the DATA path of row i.
     */
    private String[] imagePaths;
    /**
     * imageCount equals imagePaths.length once loading finishes; remainingSelections drops on each
     * pick and rises on each unpick.
     */
    private int imageCount = 0, remainingSelections = 0;
    private ArrayList<SelectionState> images = new ArrayList<>();
    public ArrayList<String> selectedPaths = new ArrayList<>();

    public ImageAdapter(Context context, int remainingSelections) {
        this.context = context;
        this.remainingSelections = remainingSelections;
        loadImages();

        if(imagePaths.length == 0)
        {
            ((ImagePickerActivity) context).noImagesText.setVisibility(View.VISIBLE);
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout selectedOverlay;
        private ImageView imageView;
        private boolean selected = false;

        public ImageViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image_view);
            selectedOverlay = view.findViewById(R.id.selected_image_view);
        }
    }

    private void loadImages() {
        String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATE_TAKEN};
        // Sorting by DATE_TAKEN descending puts the newest images first.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
        imageCount = cursor.getCount();
        imagePaths = new String[imageCount];

        // With zero rows the array is empty and no selection records are created.
        if (imageCount != 0) {
            for (int i = 0; i < imageCount; i++) {
                // The cursor is moved to each index explicitly so array slot i and list entry i
                // come from the same row.
                cursor.moveToPosition(i);
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                imagePaths[i] = cursor.getString(columnIndex);

                SelectionState status = new SelectionState();
                status.setName(cursor.getString(columnIndex));
                status.setSelected(false);
                images.add(status);
            }
        }
        cursor.close();
    }

    @Override
    public int getItemCount() {
        return imageCount;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final ImageViewHolder holder, final int position) {
        bindImage(holder, position);
    }

    public void bindImage(final ImageViewHolder holder, int position) {
        // The overlay is reset on each bind because recycled holders keep the previous image's
        // state.
        if(images.get(holder.getAdapterPosition()).isSelected()) {
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
        }

        // The path becomes a file URI; fit scales the image to the view's bounds and centerCrop
        // fills them, cropping the overflow.
        Picasso.with(context).load(Uri.parse("file://"+imagePaths[position])).fit().centerCrop().into(holder.imageView);

        // The listener is set on the image view, the only view this holder handles taps on.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               if(!images.get(holder.getAdapterPosition()).isSelected()) {
                   // At zero a toast refuses the pick; unpicking any image frees a slot.
                   if(remainingSelections == 0)
                   {
                       Toast.makeText(context, "You cannot select more than 30 images for one transfer", Toast.LENGTH_SHORT).show();
                   }
                   else
                   {
                       selectedPaths.add(imagePaths[holder.getAdapterPosition()]);
                       images.get(holder.getAdapterPosition()).setSelected(true);
                       holder.selectedOverlay.setVisibility(View.VISIBLE);
                       remainingSelections--;
                   }
               }
               else
               {
                   // indexOf finds the first matching path, and that entry is the one removed.
                   int index = selectedPaths.indexOf(imagePaths[holder.getAdapterPosition()]);
                   images.get(holder.getAdapterPosition()).setSelected(false);
                   selectedPaths.remove(index);
                   holder.selectedOverlay.setVisibility(View.GONE);
                   remainingSelections++;
               }
           }
        });
    }

    public ImageViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_images_view, parent, false);
        return new ImageViewHolder(view);
    }
}
