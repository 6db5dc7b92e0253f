package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's canvas class, which no registry serves. It hands the canvas key
 * events to the methods the screens override.
 */
public abstract class CanvasPlus extends Canvas {
	protected void keyPressed(int keyCode) {
		keyPressee(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		keyRepeatee(keyCode);
	}

	protected void keyReleased(int keyCode) {
		keyReleasee(keyCode);
	}

	public void keyPressee(int keyCode) {
	}

	public void keyRepeatee(int keyCode) {
	}

	public void keyReleasee(int keyCode) {
	}
}
