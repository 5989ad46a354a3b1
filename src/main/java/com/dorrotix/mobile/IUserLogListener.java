/*
 * Receives login and logout outcomes, each with a success flag.
 */
package com.dorrotix.mobile;

public interface IUserLogListener {

	public void onLogin(boolean success);

	public void onLogout(boolean success);
}
