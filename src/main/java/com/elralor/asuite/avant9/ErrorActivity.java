/*
 * Shows the string passed in the launching intent's "error" extra in the error text view of the
 * activity_error layout.
 */
package com.elralor.asuite.avant9;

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
		errorView.setText(intent.getStringExtra("error"));
	}
}
