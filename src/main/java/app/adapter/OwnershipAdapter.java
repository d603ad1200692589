/*
 * Shows ownership items as grid cells, each with an image, a title and a mark that is visible only
 * when the item is enabled. Taps go to the listener given at construction. The adapter reads
 * straight from the list it was handed, so a caller that flips an item's enabled flag must notify
 * the adapter before the mark changes on screen.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.video.meter.R;

import java.util.ArrayList;

import app.model.AppRecordItem;

/**
 * Grid cells of the ownership picker; a tap goes to the listener with the cell's mark image.
 */
public class OwnershipAdapter extends RecyclerView.Adapter<OwnershipAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(AppRecordItem appRecordItem, ImageView imageView, int position);
    }

    private final Context context;
    private final ArrayList<AppRecordItem> items;
    private final OnItemClickListener listener;

    public OwnershipAdapter(Context context, ArrayList<AppRecordItem> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_ownership, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is captured at bind time, and a recycled holder gets a new click listener on
        // every bind, which replaces the one for its previous item.
        final AppRecordItem item = items.get(position);
        holder.image.setImageResource(item.getImage());
        holder.title.setText(item.title);
        holder.mark.setVisibility(item.getEnabled() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at bind time, so it stays correct after
                // moves; it can be RecyclerView.NO_POSITION while the item is being removed.
                listener.onItemClick(item, holder.mark, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final ImageView mark;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.img_item);
            title = view.findViewById(R.id.txt_item);
            mark = view.findViewById(R.id.img_mark);
        }
    }
}
