/*
 * Shows a list of AppEntry values in gift_app_row rows and hands the tapped row's position back to
 * the caller's ItemClickListener. The items list is held by reference and read by getItemCount and
 * onBindViewHolder, so every element must be an AppEntry by the time its row is bound.
 */
package applist.fragment.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wazirdevs.fingerprintlock.R;

import fingerprint.applock.AppEntry;

import java.util.ArrayList;

/**
 * GiftActivity's list: a row per AppEntry (icon, name, short description). A tap reports the
 * row's position to the listener.
 */
public class AppListAdapter2 extends RecyclerView.Adapter<AppListAdapter2.ViewHolder> {
    private Context context;
    /**
     * Typed as Object, but onBindViewHolder casts each element to AppEntry, so an element of
     * another type throws ClassCastException when its row is bound.
     */
    private ArrayList<Object> items;
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Inner rather than static so the click handler can reach the adapter's listener field.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name, shortDesc;

        ViewHolder(View rowView) {
            super(rowView);
            icon = (ImageView) rowView.findViewById(R.id.ivGiftIcon);
            name = (TextView) rowView.findViewById(R.id.tvGiftName);
            shortDesc = (TextView) rowView.findViewById(R.id.tvGiftDesc);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION shows up during removal or before a pending layout; such taps
                    // are ignored instead of reporting -1.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION)
                        listener.onItemClick(position);
                }
            });
        }
    }

    public AppListAdapter2(Context context, ArrayList<Object> items, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gift_app_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getHistory's entries: title is the name, key the short description, extra the icon URL
        AppEntry item = (AppEntry) items.get(position);
        // Glide fetches the icon from the URL in extra and sets it into the ImageView when it
        // arrives.
        Glide.with(context).load(item.extra).into(holder.icon);
        holder.name.setText(item.title);
        holder.shortDesc.setText(item.key);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
