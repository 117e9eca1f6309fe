/*
 * Builds the passenger's main tabbed screen once the session shows a logged-in user. It adds three
 * tabs: Go Home, Saved Trips and New Trips. Each tab hosts its own activity and is passed the same
 * typeApp value this activity received. It then restyles the tab titles, opens on Saved Trips, and
 * may shut the app down when asked through an EXIT extra. Back presses open PassengerMainActivity
 * instead of leaving this screen.
 */
package com.example.arpms.buspassengerapp;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

public class BusPassengerMainActivity extends TabActivity {
    /**
     * spec and content are reused for each tab in turn, so each must be fully set before addTab.
     */
    TabHost.TabSpec spec;
    TabHost tabHost;
    Intent content;
    private int appType;
    // Session Manager Class
    private SessionManager session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_passenger_main);

        /** Session Manager **/
        session = new SessionManager(getApplicationContext());
        // Check the user's login before building the tabs
        session.checkLogin();

        // Defaults to 0 when the launching intent carries no typeApp extra.
        appType = getIntent().getIntExtra("typeApp",0);

        // Tabs are built only when logged in; otherwise only the bare layout is shown.
        if(session.isLoggedIn()) {
            tabHost = getTabHost();

            // Go Home tab
            spec = tabHost.newTabSpec("test1");
            spec.setIndicator("Go Home");
            content = new Intent(this, GoHomeActivity.class);
            content.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            content.putExtra("typeApp",appType);
            spec.setContent(content);
            tabHost.addTab(spec);

            // Saved Trips tab
            spec = tabHost.newTabSpec("test2");
            spec.setIndicator("Saved Trips");
            content = new Intent(this, SavedTripsActivity.class);
            content.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            content.putExtra("typeApp",appType);
            spec.setContent(content);
            tabHost.addTab(spec);


            // New Trips tab
            spec = tabHost.newTabSpec("test3");
            spec.setIndicator("New Trips");
            content = new Intent(this, BusStartEndTownsActivity.class);
            content.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            content.putExtra("typeApp",appType);
            spec.setContent(content);
            tabHost.addTab(spec);


            // The tab widget has one child per added tab, here three, each with a title TextView.
            for(int t=0;t<tabHost.getTabWidget().getChildCount();t++) {
                TextView tv = tabHost.getTabWidget().getChildAt(t).findViewById(android.R.id.title);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(14);
            }

            // Tabs are indexed in the order added (0 Go Home, 1 Saved Trips, 2 New Trips), so this
            // opens Saved Trips.
            tabHost.setCurrentTab(1);


            // Checked only after login and tab setup; finishAffinity closes this task's
            // activities, then System.exit ends the process.
            if (getIntent().getBooleanExtra("EXIT", false)){
                finishAffinity();
                System.exit(0);
            }
        }

    }
    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so this activity is not finished and stays beneath
        // the new one.
        Intent i = new Intent(getApplicationContext(), PassengerMainActivity.class);
        startActivity(i);
    }
}
