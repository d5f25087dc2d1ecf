/*
 * Shows the string passed in the "error" intent extra in a text view; with no extra the view shows
 * no text.
 */
package com.elralor.asuite.common;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elralor.asuite.R;

public class ErrorActivity extends AppCompatActivity {

    TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        errorText = (TextView) findViewById(R.id.error);
        errorText.setText(getIntent().getStringExtra("error"));

    }
}
