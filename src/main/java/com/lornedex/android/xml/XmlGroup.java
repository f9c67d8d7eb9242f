/*
 * One filter group inside FiltersResponse, with id and name attributes and its inline filter
 * children.
 */
package com.lornedex.android.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class XmlGroup {

	@ElementList(entry="filter",inline=true,required=false)
	public ArrayList<XmlFilter> filter;
	
	private final String id;
	private final String name;
	
	public XmlGroup(@Attribute(name="id") String id,
				    @Attribute(name="name") String name) {
		// The list is created in the constructor because Simple fills it only after the object
		// exists; id and name stay final and are set only here.
		filter = new ArrayList<XmlFilter>();
		this.id = id;
		this.name = name;
	}
	
	public ArrayList<XmlFilter> getFilters() {
		return filter;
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
