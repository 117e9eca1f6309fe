/*
 * Reads the origin and destination Town extras, shows their names as a heading and, when a network
 * is connected, posts both town ids to the bus-locations script on a background task. The task
 * turns each entry of the reply's "buses" array into a line such as "Route 2 : 7.3, 80.6" in
 * busList, and onPostExecute binds that list to the ListView; until then, or when no buses arrive,
 * the empty view shows. Offline, only a toast appears and no request is made.
 */
package com.example.arpms.buspassengerapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the buses now on the road between two towns, each with its route number and position. A
 * map can't be drawn here, so a plain list of the positions stands in for it.
 */
public class ViewBusesonMapActivity extends AppCompatActivity {

    private Town town, townDest;
    private String url_busLocations;
    private ListView listView;
    private List<String> busList;
    private ConnectionDetector cd;
    private Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_buseson_map);

        Intent intent = getIntent();
        // Both extras must be Town objects; they are dereferenced right away for the heading.
        town = (Town) intent.getSerializableExtra("townOrigin");
        townDest = (Town) intent.getSerializableExtra("townDest");

        TextView townTView = findViewById(R.id.town);
        townTView.setText(town.getTown() + " - " + townDest.getTown());
        listView = findViewById(R.id.listview);
        listView.setEmptyView(findViewById(R.id.empty));

        config = new Config(getApplicationContext());
        // The script name is appended to the Config's full path, so the server base comes from
        // Config.
        url_busLocations = config.getFullPath() + "BT_getBusLocationsPassenger.php";
        busList = new ArrayList<String>();

        cd = new ConnectionDetector(getApplicationContext());
        if (!cd.isConnectingToInternet()) {
            Toast.makeText(this, "Network Unavailable", Toast.LENGTH_LONG).show();
        } else {
            // The ids go as strings in one JSON object, e.g. {"town":"1","townDest":"3"}, which
            // travels as the single busLocations form value.
            JSONObject townObj = new JSONObject();
            try {
                townObj.put("town", Integer.toString(town.getId()));
                townObj.put("townDest", Integer.toString(townDest.getId()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new GetBusLocations().execute(String.valueOf(townObj));
        }
    }

    private class GetBusLocations extends AsyncTask<String, String, String> {

        protected String doInBackground(String... arg) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("busLocations", arg[0]));

            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.makeHttpRequest(url_busLocations, "POST", params);

            if (json != null) {
                try {
                    JSONArray buses = json.getJSONArray("buses");
                    // A missing field or a non-numeric position throws and ends the loop, keeping
                    // the rows added before it.
                    for (int i = 0; i < buses.length(); i++) {
                        JSONObject bus = buses.getJSONObject(i);
                        busList.add("Route " + bus.getString("route") + " : "
                                + bus.getDouble("latitude") + ", " + bus.getDouble("longitude"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("JSON Data", "Didn't receive any data from server!");
            }
            // The result is unused; the rows reach the screen through the busList field instead.
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread after the background work, so the adapter is set only once
            // busList is complete; an empty list leaves the empty view showing.
            listView.setAdapter(new ArrayAdapter<String>(ViewBusesonMapActivity.this,
                    android.R.layout.simple_list_item_1, busList));
        }
    }
}
