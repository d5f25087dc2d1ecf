/*
 * Collects a user, a place and a description, capped at 32, 32 and 64 characters. On OK it passes
 * them as "user", "place" and "description" extras to the target fragment's onActivityResult, with
 * request code 8 and RESULT_OK. Cancel sends nothing, so the receiver only ever sees the OK
 * result. The caller must set a target fragment before OK can be pressed.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elralor.asuite.R;

public class PdfDialogFragment extends androidx.fragment.app.DialogFragment implements Runnable {

    /**
     * These fields are assigned in onCreateDialog and read later by the OK listener.
     */
    private EditText userInput;
    private EditText placeInput;
    private EditText descriptionInput;

    public static PdfDialogFragment newInstance() {
        return new PdfDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) return;
    }


    // crear diálogo
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // generar instancia de AlertDialog.Builder para crear el diálogo
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // inflar la vista
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pdf, null);

        userInput = (EditText) dialogView.findViewById(R.id.pdf_edit_user);
        // setFilters replaces any filters set in the layout, and typing stops at 32 characters.
        userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});

        placeInput = (EditText) dialogView.findViewById(R.id.pdf_edit_place);
        placeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});

        descriptionInput = (EditText) dialogView.findViewById(R.id.pdf_edit_desc);
        descriptionInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(64)});

        TextView titleText;
        titleText = new TextView(  getActivity().getApplicationContext() );
        titleText.setText( getResources().getString( R.string.pdf_dialog_title ) );
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity( Gravity.CENTER_HORIZONTAL );
        titleText.setPadding(5,5,5,5);
        titleText.setBackgroundResource(R.drawable.title_background);

        // establecer vista
        builder.setView(dialogView);

        // poner botón OK
        builder.setPositiveButton( getResources().getString( R.string.button_ok  ), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // devolver activity result
                Intent intent = new Intent();
                intent.putExtra("user", userInput.getText().toString());
                intent.putExtra("place", placeInput.getText().toString());
                intent.putExtra("description", descriptionInput.getText().toString());
                // Calls the target fragment's onActivityResult directly, so the receiver must
                // check for request code 8.
                getTargetFragment().onActivityResult(8, Activity.RESULT_OK, intent);
            }
        });

        // poner botón Cancel
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            // The empty listener still lets the button close the dialog, because AlertDialog
            // dismisses on button clicks.
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setCustomTitle(titleText);
        // devolver AlertDialog
        return builder.create();
    }

    @Override
    public void run() {
    }

}
