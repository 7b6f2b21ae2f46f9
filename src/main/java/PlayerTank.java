import javax.microedition.lcdui.Graphics;

/**
 * The player's tank: driving, the charged shot and its kick-back, the shell in flight, hp, and the
 * story events that the tank's kills and losses raise.
 */
public final class PlayerTank {

	// start of levels 0-7, the top-left of the tank in map pixels
	private static final short[][] START = { { 282, 500 }, { 330, 1080 }, { 120, 1560 },
			{ 504, 1540 }, { 456, 624 }, { 330, 600 }, { 504, 1000 }, { 504, 700 } };

	// pixels driven per frame
	private static final int SPEED = 4;

	// pixels a shell flies per frame
	private static final int SHELL_SPEED = 12;

	// extra frames of cooldown to reload once the last of the shells is fired
	private static final int RELOAD = 100;

	BattleRenderer renderer;

	public int x;

	public int y;

	// 1 up, 2 down, 3 left, 4 right
	public int direction = 1;

	// 1-4 driving that way, 5 standing, 6 the kick-back after a shot
	public int state = 5;

	public int speedV = 0;

	public int speedH = 0;

	public int step = 4;

	public int stopX = 0;

	public int stopY = 0;

	public int scrollStep = 4;

	public int bounce = 0;

	public boolean canMove = true;

	public boolean canFire = true;

	public boolean charging = false;

	public int charge = 0;

	public int cooldown = 0;

	public int shells = 10;

	public boolean gaugeVisible = false;

	public boolean gaugeActive = false;

	public int gaugeLevel = 0;

	public int hp = 10;

	public int killCount = 0;

	public boolean supplyHintDone = true;

	public boolean fuelHintDone = true;

	public int talkStage = 0;

	// 0 while the first tank fights; the scene of its catching fire (28) hands over to 1
	public int tankType = 0;

	// four 36x38 frames side by side, up, down, left, right: player.png, tank_0..3.png and the
	// enemy sheets
	public short[][] tankFrames = { { 0, 0, 36, 38 }, { 36, 0, 36, 38 },
			{ 72, 0, 36, 38 }, { 108, 0, 36, 38 } };

	public short[][] carFrames = this.tankFrames;

	public short[][] truckFrames = this.tankFrames;

	// six 24x24 flames side by side in enemybomb.png
	public short[][] fireFrames = { { 0, 0, 24, 24 }, { 24, 0, 24, 24 }, { 48, 0, 24, 24 },
			{ 72, 0, 24, 24 }, { 96, 0, 24, 24 }, { 120, 0, 24, 24 } };

	// the shell in flight: its top-left, direction and the distance left (0: none)
	int shellX;

	int shellY;

	int shellDirection;

	int shellRange = 0;

	public PlayerTank(BattleRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Places the tank at the level's start with the view over it, ready to fight.
	 */
	public void reset() {
		int level = this.renderer.canvas.level;
		int tileSize = this.renderer.level.tileSize;
		this.x = START[level][0];
		this.y = START[level][1];
		// The view centres on the tank (x + 18 of a 36-wide box, less half of 240) and is clamped
		// to the map. On level 0, y 500 gives 359, capped at 600 - 320 = 280.
		this.renderer.scrollX = (short) Math.max(0, Math.min(this.x + 18 - 120,
				LevelData.mapSizes[level][1] * tileSize - 240));
		this.renderer.scrollY = (short) Math.max(0, Math.min(this.y + 19 - 160,
				LevelData.mapSizes[level][0] * tileSize - 320));
		this.direction = 1;
		this.state = 5;
		this.bounce = 0;
		this.speedV = 0;
		this.speedH = 0;
		this.hp = 10;
		this.shells = 10;
		this.charge = 0;
		this.charging = false;
		this.cooldown = 0;
		this.canFire = true;
		this.canMove = true;
		this.killCount = 0;
		this.supplyHintDone = true;
		this.fuelHintDone = true;
		this.talkStage = 0;
		this.shellRange = 0;
		if (level == 0) {
			// Only training brings back the first tank; later levels keep the second once the
			// first has burned.
			this.tankType = 0;
		}
	}

	/**
	 * One battle frame: the drive, the kick-back, charge and cooldown, the shell's flight, and in
	 * the running battle the banter moving on and the loss of the last hp.
	 */
	public void update() {
		// The speeds are set again only by a step that moves, so they read 0 on any frame the tank
		// stands or is blocked.
		this.speedV = 0;
		this.speedH = 0;
		if (this.state >= 1 && this.state <= 4) {
			this.drive();
		} else if (this.state == 6 && ++this.bounce >= 3) {
			this.state = 5;
		}

		if (this.charging) {
			// The charge stops at 30, and cooldown does not run while charging.
			if (this.charge < 30) {
				++this.charge;
			}
		} else {
			if (this.cooldown > 0) {
				--this.cooldown;
			}

			// An empty magazine refills once the cooldown is over.
			if (this.cooldown == 0 && this.shells == 0) {
				this.shells = 10;
			}

			this.canFire = this.cooldown == 0 && this.shells > 0;
		}

		this.gaugeVisible = this.charging;
		this.gaugeActive = this.canFire;
		this.gaugeLevel = this.charge;
		BattleCanvas canvas = this.renderer.canvas;
		if (canvas.screenState != 4) {
			return;
		}

		if (this.shellRange > 0) {
			this.shellX += this.shellDirection == 3 ? -SHELL_SPEED : this.shellDirection == 4 ? SHELL_SPEED : 0;
			this.shellY += this.shellDirection == 1 ? -SHELL_SPEED : this.shellDirection == 2 ? SHELL_SPEED : 0;
			this.shellRange -= SHELL_SPEED;
			// The shell is tested at the centre of its 7x7 box.
			if (this.renderer.level.stopsShell(this.shellX + 4, this.shellY + 4) || this.shellRange <= 0) {
				this.shellRange = 0;
				this.renderer.enemies.explode(this.shellX - 15, this.shellY - 15);
			}
		}

		// each training banter moves on once it has been shown (see destroyEnemy)
		if (this.talkStage == 0 && this.killCount > 0 || this.talkStage == 2) {
			++this.talkStage;
		}

		// Losing the last hp ends training (25), sets the first tank burning (28), and with the
		// second tank ends the battle (15).
		if (this.hp <= 0) {
			if (canvas.level == 0) {
				canvas.menuIndex = 0;
				canvas.screenState = 25;
			} else if (this.tankType == 0) {
				this.tankType = 1;
				canvas.screenState = 28;
			} else {
				canvas.menuIndex = 0;
				canvas.screenState = 15;
			}
		}
	}

	// drives one step the way the state says, unless tiles, the map's end or an enemy block it
	private void drive() {
		int oldX = this.x;
		int oldY = this.y;
		boolean blocked;
		if (this.state == 1) {
			this.y -= SPEED;
			// Only the 4-pixel strip the tank moves into is tested; for a move down that strip
			// starts at the old bottom edge, oldY + 38.
			blocked = this.renderer.level.blocks(this.x, this.y, 36, SPEED);
		} else if (this.state == 2) {
			this.y += SPEED;
			blocked = this.renderer.level.blocks(this.x, oldY + 38, 36, SPEED);
		} else if (this.state == 3) {
			this.x -= SPEED;
			blocked = this.renderer.level.blocks(this.x, this.y, SPEED, 38);
		} else {
			this.x += SPEED;
			blocked = this.renderer.level.blocks(oldX + 36, this.y, SPEED, 38);
		}

		// a unit already on the tank (training's heavy tank wakes where it stands) lets it drive off
		Enemies enemies = this.renderer.enemies;
		for (int i = 0; i < enemies.slots.length && !blocked; i++) {
			blocked = enemies.isBlocking(enemies.slots[i][0])
					&& enemies.hitsAt(enemies.slots[i][1], enemies.slots[i][2])
					&& !BattleRenderer.overlaps(oldX, oldY, 35, 37, enemies.slots[i][1], enemies.slots[i][2], 35, 37);
		}

		if (blocked) {
			// A blocked move puts the tank back exactly where it was.
			this.x = oldX;
			this.y = oldY;
		} else if (this.state <= 2) {
			this.speedV = SPEED;
		} else {
			this.speedH = SPEED;
		}
	}

	/**
	 * Launches a shell from the muzzle the way the tank faces; the charge of the shot (shotCharge)
	 * lengthens its range.
	 */
	public void fire() {
		this.shellDirection = this.direction;
		this.shellX = this.direction == 3 ? this.x - 8 : this.direction == 4 ? this.x + 36 : this.x + 14;
		this.shellY = this.direction == 1 ? this.y - 8 : this.direction == 2 ? this.y + 38 : this.y + 15;
		// An uncharged shot flies 96 pixels; a full charge of 30 gives 96 + 180 = 276.
		this.shellRange = 96 + this.renderer.canvas.shotCharge * 6;
		if (--this.shells == 0) {
			// RELOAD is added only when the last shell is fired.
			this.cooldown += RELOAD;
		}
	}

	/**
	 * Finishes unit i's destruction: the enemy bar, the explosion, the kill and what the unit's
	 * kind sets off. killCounts is counted by the caller.
	 */
	public void destroyEnemy(int i) {
		Enemies enemies = this.renderer.enemies;
		BattleCanvas canvas = this.renderer.canvas;
		enemies.killed[i] = 1;
		enemies.explode(enemies.slots[i][1], enemies.slots[i][2]);
		++this.killCount;
		switch (enemies.slots[i][4]) {
		case 6:
			enemies.commCarAlive = false;
			if (canvas.level == 1) {
				canvas.screenState = 27;
			}
			break;
		case 7:
			this.fuelHintDone = false;
			break;
		case 8:
			this.supplyHintDone = false;
			break;
		default:
			break;
		}

		// the first two kills of training each raise a banter: talkStage 0, then 2
		if (canvas.level == 0 && this.talkStage < 2) {
			// The first kill leaves 0 * 2 = 0 and update then makes it 1; the second kill gives 1
			// * 2 = 2, then 3, which ends the banter.
			this.talkStage *= 2;
			canvas.screenState = 20;
		}
	}

	public void drawTank(Graphics g) {
		this.renderer.drawSpriteShorts(g, this.renderer.canvas.playerImage, this.x - this.renderer.scrollX,
				this.y - this.renderer.scrollY, this.tankFrames[this.direction - 1], 20);
	}

	/**
	 * The shot's flash at the muzzle while it lasts, and the hp bar at the top right.
	 */
	public void drawTurret(Graphics g) {
		BattleCanvas canvas = this.renderer.canvas;
		if (canvas.muzzleFlash) {
			g.drawImage(canvas.effectImages[this.direction - 1],
					this.x + 18 - this.renderer.scrollX + (this.direction == 3 ? -22 : this.direction == 4 ? 22 : 0),
					this.y + 19 - this.renderer.scrollY + (this.direction == 1 ? -23 : this.direction == 2 ? 23 : 0),
					Graphics.HCENTER | Graphics.VCENTER);
		}

		g.drawImage(canvas.bloodImages[1], 233, 5, Graphics.TOP | Graphics.RIGHT);
		// The clip keeps hp tenths of the bar: hp 7 shows 7/10 of its width, and max keeps the
		// width from going negative.
		g.setClip(233 - canvas.bloodImages[1].getWidth() + 1, 6,
				canvas.bloodImages[2].getWidth() * Math.max(this.hp, 0) / 10, canvas.bloodImages[2].getHeight());
		g.drawImage(canvas.bloodImages[2], 233 - canvas.bloodImages[1].getWidth() + 1, 6, 20);
		// The clip goes back to the full screen for later drawing.
		g.setClip(0, 0, 240, 320);
	}
}
