/*
 * Pairs a test case with an integer result so the pair can travel in a Parcel. writeToParcel
 * writes the case as a Parcelable and then the int, and CREATOR calls the private Parcel
 * constructor, which reads them back in that same order.
 */
package com.quanonix.mobileinspector.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;

class TestResultItem implements Parcelable {


    BaseTestCase testCase=null;
    Integer result =0;

    TestResultItem(BaseTestCase tc,Integer rs) {
        testCase=tc;
        result =rs;
    }


    private TestResultItem(Parcel in) {
        // Uses this class's loader to rebuild the BaseTestCase subclass; the fields must be read
        // in the order writeToParcel wrote them.
        testCase=in.readParcelable(this.getClass().getClassLoader());
        result=in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // An exception here is printed and then dropped, so the parcel keeps whatever was written
        // before it.
        try {
            dest.writeParcelable(testCase,0);
            dest.writeInt(result);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<TestResultItem> CREATOR
            = new Parcelable.Creator<TestResultItem>() {
        public TestResultItem createFromParcel(Parcel in) {
            return new TestResultItem(in);
        }

        public TestResultItem[] newArray(int size) {
            return new TestResultItem[size];
        }
    };
}
