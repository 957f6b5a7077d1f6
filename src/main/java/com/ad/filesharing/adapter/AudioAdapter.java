/*
 * Lists the device's music files from the media store and lets the user toggle rows into a
 * selection, up to a cap passed in at construction. The constructor fills two index-paired lists,
 * file paths and per-row selection flags, before any row is bound. Each bind shows the file's name
 * and size and installs a click handler that flips the flag, adds or removes the path in the
 * public selectedPaths list and adjusts the remaining count. When the query finds nothing,
 * AudioPickerActivity's empty text is shown, so the context must be that activity.
 */
package com.ad.filesharing.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.filesharing.activity.AudioPickerActivity;
import com.ad.filesharing.model.SelectionState;
import com.ad.filetransfer.datasharing.R;

import java.io.File;
import java.util.ArrayList;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {
    private Context context;
    /**
     * itemCount is the cursor row count fixed at load; remainingSelections is how many more rows
     * may be picked, going down on each select and up on each deselect.
     */
    private int itemCount = 0, remainingSelections = 0;
    /**
     * One selection flag per audio, at the same index as its path in audioPaths.
     */
    private ArrayList<SelectionState> items = new ArrayList<>();
    /**
     * selectedPaths keeps paths in the order they were picked, for the host activity to read.
     */
    public ArrayList<String> selectedPaths = new ArrayList<>(), audioPaths = new ArrayList<>();
    private String sizeText;
    /**
     * Scratch values overwritten by every bind; nothing in them carries over between rows.
     */
    private long fileSize, kilobytes, megabytes, gigabytes;

    public AudioAdapter(Context context, int remainingSelections) {
        this.context = context;
        this.remainingSelections = remainingSelections;
        // Loading must finish before the empty check below and before the first bind, since both
        // index into these lists.
        loadAudios();

        if(audioPaths.size() == 0)
        {
            ((AudioPickerActivity) context).emptyText.setVisibility(View.VISIBLE);
        }
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout itemLayout, selectedOverlay;
        private TextView nameView, sizeView;
        public AudioViewHolder(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.audio_layout);
            selectedOverlay = view.findViewById(R.id.selected_audio_view);
            nameView = view.findViewById(R.id.audio_name);
            sizeView = view.findViewById(R.id.audio_size);
        }
    }

    private void loadAudios() {
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME};
        // Only rows flagged as music are returned; DATA is the file's path on disk.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        // The row count is taken before iteration and becomes the adapter's item count.
        itemCount = cursor.getCount();

        try {
            // With no rows, audioPaths and items stay empty and itemCount is zero.
            cursor.moveToFirst();
            do {
                int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                audioPaths.add(cursor.getString(columnIndex));

                SelectionState status = new SelectionState();
                // The record is named by the same path so the two lists stay paired by index.
                status.setName(cursor.getString(columnIndex));
                status.setSelected(false);
                items.add(status);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final AudioViewHolder holder, int position) {
        bindAudio(holder, position);
    }

    public void bindAudio(final AudioViewHolder holder, int position) {
        File file = new File(audioPaths.get(position));
        fileSize = file.length();

        // Sizes are shown in whole units of 1024, truncated: 5,000,000 bytes takes the third
        // branch, giving 4882 KB, then 4 MB, so "4MB".
        if (fileSize < 1024) {
            sizeText = Integer.toString((int) fileSize) + "B";
        } else if (fileSize >= 1024 && fileSize < 1024 * 1024) {
            kilobytes = (fileSize / 1024);
            sizeText = Integer.toString((int) kilobytes) + "KB";
        } else if (fileSize >= 1024 * 1024 && fileSize < 1024 * 1024 * 1024) {
            kilobytes = (fileSize / 1024);
            megabytes = (kilobytes / 1024);
            sizeText = Integer.toString((int) megabytes) + "MB";
        } else {
            kilobytes = (fileSize / 1024);
            megabytes = (kilobytes / 1024);
            gigabytes = megabytes / 1024;
            sizeText = Integer.toString((int) gigabytes) + "GB";
        }

        // The shown name is the part after the last slash; a path with no slash is shown whole.
        holder.nameView.setText(audioPaths.get(position).substring(audioPaths.get(position).lastIndexOf("/") + 1));
        holder.sizeView.setText(sizeText);

        // Selection is reapplied on every bind because a recycled holder still shows the previous
        // row's overlay.
        if(items.get(holder.getAdapterPosition()).isSelected())
        {
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.selectedOverlay.setVisibility(View.GONE);
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time through getAdapterPosition, so the handler
                // follows the row the holder currently shows.
                if(!items.get(holder.getAdapterPosition()).isSelected()) {
                    // At zero, new selections are refused with a toast; deselecting is still
                    // allowed and frees a slot again.
                    if(remainingSelections == 0)
                    {
                        Toast.makeText(context, "You cannot select more than 30 audios for one transfer", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        selectedPaths.add(audioPaths.get(holder.getAdapterPosition()));
                        items.get(holder.getAdapterPosition()).setSelected(true);
                        holder.selectedOverlay.setVisibility(View.VISIBLE);
                        remainingSelections--;
                    }
                }
                else
                {
                    // indexOf finds the first matching path entry, and that entry is the one
                    // removed.
                    int index = selectedPaths.indexOf(audioPaths.get(holder.getAdapterPosition()));
                    items.get(holder.getAdapterPosition()).setSelected(false);
                    selectedPaths.remove(index);
                    holder.selectedOverlay.setVisibility(View.GONE);
                    remainingSelections++;
                }
            }
        });
    }

    public AudioViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_audios_view, parent, false);
        return new AudioViewHolder(view);
    }
}
