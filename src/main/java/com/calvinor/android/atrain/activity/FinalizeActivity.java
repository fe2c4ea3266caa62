/*
 * Finishes itself on creation and then ends the whole process with System.exit.
 */
package com.calvinor.android.atrain.activity;

import android.os.Bundle;

public class FinalizeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        finish();
        System.exit(0);
    }

}
