/*
 * Lets the passenger choose bus or train. Each button stores a different server base path through
 * Config and opens BusPassengerMainActivity, with typeApp 1 for bus or 2 for train. Pressing back
 * here, or reaching this screen with the EXIT extra set, closes every activity in the task and
 * ends the process.
 */
package com.example.arpms.buspassengerapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class PassengerMainActivity extends AppCompatActivity {

    private String URL;
    private SessionManager session;
    private Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passengermain);

        config = new Config(getApplicationContext());

        // Bus Button
        Button appBusBtn = findViewById(R.id.buttonBus);
        appBusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                URL = "http://transit-server.example/bms";
                config.createURL(URL);
                Intent i = new Intent(PassengerMainActivity.this, BusPassengerMainActivity.class);
                i.putExtra("typeApp", 1);
                startActivity(i);

            }
        });

        // Train Button
        Button appTrainBtn = findViewById(R.id.buttonTrain);
        appTrainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                URL = "http://transit-server.example/slr";
                config.createURL(URL);
                Intent i = new Intent(PassengerMainActivity.this, BusPassengerMainActivity.class);
                i.putExtra("typeApp", 2);
                startActivity(i);

            }
        });
        // This check runs after the listeners are set, so starting this activity with EXIT=true
        // quits the app at once.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finishAffinity();
            System.exit(0);
        }

    }
    @Override
    public void onBackPressed() {

        // finishAffinity closes this task's activities and System.exit then stops the process, so
        // back never returns to an earlier screen.
        finishAffinity();
        System.exit(0);

    }
}
