/*
 * Shows the current user's saved pictures in a horizontal list and the chosen one in a large
 * image. A touch on that image is mapped back to a bitmap pixel, and that pixel's colour goes to
 * the host as a light request. The host activity must implement OnDashBoardFunction: onAttach
 * stores it, onDetach clears it, and the colour path checks it for null. The pictures come from a
 * Room query observed for the view's lifetime, and shownUrl keeps the first load from overriding a
 * later choice.
 */
package com.gartalin.eiq.dashboard.picture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.dashboard.CollectionAdapter;
import com.gartalin.eiq.dashboard.OnDashBoardFunction;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyCollection;
import com.gartalin.eiq.utils.LinearSpacingItemDecoration;
import com.mivedex.mesh.request.LightRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the user's saved pictures; touching the picture sends the colour under the finger to the
 * light.
 */
public class PicFragment extends Fragment implements View.OnClickListener {

    private ImageView picIv;
    private CollectionAdapter adapter;
    private OnDashBoardFunction func;
    /**
     * URL last handed to Glide; it stays null until the first picture is shown.
     */
    private String shownUrl;
    /**
     * Time of the last colour actually sent; touches outside the bitmap leave it unchanged.
     */
    private long lastRequestTimeMillis;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pic, container, false);
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.setting_btn).setOnClickListener(this);
        picIv = view.findViewById(R.id.pic_iv);
        picIv.setOnTouchListener((v, event) -> {
            // Drags are throttled to one request per 100 ms; lifting the finger always sends.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || System.currentTimeMillis() - lastRequestTimeMillis > 100) {
                sendColorAt(event.getX(), event.getY());
            }
            // Returning true consumes the touch, so the view keeps getting the move and up events
            // of the gesture.
            return true;
        });

        RecyclerView listView = view.findViewById(R.id.collect_list_view);
        adapter = new CollectionAdapter();
        listView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        listView.addItemDecoration(new LinearSpacingItemDecoration(view.getContext(), 4, 0));
        listView.setAdapter(adapter);
        adapter.setOnCheckedChangedListener(new CollectionAdapter.OnCheckedChangedListener() {
            @Override
            public void onChanged(MyCollection collection) {
                showPicture(collection.url);
            }

            @Override
            public void requestRemove(MyCollection collection) {
            }
        });
        // The LiveData re-delivers the list after each change to the collection table while the
        // view is alive.
        AppDatabase.getInstance(view.getContext()).getCollectionDao()
                .queryPicture(DataRepository.getInstance().getCurrentUser().uid)
                .observe(getViewLifecycleOwner(), pictures -> {
                    adapter.setCollections(pictures);
                    // The checked row starts at 0, so the first picture is shown until another is picked.
                    int index = adapter.getCheckedIndex();
                    // Once shownUrl is set, later list updates only refresh the adapter and leave
                    // the large picture alone.
                    if (shownUrl == null && index >= 0 && index < pictures.size()) {
                        showPicture(pictures.get(index).url);
                    }
                });
        return view;
    }

    private void showPicture(String url) {
        shownUrl = url;
        Glide.with(picIv.getContext()).load(url).into(picIv);
    }

    /**
     * Maps the touch point through the image matrix onto the bitmap and sends that pixel's colour.
     */
    private void sendColorAt(float x, float y) {
        Drawable drawable = picIv.getDrawable();
        // Nothing is sent when the image is not a BitmapDrawable or when no host is attached.
        if (!(drawable instanceof BitmapDrawable) || func == null) return;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Padding is removed first because the image matrix places the drawable inside the padded
        // content area.
        float[] point = {x - picIv.getPaddingLeft(), y - picIv.getPaddingTop()};
        Matrix inverse = new Matrix();
        // Inverting the matrix maps content coordinates to bitmap pixels: with a 2x scale and no
        // offset, a point at (200, 80) lands on pixel (100, 40), truncated to int below.
        picIv.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        int px = (int) point[0];
        int py = (int) point[1];
        // Touches outside the drawn bitmap map outside its bounds and are dropped.
        if (px < 0 || py < 0 || px >= bitmap.getWidth() || py >= bitmap.getHeight()) return;
        func.onRequest(LightRequest.setColor(bitmap.getPixel(px, py)), false);
        lastRequestTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Back ends the whole activity rather than popping a fragment.
                if (getActivity() != null) getActivity().finish();
                break;
            case R.id.setting_btn:
                func.gotoSetting();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement OnDashBoardFunction fails fast here.
        if (!(context instanceof OnDashBoardFunction)) throw new IllegalStateException();
        func = (OnDashBoardFunction) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        func = null;
    }
}
