/*
 * Holds the implementation version read from this package's manifest.
 */
package com.torvaza.dsm;

public class Constant {
	public static final String VERSION_NO = Constant.class.getPackage().getImplementationVersion();

}
