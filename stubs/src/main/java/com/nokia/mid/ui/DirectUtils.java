// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils: DirectGraphics over the
// java.awt.image.BufferedImage that MicroEmulator keeps behind a mutable image's Graphics
// (J2SEDisplayGraphics.getImage() gives the J2SEMutableImage, whose getImage() gives the
// BufferedImage; reached by reflection, as the MIDlet class loader holds its own copies of those
// classes), and mutable images decoded from PNG bytes.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Pixels(g);
	}

	public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
		Image decoded = Image.createImage(imageData, imageOffset, imageLength);
		Image image = Image.createImage(decoded.getWidth(), decoded.getHeight());
		image.getGraphics().drawImage(decoded, 0, 0, Graphics.TOP | Graphics.LEFT);
		return image;
	}

	private static final class Pixels implements DirectGraphics {
		private final Graphics g;

		Pixels(Graphics g) {
			this.g = g;
		}

		private BufferedImage image() {
			try {
				Object mutable = g.getClass().getMethod("getImage").invoke(g);
				return (BufferedImage) mutable.getClass().getMethod("getImage").invoke(mutable);
			} catch (Exception e) {
				throw new IllegalArgumentException("no image behind this Graphics");
			}
		}

		/**
		 * Always reports TYPE_USHORT_4444_ARGB, whereas the Nokia class reports the device's own
		 * format.
		 */
		public int getNativePixelFormat() {
			return TYPE_USHORT_4444_ARGB;
		}

		public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
			BufferedImage img = image();
			x += g.getTranslateX();
			y += g.getTranslateY();
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					pixels[offset + j * scanlength + i] = (short) toShort(img.getRGB(x + i, y + j), format);
				}
			}
		}

		/**
		 * The manipulation argument is ignored here, so no flip or rotation is applied, unlike the
		 * Nokia class.
		 */
		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
			BufferedImage img = image();
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					int p = pixels[offset + j * scanlength + i] & 0xFFFF;
					if (transparency && format == TYPE_USHORT_4444_ARGB && (p >> 12) == 0) {
						continue;
					}
					put(img, x + i, y + j, fromShort(p, format));
				}
			}
		}

		public void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int format) {
			BufferedImage img = image();
			x += g.getTranslateX();
			y += g.getTranslateY();
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					pixels[offset + j * scanlength + i] = (byte) toByte(img.getRGB(x + i, y + j), format);
				}
			}
		}

		public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
			BufferedImage img = image();
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					int k = offset + j * scanlength + i;
					if (transparencyMask != null && transparencyMask[k] == 0) {
						continue;
					}
					put(img, x + i, y + j, fromByte(pixels[k] & 0xFF, format));
				}
			}
		}

		// writes one pixel at translated (x, y) when it lies inside the clip and the image
		private void put(BufferedImage img, int x, int y, int rgb) {
			if (x < g.getClipX() || y < g.getClipY() || x >= g.getClipX() + g.getClipWidth() || y >= g.getClipY() + g.getClipHeight()) {
				return;
			}
			x += g.getTranslateX();
			y += g.getTranslateY();
			if (x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight()) {
				img.setRGB(x, y, rgb);
			}
		}

		private static int toShort(int rgb, int format) {
			int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
			switch (format) {
			case TYPE_USHORT_4444_ARGB:
				return 0xF000 | (r >> 4) << 8 | (gr >> 4) << 4 | b >> 4;
			case TYPE_USHORT_444_RGB:
				return (r >> 4) << 8 | (gr >> 4) << 4 | b >> 4;
			case TYPE_USHORT_555_RGB:
				return (r >> 3) << 10 | (gr >> 3) << 5 | b >> 3;
			case TYPE_USHORT_565_RGB:
				return (r >> 3) << 11 | (gr >> 2) << 5 | b >> 3;
			default:
				throw new IllegalArgumentException();
			}
		}

		private static int fromShort(int p, int format) {
			switch (format) {
			case TYPE_USHORT_4444_ARGB:
			case TYPE_USHORT_444_RGB:
				return ((p >> 8) & 0xF) * 17 << 16 | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
			case TYPE_USHORT_555_RGB:
				return ((p >> 10) & 0x1F) * 255 / 31 << 16 | ((p >> 5) & 0x1F) * 255 / 31 << 8 | (p & 0x1F) * 255 / 31;
			case TYPE_USHORT_565_RGB:
				return ((p >> 11) & 0x1F) * 255 / 31 << 16 | ((p >> 5) & 0x3F) * 255 / 63 << 8 | (p & 0x1F) * 255 / 31;
			default:
				throw new IllegalArgumentException();
			}
		}

		private static int toByte(int rgb, int format) {
			int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
			switch (format) {
			case TYPE_BYTE_8_GRAY:
				return (r * 299 + gr * 587 + b * 114) / 1000;
			case TYPE_BYTE_332_RGB:
				return (r >> 5) << 5 | (gr >> 5) << 2 | b >> 6;
			default:
				throw new IllegalArgumentException();
			}
		}

		private static int fromByte(int p, int format) {
			switch (format) {
			case TYPE_BYTE_8_GRAY:
				return p << 16 | p << 8 | p;
			case TYPE_BYTE_332_RGB:
				return (p >> 5) * 255 / 7 << 16 | ((p >> 2) & 7) * 255 / 7 << 8 | (p & 3) * 85;
			default:
				throw new IllegalArgumentException();
			}
		}
	}
}
