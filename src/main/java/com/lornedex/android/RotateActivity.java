/*
 * Lets the user turn the photo that PhotosManager holds as current in quarter turns, then moves on
 * to CropActivity. At start, a photo flagged new is first passed through PhotosManager.editPhoto
 * and replaced by the returned photo; any other photo has its preview shown at once. The preview
 * bitmap is cached on the photo and loaded only when it is absent. Each turn adds to the angle
 * stored on the photo and animates the image view from the old angle to the new one.
 */
package com.lornedex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;

public class RotateActivity extends BaseActivity {
	/**
	 * Degrees added to the photo's stored angle on each button press; the negative value turns the
	 * image counter-clockwise.
	 */
	static final float ROTATE_TO_LEFT_ANGLE = -90;
	static final float ROTATE_TO_RIGHT_ANGLE = 90;
	/**
	 * Length of the animation in milliseconds.
	 */
	static final long ROTATION_DURATION = 350;

	ImageView rotateImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rotate);

		rotateImageView = (ImageView) findViewById(R.id.rotateImageView);

		Button pinatekaButton = (Button) findViewById(R.id.rotatePinatekaButton);
		pinatekaButton.setOnClickListener(pinatekaButtonListener);

		Button backButton = (Button) findViewById(R.id.rotateBackButton);
		backButton.setOnClickListener(backButtonListener);

		Button rotateLeftButton = (Button) findViewById(R.id.rotateLeftButton);
		rotateLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotatePhoto(ROTATE_TO_LEFT_ANGLE);
			}
		});

		Button rotateRightButton = (Button) findViewById(R.id.rotateRightButton);
		rotateRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotatePhoto(ROTATE_TO_RIGHT_ANGLE);
			}
		});

		Button rotateNextButton = (Button) findViewById(R.id.rotateNextButton);
		rotateNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cropIntent = new Intent(self, CropActivity.class);
				startActivityForResult(cropIntent, 0);
			}
		});

		// This runs after every listener is wired, so the buttons already respond while the photo
		// is being prepared or loaded.
		if (PhotosManager.getCurrentPhoto().isNew()) {
			preparePhoto();
		} else {
			loadPhotoPreview(PhotosManager.getCurrentPhoto());
		}
	}

	void preparePhoto() {
		self.showProgress();
		PhotosManager.editPhoto(PhotosManager.getCurrentPhoto(), new CallBack<Photo>() {
			@Override
			public void onSuccess(final Photo photo) {
				// The edited photo replaces the current one, so later rotations and the crop step
				// act on it.
				PhotosManager.setCurrentPhoto(photo);
				loadPhotoPreview(photo);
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

	void loadPhotoPreview(final Photo photo) {
		// The cached branch still hides progress, because preparePhoto may have shown it before
		// calling here.
		if (photo.getPreviewBitmap() != null) {
			self.hideProgress();
			rotateImageView.setImageBitmap(photo.getPreviewBitmap());
		} else {
			self.showProgress();
			photo.loadPreviewBitmap(self, new CallBack<Bitmap>() {
				public void onSuccess(final Bitmap bitmap) {
					self.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							self.hideProgress();
							// Caching the bitmap on the photo lets a later call take the first
							// branch without loading it again.
							photo.setPreviewBitmap(bitmap);
							rotateImageView.setImageBitmap(photo.getPreviewBitmap());
						}
					});
				}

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

	private void rotatePhoto(float angle) {
		Photo photo = PhotosManager.getCurrentPhoto();
		float oldAngle = photo.getAngle();
		// The angle is not wrapped: starting from 0, four right presses store 90, 180, 270 and
		// then 360.
		float newAngle = oldAngle + angle;
		photo.setAngle(newAngle);

		// The pivot is half the view's current width and height, which is its centre in pixels, so
		// the image turns in place.
		RotateAnimation animation = new RotateAnimation(oldAngle, newAngle,
				rotateImageView.getWidth() / 2, rotateImageView.getHeight() / 2);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(0);
		animation.setDuration(ROTATION_DURATION);
		// Keeps the end rotation applied after the animation finishes; without it the view would
		// snap back to its unrotated drawing.
		animation.setFillAfter(true);
		rotateImageView.startAnimation(animation);
		rotateImageView.invalidate();
	}
}
