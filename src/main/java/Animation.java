import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames read from an .sfb file by SpriteBank, each cut from one of its images.
 */
public final class Animation {
	public short[][] frames;
	public byte[] imageIndexes;
	public Image[] images;

	public Animation(int count) {
		frames = new short[count][4];
		imageIndexes = new byte[count];
	}

	/**
	 * Draws frame centred on x and standing on y, so y is the frame's bottom edge.
	 */
	public void draw(int frame, int transform, int x, int y, Graphics g) {
		short[] f = frames[frame];
		g.drawRegion(images[imageIndexes[frame]], f[0], f[1], f[2], f[3], transform, x - f[2] / 2, y - f[3],
				Graphics.TOP | Graphics.LEFT);
	}
}
