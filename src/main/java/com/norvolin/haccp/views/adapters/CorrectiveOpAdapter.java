/*
 * Lists corrective operations in a ListView using the platform one-line row. The base ArrayAdapter
 * creates or recycles the TextView, and getView then replaces the default toString text with the
 * operation's own text.
 */
package com.norvolin.haccp.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvolin.haccp.models.InHouseControlCorrectiveOperation;

import java.util.List;

/**
 * One line per corrective operation, showing its text.
 */
public class CorrectiveOpAdapter extends ArrayAdapter<InHouseControlCorrectiveOperation> {

    public CorrectiveOpAdapter(Context context, List<InHouseControlCorrectiveOperation> operations) {
        super(context, android.R.layout.simple_list_item_1, operations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1 has a TextView as its root view.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getText());
        return view;
    }
}
