/*
 * Fixes the build mode to publish; Mode lists the three allowed values.
 */
package com.dorrotix.mobile;

public class Config {
	
	
	public static final Mode mode = Mode.publish;
	
	public enum Mode{dev, test, publish}

}
