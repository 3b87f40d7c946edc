/*
 * Common AppCompat base for the app's activities; adds no behaviour.
 */
package com.pridevio.rbnglobal;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
