/*
 * Keeps the signed-in user in a static field, mirrors it to the default shared preferences, and
 * talks to a remote account service through one shared asynchronous HTTP client. login and
 * register put trimmed, URI-encoded fields into a GET query and parse the XML reply with Simple's
 * Persister into a Response. They then report through the CallBack. onFail gets the server's error
 * text, an exception message, or null when the transport fails. onSuccess gets a new User. Neither
 * method calls setCurrentUser, so a caller that wants the user kept must do that itself.
 */
package com.lornedex.android.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.xml.Response;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class UserManager {
	
	/**
	 * Every login and register request made through this class goes through this single client.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	
	/**
	 * Stays null until setCurrentUser runs; it is never filled from preferences here, so
	 * getCurrentUser can return null even when credentials are saved.
	 */
	private static User currentUser = null;
	
	public static User getCurrentUser() {
		return currentUser;
	}
	
	/**
	 * Always returns a User object, never null; a key that was never written comes back as null,
	 * so before any save all three fields are null.
	 */
	public static User getCurrentUserFromPreferences(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String userName = prefs.getString("userName", null);
		String userPassword = prefs.getString("userPassword", null);
		String userUid = prefs.getString("userUid", null);
		return new User(userName, userPassword, userUid);
	}
	
	/**
	 * user must not be null because its getters are called; commit writes synchronously, so the
	 * values are stored before this returns.
	 */
	public static void setCurrentUser(User user, Context context) {
		currentUser = user;
		
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefs.putString("userName", user.getName());
		prefs.putString("userPassword", user.getPassword());
		prefs.putString("userUid", user.getUid());
		prefs.commit();
	}
	
	public static void login(final String name, final String password, final CallBack<User> callBack) {
		
		// Encoding after trimming keeps spaces, '&' or '=' in the input from breaking the query,
		// while the User built on success keeps the original untrimmed name and password.
		String userName = Uri.encode(name.trim());
		String userPassword = Uri.encode(password.trim());
		
		String url = String.format("%s/AccountLoginAction.ashx?lgn=%s&psw=%s", "http://api.photoapp.example", userName, userPassword);
		httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
		    public void onSuccess(String response) {
				Serializer xmlSerializer = new Persister();
				try {
					Response xmlResponse = xmlSerializer.read(Response.class, response);
					// A Response counts as failed only when its error entry holds non-empty text
					// other than "null", so a reply without an error entry takes the success
					// branch.
					if (xmlResponse.hasError()) {
						callBack.onFail(xmlResponse.getErrorMessage());
					}
					else {
						String uid = xmlResponse.getDataValueByName("uid");
						// uid is null if the reply has no uid entry; the User is still created and
						// passed on.
						User user = new User(name, password, uid);
						
						// bit mask of networks the user publishes to
						String allowNetworks = xmlResponse.getDataValueByName("options");
						if (allowNetworks != null) {
							// Worked example: options "6" is binary 110, so the mask-2 and mask-4
							// flags turn on and the mask-1 and mask-8 flags stay off. A
							// non-numeric value makes parseInt throw, and the catch below reports
							// it through onFail.
							int mask = Integer.parseInt(allowNetworks);
							user.setPublishToFacebook((mask & 2) == 2);
							user.setPublishToTwitter((mask & 4) == 4);
							user.setPublishToVkontakte((mask & 1) == 1);
							user.setPublishToFlickr((mask & 8) == 8);
						}
						
						callBack.onSuccess(user);
					}
				}
				catch (Exception exception) {
					// Also reached when the XML can't be read into Response, and when a CallBack
					// method throws, so the callback may receive both calls.
					callBack.onFail(exception.getLocalizedMessage());
				}
		    }
			
			@Override
			public void onFailure(Throwable error) {
				// Transport or HTTP errors pass null rather than a message, so onFail
				// implementations must accept a null.
				callBack.onFail(null);
			}
		});
	}
	
	public static void register(final String name, final String password, String email, final CallBack<User> callBack) {
		
		String userName = Uri.encode(name.trim());
		String userPassword = Uri.encode(password.trim());
		String userEmail = Uri.encode(email.trim());
		
		// Unlike login, this sends the email as well and never reads the options mask, so the
		// returned user's publish flags are left untouched.
		String url = String.format("%s/AccountRegisterAction.ashx?eml=%s&lgn=%s&psw=%s", "http://api.photoapp.example", userEmail, userName, userPassword);
		httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
		    public void onSuccess(String response) {
				Serializer xmlSerializer = new Persister();
				try {
					Response xmlResponse = xmlSerializer.read(Response.class, response);
					if (xmlResponse.hasError()) {
						callBack.onFail(xmlResponse.getErrorMessage());
					}
					else {
						String uid = xmlResponse.getDataValueByName("uid");
						User user = new User(name, password, uid);
						callBack.onSuccess(user);
					}
				}
				catch (Exception exception) {
					callBack.onFail(exception.getLocalizedMessage());
				}
		    }
			
			@Override
			public void onFailure(Throwable error) {
				callBack.onFail(null);
			}
		});
	}
}
