/*
 * Immutable id/name pair for one filter element, built by Simple through the annotated constructor
 * and held in an XmlGroup's filter list.
 */
package com.lornedex.android.xml;

import org.simpleframework.xml.Attribute;

public class XmlFilter {

	private final String id;
	private final String name;
	
	public XmlFilter(@Attribute(name="id") String id,
			         @Attribute(name="name") String name) {
		this.id = id; 
		this.name = name;
	}
	
	@Attribute(name="id")
	public String getId() {
		return this.id;
	}
	
	@Attribute(name="name")
	public String getName() {
		return this.name;
	}
}
