/*
 * Shows per-channel level adjustments of a connected device as vertical bars, eleven per page, and
 * sends one-step changes back to it. loadChannels decodes the device config into ChannelEntry
 * objects: an optional FM entry plus each non-empty one of 32 slots. It then sorts them by end
 * channel. refreshView rebuilds that list on every call and binds each bar and label to the entry
 * at page*11 plus the bar's on-screen slot. Taps and swipes on a bar call incrementLevel or
 * decrementLevel, which write through the shared UsbDeviceController. onCreateView must fill the
 * bars and labels arrays before its refreshView call.
 */
package com.elralor.asuite.avant6;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elralor.asuite.R;

import app.config.SelectionListener;
import widget.DeviceException;
import app.gesture.ModelConfig;
import app.gesture.SwipeTouchListener;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as a SelectionListener, so onReferenceSelected can set the variant, re-read the config and
 * redraw.
 */
public class ReadjustFragment extends Fragment implements SelectionListener {

	
    /**
     * barRef and barRefFinal show the reference level, and barF0 to barF10 each show one channel
     * of the current page.
     */
    private Barra barRef,barRefFinal,barF0,barF1,barF2,barF3,barF4,barF5,barF6,barF7,barF8,barF9,barF10;
    private TextView labelF0,labelF1,labelF2,labelF3,labelF4,labelF5,labelF6,labelF7,labelF8,labelF9,labelF10;
    private MainActivity activity;
    private AvantConfig device;
    private UsbDeviceController adjuster;
    private ImageView btnNext,btnBefore;
	/**
	 * Zero-based page index, kept between 0 and pageCount() by the navigation methods and by the
	 * clamp in refreshView.
	 */
	private int page;
	
    /**
     * Indexed by on-screen slot 0 to 10; the channel shown in slot s is channels[page*11 + s].
     */
    private Barra[] bars;
	private TextView[] labels;
	/**
	 * Set from the "variante" argument or by onReferenceSelected;
	 * ModelConfig.isUnsupportedFeature(variant) decides whether displayed numbers are shifted down
	 * by 4.
	 */
	private int variant;
	/**
	 * Raw list of ChannelEntry, cleared and refilled by loadChannels on each refreshView.
	 */
	private ArrayList channels;
	
	/**
	 * One adjustable channel: index is the config slot 0 to 31, or 32 for the FM entry, and level
	 * is the current step sent to readjust. Ordering uses endChannel only, so entries with equal
	 * end channels compare as equal.
	 */
	private class ChannelEntry implements Comparable{
		int index,kind,startChannel,endChannel,offset,ref,level,extra;
		public ChannelEntry(int _index,int _kind,int _startChannel,int _endChannel,int _offset,int _ref){
			index=_index;
			kind=_kind;
			startChannel=_startChannel;
			endChannel=_endChannel;
			offset=_offset;
			ref=_ref;
		}
		/**
		 * Adds the level and extra values decoded from the weight nibbles; the six-argument form
		 * leaves both at 0.
		 */
		public ChannelEntry(int _index,int _kind,int _startChannel,int _endChannel,int _offset,int _ref,int _level,int _extra){
			this(_index,_kind,_startChannel,_endChannel,_offset,_ref);
			level=_level;
			extra=_extra;
		}
        public int compareByEnd(ChannelEntry _other) {
            if (this.endChannel < _other.endChannel) {
                return -1;
            } else
            if (this.endChannel > _other.endChannel) {
                return 1;
            } else {
                return 0;
            }
        }
		/**
		 * Casts its argument, so comparing with anything but a ChannelEntry throws
		 * ClassCastException.
		 */
		@Override
		public int compareTo(Object o) {
			return this.compareByEnd((ChannelEntry)o);
		}
	}
	
	private View rootView;
	
	/**
	 * Colours a bar by the entry kind: 0 orange, 1 blue, 2 green, 3 red, 4 gray. Any other kind,
	 * and positions past the end of the list, get orange.
	 */
	private void setBarDrawable(Barra bar,int i)
	{
		ModelConfig.isUnsupportedFeature(variant);
        if (i<channels.size())
		{
			switch (((ChannelEntry)channels.get(i)).kind)
			{
				case 0:
					bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
					break;
				case 1:
					bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_blue));
					break;
				case 2:
					bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_green));
					break;
				case 3:
					bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_red));
					break;
				case 4:
					bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_gray));
					break;
				default:
					bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
					break;
			}
		}
		else
		{
			// Empty slots on the last page are reset to orange, so no colour from a previously
			// shown page is left on them.
			bar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_vertical_orange));
		}
    }
	private void previousPage()
	{
    	pageCount();
    	if (page>0)
    		page-=1;
    	refreshView();
	}
	/**
	 * pageCount returns the index of the last page rather than a count, so the check still lets
	 * page reach that last index. With 15 entries pageCount is 1: page 0 becomes 1, and page 1
	 * stays 1.
	 */
	private void nextPage()
	{
		int pages=pageCount();
		if (page<pages)
			page+=1;
		refreshView();
	}
	/**
	 * Rebuilds channels from the device config; called on every refreshView, so the list always
	 * mirrors the current config.
	 */
	private void loadChannels()
	{
		if (channels==null)
			channels=new ArrayList();
		channels.clear();
		// In mode 1 an FM entry is added first, with index 32, kind 4, start and end 0 and ref
		// taken from flags. Its level is the low nibble of timeout and extra the high nibble;
		// timeout 0x35 gives level 5 and extra 3.
		if (device.mode==1)
		{
			ChannelEntry ce=new ChannelEntry(32,4,0,0,0,device.flags,(device.timeout&0x0F)>>0,(device.timeout&0xF0)>>4);
			channels.add(ce);
		}
		for (int i=0;i<32;i++)
		{
			// A slot whose value byte is 0 is empty and gets no entry, so the list holds at most
			// 33 entries.
			if (device.slots[i].value==0) continue;
			// The code byte holds the kind in its top two bits and the start channel in its low
			// six. The value byte holds the offset in its top two bits and the end channel in its
			// low six. Code 0x85 with value 0x4C gives kind 2, start 5, end 12, offset 1.
			int kind=(device.slots[i].code&0xC0)>>6;
			int ini=(device.slots[i].code&0x3F)>>0;
			int fin=(device.slots[i].value&0x3F)>>0;
			int offs=(device.slots[i].value&0xC0)>>6;
			// The weightsA byte splits the same way as timeout: low nibble is level, high nibble
			// is extra.
			int level=(device.weightsA[i]&0xF)>>0;
			int extra=(device.weightsA[i]&0xF0)>>4;
			ChannelEntry ce=new ChannelEntry(i,kind,ini,fin,offs,device.weightsB[i],level,extra);
			channels.add(ce);
		}
		// Collections.sort is stable and every end channel is at least 0, so the FM entry,
		// inserted first with end 0, stays at position 0.
		Collections.sort(channels);
	}
	/**
	 * Builds the text under a bar: "FM" for kind 4, "DAB" for kind 2 ending at channel 1,
	 * otherwise the end channel or a range. It returns "" when the end channel is 0 and "--" past
	 * the end of the list.
	 */
	private String channelLabel(int pos)
	{
		if (pos<channels.size())
		{
			ChannelEntry ce=(ChannelEntry)channels.get(pos);
			if (ce.kind==4) return "FM";
			if (ce.kind==2 && ce.endChannel==1) return "DAB";
			if (ce.endChannel!=0)
			{
				// A non-zero offset shows a range from the end channel; end 12 with offset 2 gives
				// "12 - 14".
				if (ce.offset>0)
				{
					return ""+ce.endChannel+" - "+(ce.endChannel+ce.offset);
				}
				else
				{
					return ""+ce.endChannel;
				}
			}
			else
				return "";
		}
		else
		{
			return "--";
		}
	}
	/**
	 * Returns the last page index: 0 to 11 entries give 0, 12 to 22 give 1, and 23 to 33 give 2.
	 */
	private int pageCount()
	{
		if (channels.size()>33)
			return 3;
		if (channels.size()>22)
			return 2;
		if (channels.size()>11)
			return 1;
		return 0;
	}
	/**
	 * Stores the variant under "variante", which onCreate reads back.
	 */
	public static ReadjustFragment newInstance(int _variant) {
        ReadjustFragment fragmentReadjust = new ReadjustFragment();
        Bundle args = new Bundle();
        args.putInt("variante", _variant);
        fragmentReadjust.setArguments(args);
        return fragmentReadjust;
    }
    /**
     * i is the on-screen slot and is turned into a list position by adding page*11. A slot past
     * the list, no connection or a clear status flag 2 each return silently. A set status flag 4
     * shows the password-locked toast instead of writing.
     */
    private void decrementLevel(int i) {
    	try
    	{
	    	i+=page*11;
	    	if (i>=channels.size()) return;
	    	if (!adjuster.isConnected()) return;
	    	if (!adjuster.isStatusFlag2()) return;
	    	if (adjuster.isStatusFlag4()) //Password locked
	        {
	            Toast.makeText(getActivity().getApplicationContext(),getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
	            return;
	        }
	    	ChannelEntry ce=(ChannelEntry)channels.get(i);
	    	// Levels never go below 0 for any kind; at 0 nothing is sent.
	    	if ((ce.level-1)>=0)
	    	{
		    	adjuster.readjust((byte)ce.index,(byte)(ce.level-1));
	    	}
    	}
    	catch(DeviceException ex)
    	{
    		Toast.makeText(getActivity().getApplicationContext(),getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
    	}
    }
    /**
     * Uses the same slot mapping and guards as decrementLevel. The upper bound depends on the
     * entry: 10 for the FM entry and for entries ending at channel 1, and 6 for all others.
     */
    private void incrementLevel(int i) {
    	try
    	{
	    	i+=page*11;
	    	if (i>=channels.size()) return;
	    	if (!adjuster.isConnected()) return;
	    	if (!adjuster.isStatusFlag2()) return;
	    	if (adjuster.isStatusFlag4()) //Password locked
	        {
	            Toast.makeText(getActivity().getApplicationContext(),getString(R.string.mensaje_password_locked), Toast.LENGTH_SHORT).show();
	            return;
	        }
	    	ChannelEntry ce=(ChannelEntry)channels.get(i);
	    	// The FM entry is written to slot 32, the same index loadChannels gives it.
	    	if (ce.kind==4)
	    	{
	    		if ((ce.level+1)<=10)
	    			adjuster.readjust((byte)32,(byte)(ce.level+1));
	    	}
	    	else
		    	if (ce.endChannel==1)
		    	{
		    		if ((ce.level+1)<=10)
			    		adjuster.readjust((byte)ce.index,(byte)(ce.level+1));
		    	}
		    	else
		        	if ((ce.level+1)<=6)
		        	{
		    			adjuster.readjust((byte)ce.index,(byte)(ce.level+1));
		        	}
	    			
    	}
    	catch(DeviceException ex)
    	{
    		Toast.makeText(getActivity().getApplicationContext(),getString(R.string.mensaje_reajust_error), Toast.LENGTH_SHORT).show();
    	}
    }
    /**
     * Sets one bar from the entry at list position channel. The level shown is ref plus the
     * entry's step minus a neutral step. Positions past the list get level 0, empty text and
     * channels 0.
     */
    private void bindBar(Barra bar, int channel, int ref, int limit) {
		int level=0;
		String text="";
		int channelA=0,channelB=0;
		boolean px2 = ModelConfig.isUnsupportedFeature(variant);
		// Shown numbers are lowered by base: with ref 80 and base 4, the reference bar reads 76.
		int base=px2?4:0;
    	if (channel<channels.size())
    	{
    		ChannelEntry ce=(ChannelEntry)channels.get(channel);
    		if (ce.kind==4 /*FM*/)
    		{
    			// For FM the neutral step is 5, so steps 0 to 10 span ref-5 to ref+5; ref 80 with
    			// step 7 gives 82.
    			level=ref+ce.level-5;
    		}
    		else
    		if (ce.kind==2 /*DAB*/ && ce.endChannel==1)
    		{
    			level=ref+ce.level-5;
    		}
    		else
    		{	
    			// For ordinary channels the neutral step is 3, so steps 0 to 6 span ref-3 to
    			// ref+3; ref 80 with step 1 gives 78.
    			level=ref+ce.level-3;
    		}
 	
    		// Below the limit the bar is clamped to it and the limit is shown
    		if (ce.endChannel!=0 && level<limit)
    		{
    			text="< "+(limit-base);
    			level=limit;
    		}
    		else
    			if (ce.kind==4 && level<limit)
    			{
    				// The FM entry has end channel 0, so it needs its own clamp check; any other
    				// entry with end channel 0 is never clamped.
    				text="< "+(limit-base);
        			level=limit;
    			}
    			else
    				if (level!=ref) text=String.valueOf(level-base);

        	// Text stays empty when the level equals ref, so a neutral bar shows no number.
        	// Otherwise it shows level minus base.
        	channelA=ce.startChannel;
        	channelB=ce.endChannel;
    	}
    	bar.setNivelRef(ref);
		bar.setProgress(level);
		bar.setText(text);
		bar.setCh_ini(channelA);
		bar.setCh_fin(channelB);
		// Both invalidate and postInvalidate are called, so the redraw is requested directly and
		// through the view's message queue.
		bar.invalidate();
		bar.postInvalidate();
    }

    /**
     * Redraws the whole screen from the current config: status text, reference bars, navigation
     * buttons, then all eleven channel bars with their labels.
     */
    private void refreshView()
    {
    	loadChannels();
		// Bars are only adjustable when the device is connected and status flag 2 is set.
		// Otherwise the info text says whether the device is not connected or connected but not
		// adjustable.
		if (adjuster.isConnected() && adjuster.isStatusFlag2())
		{
			TextView vv=rootView.findViewById(R.id.txt_ajus_info);
			vv.setText(" ");
			rootView.findViewById(R.id.tabla_barras).setVisibility(View.VISIBLE);
		}
		else
		{
			boolean conn = adjuster.isConnected();
			String frase=conn?(getResources().getString(R.string.text_no_ajus)):(getResources().getString(R.string.text_no_connect));
			TextView vv=rootView.findViewById(R.id.txt_ajus_info);
			vv.setText(frase);
			vv.setVisibility(View.VISIBLE);
		}
		boolean px2 = ModelConfig.isUnsupportedFeature(variant);
		int base=px2?4:0;
		int referencia,limit;
		referencia = device.limit;
		// The clamp limit sits 20 below the reference, so a device limit of 80 gives 60.
		limit=referencia-20;
		barRef.setNivelRef(referencia);
		barRef.setProgress(referencia);
		barRef.setText(String.valueOf(referencia-base));
		barRef.setUnits("dBµV");
		barRef.setPaintArrows(false);
		barRef.invalidate();
        barRef.postInvalidate();	
		barRefFinal.setNivelRef(referencia);
		barRefFinal.setProgress(referencia);
		barRefFinal.setPaintArrows(false);
		barRefFinal.invalidate();
		barRefFinal.postInvalidate();
        int i;
        // The list may have shrunk since the last redraw, so a page past the new last page falls
        // back to 0.
        if (page>pageCount())
        	page=0;
        // Back is hidden on page 0 and next is hidden on the last page; both are hidden when
        // everything fits on one page.
        if (pageCount()==0)
        {
        	page=0;
        	btnBefore.setVisibility(View.INVISIBLE);
        	btnNext.setVisibility(View.INVISIBLE);
        }
        else
        {
        	if (page==0)
        	{
            	btnBefore.setVisibility(View.INVISIBLE);
            	btnNext.setVisibility(View.VISIBLE);
        	}
        	else
        	if (page==pageCount())
        	{
            	btnBefore.setVisibility(View.VISIBLE);
            	btnNext.setVisibility(View.INVISIBLE);
        	}
        	else
        	{
            	btnBefore.setVisibility(View.VISIBLE);
            	btnNext.setVisibility(View.VISIBLE);
        	}
        }
        i=page*11;
		for (Barra bar:bars) {
			bindBar(bar,i,referencia,limit);
			// i starts at a multiple of 11 and bars has 11 elements, so bars[i%11] is the same bar
			// just passed to bindBar.
			setBarDrawable(bars[i%11],i);
			labels[i%11].setText(channelLabel(i));
			i+=1;
		}

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	activity = (MainActivity) this.getActivity();
    	// The controller comes from the activity, and device is taken from its config here;
    	// loadChannels reads all channel data from that object.
    	adjuster=activity.device;
    	device=adjuster.config;
 
        rootView = inflater.inflate(R.layout.fragment_reajuste_avant6, container, false);
        barRef=(Barra)rootView.findViewById(R.id.ajuste_referencia);
        barRefFinal=(Barra)rootView.findViewById(R.id.ajuste_referencia_final);
        barF0=(Barra)rootView.findViewById(R.id.ajuste_f0);
        // Each listener passes a fixed slot index. Swipe up or a tap in the upper half steps up,
        // and swipe down or a tap in the lower half steps down.
        barF0.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(0);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF0.isUpperHalf(y))
        			incrementLevel(0);
        		else
        			decrementLevel(0);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(0);
			}
        });
        barF1=(Barra)rootView.findViewById(R.id.ajuste_f1);
        barF1.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(1);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF1.isUpperHalf(y))
        			incrementLevel(1);
        		else
        			decrementLevel(1);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(1);
			}
        });
        barF2=(Barra)rootView.findViewById(R.id.ajuste_f2);
        barF2.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(2);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF2.isUpperHalf(y))
        			incrementLevel(2);
        		else
        			decrementLevel(2);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(2);
			}
        });
        barF3=(Barra)rootView.findViewById(R.id.ajuste_f3);
        barF3.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(3);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF3.isUpperHalf(y))
        			incrementLevel(3);
        		else
        			decrementLevel(3);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(3);
			}
        });

        barF4=(Barra)rootView.findViewById(R.id.ajuste_f4);
        barF4.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(4);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF4.isUpperHalf(y))
        			incrementLevel(4);
        		else
        			decrementLevel(4);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(4);
			}
        });

        barF5=(Barra)rootView.findViewById(R.id.ajuste_f5);
        barF5.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(5);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF5.isUpperHalf(y))
        			incrementLevel(5);
        		else
        			decrementLevel(5);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(5);
			}
        });
        barF6=(Barra)rootView.findViewById(R.id.ajuste_f6);
        barF6.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(6);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF6.isUpperHalf(y))
        			incrementLevel(6);
        		else
        			decrementLevel(6);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(6);
			}
        });
        barF7=(Barra)rootView.findViewById(R.id.ajuste_f7);
        barF7.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(7);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF7.isUpperHalf(y))
        			incrementLevel(7);
        		else
        			decrementLevel(7);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(7);
			}
        });
        barF8=(Barra)rootView.findViewById(R.id.ajuste_f8);
        barF8.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(8);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF8.isUpperHalf(y))
        			incrementLevel(8);
        		else
        			decrementLevel(8);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(8);
			}
        });
        barF9=(Barra)rootView.findViewById(R.id.ajuste_f9);
        barF9.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(9);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF9.isUpperHalf(y))
        			incrementLevel(9);
        		else
        			decrementLevel(9);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(9);
			}
        });
        barF10=(Barra)rootView.findViewById(R.id.ajuste_f10);
        barF10.setOnTouchListener(new SwipeTouchListener() {
        	@Override
        	public void onSwipeUp()
        	{
        		incrementLevel(10);
        	}
        	@Override
        	public void onTap(int x,int y)
        	{
        		if (barF10.isUpperHalf(y))
        			incrementLevel(10);
        		else
        			decrementLevel(10);
        	}
			@Override
			public void onSwipeDown() {
			    decrementLevel(10);
			}
        });
        
        //Labels
        labelF0=(TextView)rootView.findViewById(R.id.txt_f0);
        labelF1=(TextView)rootView.findViewById(R.id.txt_f1);
        labelF2=(TextView)rootView.findViewById(R.id.txt_f2);
        labelF3=(TextView)rootView.findViewById(R.id.txt_f3);
        labelF4=(TextView)rootView.findViewById(R.id.txt_f4);
        labelF5=(TextView)rootView.findViewById(R.id.txt_f5);
        labelF6=(TextView)rootView.findViewById(R.id.txt_f6);
        labelF7=(TextView)rootView.findViewById(R.id.txt_f7);
        labelF8=(TextView)rootView.findViewById(R.id.txt_f8);
        labelF9=(TextView)rootView.findViewById(R.id.txt_f9);
        labelF10=(TextView)rootView.findViewById(R.id.txt_f10);

		btnBefore=(ImageView)rootView.findViewById(R.id.readjust_btn_before);
		btnBefore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReadjustFragment.this.previousPage();
			}
		});

    	btnNext=(ImageView)rootView.findViewById(R.id.readjust_btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReadjustFragment.this.nextPage();
			}
		});
		// The array order must match the slot indices the touch listeners pass, because
		// refreshView binds bars[s] to position page*11+s.
		bars=new Barra[11];
		bars[0]=barF0;
		bars[1]=barF1;
		bars[2]=barF2;
		bars[3]=barF3;
		bars[4]=barF4;
		bars[5]=barF5;
		bars[6]=barF6;
		bars[7]=barF7;
		bars[8]=barF8;
		bars[9]=barF9;
		bars[10]=barF10;
		labels=new TextView[11];
		labels[0]=labelF0;
		labels[1]=labelF1;
		labels[2]=labelF2;
		labels[3]=labelF3;
		labels[4]=labelF4;
		labels[5]=labelF5;
		labels[6]=labelF6;
		labels[7]=labelF7;
		labels[8]=labelF8;
		labels[9]=labelF9;
		labels[10]=labelF10;
		page=0;
		btnNext.setVisibility(View.VISIBLE);
		btnBefore.setVisibility(View.INVISIBLE);
        // Runs only after bars, labels and the buttons are set, since refreshView uses all of
        // them.
        refreshView();
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // onCleared has an empty body, so this call does nothing.
        this.onCleared();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the device config and redraws each time the fragment comes back to the
        // foreground.
        this.onReferenceSelected(variant);
    }
	@Override
	public void onCleared() {
	}
	@Override
	public void onReferenceSelected(int variant) {
        this.variant=variant;
		if (adjuster.isConnected())
		{
			try
			{
				// A DeviceException is ignored here, and refreshView then shows whatever the
				// config already holds.
				adjuster.readConfig();
			}
			catch(DeviceException de)
			{
			}
		}
		refreshView();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.getArguments() != null) {
            // Without arguments the variant keeps its default of 0.
            this.variant = this.getArguments().getInt("variante");
        }
    }
	


}
