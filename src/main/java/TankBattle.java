import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It shows the one BattleCanvas and drives it: all game logic
 * runs in the canvas's paint, so a thread repaints it at a steady pace.
 */
public final class TankBattle extends MIDlet implements Runnable {

	// milliseconds per frame
	private static final int FRAME_TIME = 40;

	private static TankBattle instance;

	private BattleCanvas canvas;

	private volatile Thread frameLoop;

	public TankBattle() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after a pause, so the canvas and loop are made only once.
		if (this.canvas == null) {
			this.canvas = new BattleCanvas();
		}

		Display.getDisplay(this).setCurrent(this.canvas);
		if (this.frameLoop == null) {
			this.frameLoop = new Thread(this);
			this.frameLoop.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.frameLoop = null;
	}

	public void run() {
		// Clearing frameLoop, or replacing it, ends this loop. volatile lets the thread see the
		// change.
		while (this.frameLoop == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			this.canvas.repaint();
			this.canvas.serviceRepaints();
			long rest = FRAME_TIME - (System.currentTimeMillis() - start);
			try {
				// Sleeping at least 1 ms lets other threads run even when a frame overruns its 40
				// ms.
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException ex) {
			}
		}
	}

	// asks the platform to open the address, as the menu's "more games" and the exit screen do
	static void openUrl(String url) {
		try {
			instance.platformRequest(url);
		} catch (Exception ex) {
		}
	}

	static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
