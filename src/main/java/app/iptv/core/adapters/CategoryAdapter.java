/*
 * Binds a list of MenuItem objects to rows inflated from the item_menu layout. Each bound row
 * shows the item's icon and title and, when clicked, passes the item's id to the MenuItemListener
 * given at construction. The list is held as given, so a caller that changes it must notify the
 * adapter itself.
 */
package app.iptv.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvizo.xtreamproiptv.models.MenuItem;

import java.util.List;

import app.iptv.core.callbacks.menu.MenuItemListener;

/**
 * Shows each menu item's icon and title in a row; a click reports the item's id.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final Context context;
    private final List<MenuItem> items;
    private final MenuItemListener listener;

    public CategoryAdapter(Context context, List<MenuItem> items, MenuItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with parent but not attached, so the RecyclerView can add the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(com.sketch.playerprime.R.layout.item_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Captured as final so the click reports the item bound to this row, not whatever the
        // position holds later.
        final MenuItem item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getTitle());
        // A fresh listener is set on every bind, replacing the one from a recycled row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuItemClick(item.getId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        /**
         * Views are looked up once per holder, so binding avoids repeated findViewById calls.
         */
        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(com.sketch.playerprime.R.id.iv_icon);
            title = itemView.findViewById(com.sketch.playerprime.R.id.tv_title);
        }
    }
}
