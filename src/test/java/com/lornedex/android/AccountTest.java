/*
 * Drives the login and registration screens under Robolectric by typing into their fields and
 * pressing their buttons. Each test checks where the screen leads: the gallery screen with a
 * current user on success, or a dialog with a given text on failure. Tests that log in start from
 * an account made by signUp and rely on its password being secret.
 */
package com.lornedex.android;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.lornedex.android.entities.User;
import com.lornedex.android.entities.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountTest extends ScreenTestCase {

    @Test
    public void logInOpensTheGalleryAndIsRemembered() throws Exception {
        User user = signUp();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        type(login.get(), R.id.loginEditTextLogin, user.getName());
        type(login.get(), R.id.loginEditTextPassword, "secret");
        click(login.get(), R.id.loginButtonEnter);
        // Logging in must start the gallery screen and make the account just signed up the current
        // user.
        next(login, PinatekaActivity.class);
        assertEquals(user.getUid(), UserManager.getCurrentUser().getUid());

        // A fresh login screen must show the last name and password, which shows they were stored
        // on success.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(user.getName(), ((EditText) again.findViewById(R.id.loginEditTextLogin)).getText().toString());
        assertEquals("secret", ((EditText) again.findViewById(R.id.loginEditTextPassword)).getText().toString());
    }

    @Test
    public void wrongPasswordShowsItsText() throws Exception {
        User user = signUp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.loginEditTextLogin, user.getName());
        type(login, R.id.loginEditTextPassword, "wrong1");
        click(login, R.id.loginButtonEnter);
        waitForDialog(login, R.string.login_error_incorrect);
    }

    @Test
    public void registerOpensTheGallery() throws Exception {
        ActivityController<RegistrationActivity> registration = Robolectric.buildActivity(RegistrationActivity.class).setup();
        // The nanoTime remainder gives a new login name on each run, so registration does not meet
        // a name that is already taken.
        String name = "r" + (System.nanoTime() % 1000000000L);
        type(registration.get(), R.id.regEditTextEmail, name + "@mail.example");
        type(registration.get(), R.id.regEditTextLogin, name);
        type(registration.get(), R.id.regEditTextPassword, "secret");
        click(registration.get(), R.id.regButtonReg);
        next(registration, PinatekaActivity.class);
        assertEquals(name, UserManager.getCurrentUser().getName());
    }

    @Test
    public void takenAndEmptyLoginsShowTheirTexts() throws Exception {
        User user = signUp();
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The email differs but the login is the existing one, so only the login can cause the
        // refusal.
        type(registration, R.id.regEditTextEmail, "other" + user.getName() + "@mail.example");
        type(registration, R.id.regEditTextLogin, user.getName());
        type(registration, R.id.regEditTextPassword, "secret");
        click(registration, R.id.regButtonReg);
        waitForDialog(registration, R.string.register_error_loginalreadyused);

        // Clearing the login on the same screen checks the length rule after a failed attempt.
        type(registration, R.id.regEditTextLogin, "");
        click(registration, R.id.regButtonReg);
        waitForDialog(registration, R.string.register_error_loginlength);
    }
}
