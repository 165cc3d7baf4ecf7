/*
 * Shows a grid of color swatches, or of four-color sets, and tracks which one is selected for each
 * of three slots picked by type. type 2 lists the four-color sets in streamList; any other type
 * lists a single-color palette chosen by mode. type also picks which of the three check indices
 * onBindViewHolder marks and a click moves. The click listener gets no arguments, so callers read
 * getCheckIndex or getStreamColors after being notified.
 */
package com.gartalin.eiq.scene.action;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.R;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * mode picks the palette for the single-swatch types; type picks the slot and the layout of each
 * cell.
 */
class ColorSelectAdapter extends RecyclerView.Adapter<ColorSelectAdapter.ColorViewHolder> {
    public static final int MODE_ALL_FUNCTION = 0;
    public static final int MODE_SINGLE_COLOR = 100;
    public static final int MODE_SINGLE_CCT = 101;
    public static final int MODE_SINGLE_BRIGHTNESS = 102;
    /**
     * setMode does not refresh the list, so a new mode shows only after a later notifying call
     * such as setType.
     */
    private int mode;
    /**
     * Palette used in MODE_ALL_FUNCTION and any unknown mode; singleColorPalette, cctPalette and
     * brightnessPalette are the narrower palettes for the single-color, CCT and brightness-only
     * modes.
     */
    private int[] colors = {Color.parseColor("#ff00ff"), Color.parseColor("#00ffff"), Color.parseColor("#ffff00"), Color.parseColor("#ff0000"), Color.parseColor("#00ff00"), Color.parseColor("#0000ff"), Color.parseColor("#FFe050"), Color.WHITE};
    private int[] singleColorPalette = {Color.parseColor("#ff00ff"), Color.parseColor("#00ffff"), Color.parseColor("#ffff00"), Color.parseColor("#ff0000"), Color.parseColor("#00ff00"), Color.parseColor("#0000ff")};
    private int[] cctPalette = {Color.WHITE, Color.parseColor("#FFe050")};
    private int[] brightnessPalette = {Color.WHITE};
    /**
     * Each entry holds four colors, one for each of color1View to color4View, and onBindViewHolder
     * reads indices 0 to 3 of it.
     */
    private List<int[]> streamList = new ArrayList<>();
    /**
     * The three selections are kept apart, so changing type keeps each slot's last choice.
     */
    private int breathCheckIndex;
    private int flashCheckIndex;
    private int streamCheckIndex;
    private int type;
    private OnItemClickListener onItemClickListener;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    ColorSelectAdapter() {
        streamList.add(new int[]{Color.parseColor("#1bbc96"), Color.parseColor("#f1c40f"), Color.parseColor("#3598db"), Color.parseColor("#e8d43d")});
        streamList.add(new int[]{Color.parseColor("#ff00ff"), Color.parseColor("#00ffff"), Color.parseColor("#ffff00"), Color.parseColor("#ff0000")});
        streamList.add(new int[]{Color.parseColor("#00ff00"), Color.parseColor("#0000ff"), Color.parseColor("#ff00ff"), Color.parseColor("#ffff00")});
        streamList.add(new int[]{Color.parseColor("#f0a097"), Color.parseColor("#ffed03"), Color.parseColor("#fe6a00"), Color.parseColor("#3a3180")});
        streamList.add(new int[]{Color.parseColor("#e65c00"), Color.parseColor("#06e500"), Color.parseColor("#ed0961"), Color.parseColor("#2bb7ba")});
        streamList.add(new int[]{Color.parseColor("#e6e600"), Color.parseColor("#0016e6"), Color.parseColor("#e600e3"), Color.parseColor("#4ce600")});
        streamList.add(new int[]{Color.parseColor("#a3f47b"), Color.parseColor("#f4cb7d"), Color.parseColor("#8cf47b"), Color.parseColor("#f47b7b")});
        streamList.add(new int[]{Color.parseColor("#6a34c3"), Color.parseColor("#349cc3"), Color.parseColor("#99c334"), Color.parseColor("#34c334")});
    }

    /**
     * type 1 reads breathCheckIndex, type 2 reads streamCheckIndex, and every other type,
     * including 0, reads flashCheckIndex.
     */
    int getCheckIndex() {
        switch (type) {
            case 1:
                return breathCheckIndex;
            case 2:
                return streamCheckIndex;
            default:
                return flashCheckIndex;
        }
    }

    /**
     * Each of these setters redraws the whole list, because the selection marker moves and the
     * previous marked cell must also be redrawn.
     */
    public void setFlashCheckIndex(int flashCheckIndex) {
        this.flashCheckIndex = flashCheckIndex;
        notifyDataSetChanged();
    }

    public void setBreathCheckIndex(int breathCheckIndex) {
        this.breathCheckIndex = breathCheckIndex;
        notifyDataSetChanged();
    }

    public void setStreamCheckIndex(int streamCheckIndex) {
        this.streamCheckIndex = streamCheckIndex;
        notifyDataSetChanged();
    }

    /**
     * Returns the array held in streamList itself, so a caller that writes into it changes what
     * the list shows. streamCheckIndex must lie from 0 to 7, or get throws
     * IndexOutOfBoundsException.
     */
    int[] getStreamColors() {
        return streamList.get(streamCheckIndex);
    }


    /**
     * Changing type can change both the item count and the cell layout, so the whole data set is
     * redrawn.
     */
    public void setType(int type) {
        this.type = type;
        notifyDataSetChanged();
    }

    @NotNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_color, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull ColorViewHolder holder, int position) {
        // Every branch sets the visibility of all seven views, because a recycled holder may come
        // from a cell of the other layout and would otherwise keep its stale markers or stripes.
        switch (type) {
            case 1:
                // The swatch layout marks the selected cell with the center icon; the four-color
                // layout uses the bottom icon.
                holder.centerSelectView.setVisibility(breathCheckIndex == position ? View.VISIBLE : View.GONE);
                holder.bottomSelectView.setVisibility(View.GONE);
                // position indexes the palette that getItemCount sized for the same mode, e.g.
                // with MODE_SINGLE_CCT there are two cells, position 0 or 1 into cctPalette.
                switch (mode) {
                    case MODE_SINGLE_COLOR:
                        holder.colorCardView.setCardBackgroundColor(singleColorPalette[position]);
                        break;
                    case MODE_SINGLE_CCT:
                        holder.colorCardView.setCardBackgroundColor(cctPalette[position]);
                        break;
                    case MODE_SINGLE_BRIGHTNESS:
                        holder.colorCardView.setCardBackgroundColor(brightnessPalette[position]);
                        break;
                    default:
                        holder.colorCardView.setCardBackgroundColor(colors[position]);
                        break;
                }
                holder.color1View.setVisibility(View.GONE);
                holder.color2View.setVisibility(View.GONE);
                holder.color3View.setVisibility(View.GONE);
                holder.color4View.setVisibility(View.GONE);
                break;
            case 2:
                // The card is white here, and the four stripe views carry the colors of the set at
                // this position.
                holder.colorCardView.setCardBackgroundColor(Color.WHITE);
                holder.centerSelectView.setVisibility(View.GONE);
                holder.bottomSelectView.setVisibility(streamCheckIndex == position ? View.VISIBLE : View.GONE);
                int[] col = streamList.get(position);
                holder.color1View.setBackgroundColor(col[0]);
                holder.color2View.setBackgroundColor(col[1]);
                holder.color3View.setBackgroundColor(col[2]);
                holder.color4View.setBackgroundColor(col[3]);
                holder.color1View.setVisibility(View.VISIBLE);
                holder.color2View.setVisibility(View.VISIBLE);
                holder.color3View.setVisibility(View.VISIBLE);
                holder.color4View.setVisibility(View.VISIBLE);
                break;
            default:
                holder.centerSelectView.setVisibility(flashCheckIndex == position ? View.VISIBLE : View.GONE);
                holder.bottomSelectView.setVisibility(View.GONE);
                switch (mode) {
                    case MODE_SINGLE_COLOR:
                        holder.colorCardView.setCardBackgroundColor(singleColorPalette[position]);
                        break;
                    case MODE_SINGLE_CCT:
                        holder.colorCardView.setCardBackgroundColor(cctPalette[position]);
                        break;
                    case MODE_SINGLE_BRIGHTNESS:
                        holder.colorCardView.setCardBackgroundColor(brightnessPalette[position]);
                        break;
                    default:
                        holder.colorCardView.setCardBackgroundColor(colors[position]);
                        break;
                }
                holder.color1View.setVisibility(View.GONE);
                holder.color2View.setVisibility(View.GONE);
                holder.color3View.setVisibility(View.GONE);
                holder.color4View.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The four-color layout ignores mode and always shows all eight sets.
        if (type == 2)
            return streamList.size();
        // Counts follow the palette sizes: 6 for single color, 2 for CCT, 1 for brightness, and 8
        // for MODE_ALL_FUNCTION or any other value.
        switch (mode) {
            case MODE_SINGLE_COLOR:
                return singleColorPalette.length;
            case MODE_SINGLE_CCT:
                return cctPalette.length;
            case MODE_SINGLE_BRIGHTNESS:
                return brightnessPalette.length;
            default:
                return colors.length;
        }
    }

    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Fires after the selection has moved; the listener has to query the adapter to learn what was
     * picked.
     */
    interface OnItemClickListener {
        void onClick();
    }

    /**
     * Inner, not static, so a click can write the adapter's check indices and call its notify
     * methods.
     */
    class ColorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView colorCardView;
        View color1View;
        View color2View;
        View color3View;
        View color4View;
        ImageView centerSelectView;
        ImageView bottomSelectView;

        ColorViewHolder(View itemView) {
            super(itemView);
            colorCardView = itemView.findViewById(R.id.color_card_view);
            color1View = itemView.findViewById(R.id.color1_view);
            color2View = itemView.findViewById(R.id.color2_view);
            color3View = itemView.findViewById(R.id.color3_view);
            color4View = itemView.findViewById(R.id.color4_view);
            centerSelectView = itemView.findViewById(R.id.center_select_view);
            bottomSelectView = itemView.findViewById(R.id.bottom_select_view);
            // The listener goes on the child with id layout, not on itemView, so taps count only
            // inside that view.
            itemView.findViewById(R.id.layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The old index is saved before it is overwritten so that both the cell losing its
            // marker and the one gaining it are redrawn. Tapping the selected cell notifies the
            // same position twice.
            int index;
            switch (type) {
                case 1:
                    index = breathCheckIndex;
                    breathCheckIndex = getAdapterPosition();
                    notifyItemChanged(index);
                    notifyItemChanged(breathCheckIndex);
                    break;
                case 2:
                    index = streamCheckIndex;
                    streamCheckIndex = getAdapterPosition();
                    notifyItemChanged(index);
                    notifyItemChanged(streamCheckIndex);
                    break;
                default:
                    index = flashCheckIndex;
                    flashCheckIndex = getAdapterPosition();
                    notifyItemChanged(index);
                    notifyItemChanged(flashCheckIndex);
                    break;
            }
            // Runs after the notifications, so getCheckIndex already returns the new position when
            // the listener reads it.
            if (onItemClickListener != null)
                onItemClickListener.onClick();
        }
    }
}
