import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: the logo for a moment, then, when asked to, whether to play music (left soft
 * key on, right soft key off). Either answer finishes the splash.
 */
public final class SplashScreen {

	// frames the logo stays before the question
	private static final int LOGO_FRAMES = 30;

	public boolean soundEnabled = false;

	private int width;

	private int height;

	private boolean askSound;

	private Image logoImage;

	private int tick = 0;

	private boolean finished = false;

	public SplashScreen(int width, int height, boolean askSound) {
		this.width = width;
		this.height = height;
		this.askSound = askSound;
		this.logoImage = BattleRenderer.loadImage("/logo.png");
	}

	public void draw(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.width, this.height);
		// tick advances only when drawn, so the logo's time follows the repaint rate.
		if (this.tick < LOGO_FRAMES) {
			++this.tick;
			if (this.logoImage != null) {
				g.drawImage(this.logoImage, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
			}

			// Without the question the splash ends on the logo's last frame.
			this.finished = this.tick == LOGO_FRAMES && !this.askSound;
			return;
		}

		// drawn as screen 26 draws the same question
		g.setColor(255, 0, 0);
		Font defaultFont = Font.getDefaultFont();
		int stringWidth = defaultFont.stringWidth("开");
		int height = defaultFont.getHeight();
		// 17 is HCENTER | TOP, and an anchor of 0 means TOP | LEFT.
		g.drawString("是否开启音乐", this.width / 2, this.height / 2 - height / 2, 17);
		g.drawString("开", 10, this.height - 5 - height, 0);
		g.drawString("关", this.width - 10 - stringWidth, this.height - 5 - height, 0);
	}

	public boolean isFinished() {
		return this.finished;
	}

	public void release() {
		this.logoImage = null;
	}

	public void onLeftSoftKey() {
		this.answer(true);
	}

	public void onRightSoftKey() {
		this.answer(false);
	}

	// the soft keys answer only once the question shows
	private void answer(boolean sound) {
		// Soft keys pressed while the logo shows are ignored.
		if (this.tick == LOGO_FRAMES && this.askSound) {
			this.soundEnabled = sound;
			this.finished = true;
		}
	}
}
