/*
 * A list row view that inflates list_item into itself and exposes setters for its two text views.
 * init runs in the constructor because the text view fields stay null until inflation.
 */
package com.sec.android.app.wlantest;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

class TestItemView extends LinearLayout {
    TextView tvMainTitle;
    TextView tvSubTitle;

    public TestItemView(Context context) {
        super(context);
        init(context);
    }

    public void setName(String name) {
        tvMainTitle.setText(name);
    }

    public void setValue(String value) {
        tvSubTitle.setText(value);
    }

    private void init(Context context) {
        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(service);
        // Attaching to this layout puts the inflated views inside it, so the findViewById calls
        // below can find them.
        inflater.inflate(R.layout.list_item, this, true);

        tvMainTitle = findViewById(R.id.textView);
        tvSubTitle = findViewById(R.id.textView2);
    }
}
