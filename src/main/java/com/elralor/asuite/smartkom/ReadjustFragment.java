/*
 * Shows the configured channels of the connected device as vertical bars, eleven per page, and
 * lets the user step each channel's offset up or down. refreshView rebuilds a sorted channel list
 * from the device config each time it runs. It then fills the eleven bar slots of the current page
 * with level, offset text, color and channel range. A touch on a bar turns its slot into a list
 * index through pageIndex and sends the new offset through the activity. onCreateView must run
 * first, because it fetches device and config and binds every view that refreshView uses.
 */
package com.elralor.asuite.smartkom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import java.util.ArrayList;
import java.util.Collections;

import app.dialogs.SelectionCallback;
import app.dialogs.SwipeGestureListener;

public class ReadjustFragment extends Fragment implements SelectionCallback {

  private MainActivity mainActivity;
  private View root;
  private int variant;
  private SmartkomDevice device;
  private SmartkomConfig config;

  //Atributos
  private Barra referenceBar, adjustBar0, adjustBar1, adjustBar2, adjustBar3, adjustBar4, adjustBar5, adjustBar6, adjustBar7, adjustBar8, adjustBar9, adjustBar10;
  /**
   * Bars and texts are indexed by slot 0 to 10, the same numbers the touch listeners pass to
   * increaseAdjust and decreaseAdjust.
   */
  private Barra[] adjustBars;
  /**
   * Raw list of ChannelItem, sorted by chFin and refilled on every refreshView.
   */
  private ArrayList channelItems;

  private TextView valueText0, valueText1, valueText2, valueText3, valueText4, valueText5, valueText6, valueText7, valueText8, valueText9, valueText10;
  private TextView[] valueTexts;
  private Barra referenceFinalBar;

  private ImageView prevButton, nextButton;
  /**
   * Zero-based page; slot s on page p shows list entry p * 11 + s.
   */
  private int pageIndex;

  /**
   * channelIndex is an absolute list index. Mode values 0 to 4 pick orange, blue, green, red or
   * gray; any other value, and any slot past the list end, falls back to orange.
   */
  private void setBarColor(Barra bar, int channelIndex) {
    if (channelIndex < channelItems.size()) {
      int color = ((ChannelItem)channelItems.get(channelIndex)).colorType;

      switch (color) {
        case 0:
          bar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
          break;
        case 1:
          bar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
          break;
        case 2:
          bar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
          break;
        case 3:
          bar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_red));
          break;
        case 4:
          bar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_gray));
          break;
        default:
          bar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
          break;
      }
    }
    else {
      bar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
    }
  }

  /**
   * Stops at page 0; the view is refreshed even when the page did not change.
   */
  private void prevPage() {
    int n = pageCount();

    if (pageIndex > 0) {
      --pageIndex;
    }

    refreshView();
  }

  private void nextPage() {
    int n = pageCount();

    // pageCount returns the last page index, so this cap lets pageIndex reach that page but never
    // go past it.
    if (pageIndex < n) {
      ++pageIndex;
    }

    refreshView();
  }

  /**
   * Only ports with a nonzero sortKey enter the list. Collections.sort is stable, so ports with
   * equal sortKey keep ascending port order.
   */
  private void buildChannelList() {
    if (channelItems == null) {
      channelItems = new ArrayList();
    }

    channelItems.clear();

    // The same port index reads both channels and highValues, so both arrays need at least 32
    // entries.
    for (int portIndex = 0; portIndex < 32; ++portIndex) {
      byte sortIndex = config.channels[portIndex].sortKey;
      if (sortIndex != 0) {
        byte colorType = config.channels[portIndex].mode;
        byte span = config.channels[portIndex].group;
        byte chIni = config.channels[portIndex].channel;
        byte adjust = config.channels[portIndex].level;
        byte reference = config.highValues[portIndex];

        // Arguments bind by position: channel goes to chIni, sortKey to chFin and the bandwidth
        // (group) to span.
        // Sorting and range labels therefore run on sortKey. Byte fields are sign-extended, so raw
        // values above 127 arrive negative.
        ChannelItem item = new ChannelItem(portIndex, colorType, chIni, sortIndex, span, reference, adjust);
        channelItems.add(item);
      }
    }

    Collections.sort(channelItems);
  }

  /**
   * Example: chFin 21 with span 3 gives "21 - 24", and span 0 or negative gives "21". An index
   * past the list end yields "--", which marks empty slots.
   */
  private String formatChannelRange(int channelIndex) {
    String channelText = "";

    if (channelIndex < channelItems.size()) {
      ChannelItem item = (ChannelItem)channelItems.get(channelIndex);

      if (item.chFin != 0) {
        if (item.span > 0) {
          channelText = item.chFin + " - " + (item.chFin + item.span);
        }
        else {
          channelText = channelText + item.chFin;
        }
      }
    }
    else {
      channelText = "--";
    }

    return channelText;
  }

  /**
   * Returns the highest zero-based page index, not the number of pages. Page 0 holds 11 entries,
   * so 12 to 22 entries give 1 and 23 to 33 give 2.
   */
  private int pageCount() {
    int pages = 0;

    if (channelItems.size() > 33) {
      pages = 3;
    }
    else if (channelItems.size() > 22) {
      pages = 2;
    }
    else if (channelItems.size() > 11) {
      pages = 1;
    }
    else {
      pages = 0;
    }

    return pages;
  }

  /**
   * The variant travels under the key "variante", which onCreate reads back, so both places must use the
   * same key.
   */
  public static ReadjustFragment newInstance(int variante) {
    ReadjustFragment fragment = new ReadjustFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("variante", variante);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Offsets run from 0 to 6, with 3 meaning no change, so at 0 further decreases send nothing.
   * Example: page 1, slot 3 maps to entry 14, and a level of 2 there sends 1 for that item's port.
   */
  private void decreaseAdjust(int channelIndex) {
    int newAdjust = 0;
    byte portIndex = 0;

    try {
      int itemIndex = pageIndex * 11 + channelIndex;
      // Empty slots, a missing connection or a cleared flag two return silently; flag four shows
      // the locked message instead.
      if (itemIndex >= channelItems.size()) {
        return;
      }

      if (!device.isConnected()) {
        return;
      }

      if (!device.hasFlagTwo()) {
        return;
      }

      if (device.hasFlagFour()) {
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
        return;
      }

      ChannelItem item = (ChannelItem)channelItems.get(itemIndex);
      portIndex = (byte)item.portIndex;
      newAdjust = item.adjust - 1;

      if (newAdjust >= 0) {
        // The item keeps its old adjust; the new value appears only after the config changes and
        // refreshView rebuilds the list from it.
        mainActivity.sendAdjustment(portIndex, (byte)newAdjust);
      }
    } catch (Exception ex) {
      Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Counterpart of decreaseAdjust with an upper limit of 6: at 6 nothing is sent, otherwise level
   * + 1 goes out for the item's port.
   */
  private void increaseAdjust(int channelIndex) {
    int newAdjust = 0;
    byte portIndex = 0;

    try {
      int itemIndex = pageIndex * 11 + channelIndex;
      if (itemIndex >= channelItems.size()) {
        return;
      }

      if (!device.isConnected()) {
        return;
      }

      if (!device.hasFlagTwo()) {
        return;
      }

      if (device.hasFlagFour()) {
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
        return;
      }

      ChannelItem item = (ChannelItem)channelItems.get(itemIndex);
      portIndex = (byte)item.portIndex;
      newAdjust = item.adjust + 1;

      if (newAdjust <= 6) {
        mainActivity.sendAdjustment(portIndex, (byte)newAdjust);
      }
    } catch (Exception ex) {
      Toast.makeText(getActivity().getApplicationContext(), getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * level arrives as config.level - 10 from refreshView and acts as a floor. Slots past the list
   * end get level 0, no text and channel limits 0.
   */
  private void updateBar(Barra bar, int channelIndex, int reference, int level) {
    int chIni = 0;
    int chFin = 0;
    String adjustText = "";

    int adjust = 0;

    if (channelIndex < channelItems.size()) {
      ChannelItem item = (ChannelItem)channelItems.get(channelIndex);
      // Shown level is max(floor, reference + adjust - 3). Example: reference 40 with adjust 5
      // gives 42, which beats a floor of 30 but loses to one of 50.
      adjust = item.reference + item.adjust - 3;
      if (item.chFin != 0) {
        if (adjust >= level) {
          level = adjust;
        }
      }
      else {
        level = adjust;
      }

      // Text shows the offset from 3 with a sign and stays empty at 0: adjust 1 prints "-2",
      // adjust 5 prints "+2".
      adjust = item.adjust - 3;
      if (adjust != 0) {
        if (adjust < 0) {
          adjustText = adjustText + adjust;
        }
        else {
          adjustText = "+" + adjust;
        }
      }

      chIni = item.chIni;
      chFin = item.chFin;
    }
    else {
      level = 0;
    }

    // Every slot gets the same reference, the config level.
    bar.setNivelRef(reference);
    bar.setProgress(level);
    bar.setText(adjustText);
    bar.setCh_ini(chIni);
    bar.setCh_fin(chFin);

    bar.invalidate();
    bar.postInvalidate();
  }

  private void refreshView() {
    byte reference = 0;
    int adjust = 0;

    // The list is rebuilt first, so pageCount and every slot below use the current config.
    this.buildChannelList();

    // The bar table shows only when the device is connected and has flag two; the message tells
    // the unconnected case apart from the connected-without-flag case.
    if (this.device.isConnected() && this.device.hasFlagTwo()) {
      TextView textView = this.root.findViewById(R.id.txt_ajus_info);
      textView.setText(" ");
      this.root.findViewById(R.id.tabla_barras).setVisibility(View.VISIBLE);
    }
    else {
      String message = "";

      if (this.device.isConnected()) {
        message = this.getResources().getString(R.string.text_no_ajus);
      }
      else {
        message = this.getResources().getString(R.string.text_no_connect);
      }

      TextView textView = this.root.findViewById(R.id.txt_ajus_info);
      textView.setText(message);
      textView.setVisibility(View.VISIBLE);
      this.root.findViewById(R.id.tabla_barras).setVisibility(View.INVISIBLE);
    }

    // Both reference bars show the config level as reference and progress, without arrows, and
    // that level minus 10 becomes the floor passed to every channel bar.
    reference = this.config.level;
    adjust = reference - 10;

    this.referenceBar.setNivelRef(reference);
    this.referenceBar.setProgress(reference);
    this.referenceBar.setPaintArrows(false);
    this.referenceBar.invalidate();
    this.referenceBar.postInvalidate();

    this.referenceFinalBar.setNivelRef(reference);
    this.referenceFinalBar.setProgress(reference);
    this.referenceFinalBar.setPaintArrows(false);
    this.referenceFinalBar.invalidate();
    this.referenceFinalBar.postInvalidate();

    // If the list shrank and the current page no longer exists, the view falls back to the first
    // page.
    if (pageIndex > pageCount()) {
      pageIndex = 0;
    }

    // No arrows with a single page, only next on the first page, only previous on the last, both
    // in between.
    if (pageCount() == 0) {
      pageIndex = 0;
      prevButton.setVisibility(View.INVISIBLE);
      nextButton.setVisibility(View.INVISIBLE);
    }
    else if (pageIndex == 0) {
      prevButton.setVisibility(View.INVISIBLE);
      nextButton.setVisibility(View.VISIBLE);
    }
    else if (pageIndex == pageCount()) {
      prevButton.setVisibility(View.VISIBLE);
      nextButton.setVisibility(View.INVISIBLE);
    }
    else {
      prevButton.setVisibility(View.VISIBLE);
      nextButton.setVisibility(View.VISIBLE);
    }

    int barsCount = 11;
    int startIndex = pageIndex * barsCount;

    // Slots past the list end still go through all three calls and show an empty orange bar
    // labelled "--".
    for (int i = 0; i < barsCount; ++i) {
      this.updateBar(this.adjustBars[i], startIndex + i, reference, adjust);
      this.setBarColor(this.adjustBars[i], startIndex + i);
      this.valueTexts[i].setText(this.formatChannelRange(startIndex + i));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The host activity must be MainActivity; its device and config are read here once and reused
    // by every later call.
    mainActivity = (MainActivity)this.getActivity();
    device = mainActivity.device;
    config = device.config;
    pageIndex = 0;

    root = inflater.inflate(R.layout.fragment_reajuste_smartkom, container, false);
    referenceBar = root.findViewById(R.id.ajuste_referencia);
    referenceFinalBar = root.findViewById(R.id.ajuste_referencia_final);

    adjustBar0 = root.findViewById(R.id.ajuste_f0);
    // Swipe up, or a tap above the bar's midpoint, raises slot 0's offset by one; swipe down, or a
    // tap below, lowers it. Bars 1 to 10 repeat this with their own slot numbers.
    adjustBar0.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(0);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar0.isAboveMidpoint(y)) {
          increaseAdjust(0);
        }
        else {
          decreaseAdjust(0);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(0);
      }
    });

    adjustBar1 = root.findViewById(R.id.ajuste_f1);
    adjustBar1.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(1);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar1.isAboveMidpoint(y)) {
          increaseAdjust(1);
        }
        else {
          decreaseAdjust(1);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(1);
      }
    });

    adjustBar2 = root.findViewById(R.id.ajuste_f2);
    adjustBar2.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(2);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar2.isAboveMidpoint(y)) {
          increaseAdjust(2);
        }
        else {
          decreaseAdjust(2);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(2);
      }
    });

    adjustBar3 = root.findViewById(R.id.ajuste_f3);
    adjustBar3.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(3);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar3.isAboveMidpoint(y)) {
          increaseAdjust(3);
        }
        else {
          decreaseAdjust(3);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(3);
      }
    });

    adjustBar4 = root.findViewById(R.id.ajuste_f4);
    adjustBar4.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(4);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar4.isAboveMidpoint(y)) {
          increaseAdjust(4);
        }
        else {
          decreaseAdjust(4);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(4);
      }
    });

    adjustBar5 = root.findViewById(R.id.ajuste_f5);
    adjustBar5.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(5);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar5.isAboveMidpoint(y)) {
          increaseAdjust(5);
        }
        else {
          decreaseAdjust(5);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(5);
      }
    });

    adjustBar6 = root.findViewById(R.id.ajuste_f6);
    adjustBar6.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(6);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar6.isAboveMidpoint(y)) {
          increaseAdjust(6);
        }
        else {
          decreaseAdjust(6);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(6);
      }
    });

    adjustBar7 = root.findViewById(R.id.ajuste_f7);
    adjustBar7.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(7);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar7.isAboveMidpoint(y)) {
          increaseAdjust(7);
        }
        else {
          decreaseAdjust(7);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(7);
      }
    });

    adjustBar8 = root.findViewById(R.id.ajuste_f8);
    adjustBar8.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(8);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar8.isAboveMidpoint(y)) {
          increaseAdjust(8);
        }
        else {
          decreaseAdjust(8);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(8);
      }
    });

    adjustBar9 = root.findViewById(R.id.ajuste_f9);
    adjustBar9.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(9);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar9.isAboveMidpoint(y)) {
          increaseAdjust(9);
        }
        else {
          decreaseAdjust(9);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(9);
      }
    });

    adjustBar10 = root.findViewById(R.id.ajuste_f10);
    adjustBar10.setOnTouchListener(new SwipeGestureListener() {
      @Override
      public void onSwipeUp() {
        increaseAdjust(10);
      }

      @Override
      public void onTap(int x, int y) {
        if (adjustBar10.isAboveMidpoint(y)) {
          increaseAdjust(10);
        }
        else {
          decreaseAdjust(10);
        }
      }

      @Override
      public void onSwipeDown() {
        decreaseAdjust(10);
      }
    });

    valueText0 = root.findViewById(R.id.txt_f0);
    valueText1 = root.findViewById(R.id.txt_f1);
    valueText2 = root.findViewById(R.id.txt_f2);
    valueText3 = root.findViewById(R.id.txt_f3);
    valueText4 = root.findViewById(R.id.txt_f4);
    valueText5 = root.findViewById(R.id.txt_f5);
    valueText6 = root.findViewById(R.id.txt_f6);
    valueText7 = root.findViewById(R.id.txt_f7);
    valueText8 = root.findViewById(R.id.txt_f8);
    valueText9 = root.findViewById(R.id.txt_f9);
    valueText10 = root.findViewById(R.id.txt_f10);

    prevButton = root.findViewById(R.id.readjust_btn_before);
    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        prevPage();
      }
    });

    nextButton = root.findViewById(R.id.readjust_btn_next);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        nextPage();
      }
    });

    // This order ties each array index to the slot number its listener passes, which refreshView
    // relies on when it fills bars by index.
    adjustBars = new Barra[11];
    adjustBars[0] = adjustBar0;
    adjustBars[1] = adjustBar1;
    adjustBars[2] = adjustBar2;
    adjustBars[3] = adjustBar3;
    adjustBars[4] = adjustBar4;
    adjustBars[5] = adjustBar5;
    adjustBars[6] = adjustBar6;
    adjustBars[7] = adjustBar7;
    adjustBars[8] = adjustBar8;
    adjustBars[9] = adjustBar9;
    adjustBars[10] = adjustBar10;

    valueTexts = new TextView[11];
    valueTexts[0] = valueText0;
    valueTexts[1] = valueText1;
    valueTexts[2] = valueText2;
    valueTexts[3] = valueText3;
    valueTexts[4] = valueText4;
    valueTexts[5] = valueText5;
    valueTexts[6] = valueText6;
    valueTexts[7] = valueText7;
    valueTexts[8] = valueText8;
    valueTexts[9] = valueText9;
    valueTexts[10] = valueText10;

    // These arrow states are overwritten at once by refreshView.
    pageIndex = 0;
    nextButton.setVisibility(View.VISIBLE);
    prevButton.setVisibility(View.INVISIBLE);

    this.refreshView();

    return root;
  }

  @Override
  public void onPause() {
    super.onPause();
    // onReset has an empty body, so pausing changes no state.
    onReset();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each onResume refreshes through onSelect with the activity's current variant.
    onSelect(this.mainActivity.currentRef);
  }

  @Override
  public void onReset() {
  }

  /**
   * The variant is only stored; the refresh reads the config either way.
   */
  @Override
  public void onSelect(int varianteId) {
    variant = varianteId;
    this.refreshView();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments the variant stays 0.
    if (this.getArguments() != null) {
      variant = this.getArguments().getInt("variante");
    }
  }

  /**
   * Ordered by chFin alone, which carries the sortKey in buildChannelList.
   */
  private class ChannelItem implements Comparable {
    int portIndex;
    int colorType;
    int chIni;
    int chFin;
    int span;
    int reference;
    int adjust;

    /**
     * Leaves adjust at 0; buildChannelList uses the seven-argument form.
     */
    ChannelItem(int portIndex, int colorType, int chIni, int chFin, int span, int reference) {
      this.portIndex = portIndex;
      this.colorType = colorType;
      this.chIni = chIni;
      this.chFin = chFin;
      this.span = span;
      this.reference = reference;
    }

    ChannelItem(int portIndex, int colorType, int chIni, int chFin, int span, int reference, int adjust) {
      this(portIndex, colorType, chIni, chFin, span, reference);
      this.adjust = adjust;
    }

    /**
     * Returns -1, 0 or 1 by comparing chFin only.
     */
    public int compareChannel(ChannelItem other) {
      if (this.chFin < other.chFin) {
        return -1;
      }
      else {
        return this.chFin > other.chFin ? 1 : 0;
      }
    }

    @Override
    public int compareTo(Object other) {
      int result = this.compareChannel((ChannelItem)other);
      return result;
    }
  }
}
