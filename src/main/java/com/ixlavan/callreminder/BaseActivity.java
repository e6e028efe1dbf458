package com.ixlavan.callreminder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. myApp is set before the subclass's onCreate goes on after
 * super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {
    protected MyApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        myApp = (MyApplication) getApplication();
        super.onCreate(savedInstanceState);
    }
}
