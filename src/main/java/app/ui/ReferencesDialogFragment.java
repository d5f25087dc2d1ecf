/*
 * Shows an expandable list of four product groups. Group i takes its title and icon from
 * populateTitles and its reference numbers from populateGroups, so the three lists are parallel by
 * index. Tapping a group shows that group's icon and records its first reference. Tapping a child
 * sends the chosen reference as the "referencia" extra to MainActivity.onActivityResult, with code
 * 7 and RESULT_OK, and then dismisses the dialog. The hosting activity must be a MainActivity.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralor.asuite.R;
import com.elralor.asuite.avant9.MainActivity;

import java.util.ArrayList;

public class ReferencesDialogFragment  extends androidx.fragment.app.DialogFragment {

	private int selectedReference;
	private View contentView;
	private ImageView avantImage;
	private AlertDialog dialog;
	private MainActivity mainActivity;

	/**
	 * Both populate methods append without clearing, so these lists grow each time onCreateDialog
	 * runs on the same instance.
	 */
	ArrayList titles = new ArrayList();
	ArrayList groups = new ArrayList();
	ArrayList icons = new ArrayList();

	public static ReferencesDialogFragment newInstance() {
		return new ReferencesDialogFragment();
	}
	
	// ajustar dimensiones ventana
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog == null) return;
		// Both sizes are pixel dimension resources. They are applied in onStart because the
		// dialog's window must exist before its layout can be set.
		int dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_references_width);
		int dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_references_height);
		dialog.getWindow().setLayout(dialogWidth,dialogHeight); // pixels		
	}

	// crear diálogo
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// generar instancia de AlertDialog.Builder para crear el diálogo
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// inflar la vista
		LayoutInflater inflater = getActivity().getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_references, null);
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		mainActivity = (MainActivity) getActivity();

		avantImage  = contentView.findViewById(R.id.imageAvant);

		ExpandableListView expandableListView = (ExpandableListView) contentView.findViewById(R.id.expandableListView);

		expandableListView.setDividerHeight(2);
		// The default indicator is removed because getGroupView shows the expanded state through
		// setChecked instead.
		expandableListView.setGroupIndicator(null);

		populateTitles();
		populateGroups();

		ReferenceAdapter adapter = new ReferenceAdapter(titles, groups);
		// setContext must run before the list asks for any row, because both view methods inflate
		// through this inflater.
		adapter.setContext((LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE), mainActivity);

		expandableListView.setAdapter(adapter);

		expandableListView.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {

					ArrayList group = (ArrayList)groups.get(groupPosition);
					// The stored Integer is unboxed; for example, group 2, child 1 gives 532022.
					selectedReference = (int)group.get(childPosition);

					Intent intent = new Intent();
					intent.putExtra("referencia", selectedReference);
					// The activity's handler is invoked directly and synchronously, not through a
					// result mechanism.
					mainActivity.onActivityResult( 7,
							Activity.RESULT_OK, intent);

					// dialog is assigned at the end of onCreateDialog, before any click can
					// arrive.
					dialog.dismiss();

					return true;
			}
        });

		
		
		expandableListView.setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,long id) {

				ArrayList group = (ArrayList)groups.get(groupPosition);
				// For example, group 2 records 532021. Only a child click sends a result, so this
				// value is just kept.
				selectedReference = (int)group.get(0);

				 avantImage.setImageDrawable((Drawable) icons.get(groupPosition));
	            
				 // Returning false lets the list expand or collapse the group as usual.
				 return false;
	        }
	    });
		
		TextView titleText;
		titleText = new TextView(  getActivity().getApplicationContext() );
		titleText.setText( getResources().getString(R.string.text_select_reference ) );
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
		titleText.setTextColor(Color.WHITE);
		titleText.setGravity( Gravity.CENTER_HORIZONTAL );
		titleText.setPadding(5,5,5,5);
		titleText.setBackgroundResource(R.drawable.title_background);
	    // establecer título del diálogo
        builder.setCustomTitle(titleText);

        // establecer vista
		builder.setView(contentView);

		dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // antes de establecer content view

		// devolver AlertDialog
		return dialog;
	}


	
	/**
	 * Builds rows from groupTitles and childLists indexed by position. getChild and getGroup
	 * return null and all ids are 0, with hasStableIds false.
	 */
	public class ReferenceAdapter extends BaseExpandableListAdapter {

		public ArrayList groupTitles;
		public ArrayList childLists;
		public ArrayList currentChildren = new ArrayList();

		public LayoutInflater inflater;
		public Activity activity;

		public ReferenceAdapter(ArrayList groupTitles, ArrayList childLists) {
			this.groupTitles = groupTitles;
			this.childLists = childLists;
		}

		public void setContext(LayoutInflater inflater, Activity activity){
			this.inflater = inflater;
			this.activity = activity;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

			// Reassigned on every call, so it always holds the list for the row currently being
			// drawn.
			currentChildren =  (ArrayList) childLists.get(groupPosition);
			
			if(convertView == null){
	            convertView = inflater.inflate(R.layout.dialog_references_childrow, null);
			}

			((TextView)convertView.findViewById(R.id.text_AvantRef)).setText("REF. " + currentChildren.get(childPosition));

			// el último hijo se marca con un separador de "fin de grupo"
			View div = convertView.findViewById(R.id.divider_AvantRef);
			// With four groups, the last child of groups 0 to 2 gets a divider and the last group
			// gets none.
			if (isLastChild && groupPosition != groupTitles.size()-1)
				div.setVisibility(View.VISIBLE);
			else
				div.setVisibility(View.GONE);


			return convertView;

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// For example, group 2 has two children, 532021 and 532022.
			return ((ArrayList) childLists.get(groupPosition)).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return  null;
		}

		@Override
		public int getGroupCount() {
			return groupTitles.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.dialog_references_grouprow, null);
			}

			// The grouprow layout's root view must be a CheckedTextView for this cast to work.
			CheckedTextView textView = ((CheckedTextView)convertView);
			textView.setText((CharSequence)groupTitles.get(groupPosition));
			textView.setChecked(isExpanded);


			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}
	}



	/**
	 * Resulting groups by index: 0 holds 532001, 1 holds 532011, 2 holds 532021 and 532022, and 3
	 * holds 532031.
	 */
	public void populateGroups() {

		ArrayList firstGroup = new ArrayList();
		firstGroup.add(532001);
		groups.add(firstGroup);

		ArrayList secondGroup = new ArrayList();
		secondGroup.add(532011);
		groups.add(secondGroup);

		ArrayList thirdGroup = new ArrayList();
		thirdGroup.add(532021);
		thirdGroup.add(532022);
		groups.add(thirdGroup);

		ArrayList fourGroup = new ArrayList();
		fourGroup.add(532031);
		groups.add(fourGroup);

	}


    public void populateTitles() {

		// For example, the entry for 532021 becomes "AVANT9  PRO", with two spaces. That title
		// also covers 532022 in group 2, since both map to PRO.
		titles.add("AVANT9  " + ReferenceCatalog.nameFor(532001));
		titles.add("AVANT9  " + ReferenceCatalog.nameFor(532011));
		titles.add("AVANT9  " + ReferenceCatalog.nameFor(532021));
		titles.add("AVANT9  " + ReferenceCatalog.nameFor(532031));


		// getContext is non-null here because this runs from onCreateDialog while the fragment is
		// attached.
		icons.add(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avant9_532001));
		icons.add(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avant9_532011));
		icons.add(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avant9_532021));
		icons.add(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.avant9_532031));

    }
	

	
}
