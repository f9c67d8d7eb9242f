/*
 * Login screen: it prefills credentials saved in preferences and sends the typed ones through
 * UserManager.login. On success it stores the user and opens PinatekaActivity; otherwise it shows
 * the error. Callbacks are moved onto the UI thread with runOnUiThread before touching the dialog
 * or views.
 */
package com.lornedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.entities.User;
import com.lornedex.android.entities.UserManager;

public class LoginActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		final EditText loginEditText = (EditText) findViewById(R.id.loginEditTextLogin);
		final EditText passwordEditText = (EditText) findViewById(R.id.loginEditTextPassword);
		Button registrationButton = (Button) findViewById(R.id.loginRegisterButton);
		registrationButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent newActivityIntent = new Intent(LoginActivity.this,
						RegistrationActivity.class);
				startActivity(newActivityIntent);
			}
		});

		final Button loginButton = (Button) findViewById(R.id.loginButtonEnter);
		User user = UserManager
				.getCurrentUserFromPreferences(self.getApplicationContext());
		// With saved credentials both fields are already filled, so the keyboard is kept hidden.
		if (user != null) {
			// Hide KeyBoard
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			loginEditText.setText(user.getName());
			passwordEditText.setText(user.getPassword());
		}

		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Both callbacks hide the dialog, so it stays up until the request answers.
				LoginActivity.this.self.showProgress();
				String loginText = loginEditText.getText().toString();
				String passwordText = passwordEditText.getText().toString();

				UserManager.login(loginText, passwordText,
						new CallBack<User>() {
							public void onSuccess(final User user) {
								self.runOnUiThread(new Runnable() {
									public void run() {
										self.hideProgress();
										// Saves the user with the application context before
										// PinatekaActivity starts.
										UserManager.setCurrentUser(user,
												LoginActivity.this.self
														.getApplicationContext());
										Intent pinatekaIntent = new Intent(
												LoginActivity.this.self
														.getApplicationContext(),
												PinatekaActivity.class);
										startActivity(pinatekaIntent);
									}
								});
							}

							public void onFail(final String message) {
								self.runOnUiThread(new Runnable() {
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

	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, and unlike BaseActivity it
		// does so even while the progress dialog is showing.
		exitFromApp();
	}
}
