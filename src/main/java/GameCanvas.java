/*
 * A full-screen 240×320 MIDP canvas that runs the whole game as one screen state machine driven by
 * a background thread. About every 90 ms, run calls repaint and serviceRepaints. Each paint first
 * calls loadStage when needsRedraw is set, then draws the current screen, then reads the newly
 * pressed keys to pick the next screen. Key callbacks turn key codes into action bits, and paint
 * turns those into one-frame presses. Screens go from a splash chain (-5 to -1) to the title (0),
 * menus (1, 2), text pages (4–9), the level intro (11), play (12), result screens (13, 14) and
 * pause (15).
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Only the last main-menu option clears this; the run loop then ends and destroys the app.
	 */
	public boolean running = true;

	/**
	 * Set by pause(); the next refresh() makes this canvas current again once and clears it.
	 */
	public boolean pendingShow;
	/**
	 * Guards against a nested paint: a paint that starts while another is running returns at once.
	 */
	public boolean painting = false;
	/**
	 * Action bits newly pressed this frame, i.e. pressed now but not at the previous paint.
	 * Example: pressedKeys 32 with keyHeld 0 gives 32; on the next frame keyHeld is 32, so it
	 * gives 0 while the key stays down.
	 */
	public static int keyState;
	/**
	 * Number of run-loop iterations during which keyPressed and keyRepeated ignore input; set by
	 * setKeys and lowered by one each iteration.
	 */
	public static int keyLock;
	/**
	 * Current screen id; it selects the drawing and key handling in paint and the resources loaded
	 * by loadStage.
	 */
	public static int screen = 0;
	/**
	 * Action bits of the latest press; each press replaces the value, so at most one action is
	 * held at a time.
	 */
	public static int pressedKeys;
	/**
	 * Releases that came before any paint saw the key; paint clears pressedKeys at the end of a
	 * frame when this is non-zero.
	 */
	public static int releasedKeys;
	/**
	 * The pressedKeys value as of the previous paint, used for edge detection and by
	 * session.handleKeys.
	 */
	public static int keyHeld = 0;

	/**
	 * Graphics of the paint in progress; drawRegion draws through it, and it is null outside
	 * paint.
	 */
	public static Graphics graphics;

	public Font font = Font.getDefaultFont();
	/**
	 * Game id passed to ScoreScreen for both the leaderboard and score submission.
	 */
	public int gameId = 106;
	/**
	 * Reset to 0 when a new game starts from the menu, after the score is submitted and when play
	 * is quit from the pause menu.
	 */
	public static int score;

	// The transform for the mirrored left border of panels.
	public static int mirrorTransform = Sprite.TRANS_MIRROR;
	public static int volumeUnit = 80;

	public static int pressedIndex = 2;

	/**
	 * Measured length of the last run-loop iteration in milliseconds; the busy wait keeps it at 90
	 * or more.
	 */
	public long frameTime;

	/**
	 * Loop counter shared by several loops in paint and by drawPanel; each loop sets it before
	 * use.
	 */
	private int index;
	/**
	 * Reused as a loop counter, as the height of the growing bar on screen 11 (reset to 0 by
	 * loadStage) and as the loop variable of the win check on screen 12.
	 */
	private int counter;
	/**
	 * When set, the next paint calls loadStage for the current screen before drawing; loadStage
	 * clears it.
	 */
	public boolean needsRedraw;

	/**
	 * Created when screen 11 loads and set to null by releaseResources.
	 */
	public GameSession session;

	/**
	 * Counted down by frameTime only while the session is active; a negative value sends play to
	 * screen 14.
	 */
	public long timeLeft;

	/**
	 * Sum of all frame times since init.
	 */
	public static long totalTime;

	public static boolean debugLog = false;

	/**
	 * Twelve image slots whose contents change with the screen; loadStage and releaseResources
	 * fill and null them.
	 */
	public Image[] images;
	/**
	 * Frame tables read from 0.sid, 1.sid, 2.sid and 3.sid by loadSprites; each row is used as
	 * source x, source y, width and height.
	 */
	public short[][] frameSprites;
	public short[][] spriteSheet;
	public short[][] sprites;

	public short[][] optionSprites;

	public Image titleImage;

	/**
	 * Line height is taken from the default font.
	 */
	public TextPanel textPanel = new TextPanel(font.getHeight(), 0);

	/**
	 * Current text page, starting at 1 and kept between 1 and textPanel.pageCount by prevValue and
	 * nextValue.
	 */
	public int textStage = 0;

	/**
	 * Set to 1 when the title loads and raised by one after each cleared level.
	 */
	private int startLevel;
	private Random random;

	/**
	 * The four animations are loaded through SpriteBank on screen 11 and dropped by
	 * releaseResources.
	 */
	public Animation playerAnimation;

	public Animation catchAnimation;

	public static Animation groundAnimation;

	public Animation landedAnimation;

	/**
	 * Set once cheatCode matches its target value; in play it enables key 7 (bit 128) to jump to
	 * screen 13 and key 9 (bit 512) to set energy to 20.
	 */
	public boolean unlocked = false;

	/**
	 * Holds the last eight direction presses on the main menu, four bits each, newest in the low
	 * nibble; older presses shift out of the int.
	 */
	public int cheatCode = 0;

	/**
	 * Cycles from 0 to 9 on the title screen to time the background swap and the logo blink.
	 */
	public int menuTick;

	/**
	 * True while the sub-menu opened by the first main-menu option is shown.
	 */
	public boolean inMenu = false;

	/**
	 * Cursor arrays hold the current index in [0] and the highest index in [1]; nextIndex and
	 * prevIndex wrap between 0 and [1].
	 */
	public int[] menuCursor;

	public Image logoImage;

	public int[] optionCursor;

	public int[] helpCursor;

	public int[] settingsCursor;

	private boolean musicOn;

	/**
	 * Filled by randomizeSelection as pattern index, piece count and then one piece type per
	 * piece; drawChoice reads it.
	 */
	private int[] selectionState;

	private ExampleMIDlet midlet;

	public Player player;

	public VolumeControl volumeControl;

	/**
	 * Loads the screen's resources if needed, derives keyState, draws the current screen, then
	 * applies key input to change screen, and finally updates the release state.
	 */
	public final void paint(Graphics gc) {
		// This flag is set only after loadStage runs, so loading happens outside the guarded
		// section.
		if (painting) {
			return;
		}
		if (needsRedraw) {
			loadStage();
		}
		painting = true;
		// Edge detection: keyState keeps only bits not held in the previous frame, and keyHeld
		// records the current bits for the next frame.
		keyState = pressedKeys & ~keyHeld;
		keyHeld = pressedKeys;
		graphics = gc;
		graphics.setColor(0);
		// Every frame starts by clearing the fixed 240×320 area to black.
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(font);
		switch (screen) {
		// The first splash step only waits 100 ms; the transition switch below then moves on to
		// -4.
		case -5:
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		case -4:
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			if (images[0] != null) {
				// Centres the image horizontally and within the top 240 pixels vertically.
				drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(),
						(240 - images[0].getWidth()) / 2, (240 - images[0].getHeight()) / 2, 0);
			}
			break;
		case -3:
			try {
				// Screens -3, -2 and -1 each block the paint for 2 s, so the splash chain takes
				// over 6 s in all.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 0, 0, 0);
			drawRegion(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(),
					(240 - images[1].getWidth()) / 2, (240 - images[1].getHeight()) / 2, 0);
			break;
		case -2:
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(),
					(240 - images[0].getWidth()) / 2, (240 - images[0].getHeight()) / 2, 0);
			break;
		case -1:
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 320);
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			break;
		case 0:
			// menuTick runs 0..9: ticks 6–9 show images[1] and ticks 0–5 show images[0]. The logo
			// appears only when menuTick % 6 is 4 or 5, i.e. 2 frames out of every 10.
			menuTick = (++menuTick % 10);
			graphics.setClip(0, 0, 240, 320);
			if (menuTick > 5) {
				drawRegion(images[1], 0, 0, images[1].getWidth(), images[1].getHeight(), 0, 0, 0);
			} else {
				drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 0, 0, 0);
			}
			if (menuTick % 6 > 3) {
				drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(),
						(240 - logoImage.getWidth() >> 1), 280, 0);
			}

			break;

		case 1:
			// Tiles a 7×9 background from frame 0, overlapping by 1 pixel across and 4 pixels
			// down. Example: a 30×20 frame is stepped every 29 pixels from x = 4 and every 16
			// pixels from y = 9.
			for (int j = 0; j < 7; j++) {
				for (int m = 0; m < 9; m++) {
					drawRegion(images[2], sprites[0][0], sprites[0][1], sprites[0][2] - 1, sprites[0][3] - 4,
							4 + j * (sprites[0][2] - 1), 9 + m * (sprites[0][3] - 4), 0);
				}
			}
			drawPanel(images[2], sprites, 4, 9, 12, 15, true, 0, 10);
			if (!inMenu) {
				// Six 17-pixel-high label strips from images[1] are drawn 20 pixels apart; the
				// cursor image sits at y = 30 + 20 × cursor.
				for (index = 0; index < 6; index++) {
					drawRegion(images[1], 0, index * 17, 53, 17, 93, 30 + index * 20, 0);
				}

				graphics.setClip(0, 0, 240, 320);
				drawRegion(titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 30,
						30 + optionCursor[0] * 20, 0);
			} else {
				// The sub-menu is a small panel with two labels cut from the top and bottom halves
				// of images[3], 30 pixels apart; the cursor goes at y = 68 + 30 × cursor.
				drawPanel(images[2], sprites, 50, 50, 4, 3, true, 10, 9);
				drawRegion(titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 53,
						68 + menuCursor[0] * 30, 0);

				graphics.setClip(0, 0, 240, 320);

				for (int n = 0; n < 2; n++) {
					drawRegion(images[3], 0, 0 + n * images[3].getHeight() / 2, images[3].getWidth(),
							images[3].getHeight() / 2, 80, 70 + n * 30, 0);
				}
			}

			break;
		case 2:
			for (int j = 0; j < 7; j++) {
				for (int m = 0; m < 9; m++) {
					drawRegion(images[2], sprites[0][0], sprites[0][1], sprites[0][2] - 1, sprites[0][3] - 4,
							4 + j * (sprites[0][2] - 1), 9 + m * (sprites[0][3] - 4), 0);
				}
			}
			drawPanel(images[2], sprites, 4, 9, 12, 15, true, 0, 9);
			// Draws helpCursor[1] + 1 labels, i.e. 5 with the cursor set up in the constructor, 25
			// pixels apart.
			for (index = 0; index <= helpCursor[1]; index++) {
				drawRegion(images[1], 0, index * 17, 60, 17, 90, 30 + index * 25, 0);
			}

			graphics.setClip(0, 0, 240, 320);
			drawRegion(titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 30,
					30 + helpCursor[0] * 25, 0);

			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			for (int j = 0; j < 7; j++) {
				for (int m = 0; m < 9; m++) {
					drawRegion(images[2], sprites[0][0], sprites[0][1], sprites[0][2] - 1, sprites[0][3] - 4,
							4 + j * (sprites[0][2] - 1), 9 + m * (sprites[0][3] - 4), 0);
				}
			}
			drawPanel(images[2], sprites, 4, 9, 12, 15, true, 0, 9);

			gc.setClip(0, 0, 240, 320);
			gc.setColor(0, 88, 255);

			// Draws the current page of whatever text loadStage laid out for this screen.
			textPanel.drawPage(gc, textStage, 10, 13);

			break;

		case 11:
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			for (int j = 0; j < 7; j++) {
				for (int m = 0; m < 9; m++) {
					drawRegion(images[8], sprites[0][0], sprites[0][1], sprites[0][2] - 1, sprites[0][3] - 4,
							4 + j * (sprites[0][2] - 1), 9 + m * (sprites[0][3] - 4), 0);
				}
			}
			drawPanel(images[8], sprites, 4, 9, 12, 15, true, 0, 9);

			drawRegion(images[8], sprites[11][0], sprites[11][1], sprites[11][2], sprites[11][3],
					240 - sprites[11][2] >> 1, 19, 0);

			// Lays out the level targets in two columns: entries 0 and 1 on the left at x = 33,
			// the rest on the right at x = 153. Each row shows the piece, a sign frame and one
			// count digit.
			for (index = 0; index < session.targetTypes.length; index++) {
				if (index <= 1) {
					drawRegion(session.sheets[1], spriteSheet[((session.targetTypes[index] - 1))][0],
							spriteSheet[((session.targetTypes[index] - 1))][1],
							session.pieceFrames[((session.targetTypes[index] - 1))][2],
							spriteSheet[((session.targetTypes[index] - 1))][3], 33, 40 + index * 25, 0);

					drawRegion(session.sheets[0], frameSprites[GameSession.countSignFrame][0],
							frameSprites[GameSession.countSignFrame][1],
							frameSprites[GameSession.countSignFrame][2],
							frameSprites[GameSession.countSignFrame][3], 53, 40 + index * 28, 0);
					// Multiplying by 100000 puts the count in the place that drawNumber reads
					// first, so with count 1 it draws just that digit. Example: a count of 7
					// becomes 700000 and draws 7.
					drawNumber(session.sheets[0], session.digitFrames, session.targetCounts[index] * 100000, 60,
							40 + index * 28, 1, 7);
				} else {
					drawRegion(session.sheets[1], spriteSheet[((session.targetTypes[index] - 1))][0],
							spriteSheet[((session.targetTypes[index] - 1))][1],
							session.pieceFrames[((session.targetTypes[index] - 1))][2],
							spriteSheet[((session.targetTypes[index] - 1))][3], 153, 40 + (index - 2) * 25, 0);

					drawRegion(session.sheets[0], frameSprites[GameSession.countSignFrame][0],
							frameSprites[GameSession.countSignFrame][1],
							frameSprites[GameSession.countSignFrame][2],
							frameSprites[GameSession.countSignFrame][3], 173,
							40 + (index - 2) * 28, 0);
					drawNumber(session.sheets[0], session.digitFrames, session.targetCounts[index] * 100000, 180,
							40 + (index - 2) * 28, 1, 7);
				}
			}

			drawRegion(images[8], sprites[13][0], sprites[13][1], sprites[13][2], sprites[13][3], 11, 82, 0);

			graphics.setClip(0, 0, 240, 320);

			// Shows the randomly chosen piece pattern picked by randomizeSelection when this
			// screen loaded.
			drawChoice(session.sheets[1], spriteSheet, session.sheets[0], frameSprites, images[4], optionSprites, 0,
					125, 6);

			drawRegion(images[8], sprites[12][0], sprites[12][1], sprites[12][2], sprites[12][3], 9, 195, 0);

			gc.setColor(0, 88, 255);

			textPanel.drawPage(gc, textStage, 20, 215);

			drawRegion(images[8], sprites[10][0], sprites[10][1], sprites[10][2], sprites[10][3], 208, 163, 0);
			drawRegion(images[8], sprites[9][0], sprites[9][1], sprites[9][2], sprites[9][3], 217, 89, 0);
			// The bar grows 4 pixels per frame until it reaches the height of frame 9, and it is
			// drawn upward from y = 159. Example: with a height of 50 it stops at 52 after 13
			// frames.
			if (counter < sprites[9][3]) {
				counter += 4;
			}
			graphics.setClip(0, 0, 240, 320);
			gc.setColor(255, 0, 0);
			gc.fillRect(217, 159 - counter, 5, counter);
			break;

		case 12:
			// During play the session draws first and then advances its own state once per frame.
			session.draw(graphics, false);
			session.update();
			break;
		case 13:
			session.draw(graphics, true);
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 320);
			// Animation frame 6 + 8 × animationSet is used here and frame 7 + 8 × animationSet on
			// screen 14; images[8] holds the result overlay loaded for the screen and is centred
			// on top.
			playerAnimation.draw(6 + session.board.animationSet * 8, 0, 120, session.board.y, graphics);

			graphics.setClip(0, 0, 240, 320);

			drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(),
					(240 - images[8].getWidth()) / 2, (320 - images[8].getHeight()) / 2, 0);

			break;
		case 14:
			session.draw(graphics, true);
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 320);
			playerAnimation.draw(7 + session.board.animationSet * 8, 0, 120, session.board.y, graphics);

			graphics.setClip(0, 0, 240, 320);

			drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(),
					(240 - images[8].getWidth()) / 2, (320 - images[8].getHeight()) / 2, 0);

			break;
		case 15:
			session.draw(graphics, true);

			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16770665);
			// The pause box is 125 pixels wide, and its height follows the height of sheet frame
			// 19.
			graphics.fillRect(55, 125, 125, 60 + spriteSheet[19][3] + 1);

			session.drawBox(session.sheets[1], spriteSheet, 18, 55, 127,
					124, 59 + spriteSheet[19][3]);

			graphics.setClip(0, 0, 240, 320);

			graphics.setColor(0);
			// Each label is centred on x = 120.
			graphics.drawString("游戏继续", 120, 133, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("主菜单", 120, 153, Graphics.TOP | Graphics.HCENTER);

			graphics.drawString("音乐 " + onOffText(musicOn), 118, 174, Graphics.TOP | Graphics.HCENTER);

			graphics.setClip(0, 0, 240, 320);
			// The cursor's y works out to 132 + font height × settingsCursor[0].
			drawRegion(titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight(), 62,
					160 - 30 + settingsCursor[0] * font.getHeight() + 2, 0);

			break;
		}

		// Transition phase: it reads keyState against the same screen value that was just drawn.
		switch (screen) {
		case -5:
			// Each splash screen moves on after one frame and sets needsRedraw, so loadStage loads
			// the next splash's images.
			screen = -4;
			needsRedraw = true;
			break;
		case -4:
			screen = -3;
			needsRedraw = true;
			break;
		case -3:
			screen = -2;
			needsRedraw = true;
			break;
		case -2:
			screen = -1;
			needsRedraw = true;
			break;
		case -1:
			screen = 0;
			needsRedraw = true;
			break;
		case 0:
			// Any newly pressed key leaves the title for the main menu.
			if (keyState != 0) {
				screen = 1;
				needsRedraw = true;
			}
			break;
		case 1:
			if (!inMenu) {
				// Direction keys are shifted into the cheat code sequence.
				if (keyState == 256) {
					cheatCode = cheatCode << 4 | 0x2;
					if (cheatCode == 571556675) {
						unlocked = true;
					}
					nextIndex(optionCursor);
				}
				if (keyState == 4) {
					cheatCode = cheatCode << 4 | 0x1;
					if (cheatCode == 571556675) {
						unlocked = true;
					}
					prevIndex(optionCursor);
				}
				if (keyState == 16) {
					cheatCode = cheatCode << 4 | 0x3;
					if (cheatCode == 571556675) {
						unlocked = true;
					}
				}
				if (keyState == 64) {
					cheatCode = cheatCode << 4 | 0x4;
					if (cheatCode == 571556675) {
						unlocked = true;
					}
				}
				// Fire (32) and the 4096 action both confirm the highlighted option.
				if ((keyState == 32) || (keyState == 4096)) {
					switch (optionCursor[0]) {
					case 0:
						inMenu = true;
						break;

					case 1:
						screen = 2;
						needsRedraw = true;
						break;
					case 2:
						// Leaderboard viewing is handed to ScoreScreen; the screen value here is
						// left unchanged.
						ScoreScreen scoreScreen = new ScoreScreen(Display.getDisplay(midlet), this);
						scoreScreen.viewLeaderboard(gameId);

						break;
					case 3:
						screen = 4;
						needsRedraw = true;
						break;
					case 4:
						screen = 5;
						needsRedraw = true;
						break;
					case 5:
						// Ends the run loop, which then calls destroyApp.
						running = false;
						break;
					}
				}
			} else {
				if (keyState == 256) {
					nextIndex(menuCursor);
				}
				if (keyState == 4) {
					prevIndex(menuCursor);
				}
				// The 8192 action backs out of the sub-menu.
				if (keyState == 8192) {
					inMenu = false;
				}
				if ((keyState == 32) || (keyState == 4096)) {
					// Both sub-menu choices start the level intro with a zero score at the current
					// startLevel.
					switch (menuCursor[0]) {
					case 0:
						screen = 11;
						needsRedraw = true;
						score = 0;
						break;
					case 1:
						screen = 11;
						needsRedraw = true;
						score = 0;
						break;
					}
				}
			}
			break;
		case 2:
			if (keyState == 256) {
				nextIndex(helpCursor);
			}
			if (keyState == 4) {
				prevIndex(helpCursor);
			}
			if (keyState == 8192) {
				screen = 1;
				needsRedraw = true;
			}
			if ((keyState == 32) || (keyState == 4096)) {
				switch (helpCursor[0]) {
				case 0:
					screen = 6;
					needsRedraw = true;
					break;
				case 1:
					screen = 7;
					needsRedraw = true;
					break;
				case 2:
					screen = 8;
					needsRedraw = true;
					break;
				case 3:
					screen = 9;
					needsRedraw = true;
					break;
				case 4:
					screen = 1;
					needsRedraw = true;
					break;
				}
			}
			break;
		case 4:
			// Up and down page through the text, and 8192 returns to the main menu.
			if (keyState == 4) {
				textStage = prevValue(textStage);
			}
			if (keyState == 256) {
				textStage = nextValue(textStage);
			}
			if (keyState == 8192) {
				screen = 1;
				needsRedraw = true;
			}
		case 5:
			if (keyState == 8192) {
				screen = 1;
				needsRedraw = true;
			}
			break;

		case 6:
		case 7:
		case 8:
		case 9:
			// Help pages page the same way but return to the help list on 8192.
			if (keyState == 4) {
				textStage = prevValue(textStage);
			}
			if (keyState == 256) {
				textStage = nextValue(textStage);
			}
			if (keyState == 8192) {
				screen = 2;
				needsRedraw = true;
			}
			break;

		case 11:
			// The intro accepts a key only once the bar is full, i.e. counter ≥ frame 9 height −
			// 1. The session is then started before play begins.
			if ((keyState != 0) &&
					(counter >= sprites[9][3] - 1)) {
				session.start();
				screen = 12;
				needsRedraw = true;
			}
			break;
		case 12:
			// The session sees both the new presses and the held bits before any screen change is
			// applied.
			session.handleKeys(keyState, keyHeld);
			if (keyState == 4096) {
				screen = 15;
				session.active = false;
				needsRedraw = true;
			}
			// The level is won when every target count is zero. The loss check below runs
			// afterwards, so when both hold the screen ends as 14.
			boolean won = true;
			for (counter = 0; counter < session.targetTypes.length; counter++) {
				if (session.targetCounts[counter] != 0) {
					won = false;
					break;
				}
			}
			if (won) {
				needsRedraw = true;
				screen = 13;
			}
			if ((timeLeft < 0L) || (session.board.lost)) {
				screen = 14;
				needsRedraw = true;
			} else if (unlocked) {
				if (keyState == 128) {
					needsRedraw = true;
					screen = 13;
				}
				if (keyState == 512) {
					session.board.energy = 20;
				}
			}
			break;
		case 13:
			// Keeps the score, frees the level's resources and returns to the intro for the next
			// level. loadStage for screen 13 has set keyLock to 7, so presses are ignored for at
			// least about 630 ms.
			if (keyState != 0) {
				screen = 11;
				releaseResources(false);
				startLevel++;
				needsRedraw = true;
			}
			break;
		case 14:
			if (keyState != 0) {

				// Submits the score through ScoreScreen and then returns to the title. The title
				// reload resets startLevel to 1 and recreates the title music.
				ScoreScreen scoreScreen = new ScoreScreen(Display.getDisplay(midlet), this);
				scoreScreen.startGame(gameId, score);
				score = 0;
				screen = 0;
				needsRedraw = true;
			}
			break;
		case 15:
			if (keyState == 4) {
				prevIndex(settingsCursor);
			}
			if (keyState == 256) {
				nextIndex(settingsCursor);
			}
			if ((keyState == 32) || (keyState == 4096)) {
				// Option 0 resumes, option 1 quits to the main menu freeing everything including
				// the score, and option 2 toggles music.
				switch (settingsCursor[0]) {
				case 0:
					screen = 12;
					session.active = true;
					needsRedraw = true;
					break;
				case 1:
					screen = 1;
					needsRedraw = true;
					releaseResources(true);
					break;
				case 2:
					musicOn = (!musicOn);
					// Turning music on restores volume 99, because setMusic may have lowered it to
					// 0 while the canvas was hidden.
					// Without a track, as after a failed createPlayer, only the setting changes.
					if (player == null)
						break;
					if (musicOn) {
						((VolumeControl) player.getControl("VolumeControl")).setLevel(99);
						try {
							player.start();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					} else {
						try {
							player.stop();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
			// 8192 resumes play, like option 0.
			if (keyState == 8192) {
				screen = 12;
				session.active = true;
				needsRedraw = true;
			}
			break;
		}

		// A key pressed and released between two frames is still seen for exactly one frame.
		// keyPressed sets 32, keyReleased finds 32 not in keyHeld and marks releasedKeys, this
		// paint reports keyState 32, and then the press is cleared here.
		if (releasedKeys != 0) {
			pressedKeys = 0;
		}
		releasedKeys = 0;
		// Dropping the Graphics makes drawRegion usable only inside paint.
		graphics = null;
		painting = false;
	}

	/**
	 * Frame loop: every iteration paints synchronously, then busy-yields until at least 90 ms have
	 * passed since it started. Exceptions from a frame are swallowed, so the loop continues.
	 */
	public final void run() {
		Thread.yield();
		enableFullScreen();
		while (running) {
			try {
				long frameStart = System.currentTimeMillis();
				// keyLock counts down once per frame, so setKeys(7) blocks input for 7 frames.
				if (keyLock > 0) {
					keyLock -= 1;
				}
				tick();
				while (System.currentTimeMillis() - frameStart < 90L) {
					Thread.yield();
				}
				frameTime = (System.currentTimeMillis() - frameStart);
				// Time is charged only while a session is active, so the pause screen, which
				// clears active, stops the clock.
				if (session != null && session.active) {
					timeLeft -= frameTime;
				}
				totalTime += frameTime;
			} catch (Exception e) {
			}
		}
		// Reached only after running becomes false.
		ExampleMIDlet.instance.destroyApp(true);
	}

	private void enableFullScreen() {
		setFullScreenMode(true);
	}

	private void init() {
		// Starts at the first splash screen with needsRedraw set, so the first paint loads its
		// images.
		screen = -5;
		needsRedraw = true;
		timeLeft = 0L;
		totalTime = 0L;

		random = new Random();
	}

	/**
	 * Returns the label text used for the music state on the pause screen: 开 for on, 关 for off.
	 */
	private static String onOffText(boolean onOff) {
		if (onOff) {
			return "开";
		}
		return "关";
	}

	/**
	 * Sets up the cursor limits, preloads images[0], makes the canvas current, starts the frame
	 * thread and then calls init.
	 */
	public GameCanvas(ExampleMIDlet midlet) {
		// menuCursor wraps over 0..1, optionCursor over 0..5, helpCursor over 0..4 and
		// settingsCursor over 0..2.
		this.menuCursor = new int[2];
		this.menuCursor[1] = 1;
		this.logoImage = null;
		this.optionCursor = new int[2];
		this.optionCursor[1] = 5;

		this.helpCursor = new int[2];
		this.helpCursor[1] = 4;

		this.settingsCursor = new int[2];
		this.settingsCursor[1] = 2;
		this.musicOn = true;
		this.selectionState = new int[6];

		this.midlet = midlet;

		screen = -5;
		images = new Image[12];
		for (counter = 0; counter < 12; counter++) {
			images[counter] = null;
		}

		images[0] = loadImage("/title.png");

		Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);
		new Thread(this).start();

		init();
	}

	/**
	 * Returns a new array with image slots 6, 7 and 9 as they are at the time of the call; empty
	 * slots come back as null.
	 */
	public final Image[] getPreviewImages() {
		Image[] pre = new Image[3];
		pre[0] = images[6];
		pre[1] = images[7];
		pre[2] = images[9];
		return pre;
	}

	/**
	 * Frees everything loaded for a level. resetScore is false after a cleared level, so the score
	 * carries on, and true when quitting from pause.
	 */
	private void releaseResources(boolean resetScore) {
		if (resetScore) {
			score = 0;
		}
		SpriteBank.release();
		playerAnimation = null;
		catchAnimation = null;
		groundAnimation = null;
		landedAnimation = null;
		for (int j = 0; j < 12; j++) {
			images[j] = null;
		}
		session = null;
		System.gc();
	}

	/**
	 * Makes the canvas current again if pause() was called since the last refresh, then requests a
	 * repaint.
	 */
	public final void refresh() {
		if (pendingShow) {
			pendingShow = false;
			Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	public static void resetDisplay() {
		Display.getDisplay(ExampleMIDlet.instance).setCurrent(null);
	}

	public final void pause() {
		pendingShow = true;
	}

	public final void hideNotify() {
		// Clears all key state so no key stays down while hidden, mutes the music, and moves
		// active play to the pause screen, which stops the time countdown.
		keyHeld = pressedKeys = keyState = 0;
		setMusic(false);
		if (screen == 12) {
			screen = 15;
			session.active = false;
			needsRedraw = true;
		}
	}

	public final void showNotify() {
		// Restores the volume to 99, but only if music is on.
		setMusic(true);
	}

	private void tick() {
		repaint();
		// serviceRepaints blocks until the requested paint has finished, so each loop iteration
		// paints exactly once.
		serviceRepaints();
	}

	/**
	 * Wraps past the top. Example: {5, 5} becomes {0, 5}.
	 */
	private static void nextIndex(int[] state) {
		if (++state[0] > state[1]) {
			state[0] = 0;
		}
	}

	/**
	 * Wraps below zero. Example: {0, 5} becomes {5, 5}.
	 */
	private static void prevIndex(int[] state) {
		if (--state[0] < 0) {
			state[0] = state[1];
		}
	}

	/**
	 * Page numbers never go below 1.
	 */
	private static int prevValue(int value) {
		if (value > 1) {
			value--;
		}
		return value;
	}

	/**
	 * Page numbers never go past textPanel.pageCount.
	 */
	private int nextValue(int value) {
		if (value < textPanel.pageCount) {
			value++;
		}
		return value;
	}

	/**
	 * Draws count digits, starting at the 100000 place, each placed spacing pixels right of the
	 * last. For example, 123456 with count 3 draws 1, 2, 3. Values of 1,000,000 or more, and
	 * negative values, index outside the digit frames.
	 */
	public static void drawNumber(Image num, short[][] numFrameData, long value, int x, int y, int count, int spacing) {
		int mul = 100000;

		for (int k = 0; k < count; k++) {
			// Takes the current leading digit, then removes it below. Example: 123456 gives 1 and
			// leaves 23456 with mul 10000.
			int digit = (int) (value / mul);
			drawRegion(num, numFrameData[(digit + GameSession.digitBase)][0],
					numFrameData[digit + GameSession.digitBase][1], numFrameData[digit + GameSession.digitBase][2],
					numFrameData[digit + GameSession.digitBase][3], x + spacing * k, y, 0);

			value -= digit * mul;
			mul /= 10;
		}
	}

	/**
	 * Picks one of three families by random.nextInt: a pair (1 of 3 patterns), a triple (1 of 9)
	 * or a quad (1 of 4). It unpacks the chosen pattern's 4-bit fields, lowest first, into piece
	 * types. Example: a pattern 0x0213 gives pieces 3, 1, 2. It fills the given array in place and
	 * returns it; session must already exist.
	 */
	private int[] randomizeSelection(int[] selection) {
		switch (Math.abs(random.nextInt()) % 3) {
		case 0:
			selection[0] = Math.abs(random.nextInt()) % 3;
			selection[1] = 2;
			System.out.println(session.pairPatterns[selection[0]]);
			selection[2] = (session.pairPatterns[selection[0]] & 0xF);
			selection[3] = ((session.pairPatterns[selection[0]] & 0xF0) >> 4);
			break;
		case 1:
			selection[0] = Math.abs(random.nextInt()) % 9;
			selection[1] = 3;
			selection[2] = (session.triplePatterns[selection[0]] & 0xF);
			selection[3] = ((session.triplePatterns[selection[0]] & 0xF0) >> 4);
			selection[4] = ((session.triplePatterns[selection[0]] & 0xF00) >> 8);
			break;
		case 2:
			selection[0] = Math.abs(random.nextInt()) % 4;
			selection[1] = 4;
			selection[2] = (session.quadPatterns[selection[0]] & 0xF);
			selection[3] = ((session.quadPatterns[selection[0]] & 0xF0) >> 4);
			selection[4] = ((session.quadPatterns[selection[0]] & 0xF00) >> 8);
			selection[5] = ((session.quadPatterns[selection[0]] & 0xF000) >> 12);
			break;
		}

		return selection;
	}

	private void drawChoice(Image pieceImage, short[][] pieceFrameData, Image signImage,
			short[][] signFrameData, Image optionImage, short[][] optionFrameData, int x, int y,
			int distance) {
		// The option row is chosen from the piece count and pattern index: four pieces give 1;
		// three give 2 for index 0, 4 for 7–9 and 3 otherwise; two give 5 for indices 0–1 and 6
		// for index 2. It is then made zero-based.
		int optionIndex = 0;
		switch (selectionState[1]) {
		case 2:
			switch (selectionState[0]) {
			case 0:
			case 1:
				optionIndex = 5;
				break;
			case 2:
				optionIndex = 6;
			}
			break;
		case 3:
			switch (selectionState[0]) {
			case 0:
				optionIndex = 2;
				break;
			case 7:
			case 8:
			case 9:
				optionIndex = 4;
				break;
			default:
				optionIndex = 3;
			}
			break;
		case 4:
			optionIndex = 1;
		}

		optionIndex--;

		// Piece i is drawn at x + 2 × pieceWidth × i + distance. The sign after it goes at x + 30i
		// + distance + 17. Example: with x 0 and distance 6, the sign after piece 1 is at 53.
		for (int i = 0; i < selectionState[1]; i++) {
			drawRegion(pieceImage, pieceFrameData[(selectionState[(2 + i)] - 1)][0],
					pieceFrameData[(selectionState[(2 + i)] - 1)][1],
					pieceFrameData[(selectionState[(2 + i)] - 1)][2],
					pieceFrameData[(selectionState[(2 + i)] - 1)][3],
					x + pieceFrameData[(selectionState[(2 + i)] - 1)][2] * 2 * i + distance, y, 0);

			// Separators go between pieces; after the last piece an end sign and the option image
			// are drawn instead, the option image 24 pixels right and 5 up.
			if (i < selectionState[1] - 1) {

				drawRegion(signImage, signFrameData[GameSession.separatorFrame][0],
						signFrameData[GameSession.separatorFrame][1], signFrameData[GameSession.separatorFrame][2],
						signFrameData[GameSession.separatorFrame][3], x + 15 * 2 * i + distance + 17, y + 5, 0);
			} else {
				drawRegion(signImage, signFrameData[GameSession.endSignFrame][0],
						signFrameData[GameSession.endSignFrame][1], signFrameData[GameSession.endSignFrame][2],
						signFrameData[GameSession.endSignFrame][3], x + 15 * 2 * i + distance + 17, y + 5, 0);

				drawRegion(optionImage, optionFrameData[optionIndex][0],
						optionFrameData[optionIndex][1], optionFrameData[optionIndex][2],
						optionFrameData[optionIndex][3], x + 15 * 2 * i + distance + 24, y - 5,
						0);
			}
		}
	}

	// Maps a key code to its action bit.
	private static int keyToAction(int keyCode) {
		// Negative codes, small game codes and the number keys 5, 2, 8, 4 and 6 share the fire,
		// up, down, left and right actions. Any unmapped code gives 0.
		int action = 0;
		switch (keyCode) {
		case -5:
		case 5:
		case KEY_NUM5:
			action = 32;
			break;
		case -1:
		case 1:
		case KEY_NUM2:
			action = 4;
			break;
		case -2:
		case 2:
		case KEY_NUM8:
			action = 256;
			break;
		case -3:
		case 3:
		case KEY_NUM4:
			action = 16;
			break;
		case -4:
		case 4:
		case KEY_NUM6:
			action = 64;
			break;
		// paint treats 4096 like fire for confirming and 8192 as back.
		case -6:
		case 6:
			action = 4096;
			break;
		case -7:
		case 7:
			action = 8192;
			break;
		case KEY_NUM0:
			action = 1;
			break;
		case KEY_NUM1:
			action = 2;
			break;
		case KEY_NUM3:
			action = 8;
			break;
		case KEY_NUM7:
			action = 128;
			break;
		case KEY_NUM9:
			action = 512;
			break;
		case KEY_STAR:
			action = 1024;
			break;
		case KEY_POUND:
			action = 2048;
		}

		return action;
	}

	public final void keyPressed(int keyCode) {
		// Presses are dropped while keyLock is counting down.
		if (keyLock > 0) {
			return;
		}
		// Replaces any earlier press rather than adding to it.
		pressedKeys = keyToAction(keyCode);
	}

	/**
	 * A held key re-asserts its action each repeat, under the same lock rule.
	 */
	public final void keyRepeated(int keyCode) {
		if (keyLock > 0) {
			return;
		}
		pressedKeys = keyToAction(keyCode);
	}

	/**
	 * A key that paint has already seen is cleared at once; otherwise it is marked in releasedKeys
	 * so paint keeps it for one frame.
	 */
	public final void keyReleased(int keyCode) {
		int action = keyToAction(keyCode);
		// Example: a key held across a paint has its bit in keyHeld, so its bit leaves pressedKeys
		// now. A key tapped between frames is not in keyHeld and is only flagged.
		if ((keyHeld & action) != 0) {
			pressedKeys = pressedKeys & ~action;
		} else {
			releasedKeys |= action;
		}
	}

	/**
	 * Clears every key field and ignores input for the given number of frames; the result screens
	 * call it on load, and any press after the lock leaves them.
	 */
	private static void setKeys(int time) {
		keyLock = time;
		keyHeld = keyState = pressedKeys = 0;
	}

	public static final void drawRegion(Image image, int srcX, int srcY, int srcWidth,
			int srcHeight, int dstX, int dstY, int transform) {
		// The clip limits drawing to the destination rectangle and stays set afterwards.
		graphics.setClip(dstX, dstY, srcWidth, srcHeight);
		graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, dstX, dstY,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns null and prints the missing path when the resource cannot be loaded.
	 */
	private static Image loadImage(String image) {
		try {
			return Image.createImage(image);
		} catch (Exception e) {
		}
		System.out.println("lack Image " + image);
		return null;
	}

	/**
	 * Reads "/<number>.sid": one count byte, then for each entry one skipped byte and four
	 * little-endian shorts. Any failure is swallowed; null comes back if it fails before the array
	 * is made.
	 */
	private static short[][] loadSprites(int number) {
		short[][] sprites = null;
		try {
			DataInputStream dataStream = new DataInputStream("a".getClass()
					.getResourceAsStream("/" + number + ".sid"));

			// The count is a signed byte, so only counts 0 to 127 produce a table.
			byte length = dataStream.readByte();
			sprites = new short[length][4];
			for (int j = 0; j < length; j++) {
				dataStream.readByte();
				for (int m = 0; m < 4; m++) {
					sprites[j][m] = readShort(dataStream);
				}
			}
			dataStream.close();
		} catch (Exception e) {
		}

		return sprites;
	}

	// Reads a little-endian short.
	private static short readShort(DataInputStream dataStream) throws IOException {
		// Example: bytes 0x34 then 0x12 give 0x1234. read returns -1 at end of stream, which makes
		// the OR negative.
		int low = dataStream.read();
		int high = dataStream.read();
		if ((low | high) < 0) {
			throw new EOFException();
		}
		return (short) ((high << 8) + (low << 0));
	}

	/**
	 * Draws a tiled frame. Top and bottom rows alternate between frames 1+s and 2+s, and the side
	 * columns alternate between 6+s and 5+s, where s is 0, or 2 when isTitle is false; the left
	 * column is mirrored. Source width and height always come from frame 1+s or 5+s. distance
	 * shifts the right edge, and space adds to the bottom row's offset.
	 */
	private void drawPanel(Image image, short[][] spriteData, int x, int y, int width,
			int height, boolean isTitle, int distance, int space) {
		int startIndex = 0;
		int titleIndex = 0;
		if (!isTitle) {
			startIndex = 2;
		}

		// Draws width + 1 tiles along the top and bottom, one tile width apart. At the last index
		// the other tile variant is drawn again at that position plus distance.
		for (index = 0; index <= width; index++) {
			drawRegion(image, spriteData[(1 + startIndex + titleIndex)][0],
					spriteData[(1 + startIndex + titleIndex)][1], spriteData[(1 + startIndex)][2],
					spriteData[(1 + startIndex)][3],
					x + index * spriteData[(1 + startIndex + titleIndex)][2], y, 0);

			drawRegion(image, spriteData[(1 + startIndex + titleIndex)][0],
					spriteData[(1 + startIndex + titleIndex)][1], spriteData[(1 + startIndex)][2],
					spriteData[(1 + startIndex)][3],
					x + index * spriteData[(1 + startIndex + titleIndex)][2],
					y + (height + 1) * spriteData[(5 + startIndex + titleIndex)][3]
							+ spriteData[(7 + startIndex)][3] + space,
					0);
			titleIndex++;
			titleIndex %= 2;
			if (index == width) {
				drawRegion(image, spriteData[(1 + startIndex + titleIndex)][0],
						spriteData[(1 + startIndex + titleIndex)][1],
						spriteData[(1 + startIndex)][2], spriteData[(1 + startIndex)][3],
						x + index * spriteData[(1 + startIndex + titleIndex)][2] + distance, y, 0);

				drawRegion(image, spriteData[(1 + startIndex + titleIndex)][0],
						spriteData[(1 + startIndex + titleIndex)][1],
						spriteData[(1 + startIndex)][2], spriteData[(1 + startIndex)][3],
						x + index * spriteData[(1 + startIndex + titleIndex)][2] + distance,
						y + (height + 1) * spriteData[(5 + startIndex + titleIndex)][3]
								+ spriteData[(7 + startIndex)][3] + space,
						0);
			}
		}

		// The right column starts just past the width + 1 top tiles.
		int widthDistance = x + (width + 1) * spriteData[(1 + startIndex + titleIndex)][2];

		titleIndex = 1;
		// Draws height + 2 tiles down each side: height + 1 in the loop and one more below at the
		// last index.
		for (index = 0; index <= height; index++) {
			drawRegion(image, spriteData[(5 + startIndex + titleIndex)][0],
					spriteData[(5 + startIndex + titleIndex)][1], spriteData[(5 + startIndex)][2],
					spriteData[(5 + startIndex)][3], x,
					y + index * spriteData[(5 + startIndex + titleIndex)][3], mirrorTransform);

			drawRegion(image, spriteData[(5 + startIndex + titleIndex)][0],
					spriteData[(5 + startIndex + titleIndex)][1], spriteData[(5 + startIndex)][2],
					spriteData[(5 + startIndex)][3], widthDistance + distance,
					y + index * spriteData[(5 + startIndex + titleIndex)][3], 0);
			titleIndex++;
			titleIndex %= 2;
			if (index == height) {
				drawRegion(image, spriteData[(5 + startIndex + titleIndex)][0],
						spriteData[(5 + startIndex + titleIndex)][1], spriteData[(5 + startIndex)][2],
						spriteData[(5 + startIndex)][3], x,
						y + (index + 1) * spriteData[(5 + startIndex + titleIndex)][3], mirrorTransform);

				drawRegion(image, spriteData[(5 + startIndex + titleIndex)][0],
						spriteData[(5 + startIndex + titleIndex)][1], spriteData[(5 + startIndex)][2],
						spriteData[(5 + startIndex)][3], widthDistance + distance,
						y + (index + 1) * spriteData[(5 + startIndex + titleIndex)][3], 0);
			}
		}
	}

	/**
	 * Only changes the volume, 99 when shown and 0 when hidden, and does nothing while music is
	 * off; it never starts or stops the player.
	 */
	private void setMusic(boolean shown) {
		if (!musicOn) {
			return;
		}
		if (player != null)
			if ((shown) && (musicOn)) {
				((VolumeControl) player.getControl("VolumeControl")).setLevel(99);
			} else
				((VolumeControl) player.getControl("VolumeControl")).setLevel(0);
	}

	/**
	 * Loads what the current screen needs. It runs once per screen change because paint calls it
	 * only while needsRedraw is set.
	 */
	private void loadStage() {
		switch (screen) {
		case -4:
			// The blinking logo drawn on the title screen is loaded here, during the splash chain.
			images[0] = loadImage("/logo1.png");

			logoImage = loadImage("/s.png");
			break;

		case -3:
			images[0] = loadImage("/logo2.png");
			images[1] = loadImage("/logo21.png");
			break;

		case -2:
			images[0] = loadImage("/logo3.png");
			break;

		case 0:
			// The title resets the level to 1 and replaces any open player with a looping track
			// from /1.mid. Any media failure is ignored, so the game runs without music.
			titleImage = loadImage("/BS.png");
			images[0] = loadImage("/title.png");
			images[1] = loadImage("/title_o.png");
			startLevel = 1;
			sprites = loadSprites(2);

			// A lost game comes back here with its level track still open.
			if (player != null)
				player.close();
			player = null;
			try {
				player = Manager.createPlayer(getClass().getResourceAsStream("/1.mid"), "audio/midi");

				player.realize();

				player.prefetch();

				player.setLoopCount(-1);

				volumeControl = ((VolumeControl) player.getControl("VolumeControl"));
				volumeControl.setLevel(99);
				if (musicOn) {
					player.start();
				}
			} catch (Exception e) {
			}
			break;

		case 1:
			inMenu = false;
			// Clears slots 0 to 10 except 2, then reloads the menu strip, the panel tiles and the
			// sub-menu labels.
			for (counter = 0; counter < 11; counter++) {
				if (counter != 2) {
					images[counter] = null;
				}
			}
			images[1] = loadImage("/menu.png");

			images[2] = loadImage("/KK.png");

			images[3] = loadImage("/WW.png");
			break;

		case 2:
			images[1] = null;
			// The help screen swaps only the label strip; the panel tiles in slot 2 stay.
			images[1] = loadImage("/menu_help.png");
			break;

		// Each text screen loads one section of /word.txt and restarts at page 1. Screen 4 uses
		// section 1, 5 uses 2, 6 uses 6, 7 uses 8, 8 uses 7 and 9 uses 4.
		case 4:
			textPanel.reset();
			textStage = 1;

			textPanel.load("/word.txt", 1, null);

			textPanel.layout(font, 1, 220, 315);
			break;

		case 5:
			textPanel.reset();
			textStage = 1;

			textPanel.load("/word.txt", 2, null);

			textPanel.layout(font, 4, 220, 305);
			break;

		case 6:
			textPanel.reset();
			textStage = 1;

			textPanel.load("/word.txt", 6, null);

			textPanel.layout(font, 1, 220, 315);
			break;

		case 7:
			textPanel.reset();
			textStage = 1;

			textPanel.load("/word.txt", 8, null);

			textPanel.layout(font, 1, 220, 315);
			break;

		case 8:
			textPanel.reset();
			textStage = 1;

			textPanel.load("/word.txt", 7, null);

			textPanel.layout(font, 1, 220, 315);
			break;

		case 9:
			textPanel.reset();
			textStage = 1;

			textPanel.load("/word.txt", 4, null);

			textPanel.layout(font, 1, 220, 315);
			break;

		case 11:
			if (player != null)
				player.close();
			player = null;
			try {
				// Picks /6.mid when nextInt is positive and /7.mid otherwise. No volume is set
				// here, so setMusic(true) below sets it to 99 when music is on.
				if (random.nextInt() > 0) {
					player = Manager.createPlayer(getClass()
							.getResourceAsStream("/6.mid"), "audio/midi");
				} else {
					player = Manager.createPlayer(getClass()
							.getResourceAsStream("/7.mid"), "audio/midi");
				}

				player.realize();

				player.prefetch();

				player.setLoopCount(-1);

				volumeControl = ((VolumeControl) player.getControl("VolumeControl"));
				if (musicOn) {
					player.start();
				}
			} catch (Exception ex) {
			}
			setMusic(true);
			counter = 0;
			// Clears every image slot before loading the level's graphics through SpriteBank and
			// directly.
			for (int j = 0; j < 12; j++) {
				images[j] = null;
			}
			images[6] = loadImage("/food.png");

			SpriteBank.addImage("/PP.png");

			SpriteBank.addImage("/food(s).png");

			playerAnimation = SpriteBank.loadAnimation("/PP.sfb");

			catchAnimation = SpriteBank.loadAnimation("/PP-o.sfb");

			groundAnimation = SpriteBank.loadAnimation("/GR.sfb");

			landedAnimation = SpriteBank.loadAnimation("/DD.sfb");

			SpriteBank.finishLoading();
			System.out.println("end");

			images[7] = SpriteBank.getImage("/food(s).png");

			images[8] = loadImage("/KK.png");

			frameSprites = loadSprites(0);

			spriteSheet = loadSprites(1);

			sprites = loadSprites(2);

			optionSprites = loadSprites(3);

			// The session is built after the frame tables and images are loaded.
			session = new GameSession(this, startLevel);

			images[4] = loadImage("/MC.png");

			images[5] = loadImage("/bk.png");

			// Must follow the session, because randomizeSelection reads the session's pattern
			// tables.
			selectionState = randomizeSelection(selectionState);

			textPanel.reset();
			textStage = 1;

			// Loads section 5 with a random argument from 1 to 5.
			textPanel.load("/word.txt", 5, String.valueOf(Math.abs(
					random.nextInt()) % 5 + 1));

			textPanel.layout(font, 4, 109, 33);
			break;

		case 12:
			// Play drops the intro panel and pause images.
			images[8] = null;
			images[9] = null;
			break;

		case 13:
			images[8] = loadImage("/win.png");

			// Both result screens load their overlay into slot 8 and lock keys for 7 frames.
			setKeys(7);
			break;

		case 14:
			images[8] = loadImage("/lose.png");

			setKeys(7);
			break;

		case 15:
			images[9] = loadImage("/DT2.png");
		}

		// Cleared last, so a new screen set during loading would not trigger another load.
		needsRedraw = false;
		if (debugLog)
			System.out.println("Load end");
	}
}
