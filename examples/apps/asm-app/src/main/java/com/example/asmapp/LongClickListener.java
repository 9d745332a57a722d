/*
 * Answers a long click by performing a click on the view and returning that result.
 */
package com.example.asmapp;

import android.view.View;

public class LongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
        return view.performClick();
    }
}
