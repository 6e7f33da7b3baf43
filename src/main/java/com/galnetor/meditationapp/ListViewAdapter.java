/*
 * Feeds ListenCellType rows to a list view, reusing recycled row views where it can. Each row
 * shows the item's label, and shows the download mark only when isDownloadRequired() is true.
 * setArrayList must supply the list before the list view first asks for getCount.
 */
package com.galnetor.meditationapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListViewAdapter extends BaseAdapter {
    /**
     * Holds the caller's list by reference, so later changes to it show once the list view
     * redraws.
     */
    private ArrayList<ListenCellType> arrayList;

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id shifts when rows before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {

        // Inflate the cell layout unless a recycled view is available
        if(cellView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cellView = inflater.inflate(R.layout.layout_cell_listen, parent, false);
        }

        TextView txtViewLabel = (TextView) cellView.findViewById(R.id.textViewCellListen);
        txtViewLabel.setText(arrayList.get(position).getLabel());

        // Tracks bought but not yet on the device carry the download mark
        TextView txtViewDownload = (TextView) cellView.findViewById(R.id.textView_Download);
        // GONE rather than INVISIBLE, so a row without the mark leaves no space for it. Both
        // branches are set because a recycled view may still carry the other state.
        txtViewDownload.setVisibility(arrayList.get(position).isDownloadRequired() ? View.VISIBLE : View.GONE);

        return cellView;
    }

    public void setArrayList(ArrayList<ListenCellType> arrayList) {
        this.arrayList = arrayList;
    }
}
