import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Keeps the images added and the animations loaded for a level. An .sfb file holds a count byte,
 * then for each frame the index of the added image it is cut from and four little-endian shorts:
 * x, y, width and height.
 */
public final class SpriteBank {
	private static Vector paths = new Vector();
	private static Vector animations = new Vector();
	private static Image[] images = new Image[0];

	public static void addImage(String path) {
		paths.addElement(path);
	}

	/**
	 * The frames are read now; the images they are cut from come with finishLoading. Returns null
	 * when the file cannot be read.
	 */
	public static Animation loadAnimation(String path) {
		try {
			DataInputStream in = new DataInputStream(SpriteBank.class.getResourceAsStream(path));
			Animation animation = new Animation(in.readByte());
			for (int j = 0; j < animation.frames.length; j++) {
				animation.imageIndexes[j] = in.readByte();
				for (int m = 0; m < 4; m++) {
					animation.frames[j][m] = (short) (in.read() | in.read() << 8);
				}
			}
			in.close();
			animations.addElement(animation);
			return animation;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Creates the added images and hands them to the loaded animations.
	 */
	public static void finishLoading() {
		images = new Image[paths.size()];
		for (int j = 0; j < images.length; j++) {
			try {
				images[j] = Image.createImage((String) paths.elementAt(j));
			} catch (Exception e) {
				System.out.println("lack Image " + paths.elementAt(j));
			}
		}
		for (int j = 0; j < animations.size(); j++) {
			((Animation) animations.elementAt(j)).images = images;
		}
	}

	/**
	 * Returns null for a path not added or not loaded.
	 */
	public static Image getImage(String path) {
		int j = paths.indexOf(path);
		return j < 0 || j >= images.length ? null : images[j];
	}

	public static void release() {
		paths.removeAllElements();
		animations.removeAllElements();
		images = new Image[0];
	}
}
