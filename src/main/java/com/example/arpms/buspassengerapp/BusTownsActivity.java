package com.example.arpms.buspassengerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SearchView;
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
 * Activity shows the town list of a selected route with the next arrival times at each town
 */
public class BusTownsActivity extends Activity {
    private ProgressDialog pDialog;
    private SearchView search_view;
    private TownsAdapter townAdapter;
    private ListView listView;
    List<Town> townList;

    private Button directionBtn;
    private String url_Towns, server_url;
    private String direction, selectedTime, selectedDate;
    private JSONObject routes; //JSON object to store the details to request town details server file
    BusArrivalDetails route; // Store BusArrivalDetails object for selected route

    private Config config;
    Boolean isInternetPresent = false; // Boolean flag for checking the network status

    private int leaveType; // Keeps a value 0 if user selects current time/date, otherwise user has selected custom time/date

    // Initiate TextView objects to update  the content of the UI elements
    private TextView routeNoTView,startLocTView,firstDepartureTView, secondDepartureTView, thirdDepartureTView ;

    private boolean dialogShown;
    private String description;
    private ConnectionDetector connectionDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Initiate the layout and show
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_towns);

        connectionDetector = new ConnectionDetector(getApplicationContext());
        isInternetPresent = connectionDetector.isConnectingToInternet(); // get Internet status

        // get the details regarding UI elements
        search_view = findViewById(R.id.search_view);
        listView = findViewById(R.id.listview2);
        routeNoTView = findViewById(R.id.routeNo);
        startLocTView = findViewById(R.id.start);
        directionBtn = findViewById(R.id.direction);
        firstDepartureTView = findViewById(R.id.firstDepart);
        secondDepartureTView = findViewById(R.id.secondDepart);
        thirdDepartureTView = findViewById(R.id.thirdDepart);

        //Intent starts this activity
        Intent intent = getIntent();
        route = (BusArrivalDetails) intent.getSerializableExtra("route");
        direction = route.getDirection(); // get Direction value of default selected route in the spinner
        // leaveType arrives as a serializable Integer; the cast unboxes it, so the caller must
        // always supply it or onCreate fails here.
        leaveType =(Integer) intent.getSerializableExtra("leaveType");

        // With leaveType 0 the time and date stay null and are still put into the request below.
        if(leaveType!=0){ // Check whether the user has selected custom time/date
            selectedTime = intent.getStringExtra("selectedTime");
            selectedDate = intent.getStringExtra("selectedDate");
        }

        // Update the main details of the bus
        routeNoTView.setText("Route : "+route.getRoute());
        startLocTView.setText(route.getStartLocation()+" - "+route.getEndLocation());


        config = new Config(getApplicationContext()); //get the server url
        server_url = config.getFullPath(); // get the complete url
        url_Towns = server_url + "BT_getTownsPassenger.php"; //get the url to the file


        townList = new ArrayList<Town>(); // Create an array list to store town details

        if(!isInternetPresent) Toast.makeText(BusTownsActivity.this, "Network Unavailable", Toast.LENGTH_LONG).show(); // if internet is unavailable an alert message is showed
        else {
            // store necessary details required to get towns
            buildRoutes();
            // Call the GetTowns class to load arrival details of each stop in a separate thread
            new GetTowns().execute(String.valueOf(routes));
        }


        // Add filter listener to the search field so that it can search the content by the user input
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // The network flag is read once in onCreate, so this check does not notice
                // connectivity that changes later.
                if(!isInternetPresent) Toast.makeText(BusTownsActivity.this, "Network Unavailable", Toast.LENGTH_LONG).show();
                else{ // Filter towns in town list view
                    if (townAdapter == null) {
                        Toast.makeText(BusTownsActivity.this, "No records to search", Toast.LENGTH_LONG).show();
                    } else {
                        // Filtering runs on a worker thread and the result arrives in
                        // publishResults, so the list may update slightly after the keystroke.
                        townAdapter.getFilter().filter(newText);
                    }
                }
                return false;
            }
        });

        ////////////////////////// Direction button //////////////////////////////////////
        directionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On clicking the direction, user can change the direction of the town list
                if(direction.equals("fromStart")){ // Check the current direction
                    direction = "fromEnd"; // update the direction

                    // Update the UI text details
                    startLocTView.setText(route.getEndLocation()+" - "+route.getStartLocation());

                }
                else{
                    direction = "fromStart";
                    startLocTView.setText(route.getStartLocation()+" - "+route.getEndLocation());
                }
                // Request to get the towns with altered direction information
                buildRoutes();

                // The direction text is flipped before this check, so without a network the header
                // shows the new direction while the list keeps the old one.
                if(!isInternetPresent) Toast.makeText(BusTownsActivity.this, "Network Unavailable", Toast.LENGTH_LONG).show();
                else new GetTowns().execute(String.valueOf(routes)); // call the getTowns async task to load town details
            }
        });
        //////////////////////////////////////////////////////////////////////////////////////

        //////////////////////////// Close button function ///////////////////////////////////
        Button closeBtn = findViewById(R.id.close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAffinity();
            }
        });
        //////////////////////////////////////////////////////////////////////////////////////


        ///////////////////////////////  Refresh Button ///////////////////////////////////
        Button refreshBtn = findViewById(R.id.refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh button functionality is to refresh the town list
                new GetTowns().execute(String.valueOf(routes));
            }

        });
        //////////////////////////////////////////////////////////////////////////////////////



    }

    // Build the request for the route's towns in the current direction, with the chosen time and date
    private void buildRoutes() {
        routes = new JSONObject();
        // The route ID is sent as a string while leaveType is sent as a number.
        try {
            routes.put("route", Integer.toString(route.getRouteID()));
            routes.put("direction", direction);
            routes.put("leaveType", leaveType);
            routes.put("selectedTime", selectedTime);
            routes.put("selectedDate", selectedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // This town details adapter is used to set town details in to list view UI and filter the list content based on user input
    public class TownsAdapter extends BaseAdapter implements Filterable {
        /**
         * The full list and the filtered view start out as the same list object; filtering later
         * swaps only the filtered reference.
         */
        private List<Town> itemsModelList;
        private List<Town> itemsModelListFiltered;
        private Context context;

        public TownsAdapter(List<Town> itemsModelList, Context context) {
            this.itemsModelList = itemsModelList;
            this.itemsModelListFiltered = itemsModelList;
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null filtered list counts as empty rather than failing.
            return itemsModelListFiltered != null ? itemsModelListFiltered.size() : 0;
        }

        @Override
        public Object getItem(int pos) {
            return itemsModelListFiltered.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        // Set town details in the list view
        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and the recycled view is ignored, so each row
            // is built from scratch.
            View layout = inflater.inflate(R.layout.list_item_towns, null);
            TextView townID = layout.findViewById(R.id.townID);
            TextView townName = layout.findViewById(R.id.town);
            TextView townDistance = layout.findViewById(R.id.distance);
            TextView firstArrival = layout.findViewById(R.id.firstArrival);
            TextView secondArrival = layout.findViewById(R.id.secondArrival);
            TextView thirdArrival = layout.findViewById(R.id.thirdArrival);


            // with respect to the position set the view content from the textview
            townID.setText(Integer.toString(itemsModelListFiltered.get(pos).getId()));
            townName.setText(itemsModelListFiltered.get(pos).getTown());
            townDistance.setText(itemsModelListFiltered.get(pos).getDistance()+"km");
            firstArrival.setText(itemsModelListFiltered.get(pos).getFirstArrival());
            secondArrival.setText(itemsModelListFiltered.get(pos).getSecondArrival());
            thirdArrival.setText(itemsModelListFiltered.get(pos).getThirdArrival());

            // change the text color based on whether the bus is there in the stop or not
            if(itemsModelListFiltered.get(pos).getFirstArrivalType().equals("SCHEDULE"))firstArrival.setTextColor(Color.BLACK);
            if(itemsModelListFiltered.get(pos).getSecondArrivalType().equals("SCHEDULE"))secondArrival.setTextColor(Color.parseColor("#696969"));
            if(itemsModelListFiltered.get(pos).getThirdArrivalType().equals("SCHEDULE"))thirdArrival.setTextColor(Color.BLACK);


            return layout;
        }

        // Filter the town when search the item
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults filterResults = new FilterResults();
                    // An empty or null query restores the full list, so clearing the search box
                    // shows every town again.
                    if (constraint != null && constraint.length()!=0) {
                        List<Town> resultsModel = new ArrayList<>();
                        String searchStr = constraint.toString().toLowerCase();

                        // gets the lowercase of the input from search box and compare with the towns available and filter in searched results
                        for(Town itemsModel:itemsModelList){
                            // Matching is a case-insensitive substring test, so "an" matches both
                            // "Kandy" and "Anuradhapura".
                            if(itemsModel.getTown().toLowerCase().contains(searchStr)){
                                resultsModel.add(itemsModel);
                            }
                            // The count and values are set inside the loop, so when the full list
                            // is empty they stay unset and the filtered list becomes null, which
                            // getCount treats as zero.
                            filterResults.count = resultsModel.size();
                            filterResults.values = resultsModel;
                        }
                    } else { // if no text exists for searching, set default
                        filterResults.count = itemsModelList.size();
                        filterResults.values = itemsModelList;

                    }
                    return filterResults;
                }


                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    itemsModelListFiltered = (List<Town>) results.values;
                    notifyDataSetChanged();

                }
        };
        return filter;
        }

    }

    // Get the town list based on the source and destination in parallel thread with loading dialog
    private class GetTowns extends AsyncTask<String, String, String> {
        private JSONObject json2;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(BusTownsActivity.this);
            pDialog.setMessage("Loading.");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show(); // show the loading dailog

        }

        @Override
        protected String doInBackground(String... arg) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("json", arg[0]));
            JSONParser jsonParser = new JSONParser();
            // This runs off the UI thread; the adapter is only rebuilt in onPostExecute on the UI
            // thread.
            json2 = jsonParser.makeHttpRequest(url_Towns, "POST", params); // get the towns json response from server

            Log.e("Response2: ", "> " + json2);

            if (json2 != null) {
                try {

                    // Getting JSON Array
                    JSONArray townArray = json2.getJSONArray("towns");

                    // start a new town list, leaving the one the shown adapter holds alone
                    townList = new ArrayList<Town>();
                    // looping through All townArray
                    for (int i = 0; i < townArray.length(); i++) {
                        JSONObject townObj = (JSONObject) townArray.get(i);
                        // Every field is required; one missing key aborts the loop and keeps only
                        // the towns read before it.
                        Town stop = new Town(townObj.getInt("id"), townObj.getString("town"), townObj.getString("distance"),  townObj.getString("arrival1"),  townObj.getString("arrival2"), townObj.getString("arrival3"), townObj.getString("arrivalType1"), townObj.getString("arrivalType2"), townObj.getString("arrivalType3"));
                        // add the town to the array list
                        townList.add(stop);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("JSON Data", "Didn't receive any data from server!");
            }

            return null;
        }
        // Once done with the previous process, need to load the town towns list in the list view
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog, unless the screen was left and its window is gone
            if (!isDestroyed()) pDialog.dismiss();

            // A new adapter is made over the newly loaded townList after each load, which also drops
            // any active search filter.
            townAdapter = new TownsAdapter(townList, BusTownsActivity.this); // Create an adapter to set towns in the list view
            listView.setAdapter(townAdapter); // set the adapter on the town list view
            townAdapter.notifyDataSetChanged(); // update the data set of the town list

            // Get the departure times from JSON response and set in main UI textviews
            if (json2 != null) {
                try {
                    JSONObject departures = json2.getJSONObject("departureTimes");

                    firstDepartureTView.setText(departures.getString("departure1"));
                    secondDepartureTView.setText(departures.getString("departure2"));
                    thirdDepartureTView.setText(departures.getString("departure3"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

    }

}
