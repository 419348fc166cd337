/*
 * Models one row of a test list: a name, a value, an ItemType that decides what a tap does, an
 * optional click listener and an optional dialog. performClicked dispatches on the type.
 * OPERATION_BTN calls the listener, SELECT_LIST and INPUT_VALUE show the dialog given earlier
 * through setDialog, and INDICATOR shows toString in a toast. A list or input item must have its
 * dialog set before it is tapped, or the tap only logs an error.
 */
package com.sec.android.app.wlantest;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public final class TestItem {
    private String mKey = null;
    private String mValue = null;
    private ItemType mType;

    private OnClickedListener mOnClickedListener = null;
    private AlertDialog mSelectorDialog = null;

    /**
     * Picks the tap behaviour in performClicked; two of the four types share the dialog path.
     */
    public enum ItemType {
        OPERATION_BTN, SELECT_LIST, INPUT_VALUE, INDICATOR
    }

    /**
     * The listener and value may be null. The type must not be null, because switching on a null
     * enum throws NullPointerException.
     */
    public TestItem(String key, String value, ItemType type, OnClickedListener listener) {
        this.mKey = key;
        this.mValue = value;
        this.mType = type;
        this.mOnClickedListener = listener;
    }

    public String getName() {
        return mKey;
    }

    public void setName(String key) {
        this.mKey = key;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    public ItemType getType() {
        return mType;
    }

    public AlertDialog getDialog() {
        return mSelectorDialog;
    }

    public void setDialog(AlertDialog dialog) {
        this.mSelectorDialog = dialog;
    }

    @Override
    public String toString() {
        // This text is the toast for INDICATOR items; key "Channel" and value "6" give
        // TestItem{mKey='Channel', mValue='6'}.
        return "TestItem{" +
                "mKey='" + mKey + '\'' +
                ", mValue='" + mValue + '\'' +
                '}';
    }

    @SuppressWarnings("unused")
    public void setOnClickedListener(OnClickedListener onClickedListener) {
        this.mOnClickedListener = onClickedListener;
    }

    /**
     * The view is used only by INDICATOR, to get a context for the toast.
     */
    public void performClicked(View view) {

        switch (getType()) {
            case OPERATION_BTN:
                // With no listener set, tapping a button item does nothing.
                if (mOnClickedListener != null) {
                    mOnClickedListener.OnClicked(this);
                }
                break;
            case SELECT_LIST:
                AlertDialog dialog = getDialog();
                if (dialog != null) {
                    dialog.show();
                } else {
                    Log.e("WlanTestParameter", "selector dialog not prepared!!! => " + getName());
                }
                break;
            case INPUT_VALUE:
                AlertDialog inputValueDialog = getDialog();
                if (inputValueDialog != null) {
                    inputValueDialog.show();
                } else {
                    Log.e("WlanTestParameter", "Input value dialog not prepared!!! => " + getName());
                }
                break;

            case INDICATOR:
                Toast.makeText(view.getContext(), this.toString(), Toast.LENGTH_SHORT).show();
                Log.d("WlanTestParameter", "Indicator " + this.toString());
                break;

            default:
                throw new IllegalStateException("Unexpected value: " + getType());
        }

    }

    /**
     * Callback used only for OPERATION_BTN items, which receive the tapped item.
     */
    public interface OnClickedListener {
        void OnClicked(TestItem item);
    }

}
