/*
 * Shows upcoming bus arrivals between the origin and destination towns passed in the intent.
 * onCreate builds one JSON request from the intent extras and posts it in a background task; the
 * parsed rows go into busArrivalList and are bound to the list view on the UI thread. If the
 * server answers with an empty list, the arrival views are hidden and a second task fetches
 * connecting towns into townList. Picking a town opens BusRouteArrivalDetailsActivity2, and
 * picking a route opens BusTownsActivity. The same request object is reused by the refresh button.
 */
package com.example.arpms.buspassengerapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusRouteArrivalDetailsActivity extends AppCompatActivity {

    private String server_url;
    /**
     * The server script URLs are built in onCreate by appending script names to the base path from
     * Config.
     */
    private String url_BusArrivals;
    private String url_Towns;
    private Town town;
    private Town townDest;
    private String direction;
    /**
     * A value of 0 means "leaving now". Any other value means the intent also carries selectedDate
     * and selectedTime.
     */
    private int leaveType;
    private String selectedTime;
    private String selectedDate;
    private ListView listView;
    private ListView actvConntown;
    private TextView townTView;
    private TextView timeTView;
    private TextView detail;
    private TextView detail2;
    private TownsAdapter townAdapter;
    private BusArrivalAdapter busArrivalsAdapter;
    /**
     * Replaced with a new list by each arrivals task on its worker thread, then wrapped in a new
     * adapter in onPostExecute.
     */
    List<BusArrivalDetails> busArrivalList;
    private Config config;
    private Button refreshButton;
    private ConnectionDetector cd;
    Boolean isInternetPresent = false;
    private Timer myTimer;
    /**
     * Filled in place by GetConnectingTowns and shared by reference with the TownsAdapter built
     * from it.
     */
    private List<Town> townList;
    private SessionManager session;
    private String username;
    private Integer appType;
    private boolean dialogShown;
    private boolean active = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busroute_arrival_details);

        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        username = user.get("name");

        Intent intent = getIntent();
        town = (Town) intent.getSerializableExtra("townOrigin");
        townDest = (Town) intent.getSerializableExtra("townDest");
        direction = intent.getStringExtra("direction");
        // The extra is cast to Integer and unboxed, so the caller must send an Integer under
        // "leaveType". If it is missing, unboxing the null throws.
        leaveType = (Integer) intent.getSerializableExtra("leaveType");
        appType = intent.getIntExtra("typeApp", 0);

        timeTView = findViewById(R.id.datetime);
        // When leaving now, selectedTime and selectedDate are never read and stay null. They still
        // flow into the request JSON and the extras of the activities started from here.
        if (leaveType != 0) {
            selectedTime = intent.getStringExtra("selectedTime");
            selectedDate = intent.getStringExtra("selectedDate");
            timeTView.setText("Leaving : " + selectedDate + " " + selectedTime);
        } else {
            timeTView.setText("Leaving Now");
        }

        townTView = findViewById(R.id.town);
        // Both towns must be present in the intent, because their names and ids are used here and
        // in every request.
        townTView.setText(town.getTown() + " - " + townDest.getTown());

        listView = findViewById(R.id.listview2);
        actvConntown = findViewById(R.id.connectionTown);
        detail = findViewById(R.id.detail);
        detail2 = findViewById(R.id.detail2);

        cd = new ConnectionDetector(getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet();

        config = new Config(getApplicationContext());
        server_url = config.getFullPath();

        url_BusArrivals =  server_url + "BT_getBusArrivalsPassenger.php";
        url_Towns = server_url + "BT_getTownsPassenger.php";

        busArrivalList = new ArrayList<BusArrivalDetails>();
        townList = new ArrayList<Town>();


        // The request is built once. Both the first fetch and every refresh send this same string,
        // so a refresh asks for the same trip again.
        JSONObject townObj = new JSONObject();
        try {
            townObj.put("town", Integer.toString(town.getId()));
            townObj.put("direction", direction);
            townObj.put("townDest", Integer.toString(townDest.getId()));
            townObj.put("leaveType", leaveType);
            townObj.put("selectedTime", selectedTime);
            townObj.put("selectedDate", selectedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Without a connection only a toast is shown. No task runs, so the list view stays without
        // an adapter.
        if (!isInternetPresent) {
            Toast.makeText(this,"Network Unavailable",Toast.LENGTH_LONG).show();
        } else {
            new GetBusArrivalDetails().execute(String.valueOf(townObj));
        }
        // The span offsets are tied to this text: index 0 is the first bullet, which is coloured
        // green, and index 16 is the second bullet, which is coloured black. If the wording
        // changes, the offsets must be recounted.
        String s = "● - Live Data , ● - Schedule";
        SpannableString legend=  new SpannableString(s);
        legend.setSpan(new RelativeSizeSpan(1f), 0,1, 0);
        legend.setSpan(new ForegroundColorSpan(Color.parseColor("#2E8B57")), 0,1, 0);
        legend.setSpan(new ForegroundColorSpan(Color.BLACK), 16,17, 0);
        detail2.setText(legend);

        Button btnClose = findViewById(R.id.close);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PassengerMainActivity.class);
                // CLEAR_TOP brings back an existing PassengerMainActivity in the task and removes
                // the activities above it; EXIT is handed to it as a flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
            }
        });

        Button btnViewMap = findViewById(R.id.viewMap);
        // The map button is hidden for appType 2 and for leaveType 1. It stays visible otherwise.
        if(appType==2){
            btnViewMap.setVisibility(View.GONE);
        }
        if(leaveType==1){
            btnViewMap.setVisibility(View.GONE);
        }

        btnViewMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ViewBusesonMapActivity.class);
                i.putExtra("townOrigin", town);
                i.putExtra("townDest", townDest);
                startActivity(i);
            }
        });

        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press starts a new task. The toast appears at once, before any reply has
                // arrived.
                new GetBusArrivalDetails().execute(String.valueOf(townObj));
                Toast.makeText(BusRouteArrivalDetailsActivity.this,"Arrival time has been updated.",Toast.LENGTH_SHORT).show();
            }
        });


    }
    /**
     * Used only by parseDate, which is called from getView on the UI thread.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Turns an "HH:mm" string into a Date on 1 January 1970. Anything that cannot be parsed gives
     * Date(0) instead of an exception, so one bad time does not break a whole row.
     */
    private Date parseDate(final String time) {
        try {
            return dateFormat.parse(time);
        } catch (final ParseException e) {
            return new Date(0);
        }
    }


    /**
     * Posts the trip JSON to the arrivals script, rebuilds busArrivalList from the reply, and then
     * either shows the rows or falls back to connecting towns.
     */
    private class GetBusArrivalDetails extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;
        private JSONObject json;

        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only built while dialogShown is false.
            if(!dialogShown) {
                pDialog = new ProgressDialog(BusRouteArrivalDetailsActivity.this);
                pDialog.setMessage("Loading.");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
            }
        }

        protected String doInBackground(String... arg) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The whole trip JSON travels as one form field named "arrivalTime".
            params.add(new BasicNameValuePair("arrivalTime", arg[0]));

            JSONParser jsonParser = new JSONParser();
            json = jsonParser.makeHttpRequest(url_BusArrivals, "POST", params);
            Log.e("Response: ", "> " + json);

            if (json != null) {
                try {
                    JSONArray arrivalArray = json.getJSONArray("busArrivals");

                    // A new list is started only after a "busArrivals" array has been read. If the
                    // response is null, or the array is missing, the previous contents stay in
                    // place. The list the shown adapter holds is left alone; the new one is
                    // handed to the list view in onPostExecute.
                    busArrivalList = new ArrayList<BusArrivalDetails>();
                    // looping through all bus arrivals
                    for (int i = 0; i < arrivalArray.length(); i++) {
                        JSONObject arrivalObj = (JSONObject) arrivalArray.get(i);

                        // Each arrival object must carry all eleven keys. If one is missing,
                        // getString throws, the loop stops, and the rows added before it stay in
                        // the new list.
                        BusArrivalDetails arrival = new BusArrivalDetails(arrivalObj.getInt("id"),
                                arrivalObj.getString("route"), arrivalObj.getString("arrival1") , arrivalObj.getString("arrival2"), arrivalObj.getString("arrival3"),
                                arrivalObj.getString("startlocation"), arrivalObj.getString("endlocation"),arrivalObj.getString("direction"),
                                arrivalObj.getString("arrivalType1"),arrivalObj.getString("arrivalType2"),arrivalObj.getString("arrivalType3"));
                        busArrivalList.add(arrival);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();

                }
            } else {
                Log.e("JSON Data", "Didn't receive any data from server!");
            }
            // The result string is not used; onPostExecute reads the json field and busArrivalList
            // instead.
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            busArrivalsAdapter = new BusArrivalAdapter(busArrivalList, BusRouteArrivalDetailsActivity.this);

            // An empty result from the server is treated as "no direct route". The arrival views
            // and the refresh button are hidden, and connecting towns are requested with the same
            // origin, direction and destination. When no reply came, the refresh button stays.
            if (json != null && busArrivalsAdapter != null && busArrivalsAdapter.isEmpty()) {
                listView.setVisibility(View.GONE);
                findViewById(R.id.relativeLayout).setVisibility(View.GONE);
                detail.setText("No Direct routes from " + town.getTown() + " to "
                        + townDest.getTown() + ". Please select a connecting town which you want to take second bus.");
                actvConntown.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);


                JSONObject towns = new JSONObject();
                try {
                    towns.put("town", Integer.toString(town.getId()));
                    towns.put("direction", direction);
                    towns.put("townDest", Integer.toString(townDest.getId()));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Requests the connecting towns with the same origin, direction and destination
                // ids as the arrivals request.
                new GetConnectingTowns().execute(String.valueOf(towns));
            } else {

                // A non-empty result, or the rows kept when no reply came, is attached.
                listView.setAdapter(busArrivalsAdapter);
            }

        }

    }

    /**
     * Lists arrival rows. itemsModelList keeps the full list, and itemsModelListFiltered is what
     * getCount, getItem and getView read. Both start as the same list object.
     */
    private class BusArrivalAdapter extends BaseAdapter implements Filterable {
        private List<BusArrivalDetails> itemsModelList;
        private List<BusArrivalDetails> itemsModelListFiltered;
        private Context context;

        public BusArrivalAdapter(List<BusArrivalDetails> itemsModelList, Context context) {
            this.itemsModelList = itemsModelList;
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
         * A new row is inflated on every call, and every text is set from the filtered list at
         * this position.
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
            location.setText(itemsModelListFiltered.get(position).getStartLocation()+" - "+itemsModelListFiltered.get(position).getEndLocation());

            // The "Next Day" labels are only computed for "leaving now" trips. For a chosen date
            // and time the day fields keep their layout text.
            if(leaveType == 0) {

                Calendar rightNow = Calendar.getInstance();
                int hour = rightNow.get(Calendar.HOUR_OF_DAY);
                int min =  rightNow.get(Calendar.MINUTE);

                // The current time is written without zero padding: 09:05 becomes "9:5". It still
                // parses as 09:05, because separated numeric fields are read regardless of the
                // pattern's digit count. An arrival of "08:30" then compares before it and is
                // marked "Next Day".
                Date currentTime = parseDate(hour+":"+min);
                Date firstArrivalTime = parseDate(itemsModelListFiltered.get(position).getFirstBusArrival());
                Date secondArrivalTime = parseDate(itemsModelListFiltered.get(position).getSecondBusArrival());
                Date thirdArrivalTime = parseDate(itemsModelListFiltered.get(position).getThirdBusArrival());

                // an arrival earlier than the current time of day belongs to the next day
                if(!itemsModelListFiltered.get(position).getFirstBusArrival().equals("")) {
                    if (firstArrivalTime.before(currentTime)) {
                        firstDay.setText("Next Day");
                    }
                }

                if(!itemsModelListFiltered.get(position).getSecondBusArrival().equals("")) {
                    if (secondArrivalTime.before(currentTime)) {
                        secondDay.setText("Next Day");
                    }
                }

                if(!itemsModelListFiltered.get(position).getThirdBusArrival().equals("")){
                    if (thirdArrivalTime.before(currentTime)) {
                        thirdDay.setText("Next Day");
                    }
                }


            }

            // Only arrivals typed "SCHEDULE" are recoloured: the first and third to black, the
            // second to dark grey. Any other type keeps the colour from the row layout.
            if(itemsModelListFiltered.get(position).getFirstArrivalType().equals("SCHEDULE")){
                firstArrival.setTextColor(Color.BLACK);
            }
            if(itemsModelListFiltered.get(position).getSecondArrivalType().equals("SCHEDULE")){
                secondArrival.setTextColor(Color.parseColor("#696969"));
            }
            if(itemsModelListFiltered.get(position).getThirdArrivalType().equals("SCHEDULE")){
                thirdArrival.setTextColor(Color.BLACK);
            }



            // A tap passes the row's BusArrivalDetails and the trip settings to BusTownsActivity.
            // The row is looked up in the filtered list at the position captured when the view was
            // built.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, BusTownsActivity.class);
                    i.putExtra("route", itemsModelListFiltered.get(position));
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
         * Matches the constraint as a case-insensitive substring of the route. With "12", routes
         * "12A" and "112" both match. An empty or null constraint restores the full list.
         */
        public Filter getFilter() {
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // The result list replaces the filtered list, and notifyDataSetChanged makes
                    // the list view read the new count and rows.
                    itemsModelListFiltered = (List<BusArrivalDetails>) results.values;

                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults filterResults = new FilterResults();
                    if (constraint != null && constraint.length() != 0) {

                        List<BusArrivalDetails> resultsModel = new ArrayList<BusArrivalDetails>();

                        String searchStr = constraint.toString().toLowerCase();

                        for (BusArrivalDetails itemsModel : itemsModelList) {

                            if (itemsModel.getRoute().toLowerCase()
                                    .contains(searchStr)) {

                                resultsModel.add(itemsModel);
                            }
                            // The count and values are set again after each item, so they end up
                            // describing the complete result list.
                            filterResults.count = resultsModel.size();
                            filterResults.values = resultsModel;
                        }
                    } else {
                        filterResults.count = itemsModelList.size();
                        filterResults.values = itemsModelList;
                    }

                    return filterResults;

                }
            };

            return filter;
        }
    }

    /**
     * Posts the origin, direction and destination to the towns script and shows the returned towns
     * as a clickable list.
     */
    private class GetConnectingTowns extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;
        private JSONObject json;

        protected void onPreExecute() {
            pDialog = new ProgressDialog(BusRouteArrivalDetailsActivity.this);
            pDialog.setMessage("Loading.");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
        }

        protected String doInBackground(String... arg) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The JSON built in onPostExecute is sent as one form field named "connectingTown".
            params.add(new BasicNameValuePair("connectingTown", arg[0]));

            JSONParser jsonParser = new JSONParser();
            json = jsonParser.makeHttpRequest(url_Towns, "POST",
                    params);

            if (json != null) {
                try {
                    JSONArray townArray = json.getJSONArray("towns");

                    // The list is only cleared after a "towns" array has been read. With no reply,
                    // or no array, the towns from an earlier run stay.
                    townList.clear();

                    // looping through all connecting towns
                    for (int i = 0; i < townArray.length(); i++) {
                        JSONObject townObj = (JSONObject) townArray.get(i);

                        // Only the id and the town name come from the server. The seven other
                        // constructor arguments are given empty strings.
                        Town connectingTown = new Town(townObj.getInt("id"),
                                townObj.getString("town"), "" , "", "","", "", "","");
                        townList.add(connectingTown);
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

            // The adapter wraps townList itself, so later changes to townList are seen by this
            // adapter.
            townAdapter = new TownsAdapter(townList,
                    BusRouteArrivalDetailsActivity.this);

            actvConntown.setAdapter(townAdapter);
        }
    }


    /**
     * Lists connecting towns, with the same full-list and filtered-list arrangement as
     * BusArrivalAdapter.
     */
    private class TownsAdapter extends BaseAdapter implements Filterable {
        private List<Town> itemsModelList;
        private List<Town> itemsModelListFiltered;
        private Context context;

        public TownsAdapter(List<Town> itemsModelList, Context context) {
            this.itemsModelList = itemsModelList;
            this.itemsModelListFiltered = itemsModelList;
            this.context = context;
        }

        public int getCount() {
            // A null filtered list counts as empty.
            return itemsModelListFiltered != null ? itemsModelListFiltered.size() : 0;
        }

        public Object getItem(int position) {
            return itemsModelListFiltered.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.list_item_connectiontowns, null);

            TextView townID = view.findViewById(R.id.townID);
            TextView townName = view.findViewById(R.id.town);

            townID.setText(Integer.toString(itemsModelListFiltered.get(position).getId()));
            townName.setText(itemsModelListFiltered.get(position).getTown());

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Starts the second leg with the origin, destination, the tapped connecting
                    // town, and the trip settings carried over unchanged.
                    Intent i = new Intent(context, BusRouteArrivalDetailsActivity2.class);
                    i.putExtra("townOrigin", town);
                    i.putExtra("townDest", townDest);
                    i.putExtra("townConnect",  itemsModelListFiltered.get(position));
                    i.putExtra("direction", direction);
                    i.putExtra("leaveType", leaveType);
                    i.putExtra("selectedTime", selectedTime);
                    i.putExtra("selectedDate", selectedDate);
                    startActivity(i);

                }
            });


            return view;
        }

        /**
         * Matches the constraint as a case-insensitive substring of the town name. An empty or
         * null constraint gives back the full list.
         */
        public Filter getFilter() {
            Filter filter = new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    itemsModelListFiltered = (List<Town>) results.values;

                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults filterResults = new FilterResults();
                    if (constraint != null && constraint.length() != 0) {

                        List<Town> resultsModel = new ArrayList<Town>();

                        String searchStr = constraint.toString().toLowerCase();

                        for (Town itemsModel : itemsModelList) {

                            if (itemsModel.getTown().toLowerCase()
                                    .contains(searchStr)) {

                                resultsModel.add(itemsModel);
                            }
                            filterResults.count = resultsModel.size();
                            filterResults.values = resultsModel;
                        }
                    } else {
                        filterResults.count = itemsModelList.size();
                        filterResults.values = itemsModelList;
                    }

                    return filterResults;

                }
            };

            return filter;
        }
    }

    @Override
    public void onBackPressed() {

        // When started with BACK set to true, Back opens BusPassengerMainActivity instead of the
        // default behaviour. Since finish is not called, this activity stays in the back stack
        // under it.
        if (getIntent().getBooleanExtra("BACK", false)) {
            Intent i = new Intent(getApplicationContext(), BusPassengerMainActivity.class);
            startActivity(i);
        }

        else {
            super.onBackPressed();
        }
    }
}
