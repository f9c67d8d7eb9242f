/*
 * Runs the registration screen: one button opens the login screen, and the other sends the typed
 * email, login and password to UserManager.register. On success it stores the returned user as
 * current and opens PinatekaActivity. Both register callbacks post their work through
 * runOnUiThread, so the progress, error and navigation calls run on the UI thread whichever thread
 * delivers the result.
 */
package com.lornedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.entities.User;
import com.lornedex.android.entities.UserManager;

public class RegistrationActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		// These are final so the click listener below can read them; their text is read when the
		// button is clicked, not here.
		final EditText emailEditText = (EditText) findViewById(R.id.regEditTextEmail);
		final EditText loginEditText = (EditText) findViewById(R.id.regEditTextLogin);
		final EditText passwordEditText = (EditText) findViewById(R.id.regEditTextPassword);

		Button enterButton = (Button) findViewById(R.id.regButtonEnter);
		enterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent newActivityIntent = new Intent(RegistrationActivity.this,
						LoginActivity.class);
				startActivity(newActivityIntent);
			}
		});

		Button regButton = (Button) findViewById(R.id.regButtonReg);
		regButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self.showProgress();
				String emailText = emailEditText.getText().toString();
				String loginText = loginEditText.getText().toString();
				String passwordText = passwordEditText.getText().toString();
				// The arguments go in login, password, email order, which differs from the order
				// the fields are read above.
				UserManager.register(loginText, passwordText, emailText, new CallBack<User>() {
					@Override
					public void onSuccess(final User user) {
						self.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								self.hideProgress();
								// The user is stored as current before the next screen is
								// launched.
								UserManager.setCurrentUser(user, self.getApplicationContext());
								Intent pinatekaIntent = new Intent(self.getApplicationContext(),
										PinatekaActivity.class);
								startActivity(pinatekaIntent);
							}
						});
					}

					@Override
					public void onFail(final String message) {
						self.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								self.hideProgress();
								self.showError(message);
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The back key calls exitFromApp instead of the default behaviour of finishing this
		// activity.
		exitFromApp();
	}
}
