/*
 * Backs a list view in which each row shows an entry's image, loaded by Glide from its value, its
 * title, and its key as the description, plus an install button. Rows are recycled through a view
 * holder kept in the row's tag. The install button reports the row's current position to the
 * listener. Row 0 is laid out but never shown or bound.
 */
package applist.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.wazirdevs.fingerprintlock.R;

import fingerprint.applock.AppEntry;

import java.util.ArrayList;

public class AppsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<AppEntry> items;
    LayoutInflater inflater;
    /**
     * Receives the adapter position of the row whose install button was pressed.
     */
    OnInstallClickListener listener;

    public interface OnInstallClickListener {
        void onInstallClick(int position);
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated.
     */
    private class ViewHolder {
        private ImageView icon;
        TextView title, description;
        ImageButton installButton;
    }

    public AppsAdapter(Context context, ArrayList<AppEntry> items, OnInstallClickListener listener) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rowView;
        if (convertView == null) {
            holder = new ViewHolder();
            rowView = inflater
                    .inflate(R.layout.my_native_ad, null);

            holder.icon =(ImageView) rowView.findViewById(R.id.ivAd);
            holder.title =(TextView) rowView.findViewById(R.id.tvAppName);
            holder.description =(TextView) rowView.findViewById(R.id.tvDesc);
            holder.installButton = (ImageButton)rowView.findViewById(R.id.btnInstall);
            // Attached once per inflated row; the position is read from the button's tag at click
            // time because the row may since have been reused for another position.
            holder.installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int)v.getTag();
                    listener.onInstallClick(position);
                }
            });
            // Stored so the recycled branch can recover the holder without looking up views again.
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }
        // Recycled rows must report their current position
        holder.installButton.setTag(position);

        // The first row is a hidden placeholder
        if(position == 0) {
            // INVISIBLE keeps the row's space. Example: five entries give five rows, four of them
            // visible, and entry 0 is never displayed.
            rowView.setVisibility(View.INVISIBLE);
        } else {
            rowView.setVisibility(View.VISIBLE);
            AppEntry item = (AppEntry) getItem(position);
            // Rebinding a recycled row loads the new image into the same view, replacing the old
            // one.
            Glide.with(context).load(item.value).into(holder.icon);

            holder.title.setText(item.title);
            holder.description.setText(item.key);
        }

        return rowView;
    }
}
