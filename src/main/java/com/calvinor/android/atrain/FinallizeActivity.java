/*
 * Finishes itself and ends the whole app process on creation.
 */
package com.calvinor.android.atrain;

import android.os.Bundle;

public class FinallizeActivity extends BaseView {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      finish();
      System.exit(0);
   }
}
