/*
 * Shows the app settings in a list and writes edited values back when the activity is destroyed.
 * onCreate builds an in-memory list of SettingItem rows from AppSettings. The adapter binds each
 * row as a checkbox, a text editor or plain read-only text, depending on the item. Edits change
 * only the SettingItem objects. savePref later copies each changeable item back to AppSettings,
 * choosing the string or boolean setter by whether mState is set.
 */
package com.quanonix.mobileinspector.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;

import java.util.ArrayList;

public class SettingActivity extends Activity {

	private static final String TAG = "SettingActivity";
	private Context mContext;
	private ListView lv;
	private SettingItemAdapter adapter;
	private AppSettings preference;
	private ArrayList<SettingItem> mItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mContext = this;
		preference = new AppSettings(this);

		lv = (ListView)findViewById(R.id.lv_settings);

		// loadPref must run before the adapter is attached, because getCount and getView read
		// mItem directly.
		loadPref(preference);
		adapter = new SettingItemAdapter();
		lv.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Because saving happens here, list edits are persisted only when the activity is torn
		// down, not as each value changes.
		savePref();
	}

	/**
	 * Builds three rows in order. The wireless flag becomes a checkbox row. The countdown becomes
	 * an editable text row; its int is turned into a string, so mState is non-null. The app
	 * version name becomes a read-only row keyed by a string resource.
	 */
	private void loadPref(AppSettings pref){
		mItem = new ArrayList<SettingItem>();

		mItem.add(new SettingItem(AppSettings.SETTINGS.WIRELESS, pref.get_bool_pref(AppSettings.SETTINGS.WIRELESS)));
		mItem.add(new SettingItem(AppSettings.SETTINGS.COUNTDOWN, pref.get_pref_asInt(AppSettings.SETTINGS.COUNTDOWN).toString()));
		try {
			mItem.add(new SettingItem(R.string.setting_version, this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mItem.add(new SettingItem(R.string.setting_version, "NULL"));
		}
	}

	/**
	 * Read-only rows such as the version are skipped. For the others, a non-null mState marks a
	 * text item; otherwise bState is saved as a Boolean.
	 */
	private void savePref(){
		for(SettingItem item : mItem) {
			if(item.bChangeable){
				if(item.mState != null) {
					preference.set_pref(item.pref, item.mState);
				} else {
					preference.set_pref(item.pref, Boolean.valueOf(item.bState));
				}
			}
		}
	}


	class SettingItemAdapter extends BaseAdapter
	{
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Returning false makes the rows themselves non-clickable in the ListView, while the
		 * checkbox and editor inside a row still take input.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		@Override
		public int getCount()
		{
			return mItem.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mItem.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses convertView through its ViewHolder tag when possible. Because views are recycled,
		 * every call resets visibility, text and listeners, so no state carries over from the row
		 * that last used the view.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View rowView = convertView;

			ViewHolder holder;

			if (rowView == null)
			{
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				holder = new ViewHolder();

				rowView = li.inflate(R.layout.list_item_setting, new RelativeLayout(getApplicationContext()));

				holder.layoutCheckbox = (RelativeLayout)rowView.findViewById(R.id.layout_chk);
				holder.checkbox = (CheckBox)rowView.findViewById(R.id.chk_select);
				holder.layoutEditor = (RelativeLayout)rowView.findViewById(R.id.layout_number_editor);
				holder.editor = (EditText)rowView.findViewById(R.id.edt_state);
				holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
				holder.tvState = (TextView) rowView.findViewById(R.id.tv_state);

				rowView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) rowView.getTag();
			}
			// Read-only rows hide both layouts. The final else branch shows tvState
			// only when neither layout is visible.
			if(mItem.get(position).bChangeable){
				if(mItem.get(position).mState != null) {
					holder.layoutEditor.setVisibility(View.VISIBLE);
					holder.layoutCheckbox.setVisibility(View.GONE);
				} else {
					holder.layoutEditor.setVisibility(View.GONE);
					holder.layoutCheckbox.setVisibility(View.VISIBLE);
				}
			} else {
				holder.layoutEditor.setVisibility(View.GONE);
				holder.layoutCheckbox.setVisibility(View.GONE);
			}
			// Items built from a string resource carry a titleId above -1. Setting-backed items
			// keep the default -1 and take their title from the setting itself.
			holder.tvTitle.setText((mItem.get(position).titleId > -1) ?
					mItem.get(position).titleId :
					mItem.get(position).pref.getTitleId());

			if(holder.layoutCheckbox.getVisibility() == View.VISIBLE) {
				holder.checkbox.setChecked(mItem.get(position).bState);
				// The listener captures this row's position. Flipping bState and calling
				// notifyDataSetChanged rebinds the row, so the checkbox matches the stored value.
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mItem.get(position).bState) {
							mItem.get(position).bState = false;
						} else {
							mItem.get(position).bState = true;
						}
						notifyDataSetChanged();
					}
				});
				holder.tvState.setVisibility(View.GONE);
			} else if(holder.layoutEditor.getVisibility() == View.VISIBLE){
				holder.editor.setText(mItem.get(position).mState);
				holder.editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only the Done action commits text to mState, so typing without pressing
						// Done leaves the stored value unchanged. Returning false lets the default
						// editor-action handling go on.
						if (actionId == EditorInfo.IME_ACTION_DONE){
							mItem.get(position).mState = v.getText().toString();
						}
						return false;
					}
				});
			} else {
				holder.tvState.setVisibility(View.VISIBLE);
				holder.tvState.setText(mItem.get(position).mState);
			}


			return rowView;
		}

		private class ViewHolder{
			RelativeLayout layoutCheckbox;
			RelativeLayout layoutEditor;
			CheckBox checkbox;
			EditText editor;
			TextView tvTitle;
			TextView tvState;
		}

	}

	/**
	 * One list row, whose kind depends on the constructor used: a titleId with text gives a
	 * read-only row, a setting with text gives an editable text row, and a setting with a boolean
	 * gives a checkbox row.
	 */
	class SettingItem {
		boolean bChangeable;
		AppSettings.SETTINGS pref;
		int titleId = -1;
		String mState;
		boolean bState;

		SettingItem(int titleId, String state){
			this.titleId = titleId;
			this.bChangeable = false;
			this.mState = state;
		}

		SettingItem(AppSettings.SETTINGS pref, String state){
			this.pref = pref;
			this.bChangeable = true;
			this.mState = state;
		}
		SettingItem(AppSettings.SETTINGS pref, boolean state){
			this.pref = pref;
			this.bChangeable = true;
			this.bState = state;
		}
	}

}
