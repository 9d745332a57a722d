/*
 * Gives a view a lambda click listener that disables the clicked view.
 */
package com.example.asmapp;

import android.view.View;

public class LambdaClicks {
    public static void bind(View view) {
        view.setOnClickListener(v -> v.setEnabled(false));
    }
}
