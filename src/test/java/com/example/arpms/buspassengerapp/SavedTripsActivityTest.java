/*
 * Checks the bus app's saved-trips screen against the test server, after seeding that server
 * through the same script the app uses. The first list holds the office and school rows and then
 * the favourites; the second holds recent trips. Clicking a row or one of its icons starts the
 * arrivals, save, schedule or edit screen with the extras checked here. Deleting a favourite goes
 * through a confirmation dialog and then the server.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SavedTripsActivityTest extends ServerTestCase {

    private SavedTripsActivity trips;
    private ListView saved, recent;

    /** A saved home-office trip Kandy - Gampola, a favourite Matale - Kandy, a recent Kandy - Digana. */
    private void openWithTrips() throws Exception {
        loggedInOn(BUS, "Nimal");
        // type 1 stores the office trip; nothing is saved for school, so the server's savedTrips
        // reply gives an empty row for it with id -2.
        post("BT_saveJourneysPassenger.php", "saveTrips", "{\"town\":\"1\",\"townDest\":\"3\",\"type\":\"1\"}");
        post("BT_saveJourneysPassenger.php", "favourite", "{\"town\":\"6\",\"townDest\":\"1\"}");
        post("BT_saveJourneysPassenger.php", "recent", "{\"town\":\"1\",\"townDest\":\"9\"}");
        // typeApp 1 selects the bus app and is passed on to the arrivals screen, as the first test
        // checks.
        Intent intent = new Intent(app(), SavedTripsActivity.class).putExtra("typeApp", 1);
        trips = Robolectric.buildActivity(SavedTripsActivity.class, intent).setup().get();
        saved = trips.findViewById(R.id.listviewTrips);
        recent = trips.findViewById(R.id.listviewTrips2);
        // The three saved rows are the office trip, the empty school row and the favourite; both
        // lists fill from background requests.
        waitUntil(() -> rows(saved) == 3 && rows(recent) == 1);
    }

    @Test
    public void listsHomeRowsFavouritesAndRecentTripsAndOpensATripsArrivals() throws Exception {
        openWithTrips();

        assertEquals("Home - Office", text(row(saved, 0), R.id.trip));
        assertEquals("Home - School", text(row(saved, 1), R.id.trip));
        // The school row has no trip, so its type field reads Add.
        assertEquals("Add", text(row(saved, 1), R.id.type));
        assertEquals("Matale - Kandy", text(row(saved, 2), R.id.trip));
        assertEquals("Kandy - Digana", text(row(recent, 0), R.id.trip));

        // row() asks the adapter for a new view of the row, and the click goes to that view.
        row(recent, 0).performClick();
        Intent arrivals = started(trips, BusRouteArrivalDetailsActivity.class);
        assertEquals("Digana", ((Town) arrivals.getSerializableExtra("townDest")).getTown());
        // The server looks towns up by id, so the id must travel with the name.
        assertEquals(9, ((Town) arrivals.getSerializableExtra("townDest")).getId());
        assertEquals(1, arrivals.getIntExtra("typeApp", 0));
    }

    @Test
    public void rowIconsOpenTheSaveFormTheScheduleOrTheEditForm() throws Exception {
        openWithTrips();

        // The empty school row opens the add form for type 2, not the edit form.
        row(saved, 1).performClick();
        Intent add = started(trips, SaveBusTripsActivity.class);
        assertEquals(2, add.getIntExtra("type", 0));
        assertEquals("add", add.getStringExtra("feature"));

        // leaveLater on the favourite opens the schedule screen with leaveType 1, which the server
        // reads as a chosen time rather than leaving now.
        row(saved, 2).findViewById(R.id.leaveLater).performClick();
        Intent later = started(trips, BusStartEndTownsActivity.class);
        assertTrue(later.getBooleanExtra("redirect", false));
        assertEquals(1, later.getIntExtra("leaveType", 0));
        // Built from that intent to check that the redirect fills in both towns; scheduleTime is
        // awaited because the data comes in the background.
        BusStartEndTownsActivity schedule = Robolectric.buildActivity(BusStartEndTownsActivity.class, later).setup().get();
        waitUntil(() -> schedule.findViewById(R.id.scheduleTime).getVisibility() == View.VISIBLE);
        assertEquals("Matale", text(schedule, R.id.search_viewOrigin));
        assertEquals("Kandy", text(schedule, R.id.search_viewDest));

        // The type field of the saved office trip opens the edit form for that trip, with type 1
        // and its towns.
        row(saved, 0).findViewById(R.id.type).performClick();
        Intent edit = started(trips, SaveBusTripsActivity.class);
        assertEquals("edit", edit.getStringExtra("feature"));
        assertEquals(1, edit.getIntExtra("type", 0));
        assertEquals("Gampola", ((Town) edit.getSerializableExtra("townDest")).getTown());
    }

    @Test
    public void deletingAFavouriteAsksFirstThenRemovesItHereAndOnTheServer() throws Exception {
        openWithTrips();

        // The same type field on a favourite row asks to delete instead of opening the edit form.
        row(saved, 2).findViewById(R.id.type).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Favourite deleted successfully.".equals(toast()));
        // Only the office and school rows are left in the list.
        assertEquals(2, rows(saved));
        // The server's savedTrips reply always holds the two home rows, so a length of 2 means it
        // dropped the favourite as well.
        JSONArray left = post("BT_saveJourneysPassenger.php", "savedTrips", "").getJSONArray("trips");
        assertEquals(2, left.length());
    }
}
