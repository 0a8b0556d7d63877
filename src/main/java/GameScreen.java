/*
 * Runs the whole game on one full-screen canvas. run drives a loop of frames of about 50 ms on its
 * own thread, calling step and then repainting. Key events only set bits under keyLock. step takes
 * the latched presses and either drives the menu of the current screenId or advances play, while
 * paint draws the world, the menu and a typed-out message; both are synchronized, so a frame never
 * paints half-updated state. All text, area layouts, chapters and waypoints come from a numbered
 * text table, read field by field through the shared parseBuffer that nextString and nextInt
 * consume.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable {

	public static int tileWidth = 16;

	public static int tileHeight = 16;

	public static int mapColumns = 20;

	public static int mapRows = 20;

	/**
	 * Computed once when the class loads, from the values above: 20 columns of 16 px give 320.
	 */
	public static int mapPixelWidth = mapColumns * tileWidth;

	public static int mapPixelHeight = mapRows * tileHeight;

	public static int worldWidth = 2;

	public static int worldHeight = 2;

	public static int startCellX = 0;

	public static int startCellY = 0;

	/**
	 * Pixel position the player starts at in a new game.
	 */
	public static int centerX = 160;

	public static int centerY = 160;

	public static int alertRange = 80;

	public static int healthBarOffsetX = 8;

	public static int healthBarOffsetY = 18;

	public static int healthBarScale = 6;

	public static int hpRingScale = 1;

	/**
	 * Each direction and fire accepts two bits from keyBit: a number key (1 << digit, so 0x4 is
	 * key 2) or the game action; UP is 2 or the up action, DOWN 8, LEFT 4, RIGHT 6, FIRE 5.
	 */
	static final int KEY_UP = 0x4 | 0x40000;

	static final int KEY_DOWN = 0x100 | 0x80000;

	static final int KEY_LEFT = 0x10 | 0x10000;

	static final int KEY_RIGHT = 0x40 | 0x20000;

	static final int KEY_FIRE = 0x20 | 0x100000;

	/**
	 * Bits keyBit returns for the raw soft key codes -6 and -7.
	 */
	static final int KEY_SOFT_LEFT = 0x200000;

	static final int KEY_SOFT_RIGHT = 0x400000;

	/**
	 * The running game; null until a game is started or loaded, which keeps paint from drawing the
	 * world and shortens the main menu.
	 */
	public GameLevel state = null;

	public int screenWidth;

	public int screenHeight;

	public TileMap backMap = null;

	public TileMap2 frontMap = null;

	/**
	 * Top-left of the visible map in pixels, set by computeCoords when it follows a point and
	 * subtracted from every world position in paintWorld.
	 */
	public int cameraX = 0;

	public int cameraY = 0;

	public int playerLevel = 1;

	public int frameCounter = 0;

	// mode 1 and its keys are read by GameLevel but never entered
	public int mode = 0;

	public int heldKey = 0;

	public int repeatKey = 0;

	/**
	 * Screen shown over the world; 0 means play, any other value is a menu whose entries, keys and
	 * title are picked by this id.
	 */
	public int screenId = 0;

	public int menuCursor = 0;

	public boolean showPack = false;

	public Image[] iconImages = new Image[13];

	public Image hudBar = null;

	public AnimatedSprite compass = null;

	public Image[] signImages = new Image[1];

	/**
	 * One full turn in 256 steps, scaled to ±128: index 64 holds 128, index 192 holds -128.
	 */
	public int[] sineTable = new int[256];

	public int charWidth;

	public int lineHeight;

	public String introText = null;

	public String currentText = null;

	public int flashAge = 0;

	public int flashLetters = 0;

	/**
	 * One flag per hint text, all set in the constructor; step clears a flag the first time its
	 * hint is shown, so each hint appears once per run.
	 */
	public boolean[] hintPending = new boolean[24];

	/**
	 * Hint to show once a menu is open; step consumes it and sets it back to -1.
	 */
	public int hintIndex = -1;

	/**
	 * Remaining shake time; play moves the world by a random shakeX and shakeY each frame while it
	 * is positive.
	 */
	public int shakeMillis = 0;

	public int shakeX = 0;

	public int shakeY = 0;

	public Vector enemies = new Vector();

	public int collisionSize = 12;

	public int collisionRange = 14;

	public int respawnMin = 70;

	public int respawnMax = 150;

	public int wakeRange = 90;

	public int giveUpRange = 200;

	/**
	 * Fixed table filled by addActor and emptied on each area change.
	 */
	public MapItem[] actorSlots = new MapItem[32];

	public int npcX = 0;

	public int npcY = 0;

	/**
	 * Comma-separated fields still to read; set it to a text line, then call nextString or nextInt
	 * in the line's field order.
	 */
	public String parseBuffer = null;

	public boolean finished = false;

	/**
	 * One row per waypoint: [0] and [1] the pixel position the player is placed at, [2] and [3]
	 * the area cell it lies in.
	 */
	public int[][] waypoints = null;

	public String[] waypointNames = null;

	public boolean[] waypointReached = null;

	public int areaWaypoint = -1;

	public boolean atWaypoint = false;

	public boolean waypointMenuOpen = false;

	public int menuWaypoint = 0;

	GameMIDlet midlet;

	Thread thread = null;

	/**
	 * Loop flag read by the game thread and written from the lifecycle calls, hence volatile.
	 */
	volatile boolean running = false;

	/**
	 * Set by the exit menu action; run calls the MIDlet's exit after the current step.
	 */
	boolean exitRequested = false;

	final Object keyLock = new Object();

	/**
	 * Bits of the keys held now, written by key events and read by step, always under keyLock.
	 */
	long heldKeys = 0;

	/**
	 * Bits pressed since the last step; step takes and clears them, so a press and release between
	 * two frames still counts once.
	 */
	long pressedKeys = 0;

	Hashtable texts = new Hashtable();

	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	Image groundSheet;

	Image frontSheet;

	AnimatedSprite[] monsterSprites = new AnimatedSprite[6];

	int[] areaKinds = {0};

	Vector npcs = new Vector();

	Vector objects = new Vector();

	Vector drops = new Vector();

	Vector flashLines = new Vector();

	Player player = null;

	/**
	 * Each particle holds x, y, per-frame velocity x and y, and its life in milliseconds shifted
	 * left four bits with the colour index in the low four bits; a life of 0 or less marks a free
	 * slot.
	 */
	int[][] particles = new int[24][5];

	int[] particleColors = {0xFF2020, 0xFFFFFF, 0xA0A0A0, 0xFFFF00, 0x502010, 0xFF8000, 0x00FF00,
			0x00FFFF, 0x4040FF, 0xFF00FF, 0x8040FF, 0x40FF40, 0xFFFFFF};

	/**
	 * Text ids of the main-menu entries, each also the action mainMenu runs for it.
	 */
	int[] menuActions = null;

	/**
	 * Builds everything except a game. loadTexts must run before any getText, so it comes before
	 * the waypoint parsing. Waypoints are read from consecutive ids counting up from 4000 until
	 * the first missing one; each line holds the name, area cell x and y, then pixel x and y. The
	 * constructor ends on the main menu with state still null.
	 */
	public GameScreen(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		charWidth = font.charWidth('0');
		lineHeight = font.getHeight();
		loadTexts();
		for(int i = 0; i < 256; i++) {
			sineTable[i] = (int)(Math.sin(i * Math.PI / 128) * 128);
		}
		for(int i = 0; i < hintPending.length; i++) {
			hintPending[i] = true;
		}
		groundSheet = loadImage(1);
		frontSheet = loadImage(2);
		hudBar = loadImage(3);
		for(int i = 0; i < iconImages.length; i++) {
			iconImages[i] = loadImage(4 + i);
		}
		signImages[0] = loadImage(19);
		// Turns a sprite loading failure into an unchecked exception, so the constructor needs no
		// throws clause.
		try {
			compass = AnimatedSprite.loadSprite(this, 42);
			for(int i = 0; i < monsterSprites.length; i++) {
				monsterSprites[i] = AnimatedSprite.loadSprite(this, 50 + i);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		int n = 0;
		while(getText(4000 + n) != null) {
			n++;
		}
		waypoints = new int[n][4];
		waypointNames = new String[n];
		waypointReached = new boolean[n];
		for(int j = 0; j < n; j++) {
			parseBuffer = getText(4000 + j);
			waypointNames[j] = nextString();
			waypoints[j][2] = nextInt();
			waypoints[j][3] = nextInt();
			waypoints[j][0] = nextInt();
			waypoints[j][1] = nextInt();
		}
		showScreen(16);
	}

	/**
	 * Starts a loop thread only when none is recorded; stop clears the field, so the next startApp
	 * can start a fresh one.
	 */
	public void start() {
		if(thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	 * Only asks the loop to end: the thread finishes its current frame and returns, and it is not
	 * joined.
	 */
	public void stop() {
		running = false;
		thread = null;
	}

	/**
	 * Elapsed time is capped at 100 ms, so a 2 s stall advances the game by a single 100 ms step.
	 * The sleep pads the frame to 50 ms but never drops below 5 ms: a frame that took 30 ms sleeps
	 * 20, one that took 70 sleeps 5.
	 */
	public void run() {
		long last = System.currentTimeMillis();
		while(running) {
			long now = System.currentTimeMillis();
			step(Math.min(now - last, 100));
			last = now;
			// Exit is handled here, after the step and before a repaint, so the MIDlet is not
			// destroyed from inside step.
			if(exitRequested) {
				midlet.exit();
				return;
			}
			repaint();
			serviceRepaints();
			long wait = 50 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(Math.max(wait, 5));
			} catch (InterruptedException e) {
			}
		}
	}

	// ---------------------------------------------------------------- resources

	void loadTexts() {
		// Reads the UTF-8 resource one character at a time and splits it into lines; each line of
		// the form number=text is stored under that number. Lines starting with # or without '='
		// after the first character are skipped, and trim also drops a trailing carriage return.
		// The last line is handled when read returns -1, so it needs no final newline; a key that
		// is not a number throws NumberFormatException.
		try {
			InputStream in = getClass().getResourceAsStream("/text.txt");
			InputStreamReader r = new InputStreamReader(in, "UTF-8");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = r.read();
				if(c == '\n' || c == -1) {
					String s = line.toString().trim();
					int eq = s.indexOf('=');
					if(eq > 0 && !s.startsWith("#")) {
						texts.put(new Integer(Integer.parseInt(s.substring(0, eq).trim())), s.substring(eq + 1));
					}
					line.setLength(0);
				} else {
					line.append((char)c);
				}
			} while(c != -1);
			r.close();
		} catch (IOException e) {
			throw new RuntimeException("/text.txt: " + e);
		}
	}

	/**
	 * Null for any id not in the table; several loops rely on that to find where a numbered run
	 * ends.
	 */
	public String getText(int id) {
		return (String)texts.get(new Integer(id));
	}

	/**
	 * Missing ids read as 0; a present text that is not a number throws.
	 */
	public int getInt(int id) {
		String s = getText(id);
		return s == null ? 0 : Integer.parseInt(s.trim());
	}

	/**
	 * Images are named by number; a missing one yields null rather than an exception.
	 */
	public Image loadImage(int id) {
		try {
			return Image.createImage("/" + id + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Takes the text up to the next comma and leaves the rest in parseBuffer; the last field
	 * empties the buffer, and further calls then return empty strings. Example: "Camp, 1, 0" gives
	 * "Camp", then "1", then "0".
	 */
	public String nextString() {
		int i = parseBuffer.indexOf(',');
		String s;
		if(i < 0) {
			s = parseBuffer;
			parseBuffer = "";
		} else {
			s = parseBuffer.substring(0, i);
			parseBuffer = parseBuffer.substring(i + 1);
		}
		return s.trim();
	}

	/**
	 * An empty field reads as 0, so trailing fields may be left out.
	 */
	public int nextInt() {
		String s = nextString();
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}

	/**
	 * Each call closes the previous player first, so only one sound plays at a time; any failure,
	 * including a missing file, just leaves no player.
	 */
	public void playSound(int type, int id, int loops, boolean force) {
		try {
			if(player != null) {
				player.close();
			}
			player = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops);
			player.start();
		} catch (Throwable t) {
			player = null;
		}
	}

	// ---------------------------------------------------------------- world

	public int[] computeCoords(int x, int y, boolean follow, AnimatedSprite sprite) {
		// With follow set, centres the camera on the point but clamps it to the map: with a 240 px
		// wide screen and a 320 px map, x = 300 gives 180, clamped to 80. Returns world x and y,
		// tile column and row, then screen x and y relative to the camera.
		if(follow) {
			cameraX = Math.max(0, Math.min(x - screenWidth / 2, mapPixelWidth - screenWidth));
			cameraY = Math.max(0, Math.min(y - screenHeight / 2, mapPixelHeight - screenHeight));
		}
		return new int[] {x, y, x / tileWidth, y / tileHeight, x - cameraX, y - cameraY};
	}

	/**
	 * Anything off the map counts as blocked; inside it, bit 0x80 of the front map cell decides,
	 * the bit enterArea sets for '~', '#' and 'T' cells.
	 */
	public boolean isBlocked(int x, int y) {
		if(x < 0 || y < 0 || x >= mapPixelWidth || y >= mapPixelHeight) {
			return true;
		}
		return (frontMap.getRawCell(x / tileWidth, y / tileHeight) & 0x80) != 0;
	}

	/**
	 * Square test around the player: both offsets must lie within r. For r = 10, offsets of 8 and
	 * 8 pass here but fail isInView's circle, since 64 + 64 = 128 exceeds 100.
	 */
	public boolean isWithin(int x, int y, int r) {
		return Math.abs(x - state.posX) <= r && Math.abs(y - state.posY) <= r;
	}

	/**
	 * Circle test that compares squared distances, so no square root is needed.
	 */
	public boolean isInView(int x, int y, int r) {
		int dx = x - state.posX;
		int dy = y - state.posY;
		return dx * dx + dy * dy <= r * r;
	}

	/**
	 * Each area owns a block of 100 text ids: cell (1, 0) in a world 2 cells wide starts at 5100.
	 * The first line holds the monster level, the number of monsters and the kinds that may spawn;
	 * the 20 lines after it are map rows; lines from offset 50 on place one actor each until the
	 * first missing id. state must already exist, and with atWaypoint the player is moved to the
	 * area's waypoint.
	 */
	public void enterArea(int cellX, int cellY, boolean atWaypoint) {
		int a = 100 * (cellY * worldWidth + cellX);
		parseBuffer = getText(5000 + a);
		playerLevel = nextInt();
		int monsters = nextInt();
		Vector kinds = new Vector();
		while(parseBuffer.length() > 0) {
			kinds.addElement(new Integer(nextInt()));
		}
		areaKinds = new int[kinds.size()];
		for(int i = 0; i < areaKinds.length; i++) {
			areaKinds[i] = ((Integer)kinds.elementAt(i)).intValue();
		}
		byte[] ground = new byte[mapColumns * mapRows];
		byte[] front = new byte[mapColumns * mapRows];
		// Each map row must hold at least mapColumns characters. A character picks a ground tile
		// and, for blocking cells, a front tile with bit 0x80 set; ',' gives ground 2 with no
		// front tile, and any other character plain ground 1.
		for(int row = 0; row < mapRows; row++) {
			String s = getText(5001 + a + row);
			for(int col = 0; col < mapColumns; col++) {
				int i = row * mapColumns + col;
				switch(s.charAt(col)) {
					case ',':
						ground[i] = 2;
						break;

					case '~':
						ground[i] = 3;
						front[i] = (byte)0x80;
						break;

					case '#':
						ground[i] = 1;
						front[i] = (byte)(0x80 | 1);
						break;

					case 'T':
						ground[i] = 1;
						front[i] = (byte)(0x80 | 2);
						break;

					default:
						ground[i] = 1;
						break;
				}
			}
		}
		backMap = new TileMap(mapColumns, mapRows, groundSheet, tileWidth, tileHeight, ground);
		frontMap = new TileMap2(mapColumns, mapRows, frontSheet, null, tileWidth, tileHeight, front);
		state.cellX = (byte)cellX;
		state.cellY = (byte)cellY;
		// Everything from the previous area is dropped before the new actors are read.
		enemies.removeAllElements();
		state.monsters.removeAllElements();
		npcs.removeAllElements();
		objects.removeAllElements();
		drops.removeAllElements();
		for(int i = 0; i < actorSlots.length; i++) {
			actorSlots[i] = null;
		}
		for(int k = 0; getText(5050 + a + k) != null; k++) {
			parseBuffer = getText(5050 + a + k);
			int kind = nextInt();
			int x = nextInt();
			int y = nextInt();
			// Kind 5 is a shop: the rest of its line lists item ids, each loaded into its stock.
			// Other kinds read one more field, which is passed to their constructor.
			if(kind == 5) {
				Monster shop = new Monster(this, 5, new AnimatedSprite(monsterSprites[5]), x, y, null);
				String stock = parseBuffer;
				// The remaining ids are kept in stock and put back into parseBuffer before each
				// read, so the loop keeps its place across item.load.
				while(stock.length() > 0) {
					parseBuffer = stock;
					int id = nextInt();
					stock = parseBuffer;
					MapItem item = new MapItem(this);
					item.load(id);
					shop.items.addElement(item);
				}
				npcs.addElement(shop);
			} else {
				npcs.addElement(new Monster(this, nextInt(), x, y));
			}
		}
		areaWaypoint = -1;
		// When several waypoints share the cell the last one wins; -1 means the area has none, and
		// then atWaypoint must be false.
		for(int j = 0; j < waypoints.length; j++) {
			if(waypoints[j][2] == cellX && waypoints[j][3] == cellY) {
				areaWaypoint = j;
			}
		}
		if(atWaypoint) {
			state.posX = waypoints[areaWaypoint][0];
			state.posY = waypoints[areaWaypoint][1];
		}
		this.atWaypoint = atWaypoint;
		state.updateScreenPos();
		// Monsters are spawned only after the player's position and screen position are settled.
		for(int i = 0; i < monsters; i++) {
			createMonster(-1, -1, null, true);
		}
	}

	// walking against an area edge enters the neighbour area, the player at the opposite edge
	void crossEdge() {
		// Only one direction is tested per frame, in the order left, right, up, down. Crossing
		// downward also needs the bottom map row at the player's x to be open. The player's own
		// frame size sets how far right or down counts as the edge.
		int nx = state.cellX;
		int ny = state.cellY;
		int right = mapPixelWidth - state.sprite.getFrameWidth();
		int bottom = mapPixelHeight - state.sprite.getFrameHeight();
		if(state.dx < 0 && state.posX <= 0) {
			nx--;
		} else if(state.dx > 0 && state.posX >= right) {
			nx++;
		} else if(state.dy < 0 && state.posY <= 0) {
			ny--;
		} else if(state.dy > 0 && state.posY >= bottom && !isBlocked(state.posX, mapPixelHeight - 1)) {
			ny++;
		}
		// No change, or a neighbour outside the world, keeps the player in the current area.
		if((nx == state.cellX && ny == state.cellY) || nx < 0 || ny < 0 || nx >= worldWidth
				|| ny >= worldHeight) {
			return;
		}
		// The player reappears on the edge opposite the one crossed and keeps the other
		// coordinate; enterArea then runs without the waypoint move.
		if(nx < state.cellX) {
			state.posX = right;
		} else if(nx > state.cellX) {
			state.posX = 0;
		} else if(ny < state.cellY) {
			state.posY = bottom;
		} else {
			state.posY = 0;
		}
		enterArea(nx, ny, false);
	}

	/**
	 * Always lands on the target area's waypoint.
	 */
	public void travelTo(int cellX, int cellY, int dx, int dy) {
		enterArea(cellX, cellY, true);
	}

	/**
	 * Six companions, numbered 6 to 11 in companion mode and 0 to 5 otherwise.
	 */
	public void setupSlots(GameLevel level) {
		level.companions = new Companion[6];
		int first = level.mode == GameLevel.MODE_COMPANION ? 6 : 0;
		for(int k = 0; k < 6; k++) {
			level.companions[k] = new Companion((byte)(first + k), this);
		}
	}

	// GameLevel's constructor loads the player sprite, then turns openResource off
	GameLevel newLevel() {
		// Reached waypoints are forgotten with every new or loaded game, while the array length
		// stays the waypoint count. state is replaced, so callers set its mode, stats and position
		// afterwards.
		RandomUtil.setEnabled(true);
		waypointReached = new boolean[waypointReached.length];
		return state = new GameLevel(this);
	}

	/**
	 * Order matters: state must exist before its fields are set, loadLevel(0, true) puts the first
	 * chapter's opening text in currentText, and enterArea needs the start position. The intro is
	 * then put in front with a '^' break, so it shows before the chapter text.
	 */
	public void newGame(int classMode) {
		newLevel();
		state.mode = (byte)classMode;
		state.recalcStats(0);
		state.resetStep();
		setupSlots(state);
		state.posX = centerX;
		state.posY = centerY;
		finished = false;
		loadLevel(0, true);
		enterArea(startCellX, startCellY, false);
		currentText = introText + "^" + currentText;
		wrapFlashMessage();
	}

	// ---------------------------------------------------------------- chapters

	public void loadLevel(int n, boolean fresh) {
		// A chapter line holds six numbers (area cell x and y, target point x and y, a flag and a
		// count, as checkChapter reads them), the hunted kind (-1 for any) and four texts. When
		// there is no line for n, the story is finished.
		parseBuffer = getText(3000 + n);
		finished = parseBuffer == null;
		if(finished) {
			// a loaded game past the last chapter keeps its fields, as the running game does
			if(!fresh && n > 0) {
				loadLevel(n - 1, false);
				finished = true;
			}
			return;
		}
		for(int i = 0; i < 6; i++) {
			state.chapterData[i] = nextInt();
		}
		state.huntKind = nextInt();
		for(int i = 0; i < 4; i++) {
			state.chapterTexts[i] = nextString();
		}
		// Only a new chapter resets the hunt and shows its text at index 1; a load keeps the saved
		// counters.
		if(fresh) {
			state.huntCount = 0;
			state.hunting = false;
			currentText = state.chapterTexts[1];
			wrapFlashMessage();
		}
	}

	/**
	 * Within 24 px of the chapter's point in its area: when p[4] is non-zero, arriving ends the
	 * chapter; otherwise arriving starts the hunt, which ends the chapter once huntCount reaches
	 * p[5]. Example: p[4] = 0 and p[5] = 3 needs the visit, then huntCount reaching 3.
	 */
	void checkChapter() {
		if(finished) {
			return;
		}
		int[] p = state.chapterData;
		if(state.cellX == p[0] && state.cellY == p[1] && Math.abs(state.posX - p[2]) <= 24
				&& Math.abs(state.posY - p[3]) <= 24) {
			if(p[4] != 0) {
				chapterDone();
				return;
			}
			state.hunting = true;
		}
		if(p[4] == 0 && state.hunting && state.huntCount >= p[5]) {
			chapterDone();
		}
	}

	void chapterDone() {
		// The closing text is read before loadLevel replaces the chapter texts. After the last
		// chapter only that text is shown; otherwise the next chapter's opening text follows it.
		String done = state.chapterTexts[3];
		state.chapter++;
		loadLevel(state.chapter, true);
		currentText = finished ? done : done + "^" + currentText;
		wrapFlashMessage();
	}

	/**
	 * Returns the offset from the nearest living enemy of the hunted kind to the player, as player
	 * minus monster, or {0, 0} when none qualifies; states 7 and 9 are skipped.
	 */
	public int[] findNearest() {
		int[] best = {0, 0};
		int bestDist = Integer.MAX_VALUE;
		for(int i = 0; i < enemies.size(); i++) {
			Monster m = (Monster)enemies.elementAt(i);
			if(m.health > 0 && m.state != 7 && m.state != 9 && (state.huntKind == -1 || m.kind == state.huntKind)) {
				int dx = state.posX - m.x;
				int dy = state.posY - m.y;
				if(dx * dx + dy * dy < bestDist) {
					bestDist = dx * dx + dy * dy;
					best = new int[] {dx, dy};
				}
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- combat

	public void createMonster(int kind, int level, Monster m, boolean respawnable) {
		// A kind of -1 picks one of the area's kinds at random, and a level of -1 uses the area
		// level. A new monster is linked both ways with every existing enemy before it joins the
		// lists, then rolled and respawned; an existing one is only re-rolled in place.
		if(kind < 0) {
			kind = areaKinds[RandomUtil.nextInt(areaKinds.length)];
		}
		if(level < 0) {
			level = playerLevel;
		}
		if(m == null) {
			m = new Monster(this, kind, respawnable, new AnimatedSprite(monsterSprites[kind]));
			for(int i = 0; i < enemies.size(); i++) {
				Monster other = (Monster)enemies.elementAt(i);
				other.addMonster(m);
				m.addMonster(other);
			}
			enemies.addElement(m);
			state.addEnemy(m);
			roll(m, kind, level);
			m.respawn(-1);
		} else {
			roll(m, kind, level);
		}
	}

	void roll(Monster m, int kind, int level) {
		// The sprite is replaced only when the kind changes. Health is 10 plus 6 per level, so
		// level 3 gives 28; one roll in three marks the monster as carrying loot, and it gets a
		// fresh weapon of a random subKind for its level.
		if(m.kind != kind) {
			m.kind = kind;
			m.sprite = new AnimatedSprite(monsterSprites[kind]);
		}
		m.level = level;
		m.maxHealth = 10 + 6 * level;
		m.health = m.maxHealth;
		m.carriesLoot = RandomUtil.nextInt(3) == 0;
		m.scorePending = true;
		m.initStats();
		m.setWeapon(setupWeapon(new MapItem(this), (byte)RandomUtil.nextInt(5), level));
	}

	/**
	 * Skips monsters in states -1, 7, 9 and 10 and keeps those within a square of the given range,
	 * on the facing side only: 0 keeps dx ≤ 0, 1 keeps dx ≥ 0, 2 keeps dy ≤ 0 and 3 keeps dy ≥ 0,
	 * with dx and dy running from the player to the monster. The nearest by |dx| + |dy| wins; the
	 * result is null when none is left.
	 */
	public Monster findNearestNode(int facing, int range) {
		Monster best = null;
		int bestDist = Integer.MAX_VALUE;
		for(int i = 0; i < enemies.size(); i++) {
			Monster m = (Monster)enemies.elementAt(i);
			if(m.state == -1 || m.state == 7 || m.state == 9 || m.state == 10) {
				continue;
			}
			int dx = m.x - state.posX;
			int dy = m.y - state.posY;
			if(Math.abs(dx) > range || Math.abs(dy) > range) {
				continue;
			}
			if((facing == 0 && dx > 0) || (facing == 1 && dx < 0) || (facing == 2 && dy > 0)
					|| (facing == 3 && dy < 0)) {
				continue;
			}
			if(Math.abs(dx) + Math.abs(dy) < bestDist) {
				bestDist = Math.abs(dx) + Math.abs(dy);
				best = m;
			}
		}
		return best;
	}

	public boolean rollHit() {
		// The draw from 200 must fall below 100 plus accuracy, so an accuracy of 20 raises the bar
		// to 120 of 200.
		return RandomUtil.nextInt(200) < 100 + state.stats[GameLevel.STAT_ACCURACY];
	}

	public int computePower(int a1, int a2, int a3, int a4, int d1, int d2, int d3, int d4) {
		// Sum over four attack and defence pairs.
		return power(a1, d1) + power(a2, d2) + power(a3, d3) + power(a4, d4);
	}

	int power(int a, int d) {
		// Defence divides the attack down: a = 10 with d = 0 gives 10, and with d = 10 gives 5; an
		// attack of zero or less adds nothing.
		return a > 0 ? a * a / (a + d) : 0;
	}

	public byte addActor(MapItem item) {
		// Takes the first free slot; when the first 31 are full, the last slot is reused.
		int i = 0;
		while(i < actorSlots.length - 1 && actorSlots[i] != null) {
			i++;
		}
		actorSlots[i] = item;
		return (byte)i;
	}

	public void addObject(Object o) {
		objects.addElement(o);
	}

	public void removeObject(Object o) {
		objects.removeElement(o);
	}

	public void spawnParticles(int x, int y, int type) {
		// Takes the first dead particle; with all 24 alive, nothing is spawned. Life is 300 to 499
		// ms. The colour index type % 13 fits the low four bits, which play's decrement of elapsed
		// << 4 never touches. Example: type 3 with life 350 stores 5603, and 100 ms later the
		// value 4003 still carries colour 3.
		for(int i = 0; i < particles.length; i++) {
			int[] p = particles[i];
			if(p[4] <= 0) {
				p[0] = x;
				p[1] = y;
				p[2] = -3 + RandomUtil.nextInt(7);
				p[3] = -3 + RandomUtil.nextInt(7);
				p[4] = (300 + RandomUtil.nextInt(200)) << 4 | (type % particleColors.length);
				return;
			}
		}
	}

	// ---------------------------------------------------------------- items

	public MapItem setupWeapon(MapItem item, byte subKind, int level) {
		// The attack cost grows with level, and subKinds 1, 2 and 3 each add the level to one
		// further cost. Level 2, subKind 1 gives costA 10, costD 2 and a value of 50.
		item.kind = 1;
		item.subKind = subKind;
		item.costA = 4 + 3 * level;
		item.costD = subKind == 1 ? level : 0;
		item.costC = subKind == 2 ? level : 0;
		item.costB = subKind == 3 ? level : 0;
		item.baseValue = 20 * level + 10 * subKind;
		// Icon per subKind; subKinds 3 and 4 use icons 4 and 3.
		int[] icons = {0, 1, 2, 4, 3};
		item.sprite = iconImages[icons[subKind]];
		return item;
	}

	// the four pieces of armour: one defence value each
	MapItem gear(MapItem item, int kind, int icon, int level) {
		// Every armour piece is worth 15 per level.
		item.kind = (byte)kind;
		item.baseValue = 15 * level;
		item.sprite = iconImages[icon];
		return item;
	}

	public MapItem setupAmulet(MapItem item, int level) {
		// Each setup sets its one value to 1 + level before gear fills the shared fields.
		item.valueA = 1 + level;
		return gear(item, 2, 7, level);
	}

	public MapItem setupArmour(MapItem item, int level) {
		item.valueD = 1 + level;
		return gear(item, 3, 6, level);
	}

	public MapItem setupShield(MapItem item, int level) {
		item.valueC = 1 + level;
		return gear(item, 4, 8, level);
	}

	public MapItem setupBoots(MapItem item, int level) {
		item.valueB = 1 + level;
		return gear(item, 5, 9, level);
	}

	// flag: fixed values (records); otherwise a little random
	public void assignValues(MapItem item, int level, boolean flag) {
		// One int per cost byte, each 1 + level / 2, plus 0 or a random extra unless flag is set;
		// each entry adds 10 to the value. Level 5 with flag gives 3 per entry and adds 30 each.
		item.costInts = new int[item.costBytes.length];
		for(int j = 0; j < item.costBytes.length; j++) {
			item.costInts[j] = 1 + level / 2 + (flag ? 0 : RandomUtil.nextInt(2));
			item.baseValue += 10 * item.costInts[j];
		}
	}

	public MapItem createLoot(int kind, int level, boolean flag) {
		// Without a kind, one is drawn as 1 + nextInt(9).
		if(kind < 0) {
			kind = 1 + RandomUtil.nextInt(9);
		}
		MapItem item = new MapItem(this);
		item.level = level;
		item.costBytes = null;
		item.costInts = null;
		switch(kind) {
			case 1:
				setupWeapon(item, (byte)RandomUtil.nextInt(5), level);
				break;

			case 2:
				setupAmulet(item, level);
				break;

			case 3:
				setupArmour(item, level);
				break;

			case 4:
				setupShield(item, level);
				break;

			case 5:
				setupBoots(item, level);
				break;

			case 6:
				item.subKind = (byte)RandomUtil.nextInt(6);
				item.level = 0;
				item.sprite = iconImages[10];
				break;

			case 7:
				item.costInts = new int[] {5 + RandomUtil.nextInt(10 * level)};
				item.sprite = iconImages[5];
				break;

			// Kinds 8 and above get a value of 20 × kind − 140 (8 gives 20, 9 gives 40) and icon
			// kind + 3.
			default:
				item.baseValue = 20 * kind - 140;
				item.level = 1;
				item.sprite = iconImages[kind + 3];
				break;
		}
		// The kind is written after the switch, so every branch ends with it.
		item.kind = (byte)kind;
		// Equipment (kinds up to 5) gets one extra cost byte in one case out of three, which
		// assignValues turns into value.
		if(kind <= 5 && RandomUtil.nextInt(3) == 0) {
			item.costBytes = new byte[] {(byte)(2 + RandomUtil.nextInt(8))};
			assignValues(item, level, flag);
		}
		return item;
	}

	// only active items lie on the ground: loot and the pieces the player drops
	public void addDrop(MapItem item) {
		if(item.active) {
			drops.addElement(item);
		}
	}

	public void markNpc(int x, int y) {
		npcX = x;
		npcY = y;
	}

	// ---------------------------------------------------------------- frame

	protected void keyPressed(int keyCode) {
		// Unknown codes give bit 0 and change nothing.
		long b = keyBit(keyCode);
		synchronized(keyLock) {
			heldKeys |= b;
			pressedKeys |= b;
		}
	}

	// the emulator's keyboard types # and * with shift and loses their release, so it reports the
	// next press of either as a repeat
	protected void keyRepeated(int keyCode) {
		if(keyCode == KEY_POUND || keyCode == KEY_STAR) {
			keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		long b = keyBit(keyCode);
		synchronized(keyLock) {
			// Release clears only the held bit; a pending press stays for the next step.
			heldKeys &= ~b;
		}
	}

	long keyBit(int keyCode) {
		// Number keys map to bits 0 to 9 (key 5 gives 0x20), * and # to 0x400 and 0x800, soft key
		// codes -6 and -7 to the soft bits, and game actions to bits 16 to 20. Codes that
		// getGameAction rejects with IllegalArgumentException map to 0.
		if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1L << (keyCode - KEY_NUM0);
		}
		switch(keyCode) {
			case KEY_STAR:
				return 0x400;

			case KEY_POUND:
				return 0x800;

			case -6:
				return KEY_SOFT_LEFT;

			case -7:
				return KEY_SOFT_RIGHT;

			default:
				break;
		}
		try {
			switch(getGameAction(keyCode)) {
				case LEFT:
					return 0x10000;

				case RIGHT:
					return 0x20000;

				case UP:
					return 0x40000;

				case DOWN:
					return 0x80000;

				case FIRE:
					return 0x100000;

				default:
					break;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	/**
	 * Synchronized with paint, so a frame is never drawn mid-update. The latched presses are taken
	 * once, and keys includes them, so a tap shorter than a frame still acts as held for this
	 * step.
	 */
	public synchronized void step(long elapsed) {
		long pressed;
		long keys;
		synchronized(keyLock) {
			pressed = pressedKeys;
			pressedKeys = 0;
			keys = heldKeys | pressed;
		}
		frameCounter++;
		if(state != null) {
			state.handleKeys(pressed);
		}
		// attackPressed is cleared while a menu is open, so it cannot carry over into play.
		if(screenId != 0) {
			if(state != null) {
				state.attackPressed = false;
			}
			menuKeys(pressed);
			// Clamped again after menuKeys because an action may switch screens and change the
			// list.
			menuCursor = Math.max(0, Math.min(menuCursor, menuEntries().size() - 1));
			if(hintIndex >= 0 && screenId != 0) {
				if(hintPending[hintIndex]) {
					hintPending[hintIndex] = false;
					currentText = getText(2000 + hintIndex);
					wrapFlashMessage();
				}
				hintIndex = -1;
			}
		} else {
			// Bit 0x80 (key 7) counts only on the frame it was pressed, never as held.
			play(elapsed, keys & ~0x80L | pressed);
		}
		// The message box hides after 4000 ms and reveals two letters per frame.
		flashAge += elapsed;
		flashLetters += 2;
	}

	/**
	 * Order per frame: queued attack, player update, edge crossing (not while retreating),
	 * enemies, NPCs, projectiles, drops, particles, chapter check, shake.
	 */
	void play(long elapsed, long keys) {
		if(state.attackPressed) {
			state.attackPressed = false;
			state.fireAttack();
		}
		state.update(elapsed, keys);
		if(state.state != GameLevel.STATE_RETREAT) {
			crossEdge();
		}
		// aggression counts this frame's strikes: past three, the others near the player break off
		Monster.aggression = 0;
		for(int i = 0; i < enemies.size(); i++) {
			Monster m = (Monster)enemies.elementAt(i);
			m.update(elapsed);
			m.updateAnimation();
		}
		for(int i = 0; i < npcs.size(); i++) {
			((Monster)npcs.elementAt(i)).onFrame(elapsed, frameCounter);
		}
		// Walked backwards with a size check, so the loop stays in range when an update removes
		// objects from the list.
		for(int i = objects.size() - 1; i >= 0; i--) {
			if(i < objects.size()) {
				((MapItem)objects.elementAt(i)).update(frameCounter);
			}
		}
		for(int i = drops.size() - 1; i >= 0; i--) {
			MapItem item = (MapItem)drops.elementAt(i);
			// A drop hops down one step per frame before it can be picked up within 10 px; if
			// addPiece refuses it, the drop stays on the ground.
			if(item.hopHeight > 0) {
				item.hopHeight--;
			} else if(Math.abs(item.groundX - state.posX) <= 10 && Math.abs(item.groundY - state.posY) <= 10
					&& state.addPiece(item)) {
				drops.removeElement(item);
			}
		}
		for(int i = 0; i < particles.length; i++) {
			int[] p = particles[i];
			if(p[4] > 0) {
				p[0] += p[2];
				p[1] += p[3];
				p[4] -= elapsed << 4;
			}
		}
		if(screenId == 0) {
			checkChapter();
		}
		if(shakeMillis > 0) {
			shakeMillis -= elapsed;
			shakeX = -2 + RandomUtil.nextInt(5);
			shakeY = -2 + RandomUtil.nextInt(5);
		} else {
			shakeX = 0;
			shakeY = 0;
		}
	}

	/**
	 * Leaving screen 33 closes the waypoint menu and marks the player as standing at the waypoint;
	 * showing screen 16 rebuilds the main menu.
	 */
	public void showScreen(int id) {
		if(screenId == 33 && id != 33) {
			waypointMenuOpen = false;
			atWaypoint = true;
		}
		screenId = id;
		if(id == 16) {
			buildMainMenu();
		}
	}

	/**
	 * Marks the current area's waypoint as reached; areaWaypoint must not be -1.
	 */
	public void setMenu(String[] labels, boolean[] reached) {
		reached[areaWaypoint] = true;
		menuCursor = 0;
	}

	// ---------------------------------------------------------------- menus

	void buildMainMenu() {
		// Without a game only 101, 103 and 104 are offered, because 100 and 102 need state.
		menuActions = state == null ? new int[] {101, 103, 104} : new int[] {100, 101, 102, 103, 104};
		menuCursor = 0;
	}

	// the entries of the list the cursor walks in the shown screen
	Vector menuEntries() {
		// Built fresh on every call, except that screens 4 and 26 in pack view return state.units
		// itself, so callers must not change the list they get.
		Vector v = new Vector();
		switch(screenId) {
			case 16:
				for(int i = 0; i < menuActions.length; i++) {
					v.addElement(getText(menuActions[i]));
				}
				break;

			case 4:
				if(showPack) {
					return state.units;
				}
				for(int i = 0; i < state.pieces.length; i++) {
					if(state.pieces[i] != null) {
						v.addElement(state.pieces[i]);
					}
				}
				break;

			case 26:
				return showPack ? state.units : shopkeeper().items;

			case 28:
				for(int i = 0; i < GameLevel.NUM_STATS; i++) {
					v.addElement(state.altLabels[i] + ": " + state.stats[i]);
				}
				break;

			case 29:
				for(int i = 0; i < state.companions.length; i++) {
					Companion c = state.companions[i];
					v.addElement((c == state.hero ? "* " : "") + (c.level < 0 ? c.getKindName() : c.getTitle()));
				}
				break;

			case 30:
				// Lists the first text of every chapter reached so far; the seven skipped fields
				// are the six numbers and huntKind.
				for(int i = 0; i <= state.chapter && getText(3000 + i) != null; i++) {
					parseBuffer = getText(3000 + i);
					for(int k = 0; k < 7; k++) {
						nextString();
					}
					v.addElement(nextString());
				}
				break;

			case 33:
				for(int j = 0; j < waypointReached.length; j++) {
					if(waypointReached[j]) {
						v.addElement(waypointNames[j]);
					}
				}
				break;

			default:
				break;
		}
		return v;
	}

	Monster shopkeeper() {
		for(int i = 0; i < npcs.size(); i++) {
			Monster m = (Monster)npcs.elementAt(i);
			if(m.kind == 5) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Left or right toggles between the pack and the other list on screens 4 and 26 and resets the
	 * cursor. The right soft key closes the menu only while a game is running. Fire acts on the
	 * entry under the cursor in a way set by the screen.
	 */
	void menuKeys(long pressed) {
		if(screenId == 0) {
			return;
		}
		Vector entries = menuEntries();
		if((pressed & KEY_UP) != 0) {
			menuCursor--;
		}
		if((pressed & KEY_DOWN) != 0) {
			menuCursor++;
		}
		if((pressed & (KEY_LEFT | KEY_RIGHT)) != 0 && (screenId == 4 || screenId == 26)) {
			showPack = !showPack;
			menuCursor = 0;
			entries = menuEntries();
		}
		menuCursor = Math.max(0, Math.min(menuCursor, entries.size() - 1));
		if((pressed & KEY_SOFT_RIGHT) != 0 && state != null) {
			showScreen(0);
			return;
		}
		if(entries.size() == 0) {
			return;
		}
		Object entry = entries.elementAt(menuCursor);
		// The left soft key on the pack list puts the item into its piece slot and recomputes
		// stats.
		if((pressed & KEY_SOFT_LEFT) != 0 && screenId == 4 && showPack) {
			MapItem item = (MapItem)entry;
			item.active = true;
			state.placePiece(item);
			state.recalcStats(0);
		}
		if((pressed & KEY_FIRE) == 0) {
			return;
		}
		switch(screenId) {
			case 16:
				mainMenu(menuActions[menuCursor]);
				break;

			case 4:
				if(showPack) {
					((MapItem)entry).use(menuCursor);
				}
				break;

			case 26:
				trade((MapItem)entry);
				break;

			case 28:
				// A point is spent only while a level-up is pending and energy remains.
				if(state.levelUpPending && state.energy > 0) {
					state.energy--;
					state.statBonus[menuCursor]++;
					state.recalcStats(0);
				}
				break;

			case 29:
				if(state.companions[menuCursor].level < 0) {
					flash(120);
				} else {
					state.hero = state.companions[menuCursor];
				}
				break;

			case 33:
				// n counts only reached waypoints, turning the cursor into a waypoint index:
				// reached [true, false, true] with cursor 1 selects j = 2.
				for(int j = 0, n = 0; j < waypointReached.length; j++) {
					if(waypointReached[j] && n++ == menuCursor) {
						state.travelCellX = waypoints[j][2];
						state.travelCellY = waypoints[j][3];
						state.animStep = 0;
						state.state = GameLevel.STATE_RECOVER;
						showScreen(0);
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * In pack view the item is sold: its sell value is added, and it moves to the shop only when
	 * adjustCount returns 2. Otherwise it is bought, after checks for enough budget and, for kinds
	 * below 6, a free pack place, before addPiece.
	 */
	void trade(MapItem item) {
		Monster shop = shopkeeper();
		if(showPack) {
			state.budget += item.computeValue(false);
			if(item.adjustCount(true) == 2) {
				state.units.removeElement(item);
				shop.items.addElement(item);
			}
			return;
		}
		int price = item.computeValue(true);
		// addPiece's ground pick-up latch refuses no buy: money and room are checked here
		state.queueFull = false;
		if(state.budget < price) {
			flash(111);
		} else if(item.kind < 6 && state.units.size() >= GameLevel.maxUnits) {
			flash(647);
		} else if(state.addPiece(item)) {
			state.budget -= price;
			shop.items.removeElement(item);
		}
	}

	/**
	 * 100 resumes play; 101 swaps the list for the three class entries 106 to 108, which start a
	 * game with mode 0 to 2; 102 saves, 103 loads and 104 asks run to exit.
	 */
	void mainMenu(int action) {
		switch(action) {
			case 100:
				showScreen(0);
				break;

			case 101:
				menuActions = new int[] {106, 107, 108};
				menuCursor = 0;
				break;

			case 106:
			case 107:
			case 108:
				newGame(action - 106);
				showScreen(0);
				break;

			case 102:
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					state.save(new DataOutputStream(bytes));
					byte[] data = bytes.toByteArray();
					RecordStore rs = RecordStore.openRecordStore("save", true);
					// The store keeps one record: the first save adds it, and later saves
					// overwrite record 1.
					if(rs.getNumRecords() == 0) {
						rs.addRecord(data, 0, data.length);
					} else {
						rs.setRecord(1, data, 0, data.length);
					}
					rs.closeRecordStore();
					flash(109);
				} catch (Exception e) {
					currentText = e.toString();
					wrapFlashMessage();
				}
				break;

			case 103:
				byte[] data = null;
				try {
					RecordStore rs = RecordStore.openRecordStore("save", false);
					data = rs.getRecord(1);
					rs.closeRecordStore();
				} catch (Exception e) {
				}
				if(data == null) {
					flash(110);
					break;
				}
				// A fresh level is built before load fills it, and enterArea without the waypoint
				// move keeps the saved position.
				newLevel();
				try {
					state.load(new DataInputStream(new ByteArrayInputStream(data)));
				} catch (IOException e) {
				}
				enterArea(state.cellX, state.cellY, false);
				showScreen(0);
				break;

			case 104:
				exitRequested = true;
				break;

			default:
				break;
		}
	}

	// ---------------------------------------------------------------- text

	void flash(int id) {
		currentText = getText(id);
		wrapFlashMessage();
	}

	/**
	 * Restarts the typed-out reveal and the 4000 ms display for the new text.
	 */
	public void wrapFlashMessage() {
		flashLines = wrap(currentText, screenWidth - 16);
		flashAge = 0;
		flashLetters = 0;
	}

	// "^" breaks a line; words wrap at the width
	Vector wrap(String s, int width) {
		Vector lines = new Vector();
		if(s == null) {
			return lines;
		}
		int start = 0;
		// start may equal the length, so a trailing '^' yields an empty last line: "A^B^" gives
		// "A", "B" and "". A word wider than the width still gets a line of its own.
		while(start <= s.length()) {
			int end = s.indexOf('^', start);
			if(end < 0) {
				end = s.length();
			}
			String line = "";
			String para = s.substring(start, end);
			int w = 0;
			while(w < para.length()) {
				int sp = para.indexOf(' ', w);
				if(sp < 0) {
					sp = para.length();
				}
				String word = para.substring(w, sp);
				if(line.length() > 0 && font.stringWidth(line + " " + word) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = line.length() > 0 ? line + " " + word : word;
				}
				w = sp + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}

	/**
	 * The outline is four black copies offset by one pixel, then the text in white on top.
	 */
	public void drawText(Graphics g, String s, int x, int y, boolean outlined) {
		g.setFont(font);
		if(outlined) {
			g.setColor(0);
			g.drawString(s, x - 1, y, Graphics.LEFT | Graphics.TOP);
			g.drawString(s, x + 1, y, Graphics.LEFT | Graphics.TOP);
			g.drawString(s, x, y - 1, Graphics.LEFT | Graphics.TOP);
			g.drawString(s, x, y + 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xFFFFFF);
		}
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}

	// ---------------------------------------------------------------- painting

	public void drawSprite(Graphics g, AnimatedSprite sprite, int x, int y) {
		sprite.paintAt(this, g, x, y);
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if(state != null && backMap != null) {
			paintWorld(g);
		}
		if(screenId != 0) {
			paintMenu(g);
		}
		// Letters are revealed across the lines in order: with lines "Hello" and "World" and
		// flashLetters at 7, this draws "Hello" and "Wo".
		if(flashLines.size() > 0 && flashAge < 4000) {
			int h = flashLines.size() * lineHeight + 8;
			int y = (screenHeight - h) / 2;
			g.setColor(0x202040);
			g.fillRect(4, y, screenWidth - 8, h);
			g.setColor(0xFFFFFF);
			g.drawRect(4, y, screenWidth - 9, h - 1);
			int left = flashLetters;
			for(int i = 0; i < flashLines.size() && left > 0; i++) {
				String line = (String)flashLines.elementAt(i);
				drawText(g, line.substring(0, Math.min(left, line.length())), 8, y + 4 + i * lineHeight, false);
				left -= line.length();
			}
		}
	}

	void paintWorld(Graphics g) {
		// Shake and camera form one offset that is added to every world position.
		int ox = shakeX - cameraX;
		int oy = shakeY - cameraY;
		backMap.paintAt(g, ox, oy);
		frontMap.paintRegion(g, ox, oy, -1, -1, -1);
		// The clip is reset after the tile layers and again later, so each following painter draws
		// to the full screen.
		g.setClip(0, 0, screenWidth, screenHeight);
		for(int i = 0; i < drops.size(); i++) {
			MapItem item = (MapItem)drops.elementAt(i);
			item.draw(g, item.groundX + ox, item.groundY + oy - item.hopHeight, Graphics.HCENTER | Graphics.VCENTER, false);
		}
		for(int i = 0; i < npcs.size(); i++) {
			Monster m = (Monster)npcs.elementAt(i);
			// NPCs of kind 7 paint themselves; the others are drawn by sprite at their world
			// position.
			if(m.kind == 7) {
				m.paintAlert(g, 0, 0);
			} else {
				drawSprite(g, m.sprite, m.x + ox, m.y + oy);
			}
		}
		for(int i = 0; i < enemies.size(); i++) {
			((Monster)enemies.elementAt(i)).paint(g, 0, 0);
		}
		// The hero is painted in three passes around the player frame, the projectiles and the
		// particles.
		if(state.hero != null) {
			state.hero.paint(g, 0);
		}
		state.drawFrame(g);
		if(state.hero != null) {
			state.hero.paint(g, 1);
		}
		for(int i = 0; i < objects.size(); i++) {
			MapItem o = (MapItem)objects.elementAt(i);
			o.drawProjectile(g, o.tileX + ox, o.tileY + oy);
		}
		for(int i = 0; i < particles.length; i++) {
			int[] p = particles[i];
			if(p[4] > 0) {
				g.setColor(particleColors[p[4] & 15]);
				g.fillRect(p[0] + ox, p[1] + oy, 2, 2);
			}
		}
		if(state.hero != null) {
			state.hero.paint(g, 2);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		state.draw(g);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Titles come from pairs of screen id and text id; screen 16 showing the class list uses text
	 * 105 instead.
	 */
	void paintMenu(Graphics g) {
		g.setColor(0x101828);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int[] titles = {4, 112, 16, 114, 26, 113, 28, 115, 29, 116, 30, 117, 33, 118};
		String title = "";
		for(int i = 0; i < titles.length; i += 2) {
			if(titles[i] == screenId) {
				title = getText(titles[i + 1]);
			}
		}
		if(screenId == 16 && menuActions[0] == 106) {
			title = getText(105);
		}
		Vector entries = menuEntries();
		String info = null;
		int y = 4 + lineHeight + 4;
		// Pack and shop titles add the name of the view and the budget.
		if(screenId == 26 || screenId == 4) {
			title += " - " + getText((showPack ? 122 : 121) + (screenId == 26 ? 2 : 0)) + "  " + getText(1046) + " "
					+ state.budget;
		}
		if(screenId == 28) {
			for(int i = 0; i < GameLevel.NUM_STATS; i++) {
				if(state.hudValues[i] != -1) {
					drawText(g, state.labels[i] + ": " + state.hudValues[i], 4, y, true);
					y += lineHeight;
				}
			}
			info = state.levelUpPending ? getText(119) + " " + state.energy : null;
			y += 4;
		}
		drawText(g, title, 4, 4, true);
		// Screen 4 draws the worn pieces at their slot positions and the pack as a grid 20 px
		// apart starting at (24, 70), slotCols per row; the yellow box marks the entry under the
		// cursor.
		if(screenId == 4) {
			for(int i = 0; i < state.pieces.length; i++) {
				if(state.pieces[i] != null) {
					state.pieces[i].draw(g, state.slotPos[i][0], state.slotPos[i][1], Graphics.HCENTER | Graphics.VCENTER,
							false);
				}
			}
			for(int i = 0; i < state.units.size(); i++) {
				((MapItem)state.units.elementAt(i)).draw(g, 24 + 20 * (i % GameLevel.slotCols),
						70 + 20 * (i / GameLevel.slotCols), Graphics.HCENTER | Graphics.VCENTER, true);
			}
			if(entries.size() > 0) {
				MapItem item = (MapItem)entries.elementAt(menuCursor);
				int slot = 0;
				for(int i = 0; i < state.pieces.length; i++) {
					if(state.pieces[i] == item) {
						slot = i;
					}
				}
				// With slotCols at 4, cursor 5 lands at (44, 90).
				int cx = showPack ? 24 + 20 * (menuCursor % GameLevel.slotCols) : state.slotPos[slot][0];
				int cy = showPack ? 70 + 20 * (menuCursor / GameLevel.slotCols) : state.slotPos[slot][1];
				g.setColor(0xFFFF00);
				g.drawRect(cx - 9, cy - 9, 17, 17);
				info = item.getInfo(false);
			}
			y = 130;
		} else {
			for(int i = 0; i < entries.size(); i++) {
				Object e = entries.elementAt(i);
				String s;
				if(i == menuCursor) {
					g.setColor(0x405080);
					g.fillRect(0, y, screenWidth, lineHeight);
				}
				if(e instanceof MapItem) {
					MapItem item = (MapItem)e;
					item.draw(g, 10, y + lineHeight / 2, Graphics.HCENTER | Graphics.VCENTER, false);
					// Item rows show the description and a price: the buy price in the shop list,
					// the sell price in the pack.
					s = "   " + item.getDescription() + " " + item.computeValue(!showPack);
				} else {
					s = (String)e;
				}
				drawText(g, s, 4, y, true);
				y += lineHeight;
			}
			y += 4;
			if(entries.size() > 0) {
				switch(screenId) {
					case 26:
						info = ((MapItem)entries.elementAt(menuCursor)).getInfo(!showPack);
						break;

					case 29:
						Companion c = state.companions[menuCursor];
						info = c.level < 0 ? getText(120) : c.getStatsText() + getText(125) + ": "
								+ (c.cooldownLeft > 0 ? c.cooldownLeft / 1000 : 0);
						break;

					case 30:
						// Info for a chapter is the text after the eight skipped fields, the
						// second of its four texts.
						parseBuffer = getText(3000 + menuCursor);
						for(int k = 0; k < 8; k++) {
							nextString();
						}
						info = nextString();
						break;

					default:
						break;
				}
			}
		}
		if(info != null) {
			Vector lines = wrap(info, screenWidth - 8);
			for(int i = 0; i < lines.size(); i++) {
				drawText(g, (String)lines.elementAt(i), 4, y + i * lineHeight, true);
			}
		}
	}
}
