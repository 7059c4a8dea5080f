/*
 * Small replacement for ZBar (native, not served): the config names the callers pass.
 */
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
