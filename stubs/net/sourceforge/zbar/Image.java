/*
 * Small replacement for ZBar (native, not served): a grey (Y800) frame; the first width*height
 * bytes of the data are its luminance, as in an NV21 camera preview frame.
 */
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	/**
	 * The format is ignored, where ZBar keeps it as the image's fourcc.
	 */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
