import javax.microedition.midlet.MIDlet;

/**
 * Starts the game. GameCanvas reads instance from its constructor on, so it is set first.
 */
public class ExampleMIDlet extends MIDlet {
	public static ExampleMIDlet instance;

	private GameCanvas canvas;

	public ExampleMIDlet() {
		instance = this;
	}

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
		} else {
			canvas.refresh();
		}
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.resetDisplay();
		notifyDestroyed();
	}
}
