/*
 * Shows the current user's rooms as tabs over a ViewPager and runs a batch mode aimed at the room
 * on screen. onViewCreated wires the pager adapter, tabs and listeners, and setupRoomList feeds
 * the adapter from a LiveData group query so the tabs follow database changes. The batch group is
 * stored in DataRepository. Tapping batchTx switches it between the current page's group and null,
 * and while batchTx is selected each page change moves it to the newly shown group.
 */
package com.gartalin.eiq.room;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.viewpager.widget.ViewPager;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.index.IndexBridge;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RoomFragment extends Fragment {

    private ViewPager roomViewpager;//房间view

    private TabLayout roomTabLayout;//房间tab

    private RoomPageAdapter roomPageAdapter;//房间tab对应的adapter

    private IndexBridge indexBridge;

    private TextView batchTx;

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room, container, false);
        batchTx = view.findViewById(R.id.batchTx);
        // The add button opens the host's menu only when the host implements IndexBridge.
        view.findViewById(R.id.addBtn).setOnClickListener(v->{
            if (indexBridge != null) indexBridge.showMenu();
        });
        roomTabLayout = view.findViewById(R.id.roomTabLayout);
        roomViewpager = view.findViewById(R.id.roomViewpager);
        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the child fragment manager because the pages are nested inside this fragment.
        roomPageAdapter = new RoomPageAdapter(getChildFragmentManager(), view.getContext());
        roomViewpager.setAdapter(roomPageAdapter);
        roomTabLayout.setupWithViewPager(roomViewpager);
        roomViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                GizGroup group = roomPageAdapter.getGroupItem(position);
                // batchTx's selected state decides whether batch mode follows the new page or is
                // cleared.
                if (batchTx.isSelected()) {
                    DataRepository.getInstance().setBatchGroup(group);
                } else {
                    DataRepository.getInstance().setBatchGroup(null);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        batchTx.setOnClickListener(v -> {
            // Toggles the stored batch group, then syncUI sets batchTx's selected state from the
            // repository so that the button and the page listener agree.
            if (DataRepository.getInstance().getBatchGroup() == null) {
                DataRepository.getInstance().setBatchGroup(roomPageAdapter.getGroupItem(roomViewpager.getCurrentItem()));
            } else {
                DataRepository.getInstance().setBatchGroup(null);
            }
            syncUI();
        });
        setupRoomList(view.getContext());
    }

    private void syncUI(){
        batchTx.setSelected(DataRepository.getInstance().getBatchGroup() != null);
    }

    // 获取房间列表
    private void setupRoomList(Context context) {
        LiveData<List<GizGroup>> items = AppDatabase.getInstance(context).getGroupDao().ldQueryGroups(DataRepository.getInstance().getCurrentUser().uid);
        // Each emission replaces the adapter's groups, and the fragment is the lifecycle owner of
        // the observer.
        items.observe(this, gizGroups -> {
            roomPageAdapter.setGizGroups(gizGroups);
        });
    }

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        // The host is kept as IndexBridge only if it implements it, and onDetach clears the
        // reference.
        if (context instanceof IndexBridge) {
            indexBridge = (IndexBridge) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        indexBridge = null;
    }
}
