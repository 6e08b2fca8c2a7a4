/*
 * Pairs a test case with its run result and selection flag so the bundle can pass through a
 * Parcel. The test case is written as a nested Parcelable, and the two small fields travel
 * together as one JSON string. The private constructor reads them back in that same order.
 */
package com.quanonix.mobileinspector.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;

import org.json.JSONObject;

class TestCaseItem implements Parcelable {
	public static final Parcelable.Creator<TestCaseItem> CREATOR
			= new Parcelable.Creator<TestCaseItem>() {
		public TestCaseItem createFromParcel(Parcel in) {
			return new TestCaseItem(in);
		}

		public TestCaseItem[] newArray(int size) {
			return new TestCaseItem[size];
		}
	};
	BaseTestCase testCase;
	int result = 0;
	boolean selected = false;

	TestCaseItem(BaseTestCase testcase) {
		this.testCase = testcase;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		try {
			out.writeParcelable(testCase, 0);
			JSONObject object = new JSONObject();
			object.put("result", result);
			object.put("selected", selected);
			out.writeString(object.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TestCaseItem(Parcel in) {
		try {
			testCase = in.readParcelable(this.getClass().getClassLoader());
			JSONObject object = new JSONObject(in.readString());
			result = object.getInt("result");
			selected = object.getBoolean("selected");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
