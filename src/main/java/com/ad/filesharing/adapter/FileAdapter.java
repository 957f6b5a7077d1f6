/*
 * Builds a list of documents and archives found anywhere under external storage and shows them as
 * selectable rows with a type icon and a readable size. The constructor walks the directory tree
 * recursively; each match is appended to filePaths and to a selection-state list at the same
 * index. Binding reads the file size, picks an icon from the name, and installs a click handler
 * that toggles selection and updates the public selectedPaths list and the remaining-selection
 * count given by the caller. When nothing is found, FilePickerActivity's noFilesText is shown, so
 * the context must be that activity.
 */
package com.ad.filesharing.adapter;

import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.filesharing.activity.FilePickerActivity;
import com.ad.filesharing.model.SelectionState;
import com.ad.filetransfer.datasharing.R;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    private Context context;
    /**
     * Goes down on each selection and up on each deselection; at zero no new selections are
     * accepted.
     */
    private int remainingSelections = 0;
    /**
     * One selection record per file, paired by index with filePaths.
     */
    private ArrayList<SelectionState> files = new ArrayList<>();
    public ArrayList<String> selectedPaths = new ArrayList<>(), filePaths = new ArrayList<>();
    private String sizeText;
    private long fileSize, kilobytes, megabytes, gigabytes;

    public FileAdapter(Context context, int remainingSelections) {
        this.context = context;
        this.remainingSelections = remainingSelections;
        // The scan starts at the root of primary external storage.
        String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // scanFiles fills the filePaths field itself and returns it, so this assignment keeps the
        // same list.
        filePaths = scanFiles(new File(sdPath));

        if(filePaths.size() == 0) {
            ((FilePickerActivity) context).noFilesText.setVisibility(View.VISIBLE);
        }
    }

    public class FileViewHolder extends RecyclerView.ViewHolder
    {
        private RelativeLayout itemLayout, selectedOverlay;
        private ImageView iconView;
        private TextView nameView, sizeView;

        public FileViewHolder(View view) {
            super(view);
            // The holder looks up these audio_* ids, so layout_files_view must define them.
            itemLayout = view.findViewById(R.id.audio_layout);
            selectedOverlay = view.findViewById(R.id.selected_audio_view);
            iconView = view.findViewById(R.id.audio_icon);
            nameView = view.findViewById(R.id.audio_name);
            sizeView = view.findViewById(R.id.audio_size);
        }
    }

    // Walks the directory tree and collects documents and archives into filePaths
    private ArrayList<String> scanFiles(File dirFile) {
        // listFiles yields null for unreadable directories, and such entries are skipped.
        File[] list = dirFile.listFiles();
        if(list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory()) {
                    // The recursive call's result is ignored because matches in subdirectories are
                    // appended straight to the shared field lists.
                    scanFiles(list[i]);
                } else {
                    String fileName = list[i].getName();
                    // Matching is by exact lowercase suffix, so "notes.PDF" is not listed; only
                    // these seven extensions are collected.
                    if (fileName.endsWith(".pdf") || fileName.endsWith(".xls") || fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".ppt") || fileName.endsWith(".rar") || fileName.endsWith(".zip")) {
                        filePaths.add(list[i].getAbsolutePath());

                        SelectionState status = new SelectionState();
                        status.setName(list[i].getAbsolutePath());
                        status.setSelected(false);
                        files.add(status);
                    }
                }
            }
        }
        return filePaths;
    }

    @Override
    public int getItemCount() {
        // The count is the list size, covering every match from the whole scan.
        return filePaths.size();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, int position) {
        bindFile(holder, position);
    }

    public void bindFile(final FileViewHolder holder, int position) {
        File file = new File(filePaths.get(position));
        fileSize = file.length();

        // Sizes are truncated units of 1024: 1,500 bytes takes the second branch and gives 1 KB,
        // shown as "1KB".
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

        holder.nameView.setText(filePaths.get(position).substring(filePaths.get(position).lastIndexOf("/") + 1));
        holder.sizeView.setText(sizeText);

        // Icons are chosen by substring test in this order, so "report.docx" contains ".doc" and
        // gets the doc icon.
        if(holder.nameView.getText().toString().contains(".pdf")) {
            holder.iconView.setImageResource(R.drawable.ic_pdf);
        } else if(holder.nameView.getText().toString().contains(".xls")) {
            holder.iconView.setImageResource(R.drawable.ic_xls);
        } else if(holder.nameView.getText().toString().contains(".doc")) {
            holder.iconView.setImageResource(R.drawable.ic_doc);
        }  else if(holder.nameView.getText().toString().contains(".ppt")) {
            holder.iconView.setImageResource(R.drawable.ic_ppt);
        }  else if(holder.nameView.getText().toString().contains(".rar")) {
            holder.iconView.setImageResource(R.drawable.ic_rar);
        }  else if(holder.nameView.getText().toString().contains(".zip")) {
            holder.iconView.setImageResource(R.drawable.ic_zip);
        }

        // The overlay is reset on each bind because recycled holders keep the previous row's
        // state.
        if (files.get(holder.getAdapterPosition()).isSelected()) {
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOverlay.setVisibility(View.GONE);
        }

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time so the handler follows the row now shown by
                // this holder.
                if (!files.get(holder.getAdapterPosition()).isSelected()) {
                    // At zero a toast refuses the pick; deselecting any file frees a slot.
                    if(remainingSelections == 0)
                    {
                        Toast.makeText(context, "You cannot select more than 10 files for one transfer", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        selectedPaths.add(filePaths.get(holder.getAdapterPosition()));
                        files.get(holder.getAdapterPosition()).setSelected(true);
                        holder.selectedOverlay.setVisibility(View.VISIBLE);
                        remainingSelections--;
                    }
                } else {
                    // indexOf finds the first matching path entry, and that entry is the one
                    // removed.
                    int index = selectedPaths.indexOf(filePaths.get(holder.getAdapterPosition()));
                    files.get(holder.getAdapterPosition()).setSelected(false);
                    selectedPaths.remove(index);
                    holder.selectedOverlay.setVisibility(View.GONE);
                    remainingSelections++;
                }
            }
        });
    }

    public FileViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_files_view, parent, false);
        return new FileViewHolder(view);
    }
}
