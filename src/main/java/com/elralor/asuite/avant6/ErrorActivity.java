/*
 * Shows the intent's "error" string extra in a single TextView; a missing extra gives null, which
 * TextView displays as empty text.
 */
package com.elralor.asuite.avant6;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elralor.asuite.R;

public class ErrorActivity extends AppCompatActivity {
    TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error);

        errorView = findViewById(R.id.error);
        errorView.setText(getIntent().getStringExtra("error"));
    }
}
