/*
 * Hosts the account screens. It creates the activity-scoped AccountViewModel that its fragments
 * share, and on the first launch only it checks the Bluetooth conditions, opening the requirement
 * screen when they are not met.
 */
package com.gartalin.eiq.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.requirement.RequirementActivity;
import com.mivedex.mesh.utils.BleConditionUtils;

public class AccountActivity extends AppCompatActivity {

    AccountViewModel viewModel; //account view model
    BleConditionUtils utils;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AccountActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        viewModel = ViewModelProviders.of(this).get(AccountViewModel.class);
        // The first-in flag is cleared whether or not the check passed, so the requirement screen
        // is offered at most once.
        if (DataRepository.getInstance().isFirstIn(this)) {
            utils = new BleConditionUtils(this);
            if (!utils.check()) {
                RequirementActivity.start(this);
            }
            DataRepository.getInstance().setFirstIn(this, false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
