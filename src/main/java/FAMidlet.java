/*
 * Shows a MazeCanvas as the MIDlet's screen and has a background thread ask it to repaint every
 * 100 milliseconds. The loop has no exit condition, so only an exception ends it, and that
 * exception's stack trace is printed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FAMidlet extends MIDlet implements Runnable {
	Thread repaintThread;
	MazeCanvas gameView;

	public FAMidlet() {
		repaintThread = new Thread(this);
		gameView = new MazeCanvas(this);
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(gameView);
		if (!repaintThread.isAlive())
			repaintThread.start();
	}

	protected void pauseApp() {
		notifyPaused();
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void run() {
		try {
			while (true) {
				Thread.sleep(100L);
				gameView.repaint();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
