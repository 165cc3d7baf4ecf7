/*
 * Lets the user name a new room and pick one gateway for it, then asks the data repository to
 * create the group and decides which screen comes next. onCreate binds the name field and a
 * single-choice gateway list. Tapping next checks the name, shows a wait dialog and subscribes to
 * addGroup with the chosen gateway's did and a free mesh group address from getValidGroupId. On
 * success, checkUnLinkGroupDevices either offers to bind a device, opens GroupLinkDeviceActivity
 * or just closes. The running subscription is kept in task so that a repeated tap or onDestroy can
 * dispose it.
 */
package com.gartalin.eiq.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.device.bind.BindBleDeviceActivity;
import com.gartalin.eiq.dialog.SelectDialog;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.utils.FormUtils;
import com.mivedex.mesh.giz.GizDevice;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class AddRoomActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText nameEt;

    /**
     * Starts the screen with no extras, because onCreate reads everything it needs from the
     * repository and the database.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AddRoomActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_room);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        nameEt = findViewById(R.id.name_et);
        RecyclerView recyclerView = findViewById(R.id.gateway_list_view);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        // The adapter fetches its gateways in its constructor, and the first gateway starts out
        // selected because checkIndex begins at 0.
        adapter = new MyAdapter(this);
        recyclerView.setAdapter(adapter);
    }


    /**
     * One wait dialog is created on the first tap of next and is reused by later taps.
     */
    WaitDialog dialog;
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (R.id.back_btn == vid) {
            finish();
        } else if (R.id.next_btn == vid) {
            String name = nameEt.getText().toString();
            // An invalid name only marks the field with an error; no request is sent.
            if (!FormUtils.isVaildName(name)) {
                nameEt.setError(getString(R.string.invalid_name));
                return;
            }
            // Any earlier add still in flight is disposed, so only the latest request can update
            // the dialog or open the next screen.
            if (task != null && !task.isDisposed()) {
                task.dispose();
            }
            if (dialog == null) dialog = new WaitDialog();
            dialog.show(getSupportFragmentManager(), "");
            // Sends the typed name, the selected gateway's did ("" when the list is empty) and the
            // first free mesh group address. Results are observed on the main thread because both
            // callbacks touch the dialog and start screens.
            task = DataRepository.getInstance().addGroup(v.getContext(), name, adapter.getCheckGatewayId(), getValidGroupId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<GizGroup>() {
                        @Override
                        public void accept(GizGroup gizGroup) {
                            if (dialog != null) {
                                dialog.setResult(true, getString(R.string.success));
                                dialog.dismiss();
                            }
                            // The new group's id is handed on so that the binding or linking
                            // screen adds devices to this room.
                            checkUnLinkGroupDevices(gizGroup.getId());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            if (dialog != null) {
                                // On failure the error message is shown and the dialog closes
                                // after 1000 ms; the screen stays open so the user can try again.
                                dialog.setResult(false, throwable.getMessage());
                                dialog.dismissAfter(1000);
                            }
                        }
                    });
        }
    }

    /**
     * Chooses what follows a successful add. With no stored devices, it asks whether to bind one
     * into the new group. If any device lacks a valid group, it opens the linking screen.
     * Otherwise it simply closes.
     */
    void checkUnLinkGroupDevices(String gid) {
        List<MyDevice> devices = AppDatabase.getInstance(this).getDeviceDao().queryDevices(DataRepository.getInstance().getCurrentUser().uid);
        if (devices.size() == 0) {
            // Cancel only closes this screen, while submit opens device binding for the new group
            // id and then closes.
            SelectDialog dialog = SelectDialog.newInstance(getString(R.string.warning), getString(R.string.hint_have_not_device));
            dialog.setSubmitTxt(getString(R.string.txt_home_menu_add_device));
            dialog.setOnDialogListener(new SelectDialog.OnDialogListener() {
                @Override
                public void onCancel(SelectDialog dialog) {
                    dialog.dismiss();
                    finish();
                }

                @Override
                public void onSubmit(SelectDialog dialog) {
                    dialog.dismiss();
                    BindBleDeviceActivity.start(AddRoomActivity.this, gid);
                    finish();
                }

            });
            dialog.show(getSupportFragmentManager(), "");
            return;
        }

        List<String> groupIds = AppDatabase.getInstance(this).getGroupDao().queryGroupIds(DataRepository.getInstance().getCurrentUser().uid);
        boolean needLink = false;
        // A device needs linking when its gid is empty, equals "all" in any case, or is not among
        // the user's group ids. For example, with gids ["g1", "ALL"] and groups ["g1"], the second
        // device sets needLink and the scan stops.
        for (MyDevice myDevice : devices) {
            if (TextUtils.isEmpty(myDevice.gid)) {
                needLink = true;
                break;
            }
            if ("all".equalsIgnoreCase(myDevice.gid)) {
                needLink = true;
                break;
            }
            if (!groupIds.contains(myDevice.gid)) {
                needLink = true;
                break;
            }
        }
        if (needLink) {
            GroupLinkDeviceActivity.start(this, gid);
        }
        // The screen closes in both cases, so back from the linking screen does not return here.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing() && dialog == null) {
            dialog = new WaitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A room add still running when the screen goes must not reach its dialog or start a screen.
        if (task != null && !task.isDisposed()) {
            task.dispose();
        }
    }

    /**
     * Tries the 255 addresses 0x8001 through 0x80FF in order and returns the first one that no
     * stored group of the current user uses. For example, groups at 0x8001 and 0x8002 give 0x8003.
     * When all 255 are taken it returns 0x81FF.
     */
    int getValidGroupId() {
        List<GizGroup> groups = AppDatabase.getInstance(this).getGroupDao().queryGroups(DataRepository.getInstance().getCurrentUser().uid);
        for (int i = 0; i < 0xff; i++) {
            int meshAddress = 0x8001 + i;
            boolean isCollision = false;
            for (GizGroup group : groups) {
                if (group.getMeshAddress() == meshAddress) {
                    isCollision = true;
                }
            }
            if (!isCollision) {
                return meshAddress;
            }
        }
        return 0x81ff;
    }

    Disposable task;

    MyAdapter adapter;

    /**
     * Single-choice list of gateways, in which checkIndex holds the position of the chosen row.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        int checkIndex = 0;

        MyAdapter(Context context) {
            gateways = DataRepository.getInstance().getGateways(context);
        }

        List<GizDevice> gateways;

        /**
         * Returns "" instead of a did when there are no gateways, so addGroup is still called with
         * a gateway id.
         */
        String getCheckGatewayId() {
            if (getItemCount() > 0) {
                return gateways.get(checkIndex).getDid();
            }
            return "";
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_group_target, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            GizDevice device = gateways.get(position);
            holder.nameTx.setText(device.getAlias());
            // Only the row at checkIndex shows the checked icon, and every other row is reset to
            // unchecked when it is bound.
            holder.checkIcon.setImageResource(checkIndex == position ? R.drawable.ic_checked : R.drawable.ic_uncheck);
        }

        @Override
        public int getItemCount() {
            return gateways.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView nameTx;
            ImageButton checkIcon;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);
                nameTx = itemView.findViewById(R.id.name_tx);
                checkIcon = itemView.findViewById(R.id.check_icon);
                // Tapping the row and tapping its icon do the same thing. Each records the new
                // index, marks this row's icon at once and redraws the old row so that it turns
                // unchecked. The range check skips that redraw when the old index is outside the
                // list.
                itemView.setOnClickListener(v -> {
                    int oldPosition = checkIndex;
                    checkIndex = getAdapterPosition();
                    checkIcon.setImageResource(R.drawable.ic_checked);
                    if (oldPosition >= 0 && oldPosition < getItemCount()) {
                        notifyItemChanged(oldPosition);
                    }
                });
                checkIcon.setOnClickListener(v -> {
                    int oldPosition = checkIndex;
                    checkIndex = getAdapterPosition();
                    checkIcon.setImageResource(R.drawable.ic_checked);
                    if (oldPosition >= 0 && oldPosition < getItemCount()) {
                        notifyItemChanged(oldPosition);
                    }
                });
            }
        }

    }
}
