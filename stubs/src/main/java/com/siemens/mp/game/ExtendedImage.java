// Stand-in for the Siemens game API class com.siemens.mp.game.ExtendedImage (vendor API, not
// available): a 1-bit view of an lcdui Image as MicroEmulator holds it. Pixel bytes carry eight
// pixels each, the most significant bit leftmost, 1 = ink (black), 0 = paper (white); reading
// takes a pixel as ink when it is opaque and dark. An immutable image gets a writable copy of its
// pixels, so setPixels works on it too. blitToScreen writes the pixels into MicroEmulator's
// display image at the place the current Canvas is shown and repaints the display component
// (before MicroEmulator shows its first Displayable there is no display image and nothing is
// drawn). The classes must share MicroEmulator's class loader: start it with
// --usesystemclassloader.
package com.siemens.mp.game;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEImmutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

public class ExtendedImage {
	private static final int INK = 0xFF000000;
	private static final int PAPER = 0xFFFFFFFF;
	private final BufferedImage pixels;

	public ExtendedImage(Image image) {
		pixels = backing(image);
	}

	public void clear(byte color) {
		synchronized (pixels) {
			for (int y = 0; y < pixels.getHeight(); y++) {
				for (int x = 0; x < pixels.getWidth(); x++) {
					pixels.setRGB(x, y, (color >> (7 - (x & 7)) & 1) != 0 ? INK : PAPER);
				}
			}
		}
	}

	public int getPixel(int x, int y) {
		return isInk(pixels.getRGB(x, y)) ? 1 : 0;
	}

	public void getPixelBytes(byte[] pixelBytes, int x, int y, int width, int height) {
		int row = width / 8;
		synchronized (pixels) {
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					int px = x + i, py = y + j;
					int bit = 0x80 >> (i & 7);
					int k = j * row + i / 8;
					if (px < pixels.getWidth() && py < pixels.getHeight() && isInk(pixels.getRGB(px, py))) {
						pixelBytes[k] |= bit;
					} else {
						pixelBytes[k] &= ~bit;
					}
				}
			}
		}
	}

	public void setPixels(byte[] pixelBytes, int x, int y, int width, int height) {
		int row = width / 8;
		synchronized (pixels) {
			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					int px = x + i, py = y + j;
					if (px < pixels.getWidth() && py < pixels.getHeight()) {
						boolean ink = (pixelBytes[j * row + i / 8] & (0x80 >> (i & 7))) != 0;
						pixels.setRGB(px, py, ink ? INK : PAPER);
					}
				}
			}
		}
	}

	public void blitToScreen(int x, int y) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		DisplayComponent component = DeviceImpl.getEmulatorContext().getDisplayComponent();
		J2SEMutableImage screen = (J2SEMutableImage) display.getDisplayImage();
		if (screen == null) {
			// MicroEmulator makes its display image when it first shows a Displayable; until then
			// there is no screen to write to.
			return;
		}
		// The same placement MicroEmulator uses when it paints the current Canvas.
		int left = 0, top = 0;
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		Displayable current = access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
		if (!(current instanceof Canvas) || ((Canvas) current).getWidth() != display.getDisplayRectangle().width
				|| ((Canvas) current).getHeight() != display.getDisplayRectangle().height) {
			left = display.getDisplayPaintable().x;
			top = display.getDisplayPaintable().y;
		}
		BufferedImage target = (BufferedImage) screen.getImage();
		// As on a phone, the blit does not wait for a paint in progress (MicroEmulator holds the
		// display image's lock while it paints).
		synchronized (pixels) {
			int w = Math.min(pixels.getWidth(), display.getWidth() - x);
			int h = Math.min(pixels.getHeight(), display.getHeight() - y);
			for (int j = Math.max(0, -y); j < h; j++) {
				for (int i = Math.max(0, -x); i < w; i++) {
					target.setRGB(left + x + i, top + y + j, isInk(pixels.getRGB(i, j)) ? INK : PAPER);
				}
			}
		}
		if (component instanceof Component) {
			((Component) component).repaint();
		}
	}

	private static boolean isInk(int argb) {
		int r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
		return (argb >>> 24) >= 128 && r * 30 + g * 59 + b * 11 < 12800;
	}

	/** The image's own pixels; an immutable image's pixels are first copied into a writable one. */
	private static BufferedImage backing(Image image) {
		if (image instanceof J2SEMutableImage) {
			return (BufferedImage) ((J2SEMutableImage) image).getImage();
		}
		java.awt.Image awt = ((J2SEImmutableImage) image).getImage();
		if (awt instanceof BufferedImage) {
			return (BufferedImage) awt;
		}
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		copy.setRGB(0, 0, w, h, rgb, 0, w);
		try {
			java.lang.reflect.Field field = J2SEImmutableImage.class.getDeclaredField("img");
			field.setAccessible(true);
			field.set(image, copy);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return copy;
	}
}
