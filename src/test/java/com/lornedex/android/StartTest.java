/*
 * Checks the path a new user takes from the launcher. The launch intent must name a LoginActivity
 * whose login fields and buttons show; registration then leads back to login, and the back key on
 * either screen must start the home screen.
 */
package com.lornedex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app from its launcher intent and shows its first screen: README's start command. */
public class StartTest extends ScreenTestCase {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lornedex.android");
        // asSubclass throws ClassCastException when the launcher activity is not a LoginActivity,
        // failing the test before any screen is built.
        Class<? extends LoginActivity> first = Class.forName(launch.getComponent().getClassName()).asSubclass(LoginActivity.class);
        ActivityController<? extends LoginActivity> login = Robolectric.buildActivity(first, launch).setup();
        LoginActivity screen = login.get();
        EditText name = (EditText) screen.findViewById(R.id.loginEditTextLogin);
        EditText password = (EditText) screen.findViewById(R.id.loginEditTextPassword);
        Button enter = (Button) screen.findViewById(R.id.loginButtonEnter);
        Button register = (Button) screen.findViewById(R.id.loginRegisterButton);
        assertTrue(name.isShown() && password.isShown() && enter.isShown() && register.isShown());
        // Prints the screen's labels and button texts to the test output as a readable record that
        // the app came up.
        System.out.println("The app is up on " + first.getSimpleName() + ": fields " + screen.getString(R.string.login_login_label)
                + " and " + screen.getString(R.string.login_password_label) + ", buttons '" + enter.getText() + "' and '" + register.getText() + "'");

        register.performClick();
        ActivityController<RegistrationActivity> registration = next(login, RegistrationActivity.class);
        // Pressing enter on the untouched registration form must start a LoginActivity.
        click(registration.get(), R.id.regButtonEnter);
        LoginActivity again = next(registration, LoginActivity.class).get();

        // back on the login and registration screens leaves the app
        again.onBackPressed();
        // Robolectric keeps one queue of started intents for the whole application, so the home
        // intent started by the registration screen is also read through again's shadow. The
        // earlier intents were already taken off the queue by next.
        assertTrue(shadowOf(again).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        registration.get().onBackPressed();
        assertTrue(shadowOf(again).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
