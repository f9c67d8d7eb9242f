/*
 * A Response that also collects inline group elements as XmlGroup objects; the original and
 * filtered image paths are just the base class's data entries coded "original" and "filter".
 */
package com.lornedex.android.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="response")
public class FiltersResponse extends Response {
	
	@ElementList(entry="group",name="group",inline=true,required=false)
	public ArrayList<XmlGroup> group;
	
	public FiltersResponse() {
		super();
		// Starts out as an empty list, so when the reply has no group elements getGroups can
		// return an empty list rather than null.
		group = new ArrayList<XmlGroup>();
	}
	
	public String getOriginalImagePath() {
		return getDataValueByName("original");
	}
	
	public String getFiltersImagePath() {
		return getDataValueByName("filter");
	}
	
	public ArrayList<XmlGroup> getGroups() {
		return group;
	}
}
