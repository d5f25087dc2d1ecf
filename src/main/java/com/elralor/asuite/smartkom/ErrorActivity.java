/*
 * Shows the text passed in the launching Intent's "error" extra in a single view and offers no
 * other action.
 */
package com.elralor.asuite.smartkom;

import android.content.Intent;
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

        Intent intent = getIntent();

        // A missing extra gives null, which the TextView displays as empty text.
        errorView.setText(intent.getStringExtra("error"));
    }
}
