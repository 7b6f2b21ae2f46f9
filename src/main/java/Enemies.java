import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The enemy units of the loaded level: their moves and fire, their shells, the player's shell
 * hitting them, the explosions, and the story events that their moves raise.
 */
public final class Enemies {

	// Each level's units: x, y, kind, AI state (1 advance, 2 hold), 1 for a reserve that waits
	// until the story wakes it. Kinds: light tanks 0, 1, medium 2, 3, heavy 4, 5, the
	// communication car 6, the fuel truck 7 and the supply truck 8.
	private static final short[][][] LEVEL_UNITS = {
			// level 0
			{ { 96, 120, 0, 1, 0 }, { 456, 144, 2, 1, 0 }, { 282, 24, 4, 1, 1 } },
			// level 1
			{ { 120, 700, 0, 1, 0 }, { 540, 760, 1, 1, 0 }, { 300, 300, 2, 1, 0 }, { 500, 200, 3, 2, 0 },
					{ 330, 96, 6, 2, 0 }, { 120, 240, 8, 2, 0 } },
			// level 2
			{ { 600, 1300, 0, 2, 0 }, { 900, 1100, 2, 2, 0 }, { 200, 1000, 1, 2, 0 }, { 800, 600, 3, 2, 0 },
					{ 300, 600, 2, 2, 0 }, { 480, 840, 8, 2, 0 }, { 560, 840, 2, 2, 0 }, { 640, 840, 7, 2, 0 },
					{ 720, 840, 0, 2, 0 }, { 200, 1300, 4, 1, 1 }, { 400, 1200, 2, 1, 1 }, { 600, 1450, 0, 1, 1 } },
			// level 3
			{ { 150, 1300, 0, 1, 0 }, { 850, 1250, 1, 1, 0 }, { 500, 1100, 2, 1, 0 }, { 200, 900, 3, 1, 0 },
					{ 800, 850, 0, 1, 0 }, { 450, 780, 4, 1, 0 }, { 150, 550, 1, 1, 0 }, { 900, 520, 2, 1, 0 },
					{ 200, 120, 0, 2, 1 }, { 500, 300, 2, 1, 1 }, { 800, 150, 4, 2, 1 }, { 700, 330, 3, 1, 1 } },
			// level 4
			{ { 200, 400, 0, 1, 0 }, { 800, 500, 2, 1, 0 }, { 150, 100, 1, 2, 0 }, { 900, 150, 3, 2, 0 },
					{ 600, 250, 7, 2, 0 }, { 400, 100, 4, 2, 0 } },
			// level 5
			{ { 100, 150, 0, 1, 0 }, { 300, 100, 1, 2, 0 }, { 500, 150, 2, 2, 0 }, { 200, 300, 3, 1, 0 },
					{ 600, 350, 0, 2, 0 }, { 400, 250, 4, 1, 0 }, { 100, 450, 1, 1, 0 }, { 550, 500, 8, 2, 0 },
					{ 300, 400, 2, 1, 0 }, { 300, 1000, 2, 1, 1 }, { 550, 1000, 0, 1, 1 }, { 200, 900, 4, 1, 1 } },
			// level 6
			{ { 200, 700, 0, 1, 0 }, { 800, 750, 1, 2, 0 }, { 500, 600, 2, 1, 0 }, { 300, 1280, 3, 1, 0 },
					{ 850, 1250, 0, 2, 0 }, { 600, 400, 4, 2, 0 }, { 150, 400, 1, 1, 0 }, { 900, 450, 8, 2, 0 },
					{ 700, 1400, 2, 1, 0 }, { 300, 1500, 2, 1, 1 }, { 150, 1350, 0, 1, 1 }, { 400, 1580, 4, 1, 1 } },
			// level 7
			{ { 100, 100, 4, 1, 0 }, { 500, 80, 5, 2, 0 }, { 900, 100, 4, 1, 0 }, { 200, 400, 3, 1, 0 },
					{ 850, 400, 2, 2, 0 }, { 500, 350, 1, 2, 0 }, { 300, 600, 0, 1, 0 }, { 800, 650, 8, 2, 0 } } };

	// hp, speed in pixels a frame, and 1 for the kinds that fire, by kind
	private static final byte[] KIND_HP = { 1, 1, 2, 2, 2, 2, 1, 1, 1 };

	private static final byte[] KIND_SPEED = { 2, 2, 1, 1, 1, 1, 2, 1, 1 };

	private static final byte[] KIND_ARMED = { 1, 1, 1, 1, 1, 1, 0, 0, 0 };

	// how far a unit sees the tank; farther units stand still
	private static final int SIGHT_X = 240;

	private static final int SIGHT_Y = 320;

	private static final int SHELL_SPEED = 6;

	private static final int SHELL_RANGE = 180;

	// frames between a unit's shots
	private static final int RELOAD = 120;

	BattleRenderer renderer;

	// one row a unit: [0] 1 active, 0 not; [1] x; [2] y; [3] AI state; [4] kind; [5] hp;
	// [6] facing 1-4; [7] reload; [8], [9] its shell's top-left, [10] its direction (0: none),
	// [11] the distance it has left
	public int[][] slots = new int[0][12];

	// 1 for each unit destroyed
	public int[] killed = new int[1];

	public Image[] images = new Image[9];

	public short[][] frames;

	public int supplyTimer = 0;

	public int fuelTimer = 0;

	public boolean commCarAlive = true;

	// explosions: top-left and frames left (0: none)
	private int[][] blasts = new int[8][3];

	public Enemies(BattleRenderer renderer) {
		this.renderer = renderer;
		this.frames = renderer.playerTank.tankFrames;
	}

	/**
	 * Sets out the level's units, all alive, and loads the sheets that are missing.
	 */
	public void reset() {
		short[][] units = LEVEL_UNITS[this.renderer.canvas.level];
		this.slots = new int[units.length][12];
		this.killed = new int[units.length];
		for (int i = 0; i < units.length; i++) {
			int[] slot = this.slots[i];
			// Reserves (field 4 of the level row is 1) start inactive with killed still 0, which
			// is how training later tells a sleeping unit from a dead one.
			slot[0] = units[i][4] == 1 ? 0 : 1;
			slot[1] = units[i][0];
			slot[2] = units[i][1];
			slot[3] = units[i][3];
			slot[4] = units[i][2];
			slot[5] = KIND_HP[units[i][2]];
			// Every unit starts facing down (2).
			slot[6] = 2;
			// The first shot waits a full reload, so a unit that sees the tank at once still holds
			// fire for 120 frames.
			slot[7] = RELOAD;
		}

		for (int i = 0; i < this.blasts.length; i++) {
			// Explosions left over from the last battle are cleared so they do not play over the
			// new map.
			this.blasts[i][2] = 0;
		}

		for (int i = 0; i < 9; i++) {
			if (this.images[i] == null) {
				// The sheets stay loaded across levels; only a missing one is read.
				this.images[i] = BattleRenderer.loadImage("/enemy" + i + ".png");
			}
		}

		this.supplyTimer = 0;
		this.fuelTimer = 0;
		this.commCarAlive = true;
	}

	/**
	 * One battle frame. In the running battle (screen 4) the units move while no fuel truck has
	 * just been lost, fire while no supply truck has, and the shells fly; the explosions play on
	 * under the dialogues too.
	 */
	public void update() {
		BattleCanvas canvas = this.renderer.canvas;
		PlayerTank tank = this.renderer.playerTank;
		// The countdown runs whatever the screen, so blasts finish under dialogues.
		for (int i = 0; i < this.blasts.length; i++) {
			if (this.blasts[i][2] > 0) {
				--this.blasts[i][2];
			}
		}

		if (canvas.screenState == 4) {
			this.fight(canvas, tank);
		}

		// in training the reserve (the heavy tank) wakes once the others are gone
		if (canvas.level == 0 && this.activeCount() == 0) {
			// Only units never destroyed wake; once all are dead this loop finds nothing and runs
			// harmlessly each frame.
			for (int i = 0; i < this.slots.length; i++) {
				if (this.killed[i] == 0) {
					this.slots[i][0] = 1;
				}
			}
		}
	}

	// the running battle's frame: moves, fire, shells, hits and the events that the units raise
	private void fight(BattleCanvas canvas, PlayerTank tank) {
		// Losing the fuel truck clears fuelHintDone, and no unit moves or turns until it is set
		// again.
		if (tank.fuelHintDone) {
			this.moveUnits();
		}

		for (int i = 0; i < this.slots.length; i++) {
			int[] slot = this.slots[i];
			if (slot[0] == 1) {
				if (slot[7] > 0) {
					--slot[7];
				}

				// a unit fires only from the screen, where the player sees it
				if (tank.supplyHintDone && KIND_ARMED[slot[4]] == 1 && slot[7] == 0 && slot[10] == 0
						&& this.facesTank(slot) && this.inView(slot)) {
					slot[7] = RELOAD;
					slot[10] = slot[6];
					slot[11] = SHELL_RANGE;
					// Muzzle offsets for a 36x38 unit and a 7x7 shell: 8 out on the left or top,
					// at the width or height on the right or bottom, and about centred across (14,
					// 15).
					slot[8] = slot[6] == 3 ? slot[1] - 8 : slot[6] == 4 ? slot[1] + 36 : slot[1] + 14;
					slot[9] = slot[6] == 1 ? slot[2] - 8 : slot[6] == 2 ? slot[2] + 38 : slot[2] + 15;
				}

				// Setting shellRange to 0 ends the tank's shell at the first unit hit, so units
				// later in the loop cannot also be hit this frame.
				if (tank.shellRange > 0 && BattleRenderer.overlaps(tank.shellX, tank.shellY, 7, 7, slot[1], slot[2], 35, 37)) {
					tank.shellRange = 0;
					this.explode(tank.shellX - 15, tank.shellY - 15);
					// Kinds 2-5 have 2 hp and take two shells.
					if (--slot[5] <= 0) {
						slot[0] = 0;
						tank.destroyEnemy(i);
						// killCounts is kept here; destroyEnemy leaves it alone.
						canvas.killCounts[slot[4]][0]++;
					}
				}
			}

			// Outside the active check, so a destroyed unit's last shell still flies on.
			this.flyShell(i, tank);
		}

		if (canvas.level == 5 && canvas.refreshLimit > 0) {
			--canvas.refreshLimit;
		}

		for (int i = 0; i < this.slots.length; i++) {
			if (this.slots[i][0] == 1 && this.inView(this.slots[i])) {
				// the heavy tank's arrival in training
				if (canvas.level == 0 && canvas.bigTankTalkPending && this.slots[i][4] >= 4) {
					canvas.screenState = 21;
				}

				// meeting the fuel convoy (unit 7) on level 2, once
				if (canvas.level == 2 && i == 7 && !canvas.convoyMet) {
					// convoyMet is set before the scene so the meeting is raised only once.
					canvas.convoyMet = true;
					canvas.screenState = 29;
				}
			}
		}
	}

	/**
	 * Called each frame while the full radar shows: the units move on, and nothing fires.
	 */
	public void updateRadar() {
		if (this.renderer.playerTank.fuelHintDone) {
			this.moveUnits();
		}
	}

	// Units in state 1 line up with the tank on the nearer axis and then close in; units in state
	// 2 hold and turn to it. Tiles, the tank and other units block their moves.
	private void moveUnits() {
		PlayerTank tank = this.renderer.playerTank;
		for (int i = 0; i < this.slots.length; i++) {
			int[] slot = this.slots[i];
			int dx = tank.x - slot[1];
			int dy = tank.y - slot[2];
			int adx = Math.abs(dx);
			int ady = Math.abs(dy);
			// Units out of sight neither move nor turn.
			if (slot[0] != 1 || adx >= SIGHT_X || ady >= SIGHT_Y) {
				continue;
			}

			int speed = KIND_SPEED[slot[4]];
			// across closes the smaller gap and along the larger; dx 50, dy -200 gives across 4
			// (right) and along 1 (up).
			int across = adx <= ady ? (dx > 0 ? 4 : 3) : (dy > 0 ? 2 : 1);
			int along = adx <= ady ? (dy > 0 ? 2 : 1) : (dx > 0 ? 4 : 3);
			// Within one step on the smaller axis counts as lined up.
			boolean linedUp = Math.min(adx, ady) <= speed;
			if (slot[3] != 1) {
				slot[6] = linedUp ? along : (adx > ady ? (dx > 0 ? 4 : 3) : (dy > 0 ? 2 : 1));
			} else if (!linedUp) {
				// A unit blocked sideways tries to close in instead.
				if (!this.step(i, across, speed)) {
					this.step(i, along, speed);
				}
			} else if (Math.max(adx, ady) > 120) {
				this.step(i, along, speed);
			} else {
				slot[6] = along;
			}
		}
	}

	// moves unit i one step that way and faces it there, unless blocked
	private boolean step(int i, int direction, int speed) {
		int[] slot = this.slots[i];
		int x = slot[1] + (direction == 3 ? -speed : direction == 4 ? speed : 0);
		int y = slot[2] + (direction == 1 ? -speed : direction == 2 ? speed : 0);
		// The unit turns even when the step is blocked, so a stuck unit still faces its way.
		slot[6] = direction;
		// Tiles are tested with the 36x38 sprite box, the tank and units with 35x37.
		if (this.renderer.level.blocks(x, y, 36, 38) || this.hitsAt(x, y)
				|| this.otherUnitAt(i, x, y, 35, 37)) {
			return false;
		}

		slot[1] = x;
		slot[2] = y;
		return true;
	}

	// whether an active unit other than unit i overlaps the box at (x, y)
	private boolean otherUnitAt(int i, int x, int y, int width, int height) {
		for (int n = 0; n < this.slots.length; n++) {
			if (n != i && this.slots[n][0] == 1
					&& BattleRenderer.overlaps(x, y, width, height, this.slots[n][1], this.slots[n][2], 35, 37)) {
				return true;
			}
		}

		return false;
	}

	// whether the unit faces the tank, lined up with it and within a shell's range
	private boolean facesTank(int[] slot) {
		PlayerTank tank = this.renderer.playerTank;
		int dx = tank.x - slot[1];
		int dy = tank.y - slot[2];
		// Up to 18 pixels off horizontally (19 vertically) still counts as lined up.
		if (Math.abs(dx) <= 18) {
			return slot[6] == 1 && dy < 0 && -dy < SHELL_RANGE || slot[6] == 2 && dy > 0 && dy < SHELL_RANGE;
		}

		if (Math.abs(dy) <= 19) {
			return slot[6] == 3 && dx < 0 && -dx < SHELL_RANGE || slot[6] == 4 && dx > 0 && dx < SHELL_RANGE;
		}

		return false;
	}

	// unit i's shell flies on until rock, another unit, the tank or the end of its range
	private void flyShell(int i, PlayerTank tank) {
		int[] slot = this.slots[i];
		if (slot[10] == 0) {
			return;
		}

		slot[8] += slot[10] == 3 ? -SHELL_SPEED : slot[10] == 4 ? SHELL_SPEED : 0;
		slot[9] += slot[10] == 1 ? -SHELL_SPEED : slot[10] == 2 ? SHELL_SPEED : 0;
		// At 6 pixels a frame a shell's 180 pixels last 30 frames.
		slot[11] -= SHELL_SPEED;
		boolean hit = BattleRenderer.overlaps(slot[8], slot[9], 7, 7, tank.x, tank.y, 35, 37);
		if (hit) {
			--tank.hp;
		}

		if (hit || slot[11] <= 0 || this.renderer.level.stopsShell(slot[8] + 4, slot[9] + 4)
				|| this.otherUnitAt(i, slot[8], slot[9], 7, 7)) {
			slot[10] = 0;
			this.explode(slot[8] - 15, slot[9] - 15);
		}
	}

	private int activeCount() {
		int count = 0;
		for (int i = 0; i < this.slots.length; i++) {
			// Field 0 holds only 0 or 1, so the sum is the number of active units.
			count += this.slots[i][0];
		}

		return count;
	}

	private boolean inView(int[] slot) {
		return BattleRenderer.overlaps(slot[1], slot[2], 35, 37, this.renderer.scrollX,
				this.renderer.scrollY, 239, 319);
	}

	// starts an explosion with its top-left at (x, y)
	void explode(int x, int y) {
		// With all 8 explosion slots busy, a new explosion is dropped.
		for (int i = 0; i < this.blasts.length; i++) {
			if (this.blasts[i][2] == 0) {
				this.blasts[i][0] = x;
				this.blasts[i][1] = y;
				this.blasts[i][2] = 10;
				return;
			}
		}
	}

	/**
	 * Whether a unit's box at (x, y) overlaps the tank's.
	 */
	public boolean hitsAt(int x, int y) {
		PlayerTank tank = this.renderer.playerTank;
		return BattleRenderer.overlaps(tank.x, tank.y, 35, 37, x, y, 35, 37);
	}

	/**
	 * Whether a unit whose field 0 holds this value stands in the tank's way: only an active one
	 * (1) does.
	 */
	public boolean isBlocking(int active) {
		return active == 1;
	}

	public void draw(Graphics g) {
		for (int i = 0; i < this.slots.length; i++) {
			int[] slot = this.slots[i];
			if (slot[0] == 1) {
				this.renderer.drawSpriteShorts(g, this.images[slot[4]], slot[1] - this.renderer.scrollX,
						slot[2] - this.renderer.scrollY, this.frames[slot[6] - 1], 20);
			}
		}
	}

	/**
	 * The shells in flight, the tank's and the units', and the explosions.
	 */
	public void drawEffects(Graphics g) {
		BattleCanvas canvas = this.renderer.canvas;
		PlayerTank tank = this.renderer.playerTank;
		if (tank.shellRange > 0) {
			g.drawImage(canvas.playerBulletImage, tank.shellX - this.renderer.scrollX, tank.shellY - this.renderer.scrollY, 20);
		}

		for (int i = 0; i < this.slots.length; i++) {
			if (this.slots[i][10] != 0) {
				g.drawImage(canvas.playerBulletImage, this.slots[i][8] - this.renderer.scrollX,
						this.slots[i][9] - this.renderer.scrollY, 20);
			}
		}

		for (int i = 0; i < this.blasts.length; i++) {
			if (this.blasts[i][2] > 0) {
				this.renderer.drawSpriteShorts(g, canvas.bulletBombImage, this.blasts[i][0] - this.renderer.scrollX,
						this.blasts[i][1] - this.renderer.scrollY, canvas.spriteRects[(10 - this.blasts[i][2]) / 2], 20);
			}
		}
	}
}
