/*
 * Base reply shape: a response root holding inline Data entries that are looked up by code,
 * ignoring case. Subclasses add their own lists while reusing the error check defined here.
 */
package com.lornedex.android.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="response")
public class Response {
	
	@ElementList(inline=true,required=false)
	public ArrayList<Data> data;

	public Response() {
		data = new ArrayList<Data>(); 
	}
	
	/**
	 * The first matching entry wins, so duplicate codes after it are ignored; returns null when no
	 * entry matches.
	 */
	public String getDataValueByName(String name) {
		for (Data e : data) {
			if (e.getCode().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		
		return null;
	}
	
	public boolean hasError() {
		String e = getDataValueByName("error");
		// The literal text "null" is treated the same as an absent or empty error entry.
		return (e != null && e.length() > 0 && !e.equals("null"));
	}
	
	public String getErrorMessage() {
		return hasError() ? getDataValueByName("error") : null; 
	}
}
