/*
 * Lets the user set a mesh light's colour, colour temperature and brightness, and save or reapply
 * favourite settings. Controls start from the DeviceStatus that MsgCenter holds for the fragment's
 * mesh address. Picker drags, slider moves and the send button each build a LightRequest and pass
 * it to the hosting activity through OnDashBoardFunction. The shared fields color, isColor and
 * lastRequestTimeMillis decide whether a colour or a white-light request goes out and how often.
 * Which controls show, and which favourites are queried, depend on the product looked up from the
 * "pk" argument and on whether DataRepository has a batch group.
 */
package com.gartalin.eiq.dashboard.color;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.dashboard.CollectionAdapter;
import com.gartalin.eiq.dashboard.OnDashBoardFunction;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.CollectionDao;
import com.gartalin.eiq.database.entity.MyCollection;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.utils.LinearSpacingItemDecoration;
import com.gartalin.eiq.widget.ColorPicker;
import com.google.android.material.button.MaterialButton;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import org.jetbrains.annotations.NotNull;

public class ColorFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private SeekBar brightnessBar;
    private SeekBar hueBar;
    private ImageView colorDisplayIv;
    private EditText brightnessEt;
    private MaterialButton sendBtn;
    private ColorPicker colorPicker;
    private RecyclerView collectListView;
    private CollectionAdapter adapter;
    private OnDashBoardFunction func;
    /**
     * Last colour reported by the picker. setColor and the collect button use only its hue and
     * saturation, and take the value from the brightness bar.
     */
    private int color;
    /**
     * Set by the picker listener after an immediate send and by both setLight overloads. The
     * picker and the slider listeners compare against it to space sends at least 100 ms apart.
     */
    private long lastRequestTimeMillis;
    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int meshAddress = 0;
    /**
     * True once the picker reports a colour, and false again when the hue bar is touched. It
     * chooses between setColor and setLight when a slider moves or is released.
     */
    private boolean isColor = false;
    private MyProduct product;
    private String productKey;
    /**
     * The runnable is posted with a delay, so the fragment may be detached by the time it runs.
     * The func check skips the send in that case.
     */
    private final Runnable sendLastColor = () -> {
        if (func != null && isColor) setColor();
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, productKey stays null, so MyProduct.getProduct gets null in
        // onViewCreated.
        if (getArguments() != null) {
            meshAddress = getArguments().getInt("meshAddress");
            productKey = getArguments().getString("pk");
        }
    }

    /**
     * The bundle keys must match the ones read in onCreate.
     */
    public static ColorFragment newInstance(int meshAddress, String pk) {
        ColorFragment fragment = new ColorFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("meshAddress", meshAddress);
        bundle.putString("pk", pk);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color, container, false);
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.setting_btn).setOnClickListener(this);
        view.findViewById(R.id.collect_btn).setOnClickListener(this);
        brightnessEt = view.findViewById(R.id.brightness_et);
        sendBtn = view.findViewById(R.id.send_btn);
        colorPicker = view.findViewById(R.id.color_picker);
        hueBar = view.findViewById(R.id.hue_bar);
        brightnessBar = view.findViewById(R.id.brightness_bar);
        collectListView = view.findViewById(R.id.collect_list_view);
        colorDisplayIv = view.findViewById(R.id.icon_iv);
        // With no status for this address, every control keeps its layout default.
        DeviceStatus status = MsgCenter.getInstance().getStatusSparse().get(meshAddress);
        if (null != status) {
            // The bar is set one below the reported brightness. For example, brightness 50 gives
            // progress 49.
            brightnessBar.setProgress(status.brightness - 1);
            hueBar.setProgress(status.hue);
            // The call is deferred with post so it runs after the view built here has been handed
            // back and attached.
            colorPicker.post(() -> colorPicker.setColor(status.color));
            //根据当前模式设置图标
            if (status.mode == 1) {
                float[] hsb = new float[3];
                hsb[0] = 45;
                hsb[1] = 0;
                hsb[2] = status.brightness * 0.01f;
                colorDisplayIv.setColorFilter(Color.HSVToColor(hsb));
            } else {
                colorDisplayIv.setColorFilter(status.color);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new CollectionAdapter();
        // Favourites scroll horizontally, and LinearSnapHelper snaps the nearest item to the
        // centre.
        collectListView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        collectListView.setAdapter(adapter);
        collectListView.setHasFixedSize(true);
        collectListView.addItemDecoration(new LinearSpacingItemDecoration(view.getContext(), 4, 0));
        new LinearSnapHelper().attachToRecyclerView(collectListView);

        hueBar.setOnSeekBarChangeListener(this);
        brightnessBar.setOnSeekBarChangeListener(this);
        colorPicker.setListener(color -> {
            this.color = color;
            isColor = true;
            // Drag events are throttled: a color is sent at most once per 100 ms. A held-back
            // color is sent 100 ms later unless a newer one comes first or the hue bar is touched,
            // so the last one always reaches the device.
            colorPicker.removeCallbacks(sendLastColor);
            if (System.currentTimeMillis() - lastRequestTimeMillis > 100) {
                setColor();
                // The time is recorded only for immediate sends, so the 100 ms window counts from
                // the last real send, not the last drag event.
                lastRequestTimeMillis = System.currentTimeMillis();
            } else {
                colorPicker.postDelayed(sendLastColor, 100);
            }
        });
        sendBtn.setOnClickListener(v -> {
            // Empty or non-digit text counts as 0. Anything above 100 is clamped to 100, and the
            // field is rewritten to show it.
            String input = brightnessEt.getText().toString();
            int value;
            if (!input.isEmpty() && TextUtils.isDigitsOnly(input)) {
                value = Integer.parseInt(input);
            } else {
                value = 0;
            }
            if (value > 100) {
                value = 100;
                brightnessEt.setText("100");
            }
            //亮度
            float brightness = value * 0.01f;
            setLight(brightness);
            //设置进度条
            if (value < 2) {
                brightnessBar.setProgress(0);
            } else {
                brightnessBar.setProgress(value - 2);
            }
        });
        adapter.setOnCheckedChangedListener(new CollectionAdapter.OnCheckedChangedListener() {
            @Override
            public void onChanged(MyCollection collection) {
                // Yellow/white and single-light favourites replay their stored y and w, and RGB
                // favourites replay their colour. Any other type sends nothing.
                if (MyCollection.TYPE_YW == collection.type || MyCollection.TYPE_SINGLE_LIGHT == collection.type) {
                    MeshRequest request = LightRequest.setLight(collection.y, collection.w);
                    func.onRequest(request, false);
                } else if (MyCollection.TYPE_RGB == collection.type) {
                    MeshRequest request = LightRequest.setColor(collection.color);
                    func.onRequest(request, false);
                }
            }

            @Override
            public void requestRemove(MyCollection collection) {
            }
        });

        // After layout, the icon is sized to a third of the picker and centred. For example, a 900
        // by 900 picker gives a 300 by 300 icon.
        colorPicker.post(() -> {
            int width = colorPicker.getWidth() / 3;
            int height = colorPicker.getHeight() / 3;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.CENTER;
            colorDisplayIv.setLayoutParams(params);
        });

        product = MyProduct.getProduct(productKey);
        // With a batch group, every control is shown whatever the product is.
        if (null != DataRepository.getInstance().getBatchGroup()) {
            //显示彩光选取，色温选取，明暗调节
            colorPicker.setPower(true);
            hueBar.setVisibility(View.VISIBLE);
            brightnessBar.setVisibility(View.VISIBLE);
        } else {
            // For a single device, each control follows the product tables below. A null or
            // unlisted product hides the picker's colour mode and both bars.
            colorPicker.setPower(isColor(product));
            hueBar.setVisibility(cctEnable(product) ? View.VISIBLE : View.GONE);
            brightnessBar.setVisibility(brightnessEnable(product) ? View.VISIBLE : View.GONE);
        }
        // RGB_YW products and batch mode get the combined favourites query. Other products are
        // checked in order: single light, then RGB, then colour temperature. A product matching
        // none of them is never queried, so its list stays empty.
        if (!isRGBYW(product) && null == DataRepository.getInstance().getBatchGroup()) {
            if (isSingleLight(product)) {
                AppDatabase.getInstance(view.getContext()).getCollectionDao().querySingleLight(
                        DataRepository.getInstance().getCurrentUser().uid
                ).observe(this, myCollectionList -> adapter.setCollections(myCollectionList));
            } else if (isRGB(product)) {
                AppDatabase.getInstance(view.getContext()).getCollectionDao().queryRGB(
                        DataRepository.getInstance().getCurrentUser().uid
                ).observe(this, myCollectionList -> adapter.setCollections(myCollectionList));
            } else if (cctEnable(product)) {
                AppDatabase.getInstance(view.getContext()).getCollectionDao().queryYW(
                        DataRepository.getInstance().getCurrentUser().uid
                ).observe(this, myCollectionList -> adapter.setCollections(myCollectionList));
            }
        } else {
            AppDatabase.getInstance(view.getContext()).getCollectionDao().queryRGBYW(
                    DataRepository.getInstance().getCurrentUser().uid
            ).observe(this, myCollectionList -> adapter.setCollections(myCollectionList));
        }
    }

    /**
     * Seven products carry both RGB and yellow/white channels, and only they get the combined
     * favourites query when there is no batch group.
     */
    private boolean isRGBYW(MyProduct product) {
        return product == MyProduct.PANEL_LIGHT_RGB_YW
                || product == MyProduct.DOWN_LIGHT_RGB_YW
                || product == MyProduct.LIGHT_RGB_YW
                || product == MyProduct.LIGHT_CEILING_RGB_YW
                || product == MyProduct.LIGHT_TUBE_RGB_YW
                || product == MyProduct.LIGHT_STRIP_RGB_YW
                || product == MyProduct.BULB_RGB_YW;
    }

    private boolean isRGB(MyProduct product) {
        return product == MyProduct.BULB_RGB
                || product == MyProduct.PANEL_LIGHT_RGB
                || product == MyProduct.DOWN_LIGHT_RGB
                || product == MyProduct.LIGHT_STRIP_RGB;
    }

    /**
     * Covers exactly the same fourteen products as isColor.
     */
    boolean isYW(MyProduct product) {
        return product == MyProduct.BULB_RGB
                || product == MyProduct.PANEL_LIGHT_RGB
                || product == MyProduct.PANEL_LIGHT_RGB_YW
                || product == MyProduct.DOWN_LIGHT_RGB
                || product == MyProduct.DOWN_LIGHT_RGB_YW
                || product == MyProduct.LIGHT_RGB_YW
                || product == MyProduct.LIGHT_CEILING_RGB_YW
                || product == MyProduct.LIGHT_TUBE_RGB_YW
                || product == MyProduct.LIGHT_STRIP_RGB
                || product == MyProduct.LIGHT_STRIP_RGB_YW
                || product == MyProduct.LIGHT_RGB_W
                || product == MyProduct.LIGHT_RGB_WW
                || product == MyProduct.BULB_RGB_YW
                || product == MyProduct.LIGHT_STRIP_RGB_W;
    }

    /**
     * Decides whether the picker is powered when there is no batch group.
     */
    private boolean isColor(MyProduct product) {
        return product == MyProduct.BULB_RGB
                || product == MyProduct.PANEL_LIGHT_RGB
                || product == MyProduct.PANEL_LIGHT_RGB_YW
                || product == MyProduct.DOWN_LIGHT_RGB
                || product == MyProduct.DOWN_LIGHT_RGB_YW
                || product == MyProduct.LIGHT_RGB_YW
                || product == MyProduct.LIGHT_CEILING_RGB_YW
                || product == MyProduct.LIGHT_TUBE_RGB_YW
                || product == MyProduct.LIGHT_STRIP_RGB
                || product == MyProduct.LIGHT_STRIP_RGB_YW
                || product == MyProduct.LIGHT_RGB_W
                || product == MyProduct.LIGHT_RGB_WW
                || product == MyProduct.BULB_RGB_YW
                || product == MyProduct.LIGHT_STRIP_RGB_W;
    }

    /**
     * 单灯
     */
    private boolean isSingleLight(MyProduct product) {
        // For these white-only products outside batch mode, setLight forces the ratio to 1.0, and
        // a saved favourite gets the single-light type.
        return product == MyProduct.DOWN_LIGHT_W
                || product == MyProduct.BULB_W
                || product == MyProduct.LIGHT_W
                || product == MyProduct.PANEL_LIGHT_W;
    }

    /**
     * 是否显示色温调节
     */
    private boolean cctEnable(MyProduct product) {
        // Controls whether the hue bar is visible, and whether colour-temperature favourites are
        // queried.
        return product == MyProduct.BULB_RGB_YW
                || product == MyProduct.BULB_YW
                || product == MyProduct.PANEL_LIGHT_RGB_YW
                || product == MyProduct.PANEL_LIGHT_YW
                || product == MyProduct.DOWN_LIGHT_RGB_YW
                || product == MyProduct.DOWN_LIGHT_YW
                || product == MyProduct.LIGHT_RGB_YW
                || product == MyProduct.LIGHT_PANEL_YW
                || product == MyProduct.LIGHT_CEILING_YW
                || product == MyProduct.LIGHT_CEILING_RGB_YW
                || product == MyProduct.LIGHT_TUBE_YW
                || product == MyProduct.LIGHT_TUBE_RGB_YW
                || product == MyProduct.LIGHT_STRIP_RGB_YW
                || product == MyProduct.LIGHT_YW;
    }

    /**
     * 是否显示亮度调节
     */
    private boolean brightnessEnable(MyProduct product) {
        // Controls whether the brightness bar is visible when there is no batch group.
        return product == MyProduct.BULB_RGB_YW
                || product == MyProduct.BULB_W
                || product == MyProduct.BULB_YW
                || product == MyProduct.PANEL_LIGHT_RGB_YW
                || product == MyProduct.PANEL_LIGHT_W
                || product == MyProduct.PANEL_LIGHT_YW
                || product == MyProduct.DOWN_LIGHT_RGB_YW
                || product == MyProduct.DOWN_LIGHT_W
                || product == MyProduct.DOWN_LIGHT_YW
                || product == MyProduct.LIGHT_RGB_YW
                || product == MyProduct.LIGHT_PANEL_YW
                || product == MyProduct.LIGHT_CEILING_YW
                || product == MyProduct.LIGHT_CEILING_RGB_YW
                || product == MyProduct.LIGHT_TUBE_YW
                || product == MyProduct.LIGHT_TUBE_RGB_YW
                || product == MyProduct.LIGHT_STRIP_RGB_YW
                || product == MyProduct.LIGHT_W
                || product == MyProduct.LIGHT_YW
                || product == MyProduct.BULB_RGB
                || product == MyProduct.PANEL_LIGHT_RGB
                || product == MyProduct.DOWN_LIGHT_RGB
                || product == MyProduct.LIGHT_STRIP_RGB;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnDashBoardFunction, or attaching throws. func is used
        // without a null check in most of the paths that send requests.
        if (context instanceof OnDashBoardFunction) {
            func = (OnDashBoardFunction) context;
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing func lets the pending sendLastColor runnable see that the fragment is gone.
        func = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                if (null != getActivity()) {
                    getActivity().finish();
                }
                break;
            case R.id.setting_btn:
                func.gotoSetting();
                break;
            case R.id.collect_btn:
                CollectionDao dao = AppDatabase.getInstance(v.getContext()).getCollectionDao();
                MyCollection collection = new MyCollection();
                collection.uid = DataRepository.getInstance().getCurrentUser().uid;
                // An RGB favourite stores the picker's hue and saturation, with the value taken
                // from the brightness bar, just as setColor sends it.
                if (isColor) {
                    collection.type = MyCollection.TYPE_RGB;
                    float[] hsb = new float[3];
                    Color.colorToHSV(color, hsb);
                    hsb[2] = getRealBrightness();
                    collection.color = Color.HSVToColor(hsb);
                } else {
                    collection.type = MyCollection.TYPE_YW;
                    // For example, progress 49 gives brightness of about 0.5, and value =
                    // (int)(0.5 * 255) = 127. With hue progress 30, y = (int)(30 * 127 * 0.01) =
                    // 38 and w = 127 - 38 = 89.
                    float brightness = brightnessBar.getProgress() * 0.01f + 0.01f;
                    int value = (int) (brightness * 255);
                    collection.y = (int) (hueBar.getProgress() * value * 0.01f);
                    collection.w = value - collection.y;
                    // A single-light favourite puts the whole value in y and sets w to 0, whatever
                    // the hue bar shows.
                    if (isSingleLight(product) && null == DataRepository.getInstance().getBatchGroup()) {
                        collection.type = MyCollection.TYPE_SINGLE_LIGHT;
                        collection.w = 0;
                        collection.y = value;
                    }
                }
                dao.insert(collection);
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Both bars share this listener. Only user moves send, and only if 100 ms have passed
        // since lastRequestTimeMillis. Moves skipped here are covered by the send on release.
        if (fromUser && System.currentTimeMillis() - lastRequestTimeMillis > 100) {
            if (isColor) {
                setColor();
            } else {
                setLight();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the hue bar switches to white-light mode. Touching the brightness bar keeps
        // whichever mode is active.
        if (seekBar.getId() == R.id.hue_bar) {
            isColor = false;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Release always sends, without the throttle, so the final slider position reaches the
        // device.
        if (isColor) {
            setColor();
        } else {
            setLight();
        }
    }

    /**
     * 设置亮度和色温
     */
    private void setLight() {
        // Hue progress becomes a 0 to 1 ratio. For example, 30 gives 0.3. Single lights outside
        // batch mode always use 1.0.
        float ratio = hueBar.getProgress() * 0.01f;
        if (isSingleLight(product) && null == DataRepository.getInstance().getBatchGroup()) {
            ratio = 1.0f;
        }
        float brightness = getRealBrightness();
        // Values above 0.999 are snapped to exactly 1, for example 0.98f + 0.02f, which float
        // rounding can leave just off 1.
        if (brightness > 0.999f) {
            brightness = 1f;
        }
        MeshRequest request = LightRequest.setLight(ratio, brightness);
        func.onRequest(request, false);
        lastRequestTimeMillis = System.currentTimeMillis();
        //更新图标颜色
        float[] hsb = new float[3];
        hsb[0] = 45;
        hsb[1] = 0;
        hsb[2] = brightness;
        colorDisplayIv.setColorFilter(Color.HSVToColor(hsb));
        // The text shows the brightness truncated to a whole percent. For example, 0.51 shows as
        // 51.
        brightnessEt.setText(String.valueOf((int) (100 * brightness)));
    }

    /**
     * Used by the send button with the typed value. It leaves the text field alone because the
     * field already holds that value.
     */
    private void setLight(float brightness) {
        float ratio = hueBar.getProgress() * 0.01f;
        if (isSingleLight(product) && null == DataRepository.getInstance().getBatchGroup()) {
            ratio = 1.0f;
        }
        if (brightness > 0.999f) {
            brightness = 1f;
        }
        MeshRequest request = LightRequest.setLight(ratio, brightness);
        func.onRequest(request, false);
        lastRequestTimeMillis = System.currentTimeMillis();
        //更新图标颜色
        float[] hsb = new float[3];
        hsb[0] = 45;
        hsb[1] = 0;
        hsb[2] = brightness;
        colorDisplayIv.setColorFilter(Color.HSVToColor(hsb));
    }

    /**
     * 设置彩光
     */
    private void setColor() {
        // The picker colour keeps its hue and saturation but takes its value from the brightness
        // bar. For example, progress 48 gives value 0.5. The same rgb tints the icon and goes to
        // the device.
        float[] hsb = new float[3];
        Color.colorToHSV(color, hsb);
        hsb[2] = getRealBrightness();
        int rgb = Color.HSVToColor(hsb);
        colorDisplayIv.setColorFilter(rgb);
        MeshRequest request = LightRequest.setColor(rgb);
        func.onRequest(request, false);
    }

    /**
     * Maps slider progress to a 0 to 1 brightness that never drops below 0.02 for progress 0 and
     * above. For example, progress 0 gives 0.02, and progress 98 gives about 1.0.
     */
    private float getRealBrightness() {
        return (brightnessBar.getProgress() * 0.01f + 0.02f);
    }

}
