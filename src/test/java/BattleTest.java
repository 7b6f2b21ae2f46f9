/*
 * Drives a BattleCanvas with key presses and frame counts, then checks its screen state and the
 * fields of the tank, the enemies and the map against numbers that follow from the level tables
 * and map files. Each test builds its own canvas, so no state is shared, and several move units or
 * the tank by hand before stepping frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle: its start, the maps, the tank, the enemies and the battle keys. */
public class BattleTest {

	@Test
	public void trainingStartsWithBriefingSignAndMission() throws Exception {
		BattleCanvas canvas = Play.title();
		Play.key(canvas, Play.FIRE);
		Play.until(canvas, 17, 5);
		assertEquals(17, canvas.screenState);
		Play.page(canvas);
		assertEquals(18, canvas.screenState);
		Play.frames(canvas, 3);
		assertEquals("the sign drops in over several frames", 18, canvas.screenState);
		Play.until(canvas, 23, 40);
		assertEquals(23, canvas.screenState);
		Play.key(canvas, Play.FIRE);
		assertEquals(4, canvas.screenState);
	}

	@Test
	public void mapLoadsWithItsSizeAndRockStopsTheTank() throws Exception {
		// Level 2's map is 69 rows of 44 columns, so the grid holds 3036 tiles.
		BattleCanvas canvas = Play.battle(2);
		assertEquals(69 * 44, canvas.game.level.tiles.length);
		canvas = Play.battle(0);
		PlayerTank tank = canvas.game.playerTank;
		// the rock of map0.txt at columns 5-6 of row 10 (y 240-263)
		tank.x = 126;
		tank.y = 274;
		// Driving up checks a 4-pixel strip above the tank. From y 274 it reaches 270 and then
		// 266. The strip at 262 reaches row 10 (y below 264), where x 126-161 covers rock columns
		// 5 and 6, so the tank stays at 266.
		Play.hold(canvas, Play.UP, 10);
		assertEquals(266, tank.y);
		assertEquals(0, tank.speedV);
		tank.x = 8;
		// From x 8 the tank drives to 4 and then 0. At -4 the box is off the map, so it stops at
		// 0.
		Play.hold(canvas, Play.LEFT, 5);
		assertEquals("the map's edge stops it", 0, tank.x);
	}

	@Test
	public void drivingScrollsTheViewNearTheEdge() throws Exception {
		BattleCanvas canvas = Play.battle(0);
		PlayerTank tank = canvas.game.playerTank;
		assertEquals(500, tank.y);
		// The view's top would be 500 + 19 - 160 = 359, but it is clamped to 25 rows * 24 - 320 =
		// 280.
		assertEquals(280, canvas.game.scrollY);
		Play.hold(canvas, 50, 20);
		// The tank drives 4 pixels a frame, so 20 frames move it 80 pixels.
		assertEquals(420, tank.y);
		assertEquals("the tank is not yet near the top", 280, canvas.game.scrollY);
		Play.hold(canvas, 50, 20);
		assertEquals(340, tank.y);
		assertEquals(120, tank.y - canvas.game.scrollY, 4);
		Play.hold(canvas, 50, 60);
		assertEquals("the view reaches the map's top", 0, canvas.game.scrollY);
	}

	@Test
	public void longerChargeShootsFartherAndKicksBackFarther() throws Exception {
		BattleCanvas canvas = Play.battle(0);
		PlayerTank tank = canvas.game.playerTank;
		Play.key(canvas, Play.FIRE);
		// With no charge the shell's range is 96, and one frame of flight takes off the shell's 12
		// pixels.
		assertEquals(96, tank.shellRange + 12);
		assertEquals(504, tank.y);
		assertEquals(6, tank.state);
		Play.frames(canvas, 3);
		// The kick-back state 6 lasts until the bounce count reaches 3.
		assertEquals(5, tank.state);
		canvas.keyPressed(Play.FIRE);
		assertFalse("the cooldown paces the shots", tank.charging);
		canvas.keyReleased(Play.FIRE);
		Play.frames(canvas, 40);
		canvas.keyPressed(Play.FIRE);
		Play.frames(canvas, 40);
		assertTrue(tank.gaugeVisible && tank.gaugeActive);
		assertEquals(30, tank.gaugeLevel);
		canvas.keyReleased(Play.FIRE);
		// The charge stops at 30, so the range is 96 + 30 * 6 = 276.
		assertEquals(96 + 30 * 6, tank.shellRange);
		assertEquals(504 + 4 + 3, tank.y);
	}

	@Test
	public void shellKillsAreCountedByKind() throws Exception {
		BattleCanvas canvas = Play.battle(1);
		Play.shoot(canvas, 2);
		assertEquals(0, canvas.game.enemies.slots[2][0]);
		assertEquals(1, canvas.game.enemies.killed[2]);
		// Unit 2 of level 1 is a medium tank, which is kind 2, so its kill goes to killCounts[2].
		assertEquals(1, canvas.killCounts[2][0]);
		assertEquals(0, canvas.killCounts[0][0]);
		assertEquals(1, canvas.game.playerTank.killCount);
	}

	@Test
	public void shellsFlyOverTheRiverButNotThroughRock() throws Exception {
		BattleCanvas canvas = Play.battle(1);
		// map1.txt: the river on rows 20-21 (y 480-527), rock at columns 10-11 of row 12 (y 288)
		int[] unit = canvas.game.enemies.slots[0];
		unit[1] = 60;
		unit[2] = 420;
		PlayerTank tank = canvas.game.playerTank;
		tank.x = 60;
		tank.y = 530;
		tank.direction = 1;
		// The shell leaves the muzzle at y 522 over the river rows. Rivers do not stop shells, so
		// it reaches the one-hp light tank.
		Play.key(canvas, Play.FIRE);
		Play.frames(canvas, 10);
		assertEquals(0, unit[0]);
		unit = canvas.game.enemies.slots[1];
		unit[1] = 252;
		unit[2] = 240;
		tank.x = 252;
		tank.y = 330;
		// The wait lets the shot pacing run out before the second shot.
		Play.frames(canvas, 60);
		Play.key(canvas, Play.FIRE);
		// From y 322 the shell's centre falls on row 12 at x 270, which is rock, so unit 1 is
		// never reached.
		Play.frames(canvas, 10);
		assertEquals(1, unit[0]);
	}

	@Test
	public void linedUpEnemyOnTheScreenShellCostsHp() throws Exception {
		BattleCanvas canvas = Play.battle(1);
		int[] unit = canvas.game.enemies.slots[0];
		unit[1] = canvas.game.playerTank.x + 170;
		unit[2] = canvas.game.playerTank.y;
		unit[3] = 2;
		// The view spans x 228-467, and the unit at x 500 lies outside it. A holding unit only
		// turns, so it never fires.
		Play.frames(canvas, 150);
		assertEquals(10, canvas.game.playerTank.hp);
		Play.lineUp(canvas, 0);
		Play.frames(canvas, 100);
		assertEquals(9, canvas.game.playerTank.hp);
	}

	@Test
	public void supplyTruckSilencesAndFuelTruckFreezesTheEnemies() throws Exception {
		BattleCanvas canvas = Play.battle(1);
		// Unit 5 is the supply truck (kind 8). Losing it stops the fire.
		Play.shoot(canvas, 5);
		assertEquals(1, canvas.killCounts[8][0]);
		assertFalse(canvas.game.playerTank.supplyHintDone);
		Play.frames(canvas, 30);
		int hp = canvas.game.playerTank.hp;
		Play.lineUp(canvas, 0);
		Play.frames(canvas, 150);
		assertEquals(hp, canvas.game.playerTank.hp);
		Play.frames(canvas, 60);
		assertTrue(canvas.game.playerTank.supplyHintDone);

		canvas = Play.battle(4);
		// Level 4's unit 4 is the fuel truck. Losing it halts the moves, so unit 0 stays where it
		// was placed.
		Play.shoot(canvas, 4);
		assertEquals(1, canvas.killCounts[7][0]);
		int[] unit = canvas.game.enemies.slots[0];
		unit[1] = canvas.game.playerTank.x + 100;
		unit[2] = canvas.game.playerTank.y;
		Play.frames(canvas, 20);
		assertEquals(canvas.game.playerTank.x + 100, unit[1]);
		assertEquals(canvas.game.playerTank.y, unit[2]);
	}

	@Test
	public void battleKeysOpenMissionRadarPauseAndMenu() throws Exception {
		BattleCanvas canvas = Play.battle(1);
		Play.key(canvas, 49);
		assertEquals(55, canvas.screenState);
		Play.key(canvas, 49);
		Play.key(canvas, 51);
		assertEquals(50, canvas.screenState);
		int[] unit = canvas.game.enemies.slots[0];
		unit[1] = canvas.game.playerTank.x + 200;
		unit[2] = canvas.game.playerTank.y;
		Play.frames(canvas, 10);
		// The unit is 200 pixels to the left of the tank and already lined up on y. It advances
		// and is more than 120 away, so it steps left at 2 pixels a frame.
		assertTrue("the radar's units keep moving", unit[1] < canvas.game.playerTank.x + 200);
		Play.key(canvas, Play.RIGHT_SOFT);
		assertEquals(4, canvas.screenState);
		Play.key(canvas, Play.RIGHT_SOFT);
		assertEquals(9, canvas.screenState);
		Play.key(canvas, Play.RIGHT_SOFT);
		// Losing the display while paused leaves the pause screen in place.
		canvas.hideNotify();
		assertEquals(9, canvas.screenState);
		Play.key(canvas, Play.RIGHT_SOFT);
		assertEquals(4, canvas.screenState);
		Play.key(canvas, Play.LEFT_SOFT);
		assertEquals(102, canvas.screenState);
		Play.key(canvas, Play.LEFT_SOFT);
		assertEquals(12, canvas.screenState);
		Play.key(canvas, Play.RIGHT);
		Play.key(canvas, Play.FIRE);
		assertEquals("continue keeps the battle", 4, canvas.screenState);
		assertEquals(1, canvas.level);
	}
}
