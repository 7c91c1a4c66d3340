package com.fendaren.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Asks for the user's birth date. The age in whole years is stored in "confirmage", where every
 * screen reads it for the ads content rating, and the app goes on to MainActivity.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        // One year less until this year's birthday has come.
        if (today.get(Calendar.MONTH) < month
                || (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
            age--;
        }
        getActivity().getSharedPreferences("confirmage", Context.MODE_PRIVATE).edit()
                .putInt("memAge", age)
                .putBoolean("over18", age >= 18)
                .putBoolean("dontshowagain", true)
                .apply();
        startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
    }
}
