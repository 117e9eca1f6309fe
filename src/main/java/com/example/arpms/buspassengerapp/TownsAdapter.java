package com.example.arpms.buspassengerapp;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Offers the towns to an AutoCompleteTextView: each row shows a town's name, typing filters by
 * name, and the adapter's items are the Town objects.
 */
class TownsAdapter extends ArrayAdapter<Town> {

    /**
     * The layout must be a single TextView, because ArrayAdapter fills it with the town's
     * toString.
     */
    public TownsAdapter(List<Town> towns, int layout, Context context) {
        super(context, layout, towns);
    }
}
