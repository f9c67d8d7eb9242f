/*
 * Holds one account's name, password and uid, fixed at construction with no setters, together with
 * four flags that choose which services to publish to. The flags start false, as boolean fields
 * do, and are the only part that can change after the object is built. Each flag has its own
 * getter and setter pair, and no rule ties the flags together.
 */
package com.lornedex.android.entities;

public class User {
    private String name;
    private String password;
    private String uid;
    private boolean publishToFacebook;
    private boolean publishToTwitter;
    private boolean publishToVkontakte;
    private boolean publishToFlickr;

    public User(String name, String password, String uid) {
        this.name = name;
        this.password = password;
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getUid() {
        return uid;
    }

    public boolean isPublishToFacebook() {
        return publishToFacebook;
    }

    public void setPublishToFacebook(boolean value) {
        publishToFacebook = value;
    }

    public boolean isPublishToTwitter() {
        return publishToTwitter;
    }

    public void setPublishToTwitter(boolean value) {
        publishToTwitter = value;
    }

    public boolean isPublishToVkontakte() {
        return publishToVkontakte;
    }

    public void setPublishToVkontakte(boolean value) {
        publishToVkontakte = value;
    }

    public boolean isPublishToFlickr() {
        return publishToFlickr;
    }

    public void setPublishToFlickr(boolean value) {
        publishToFlickr = value;
    }
}
