/*
 * MIDlet entry point that creates one GameCanvas on first start, shows it and runs it on its own
 * thread, exposing itself and the canvas through static fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Jump extends MIDlet {
	static GameCanvas canvas;
	static Jump instance;
	
	public Jump() { instance = this; }
	
	protected final void startApp() throws MIDletStateChangeException {
		// startApp runs again on resume, so the null check avoids a second canvas and thread.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}
	protected final void pauseApp() { notifyPaused(); }
	protected final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		canvas = null;
	}
}
