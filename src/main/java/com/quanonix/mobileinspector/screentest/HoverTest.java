/*
 * Passes once the hover area has reported a hover enter, a hover move and a hover exit, and fails
 * after a timeout of 60. onCreate builds the three ActionItem entries. onTestStart shows them
 * through ActionItemAdapter and installs a hover listener that marks each seen action as tested
 * and refreshes the list. Once all three are marked, the listener posts MSG_PASS, which doUpdateUI
 * turns into a pass.
 */
package com.quanonix.mobileinspector.screentest;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;

public class HoverTest extends BaseTestCase {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Passed to setTimeout in onTestStart. When it expires, onTestTimeout fails the test.
	 */
	private final int TIMEOUT_SEC = 60;
	private final int MSG_PASS = 1;

	private ActionItemAdapter adapter;
	/**
	 * Set the first time all actions are marked, so MSG_PASS is posted only once even though hover
	 * events keep arriving.
	 */
	private boolean bFinish = false;

	private ListView lv;
	/**
	 * Expected actions in display order. The adapter reads them, and the hover listener flips
	 * their tested flags.
	 */
	private ArrayList<ActionItem> list;
	private RelativeLayout mViewHover;

	public HoverTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.HOVER;
	}

	@Override
	public String getDescription() {
		return getString(R.string.hover_test_step1);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		list = new ArrayList<ActionItem>(3);
		list.add(new ActionItem(MotionEvent.ACTION_HOVER_ENTER, mContext.getString(R.string.hover_test_enter)));
		list.add(new ActionItem(MotionEvent.ACTION_HOVER_MOVE, mContext.getString(R.string.hover_test_move)));
		list.add(new ActionItem(MotionEvent.ACTION_HOVER_EXIT, mContext.getString(R.string.hover_test_exit)));
	}

	@Override
	protected void onTestStart() {
		lv = (ListView) findViewById(R.id.lv_keys_result);
		adapter = new ActionItemAdapter();
		lv.setAdapter(adapter);
		
		mViewHover = (RelativeLayout) findViewById(R.id.view_hover);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mViewHover.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View v, MotionEvent event) {
					Logger.d(TAG, "onHover: " + event.getActionMasked());
					if(event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER || event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE || event.getActionMasked() <= MotionEvent.ACTION_HOVER_EXIT) {
						for(ActionItem ai : list) {
							// The tested check means each item triggers a list refresh only the
							// first time its action is seen.
							if(ai.actionCode == event.getAction() && !ai.tested) {
								ai.tested = true;
								adapter.notifyDataSetChanged();
							}
						}

						// Marked items are counted afresh on each event. With three items, the
						// pass is posted when num reaches 3.
						int num = 0;
						for(ActionItem ai : list) {
							if(ai.tested) {
								num++;
							}
						}
						if(num == list.size() && !bFinish) {
							bFinish = true;
							// setTestResult is not called here but from doUpdateUI, after a delay
							// of 500.
							notifyUpdateUI(MSG_PASS, 500);
						}
					}
					// Returning false leaves the event unconsumed, so the view's own hover
					// handling still runs.
					return false;
				}
			});
		}
		setTimeout(TIMEOUT_SEC);
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		// Removing the listener stops late hover events from marking items or posting a pass after
		// the test has stopped.
		mViewHover.setOnHoverListener(null);
	}
	
	@Override
	protected void onTestTimeout(){
		setTestResult(false);
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);
		switch (msg.what) {
		case MSG_PASS:
			setTestResult(true);
			break;
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_hover;
	}

	@Override
	public int getNameId() {
		return R.string.hover_test;
	}

	@Override
	public int getPhaseNumber() {
		return 3;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_screentest_hover;
	}

	/**
	 * One expected hover action: the MotionEvent action code to match, its label, and whether it
	 * has been seen.
	 */
	private class ActionItem {
		public int actionCode = 0;
		public String name = null;
		public boolean tested = false;

		public ActionItem(int action, String name) {
			actionCode = action;
			this.name = name;
		}
	}

	private class ActionItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so the list only shows progress and rows cannot be selected
			// or clicked.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflating with a root and no attach flag attaches the item layout to a new
				// RelativeLayout and returns that wrapper, which becomes the recycled row.
				convertView = li.inflate(R.layout.list_item_hover_result, new RelativeLayout(mContext));
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.imgTested = (ImageView) convertView.findViewById(R.id.img_tested);
				convertView.setTag(holder);
			} else {
				// A recycled row keeps its ViewHolder in its tag, so the findViewById lookups are
				// not repeated.
				holder = (ViewHolder) convertView.getTag();
			}
			ActionItem item = list.get(position);
			if (item != null) {
				holder.tvName.setText(item.name);
				// The check image is set on every bind because a recycled row may still show the
				// previous item's state.
				if (item.tested) {
					holder.imgTested.setVisibility(View.VISIBLE);
				} else {
					holder.imgTested.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		class ViewHolder {
			TextView tvName;
			ImageView imgTested;
		}

	}

}
