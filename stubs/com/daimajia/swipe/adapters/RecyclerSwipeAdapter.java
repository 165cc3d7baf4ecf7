// Stand-in for com.daimajia.swipe.adapters.RecyclerSwipeAdapter (AndroidSwipeLayout): remembers
// which positions are swiped open, restores that on rebinding, and in Single mode keeps one open.
package com.daimajia.swipe.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected ItemManager mItemManger = new ItemManager();

    public abstract int getSwipeLayoutResourceId(int position);

    public class ItemManager implements SwipeLayout.StateListener {
        private Attributes.Mode mode = Attributes.Mode.Multiple;
        private final Set<Integer> openPositions = new HashSet<>();
        private final WeakHashMap<SwipeLayout, Integer> bound = new WeakHashMap<>();

        public void setMode(Attributes.Mode mode) {
            this.mode = mode;
            openPositions.clear();
            for (SwipeLayout l : bound.keySet()) l.close();
        }

        public void bindView(View view, int position) {
            SwipeLayout layout = view.findViewById(getSwipeLayoutResourceId(position));
            if (layout == null) return;
            bound.put(layout, position);
            layout.setStateListener(null);
            if (openPositions.contains(position)) layout.open();
            else layout.close();
            layout.setStateListener(this);
        }

        @Override
        public void onStateChanged(SwipeLayout layout, boolean open) {
            Integer position = bound.get(layout);
            if (position == null) return;
            if (!open) {
                openPositions.remove(position);
                return;
            }
            if (mode == Attributes.Mode.Single) {
                openPositions.clear();
                for (SwipeLayout l : bound.keySet()) {
                    if (l != layout && l.isOpen()) {
                        l.setStateListener(null);
                        l.close();
                        l.setStateListener(this);
                    }
                }
            }
            openPositions.add(position);
        }
    }
}
