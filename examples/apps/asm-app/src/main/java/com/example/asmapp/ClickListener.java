/*
 * A click handler that half-fades the clicked view by setting its alpha to 0.5.
 */
package com.example.asmapp;

import android.view.View;

public class ClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        view.setAlpha(0.5f);
    }
}
