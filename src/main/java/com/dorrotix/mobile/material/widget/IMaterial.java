/*
 * Declares setters for a widget's color and type, plus perfirmSuperClick.
 */
package com.dorrotix.mobile.material.widget;

public interface IMaterial {
	void setColor(int color);
	void setType(int type);
	void perfirmSuperClick();
}
