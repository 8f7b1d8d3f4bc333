// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics: pixel reads and writes on
// the image behind a Graphics (implemented in DirectUtils over MicroEmulator's image).
package com.nokia.mid.ui;

/**
 * Pixel calls only; Nokia's also draws shapes and images.
 */
public interface DirectGraphics {

	int TYPE_BYTE_1_GRAY_VERTICAL = -1;
	int TYPE_BYTE_1_GRAY = 1;
	int TYPE_BYTE_2_GRAY = 2;
	int TYPE_BYTE_4_GRAY = 4;
	int TYPE_BYTE_8_GRAY = 8;
	int TYPE_BYTE_332_RGB = 332;
	int TYPE_USHORT_4444_ARGB = 4444;
	int TYPE_USHORT_444_RGB = 444;
	int TYPE_USHORT_555_RGB = 555;
	int TYPE_USHORT_565_RGB = 565;

	int getNativePixelFormat();

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int format);

	void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
