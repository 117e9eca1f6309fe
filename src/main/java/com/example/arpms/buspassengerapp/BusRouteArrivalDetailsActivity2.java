/*
 * Shows live bus arrivals for a two-leg trip: origin to a connecting town, then connecting town to
 * destination. onCreate reads the towns and departure choice from the launching intent and builds
 * one JSON query per leg. It then starts one background task per leg; both post to the same server
 * script. Each task parses the returned "busArrivals" array into its own list field and, back on
 * the UI thread, wraps that list in a fresh adapter for its own list view. The adapter draws up to
 * three arrival times per route and marks times earlier than the current clock as "Next Day". The
 * refresh button reruns both tasks with the same query objects.
 */
package com.example.arpms.buspassengerapp;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Java class name and the layout it loads carry the "2" suffix; the two-list layout is what
 * matches the connecting-town trip.
 */
public class BusRouteArrivalDetailsActivity2 extends AppCompatActivity  {

    private String url_BusArrivals;

    private ProgressDialog pDialog;

    /**
     * Rows for the first leg (origin to connecting town). A completed GetBusArrivalDetails task
     * replaces this list, and the same task then hands it to a new adapter.
     */
    List<BusArrivalDetails> busArrivalList;
    /**
     * Rows for the second leg (connecting town to destination), replaced and shown by
     * GetBusArrivalDetails2 in the same way.
     */
    List<BusArrivalDetails> busArrivalList2;

    private BusArrivalAdapter busArrivalsAdapter;
    private BusArrivalAdapter busArrivalsAdapter2;

    /**
     * Checked once in onCreate; when false, neither query object is built and no task is started.
     */
    Boolean isInternetPresent;
    private ConnectionDetector cd;
    private ListView listView;
    private ListView listView2;

    private TextView detail;

    private String direction;
    private Town town;
    private Town townDest;
    private Town townConnect;
    /**
     * Zero means leave now; any other value means the intent also carries a chosen date and time.
     */
    private int leaveType;
    private String selectedTime;
    private String selectedDate;
    private JSONObject townObj;
    private JSONObject townObj2;
    private TextView townTView;
    private TextView townTView2;
    private TextView timeTView;
    private String username;
    private String server_url;
    private Config config;
    /**
     * Starts false, so the first GetBusArrivalDetails2 run shows the progress dialog; after its
     * onPostExecute sets this true, refreshes run without a dialog.
     */
    private boolean dialogShown;
    private SessionManager session;

    /**
     * Parses "HH:mm" text into dates that differ only by time of day, so arrival and current times
     * can be compared with before(). It is used only through parseDate.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busroute_arrival_details2);

        isInternetPresent = false;

        // session manager
        session = new SessionManager(getApplicationContext());

        // validates if the user is already logged in or not
        session.checkLogin();

        // getting user name from the session
        username = session.getUserDetails().get("name");

        Intent intent = getIntent();
        town = (Town) intent.getSerializableExtra("townOrigin");
        townDest = (Town) intent.getSerializableExtra("townDest");
        townConnect = (Town) intent.getSerializableExtra("townConnect");

        direction = intent.getStringExtra("direction");
        // The cast unboxes the extra, so the starting intent must put "leaveType" as an Integer; a
        // missing extra makes this line throw.
        leaveType = (int) intent.getSerializableExtra("leaveType");

        timeTView = findViewById(R.id.datetime);

        // For leave now the two fields stay null, and the label shows no date or time.
        if(leaveType != 0){
            selectedTime = intent.getStringExtra("selectedTime");
            selectedDate = intent.getStringExtra("selectedDate");

            timeTView.setText("Leaving : " + selectedDate + " " + selectedTime);
        }
        else{
            timeTView.setText("Leaving Now");
        }

        townTView = findViewById(R.id.town);
        // All three towns are read without null checks, so the intent must supply origin,
        // destination and connecting town.
        townTView.setText(town.getTown() + " - " + townConnect.getTown());

        townTView2 = findViewById(R.id.town2);
        townTView2.setText(townConnect.getTown() + " - " + townDest.getTown());

        listView = findViewById(R.id.listview); //get the list view
        listView2 = findViewById(R.id.listview2); //get the list view

        detail = findViewById(R.id.detail);

        cd = new ConnectionDetector(getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet(); // check network connection

        // getting server url from configuration file
        config = new Config(getApplicationContext());
        server_url = config.getFullPath();

        // Both legs use this single endpoint and differ only in the query they send.
        url_BusArrivals = server_url + "BT_getBusArrivalsPassenger.php";

        busArrivalList = new ArrayList<BusArrivalDetails>();
        busArrivalList2 = new ArrayList<BusArrivalDetails>();

        // With no connection only a toast is shown, and townObj and townObj2 stay null.
        if (!isInternetPresent) {
            //If network is unavailable
            Toast.makeText(this, "Network Unavailable", Toast.LENGTH_LONG).show();
        } else {
            townObj = new JSONObject();
            try {
                // Town ids go out as strings, while leaveType goes out as a JSON number.
                townObj.put("town", Integer.toString(town.getId()));
                townObj.put("direction", direction);
                townObj.put("townDest", Integer.toString(townConnect.getId()));
                townObj.put("leaveType", leaveType);
                // For leave now selectedTime and selectedDate are null, and Android's
                // JSONObject.put with a null value removes the key, so the server gets no time or
                // date fields.
                townObj.put("selectedTime", selectedTime);
                townObj.put("selectedDate", selectedDate);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            townObj2 = new JSONObject();
            try {
                // The second leg's query starts at the connecting town and ends at the final
                // destination; direction and time fields are the same as in the first leg.
                townObj2.put("town", Integer.toString(townConnect.getId()));
                townObj2.put("direction", direction);
                townObj2.put("townDest", Integer.toString(townDest.getId()));
                townObj2.put("leaveType", leaveType);
                townObj2.put("selectedTime", selectedTime);
                townObj2.put("selectedDate", selectedDate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Loading Bus Arrivals in Background Thread
            new GetBusArrivalDetails().execute(String.valueOf(townObj));

            // Loading Bus Arrivals in Background Thread
            new GetBusArrivalDetails2().execute(String.valueOf(townObj2));
        }

        final Button btnClose = findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i =new Intent(getApplicationContext(), PassengerMainActivity.class);
                // CLEAR_TOP removes the activities above an existing PassengerMainActivity
                // instance, including this screen; the EXIT flag is read by that activity.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("EXIT", true);
                startActivity(i);
            }
        });

        final Button refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click needs new task objects, because an AsyncTask instance can run only
                // once.
                new GetBusArrivalDetails().execute(String.valueOf(townObj));
                new GetBusArrivalDetails2().execute(String.valueOf(townObj2));
                // The toast appears as soon as both tasks are started, not after their results
                // arrive.
                Toast.makeText(BusRouteArrivalDetailsActivity2.this, "Arrival time has been updated.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each instance renders one leg's rows. It keeps the full list plus the list currently shown,
     * and the filter swaps between them.
     */
    private class BusArrivalAdapter extends BaseAdapter implements Filterable {
        private List<BusArrivalDetails> itemsModelList;
        private List<BusArrivalDetails> itemsModelListFiltered;
        private Context context;

        public BusArrivalAdapter(List<BusArrivalDetails> itemsModelList, Context context) {
            this.itemsModelList = itemsModelList;
            // At first both fields point to the same list, so every row is shown until a filter
            // publishes a different list.
            this.itemsModelListFiltered = itemsModelList;
            this.context = context;
        }

        public int getCount() {
            return itemsModelListFiltered.size();
        }

        public Object getItem(int position) {
            return itemsModelListFiltered.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row view is inflated for every position. All text comes from the filtered list, so
         * positions match what getCount reports.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = mInflater.inflate(R.layout.list_item_busarrivals, null);

            TextView routeID = view.findViewById(R.id.routeID);
            TextView route = view.findViewById(R.id.routeNo);
            TextView firstArrival = view.findViewById(R.id.firstArrival);
            TextView secondArrival = view.findViewById(R.id.secondArrival);
            TextView thirdArrival = view.findViewById(R.id.thirdArrival);

            TextView location = view.findViewById(R.id.location);
            TextView description = view.findViewById(R.id.description);

            TextView firstDay = view.findViewById(R.id.firstday);
            TextView secondDay = view.findViewById(R.id.secondDay);
            TextView thirdDay = view.findViewById(R.id.thirdDay);

            routeID.setText(Integer.toString(itemsModelListFiltered.get(position).getRouteID()));
            route.setText(itemsModelListFiltered.get(position).getRoute());

            firstArrival.setText(itemsModelListFiltered.get(position).getFirstBusArrival());
            secondArrival.setText(itemsModelListFiltered.get(position).getSecondBusArrival());
            thirdArrival.setText(itemsModelListFiltered.get(position).getThirdBusArrival());

            location.setText(itemsModelListFiltered.get(position).getStartLocation() + " - "
                    + itemsModelListFiltered.get(position).getEndLocation());

            // The current hour and minute are joined without padding, for example 9:05 becomes
            // "9:5". The HH:mm pattern still reads this back as 09:05 when parsing.
            Calendar rightNow = Calendar.getInstance();
            int hour = rightNow.get(Calendar.HOUR_OF_DAY);
            int minute = rightNow.get(Calendar.MINUTE);

            Date currentTime = parseDate(hour + ":" + minute);
            Date firstArrivalTime = parseDate(itemsModelListFiltered.get(position).getFirstBusArrival());
            Date secondArrivalTime = parseDate(itemsModelListFiltered.get(position).getSecondBusArrival());
            Date thirdArrivalTime = parseDate(itemsModelListFiltered.get(position).getThirdBusArrival());

            // An empty arrival skips the comparison, so no label is set. Example: at 14:30 an
            // arrival of "13:45" parses earlier than the current time, so its label reads "Next
            // Day".
            if (!itemsModelListFiltered.get(position).getFirstBusArrival().equals("")
                    && firstArrivalTime.before(currentTime)) {
                firstDay.setText("Next Day");
            }

            if (!itemsModelListFiltered.get(position).getSecondBusArrival().equals("")
                    && secondArrivalTime.before(currentTime)) {
                secondDay.setText("Next Day");
            }

            if(!itemsModelListFiltered.get(position).getThirdBusArrival().equals("")
                    && thirdArrivalTime.before(currentTime)){
                thirdDay.setText("Next Day");
            }

            // Only arrivals typed "SCHEDULE" get an explicit colour, black or a fixed grey; any
            // other type keeps the colour from the row layout.
            if (itemsModelListFiltered.get(position).getFirstArrivalType().equals("SCHEDULE")) {
                firstArrival.setTextColor(Color.BLACK);
            }
            if (itemsModelListFiltered.get(position).getSecondArrivalType().equals("SCHEDULE")) {
                secondArrival.setTextColor(Color.parseColor("#696969"));
            }

            if (itemsModelListFiltered.get(position).getThirdArrivalType().equals("SCHEDULE")) {
                thirdArrival.setTextColor(Color.BLACK);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    Intent i =new Intent(context, BusTownsActivity.class);
                    // The row's data object and the trip settings go to the next screen, so it can
                    // repeat the same time and direction query.
                    i.putExtra("route",itemsModelListFiltered.get(position));
                    i.putExtra("leaveType", leaveType);
                    i.putExtra("selectedTime", selectedTime);
                    i.putExtra("selectedDate", selectedDate);
                    i.putExtra("direction", direction);
                    startActivity(i);
                }
            });

            return view;
        }

        /**
         * Each call returns a new Filter. Its matching runs in performFiltering, and the chosen
         * list is applied in publishResults, which also redraws the list.
         */
        public Filter getFilter() {
            Filter filter = new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    itemsModelListFiltered = (List<BusArrivalDetails>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // An empty or null constraint restores the full list rather than showing
                    // nothing.
                    if (constraint == null || constraint.length() == 0) {
                        filterResults.count = itemsModelList.size();
                        filterResults.values = itemsModelList;
                    } else {
                        List<BusArrivalDetails> resultsModel = new ArrayList<>();
                        String searchStr = constraint.toString().toLowerCase();

                        for (BusArrivalDetails itemsModel : itemsModelList) {
                            // Matching is case-insensitive and by substring on the route text; for
                            // example "12" matches routes "12A" and "112".
                            if (itemsModel.getRoute().toLowerCase().contains(searchStr)) {
                                resultsModel.add(itemsModel);
                            }
                            filterResults.count = resultsModel.size();
                            filterResults.values = resultsModel;
                        }
                    }
                    return filterResults;
                }
            };
            return filter;
        }
    }

    /**
     * Loads the second leg. It is also the only task that shows and dismisses the progress dialog.
     */
    private class GetBusArrivalDetails2 extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A dialog is built and shown only before the first load has finished.
            if(!dialogShown){
                pDialog = new ProgressDialog(BusRouteArrivalDetailsActivity2.this);
                pDialog.setMessage("Loading.");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                pDialog.show();
            }
        }

        /**
         * Runs off the UI thread and always returns null; the parsed rows reach onPostExecute
         * through the busArrivalList2 field.
         */
        protected String doInBackground(String... arg) {

            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // The whole leg query is sent as one JSON string in the "arrivalTime" parameter, next
            // to the session user name.
            params.add(new BasicNameValuePair("arrivalTime", arg[0]));
            params.add(new BasicNameValuePair("session", username));

            //Make connection request
            JSONParser jsonParser = new JSONParser();
            // A null result, checked next, means no usable response; in that case the previous
            // list is kept and shown again.
            JSONObject json2 = jsonParser.makeHttpRequest(url_BusArrivals, "POST", params);

            if (json2 != null) {
                try {
                    JSONArray arrivalArray = json2.getJSONArray("busArrivals");
                    // A new list is started only after "busArrivals" is read successfully, so the
                    // shown adapter keeps its own. A response without that key keeps the previous
                    // rows, and a failure partway through the loop leaves a partial list.
                    busArrivalList2 = new ArrayList<BusArrivalDetails>();

                    for (int i = 0; i < arrivalArray.length(); i++) {
                        JSONObject arrivalObj = (JSONObject) arrivalArray.get(i);
                        BusArrivalDetails arrival = new BusArrivalDetails(arrivalObj.getInt("id"),
                                arrivalObj.getString("route"), arrivalObj.getString("arrival1"),
                                arrivalObj.getString("arrival2"), arrivalObj.getString("arrival3"),
                                arrivalObj.getString("startlocation"), arrivalObj.getString("endlocation"),
                                arrivalObj.getString("direction"), arrivalObj.getString("arrivalType1"),
                                arrivalObj.getString("arrivalType2"), arrivalObj.getString("arrivalType3"));
                        busArrivalList2.add(arrival);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("JSON Data", "Didn't receive any data from server!");
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground, so the views and list fields can be touched
         * here.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(!dialogShown){
                // A screen left while loading has lost the dialog's window already.
                if (!isDestroyed()) pDialog.dismiss();
                dialogShown = true;
            }
            // Set up results
            busArrivalsAdapter2 = new BusArrivalAdapter(busArrivalList2, BusRouteArrivalDetailsActivity2.this);
            // A new adapter is set on every run instead of updating the old one, because the task
            // has replaced the list object.
            listView2.setAdapter(busArrivalsAdapter2);
        }
    }

    /**
     * Loads the first leg. It does the same parsing as GetBusArrivalDetails2 but writes
     * busArrivalList and shows no dialog.
     */
    private class GetBusArrivalDetails extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Apart from the list field it fills, the steps, error handling and null return match
         * GetBusArrivalDetails2.doInBackground.
         */
        protected String doInBackground(String... arg) {

            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("arrivalTime", arg[0]));
            params.add(new BasicNameValuePair("session", username));

            //Make connection request
            JSONParser jsonParser = new JSONParser();
            JSONObject json2 = jsonParser.makeHttpRequest(url_BusArrivals, "POST", params);

            if (json2 != null) {
                try {
                    JSONArray arrivalArray = json2.getJSONArray("busArrivals");
                    // A new list is started only after "busArrivals" is read successfully, so the
                    // shown adapter keeps its own. A response without that key keeps the previous
                    // rows, and a failure partway through the loop leaves a partial list.
                    busArrivalList = new ArrayList<BusArrivalDetails>();

                    for (int i = 0; i < arrivalArray.length(); i++) {
                        JSONObject arrivalObj = (JSONObject) arrivalArray.get(i);
                        BusArrivalDetails arrival = new BusArrivalDetails(arrivalObj.getInt("id"),
                                arrivalObj.getString("route"), arrivalObj.getString("arrival1"),
                                arrivalObj.getString("arrival2"), arrivalObj.getString("arrival3"),
                                arrivalObj.getString("startlocation"), arrivalObj.getString("endlocation"),
                                arrivalObj.getString("direction"), arrivalObj.getString("arrivalType1"),
                                arrivalObj.getString("arrivalType2"), arrivalObj.getString("arrivalType3"));
                        busArrivalList.add(arrival);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("JSON Data", "Didn't receive any data from server!");
            }
            return null;
        }

        /**
         * Rebinds the first list view with whatever busArrivalList holds after the background
         * step, including the earlier rows when the request failed.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Set up results
            busArrivalsAdapter = new BusArrivalAdapter(busArrivalList, BusRouteArrivalDetailsActivity2.this);
            listView.setAdapter(busArrivalsAdapter);
        }
    }

    /**
     * Turns "HH:mm" text into a Date, and returns Date(0) instead of throwing when the text cannot
     * be parsed, so getView always gets a non-null value to compare.
     */
    private Date parseDate(String date) {
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
