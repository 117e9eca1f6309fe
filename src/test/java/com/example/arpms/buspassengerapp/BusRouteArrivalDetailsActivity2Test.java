/*
 * Follows a Matale to Gampola trip that has no direct route: tapping the only connecting town
 * opens the two-leg screen. That screen is checked for its leg headings, one route per leg, a
 * refresh that replaces both adapters, and a close button that asks PassengerMainActivity to exit.
 */
package com.example.arpms.buspassengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BusRouteArrivalDetailsActivity2Test extends ServerTestCase {

    @Test
    public void showsBothLegsThroughTheConnectingTown() throws Exception {
        BusRouteArrivalDetailsActivity direct = openArrivals(BUS, 1, town(6, "Matale"), town(3, "Gampola"));
        ListView towns = direct.findViewById(R.id.connectionTown);
        waitUntil(() -> rows(towns) == 1);
        row(towns, 0).performClick();
        // The intent the tap launched is reused to build the two-leg screen, so it carries the
        // connecting town chosen here.
        Intent intent = started(direct, BusRouteArrivalDetailsActivity2.class);

        BusRouteArrivalDetailsActivity2 legs =
                Robolectric.buildActivity(BusRouteArrivalDetailsActivity2.class, intent).setup().get();
        // The one connecting town is Kandy, so the first leg ends and the second begins there.
        assertEquals("Matale - Kandy", text(legs, R.id.town));
        assertEquals("Kandy - Gampola", text(legs, R.id.town2));
        ListView first = legs.findViewById(R.id.listview), second = legs.findViewById(R.id.listview2);
        waitUntil(() -> rows(first) == 1 && rows(second) == 1);
        assertEquals("2", text(row(first, 0), R.id.routeNo));
        assertEquals("Matale - Kandy", text(row(first, 0), R.id.location));
        assertEquals("1", text(row(second, 0), R.id.routeNo));
        assertEquals("Kandy - Nawalapitiya", text(row(second, 0), R.id.location));

        // Keeps each list's first row to show later that refresh sets new adapters instead of
        // changing the old ones.
        ListAdapter shownFirst = first.getAdapter(), shownSecond = second.getAdapter();
        Object firstRow = shownFirst.getItem(0), secondRow = shownSecond.getItem(0);
        legs.findViewById(R.id.refresh).performClick();
        assertEquals("Arrival time has been updated.", toast());
        waitUntil(() -> first.getAdapter() != shownFirst && second.getAdapter() != shownSecond);
        // The old adapters still hold their first rows, so refresh built fresh ones.
        assertSame(firstRow, shownFirst.getItem(0));
        assertSame(secondRow, shownSecond.getItem(0));
        legs.findViewById(R.id.close).performClick();
        assertTrue(started(legs, PassengerMainActivity.class).getBooleanExtra("EXIT", false));
    }
}
