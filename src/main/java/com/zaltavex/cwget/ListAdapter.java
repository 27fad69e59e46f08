package com.zaltavex.cwget;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** Shows the file chooser's entries, one line of text each. */
public class ListAdapter extends ArrayAdapter<Item> {
    public ListAdapter(Context context, List<Item> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
