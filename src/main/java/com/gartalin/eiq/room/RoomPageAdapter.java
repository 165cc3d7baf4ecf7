/*
 * Supplies one DeviceFragment page per room to a pager, with a pseudo "all rooms" page always
 * first. Page titles come from group names. Each page's fragment is looked up in the
 * FragmentManager by group id before a new one is created.
 */
package com.gartalin.eiq.room;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.device.DeviceFragment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RoomPageAdapter extends FragmentStatePagerAdapter {
    private List<GizGroup> gizGroups = new ArrayList<>();
    private FragmentManager fm;
    private Context context;

    public RoomPageAdapter(@NonNull FragmentManager fm, Context context) {
        super(fm);
        this.fm = fm;
        this.context = context;
    }

    @Override
    public int getCount() {
        return gizGroups.size();
    }

    void setGizGroups(List<GizGroup> gizGroups) {
        // The pseudo group is inserted into the passed list itself, so the count is rooms + 1;
        // three rooms give four pages, with page 0 having id "all".
        this.gizGroups = gizGroups;

        // Pseudo group shown as the first page, covering all rooms
        GizGroup allGizGroup = new GizGroup();
        allGizGroup.setUid(DataRepository.getInstance().getCurrentUser().uid);
        allGizGroup.setGroup_name(context.getString(R.string.room_all));
        allGizGroup.setId("all");
        allGizGroup.setMulticast_id("65535");

        gizGroups.add(0, allGizGroup);

        notifyDataSetChanged();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return gizGroups.get(position).getGroup_name();
    }

    GizGroup getGroupItem(int position){
        return gizGroups.get(position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        String groupId = gizGroups.get(position).getId();
        // Reuses a fragment already registered under the group id tag; otherwise a new
        // DeviceFragment is made for that id.
        Fragment fragment = fm.findFragmentByTag(groupId);
        if(fragment == null) fragment = DeviceFragment.newInstance(groupId);
        return fragment;
    }

    @Override
    public int getItemPosition(@NotNull Object object) {
        // POSITION_NONE makes the pager discard and rebuild every page after notifyDataSetChanged,
        // so a reordered or shortened list never shows a stale fragment.
        return POSITION_NONE;
    }
}
