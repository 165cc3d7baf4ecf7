/*
 * Displays a static help layout whose back button finishes the activity; the static start method
 * builds the explicit intent so callers only pass a context.
 */
package com.gartalin.eiq.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gartalin.eiq.R;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        findViewById(R.id.back_btn).setOnClickListener(v->finish());
    }

    public static void start(Context context){
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }


}
