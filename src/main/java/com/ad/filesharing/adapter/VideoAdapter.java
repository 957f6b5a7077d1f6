/*
 * Loads every video path from the MediaStore external video table in the constructor, waiting on
 * an AsyncTask through get(), and keeps a SelectionState for each video in videoItems at the same
 * index as its path in videoPaths. Each bound row shows a thumbnail, the file name and a
 * rounded-down size. Tapping a row toggles its selection, adding or removing its path in
 * selectedPaths and moving remainingSelections down or up. The context must be a
 * VideoPickerActivity, because the constructor casts it to show that screen's empty text when
 * nothing is found.
 */
package com.ad.filesharing.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.filesharing.activity.VideoPickerActivity;
import com.ad.filesharing.model.SelectionState;
import com.ad.filetransfer.datasharing.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/*
 * A class to handle the vidoes in device ,responsible for showing the videos in video picker activity
 * loading the videos and handling their clicks.
 */

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

    private Context context;
    /**
     * How many more videos may be selected: one is taken on each select and given back on each
     * deselect, and at 0 any further select is refused with a Toast.
     */
    private int remainingSelections=0;


    //Used to track the item counts
    private int itemCount = 0;


    /**
     * Scratch values reused by bindVideo for the size text; each call overwrites them, so they
     * only hold meaning during that call.
     */
    private long fileSize, sizeInKb, sizeInMb, sizeInGb;
    private String sizeText;
    //Holds the videos info
    private ArrayList<SelectionState> videoItems = new ArrayList<>();
    //Holds the selected videos paths
    public ArrayList<String> selectedPaths = new ArrayList<>();

    //Holds the video paths
    public ArrayList<String> videoPaths = new ArrayList<>();



    public VideoAdapter(Context context,int remainingSelections) {
        this.context = context;
        this.remainingSelections=remainingSelections;

        //Execute the video loading AsyncTask
        try {
            // get() blocks the calling thread until loadVideos returns. The loader fills
            // videoItems in place because it holds this same list. If get() throws, the assignment
            // never happens and videoPaths stays the empty list set at its declaration.
            videoPaths = new VideoLoader(context, videoItems).execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Set once here and never changed, so the row count stays fixed for the adapter's
        // lifetime.
        itemCount = videoPaths.size();

        if (videoPaths.size() == 0)
            //Show empty text If no videos were found
            ((VideoPickerActivity) context).noVideosText.setVisibility(View.VISIBLE);

    }


    @Override
    public int getItemCount() {
        return itemCount;
    }


    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final VideoHolder holder, final int position) {
        bindVideo(holder, position);
    }


    public void bindVideo(final VideoHolder holder, int position) {

        // File.length() gives 0 for a missing file, which then shows as "0B".
        fileSize = new File(videoPaths.get(position)).length();

        // Each unit divides by 1024 with integer truncation. For example, 1,572,864 bytes gives
        // 1536 KB and then 1 MB, so it shows "1MB" rather than 1.5.
        if (fileSize < 1024)
            //Byte
            sizeText = Integer.toString((int) fileSize)
                    + "B";
        else if (fileSize >= 1024 && fileSize < 1048576) {
            //Kb
            sizeInKb = fileSize / 1024;
            sizeText = Integer.toString((int) sizeInKb)
                    + "KB";
        } else if (fileSize >= 1048576 && fileSize < 1073741824) {
            //Mb
            sizeInKb = fileSize / 1024;
            sizeInMb = sizeInKb / 1024;
            sizeText = Integer.toString((int) sizeInMb)
                    + "MB";

        } else {
            //Gb
            sizeInKb = fileSize / 1024;
            sizeInMb = sizeInKb / 1024;
            sizeInGb = sizeInMb / 1024;
            sizeText = Integer.toString((int) sizeInGb)
                    + "GB";

        }

        // The thumbnail is decoded again on every bind. A null result from createVideoThumbnail
        // leaves the icon with no image.
        Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(videoPaths.get(position),
                MediaStore.Images.Thumbnails.MINI_KIND);

        holder.iconView.setImageBitmap(thumbBitmap);
        // The text after the last "/". With no slash, lastIndexOf gives -1, so the whole path is
        // shown.
        holder.nameView.setText(videoPaths.get(position).substring(videoPaths.get(position).lastIndexOf("/") + 1));
        holder.sizeView.setText(sizeText);

        // Holders are recycled, so the overlay is reset from the stored state on every bind rather
        // than left from a previous row.
        if (videoItems.get(holder.getAdapterPosition()).isSelected())
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        else
            holder.selectedOverlay.setVisibility(View.GONE);


        holder.videoLayout.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so it still matches the row after
                // the list shifts.
                if (!videoItems.get(holder.getAdapterPosition()).isSelected()) {
                    if(remainingSelections==0){
                        Toast.makeText(context, "You cannot select more than 5 videos " +
                                "for one transfer", Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        selectedPaths.add(videoPaths.get(holder.getAdapterPosition()));
                        //Set item selected
                        videoItems.get(holder.getAdapterPosition()).setSelected(true);
                        holder.selectedOverlay.setVisibility(View.VISIBLE);
                        remainingSelections--;
                    }
                } else {
                    //Deselect item
                    int indexOfItem=selectedPaths.indexOf(videoPaths.get(holder.getAdapterPosition()));
                    videoItems.get(holder.getAdapterPosition()).setSelected(false);
                    // Removing by int index deletes the first entry equal to this path, which
                    // keeps selectedPaths in step with the overlay.
                    selectedPaths.remove(indexOfItem);
                    holder.selectedOverlay.setVisibility(View.GONE);
                    remainingSelections++;


                }

            }
        });


    }

    public VideoHolder createVideoHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_videos_view, parent, false);
        return new VideoHolder(view);
    }


    /**
     * Caches the row's views so bindVideo can fill them without looking them up again.
     */
    public class VideoHolder extends RecyclerView.ViewHolder {

        private FrameLayout videoLayout;
        private RelativeLayout selectedOverlay;
        private ImageView iconView;
        private TextView nameView, sizeView;

        public VideoHolder(View itemView) {
            super(itemView);

            videoLayout = itemView.findViewById(R.id.video_layout);
            selectedOverlay = itemView.findViewById(R.id.selected_video_view);
            iconView = itemView.findViewById(R.id.video_icon);
            nameView = itemView.findViewById(R.id.video_name);
            sizeView = itemView.findViewById(R.id.video_size);

        }


    }

    //<Params,Progress,Result>
    //Loads the videos into the videos view
    @SuppressLint("StaticFieldLeak")
    public static class VideoLoader extends AsyncTask<Void, Void, ArrayList<String>> {

        private Context context;
        /**
         * After construction this is the adapter's own videoItems list, so each item added here
         * appears there in the same order as the paths.
         */
        private ArrayList<SelectionState> videos = new ArrayList<>();


        //Constructor to initialize the fields
        private VideoLoader(Context context, ArrayList<SelectionState> videos) {
            this.context = context;
            this.videos = videos;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            return loadVideos(params);
        }


        /**
         * Only the DATA column is read. It is used both as the path and as the SelectionState
         * name, and DISPLAY_NAME is requested but not used.
         */
        protected ArrayList<String> loadVideos(Void... params) {
            ArrayList<String> videosPaths = new ArrayList<>();

            final String[] columns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME};

            Cursor videolistQuery = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);

            // With an empty cursor, moveToFirst fails but the do block still runs once. getString
            // then throws before anything is added, and the catch leaves both lists empty. A null
            // cursor also lands in the catch and skips close.
            try {
                videolistQuery.moveToFirst();
                do {
                    //getting the current index
                    int videoColumnIndex = videolistQuery.getColumnIndex(MediaStore.Video.Media.DATA);

                    //add the video path to the array list
                    videosPaths.add(videolistQuery.getString(videoColumnIndex));

                    //creating the current video item
                    SelectionState videoItem = new SelectionState();

                    videoItem.setName(videolistQuery.getString(videoColumnIndex));
                    videoItem.setSelected(false);

                    videos.add(videoItem);

                } while (videolistQuery.moveToNext());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (videolistQuery != null) {
                    videolistQuery.close();
                }
            }


            return videosPaths;
        }


    }
}
