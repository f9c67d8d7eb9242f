/*
 * Adds nothing to BaseActivity; it gives the crop classes their own activity type.
 */
package com.lornedex.android.cropimagevew;

import com.lornedex.android.BaseActivity;

public class MonitoredActivity extends BaseActivity {
}
