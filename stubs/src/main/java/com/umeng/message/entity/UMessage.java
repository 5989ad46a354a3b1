// Stand-in for the UMeng push SDK's message (com.umeng.message.entity.UMessage): the fields the
// app reads, plus display_type, which tells a custom message from a notification.
package com.umeng.message.entity;

public class UMessage {

	public static final String DISPLAY_TYPE_NOTIFICATION = "notification";
	public static final String DISPLAY_TYPE_CUSTOM = "custom";

	public String display_type = DISPLAY_TYPE_NOTIFICATION;
	public int builder_id;
	public String title;
	public String text;
	public String custom;
}
