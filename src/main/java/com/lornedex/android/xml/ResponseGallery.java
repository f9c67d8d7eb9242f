/*
 * A Response that also gathers inline photo elements as XmlPhoto objects in document order;
 * getPhotos hands back this live list, not a copy.
 */
package com.lornedex.android.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="response")
public class ResponseGallery extends Response {

	@ElementList(entry="photo", inline=true, required=false)
	public ArrayList<XmlPhoto> photo;
	
	public ResponseGallery() {
		super();
		photo = new ArrayList<XmlPhoto>(); 
	}
	
	public ArrayList<XmlPhoto> getPhotos() {
		return photo;
	}
}
