/*
 * Plays the story scenes of the battles, starting from Play.battle, which leaves a fresh canvas at
 * screen 4 of the chosen level. The tests then set tank position, scroll, hp and enemy slots
 * directly before painting frames. A slot's element 0 is 1 while its unit is active, and elements
 * 1 and 2 are its x and y, as Play.shoot and lineUp use them. Dialogues are passed with Play.page,
 * which fires until screenState changes, and later screens are reached with Play.until. meetConvoy
 * and returnToStart are shared by the two level-2 tests, whose choice decides whether level 5 or 6
 * comes next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story events that the battles raise, losing, and the campaign's order. */
public class StoryTest {

	@Test
	public void trainingBanterHeavyTankReportAndTheSecondStageSign() throws Exception {
		BattleCanvas canvas = Play.battle(0);
		PlayerTank tank = canvas.game.playerTank;
		Enemies enemies = canvas.game.enemies;
		// The first kill in training raises screen 20 while talkStage is still 0. Paging it and
		// painting one more frame move talkStage to 1.
		Play.shoot(canvas, 0);
		assertEquals(20, canvas.screenState);
		assertEquals(0, tank.talkStage);
		Play.page(canvas);
		Play.frames(canvas, 1);
		assertEquals(1, tank.talkStage);
		assertEquals("the heavy tank waits", 0, enemies.slots[2][0]);
		// The second kill sets talkStage 2 and activates slot 2, which was idle until then.
		Play.shoot(canvas, 1);
		assertEquals(20, canvas.screenState);
		assertEquals(2, tank.talkStage);
		assertEquals("the heavy tank wakes", 1, enemies.slots[2][0]);
		Play.page(canvas);
		// With scrollY at 0, the next frame brings screen 21.
		canvas.game.scrollY = 0;
		Play.frames(canvas, 1);
		assertEquals("its arrival", 21, canvas.screenState);
		assertEquals(3, tank.talkStage);
		Play.page(canvas);
		assertFalse(canvas.bigTankTalkPending);
		// Killing slot 2 gives screen 22, and then report 19, which adds to baseScore, here to 90.
		Play.shoot(canvas, 2);
		assertEquals(22, canvas.screenState);
		Play.page(canvas);
		Play.until(canvas, 19, 30);
		assertEquals(19, canvas.screenState);
		Play.page(canvas);
		assertEquals(90, canvas.baseScore);
		Play.until(canvas, 18, 40);
		assertEquals(1, canvas.level);
		// On level 1 the sign is reset to offset 50, rankX 0 and dialogIndex 0.
		Play.frames(canvas, 1);
		assertEquals("the sign drops in again", 18, canvas.screenState);
		assertEquals(50, canvas.signOffsetY);
		assertEquals(0, canvas.rankX);
		assertEquals("the briefing's last page is left behind", 0, canvas.dialogIndex);
		Play.until(canvas, 4, 40);
		// Emptying every slot ends the battle, so report 19 follows with no kills counted.
		for (int i = 0; i < enemies.slots.length; i++) {
			enemies.slots[i][0] = 0;
		}
		Play.until(canvas, 19, 40);
		Play.page(canvas);
		assertEquals("a report with no kills adds no honour", 90, canvas.baseScore);
	}

	@Test
	public void theTankDrivesOffTheHeavyTankThatWakesOnIt() throws Exception {
		BattleCanvas canvas = Play.battle(0);
		PlayerTank tank = canvas.game.playerTank;
		int[][] units = canvas.game.enemies.slots;
		Play.shoot(canvas, 1);
		Play.page(canvas);
		// The tank at y 30 faces direction 2 with unit 0 at y 120 in the same column. It fires
		// after 40 frames, and the banter that follows wakes slot 2.
		tank.x = 282;
		tank.y = 30;
		tank.direction = 2;
		units[0][1] = 282;
		units[0][2] = 120;
		Play.frames(canvas, 40);
		Play.key(canvas, Play.FIRE);
		Play.until(canvas, 20, 20);
		Play.page(canvas);
		assertEquals("awake on the tank", 1, units[2][0]);
		// Ten frames of DOWN move the tank from y 30 to 70, which is 4 pixels a frame.
		Play.hold(canvas, Play.DOWN, 10);
		assertEquals("the tank drives off it", 70, tank.y);
	}

	@Test
	public void commCarWarningAndTheHudHintFollowTheMissionScreen() throws Exception {
		BattleCanvas canvas = Play.battle(1);
		Play.frames(canvas, 1);
		// assertSame checks that hintLines holds the same array object, not just equal text.
		assertSame(canvas.convoyStopText, canvas.hintLines);
		// Killing slot 4 on level 1 gives screen 27 and clears commCarAlive, which switches the
		// hint to wipeOutLevel1Text.
		Play.shoot(canvas, 4);
		assertEquals(27, canvas.screenState);
		assertFalse(canvas.game.enemies.commCarAlive);
		Play.page(canvas);
		assertSame(canvas.wipeOutLevel1Text, canvas.hintLines);
		canvas = Play.battle(4);
		Play.frames(canvas, 1);
		assertSame(canvas.findSnowRescueText, canvas.hintLines);
	}

	// drives up to the fuel convoy of level 2
	private static void meetConvoy(BattleCanvas canvas) {
		// The tank at (640,1000) with scroll (500,700) meets the convoy on one UP frame, giving
		// screen 29. Four FIREs then leave it at the choice, where FIRE alone bombs and DOWN then
		// FIRE takes the other answer.
		canvas.game.playerTank.x = 640;
		canvas.game.playerTank.y = 1000;
		canvas.game.scrollX = 500;
		canvas.game.scrollY = 700;
		Play.hold(canvas, Play.UP, 1);
		assertEquals(29, canvas.screenState);
		assertTrue(canvas.convoyMet);
		for (int i = 0; i < 4; i++) {
			Play.key(canvas, Play.FIRE);
		}
	}

	// drives back into the start zone and reads the report through to the next level
	private static void returnToStart(BattleCanvas canvas) {
		// Moving the tank to (120,1560) brings screen 43 on the next frame. Report 19 follows, and
		// then screen 13, where the next level is set.
		canvas.game.playerTank.x = 120;
		canvas.game.playerTank.y = 1560;
		Play.frames(canvas, 1);
		assertEquals(43, canvas.screenState);
		Play.until(canvas, 19, 30);
		Play.page(canvas);
		Play.until(canvas, 13, 30);
	}

	@Test
	public void bombingTheConvoyLeadsToLevelFive() throws Exception {
		BattleCanvas canvas = Play.battle(2);
		meetConvoy(canvas);
		// Bombing clears slot 7, counts it in killed and killCounts, and wakes slot 9.
		Play.key(canvas, Play.FIRE);
		assertEquals(0, canvas.game.enemies.slots[7][0]);
		assertEquals(1, canvas.game.enemies.killed[7]);
		assertEquals(1, canvas.killCounts[7][0]);
		assertEquals("the reserves wake", 1, canvas.game.enemies.slots[9][0]);
		Play.page(canvas);
		assertEquals(4, canvas.screenState);
		returnToStart(canvas);
		assertEquals(5, canvas.level);
	}

	@Test
	public void scoutingOnThenRetreatingLeadsToLevelSix() throws Exception {
		BattleCanvas canvas = Play.battle(2);
		PlayerTank tank = canvas.game.playerTank;
		// At y 434, before the convoy is met, UP brings screen 32. The frames and paging after it
		// leave the tank at y 432 or below that value.
		tank.x = 500;
		tank.y = 434;
		Play.hold(canvas, Play.UP, 1);
		assertEquals("not before the convoy is met", 32, canvas.screenState);
		Play.frames(canvas, 8);
		Play.page(canvas);
		assertTrue(tank.y >= 432);
		meetConvoy(canvas);
		Play.key(canvas, Play.DOWN);
		Play.key(canvas, Play.FIRE);
		Play.page(canvas);
		assertEquals(1, canvas.game.enemies.slots[7][0]);
		// After the convoy has been answered without bombing, slot 7 is still active, and the same
		// spot brings screen 30 instead.
		tank.y = 434;
		Play.hold(canvas, Play.UP, 1);
		assertEquals(30, canvas.screenState);
		for (int i = 0; i < 4; i++) {
			Play.key(canvas, Play.FIRE);
		}
		Play.key(canvas, Play.UP);
		Play.key(canvas, Play.FIRE);
		Play.page(canvas);
		assertEquals(4, canvas.screenState);
		returnToStart(canvas);
		assertEquals(6, canvas.level);
	}

	@Test
	public void reservesWakeForTheLaterPartsOfLevelsThreeAndFive() throws Exception {
		BattleCanvas canvas = Play.battle(5);
		// On level 5 with refreshLimit 2, two frames reach screen 33 and wake slot 9.
		canvas.refreshLimit = 2;
		Play.frames(canvas, 2);
		assertEquals(33, canvas.screenState);
		assertEquals(1, canvas.game.enemies.slots[9][0]);
		canvas = Play.battle(3);
		// On level 3, hp 100 keeps the tank alive while slots 0 to 7 are shot. Screen 39 then
		// wakes slot 8.
		canvas.game.playerTank.hp = 100;
		for (int i = 0; i < 8; i++) {
			Play.shoot(canvas, i);
		}
		assertEquals(39, canvas.screenState);
		assertEquals(1, canvas.game.enemies.slots[8][0]);
	}

	@Test
	public void levelFourZonesCallTheHelicopter() throws Exception {
		BattleCanvas canvas = Play.battle(4);
		PlayerTank tank = canvas.game.playerTank;
		// Each zone needs both the tank position and the scroll. This first one gives screen 35,
		// and the second gives 41, where 30 frames let the marker reach the tank.
		tank.x = 990;
		tank.y = 320;
		canvas.game.scrollX = 816;
		canvas.game.scrollY = 200;
		Play.frames(canvas, 1);
		assertEquals(35, canvas.screenState);
		Play.page(canvas);
		assertFalse(canvas.snowMissing);
		tank.x = 470;
		tank.y = 620;
		canvas.game.scrollX = 354;
		canvas.game.scrollY = 496;
		Play.frames(canvas, 1);
		assertEquals(41, canvas.screenState);
		Play.frames(canvas, 30);
		Play.page(canvas);
		assertEquals("the marker reached the tank", 43, canvas.screenState);
	}

	@Test
	public void losingInTrainingApologisesAndTrainsAgain() throws Exception {
		BattleCanvas canvas = Play.battle(0);
		// With hp 1, the unit placed 120 pixels above needs only one hit. Up to 180 frames allow
		// it to aim and fire.
		canvas.game.playerTank.hp = 1;
		Play.lineUp(canvas, 0);
		Play.until(canvas, 25, 180);
		assertEquals(25, canvas.screenState);
		Play.page(canvas);
		Play.until(canvas, 17, 5);
		assertEquals(17, canvas.screenState);
		assertEquals(10, canvas.game.playerTank.hp);
	}

	@Test
	public void losingAfterTrainingCatchesFireThenEndsTheGame() throws Exception {
		// After training, a first loss gives screen 28 and restores hp to 10. A second loss goes
		// through screens 15 and 10 to the title with level reset to 0.
		BattleCanvas canvas = Play.battle(1);
		canvas.game.playerTank.hp = 1;
		Play.lineUp(canvas, 0);
		Play.until(canvas, 28, 180);
		assertEquals(28, canvas.screenState);
		Play.page(canvas);
		assertEquals(10, canvas.game.playerTank.hp);
		canvas.game.playerTank.hp = 1;
		Play.lineUp(canvas, 0);
		Play.until(canvas, 15, 180);
		assertEquals(15, canvas.screenState);
		Play.until(canvas, 10, 30);
		assertEquals(10, canvas.screenState);
		Play.until(canvas, 3, 30);
		assertEquals(3, canvas.screenState);
		assertEquals(0, canvas.level);
	}

	@Test
	public void wonLevelsFollowTheCampaignOrder() throws Exception {
		BattleCanvas canvas = Play.battle(0);
		// Each pair is the level won and the level that follows. Forcing screen 15 with menuIndex
		// 0 and painting until 13 shows the result; for example {2,6} means winning level 2 leads
		// to level 6.
		int[][] order = { { 0, 1 }, { 1, 2 }, { 2, 6 }, { 6, 4 }, { 4, 3 }, { 3, 7 }, { 5, 4 } };
		for (int i = 0; i < order.length; i++) {
			canvas.level = (byte) order[i][0];
			canvas.screenState = 15;
			canvas.menuIndex = 0;
			Play.until(canvas, 13, 30);
			assertEquals(order[i][1], canvas.level);
		}
		// Winning level 7 leads to screen 11, and up to 300 frames let the ending scroll finish.
		canvas.level = 7;
		canvas.screenState = 15;
		canvas.menuIndex = 0;
		Play.until(canvas, 11, 30);
		Play.until(canvas, 3, 300);
		assertEquals("the ending scroll returns to the title", 3, canvas.screenState);
	}
}
