/*
 * Shows the activity_test_qr layout and adds no behavior of its own.
 */
package com.mibenia.arscan;

import android.os.Bundle;

public class TestQRActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_qr);
    }
}
