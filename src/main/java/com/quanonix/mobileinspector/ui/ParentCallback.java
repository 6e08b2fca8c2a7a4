package com.quanonix.mobileinspector.ui;

import android.os.Bundle;

/**
 * Lets a fragment hand the next step back to its activity.
 */
public interface ParentCallback {
    void nextAction(Bundle bundle);
}
