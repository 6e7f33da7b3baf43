/*
 * Feeds a ListView with store entries, one row per StoreListing, showing its heading, description
 * and price in custom fonts. The list comes in through setArrayListStore and must be set before
 * the adapter is attached, because getCount reads its size.
 */
package com.galnetor.meditationapp;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListViewAdapterStore extends BaseAdapter {
    /**
     * Held by reference as passed in, so later changes to that list show on the next redraw.
     */
    private ArrayList<StoreListing> arrayListStore;

    @Override
    public int getCount() {
        return arrayListStore.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayListStore.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids run from 0 to count-1 and shift if the list
        // changes.
        return position;
    }

    /**
     * A recycled cellView still holds an earlier row's values, so every field is set again for
     * this position, not only when a new view is inflated.
     */
    @Override
    public View getView(int position, View cellView, ViewGroup parent) {

        // Inflate the cell layout unless a recycled view is available
        if(cellView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because the ListView adds the row itself; the parent is passed
            // so the row's layout params resolve.
            cellView = inflater.inflate(R.layout.layout_cell_store, parent, false);
        }

        // Both fonts come from the app's assets: Gothic is used for the description, Myriad for
        // the heading and the price.
        Typeface typeFaceGothic  = Typeface.createFromAsset(parent.getResources().getAssets(), "fonts/GOTHICB.TTF");
        Typeface typefaceMyriad   = Typeface.createFromAsset(parent.getResources().getAssets(), "fonts/MyriadProSemiboldCond.ttf");

        TextView txtViewHeading = (TextView) cellView.findViewById(R.id.textView_Store_Cell_Heading);
        txtViewHeading.setTypeface(typefaceMyriad);
        txtViewHeading.setText(arrayListStore.get(position).getHeading());

        TextView txtViewDescription = (TextView) cellView.findViewById(R.id.textView_Store_Cell_Description);
        txtViewDescription.setTypeface(typeFaceGothic);
        txtViewDescription.setText(arrayListStore.get(position).getDescription());

        TextView txtViewPrice = (TextView) cellView.findViewById(R.id.textView_Store_Cell_Price);
        txtViewPrice.setTypeface(typefaceMyriad);
        // Two decimals after a dollar sign, e.g. a price of 4.5 shows as "$4.50".
        txtViewPrice.setText("$"+String.format("%.2f", arrayListStore.get(position).getPrice()));

        return cellView;
    }

    public void setArrayListStore(ArrayList<StoreListing> arrayListStore) {
        this.arrayListStore = arrayListStore;
    }
}
