/*
 * Lets the user choose social networks to publish the current photo to, then publishes it. Ticking
 * a box starts a sign-in flow in a web view inside a dialog: checkState loads the page for the
 * current stage, onPageFinished advances currentState and calls checkState again, and at the token
 * page the page HTML is passed back through the HTMLOUT bridge, whose result sets the user's
 * publish flag and the box. While currentState is non-null a flow is running and every checkbox
 * listener ignores changes. Share publishes only if at least one flag is set.
 */
package com.lornedex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.entities.PhotosManager;
import com.lornedex.android.entities.User;
import com.lornedex.android.entities.UserManager;

public class ShareActivity extends BaseActivity {
    /**
     * Stages of the sign-in flow in the order they are passed: session page requested, session
     * page loaded, token page loading (possibly through the network's own login pages), token page
     * reached.
     */
    enum SharingState {
        NO_LOGED_ID, LOGED_IN, TOKEN_RECEIVING, TOKEN_RECEIVED
    }

    enum SocialNetworks {
        FACEBOOK, TWITTER, VKONTAKTE, FLICKR
    }

    User user;
    CheckBox facebookCheckBox;
    CheckBox twitterCheckBox;
    CheckBox vkontakteCheckBox;
    CheckBox flickrCheckBox;
    /**
     * Null when no sign-in flow is running; because the checkbox listeners act only on null, boxes
     * changed by the code during a flow do not start another flow.
     */
    SharingState currentState;
    /**
     * Chooses the token URL in checkState, the host waited for in onPageFinished and which result
     * processHTML applies.
     */
    SocialNetworks currentSocialNetwork;
    AlertDialog shareDialog;
    WebView webView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share);

        // The checkboxes read and write this user's publish flags, so it must be set before
        // initCheckBoxes runs.
        this.user = UserManager.getCurrentUser();

        Button backButton = (Button) findViewById(R.id.shareBackButton);
        backButton.setOnClickListener(self.backButtonListener);

        Button pinatekaButton = (Button) findViewById(R.id.sharePinatekaButton);
        pinatekaButton.setOnClickListener(self.pinatekaButtonListener);

        Button shareButton = (Button) findViewById(R.id.shareShareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performShare();
            }
        });

        initCheckBoxes();
    }

    /**
     * Each box starts from the user's flag; setChecked runs before its listener is attached, so
     * restoring the saved state does not start a sign-in.
     */
    void initCheckBoxes() {
        facebookCheckBox = (CheckBox) findViewById(R.id.shareCheckFacebook);
        facebookCheckBox.setChecked(user.isPublishToFacebook());
        // Ticking starts a Facebook sign-in and unticks the box at once; performAuthentication has
        // already made currentState non-null, so that untick re-enters this listener and is
        // ignored, and only processHTML ticks the box again if the page grants permission.
        // Unticking just clears the flag.
        facebookCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (currentState == null) {
                    if (isChecked) {
                        currentSocialNetwork = SocialNetworks.FACEBOOK;
                        performAuthentication();
                    } else {
                        user.setPublishToFacebook(false);
                    }
                    facebookCheckBox.setChecked(false);
                }
            }
        });

        twitterCheckBox = (CheckBox) findViewById(R.id.shareCheckTwitter);
        twitterCheckBox.setChecked(user.isPublishToTwitter());
        // Same scheme as the Facebook box, for Twitter.
        twitterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (currentState == null) {
                    if (isChecked) {
                        currentSocialNetwork = SocialNetworks.TWITTER;
                        performAuthentication();
                    } else {
                        user.setPublishToTwitter(false);
                    }
                    twitterCheckBox.setChecked(false);
                }
            }
        });

        vkontakteCheckBox = (CheckBox) findViewById(R.id.shareCheckVkontakte);
        vkontakteCheckBox.setChecked(user.isPublishToVkontakte());
        // Same scheme as the Facebook box, for VKontakte.
        vkontakteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (currentState == null) {
                    if (isChecked) {
                        currentSocialNetwork = SocialNetworks.VKONTAKTE;
                        performAuthentication();
                    } else {
                        user.setPublishToVkontakte(false);
                    }
                    vkontakteCheckBox.setChecked(false);
                }
            }
        });

        flickrCheckBox = (CheckBox) findViewById(R.id.shareCheckFlick);
        flickrCheckBox.setChecked(user.isPublishToFlickr());
        // Same scheme as the Facebook box, for Flickr.
        flickrCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (currentState == null) {
                    if (isChecked) {
                        currentSocialNetwork = SocialNetworks.FLICKR;
                        performAuthentication();
                    } else {
                        user.setPublishToFlickr(false);
                    }
                    flickrCheckBox.setChecked(false);
                }
            }
        });
    }

    /**
     * Does nothing unless a network flag is set. Progress stays up until publishPhoto reports
     * back; success closes the activity, failure shows the returned message and keeps the screen
     * open.
     */
    void performShare() {
        if (user.isPublishToFacebook() || user.isPublishToTwitter() || user.isPublishToVkontakte() || user.isPublishToFlickr()) {
            self.showProgress();
            PhotosManager.publishPhoto(PhotosManager.getCurrentPhoto(), new CallBack<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // UI work is posted to the UI thread whichever thread the callback arrives on.
                    self.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            self.hideProgress();
                            finish();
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
    }

    /**
     * Starts one sign-in flow for currentSocialNetwork; any earlier dialog is dismissed so only
     * one exists. The dialog is built but not shown here; onPageFinished shows it when a social
     * network page loads, and the progress indicator covers the other steps.
     */
    void performAuthentication() {
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.share_alert_title));
        alert.setNegativeButton(getString(R.string.photo_comment_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Resetting the state stops onPageFinished from advancing the flow, makes
                // processHTML drop any late result and re-enables the checkbox listeners.
                currentState = null;
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Same reset when the dialog is cancelled without the button.
                currentState = null;
            }
        });

        webView = new WebView(this);
        // Needed by the sign-in pages and by the javascript: URL that checkState loads to call the
        // HTMLOUT bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        // Receives the page HTML once the access token page has loaded and reads the authorization result from it
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void processHTML(String html) {
                // Page and marker are both lowercased, so case in the page does not matter; all
                // four checks run but only the one for currentSocialNetwork is used.
                final boolean isFaceBookAllow = html.toLowerCase().contains("FacebookPhotoAuthorize_Action('true')".toLowerCase());
                final boolean isTwitterAllow = html.toLowerCase().contains("TwitterPhotoAuthorize_Action('true')".toLowerCase());
                final boolean isVKontakteAllow = html.toLowerCase().contains("VKontaktePhotoAuthorize_Action('true')".toLowerCase());
                final boolean isFlickrAllow = html.toLowerCase().contains("FlickrPhotoAuthorize_Action('true')".toLowerCase());

                // Bridge methods are called off the UI thread, so state and views are touched only
                // inside this runnable.
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the flow was cancelled or moved on after the script was injected, the
                        // result is dropped.
                        if (currentState != SharingState.TOKEN_RECEIVED) {
                            return;
                        }

                        switch (currentSocialNetwork) {
                            case FACEBOOK:
                                user.setPublishToFacebook(isFaceBookAllow);
                                facebookCheckBox.setChecked(isFaceBookAllow);
                                break;

                            case TWITTER:
                                user.setPublishToTwitter(isTwitterAllow);
                                twitterCheckBox.setChecked(isTwitterAllow);
                                break;

                            case VKONTAKTE:
                                user.setPublishToVkontakte(isVKontakteAllow);
                                vkontakteCheckBox.setChecked(isVKontakteAllow);
                                break;

                            case FLICKR:
                                user.setPublishToFlickr(isFlickrAllow);
                                flickrCheckBox.setChecked(isFlickrAllow);
                                break;
                        }

                        self.hideProgress();
                        // Reset last: the setChecked calls above fire the checkbox listeners,
                        // which skip them only while currentState is still non-null.
                        currentState = null;
                    }
                });
            }
        }, "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        self.hideProgress();
                        // hide keeps the dialog object, and the reset state makes later finished
                        // pages keep it hidden.
                        shareDialog.hide();
                        currentState = null;
                        self.showError(getString(R.string.login_error_incorrect));
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the social network login pages are shown to the user; own pages load in the background
                if (url.contains("facebook.com") || url.contains("twitter.com") || url.contains("vk.com") || url.contains("flickr.com")) {
                    if (!shareDialog.isShowing()) {
                        self.hideProgress();
                        shareDialog.show();
                    }
                } else {
                    // Pages on any other host are kept out of view behind the progress indicator.
                    self.showProgress();
                    shareDialog.hide();
                }

                // After a cancel or a finished flow, pages still finishing must not bring the
                // dialog or progress back.
                if (currentState == null) {
                    self.hideProgress();
                    shareDialog.hide();
                } else {
                    // Each finished page moves the flow at most one stage. Example: the session
                    // page finishes in NO_LOGED_ID, becomes LOGED_IN and checkState loads the
                    // token page; a facebook.com login page finishing next turns LOGED_IN into
                    // TOKEN_RECEIVING without a host match; when a page on
                    // facebookphoto.photoapp.example later finishes, the check below sets
                    // TOKEN_RECEIVED.
                    switch (currentState) {
                        case NO_LOGED_ID:
                            currentState = SharingState.LOGED_IN;
                            break;
                        case LOGED_IN:
                            currentState = SharingState.TOKEN_RECEIVING;
                            break;
                    }

                    Uri uri = Uri.parse(url);
                    String host = uri.getHost();
                    boolean isFacebookAuth = currentSocialNetwork == SocialNetworks.FACEBOOK && isHostOf(host, "facebookphoto.photoapp.example");
                    boolean isTwitterAuth = currentSocialNetwork == SocialNetworks.TWITTER && isHostOf(host, "twitterphoto.photoapp.example");
                    boolean isVKAuth = currentSocialNetwork == SocialNetworks.VKONTAKTE && isHostOf(host, "vkontaktephoto.photoapp.example");
                    boolean isFlickrAuth = currentSocialNetwork == SocialNetworks.FLICKR && isHostOf(host, "flickrphoto.photoapp.example");

                    // If the token page loads with no login page in between, LOGED_IN becomes
                    // TOKEN_RECEIVING and then TOKEN_RECEIVED within this one call; pending loads
                    // are stopped before the HTML is read.
                    if (currentState == SharingState.TOKEN_RECEIVING && (isFacebookAuth || isTwitterAuth || isVKAuth || isFlickrAuth)) {
                        currentState = SharingState.TOKEN_RECEIVED;
                        webView.stopLoading();
                    }

                    // For TOKEN_RECEIVING checkState does nothing, so the flow waits for the next
                    // finished page.
                    checkState();
                }
            }
        });
        alert.setView(webView);
        // Hidden edit text lets the soft keyboard appear for inputs inside the dialog's web view
        EditText keyboardEditText = new EditText(this);
        webView.addView(keyboardEditText);
        keyboardEditText.setVisibility(View.GONE);
        shareDialog = alert.create();

        self.showProgress();
        // Set before checkState, which switches on it and needs it non-null; it also makes the
        // checkbox listener ignore the untick its caller does next.
        currentState = SharingState.NO_LOGED_ID;
        checkState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the dialog window from outliving the activity.
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
    }

    /**
     * True for the domain itself or any subdomain, so m.flickrphoto.photoapp.example matches but
     * xflickrphoto.photoapp.example does not, as the dot is required. Only the host is lowercased,
     * so domain must be given in lowercase; a null host, as Uri.getHost gives for URLs without
     * one, is no match.
     */
    private static boolean isHostOf(String host, String domain) {
        if (host == null) {
            return false;
        }
        String lowerHost = host.toLowerCase();
        return lowerHost.equals(domain) || lowerHost.endsWith("." + domain);
    }

    /**
     * Runs the step for the current stage and needs currentState non-null: the session page for
     * the user's uid, the chosen network's token page, or the script handing the page HTML to
     * processHTML.
     */
    void checkState() {
        switch (currentState) {
            case NO_LOGED_ID:
                String url = String.format("http://photoapp.example/Publish/PublishSessionPage.aspx?uid=%s", user.getUid());
                webView.loadUrl(url);
                break;

            case LOGED_IN:
                url = null;
                switch (currentSocialNetwork) {
                    case FACEBOOK:
                        url = "http://facebookphoto.photoapp.example/AccessTokenActionPage.aspx";
                        break;
                    case TWITTER:
                        url = "http://twitterphoto.photoapp.example/AccessTokenActionPage.aspx";
                        break;
                    case VKONTAKTE:
                        url = "http://vkontaktephoto.photoapp.example/AccessTokenActionPage.aspx";
                        break;
                    case FLICKR:
                        url = "http://flickrphoto.photoapp.example/AccessTokenActionPage.aspx";
                        break;
                }

                webView.loadUrl(url);
                break;

            case TOKEN_RECEIVED:
                webView.loadUrl("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);");
                break;
        }
    }
}
