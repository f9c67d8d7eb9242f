/*
 * Immutable description of one uploaded image: its id, image path, width and height.
 */
package com.lornedex.android.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="photo")
public class UploadedPhoto {

	private final String id;
	private final String imagePath;
	private final int width;
	private final int height;
	
	/**
	 * Simple matches each parameter to its getter by attribute name, so renaming one side alone
	 * breaks reading. Because width and height are int, a non-numeric attribute makes the whole
	 * response fail to parse.
	 */
	public UploadedPhoto(@Attribute(name="id") String id,
						 @Attribute(name="imagePath") String imagePath,
						 @Attribute(name="width") int width,
						 @Attribute(name="height") int height) {
		this.id = id;
		this.imagePath = imagePath;
		this.width = width;
		this.height = height;
	}
	
	@Attribute(name="id")
	public String getId() {
		return this.id;
	}
	
	@Attribute(name="imagePath")
	public String getImagePath() {
		return this.imagePath;
	}
	
	@Attribute(name="width")
	public int getWidth() {
		return this.width;
	}
	
	@Attribute(name="height")
	public int getHeight() {
		return this.height;
	}
}
