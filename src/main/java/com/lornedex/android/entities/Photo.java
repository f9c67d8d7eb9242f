/*
 * Holds one photo's client-side state: server image paths at three sizes, the comment, crop and
 * rotation settings, upload results, an optional location, and lazily loaded bitmaps. Bitmap loads
 * go through PhotosManager.loadPhotoBitmap. Only the 150 bitmap is kept on the object after
 * loading, so repeat calls for it skip the loader. Instances built from an XmlPhoto describe
 * photos already on the server. A new user photo is built empty, marked with setIsNew and given a
 * local image Uri before upload.
 */
package com.lornedex.android.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.xml.XmlPhoto;

public class Photo {
    private String id;
    /**
     * Selects the upload branch in PhotosManager.editPhoto and the path-plus-location branch in
     * transformPhotoWithFilter. It is false by default, so photos built from XML count as
     * existing.
     */
    private boolean isNew;
    private String image150Path;
    private String image600Path;
    private String image2400Path;
    private Bitmap image150Bitmap;
    private Bitmap previewBitmap;
    private String comment;
    private float originalWidth;
    private float originalHeight;
    private String originalImagePath;
    private float previewWidth;
    private float previewHeight;
    private String previewImagePath;
    /**
     * Local image picked by the user; editPhoto opens the file at its path when isNew is true, so
     * it must be set before that call.
     */
    private Uri userNewImageUri;
    /**
     * Sent to the server truncated to an int, so 90.7 becomes 90.
     */
    private float angle;
    /**
     * Must be non-null before previewPhoto or transformPhotoWithFilter run, since both read its
     * left, top, width and height without a check.
     */
    private Rect cropRect;
    private Location location;

    public Photo(){}

    /**
     * Copies only the id, the three image paths and the raw comment; sizes, crop, angle and
     * bitmaps keep their defaults, and loadUserPhotos decodes the comment afterwards.
     */
    public Photo(XmlPhoto photo){
        id = photo.getId();
        image150Path = photo.getImage150Path();
        image600Path = photo.getImage600Path();
        image2400Path = photo.getImage2400Path();
        comment = photo.getComment();
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setIsNew(boolean value)
    {
        isNew = value;
    }

    public Uri getUserNewImageUri() {
        return userNewImageUri;
    }

    public void setUserNewImageUri(Uri userNewImageUri) {
        this.userNewImageUri = userNewImageUri;
    }

    public String getId() {
        return id;
    }

    public String getImage150Path(){
        return image150Path;
    }

    public String getImage600Path(){
        return image600Path;
    }

    public void setImage600Path(String value) { image600Path = value; }

    public String getImage2400Path(){
        return image2400Path;
    }

    public String getComment(){
        return comment;
    }

    public void setComment(String value){
        comment = value;
    }

    public float getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(float originalWidth) {
        this.originalWidth = originalWidth;
    }

    public float getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(float originalHeight) {
        this.originalHeight = originalHeight;
    }

    public String getOriginalImagePath() {
        return originalImagePath;
    }

    public void setOriginalImagePath(String originalImagePath) {
        this.originalImagePath = originalImagePath;
    }

    public float getPreviewWidth() {
        return previewWidth;
    }

    public void setPreviewWidth(float previewWidth) {
        this.previewWidth = previewWidth;
    }

    public float getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewHeight(float previewHeight) {
        this.previewHeight = previewHeight;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }

    public void setPreviewImagePath(String previewImagePath) {
        this.previewImagePath = previewImagePath;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }


    /**
     * Answers synchronously on the caller's thread when the bitmap is already held; otherwise the
     * callback comes from the loader's background thread. The loaded bitmap is stored before the
     * callback so later calls take the fast path, and failures pass through without storing
     * anything.
     */
    public void load150Bitmap(final Context context, final CallBack<Bitmap> callBack) {
        if(image150Bitmap != null) {
            callBack.onSuccess(image150Bitmap);
        }
        else {
            PhotosManager.loadPhotoBitmap(getImage150Path(), context, new CallBack<Bitmap>() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    image150Bitmap = bitmap;
                    callBack.onSuccess(bitmap);
                }

                @Override
                public void onFail(String message) {
                    callBack.onFail(message);
                }
            });
        }
    }

    /**
     * Unlike load150Bitmap, keeps no reference to the result; repeated calls rely on the
     * ImageCache lookup inside loadPhotoBitmap.
     */
    public void load600Bitmap(Context context, CallBack<Bitmap> callBack) {
        PhotosManager.loadPhotoBitmap(getImage600Path(), context, callBack);
    }

    public void load2400Bitmap(Context context, CallBack<Bitmap> callBack) {
        PhotosManager.loadPhotoBitmap(getImage2400Path(), context, callBack);
    }

    public void setPreviewBitmap(Bitmap bitmap){
        previewBitmap = bitmap;
    }

    public Bitmap getPreviewBitmap(){
        return previewBitmap;
    }

    public void loadPreviewBitmap(Context context, CallBack<Bitmap> callBack) {
        PhotosManager.loadPhotoBitmap(getPreviewImagePath(), context, callBack);
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public Location getLocation()
    {
        return location;
    }

    public Bitmap getImage150Bitmap(){
        return image150Bitmap;
    }

    public void setImage150Bitmap(Bitmap image150Bitmap){
        this.image150Bitmap = image150Bitmap;
    }
}
