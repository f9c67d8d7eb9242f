/*
 * Lets the user get a new image, either by taking one with a camera app or by picking one through
 * a content chooser, and hands it back to the calling screen. Each button starts a sub-activity
 * with its own request code and shows progress. onActivityResult matches that code, turns the
 * image into a Uri and calls createPhotoAndFinish. That method stores a new Photo as the current
 * photo in PhotosManager and ends with the custom result code. The camera's target Uri is held in
 * a static field from launch until the result arrives.
 */
package com.lornedex.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;

import java.io.File;

public class NewPhotoActivity extends BaseActivity {

    /* TAGS for intents calls */
    private static final int CAMERA_ACTIVITY_TAG = 1;
    /**
     * The distinct request codes 1 and 2 let onActivityResult tell a camera result from a gallery
     * result.
     */
    private static final int GALERY_ACTIVITY_TAG = 2;
    /* Code for result Activity */
    public static final int NEW_PHOTO_ACTIVITY_PHOTO_WAS_TAKEN = 3;

    /* Stored photo URL */
    static Uri cameraBitmapUri;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_photo);
        Button cameraButton = (Button)findViewById(R.id.newPhotoCameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	//define the file-name to save photo taken by Camera activity
		    	String fileName = "photo.jpg";
		    	//create camera intent
				String path = Environment.getExternalStorageDirectory().toString();
			    File file = new File(path,fileName);
			    // Kept in the static field so onActivityResult can still read it when the camera
			    // app returns; every capture targets the same photo.jpg at the external storage
			    // root.
			    cameraBitmapUri = Uri.fromFile(file);
		        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        // EXTRA_OUTPUT asks the camera app to write the image to that file, so the camera
		        // branch of onActivityResult uses the stored file Uri and never reads the returned
		        // Intent.
		        camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraBitmapUri);	
		        camera.putExtra("return-data", true);		        
		        startActivityForResult(camera, CAMERA_ACTIVITY_TAG);
		        self.showProgress();
			}
		});
        Button galleryButton = (Button)findViewById(R.id.newPhotoGalleryButton);
        galleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser lists the apps that answer ACTION_GET_CONTENT for any image type.
                startActivityForResult(Intent.createChooser(intent, "Complete action using"), GALERY_ACTIVITY_TAG);
                self.showProgress();
			}
		});
        Button pinatekaButton = (Button)findViewById(R.id.newPhotoPinatekaButton);
        pinatekaButton.setOnClickListener(pinatekaButtonListener);
        Button backButton = (Button)findViewById(R.id.newPhotoBackButton);
        backButton.setOnClickListener(backButtonListener);
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result other than RESULT_OK, such as a cancelled camera or chooser, only hides the
    	// progress that was shown when the sub-activity started.
    	if (resultCode != RESULT_OK){
    		//if sub-activity is fault we hide progress. Problem can be calcell sub-activity
    		self.hideProgress();
    		return;
    	}
    	//else we have Bitmape we selected or photo that was taken
        switch (requestCode) {
        	case CAMERA_ACTIVITY_TAG:
        		try {
        			//create Photo object and finish activity with flag 'photo new'
                    createPhotoAndFinish(cameraBitmapUri);
                }
        		catch (Exception e) {
        			showError(e.getLocalizedMessage());
                }
                break;
            case GALERY_ACTIVITY_TAG:
            	try {
                    Uri selectedBitmapFileUrl = data.getData();
                    String[] projection = { MediaStore.Images.Media.DATA };
                    // The picked content Uri is resolved through the media store DATA column, and
                    // the path in the first row becomes a file Uri; managedQuery lets the activity
                    // manage the cursor's lifecycle.
                    Cursor cursor = self.managedQuery(selectedBitmapFileUrl, projection, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    Uri bitmapUri = Uri.parse(cursor.getString(column_index));
                    //create Photo object and finish activity with flag 'photo new'
    				createPhotoAndFinish(bitmapUri);
                }
        		catch (Exception e) {
        			self.hideProgress();
        			showError(e.getLocalizedMessage());
                }
        		break;
        }
	}
	
	
	/**
	 * Flagging the photo as new makes PhotoActivity disable share, delete and download; finish
	 * then returns to the caller with the custom result code.
	 */
	private void createPhotoAndFinish(Uri bitmapUri){
		Photo newPhoto = new Photo();
		newPhoto.setIsNew(true);
		newPhoto.setUserNewImageUri(bitmapUri);
		PhotosManager.setCurrentPhoto(newPhoto);
		//finish ask that new photo was taken
		setResult(NEW_PHOTO_ACTIVITY_PHOTO_WAS_TAKEN);
		finish();
	}

}
