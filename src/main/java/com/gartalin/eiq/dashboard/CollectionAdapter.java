/*
 * Binds saved collections to a row list, drawing each one as an image thumbnail or a colour swatch
 * and tracking one checked row. setCollections replaces the list and rebinds every row, and
 * onBindViewHolder picks how to draw each row from the collection's type. The holder's click
 * handlers update checkedIndex and report the chosen or long-pressed collection to the registered
 * listener. checkedIndex starts at 0, so the first row is marked before any tap, and it is not
 * reset when the list is replaced.
 */
package com.gartalin.eiq.dashboard;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.R;
import com.gartalin.eiq.database.entity.MyCollection;
import com.gartalin.eiq.widget.CollectionView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.MyViewHolder> {
    /**
     * Replaced by setCollections, which holds the passed list itself rather than a copy.
     */
    private List<MyCollection> collections = new ArrayList<>();
    /**
     * Position of the marked row; binding reads it, and only a tap in the holder changes it.
     */
    private int checkedIndex = 0;
    private OnCheckedChangedListener onCheckedChangedListener;

    public void setCollections(List<MyCollection> collections){
        this.collections = collections;
        notifyDataSetChanged();
    }

    public int getCheckedIndex() {
        return checkedIndex;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.item_collect_color, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        MyCollection collection = collections.get(position);
        // Each bind resets both views, because a recycled holder may still show the other one from
        // its previous row.
        holder.colorView.setVisibility(View.VISIBLE);
        holder.thumbIv.setVisibility(View.GONE);

        // white tone shown as HSV: saturation from warm/cold ratio, value from total brightness
        float[] hsv = new float[]{45, 1, 1};
        // Worked example: w=100 and y=50 give value 150/255 ≈ 0.59 and saturation 100/150 ≈ 0.67,
        // at hue 45.
        hsv[2] = ((collection.w + collection.y)*1F/255);
        // When w and y are both 0, the division is skipped and saturation is 0; value is then also
        // 0, which gives black.
        hsv[1] = (collection.w + collection.y) > 0 ? collection.w*1F/(collection.w+collection.y): 0F;
        switch (collection.type){
            case MyCollection.TYPE_PIC:
                holder.colorView.setVisibility(View.GONE);
                holder.thumbIv.setVisibility(View.VISIBLE);
                Glide.with(holder.itemView.getContext())
                        .load(collection.url)
                        .centerCrop()
                        .into(holder.thumbIv);
                break;
            case MyCollection.TYPE_RGB:
                Log.e("TYPE_RGB", String.format("%X", collection.color));
                holder.colorView.setColor(collection.color);
                break;
            case MyCollection.TYPE_RGBYW:
                // Mixed types pass the RGB colour together with the white tone built above.
                holder.colorView.setColor(collection.color, Color.HSVToColor(hsv));
                break;
            case MyCollection.TYPE_YW:
                holder.colorView.setColor(Color.HSVToColor(hsv));
                break;
            case MyCollection.TYPE_RGBW:
                holder.colorView.setColor(collection.color, Color.HSVToColor(hsv));
                break;
            case MyCollection.TYPE_SINGLE_LIGHT:
                holder.colorView.setColor(Color.HSVToColor(hsv));
                break;
            default:
                // Unknown types show neither the swatch nor the thumbnail, which was already
                // hidden at the start of the bind.
                holder.colorView.setVisibility(View.GONE);
                break;
        }
        // Only the row at checkedIndex shows the check mark, and every other bound row hides it.
        holder.checkView.setSelected(checkedIndex == position);
        holder.checkView.setVisibility(checkedIndex == position ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }

    /**
     * Inner (non-static), so its listeners can read and write the adapter's collections and
     * checkedIndex.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        private CollectionView colorView;
        private ImageView thumbIv;
        private ImageView checkView;
        private CardView colorCardView;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.color_view);
            checkView = itemView.findViewById(R.id.check_view);
            thumbIv = itemView.findViewById(R.id.thumb_iv);
            colorCardView = itemView.findViewById(R.id.color_card_view);
            colorCardView.setOnClickListener(v -> {
                // The previous row is redrawn to clear its mark, and this row is marked directly
                // instead of through a rebind.
                // getAdapterPosition is NO_POSITION (-1) during a layout change; such a tap is
                // dropped.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                int lastIndex = checkedIndex;
                checkedIndex = getAdapterPosition();
                // The bounds check covers a checkedIndex left past the end after setCollections
                // gave a shorter list.
                if(lastIndex >= 0 && lastIndex < getItemCount())
                    notifyItemChanged(lastIndex);
                checkView.setSelected(true);
                checkView.setVisibility(View.VISIBLE);
                // The listener receives the collection at the newly checked position.
                if(onCheckedChangedListener != null)
                    onCheckedChangedListener.onChanged(collections.get(checkedIndex));
            });

            // Returning true consumes the long press so no click follows, even when the position
            // is unknown.
            colorCardView.setOnLongClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                if(onCheckedChangedListener != null)
                    onCheckedChangedListener.requestRemove(collections.get(getAdapterPosition()));
                return true;
            });
        }
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener){
        this.onCheckedChangedListener = listener;
    }

    /**
     * onChanged is called after a tap marks a row, and requestRemove on a long press, which leaves
     * the removal to the listener.
     */
    public interface OnCheckedChangedListener{
        void onChanged(MyCollection collection);
        void requestRemove(MyCollection collection);
    }
}
