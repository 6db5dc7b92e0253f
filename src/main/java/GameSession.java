import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level of play: food pieces fall from the top and the board catches them. A caught piece of
 * a target type lowers that target's count; any other costs energy.
 */
public final class GameSession {
	// Frames of digitFrames: the digits 0..9 from digitBase, then the three signs.
	public static int digitBase = 0;
	public static int countSignFrame = 10;
	public static int separatorFrame = 11;
	public static int endSignFrame = 12;

	// Combos of piece types in 4-bit fields, the first caught lowest.
	public int[] pairPatterns = { 0x21, 0x43, 0x65 };
	public int[] triplePatterns = { 0x321, 0x654, 0x987, 0x531, 0x642, 0x753, 0x864, 0x975, 0x111 };
	public int[] quadPatterns = { 0x4321, 0x8765, 0x7531, 0x8642 };

	public Image[] sheets;
	public short[][] pieceFrames;
	public short[][] digitFrames;
	public int[] targetTypes;
	public int[] targetCounts;
	public boolean active;
	public Board board = new Board();

	private static final int TYPES = 9;
	private static final int PIECES = 5;

	private GameCanvas canvas;
	private int level;
	private Random random = new Random();
	// Pieces by slot: the centre x, the top y and the type, 0 for a free slot.
	private int[] pieceX = new int[PIECES];
	private int[] pieceY = new int[PIECES];
	private int[] pieceType = new int[PIECES];
	// Frames left to show a piece that hit the ground.
	private int[] landedTicks = new int[PIECES];
	// The last caught types, the newest in the highest of four 4-bit fields.
	private int recent;
	private int tick;

	public GameSession(GameCanvas canvas, int level) {
		this.canvas = canvas;
		this.level = level;
		sheets = canvas.getPreviewImages();
		pieceFrames = canvas.spriteSheet;
		digitFrames = canvas.frameSprites;
		// 2 targets on levels 1 and 2, 3 on levels 3 and 4, then 4; counts grow with the level up
		// to 9.
		targetTypes = new int[Math.min(4, 2 + (level - 1) / 2)];
		targetCounts = new int[targetTypes.length];
		int first = Math.abs(random.nextInt());
		for (int j = 0; j < targetTypes.length; j++) {
			targetTypes[j] = 1 + (first + j) % TYPES;
			targetCounts[j] = Math.min(9, level + 1 + Math.abs(random.nextInt()) % 2);
		}
	}

	/**
	 * Starts the play with 20 s plus 5 s for each piece to catch.
	 */
	public void start() {
		active = true;
		canvas.timeLeft = 20000L;
		for (int j = 0; j < targetCounts.length; j++) {
			canvas.timeLeft += 5000L * targetCounts[j];
		}
	}

	// Left and right move the board while held.
	public void handleKeys(int keyState, int keyHeld) {
		if ((keyHeld & 16) != 0) {
			board.move(-8);
		}
		if ((keyHeld & 64) != 0) {
			board.move(8);
		}
	}

	/**
	 * Drops a new piece every 8 frames and moves the pieces down, faster on higher levels. A piece
	 * that reaches the player's height within 24 px of the board is caught; one that reaches the
	 * ground lands.
	 */
	public void update() {
		if (board.catchTicks > 0) {
			board.catchTicks--;
		}
		boolean drop = ++tick % 8 == 0;
		for (int j = 0; j < PIECES; j++) {
			if (landedTicks[j] > 0) {
				landedTicks[j]--;
			}
			if (pieceType[j] != 0) {
				pieceY[j] += 2 + level;
				int bottom = pieceY[j] + pieceFrames[pieceType[j] - 1][3];
				if ((bottom >= board.y - 40) && (Math.abs(pieceX[j] - board.x) < 24)) {
					catchPiece(pieceType[j]);
					pieceType[j] = 0;
				} else if (bottom >= board.y) {
					pieceType[j] = 0;
					landedTicks[j] = 4;
				}
			} else if (drop && (landedTicks[j] == 0)) {
				drop = false;
				// Half the pieces are of a target type.
				pieceType[j] = random.nextInt() > 0 ? targetTypes[Math.abs(random.nextInt()) % targetTypes.length]
						: 1 + Math.abs(random.nextInt()) % TYPES;
				pieceX[j] = 20 + Math.abs(random.nextInt()) % 200;
				pieceY[j] = 30;
			}
		}
	}

	/**
	 * A piece of a target type whose count is above 0 lowers that count and scores 10; any other
	 * costs 5 energy. When the last caught types make a pattern, in order, the combo scores 50 for
	 * each of its pieces and starts afresh.
	 */
	public void catchPiece(int type) {
		board.catchTicks = 3;
		int j = 0;
		while ((j < targetTypes.length) && ((targetTypes[j] != type) || (targetCounts[j] == 0))) {
			j++;
		}
		if (j < targetTypes.length) {
			targetCounts[j]--;
			GameCanvas.score += 10;
		} else {
			board.hurt(5);
		}
		recent = recent >>> 4 | type << 12;
		for (int n = 4; n >= 2; n--) {
			int[] patterns = n == 4 ? quadPatterns : n == 3 ? triplePatterns : pairPatterns;
			for (j = 0; j < patterns.length; j++) {
				if (recent >>> (4 - n) * 4 == patterns[j]) {
					GameCanvas.score += 50 * n;
					recent = 0;
					return;
				}
			}
		}
	}

	/**
	 * Draws the background, the ground, the pieces, the player unless frozen, and the head-up
	 * display: the score, the seconds left, the energy bar and the counts still to catch.
	 */
	public void draw(Graphics g, boolean frozen) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(canvas.images[5], 0, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.groundAnimation.draw(0, 0, 120, 320, g);
		for (int j = 0; j < PIECES; j++) {
			if (pieceType[j] != 0) {
				short[] frame = pieceFrames[pieceType[j] - 1];
				GameCanvas.drawRegion(sheets[1], frame[0], frame[1], frame[2], frame[3], pieceX[j] - frame[2] / 2,
						pieceY[j], 0);
			}
			if (landedTicks[j] > 0) {
				g.setClip(0, 0, 240, 320);
				canvas.landedAnimation.draw(0, 0, pieceX[j], board.y, g);
			}
		}
		g.setClip(0, 0, 240, 320);
		if (!frozen) {
			if (board.catchTicks > 0) {
				canvas.catchAnimation.draw(0, 0, board.x, board.y, g);
			} else {
				canvas.playerAnimation.draw(board.frame + board.animationSet * 8, 0, board.x, board.y, g);
			}
		}
		g.setColor(255, 0, 0);
		g.fillRect(4, 16, board.energy * 3, 4);
		GameCanvas.drawNumber(sheets[0], digitFrames, GameCanvas.score, 4, 4, 6, 7);
		// drawNumber starts at the 100000 place, so the seconds times 1000 draw as three digits.
		GameCanvas.drawNumber(sheets[0], digitFrames, Math.max(0L, canvas.timeLeft) / 1000 * 1000, 212, 4, 3, 7);
		for (int j = 0; j < targetTypes.length; j++) {
			short[] frame = pieceFrames[targetTypes[j] - 1];
			GameCanvas.drawRegion(sheets[1], frame[0], frame[1], frame[2], frame[3], 70 + j * 34, 2, 0);
			GameCanvas.drawNumber(sheets[0], digitFrames, targetCounts[j] * 100000, 90 + j * 34, 6, 1, 7);
		}
	}

	/**
	 * Draws a box border: frame tiled along the top and bottom edges, frame + 1 down the sides.
	 */
	public void drawBox(Image image, short[][] frames, int frame, int x, int y, int width, int height) {
		short[] across = frames[frame];
		short[] down = frames[frame + 1];
		for (int d = 0; d < width; d += across[2]) {
			int w = Math.min(across[2], width - d);
			GameCanvas.drawRegion(image, across[0], across[1], w, across[3], x + d, y, 0);
			GameCanvas.drawRegion(image, across[0], across[1], w, across[3], x + d, y + height - across[3], 0);
		}
		for (int d = 0; d < height; d += down[3]) {
			int h = Math.min(down[3], height - d);
			GameCanvas.drawRegion(image, down[0], down[1], down[2], h, x, y + d, 0);
			GameCanvas.drawRegion(image, down[0], down[1], down[2], h, x + width - down[2], y + d, 0);
		}
	}
}
