/*
 * Shows a zoomable help image for the service type passed in the "type" argument, with a back
 * button that pops the navigation stack. Once the view exists, the type picks one of four image
 * resources, and any unknown type falls back to the type 1 image. preSet and getInitImageScale
 * form a second path: they load the image through Glide to learn its size, then set a starting
 * zoom that fits the image width to the screen width.
 */
package com.gartalin.eiq.more_service;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.gartalin.eiq.R;
import com.gartalin.eiq.utils.UITools;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.jetbrains.annotations.NotNull;

public class HowToLinkFragment extends Fragment {
    /**
     * Defaults to 1 both here and when the argument is missing, so the type 1 guide is the
     * fallback.
     */
    private int type = 1;
    private SubsamplingScaleImageView helpIv;
    private TextView titleTx;
    private ImageButton backBtn;
    private int screenWidth;

    public HowToLinkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt("type", 1);
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_how_to_link, container, false);
        v.findViewById(R.id.back_btn).setOnClickListener(v1 -> Navigation.findNavController(v1).popBackStack());
        titleTx = v.findViewById(R.id.title_tx);
        helpIv = v.findViewById(R.id.help_iv);
        screenWidth = UITools.getScreenWidth(v.getContext());
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Case 1 shares the default branch, so any type other than 2, 3 or 6 shows the type 1
        // guide.
        switch (type) {
            case 2://Google home
                helpIv.setImage(ImageSource.resource(R.mipmap.help_type2));
                break;
            case 3: //tmall genie
                helpIv.setImage(ImageSource.resource(R.mipmap.help_type3));
                break;
            case 6://ifttt
                helpIv.setImage(ImageSource.resource(R.mipmap.help_type6));
                break;
            case 1://alexa
            default:
                helpIv.setImage(ImageSource.resource(R.mipmap.help_type1));
                break;
        }
    }

    void preSet(Context context, int res) {
        // Glide decodes the resource only to read its intrinsic size. The scale, with the center
        // at source point (0, 0), is set before setImage is called on the same resource id.
        Glide.with(context).load(res).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                int w = resource.getIntrinsicWidth();
                int h = resource.getIntrinsicHeight();
                float scale = getInitImageScale(context, w, h);
                helpIv.setScaleAndCenter(scale, new PointF(0, 0));
                helpIv.setImage(ImageSource.resource(res));
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });

    }

    private float getInitImageScale(Context context, int w, int h) {
        float scale = 1;
        int screenWidth = UITools.getScreenWidth(context);
        // The available height is the screen height minus 56 dp converted to pixels.
        int screenHeight = UITools.getScreenHeight(context) - UITools.dp2px(context, 56);

        // Each branch gives screenWidth / w; for example, on a 1080 px screen a 540 px wide image
        // gets 2.0 and a 2160 px one gets 0.5. When no branch matches, such as a width below the
        // screen's and a height exactly equal to the available height, the scale stays 1.
        if (w > screenWidth && h > screenHeight) {
            scale = screenWidth * 1.0f / w;
        } else if (w < screenWidth && h < screenHeight) {
            scale = screenWidth * 1.0f / w;
        } else if (w <= screenWidth && h > screenHeight) {
            scale = screenWidth * 1.0f / w;
        } else if (w > screenWidth && h <= screenHeight) {
            scale = screenWidth * 1.0f / w;
        }
        return scale;

    }
}
