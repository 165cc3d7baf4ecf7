/*
 * Shows the scene grid: four fixed slots for the default scenes with ids 13 to 16 come first, then
 * the user scenes with ids 1 to 12 in the order received. setScenes splits incoming rows into
 * these two stores and refreshes the list. Binding, click handling and getNewSceneId all read the
 * stores through one position rule: positions 0 to 3 are the default slots, and a position p above
 * 3 is user scene p - 4. Tapping a card sends a start-scene mesh request for that scene id, and
 * the edit button opens the editor for the same id.
 */
package com.gartalin.eiq.scene;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.entity.MyScene;
import com.gartalin.eiq.scene.edit.EditSceneActivity;
import com.gartalin.eiq.utils.UITools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SceneAdapter extends RecyclerView.Adapter<SceneAdapter.SceneViewHolder> {
    // 用户场景id为1-12，默认场景id从13开始，共4个，列表中默认场景排在前面
    private MyScene[] defaultScenes = new MyScene[4];
    /**
     * User scenes with ids 1 to 12, kept in input order; they fill positions 4 onward.
     */
    private List<MyScene> scenes = new ArrayList<>();

    /**
     * Rebuilds both stores from scratch, so an empty list leaves four empty default slots and no
     * user scenes. Ids outside 1 to 16 are dropped. A repeated default id overwrites its slot with
     * the later row, while repeated user ids are all kept. Example: a row with id 15 goes to
     * defaultScenes[2].
     */
    void setScenes(List<MyScene> items) {
        // 先清空默认场景
        Arrays.fill(defaultScenes, null);
        // 清空用户场景
        scenes.clear();
        // 获取最新数据
        for (MyScene myScene : items) {
            if (myScene.sceneId >= 13 && myScene.sceneId <= 16) {
                defaultScenes[myScene.sceneId - 13] = myScene;
            } else if (myScene.sceneId > 0 && myScene.sceneId < 13) {
                scenes.add(myScene);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 获取最小的未使用的用户场景id，没有则返回0
     */
    int getNewSceneId() {
        // The slot count comes from sceneTx: its 16 entries minus the 4 default ids give 12 user
        // ids.
        boolean[] used = new boolean[SceneRemarkUtils.sceneTx.length - 4];
        Arrays.fill(used, false);

        for (MyScene scene : scenes) {
            int index = scene.sceneId - 1;
            // The upper bound allows index == used.length, so a user scene with id 13 would throw
            // here. setScenes never puts such an id in the list.
            if (index >= 0 && index < used.length + 1) {
                used[index] = true;
            }
        }

        // Returns the first free id. Example: user scenes with ids 1, 2 and 4 mark used[0],
        // used[1] and used[3], so the loop stops at i = 2 and returns 3. With all 12 ids taken it
        // falls through to 0.
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                return i + 1;
            }
        }

        return 0;
    }

    @NonNull
    @Override
    public SceneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(R.layout.item_scene, parent, false);
        return new SceneViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull SceneViewHolder holder, int position) {
        // Positions 0 to 3 hold null when no row with that default id has arrived. Such a slot
        // still shows the default name for id position + 13 and the image at the same index; for
        // example, position 1 shows the name for id 14 with scener_img02.
        MyScene scene = getScene(position);
        if (scene == null) {
            holder.nameTx.setText(SceneRemarkUtils.getDefaultName(holder.itemView.getContext(), position + 13));
            glideRound(holder.contentLayout, SceneRemarkUtils.getSceneImg()[position]);
        } else {
            holder.nameTx.setText(scene.name);
            // An empty or unknown image name falls back to the first image inside getImgRes.
            glideRound(holder.contentLayout, SceneRemarkUtils.getImgRes(scene.imageNamed));
        }
    }

    /**
     * A null result can only come from positions 0 to 3, since the user list holds only rows added
     * by setScenes.
     */
    private MyScene getScene(int position) {
        // 前4个位置是默认场景
        return position > 3 ? scenes.get(position - 4) : defaultScenes[position];
    }

    /**
     * Unlike getScene, positions 0 to 3 give ids 13 to 16 even when that default slot is empty, so
     * taps there still target the default id.
     */
    private int getSceneId(int position) {
        // 默认场景从13开始
        return position > 3 ? scenes.get(position - 4).sceneId : position + 13;
    }


    /**
     * Loads the resource center-cropped with 8 dp rounded corners and sets the result as the
     * view's background rather than as an image, which is why a CustomTarget is used. Only
     * onResourceReady touches the view.
     */
    private void glideRound(View view, int resId) {
        RequestOptions options = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(UITools.dp2px(view.getContext(), 8)));
        Glide.with(view.getContext())
                .load(resId)
                .placeholder(R.drawable.bg_item_scene_shape)
                .error(R.drawable.ic_location)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(options)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        view.setBackground(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    @Override
    public int getItemCount() {
        // The four default slots are always counted, filled or not, so the list never has fewer
        // than four items.
        return scenes.size() + defaultScenes.length;
    }


    /**
     * Taps on the card area and on the edit button go through the same onClick, which resolves the
     * scene id from the adapter position at tap time.
     */
    class SceneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameTx;
        FrameLayout contentLayout;

        SceneViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTx = itemView.findViewById(R.id.name_tx);

            itemView.findViewById(R.id.edit_scene_btn).setOnClickListener(this);
            contentLayout = itemView.findViewById(R.id.content_layout);
            contentLayout.setOnClickListener(this);

            // Each card is half the screen width minus 12 dp wide, and its height is 0.586 of that
            // width. Example: on a 1080 px screen where 12 dp converts to 36 px, the width is 540
            // - 36 = 504 px and the height is 295 px.
            int width = (UITools.getScreenWidth(itemView.getContext()) / 2) - UITools.dp2px(itemView.getContext(), 12);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(width, (int) (width * 0.586)));
        }

        @Override
        public void onClick(View v) {
            // A tap while the holder has no position (-1, e.g. right after a refresh) does nothing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            switch (v.getId()) {
                case R.id.content_layout:
                    // Sent to mesh address 65535 with the scene id taken from the current adapter
                    // position.
                    MeshRequest request = LightRequest.startScene(getSceneId(getAdapterPosition())).setMeshAddress(65535);
                    MsgCenter.getInstance().send(request, true);
                    break;
                case R.id.edit_scene_btn:
                    // The editor gets the same id a content tap would start, including 13 to 16
                    // for the leading slots.
                    EditSceneActivity.start(v.getContext(), getSceneId(getAdapterPosition()));
                    break;

            }
        }
    }
}
