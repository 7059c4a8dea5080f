/*
 * Small replacement for ZBar (native, not served): scanImage decodes the frame's luminance with
 * ZXing (any format its MultiFormatReader knows, QR codes included). The density settings are
 * accepted and not needed: ZXing reads the whole frame.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class ImageScanner {
	private final MultiFormatReader reader = new MultiFormatReader();
	private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());

	/**
	 * Ignores every setting, whereas ZBar applies them per symbology.
	 */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns how many codes were found (0 or 1); getResults() holds them. */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		if (image.data != null && image.width > 0 && image.height > 0
				&& image.data.length >= image.width * image.height) {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width,
					image.height, 0, 0, image.width, image.height, false);
			try {
				found.add(new Symbol(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
			} catch (NotFoundException e) {
				// no code in this frame
			} finally {
				reader.reset();
			}
		}
		results = new SymbolSet(found);
		return found.size();
	}

	public SymbolSet getResults() {
		return results;
	}

	/**
	 * Does nothing, unlike ZBar, which frees its native scanner here.
	 */
	public void destroy() {
	}
}
