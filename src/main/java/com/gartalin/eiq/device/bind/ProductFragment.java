/*
 * Shows the product categories as a three-column grid of square tiles and starts binding for the
 * one tapped. A tap stores the category in the activity-scoped view model. If the current user has
 * saved mesh gateways, a bottom menu asks which gateway to link before moving on; if not, the
 * fragment moves on at once. The router sends the light category to the reset tips screen and
 * every other category straight to device discovery, which reads the stored category to build its
 * scan filter.
 */
package com.gartalin.eiq.device.bind;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.BottomMenuDialog;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.utils.UITools;
import com.mivedex.mesh.giz.GizDevice;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ProductFragment extends Fragment {

    private RecyclerView productListView;
    private BindBleDeviceViewModel viewModel;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_product, container, false);
        viewModel = ViewModelProviders.of((FragmentActivity) root.getContext()).get(BindBleDeviceViewModel.class);

        root.findViewById(R.id.back_btn).setOnClickListener(buttonView -> {
            if (getActivity() != null) {
                // Back closes the whole activity, not just this screen.
                getActivity().finish();
            }
        });

        productListView = root.findViewById(R.id.product_list_view);
        MyAdapter adapter = new MyAdapter();
        productListView.setLayoutManager(new GridLayoutManager(root.getContext(), 3));
        productListView.setAdapter(adapter);
        return root;
    }


    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        List<ProductCategory> items = new ArrayList<>();

        MyAdapter() {
            // The tiles appear in this order; each entry is both a category's title and its key.
            int[] productTypeIds = {
                    R.string.product_light_v1,
                    R.string.product_ir_sensor,
                    R.string.product_light_sensor,
                    R.string.product_microwave_sensor,
                    R.string.product_hum_temp_sensor,
                    R.string.product_ir_light_sensor,
                    R.string.product_door_magnetic_sensor,
                    R.string.product_smoke_sensor,
                    R.string.product_co_sensor,
                    R.string.product_gas_sensor,
                    R.string.product_water_sensor,
                    R.string.product_remote_control_switcher,
                    R.string.product_remote_control,
                    R.string.product_socket,
                    R.string.product_pannel_switcher,
                    R.string.product_voice_control,
                    R.string.product_curtain,
                    R.string.product_hvcb,
                    R.string.product_alarm,
            };

            // Categories are keyed by name resource so that each product can find its category in
            // one lookup.
            SparseArray<ProductCategory> categories = new SparseArray<>();

            for (int typeId : productTypeIds) {
                ProductCategory category = new ProductCategory(typeId);
                categories.put(typeId, category);
                items.add(category);
            }

			// Each product joins the category whose name resource matches its own, and products
			// with no match are left out. The icon is overwritten by each match, so the last
			// matching product in values() order gives the tile its icon.
			for (MyProduct type : MyProduct.values()) {
				ProductCategory container = categories.get(type.getNameRes());
				if (container != null) {
					container.iconRes = type.getProductRes();
					container.products.add(type);
				}
			}
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_peoduct, parent, false);
            return new MyViewHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            ProductCategory container = items.get(position);
            holder.nameTx.setText(container.nameRes);
            holder.icon.setImageResource(container.iconRes);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView nameTx;

            MyViewHolder(@NonNull View child) {
                super(child);
                icon = child.findViewById(R.id.icon);
                nameTx = child.findViewById(R.id.name_tx);

                // Each tile is made a square one third of the screen wide, matching the three grid
                // columns.
                int width = UITools.getScreenWidth(child.getContext()) / 3;
                ViewGroup.LayoutParams params =  new LinearLayout.LayoutParams(width, width);
                child.setLayoutParams(params);
                // The tapped category is looked up by adapter position when the click happens, not
                // when the holder was bound.
                child.setOnClickListener(view -> checkGateway(items.get(getAdapterPosition())));
            }
        }
    }

    private BottomMenuDialog.OnMenuListener menuListener = new BottomMenuDialog.OnMenuListener() {
        @Override
        public void onItemClick(Dialog dialog, String alias, int position) {

            // The menu lists database device names, and each gateway whose alias equals the chosen
            // name is linked; if several match, the last one set wins, and if none match, the view
            // model's gateway is left as it was.
            for (GizDevice gizDevice : DataRepository.getInstance().getGateways(getContext())) {
                if (gizDevice.getAlias().equals(alias)) {
                    viewModel.setLinkGateway(gizDevice);
                }
            }

            dialog.dismiss();

            router();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            dialog.dismiss();
        }
    };

    private void checkGateway(ProductCategory container) {
        // The category is stored first, because router and the discovery screen both read it from
        // the view model.
        viewModel.setCategory(container);

		// Only devices saved under the current user's uid with the mesh gateway key count as
		// gateways.
		List<MyDevice> gateways = AppDatabase.getInstance(getContext())
				.getDeviceDao().queryDevicesByPK(DataRepository.getInstance()
						.getCurrentUser().uid, MyProduct.GATEWAY_MESH.getKey());

        // With no saved gateway the menu is skipped and the flow goes straight on.
        if (gateways.size() > 0) {
            ArrayList<String> aliases = new ArrayList<>();

            for (MyDevice device : gateways) {
                aliases.add(device.name);
            }

            BottomMenuDialog dialog = BottomMenuDialog.newInstance(getString(R.string.title_select_gateway_to_bind), aliases);
            dialog.setOnMenuListener(menuListener);
            dialog.show(getChildFragmentManager(), "");
        } else {
            router();
        }
    }

    private void router() {
        ProductCategory container = viewModel.getCategory();

        // A null category, which should not occur after checkGateway, falls through to device
        // discovery.
        if (container != null && container.nameRes == R.string.product_light_v1) {
            Navigation.findNavController(productListView).navigate(R.id.action_productFragment_to_resetLightTipsFragment);
        } else {
            Navigation.findNavController(productListView).navigate(R.id.action_productFragment_to_discoverDeviceFragment);
        }
    }
}
