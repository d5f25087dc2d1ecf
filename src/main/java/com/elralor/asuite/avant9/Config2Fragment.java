/*
 * Shows and edits one screen of a device configuration. Its widgets are bound to the DeviceConfig
 * returned by MainActivity: each toggle or spinner change writes its value into that object, and
 * refreshViews copies the object back into the widgets. The variant number comes from the fragment
 * arguments in onCreate and later from onSelected, and through ReferenceCatalog it decides whether
 * the FI controls are enabled and whether the VHF filter row is shown. onCreateView must run
 * before the refresh and save methods, since they use the views it looks up. Edits are committed
 * on pause and before the LNB dialog opens, and views are re-read on resume and after some dialog
 * results.
 */
package com.elralor.asuite.avant9;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import app.ui.ReferenceCatalog;
import app.ui.SelectionListener;

public class Config2Fragment extends Fragment implements SelectionListener {
  private View rootView;
  private MainActivity mainActivity;
  private DeviceConfig config;
  private Spinner eqSpinner;
  private Spinner fiAttenuationSpinner;
  private LinearLayout vhfFilterLayout;
  private ToggleButton vhfToggle;
  private ToggleButton fmToggle;
  private TextView fmLevelText;
  private TextView vhfLevelText;
  private TextView lnbText;
  /**
   * Offset subtracted from both displayed levels: refreshFiVisibility sets it to 4 for satellite
   * variants and 0 otherwise.
   */
  private byte fiGain;
  /**
   * Variant number first given to newInstance; onSelected compares new values against it to decide
   * whether the FI and VHF layout must be refreshed.
   */
  private int variant;

  private void refreshFiVisibility() {
    boolean hasFi = ReferenceCatalog.hasSatellite(variant);

    if (hasFi) {
      //Visibilidad layout
      rootView.findViewById(R.id.layout_fi).setVisibility(View.VISIBLE);
      setFiEnabled(true);
      // With baseValue 100 and trimValue 5, this makes refreshViews show an FM level of 81 and a
      // VHF level of 88, instead of 85 and 92.
      fiGain = 4;
    } else {
      //Deshabilitar campo fi
      View layoutFi = rootView.findViewById(R.id.layout_fi);
      // On non-satellite variants the FI block stays visible, but its children are disabled and
      // its texts are greyed out.
      setFiEnabled(false);
      layoutFi.setEnabled(false);
      fiGain = 0;
    }

    // Pro variants show the VHF filter row but lock the VHF toggle. Other variants hide the row
    // with INVISIBLE, which keeps its space in the layout, and leave the toggle usable.
    if (ReferenceCatalog.isPro(variant)) {
      rootView.findViewById(R.id.filtroVHF).setVisibility(View.VISIBLE);
      vhfToggle.setEnabled(false);
    } else {
      rootView.findViewById(R.id.filtroVHF).setVisibility(View.INVISIBLE);
      vhfToggle.setEnabled(true);
    }
  }

  private void showLnbDialog() {
    // Copies the current widget state into config so that config holds the user's choices while
    // the dialog is open.
    commitEdits();

    LnbDialog dialog = LnbDialog.newInstance();

    // The dialog reports back to this fragment through onActivityResult.
    dialog.setTargetFragment(this, 0);

    dialog.show(getParentFragmentManager(), "dialog");
  }

  public static Fragment newInstance(int parVariante) {
    Fragment fragment = new Config2Fragment();

    //Añadir argumentos
    Bundle args = new Bundle();

    // onCreate reads this key back into variant, so the two key strings must match.
    args.putInt("variante", parVariante);
    fragment.setArguments(args);

    return fragment;
  }

  private void saveFmToggle() {
    if (fmToggle.isChecked()) {
      config.polarity = 1;
    } else {
      config.polarity = 0;
    }
  }

  private void saveAttenuation() {
    // The attenuation adapter lists "0" to "30" in order, so the position equals the value; for
    // example, position 30 stores 30.
    config.rangeLimit = (byte) fiAttenuationSpinner.getSelectedItemPosition();
  }

  private void saveEqualizer() {
    // The cast holds because onCreateView fills the eq adapter only with Byte values.
    config.gainStep = (Byte) eqSpinner.getSelectedItem();
  }

  private void saveVhfToggle() {
    if (vhfToggle.isChecked()) {
      config.enableFlag = 1;
    } else {
      config.enableFlag = 0;
    }
  }

  /**
   * Sets the enabled state of the direct children of the FI layout (not deeper descendants) and
   * colours the FI title and LNB text either black or with the disabled colour.
   */
  private void setFiEnabled(boolean enabled) {
    LinearLayout linearFi = rootView.findViewById(R.id.layout_fi);

    for (int i = 0; i < linearFi.getChildCount(); i++) {
      View child = linearFi.getChildAt(i);
      child.setEnabled(enabled);
    }

    TextView tv = rootView.findViewById(R.id.fi_title);
    if (enabled) {
      tv.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
    } else {
      tv.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
    }

    TextView tvLnb = rootView.findViewById(R.id.txt_fi_lnb);
    if (enabled) {
      tvLnb.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
    } else {
      tvLnb.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
    }
  }

  private void refreshViews() {
    if (config.polarity == 0) {
      fmToggle.setChecked(false);
    } else {
      fmToggle.setChecked(true);
    }

    //Asignar valor
    fmLevelText.setText(String.valueOf(config.baseValue - fiGain - config.trimValue - 10));

    if (config.enableFlag == 0) {
      vhfToggle.setChecked(false);
    } else {
      vhfToggle.setChecked(true);
    }

    TextView txtFVHF = rootView.findViewById(R.id.txt_fVHF);
    String cad = "";

    //Rellenar datos en f filtro VHF
    for (int i = 0; i < 8; i++) {
      if (config.bands[i] != 0) {
        cad += "\r\n" + String.valueOf(config.bands[i]);
      }
    }

    txtFVHF.setText(cad);
    // If no non-zero band was found, cad is still the empty literal and the default channel text
    // replaces it.
    if (cad == "") {
      txtFVHF.setText(getResources().getString(R.string.ch_ini_default));
    }

    vhfLevelText.setText(String.valueOf(config.baseValue - fiGain - config.trimValue - 3));

    ArrayAdapter myAdap = (ArrayAdapter) fiAttenuationSpinner.getAdapter();
    // The lookup is by string, to match the "0" to "30" entries; a value outside that range, such
    // as a negative byte, falls back to position 30.
    Integer spinnerPosition = myAdap.getPosition(String.valueOf(config.rangeLimit));
    if (spinnerPosition >= 0) {
      fiAttenuationSpinner.setSelection(spinnerPosition);
    } else {
      fiAttenuationSpinner.setSelection(30);
    }

    ArrayAdapter myAdap2 = (ArrayAdapter) eqSpinner.getAdapter();
    // A match is found only when gainStep equals one of the Byte values 0 to 15; otherwise the
    // first entry, 0, is selected.
    Integer spinnerPosition2 = myAdap2.getPosition(config.gainStep);
    if (spinnerPosition2 >= 0) {
      eqSpinner.setSelection(spinnerPosition2);
    } else {
      eqSpinner.setSelection(0);
    }

    // Values 0 to 4 pick the LNB label; any other value leaves the previous text in place.
    switch (config.filterIndex) {
      case 0:
        lnbText.setText(getResources().getString(R.string.text_lnb_remote));
        break;
      case 1:
        lnbText.setText("VL");
        break;
      case 2:
        lnbText.setText("VH");
        break;
      case 3:
        lnbText.setText("HL");
        break;
      case 4:
        lnbText.setText("HH");
        break;
    }
  }

  private void showVhfFilterDialog() {
    ChannelDialog cd = ChannelDialog.newInstance();

    cd.setTargetFragment(this, 0);

    cd.show(getParentFragmentManager(), "dialog");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // i is a byte so add(i) boxes to Byte, the type the eq adapter holds and that saveEqualizer
    // and commitEdits cast back to.
    byte i;

    rootView = inflater.inflate(R.layout.fragment_config2, container, false);
    mainActivity = (MainActivity) getActivity();
    config = mainActivity.getDeviceConfig();

    fmToggle = rootView.findViewById(R.id.fm_on);
    fmToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveFmToggle();
      }
    });

    fmLevelText = rootView.findViewById(R.id.nivel_fm);
    // This initial text leaves out fiGain; the refreshViews call at the end of this method
    // replaces it with the offset value.
    fmLevelText.setText(String.valueOf(config.baseValue - config.trimValue - 10));

    //Filtro VHF/UHF
    vhfToggle = rootView.findViewById(R.id.vhf_on);
    vhfToggle.setOnClickListener(new View.OnClickListener() {
     @Override
      public void onClick(View view) {
          saveVhfToggle();
      }
    });

    vhfFilterLayout = rootView.findViewById(R.id.filtroVHF);
    vhfFilterLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showVhfFilterDialog();
      }
    });

    vhfLevelText = rootView.findViewById(R.id.nivel_vhf);
    vhfLevelText.setText(String.valueOf(config.baseValue - config.trimValue - 3));

    //FI
    fiAttenuationSpinner = rootView.findViewById(R.id.spinner_at_fi);
    ArrayAdapter<String> adapterAt = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item);

    for (i = 0; i < 31; i++) {
      adapterAt.add(String.valueOf(i));
    }
    fiAttenuationSpinner.setAdapter(adapterAt);
    // Starts on the last entry, 30; the refreshViews call below moves the selection to the stored
    // value.
    fiAttenuationSpinner.setSelection(30);
    fiAttenuationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        saveAttenuation();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    eqSpinner = rootView.findViewById(R.id.spinner_eq_fi);
    ArrayAdapter<Byte> adapterEq = new ArrayAdapter<Byte>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
    for (i = 0; i < 16; i++) {
      adapterEq.add(i);
    }
    eqSpinner.setAdapter(adapterEq);
    eqSpinner.setSelection(0);
    eqSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        saveEqualizer();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    lnbText = rootView.findViewById(R.id.txt_fi_lnb);
    lnbText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        showLnbDialog();
      }
    });

    //FI en función de la variante
   refreshFiVisibility();

    //refresh views; cargar valores
    refreshViews();

    return rootView;
  }

  /**
   * Saving on pause keeps config in line with the widgets whenever the screen is left.
   */
  @Override
  public void onPause() {
    super.onPause();

    //Leer configuración de los componentes
    commitEdits();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Re-syncs with the activity's current reference, which may have changed while the fragment
    // was paused; a different value triggers the full FI/VHF refresh.
    onSelected(mainActivity.reference);
  }

  @Override
  public void commitEdits() {
    if (fmToggle.isChecked()) {
      config.polarity = 1;
    } else {
      config.polarity = 0;
    }

    if (vhfToggle.isChecked()) {
      config.enableFlag = 1;
    } else {
      config.enableFlag = 0;
    }

    config.rangeLimit = (byte) fiAttenuationSpinner.getSelectedItemPosition();
    config.gainStep = (Byte) eqSpinner.getSelectedItem();
  }

  @Override
  public void onSelected(int parPosition) {
    // Computed before variant is overwritten. When the value is unchanged, only refreshViews runs,
    // so fiGain and the enabled states stay as they are.
    boolean fullRefresh = (variant != parPosition);

    variant = parPosition;

    if (fullRefresh) {
      refreshFiVisibility();
    }

    //Actualizar información
    refreshViews();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only results with request code 4 or 6 and RESULT_OK re-read config into the views; any other
    // result is ignored.
    if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
      refreshViews();
    }

    if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
      refreshViews();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // onCreate runs before onCreateView, so variant is already set when refreshFiVisibility first
    // runs; without arguments it stays 0.
    if (getArguments() != null) {
      variant = getArguments().getInt("variante");
    }
  }
}
