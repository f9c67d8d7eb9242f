/*
 * Shows the current photo's preview rotated by its stored angle and lets the user adjust a crop
 * frame placed on detected faces or on the whole image. On Next, the frame is mapped back to
 * original pixel coordinates, filter previews are requested, and FiltersActivity opens. onCreate
 * starts a background job that swaps in a bitmap and centers the view on the UI thread, waits for
 * that, then runs mRunFaceDetection, which posts the highlight views back through mHandler.
 */
package com.lornedex.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.lornedex.android.common.CallBack;
import com.lornedex.android.cropimagevew.CropImageView;
import com.lornedex.android.cropimagevew.HighlightView;
import com.lornedex.android.cropimagevew.IImage;
import com.lornedex.android.cropimagevew.MonitoredActivity;
import com.lornedex.android.cropimagevew.Util;
import com.lornedex.android.entities.FilterGroup;
import com.lornedex.android.entities.Photo;
import com.lornedex.android.entities.PhotosManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class CropActivity extends MonitoredActivity {
	CropImageView cropImageView;
	int mAspectX, mAspectY;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	final Handler mHandler = new Handler();

	Bitmap mBitmap;
	Photo photo;
	public boolean mSaving;
	boolean mCircleCrop = false;
	public boolean mWaitingToPick; // Whether we are wait the user to pick a
									// face.

	IImage mImage;

	/**
	 * The highlight view whose rectangle Next reads; Next does nothing while it is null.
	 */
	public HighlightView mCrop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop);

		photo = PhotosManager.getCurrentPhoto();
		cropImageView = (CropImageView) findViewById(R.id.cropImageView);

		Button pinatekaButton = (Button) findViewById(R.id.cutButtonPinac);
		pinatekaButton.setOnClickListener(pinatekaButtonListener);

		Button backButton = (Button) findViewById(R.id.cutButtonBack);
		backButton.setOnClickListener(backButtonListener);

		Button nextButton = (Button) findViewById(R.id.cropNextButton);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCrop != null && mBitmap != null) {

					// Calculate original bitmap crop rectangle and save it in photo info
					float originalWidth = photo.getOriginalWidth();
					float originalHeight = photo.getOriginalHeight();
					int angle = (int) photo.getAngle();
					// For angles of 90, 270 or -90 the rotated preview has the original's sides
					// swapped, so width and height are exchanged; 180 leaves them as they are.
					if (Math.abs(angle % 180) / 90 > 0) {
						originalWidth = photo.getOriginalHeight();
						originalHeight = photo.getOriginalWidth();
					}
					// Scale from preview to original pixels: a 2000x1500 original shown as a
					// 400x300 preview gives 5, so a frame starting at x 40 becomes x 200.
					float ax = originalWidth / mBitmap.getWidth();
					float ay = originalHeight / mBitmap.getHeight();
					Rect rect = mCrop.getCropRect();
					int originX = (int) (rect.left * ax);
					int originY = (int) (rect.top * ay);
					int originWidth = (int) (rect.width() * ax);
					int originHeight = (int) (rect.height() * ay);
					photo.setCropRect(new Rect(originX, originY, originX
							+ originWidth, originY + originHeight));

					// The dialog stays up until one of the callbacks below hides it on the UI
					// thread.
					self.showProgress();

					PhotosManager.previewPhoto(photo, self,
							new CallBack<ArrayList<FilterGroup>>() {
								@Override
								public void onSuccess(
										final ArrayList<FilterGroup> groups) {
									self.runOnUiThread(new Runnable() {
										public void run() {
											self.hideProgress();
											// FiltersActivity reads these groups back from
											// PhotosManager in its onCreate.
											PhotosManager.setFilters(groups);
											Intent filtersIntent = new Intent(
													self, FiltersActivity.class);
											// Started for a result so the codes BaseActivity
											// handles can unwind back through this screen.
											startActivityForResult(
													filtersIntent, 0);
										}
									});
								}

								@Override
								public void onFail(final String message) {
									self.runOnUiThread(new Runnable() {
										public void run() {
											self.hideProgress();
											self.showError(message);
										}
									});
								}
							});
				}
			}
		});

		Bitmap rotatedBitmap = rotateBitmap(photo.getPreviewBitmap(),
				photo.getAngle());
		// A null result means rotation ran out of memory and the error is already shown, so no
		// image or detection is set up.
		if (rotatedBitmap != null) {
			mBitmap = rotatedBitmap;
			cropImageView.setImageBitmapResetBase(mBitmap, true);
			startFaceDetection();
		}
	}

	private void startFaceDetection() {
		if (isFinishing()) {
			return;
		}
		Util.startBackgroundJob(this, null, new Runnable() {
			public void run() {
				// Lets the worker wait until the UI thread has swapped the bitmap and centered the
				// view, so detection reads the final bitmap and image matrix.
				final CountDownLatch latch = new CountDownLatch(1);
				final Bitmap b;
				if (mImage != null) {
					b = mImage.fullSizeBitmap(-1,
							1024 * 1024);
				} else {
					b = mBitmap;
				}
				mHandler.post(new Runnable() {
					public void run() {
						if (b != mBitmap && b != null) {
							cropImageView.setImageBitmapResetBase(b, true);
							// The old bitmap is recycled only after the view holds the new one.
							mBitmap.recycle();
							mBitmap = b;
						}
						if (cropImageView.getScale() == 1F) {
							cropImageView.center(true, true);
						}
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				mRunFaceDetection.run();
			}
		}, mHandler);
	}

	boolean mDoFaceDetection = true;
	Runnable mRunFaceDetection = new Runnable() {

		// Starts at 1; prepareBitmap sets the downscale factor and run inverts it, so faces found
		// on the small copy are scaled back up.
		float mScale = 1F;
		Matrix mImageMatrix;
		FaceDetector.Face[] mFaces = new FaceDetector.Face[3];
		int mNumFaces;

		private void handleFace(FaceDetector.Face f) {

			PointF midPoint = new PointF();

			// The square extends twice the eye distance each side of the eyes' midpoint.
			int r = ((int) (f.eyesDistance() * mScale)) * 2;
			f.getMidPoint(midPoint);
			midPoint.x *= mScale;
			midPoint.y *= mScale;

			int midX = (int) midPoint.x;
			int midY = (int) midPoint.y;

			HighlightView hv = new HighlightView(cropImageView);

			final int width = mBitmap.getWidth();
			final int height = mBitmap.getHeight();

			Rect imageRect = new Rect(0, 0, width, height);

			RectF faceRect = new RectF(midX, midY, midX, midY);
			faceRect.inset(-r, -r);
			// Each overflow shrinks the square equally on both sides, keeping it centered: midX 30
			// with r 50 gives left -20, and insetting by 20 yields 0 to 60.
			if (faceRect.left < 0) {
				faceRect.inset(-faceRect.left, -faceRect.left);
			}

			if (faceRect.top < 0) {
				faceRect.inset(-faceRect.top, -faceRect.top);
			}

			if (faceRect.right > imageRect.right) {
				faceRect.inset(faceRect.right - imageRect.right, faceRect.right
						- imageRect.right);
			}

			if (faceRect.bottom > imageRect.bottom) {
				faceRect.inset(faceRect.bottom - imageRect.bottom,
						faceRect.bottom - imageRect.bottom);
			}

			hv.setup(mImageMatrix, imageRect, faceRect, mCircleCrop,
					mAspectX != 0 && mAspectY != 0);

			cropImageView.add(hv);
		}

		// Create a default HightlightView if we found no face in the picture.
		private void makeDefault() {
			HighlightView hv = new HighlightView(cropImageView);

			final int width = mBitmap.getWidth();
			final int height = mBitmap.getHeight();

			Rect imageRect = new Rect(0, 0, width, height);

			// make the default size about 4/5 of the width or height
			int cropWidth = Math.min(width, height) * 4 / 5;

			int cropHeight = cropWidth;

			if (mAspectX != 0 && mAspectY != 0) {
				if (mAspectX > mAspectY) {
					cropHeight = cropWidth * mAspectY / mAspectX;
				} else {
					cropWidth = cropHeight * mAspectX / mAspectY;
				}
			}

			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;

			RectF cropRect = new RectF(0, 0, width, height);
			hv.setup(mImageMatrix, imageRect, cropRect, mCircleCrop,
					mAspectX != 0 && mAspectY != 0);
			cropImageView.add(hv);
		}

		private Bitmap prepareBitmap() {
			if (mBitmap == null) {
				return null;
			}

			// 256 pixels wide is enough.

			if (mBitmap.getWidth() > 256) {
				// A 1024-wide bitmap gives 0.25, so detection works on a 256-wide copy; narrower
				// bitmaps keep scale 1.
				mScale = 256.0F / mBitmap.getWidth();
			}

			Matrix matrix = new Matrix();
			matrix.setScale(mScale, mScale);
			return Bitmap.createBitmap(mBitmap, 0, 0,
					mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
		}

		public void run() {

			mImageMatrix = cropImageView.getImageMatrix();

			Bitmap faceBitmap = prepareBitmap();

			// From here mScale maps detector coordinates back to full bitmap pixels, 4 in the
			// example above.
			mScale = 1.0F / mScale;
			if (faceBitmap != null && mDoFaceDetection) {
				FaceDetector detector = new FaceDetector(faceBitmap.getWidth(),
						faceBitmap.getHeight(), mFaces.length);
				mNumFaces = detector.findFaces(faceBitmap, mFaces);
			}

			// The scaled copy is needed only for detection; createBitmap can return the source
			// itself, and that case is not recycled.
			if (faceBitmap != null && faceBitmap != mBitmap) {
				faceBitmap.recycle();
			}

			mHandler.post(new Runnable() {
				public void run() {
					mWaitingToPick = mNumFaces > 1;
					if (mNumFaces > 0) {
						for (int i = 0; i < mNumFaces; i++) {
							handleFace(mFaces[i]);
						}
					} else {
						makeDefault();
					}
					cropImageView.invalidate();
					// With more than one face there are several highlight views, and mCrop is not
					// set here.
					if (cropImageView.mHighlightViews.size() == 1) {
						mCrop = cropImageView.mHighlightViews.get(0);
						mCrop.setFocus(true);
					}

					if (mNumFaces > 1) {
						Toast t = Toast.makeText(CropActivity.this,
								"Multi face crop help", Toast.LENGTH_SHORT);
						t.show();
					}
				}
			});
		}
	};

	private Bitmap rotateBitmap(Bitmap bitmap, float angle) {
		Bitmap rotatedImage;
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			rotatedImage = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError exc) {
			// A null message falls back to the default error text in showError.
			self.showError(exc.getLocalizedMessage());
			rotatedImage = null;
		}

		return rotatedImage;
	}
}
