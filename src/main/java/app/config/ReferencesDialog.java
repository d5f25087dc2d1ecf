/*
 * Shows a dialog with an image above an expandable list in which each group is one labelled set of
 * reference numbers and its children are those numbers. labels, references and groupIcons are
 * parallel lists indexed by group position. They are filled by populateLabels and loadReferences
 * in onCreateDialog and read by ReferenceAdapter and the click listeners. Tapping a group records
 * its first reference and swaps in its icon while the list still expands or collapses it. Tapping
 * a child sends that reference to the host MainActivity through onActivityResult under the extra
 * "referencia", then dismisses the dialog.
 */
package app.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralor.asuite.R;
import com.elralor.asuite.avantx.MainActivity;

import java.util.ArrayList;

public class ReferencesDialog extends androidx.fragment.app.DialogFragment {
	
	private AlertDialog dialog;
	private MainActivity activity;
	ArrayList<String> labels = new ArrayList<String>();
	/**
	 * Each element is an ArrayList<Integer> holding one group's reference numbers, in the same
	 * order as labels.
	 */
	ArrayList<Object> references = new ArrayList<Object>();
	ArrayList<Drawable> groupIcons = new ArrayList<Drawable>();
	/**
	 * Last reference chosen by a group or child click; only a child click delivers it.
	 */
	private int selectedReference;
	private View rootView;
	private ImageView imageView;

	/**
	 * Creates a new instance of {@link ReferencesDialog}.
	 * @return dialog.
	 */
	public static ReferencesDialog newInstance() {
		ReferencesDialog dialog = new ReferencesDialog();
		return dialog;
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    if(getDialog()== null){
	        return;
	    }
	    // The preferred size comes from dimension resources and is clamped to the screen: a
	    // preferred width of 900 px on a 720 px wide screen gives 720.
	    int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_references_width);
	    int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_references_height);
	    DisplayMetrics metrics = new DisplayMetrics(); 
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    if(metrics.widthPixels<dialogWidth) {
	    	dialogWidth=metrics.widthPixels;
	    }
	    if(metrics.heightPixels<dialogHeight) {
	    	dialogHeight=metrics.heightPixels;
	    }
	    getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		rootView =(View) inflater.inflate(R.layout.dialog_references_avantx, null);
		builder.setView(rootView);

		// Assigned before populateLabels, which reads activity.layoutMode; the host must be a
		// MainActivity or this cast throws.
		activity = (MainActivity) getActivity();

		// Get the image to show in dialog
		imageView=(ImageView)rootView.findViewById(R.id.imageAvant);
		imageView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avantx));

		// Get List view in order to add expandable functionality
		ExpandableListView expandableListView=(ExpandableListView) rootView.findViewById(R.id.expandableListView);
		expandableListView.setDividerHeight(2);
		expandableListView.setGroupIndicator(null);
		
		// Both calls append to the field lists in group order, so index i in labels, groupIcons
		// and references refers to the same set.
		populateLabels();
		loadReferences();

		
		ReferenceAdapter refAdapter=new ReferenceAdapter(labels, references);
		// Attached before setAdapter because getChildView and getGroupView inflate rows through
		// this inflater.
		refAdapter.attachContext((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE), activity);
		
		expandableListView.setAdapter(refAdapter);

		
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				// List of the current group
				ArrayList currentList=(ArrayList)references.get(groupPosition);
				// Set correct selectedReference relative to clicked row
				selectedReference=(Integer)currentList.get(childPosition);
				
				Intent intent=new Intent();
				intent.putExtra("referencia", selectedReference);
				
				// Passes request code 7 and -1, which equals Activity.RESULT_OK.
				activity.onActivityResult(7, -1, intent);
				dialog.dismiss();
				// Returning true marks the click as handled.
				return true;
			}
			
		});

		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// List of the current group
				ArrayList currentList=(ArrayList)references.get(groupPosition);
				// Set correct selectedReference relative to clicked row
				selectedReference=(Integer)currentList.get(0);
				imageView.setImageDrawable(groupIcons.get(groupPosition));
				// Returning false lets the list carry out its default expand or collapse for the
				// group.
				return false;
			}

		});

		// Set our Title Textview
		TextView titleTextView=new TextView(getActivity().getApplicationContext());
		titleTextView.setText(getResources().getString(R.string.text_select_reference));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleTextView.setTextColor(Color.WHITE);
		titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		titleTextView.setPadding(5,5,5,5);
		titleTextView.setBackgroundResource(R.drawable.title_background);
		builder.setCustomTitle(titleTextView);

		// Create the dialog without a window title
		dialog=builder.create();
		// Turns off the window's own title; the title shown is the custom TextView set on the
		// builder.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	// Load references into the ArrayList
	public void loadReferences() {
		ArrayList<Integer> setSet=new ArrayList<Integer>();
		
		setSet.add(532101);
		setSet.add(532103);
		references.add(setSet);
		
		setSet=new ArrayList<Integer>();
		setSet.add(532111);
		setSet.add(532113);
		references.add(setSet);
		
		setSet=new ArrayList<Integer>();
		setSet.add(532121);
		setSet.add(532123);
		references.add(setSet);
		
		setSet=new ArrayList<Integer>();
		setSet.add(532131);
		setSet.add(532132);
		setSet.add(532133);
		references.add(setSet);

		setSet=new ArrayList<Integer>();
		setSet.add(532180);
		setSet.add(532181);
		setSet.add(532182);
		references.add(setSet);

	}

	/**
	 * Adds one label per group, built from the name ProductCatalog returns for that group's first
	 * reference number. The short name is used when layoutMode is 0 and the full name otherwise.
	 * All five groups get the same icon resource.
	 */
	public void populateLabels(){
		if(activity.layoutMode==0) {
			labels.add("AVANT X  " + ProductCatalog.getShortEditionName(532101));
			labels.add("AVANT X  " + ProductCatalog.getShortEditionName(532111));
			labels.add("AVANT X  " + ProductCatalog.getShortEditionName(532121));
			labels.add("AVANT X  " + ProductCatalog.getShortEditionName(532131));
			labels.add("AVANT X  " + ProductCatalog.getShortEditionName(532180));
		}
		else {
			labels.add("AVANT X  " + ProductCatalog.getEditionName(532101));
			labels.add("AVANT X  " + ProductCatalog.getEditionName(532111));
			labels.add("AVANT X  " + ProductCatalog.getEditionName(532121));
			labels.add("AVANT X  " + ProductCatalog.getEditionName(532131));
			labels.add("AVANT X  " + ProductCatalog.getEditionName(532180));
		}
		
		groupIcons.add(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avantx));
		groupIcons.add(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avantx));
		groupIcons.add(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avantx));
		groupIcons.add(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avantx));
		groupIcons.add(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avantx));
	}

	/**
	 * Expandable-list adapter over the dialog's labels (groups) and reference lists (children).
	 * getChild and getGroup return null and every id is 0, so rows are built straight from the two
	 * lists rather than through those accessors.
	 */
	public class ReferenceAdapter extends BaseExpandableListAdapter{
		
		public ArrayList children;
		public ArrayList groups;
		public LayoutInflater inflater;
		public Activity activity;
		public ArrayList currentChildren = new ArrayList();
	
		public ReferenceAdapter(ArrayList groups, ArrayList children){
			this.groups	 = groups;
			this.children = children;
		}
	
		/**
		 * Must be called before the adapter is set on a list, since both view methods inflate
		 * through this inflater.
		 */
		public void attachContext(LayoutInflater inflater, Activity activity) {
			this.inflater=inflater;
			this.activity=activity;
		}
	
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}
	
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}
	
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
								 View view, ViewGroup parent) {
	
			View v=view;
			// Reassigned on every call, so it only holds the group of the child being drawn.
			currentChildren=(ArrayList) children.get(groupPosition);
			if(v==null)
				v = inflater.inflate(R.layout.dialog_references_childrow, null);
	
			TextView txtRef=(TextView) v.findViewById(R.id.text_AvantRef);
			// The suffix comes from the switch below: 532103 shows "REF. 532103 (LTE700)", while a
			// number with no case, such as 532180, keeps the plain label.
			String label = "REF. "+ (currentChildren.get(childPosition));
			// The element is an Integer held as Object; the cast unboxes it.
			switch ((int)currentChildren.get(childPosition)) {
				case 532101:
				case 532111:
				case 532121:
				case 532131:
					label+=" (AUTO-LTE)";
					break;
				case 532103:
				case 532113:
				case 532123:
				case 532133:
					label+=" (LTE700)";
					break;
				case 532132:
					label+=" (SPECIAL)";
					break;
			}
			txtRef.setText(label);
			
			View dividerRow=(View) v.findViewById(R.id.divider_AvantRef);
			// Shows a divider under the last child of each group except the final group, so no
			// divider ends the list.
			if(isLastChild && groupPosition!=groups.size()-1) {
				dividerRow.setVisibility(View.VISIBLE);
			}
			else 
				dividerRow.setVisibility(View.GONE);
			return v;
		}
	
		public int getChildrenCount(int groupPosition) {
			return ((ArrayList) children.get(groupPosition)).size();
		}
	
		public Object getGroup(int groupPosition) {
			return null;
		}
	
		public int getGroupCount() {
			return groups.size();
		}
	
		public long getGroupId(int groupPosition) {
			return 0;
		}
	
		public View getGroupView(int groupPosition, boolean isExpanded, View view,
				ViewGroup parent) {
			View v=view;
			if(v == null)
				v = inflater.inflate(R.layout.dialog_references_grouprow, null);
	
			// The group row layout's root must be a CheckedTextView; its checked state mirrors
			// whether the group is expanded.
			CheckedTextView txtTitle=(CheckedTextView) v;
	
			txtTitle.setText((CharSequence) groups.get(groupPosition));
			txtTitle.setChecked(isExpanded);
			return v;
			
		}
	
		public boolean hasStableIds() {
			return false;
		}
	
		public boolean isChildSelectable(int arg0, int arg1) {
			return true;
		}
	
		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
	
		}
	
		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}
	
	}
}
