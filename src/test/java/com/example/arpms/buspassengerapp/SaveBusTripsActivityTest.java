/*
 * Drives the form that saves a passenger's home-to-office or home-to-school trip against the test
 * server. An added trip leads to the arrivals screen for that trip, an edit starts from the towns
 * it is handed, and the server's home reply then holds both trips. The second test checks each
 * refusal message in turn, and checks that a save whose request gets no answer starts no screen.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SaveBusTripsActivityTest extends ServerTestCase {

    private SaveBusTripsActivity form;
    private AutoCompleteTextView home, destination;

    /**
     * Logs in on the bus network first, so the form's requests and the checks made through post
     * reach the same server as the same user.
     */
    private void openForm(Intent intent) throws Exception {
        loggedInOn(BUS, "Nimal");
        form = Robolectric.buildActivity(SaveBusTripsActivity.class, intent).setup().get();
        home = form.findViewById(R.id.search_viewHome);
        destination = form.findViewById(R.id.search_viewDest);
        // The towns come from the server on a background task, so picking waits until all nine are
        // suggestions; a second call replaces these fields with the new form's.
        waitUntil(() -> home.getAdapter() != null && home.getAdapter().getCount() == 9);
    }

    private static Intent add(int type) {
        // type 1 is the office trip and 2 the school one, as the destination hints checked below
        // show.
        return new Intent(app(), SaveBusTripsActivity.class).putExtra("type", type).putExtra("feature", "add");
    }

    private void save() throws Exception {
        form.findViewById(R.id.button2).performClick();
        // Peeks rather than takes the started intent, so started() can still read and check it
        // afterwards.
        waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
    }

    @Test
    public void savesTheHomeOfficeTripAndOpensItsArrivalsAndEditsTheSchoolTrip() throws Exception {
        openForm(add(1));
        assertEquals("Office", destination.getHint().toString());

        pick(home, "Kandy");
        // Typing Gamp narrows the suggestions to names containing it, and the first one is picked,
        // which the arrivals intent shows to be Gampola.
        pick(destination, "Gamp");
        save();
        assertEquals("Trip Saved Successfully.", toast());
        Intent arrivals = started(form, BusRouteArrivalDetailsActivity.class);
        assertEquals("Gampola", ((Town) arrivals.getSerializableExtra("townDest")).getTown());
        assertTrue(arrivals.getBooleanExtra("BACK", false));

        openForm(new Intent(app(), SaveBusTripsActivity.class).putExtra("type", 2).putExtra("feature", "edit")
                .putExtra("townOrigin", town(1, "Kandy")).putExtra("townDest", town(9, "Digana")));
        assertEquals("School", destination.getHint().toString());
        assertEquals("Digana", destination.getText().toString());
        // The server keeps one trip per home type, so this save sets the school trip and leaves
        // the office trip in place.
        save();

        // Uses the same session as the form, so the reply lists the trips this user just saved.
        JSONObject saved = post("BT_saveJourneysPassenger.php", "home", "");
        assertEquals("Gampola", saved.getJSONArray("tripFromOffice").getJSONObject(0).getString("endTown"));
        assertEquals("Digana", saved.getJSONArray("tripFromSchool").getJSONObject(0).getString("endTown"));
    }

    @Test
    public void emptyUnpickedOrRetypedTownsAreRefusedAndASaveWithoutAReplyKeepsTheForm() throws Exception {
        openForm(add(1));

        // These clicks start nothing, so they don't go through save(), which waits for a started
        // screen.
        form.findViewById(R.id.button2).performClick();
        assertEquals("Start Location cannot be empty, Please select from the list.", toast());
        home.setText("Kandy");
        form.findViewById(R.id.button2).performClick();
        assertEquals("Destination cannot be empty, Please select from the list.", toast());
        destination.setText("Gampola");
        form.findViewById(R.id.button2).performClick();
        // Text typed without picking is refused even when it spells a town exactly; only a
        // completion from the list counts.
        assertEquals("Typed Start Location is not exist, Please select from the list.", toast());
        pick(home, "Kandy");
        form.findViewById(R.id.button2).performClick();
        assertEquals("Typed destination is not exist, Please select from the list.", toast());
        pick(destination, "Gamp");
        // Retyping the start after it was picked makes it count as unpicked again.
        home.setText("Matale");
        form.findViewById(R.id.button2).performClick();
        assertEquals("Typed Start Location is not exist, Please select from the list.", toast());

        pick(home, "Kandy");
        // Requests now go to a port that was opened and closed at once, so the save's request
        // fails.
        reachServer(false);
        form.findViewById(R.id.button2).performClick();
        // settle() runs one empty task after the save's, so once it finishes, the save's task has
        // returned too.
        settle();
        // No click in this test started a screen, so null means the failed save kept the form
        // open.
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
