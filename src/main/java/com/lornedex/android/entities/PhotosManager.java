/*
 * Talks to the photo web service for the signed-in user: it lists, deletes, comments, uploads or
 * re-registers, previews, filters and publishes photos, and downloads bitmaps into a local cache
 * and the device gallery. Every request goes through one shared AsyncHttpClient with a
 * query-string URL, and the XML reply is read by a Simple XML Persister into a response whose
 * hasError picks onFail or onSuccess. Callbacks may arrive on the HTTP handler thread or on worker
 * threads started here, so callers cannot assume the UI thread. Static fields carry the photo and
 * filter groups in progress, and most calls read the current user from UserManager.
 */
package com.lornedex.android.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.lornedex.android.R;
import com.lornedex.android.common.CallBack;
import com.lornedex.android.common.ImageCache;
import com.lornedex.android.xml.FiltersResponse;
import com.lornedex.android.xml.Response;
import com.lornedex.android.xml.ResponseGallery;
import com.lornedex.android.xml.UploadPhotoResponse;
import com.lornedex.android.xml.UploadedPhoto;
import com.lornedex.android.xml.XmlFilter;
import com.lornedex.android.xml.XmlGroup;
import com.lornedex.android.xml.XmlPhoto;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PhotosManager {
	/**
	 * Single client shared by every request in this class.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Plain static fields that hold the photo and filter groups in progress; whatever was set last
     * is what the next reader sees.
     */
    static Photo currentPhoto = null;
    static ArrayList<FilterGroup> currentFilters = null;

    public static Photo getCurrentPhoto() {
        return currentPhoto;
    }

    public static void setCurrentPhoto(Photo photo){
        currentPhoto = photo;
    }

    public static void setFilters(ArrayList<FilterGroup> filters){
        currentFilters = filters;
    }

    public static ArrayList<FilterGroup> getFilters(){
        return currentFilters;
    }
	
	/**
	 * Fetches the user's gallery. XML parsing and comment decoding run on a new thread, so both
	 * success and parse or server errors are reported from that thread; transport failures report
	 * a null message.
	 */
	public static void loadUserPhotos(User user, final CallBack<ArrayList<Photo>> callBack) {
		String url = String.format("%s/PhotoGalleryAction.ashx?uid=%s", 
									"http://api.photos.example", 
									user.getUid());
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(final String xml) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Serializer serializer = new Persister();
                            ResponseGallery response = serializer.read(ResponseGallery.class, xml);
                            if(response.hasError()){
                                callBack.onFail(response.getErrorMessage());
                            }
                            else{
                                ArrayList<Photo> photos = new ArrayList<Photo>();
                                ArrayList<XmlPhoto> xmlPhotos = response.getPhotos();
                                for(XmlPhoto xmlPhoto: xmlPhotos){
                                    Photo photo = new Photo(xmlPhoto);

                                    // Comments arrive form-encoded. '+' is turned into a space
                                    // before Uri.decode, which leaves '+' alone, so "nice+shot%21"
                                    // becomes "nice shot!". Null or empty comments are stored
                                    // unchanged.
                                    String comment = photo.getComment();
                                    if(comment != null && comment.length() > 0)
                                        comment = Uri.decode(photo.getComment().replace('+',' '));
                                    photo.setComment(comment);

                                    photos.add(photo);
                                }
                                callBack.onSuccess(photos);
                            }

                        }
                        catch (Exception e1){
                            callBack.onFail(e1.getLocalizedMessage());
                        }
                    }
                }).start();
			}

			@Override
			public void onFailure(Throwable error) {
				callBack.onFail(null);
			}
		});
	}
	
	/**
	 * Checks ImageCache first on a new thread; on a hit the callback fires from that thread and no
	 * request is made. On a miss it downloads the bytes, decodes them on another new thread,
	 * stores the bitmap under the same url, then calls back. Empty bodies and HTTP failures report
	 * a null message. Decode exceptions and OutOfMemoryError both report the localized
	 * out-of-memory string.
	 */
	public static void loadPhotoBitmap(final String url, final Context context, final CallBack<Bitmap> callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = ImageCache.getInstance().get(url, context);
                if(bitmap != null) {
                    callBack.onSuccess(bitmap);
                    return;
                }

                // Only PNG and JPEG responses are accepted; the handler treats other content types
                // as failures, which land in onFailure.
                httpClient.get(url, new BinaryHttpResponseHandler(new String[]{"image/png", "image/jpeg"}) {
                    @Override
                    public void onSuccess(final byte[] fileData) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(fileData != null && fileData.length > 0){
                                    try{
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                                        ImageCache.getInstance().put(bitmap, url, context);
                                        callBack.onSuccess(bitmap);
                                    }catch (Exception | OutOfMemoryError e){
                                        callBack.onFail(context.getString(R.string.error_out_of_memory)); // out of memory
                                    }
                                }else{
                                    callBack.onFail(null);
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        callBack.onFail(null);
                    }
                });
            }
        }).start();
    }
	
	/**
	 * Deletes the photo on the server for the current user. This method leaves the Photo object
	 * and ImageCache untouched, and unlike loadUserPhotos it parses the reply on the handler
	 * thread.
	 */
	public static void removePhoto(Photo photo, final CallBack<Boolean> callBack) {
		String url = String.format("%s/PhotoDeleteAction.ashx?uid=%s&pid=%s", 
									"http://api.photos.example", 
									UserManager.getCurrentUser().getUid(), 
									photo.getId());
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String xml) {
				try{
					Serializer serializer = new Persister();
					Response response = serializer.read(Response.class, xml);
					if(response.hasError()){
						callBack.onFail(response.getErrorMessage());
					}
					else{
						callBack.onSuccess(true);
					}
					
				}
				catch (Exception e1){
					callBack.onFail(e1.getLocalizedMessage());
				}
			}

			@Override
			public void onFailure(Throwable error) {
				callBack.onFail(null);
			}
		});
	}
	
	/**
	 * Tries the 2400 image first and falls back to the 600 image on any failure; only the
	 * fallback's failure message reaches the caller. Whichever bitmap loads is written by
	 * saveBitmapToGallery.
	 */
	public static void downloadPhoto(final Context context, final Photo photo, final CallBack<Boolean> callBack) {
		photo.load2400Bitmap(context, new CallBack<Bitmap>() {

			@Override
			public void onSuccess(Bitmap bitmap) {
				saveBitmapToGallery(context, photo, bitmap, callBack);
			}

			@Override
			public void onFail(String message) {
				photo.load600Bitmap(context, new CallBack<Bitmap>() {

					@Override
					public void onSuccess(Bitmap bitmap) {
						saveBitmapToGallery(context, photo, bitmap, callBack);
					}

					@Override
					public void onFail(String message) {
						callBack.onFail(message);
					}

				});
			}
		});
	}

	/**
	 * Writes the bitmap as a PNG named after the photo id into a lornedex folder on external
	 * storage, then asks the media scanner to index it. Success with true is reported only from
	 * the scanner's completion callback. A file that could not be created reports success with
	 * false, and I/O errors report their message.
	 */
	public static void saveBitmapToGallery(final Context context, final Photo photo,
			final Bitmap bitmap, final CallBack<Boolean> callBack) {
		
		File lorneDexDir = new File(Environment.getExternalStorageDirectory(), "lornedex");
		if(!lorneDexDir.exists())
			lorneDexDir.mkdir();
		// For id 42 this yields <external storage>/lornedex/42.png.
		String fileName = String.format("%s/%s.png", lorneDexDir, photo.getId());
		File file = new File(fileName);
		boolean result = true;
		try {
			// Requires the file's canonical parent to be the folder itself, so an id containing
			// "../" or a path separator ends with onFail(null) before anything is written.
			if(!lorneDexDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
			{
				callBack.onFail(null);
				return;
			}
			// An existing file is reused, and the FileOutputStream below truncates it, so a second
			// download overwrites the first.
			if(!file.exists())
				result = file.createNewFile();
			if(!result)
			{
				callBack.onSuccess(false);
				return;
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
	        MediaScannerConnection.scanFile(context, new String[] { file.toString() }, null,
	                new MediaScannerConnection.OnScanCompletedListener() {
	            
				public void onScanCompleted(String path, Uri uri) {
					callBack.onSuccess(true);
	            }
	        });
		} catch (Exception e) {
			callBack.onFail(e.getLocalizedMessage());
		}
	}

	/**
	 * Sends the trimmed, Uri-encoded comment, but on success stores the comment as passed in,
	 * untrimmed, on the Photo. A null comment throws at trim before any request is made.
	 */
	public static void commentPhoto(User user, final Photo photo, final String comment,
			final CallBack<Boolean> callBack) {
		
		String uriComment = Uri.encode(comment.trim());
		String url = String.format("%s/PhotoCommentAction.ashx?uid=%s&pid=%s&cmt=%s", "http://api.photos.example", user.getUid(), 
				photo.getId(), uriComment);
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String xml) {
				try{
					Serializer serializer = new Persister();
					Response response = serializer.read(Response.class, xml);
					if(response.hasError()){
						callBack.onFail(response.getErrorMessage());
					}
					else{
						photo.setComment(comment);
						callBack.onSuccess(true);
					}
					
				}
				catch (Exception e1){
					callBack.onFail(e1.getLocalizedMessage());
				}
			}

			@Override
			public void onFailure(Throwable error) {
				callBack.onFail(null);
			}
		});
	}
	
	/**
	 * Registers a photo with the service and fills in its original and preview sizes and paths
	 * from the reply. Existing photos are re-requested by id with a GET, and new photos have their
	 * local file streamed in a multipart POST. A null photo or no current user fails at once with
	 * a null message.
	 */
	public static void editPhoto(final Photo photo, final CallBack<Photo> callBack){
        if(photo == null || UserManager.getCurrentUser() == null)
        {
            callBack.onFail(null);
            return;
        }

		final String url = String.format("%s/PhotoUploadAction.ashx?uid=%s", 
                                    "http://api.photos.example",
				                    UserManager.getCurrentUser().getUid());

        // Shared by both branches, so the reply is handled the same way whichever request was
        // sent.
        final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String xml) {
                try {
                    Serializer serializer = new Persister();
                    UploadPhotoResponse response = serializer.read(UploadPhotoResponse.class, xml);
                    if (response.hasError()) {
                        callBack.onFail(response.getErrorMessage());
                    } else {
                        UploadedPhoto originalPhoto = response.getOriginalPhoto();
                        photo.setOriginalWidth(originalPhoto.getWidth());
                        photo.setOriginalHeight(originalPhoto.getHeight());
                        photo.setOriginalImagePath(originalPhoto.getImagePath());

                        UploadedPhoto previewPhoto = response.getPreviewPhoto();
                        photo.setPreviewWidth(previewPhoto.getWidth());
                        photo.setPreviewHeight(previewPhoto.getHeight());
                        photo.setPreviewImagePath(previewPhoto.getImagePath());

                        // New photos take the preview path as their 600 path, so load600Bitmap and
                        // the fallback in downloadPhoto fetch the preview image.
                        if (photo.isNew())
                            photo.setImage600Path(photo.getPreviewImagePath());

                        callBack.onSuccess(photo);
                    }

                } catch (Exception e1) {
                    callBack.onFail(e1.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callBack.onFail(null);
            }
        };

		if(photo.isNew() == false){
			String editPhotoUrl = url + "&pid=" + photo.getId();
			httpClient.get(editPhotoUrl, responseHandler);
		}
		else{
			// Opening the file happens on a new thread, off the caller's thread. A missing Uri or
			// an unreadable file reports its exception message. The open stream is handed to
			// RequestParams, which reads it while the POST is sent.
			new Thread(new Runnable() {						
				@Override
				public void run() {
					try {
                        InputStream photoStream = new FileInputStream(photo.getUserNewImageUri().getPath());
                        RequestParams params = new RequestParams();
                        params.put("photo", photoStream, "photo.png");
                        httpClient.post(url, params, responseHandler);
					} catch (Exception e) {
						callBack.onFail(e.getLocalizedMessage());
					}
				}
			}).start();
		}
	}
	
	/**
	 * Both filter calls hand the raw XML to parseFilters, which does the parsing and sprite
	 * loading off the handler thread.
	 */
	public static void loadFilters(final Photo photo, final Context context, final CallBack<ArrayList<FilterGroup>> callBack){
		String url = String.format("%s/PhotoFilterAction.ashx?uid=%s&pid=%s", "http://api.photos.example", UserManager.getCurrentUser().getUid(), photo.getId());
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String xml) {
                parseFilters(xml, context, callBack);
			}

			@Override
			public void onFailure(Throwable error) {
				callBack.onFail(null);
			}
		});
	}

	/**
	 * Requests filter previews of the rotated and cropped original. The angle is truncated to an
	 * int; the crop rect must be set, and originalImagePath is filled in by editPhoto.
	 */
	public static void previewPhoto(final Photo photo, final Context context, final CallBack<ArrayList<FilterGroup>> callBack){
		String url = String.format("%s/PhotoPreviewAction.ashx?uid=%s&ra=%d&cx=%d&cy=%d&cw=%d&ch=%d&iurl=%s", "http://api.photos.example",
								UserManager.getCurrentUser().getUid(),
	                            (int)photo.getAngle(),
								photo.getCropRect().left,
								photo.getCropRect().top,
								photo.getCropRect().width(),
								photo.getCropRect().height(),
								photo.getOriginalImagePath());
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String xml) {
                parseFilters(xml, context, callBack);
			}

			@Override
			public void onFailure(Throwable error) {
				callBack.onFail(null);
			}
		});
	}

	public static void transformPhotoWithFilter(final Photo photo,
                                                final Filter filter, final CallBack<Boolean> callBack){
        // The crop is sent as left, top, width, height: a Rect(10, 20, 310, 220) gives cx=10,
        // cy=20, cw=300, ch=200.
        String url = String.format("%s/PhotoTransformAction.ashx?uid=%s&ra=%d&cx=%d&cy=%d&cw=%d&ch=%d&fid=%s",
                                    "http://api.photos.example",
                                    UserManager.getCurrentUser().getUid(),
                                    (int)photo.getAngle(),
                                    photo.getCropRect().left,
                                    photo.getCropRect().top,
                                    photo.getCropRect().width(),
                                    photo.getCropRect().height(),
                                    filter.getFilterId());

        // New photos are identified by the uploaded original path and may carry coordinates;
        // existing ones are identified only by id.
        if(photo.isNew()) {
            url += String.format("&iurl=%s", photo.getOriginalImagePath());
            Location location = photo.getLocation();
            if (location != null) {
                // Locale.US keeps the decimal separator a dot whatever the device locale; %f
                // prints six decimals, so 55.75 becomes 55.750000.
                url += String.format(Locale.US, "&lat=%f", location.getLatitude());
                url += String.format(Locale.US, "&lng=%f", location.getLongitude());
            }
        }
        else{
            url += String.format("&pid=%s", photo.getId());
        }

        httpClient.get(url, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String xml) {
                try{
                    Serializer serializer = new Persister();
                    Response response = serializer.read(Response.class, xml);
                    if(response.hasError()){
                        callBack.onFail(response.getErrorMessage());
                    }
                    else{
                        callBack.onSuccess(true);
                    }

                }
                catch (Exception e1){
                    callBack.onFail(e1.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callBack.onFail(null);
            }
        });
    }

    /**
     * Parses a filters reply on a new thread, then loads the single sprite image it names and
     * slices one square per filter. Groups and filters keep their XML order, and each filter
     * records its group's name. Parse errors, server errors and sprite download failures all go to
     * onFail.
     */
    private static void parseFilters(final String xml, final Context context, final CallBack<ArrayList<FilterGroup>> callBack){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Serializer serializer = new Persister();
                    final FiltersResponse response = serializer.read(FiltersResponse.class, xml);
                    if(response.hasError()){
                        callBack.onFail(response.getErrorMessage());
                    }
                    else{
                        PhotosManager.loadPhotoBitmap(response.getFiltersImagePath(), context, new CallBack<Bitmap>() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                ArrayList<FilterGroup> filters = new ArrayList<FilterGroup>();
                                for(XmlGroup group : response.getGroups()){
                                    FilterGroup filterGroup = new FilterGroup();
                                    filterGroup.setGroupId(group.getId());
                                    filterGroup.setName(group.getName());
                                    for(XmlFilter f: group.getFilters()){
                                        Filter filter = new Filter();
                                        filter.setFilterId(f.getId());
                                        filter.setName(f.getName());
                                        filter.setGroupName(filterGroup.getName());
                                        int width = 150;
                                        // The filter id doubles as the column index in the sprite:
                                        // id 3 takes x 450 to 599 and y 0 to 149. A non-numeric
                                        // id, or a sprite too narrow or under 150 pixels tall for
                                        // that square, makes this throw.
                                        int index = Integer.parseInt(filter.getFilterId());
                                        Bitmap filterbitmap = Bitmap.createBitmap(bitmap, width * index, 0, width, width);
                                        filter.setBitmap(filterbitmap);
                                        filterGroup.addFilter(filter);
                                    }

                                    filters.add(filterGroup);
                                }

                                callBack.onSuccess(filters);
                            }

                            @Override
                            public void onFail(String message) {
                                callBack.onFail(message);
                            }
                        });
                    }
                }
                catch (Exception e1){
                    callBack.onFail(e1.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Builds a bit mask from the user's publish settings with one bit per service, so enabling the
     * first two checked options sends opt=6 (0x02 | 0x04) and enabling all four sends 15. The
     * reply only signals success or failure, and nothing on the Photo changes.
     */
    public static void publishPhoto(final Photo photo, final CallBack<Boolean> callBack) {
        User user = UserManager.getCurrentUser();
        int options = 0;
        options |= user.isPublishToFacebook() ? 0x02 : 0x00;
        options |= user.isPublishToTwitter() ? 0x04 : 0x00;
        options |= user.isPublishToVkontakte() ? 0x01 : 0x00;
        options |= user.isPublishToFlickr() ? 0x08 : 0x00;

        String url = String.format("%s/PhotoPublishAction.ashx?uid=%s&pid=%s&opt=%d",
                                "http://api.photos.example",
				                user.getUid(),
				                photo.getId(),
                                options);
        httpClient.get(url, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String xml) {
                Serializer serializer = new Persister();
                try {
                    Response response = serializer.read(Response.class, xml);
                    if(response.hasError()){
                        callBack.onFail(response.getErrorMessage());
                    }else{
                        callBack.onSuccess(true);
                    }
                } catch (Exception e) {
                    callBack.onFail(e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callBack.onFail(null);
            }
        });
    }
}
