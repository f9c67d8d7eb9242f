/*
 * Reply to a photo upload that lists photo elements as UploadedPhoto. Each getter scans the list
 * for the first photo whose id is "preview" or "original", ignoring case, and returns null when
 * none matches.
 */
package com.lornedex.android.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="response")
public class UploadPhotoResponse extends Response {

	@ElementList(entry="photo",inline=true,required=false)
	public ArrayList<UploadedPhoto> photos;
	
	public UploadPhotoResponse() {
		super();
		photos = new ArrayList<UploadedPhoto>();
	}
	
	public UploadedPhoto getPreviewPhoto() {
		for (UploadedPhoto photo : photos) {
			if (photo.getId().equalsIgnoreCase("preview")) {
				return photo;
			}
		}
		
		return null;
	}
	
	public UploadedPhoto getOriginalPhoto() {
		for (UploadedPhoto photo : photos) {
			if (photo.getId().equalsIgnoreCase("original")) {
				return photo;
			}
		}
		
		return null;
	}
}
