/*
 * Holds an icon id and a name id, both set by its constructor.
 */
package com.dorrotix.mobile.me.model;

public class FunctionModel {
	public int iconId;
	public int nameId;
	
	public FunctionModel(int iconId, int nameId) {
		super();
		this.iconId = iconId;
		this.nameId = nameId;
	}
	
}
