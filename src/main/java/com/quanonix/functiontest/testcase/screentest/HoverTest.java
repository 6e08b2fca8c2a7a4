/*
 * Runs a hover test case that passes once the hover area has reported a hover-enter, a hover-move
 * and a hover-exit event, and fails if that has not happened within TIMEOUT_SEC seconds. onCreate
 * builds the three ActionItem entries, and onTestStart shows them in a list and attaches the hover
 * listener. The listener marks each action as seen and ticks its row. When all three are seen it
 * posts MSG_PASS through notifyUpdateUI and doUpdateUI records the pass; onTestStop removes the
 * listener.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.annotation.SuppressLint;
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

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;

public class HoverTest extends BaseTestCase {
	private final String TAG = this.getClass().getSimpleName();
	private final int TIMEOUT_SEC = 60;
	/**
	 * Message code posted by the hover listener and handled in doUpdateUI.
	 */
	private final int MSG_PASS = 1;

	private RelativeLayout mViewHover;
	private ArrayList<ActionItem> list;
	private ActionItemAdapter adapter;
	
	/**
	 * Set when the pass message is posted, so later hover events cannot post it again.
	 */
	private boolean bFinish = false;
	
	public HoverTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		// View.OnHoverListener and the hover action codes need API level 14 or higher.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}
	
	@Override
	public int getNameId() {
		return R.string.hover_test;
	}
	
	@Override
	public int getIcon() {
		return R.drawable.icono_hover;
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
	public int getTestingLayout() {
		return R.layout.layout_screentest_hover;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate() {
		super.onCreate();
		
		// One entry per hover action to detect; the list order is the row order the adapter shows.
		list = new ArrayList<ActionItem>(3);
		list.add(new ActionItem(MotionEvent.ACTION_HOVER_ENTER, mContext.getString(R.string.hover_test_enter)));
		list.add(new ActionItem(MotionEvent.ACTION_HOVER_MOVE, mContext.getString(R.string.hover_test_move)));
		list.add(new ActionItem(MotionEvent.ACTION_HOVER_EXIT, mContext.getString(R.string.hover_test_exit)));
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onTestStart() {
		adapter = new ActionItemAdapter();
		final ListView lv = (ListView)findViewById(R.id.lv_keys_result);
		lv.setAdapter(adapter);
		
		mViewHover = (RelativeLayout)findViewById(R.id.view_hover);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mViewHover.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View v, MotionEvent event) {
					// Each item is matched against getAction, and only the first match of each
					// action flips it and refreshes the list, so move events do not trigger a
					// refresh every time.
					if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER ||
							event.getActionMasked() == MotionEvent.ACTION_HOVER_MOVE ||
							event.getActionMasked() <= MotionEvent.ACTION_HOVER_EXIT) {
						for (ActionItem item : list) {
							if (item.actionCode == event.getAction()) {
								if (item.tested == false) {
									item.tested = true;
									adapter.notifyDataSetChanged();
								}
							}
						}

						// Recounted after every event; the pass is posted, with 500 passed to
						// notifyUpdateUI, once all three actions are seen.
						int tested_count = 0;
						for (ActionItem item : list) {
							if (item.tested) {
								++tested_count;
							}
						}
						
						if (tested_count == list.size() && bFinish == false) {
							bFinish = true;
							notifyUpdateUI(MSG_PASS, 500);
						}
					}
					// Returning false leaves the event unconsumed, so the view's own hover
					// handling still runs.
					return false;
				}
			});
		}
		
		// If no pass has been recorded before this timeout, onTestTimeout marks the test failed.
		setTimeout(TIMEOUT_SEC);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onTestStop() {
		super.onTestStop();

		// Detaching the listener means hover events after the test stops no longer change the
		// items.
		mViewHover.setOnHoverListener(null);
	}

	@Override
	protected void onTestTimeout() {
		setTestResult(false);
	}
	
	@Override
	protected void doUpdateUI(Message obj) {
		super.doUpdateUI(obj);
		
		switch (obj.what) {
		case MSG_PASS:
			setTestResult(true);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Tracks one hover action: its MotionEvent code, the label shown in the list, and whether it
	 * has been seen.
	 */
	private class ActionItem {
		int actionCode = 0;
		public String name = null;
		boolean tested = false;
		
		ActionItem(int action, String name) {
			this.actionCode = action;
			this.name = name; 
		}
	}
	
	/**
	 * Read-only list of the hover actions; every row is disabled, so rows cannot be clicked or
	 * selected.
	 */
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
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a non-null root, inflate attaches the row layout to the new RelativeLayout
                // and returns that wrapper, so the holder's lookups search inside it.
                convertView = inflater.inflate(R.layout.list_item_hover_result, new RelativeLayout(mContext));
                holder = new ViewHolder();
                holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
                holder.imgTested = (ImageView)convertView.findViewById(R.id.img_tested);
                
                convertView.setTag(holder);
			} else
				holder = (ViewHolder)convertView.getTag();
			
			ActionItem item = list.get(position);
			if (item != null) {
				holder.tvName.setText(item.name);

				// The tick image is shown only for actions already seen; otherwise GONE removes it
				// from the layout.
				if (item.tested)
					holder.imgTested.setVisibility(View.VISIBLE);
				else
					holder.imgTested.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
        class ViewHolder {
        	TextView tvName;
        	ImageView imgTested;
        }
	}
}
