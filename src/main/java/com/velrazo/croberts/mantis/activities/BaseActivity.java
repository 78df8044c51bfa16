package com.velrazo.croberts.mantis.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's screens: an AppCompat activity, whose theme gives each screen its action
 * bar.
 */
public class BaseActivity extends AppCompatActivity {
}
