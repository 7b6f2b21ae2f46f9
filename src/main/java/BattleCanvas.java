/*
 * Runs every screen of the game as a state machine on one MIDP Canvas. paint draws whatever
 * screenState names and also advances that state's timers, while keyPressed and keyReleased change
 * the state, so the state numbers are the only link between screens. Startup passes through the
 * splash (0), incremental loading (2), the cut-scene (16) and the title (3, or 12 with a saved
 * game). A stage loads in 13, shows its sign in 18, runs in 4 through BattleRenderer, and passes
 * through dialogue states, a curtain (43) and the report (19) before state 15 picks the next
 * level. Dialogues are paired text and side arrays paged two lines at a time through dialogIndex,
 * and kill counts feed an honour score that carries across stages in baseScore.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All coordinates assume a 240x320 screen: the literals 240 and 320, and 120 and 160 as the
 * centre, appear throughout the drawing and clipping code.
 */
public final class BattleCanvas extends Canvas {

	/**
	 * Passed to TankBattle.openUrl just before TankBattle.quit, from title slot 4, saved-game slot
	 * 4 and key -6 on the exit screen.
	 */
	private String downloadUrl = "http://games.example/go/more";
	/**
	 * Created in the constructor and drawn only in state 0. Once it reports finished it is
	 * released, and its soundEnabled flag decides whether music starts.
	 */
	private SplashScreen splashScreen = null;

	/**
	 * Loaded on first use by state 101. If loading fails, that screen shows only the black
	 * background and no 是/否 labels.
	 */
	private Image exitImage = null;
	protected boolean pickupShown = false;
	protected boolean rescueShown = false;
	protected boolean ambushAsked = false;
	protected boolean convoyMet = false;
	/**
	 * Set by the first option of either choice dialogue (states 29 and 30). Once it is set, the
	 * second option of the state-30 choice also yields the retreat objective.
	 */
	protected boolean attackChosen = false;
	// current screen; 4 is the running battle
	protected byte screenState = 0;
	// option chosen in the two-way dialogues
	private boolean firstOption = true;
	public short refreshLimit = 1000;
	public boolean level5ReservesWoken = false;
	public boolean level6ReservesWoken = false;

	/**
	 * Current stage index, 0 to 7. Stages are played in the order 0, 1, 2, then 5 or 6, then 4, 3
	 * and 7 (see state 15 in paint), so the number on the stage sign is not always level + 1.
	 */
	public byte level = 0;

	/**
	 * Strip of menu labels. drawIntro clips it to one eleventh of its height and shifts it up 14
	 * px per menu slot, so each slot shows one row of the strip.
	 */
	private Image letterImage;

	/**
	 * Index 1 is drawn left of the menu label and index 0 right of it. The width of
	 * arrowImages[slideDir] also adds to how far a slide travels.
	 */
	private Image[] arrowImages = new Image[2];

	/**
	 * loadBarImage, loadTextImage and logoImage are created in the constructor because drawLoading
	 * draws them before it loads anything. They are set to null once loading finishes.
	 */
	private Image loadBarImage;

	private Image loadTextImage;

	private Image logoImage;

	/**
	 * Cursor beside the music options on the settings screen. It is loaded during startup and by
	 * loadTitleImages, and dropped by releaseTitleImages.
	 */
	private Image handImage;

	/**
	 * Only its size is read here: keyReleased uses its height and a quarter of its width as the
	 * tank's extent when testing map tiles.
	 */
	Image playerImage;

	/**
	 * Portraits indexed by a dialogue side value: 0 and 2 are drawn at the left edge, 1 at the
	 * right edge.
	 */
	private Image[] characterImages = new Image[3];

	/**
	 * Its width and height position the dialogue text, the choice underline and the honour line on
	 * the report.
	 */
	private Image dialogBoxImage;

	/**
	 * Sheet of 38x38 blast frames cut by spriteRects, used by the explosions of state 31.
	 */
	Image bulletBombImage;

	/**
	 * Stage sign; its height sets the resting point of the drop animation in state 18.
	 */
	private Image signImage;

	private Image gameOverImage;

	Image playerBulletImage;

	/**
	 * Overlay sheets for drawSpeaker, one per side. drawStoryScroll sets all three to null.
	 */
	Image[] speakerImages = new Image[3];

	/**
	 * Sheet whose cells come from playerTank.fireFrames, used for the burning spots of state 31.
	 */
	Image enemyBombImage;

	Image[] traceImages = new Image[2];

	Image[] effectImages = new Image[4];

	Image[] fogUpImages = new Image[4];

	Image[] fogDownImages = new Image[4];

	Image[] fogLeftImages = new Image[4];

	Image[] fogRightImages = new Image[4];

	/**
	 * In drawIntro phase 2 it is revealed one character width at a time by widening a clip.
	 */
	private Image titleImage;

	/**
	 * Player vehicle sheets drawn beside the kill counts on the report: index 0 with tankFrames, 2
	 * with carFrames and 3 with truckFrames.
	 */
	Image[] tankImages = new Image[4];

	/**
	 * Sheet of badges, titles and small cells that rankRects cuts for report page 4.
	 */
	private Image rankImage;

	private Image sandTableImage;

	private Image sandTableBackImage;

	/**
	 * Per-stage overlays for the sand table; which ones appear, and where, depends on level.
	 */
	private Image[] lineImages = new Image[6];

	Image[] bloodImages = new Image[3];

	Image trackImage;

	/**
	 * Drawn together with flareImages by drawMarker in states 41 and 42.
	 */
	Image flareImage;

	Image[] flareImages = new Image[2];

	Image[] enemyBarImages = new Image[2];

	Image greenLineImage;

	/**
	 * Shared cursor and counter whose meaning depends on screenState: menu slot in 3, 5 and 12,
	 * help page in 6, frame counter in the load screen (13), the curtains (15, 43) and the
	 * game-over wipe (10), and scroll offset of the story (11). Transitions set it before entering
	 * a state that reads it, so a new path into such a state must set it too.
	 */
	public short menuIndex = 0;

	/**
	 * Counts the resources drawLoading has processed. It reaches loadTotal after 24 steps: three
	 * single images, two arrows, the hand, 13 cut-scene images, three portraits, the dialogue box
	 * and the player sheet.
	 */
	private short loadProgress = 0;

	private short loadTotal = 24;

	/**
	 * Created once in the constructor from a bundled MIDI resource and set to loop. It stays null
	 * if creation fails.
	 */
	private Player musicPlayer = null;

	/**
	 * Whether music should play. updateMusic starts or stops the player to match, and leaving the
	 * pause restarts it only when this is set.
	 */
	private boolean musicPlaying = false;

	/**
	 * Set when the player leaves a battle for the menu through state 102. While it is set, the
	 * menu runs as state 12 with a continue slot and the loaded battle is kept.
	 */
	private boolean hasSavedGame = false;

	/**
	 * Cycles 0 to 5 in states 3 and 12. drawIntro turns ticks 1, 3 and 5 into arrow offsets 4, 0
	 * and 2.
	 */
	private byte animTick = 0;

	private short animOffset = 0;

	/**
	 * Cleared when the state-21 dialogue ends.
	 */
	public boolean bigTankTalkPending = true;

	/**
	 * Cleared when the state-22 dialogue ends; that same key press starts the curtain into the
	 * report.
	 */
	public boolean approvalPending = true;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * All dialogue geometry derives from this small system font: charWidth is the width of one CJK
	 * character and lineHeight is the line step.
	 */
	private int charWidth = this.font.stringWidth("波");

	private int lineHeight = this.font.getHeight();

	/**
	 * Owns playerTank, enemies and level. This canvas reads and writes their fields directly and
	 * hands the battle view to render or renderLayers.
	 */
	BattleRenderer game;

	/**
	 * Fixed to 320 in the constructor; most drawing code uses the literal 320 instead.
	 */
	private int screenHeight;

	/**
	 * Five 38x38 cells stacked vertically in bulletBombImage; state 31 picks the cell blastTicks %
	 * 5.
	 */
	public short[][] spriteRects = { { 0, 0, 38, 38 }, { 0, 38, 38, 38 },
			{ 0, 76, 38, 38 }, { 0, 114, 38, 38 }, { 0, 152, 38, 38 } };

	/**
	 * Set by hideNotify and cleared only on key -7. While it is set, paint draws the pause overlay
	 * and keyPressed ignores every other key.
	 */
	private boolean isPaused = false;

	/**
	 * Counter for the radar's blinking tank dot, running 0 to 6 in drawRadar.
	 */
	public int blinkTimer = 0;

	/**
	 * Diameter of the outermost radar ring. It grows 5 per frame and wraps from 1200 back to 500.
	 */
	public int radarRadius = 500;

	int hintOffset = 0;

	String[] hintLines;

	/**
	 * Objective flags for level 2. The choices in states 29 and 30 set subChoice and altChoice,
	 * and state 55 reads them.
	 */
	public int subChoice = 0;

	public int altChoice = 0;

	/**
	 * Chooses between the two level-3 objective texts in state 55.
	 */
	public boolean level3FirstStage = true;

	/**
	 * snowMissing and moonMissing pick the level-4 objective text in state 55. They are cleared
	 * when the dialogues of states 35 and 34 end.
	 */
	public boolean snowMissing = true;

	public boolean moonMissing = true;

	/**
	 * Menu slide state. slideOffset moves 10 px per frame while slideLeft or slideRight is set.
	 * slideDir chooses which arrow's width joins the travel distance. savedCursor keeps the slot
	 * shown before the slide and is updated when the slide ends.
	 */
	private int slideOffset = 0;

	private int slideDir = 0;

	private int savedCursor = 0;

	private boolean slideLeft = false;

	private boolean slideRight = false;

	/**
	 * Records whether the exit confirmation (8) was opened from the saved-game menu, so that key
	 * -7 returns to 12 rather than 3.
	 */
	private boolean fromMenuPending = false;

	/**
	 * Battle scroll saved when the state-31 explosion view moves the camera. It is restored when
	 * that view closes.
	 */
	private short savedX = 0;

	private short savedY = 0;

	public int shotCharge = 0;

	public boolean muzzleFlash = false;

	/**
	 * Page count, set by drawHelp on every draw and read by the help key handler to stop at the
	 * last page.
	 */
	private int pageCount;

	private int linesPerPage = 5;

	private String[] aboutLines;

	private String[] storyLines;

	/**
	 * Images 0 to 10 belong to the opening cut-scene and are dropped by unloadCgImages. Image 11
	 * is the title backdrop and 12 the title logo; loadTitleImages and releaseTitleImages handle
	 * those two.
	 */
	private Image[] cgImages = new Image[13];

	/**
	 * Frame counter of the cut-scene in state 16. drawIntro keeps counting it up to 85, and both
	 * skipping and finishing the cut-scene set it to 77.
	 */
	private int introTick = 0;

	private int introX = 0;

	private int introY = 0;

	/**
	 * Phase of the title logo in drawIntro: 0 and 1 alternate during the bounce, 2 reveals
	 * titleImage, and 3 holds it.
	 */
	private int introPhase = 0;

	/**
	 * Bounce speed in phases 0 and 1. It is reused as the reveal counter in phase 2 and as a
	 * free-running counter in phase 3.
	 */
	private int introSpeed = 35;

	/**
	 * Positions of cut-scene images 0, 1 and 2 during the first 40 frames of state 16.
	 */
	private int bgX = 0;

	private int bgY = 0;

	private int bgX2 = 0;

	private int bgY2 = 0;

	private int bgX3 = 0;

	private int bgY3 = 0;

	/**
	 * Three frames of cgImages[1], each 147 px wide, stacked at y 0, 111 and 228.
	 */
	private int[][] waveFrames = { { 0, 0, 147, 111 }, { 0, 111, 147, 117 },
			{ 0, 228, 147, 119 } };

	/**
	 * Drop-and-bounce state of the stage sign in state 18; the trace there shows how the two
	 * values move.
	 */
	int signPhase = 0;

	int signOffsetY = 0;

	/**
	 * Per-side frame counters for drawSpeaker. Dialogue key handlers reset all three on every page
	 * turn so the overlay starts over.
	 */
	private int speakerTickA = 0;

	/**
	 * Runs 0 to 40 and wraps. Sides 1 and 2 draw their second overlay frame when it is a multiple
	 * of 20.
	 */
	private int animClock = 0;

	private int speakerTickB = 0;

	private int speakerTickC = 0;

	/**
	 * Source rectangles in speakerImages: side 0 has one frame, sides 1 and 2 have two each.
	 */
	private short[][] speakerFramesA = { { 0, 0, 11, 6 } };

	private short[][] speakerFramesB = { { 0, 0, 14, 6 }, { 0, 6, 27, 11 } };

	private short[][] speakerFramesC = { { 0, 0, 19, 8 }, { 0, 8, 25, 14 } };

	/**
	 * Page of the battle report in state 19: pages 0 to 3 count up kills, 4 shows the rank and 5
	 * the sand table. Reaching 6 leaves the report.
	 */
	int reportPage = 0;

	/**
	 * scoreCounter is the honour value shown. It counts up 3 per frame toward the running total,
	 * and baseScore holds the total from earlier stages.
	 */
	int scoreCounter = 0;

	int baseScore = 0;

	/**
	 * Kill tallies per enemy kind, one value per row. The report pairs rows 0-1, 2-3 and 4-5 as
	 * light, medium and heavy tanks, worth 20, 30 and 40 points each. Rows 6, 7 and 8 are the
	 * communication, fuel and supply vehicles in the report labels, worth 50 each.
	 */
	public short[][] killCounts = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 0 }, { 0 }, { 0 } };

	/**
	 * Right edge of the sliding rank badge. It grows 10 px per frame until the badge's left edge
	 * reaches the centred position.
	 */
	int rankX = 0;

	/**
	 * Cells of rankImage: 0 to 2 are the three badges, 3 to 11 the titles of the nine score bands
	 * in order, and 15 a 17x17 cell drawn one to three times depending on the band.
	 */
	private short[][] rankRects = { { 0, 0, 143, 52 }, { 0, 52, 143, 51 },
			{ 0, 103, 143, 52 }, { 0, 155, 64, 17 }, { 0, 172, 64, 16 },
			{ 0, 188, 64, 15 }, { 0, 203, 64, 16 }, { 0, 219, 64, 17 },
			{ 0, 236, 64, 15 }, { 64, 155, 143, 17 }, { 64, 172, 143, 16 },
			{ 64, 188, 143, 15 }, { 64, 203, 98, 17 }, { 64, 220, 98, 15 },
			{ 64, 235, 143, 16 }, { 104, 209, 17, 17 } };

	private boolean dialogueDone = true;

	/**
	 * Index of the first line on the current two-line page. It moves in steps of 2 and is reset to
	 * 0 whenever a dialogue ends.
	 */
	int dialogIndex = 0;

	/**
	 * Set once the sand-table briefing on report page 5 has been paged through. State 22 clears it
	 * before the next report.
	 */
	public boolean dialogFinished = false;

	/**
	 * Dialogue texts come in pairs of arrays: lines[i] and lines[i + 1] form one page, and
	 * sides[i][0] picks that page's layout in drawDialogue. Both arrays therefore need the same
	 * even length.
	 */
	private String[] commanderIntroText = { "呼叫总部，月", "已经进入预定阵",
			"地，请指示。", "", "总部收到，月", "请在空军轰炸后", "发起攻击。", "",
			"全体注意！一组", "二组待我消灭通", "讯车后发起全面", "进攻三组迂回包",
			"抄切断敌人后路", "", "我与你一起去吧", "", "服从命令", "", "雪莹明白", "" };

	private short[][] commanderIntroSides = { { 1 }, { 1 }, { 1 }, { 1 },
			{ 0 }, { 0 }, { 0 }, { 0 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 },
			{ 1 }, { 2 }, { 2 }, { 1 }, { 1 }, { 2 }, { 2 } };

	private String[] firstFieldText = { "一小组外围准备", "接应，雪莹与我",
			"进入丛林侦察。", "" };

	private short[][] firstFieldSides = { { 1 }, { 1 }, { 1 }, { 1 } };

	private String[] armoryText = { "月，今夜你带领", "自行火炮营秘密",
			"潜入加莱河南岸", "对北岸工事进行", "毁灭性轰击", "", "月明白", "",
			"雪莹带领攻击战", "队潜伏艾尔丛林", "待天亮对科特要", "塞发起总攻。",
			"雪莹明白", "" };

	private short[][] armorySides = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 1 }, { 1 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2 }, { 2 } };

	private String[] tankTrainText = { "钢铁联盟的", "勇士们，", "到跟暮色",
			"团伙算总帐", "的时候了", "", "这一刻终于", "到来了。", "冲吧”",
			"" };

	private short[][] tankTrainSides = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 0 }, { 2 }, { 2 }, { 1 }, { 1 } };

	private String[] rescueText = { "雪莹，解救月一", "定要小心，我会", "派直升机配合你",
			"的。", "雪莹明白", "" };

	private short[][] rescueSides = { { 0 }, { 0 }, { 0 }, { 0 }, { 2 },
			{ 2 } };

	private String[] moonRescueText = { "月，解救雪莹一", "定要小心，我会",
			"派直升机配合你", "的。", "月明白", "" };

	private short[][] moonRescueSides = { { 0 }, { 0 }, { 0 }, { 0 }, { 1 },
			{ 1 } };

	private String[] trainingIntroText = { "欢迎来到训练营", "我是你的教官，",
			"在这里我将教你", "如何驾驭这些大", "家伙", "", "教官，如何才能", "通过考核？",
			"很简单，驾驶坦", "克消灭至少三辆", "敌方不同型号的", "坦克。", "太简单了吧。",
			"", "年轻人，记住！", "", "你们将使用轻型", "坦克", "我叫雪莹，是你",
			"的搭档~", "由雪莹来负责掩", "护你", "我不需要掩护", "看我的本领吧！" };

	private short[][] trainingIntroSides = { { 0 }, { 0 }, { 0 }, { 0 },
			{ 0 }, { 0 }, { 2 }, { 2 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 },
			{ 1 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2 }, { 2 }, { 0 }, { 0 },
			{ 1 }, { 1 } };

	private String[] missionBriefText = { "轮到我表现的", "时候了。" };

	private short[][] missionBriefSides = { { 1 }, { 1 } };

	private String[] techTalkText = { "我的技术不错", "吧~~", "别大意，",
			"小心上当" };

	private short[][] techTalkSides = { { 1 }, { 1 }, { 2 }, { 2 } };

	private String[] jokeText = { "这个家伙有点", "难对付。", "记住教官的话",
			"冷静、沉着" };

	private short[][] jokeSides = { { 1 }, { 1 }, { 2 }, { 2 } };

	private String[] bigTankText = { "居然还有这么大", "的家伙!!!!",
			"什么情况？", "", "重型坦克居然也", "有。" };

	private short[][] bigTankSides = { { 1 }, { 1 }, { 2 }, { 2 }, { 1 },
			{ 1 } };

	private String[] approvalText = { "恭喜通过考核,欢", "迎加入钢铁联盟" };

	private short[][] approvalSides = { { 0 }, { 0 } };

	private String[] apologyText = { "很抱歉月，你还", "需要再学习一段", "时间。", "" };

	private short[][] apologySides = { { 0 }, { 0 }, { 0 }, { 0 } };

	private String[] enemyWarnText = { "全体请注意！敌", "人与外界的通讯", "已经切断，迅速",
			"全歼敌人。", "冲速冲锋！！！", "" };

	private short[][] enemyWarnSides = { { 1 }, { 1 }, { 1 }, { 1 }, { 2 },
			{ 2 } };

	private String[] sniperText = { "雪莹请注意，月", "战车起火，暂时", "退出战斗，现在",
			"由你负责指挥全", "歼敌人。", "", "月你没有受伤吧", "???", "废话少说，指挥",
			"队伍。", "雪莹明白，全体", "进攻" };

	private short[][] sniperSides = { { 1 }, { 1 }, { 1 }, { 1 }, { 1 },
			{ 1 }, { 2 }, { 2 }, { 1 }, { 1 }, { 2 }, { 2 } };

	/**
	 * Entries 8 and 9 are the two option labels. Entries 10 to 15 are the reply to the first
	 * option and 16 to 17 the reply to the second, which keyPressed reaches by jumping 8 from the
	 * choice.
	 */
	private String[] sneakText = { "雪莹，我们把敌", "人的前线油料车", "队炸毁吧？",
			"", " 不行，我们的任", "务是侦察，这样", "太冒险了。", "", "炸毁", "继续侦察",
			"你太冲动了!", "敌人被惊动了，", "我们尽快撤回出", "发点。", "好吧", "",
			"听你的雪莹", "" };

	private short[][] sneakSides = { { 1 }, { 1 }, { 1 }, { 1 }, { 2 },
			{ 2 }, { 2 }, { 2 }, { 1 }, { 1 }, { 2 }, { 2 }, { 2 }, { 2 },
			{ 1 }, { 1 }, { 1 }, { 1 } };

	/**
	 * Same layout as sneakText: options at 8 and 9, the first option's reply at 10 to 15 and the
	 * second option's at 16 to 17.
	 */
	private String[] ambushText = { "雪莹，我们偷袭", "敌人的前线指挥", "部吧", "",
			" 不行，你难道又", "忘了，我们的任", "务是侦察吗？", "", "偷袭", "任务完成，撤退",
			"管不了那么多了", "先消灭敌人的指", "挥中枢再说", "", "你，你太冲动了", "——",
			"好吧，听你的绿", "光" };

	private short[][] ambushSides = { { 1 }, { 1 }, { 1 }, { 1 }, { 2 },
			{ 2 }, { 2 }, { 2 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 },
			{ 2 }, { 2 }, { 1 }, { 1 } };

	private String[] checkText = { "调查还未完毕", "不要贸然前进", "嗯",
			"我们回头仔细调查" };

	private short[][] checkSides = { { 1 }, { 1 }, { 2 }, { 2 } };

	private String[] blockText = { "月，我命令你在", "卡姆沙丘与艾尔", "森林之间建立阻",
			"击阵地，阻击敌", "人的进攻。", "", "是", "", "请问首长，我们", "需要阻击多长时",
			"间？", "", "2小时，2小时", "后迅速撤离阵地。", "明白", "" };

	private short[][] blockSides = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 1 }, { 1 }, { 2 }, { 2 }, { 2 }, { 2 }, { 0 }, { 0 }, { 1 },
			{ 1 } };

	private String[] attackText = { "月，我命令你迅", "速冲击艾尔丛林", "全歼残余之敌。", "",
			"月明白", "", "全体注意，一组", "跟我从左路进入", "丛林，二组跟绿", "光从右路进入丛",
			"林。5分钟后出", "发，战斗打响前", "保持无线电联络", "", "雪莹，明白", "" };

	private short[][] attackSides = { { 0 }, { 0 }, { 0 }, { 0 }, { 1 },
			{ 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 }, { 1 },
			{ 2 }, { 2 } };

	private String[] ambushRescueText = { "雪莹,我………", "我中了埋伏，你", "来继续完成任务",
			"", "月,月,月请", "回话。" };

	private short[][] ambushRescueSides = { { 1 }, { 1 }, { 1 }, { 1 },
			{ 2 }, { 2 } };

	private String[] rescueCallText = { "月,我………", "我中了埋伏，你", "来继续完成任务",
			"", "雪莹,雪莹,", "请回话。" };

	private short[][] rescueCallSides = { { 2 }, { 2 }, { 2 }, { 2 }, { 1 },
			{ 1 } };

	private String[] holdOnText = { "月,坚持住，我来", "救你了", "好不容易休息两", "天，又要干活了",
			"那你在这里呆着", "吧，我走了", "别，别啊", "", "还不赶快", "", "来啦", "" };

	private short[][] holdOnSides = { { 2 }, { 2 }, { 1 }, { 1 }, { 2 },
			{ 2 }, { 1 }, { 1 }, { 2 }, { 2 }, { 1 }, { 1 } };

	private String[] reinforceText = { "雪莹，我来救你", "你了", "这么慢", "",
			"嘿嘿", "走吧", "嗯", "" };

	private short[][] reinforceSides = { { 1 }, { 1 }, { 2 }, { 2 }, { 1 },
			{ 1 }, { 2 }, { 2 } };

	private String[] forestText = { "雪莹，丛林中还", "有隐藏的敌人，", "先把他们干掉", "",
			"雪莹明白", "" };

	private short[][] forestSides = { { 1 }, { 1 }, { 1 }, { 1 }, { 2 },
			{ 2 } };

	private String[] fireSweepText = { "全体自行火炮进", "入河岸丛林阵地", "待我将所有火力",
			"点坐标侦察出后", "再进行饱和性攻", "击。" };

	/**
	 * Only the first value of each row is read, so the second 1 has no effect on the layout.
	 */
	private short[][] fireSweepSides = { { 1, 1 }, { 1, 1 }, { 1, 1 },
			{ 1, 1 }, { 1, 1 }, { 1, 1 } };

	private String[] cleanupText = { "月,敌人清理", "得差不多了", "我们继续前进吧",
			"", "全军突击！", "" };

	private short[][] cleanupSides = { { 2 }, { 2 }, { 2 }, { 2 }, { 1 },
			{ 1 } };

	private String[] fireWatchText = { "火力侦察即可", "不要孤军深入", "了解", "" };

	private short[][] fireWatchSides = { { 0 }, { 0 }, { 1 }, { 1 } };

	private String[] headsUpText = { "月,头来救我们", "了", "你们快上来",
			"", "我们走", "" };

	private short[][] headsUpSides = { { 2 }, { 2 }, { 0 }, { 0 }, { 1 },
			{ 1 } };

	private String[] hurryText = { "头，你怎么才来", "", "少废话，快上来",
			"", "我们走", "" };

	private short[][] hurrySides = { { 1 }, { 1 }, { 0 }, { 0 }, { 2 },
			{ 2 } };

	private String[] reportText = { "报告月，敌人头", "目的直升机被我", "方击落，现逃往",
			"加莱河畔。", "雪莹你负责接应", "总部，我去消灭", "他。", "",
			"月 你可要小心啊", "，千万要冷静。", "放心吧，雪莹，", "我不会有事的。" };

	private short[][] reportSides = { { 2 }, { 2 }, { 2 }, { 2 }, { 1 },
			{ 1 }, { 1 }, { 1 }, { 2 }, { 2 }, { 1 }, { 1 } };

	/**
	 * Objective texts for state 55, opened with KEY_NUM1 in battle. All of them share statusSides,
	 * so they use the side-0 layout.
	 */
	String[] wipeOutLevel0Text = { "迅速全歼敌人", "" };

	private short[][] statusSides = { { 0 }, { 0 } };

	String[] convoyStopText = { "歼灭通讯车", "" };

	String[] wipeOutLevel1Text = { "迅速全歼敌人", "" };

	String[] scoutCollectText = { "侦察森林收集敌", "人详细情报" };

	String[] continueScoutText = { "继续侦察", "" };

	String[] retreatText = { "迅速撤退回到出", "发点" };

	String[] safeRetreatText = { "安全回到出发点", "" };

	String[] destroyForestText = { "消灭所有丛林中", "隐藏的敌人" };

	String[] destroyRiverText = { "迅速全歼河对岸", "的敌人" };

	String[] findMoonRescueText = { "寻找解救月", "" };

	String[] safeRetreatLevel4Text = { "安全回到出发点", "" };

	String[] findSnowRescueText = { "寻找解救雪莹", "" };

	private String[] safeRetreatSnowText = { "安全回到出发点", "" };

	String[] wipeOutLevel5Text = { "迅速全歼敌人", "" };

	String[] wipeOutLevel6Text = { "迅速全歼敌人", "" };

	String[] wipeOutLevel7Text = { "迅速全歼敌人", "" };

	/**
	 * Frame counters for the state-31 explosions. Starting at -1 makes the first drawn frame 0;
	 * after that each counter runs 0 to 40 and wraps. Only the first three flame entries and the
	 * first six blast entries are advanced.
	 */
	private byte[] flameTicks = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	private byte[] blastTicks = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	/**
	 * markerX and markerY are the flare's map position. markerDropTick counts the drop and
	 * flareTick alternates the flare frames.
	 */
	private int markerX = 0;

	private int markerY = 0;

	private byte markerDropTick = 0;

	private byte flareTick = 0;

	/**
	 * Sets up full-screen drawing, derives linesPerPage from the font, and creates the battle
	 * renderer and the music player. It also loads the three images the load screen needs, before
	 * state 0 shows the splash.
	 */
	public BattleCanvas() {
		this.setFullScreenMode(true);

		// Help lines per page are 280 px divided into lineHeight steps, minus 3: a 20 px line
		// height gives 14 - 3 = 11.
		this.linesPerPage = 280 / this.lineHeight - 3;

		this.game = new BattleRenderer(this);

		if (this.musicPlayer == null) {
			// Any failure while creating the player is ignored. The player then stays null and
			// setLoopCount is skipped.
			try {
				this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/kofKyo.mid"),
						"audio/midi");
			} catch (Exception ex) {
			}

			if (this.musicPlayer != null) {
				// A loop count of -1 makes the MMAPI player repeat the MIDI indefinitely.
				this.musicPlayer.setLoopCount(-1);
			}
		}

		try {
			if (this.logoImage == null) {
				this.logoImage = Image.createImage("/logo2.png");
			}

			if (this.loadBarImage == null) {
				this.loadBarImage = Image.createImage("/loadbar.png");
			}

			if (this.loadTextImage == null) {
				this.loadTextImage = Image.createImage("/loadtext.png");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		this.screenHeight = 320;
		this.splashScreen = new SplashScreen(240, this.screenHeight, true);
	}

	/**
	 * Called by the platform when the canvas is hidden. A running battle moves to pause state 9,
	 * music stops, and isPaused makes paint draw the pause overlay until key -7.
	 */
	public final void hideNotify() {
		if (this.screenState == 4) {
			this.screenState = 9;
		}

		if (this.musicPlaying) {
			try {
				this.musicPlayer.stop();
			} catch (Exception ex) {
			}
		}

		this.isPaused = true;
	}

	/**
	 * Empty: becoming visible again resumes nothing; the player resumes with key -7.
	 */
	public final void showNotify() {
	}

	/**
	 * Starts the looping player when musicPlaying is set and stops it otherwise. Exceptions from
	 * the player are ignored, including when it was never created.
	 */
	private void updateMusic() {
		try {
			if (this.musicPlaying) {
				this.musicPlayer.start();
				return;
			}

			this.musicPlayer.stop();
		} catch (Exception ex) {
		}

	}

	/**
	 * Draws one frame for the current screenState. Many branches also advance that state's
	 * counters and change screenState, so each call is a step of the state machine as well as a
	 * draw.
	 */
	protected final void paint(Graphics g) {
		switch (this.screenState) {
		case 0:
			this.splashScreen.draw(g);
			if (this.splashScreen.isFinished()) {
				this.splashScreen.release();
				this.screenState = 2;
				this.menuIndex = 0;
				// Music starts only if the splash screen's soundEnabled was set; otherwise
				// musicPlaying stays false.
				if (this.splashScreen.soundEnabled) {
					this.musicPlaying = true;
					this.updateMusic();
				}
			}
			break;
		// Loading screen. drawLoading loads one resource per call and switches to the cut-scene
		// (16) when all are counted.
		case 2:
			this.fillBackground(g, 0);
			this.drawLoading(g);
			break;
		// Title without a saved game; state 12 draws the same screen while a game is saved.
		case 3:
			++this.animTick;
			if (this.animTick >= 6) {
				this.animTick = 0;
			}

			this.fillBackground(g, 7829620);
			this.drawIntro(g);
			break;
		// Running battle; all drawing goes through the renderer.
		case 4:
			this.game.render(g);
			break;
		// Settings screen: menuIndex 0 is music on and 1 is music off. The hand is drawn 11 px
		// above the chosen label's y.
		case 5:
			this.fillBackground(g, 7829620);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			drawGradientText(g, "游戏设置", 120, 10);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			if (this.menuIndex == 0) {
				g.drawImage(this.handImage, 144, 129, 0);
			} else {
				g.drawImage(this.handImage, 144, 149, 0);
			}

			drawGradientText(g, "音乐开", 120, 140);
			drawGradientText(g, "音乐关", 120, 160);
			drawGradientText(g, "确定", 33, 290);
			drawGradientText(g, "返回", 210, 290);
			break;
		case 6:
			this.fillBackground(g, 7829620);
			this.drawHelp(g);
			break;
		case 7:
			this.fillBackground(g, 7829620);
			this.drawAbout(g);
			break;
		// Exit confirmation, with 是 and 否 in the two bottom corners.
		case 8:
			this.fillBackground(g, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			drawGradientText(g, "是否退出游戏", 120, 160);
			g.setColor(16777215);
			g.drawString("是", 2, 292, 20);
			g.drawString("否", 238, 292, 24);
			break;
		// Battle pause, drawn over whatever the screen still shows.
		case 9:
			g.setColor(0);
			g.drawString("暂停", 120, 160, 17);
			break;
		case 10:
			this.fillBackground(g, 0);
			this.drawGameOver(g);
			break;
		// Closing story scroll, reached after the last stage.
		case 11:
			this.fillBackground(g, 0);
			this.drawStoryScroll(g);
			break;
		case 12:
			++this.animTick;
			if (this.animTick >= 6) {
				this.animTick = 0;
			}

			this.fillBackground(g, 7829620);
			this.drawIntro(g);
			break;
		// Loads a stage over several frames, then moves to its intro.
		case 13:
			this.fillBackground(g, 0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// menuIndex counts frames here. Entered from the title at 0, the first frame only
			// shows the loading text and the load runs on the second, so the text is on screen
			// while loading blocks. State 15 enters with 1, so the load runs on the first frame.
			if (this.menuIndex == 1) {
				this.game.loadImages();
				this.game.level.load();
				this.game.playerTank.reset();
				this.game.enemies.reset();
			}

			this.menuIndex += 1;
			if (this.menuIndex <= 2) {
				drawGradientText(g, "游戏载入中....", 120, 160);
			} else {
				this.menuIndex = 0;
				// After the loading frames, level 0 opens the training dialogue (17) and every
				// other level the stage sign (18).
				if (this.level == 0) {
					this.screenState = 17;
				} else {
					this.screenState = 18;
				}
			}
			break;
		// Terrain only, with no actors or overlays.
		case 14:
			this.game.level.drawTerrain(g);
			break;
		// Closing curtain after a stage, then the choice of what comes next.
		case 15:
			if (this.menuIndex == 0) {
				this.game.level.unload();
			}

			g.setColor(0);
			// Two black bars grow 5 px per frame from both sides. Over menuIndex 0 to 24 they
			// reach 120 px each and cover the screen; at 25 the next step is chosen.
			if (this.menuIndex < 25) {
				g.fillRect(0, 0, this.menuIndex * 5, 320);
				g.fillRect(240 - this.menuIndex * 5, 0, 120, 320);
			} else {
				this.menuIndex = 0;
				// A tank with hp above 0 moves the story on; otherwise the game-over screen (10)
				// follows.
				if (this.game.playerTank.hp > 0) {
					// Stage order: 7 ends with the story scroll. 2 goes to 5 when game.altMode is
					// set and to 6 otherwise; 5 and 6 both go to 4; 4 goes to 3 and 3 to 7; 0 and
					// 1 go to the next index.
					if (this.level == 7) {
						this.screenState = 11;
					} else {
						if (this.level == 2) {
							if (this.game.altMode) {
								this.level = 5;
							} else {
								this.level = 6;
							}
						} else if (this.level != 5 && this.level != 6) {
							if (this.level == 4) {
								this.level = 3;
							} else if (this.level == 3) {
								this.level = 7;
							} else {
								++this.level;
							}
						} else {
							this.level = 4;
						}

						// Enemy and player vehicle sheets are dropped, and reportPage reset,
						// before the next level loads in state 13.
						this.unloadBattleImages();
						this.screenState = 13;
					}
				} else {
					this.screenState = 10;
				}
			}

			// This increment also runs on the frame that changes state, so states 13 and 10 start
			// with menuIndex 1.
			++this.menuIndex;
			break;
		// Opening cut-scene, timed frame by frame through introTick.
		case 16:
			this.fillBackground(g, 16777215);
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// introTick bands: ticks 1-40 pan image 0 while images 1 and 2 slide in; 41-50 image
			// 3; 51-59 image 4; 60-65 images 5 to 7; 66-71 images 8 and 9 alternating; 72-76 image
			// 10 shaken; after that the title.
			++this.introTick;
			if (this.introTick <= 40) {
				// The shift binds after the subtraction, so this centres image 0 vertically: a 200
				// px tall image gives (320 - 200) / 2 = 60.
				this.bgY = 320 - this.cgImages[0].getHeight() >> 1;
				g.drawImage(this.cgImages[0], this.bgX, this.bgY, 20);
				if (this.introTick >= 0 && this.introTick < 20) {
					// On the first tick, image 1 is placed just off the left edge and image 2 just
					// off the right edge.
					if (this.introTick == 1) {
						this.bgX2 = -this.cgImages[1].getWidth();
						this.bgX3 = 240;
					}

					// Image 0 pans left across its extra width in twentieths: a 400 px wide image
					// moves (400 - 240) / 20 = 8 px per frame. Image 1 slides right by a twentieth
					// of its own width.
					this.bgX -= (this.cgImages[0].getWidth() - 240) / 20;
					this.bgX2 += this.cgImages[1].getWidth() / 20;
					// Anchor 36 is BOTTOM|LEFT, so images 1 and 2 end at image 0's bottom edge and
					// extend upward from it.
					this.bgY2 = this.bgY + this.cgImages[0].getHeight();
					this.bgY3 = this.bgY2;
					this.game.drawSpriteInts(g, this.cgImages[1], this.bgX2,
							this.bgY2, this.waveFrames[0], 36);
				} else if (this.introTick >= 20 && this.introTick < 50) {
					int frame = this.introTick / 3 % 3;
					this.game.drawSpriteInts(g, this.cgImages[1], this.bgX2,
							this.bgY2, this.waveFrames[frame], 36);
					// Image 2 slides left by a twentieth of its width per frame until tick 39,
					// then stays.
					if (this.introTick < 40) {
						this.bgX3 -= this.cgImages[2].getWidth() / 20;
					}

					g.drawImage(this.cgImages[2], this.bgX3, this.bgY3, 36);
				}
			} else if (this.introTick < 51) {
				if (this.introTick < 49) {
					this.introX += 10;
					this.introY += 2;
				} else {
					this.introX -= 2;
					this.introY += 2;
				}

				g.drawImage(this.cgImages[3], this.introX
						- this.cgImages[3].getWidth(), 160 - this.introY, 0);
				g.fillRect(0, 0, 240, (320 - this.cgImages[0].getHeight()) / 2);
				g.fillRect(0, 320 - (320 - this.cgImages[0].getHeight()) / 2, 240, (320 - this.cgImages[0]
						.getHeight()) / 2);
			} else if (this.introTick < 60) {
				// Tick 51 places image 4 a third of its width off the left edge, with its top a
				// third of its height above the lower bar. The following ticks move it along a
				// fixed path, with a short shake on ticks 55 to 57.
				if (this.introTick == 51) {
					this.introX = 0 - this.cgImages[4].getWidth() / 3;
					this.introY = 0 + this.cgImages[4].getHeight() / 3;
				}

				if (this.introTick < 55) {
					this.introX += 14;
					this.introY += 23;
				} else if (this.introTick < 56) {
					this.introX += 10;
					this.introY -= 10;
				} else if (this.introTick < 57) {
					this.introY += 15;
				} else if (this.introTick < 58) {
					this.introY -= 15;
				} else {
					this.introX += 10;
					this.introY += 10;
				}

				g.drawImage(this.cgImages[4], this.introX, 320 - (320 - this.cgImages[0].getHeight()) / 2 - this.introY, 0);
				g.fillRect(0, 0, 240, (320 - this.cgImages[0].getHeight()) / 2);
				g.fillRect(0, 320 - (320 - this.cgImages[0].getHeight()) / 2, 240, (320 - this.cgImages[0]
						.getHeight()) / 2);
			} else if (this.introTick < 66) {
				// Ticks 60 to 65 show images 5, 6 and 7 in turn, two frames each. Anchor 17
				// (TOP|HCENTER) centres them on x 120, at image 5's vertical centring.
				if (this.introTick < 62) {
					g.drawImage(this.cgImages[5], 120, (320 - this.cgImages[5]
							.getHeight()) / 2, 17);
				} else if (this.introTick < 64) {
					g.drawImage(this.cgImages[6], 120, (320 - this.cgImages[5]
							.getHeight()) / 2, 17);
				} else if (this.introTick < 66) {
					g.drawImage(this.cgImages[7], 120, (320 - this.cgImages[5]
							.getHeight()) / 2, 17);
				}

				g.fillRect(0, 0, 240, (320 - this.cgImages[0].getHeight()) / 2);
				g.fillRect(0, 320 - (320 - this.cgImages[0].getHeight()) / 2, 240, (320 - this.cgImages[0]
						.getHeight()) / 2);
			} else if (this.introTick < 72) {
				if (this.introTick < 67) {
					g.drawImage(this.cgImages[8], 120, (320 - this.cgImages[9]
							.getHeight()) / 2, 17);
				} else if (this.introTick < 68) {
					g.drawImage(this.cgImages[9], 120, (320 - this.cgImages[9]
							.getHeight()) / 2, 17);
				} else if (this.introTick < 69) {
					g.drawImage(this.cgImages[8], 120, (320 - this.cgImages[9]
							.getHeight()) / 2, 17);
				} else if (this.introTick < 70) {
					g.drawImage(this.cgImages[9], 120, (320 - this.cgImages[9]
							.getHeight()) / 2, 17);
				} else if (this.introTick < 71) {
					g.drawImage(this.cgImages[8], 120, (320 - this.cgImages[9]
							.getHeight()) / 2, 17);
				} else if (this.introTick < 72) {
					g.drawImage(this.cgImages[9], 120, (320 - this.cgImages[9]
							.getHeight()) / 2, 17);
				}
			} else if (this.introTick < 77) {
				if (this.introTick < 73) {
					g.drawImage(this.cgImages[10], 120, (320 - this.cgImages[10]
							.getHeight()) / 2, 17);
				} else if (this.introTick < 74) {
					g.drawImage(this.cgImages[10], 132, (320 - this.cgImages[10]
							.getHeight()) / 2 + 10, 17);
				} else if (this.introTick < 75) {
					g.drawImage(this.cgImages[10], 110, (320 - this.cgImages[10]
							.getHeight()) / 2 - 12, 17);
				} else if (this.introTick < 77) {
					g.drawImage(this.cgImages[10], 120, (320 - this.cgImages[10]
							.getHeight()) / 2, 17);
				}

				// Tick 76 places the title logo just above the screen for drawIntro's drop.
				if (this.introTick == 76) {
					this.introX = 160;
					this.introY = -this.cgImages[12].getHeight();
				}
			} else {
				this.unloadCgImages();
				this.introTick = 77;
				this.introX = 160;
				this.introY = -this.cgImages[12].getHeight();
				this.loadTitleImages();
				this.screenState = 3;
			}
			break;
		case 17:
			this.game.level.drawTerrain(g);
			// Training dialogue over the terrain. The roads, bridges or rivers below are drawn
			// after it, so they appear on top.
			this.drawDialogue(g, this.trainingIntroText,
					this.trainingIntroSides);
			if (this.level == 0) {
				this.game.level.drawRoads(g);
			} else if (this.level == 1) {
				this.game.level.drawBridges(g);
			} else if (this.level == 2 || this.level == 3) {
				this.game.level.drawRivers(g);
			}
			break;
		// Stage sign over the stage's terrain.
		case 18:
			this.fillBackground(g, 0);
			this.game.level.drawTerrain(g);
			// Trees appear on levels 1, 2, 3, 5 and 6. Roads appear only on level 0, bridges on 1
			// and 5, and rivers on 2, 3 and 6; levels 4 and 7 show terrain alone.
			if (this.level == 1 || this.level == 2 || this.level == 3
					|| this.level == 5 || this.level == 6) {
				this.game.level.drawTrees(g);
			}

			if (this.level == 0) {
				this.game.level.drawRoads(g);
			} else if (this.level != 1 && this.level != 5) {
				if (this.level == 2 || this.level == 3 || this.level == 6) {
					this.game.level.drawRivers(g);
				}
			} else {
				this.game.level.drawBridges(g);
			}

			// the stage sign drops in, bounces and slides out
			if (this.signOffsetY < (320 - this.signImage.getHeight()) / 2
					&& this.signPhase < 4) {
				// With a 100 px sign the rest point is (320 - 100) / 2 = 110. The sign falls 50 px
				// per frame to 150, steps back 20, 15 and 10 in phases 0 to 2 to 105, falls 20
				// once to 125, then waits until phase 11 before sliding down 60 px per frame.
				this.signOffsetY += 50 - this.signPhase * 10;
			} else if (this.signPhase < 3) {
				this.signOffsetY -= 20 - this.signPhase * 5;
				++this.signPhase;
			} else {
				++this.signPhase;
				// Once the sign is off the screen, level 0 opens the mission-brief dialogue (23)
				// and every other level goes straight into battle.
				if (this.signPhase > 10) {
					if (this.signOffsetY < 320) {
						this.signOffsetY += 60;
					} else if (this.level == 0) {
						this.screenState = 23;
					} else {
						this.screenState = 4;
					}
				}
			}

			g.setClip(0, 0, 240, 320);
			g.setColor(255, 255, 255);
			// The sign is drawn lineHeight below its offset, and the stage label 10 px below the
			// sign's middle.
			g.drawImage(this.signImage, (240 - this.signImage.getWidth())
					/ 2, 0 + this.signOffsetY + this.lineHeight, 0);
			// Stage numbers follow play order, not level: 5 and 6 both show 4, 3 shows 6, 7 shows
			// 7, and 0, 1, 2 and 4 show level + 1.
			if (this.level != 5 && this.level != 6) {
				if (this.level == 3) {
					g.drawString("第6关", 120, 0 + this.signOffsetY
							+ this.signImage.getHeight() / 2 + 10, 17);
				} else if (this.level == 7) {
					g.drawString("第7关", 120, 0 + this.signOffsetY
							+ this.signImage.getHeight() / 2 + 10, 17);
				} else {
					g.drawString("第" + (this.level + 1) + "关", 120, 0
							+ this.signOffsetY
							+ this.signImage.getHeight()
							/ 2 + 10, 17);
				}
			} else {
				g.drawString("第4关", 120,
						0 + this.signOffsetY + this.signImage.getHeight()
								/ 2 + 10, 17);
			}
			break;
		// Battle report, paged by reportPage.
		case 19:
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// Called every frame, but it only loads sheets that are still null, so the loading
			// cost is paid once per report.
			this.loadBattleImages();
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// Upper panel: three rows on the left for light, medium and heavy tanks and three on
			// the right for the other kinds. Each row has a player sheet, the enemy sheet, an X
			// and the count.
			g.setColor(99, 83, 57);
			g.fillRect(5, this.game.enemies.images[0].getHeight(), 230, (this.game.enemies.images[0]
					.getHeight() + 8) * 3);
			g.setColor(0);
			this.game.drawSpriteShorts(g, this.tankImages[0], 9,
					this.game.enemies.images[0].getHeight() + 8,
					this.game.playerTank.tankFrames[1], 20);
			this.game.drawSpriteShorts(g, this.game.enemies.images[0], 10,
					this.game.enemies.images[0].getHeight(),
					this.game.enemies.frames[3], 20);
			g.drawString("X", 10 + this.game.enemies.images[0].getWidth() / 4
					+ 5, this.game.enemies.images[0].getHeight()
					+ this.game.enemies.images[0].getHeight() / 4, 0);
			// Each left-column count is the sum of a pair of killCounts rows; this first line adds
			// rows 0 and 1.
			g.drawString(String
					.valueOf(this.killCounts[0][0] + this.killCounts[1][0]),
					10 + this.game.enemies.images[0].getWidth() / 4 + 5 + 15,
					this.game.enemies.images[0].getHeight()
							+ this.game.enemies.images[0].getHeight() / 4, 0);
			this.game.drawSpriteShorts(g, this.tankImages[0], 9,
					this.game.enemies.images[0].getHeight() + 8
							+ this.game.enemies.images[1].getHeight(),
					this.game.playerTank.tankFrames[1], 20);
			this.game.drawSpriteShorts(g, this.game.enemies.images[2], 10,
					this.game.enemies.images[1].getHeight() << 1,
					this.game.enemies.frames[3], 20);
			g.drawString("X", 10 + this.game.enemies.images[0].getWidth() / 4
					+ 5, (this.game.enemies.images[0].getHeight() << 1)
					+ this.game.enemies.images[0].getHeight() / 4, 0);
			g.drawString(
					String.valueOf(this.killCounts[2][0]
							+ this.killCounts[3][0]),
					10 + this.game.enemies.images[0].getWidth() / 4 + 5 + 15,
					(this.game.enemies.images[0].getHeight() << 1)
							+ this.game.enemies.images[0].getHeight() / 4, 0);
			this.game.drawSpriteShorts(g, this.tankImages[0], 9,
					this.game.enemies.images[0].getHeight() + 8
							+ (this.game.enemies.images[1].getHeight() << 1),
					this.game.playerTank.tankFrames[1], 20);
			this.game.drawSpriteShorts(g, this.game.enemies.images[4], 10,
					this.game.enemies.images[4].getHeight() * 3,
					this.game.enemies.frames[3], 20);
			g.drawString("X", 10 + this.game.enemies.images[0].getWidth() / 4
					+ 5, this.game.enemies.images[0].getHeight() * 3
					+ this.game.enemies.images[0].getHeight() / 4, 0);
			g.drawString(
					String.valueOf(this.killCounts[4][0]
							+ this.killCounts[5][0]),
					10 + this.game.enemies.images[0].getWidth() / 4 + 5 + 15,
					this.game.enemies.images[0].getHeight() * 3
							+ this.game.enemies.images[0].getHeight() / 4, 0);
			this.game.drawSpriteShorts(g, this.tankImages[2], 122,
					this.game.enemies.images[0].getHeight() + 25,
					this.game.playerTank.carFrames[0], 20);
			this.game.drawSpriteShorts(g, this.game.enemies.images[6], 120,
					this.game.enemies.images[6].getHeight(),
					this.game.enemies.frames[3], 20);
			g.drawString("X", 120 + this.game.enemies.images[0].getWidth() / 4
					+ 5, this.game.enemies.images[0].getHeight()
					+ this.game.enemies.images[0].getHeight() / 4, 0);
			g.drawString(
					String.valueOf(this.killCounts[6][0]),
					120 + this.game.enemies.images[0].getWidth() / 4 + 5 + 15,
					this.game.enemies.images[0].getHeight()
							+ this.game.enemies.images[0].getHeight() / 4, 0);
			this.game.drawSpriteShorts(g, this.tankImages[3], 122,
					this.game.enemies.images[0].getHeight() + 24
							+ this.game.enemies.images[7].getHeight(),
					this.game.playerTank.truckFrames[3], 20);
			this.game.drawSpriteShorts(g, this.game.enemies.images[7], 120,
					this.game.enemies.images[7].getHeight() << 1,
					this.game.enemies.frames[3], 20);
			g.drawString("X", 120 + this.game.enemies.images[0].getWidth() / 4
					+ 5, (this.game.enemies.images[0].getHeight() << 1)
					+ this.game.enemies.images[0].getHeight() / 4, 0);
			g.drawString(
					String.valueOf(this.killCounts[7][0]),
					120 + this.game.enemies.images[0].getWidth() / 4 + 5 + 15,
					(this.game.enemies.images[0].getHeight() << 1)
							+ this.game.enemies.images[0].getHeight() / 4, 0);
			this.game.drawSpriteShorts(g, this.tankImages[3], 122,
					this.game.enemies.images[0].getHeight() + 24
							+ (this.game.enemies.images[7].getHeight() << 1),
					this.game.playerTank.truckFrames[3], 20);
			this.game.drawSpriteShorts(g, this.game.enemies.images[8], 120,
					this.game.enemies.images[8].getHeight() * 3,
					this.game.enemies.frames[3], 20);
			g.drawString("X", 120 + this.game.enemies.images[0].getWidth() / 4
					+ 5, this.game.enemies.images[0].getHeight() * 3
					+ this.game.enemies.images[0].getHeight() / 4, 0);
			g.drawString(String.valueOf(this.killCounts[8][0]), 120
					+ this.game.enemies.images[0].getWidth() / 4 + 5 + 15,
					this.game.enemies.images[0].getHeight() * 3
							+ this.game.enemies.images[0].getHeight() / 4, 0);
			g.drawImage(this.dialogBoxImage,
					240 - this.dialogBoxImage.getWidth(), 320
							- this.dialogBoxImage.getHeight(), 0);
			g.drawImage(this.characterImages[0], 0,
					320 - this.characterImages[0].getHeight(), 0);
			// Text starts at the portrait width minus one character plus 10, but never left of one
			// character inside the box. A 80 px portrait with 12 px characters gives 78; with a
			// 200 px box the minimum is 240 - 200 + 12 = 52, so 78 stands.
			int textX = this.characterImages[0].getWidth() + this.charWidth
					- 2 * this.charWidth + 10;
			if (textX < 240 - this.dialogBoxImage.getWidth() + this.charWidth) {
				textX = 240 - this.dialogBoxImage.getWidth() + this.charWidth;
			}

			// Pages 0 to 3 each list two categories and count the honour up toward the total so
			// far; page 4 shows the rank and page 5 the sand table.
			switch (this.reportPage) {
			case 0:
				this.drawSpeaker(g, 0);
				g.drawString("本战役击毁敌方", textX, 320
						- this.dialogBoxImage.getHeight() + 5, 0);
				g.drawString("轻型坦克 "
						+ String.valueOf(this.killCounts[0][0]
								+ this.killCounts[1][0]) + " 辆", textX, 320
						- this.dialogBoxImage.getHeight() + 5 + this.lineHeight,
						0);
				// Page 0 counts toward baseScore plus 20 per light tank. With baseScore 100 and 3
				// kills the target is 160, reached 3 points per frame and then snapped to the
				// exact value.
				if (this.scoreCounter < this.baseScore
						+ this.killCounts[0][0] * 20 + this.killCounts[1][0]
						* 20) {
					this.scoreCounter += 3;
				} else {
					this.scoreCounter = this.baseScore
							+ this.killCounts[0][0] * 20
							+ this.killCounts[1][0] * 20;
				}

				g.setColor(255, 255, 0);
				// The honour line sits one dialogue-box height above the box, at 320 - 2 * box
				// height + 5.
				g.drawString("荣誉   " + String.valueOf(this.scoreCounter),
						this.characterImages[0].getWidth(), 320
								- this.dialogBoxImage.getHeight() + 5
								- this.dialogBoxImage.getHeight(), 0);
				g.setColor(0);
				break;
			case 1:
				this.drawSpeaker(g, 0);
				g.drawString("中型坦克 "
						+ String.valueOf(this.killCounts[2][0]
								+ this.killCounts[3][0]) + "辆", textX, 320
						- this.dialogBoxImage.getHeight() + 5, 0);
				g.drawString("重型坦克 "
						+ String.valueOf(this.killCounts[4][0]
								+ this.killCounts[5][0]) + " 辆", textX, 320
						- this.dialogBoxImage.getHeight() + 5 + this.lineHeight,
						0);
				// Each later page adds its categories to the target: here medium tanks at 30 and
				// heavy tanks at 40. For example, 3 light and 2 medium kills give 60 + 60 = 120
				// above baseScore.
				if (this.scoreCounter < this.baseScore
						+ this.killCounts[0][0] * 20 + this.killCounts[1][0]
						* 20 + this.killCounts[2][0] * 30
						+ this.killCounts[3][0] * 30 + this.killCounts[4][0]
						* 40 + this.killCounts[5][0] * 40) {
					this.scoreCounter += 3;
				} else {
					this.scoreCounter = this.baseScore
							+ this.killCounts[0][0] * 20
							+ this.killCounts[1][0] * 20
							+ this.killCounts[2][0] * 30
							+ this.killCounts[3][0] * 30
							+ this.killCounts[4][0] * 40
							+ this.killCounts[5][0] * 40;
				}

				g.setColor(255, 255, 0);
				g.drawString("荣誉   " + String.valueOf(this.scoreCounter),
						this.characterImages[0].getWidth(), 320
								- this.dialogBoxImage.getHeight() + 5
								- this.dialogBoxImage.getHeight(), 0);
				g.setColor(0);
				break;
			case 2:
				this.drawSpeaker(g, 0);
				g.drawString("通讯车 "
						+ String.valueOf(this.killCounts[6][0]) + "辆", textX,
						320 - this.dialogBoxImage.getHeight() + 5, 0);
				g.drawString("燃料车 "
						+ String.valueOf(this.killCounts[7][0]) + " 辆", textX,
						320 - this.dialogBoxImage.getHeight() + 5 + this.lineHeight,
						0);
				// Communication and fuel vehicles add 50 each to the target.
				if (this.scoreCounter < this.baseScore
						+ this.killCounts[0][0] * 20
						+ this.killCounts[1][0] * 20
						+ this.killCounts[2][0] * 30
						+ this.killCounts[3][0] * 30
						+ this.killCounts[4][0] * 40
						+ this.killCounts[5][0] * 40
						+ this.killCounts[6][0] * 50
						+ this.killCounts[7][0] * 50) {
					this.scoreCounter += 3;
				} else {
					this.scoreCounter = this.baseScore
							+ this.killCounts[0][0] * 20
							+ this.killCounts[1][0] * 20
							+ this.killCounts[2][0] * 30
							+ this.killCounts[3][0] * 30
							+ this.killCounts[4][0] * 40
							+ this.killCounts[5][0] * 40
							+ this.killCounts[6][0] * 50
							+ this.killCounts[7][0] * 50;
				}

				g.setColor(255, 255, 0);
				g.drawString("荣誉   " + String.valueOf(this.scoreCounter),
						this.characterImages[0].getWidth(), 320
								- this.dialogBoxImage.getHeight() + 5
								- this.dialogBoxImage.getHeight(), 0);
				g.setColor(0);
				break;
			case 3:
				this.drawSpeaker(g, 0);
				g.drawString("补给车 "
						+ String.valueOf(this.killCounts[8][0]) + "辆", textX,
						320 - this.dialogBoxImage.getHeight() + 5, 0);
				g.drawString("击毁敌方 "
						+ String.valueOf(this.killCounts[0][0]
								+ this.killCounts[1][0]
								+ this.killCounts[2][0]
								+ this.killCounts[3][0]
								+ this.killCounts[4][0]
								+ this.killCounts[5][0]
								+ this.killCounts[6][0]
								+ this.killCounts[7][0] + this.killCounts[8][0])
						+ " 辆", textX, 320 - this.dialogBoxImage.getHeight() + 5
						+ this.lineHeight, 0);
				// Supply vehicles add a further 50 each, which completes the total that
				// updateScore(4) also produces.
				if (this.scoreCounter < this.baseScore
						+ this.killCounts[0][0] * 20
						+ this.killCounts[1][0] * 20
						+ this.killCounts[2][0] * 30
						+ this.killCounts[3][0] * 30
						+ this.killCounts[4][0] * 40
						+ this.killCounts[5][0] * 40
						+ this.killCounts[6][0] * 50
						+ this.killCounts[7][0] * 50 + this.killCounts[8][0]
						* 50) {
					this.scoreCounter += 3;
				} else {
					this.scoreCounter = this.baseScore
							+ this.killCounts[0][0] * 20
							+ this.killCounts[1][0] * 20
							+ this.killCounts[2][0] * 30
							+ this.killCounts[3][0] * 30
							+ this.killCounts[4][0] * 40
							+ this.killCounts[5][0] * 40
							+ this.killCounts[6][0] * 50
							+ this.killCounts[7][0] * 50
							+ this.killCounts[8][0] * 50;
				}

				g.setColor(255, 255, 0);
				g.drawString("荣誉   " + String.valueOf(this.scoreCounter),
						this.characterImages[0].getWidth(), 320
								- this.dialogBoxImage.getHeight() + 5
								- this.dialogBoxImage.getHeight(), 0);
				g.setColor(0);
				break;
			// Rank page: the honour is no longer counted up here and no speaker overlay is drawn.
			case 4:
				g.drawString("补给车 "
						+ String.valueOf(this.killCounts[8][0]) + "辆", textX,
						320 - this.dialogBoxImage.getHeight() + 5, 0);
				g.drawString("击毁敌方 "
						+ String.valueOf(this.killCounts[0][0]
								+ this.killCounts[1][0]
								+ this.killCounts[2][0]
								+ this.killCounts[3][0]
								+ this.killCounts[4][0]
								+ this.killCounts[5][0]
								+ this.killCounts[6][0]
								+ this.killCounts[7][0] + this.killCounts[8][0])
						+ " 辆", textX, 320 - this.dialogBoxImage.getHeight() + 5
						+ this.lineHeight, 0);
				g.setColor(255, 255, 0);
				g.drawString("荣誉   " + String.valueOf(this.scoreCounter),
						this.characterImages[0].getWidth(), 320
								- this.dialogBoxImage.getHeight() + 5
								- this.dialogBoxImage.getHeight(), 0);
				// rank badge chosen by the honour total
				if (this.scoreCounter < 800) {
					// Bands: below 800 use badge 0, split at 250 and 500; below 1600 use badge 1,
					// split at 1050 and 1300; from 1600 use badge 2, split at 1850 and 2100. Each
					// higher sub-band adds one more 17x17 cell 30 px further left and picks the
					// next title from rankRects 3 to 11. A score of 900 gives badge 1, one cell
					// and title 6.
					this.game.drawSpriteShorts(g, this.rankImage,
							this.rankX - this.rankImage.getWidth(),
							160 - this.rankImage.getHeight() / 5,
							this.rankRects[0], 20);
					// Until the badge's left edge (rankX minus its width) reaches the centred x,
					// only the badge is drawn and it moves 10 px per frame. The cells and the
					// title appear once it has arrived.
					if (this.scoreCounter < 250) {
						if (this.rankX - this.rankImage.getWidth() < (240 - this.rankImage
								.getWidth()) / 2) {
							this.rankX += 10;
						} else {
							this.game.drawSpriteShorts(g, this.rankImage,
									this.rankX - this.rankImage.getWidth()
											+ this.rankImage.getWidth() / 2,
									160 - this.rankImage.getHeight() / 5
											+ this.rankImage.getHeight() / 10 - 9,
									this.rankRects[15], 20);
							// The title is drawn at y 160, a quarter of the badge width to the
							// right of the badge's resting left edge.
							this.game.drawSpriteShorts(g, this.rankImage,
									(240 - this.rankImage.getWidth()) / 2
											+ this.rankImage.getWidth() / 4,
									160, this.rankRects[3], 20);
						}
					} else if (this.scoreCounter < 500) {
						if (this.rankX - this.rankImage.getWidth() < (240 - this.rankImage
								.getWidth()) / 2) {
							this.rankX += 10;
						} else {
							this.game.drawSpriteShorts(g, this.rankImage,
									this.rankX - this.rankImage.getWidth()
											+ this.rankImage.getWidth() / 2,
									160 - this.rankImage.getHeight() / 5
											+ this.rankImage.getHeight() / 10 - 9,
									this.rankRects[15], 20);
							this.game.drawSpriteShorts(g, this.rankImage,
									this.rankX - this.rankImage.getWidth()
											+ this.rankImage.getWidth() / 2 - 30,
									160 - this.rankImage.getHeight() / 5
											+ this.rankImage.getHeight() / 10 - 9,
									this.rankRects[15], 20);
							this.game.drawSpriteShorts(g, this.rankImage,
									(240 - this.rankImage.getWidth()) / 2
											+ this.rankImage.getWidth() / 4,
									160, this.rankRects[4], 20);
						}
					} else if (this.rankX - this.rankImage.getWidth() < (240 - this.rankImage
							.getWidth()) / 2) {
						this.rankX += 10;
					} else {
						this.game.drawSpriteShorts(g, this.rankImage,
								this.rankX - this.rankImage.getWidth()
										+ this.rankImage.getWidth() / 2,
								160 - this.rankImage.getHeight() / 5
										+ this.rankImage.getHeight() / 10 - 9,
								this.rankRects[15], 20);
						this.game.drawSpriteShorts(g, this.rankImage,
								this.rankX - this.rankImage.getWidth()
										+ this.rankImage.getWidth() / 2 - 30,
								160 - this.rankImage.getHeight() / 5
										+ this.rankImage.getHeight() / 10 - 9,
								this.rankRects[15], 20);
						this.game.drawSpriteShorts(g, this.rankImage,
								this.rankX - this.rankImage.getWidth()
										+ this.rankImage.getWidth() / 2 - 30 - 30,
								160 - this.rankImage.getHeight() / 5
										+ this.rankImage.getHeight() / 10 - 9,
								this.rankRects[15], 20);
						this.game.drawSpriteShorts(g, this.rankImage,
								(240 - this.rankImage.getWidth()) / 2
										+ this.rankImage.getWidth() / 4,
								160, this.rankRects[5], 20);
					}
				} else if (this.scoreCounter < 1600) {
					this.game.drawSpriteShorts(g, this.rankImage,
							this.rankX - this.rankImage.getWidth(),
							160 - this.rankImage.getHeight() / 5,
							this.rankRects[1], 20);
					if (this.scoreCounter < 1050) {
						if (this.rankX - this.rankImage.getWidth() < (240 - this.rankImage
								.getWidth()) / 2) {
							this.rankX += 10;
						} else {
							this.game.drawSpriteShorts(g, this.rankImage,
									this.rankX - this.rankImage.getWidth()
											+ this.rankImage.getWidth() / 2,
									160 - this.rankImage.getHeight() / 5
											+ this.rankImage.getHeight() / 10 - 9,
									this.rankRects[15], 20);
							this.game.drawSpriteShorts(g, this.rankImage,
									(240 - this.rankImage.getWidth()) / 2
											+ this.rankImage.getWidth() / 4,
									160, this.rankRects[6], 20);
						}
					} else if (this.scoreCounter < 1300) {
						if (this.rankX - this.rankImage.getWidth() < (240 - this.rankImage
								.getWidth()) / 2) {
							this.rankX += 10;
						} else {
							this.game.drawSpriteShorts(g, this.rankImage,
									this.rankX - this.rankImage.getWidth()
											+ this.rankImage.getWidth() / 2,
									160 - this.rankImage.getHeight() / 5
											+ this.rankImage.getHeight() / 10 - 9,
									this.rankRects[15], 20);
							this.game.drawSpriteShorts(g, this.rankImage,
									this.rankX - this.rankImage.getWidth()
											+ this.rankImage.getWidth() / 2 - 30,
									160 - this.rankImage.getHeight() / 5
											+ this.rankImage.getHeight() / 10 - 9,
									this.rankRects[15], 20);
							this.game.drawSpriteShorts(g, this.rankImage,
									(240 - this.rankImage.getWidth()) / 2
											+ this.rankImage.getWidth() / 4,
									160, this.rankRects[7], 20);
						}
					} else if (this.rankX - this.rankImage.getWidth() < (240 - this.rankImage
							.getWidth()) / 2) {
						this.rankX += 10;
					} else {
						this.game.drawSpriteShorts(g, this.rankImage,
								this.rankX - this.rankImage.getWidth()
										+ this.rankImage.getWidth() / 2,
								160 - this.rankImage.getHeight() / 5
										+ this.rankImage.getHeight() / 10 - 9,
								this.rankRects[15], 20);
						this.game.drawSpriteShorts(g, this.rankImage,
								this.rankX - this.rankImage.getWidth()
										+ this.rankImage.getWidth() / 2 - 30,
								160 - this.rankImage.getHeight() / 5
										+ this.rankImage.getHeight() / 10 - 9,
								this.rankRects[15], 20);
						this.game.drawSpriteShorts(g, this.rankImage,
								this.rankX - this.rankImage.getWidth()
										+ this.rankImage.getWidth() / 2 - 30 - 30,
								160 - this.rankImage.getHeight() / 5
										+ this.rankImage.getHeight() / 10 - 9,
								this.rankRects[15], 20);
						this.game.drawSpriteShorts(g, this.rankImage,
								(240 - this.rankImage.getWidth()) / 2
										+ this.rankImage.getWidth() / 4,
								160, this.rankRects[8], 20);
					}
				} else {
					this.game.drawSpriteShorts(g, this.rankImage,
							this.rankX - this.rankImage.getWidth(),
							160 - this.rankImage.getHeight() / 5,
							this.rankRects[2], 20);
					if (this.scoreCounter < 1850) {
						if (this.rankX - this.rankImage.getWidth() < (240 - this.rankImage
								.getWidth()) / 2) {
							this.rankX += 10;
						} else {
							this.game.drawSpriteShorts(g, this.rankImage,
									this.rankX - this.rankImage.getWidth()
											+ this.rankImage.getWidth() / 2,
									160 - this.rankImage.getHeight() / 5
											+ this.rankImage.getHeight() / 10 - 9,
									this.rankRects[15], 20);
							this.game.drawSpriteShorts(g, this.rankImage,
									(240 - this.rankImage.getWidth()) / 2
											+ this.rankImage.getWidth() / 4,
									160, this.rankRects[9], 20);
						}
					} else if (this.scoreCounter < 2100) {
						if (this.rankX - this.rankImage.getWidth() < (240 - this.rankImage
								.getWidth()) / 2) {
							this.rankX += 10;
						} else {
							this.game.drawSpriteShorts(g, this.rankImage,
									this.rankX - this.rankImage.getWidth()
											+ this.rankImage.getWidth() / 2,
									160 - this.rankImage.getHeight() / 5
											+ this.rankImage.getHeight() / 10 - 9,
									this.rankRects[15], 20);
							this.game.drawSpriteShorts(g, this.rankImage,
									this.rankX - this.rankImage.getWidth()
											+ this.rankImage.getWidth() / 2 - 30,
									160 - this.rankImage.getHeight() / 5
											+ this.rankImage.getHeight() / 10 - 9,
									this.rankRects[15], 20);
							this.game.drawSpriteShorts(g, this.rankImage,
									(240 - this.rankImage.getWidth()) / 2
											+ this.rankImage.getWidth() / 4,
									160, this.rankRects[10], 20);
						}
					} else if (this.rankX - this.rankImage.getWidth() < (240 - this.rankImage
							.getWidth()) / 2) {
						this.rankX += 10;
					} else {
						this.game.drawSpriteShorts(g, this.rankImage,
								this.rankX - this.rankImage.getWidth()
										+ this.rankImage.getWidth() / 2,
								160 - this.rankImage.getHeight() / 5
										+ this.rankImage.getHeight() / 10 - 9,
								this.rankRects[15], 20);
						this.game.drawSpriteShorts(g, this.rankImage,
								this.rankX - this.rankImage.getWidth()
										+ this.rankImage.getWidth() / 2 - 30,
								160 - this.rankImage.getHeight() / 5
										+ this.rankImage.getHeight() / 10 - 9,
								this.rankRects[15], 20);
						this.game.drawSpriteShorts(g, this.rankImage,
								this.rankX - this.rankImage.getWidth()
										+ this.rankImage.getWidth() / 2 - 30 - 30,
								160 - this.rankImage.getHeight() / 5
										+ this.rankImage.getHeight() / 10 - 9,
								this.rankRects[15], 20);
						this.game.drawSpriteShorts(g, this.rankImage,
								(240 - this.rankImage.getWidth()) / 2
										+ this.rankImage.getWidth() / 4,
								160, this.rankRects[11], 20);
					}
				}
				break;
			// Page 5: sand table with the next stage's briefing. Until dialogFinished is set the
			// briefing dialogue is drawn; after that the level's route overlays are drawn.
			case 5:
				this.loadSandTable();
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(this.sandTableImage, (240 - this.sandTableImage
						.getWidth()) / 2, (320 - this.sandTableImage
						.getHeight()) / 2, 0);
				g.setColor(0);
				g.fillRect((240 - this.sandTableBackImage.getWidth()) / 2
						+ 5, (320 - this.sandTableBackImage.getHeight()) / 2
						- 10 + 5 - 5, 147, 179);
				g.drawImage(this.sandTableBackImage, (240 - this.sandTableBackImage
						.getWidth()) / 2 - 2, (320 - this.sandTableBackImage
						.getHeight())
						/ 2 - 10 - 5, 0);
				// Each level's briefing here must match the sides array keyPressed uses on page 5
				// for that level, because that array decides when paging ends; level 7 has no
				// briefing.
				switch (this.level) {
				case 0:
					if (!this.dialogFinished) {
						this.drawDialogue(g, this.commanderIntroText,
								this.commanderIntroSides);
					} else {
						g.drawImage(this.lineImages[2], 74, 206, 0);
						g.drawImage(this.lineImages[0],
								74 + this.lineImages[2].getWidth() - 3, 209, 3);
					}
					break;
				case 1:
					if (!this.dialogFinished) {
						this.drawDialogue(g, this.firstFieldText,
								this.firstFieldSides);
					} else {
						g.drawImage(this.lineImages[1], 74, 187, 0);
						g.drawImage(this.lineImages[0], 74, 187, 3);
					}
					break;
				case 2:
					if (!this.dialogFinished) {
						// Level 2's briefing depends on game.altMode, the same flag that sends
						// level 2 on to 5 or 6 in state 15.
						if (this.game.altMode) {
							this.drawDialogue(g, this.blockText,
									this.blockSides);
						} else {
							this.drawDialogue(g, this.attackText,
									this.attackSides);
						}
					} else if (this.game.altMode) {
						g.drawImage(this.lineImages[0], 155, 195, 3);
					} else {
						g.drawImage(this.lineImages[3], 120, 183, 0);
						g.drawImage(this.lineImages[0], 120, 183, 3);
					}
					break;
				case 3:
					if (!this.dialogFinished) {
						this.drawDialogue(g, this.tankTrainText,
								this.tankTrainSides);
					} else {
						g.drawImage(this.lineImages[5], 118, 131, 0);
						g.drawImage(this.lineImages[0], 151, 124, 3);
					}
					break;
				case 4:
					if (!this.dialogFinished) {
						this.drawDialogue(g, this.armoryText,
								this.armorySides);
					} else {
						g.drawImage(this.lineImages[3], 120, 183, 0);
						g.drawImage(this.lineImages[4], 101, 141, 0);
						g.drawImage(this.lineImages[0], 134, 134, 3);
					}
					break;
				case 5:
					if (!this.dialogFinished) {
						this.drawDialogue(g, this.rescueText,
								this.rescueSides);
					} else {
						g.drawImage(this.lineImages[3], 120, 183, 0);
						g.drawImage(this.lineImages[4], 101, 141, 0);
						g.drawImage(this.lineImages[5], 118, 131, 0);
						g.drawImage(this.lineImages[0], 151, 124, 3);
					}
					break;
				case 6:
					if (!this.dialogFinished) {
						this.drawDialogue(g, this.moonRescueText,
								this.moonRescueSides);
					} else {
						g.drawImage(this.lineImages[3], 120, 183, 0);
						g.drawImage(this.lineImages[4], 101, 141, 0);
						g.drawImage(this.lineImages[5], 118, 131, 0);
						g.drawImage(this.lineImages[0], 151, 124, 3);
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		// Dialogue scenes drawn over the battle, one per state from here to 45.
		case 20:
			this.game.render(g);
			// Setting the tank's state to 5 every frame keeps it still while the dialogue is up; 5
			// is also the value keyReleased sets when movement stops.
			this.game.playerTank.state = 5;
			// Only talk stages 0 and 2 have text; any other stage shows the battle alone.
			if (this.game.playerTank.talkStage == 0) {
				this.drawDialogue(g, this.techTalkText, this.techTalkSides);
			} else if (this.game.playerTank.talkStage == 2) {
				this.drawDialogue(g, this.jokeText,
						this.jokeSides);
			}
			break;
		case 21:
			// This scene, like 33, 44 and 45, draws the battle with renderLayers instead of
			// render.
			this.game.renderLayers(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.bigTankText,
					this.bigTankSides);
			break;
		// Approval after the training stage; ending it leads through the curtain to the report.
		case 22:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g,
					this.approvalText,
					this.approvalSides);
			break;
		case 23:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.missionBriefText,
					this.missionBriefSides);
			break;
		// Apology after a failed training stage; ending it reloads the same level.
		case 25:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.apologyText, this.apologySides);
			break;
		// Music prompt: key -6 turns music on and -7 off, and both continue to the loading screen.
		// It uses the default font's metrics so the right label ends 10 px from the right edge.
		case 26:
			this.fillBackground(g, 0);
			g.setColor(255, 0, 0);
			Font defaultFont = Font.getDefaultFont();
			int stringWidth = defaultFont.stringWidth("开");
			int height = defaultFont.getHeight();
			g.drawString("是否开启音乐", 120, 160 - height / 2, 17);
			g.drawString("开", 10, 315 - height, 0);
			g.drawString("关", 230 - stringWidth, 315 - height, 0);
			g.setColor(0);
			break;
		case 27:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.enemyWarnText, this.enemyWarnSides);
			break;
		case 28:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.sniperText, this.sniperSides);
			break;
		case 29:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.sneakText, this.sneakSides);
			// On the choice page (index 8) a red line marks the highlighted option. It lies just
			// below the first label when firstOption is set, one lineHeight lower otherwise, and
			// runs from charWidth to 7 * charWidth.
			if (this.dialogIndex == 8) {
				if (this.firstOption) {
					g.setColor(255, 0, 0);
					g.drawLine(this.charWidth, 320
							- this.dialogBoxImage.getHeight() + 8
							+ this.lineHeight, 7 * this.charWidth, 320
							- this.dialogBoxImage.getHeight() + 8
							+ this.lineHeight);
				} else {
					g.setColor(255, 0, 0);
					g.drawLine(this.charWidth, 320
							- this.dialogBoxImage.getHeight() + 8 + this.lineHeight
							+ this.lineHeight, 7 * this.charWidth, 320
							- this.dialogBoxImage.getHeight() + 8 + this.lineHeight
							+ this.lineHeight);
				}
			}
			break;
		case 30:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.ambushText, this.ambushSides);
			if (this.dialogIndex == 8) {
				if (this.firstOption) {
					g.setColor(255, 0, 0);
					g.drawLine(this.charWidth, 320
							- this.dialogBoxImage.getHeight() + 8
							+ this.lineHeight, 7 * this.charWidth, 320
							- this.dialogBoxImage.getHeight() + 8
							+ this.lineHeight);
				} else {
					g.setColor(255, 0, 0);
					g.drawLine(this.charWidth, 320
							- this.dialogBoxImage.getHeight() + 8 + this.lineHeight
							+ this.lineHeight, 7 * this.charWidth, 320
							- this.dialogBoxImage.getHeight() + 8 + this.lineHeight
							+ this.lineHeight);
				}
			}
			break;
		// Explosion view after the first ambush option. The key handler has moved the view to
		// scroll (144, 0), and three flames and six blasts are drawn at fixed map spots minus the
		// scroll, each on its own counter.
		case 31:
			this.game.render(g);
			this.game.playerTank.state = 5;

			for (int i = 0; i < 3; ++i) {
				if (this.flameTicks[i] < 40) {
					++this.flameTicks[i];
				} else {
					this.flameTicks[i] = 0;
				}

				if (i == 0) {
					// Flame frames advance every second tick through the six fireFrames; blast
					// frames step through the five spriteRects cells every tick.
					this.game.drawSpriteShorts(g,
							this.enemyBombImage,
							216 - this.game.scrollX, 72 - this.game.scrollY,
							this.game.playerTank.fireFrames[this.flameTicks[i] / 2 % 6],
							20);
				} else if (i == 1) {
					this.game.drawSpriteShorts(g,
							this.enemyBombImage,
							240 - this.game.scrollX, 192 - this.game.scrollY,
							this.game.playerTank.fireFrames[this.flameTicks[i] / 2 % 6],
							20);
				} else if (i == 2) {
					this.game.drawSpriteShorts(g,
							this.enemyBombImage,
							360 - this.game.scrollX, 144 - this.game.scrollY,
							this.game.playerTank.fireFrames[this.flameTicks[i] / 2 % 6],
							20);
				}
			}

			for (int i = 0; i < 6; ++i) {
				if (this.blastTicks[i] < 40) {
					++this.blastTicks[i];
				} else {
					this.blastTicks[i] = 0;
				}

				if (i == 0) {
					this.game.drawSpriteShorts(g,
							this.bulletBombImage, 216
									- this.game.scrollX, 96
									- this.game.scrollY,
							this.spriteRects[this.blastTicks[i] % 5], 20);
				} else if (i == 1) {
					this.game.drawSpriteShorts(g,
							this.bulletBombImage, 240
									- this.game.scrollX, 192
									- this.game.scrollY,
							this.spriteRects[this.blastTicks[i] % 5], 20);
				} else if (i == 2) {
					this.game.drawSpriteShorts(g,
							this.bulletBombImage, 264
									- this.game.scrollX, 264
									- this.game.scrollY,
							this.spriteRects[this.blastTicks[i] % 5], 20);
				} else if (i == 3) {
					this.game.drawSpriteShorts(g,
							this.bulletBombImage, 360
									- this.game.scrollX, 240
									- this.game.scrollY,
							this.spriteRects[this.blastTicks[i] % 5], 20);
				} else if (i == 4) {
					this.game.drawSpriteShorts(g,
							this.bulletBombImage, 360
									- this.game.scrollX, 144
									- this.game.scrollY,
							this.spriteRects[this.blastTicks[i] % 5], 20);
				} else if (i == 5) {
					this.game.drawSpriteShorts(g,
							this.bulletBombImage, 432
									- this.game.scrollX, 192
									- this.game.scrollY,
							this.spriteRects[this.blastTicks[i] % 5], 20);
				}
			}
			break;
		case 32:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.checkText, this.checkSides);
			break;
		case 33:
			this.game.renderLayers(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.ambushRescueText, this.ambushRescueSides);
			break;
		case 34:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.holdOnText, this.holdOnSides);
			break;
		case 35:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.reinforceText, this.reinforceSides);
			break;
		case 36:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.fireSweepText, this.fireSweepSides);
			break;
		case 37:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.forestText, this.forestSides);
			break;
		// Scrolls the view and the tank up together by scrollStep each frame until the view
		// reaches the map top. It then clamps scrollY to 0 and opens the fire-sweep dialogue (36).
		case 38:
			if (this.game.scrollY > 0) {
				this.game.playerTank.y -= this.game.playerTank.scrollStep;
				this.game.scrollY -= this.game.playerTank.scrollStep;
			} else {
				this.game.scrollY = 0;
				this.screenState = 36;
			}

			this.game.render(g);
			break;
		case 39:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.cleanupText, this.cleanupSides);
			break;
		case 40:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.fireWatchText, this.fireWatchSides);
			break;
		case 41:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.headsUpText, this.headsUpSides);
			// The flare marker drops onto the tank; the key handler waits until it has landed
			// before turning the page.
			this.drawMarker(g);
			break;
		case 42:
			this.game.render(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.hurryText, this.hurrySides);
			this.drawMarker(g);
			break;
		// Curtain before the report. Unlike state 15 the counter rises before drawing, so the last
		// bars are 125 px wide; then the report (19) starts with menuIndex 0.
		case 43:
			g.setColor(0);
			if (this.menuIndex < 25) {
				++this.menuIndex;
				g.fillRect(0, 0, this.menuIndex * 5, 320);
				g.fillRect(240 - this.menuIndex * 5, 0, 120, 320);
			} else {
				this.menuIndex = 0;
				this.screenState = 19;
			}
			break;
		case 44:
			this.game.renderLayers(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.reportText, this.reportSides);
			break;
		case 45:
			this.game.renderLayers(g);
			this.game.playerTank.state = 5;
			this.drawDialogue(g, this.rescueCallText, this.rescueCallSides);
			break;
		// Scales the tank's map position onto the 240 px radar with per-level divisors. On level
		// 0, for example, x = 300 gives 300 * 240 / 600 = 120.
		case 50:
			this.game.enemies.updateRadar();
			if (this.level == 0) {
				this.drawRadar(g, this.game.playerTank.x * 240 / 600,
						this.game.playerTank.y * 240 / 600);
			} else if (this.level == 1) {
				this.drawRadar(g, this.game.playerTank.x * 240 / 696,
						this.game.playerTank.y * 240 / 1176);
			} else if (this.level == 2) {
				this.drawRadar(g, this.game.playerTank.x * 240 / 1056,
						this.game.playerTank.y * 240 / 1656);
			} else if (this.level == 3) {
				this.drawRadar(g, this.game.playerTank.x * 240 / 1056,
						this.game.playerTank.y * 240 / 1656);
			} else if (this.level == 4) {
				this.drawRadar(g, this.game.playerTank.x * 240 / 1056,
						this.game.playerTank.y * 240 / 816);
			} else if (this.level == 5) {
				this.drawRadar(g, this.game.playerTank.x * 240 / 696,
						this.game.playerTank.y * 240 / 1176);
			} else if (this.level == 6) {
				this.drawRadar(g, this.game.playerTank.x * 240 / 1056,
						this.game.playerTank.y * 240 / 1656);
			} else if (this.level == 7) {
				this.drawRadar(g, this.game.playerTank.x * 240 / 1056,
						this.game.playerTank.y * 240 / 816);
			} else {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, 240, 320);
			}
			break;
		// Objective screen: each level picks one text from its flags, drawn as a side-0 dialogue
		// over black.
		case 55:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(65280);
			if (this.level == 0) {
				this.drawDialogue(g, this.wipeOutLevel0Text,
						this.statusSides);
			} else if (this.level == 1) {
				if (this.game.enemies.commCarAlive) {
					this.drawDialogue(g, this.convoyStopText,
							this.statusSides);
				} else {
					this.drawDialogue(g, this.wipeOutLevel1Text,
							this.statusSides);
				}
			} else if (this.level == 2) {
				// For level 2, (0, 0) shows the scouting objective, subChoice 1 the
				// continue-scouting one and altChoice 1 the retreat one. Any other pair, such as
				// subChoice 3 from state 30, shows the return-to-start text.
				if (this.subChoice == 0 && this.altChoice == 0) {
					this.drawDialogue(g, this.scoutCollectText,
							this.statusSides);
				} else if (this.subChoice == 1) {
					this.drawDialogue(g, this.continueScoutText,
							this.statusSides);
				} else if (this.altChoice == 1) {
					this.drawDialogue(g, this.retreatText,
							this.statusSides);
				} else {
					this.drawDialogue(g, this.safeRetreatText,
							this.statusSides);
				}
			} else if (this.level == 3) {
				if (this.level3FirstStage) {
					this.drawDialogue(g, this.destroyForestText,
							this.statusSides);
				} else {
					this.drawDialogue(g, this.destroyRiverText,
							this.statusSides);
				}
			} else if (this.level == 4) {
				if (this.game.altMode) {
					if (this.moonMissing) {
						this.drawDialogue(g, this.findMoonRescueText,
								this.statusSides);
					} else {
						this.drawDialogue(g, this.safeRetreatLevel4Text,
								this.statusSides);
					}
				} else if (!this.game.altMode) {
					if (this.snowMissing) {
						this.drawDialogue(g, this.findSnowRescueText,
								this.statusSides);
					} else {
						this.drawDialogue(g, this.safeRetreatSnowText,
								this.statusSides);
					}
				}
			} else if (this.level == 5) {
				this.drawDialogue(g, this.wipeOutLevel5Text,
						this.statusSides);
			} else if (this.level == 6) {
				this.drawDialogue(g, this.wipeOutLevel6Text,
						this.statusSides);
			} else {
				this.drawDialogue(g, this.wipeOutLevel7Text,
						this.statusSides);
			}
			break;
		// Exit screen with its image loaded on first use.
		case 101:
			g.setClip(0, 0, 240, this.screenHeight);
			this.fillBackground(g, 0);
			if (this.exitImage == null) {
				try {
					this.exitImage = Image.createImage("/logo/exit.png");
				} catch (Exception ex) {
				}
			}

			if (this.exitImage != null) {
				g.drawImage(this.exitImage, 120, 160, 3);
				g.setColor(16777215);
				g.drawString("是", 2, 292, 20);
				g.drawString("否", 238, 292, 24);
			}
			break;
		// Prompt for leaving the battle for the main menu.
		case 102:
			g.setClip(0, 0, 240, this.screenHeight);
			this.fillBackground(g, 0);
			drawGradientText(g, "是否返回主菜单", 120, 160);
			g.setColor(16777215);
			g.drawString("是", 2, 292, 20);
			g.drawString("否", 238, 292, 24);
			break;
		default:
			break;
		}

		// The pause overlay covers whatever the state drew, so any state can appear paused; only
		// key -7 clears it.
		if (this.isPaused) {
			g.setClip(0, 0, 444, 444);
			g.setColor(0);
			g.fillRect(0, 0, 240, this.screenHeight);
			g.setColor(16777215);
			g.drawString("暂停", 120, 160, 17);
			g.drawString("返回", 238, 292, 24);
		}

		// The clip is reset to a large area so the next paint does not inherit a clip set above.
		g.setClip(0, 0, 444, 444);
		g.setColor(16711680);
	}

	private void fillBackground(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 240, this.screenHeight);
	}

	/**
	 * Radar view for state 50: a blinking tank dot at the given position, rings centred on the
	 * screen that appear to expand, and a red dot for each active enemy slot. Level 2 shows a
	 * no-radar message instead.
	 */
	private void drawRadar(Graphics g, int tankX, int tankY) {
		++this.blinkTimer;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(2184081);
		g.drawString("返回", 240, 292, 24);
		if (this.level != 2) {
			// blinkTimer values 1 and 2 draw a white dot and 3 to 5 a green one; at 6 nothing is
			// drawn and the count restarts.
			if (this.blinkTimer < 3) {
				g.setColor(255, 255, 255);
				g.fillArc(tankX, tankY, 6, 6, 0, 360);
			} else if (this.blinkTimer < 6) {
				g.setColor(65280);
				g.fillArc(tankX, tankY, 6, 6, 0, 360);
			} else {
				this.blinkTimer = 0;
			}

			// The ring diameter grows 5 per frame from 500 and wraps at 1200, so the rings seem to
			// spread outward.
			this.radarRadius += 5;
			if (this.radarRadius >= 1200) {
				this.radarRadius = 500;
			}

			g.setColor(2184081);

			// Thirty circles around (120, 160) with diameters radarRadius, radarRadius - 40 and so
			// on. At 500 the smallest positive one is ring 12, 20 px wide.
			for (int ring = 0; ring < 30; ++ring) {
				g.drawArc(120 - this.radarRadius / 2 + ring * 40 / 2, 160
						- this.radarRadius / 2 + ring * 40 / 2, this.radarRadius
						- ring * 40, this.radarRadius - ring * 40, 0, 360);
			}

			g.setColor(16711680);

			// A slot whose [0] is 1 is active; [1] and [2] are its map x and y, scaled by
			// mapSizes[level][1] * 24 for x and mapSizes[level][0] * 24 for y.
			for (int i = 0; i < this.game.enemies.slots.length; ++i) {
				if (this.game.enemies.slots[i][0] == 1) {
					g.fillArc(this.game.enemies.slots[i][1] * 240 / (LevelData.mapSizes[this.level][1] * 24), this.game.enemies.slots[i][2]
							* 240 / (LevelData.mapSizes[this.level][0] * 24), 6, 6, 0, 360);
				}
			}
		} else {
			drawGradientText(g, "无法使用雷达", 120, 160);
		}

	}

	/**
	 * Game-over screen: shows the image, or a text fallback, opens it with a circular wipe, and
	 * after 20 frames clears the saved game and returns to the title at level 0.
	 */
	private void drawGameOver(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (this.gameOverImage == null) {
			try {
				this.gameOverImage = Image.createImage("/gameover1.png");
			} catch (IOException ex) {
				System.out.println("gameovet加载错误");
			}
		}

		g.setClip(0, 0, 240, 320);
		if (this.gameOverImage != null) {
			g.drawImage(this.gameOverImage, 0, 0, 0);
		} else if (this.gameOverImage != null && this.gameOverImage.getWidth() > 1) {
			g.drawImage(this.gameOverImage, 0, 0, 0);
		} else {
			drawGradientText(g, "游戏结束", 120, 160);
		}

		if (this.menuIndex <= 4) {
			g.setColor(0);
		} else if (this.menuIndex <= 8) {
			g.setColor(0);
		} else if (this.menuIndex <= 16) {
			g.setColor(0);
		} else if (this.menuIndex <= 24) {
			g.setColor(0);
		}

		// A fillArc centred on (120, 160) with radius 240 covers the screen. Each of the four
		// quarter sectors spans 90 - 4 * menuIndex degrees, so as menuIndex steps by 2 each sector
		// loses 8 degrees and the image shows through widening gaps until menuIndex reaches 22.
		if (this.menuIndex < 22) {
			for (int i = 0; i < 4; ++i) {
				g.fillArc(-120, -80, 480, 480, 360 - i * 90, 90 - (this.menuIndex << 2));
			}
		}

		this.menuIndex += 2;
		// Entered with menuIndex 1 from state 15, so menuIndex runs 1, 3, ... 39 and the screen
		// lasts 20 frames.
		if (this.menuIndex >= 40) {
			this.menuIndex = 0;
			this.savedCursor = 0;
			this.hasSavedGame = false;
			this.level = 0;
			this.loadTitleImages();
			this.screenState = 3;
		}

	}

	// loads one resource per frame and advances the progress bar
	private void drawLoading(Graphics g) {
		// Each call draws the progress screen, then loads at most one missing resource in the
		// fixed order below and returns, so the percentage can update between loads.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(this.loadTextImage, (240 - this.loadTextImage.getWidth()) / 2, 320 - this.loadTextImage.getHeight() - 6, 0);
		// The shift binds after the subtraction, so barX and barY centre the bar.
		int barX = 240 - this.loadBarImage.getWidth() >> 1;
		int barY = 320 - this.loadBarImage.getHeight() >> 1;
		// Even steps show the bar image and odd steps the logo one pixel to the right, so the
		// picture alternates as each resource loads.
		if (this.loadProgress % 2 == 0) {
			g.drawImage(this.loadBarImage, barX, barY, 20);
		} else {
			g.drawImage(this.logoImage, barX + 1, barY, 20);
		}

		g.setColor(255, 100, 0);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Percentage of loadTotal; 6 of 24 shows 25%. Values over 100 are shown as 100%.
		if (this.loadProgress * 100 / this.loadTotal <= 100) {
			g.drawString(String.valueOf(this.loadProgress * 100 / this.loadTotal) + "%", 92, 150, 0);
		} else {
			g.drawString(String.valueOf(100) + "%", 92, 150, 0);
		}

		if (this.bulletBombImage == null) {
			this.bulletBombImage = BattleRenderer.loadImage("/bulletbomb.png");
			++this.loadProgress;
			return;
		}

		if (this.signImage == null) {
			this.signImage = BattleRenderer.loadImage("/paizi.png");
			++this.loadProgress;
			return;
		}

		if (this.letterImage == null) {
			this.letterImage = BattleRenderer.loadImage("/letter.png");
			++this.loadProgress;
			return;
		}

		// Arrows already loaded are skipped with continue. An IOException is printed and the loop
		// tries the next arrow without counting the failed one.
		for (int i = 0; i < 2; ++i) {
			try {
				if (this.arrowImages[i] != null) {
					continue;
				}

				this.arrowImages[i] = Image.createImage("/jian_" + (i + 1) + ".png");
				++this.loadProgress;
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (this.handImage == null) {
			this.handImage = BattleRenderer.loadImage("/hand.png");
			++this.loadProgress;
			return;
		}

		// A cut-scene image counts even when its load throws, so a missing file does not stall the
		// bar here.
		for (int i = 0; i < 13; ++i) {
			if (this.cgImages[i] == null) {
				try {
					this.cgImages[i] = Image.createImage("/cg" + i + ".png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				++this.loadProgress;
				return;
			}
		}

		// A portrait counts only when it loads; a failed one is tried again on the next call.
		for (int i = 0; i < 3; ++i) {
			if (this.characterImages[i] == null) {
				try {
					this.characterImages[i] = Image.createImage("/character" + i + ".png");
					++this.loadProgress;
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (this.dialogBoxImage == null) {
			this.dialogBoxImage = BattleRenderer.loadImage("/dialogbox.png");
			++this.loadProgress;
			return;
		}

		if (this.playerImage == null) {
			this.playerImage = BattleRenderer.loadImage("/player.png");
			++this.loadProgress;
			return;
		}

		// Only when all 24 steps have counted are the load-screen images dropped and the cut-scene
		// (16) started.
		if (this.loadProgress == this.loadTotal) {
			if (this.loadBarImage != null) {
				this.loadBarImage = null;
			}

			if (this.loadTextImage != null) {
				this.loadTextImage = null;
			}

			if (this.logoImage != null) {
				this.logoImage = null;
			}

			this.screenState = 16;
		}

	}

	/**
	 * Title screen for states 3 and 12: drops and bounces the logo, reveals the title image, and
	 * draws the sliding strip of menu labels with two bobbing arrows.
	 */
	private void drawIntro(Graphics g) {
		g.drawImage(this.cgImages[11], 0, 0, 0);
		if (this.introTick < 85) {
			++this.introTick;
		}

		// title drops in and bounces before settling
		if (this.introY < -25) {
			// Below -25 the logo falls 15 px per frame. After that, phase 0 moves it down by
			// introSpeed minus a tenth of it and cuts the speed, and phase 1 moves it back up.
			// With introSpeed 35, the first phase-0 step adds 35 - 3 = 32 and leaves the speed at
			// 35 - (1 + 5) = 29.
			this.introY += 15;
		} else if (this.introPhase == 0) {
			this.introY += this.introSpeed - this.introSpeed / 10;
			this.introSpeed -= 1 + (40 - this.introSpeed);
			// The bounce ends when the speed is no longer positive and the logo is inside the
			// limit for its phase (above 20 in phase 0, below -25 in phase 1). The logo then rests
			// at y 0 and phase 2 begins.
			if (this.introY >= 20 || this.introSpeed > 0) {
				g.drawImage(this.cgImages[11], this.introPhase,
						this.introPhase, 0);
				this.introPhase = 1;
			} else {
				this.introY = 0;
				this.introPhase = 2;
			}
		} else if (this.introPhase == 1) {
			this.introY -= this.introSpeed;
			if (this.introY <= -25 || this.introSpeed > 0) {
				g.drawImage(this.cgImages[11], this.introPhase,
						this.introPhase, 0);
				this.introPhase = 0;
			} else {
				this.introY = 0;
				this.introPhase = 2;
			}
		}

		g.drawImage(this.cgImages[12], 120, this.introY, 17);
		// Phase 2 widens the clip by one charWidth per frame, revealing titleImage one character
		// width at a time. Once introSpeed passes 30, phase 3 shows it whole.
		if (this.introPhase == 2) {
			if (this.introSpeed <= 30) {
				++this.introSpeed;
			} else {
				this.introPhase = 3;
				this.introSpeed = 0;
			}

			g.setColor(255, 255, 255);
			g.setClip(0, this.introY + this.cgImages[12].getHeight() - this.titleImage.getHeight(), this.charWidth * this.introSpeed, this.lineHeight);
			g.drawImage(this.titleImage, 120, this.introY + this.cgImages[12].getHeight() - this.titleImage.getHeight(), 17);
		} else if (this.introPhase == 3) {
			if (this.introSpeed <= 50) {
				++this.introSpeed;
			} else {
				this.introSpeed = 0;
			}

			g.setColor(255, 255, 255);
			g.drawImage(this.titleImage, 120, this.introY + this.cgImages[12].getHeight() - this.titleImage.getHeight(), 17);
		}

		// With a saved game, slot 3 of state 12 is drawn with row 7 of the strip: menuIndex is
		// switched to 7 for drawing and back to 3 afterwards.
		if (this.hasSavedGame && this.menuIndex == 3) {
			this.menuIndex = 7;
		}

		// A slide runs 10 px per frame until it has moved one label width plus one arrow width;
		// then the new slot becomes savedCursor. A 100 px label and a 20 px arrow take 12 frames.
		if (this.slideLeft) {
			if (this.slideOffset > -this.letterImage.getWidth()
					- this.arrowImages[this.slideDir].getWidth()) {
				// Starting a slide in one direction cancels a slide still running the other way.
				if (this.slideDir == 0) {
					this.slideRight = false;
				}

				this.slideOffset -= 10;
			} else {
				this.slideLeft = false;
				this.slideOffset = 0;
				this.savedCursor = this.menuIndex;
			}
		}

		if (this.slideRight) {
			if (this.slideOffset < this.letterImage.getWidth()
					+ this.arrowImages[this.slideDir].getWidth()) {
				if (this.slideDir == 1) {
					this.slideLeft = false;
				}

				this.slideOffset += 10;
			} else {
				this.slideRight = false;
				this.slideOffset = 0;
				this.savedCursor = this.menuIndex;
			}
		}

		// The label row is clipped to a window at y 300. The old slot is drawn at the slide offset
		// and the new slot one step to each side of it, so the new label slides in whichever way
		// the strip moves.
		g.setClip((240 - this.letterImage.getWidth()) / 2, 300, this.letterImage.getWidth(), this.letterImage.getHeight() / 11);
		g.drawImage(this.letterImage, (240 - this.letterImage.getWidth()) / 2 + this.slideOffset, 300 - 14 * this.savedCursor, 0);
		g.drawImage(this.letterImage, (240 - this.letterImage.getWidth()) / 2 + this.slideOffset + this.letterImage.getWidth() + this.arrowImages[0].getWidth(), 300 - 14 * this.menuIndex, 0);
		g.drawImage(this.letterImage, (240 - this.letterImage.getWidth()) / 2 + this.slideOffset - this.letterImage.getWidth() - this.arrowImages[0].getWidth(), 300 - 14 * this.menuIndex, 0);
		if (this.hasSavedGame && this.menuIndex == 7) {
			this.menuIndex = 3;
		}

		// Arrows shift outward by 4, 0 and 2 px on ticks 1, 3 and 5 of the six-tick cycle.
		if (this.animTick == 1) {
			this.animOffset = 4;
		} else if (this.animTick == 3) {
			this.animOffset = 0;
		} else if (this.animTick == 5) {
			this.animOffset = 2;
		}

		g.setClip(0, 0, 240, 320);
		g.drawImage(this.arrowImages[1], (240 - this.letterImage.getWidth()) / 2 - this.arrowImages[this.slideDir].getWidth() - this.animOffset, 300, 0);
		g.drawImage(this.arrowImages[0], (240 + this.letterImage.getWidth()) / 2 + this.animOffset, 300, 0);
	}

	/**
	 * Dispatches a key press by screenState; most branches change the state or counters that paint
	 * then uses.
	 */
	protected final void keyPressed(int keyCode) {
		if (this.isPaused) {
			if (keyCode == -7) {
				this.isPaused = false;
				// Only the battle pause (9) returns to battle here; other states just lose the
				// overlay.
				if (this.screenState == 9) {
					this.screenState = 4;
				}

				if (this.musicPlaying) {
					this.updateMusic();
				}
			}

			return;
		}

		switch (this.screenState) {
		case 0:
			switch (keyCode) {
			case -7:
				this.splashScreen.onRightSoftKey();
				return;
			case -6:
				this.splashScreen.onLeftSoftKey();
				return;
			default:
				return;
			}
		// Title menu: slot 0 starts a new game at level 0, 1 opens settings, 2 help, 3 about, 4
		// opens downloadUrl and quits, and 5 asks to exit.
		case 3:
			switch (keyCode) {
			case -6:
			case -5:
			case KEY_NUM5:
				switch (this.menuIndex) {
				case 0:
					this.releaseTitleImages();
					this.level = 0;
					this.screenState = 13;
					return;
				case 1:
					this.menuIndex = 0;
					this.screenState = 5;
					return;
				case 2:
					this.menuIndex = 0;
					this.screenState = 6;
					return;
				case 3:
					this.menuIndex = 0;
					this.screenState = 7;
					return;
				case 4:
					TankBattle.openUrl(this.downloadUrl);
					TankBattle.quit();
					return;
				case 5:
					this.screenState = 8;
					this.fromMenuPending = false;
					return;
				default:
					this.menuIndex = 0;
					return;
				}
			// Left and right keys move through slots 0 to 5 with wrap-around and start the strip
			// slide in drawIntro.
			case -4:
			case KEY_NUM6:
				this.menuIndex = this.menuIndex + 1 > 5 ? 0 : (byte) (this.menuIndex + 1);
				this.slideDir = 1;
				this.slideRight = true;
				return;
			case -3:
			case KEY_NUM4:
				this.menuIndex = this.menuIndex - 1 < 0 ? 5 : (byte) (this.menuIndex - 1);
				this.slideDir = 0;
				this.slideLeft = true;
				return;
			default:
				return;
			}
		// Battle controls: the first switch handles fire and movement, the second the screen keys.
		case 4:
			PlayerTank tank = this.game.playerTank;
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				// The fire key clears canMove while the tank is in state 6 and sets it otherwise;
				// keyReleased uses canMove to decide whether the charged shot pushes the tank. If
				// the tank can fire, a charge starts with cooldown 30, and the shot fires on
				// release.
				if (tank.state == 6) {
					tank.canMove = false;
				} else {
					tank.canMove = true;
				}

				if (tank.canFire) {
					tank.charging = true;
					tank.cooldown = 30;
				}
				break;
			// Direction keys set state and direction together: 1 for -1/KEY_NUM2, 2 for
			// -2/KEY_NUM8, 3 for -3/KEY_NUM4 and 4 for -4/KEY_NUM6. They have no effect in state
			// 6.
			case -4:
			case KEY_NUM6:
				if (tank.state != 6) {
					tank.state = 4;
					tank.direction = 4;
				}
				break;
			case -3:
			case KEY_NUM4:
				if (tank.state != 6) {
					tank.state = 3;
					tank.direction = 3;
				}
				break;
			case -2:
			case KEY_NUM8:
				if (tank.state != 6) {
					tank.state = 2;
					tank.direction = 2;
				}
				break;
			case -1:
			case KEY_NUM2:
				if (tank.state != 6) {
					tank.state = 1;
					tank.direction = 1;
				}
				break;
			default:
				break;
			}

			// The same key is then checked for screen changes: -7 pauses, -6 opens the
			// return-to-menu prompt, KEY_NUM1 shows the objective and KEY_NUM3 the radar.
			switch (keyCode) {
			case -7:
				this.screenState = 9;
				return;
			case -6:
				this.screenState = 102;
				return;
			case KEY_NUM1:
				this.screenState = 55;
				return;
			case KEY_NUM3:
				this.screenState = 50;
				return;
			default:
				return;
			}
		// Settings keys; the selection applies music on or off.
		case 5:
			switch (keyCode) {
			// -7 leaves without changing the music. Both ways out put the cursor on the settings
			// slot (1) of whichever menu they return to.
			case -7:
				this.menuIndex = 0;
				if (this.hasSavedGame) {
					this.screenState = 12;
					this.menuIndex = 1;
					return;
				}

				this.menuIndex = 1;
				this.screenState = 3;
				return;
			case -6:
			case -5:
			case KEY_NUM5:
				if (this.menuIndex == 0) {
					this.musicPlaying = true;
				} else {
					this.musicPlaying = false;
				}

				this.updateMusic();
				this.menuIndex = 0;
				if (this.hasSavedGame) {
					this.screenState = 12;
					this.menuIndex = 1;
					return;
				}

				this.menuIndex = 1;
				this.screenState = 3;
				return;
			case -2:
			case KEY_NUM8:
				this.menuIndex = this.menuIndex + 1 > 1 ? 0 : (byte) (this.menuIndex + 1);
				return;
			case -1:
			case KEY_NUM2:
				this.menuIndex = this.menuIndex - 1 < 0 ? 1 : (byte) (this.menuIndex - 1);
				return;
			default:
				return;
			}
		// Left and right page through the help without wrapping; pageCount comes from the last
		// drawHelp call.
		case 6:
			switch (keyCode) {
			case -7:
			case -6:
				this.menuIndex = 0;
				if (this.hasSavedGame) {
					this.screenState = 12;
					this.menuIndex = 2;
					return;
				}

				this.menuIndex = 2;
				this.screenState = 3;
				return;
			case -4:
			case KEY_NUM6:
				if (this.menuIndex < this.pageCount - 1) {
					++this.menuIndex;
				}
				return;
			case -3:
			case KEY_NUM4:
				if (this.menuIndex > 0) {
					--this.menuIndex;
				}
				return;
			default:
				return;
			}
		case 7:
			switch (keyCode) {
			case -7:
			case -6:
				if (this.hasSavedGame) {
					this.screenState = 12;
					this.menuIndex = 5;
					return;
				}

				this.menuIndex = 3;
				this.screenState = 3;
				return;
			default:
				return;
			}
		// -7 goes back to the menu that opened this prompt, as fromMenuPending records; -6 moves
		// on to the exit screen 101.
		case 8:
			switch (keyCode) {
			case -7:
				if (this.fromMenuPending) {
					this.screenState = 12;
					return;
				}

				this.screenState = 3;
				return;
			case -6:
				this.screenState = 101;
				return;
			default:
				return;
			}
		case 9:
			switch (keyCode) {
			case -7:
				this.screenState = 4;
				if (this.isPaused && this.musicPlaying) {
					this.isPaused = false;
					this.updateMusic();
				}
				return;
			default:
				return;
			}
		// Menu while a game is saved: slot 6 continues the battle, slot 3 abandons the save and
		// resets scrolling, and slots 1, 2, 4 and 5 act as on the plain title. Slot 0 has no
		// action here.
		case 12:
			switch (keyCode) {
			case -6:
			case -5:
			case KEY_NUM5:
				switch (this.menuIndex) {
				case 1:
					this.menuIndex = 0;
					this.screenState = 5;
					return;
				case 2:
					this.menuIndex = 0;
					this.screenState = 6;
					return;
				case 3:
					this.menuIndex = 0;
					this.savedCursor = 0;
					this.hasSavedGame = false;
					this.game.scrollX = 0;
					this.game.scrollY = 0;
					this.screenState = 3;
					return;
				case 4:
					TankBattle.openUrl(this.downloadUrl);
					TankBattle.quit();
					return;
				case 5:
					this.screenState = 8;
					this.fromMenuPending = true;
					return;
				case 6:
					this.releaseTitleImages();
					this.menuIndex = 0;
					this.screenState = 4;
					return;
				default:
					return;
				}
			case -4:
			case KEY_NUM6:
				// slot 6 ("continue") takes the place of slot 0 while a game is saved
				if (this.menuIndex == 6) {
					this.menuIndex = 0;
				}

				// From slot 5, right gives 0, which becomes 6. From slot 6, right first maps 6 to
				// 0 and then gives 1.
				this.menuIndex = this.menuIndex + 1 > 5 ? 0 : (byte) (this.menuIndex + 1);
				if (this.menuIndex == 0) {
					this.menuIndex = 6;
				}

				this.slideDir = 1;
				this.slideRight = true;
				return;
			case -3:
			case KEY_NUM4:
				if (this.menuIndex == 6) {
					this.menuIndex = 0;
				}

				this.menuIndex = this.menuIndex - 1 < 0 ? 5 : (byte) (this.menuIndex - 1);
				if (this.menuIndex == 0) {
					this.menuIndex = 6;
				}

				this.slideDir = 0;
				this.slideLeft = true;
				return;
			default:
				return;
			}
		// Any key skips the cut-scene and starts the title with the same values used when it ends
		// on its own.
		case 16:
			this.loadTitleImages();
			this.screenState = 3;
			this.introTick = 77;
			this.introX = 160;
			this.introY = -this.cgImages[12].getHeight();
			return;
		case 17:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				// Pages advance two lines at a time. Pressing on the last page (index length - 2)
				// opens the stage sign.
				if (this.dialogIndex < this.trainingIntroSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
					return;
				}

				this.screenState = 18;
				this.dialogIndex = 0;
				return;
			default:
				return;
			}
		// Report keys take three paths. Away from page 5 the fire key turns the page. On page 5
		// before the briefing ends, -7 leaves the report and the fire key pages the briefing.
		// After the briefing ends, the fire key leaves.
		case 19:
			if (this.reportPage != 5) {
				switch (keyCode) {
				case -5:
				case KEY_NUM5:
					this.reportPage++;
					this.speakerTickA = 0;
					if (this.reportPage == 6) {
						this.screenState = 15;
						// Leaving the report keeps the shown total, which already holds baseScore,
						// as the new baseScore and clears kill counts, so the next battle counts
						// only new kills.
						this.baseScore = this.scoreCounter;

						for (int i = 0; i < 9; ++i) {
							this.killCounts[i][0] = 0;
						}
					}

					// Turning a page snaps scoreCounter to the total of the pages passed, skipping
					// the count-up of the page just left. When page 6 is reached, updateScore(4)
					// has already set the full total that becomes baseScore.
					this.updateScore(this.reportPage);
					break;
				default:
					break;
				}

				return;
			}

			if (!this.dialogFinished) {
				switch (keyCode) {
				case -7:
					this.reportPage++;
					this.speakerTickA = 0;
					if (this.reportPage == 6) {
						this.screenState = 15;
						this.baseScore = this.scoreCounter;

						for (int i = 0; i < 9; ++i) {
							this.killCounts[i][0] = 0;
						}
					}

					this.updateScore(this.reportPage);
					break;
				default:
					break;
				}

				// Page 5 pages through the same briefing the sand table draws. Passing its last
				// page sets dialogFinished, which shows the route overlays.
				if (this.reportPage == 5) {
					short[][] sides;
					if (this.level == 0) {
						sides = this.commanderIntroSides;
					} else if (this.level == 1) {
						sides = this.firstFieldSides;
					} else if (this.level == 2) {
						if (this.game.altMode) {
							sides = this.blockSides;
						} else {
							sides = this.attackSides;
						}
					} else if (this.level == 3) {
						sides = this.tankTrainSides;
					} else if (this.level == 4) {
						sides = this.armorySides;
					} else if (this.level == 5) {
						sides = this.rescueSides;
					} else if (this.level == 6) {
						sides = this.moonRescueSides;
					} else {
						// Level 7 has no briefing, so there only -7 leaves page 5.
						return;
					}

					if (this.dialogIndex < sides.length - 2) {
						switch (keyCode) {
						case -5:
						case KEY_NUM5:
							this.dialogIndex += 2;
							this.speakerTickA = 0;
							this.speakerTickC = 0;
							this.speakerTickB = 0;
							break;
						default:
							break;
						}

						return;
					}

					this.dialogFinished = true;
				}

				return;
			}

			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				this.reportPage++;
				this.speakerTickA = 0;
				if (this.reportPage == 6) {
					this.screenState = 15;
					this.baseScore = this.scoreCounter;

					for (int i = 0; i < 9; ++i) {
						this.killCounts[i][0] = 0;
					}
				}

				this.updateScore(this.reportPage);
				break;
			default:
				break;
			}

			return;
		// techTalkSides decides the end for both talk stages; both texts have four lines.
		case 20:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.techTalkSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.techTalkSides.length - 2) {
					this.screenState = 4;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		case 21:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.bigTankSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.bigTankSides.length - 2) {
					this.screenState = 4;
					this.bigTankTalkPending = false;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// Ending the approval clears dialogFinished for the coming report and starts the curtain
		// (43) into it.
		case 22:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.approvalSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.approvalSides.length - 2) {
					this.dialogFinished = false;
					this.dialogIndex = 0;
					this.screenState = 43;
					this.approvalPending = false;
				}
				return;
			default:
				return;
			}
		// Only level 0 continues into battle from the mission brief.
		case 23:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.level == 0) {
					this.screenState = 4;
				}
				return;
			default:
				return;
			}
		// After the apology, the same level loads again through state 13, since level is
		// unchanged.
		case 25:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.apologySides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.apologySides.length - 2) {
					this.screenState = 13;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// -7 turns music off and -6 on; both continue to the loading screen.
		case 26:
			switch (keyCode) {
			case -7:
				this.screenState = 2;
				this.musicPlaying = false;
				this.updateMusic();
				return;
			case -6:
				this.screenState = 2;
				this.musicPlaying = true;
				this.updateMusic();
				return;
			default:
				return;
			}
		case 27:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.enemyWarnSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.enemyWarnSides.length - 2) {
					this.screenState = 4;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// The tank goes back into battle with hp 10 when this dialogue ends.
		case 28:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.sniperSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.sniperSides.length - 2) {
					this.screenState = 4;
					this.dialogIndex = 0;
					this.game.playerTank.hp = 10;
				}
				return;
			default:
				return;
			}
		case 29:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				// Pages before the choice (indices 0 to 6) turn as usual.
				if (this.dialogIndex < 8) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
					return;
				}

				// line 8 is the choice between the two options
				if (this.dialogIndex == 8) {
					// firstOption holds which option is highlighted (true = first, the underline on
					// the upper line).
					if (this.firstOption) {
						// The first option destroys enemy slot 7 and counts a fuel-vehicle kill
						// (killCounts[7]). It then activates every inactive slot from 9 on and
						// sets the retreat objective with altChoice 1.
						this.dialogIndex += 2;
						this.speakerTickA = 0;
						this.speakerTickC = 0;
						this.speakerTickB = 0;
						this.game.enemies.slots[7][0] = 0;
						this.game.playerTank.destroyEnemy(7);
						this.killCounts[7][0]++;
						this.attackChosen = true;

						for (int i = 9; i < this.game.enemies.slots.length; ++i) {
							if (this.game.enemies.slots[i][0] == 0) {
								this.game.enemies.slots[i][0] = 1;
							}
						}

						this.altChoice = 1;
						this.subChoice = 0;
						return;
					}

					// The second option jumps 8 to the reply at index 16 and sets the
					// continue-scouting objective.
					this.dialogIndex += 8;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
					this.altChoice = 0;
					this.subChoice = 1;
					return;
				}

				// The first branch ends after its reply at index 14 (length 18 - 4). The second
				// branch runs to the last page and then resets firstOption to true, ready for the next
				// choice.
				if (this.dialogIndex >= this.sneakSides.length - 4 && this.firstOption) {
					this.screenState = 4;
					this.dialogIndex = 0;
					return;
				}

				if (this.dialogIndex < this.sneakSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
					return;
				}

				if (this.dialogIndex >= this.sneakSides.length - 2 && !this.firstOption) {
					this.screenState = 4;
					this.dialogIndex = 0;
					this.firstOption = true;
				}
				return;
			case -2:
			case -1:
			case KEY_NUM2:
			case KEY_NUM8:
				if (this.dialogIndex == 8) {
					this.firstOption = !this.firstOption;
				}
				return;
			default:
				return;
			}
		// Second choice dialogue; its first option leads to the explosion view.
		case 30:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < 8) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
					return;
				}

				if (this.dialogIndex == 8) {
					if (this.firstOption) {
						this.dialogIndex += 2;
						this.speakerTickA = 0;
						this.speakerTickC = 0;
						this.speakerTickB = 0;
						this.attackChosen = true;

						for (int i = 9; i < this.game.enemies.slots.length; ++i) {
							if (this.game.enemies.slots[i][0] == 0) {
								this.game.enemies.slots[i][0] = 1;
							}
						}

						this.altChoice = 1;
						this.subChoice = 0;
						return;
					}

					this.dialogIndex += 8;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
					// If the earlier choice already set attackChosen, the second option still leads to
					// the retreat objective. Otherwise subChoice 3 is recorded.
					if (this.attackChosen) {
						this.altChoice = 1;
						this.subChoice = 0;
						return;
					}

					this.subChoice = 3;
					return;
				}

				// After the first option's reply, the view jumps to scroll (144, 0) for the
				// explosion scene 31, and the previous scroll is kept in savedX and savedY.
				if (this.dialogIndex >= this.ambushSides.length - 4 && this.firstOption) {
					this.screenState = 31;
					this.savedX = this.game.scrollX;
					this.savedY = this.game.scrollY;
					this.game.scrollX = 144;
					this.game.scrollY = 0;
					this.dialogIndex = 0;
					return;
				}

				if (this.dialogIndex < this.ambushSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
					return;
				}

				if (this.dialogIndex >= this.ambushSides.length - 2 && !this.firstOption) {
					this.screenState = 4;
					this.dialogIndex = 0;
					this.firstOption = true;
				}
				return;
			case -2:
			case -1:
			case KEY_NUM2:
			case KEY_NUM8:
				if (this.dialogIndex == 8) {
					this.firstOption = !this.firstOption;
				}
				return;
			default:
				return;
			}
		// Closing the explosion view puts the saved scroll back and resumes the battle.
		case 31:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				this.screenState = 4;
				this.game.scrollX = this.savedX;
				this.game.scrollY = this.savedY;
				return;
			default:
				return;
			}
		case 32:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.checkSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.checkSides.length - 2) {
					this.screenState = 4;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// Ending this dialogue moves the tank to (72, 1056) and scrolls to the map bottom, rows *
		// tileSize - 320; 50 rows of 24 px give 880.
		case 33:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.ambushRescueSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.ambushRescueSides.length - 2) {
					this.screenState = 4;
					this.game.playerTank.x = 72;
					this.game.playerTank.y = 1056;
					this.game.scrollX = 0;
					this.game.scrollY = (short) (LevelData.mapSizes[this.level][0]
							* this.game.level.tileSize - 320);
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// Ending this dialogue clears moonMissing, which switches the level-4 objective text.
		case 34:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.holdOnSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.holdOnSides.length - 2) {
					this.screenState = 4;
					this.dialogIndex = 0;
					this.moonMissing = false;
				}
				return;
			default:
				return;
			}
		case 35:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.reinforceSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.reinforceSides.length - 2) {
					this.screenState = 4;
					this.dialogIndex = 0;
					this.snowMissing = false;
				}
				return;
			default:
				return;
			}
		case 36:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.fireSweepSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.fireSweepSides.length - 2) {
					this.screenState = 4;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		case 37:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.forestSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.forestSides.length - 2) {
					this.screenState = 4;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// Ending this dialogue sets the tank's state to 1 and hands over to the auto-scroll of
		// state 38.
		case 39:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.cleanupSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.cleanupSides.length - 2) {
					this.screenState = 38;
					this.game.playerTank.state = 1;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// Ending this dialogue moves the tank 12 px toward larger y and back into battle.
		case 40:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.fireWatchSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.fireWatchSides.length - 2) {
					this.screenState = 4;
					this.game.playerTank.y += 12;
					this.game.playerTank.state = 5;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// The page holds until markerY equals the tank's y; after the last page the curtain (43)
		// leads to the report.
		case 41:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.headsUpSides.length - 2) {
					// The page does not advance until the descending marker has reached the tank
					// (markerY, see drawMarker).
					if (this.markerY == this.game.playerTank.y) {
						this.dialogIndex += 2;
					}

					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.headsUpSides.length - 2) {
					this.screenState = 43;
					this.game.playerTank.state = 5;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		case 42:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.hurrySides.length - 2) {
					if (this.markerY == this.game.playerTank.y) {
						this.dialogIndex += 2;
					}

					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.hurrySides.length - 2) {
					this.screenState = 43;
					this.game.playerTank.state = 5;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// Ending this dialogue goes to the closing story scroll (11).
		case 44:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.reportSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.reportSides.length - 2) {
					this.screenState = 11;
					this.game.playerTank.state = 5;
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// Same as state 33, but the tank is placed at (72, 1608).
		case 45:
			switch (keyCode) {
			case -5:
			case KEY_NUM5:
				if (this.dialogIndex < this.rescueCallSides.length - 2) {
					this.dialogIndex += 2;
					this.speakerTickA = 0;
					this.speakerTickC = 0;
					this.speakerTickB = 0;
				} else if (this.dialogIndex >= this.rescueCallSides.length - 2) {
					this.screenState = 4;
					this.game.playerTank.x = 72;
					this.game.playerTank.y = 1608;
					this.game.scrollX = 0;
					this.game.scrollY = (short) (LevelData.mapSizes[this.level][0]
							* this.game.level.tileSize - 320);
					this.dialogIndex = 0;
				}
				return;
			default:
				return;
			}
		// -7 or KEY_NUM3 closes the radar.
		case 50:
			switch (keyCode) {
			case -7:
			case KEY_NUM3:
				this.screenState = 4;
				return;
			default:
				return;
			}
		case 55:
			switch (keyCode) {
			case -7:
			case KEY_NUM1:
				this.menuIndex = 0;
				this.screenState = 4;
				return;
			default:
				return;
			}
		// -6 opens downloadUrl and then falls through into -7, so both keys quit.
		case 101:
			switch (keyCode) {
			case -6:
				TankBattle.openUrl(this.downloadUrl);
			case -7:
				TankBattle.quit();
				return;
			default:
				return;
			}
		// -6 keeps the battle loaded, marks the game as saved, and opens the saved-game menu with
		// slot 5 already showing.
		case 102:
			switch (keyCode) {
			case -7:
				this.screenState = 4;
				return;
			case -6:
				this.hasSavedGame = true;
				this.menuIndex = 5;
				this.savedCursor = 5;
				this.loadTitleImages();
				this.screenState = 12;
				return;
			default:
				return;
			}
		default:
			return;
		}
	}

	/**
	 * Releasing a key in battle stops movement. If a charge was building, it also pushes the tank,
	 * settles any collision, adds to the cooldown and fires.
	 */
	protected final void keyReleased(int keyCode) {
		if (this.screenState == 4) {
			if (this.game.playerTank.state != 6) {
				this.game.playerTank.state = 5;
			}

			// The push is against the facing: direction 1 adds to y, 2 subtracts from y, 3 adds to
			// x and 4 subtracts from x, each by step plus a tenth of the charge. Step 4 with
			// charge 30 moves 7 px.
			if (this.game.playerTank.charging) {
				if (this.game.playerTank.canMove) {
					switch (this.game.playerTank.direction) {
					case 1:
						this.game.playerTank.y += this.game.playerTank.step
								+ this.game.playerTank.charge / 10;
						break;
					case 2:
						this.game.playerTank.y -= this.game.playerTank.step
								+ this.game.playerTank.charge / 10;
						break;
					case 3:
						this.game.playerTank.x += this.game.playerTank.step
								+ this.game.playerTank.charge / 10;
						break;
					case 4:
						this.game.playerTank.x -= this.game.playerTank.step
								+ this.game.playerTank.charge / 10;
						break;
					default:
						break;
					}

					// check the two map tiles in front of the tank
					PlayerTank tank = this.game.playerTank;
					boolean blocked;
					if (tank.direction == 1) {
						int tileA = (tank.x + 2) / tank.renderer.level.tileSize
								+ (tank.y + this.playerImage.getHeight())
								/ tank.renderer.level.tileSize
								* LevelData.mapSizes[this.level][1];
						int tileB = (tank.x - 2 + this.playerImage.getWidth() / 4)
								/ tank.renderer.level.tileSize
								+ (tank.y + this.playerImage.getHeight())
								/ tank.renderer.level.tileSize
								* LevelData.mapSizes[this.level][1];
						// Only tiles 15, 20, 27 and 48 can be entered: the move is blocked if
						// either test tile holds any other value. Indices outside the tiles array
						// count as not blocked.
						blocked = tileA >= 0 && tileA < tank.renderer.level.tiles.length
								&& tileB >= 0 && tileB < tank.renderer.level.tiles.length
								? tank.renderer.level.tiles[tileA] != 15
										&& tank.renderer.level.tiles[tileA] != 20
										&& tank.renderer.level.tiles[tileA] != 27
										&& tank.renderer.level.tiles[tileA] != 48
										|| tank.renderer.level.tiles[tileB] != 15
										&& tank.renderer.level.tiles[tileB] != 20
										&& tank.renderer.level.tiles[tileB] != 27
										&& tank.renderer.level.tiles[tileB] != 48
								: false;
					} else if (tank.direction == 2) {
						// A tile index is column + row * mapSizes[level][1]. With 24 px tiles, 25
						// columns, x 50 and y 100 this test gives 52 / 24 + (100 / 24) * 25 = 2 +
						// 100 = 102.
						int tileA = (tank.x + 2) / tank.renderer.level.tileSize
								+ tank.y / tank.renderer.level.tileSize
								* LevelData.mapSizes[this.level][1];
						int tileB = (tank.x - 2 + this.playerImage.getWidth() / 4)
								/ tank.renderer.level.tileSize
								+ tank.y / tank.renderer.level.tileSize
								* LevelData.mapSizes[this.level][1];
						if (tileA >= 0 && tileA < tank.renderer.level.tiles.length
								&& tileB >= 0 && tileB < tank.renderer.level.tiles.length) {
							if (tank.renderer.level.tiles[tileA] != 15
									&& tank.renderer.level.tiles[tileA] != 20
									&& tank.renderer.level.tiles[tileA] != 27
									&& tank.renderer.level.tiles[tileA] != 48
									|| tank.renderer.level.tiles[tileB] != 15
									&& tank.renderer.level.tiles[tileB] != 20
									&& tank.renderer.level.tiles[tileB] != 27
									&& tank.renderer.level.tiles[tileB] != 48) {
								// Directions 2 to 4 also record the nearest tile edge in stopY or
								// stopX; direction 1 records none.
								tank.stopY = tank.y / tank.renderer.level.tileSize
										* tank.renderer.level.tileSize
										- this.playerImage.getHeight();
								blocked = true;
							} else {
								blocked = false;
							}
						} else {
							blocked = false;
						}
					} else if (tank.direction == 3) {
						int tileA = (tank.x + this.playerImage.getWidth() / 4)
								/ tank.renderer.level.tileSize
								+ (tank.y + 6) / tank.renderer.level.tileSize
								* LevelData.mapSizes[this.level][1];
						int tileB = (tank.x + this.playerImage.getWidth() / 4)
								/ tank.renderer.level.tileSize
								+ (tank.y - 3 + this.playerImage.getHeight())
								/ tank.renderer.level.tileSize
								* LevelData.mapSizes[this.level][1];
						if (tileA >= 0 && tileA < tank.renderer.level.tiles.length
								&& tileB >= 0 && tileB < tank.renderer.level.tiles.length) {
							if (tank.renderer.level.tiles[tileA] != 15
									&& tank.renderer.level.tiles[tileA] != 20
									&& tank.renderer.level.tiles[tileA] != 27
									&& tank.renderer.level.tiles[tileA] != 48
									|| tank.renderer.level.tiles[tileB] != 15
									&& tank.renderer.level.tiles[tileB] != 20
									&& tank.renderer.level.tiles[tileB] != 27
									&& tank.renderer.level.tiles[tileB] != 48) {
								tank.stopX = (tank.x + this.playerImage.getWidth() / 4)
										/ tank.renderer.level.tileSize
										* tank.renderer.level.tileSize
										+ tank.renderer.level.tileSize;
								blocked = true;
							} else {
								blocked = false;
							}
						} else {
							blocked = false;
						}
					} else if (tank.direction == 4) {
						int tileA = tank.x / tank.renderer.level.tileSize
								+ (tank.y + 6) / tank.renderer.level.tileSize
								* LevelData.mapSizes[this.level][1];
						int tileB = tank.x / tank.renderer.level.tileSize
								+ (tank.y - 3 + this.playerImage.getHeight())
								/ tank.renderer.level.tileSize
								* LevelData.mapSizes[this.level][1];
						if (tileA >= 0 && tileA < tank.renderer.level.tiles.length
								&& tileB >= 0 && tileB < tank.renderer.level.tiles.length) {
							if (tank.renderer.level.tiles[tileA] != 15
									&& tank.renderer.level.tiles[tileA] != 20
									&& tank.renderer.level.tiles[tileA] != 27
									&& tank.renderer.level.tiles[tileA] != 48
									|| tank.renderer.level.tiles[tileB] != 15
									&& tank.renderer.level.tiles[tileB] != 20
									&& tank.renderer.level.tiles[tileB] != 27
									&& tank.renderer.level.tiles[tileB] != 48) {
								tank.stopX = tank.x / tank.renderer.level.tileSize
										* tank.renderer.level.tileSize
										- this.playerImage.getWidth() / 4;
								blocked = true;
							} else {
								blocked = false;
							}
						} else {
							blocked = false;
						}
					} else {
						blocked = false;
					}

					// With no tile in the way, the tank starts sliding (state 6, bounce 0). The
					// move is undone instead if an active enemy slot passes both enemies.hitsAt
					// and isBlocking(1), or if the new position crosses the view edge.
					if (!blocked) {
						boolean hit = false;
						for (int i = 0; i < tank.renderer.enemies.slots.length; i++) {
							if (tank.renderer.enemies.hitsAt(
									tank.renderer.enemies.slots[i][1],
									tank.renderer.enemies.slots[i][2])
									&& tank.renderer.enemies.slots[i][0] == 1
									&& tank.renderer.enemies.isBlocking(1)) {
								hit = true;
								break;
							}
						}

						// View edges assume a 38 px tank: direction 1 stops when its bottom
						// reaches 320, 3 when its right edge reaches 240, and 2 and 4 at 0.
						if (!hit && !(tank.direction == 1 ? tank.y + 38 - tank.renderer.scrollY >= 320
								: tank.direction == 2 ? tank.y - tank.renderer.scrollY <= 0
								: tank.direction == 3 ? tank.x + 38 - tank.renderer.scrollX >= 240
								: tank.direction == 4 ? tank.x - tank.renderer.scrollX <= 0 : false)) {
							this.game.playerTank.state = 6;
							this.game.playerTank.bounce = 0;
						} else {
							this.game.playerTank.state = 5;
							if (this.game.playerTank.direction == 1) {
								this.game.playerTank.y -= this.game.playerTank.step
										+ this.game.playerTank.charge / 10;
							} else if (this.game.playerTank.direction == 2) {
								this.game.playerTank.y += this.game.playerTank.step
										+ this.game.playerTank.charge / 10;
							} else if (this.game.playerTank.direction == 3) {
								this.game.playerTank.x -= this.game.playerTank.step
										+ this.game.playerTank.charge / 10;
							} else if (this.game.playerTank.direction == 4) {
								this.game.playerTank.x += this.game.playerTank.step
										+ this.game.playerTank.charge / 10;
							}
						}
					} else {
						this.game.playerTank.state = 5;
						// A tile hit undoes the move and sets bounce 3 instead of 0.
						this.game.playerTank.bounce = 3;
						if (this.game.playerTank.direction == 1) {
							this.game.playerTank.y -= this.game.playerTank.step
									+ this.game.playerTank.charge / 10;
						} else if (this.game.playerTank.direction == 2) {
							this.game.playerTank.y += this.game.playerTank.step
									+ this.game.playerTank.charge / 10;
						} else if (this.game.playerTank.direction == 3) {
							this.game.playerTank.x -= this.game.playerTank.step
									+ this.game.playerTank.charge / 10;
						} else if (this.game.playerTank.direction == 4) {
							this.game.playerTank.x += this.game.playerTank.step
									+ this.game.playerTank.charge / 10;
						}
					}
				}

				this.game.playerTank.charging = false;
				// Cooldown grows with the charge: 6 per point for tank types 1 and 2 and 4
				// otherwise. Charge 20 adds 120 or 80 to the 30 set on the press.
				switch (this.game.playerTank.tankType) {
				case 1:
				case 2:
					this.game.playerTank.cooldown += 6 * this.game.playerTank.charge;
					break;
				default:
					this.game.playerTank.cooldown += 4 * this.game.playerTank.charge;
					break;
				}

				// The charge is copied out before it is reset, so shotCharge keeps the last shot's
				// charge.
				this.shotCharge = this.game.playerTank.charge;
				this.game.playerTank.charge = 0;
				if (this.game.playerTank.canFire) {
					this.muzzleFlash = true;
					this.game.playerTank.fire();
				}
			}

		}
	}

	/**
	 * Drops the title images when a game starts or continues; loadTitleImages restores them.
	 */
	private void releaseTitleImages() {
		if (this.titleImage != null) {
			this.titleImage = null;
		}

		if (this.handImage != null) {
			this.handImage = null;
		}

		if (this.letterImage != null) {
			this.letterImage = null;
		}

		if (this.cgImages[12] != null) {
			this.cgImages[12] = null;
		}

		if (this.cgImages[11] != null) {
			this.cgImages[11] = null;
		}

	}

	/**
	 * Loads any missing title image. Images 11 and 12 lie outside unloadCgImages' range, so the
	 * title can return after the cut-scene's images are gone.
	 */
	private void loadTitleImages() {
		if (this.cgImages[11] == null) {
			this.cgImages[11] = BattleRenderer.loadImage("/cg11.png");
		}

		if (this.cgImages[12] == null) {
			this.cgImages[12] = BattleRenderer.loadImage("/cg12.png");
		}

		if (this.letterImage == null) {
			this.letterImage = BattleRenderer.loadImage("/letter.png");
		}

		if (this.handImage == null) {
			this.handImage = BattleRenderer.loadImage("/hand.png");
		}

		if (this.titleImage == null) {
			this.titleImage = BattleRenderer.loadImage("/biaoti.png");
		}

	}

	/**
	 * Draws the text twice under two horizontal clips that start at y, so only the first 24 px of
	 * its height appear. It then sets a full-screen clip, so any clip the caller had set is lost.
	 */
	public static void drawGradientText(Graphics g, String text, int x, int y) {
		// 上半段：纯黄色
		g.setClip(0, y, 240, 8);
		g.setColor(0xFFFF00);
		g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
		// 下半段：纯绿色
		g.setClip(0, y + 8, 240, 16);
		g.setColor(0x00FF00);
		g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
		// 恢复裁剪区
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws one page of the fixed help text; pageCount is worked out here and read by the state-6
	 * key handler.
	 */
	private void drawHelp(Graphics g) {
		String[] lines = new String[]{"故事背景", "在遥远的苏哈", "拉系银河中，", "有一只铁打的", "战队，他们的", "名字叫做“钢", "铁联盟”，月", "是首批派往钢", "铁联盟的机动", "女兵。谁知，", "有一股潜势力", "“暮色”从内", "部开始瓦解钢", "铁联盟。前路", "未知，生死渺", "茫，勇敢无畏", "的女战士，踏", "上了异星球的", "征途...", "游戏按键", "方向键上和数字2:", "向上移动", "方向键下和数字8:", "向下移动", "方向键左和数字4:", "向左移动", "方向键右和数字6:", "向右移动", "中键或5键开炮", "长按可增加射程", "左软键:呼出菜单", "右软键:暂停/取消", "1键:当前任务提示", "3键:雷达", "玩法说明", "完成每一关的", "任务即可进入", "下一关", "祝您游戏愉快"};
		// 39 lines at 11 per page give (39 - 1) / 11 + 1 = 4 pages. An out-of-range page index
		// wraps, so -1 becomes 3.
		this.pageCount = (lines.length - 1) / this.linesPerPage + 1;
		if (this.menuIndex >= this.pageCount || this.menuIndex < 0) {
			this.menuIndex = (byte) ((this.menuIndex + this.pageCount) % this.pageCount);
		}

		int first = this.menuIndex * this.linesPerPage;
		drawGradientText(g, "游戏帮助", 120, 5);
		g.setColor(15790335);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		for (int i = 0; i < this.linesPerPage && first + i < lines.length; ++i) {
			g.drawString(lines[first + i], 120, 40 + i * this.lineHeight, Graphics.HCENTER | Graphics.TOP);
		}

		// << is anchored by its right edge and >> by its left edge, so they sit on either side of
		// x 120.
		if (this.menuIndex != 0) {
			g.drawString("<<", 120, 310, Graphics.BOTTOM | Graphics.RIGHT);
		}

		if (this.menuIndex != this.pageCount - 1) {
			g.drawString(">>", 120, 310, Graphics.BOTTOM | Graphics.LEFT);
		}

		drawGradientText(g, "返回", 210, 290);
	}

	/**
	 * Builds the about lines once and draws each one in the two-colour style, 20 px apart.
	 */
	private void drawAbout(Graphics g) {
		if (this.aboutLines == null) {
			this.aboutLines = new String[]{"示例互动(北京)", "科技有限公司", "010-00000000", "service@", "mail.example"};
		}

		drawGradientText(g, "关     于", 120, 5);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		for (int i = 0; i < this.aboutLines.length; ++i) {
			drawGradientText(g, this.aboutLines[i], 120, 30 + i * 20);
		}

		g.setColor(0);
		g.drawString("返回", 238, 292, 24);
	}

	/**
	 * Scrolls the closing story up 2 px per frame. Then it resets to the title at level 0,
	 * unloading the level and clearing the saved game.
	 */
	private void drawStoryScroll(Graphics g) {
		for (int i = 0; i < 3; ++i) {
			if (this.speakerImages[i] != null) {
				this.speakerImages[i] = null;
			}
		}

		g.setColor(16777215);
		if (this.storyLines == null) {
			this.storyLines = new String[]{"“钢铁联盟”", "终于将科特要", "塞这颗钉子拔", "下了,但不甘", "心失败的暮色", "团伙仍在蠢蠢", "欲动,艾尔森", "林的宁静即将", "再次被打破", "......"};
		}

		// With 10 lines the scroll runs while 300 - menuIndex + 200 > 0, that is until menuIndex
		// reaches 500, about 250 frames; the lines are 23 px apart.
		if (300 - this.menuIndex + this.storyLines.length * 20 > 0) {
			for (int i = 0; i < this.storyLines.length; ++i) {
				g.drawString(this.storyLines[i], 120, 300 - this.menuIndex + i * 23, Graphics.HCENTER | Graphics.TOP);
			}

			this.menuIndex += 2;
		} else {
			this.level = 0;
			this.menuIndex = 0;
			this.savedCursor = 0;
			this.storyLines = null;
			this.game.level.unload();
			System.gc();
			this.hasSavedGame = false;
			this.loadTitleImages();
			this.screenState = 3;
		}

	}

	/**
	 * Drops cut-scene images 0 to 10 and leaves the title images 11 and 12.
	 */
	private void unloadCgImages() {
		for (int i = 0; i <= 10; ++i) {
			if (this.cgImages[i] != null) {
				this.cgImages[i] = null;
			}
		}

	}

	/**
	 * Animates the overlay for one side's portrait and resets the other two sides' counters, so a
	 * change of speaker restarts that speaker's animation.
	 */
	private void drawSpeaker(Graphics g, int speaker) {
		if (this.animClock < 40) {
			++this.animClock;
		} else {
			this.animClock = 0;
		}

		if (speaker == 0) {
			if (this.speakerTickA < 40) {
				++this.speakerTickA;
			}

			// Side 0 shows its overlay frame on every third tick while the tick count since the
			// page turn is below 32, then stops. Sides 1 and 2 use limits of 24 and 29.
			if (this.speakerTickA % 3 == 0 && this.speakerTickA < 32) {
				this.game.drawSpriteShorts(g,
						this.speakerImages[0],
						53,
						320 - this.characterImages[0].getHeight() + 41,
						this.speakerFramesA[0],
						20);
			}

			this.speakerTickB = 0;
			this.speakerTickC = 0;
		}

		if (speaker == 1) {
			if (this.speakerTickB < 40) {
				++this.speakerTickB;
			}

			if (this.speakerTickB % 3 == 0 && this.speakerTickB < 24) {
				this.game.drawSpriteShorts(g,
						this.speakerImages[1],
						240 - this.characterImages[1].getWidth() + 46,
						320 - this.characterImages[1].getHeight() + 47,
						this.speakerFramesB[0],
						20);
			}

			// animClock values 0, 20 and 40 draw the second frame, so it flashes three times in
			// each 41-tick cycle.
			if (this.animClock % 20 == 0) {
				this.game.drawSpriteShorts(g,
						this.speakerImages[1],
						240 - this.characterImages[1].getWidth() + 39,
						320 - this.characterImages[1].getHeight() + 27,
						this.speakerFramesB[1],
						20);
			}

			this.speakerTickA = 0;
			this.speakerTickC = 0;
		}

		if (speaker == 2) {
			if (this.speakerTickC < 40) {
				++this.speakerTickC;
			}

			if (this.speakerTickC % 3 == 0 && this.speakerTickC < 29) {
				this.game.drawSpriteShorts(g,
						this.speakerImages[2],
						33,
						320 - this.characterImages[2].getHeight() + 41,
						this.speakerFramesC[0],
						20);
			}

			if (this.animClock % 20 == 0) {
				this.game.drawSpriteShorts(g,
						this.speakerImages[2],
						26,
						320 - this.characterImages[2].getHeight() + 25,
						this.speakerFramesC[1],
						20);
			}

			this.speakerTickA = 0;
			this.speakerTickB = 0;
		}

	}

	/**
	 * Sets scoreCounter to baseScore plus the points of the categories on the pages before page:
	 * 20 per light tank, 30 medium, 40 heavy and 50 for each other kind. Page 0 and pages above 4
	 * leave it unchanged.
	 */
	private void updateScore(int page) {
		switch (page) {
		case 1:
			this.scoreCounter = this.baseScore + this.killCounts[0][0] * 20 + this.killCounts[1][0] * 20;
			return;
		case 2:
			this.scoreCounter = this.baseScore + this.killCounts[0][0] * 20 + this.killCounts[1][0] * 20
					+ this.killCounts[2][0] * 30 + this.killCounts[3][0] * 30
					+ this.killCounts[4][0] * 40 + this.killCounts[5][0] * 40;
			return;
		case 3:
			this.scoreCounter = this.baseScore + this.killCounts[0][0] * 20 + this.killCounts[1][0] * 20
					+ this.killCounts[2][0] * 30 + this.killCounts[3][0] * 30
					+ this.killCounts[4][0] * 40 + this.killCounts[5][0] * 40
					+ this.killCounts[6][0] * 50 + this.killCounts[7][0] * 50;
			return;
		case 4:
			this.scoreCounter = this.baseScore + this.killCounts[0][0] * 20 + this.killCounts[1][0] * 20
					+ this.killCounts[2][0] * 30 + this.killCounts[3][0] * 30
					+ this.killCounts[4][0] * 40 + this.killCounts[5][0] * 40
					+ this.killCounts[6][0] * 50 + this.killCounts[7][0] * 50
					+ this.killCounts[8][0] * 50;
			break;
		default:
			break;
		}

	}

	/**
	 * Loads any missing enemy, player vehicle, portrait, dialogue box and rank images. Each
	 * failure is printed and its slot stays null.
	 */
	private void loadBattleImages() {
		for (int i = 0; i < 9; ++i) {
			if (this.game.enemies.images[i] == null) {
				try {
					this.game.enemies.images[i] = Image.createImage("/enemy"
							+ i + ".png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		for (int i = 0; i < 4; ++i) {
			if (this.tankImages[i] == null) {
				try {
					this.tankImages[i] = Image.createImage("/tank_" + i
							+ ".png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (this.characterImages[0] == null) {
			try {
				this.characterImages[0] = Image.createImage("/character0.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (this.dialogBoxImage == null) {
			this.dialogBoxImage = BattleRenderer.loadImage("/dialogbox.png");
		}

		if (this.rankImage == null) {
			try {
				this.rankImage = Image.createImage("/junxian.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * reportPage is reset here so the next report starts on its first page.
	 */
	private void unloadBattleImages() {
		// Only enemy and player vehicle sheets are dropped; loadBattleImages restores them for the
		// next report.
		for (int i = 0; i < 9; ++i) {
			if (this.game.enemies.images[i] != null) {
				this.game.enemies.images[i] = null;
			}
		}

		for (int i = 0; i < 4; ++i) {
			if (this.tankImages[i] != null) {
				this.tankImages[i] = null;
			}
		}

		this.reportPage = 0;
	}

	/**
	 * Loads the sand table, its back panel and the six route overlays, each only if missing.
	 */
	private void loadSandTable() {
		if (this.sandTableImage == null) {
			try {
				this.sandTableImage = Image.createImage("/sandtable.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (this.sandTableBackImage == null) {
			try {
				this.sandTableBackImage = Image.createImage("/sandtableback.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		for (int i = 0; i < 6; ++i) {
			if (this.lineImages[i] == null) {
				this.lineImages[i] = BattleRenderer.loadImage("/line" + i + ".png");
			}
		}

	}

	// sides: 0 and 2 speak from the left portrait, 1 from the right
	private void drawDialogue(Graphics g, String[] lines, short[][] sides) {
		// Reads lines[dialogIndex] and lines[dialogIndex + 1], so dialogIndex must be even and
		// inside the array; a side value other than 0, 1 or 2 draws nothing. Side 1 puts the box
		// at the left with text at charWidth - 5; the others put it at the right with text after
		// the portrait.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(255, 255, 255);
		int textX;
		if (sides[this.dialogIndex][0] == 0) {
			g.drawImage(this.dialogBoxImage, 240 - this.dialogBoxImage.getWidth(), 320 - this.dialogBoxImage.getHeight(), 0);
			g.drawImage(this.characterImages[0], 0, 320 - this.characterImages[0].getHeight(), 0);
			this.drawSpeaker(g, 0);
			textX = this.characterImages[0].getWidth() + this.charWidth - 2 * this.charWidth + 10;
			if (textX < 240 - this.dialogBoxImage.getWidth() + this.charWidth) {
				textX = 240 - this.dialogBoxImage.getWidth() + this.charWidth;
			}

			g.drawString(lines[this.dialogIndex], textX, 320 - this.dialogBoxImage.getHeight() + 8, 0);
			g.drawString(lines[this.dialogIndex + 1], textX, 320 - this.dialogBoxImage.getHeight() + this.lineHeight + 8, 0);
		} else if (sides[this.dialogIndex][0] == 1) {
			g.drawImage(this.dialogBoxImage, 0, 320 - this.dialogBoxImage.getHeight(), 0);
			g.drawImage(this.characterImages[1], 240 - this.characterImages[1].getWidth(), 320 - this.characterImages[1].getHeight(), 0);
			this.drawSpeaker(g, 1);
			g.drawString(lines[this.dialogIndex], this.charWidth - 5, 320 - this.dialogBoxImage.getHeight() + 8, 0);
			g.drawString(lines[this.dialogIndex + 1], this.charWidth - 5, 320 - this.dialogBoxImage.getHeight() + this.lineHeight + 8, 0);
		} else if (sides[this.dialogIndex][0] == 2) {
			g.drawImage(this.dialogBoxImage, 240 - this.dialogBoxImage.getWidth(), 320 - this.dialogBoxImage.getHeight(), 0);
			g.drawImage(this.characterImages[2], 0, 320 - this.characterImages[2].getHeight(), 0);
			this.drawSpeaker(g, 2);
			textX = this.characterImages[2].getWidth() + this.charWidth - 2 * this.charWidth + 10;
			if (textX < 240 - this.dialogBoxImage.getWidth() + this.charWidth) {
				textX = 240 - this.dialogBoxImage.getWidth() + this.charWidth;
			}

			g.drawString(lines[this.dialogIndex], textX, 320 - this.dialogBoxImage.getHeight() + 8, 0);
			g.drawString(lines[this.dialogIndex + 1], textX, 320 - this.dialogBoxImage.getHeight() + this.lineHeight + 8, 0);
		}

	}

	/**
	 * Drops a flare marker onto the tank during the pick-up dialogues and animates it.
	 */
	private void drawMarker(Graphics g) {
		if (this.markerDropTick < 40) {
			++this.markerDropTick;
		}

		// The marker drops 5 px per frame from the top of the view and stops at the tank's y,
		// which markerY then equals.
		if (this.markerDropTick * 5 >= this.game.playerTank.y - this.game.scrollY) {
			// markerDropTick stops at 40, so the drop covers at most 200 px. markerY reaches the
			// tank's y, which states 41 and 42 wait for, only when the tank is within 200 px of
			// the view's top.
			this.markerY = this.game.playerTank.y;
		} else {
			this.markerY = this.markerDropTick * 5 + this.game.scrollY;
		}

		this.markerX = this.game.playerTank.x;
		if (this.flareTick < 40) {
			++this.flareTick;
		} else {
			this.flareTick = 0;
		}

		// The flare is drawn 80 px left of the marker with its bottom at markerY. The second image
		// alternates between two frames every tick and sits 6 px right of and above it.
		g.drawImage(this.flareImage,
				this.markerX - this.game.scrollX - 80,
				this.markerY - this.game.scrollY,
				Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(this.flareImages[this.flareTick % 2],
				this.markerX - this.game.scrollX - 80 + 6,
				this.markerY - this.game.scrollY - 6,
				Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Touch input is ignored; both pointer handlers are empty.
	 */
	protected final void pointerPressed(int x, int y) {
	}

	protected final void pointerReleased(int x, int y) {
	}
}
