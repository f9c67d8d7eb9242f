/*
 * Immutable code/value pair read from an element's two attributes; Simple builds it through the
 * annotated constructor, which is what lets both fields be final.
 */
package com.lornedex.android.xml;

import org.simpleframework.xml.Attribute;

public class Data {
	
	private final String code;
	private final String value;
	
	public Data(@Attribute(name="code") String code,
			    @Attribute(name="value") String value) {
		this.code = code;
		this.value = value;
	}
	
	@Attribute(name="code")
	public String getCode() {
		return this.code;
	}
	
	@Attribute(name="value")
	public String getValue() {
		return this.value;
	}
}
