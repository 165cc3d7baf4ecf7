/*
 * Lets the user rename one gateway. It loads the device by did from the local database, sends a
 * changed and valid name to the server, and on success writes the new name back to the database. A
 * WaitDialog is shown while the request runs; it then turns into a success or failure message that
 * closes after 1500 ms. A single Disposable holds the pending request, so a new save cancels the
 * previous one and finishing the screen cancels it too.
 */
package com.gartalin.eiq.gateway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.PromptDialog;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.utils.FormUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class EditGatewayNameActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText nameEt;
    MyDevice gateway;
    WaitDialog dialog;
    Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_gateway_name);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
        nameEt = findViewById(R.id.name_et);

        findViewById(R.id.check_version_btn).setOnClickListener(this);

        // The did comes from the extra that start sets, and the device lookup runs synchronously
        // here.
        String did = getIntent().getStringExtra("did");
        gateway = AppDatabase.getInstance(this).getDeviceDao().queryDevice(did);

        nameEt.setText(gateway.name);
    }

    /**
     * Entry point that puts the did under the "did" extra that onCreate reads.
     */
    public static void start(Context context,String did) {
        Intent starter = new Intent(context, EditGatewayNameActivity.class);
        starter.putExtra("did",did);
        context.startActivity(starter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disposal happens only when finishing, so a configuration change or moving to the
        // background keeps the request running.
        if(isFinishing()){
            if(disposable!=null && !disposable.isDisposed()){
                disposable.dispose();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.save_btn: {
                String name = nameEt.getText().toString();
                // An unchanged name sends nothing and shows no feedback.
                if (gateway.name.equals(name)) {
                    return;
                }

                if (FormUtils.isVaildName(name)) {
                    // A second save while one is running cancels the earlier request, so only the
                    // latest name's result reaches the screen.
                    if (disposable != null && !disposable.isDisposed()) {
                        disposable.dispose();
                    }
                    // The same WaitDialog instance is reused across saves.
                    if (dialog == null) {
                        dialog = new WaitDialog();
                    }

                    dialog.show(getSupportFragmentManager(), "");
                    // Results are observed on the main thread because the callbacks touch the
                    // entity, the database and the dialog views.
                    disposable = DataRepository.getInstance().updateGatewayInfo(gateway.did,name).observeOn(AndroidSchedulers.mainThread()).subscribe((body) -> {
                        // The local entity and the database are updated only after the server
                        // accepts the new name.
                        gateway.name = name;
                        AppDatabase.getInstance(this).getDeviceDao().update(gateway);
                        hideWaitDialog(true, getString(R.string.success));

                    }, (e) -> {
                        // The throwable's message is shown as it is and may be null.
                        hideWaitDialog(false, e.getMessage());
                    });
                } else {
                    PromptDialog.newInstance(getString(R.string.warning),
                            getString(R.string.invalid_name)).show(getSupportFragmentManager(), "");
                }
            }
            break;

            case R.id.check_version_btn:
                PromptDialog.newInstance("todo","todo").show(getSupportFragmentManager(),"");
                break;
        }
    }

    /**
     * Does nothing if no dialog was ever created. Otherwise it shows the result and closes the
     * dialog 1500 ms later.
     */
    void hideWaitDialog(boolean success, String msg){
        if(dialog!=null){
            dialog.setResult(success , msg);
            dialog.dismissAfter(1500);
        }
    }
}
