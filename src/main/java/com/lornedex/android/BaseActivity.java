/*
 * Shared base for the app's screens: it fixes each screen to portrait with no title bar, keeps one
 * loading dialog that also blocks the back key, shows error alerts, and defines the two result
 * codes that unwind a chain of screens back to PinatekaActivity. Subclasses call onCreate here
 * before setContentView and wrap each request in showProgress and hideProgress.
 */
package com.lornedex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.lornedex.android.entities.PhotosManager;

public class BaseActivity extends Activity {
	/**
	 * Set to this in onCreate so anonymous listeners in subclasses can reach the activity; it is
	 * null before onCreate runs.
	 */
	protected BaseActivity self = null;

	private ProgressDialog progressDialog = null;

	public static final int BACK_TO_PINATEKA_RESULT_CODE = 1;
	public static final int BACK_TO_PINATEKA_AND_OPEN_LAST_EDITED_PHOTO_RESULT_CODE = 2;

	protected OnClickListener pinatekaButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(BACK_TO_PINATEKA_RESULT_CODE);
			finish();
		}
	};

	protected OnClickListener backButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;

		// The title feature must be requested before a content view is set, so subclasses call
		// super.onCreate first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		self.hideProgress();
	}

	public void showProgress() {
		// Repeated calls while a dialog is up do nothing, so only one dialog exists and one
		// hideProgress closes it.
		if (progressDialog == null) {
			String loading = self.getString(R.string.spinner_loading);
			progressDialog = ProgressDialog.show(this, "", loading);
			progressDialog.setIcon(R.drawable.ic_app);
		}
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public String getDefaultErrorMessage() {
		return getResources().getString(R.string.error_no_internet_connection);
	}

	public void showError(String message) {
		if (message == null) {
			message = getDefaultErrorMessage();
		} else {
			// The message is first tried as a string resource name: error_no_internet_connection
			// is shown as that resource's text, while a name with no resource gets identifier 0
			// and is shown as given.
			int errorStringId = getResources().getIdentifier(message, "string",
					getPackageName());
			if (errorStringId != 0) {
				message = getString(errorStringId);
			}
		}

		AlertDialog alertDialog = new AlertDialog.Builder(self).create();
		alertDialog.setIcon(R.drawable.ic_app);
		alertDialog.setTitle(getString(R.string.error_alert_title));
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each screen that is not PinatekaActivity clears the filter list, returns the same code
		// and finishes, so a code set by a deep screen travels up one level per finish until
		// PinatekaActivity receives it.
		if (resultCode == BaseActivity.BACK_TO_PINATEKA_RESULT_CODE
				|| resultCode == BaseActivity.BACK_TO_PINATEKA_AND_OPEN_LAST_EDITED_PHOTO_RESULT_CODE) {
			// If this is not PinatekaActivity
			if (!(this instanceof PinatekaActivity)) {
				PhotosManager.setFilters(null);
				setResult(resultCode);
				finish();
			}
		}
	}

	public void onBackPressed() {
		// Don't allow to use back button while loading...
		if (progressDialog == null) {
			finish();
		}
	}

	public void exitFromApp() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
}
