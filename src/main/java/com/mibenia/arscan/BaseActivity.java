/*
 * Base activity that gives every screen a short toast helper.
 */
package com.mibenia.arscan;

import android.app.Activity;
import android.widget.Toast;

/**
 * Base of every screen.
 */
public class BaseActivity extends Activity {

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
