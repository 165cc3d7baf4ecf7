/*
 * Hosts the services screen: it inflates the layout and creates the activity-scoped
 * ServiceViewModel, and start launches it from any Context.
 */
package com.gartalin.eiq.more_service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.gartalin.eiq.R;

public class ServicesActivity extends AppCompatActivity {




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);

        // Obtaining the ViewModel here creates it for this activity, which starts the
        // linked-service fetch in its constructor.
        ServiceViewModel serviceViewModel = ViewModelProviders.of(this).get(ServiceViewModel.class);
    }

    public static void start(Context context) {
        Intent starter = new Intent(context, ServicesActivity.class);
        context.startActivity(starter);
    }
}
