/*
 * Runs FAMidlet on MicroEmulator's headless device as a phone would: the emulator starts the
 * MIDlet, keys go in through its display, and the MIDlet's own thread repaints the canvas.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_1 = 49;

	static FAMidlet start() {
		Headless.main(new String[] { "--appclassloader", "system", "FAMidlet" });
		return (FAMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the MIDlet, skips the splash with two keys and waits for the main menu. */
	static MazeCanvas menu() {
		MazeCanvas canvas = start().gameView;
		press(-5, -5);
		await(canvas, canvas.stateMainMenu);
		return canvas;
	}

	/** From the main menu, starts the level under the cursor of the level select screen. */
	static MazeCanvas game() {
		MazeCanvas canvas = menu();
		press(LEFT_SOFT, LEFT_SOFT);
		await(canvas, canvas.stateGame);
		return canvas;
	}

	/** Presses the keys in turn and returns once the canvas has handled them. */
	static void press(int... keys) {
		for (int key : keys) {
			send(key);
		}
		onCanvas(() -> { });
	}

	/** Hands the key to the device's display without waiting for the canvas. */
	static void send(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	/** Runs the task on the display's event thread, between two paints, and waits for it. */
	static void onCanvas(Runnable task) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
			task.run();
			done.countDown();
		});
		try {
			assertTrue(done.await(5, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void await(MazeCanvas canvas, int state) {
		until(() -> canvas.state == state, 20000);
	}

	static void until(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
