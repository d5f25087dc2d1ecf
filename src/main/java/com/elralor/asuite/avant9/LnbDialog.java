/*
 * Edits the LNB filter choice of the shared DeviceConfig held by MainActivity through a switch and
 * four radio buttons. On open, updateLnbView copies config.filterIndex into the controls. The
 * switch listener enables or disables the radios when the user toggles it. OK runs saveLnbState to
 * write the choice back and then notifies the target fragment with request code 4. Cancel leaves
 * the config unchanged.
 */
package com.elralor.asuite.avant9;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.elralor.asuite.R;

public class LnbDialog extends androidx.fragment.app.DialogFragment {
    /**
     * This is the activity's own config object, edited in place when OK is pressed.
     */
    DeviceConfig config;
    int position;
    private Switch switchRemoteLocal;
    private RadioButton radioVl;
    private RadioButton radioVh;
    private RadioButton radioHl;
    private RadioButton radioHh;

    public static LnbDialog newInstance() {
        return new LnbDialog();
    }


    /**
     * Switch off gives 0, and switch on gives 1 to 4 for VL, VH, HL and HH; with the switch on and
     * HL checked, filterIndex becomes 3. If the switch is on but no radio is checked, filterIndex
     * keeps its old value.
     */
    private void saveLnbState(){
        if(!switchRemoteLocal.isChecked()){
            config.filterIndex = 0;
        }else{
            if(radioVl.isChecked()){
                config.filterIndex = 1;
            }else if(radioVh.isChecked()){
                config.filterIndex = 2;
            }else if(radioHl.isChecked()){
                config.filterIndex = 3;
            }else if(radioHh.isChecked()){
                config.filterIndex = 4;
            }
        }
    }
    private void updateLnbView(){

        // The tag is set before setChecked so the listener sees the tag match the new state and
        // does not force VL or change the enabled state itself.
        if(config.filterIndex == 0){
            //disable switch
            switchRemoteLocal.setTag(false);
            switchRemoteLocal.setChecked(false);

            radioVl.setEnabled(false);
            radioVh.setEnabled(false);
            radioHl.setEnabled(false);
            radioHh.setEnabled(false);

        }else{
            //enable switch
            switchRemoteLocal.setTag(true);
            switchRemoteLocal.setChecked(true);

            radioVl.setEnabled(true);
            radioVh.setEnabled(true);
            radioHl.setEnabled(true);
            radioHh.setEnabled(true);

            // For example, filterIndex 2 checks VH; a value above 4 enables the radios but checks
            // none of them.
            switch (config.filterIndex){
                case 1:
                    radioVl.setChecked(true);
                    break;
                case 2:
                    radioVh.setChecked(true);
                    break;
                case 3:
                    radioHl.setChecked(true);
                    break;
                case 4:
                    radioHh.setChecked(true);
                    break;
                case 0: default:
                    break;
            }

        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Without a dialog window there is nothing to size.
        if(getDialog() == null)
            return;
        // The width comes from the resource, and the window keeps its current height.
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_lnb_width);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_lnb_height);

        getDialog().getWindow().setLayout(width, getDialog().getWindow().getAttributes().height);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Gets the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_fi_lnb, null);


        // The hosting activity must be MainActivity, otherwise this cast throws
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        config = activity.getDeviceConfig();
        position = activity.viewPager.getCurrentItem();

        radioVl = (RadioButton)layout.findViewById(R.id.rB_VL);
        radioVh = (RadioButton)layout.findViewById(R.id.rB_VH);
        radioHl = (RadioButton)layout.findViewById(R.id.rB_HL);
        radioHh = (RadioButton)layout.findViewById(R.id.rB_HH);

        switchRemoteLocal = (Switch) layout.findViewById(R.id.switch_remoto_local);

        switchRemoteLocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag holds the last switch state the listener handled, so it acts only on a
                // real change. It must already hold a Boolean, which updateLnbView ensures before
                // any user input. When the user turns the switch on, the radios are enabled and VL
                // is preselected; turning it off disables them.
                if(((Boolean)switchRemoteLocal.getTag()) != switchRemoteLocal.isChecked()){
                    radioVl.setChecked(true);
                    if(switchRemoteLocal.isChecked()){
                        radioVl.setEnabled(true);
                        radioVh.setEnabled(true);
                        radioHl.setEnabled(true);
                        radioHh.setEnabled(true);
                    }else{
                        radioVl.setEnabled(false);
                        radioVh.setEnabled(false);
                        radioHl.setEnabled(false);
                        radioHh.setEnabled(false);
                    }
                    // Records the state just handled so the next call can detect a change.
                    switchRemoteLocal.setTag(switchRemoteLocal.isChecked());
                }
            }

        });



        //build title
        TextView title = new TextView(getActivity().getApplicationContext());
        title.setText("LNB");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(3, 3, 3, 3);
        title.setBackgroundResource(R.drawable.title_background);

        builder.setView(layout);
        builder.setCustomTitle(title);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                saveLnbState();
                Intent intent = new Intent();
                // This needs a target fragment set by the caller; request code 4 and RESULT_OK
                // tell it to reread the config.
                getTargetFragment().onActivityResult(4, Activity.RESULT_OK, intent);

            }
        });
        // Cancel skips saveLnbState, so the config keeps its earlier filterIndex.
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });



        //pre-populate switch and filter selection
        updateLnbView();

        // By this point updateLnbView has loaded the controls from the config.
        return builder.create();
    }
}
