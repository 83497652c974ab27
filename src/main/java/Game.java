import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: it loads the tables and templates, plays the stages on its own thread and
 * draws the 240x240 map view with the status panel below it. The other classes reach the game
 * through its static members.
 */
public class Game extends Canvas implements Runnable {

	private static final int VIEW = 240;
	private static final int FULL_LIVES = 3;
	private static final int FULL_ENERGY = 100;
	private static final int TICK_MILLIS = 60;
	/** Facing for each held direction, indexed by (dy + 1) * 3 + dx + 1. */
	private static final byte[] FACINGS = { 6, 1, 7, 2, 1, 3, 4, 0, 5 };

	public static Sprite2 player;
	/** The player's three parts; bodyPart is its hit box. */
	public static Animation shadowPart, bodyPart, headPart;
	/** Template of the player's shots. */
	public static Animation shotTemplate;
	/** Numbered templates of effects, enemies and bullets. */
	public static Animation[] templates;
	/** Templates of the map's objects. */
	public static Animation goods, clouds, redDeasil, redWiddershins, shops, factories;

	public static TileMap tileMap;
	/** Map position of the view's top-left corner. */
	public static int cameraX, cameraY;
	public static int frameCounter;

	public static ObjectList actors = new ObjectList();
	public static ObjectList scriptedActors = new ObjectList();
	public static ObjectList pickups = new ObjectList();
	public static ObjectList decorations = new ObjectList();
	/** The spawn points. */
	public static ObjectList spawnPoints = new ObjectList();
	/** The map's decor. */
	public static ObjectList enemies = new ObjectList();

	/** Enemy scripts and bullet scripts; bullet script 0 is none. */
	public static char[][] enemyScripts, bulletScripts;
	/** Bullet types: anim, variant, speed, mirrored, script, x offset, y offset. */
	public static short[][] bulletTable;
	/**
	 * Enemy types: anim, kind, variant, layer, phase, lane, delay, lifetime, groupId, configIndex,
	 * spawnDelay.
	 */
	public static short[][] enemyTable;

	public static int levelId = 1;
	/** 2 while a stage is played, 3 game over, 4 a continue being bought, 5 not paid, 6 clear. */
	public static int gameMode;
	public static boolean paused;

	public static int[] defaultTypes = { 0, 0, 0 };
	/** The weapon type that items 12 to 20 give. */
	public static int[] itemWeapons = { 3, 10, 0, 9, 14, 16, 5, 18, 19 };
	public static boolean[] collected = new boolean[9];
	public static boolean[] stonesFound = new boolean[4];
	public static boolean[] relicsFound = new boolean[Animation.IMAGE_INDEX_MAP.length];
	public static boolean hasItems, hasBonus;
	public static int selectedIndex, killCount;
	public static int score, lives = FULL_LIVES, energy = FULL_ENERGY, bonus, switchId;
	public static boolean doorOpen;

	public static boolean debugTiles, debugSpawnPoints;
	public static boolean backgroundEnabled = true;

	public static String smsPhone, serviceCode, phoneNumber, smsPrice;
	public static String smsText, smsNumber;
	public static boolean smsSent;
	public static int menuIndex = 0;
	/** Row 0 counts the paid sends, row 1 is their limit. */
	public static int[][] smsRecords = { { 0 }, { 1 } };

	private static int keys;
	private static TextPager message;
	private static long messageUntil;
	private static int clearTicks;
	private LoadTask task;

	public Game(MainJlet midlet) {
		setFullScreenMode(true);
		smsPhone = midlet.getAppProperty("Game-SmsPhone");
		serviceCode = midlet.getAppProperty("Game-ServiceCode");
		phoneNumber = midlet.getAppProperty("Game-PhoneNumber");
		smsPrice = midlet.getAppProperty("Game-SmsPrice");
		RecordStorage records = new RecordStorage();
		if (records.open("game", false)) {
			DataInputStream in = records.readFirstRecord();
			try {
				for (int i = 0; in != null && i < smsRecords[0].length; i++) {
					smsRecords[0][i] = in.readInt();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			records.close();
		}
		enemyScripts = StringUtil.loadEntries("/enemyai.ini");
		bulletScripts = StringUtil.loadEntries("/bulletai.ini");
		bulletTable = StringUtil.loadShortTable("/bullet.ini");
		enemyTable = StringUtil.loadShortTable("/enemy.ini");
		player = new Sprite2();
		shadowPart = loadTemplate("shadow");
		bodyPart = loadTemplate("body");
		headPart = loadTemplate("head");
		shotTemplate = loadTemplate("shot");
		templates = new Animation[8];
		for (int i = 0; i < templates.length; i++) {
			templates[i] = loadTemplate("sprite" + i);
		}
		goods = loadTemplate("goods");
		clouds = loadTemplate("cloud");
		redDeasil = loadTemplate("reddeasil");
		redWiddershins = loadTemplate("redwiddershins");
		shops = loadTemplate("shop");
		factories = loadTemplate("factory");
		startStage();
		new Thread(this).start();
	}

	private static Animation loadTemplate(String set) {
		Animation animation = new Animation();
		animation.loadAnimation(set, 2);
		return animation;
	}

	/** Clears the lists, loads the stage's map and puts the camera and the player at its bottom. */
	private static void startStage() {
		actors.clear();
		scriptedActors.clear();
		pickups.clear();
		decorations.clear();
		spawnPoints.clear();
		enemies.clear();
		tileMap = new TileMap();
		try {
			tileMap.loadMap("/stage" + levelId + ".map");
		} catch (IOException e) {
			e.printStackTrace();
		}
		tileMap.initViewer(tileMap.mapWidth, tileMap.mapHeight);
		cameraX = 0;
		cameraY = tileMap.mapHeight - VIEW;
		player.posX = VIEW / 2;
		player.posY = cameraY + VIEW - 10;
		player.layer = 1;
		player.state = 0;
		gameMode = 2;
		MusicPlayer.play(0, true);
	}

	private static void newGame() {
		score = 0;
		lives = FULL_LIVES;
		energy = FULL_ENERGY;
		bonus = 0;
		killCount = 0;
		player.type = defaultTypes[2];
		levelId = 1;
		startStage();
	}

	public void run() {
		while (true) {
			long start = System.currentTimeMillis();
			if (!paused) {
				tick();
			}
			repaint();
			serviceRepaints();
			long wait = TICK_MILLIS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	private synchronized void tick() {
		if (gameMode == 4 && task.done) {
			if (task.succeeded) {
				lives = FULL_LIVES;
				gameMode = 2;
				MusicPlayer.play(0, true);
			} else {
				gameMode = 5;
			}
		}
		if (gameMode == 6 && --clearTicks <= 0) {
			startStage();
		}
		if (gameMode != 2) {
			return;
		}
		frameCounter++;
		if (cameraY > 0) {
			cameraY--;
			player.posY--;
		}
		int dx = held(LEFT) ? -1 : held(RIGHT) ? 1 : 0;
		int dy = held(UP) ? -1 : held(DOWN) ? 1 : 0;
		player.state = 0;
		if (dx != 0 || dy != 0) {
			player.layer = FACINGS[(dy + 1) * 3 + dx + 1];
			player.state = 1;
			player.posX = clamp(player.posX + dx * 4, 12, VIEW - 12);
			player.posY = cameraY + clamp(player.posY - cameraY + dy * 4, 30, VIEW - 4);
		}
		player.running = held(FIRE);
		player.handleEvent(frameCounter);
		for (int i = 0; i < spawnPoints.size(); i++) {
			((StringUtil) spawnPoints.get(i)).update();
		}
		for (int i = spawnPoints.size() - 1; i >= 0; i--) {
			if (((StringUtil) spawnPoints.get(i)).done) {
				spawnPoints.removeAt(i);
			}
		}
		updateList(scriptedActors);
		updateList(actors);
		updateList(pickups);
		updateList(decorations);
		updateList(enemies);
		if (gameMode == 2 && cameraY == 0 && scriptedActors.size() == 0 && spawnPoints.size() == 0) {
			if ("a".getClass().getResourceAsStream("/stage" + (levelId + 1) + ".map") != null) {
				levelId++;
			} else {
				levelId = 1;
			}
			gameMode = 6;
			clearTicks = 2000 / TICK_MILLIS;
			MusicPlayer.play(2, false);
		}
	}

	private static void updateList(ObjectList list) {
		for (int i = 0; i < list.size(); i++) {
			((Sprite) list.get(i)).update(cameraX, cameraY);
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			if (((Sprite) list.get(i)).state == 9) {
				list.removeAt(i);
			}
		}
	}

	private boolean held(int action) {
		return (keys & (1 << action)) != 0;
	}

	private static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	protected synchronized void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		keys |= 1 << action;
		if (action == FIRE && gameMode == 3) {
			task = new LoadTask(new SmsSender(), 1);
			gameMode = 4;
		} else if (action == FIRE && gameMode == 5) {
			newGame();
		}
	}

	protected void keyReleased(int keyCode) {
		keys &= ~(1 << getGameAction(keyCode));
	}

	protected void hideNotify() {
		paused = true;
		MusicPlayer.stop();
	}

	protected void showNotify() {
		paused = false;
		MusicPlayer.play(MusicPlayer.currentTrack, MusicPlayer.looping);
	}

	public synchronized void paint(Graphics g) {
		tileMap.drawViewer(g, 0, 0, cameraX, cameraY);
		renderList(g, enemies);
		renderList(g, pickups);
		renderList(g, scriptedActors);
		renderList(g, actors);
		renderList(g, decorations);
		player.draw(g, cameraX, cameraY);
		for (int i = 0; i < spawnPoints.size(); i++) {
			((StringUtil) spawnPoints.get(i)).draw(g);
		}
		g.setClip(0, VIEW, VIEW, 80);
		g.setColor(0x000000);
		g.fillRect(0, VIEW, VIEW, 80);
		g.setColor(0xffffff);
		drawLine(g, "Score " + score + "   Lives " + lives, 0);
		drawLine(g, "Energy " + energy + "   Kills " + killCount, 1);
		drawLine(g, "Weapon " + player.type + "   Time " + (player.type == 0 ? 0 : Actor.weaponTime), 2);
		drawLine(g, "Bonus " + bonus + "   Door " + (doorOpen ? "open" : "shut") + "   Switch " + switchId, 3);
		g.setClip(0, 0, VIEW, VIEW);
		if (message != null && System.currentTimeMillis() < messageUntil) {
			g.setColor(0x202060);
			g.fillRect(10, 100, 220, 40);
			g.setColor(0xffffff);
			message.paint(g, 1, 16, 104, false, 0, 0);
		}
		String[] screen = null;
		if (gameMode == 3) {
			screen = new String[] { "GAME OVER", "FIRE: continue, paid by SMS" };
		} else if (gameMode == 4) {
			screen = new String[] { "Sending the SMS..." };
		} else if (gameMode == 5) {
			screen = new String[] { "Not paid", "FIRE: new game" };
		} else if (gameMode == 6) {
			screen = new String[] { "STAGE CLEAR" };
		}
		for (int i = 0; screen != null && i < screen.length; i++) {
			g.setColor(0xffff00);
			g.drawString(screen[i], VIEW / 2, 90 + i * 20, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void renderList(Graphics g, ObjectList list) {
		for (int i = 0; i < list.size(); i++) {
			((Sprite) list.get(i)).render(g);
		}
	}

	private static void drawLine(Graphics g, String text, int line) {
		g.drawString(text, 4, VIEW + 4 + line * 18, Graphics.TOP | Graphics.LEFT);
	}

	public static int randomRange(int min, int max) {
		return min + Actor.random.nextInt(max - min);
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}

	public static int lookupFrame(int base, int direction) {
		return base + direction;
	}

	/** Direction from 'from' toward (x, y) in the codes of Sprite2.lookupAngle. */
	public static byte directionTo(Sprite from, int x, int y, int w, int h) {
		int dx = x - from.posX;
		int dy = y - from.posY;
		if (abs(dx) <= w) {
			return (byte) (dy >= 0 ? 0 : 1);
		}
		if (abs(dy) <= h) {
			return (byte) (dx < 0 ? 2 : 3);
		}
		if (dy > 0) {
			return (byte) (dx < 0 ? 4 : 5);
		}
		return (byte) (dx < 0 ? 6 : 7);
	}

	/** Whether a screen point lies in the view grown by w at left and right and h at top and bottom. */
	public static boolean isOnScreen(int x, int y, int w, int h) {
		return x >= -w && x <= VIEW + w && y >= -h && y <= VIEW + h;
	}

	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/** Whether s is more than margin below the view. */
	public static boolean isBelowView(Sprite s, int margin) {
		return s.posY - cameraY > VIEW + margin;
	}

	/** False where the map's flags cell under s holds flag; outside the grid it passes. */
	public static boolean isPassable(Sprite s, byte direction, byte flag, int camX, int camY) {
		byte[][] flags = tileMap.flags;
		if (s.posX < 0 || s.posY < 0) {
			return true;
		}
		int row = s.posY / tileMap.blockH;
		int col = s.posX / tileMap.blockW;
		return row >= flags.length || col >= flags[row].length || (flags[row][col] & flag) == 0;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Adds an Actor made from t: the player's shots. */
	public static void spawnShot(Animation t, int x, int y, int mode, int variant, int layer, int phase, int lane, int delay) {
		Actor actor = new Actor();
		actor.initialize(t, mode, x, y, mode, variant, layer, phase, lane, delay);
		actors.add(actor);
	}

	/** Adds an Actor made from templates[anim] with its script and target: enemy bullets. */
	public static void spawnBullet(int anim, int x, int y, int mode, int variant, int layer, int phase, int lane, int delay, int script, int targetX, int targetY) {
		spawnShot(templates[anim], x, y, mode, variant, layer, phase, lane, delay);
		Actor actor = (Actor) actors.get(actors.size() - 1);
		actor.loadScript(script);
		actor.destX = targetX;
		actor.destY = targetY;
	}

	public static void spawnParticle(Animation t, int x, int y, int type, int level, int layer, int index, int id, int delay) {
		Decoration decoration = new Decoration();
		decoration.init(t, x, y, type, level, layer, index, id, delay);
		decorations.add(decoration);
	}

	public static void spawnEffect(int type, int x, int y, int count) {
		for (int i = 0; i < count; i++) {
			spawnParticle(templates[type], x, y, type, 0, 0, 0, 0, 0);
		}
	}

	public static void addItem(Animation t, int x, int y, int lane, int kind, int id) {
		Pickup pickup = new Pickup();
		pickup.init(t, x, y, lane, kind, id);
		pickups.add(pickup);
	}

	public static void addRedObject(Animation t, int x, int y, int lane, int kind, int id) {
		Enemy decor = new Enemy();
		decor.init(t, x, y, lane, kind, id);
		enemies.add(decor);
	}

	public static void addSpawnPoint(int x, int y, int mode, int type, int xr, int yr, int r2, int r3) {
		StringUtil point = new StringUtil();
		point.init(x, y, mode, type, xr, yr, r2, r3);
		spawnPoints.add(point);
	}

	/** Adds the enemy of row index of the enemy table at the camera plus (x, y). */
	public static void spawnEnemyByIndex(int x, int y, int index, int id) {
		short[] row = enemyTable[index];
		ScriptedActor enemy = new ScriptedActor();
		enemy.initialize(cameraX + x, cameraY + y, templates[row[0]], row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8], row[9], row[10], id);
		scriptedActors.add(enemy);
	}

	/** Starts the wave of groupId at once; group 0 is none. */
	public static void spawnGroup(int groupId) {
		if (groupId != 0) {
			addSpawnPoint(cameraX, cameraY, 0, groupId, 0, 0, 0, 0);
		}
	}

	public static void addScore(int n) {
		score += n;
	}

	public static void addLife() {
		lives++;
	}

	/** Adds to the current weapon's time. */
	public static void addTime(int n) {
		Actor.weaponTime += n;
	}

	public static void addBonus() {
		bonus++;
	}

	public static void unlockDoor() {
		doorOpen = true;
	}

	public static void useSwitch(int id) {
		switchId = id;
	}

	/** Energy goes up by n; at 0 a life is lost and energy refills, and with no life left the game is over. */
	public static void damagePlayer(int n) {
		energy += n;
		if (energy <= 0) {
			lives--;
			energy = FULL_ENERGY;
			if (lives <= 0) {
				gameMode = 3;
				MusicPlayer.play(1, false);
			}
		}
	}

	public static void recolourBody(int colour) {
		recolour(bodyPart, "body", colour);
	}

	public static void recolourHead(int colour) {
		recolour(headPart, "head", colour);
	}

	public static void recolourShadow(int colour) {
		recolour(shadowPart, "shadow", colour);
	}

	/** Reloads a part with its palette swapped by the pair IMAGE_INDEX_MAP[index]. */
	private static void recolour(Animation part, String set, int index) {
		part.useCustomImages = true;
		part.imageIndex = index;
		part.loadAnimation(set, 0);
	}

	/** Shows message n of the message file over the view for about two seconds. */
	public static void setMessage(int n) {
		TextPager pager = new TextPager(2);
		pager.load("/message.txt", 5, String.valueOf(n), Font.getDefaultFont(), 0, 208, 32);
		message = pager;
		messageUntil = System.currentTimeMillis() + 2000;
	}

	/** Stores the count of paid sends in slot 0 of the record store "game". */
	public static void saveRecords() {
		RecordStorage records = new RecordStorage();
		if (!records.open("game", true)) {
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < smsRecords[0].length; i++) {
				out.writeInt(smsRecords[0][i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		records.writeRecord(bytes, 0);
		records.close();
	}
}
