/*
 * Immutable record of one gallery photo listed by ResponseGallery: an id, three image paths and a
 * comment, all kept as strings exactly as they appear in the XML.
 */
package com.lornedex.android.xml;

import org.simpleframework.xml.Attribute;

public class XmlPhoto {
	
	private final String id;
	private final String image150Path;
	private final String image600Path;
	private final String image2400Path;
	private final String comment;
	
	/**
	 * Each parameter's attribute name must match the one on its getter for Simple to use this
	 * constructor. Changing one without the other stops photos from being read, and so fails the
	 * whole gallery response.
	 */
	public XmlPhoto(@Attribute(name="id") String id,
					@Attribute(name="image150Path") String image150Path,
					@Attribute(name="image600Path") String image600Path,
					@Attribute(name="image2400Path") String image2400Path,
					@Attribute(name="comment") String comment) {
		this.id = id;
		this.image150Path = image150Path;
		this.image600Path = image600Path;
		this.image2400Path = image2400Path;
		this.comment = comment;
	}
	
	@Attribute(name="id")
	public String getId() {
	  return id;
	}
	
	@Attribute(name="image150Path")
	public String getImage150Path() {
	  return image150Path;
	}
	
	@Attribute(name="image600Path")
	public String getImage600Path() {
	  return image600Path;
	}
	
	@Attribute(name="image2400Path")
	public String getImage2400Path() {
	  return image2400Path;
	}
	
	@Attribute(name="comment")
	public String getComment() {
	  return comment;
	}
}
