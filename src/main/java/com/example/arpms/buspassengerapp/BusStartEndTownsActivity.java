/*
 * Lets a passenger choose a start town and a destination from autocomplete fields, pick a leave
 * type in a spinner, and then either save the pair as a favourite or record it as a recent trip
 * and open the route details screen. The town list comes from a server request, started at once or
 * by a two-second connectivity poll when the device starts offline. The two fields, the lookup
 * helper and the three background tasks share the town list, the chosen origin and destination,
 * the schedule calendar and the connectivity flag. The order matters: the town list starts empty,
 * so until the town request has finished every typed name fails the lookup and both buttons stop
 * at the "not exist" message.
 */
package com.example.arpms.buspassengerapp;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusStartEndTownsActivity extends AppCompatActivity {
    Spinner spinner;
    /**
     * Created only when the spinner's schedule entry is selected, and replaced on each such
     * selection; the date and time pickers and both label updaters read and write this one
     * instance.
     */
    private Calendar calender;
    private AutoCompleteTextView actvDest,actvOrigin;
    private TextView scheduleDateTV, scheduleTimeTV;
    private String url_Towns,url_saveJourney;
    /**
     * Set by dropdown picks and by the redirect extras, then overwritten on each button click by a
     * name lookup; the recent-trip task reads them after the request returns to build the next
     * screen's intent.
     */
    private Town townOrigin,townDest;
    private Config config;
    private String username;
    private SessionManager session;
    private TownsAdapter townAdapter;
    /**
     * Starts empty and is replaced as a whole by the town request's onPostExecute; each button
     * click searches it to turn typed text into a town.
     */
    List<Town> townList;
    private ConnectionDetector cd;
    /**
     * Read once here, refreshed by the offline poll and by the favourite button; the search button
     * uses whatever value was stored last.
     */
    Boolean isInternetPresent = false;
    /**
     * Exists only when the screen started offline, so onDestroy checks it for null before
     * cancelling.
     */
    private Timer myTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_startendtown);
        // Session class instance
        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        // The "name" entry of the session details is sent as the session parameter of all three
        // server requests.
        username = session.getUserDetails().get("name");
        cd = new ConnectionDetector(getApplicationContext());
        isInternetPresent = cd.isConnectingToInternet();
        actvOrigin = findViewById(R.id.search_viewOrigin);
        actvDest = findViewById(R.id.search_viewDest);
        scheduleDateTV = findViewById(R.id.scheduleDate);
        scheduleTimeTV = findViewById(R.id.scheduleTime);
        config=new Config(getApplicationContext());
        String server_url=config.getFullPath();
        // Both endpoints are the configured full path plus a script name; favourites and recent
        // trips post to the same script and differ only in the parameter name they use.
        url_Towns = server_url+"BT_getTownsPassenger.php";
        url_saveJourney = server_url+"BT_saveJourneysPassenger.php";
        townList = new ArrayList<>();
        spinner = findViewById(R.id.spinner);
        // The spinner's entries come from an array resource; its selected position is later passed
        // on as the leave type.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.planets_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if(!isInternetPresent){
            Toast.makeText(this, "Network Unavailable, Please check your network connection.", Toast.LENGTH_LONG).show();
            // Poll the connection every 2 seconds and load the towns once it is back
            myTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            isInternetPresent = cd.isConnectingToInternet();
                            if(isInternetPresent == true){
                                new GetTowns().execute();
                                myTimer.cancel();
                                myTimer.purge();
                            }
                        }
                    });
                }
            };
            // Runs with no delay and then every 2000 ms on the timer's own thread; the body hops
            // to the UI thread so the town request is started from the main thread, and cancelling
            // after the first success stops further requests.
            myTimer.schedule(task, 0, 2000);
        }
        else{
            new GetTowns().execute();
        }
        // A redirect restores a pair and spinner position from the extras: both towns arrive as
        // serialized Town objects and the leave type as an Integer position.
        if(getIntent().getBooleanExtra("redirect", false)){
            Intent intent = getIntent();
            townOrigin = (Town) intent.getSerializableExtra("townOrigin");
            townDest = (Town) intent.getSerializableExtra("townDest");
            actvOrigin.setText(townOrigin.getTown());
            actvDest.setText(townDest.getTown());
            spinner.setSelection(((Integer) intent.getSerializableExtra("leaveType")).intValue());
        }
        actvOrigin.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long idInDB)
            {

                // A dropdown pick stores the whole Town object, but the buttons later replace it
                // with a lookup of the visible text.
                townOrigin = (Town) parent.getItemAtPosition(position);
                actvOrigin.setText(townOrigin.getTown());

            }
        });
        actvDest.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long idInDB) {
                townDest = (Town)parent.getItemAtPosition(position);
                actvDest.setText(townDest.getTown());
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The schedule case is found by the entry's label, compared ignoring case, not by
                // its position.
                if(spinner.getItemAtPosition(position).toString().equalsIgnoreCase("Schedule"))
                {
                    // Each selection of the schedule entry resets the shared calendar to now plus
                    // 30 minutes. For example, at 14:45 the date label shows today's date and the
                    // time label shows 15:15; past 23:30 both labels show the next day.
                    calender = Calendar.getInstance();
                    calender.add(Calendar.MINUTE, 30);
                    SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy");
                    String currentDate = df.format(calender.getTime());
                    SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");
                    String currentTime = df2.format(calender.getTime());
                    scheduleDateTV.setVisibility(View.VISIBLE);
                    scheduleTimeTV.setVisibility(View.VISIBLE);
                    scheduleDateTV.setText(currentDate);
                    scheduleTimeTV.setText(currentTime);
                    // Each listener only writes its own fields into the shared calendar, so
                    // picking a date keeps the time chosen earlier and picking a time keeps the
                    // date.
                    final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            calender.set(Calendar.YEAR, year);
                            calender.set(Calendar.MONTH, monthOfYear);
                            calender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            updateLabel();
                        }

                    };
                    final TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view,int hourOfDay,int minute) {
                            calender.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            calender.set(Calendar.MINUTE, minute);
                            updateTimeLabel();
                        }
                    };
                    // Both touch listeners are re-registered on every schedule selection; they
                    // open a dialog only on ACTION_DOWN, so one touch opens one dialog, and
                    // returning false lets the event continue to the view.
                    scheduleDateTV.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN){

                                new DatePickerDialog(BusStartEndTownsActivity.this, date, calender
                                        .get(Calendar.YEAR), calender.get(Calendar.MONTH),
                                        calender.get(Calendar.DAY_OF_MONTH)).show();

                            }
                            return false;
                        }
                    });
                    scheduleTimeTV.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_DOWN){
                                // The final true requests a 24-hour picker, which matches the
                                // HH:mm label format.
                                new TimePickerDialog(BusStartEndTownsActivity.this, time, calender
                                        .get(Calendar.HOUR_OF_DAY), calender.get(Calendar.MINUTE),true).show();

                            }
                            return false;
                        }
                    });
                }else{
                    // Hiding the labels does not clear them or the calendar; selecting the
                    // schedule entry again resets both to now plus 30 minutes.
                    scheduleDateTV.setVisibility(View.GONE);
                    scheduleTimeTV.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        Button btnFavourite = findViewById(R.id.favorite);
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup uses the typed text, so a name typed in full in any case, such as
                // "kandy" for a town listed as "Kandy", is accepted without a dropdown pick. The
                // checks then run in order: empty start, empty destination, unknown start, unknown
                // destination, and finally connectivity.
                townOrigin = getTownByName(townList,actvOrigin.getText().toString());
                townDest = getTownByName(townList,actvDest.getText().toString());
                if(actvOrigin.getText().toString().equals("")){
                    Toast.makeText(BusStartEndTownsActivity.this,"Start Town cannot be empty, Please select from the list.",Toast.LENGTH_LONG).show();
                }else{
                    if (actvDest.getText().toString().equals("")){
                        Toast.makeText(BusStartEndTownsActivity.this,"Destination cannot be empty, Please select from the list.",Toast.LENGTH_LONG).show();
                    }else{
                        if(townOrigin == null){
                            Toast.makeText(BusStartEndTownsActivity.this,"Typed Start Location is not exist, Please select from the list.",Toast.LENGTH_LONG).show();
                        }else{
                            if(townDest == null){
                                Toast.makeText(BusStartEndTownsActivity.this,"Typed destination is not exist, Please select from the list.",Toast.LENGTH_LONG).show();
                            }else{
                                // Connectivity is checked again just before sending. The body
                                // holds both town ids as strings, for example
                                // {"town":"3","townDest":"7"}.
                                isInternetPresent = cd.isConnectingToInternet();
                                if (isInternetPresent){
                                    JSONObject favouriteObj = new JSONObject();
                                    try {
                                        favouriteObj.put("town", Integer.toString(townOrigin.getId()));
                                        favouriteObj.put("townDest", Integer.toString(townDest.getId()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The JSON object is sent as its string form in a single
                                    // argument.
                                    new saveFavourite().execute(String.valueOf(favouriteObj));
                                }else{
                                    Toast.makeText(BusStartEndTownsActivity.this,"Network Unavailable, Please check your network connection.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        });
        Button btnSearch = findViewById(R.id.button2);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                townOrigin = getTownByName(townList,actvOrigin.getText().toString());
                townDest = getTownByName(townList,actvDest.getText().toString());
                if(actvOrigin.getText().toString().equals("")){
                    Toast.makeText(BusStartEndTownsActivity.this,"Start Town cannot be empty, Please select from the list.",Toast.LENGTH_LONG).show();
                }else{
                    if (actvDest.getText().toString().equals("")){
                        Toast.makeText(BusStartEndTownsActivity.this,"Destination cannot be empty, Please select from the list.",Toast.LENGTH_LONG).show();
                    }else{
                        if(townOrigin == null){
                            Toast.makeText(BusStartEndTownsActivity.this,"Typed Start Location is not exist, Please select from the list.",Toast.LENGTH_LONG).show();
                        }else{
                            if(townDest == null){
                                Toast.makeText(BusStartEndTownsActivity.this,"Typed destination is not exist, Please select from the list.",Toast.LENGTH_LONG).show();
                            }else{
                                // Unlike the favourite button, this reads the stored connectivity
                                // flag without checking again.
                                if(isInternetPresent){
                                    JSONObject recentObj = new JSONObject();
                                    try {
                                        recentObj.put("town", Integer.toString(townOrigin.getId()));
                                        recentObj.put("townDest", Integer.toString(townDest.getId()));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Moving to the route details screen waits for this request
                                    // and happens only if the server replies with success 1.
                                    new saveRecentTrips().execute(String.valueOf(recentObj));
                                }else{
                                    Toast.makeText(BusStartEndTownsActivity.this,"Network Unavailable, Please check your network connection.",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Formats the shared calendar with Locale.US month abbreviations, so the label reads as
     * two-digit day, three-letter month and four-digit year, each separated by a slash.
     */
    private void updateLabel() {
        String myFormat = "dd/MMM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        scheduleDateTV.setText(sdf.format(calender.getTime()));
    }

    /**
     * Formats the calendar's hour of day and minute, so 9:05 in the evening reads "21:05".
     */
    private void updateTimeLabel() {
        String myFormat = "HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        scheduleTimeTV.setText(sdf.format(calender.getTime()));
    }
    /**
     * Compares ignoring case over the whole list and keeps the last match, so with duplicate names
     * the later town wins; an empty list or no match gives null.
     */
    private static Town getTownByName(List<Town> towns, String name) {
        Town result = null;
        for (Town temp: towns) {
            if (name.equalsIgnoreCase(temp.getTown())) {
                result = temp;
            }

        }
        return result;
    }
    /**
     * Posts a recent trip behind a progress dialog and, on success, opens the route details screen
     * for the chosen pair.
     */
    private class saveRecentTrips extends AsyncTask<String, String, String> {
        private ProgressDialog pDialog;
        private JSONObject json2;
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(BusStartEndTownsActivity.this);
            pDialog.setMessage("Loading..");
            pDialog.setIndeterminate(false);
            // The dialog can be dismissed by the user, but the request keeps running and
            // onPostExecute still runs.
            pDialog.setCancelable(true);
            pDialog.show();
        }
        protected String doInBackground(String... arg) {
            List<NameValuePair> params  = new ArrayList<>();
            // The parameter name "recent" is what tells this request apart from a favourite save
            // sent to the same URL.
            params.add(new BasicNameValuePair("recent", arg[0]));
            params.add(new BasicNameValuePair("session", username));
            JSONParser jsonParser = new JSONParser();
            // The response is kept in a field because doInBackground runs on a worker thread and
            // only onPostExecute, on the UI thread, reads it; the returned null is not used.
            json2 = jsonParser.makeHttpRequest(url_saveJourney, "POST", params);
            return null;
        }
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // A screen left while saving has lost the dialog's window already.
            if (!isDestroyed()) pDialog.dismiss();
            int success = 0;
            try {
                // A null response from the request leaves success at 0.
                if (json2 != null) success = json2.getInt("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only a reply with success 1 navigates; a missing key, another value or a null
            // response leaves the user on this screen.
            if (success == 1) {
                Intent i = new Intent(BusStartEndTownsActivity.this, BusRouteArrivalDetailsActivity.class);
                i.putExtra("townOrigin", townOrigin);
                i.putExtra("townDest", townDest);
                i.putExtra("leaveType", spinner.getSelectedItemPosition());
                // The app type is passed on from this screen's own intent, defaulting to 0 when it
                // was not given.
                i.putExtra("typeApp", getIntent().getIntExtra("typeApp", 0));
                // The label texts are added only when the spinner is at position 1 and are passed
                // as CharSequence extras.
                if(spinner.getSelectedItemPosition() == 1){
                    i.putExtra("selectedTime", scheduleTimeTV.getText());
                    i.putExtra("selectedDate", scheduleDateTV.getText());
                }
                startActivity(i);
            }
        }
    }
    /**
     * Saves the pair as a favourite with no progress dialog; the only feedback is the success
     * toast, and any other result shows nothing.
     */
    private class saveFavourite extends AsyncTask<String, String, String> {
        private JSONObject json2;
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected String doInBackground(String... arg) {
            List<NameValuePair> params  = new ArrayList<>();
            params.add(new BasicNameValuePair("favourite", arg[0]));
            params.add(new BasicNameValuePair("session", username));
            JSONParser jsonParser = new JSONParser();
            json2 = jsonParser.makeHttpRequest(url_saveJourney, "POST", params);
            return null;
        }
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            int success = 0;
            try {
                // A null response or a missing "success" key leaves success at 0.
                if (json2 != null) success = json2.getInt("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (success == 1) {
                Toast.makeText(BusStartEndTownsActivity.this,"Favourite Saved Successfully.", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Fetches all towns from the server, turns them into Town objects and installs them as the
     * suggestion source of both autocomplete fields.
     */
    public class GetTowns extends AsyncTask<String, String, String> {
        private JSONObject json2;
        /**
         * Starts as the current town list, so a null response hands the same list back when
         * onPostExecute assigns it.
         */
        private List<Town> towns = townList;
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected String doInBackground(String... arg) {
            List<NameValuePair> params  = new ArrayList<>();
            params.add(new BasicNameValuePair("town", ""));
            params.add(new BasicNameValuePair("session", username));
            JSONParser jsonParser = new JSONParser();
            json2 = jsonParser.makeHttpRequest(url_Towns, "POST", params);
            Log.e("hi ", "> " + json2);
            if (json2 != null) {
                try {
                    JSONArray townArray = json2.getJSONArray("towns");
                    towns = new ArrayList<>();
                    // Fills a new list on the worker thread; it replaces the town list, which the
                    // buttons read, on the UI thread in onPostExecute. A JSON error partway leaves
                    // only the towns parsed so far.
                    for (int i = 0; i < townArray.length(); i++) {
                        JSONObject townObj = (JSONObject) townArray.get(i);
                        // Only the id and the town name come from the response; the seven other
                        // constructor arguments are empty strings.
                        Town town = new Town(townObj.getInt("id"),townObj.getString("town"),"","","","","","","");
                        towns.add(town);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // When this branch runs the list stays as it was, and onPostExecute still builds a
                // new adapter from it.
                Log.e("JSON Data", "Didn't receive any data from server!");
            }
            return null;
        }
        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // Replacing the list here, on the UI thread, is what lets later button lookups find
            // the fetched towns.
            townList = towns;
            // Both fields share one adapter instance built over the new list.
            townAdapter = new TownsAdapter(townList,R.layout.list_item_townsautocomplete,BusStartEndTownsActivity.this);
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
