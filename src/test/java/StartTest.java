/*
 * Checks the start-up and the title menu by driving BattleCanvas through Play. The first test uses
 * the canvas that the headless phone started and waits on its own frame loop. The other three take
 * a fresh canvas at the title menu from Play.title and paint one frame per key. Each test asserts
 * screenState and menuIndex, and reads the private loadProgress and musicPlaying fields through
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, the title menu and its screens, and the music switch. */
public class StartTest {

	@Test
	public void phoneStartsOnSplashThenLoadsAndPlaysTheCinematicToTheTitle() throws Exception {
		// TankBattle's own frame loop paints this canvas; the test presses keys as a player does
		BattleCanvas canvas = Play.started();
		assertEquals(0, canvas.screenState);
		// This pause gives the phone's own loop time on the splash before LEFT_SOFT is pressed.
		Thread.sleep(2000);
		canvas.keyPressed(Play.LEFT_SOFT);
		Play.wait(canvas, 16);
		// By screen 16 the load counter has reached 24.
		assertEquals(24, ((Short) Play.field(canvas, "loadProgress")).intValue());
		assertTrue(((Boolean) Play.field(canvas, "musicPlaying")).booleanValue());
		// In MIDP, key code 55 is KEY_NUM7. Play.wait returns quietly after five seconds even if
		// the screen never arrives, so the assert below is what checks it.
		canvas.keyPressed(55);
		Play.wait(canvas, 3);
		assertEquals(3, canvas.screenState);
	}

	@Test
	public void titleMenuWrapsAndExitAsksFirst() throws Exception {
		BattleCanvas canvas = Play.title();
		// From index 0, LEFT wraps to 5 and RIGHT wraps back to 0.
		Play.key(canvas, Play.LEFT);
		assertEquals(5, canvas.menuIndex);
		Play.key(canvas, Play.RIGHT);
		assertEquals(0, canvas.menuIndex);
		Play.key(canvas, Play.LEFT);
		Play.key(canvas, Play.FIRE);
		assertEquals(8, canvas.screenState);
		Play.key(canvas, Play.RIGHT_SOFT);
		assertEquals("no goes back", 3, canvas.screenState);
		// menuIndex is still 5 after going back, so FIRE asks again.
		Play.key(canvas, Play.FIRE);
		Play.key(canvas, Play.LEFT_SOFT);
		assertEquals("yes shows the exit screen", 101, canvas.screenState);
	}

	@Test
	public void settingsSwitchTheMusic() throws Exception {
		BattleCanvas canvas = Play.title();
		// Key code 54 is MIDP's KEY_NUM6; after it, FIRE opens settings screen 5.
		Play.key(canvas, 54);
		Play.key(canvas, Play.FIRE);
		assertEquals(5, canvas.screenState);
		Play.key(canvas, Play.DOWN);
		Play.key(canvas, Play.FIRE);
		assertFalse(((Boolean) Play.field(canvas, "musicPlaying")).booleanValue());
		assertEquals(3, canvas.screenState);
		// The first FIRE reopens settings from the title and the second turns the music back on.
		Play.key(canvas, Play.FIRE);
		Play.key(canvas, Play.FIRE);
		assertTrue(((Boolean) Play.field(canvas, "musicPlaying")).booleanValue());
		Play.key(canvas, Play.FIRE);
		Play.key(canvas, Play.RIGHT_SOFT);
		assertEquals(3, canvas.screenState);
	}

	@Test
	public void helpPagesAndAboutGoBack() throws Exception {
		BattleCanvas canvas = Play.title();
		// Two RIGHTs from index 0 select 2, and FIRE opens help screen 6. Inside help, menuIndex
		// counts pages and stops at 0 going left.
		Play.key(canvas, Play.RIGHT);
		Play.key(canvas, Play.RIGHT);
		Play.key(canvas, Play.FIRE);
		assertEquals(6, canvas.screenState);
		Play.key(canvas, Play.LEFT);
		assertEquals("no page before the first", 0, canvas.menuIndex);
		Play.key(canvas, Play.RIGHT);
		Play.key(canvas, Play.RIGHT);
		assertEquals(2, canvas.menuIndex);
		Play.key(canvas, Play.LEFT);
		assertEquals(1, canvas.menuIndex);
		Play.key(canvas, Play.LEFT_SOFT);
		assertEquals(3, canvas.screenState);
		// One more RIGHT from the title, then FIRE, opens screen 7, which RIGHT_SOFT closes.
		Play.key(canvas, Play.RIGHT);
		Play.key(canvas, Play.FIRE);
		assertEquals(7, canvas.screenState);
		Play.key(canvas, Play.RIGHT_SOFT);
		assertEquals(3, canvas.screenState);
	}
}
