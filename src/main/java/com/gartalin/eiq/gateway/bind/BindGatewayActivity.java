/*
 * Hosts the gateway binding screens through the activity_bind_gateway layout.
 */
package com.gartalin.eiq.gateway.bind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.gartalin.eiq.R;

public class BindGatewayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_gateway);

    }


    public static void start(Context context) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when the caller is not an Activity, so the flag
        // is added only in that case.
        context.startActivity(new Intent(context, BindGatewayActivity.class)
                .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
