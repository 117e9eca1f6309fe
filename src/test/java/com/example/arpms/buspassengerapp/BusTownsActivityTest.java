package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;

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
        waitUntil(() -> rows(list) == 4);

        assertEquals("Route : 1", text(stops, R.id.routeNo));
        assertEquals("Kandy - Nawalapitiya", text(stops, R.id.start));
        assertTrue(text(stops, R.id.thirdDepart).matches("\\d\\d:\\d\\d"));
        assertEquals("Peradeniya", text(row(list, 1), R.id.town));
        assertEquals("20km", text(row(list, 2), R.id.distance));
        assertTrue(text(row(list, 3), R.id.firstArrival).matches("\\d\\d:\\d\\d"));

        ((SearchView) stops.findViewById(R.id.search_view)).setQuery("pola", false);
        waitUntil(() -> rows(list) == 1);
        assertEquals("Gampola", text(row(list, 0), R.id.town));

        stops.findViewById(R.id.direction).performClick();
        assertEquals("Nawalapitiya - Kandy", text(stops, R.id.start));
        waitUntil(() -> rows(list) == 4 && text(row(list, 0), R.id.town).equals("Nawalapitiya"));
        assertEquals("16km", text(row(list, 1), R.id.distance));
        ListAdapter flipped = list.getAdapter();
        Object firstStop = flipped.getItem(0);

        stops.findViewById(R.id.refresh).performClick();
        waitUntil(() -> list.getAdapter() != flipped);
        assertSame(firstStop, flipped.getItem(0));
        assertEquals("Nawalapitiya", text(row(list, 0), R.id.town));
        stops.findViewById(R.id.close).performClick();
        assertTrue(stops.isFinishing());
    }
}
