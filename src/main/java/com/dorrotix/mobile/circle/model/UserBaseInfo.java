/*
 * Serializable holder for a poster's nickname, icon and gender, embedded in each Topic.
 */
package com.dorrotix.mobile.circle.model;

import java.io.Serializable;

public class UserBaseInfo implements Serializable {

	private static final long serialVersionUID = -3511447577121158599L;

	public String nickName;

	public String userIcon;

	public String gender;
}
