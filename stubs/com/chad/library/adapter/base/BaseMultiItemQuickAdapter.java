// Stand-in for BaseRecyclerViewAdapterHelper 2.x's com.chad.library.adapter.base.BaseMultiItemQuickAdapter:
// a RecyclerView adapter over a live list, one layout per item type, rows of expandable items
// inserted after them on expand and removed on collapse.
package com.chad.library.adapter.base;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private final List<T> data;
    private final SparseIntArray layouts = new SparseIntArray();

    public BaseMultiItemQuickAdapter(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    protected abstract void convert(K helper, T item);

    public List<T> getData() {
        return data;
    }

    public void addData(T item) {
        data.add(item);
        notifyItemInserted(data.size() - 1);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).getItemType();
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layouts.get(viewType), parent, false);
        // This always builds a plain BaseViewHolder and casts it to K. The library instead creates
        // K itself by reflection, so a subclass of BaseViewHolder gets used there.
        return (K) new BaseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        convert(holder, data.get(position));
    }

    /** Shows the sub items of the expandable item at position; returns how many rows were added. */
    @SuppressWarnings("unchecked")
    public int expand(int position) {
        if (position < 0 || position >= data.size() || !(data.get(position) instanceof AbstractExpandableItem)) return 0;
        AbstractExpandableItem<?> item = (AbstractExpandableItem<?>) data.get(position);
        if (item.isExpanded()) return 0;
        item.setExpanded(true);
        List<T> subs = (List<T>) item.getSubItems();
        data.addAll(position + 1, subs);
        notifyItemRangeInserted(position + 1, subs.size());
        return subs.size();
    }

    /** Hides the rows shown for the item at position, or for the parent of the sub item there. */
    public int collapse(int position) {
        if (position < 0 || position >= data.size()) return 0;
        T t = data.get(position);
        // In this stub, calling collapse on a sub row collapses its expanded parent. The library's
        // collapse returns 0 for any row that is not expandable.
        if (!(t instanceof AbstractExpandableItem)) {
            for (int i = position - 1; i >= 0; i--) {
                T p = data.get(i);
                if (p instanceof AbstractExpandableItem && ((AbstractExpandableItem<?>) p).isExpanded()
                        && ((AbstractExpandableItem<?>) p).getSubItems().contains(t)) {
                    return collapse(i);
                }
            }
            return 0;
        }
        AbstractExpandableItem<?> item = (AbstractExpandableItem<?>) t;
        if (!item.isExpanded()) return 0;
        int count = 0;
        for (Object sub : item.getSubItems()) {
            int at = position + 1 + count;
            if (at >= data.size() || data.get(at) != sub) break;
            if (sub instanceof AbstractExpandableItem) collapse(at);
            count++;
        }
        data.subList(position + 1, position + 1 + count).clear();
        item.setExpanded(false);
        notifyItemRangeRemoved(position + 1, count);
        return count;
    }
}
