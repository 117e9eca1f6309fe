/*
 * Loads the signed-in user's saved trips in a background request and builds two tabs from them,
 * "From Work" and "From School". onCreate checks the login session, reads the user name and app
 * type, builds the script address from Config and starts GetHomeDetails only when a network is
 * available. doInBackground posts the user name and reads the tripFromOffice and tripFromSchool
 * arrays, keeping an origin and destination town for each. onPostExecute then gives each tab
 * either the add-trip screen, when its list is empty, or the arrival-details screen for the kept
 * towns. Tab titles are restyled when the tabs are made and on every tab change, so only the
 * current one is highlighted.
 */
package com.example.arpms.buspassengerapp;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoHomeActivity extends TabActivity {

    private TextView mTextMessage;
    TabHost tabHost;
    TabHost.TabSpec spec;
    Intent content;

    private String username;
    private JSONArray tripFromOffice;
    private JSONArray tripFromSchool;

    private Config config;

    private String url_savedTrips;
    private ConnectionDetector connectionDetector;

    private boolean isInternetPresent;
    private int type, appType;
    private SessionManager session;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Initiate the layout and show
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gohome);
        session = new SessionManager(getApplicationContext());
        session.checkLogin(); // to maintain the same session details
        Intent intent = getIntent();
        // Defaults to 0 when the starting intent has no typeApp extra; it is passed on only to the
        // arrival-details tabs.
        appType = intent.getIntExtra("typeApp",0);
        // Store session details
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("name");

        // Get the server url
        config = new Config(getApplicationContext());
        String server_url = config.getFullPath();

        url_savedTrips = server_url+"BT_saveJourneysPassenger.php";// Get the url for webservice

        ///////////////////////// Start of the main content loading ///////////////////////////////
        connectionDetector = new ConnectionDetector(getApplicationContext());
        isInternetPresent = connectionDetector.isConnectingToInternet();
        // Fetched here so onPostExecute can add tabs to it; when offline no task runs and the
        // screen stays without tabs.
        tabHost = getTabHost();

        if (isInternetPresent) {
            new GetHomeDetails().execute();
        }

    }

    public class GetHomeDetails extends AsyncTask<String, String, String> {
        private Town townDest, townOrigin, townDestSchool,townOriginSchool;
        JSONObject json2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {


            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The POST body is an empty "home" field plus the session user name.
            params.add(new BasicNameValuePair("home", ""));
            params.add(new BasicNameValuePair("session", username));
            JSONParser jsonParser = new JSONParser();
            json2 = jsonParser.makeHttpRequest(url_savedTrips, "POST", params); // get the saved trips from server

            if (json2 != null) {
                try {

                    // Getting JSON Array from URL
                    tripFromOffice = json2.getJSONArray("tripFromOffice");

                    for (int i = 0; i < tripFromOffice.length(); i++) {
                        JSONObject tripObj = (JSONObject) tripFromOffice.get(i);
                        // Each pass overwrites these towns, so with several saved trips only the
                        // last one reaches the tab. The trip's start town is stored as townDest
                        // and its end town as townOrigin, and only the id and name are filled; the
                        // other Town fields are empty strings.
                        townDest = new Town(Integer.parseInt(tripObj.getString("startTownID")), tripObj.getString("startTown"), "", "", "", "", "","","");
                        townOrigin = new Town(Integer.parseInt(tripObj.getString("endTownID")), tripObj.getString("endTown"), "", "", "", "", "","","");

                    }

                    // If parsing fails before this line, tripFromSchool stays null and
                    // onPostExecute adds no tabs.
                    tripFromSchool = json2.getJSONArray("tripFromSchool");

                    for (int i = 0; i < tripFromSchool.length(); i++) {
                        JSONObject tripObj = (JSONObject) tripFromSchool.get(i);
                        townDestSchool = new Town(Integer.parseInt(tripObj.getString("startTownID")), tripObj.getString("startTown"), "", "", "", "", "","","");
                        townOriginSchool = new Town(Integer.parseInt(tripObj.getString("endTownID")), tripObj.getString("endTown"), "", "", "", "", "","","");
                    }



                } catch (JSONException e) {
                    // Arrays and towns already read before the error keep their values.
                    e.printStackTrace();
                }

            } else {
                Log.e("JSON Data", "Didn't receive any data from server!");
            }

            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Without both trip lists, from a failed request, no tabs are added, as when offline.
            if (tripFromOffice == null || tripFromSchool == null) return;

            // Add the tab using intent
            spec = tabHost.newTabSpec("test2");
            spec.setIndicator("From Work", getResources().getDrawable(R.drawable.ic_work_black_24dp));

            // An empty list opens the add-trip screen with feature "add" and type 1; the school
            // tab below sends type 2 instead.
            if(tripFromOffice.length()==0) { // If there is no saved trip
                content = new Intent(GoHomeActivity.this, SaveBusTripsActivity.class);
                content.putExtra("feature", "add");
                content.putExtra("type",1);
            }else{
                // content is the intent to load new activity view to the tab view
                content = new Intent(GoHomeActivity.this, BusRouteArrivalDetailsActivity.class);
                content.putExtra("townOrigin",townOrigin);
                content.putExtra("townDest",townDest);
                // leaveType 0 is sent with no selectedTime or selectedDate extras.
                content.putExtra("leaveType",0);
                content.putExtra("typeApp",appType);
            }


            // If the target activity is already running in the task, the activities above it are
            // cleared instead of a new copy being stacked on top.
            content.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            spec.setContent(content);
            tabHost.addTab(spec);

            spec = tabHost.newTabSpec("test3");
            spec.setIndicator("From School", getResources().getDrawable(R.drawable.ic_school_black_24dp));

            if(tripFromSchool.length()==0) { // If there is no saved trip
                content = new Intent(GoHomeActivity.this, SaveBusTripsActivity.class);
                content.putExtra("feature", "add");
                content.putExtra("type",2);
            }else{
                // content is the intent to load new activity view to the tab view
                content = new Intent(GoHomeActivity.this, BusRouteArrivalDetailsActivity.class);
                content.putExtra("townOrigin",townOriginSchool);
                content.putExtra("townDest",townDestSchool);
                content.putExtra("leaveType",0);
                content.putExtra("typeApp",appType);
            }

            content.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            spec.setContent(content);
            tabHost.addTab(spec);

            // Every title is first reset to gray at 14sp and then the current tab's title is
            // recoloured, so exactly one title is highlighted.
            for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                // Get the child at the position and update the text color and size accordingly
                TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(Color.GRAY);
                tv.setTextSize(14);
            }
            // Update its text color for already selected Tab
            TextView tv = tabHost.getCurrentTabView().findViewById(android.R.id.title);
            // The colour is ARGB: fully opaque, with red ff, green bb and blue 33.
            tv.setTextColor(Color.parseColor("#ffffbb33"));


            // Add tab change listeners
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // for all tabs update the text color and size
                    for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                        TextView tv = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                        tv.setTextColor(Color.GRAY);
                        tv.setTextSize(14);
                    }
                    TextView tv = tabHost.getCurrentTabView().findViewById(android.R.id.title);
                    tv.setTextColor(Color.parseColor("#ffffbb33"));

                }
            });

        }


    }

}
