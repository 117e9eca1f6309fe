/*
 * Tests the stops screen of a route. The first test reaches it from a Kandy to Gampola search and
 * checks the heading, stop rows with distances and times, search filtering, flipping direction and
 * a refresh that sets a new adapter. The second opens both directions at a chosen time twelve
 * hours ahead and checks that flipping keeps that time.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class BusTownsActivityTest extends ServerTestCase {

    @Test
    public void listsTheRoutesStopsWhichSearchFiltersAndDirectionFlips() throws Exception {
        BusRouteArrivalDetailsActivity arrivals = openArrivals(BUS, 1, town(1, "Kandy"), town(3, "Gampola"));
        ListView routes = arrivals.findViewById(R.id.listview2);
        waitUntil(() -> rows(routes) == 1);
        row(routes, 0).performClick();
        BusTownsActivity stops = Robolectric.buildActivity(BusTownsActivity.class,
                started(arrivals, BusTownsActivity.class)).setup().get();
        ListView list = stops.findViewById(R.id.listview2);
        // Route 1 has four stops; times depend on the clock, so only the HH:mm shape is checked.
        waitUntil(() -> rows(list) == 4);

        assertEquals("Route : 1", text(stops, R.id.routeNo));
        assertEquals("Kandy - Nawalapitiya", text(stops, R.id.start));
        assertTrue(text(stops, R.id.thirdDepart).matches("\\d\\d:\\d\\d"));
        assertEquals("Peradeniya", text(row(list, 1), R.id.town));
        // Distances depend on direction: the third stop from Kandy is 20km, while after the flip
        // the second stop from Nawalapitiya is 16km.
        assertEquals("20km", text(row(list, 2), R.id.distance));
        assertTrue(text(row(list, 3), R.id.firstArrival).matches("\\d\\d:\\d\\d"));

        ((SearchView) stops.findViewById(R.id.search_view)).setQuery("pola", false);
        // "pola" matches inside "Gampola", so the filter matches part of a name, not only its
        // start.
        waitUntil(() -> rows(list) == 1);
        assertEquals("Gampola", text(row(list, 0), R.id.town));

        stops.findViewById(R.id.direction).performClick();
        assertEquals("Nawalapitiya - Kandy", text(stops, R.id.start));
        // After the flip all four stops show again, starting from Nawalapitiya, so the earlier
        // search no longer narrows the list.
        waitUntil(() -> rows(list) == 4 && text(row(list, 0), R.id.town).equals("Nawalapitiya"));
        assertEquals("16km", text(row(list, 1), R.id.distance));
        ListAdapter flipped = list.getAdapter();
        Object firstStop = flipped.getItem(0);

        stops.findViewById(R.id.refresh).performClick();
        waitUntil(() -> list.getAdapter() != flipped);
        // The old adapter still holds its first stop, so refresh built a new adapter and kept the
        // flipped direction.
        assertSame(firstStop, flipped.getItem(0));
        assertEquals("Nawalapitiya", text(row(list, 0), R.id.town));
        stops.findViewById(R.id.close).performClick();
        assertTrue(stops.isFinishing());
    }

    /** Route 1's stops, Kandy to Nawalapitiya or back, leaving at a chosen time twelve hours from now. */
    private static BusTownsActivity stopsInTwelveHours(String direction) {
        // Twelve hours ahead keeps the chosen time far from now, so a flip that fell back to the
        // current time would show different arrivals.
        LocalDateTime later = LocalDateTime.now().plusHours(12);
        Intent intent = new Intent(app(), BusTownsActivity.class).putExtra("leaveType", 1)
                .putExtra("route", new BusArrivalDetails(1, "1", "", "", "", "Kandy", "Nawalapitiya", direction, "", "", ""))
                .putExtra("selectedTime", later.format(DateTimeFormatter.ofPattern("HH:mm")))
                .putExtra("selectedDate", later.format(DateTimeFormatter.ofPattern("dd/MMM/yyyy", Locale.US)));
        return Robolectric.buildActivity(BusTownsActivity.class, intent).setup().get();
    }

    @Test
    public void aChosenTimeStaysWhenTheDirectionFlips() throws Exception {
        loggedInOn(BUS, "Nimal");
        // The screen opened directly in the fromEnd direction is the reference for what the
        // flipped screen must show.
        BusTownsActivity flipped = stopsInTwelveHours("fromStart"), fromEnd = stopsInTwelveHours("fromEnd");
        flipped.findViewById(R.id.direction).performClick();

        ListView list = flipped.findViewById(R.id.listview2), expected = fromEnd.findViewById(R.id.listview2);
        waitUntil(() -> rows(expected) == 4 && rows(list) == 4 && text(row(list, 0), R.id.town).equals("Nawalapitiya"));
        assertEquals(text(row(expected, 0), R.id.firstArrival), text(row(list, 0), R.id.firstArrival));
    }
}
