/*
 * Shared Activity superclass. TAG is read from the runtime class, so each subclass logs under its
 * own simple name.
 */
package com.dorsazo.browse;

import android.app.Activity;
import android.widget.Toast;

/**
 * Base of the app's screens: a log tag named after the screen's class and a short toast.
 */
public class BaseActivity extends Activity {
    protected final String TAG = getClass().getSimpleName();

    protected void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
