/*
 * Shows a bottom sheet with a title, a scrollable list of strings and a cancel button. newInstance
 * puts the title and items into the fragment arguments, and onCreate reads them back.
 * onCreateDialog inflates the layout, fills it through setupView and sets the sheet's peek height
 * once the view has been measured. Tapping a row passes the dialog, the item text and its position
 * to OnMenuListener.onItemClick, and dismissal is reported through onDismiss. show commits its
 * transaction even after the host state is saved.
 */
package com.gartalin.eiq.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class BottomMenuDialog extends BottomSheetDialogFragment {
    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";

    private List<String> items = new ArrayList<>();
    private String title;
    private OnMenuListener onMenuListener;

    public interface OnMenuListener {
        void onDismiss(DialogInterface dialog);

        void onItemClick(Dialog dialogFragment, String item, int position);
    }

    /**
     * The values go into arguments, not fields, so a recreated fragment gets them back in
     * onCreate.
     */
    public static BottomMenuDialog newInstance(String title, ArrayList<String> items) {
        BottomMenuDialog fragment = new BottomMenuDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArrayList(ARG_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Replaces the default empty list with the list from the arguments.
            items = getArguments().getStringArrayList(ARG_ITEMS);
            title = getArguments().getString(ARG_TITLE);
        }
    }

    /**
     * Delegates to UITools.dp2px, which the height check in setupView uses.
     */
    public static int dp2px(Context context, float dpValue) {
        return com.gartalin.eiq.utils.UITools.dp2px(context, dpValue);
    }

    @Override
    @NotNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bottom_menu, null);
        BottomSheetDialog dialog = new BottomSheetDialog(view.getContext(), getTheme());
        setupView(view);
        dialog.setContentView(view);
        // The behavior comes from the parent that setContentView wraps the view in, so it must
        // follow setContentView. The posted peek-height call runs after layout, when getHeight is
        // no longer 0, so the collapsed sheet shows the whole content.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);//设置背景透明
        //延时在弹出的时候正常使用
        view.post(() -> behavior.setPeekHeight(view.getHeight()));
        return dialog;
    }

    private void setupView(View view) {
        TextView titleTx = view.findViewById(R.id.title_tx);
        titleTx.setText(title);
        view.findViewById(R.id.menu_cancel_btn).setOnClickListener(v -> dismiss());
        RecyclerView itemList = view.findViewById(R.id.item_list_view);
        // Each row is estimated at 50 dp against a 300 dp limit. With 6 items, 300 is not greater
        // than 300, so nothing changes. With 7 items, 350 exceeds it, so the list gets a fixed 300
        // dp height with a 56 dp top margin and scrolls instead of growing.
        if (dp2px(view.getContext(), 50) * items.size() > dp2px(view.getContext(), 300)) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dp2px(view.getContext(), 300));
            layoutParams.topMargin = dp2px(view.getContext(), 56);
            itemList.setLayoutParams(layoutParams);
        }
        itemList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        itemList.setHasFixedSize(true);
        itemList.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));
        ItemAdapter adapter = new ItemAdapter();
        itemList.setAdapter(adapter);
        // The adapter gets the same list reference that the fragment holds.
        adapter.setItems(items);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The framework handling runs first, then the listener is told with the same
        // DialogInterface.
        super.onDismiss(dialog);
        if (onMenuListener != null) onMenuListener.onDismiss(dialog);
    }

    public void setOnMenuListener(OnMenuListener listener) {
        onMenuListener = listener;
    }

    // 不会再抛出已经 commit 的异常
    @Override
    public void show(@NotNull FragmentManager manager, String tag) {
        // Because of commitAllowingStateLoss, a call made after the host has saved its state does
        // not throw, but the added dialog may then be missing when that state is restored.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * One TextView row per string. Row text comes from this adapter's own list, which setItems
     * replaces wholesale.
     */
    class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
        List<String> items = new ArrayList<>();

        void setItems(List<String> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bottom_menu, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            holder.nameTx.setText(items.get(position));
            // Only the final row gets the distinct background, so a single-item list uses that
            // background for its only row.
            if (position == getItemCount() - 1) {
                holder.nameTx.setBackgroundResource(R.drawable.bg_item_bottom_menu_last);
            } else {
                holder.nameTx.setBackgroundResource(R.drawable.bg_item_bottom_menu);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView nameTx;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                nameTx = itemView.findViewById(R.id.name_tx);
                // The position is read at click time. Both the text and the index passed to the
                // listener come from the adapter's list, and nothing happens when no listener is
                // set.
                nameTx.setOnClickListener(v -> {
                    if (onMenuListener != null)
                        onMenuListener.onItemClick(getDialog(), ItemAdapter.this.items.get(getAdapterPosition()), getAdapterPosition());
                });
            }
        }
    }
}
