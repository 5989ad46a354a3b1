/*
 * Serializable record of one circle topic: its text, image link, loveNum and reviewNum counts,
 * creation time and the poster's basic details.
 */
package com.dorrotix.mobile.circle.model;

import java.io.Serializable;

public class Topic implements Serializable {

	private static final long serialVersionUID = -8677792853800015524L;

	public int topicId;

	public String content;

	public String imageUrl;

	public int loveNum;

	public long createdAt;

	public UserBaseInfo userDetail;

	public int reviewNum;
}
