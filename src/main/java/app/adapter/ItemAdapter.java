/*
 * Lists items as cards that show name, category, id and logo. For users who are not helpdesk
 * users, tapping a card opens an ItemActivity for that item. The user and config given to the
 * constructor are shared by every row and passed on to that activity.
 */
package app.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Item;
import gal.tic.gapp.full.WhiteLabel.R;
import gal.tic.gapp.vista.ItemActivity;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    private ArrayList<Item> items;
    private GlpiUser user;
    private ConfigGapp config;

    public ItemAdapter(ArrayList<Item> listdata, GlpiUser userGapp, ConfigGapp configGapp) {
        this.items = listdata;
        this.user = userGapp;
        this.config = configGapp;
    }

    /**
     * Copies the item's fields into intent extras under the keys "type", "id", "name", "icon" and
     * "link", plus the shared user and config. The receiving activity reads them back by these
     * exact keys, and putExtra accepts user and config only if they are Parcelable or
     * Serializable.
     */
    private void openItem(Item item, View text) {
        Intent itemView = new Intent(text.getContext(), ItemActivity.class);
        itemView.putExtra("type", item.getCategory());
        itemView.putExtra("id", item.getId());
        itemView.putExtra("name", item.getName());
        itemView.putExtra("icon", item.getLogo());
        itemView.putExtra("link", item.getLink());
        itemView.putExtra("USER", user);
        itemView.putExtra("CONFIG", config);
        text.getContext().startActivity(itemView);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        Item itemData = items.get(position);
        holder.name.setText(itemData.getName());
        holder.category.setText(itemData.getCategory());
        holder.itemId.setText(String.valueOf(itemData.getId()));
        // getLogo() is used here as a drawable resource id, and the same value is sent as the
        // "icon" extra.
        holder.logo.setImageDrawable(ContextCompat
                .getDrawable(holder.logo.getContext(), itemData.getLogo()));

        // The listener is never cleared on rebind. Because user is the same for every row, either
        // all cards get a listener or none do, so recycled holders stay consistent.
        if (!user.isHelpdesk()) {
            holder.itemLayout.setOnClickListener(v -> openItem(itemData, v));
        }
    }

    @Override @NotNull
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_row, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView name, category, itemId;
        public CardView itemLayout;
        public ImageView logo;

        public ItemViewHolder(View view) {
            super(view);

            itemId     = view.findViewById(R.id.item_id);
            name       = view.findViewById(R.id.ticket_item_row_name);
            category   = view.findViewById(R.id.ticket_item_row_category);
            logo       = view.findViewById(R.id.item_logo);
            itemLayout = view.findViewById(R.id.item_layout);
        }
    }
}
