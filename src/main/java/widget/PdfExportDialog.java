/*
 * Shows a dialog that asks for user, place and description, capping their lengths at 32, 32 and 64
 * characters. On OK the three strings go into a Bundle under the keys "user", "place" and
 * "description". That Bundle is posted through the parent fragment manager under
 * "requestKey_DialogPDF". Only a listener registered with that exact key on that manager receives
 * it. Cancel sends no result.
 */
package widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elralor.asuite.R;

public class PdfExportDialog extends DialogFragment implements Runnable{

    private EditText userInput;
    private EditText placeInput;
    private EditText descriptionInput;

    public static PdfExportDialog newInstance() {
        return new PdfExportDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pdf, null);
        userInput = (EditText)dialogView.findViewById(R.id.pdf_edit_user);
        // LengthFilter truncates typed or pasted text at the limit instead of rejecting it, for
        // example a 40-character paste keeps its first 32.
        int userMaxLength = 32;
        InputFilter[] filterUser = new InputFilter[1];
        filterUser[0] = new InputFilter.LengthFilter(userMaxLength);
        userInput.setFilters(filterUser);
        placeInput = (EditText)dialogView.findViewById(R.id.pdf_edit_place);
        int placeMaxLength = 32;
        InputFilter[] filterPlace = new InputFilter[1];
        filterPlace[0] = new InputFilter.LengthFilter(placeMaxLength);
        placeInput.setFilters(filterPlace);
        descriptionInput = (EditText)dialogView.findViewById(R.id.pdf_edit_desc);
        int descriptionMaxLength = 64;
        InputFilter[] filterDescription = new InputFilter[1];
        filterDescription[0] = new InputFilter.LengthFilter(descriptionMaxLength);
        descriptionInput.setFilters(filterDescription);

        // The title is built in code instead of using setTitle, so its size, colour, centring and
        // background can be controlled.
        TextView title = new TextView(getActivity().getApplicationContext());
        title.setText(getResources().getString(R.string.pdf_dialog_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(5,5,5,5);
        title.setBackgroundResource(R.drawable.title_background);
        builder.setView(dialogView);
        builder.setCustomTitle(title);
        builder.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The fields are read when OK is pressed, so the Bundle holds their final
                        // text, which may be empty strings.
                        Bundle result = new Bundle();
                        result.putString("user", userInput.getText().toString());
                        result.putString("place", placeInput.getText().toString());
                        result.putString("description", descriptionInput.getText().toString());
                        // setFragmentResult delivers the Bundle to a listener already registered
                        // for this key. If none is registered yet, the latest result is kept and
                        // delivered once one is.
                        getParentFragmentManager().setFragmentResult("requestKey_DialogPDF", result);
                    }
                }
        );
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //Pressed cancel
            }
        });
        return builder.create();
    }

    @Override
    public void run() {

    }
}
