/*
 * Creates or edits a saved trip between two towns. It loads the town list from the server into one
 * autocomplete adapter shared by the origin and destination fields, and keeps the Town object the
 * user picks from each list. On save it posts the two town ids and the trip type along with the
 * session user name. If there is no connection at start, a timer polls every two seconds and loads
 * the towns once the network returns. A successful save opens BusRouteArrivalDetailsActivity with
 * the chosen towns.
 */
package com.example.arpms.buspassengerapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveBusTripsActivity extends AppCompatActivity {

    private int type;
    private String feature,url_saveJourney,server_url, url_Towns, username;
    private Town townOrigin,townDest;
    private Config config;
    private SessionManager session;
    private AutoCompleteTextView actvOrigin, actvDest;
    private TownsAdapter townAdapter;
    List<Town> townList;
    Boolean isInternetPresent = false;
    private ConnectionDetector cd;
    private Timer myTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_bus_trips);

        Intent intent = getIntent();
        // The "type" and "feature" extras must be present: the cast unboxes an Integer and
        // toString is called on feature, so a missing extra throws here.
        type = (int) intent.getSerializableExtra("type");
        feature = intent.getSerializableExtra("feature").toString();
        session = new SessionManager(getApplicationContext());
        // checkLogin runs before the user details are read; the "name" value becomes the session
        // parameter of both requests.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("name");
        cd = new ConnectionDetector(getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet();

        config = new Config(getApplicationContext());
        server_url = config.getFullPath();
        url_Towns = server_url + "BT_getTownsPassenger.php";
        url_saveJourney = server_url + "BT_saveJourneysPassenger.php";

        townList = new ArrayList<>();
        actvOrigin = findViewById(R.id.search_viewHome);
        actvDest = findViewById(R.id.search_viewDest);
        // Type 1 labels the destination as an office; every other type, not only 2, gets the
        // school hint.
        if (type==1){
            actvDest.setHint("Office");
        }
        else{
            actvDest.setHint("School");
        }
        // In edit mode both Town extras are required. They also fill townOrigin and townDest, so
        // saving the unchanged text passes the checks below without picking from the list again.
        if (feature.equals("edit")){
            townOrigin = (Town) intent.getSerializableExtra("townOrigin");
            actvOrigin.setText(townOrigin.getTown());
            townDest = (Town) intent.getSerializableExtra("townDest");
            actvDest.setText(townDest.getTown());
        }
        actvOrigin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                // Get row item
                townOrigin = (Town) parent.getItemAtPosition(position);
                actvOrigin.setText(townOrigin.getTown());

            }
        });
        actvDest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                // Get row item
                townDest = (Town) parent.getItemAtPosition(position);
                actvDest.setText(townDest.getTown());

            }
        });

        if (!isInternetPresent){
            Toast.makeText(SaveBusTripsActivity.this, "Network Unavailable, Please check your network connection.", Toast.LENGTH_LONG).show();
            // Polling starts at once and repeats every 2000 ms, with each check posted to the UI
            // thread. The first connected check loads the towns and cancels the timer, so no
            // further ticks are scheduled.
            myTimer = new Timer();
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isInternetPresent = cd.isConnectingToInternet();
                            if (isInternetPresent){
                                new GetTowns().execute();
                                myTimer.cancel();
                                myTimer.purge();
                            }
                        }
                    });
                }
            }, 0, 2000);
        }
        else{
            new GetTowns().execute();
        }

        // Save Button
        Button btnSave = findViewById(R.id.button2);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (actvOrigin.getText().toString().equals("")){
                    Toast.makeText(SaveBusTripsActivity.this, "Start Location cannot be empty, Please select from the list.", Toast.LENGTH_LONG).show();
                }
                else if (actvDest.getText().toString().equals("")){
                    Toast.makeText(SaveBusTripsActivity.this, "Destination cannot be empty, Please select from the list.", Toast.LENGTH_LONG).show();
                }
                else if (townOrigin == null || !townOrigin.getTown().equals(actvOrigin.getText().toString())){
                    Toast.makeText(SaveBusTripsActivity.this, "Typed Start Location is not exist, Please select from the list.", Toast.LENGTH_LONG).show();
                }
                else if (townDest == null || !townDest.getTown().equals(actvDest.getText().toString())){
                    Toast.makeText(SaveBusTripsActivity.this, "Typed destination is not exist, Please select from the list.", Toast.LENGTH_LONG).show();
                }
                else{
                    // Connectivity is checked again at save time because it may have changed since
                    // onCreate.
                    isInternetPresent = cd.isConnectingToInternet();
                    if (isInternetPresent){
                        JSONObject favouriteObj = new JSONObject();
                        try {
                            // Ids and type are sent as strings inside one JSON object, which
                            // saveTrips posts as its single argument.
                            favouriteObj.put("town", Integer.toString(townOrigin.getId()));
                            favouriteObj.put("townDest", Integer.toString(townDest.getId()));
                            favouriteObj.put("type", Integer.toString(type));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new saveTrips().execute(String.valueOf(favouriteObj));
                    }
                    else{
                        Toast.makeText(SaveBusTripsActivity.this, "Network Unavailable, Please check your network connection.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Posts one trip and opens the arrival details screen only on a reply with success 1. A null
     * reply leaves success at 0, so a failed request ends without any message.
     */
    private class saveTrips extends AsyncTask<String, String, String> {

        private JSONObject json2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("saveTrips", arg[0]));
            params.add(new BasicNameValuePair("session", username));

            JSONParser jsonParser = new JSONParser();
            json2 = jsonParser.makeHttpRequest(url_saveJourney, "POST", params);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            int success = 0;
            try {
                if (json2 != null) success = json2.getInt("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (success == 1){
                Toast.makeText(SaveBusTripsActivity.this, "Trip Saved Successfully.", Toast.LENGTH_LONG).show();

                // This screen is not finished, so pressing back on the details screen returns
                // here.
                Intent i = new Intent(SaveBusTripsActivity.this, BusRouteArrivalDetailsActivity.class);
                // sending value to next intent
                i.putExtra("townOrigin", townOrigin);
                i.putExtra("townDest", townDest);
                i.putExtra("leaveType", 0 );
                i.putExtra("BACK", true );
                // starting new activity
                startActivity(i);
            }
        }
    }

    /**
     * Fetches the towns for the session user and fills townList; onPostExecute then attaches the
     * list to both fields.
     */
    public class GetTowns extends AsyncTask<String, String, String> {

        private JSONObject json2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... arg) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("town", ""));
            params.add(new BasicNameValuePair("session", username));

            JSONParser jsonParser = new JSONParser();
            json2 = jsonParser.makeHttpRequest(url_Towns, "POST", params);
            Town town;
            if (json2 != null) {
                try {
                    JSONArray townArray = json2.getJSONArray("towns");
                    int i;
                    // The list is cleared only after the "towns" array is found, so a reply
                    // without it keeps any earlier list. If an entry fails to parse midway, the
                    // towns read before it stay in the list.
                    townList.clear();
                    for (i=0 ; i < townArray.length(); i++) {
                        JSONObject townObj = (JSONObject) townArray.get(i);
                        // Only id and name come from the server; the seven other Town fields are
                        // left as empty strings.
                        town = new Town(townObj.getInt("id"),
                                townObj.getString("town"),
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "");
                        townList.add(town);
                    }
                } catch (JSONException e) {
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
            // An adapter is built even when the request failed, so the fields still get one,
            // backed by an empty or earlier list. Both fields share this single adapter.
            townAdapter = new TownsAdapter(townList,R.layout.list_item_townsautocomplete, SaveBusTripsActivity.this);
            actvOrigin.setAdapter(townAdapter);
            actvDest.setAdapter(townAdapter);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The offline poll stops with the screen.
        if (myTimer != null) myTimer.cancel();
    }
}
