/*
 * A click listener that restores the clicked view's full opacity by setting its alpha to 1.
 */
package com.example.asmapp;

import android.view.View;

/** Named in the app's swazzler classSkipList: left as it is. */
public class SkippedClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        view.setAlpha(1f);
    }
}
