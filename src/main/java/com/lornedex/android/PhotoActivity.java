/*
 * Shows the photo that PhotosManager holds as current and offers actions on it: comment, share,
 * download, edit and delete. On creation, preparePhoto passes the current photo to
 * PhotosManager.editPhoto, makes the returned photo current and loads its 600 bitmap into the
 * image view. Each asynchronous action shows progress first. Its callback then posts work to the
 * UI thread, which hides progress and either updates the view or shows the error. Every action
 * reads PhotosManager.getCurrentPhoto() when it runs, so it acts on whichever photo is current at
 * that moment.
 */
package com.lornedex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;
import com.lornedex.android.entities.UserManager;

public class PhotoActivity extends BaseActivity {

	/**
	 * Both views are found in onCreate, before any listener or callback can use them.
	 */
	ImageView photoView; 
	TextView commentTextView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);
        
        photoView = (ImageView)findViewById(R.id.photoView);
        commentTextView = (TextView)findViewById(R.id.photoCommentTextView);
        
        //Prepare comment text view
    	Photo photo = PhotosManager.getCurrentPhoto();
    	// PhotosManager must already hold a current photo when this activity starts, because it is
    	// dereferenced here; NewPhotoActivity and PinatekaActivity set it before opening this
    	// screen.
    	String comment = photo.getComment();
    	setCommentText(comment);
        // Tapping the comment text opens the edit dialog that showCommentDialog builds.
        commentTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCommentDialog();
			}
		});
        
        Button pinatekaButton = (Button)findViewById(R.id.photoPinatekaButton);
        pinatekaButton.setOnClickListener(pinatekaButtonListener);
        
        Button shareButton = (Button)findViewById(R.id.photoShareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//starting Share activity
				Intent shareIntent = new Intent(PhotoActivity.this, ShareActivity.class);
				// ShareActivity is started with request code 0, and this class does not handle its
				// result.
				startActivityForResult(shareIntent, 0);
			}
		});

        Button downloadButton = (Button)findViewById(R.id.photoDownloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				downloadPhoto();
			}
		});

        Button editButton = (Button)findViewById(R.id.photoEditButton);
        editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editPhoto();
			}
		});

        
        Button deleteButton = (Button)findViewById(R.id.photoDeleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removePhoto();
			}
		});
        
        
        // preparePhoto returns at once while loading goes on asynchronously, so the button states
        // below are set before the preview arrives.
        preparePhoto();
        
        //change access to buttons if photo is new
        if (photo.isNew()){
        	shareButton.setEnabled(false);
        	deleteButton.setEnabled(false);
        	downloadButton.setEnabled(false);
        }
    }
    
    
    /**
     * The success path does not hide progress itself; loadPhotoPreview's callbacks do that once
     * the bitmap arrives, so one progress display covers both steps.
     */
    void preparePhoto(){
    	self.showProgress();
    	Photo currentPhoto = PhotosManager.getCurrentPhoto();
    	PhotosManager.editPhoto(currentPhoto, new CallBack<Photo>() {
			@Override
			public void onSuccess(final Photo value) {
				PhotosManager.setCurrentPhoto(value);
				loadPhotoPreview(value);
			}
			@Override
			public void onFail(final String error) {
				self.runOnUiThread(new Runnable() {
					public void run() {
						//hide progress bar
						self.hideProgress();
						//show message
						self.showError(error);
					}
				});
			}
		});
    }
    
    
    /**
     * Both outcomes are posted to the UI thread, so the image view and the progress indicator are
     * changed only there.
     */
    void loadPhotoPreview(Photo photo){
    	photo.load600Bitmap(self, new CallBack<Bitmap>() {
			@Override
			public void onSuccess(final Bitmap bitmap) {
				self.runOnUiThread(new Runnable() {
					public void run() {
						//hide progress bar
						self.hideProgress();
						//show photo
						photoView.setImageBitmap(bitmap);
					}
				});
			}
			@Override
			public void onFail(final String error) {
				self.runOnUiThread(new Runnable() {
					public void run() {
						//hide progress bar
						self.hideProgress();
						//show message
						self.showError(error);
					}
				});
			}
		});
    }
    
    
    /**
     * The current photo is read once and passed to PhotosManager.downloadPhoto; on success a
     * dialog confirms it, and its OK button only dismisses it.
     */
    void downloadPhoto(){
    	self.showProgress();
    	final Photo currentPhoto = PhotosManager.getCurrentPhoto();
    	PhotosManager.downloadPhoto(self, currentPhoto, new CallBack<Boolean>() {
			@Override
			public void onSuccess(final Boolean value) {
				self.runOnUiThread(new Runnable() {
					public void run() {
						//hide progress bar
						self.hideProgress();
						//show dialog
						AlertDialog alertDialog = new AlertDialog.Builder(self).create();
						alertDialog.setMessage(self.getString(R.string.photo_was_downloaded));  
						alertDialog.setButton(self.getString(R.string.photo_ok_text), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialog.show();
					}
				});
			}

			@Override
			public void onFail(final String error) {
				self.runOnUiThread(new Runnable() {
					public void run() {
						//hide progress bar
						self.hideProgress();
						self.showError(error);
					}
				});
				
			}
		});
    }

    
    void editPhoto(){
		Intent rotateIntent = new Intent(self, RotateActivity.class); 
		startActivityForResult(rotateIntent, 0);
	}

    
	/**
	 * Deletion runs only from the confirming first button, while the second button just closes the
	 * dialog. On success the activity finishes, and PinatekaActivity reloads its grid in onResume.
	 */
	void removePhoto(){
		AlertDialog alertDialog = new AlertDialog.Builder(self).create();
		alertDialog.setMessage(self.getString(R.string.photo_remove_photo_message_alert));  
		alertDialog.setButton(self.getString(R.string.photo_remove_photo_title_alert), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				self.showProgress();
    			PhotosManager.removePhoto(PhotosManager.getCurrentPhoto(), new CallBack<Boolean>() {
    				@Override
    				public void onSuccess(Boolean value) {
    					self.runOnUiThread(new Runnable() {
    						public void run() {
    							//hide progress bar
    							self.hideProgress();
    							//finish activity
    							self.finish();
    						}
    					});
    				}
    				@Override
    				public void onFail(final String error) {
    					self.runOnUiThread(new Runnable() {
    						public void run() {
    							//hide progress bar
    							self.hideProgress();
    							//show error
    					        self.showError(error);
    						}
    					});
    				}
    			});
    		}
		});
		alertDialog.setButton2(self.getString(R.string.photo_remove_photo_alert_cancel_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertDialog.show();
	}

	
    /**
     * Sends the comment for the current user and photo; the text view changes only on success
     * here, although showCommentDialog also sets it right away.
     */
    void commentPhoto(final String comment){
    	self.showProgress();
    	
    	final Photo currentPhoto = PhotosManager.getCurrentPhoto();
    	PhotosManager.commentPhoto(UserManager.getCurrentUser(), currentPhoto, comment, new CallBack<Boolean>() {
    		@Override
    		public void onSuccess(Boolean value) {
    			self.runOnUiThread(new Runnable() {
					public void run() {
						//hide progress bar
						self.hideProgress();
						//show comment text
						setCommentText(comment);
					}
				});
    		}
    		@Override
    		public void onFail(final String error) {
				self.runOnUiThread(new Runnable() {
					public void run() {
						self.hideProgress();
				    	self.showError(error);
					}
				});
    		}
    	});
	}
	
	
	/**
	 * A null or empty comment shows the placeholder caption in gray; for example "" gives the
	 * caption, while "nice" is shown in opaque ARGB 0xFF333333.
	 */
	void setCommentText(String comment){
		if (comment == null || comment.length()== 0){
			comment = getResources().getString(R.string.photo_no_comment_caption);
			commentTextView.setTextColor(getResources().getColor(R.color.color_gray));
		}
		else{
			commentTextView.setTextColor(0xFF333333);
		}
		commentTextView.setText(comment);
	}
	
	
	/**
	 * Inflates comment_dialog and fills in the existing comment only when it is non-empty, so
	 * otherwise the field starts blank.
	 */
	void showCommentDialog(){
		LayoutInflater factory = LayoutInflater.from(this);
	    final View textEntryView = factory.inflate(R.layout.comment_dialog, null);
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    alert.setTitle(getString(R.string.photo_comment_dialog_title));
	    alert.setView(textEntryView);
		final EditText commentEditText = (EditText)textEntryView.findViewById(R.id.photoCommentEditText);
		//prepare edit text with comment
		String comment = PhotosManager.getCurrentPhoto().getComment();
		if (comment != null && comment.length() > 0){
			commentEditText.setText(comment);
		}
	    alert.setPositiveButton(getString(R.string.photo_comment_button), new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	// The typed text is sent through commentPhoto and shown at once with setCommentText,
	    	// without waiting for the server reply.
	    	String comment = commentEditText.getText().toString();
	      	commentPhoto(comment);
			setCommentText(comment);
	    }
	    });

	    // A null listener means the cancel button only closes the dialog.
	    alert.setNegativeButton(getString(R.string.photo_comment_cancel_button), null);
	    alert.show();
	}
}
