/*
 * Supplies TestItem rows to an Android list, drawing each as a TestItemView that shows the item's
 * name and value. The constructor copies the list, so later additions to or removals from the
 * caller's list are not seen. The TestItem objects themselves are shared, so a changed value shows
 * on the next getView.
 */
package com.sec.android.app.wlantest;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class RFTestItemAdapter extends BaseAdapter {
    Context mCtx;
    ArrayList<TestItem> mItems;

    public RFTestItemAdapter(Context ctx, ArrayList<TestItem> items) throws InvalidParameterException {
        super();
        this.mCtx = ctx;
        // A null list is rejected here rather than failing later in getCount.
        if (items == null) {
            throw new InvalidParameterException("items is null");
        }
        mItems = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items move.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TestItemView testItemView;
        // Recycles the old row when one is passed in; the cast assumes every recycled view came
        // from this adapter.
        if (convertView == null) {
            testItemView = new TestItemView(mCtx.getApplicationContext());
        } else {
            testItemView = (TestItemView) convertView;
        }

        TestItem testItem = mItems.get(position);
        testItemView.setName(testItem.getName());
        testItemView.setValue(testItem.getValue());

        return testItemView;
    }
}
