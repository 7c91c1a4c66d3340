/*
 * On launch, checks the "dontshowagain" flag in the "confirmage" preferences. If it is set, the
 * screen opens MainActivity and closes itself; otherwise it shows DatePickerFragment and stays
 * open under it.
 */
package com.fendaren.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences("confirmage", MODE_PRIVATE);
        boolean agreelater = pref.getBoolean("dontshowagain", false);
        if(agreelater){
            final Intent homeActivity = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(homeActivity);
            // Finishing here keeps this screen out of the back stack behind the main screen.
            finish();
        }else {
            DatePickerFragment newFragment = new DatePickerFragment();
            newFragment.show(getFragmentManager(), "Date Picker");
        }
    }
}
