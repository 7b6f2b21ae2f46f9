import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the phone headless with TankBattle and plays a canvas with keys, one painted frame at a
 * time on a 240x320 image.
 */
final class Play {

	/**
	 * Raw key codes the canvas gets for the arrows, fire and the two soft keys. Tests send digit
	 * keys as plain numbers.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static BattleCanvas started;

	private static Graphics screen;

	/** The canvas that TankBattle made current when the phone started it. */
	static synchronized BattleCanvas started() throws InterruptedException {
		// The phone boots once per run. Later calls reuse this canvas, and tests build their own
		// canvases on the running phone.
		if (started == null) {
			Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml",
					"--appclassloader", "system", "TankBattle" });
			// Polls up to 100 times at 100 ms, ten seconds in all, for the MIDlet's current
			// screen. On time-out started stays null and the next call boots again.
			for (int i = 0; i < 100 && started == null; i++) {
				Thread.sleep(100);
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet != null) {
					started = (BattleCanvas) Display.getDisplay(midlet).getCurrent();
				}
			}

			// Tests paint into this off-screen 240x320 image, so each paint is one frame whatever
			// the phone shows.
			screen = Image.createImage(240, 320).getGraphics();
		}

		return started;
	}

	/** A new game's canvas, at the title menu. */
	static BattleCanvas title() throws InterruptedException {
		started();
		BattleCanvas canvas = new BattleCanvas();
		// Each paint is one frame, so these counts are frames, not time.
		frames(canvas, 31);
		canvas.keyPressed(LEFT_SOFT);
		until(canvas, 16, 40);
		frames(canvas, 1);
		key(canvas, FIRE);
		return canvas;
	}

	/** A new game's canvas in the running battle of that level. */
	static BattleCanvas battle(int level) throws InterruptedException {
		BattleCanvas canvas = title();
		key(canvas, FIRE);
		// The level is set between the menu and the briefing. Screens the frame limits fail to
		// reach are forced, 18 and then the battle screen 4.
		canvas.level = (byte) level;
		until(canvas, level == 0 ? 17 : 18, 5);
		canvas.screenState = 18;
		until(canvas, level == 0 ? 23 : 4, 40);
		canvas.screenState = 4;
		return canvas;
	}

	/** Waits up to five seconds for the frame loop to bring that screen. */
	static void wait(BattleCanvas canvas, int state) throws InterruptedException {
		for (int i = 0; i < 100 && canvas.screenState != state; i++) {
			Thread.sleep(50);
		}
	}

	static void frames(BattleCanvas canvas, int count) {
		for (int i = 0; i < count; i++) {
			canvas.paint(screen);
		}
	}

	/** Paints frames until the screen is that one, at most max of them. */
	static void until(BattleCanvas canvas, int state, int max) {
		// The state is checked before each paint, so nothing is painted if it is already there.
		// Reaching max returns without failing.
		for (int i = 0; i < max && canvas.screenState != state; i++) {
			canvas.paint(screen);
		}
	}

	/** Presses and releases a key, then paints a frame. */
	static void key(BattleCanvas canvas, int key) {
		// Both press and release reach the canvas before the next paint.
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		canvas.paint(screen);
	}

	/** Holds a key down for that many frames, then lets it go. */
	static void hold(BattleCanvas canvas, int key, int count) {
		canvas.keyPressed(key);
		frames(canvas, count);
		canvas.keyReleased(key);
	}

	/** Pages a dialogue with fire until the screen changes. */
	static void page(BattleCanvas canvas) {
		// Stops at the first change, even one to another dialogue, after 20 presses at most.
		int state = canvas.screenState;
		for (int i = 0; i < 20 && canvas.screenState == state; i++) {
			key(canvas, FIRE);
		}
	}

	/** Drives the tank below unit i, facing it, and fires until the unit is gone. */
	static void shoot(BattleCanvas canvas, int i) {
		int[] unit = canvas.game.enemies.slots[i];
		for (int shot = 0; shot < 6 && unit[0] == 1; shot++) {
			PlayerTank tank = canvas.game.playerTank;
			tank.x = unit[1];
			// The tank is placed 60 below the unit again on every shot, since the unit or the tank
			// may have moved.
			tank.y = unit[2] + 60;
			tank.direction = 1;
			frames(canvas, 1);
			key(canvas, FIRE);
			// Stops early once a dialogue takes the screen away from the battle (4).
			for (int n = 0; n < 40 && unit[0] == 1 && canvas.screenState == 4; n++) {
				canvas.paint(screen);
			}
		}
	}

	/** Places unit i 120 pixels above the tank, where it lines up and fires down at it. */
	static void lineUp(BattleCanvas canvas, int i) {
		int[] unit = canvas.game.enemies.slots[i];
		// Marks the slot live even if it was empty or destroyed.
		unit[0] = 1;
		unit[1] = canvas.game.playerTank.x;
		unit[2] = canvas.game.playerTank.y - 120;
	}

	static Object field(Object object, String name) throws Exception {
		// getDeclaredField sees only fields of the object's own class, not inherited ones.
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
