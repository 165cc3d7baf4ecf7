/*
 * Hosts the BLE binding flow: it reads the target group id from its launch intent into an
 * activity-scoped BindBleDeviceViewModel that its fragments share. When the activity is finishing
 * it releases the scanner and drops its connection. The back key finishes the activity on the
 * bind-target fragment and otherwise pops the navigation stack.
 */
package com.gartalin.eiq.device.bind;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import com.gartalin.eiq.R;
import com.mivedex.mesh.core.MyScanner;

public class BindBleDeviceActivity extends AppCompatActivity{

    BindBleDeviceViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_ble_device);
        // Scoped to the activity so every fragment that asks the activity for this view model gets
        // the same instance and the same gid.
        viewModel= ViewModelProviders.of(this).get(BindBleDeviceViewModel.class);
        viewModel.setGid(getIntent().getStringExtra("gid"));
    }

    public static void start(Context context,String gid){
        Intent intent = new Intent(context,BindBleDeviceActivity.class);
        intent.putExtra("gid",gid);
        context.startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs the teardown only when the activity is really going away, not when it is merely
        // stopped in the background.
        if(isFinishing()){
            MyScanner.share().release();
            MyScanner.share().getConnecton().disconnect();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            NavDestination destination = Navigation.findNavController(this,R.id.productFragment).getCurrentDestination();
            boolean hasLabel = null!=destination && null!=destination.getLabel();
            // The bind-target destination is recognised by its navigation label string, so
            // changing that label in the graph breaks this check.
            boolean isTargetFragment = hasLabel && destination.getLabel().toString().equals("fragment_bind_taget");
            if(isTargetFragment){
                finish();
                return true;
            }else{
                // When the current destination has a label, the back stack is popped here and the
                // key is reported as not consumed.
                if(hasLabel){
                    Navigation.findNavController(this,R.id.productFragment).popBackStack();
                }
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
