/*
 * Shows the text passed in the "error" string extra on a screen of its own.
 */
package com.elralor.asuite.avantx;

import android.content.Intent;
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
        errorText = findViewById(R.id.error);
        Intent intent = getIntent();
        // A missing extra gives null, which setText shows as empty text.
        String error = intent.getStringExtra("error");
        errorText.setText(error);
    }
}
