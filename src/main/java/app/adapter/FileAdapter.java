/*
 * Binds a list of GappFile objects into list_file_row rows that show the file's name, its
 * formatted size, an icon picked from its MIME type, and a delete button. The list is the caller's
 * own object and the adapter only reads it, so the host must change it and notify the adapter. A
 * delete tap goes from the row's click listener through onDeleteClick to the listener.
 */
package app.adapter;

import android.content.ContentResolver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

/**
 * Shows a row per GappFile. Deleting only reports code 20 with the file's uri to the listener; the
 * adapter never removes the item itself.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    /**
     * Same list object the constructor received. getItemCount and onBindViewHolder read it live,
     * so any change to it must be followed by a RecyclerView notify call.
     */
    private final ArrayList<GappFile> files;
    private final app.callback.ApiCallback listener;

    public FileAdapter(ArrayList<GappFile> listdata, app.callback.ApiCallback interfaz) {
        this.files = listdata;
        this.listener = interfaz;
    }

    /**
     * The clicked view is not used. Only the file's uri, which its hosts remove it by, goes to the listener.
     */
    private void onDeleteClick(GappFile file, View view) {
        listener.onResponse(20, true, new GlpiApiError(), file.getUri());
    }


    @Override
    public void onBindViewHolder(@NotNull final FileViewHolder holder, int position) {
        GappFile file = this.files.get(position);


        holder.nameText.setText(file.getName());
        holder.sizeText.setText(file.getFormattedSize());
        // The click listener is set again on every bind because holders are recycled. Capturing
        // file here ties the tap to the item the row shows now, not to an earlier one.
        holder.deleteButton.setOnClickListener(view -> onDeleteClick(file, view));
        // The first substring match wins, in this order. For example, "image/png" gets the image
        // icon and "application/zip" the zip icon. A MIME type that contains none of these words,
        // or a null one, falls back to the generic file icon.
        if (file.getMime() != null) {
            if (file.getMime().contains("image")) {
                holder.logoView.setImageResource(R.drawable.icon_file_image);
            } else if (file.getMime().contains("pdf")) {
                holder.logoView.setImageResource(R.drawable.icon_file_pdf);
            } else if (file.getMime().contains("zip") || file.getMime().contains("rar")) {
                holder.logoView.setImageResource(R.drawable.icon_file_zip);
            } else if (file.getMime().contains("office")) {
                holder.logoView.setImageResource(R.drawable.icon_file_office);
            } else if (file.getMime().contains("video")) {
                holder.logoView.setImageResource(R.drawable.icon_file_video);
            } else if (file.getMime().contains("audio")) {
                holder.logoView.setImageResource(R.drawable.icon_file_audio);
            } else {
                holder.logoView.setImageResource(R.drawable.icon_file_file);
            }
        } else {
            holder.logoView.setImageResource(R.drawable.icon_file_file);
        }

    }

    @NotNull
    @Override
    public FileViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_file_row, parent, false);
        return (new FileViewHolder(view));
    }


    @Override
    public int getItemCount() {
        return (files.size());
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, sizeText;
        public ImageView deleteButton, imageView, logoView;
        public View progressView;
        public ContentResolver contentResolver;

        /**
         * Each child view is looked up once, when the row is inflated, so binds don't repeat
         * findViewById. The ContentResolver comes from the row's own context.
         */
        public FileViewHolder(View itemView) {
            super(itemView);
            this.contentResolver = itemView.getContext().getContentResolver();
            nameText = itemView.findViewById(R.id.file_row_name);
            progressView = itemView.findViewById(R.id.file_progress);
            sizeText = itemView.findViewById(R.id.file_row_size);
            deleteButton = itemView.findViewById(R.id.file_row_delete);
            imageView = itemView.findViewById(R.id.file_row_image);
            logoView = itemView.findViewById(R.id.file_row_logo);
        }
    }
}
