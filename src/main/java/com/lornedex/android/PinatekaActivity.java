/*
 * Lists the current user's photos in a grid and routes between the add-photo, rotate and photo
 * screens. onResume reloads the photos from PhotosManager each time the screen comes back, unless
 * a new photo is on its way to RotateActivity. onActivityResult sets the two boolean flags that
 * steer that next onResume. A reload either reopens the last edited photo in PhotoActivity or
 * fills the grid through showPhotos, whose item clicks make the tapped Photo current and open it.
 */
package com.lornedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.common.PinatekaAdapter;
import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;
import com.lornedex.android.entities.UserManager;

import java.util.ArrayList;

public class PinatekaActivity extends BaseActivity {

	GridView photosGridView;
	
	/* flag that in cause we open new activity from NewPhotoActivity to avoid call of onResume method twice */
	boolean isNewPhotoWasTakenAndOpeningRotateActivity = false;
	/**
	 * Set when a child screen returns BACK_TO_PINATEKA_AND_OPEN_LAST_EDITED_PHOTO_RESULT_CODE,
	 * then read and cleared in the success callback of the next load.
	 */
	boolean openLastEditPhoto = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pinateka);
        photosGridView = (GridView)findViewById(R.id.photosGridView);
        photosGridView.setClickable(false);
        photosGridView.setVerticalScrollBarEnabled(true);
        photosGridView.setFadingEdgeLength(0);
        Button pinatekaAddPhotoButton = (Button)findViewById(R.id.pinatekaAddPhotoButton);
        pinatekaAddPhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newPhotoActivity = new Intent(self, NewPhotoActivity.class); 
	            startActivityForResult(newPhotoActivity, 0);
			}
		});
        Button pinatekaExitButton = (Button)findViewById(R.id.pinatekaExitButton);
        pinatekaExitButton.setOnClickListener(backButtonListener);
    }
    
    
	@Override
	public void onResume() {
		super.onResume();
        if (isNewPhotoWasTakenAndOpeningRotateActivity){
        	//in this case not loading photos. loading will be in onResume after back from RotateActivity
        	isNewPhotoWasTakenAndOpeningRotateActivity = false;
        	return;
        }
        //user is current user in UserManager
        photosGridView.setVisibility(View.GONE);
		self.showProgress();
        PhotosManager.loadUserPhotos(UserManager.getCurrentUser(), new CallBack<ArrayList<Photo>>() {
			@Override
			public void onSuccess(final ArrayList<Photo> userPhotos) {
		        self.runOnUiThread(new Runnable() {
					public void run() {
						if (openLastEditPhoto) {
							openLastEditPhoto = false;
							Photo photo = PhotosManager.getCurrentPhoto();
							
							// reopen the edited photo with its reloaded data, or the first photo if none is current
							if (photo != null) {
								// Ids are matched ignoring case, so the reopened photo is the
								// freshly loaded object; if no id matches, the old current photo
								// is reopened as it was.
								for (Photo ph : userPhotos) {
									if (ph.getId().equalsIgnoreCase(photo.getId())) {
										photo = ph;
										break;
									}
								}
							} else {
								// With no current photo and an empty list, photo stays null and
								// the grid is shown instead.
								if (userPhotos.size() > 0) {
									photo = userPhotos.get(0);
								}
							}
							if (photo != null) {
								PhotosManager.setCurrentPhoto(photo);
								Intent photoIntent = new Intent(PinatekaActivity.this.self, PhotoActivity.class); 
								startActivityForResult(photoIntent, 0);
							}else{
								showPhotos(userPhotos);
							}
						}else{
							showPhotos(userPhotos);
						}
					}
				});
			}
			@Override
			public void onFail(final String error) {
				//error
		        self.runOnUiThread(new Runnable() {
					public void run() {
						self.hideProgress();
				        self.showError(error);
					}
				});
			}
		});
	}
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return, Android calls onActivityResult before onResume, so the flags set here steer
		// that onResume. A new photo goes straight to RotateActivity, and its flag skips the
		// reload in between.
		if (resultCode == NewPhotoActivity.NEW_PHOTO_ACTIVITY_PHOTO_WAS_TAKEN){
			isNewPhotoWasTakenAndOpeningRotateActivity = true;
			Intent rotateIntent = new Intent(self, RotateActivity.class); 
			startActivityForResult(rotateIntent, 0);
		}
		else if (resultCode == BaseActivity.BACK_TO_PINATEKA_AND_OPEN_LAST_EDITED_PHOTO_RESULT_CODE) {
			openLastEditPhoto = true;
		}
	}
	
	
	protected void onStop() {
		super.onStop();
		// On stop the grid gets an adapter over an empty list with no click listener, so it no
		// longer holds the loaded photos while hidden.
		photosGridView.setAdapter(new PinatekaAdapter(self, photosGridView, new ArrayList<Photo>(), null));
	}


	void showPhotos(ArrayList<Photo> userPhotos){
		self.hideProgress();
		photosGridView.setVisibility(View.VISIBLE);
		View.OnClickListener click = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Relies on the adapter tagging each item view with its Photo.
				Photo photo = (Photo)v.getTag();
				PhotosManager.setCurrentPhoto(photo);
				Intent photoIntent = new Intent(PinatekaActivity.this.self, PhotoActivity.class); 
				startActivityForResult(photoIntent, 0);
			}
        };
        Display display = self.getWindowManager().getDefaultDisplay();
        // The width is divided as an integer: 480 / 155 gives 3 columns, while 300 gives 1, which
        // is then raised to MIN_COLUMNS_COUNT.
        int columns = (int) Math.ceil(display.getWidth() / 155);
        if (columns < PinatekaAdapter.MIN_COLUMNS_COUNT) {
        	columns = PinatekaAdapter.MIN_COLUMNS_COUNT;
        }
        photosGridView.setNumColumns(columns);
        photosGridView.setAdapter(new PinatekaAdapter(self, photosGridView, userPhotos, click));	
	}
}
