/*
 * Shows a passenger's saved trips and recent trips in two lists, both loaded from one server
 * script that picks its action from the POST key sent with the session user name. onCreate checks
 * connectivity, then starts GetSavedTrips and GetRecentTrips, or polls until a connection appears.
 * Each task fills its own shared list on a background thread and binds a new TripAdapter in
 * onPostExecute. TripAdapter turns each Trip's type code and id into a label, icons and actions:
 * open arrival details, leave later, edit, add, or delete through deleteFavourite.
 */
package com.example.arpms.buspassengerapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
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

public class SavedTripsActivity extends AppCompatActivity {

    /**
     * tripList backs the upper list and tripList2 the lower one. Each is the same list object its
     * adapter reads and removes from, so the tasks clear and refill them rather than replacing
     * them.
     */
    private List<Trip> tripList = null, tripList2 = null;
    private ListView listViewTrip, listViewTrip2;
    private String url_savedTrips;
    private TripAdapter tripAdapter;
    private SessionManager session;
    private Integer appType;
    private String username;
    private Config config;
    private ConnectionDetector connectionDetector;
    /**
     * Written both in onCreate and by the poll timer's UI-thread runnable.
     */
    Boolean isInternetPresent = false;
    /**
     * Created only when the first connectivity check fails and stays null otherwise, which is why
     * onDestroy checks it.
     */
    private Timer myTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_trips);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        // Defaults to 0 when the launching intent has no typeApp extra; it is only forwarded to
        // the arrival details screen.
        appType = getIntent().getIntExtra("typeApp", 0);

        //get user data from session
        final HashMap<String, String> user = session.getUserDetails();
        username = user.get("name");

        config = new Config(getApplicationContext());
        String server_url = config.getFullPath();
        // One endpoint serves all three requests: the POST key (savedTrips, recentTrips or
        // deleteFavourite) selects the action and the session key carries the user name.
        url_savedTrips = server_url + "BT_saveJourneysPassenger.php";

        listViewTrip = findViewById(R.id.listviewTrips);
        listViewTrip2 = findViewById(R.id.listviewTrips2);

        tripList = new ArrayList<>();
        tripList2 = new ArrayList<>();

        // creating connection detector class instance
        connectionDetector = new ConnectionDetector(getApplicationContext());

        // get Internet status
        isInternetPresent = connectionDetector.isConnectingToInternet();
        if (isInternetPresent == false) {
            Toast.makeText(this, "Network Unavailable, Please check your network connection.", Toast.LENGTH_LONG).show();
            myTimer = new Timer();
            // Runs at once and then every 2000 ms. The check is posted to the UI thread so the
            // AsyncTask is executed from the main thread; on the first connected tick the saved
            // trips are loaded and the timer is cancelled.
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SavedTripsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            isInternetPresent = connectionDetector.isConnectingToInternet();
                            if (isInternetPresent == true) {
                                new GetSavedTrips().execute();
                                myTimer.cancel();
                                myTimer.purge();
                            }
                        }
                    });
                }
            }, 0, 2000);
        } else {
            new GetSavedTrips().execute();
            new GetRecentTrips().execute();
        }


    }

    /**
     * Sends one delete request whose value is the JSON text built by the adapter, for example
     * {"favourite":"7"} for trip id 7. By the time it runs, the row has already been taken off the
     * list.
     */
    private class deleteFavourite extends AsyncTask<String, String, String> {

        private JSONObject json2;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... arg) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("deleteFavourite", arg[0]));
            params.add(new BasicNameValuePair("session", username));

            JSONParser jsonParser = new JSONParser();
            json2 = jsonParser.makeHttpRequest(url_savedTrips, "POST", params);

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Stays 0 when there is no response or no readable success field, so only an explicit
            // success of 1 shows the toast and every other outcome is silent.
            int success = 0;
            if (json2 != null) {
                try {
                    success = json2.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (success == 1) {
                Toast.makeText(SavedTripsActivity.this, "Favourite deleted successfully.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Renders one Trip per row. The filtered list is the same object as the unfiltered one and as
     * the activity list passed in, so a removal here also shrinks tripList or tripList2.
     */
    private class TripAdapter extends BaseAdapter {

        private Context context;
        private List<Trip> itemsModelList;
        private List<Trip> itemsModelListFiltered;
        /**
         * Shared by every click handler; each click overwrites both before building its intent.
         */
        private Town townOrigin, townDest;

        public TripAdapter(List<Trip> itemsModelList, Context context) {
            this.itemsModelList = itemsModelList;
            this.itemsModelListFiltered = itemsModelList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return itemsModelListFiltered != null ? itemsModelListFiltered.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return itemsModelListFiltered.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call and convertView is not reused, so the
            // listeners below always capture this call's position.
            View view = null;
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_trips, null);

            final TextView townID, townName, type, icon, leaveLater;

            townID = view.findViewById(R.id.tripID);
            townName = view.findViewById(R.id.trip);
            type = view.findViewById(R.id.type);
            icon = view.findViewById(R.id.icon);
            leaveLater = view.findViewById(R.id.leaveLater);

            // Set data to the TextView
            townID.setText(Integer.toString(itemsModelListFiltered.get(position).getId()));

            // Type codes: 1 is home-office, 2 is home-school, 3 is a favourite showing its towns
            // with a star, 0 is a recent trip with a history icon. Any other code leaves the label
            // and icon unset.
            if (itemsModelListFiltered.get(position).getTripType().equals("1")) {
                townName.setText("Home - Office");
                icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_work_black_24dp, 0, 0, 0);
            } else if (itemsModelListFiltered.get(position).getTripType().equals("2")) {
                townName.setText("Home - School");
                icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_school_black_24dp, 0, 0, 0);
            } else if (itemsModelListFiltered.get(position).getTripType().equals("3")) {
                townName.setText(itemsModelListFiltered.get(position).getStartTown() + " - " + itemsModelListFiltered.get(position).getEndTown());
                icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_star_border_black_24dp, 0, 0, 0);
            } else if (itemsModelListFiltered.get(position).getTripType().equals("0")) {
                townName.setText(itemsModelListFiltered.get(position).getStartTown() + " - " + itemsModelListFiltered.get(position).getEndTown());
                icon.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_history_black_24dp, 0, 0, 0);
            }

            // A negative id marks an add placeholder: it gets the pink Add label and no
            // leave-later, edit or delete action.
            if (itemsModelListFiltered.get(position).getId() < 0) {
                type.setText("Add");
                type.setTextColor(Color.parseColor("#FF4081"));
            } else {
                leaveLater.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_watch_later_black_24dp, 0, 0, 0);
                leaveLater.setTag(position);
                // Opens the town-to-town planner with leaveType 1 and redirect set, passing only
                // the id and name of each town; the remaining Town fields are empty strings.
                // Integer.parseInt throws if a stored town id is not numeric.
                leaveLater.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        int type = Integer.parseInt(itemsModelListFiltered.get(position).getTripType());
                        townOrigin = new Town(Integer.parseInt(itemsModelListFiltered.get(position).getStartTownID()), itemsModelListFiltered.get(position).getStartTown(), "", "", "", "", "", "", "");
                        townDest = new Town(Integer.parseInt(itemsModelListFiltered.get(position).getEndTownID()), itemsModelListFiltered.get(position).getEndTown(), "", "", "", "", "", "", "");

                        Intent i = new Intent(SavedTripsActivity.this, BusStartEndTownsActivity.class);
                        i.putExtra("leaveType", 1);
                        i.putExtra("townOrigin", townOrigin);
                        i.putExtra("townDest", townDest);
                        i.putExtra("redirect", true);
                        startActivity(i);

                    }
                });

                // Home-office and home-school rows with a positive id get an edit button that
                // opens SaveBusTripsActivity in edit mode with the type code; id 0 gets no button.
                if (itemsModelListFiltered.get(position).getTripType().equals("1") || (itemsModelListFiltered.get(position).getTripType().equals("2"))) {
                    if (itemsModelListFiltered.get(position).getId() > 0) {
                        type.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_black_24dp, 0, 0, 0);
                        type.setTag(position);
                        type.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                int type = Integer.parseInt(itemsModelListFiltered.get(position).getTripType());
                                townOrigin = new Town(Integer.parseInt(itemsModelListFiltered.get(position).getStartTownID()), itemsModelListFiltered.get(position).getStartTown(), "", "", "", "", "", "", "");
                                townDest = new Town(Integer.parseInt(itemsModelListFiltered.get(position).getEndTownID()), itemsModelListFiltered.get(position).getEndTown(), "", "", "", "", "", "", "");

                                Intent i = new Intent(SavedTripsActivity.this, SaveBusTripsActivity.class);
                                i.putExtra("type", type);
                                i.putExtra("feature", "edit");
                                i.putExtra("townOrigin", townOrigin);
                                i.putExtra("townDest", townDest);
                                startActivity(i);
                            }
                        });
                    }
                } else if (itemsModelListFiltered.get(position).getTripType().equals("3")) {
                    // Only favourites (type 3) get a delete button; recent trips have no second
                    // action.
                    type.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete_black_24dp, 0, 0, 0);
                    type.setTag(position);
                    type.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Delete entry
                            AlertDialog.Builder alert = new AlertDialog.Builder(SavedTripsActivity.this);
                            alert.setTitle("Delete entry");
                            alert.setMessage("Are you sure you want to delete?");
                            alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    JSONObject deleteItem = new JSONObject();
                                    try {
                                        // The id goes in as a string inside a JSON object whose
                                        // text becomes the request value.
                                        deleteItem.put("favourite", Integer.toString(itemsModelListFiltered.get(position).getId()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Delete function
                                    new deleteFavourite().execute(String.valueOf(deleteItem));

                                    // Removed without waiting for the server's answer.
                                    // notifyDataSetChanged rebuilds every row, so rows below the
                                    // removed one capture their new, one-lower positions.
                                    itemsModelListFiltered.remove(position);
                                    notifyDataSetChanged();
                                }
                            });

                            alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            alert.show();
                        }
                    });
                }
            }

            // Tapping a real trip (id above 0) shows its arrival details with leaveType 0 and the
            // app type. Otherwise SaveBusTripsActivity opens in add mode: id -1 gives type 1, -2
            // gives type 2, and any other id of 0 or below gives type 0.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int type = 0;
                    if (itemsModelListFiltered.get(position).getId() > 0) {
                        townOrigin = new Town(Integer.parseInt(itemsModelListFiltered.get(position).getStartTownID()), itemsModelListFiltered.get(position).getStartTown(), "", "", "", "", "", "", "");
                        townDest = new Town(Integer.parseInt(itemsModelListFiltered.get(position).getEndTownID()), itemsModelListFiltered.get(position).getEndTown(), "", "", "", "", "", "", "");

                        Intent i = new Intent(SavedTripsActivity.this, BusRouteArrivalDetailsActivity.class);
                        i.putExtra("townOrigin", townOrigin);
                        i.putExtra("townDest", townDest);
                        i.putExtra("leaveType", 0);
                        i.putExtra("typeApp", appType);
                        startActivity(i);
                    } else {

                        if (itemsModelListFiltered.get(position).getId() == -1) {
                            //home - office
                            type = 1;
                        } else if (itemsModelListFiltered.get(position).getId() == -2) {
                            //home - school
                            type = 2;

                        }

                        Intent i = new Intent(SavedTripsActivity.this, SaveBusTripsActivity.class);
                        i.putExtra("type", type);
                        i.putExtra("feature", "add");
                        startActivity(i);

                    }
                }
            });

            return view;
        }
    }

    /**
     * Loads the recent-trips list into listViewTrip2 behind a cancelable progress dialog.
     */
    private class GetRecentTrips extends AsyncTask<String, String, String> {

        private TripAdapter tripAdapter2;
        private ProgressDialog pDialog;
        private JSONObject json2;

        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(SavedTripsActivity.this);
            pDialog.setMessage("Loading..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        protected String doInBackground(String... arg) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("recentTrips", ""));
            params.add(new BasicNameValuePair("session", username));

            JSONParser jsonParser = new JSONParser();
            json2 = jsonParser.makeHttpRequest(url_savedTrips, "POST", params);

            if (json2 != null) {
                try {
                    JSONArray tripArray = json2.getJSONArray("trips");

                    // Cleared only after the trips array is read, so a reply without it keeps the
                    // previous entries; a parse error part way through keeps the trips added so
                    // far.
                    tripList2.clear();
                    for (int i = 0; i < tripArray.length(); i++) {
                        JSONObject tripObj = (JSONObject) tripArray.get(i);
                        Trip trip = new Trip(tripObj.getInt("id"), tripObj.getString("startTownID"), tripObj.getString("endTownID"), tripObj.getString("startTown"), tripObj.getString("endTown"), tripObj.getString("type"));

                        tripList2.add(trip);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("JSON Data", "Didn't receive any data from server!");
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog was created in onPreExecute, so it always exists here. A screen left while
            // loading has lost the dialog's window already.
            if (!isDestroyed()) pDialog.dismiss();

            // The adapter is bound even when the request failed, showing whatever tripList2 holds,
            // which is empty on the first load.
            tripAdapter2 = new TripAdapter(tripList2, SavedTripsActivity.this);
            listViewTrip2.setAdapter(tripAdapter2);
            tripAdapter2.notifyDataSetChanged();
        }
    }

    /**
     * Same request and parsing as GetRecentTrips but with the savedTrips key, filling tripList for
     * the upper list and showing no progress dialog.
     */
    private class GetSavedTrips extends AsyncTask<String, String, String> {

        private JSONObject json2;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... arg) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("savedTrips", ""));
            params.add(new BasicNameValuePair("session", username));

            JSONParser jsonParser = new JSONParser();
            json2 = jsonParser.makeHttpRequest(url_savedTrips, "POST", params);

            if (json2 != null) {
                try {
                    JSONArray tripArray = json2.getJSONArray("trips");

                    // As in GetRecentTrips, a reply without a trips array leaves the earlier
                    // contents untouched.
                    tripList.clear();
                    for (int i = 0; i < tripArray.length(); i++) {
                        JSONObject tripObj = (JSONObject) tripArray.get(i);
                        Trip trip = new Trip(tripObj.getInt("id"), tripObj.getString("startTownID"), tripObj.getString("endTownID"), tripObj.getString("startTown"), tripObj.getString("endTown"), tripObj.getString("type"));

                        tripList.add(trip);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("JSON Data", "Didn't receive any data from server!");
            }

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Binding happens here because views may only be touched on the main thread, after
            // doInBackground has filled the list.
            tripAdapter = new TripAdapter(tripList, SavedTripsActivity.this);
            listViewTrip.setAdapter(tripAdapter);
            tripAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The offline poll stops with the screen.
        if (myTimer != null) myTimer.cancel();
    }
}
