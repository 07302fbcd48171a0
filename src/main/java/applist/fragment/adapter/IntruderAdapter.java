/*
 * Binds IntruderItem records into intruder_row rows and opens ViewSelfieActivity for the one
 * tapped. The list is held by reference, so its order decides which row the isNew flag marks. The
 * click handler reads the item at the holder's current adapter position and passes its path, time,
 * app name and that position as extras.
 */
package applist.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wazirdevs.fingerprintlock.R;

import applock.master.ViewSelfieActivity;

import java.util.ArrayList;

/**
 * A row per intruder photo: thumbnail, app name and time. With isNew the first row is marked new.
 * A tap opens the photo in ViewSelfieActivity.
 */
public class IntruderAdapter extends RecyclerView.Adapter<IntruderAdapter.ViewHolder> {
    private Context context;
    private ArrayList<IntruderItem> items;
    /**
     * When true only position 0 shows the new mark; when false no row does.
     */
    private boolean isNew;

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView appName, time, newMark;

        ViewHolder(View rowView) {
            super(rowView);
            thumbnail = (ImageView) rowView.findViewById(R.id.ivIntruderThumb);
            appName = (TextView) rowView.findViewById(R.id.tvIntruderApp);
            time = (TextView) rowView.findViewById(R.id.tvIntruderTime);
            newMark = (TextView) rowView.findViewById(R.id.tvIntruderNew);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION appears while the row is being removed or the data has changed
                    // and was not yet laid out; taps then do nothing.
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    IntruderItem item = items.get(position);
                    Intent intent = new Intent(context, ViewSelfieActivity.class);
                    intent.putExtra("time", item.time);
                    intent.putExtra("appName", item.appName);
                    intent.putExtra("path", item.path);
                    // The adapter position at tap time, for example 2 for the third row.
                    intent.putExtra("pos", position);
                    // The context may be a non-Activity context, and starting an activity from one
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }
    }

    public IntruderAdapter(Context context, ArrayList<IntruderItem> items, boolean isNew) {
        this.context = context;
        this.items = items;
        this.isNew = isNew;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.intruder_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        IntruderItem item = items.get(position);
        // Glide loads the photo from its file path and centre-crops it to fill the thumbnail.
        Glide.with(context).load(item.path).centerCrop().into(holder.thumbnail);
        holder.appName.setText(item.appName);
        holder.time.setText(item.time);
        // Setting GONE in every other case also clears the mark from a recycled holder that
        // earlier showed it at row 0.
        holder.newMark.setVisibility(isNew && position == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
