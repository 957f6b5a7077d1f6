/*
 * Builds the rows of the received files screen from a single listing of the "Transfer Data" folder
 * under external storage. The constructor takes that listing and turns a missing or unreadable
 * folder into an empty array. When nothing is there, it makes the activity's noFilesText visible.
 * onCreateViewHolder inflates each row, and onBindViewHolder fills in the file name and a rounded
 * size from sizeText. Only the constructor assigns the array, so files added later appear only
 * with a new adapter.
 */
package com.ad.filesharing.adapter;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ad.filesharing.activity.ReceivedFilesActivity;
import com.ad.filetransfer.datasharing.R;

import java.io.File;

/**
 * Lists the files saved in the "Transfer Data" folder, with their names and sizes. The
 * activity's noFilesText is shown when the folder holds none.
 */
public class ReceivedFilesAdapter extends RecyclerView.Adapter<ReceivedFilesAdapter.FileViewHolder> {
    private final ReceivedFilesActivity activity;
    private File[] files;

    public ReceivedFilesAdapter(ReceivedFilesActivity activity) {
        this.activity = activity;
        files = new File(Environment.getExternalStorageDirectory(), "Transfer Data").listFiles();
        // listFiles returns null when the folder does not exist or cannot be read. Replacing null
        // with an empty array keeps getItemCount and the emptiness check below from failing.
        if (files == null) {
            files = new File[0];
        }
        if (files.length == 0) {
            activity.noFilesText.setVisibility(View.VISIBLE);
        }
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView, sizeView;

        public FileViewHolder(View view) {
            super(view);
            // Rows use layout_files_view, whose name and size views carry the audio_name and
            // audio_size ids.
            nameView = view.findViewById(R.id.audio_name);
            sizeView = view.findViewById(R.id.audio_size);
        }
    }

    @Override
    public int getItemCount() {
        return files.length;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView add the row itself, while the
        // parent still supplies the layout params.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_files_view, parent, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        holder.nameView.setText(files[position].getName());
        holder.sizeView.setText(sizeText(files[position].length()));
    }

    // 1024-based units with integer division, as the pickers show sizes.
    private static String sizeText(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // The loop divides while the size reaches 1024 and a larger unit remains. For example,
        // 5000 becomes 4 (4.88 truncated) and prints "4KB". Sizes beyond the GB step stay in GB,
        // so 2048 GB prints as "2048GB".
        while (unit < units.length - 1 && size >= 1024) {
            size /= 1024;
            unit++;
        }
        return size + units[unit];
    }
}
