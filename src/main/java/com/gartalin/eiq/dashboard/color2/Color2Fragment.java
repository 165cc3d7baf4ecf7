/*
 * Shows a control screen for one mesh light and turns its pickers, seek bars and on/off switch
 * into mesh requests sent through the host activity. onViewCreated loads the stored device and
 * uses its product type to choose which controls appear and which favourites are listed. Each
 * control change goes through a product switch to a builder that reads several controls at once
 * and sends one request. All sends share one timestamp that limits them to one per 100 ms. A
 * status subscription, started in onResume and disposed in onStop, keeps the switch and pickers'
 * power state in step with the device, and the collect button saves the current setting as a
 * favourite.
 */
package com.gartalin.eiq.dashboard.color2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.SelectDialog;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.utils.LinearSpacingItemDecoration;
import com.gartalin.eiq.widget.ColorPicker;
import com.gartalin.eiq.widget.HueRotatingPicker;
import com.kyleduo.switchbutton.SwitchButton;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.jetbrains.annotations.NotNull;

/**
 * 一般彩色平板界面
 */

public class Color2Fragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Mesh address of the controlled device; it stays 0 when the fragment is created without
     * arguments.
     */
    private int meshAddress = 0;
    /**
     * Stored device row, loaded in onViewCreated. Its productKey decides both which controls are
     * visible and which request builder every later handler uses.
     */
    private MyDevice device;
    private RecyclerView collectListView;
    private CollectionAdapter adapter;
    /**
     * Host callback, set in onAttach and cleared in onDetach. Every request and the settings
     * navigation go through it.
     */
    private OnDashBoardFunction func;
    /**
     * Current status-notification subscription; it is replaced on each listeningDeviceStatus call
     * and disposed in onStop.
     */
    private Disposable disposable;
    private ColorPicker colorPicker;
    private HueRotatingPicker huePicker;
    private ImageView logoIcon;
    private SeekBar wBrightnessBar, colorBrightnessBar, ywScaleBar, ywbrightnessBar, brightnessBar;
    private SwitchButton onoffSwitch;
    private CollectionDao collectionDao;
    /**
     * Time of the last sent request, shared by the color picker, the hue picker and all seek bars,
     * so a send from any one of them holds back the others for 100 ms.
     */
    private long lastRequestTimeMillis;

    public Color2Fragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            meshAddress = getArguments().getInt("meshAddress");
        }
    }

    /**
     * Puts the address in the arguments bundle rather than a field, so onCreate can read it back
     * when the fragment is recreated from saved state.
     */
    public static Color2Fragment newInstance(int meshAddress) {
        Color2Fragment fragment = new Color2Fragment();
        Bundle args = new Bundle();
        args.putInt("meshAddress", meshAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color2, container, false);
        collectionDao = AppDatabase.getInstance(view.getContext()).getCollectionDao();
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.setting_btn).setOnClickListener(this);
        view.findViewById(R.id.collect_btn).setOnClickListener(this);
        onoffSwitch = view.findViewById(R.id.onoff_switch);
        colorPicker = view.findViewById(R.id.color_picker);
        huePicker = view.findViewById(R.id.hue_picker);
        logoIcon = view.findViewById(R.id.logo_icon);
        wBrightnessBar = view.findViewById(R.id.w_brightness_bar);
        colorBrightnessBar = view.findViewById(R.id.color_brightness_bar);
        ywScaleBar = view.findViewById(R.id.yw_scale_bar);
        ywbrightnessBar = view.findViewById(R.id.yw_brightness_bar);
        brightnessBar = view.findViewById(R.id.brightness_bar);
        wBrightnessBar.setOnSeekBarChangeListener(this);
        colorBrightnessBar.setOnSeekBarChangeListener(this);
        ywScaleBar.setOnSeekBarChangeListener(this);
        ywbrightnessBar.setOnSeekBarChangeListener(this);
        brightnessBar.setOnSeekBarChangeListener(this);
        collectListView = view.findViewById(R.id.collect_list_view);
        setGradients(colorBrightnessBar);
        DeviceStatus deviceStatus = MsgCenter.getInstance().getStatusSparse().get(meshAddress);
        onoffSwitch.setCheckedNoEvent(deviceStatus != null && deviceStatus.brightness > 0);
        colorPicker.setPower(deviceStatus != null && deviceStatus.brightness > 0);
        huePicker.setPower(deviceStatus != null && deviceStatus.brightness > 0);
        return view;
    }

    /**
     * Replaces the bar's progress drawable with a left-to-right gradient that has rounded corners
     * and a white 4-pixel stroke.
     */
    private void setGradients(SeekBar bar) {
        int[] colors = new int[]{
                Color.parseColor("#111a24"),
                Color.parseColor("#111a24"),
                Color.parseColor("#111a24"),
                Color.parseColor("#111a24"),
                Color.parseColor("#8881b8"),
                Color.parseColor("#ec98ba"),
                Color.parseColor("#ee9579"),
                Color.parseColor("#fcf099"),
                Color.parseColor("#83c59b"),
        };
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setGradientType(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(30);
        gradientDrawable.setStroke(4, Color.WHITE);
        // The old drawable's bounds are copied onto the new one, so the bar draws it at the same
        // size before the next layout pass instead of with a new drawable's empty bounds.
        Rect bounds = bar.getProgressDrawable().getBounds();
        bar.setProgressDrawable(gradientDrawable);
        bar.getProgressDrawable().setBounds(bounds);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The device is looked up by the current user's uid together with the mesh address, so
        // each user sees only their own record for that address.
        device = AppDatabase.getInstance(view.getContext()).getDeviceDao()
                .queryDevice(DataRepository.getInstance().getCurrentUser().uid, meshAddress);
        adapter = new CollectionAdapter();
        collectListView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
        collectListView.setAdapter(adapter);
        collectListView.setHasFixedSize(true);
        collectListView.addItemDecoration(new LinearSpacingItemDecoration(view.getContext(), 4, 0));
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(collectListView);

        // Each branch shows only the controls for that product's channels and observes the
        // matching favourite list. The default branch, which covers the RGB+YW products, shows
        // both the color controls and the two YW bars.
        MyProduct product = MyProduct.getProduct(device.productKey);
        switch (product) {
            case LIGHT_RGB:
            case LIGHT_STRIP_RGB:
                colorBrightnessBar.setVisibility(View.VISIBLE);
                colorPicker.setVisibility(View.VISIBLE);


                ywbrightnessBar.setVisibility(View.GONE);
                ywScaleBar.setVisibility(View.GONE);
                wBrightnessBar.setVisibility(View.GONE);
                brightnessBar.setVisibility(View.GONE);
                huePicker.setVisibility(View.GONE);

                // 将查询到的集合色赋值给adapter
                AppDatabase.getInstance(view.getContext()).getCollectionDao()
                        .queryRGB(DataRepository.getInstance().getCurrentUser().uid)
                        .observe(this, list -> adapter.setCollections(list));

                break;
            case LIGHT_YW:
            case LIGHT_STRIP_YW:
            case LIGHT_CEILING_YW:
                AppDatabase.getInstance(view.getContext()).getCollectionDao()
                        .queryYW(DataRepository.getInstance().getCurrentUser().uid)
                        .observe(this, list -> adapter.setCollections(list));

                // The hue picker serves both YW and single-light products. The flag set here is
                // what its listener checks later to choose between setYW and sendSingleLight.
                huePicker.setSingleLight(false);
                ywbrightnessBar.setVisibility(View.VISIBLE);
                huePicker.setVisibility(View.VISIBLE);

                colorBrightnessBar.setVisibility(View.GONE);
                wBrightnessBar.setVisibility(View.GONE);
                ywScaleBar.setVisibility(View.GONE);
                brightnessBar.setVisibility(View.GONE);
                colorPicker.setVisibility(View.GONE);


                break;
            case LIGHT_STRIP_SINGLE_LIGHT:
                colorBrightnessBar.setVisibility(View.GONE);
                wBrightnessBar.setVisibility(View.GONE);
                ywbrightnessBar.setVisibility(View.GONE);
                ywScaleBar.setVisibility(View.GONE);
                brightnessBar.setVisibility(View.VISIBLE);

                huePicker.setSingleLight(true);
                colorPicker.setVisibility(View.GONE);
                huePicker.setVisibility(View.VISIBLE);

                // 将查询到的集合色赋值给adapter
                AppDatabase.getInstance(view.getContext()).getCollectionDao()
                        .querySingleLight(DataRepository.getInstance().getCurrentUser().uid)
                        .observe(this, list -> adapter.setCollections(list));

                break;
            case LIGHT_RGB_W:
            case LIGHT_STRIP_RGB_W:
                colorBrightnessBar.setVisibility(View.VISIBLE);
                wBrightnessBar.setVisibility(View.VISIBLE);
                colorPicker.setVisibility(View.VISIBLE);

                ywbrightnessBar.setVisibility(View.GONE);
                ywScaleBar.setVisibility(View.GONE);
                brightnessBar.setVisibility(View.GONE);
                huePicker.setVisibility(View.GONE);

                AppDatabase.getInstance(view.getContext()).getCollectionDao()
                        .queryRGBW(DataRepository.getInstance().getCurrentUser().uid).observe(this, list -> adapter.setCollections(list));
                break;
            default:
                colorBrightnessBar.setVisibility(View.VISIBLE);
                colorPicker.setVisibility(View.VISIBLE);
                ywbrightnessBar.setVisibility(View.VISIBLE);
                ywScaleBar.setVisibility(View.VISIBLE);

                wBrightnessBar.setVisibility(View.GONE);
                brightnessBar.setVisibility(View.GONE);
                huePicker.setVisibility(View.GONE);

                AppDatabase.getInstance(view.getContext()).getCollectionDao()
                        .queryRGBYW(DataRepository.getInstance().getCurrentUser().uid)
                        .observe(this, list -> adapter.setCollections(list));
                break;
        }
        // 使logo icon的位置正好处于在拾色器中间
        if (colorPicker.getVisibility() == View.VISIBLE) {
            // Posting delays the sizing until the picker has been laid out, so getWidth and
            // getHeight are non-zero. For example, a 600×600 picker gives a 300×300 logo centred
            // in a FrameLayout.
            colorPicker.post(() -> {
                int parentWidth = colorPicker.getWidth() / 2;
                int parentHeight = colorPicker.getHeight() / 2;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(parentWidth, parentHeight);
                layoutParams.gravity = Gravity.CENTER;
                logoIcon.setLayoutParams(layoutParams);
            });
        } else {
            huePicker.post(() -> {
                int parentWidth = huePicker.getWidth() / 2;
                int parentHeight = huePicker.getHeight() / 2;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(parentWidth, parentHeight);
                layoutParams.gravity = Gravity.CENTER;
                logoIcon.setLayoutParams(layoutParams);
            });
        }

        // 为开关事件绑定事件
        onoffSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Updates both pickers' power state at once, so they reflect the toggle without
            // waiting for the device's status notification.
            MeshRequest request = LightRequest.setOnoff(isChecked);
            huePicker.setPower(isChecked);
            colorPicker.setPower(isChecked);
            func.onRequest(request, false);
        });
        // 限制发送频率，100ms内只发送一次
        colorPicker.setListener(color -> {
            if (System.currentTimeMillis() - lastRequestTimeMillis < 100) return;
            lastRequestTimeMillis = System.currentTimeMillis();
            // Only products with an RGB channel send anything from the color picker. YW and
            // single-light products fall to default, where their color picker is hidden anyway.
            switch (MyProduct.getProduct(device.productKey)) {
                case LIGHT_RGB_W:
                case LIGHT_STRIP_RGB_W:
                    setRGBW();
                    break;
                case LIGHT_RGB_YW:
                case LIGHT_STRIP_RGB_YW:
                case LIGHT_CEILING_RGB_YW:
                case LIGHT_TUBE_RGB_YW:
                    setRGBYW();
                    break;
                case LIGHT_RGB:
                case LIGHT_STRIP_RGB:
                    setColor();
                    break;
                default:
                    break;
            }
        });
        huePicker.setListener(scale -> {
            if (System.currentTimeMillis() - lastRequestTimeMillis < 100) return;
            lastRequestTimeMillis = System.currentTimeMillis();
            // The flag set in onViewCreated picks the request. Single-light products send the
            // picker's scale as a brightness, and YW products send scale plus the YW brightness
            // bar.
            if (huePicker.isSingleLight()) {
                sendSingleLight(scale);
            } else {
                setYW();
            }
        });

        // 为集合色的回调事件绑定回调
        adapter.setOnCheckedChangedListener(new CollectionAdapter.OnCheckedChangedListener() {
            @Override
            public void onChanged(MyCollection collection) {
                // Applies a favourite by sending its stored color, y and w together in one
                // color/YW request, whatever its type.
                MeshRequest request = LightRequest.setColorYW(collection.color, collection.y, collection.w);
                func.onRequest(request, false);
            }

            @Override
            public void requestRemove(MyCollection collection) {
                // The favourite is deleted only when the user confirms in the dialog; cancelling
                // just closes it.
                SelectDialog dialog = SelectDialog.newInstance("Warning", "Do you want to delete this color?");
                dialog.setOnDialogListener(new SelectDialog.OnDialogListener() {
                    @Override
                    public void onCancel(SelectDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onSubmit(SelectDialog dialog) {
                        AppDatabase.getInstance(Color2Fragment.this.getContext()).getCollectionDao().delete(collection);
                        dialog.dismiss();
                    }
                });
                dialog.show(getChildFragmentManager(), "");
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement OnDashBoardFunction. Any other host fails here at attach time
        // rather than later, when the first request is sent.
        if (!(context instanceof OnDashBoardFunction)) {
            throw new IllegalStateException();
        }
        func = (OnDashBoardFunction) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        func = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                if (getActivity() != null)
                    getActivity().finish();
                break;
            case R.id.setting_btn:
                func.gotoSetting();
                break;
            case R.id.collect_btn:
                collect();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This only checks the throttle; setLight updates the timestamp. Positions reached within
        // 100 ms of the last send are therefore dropped while dragging.
        if (System.currentTimeMillis() - lastRequestTimeMillis < 100) return;
        setLight(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching any bar marks the light as on in the UI. The switch is set without firing its
        // listener, so no separate on/off request goes out.
        colorPicker.setPower(true);
        huePicker.setPower(true);
        onoffSwitch.setCheckedNoEvent(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // setLight does not check the throttle, so the position at release is always sent, even if
        // another send went out less than 100 ms before.
        lastRequestTimeMillis = System.currentTimeMillis();
        setLight(seekBar);
    }

    /**
     * Maps the moved bar to the builder for this product, and a bar the product does not use sends
     * nothing. Each builder reads all of its bars, so moving one of them resends the full current
     * state.
     */
    private void setLight(SeekBar seekBar) {
        lastRequestTimeMillis = System.currentTimeMillis();
        MyProduct product = MyProduct.getProduct(device.productKey);
        switch (product) {
            case LIGHT_RGB:
            case LIGHT_STRIP_RGB:
                if (R.id.color_brightness_bar == seekBar.getId())
                    setColor();
                break;
            case LIGHT_CEILING_YW:
            case LIGHT_YW:
            case LIGHT_STRIP_YW:
                if (seekBar.getId() == R.id.yw_brightness_bar || seekBar.getId() == R.id.yw_scale_bar)
                    setYW();
                break;
            case LIGHT_STRIP_SINGLE_LIGHT:
                if (seekBar.getId() == R.id.brightness_bar) {
                    // Progress is treated as a percentage; for example, 40 becomes a scale of 0.4.
                    float whiteScale = brightnessBar.getProgress() * 0.01f;
                    sendSingleLight(whiteScale);
                }
                break;
            case LIGHT_RGB_W:
            case LIGHT_STRIP_RGB_W:
                if (seekBar.getId() == R.id.w_brightness_bar || R.id.color_brightness_bar == seekBar.getId())
                    setRGBW();
                break;
            case LIGHT_RGB_YW:
            case LIGHT_STRIP_RGB_YW:
            case LIGHT_CEILING_RGB_YW:
            case LIGHT_TUBE_RGB_YW:
                if (seekBar.getId() == R.id.yw_brightness_bar || seekBar.getId() == R.id.yw_scale_bar
                        || R.id.color_brightness_bar == seekBar.getId())
                    setRGBYW();
                break;
        }
    }

    private void sendSingleLight(float whiteScale) {
        // Clamped to at least 0.01 so the lowest position still sends a non-zero level. The first
        // argument is fixed at 1 for single-light products.
        if (whiteScale < 0.01) whiteScale = 0.01f;
        MeshRequest request = LightRequest.setLight(1, whiteScale);
        func.onRequest(request, false);
    }

    private void setYW() {
        // The colour-temperature ratio comes from the hue picker and the level from the YW
        // brightness bar, which has the same 0.01 floor as the single-light path.
        float ywScale = huePicker.getYwScale();
        float brightness = ywbrightnessBar.getProgress() * 0.01f;
        if (brightness < 0.01) brightness = 0.01f;
        MeshRequest request = LightRequest.setLight(ywScale, brightness);
        func.onRequest(request, false);
    }

    private void setRGBYW() {
        // White gets at most 80% of the range, and the colour's HSV value is scaled by what is
        // left. Example: YW brightness 50 and scale 25 give base 0.4, w 102, y 25 and a colour
        // factor of 0.6. With colour brightness 100, the request carries value 0.6, y 25 and w 77.
        float baseBrightness = ywbrightnessBar.getProgress() * 0.01f * 0.8f;
        float yw = ywScaleBar.getProgress() * 0.01f;
        int w = (int) (255 * baseBrightness);
        int y = (int) (w * yw);
        float brightness = 1 - baseBrightness;

        float[] hsv = new float[]{0, 1, 1};
        Color.colorToHSV(colorPicker.getDisplayColor(), hsv);
        hsv[2] = colorBrightnessBar.getProgress() * 0.01f * brightness;
        int color = Color.HSVToColor(hsv);

        MeshRequest request = LightRequest.setColorYW(color, y, w - y);
        func.onRequest(request, false);
    }

    private void setRGBW() {
        // Same split as setRGBYW but with no warm channel. Example: white bar 100 gives base 0.8
        // and w 204, and the colour's value is capped near 0.2 times its bar's fraction, so more
        // white means a dimmer colour.
        float baseBrightness = wBrightnessBar.getProgress() * 0.01f * 0.8f;
        int w = (int) (255 * baseBrightness);
        float brightness = 1 - baseBrightness;

        float[] hsv = new float[]{0, 1, 1};
        Color.colorToHSV(colorPicker.getDisplayColor(), hsv);
        hsv[2] = colorBrightnessBar.getProgress() * 0.01f * brightness;

        int color = Color.HSVToColor(hsv);

        MeshRequest request = LightRequest.setColorYW(color, 0, w);
        func.onRequest(request, false);
    }

    /**
     * Keeps the picker's hue and saturation and replaces its value with the brightness bar.
     * Progress 0 is raised to 0.01, so the colour is sent dim rather than as black.
     */
    private void setColor() {
        int rgb = colorPicker.getDisplayColor();
        float[] hsv = new float[]{0, 1, 1};
        Color.colorToHSV(rgb, hsv);
        float brightness = colorBrightnessBar.getProgress() * 0.01f;
        hsv[2] = brightness;
        if (hsv[2] < 0.01) hsv[2] = 0.01f;
        int newRgb = Color.HSVToColor(hsv);
        MeshRequest request = LightRequest.setColor(newRgb);
        func.onRequest(request, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes before asking for device details, so a status reply to that request reaches
        // the listener.
        listeningDeviceStatus();
        MeshRequest deviceDetail = MeshRequest.getDeviceDetail();
        func.onRequest(deviceDetail, false);
    }

    private void listeningDeviceStatus() {
        // Disposes any earlier subscription first, so repeated onResume calls or error retries
        // keep at most one active.
        stopListening();
        // Observed on the main thread because the handler updates views. The sender address is
        // built from byte 4 as the high byte and byte 3 as the low byte, and only byte 12, the
        // power state, is applied to the UI.
        disposable = MsgCenter.getInstance().getNotifyPublisher()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                    // 不是该设备返回
                    if ((bytes[4] << 8 | (bytes[3] & 0xFF)) != device.meshAddress) return;
                    int powerState = bytes[12];
                    int lightMode = bytes[13];
                    int brightness = bytes[14];
                    int red = bytes[15] & 0xFF;
                    int green = bytes[16] & 0xFF;
                    int blue = bytes[17] & 0xFF;
                    int rgb = Color.rgb(red, green, blue);
                    onoffSwitch.setCheckedNoEvent(powerState > 0);
                    colorPicker.setPower(powerState > 0);
                    huePicker.setPower(powerState > 0);
                }, throwable -> {
                    // On error this resubscribes by calling itself, which first disposes the
                    // failed subscription.
                    listeningDeviceStatus();
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        stopListening();
    }

    private void stopListening() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Uses the same product grouping as setLight, and a product outside these cases saves nothing.
     */
    private void collect() {
        MyProduct product = MyProduct.getProduct(device.productKey);
        switch (product) {
            case LIGHT_RGB:
            case LIGHT_STRIP_RGB:
                collectRGB();
                break;
            case LIGHT_CEILING_YW:
            case LIGHT_YW:
            case LIGHT_STRIP_YW:
                collectYW();
                break;
            case LIGHT_STRIP_SINGLE_LIGHT:
                collectSingleLight();
                break;
            case LIGHT_RGB_W:
            case LIGHT_STRIP_RGB_W:
                collectRGBW();
                break;
            case LIGHT_RGB_YW:
            case LIGHT_STRIP_RGB_YW:
            case LIGHT_CEILING_RGB_YW:
            case LIGHT_TUBE_RGB_YW:
                collectRGBYW();
                break;
        }
    }

    private void collectSingleLight() {
        // The step has a floor of 2, and all of it goes to y while w is always 0. Example:
        // progress 50 gives step 127, y 127 and w 0.
        float brightness = brightnessBar.getProgress() * 0.01f;
        int step = (int) (255 * brightness);
        if (step < 2) step = 2;
        int y = step * 1;
        int w = step - y;
        MyCollection collection = new MyCollection();
        collection.uid = DataRepository.getInstance().getCurrentUser().uid;
        collection.type = MyCollection.TYPE_SINGLE_LIGHT;
        collection.y = y;
        collection.w = w;
        collectionDao.insert(collection);
    }

    private void collectYW() {
        // The level is split between y and w by the hue picker's ratio. Example: progress 100 and
        // ratio 0.3 give step 255, y 76 and w 179.
        float ywScale = huePicker.getYwScale();
        float brightness = ywbrightnessBar.getProgress() * 0.01f;
        int step = (int) (255 * brightness);
        if (step < 2) step = 2;
        int y = (int) (step * ywScale);
        int w = step - y;
        MyCollection collection = new MyCollection();
        collection.uid = DataRepository.getInstance().getCurrentUser().uid;
        collection.type = MyCollection.TYPE_YW;
        collection.y = y;
        collection.w = w;
        collectionDao.insert(collection);
    }

    private void collectRGB() {
        int rgb = colorPicker.getDisplayColor();
        float[] hsv = new float[]{0, 1, 1};
        Color.colorToHSV(rgb, hsv);
        hsv[2] = colorBrightnessBar.getProgress() * 0.01f;
        if (hsv[2] < 0.01) hsv[2] = 0.01f;
        int color = Color.HSVToColor(hsv);
        MyCollection collection = new MyCollection();
        collection.uid = DataRepository.getInstance().getCurrentUser().uid;
        collection.type = MyCollection.TYPE_RGB;
        collection.color = color;
        collectionDao.insert(collection);
    }

    private void collectRGBW() {
        // White and colour are computed as in setRGBW. If the colour bar is 0, the favourite is
        // stored as TYPE_RGB without a colour, keeping only the white value w.
        float baseBrightness = wBrightnessBar.getProgress() * 0.01f * 0.8f;
        int w = (int) (255 * baseBrightness);
        float brightness = 1 - baseBrightness;

        float[] hsv = new float[]{0, 1, 1};
        Color.colorToHSV(colorPicker.getDisplayColor(), hsv);
        float colorBrightness = colorBrightnessBar.getProgress() * 0.01f;
        hsv[2] = brightness * colorBrightness;

        int color = Color.HSVToColor(hsv);

        MyCollection collection = new MyCollection();
        collection.uid = DataRepository.getInstance().getCurrentUser().uid;
        if (colorBrightness == 0) {
            collection.type = MyCollection.TYPE_RGB;
        } else {
            collection.type = MyCollection.TYPE_RGBW;
            collection.color = color;
        }
        collection.y = 0;
        collection.w = w;
        collectionDao.insert(collection);
    }

    private void collectRGBYW() {
        // Same arithmetic as setRGBYW, storing y and w minus y. Example: YW brightness 50 and
        // scale 25 store y 25 and w 77; a colour bar at 0 stores TYPE_RGB without a colour.
        float baseBrightness = ywbrightnessBar.getProgress() * 0.01f * 0.8f;
        float yw = ywScaleBar.getProgress() * 0.01f;
        int w = (int) (255 * baseBrightness);
        int y = (int) (w * yw);
        int ww = w - y;
        float brightness = 1 - baseBrightness;

        float[] hsv = new float[]{0, 1, 1};
        Color.colorToHSV(colorPicker.getDisplayColor(), hsv);
        float colorBrightness = colorBrightnessBar.getProgress() * 0.01f;
        hsv[2] = brightness * colorBrightness;

        int color = Color.HSVToColor(hsv);

        MyCollection collection = new MyCollection();
        collection.uid = DataRepository.getInstance().getCurrentUser().uid;
        if (colorBrightness == 0) {
            collection.type = MyCollection.TYPE_RGB;
        } else {
            collection.type = MyCollection.TYPE_RGBYW;
            collection.color = color;
        }
        collection.y = y;
        collection.w = ww;
        collectionDao.insert(collection);
    }
}
