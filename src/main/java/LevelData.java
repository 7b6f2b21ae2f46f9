import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The level maps. Each level's grid of 24-pixel tiles is read from /map<level>.txt, one character
 * a tile and one text line a row, and drawn from the tile sheet /tiles.png, where tile id n is
 * the cell in column n % 7 and row n / 7.
 */
public final class LevelData {

	// rows and columns of each level's map, in tiles
	public static final short[][] mapSizes = { { 25, 25 }, { 49, 29 }, { 69, 44 },
			{ 69, 44 }, { 34, 44 }, { 49, 29 }, { 69, 44 }, { 34, 44 } };

	// The map legend: open ground, road, bridge, tree (all passable), rock and river (blocking).
	private static final String LEGEND = ".=HT#~";

	private static final byte ROCK = 1;

	private static final byte[] LEGEND_IDS = { 15, 20, 27, 48, ROCK, 33 };

	private static final int SHEET_COLUMNS = 7;

	public int tileSize = 24;

	// the loaded level's tile ids, column + row * columns
	public byte[] tiles;

	BattleRenderer renderer;

	private Image tileImage;

	public LevelData(BattleRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Reads the current level's map and the tile art, and sets back the stage sign, the rank
	 * badge and the dialogue page (the report's briefing leaves it on its last page) so that they
	 * run again for this level.
	 */
	public void load() {
		int level = this.renderer.canvas.level;
		// Rows times columns; level 2 gives 69 * 44 = 3036 tiles.
		this.tiles = new byte[mapSizes[level][0] * mapSizes[level][1]];
		try {
			InputStream in = this.getClass().getResourceAsStream("/map" + level + ".txt");
			int n = 0;
			int c;
			// Characters outside the legend, such as line breaks, are skipped and take no tile. A
			// short file leaves the rest as id 0, which blocks.
			while (n < this.tiles.length && (c = in.read()) != -1) {
				int kind = LEGEND.indexOf(c);
				if (kind >= 0) {
					this.tiles[n++] = LEGEND_IDS[kind];
				}
			}

			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		if (this.tileImage == null) {
			// The tile sheet stays loaded across levels.
			this.tileImage = BattleRenderer.loadImage("/tiles.png");
		}

		this.renderer.canvas.signPhase = 0;
		this.renderer.canvas.signOffsetY = 0;
		this.renderer.canvas.rankX = 0;
		this.renderer.canvas.dialogIndex = 0;
	}

	public void unload() {
		this.tiles = null;
		this.tileImage = null;
	}

	/**
	 * Whether a box at map pixel (x, y) would stand on a blocking tile or off the map.
	 */
	public boolean blocks(int x, int y, int width, int height) {
		int columns = mapSizes[this.renderer.canvas.level][1];
		if (x < 0 || y < 0 || x + width > columns * this.tileSize
				|| y + height > mapSizes[this.renderer.canvas.level][0] * this.tileSize) {
			return true;
		}

		// Sampling every 23 pixels, with the last sample clamped to the box's edge, touches every
		// tile the box covers: x 0, width 36 samples 0, 23 and 35, columns 0, 0 and 1.
		for (int px = x; px < x + width + this.tileSize - 1; px += this.tileSize - 1) {
			for (int py = y; py < y + height + this.tileSize - 1; py += this.tileSize - 1) {
				int tile = this.tiles[Math.min(px, x + width - 1) / this.tileSize
						+ Math.min(py, y + height - 1) / this.tileSize * columns];
				// Only the four passable ids let a box through; rock, river and id 0 block.
				if (tile != 15 && tile != 20 && tile != 27 && tile != 48) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Whether a shell at map pixel (x, y) stops: off the map or on rock. Shells fly over rivers,
	 * as level 3's mission to destroy the enemies across the river asks.
	 */
	public boolean stopsShell(int x, int y) {
		int columns = mapSizes[this.renderer.canvas.level][1];
		return x < 0 || y < 0 || x >= columns * this.tileSize
				|| y >= mapSizes[this.renderer.canvas.level][0] * this.tileSize
				|| this.tiles[x / this.tileSize + y / this.tileSize * columns] == ROCK;
	}

	public void drawTerrain(Graphics g) {
		this.drawTiles(g, 0);
	}

	public void drawTrees(Graphics g) {
		this.drawTiles(g, 48);
	}

	public void drawBridges(Graphics g) {
		this.drawTiles(g, 27);
	}

	public void drawRivers(Graphics g) {
		this.drawTiles(g, 33);
	}

	public void drawRoads(Graphics g) {
		this.drawTiles(g, 20);
	}

	// the tiles under the 240x320 view, all of them for id 0, else those of that id
	private void drawTiles(Graphics g, int id) {
		int columns = mapSizes[this.renderer.canvas.level][1];
		int rows = mapSizes[this.renderer.canvas.level][0];
		g.setClip(0, 0, 240, 320);
		// The visible rows run from scrollY / 24 to (scrollY + 319) / 24, capped at the map's last
		// row.
		for (int row = this.renderer.scrollY / this.tileSize; row <= (this.renderer.scrollY + 319) / this.tileSize && row < rows; row++) {
			for (int column = this.renderer.scrollX / this.tileSize; column <= (this.renderer.scrollX + 239) / this.tileSize && column < columns; column++) {
				int tile = this.tiles[column + row * columns];
				if (id == 0 || tile == id) {
					// Tile id 48 is the cell at column 6 and row 6 of the sheet.
					g.drawRegion(this.tileImage, tile % SHEET_COLUMNS * this.tileSize,
							tile / SHEET_COLUMNS * this.tileSize, this.tileSize, this.tileSize,
							Sprite.TRANS_NONE, column * this.tileSize - this.renderer.scrollX,
							row * this.tileSize - this.renderer.scrollY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
