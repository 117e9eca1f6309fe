/*
 * Drives the start-and-end towns search form while logged in on the bus service. The tests cover
 * loading nine towns into the autocomplete fields, a search that opens the arrivals screen and is
 * stored as a recent trip, saving a favourite, a scheduled departure whose date and time reach the
 * arrivals screen, refusal of empty or unknown towns, and the offline messages of the form, the
 * arrivals screen and the bus-positions screen. The fields hold the form and its two town fields
 * for the helpers and tests.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BusStartEndTownsActivityTest extends ServerTestCase {

    private BusStartEndTownsActivity form;
    private AutoCompleteTextView origin, destination;

    private void openForm() {
        loggedInOn(BUS, "Nimal");
        Intent intent = new Intent(app(), BusStartEndTownsActivity.class).putExtra("typeApp", 1);
        form = Robolectric.buildActivity(BusStartEndTownsActivity.class, intent).setup().get();
        origin = form.findViewById(R.id.search_viewOrigin);
        destination = form.findViewById(R.id.search_viewDest);
    }

    private void search(String from, String to) {
        origin.setText(from);
        destination.setText(to);
        // The search reads whatever text the fields hold, so towns may be typed rather than picked
        // from the list.
        form.findViewById(R.id.button2).performClick();
    }

    private Intent searchAndWaitForArrivals(String from, String to) throws Exception {
        search(from, to);
        // Waits for any started screen, then checks that it is the arrivals screen.
        waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        return started(form, BusRouteArrivalDetailsActivity.class);
    }

    @Test
    public void searchKeepsARecentTripAndOpensItsArrivalsAndFavouriteIsSaved() throws Exception {
        openForm();
        waitUntil(() -> origin.getAdapter() != null);
        // The towns load in the background, so the count is read only once an adapter is set.
        assertEquals(9, origin.getAdapter().getCount());

        pick(origin, "Kan");
        // After picking with the prefix "Kan", one town is left and the field holds the full name.
        assertEquals(1, origin.getAdapter().getCount());
        assertEquals("Kandy", origin.getText().toString());
        // The lower-case "gampola" still resolves to town 3, so typed names are matched without
        // regard to case.
        Intent arrivals = searchAndWaitForArrivals("Kandy", "gampola");

        assertEquals(1, ((Town) arrivals.getSerializableExtra("townOrigin")).getId());
        assertEquals(3, ((Town) arrivals.getSerializableExtra("townDest")).getId());
        assertEquals(0, arrivals.getSerializableExtra("leaveType"));
        assertEquals(1, arrivals.getIntExtra("typeApp", 0));
        // The server's recent-trips reply lists Gampola as the end town of its first trip, so the
        // search was stored.
        assertEquals("Gampola", post("BT_saveJourneysPassenger.php", "recentTrips", "")
                .getJSONArray("trips").getJSONObject(0).getString("endTown"));

        form.findViewById(R.id.favorite).performClick();
        waitUntil(() -> "Favourite Saved Successfully.".equals(toast()));
    }

    @Test
    public void aScheduledSearchPassesItsDateAndTimeOnAndHidesViewMap() throws Exception {
        openForm();
        waitUntil(() -> origin.getAdapter() != null);
        TextView date = form.findViewById(R.id.scheduleDate), time = form.findViewById(R.id.scheduleTime);

        ((Spinner) form.findViewById(R.id.spinner)).setSelection(1);
        // Choosing the second spinner entry turns the search into a scheduled one and shows the
        // date and time fields.
        waitUntil(() -> time.getVisibility() == View.VISIBLE);
        // A touch on the time field opens the time picker; its positive button writes 10:05 into
        // the field.
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> time.getText().toString().equals("10:05"));

        Intent intent = searchAndWaitForArrivals("Kandy", "Gampola");
        assertEquals(1, intent.getSerializableExtra("leaveType"));
        assertEquals("10:05", intent.getStringExtra("selectedTime"));
        assertEquals(date.getText().toString(), intent.getStringExtra("selectedDate"));

        BusRouteArrivalDetailsActivity arrivals =
                Robolectric.buildActivity(BusRouteArrivalDetailsActivity.class, intent).setup().get();
        assertEquals(View.GONE, arrivals.findViewById(R.id.viewMap).getVisibility());
        assertEquals("Leaving : " + date.getText() + " 10:05", text(arrivals, R.id.datetime));
        ListView list = arrivals.findViewById(R.id.listview2);
        waitUntil(() -> rows(list) == 1);
        TextView first = row(list, 0).findViewById(R.id.firstArrival);
        // Arrivals follow the chosen 10:05 rather than the clock: 10:20 first and 11:00 third,
        // shown in black instead of the on-the-road green.
        assertEquals("10:20", first.getText().toString());
        assertEquals(Color.BLACK, first.getCurrentTextColor());
        assertEquals("11:00", text(row(list, 0), R.id.thirdArrival));
    }

    @Test
    public void emptyOrUnknownTownsAreRefusedAndASaveWithoutAReplyKeepsTheForm() throws Exception {
        openForm();
        waitUntil(() -> origin.getAdapter() != null);

        search("", "Gampola");
        assertEquals("Start Town cannot be empty, Please select from the list.", toast());
        search("Kandy", "");
        assertEquals("Destination cannot be empty, Please select from the list.", toast());
        // A name off by one letter is refused like an unknown one, so a typed town must match a
        // listed name.
        search("Kandyy", "Gampola");
        assertEquals("Typed Start Location is not exist, Please select from the list.", toast());
        search("Kandy", "Colombo");
        assertEquals("Typed destination is not exist, Please select from the list.", toast());

        // With the server out of reach, neither the search nor the favourite save may open another
        // screen.
        reachServer(false);
        search("Kandy", "Gampola");
        form.findViewById(R.id.favorite).performClick();
        settle();
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void offlineScreensSayNetworkUnavailableAndTheFormRetries() throws Exception {
        network(false);
        openForm();
        // The form checks the network as it opens and tells the user when there is none.
        assertEquals("Network Unavailable, Please check your network connection.", toast());

        Intent trip = new Intent(app(), BusRouteArrivalDetailsActivity.class).putExtra("leaveType", 0)
                .putExtra("townOrigin", town(1, "Kandy")).putExtra("townDest", town(3, "Gampola"));
        Robolectric.buildActivity(BusRouteArrivalDetailsActivity.class, trip).setup();
        assertEquals("Network Unavailable", toast());
        // Both screens get the same trip intent and show the short message instead of asking the
        // server.
        Robolectric.buildActivity(ViewBusesonMapActivity.class, trip).setup();
        assertEquals("Network Unavailable", toast());

        network(true);
        // With the network back, the same form still fills in all nine towns without being
        // reopened.
        waitUntil(() -> origin.getAdapter() != null && origin.getAdapter().getCount() == 9);
    }
}
