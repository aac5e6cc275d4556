/*
 * Runs a tile-map role-playing game on a MIDP Canvas. A line-based script interpreter loads
 * levels, maps and actors, shows talk and popups, opens shops and starts battles, while keyPressed
 * and the per-frame tick move the player, advance animations and repaint. Most control flow hangs
 * on two values: the byte `state`, which keyPressed and paint both switch on, and the static
 * `scriptState`. When `scriptState` is 3, runScriptStep runs one line per tick; 4 pauses it while
 * a dialog, move or animation is open; 5 means no script is running, so the player may walk.
 * Tiles, triggers and collision all read the byte array `mapData`, and after loadMap the player
 * sits at index 0 of the static `actors` vector. Menus report choices back through
 * handleMenuAction, and progress goes into one record-store record through saveGame and is read
 * back by loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Implements MenuListener so the Menu objects built here call handleMenuAction, and
 * CommandListener for the LCDUI forms built by the '`' script command and by showExitMenu.
 */
public class Palette extends Canvas implements MenuListener, CommandListener {
	/**
	 * Resource pack of the current level, replaced by loadLevel. Map files, tile images, trigger
	 * scripts and actor event scripts come from it, while shared resources such as Start.spt and
	 * effect images come from iApp.resources.
	 */
	static ResourcePack loader;
	String accountId = "SERVICE_ID";
	/**
	 * Number of slots in use in the parallel arrays cachedKeys and cachedImages; getCachedImages
	 * fills them in order and clearImageCache sets the count back to 0.
	 */
	static byte cachedImageCount;
	static byte cacheSize = 6;
	static String[] cachedKeys = new String[cacheSize];
	static Image[][] cachedImages = new Image[cacheSize][1];

	byte facing;
	// 移动方向
	static final byte UP = 3;
	static final byte DOWN = 1;
	static final byte LEFT = 2;
	static final byte RIGHT = 4;
	//game status
	static final byte MAIN_MENU = 11;
	static final byte TALK_STATUS = 12;
	static final byte STATE_LOADING = 13;
	static final byte POP_MSG = 14;
	static final byte DISOLVE = 15;
	static final byte MAP_ACTION_MENU = 16;
	static final byte DIALOG_ANIMATION = 17;
	static final byte MENU_TITLEAPP = 18;
	static final byte SYS_MENU_TITLE = 19;
	static final byte LOAD_SCENE = 90;
	static final byte SHOPS_MAIN_MENU = 91;
	static final byte SCENE_EVENT = 92;
	static final byte SYS_MENU_VIEW = 20;
	static final byte SYS_MENU_BUY = 21;
	static final byte SYS_MENU_SELL = 22;
	static final byte SYS_MENU_SELECTED = 23;
	static final byte SYS_MENU_ITEM_SELECT = 24;
	static final byte DISPLAY_MAINMENU = 25;
	static final byte DISO_SCREEN = 26;
	static final byte EQUIP_ITEM_MENU = 28;
	static final byte SYS_MENU_SAVE = 29;
	static final byte SYS_MENU_LOAD = 30;
	static final byte SYS_MENU_ATTACK = 31;
	static final byte SYS_MENU_EQUIP_CHANGE = 32;
	static final byte SYS_MENU_EQUIP_SELECT_BUY = 33;
	static final byte SYS_MENU_EQUIP_SELECT_SELL = 34;
	static final byte SYS_MENU_BUY_WEAPON = 35;
	static final byte SYS_MENU_ITEM_USE_SELECT = 36;
	static final byte MAIN_SHOP_MENU = 37;
	static final byte JM_SHOP_MENU = 38;

	/**
	 * Shop type last opened by openShop (1 items, 2 equipment, 3 paid items, 4 paid equipment);
	 * the shop menus read it to decide which buy list to open.
	 */
	public static int mode;

	ChoiceGroup menuGroup;
	/**
	 * The '`' script command replaces both of these with new Command objects. commandAction
	 * compares commands by identity, so only the instances on the current form match.
	 */
	Command rankCommand = new Command("确定", Command.OK, 0);
	Command reviveCommand = new Command("返回", Command.BACK, 0);
	Command rankExitCommand, cancelCommand;

	/**
	 * Starts at STATE_LOADING, so tick and paint show the loading text until a script switches to
	 * another screen.
	 */
	byte state = STATE_LOADING;
	/**
	 * Remembers where item use was opened: SYS_MENU_TITLE from the battle menu,
	 * SYS_MENU_ITEM_SELECT from the map action menu. The "使用物品" confirm branch returns to this
	 * state.
	 */
	byte menuTarget;

	static int whiteColor = 0xffffff;
	// battle and scroll animations
	static final byte ANIM_SCROLL = 50;
	static final byte ANIM_BATTLE_OPEN = 51;
	static final byte ANIM_PLAYER_ATTACK = 52;
	static final byte ANIM_ENEMY_HIT = 53;
	static final byte ANIM_ENEMY_ATTACK = 54;
	static final byte ANIM_PLAYER_HIT = 55;
	static final byte ANIM_SKILL = 56;
	static final byte ANIM_BATTLE_END = 57;
	static final byte ANIM_SPELL = 58;
	/**
	 * Current animation id, or -1 after finishAnimation; static, so it outlives one battle's
	 * menus.
	 */
	static int battleAnim;
	/**
	 * Grows by 5 per tick up to 20 while the battle opens; drawBattle draws the two fighters only
	 * once it has reached 20, and the name and HP bar rows slide down with it.
	 */
	byte battleBarOffset;
	byte attackFrame;
	byte enemyHitFrame;
	byte enemyAttackFrame;
	byte playerHitFrame;
	byte effectFrame;
	byte deathFrame;
	boolean playerAttacking;
	boolean enemyHit;
	boolean enemyAttacking;
	boolean playerHit;
	boolean skillActive;
	boolean spellActive;
	/**
	 * Rolled by calcDamage. damageToEnemy is subtracted when the enemy-hit animation ends and
	 * damageToPlayer when the player-hit animation ends, so a value changed in between is the one
	 * that lands.
	 */
	int playerAttack;
	int playerDefense;
	int enemyAttack;
	int enemyDefense;
	int damageToPlayer;
	int damageToEnemy;
	/**
	 * Spell id chosen in the battle spell list; drawBattle switches on it to pick the effect
	 * drawing, and castSpell has already loaded that effect's images.
	 */
	int currentSpell;
	Image mapImage;
	static Actor player;
	static Vector actors = new Vector();
	String mapName = null;
	/**
	 * Two tile layers per map cell, stored as two adjacent bytes. Layer 0 is the ground drawn
	 * under actors, and layer 1 is drawn over or under each actor depending on the covering test
	 * in paint.
	 */
	byte layerCount = 2;
	/** Top-left hand corner of the rendered map on the screen (small negative number). */
	int mapOffsetX;
	int mapOffsetY;

	public static int imageColumns = 0;
	public static int imageRows = 0;
	/**
	 * Script path in use when loadMap ran. saveGame writes it, and loadGame queues it again behind
	 * a '6' command so the map's script restarts after loading.
	 */
	String savedScript;
	/**
	 * Parallel to spriteIndexes: entry i names the script run when the player's centre enters tile
	 * spriteIndexes[i]. clearTrigger sets an entry to null, which findSpriteIndex then skips.
	 */
	String[] triggerScripts;
	/** Tile positions that start a trigger script. */
	int[] spriteIndexes;
	/** Start byte of the tile data in the map data. */
	int mapDataOffset;
	/**
	 * Map size in tiles, taken from the first two header bytes of mapData by loadMap.
	 */
	int mapColumns;
	int mapRows;
	/** Width of each tile in pixels. */
	int tileWidth;
	/** Height of each tile in pixels. */
	int tileHeight;
	/** Number of tiles horizontally visible. */
	int visibleColumns;
	/** Number of tiles vertically visible. */
	int visibleRows;
	// 方向键是否按下
	boolean upKey;
	boolean downKey;
	boolean leftKey;
	boolean rightKey;
	/**
	 * While true, keyPressed ignores every key. Set at the start of the scroll animation and
	 * cleared when it finishes.
	 */
	boolean inputLocked;
	boolean starKey;
	int animTick;
	/**
	 * While true, tick calls updateAnimation and leaves repainting to the animation cases; while
	 * false, tick repaints once per frame itself.
	 */
	boolean animating;
	/**
	 * Actor id, not vector index, of the actor being talked to or fought; getNpc resolves it and
	 * -1 means none. canMove also sets it when the player bumps into an actor.
	 */
	int targetNpcId;
	/**
	 * Written by every canMove call: blockedTile is the last tile probed, and blockedByTile is
	 * true only when a tile, not an actor, stopped the move. keyPressed and slideAroundObstacle
	 * read them right after a canMove call.
	 */
	int blockedTile;
	boolean blockedByTile;
	static Image flashImage;
	static Image[] effectImages = new Image[2]; //技能效果
	static Image battleBackground = null;
	static Image adImage;
	static Image hpBarImage;
	static Image iconImage;

	int readPosition;
	String sceneName = "游戏";
	String loadingDots = null;
	int loadingTick;
	/**
	 * Counts ticks with '*' held, incremented by handleMenuInput; key '0' turns it into gold when
	 * cheatCount is 5.
	 */
	int starCount;
	String levelName = null;
	String popupText = null;

	Image[] actionIcons;
	boolean suspended;
	/**
	 * Tile index of the player's centre on the previous movePlayer call, so a trigger fires once
	 * when a tile is entered, not on every step inside it.
	 */
	int lastTilePos;
	String mapImageName;
	/**
	 * Number of used entries in noRepeatTiles, which has room for 10 linear tile indexes added by
	 * the 'R' script command; loadMap sets the count back to 0.
	 */
	byte noRepeatCount;
	boolean onNoRepeatTile;
	int[] noRepeatTiles = new int[10];
	/**
	 * Level name saved with the game; the '6' command copies levelName here, and loadGame replays
	 * it through an 'M' line.
	 */
	String currentMapScript;

	/**
	 * Name of the loaded level pack. The value " " means none, so the next loadLevel call always
	 * reloads.
	 */
	String currentLevel = new String(" ");
	/**
	 * Index into equipment[] of the worn weapon, and armorSlot of the worn armour; these are slot
	 * positions, not equipment ids, and -1 means nothing is worn. Selling an item at a lower slot
	 * moves them down by one.
	 */
	int weaponSlot = -1;
	int armorSlot = -1;
	int npcCounter;
	byte lastActionIndex;

	/**
	 * Set by loadGame so that restorePosition (the 'I' command) puts back the saved offsets and
	 * coordinates after the reloaded level script has run; while set, addNpc keeps new actors off
	 * the saved player spot.
	 */
	boolean restoring;
	int savedOffsetX;
	int savedOffsetY;
	int savedPlayerX;
	int savedPlayerY;
	int savedScreenX;
	int savedScreenY;
	byte savedFacing;

	/**
	 * Bag contents as decimal strings of item ids, at most MAX_BAG entries. getItemIndex parses an
	 * entry back, and saveGame stores each as one byte.
	 */
	static Vector itemNames = new Vector();
	static final int MAX_BAG = 30;
	/**
	 * Owned spell ids (20 slots) and equipment ids (30 slots); spellCount and equipCount give how
	 * many leading entries are valid. resetInventory fills unused spell slots with -1.
	 */
	static byte[] spells, equipment;

	byte spellCount;
	byte equipCount;

	/**
	 * nextLevelExp is the base expForNextLevel scales from; bagSlots is only saved and loaded;
	 * cheatCount counts '*' presses; shopEquipCount is how many leading equipment ids the
	 * equipment shop sells.
	 */
	int nextLevelExp, bagSlots, cheatCount, shopEquipCount;

	//Menus
	Menu actionMenu, statusMenu, itemMenu, systemMenu, popupMenu, noticeMenu, spareMenu, battleMenu, attackMenu,
			itemBuyMenu, paidItemMenu, itemSellMenu, itemShopMenu, equipShopMenu, confirmMenu, spellMenu, equipMenu,
			spellSelectMenu, equipBuyMenu, paidEquipMenu, equipSellMenu;
	static String[] talkLines;

	String talkSpeaker;
	int talkPosition;
	int arrowOffset;

	int popupDuration;
	int popupElapsed;

	int noticeDuration;
	int noticeElapsed;

	boolean noticeVisible;
	/**
	 * Talk lines shown per page; keyPressed advances talkLine by this many, and paint draws this
	 * many from talkLine.
	 */
	final int linesPerPage = 0x02;

	/**
	 * Index of the first talk line on screen.
	 */
	int talkLine = 0;

	String battleScript;
	boolean popupBlackout;

	/**
	 * Parameters of a scripted move: direction, ticks done, ticks needed, and the actor id (0 for
	 * the player, -1 for none) that tick steps in SYS_MENU_ITEM_USE_SELECT.
	 */
	int moveDirection;
	int moveTick;
	int moveSteps;
	int movingNpcId;

	static String[] popupLines;
	static String[] noticeLines;
	/**
	 * Pixels of a scripted map scroll still to go on each axis; updateAnimation moves them toward
	 * 0 by scrollStep per tick.
	 */
	int scrollX;
	int scrollY;
	int scrollStep;

	Particle[] particles;
	int defaultPopupTime = 1000;

	/**
	 * Names for scriptState values; the code mostly uses the raw numbers. Only 3 lets
	 * runScriptStep run a line, 4 pauses the script while something on screen finishes, and 5
	 * means idle, which is when player walking and touch events are allowed.
	 */
	public static final byte SCRIPT_INIT = 1;
	public static final byte SCRIPT_READY = 2;
	public static final byte SCRIPT_RUNNING = 3;
	public static final byte SCRIPT_WAITING = 4;
	public static final byte SCRIPT_IDLE = 5;
	/**
	 * Index of the next script line; runScriptStep adds 1 after each executeLine, and loadScript,
	 * gotoLabel, '6' and ';' overwrite it.
	 */
	private static int scriptLine;
	private static Vector scriptLines;
	public static Vector variables;
	public static int scriptState;
	public static String currentScript;
	/**
	 * Map file bytes: columns, rows, tile width, tile height, then two bytes per cell (layer 0,
	 * layer 1), then the trigger table. Cell reads add 4 to skip the header; a negative cell byte
	 * marks the cell blocked and its absolute value is the tile number.
	 */
	byte[] mapData;
	Graphics bufferGraphics;

	/**
	 * With resume false, runs the new-game script; with resume true, reads the saved record
	 * through loadGame. Both paths start from the same freshly built player and script variables.
	 */
	public Palette(boolean resume) {
		setFullScreenMode(true);		// Disable the softkey menu bar
		showLoading("游戏");
		player = new Actor("/rl.r", 0);
		player.kind = 1;
		// Sets nextLevelExp from the new player's experience and empties the bag.
		resetExperience();

		adImage = iApp.resources.loadImage("/ad.i");
		hpBarImage = iApp.resources.loadImage("/hp.i");

		actionIcons = new Image[5];
		// The confirm dialog and the two buy lists are built once here and reused by every shop
		// visit; the other menus are created each time they open.
		confirmMenu = new Menu(GameData.confirmLabels, 60, 32, 2, 1);
		confirmMenu.caption = " ";
		confirmMenu.cellWidth = 66;
		confirmMenu.setListener(this);
		confirmMenu.framed = false;
		itemBuyMenu = new Menu(GameData.itemEntries, 16, 18, 5, 1);
		itemBuyMenu.cellWidth = 117;
		itemBuyMenu.caption = " ";
		itemBuyMenu.setListener(this);
		paidItemMenu = new Menu(GameData.paidItemLabels, 1, 18, 5, 1);
		paidItemMenu.cellWidth = 117;
		paidItemMenu.caption = " ";
		paidItemMenu.setListener(this);

		resetInventory();
		state = STATE_LOADING;
		repaintAll();

		// Runs Variable.spt to completion first so that all script variables exist. loadGame
		// writes saved values into them by position, so they must be created before a save is
		// read.
		initVariables();

		// A new game starts the opening script from the shared resources and clears both equipment
		// slots.
		if (!resume) {//If a new game is starting...
			loadScript(iApp.resources, "/Start.spt");
			setScriptState(3);
			weaponSlot = -1; armorSlot = -1;
		}
		else
		{ loadGame(); }
		player.gold = 0;

		iApp.screen.playMusic("/bg.mid", -1);
	}

	public void saveGame() {
		// Deleting the store before writing keeps exactly one record in it, which loadGame always
		// reads back as record 1. It is deleted only once the new bytes are ready.
		SaveStore ld = new SaveStore();
		// Becomes true only when addRecord returns a positive record id; any exception on the way
		// leaves it false, so no "saved" popup appears.
		boolean saved = false;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream stream1 = new DataOutputStream(stream);
			// Record layout; loadGame reads exactly this order and these widths back, so a field
			// added here must be added at the same place there. Coordinates and level are written
			// as 16-bit shorts.
			stream1.writeShort(variables.size());//变量个数
			for (int i=0;i<variables.size();i++) {
				stream1.writeInt(((ScriptVariable)variables.elementAt(i)).value);//变量内容
			}
			// Map scroll offsets are saved so loadGame can scroll back to the same view after the
			// map reloads.
			stream1.writeShort((short) mapOffsetX);
			stream1.writeShort((short) mapOffsetY);
			stream1.writeShort((short) player.level);		// 等级
			stream1.writeInt(player.exp);					// 经验
			stream1.writeInt(player.gold);					// 钱
			stream1.writeInt(nextLevelExp);					// 下一级经验值
			stream1.writeInt(player.hp);					// 当前体力
			stream1.writeInt(player.maxHp);					// 最大体力
			stream1.writeInt(player.mp);					// 当前魔力
			stream1.writeInt(player.maxMp);					// 最大魔力
			stream1.writeInt(player.attack);				// 攻击
			stream1.writeInt(player.defense);				// 防御
			stream1.writeShort((short) player.mapX);		// 地图坐标
			stream1.writeShort((short) player.mapY);
			stream1.writeShort((short) player.screenX);		// 屏幕坐标
			stream1.writeShort((short) player.screenY);
			stream1.writeByte(player.facing);				// 方向
			stream1.writeInt(bagSlots);
			stream1.writeByte(spellCount);					// 魔法数量
			stream1.writeByte(equipCount);					// 装备数量
			stream1.writeInt(weaponSlot);					// 武器
			stream1.writeInt(armorSlot);					// 护具
			// Each bag entry becomes one byte holding its item id, parsed from the stored decimal
			// string.
			stream1.writeShort((short) itemNames.size());	// 物品栏中的物品数
			for (int i=0;i<itemNames.size();i++){
				stream1.writeByte(parseIntValue((String)itemNames.elementAt(i)));
			}
			for (int i=0;i<spellCount;i++){
				stream1.writeByte(spells[i]);				// 魔法
			}
			for (int i=0;i<equipCount;i++){
				stream1.writeByte(equipment[i]);			// 装备
			}
			// Each script name is written as a one-byte length followed by its bytes; loadGame
			// reads the length first and decodes the bytes as ISO-8859-1.
			stream1.writeByte(currentMapScript.length());
			stream1.write(currentMapScript.getBytes());
			stream1.writeByte(savedScript.length());
			stream1.write(savedScript.getBytes());

			SaveStore.deleteStore("S1");
			ld.open("S1");
			saved = ld.addRecord(stream.toByteArray()) > 0;
			stream1.close();
			ld.close();
		}
		catch (Exception e) {}
		System.gc();
		if (saved) showPopup("游戏已保存", 800);
	}

	/**
	 * Empties actors as well as the frame cache, so a caller must add the player back afterwards,
	 * as loadMap does straight away.
	 */
	public static void clearImageCache() {
		actors.removeAllElements();
		// Dropping the old arrays before the gc call lets them be reclaimed before the replacement
		// arrays are allocated.
		cachedKeys = null;
		cachedImages = null;
		System.gc();
		cachedKeys = new String[cacheSize];
		cachedImages = new Image[cacheSize][1];
		cachedImageCount = 0;
	}

	/**
	 * Returns the frames for a resource name, loading and splitting the image only on the first
	 * request. Names must match exactly, and a later request with other frame sizes gets the
	 * frames split by the first one.
	 */
	public static Image[] getCachedImages(ResourcePack lc, String name, int frameWidth, int frameHeight, int frameCount) {
		int cacheIndex = -1;
		for (int i=0;i<cachedImageCount;i++) {
			if (name.compareTo(cachedKeys[i])==0) { cacheIndex = i; break; }
		}
		if (cacheIndex==-1) {
			cachedKeys[cachedImageCount] = name;
			Image image = lc.loadImage(name);
			cachedImages[cachedImageCount] = GameScreen.splitImage(image, frameWidth, frameHeight, frameCount);
			cachedImageCount++;
			return cachedImages[cachedImageCount-1];
		}
		return cachedImages[cacheIndex];
	}

	/**
	 * Reads the saved record instead of loading the map directly: it queues an 'M' line to reload
	 * the level pack and a '6' line to rerun the saved script, and sets restoring so the 'I'
	 * command can put the player back at the saved spot afterwards.
	 */
	public void loadGame() {
		//从持久性空间读取记录
		SaveStore ld = new SaveStore();
		ld.open("S1");
		// With no saved record, shows a notice and lets the script continue; nothing else changes.
		if (ld.recordCount() <= 0) {
			showNotice("游戏没有任何存档数据！", 1000, (byte) 0);
			setScriptState(3);
			ld.close();
			return;		// If no records have been saved, return.
		}

		// Stops and empties the running script first, so the two queued lines below are the only
		// ones that run.
		clearScript();
		// Setting currentLevel to " " makes the queued 'M' line reload the pack even if the same
		// level is loaded now.
		currentLevel = " ";
		showLoading("游戏");
		repaintAll();

		try {
			byte[] bs2 = ld.getRecord(1);
			ByteArrayInputStream stream = new ByteArrayInputStream(bs2);
			DataInputStream stream1 = new DataInputStream(stream);
			//变量
			short varCount = stream1.readShort();
			// Saved values are written back by position into the variables Variable.spt created,
			// so that script must declare the same variables in the same order as when the game
			// was saved.
			for (int i=0;i<varCount;i++){
				((ScriptVariable)variables.elementAt(i)).value = stream1.readInt();
			}
			mapOffsetX = stream1.readShort();
			mapOffsetY = stream1.readShort();
			player.level = stream1.readShort();		// 等级
			player.exp = stream1.readInt();			// 经验
			player.gold = stream1.readInt();		// 钱
			nextLevelExp = stream1.readInt();		// 下一级经验值
			player.hp = stream1.readInt();			// 当前体力
			player.maxHp = stream1.readInt();		// 最大体力
			player.mp = stream1.readInt();			// 当前魔力
			player.maxMp = stream1.readInt();		// 最大魔力
			player.attack = stream1.readInt();		// 攻击
			player.defense = stream1.readInt();		// 防御
			player.mapX = stream1.readShort();		// 地图坐标
			player.mapY = stream1.readShort();
			player.screenX = stream1.readShort();	// 屏幕坐标
			player.screenY = stream1.readShort();
			player.facing = stream1.readByte();		// 方向
			bagSlots = stream1.readInt();
			spellCount = stream1.readByte();		// 魔法
			equipCount = stream1.readByte();		// 装备
			weaponSlot = stream1.readInt();			// 武器
			armorSlot = stream1.readInt();			// 护具
			short entCount = stream1.readShort();	// 物品栏中的物品数
			// The bag is rebuilt from one item-id byte per entry, turned back into the decimal
			// strings the rest of the code expects.
			itemNames.removeAllElements();
			for (int i=0;i<entCount;i++){
				itemNames.addElement(intToString(stream1.readByte()));
			}
			for (int i=0;i<spellCount;i++){
				spells[i] = stream1.readByte();
			}
			for (int i=0;i<equipCount;i++){
				equipment[i] = stream1.readByte();
			}
			byte[] mps = new byte[stream1.readByte()];
			stream1.read(mps);
			currentMapScript = new String(mps, "ISO_8859_1");
			byte[] scriptBytes = new byte[stream1.readByte()];
			stream1.read(scriptBytes);
			String ms = new String(scriptBytes, "ISO_8859_1");
			// Copies of the restored view and position, taken because the queued map load resets
			// the offsets and the player's position; restorePosition copies them back.
			savedOffsetX = mapOffsetX;
			savedOffsetY = mapOffsetY;
			savedPlayerX = player.mapX;
			savedPlayerY = player.mapY;
			savedScreenX = player.screenX;
			savedScreenY = player.screenY;
			savedFacing = player.facing;
			restoring = true;
			// Run the queued lines from the top once setScriptState(3) below resumes the script.
			scriptLine = 0;
			// queue commands that reload the level and then the saved script
			addScriptLine("M"+currentMapScript);
			addScriptLine("6"+ms);
			stream1.close();
		}catch(Exception e) {}
		ld.close();
		System.gc();
		setScriptState(3);
	}

	public int parseIntValue(String s) {
		return TextUtil.parseInt(s);
	}

	public String intToString(int value) {
		return String.valueOf(value);
	}

	/**
	 * The level-up base starts at four times the current experience; the bag is emptied at the
	 * same time.
	 */
	public void resetExperience() {
		nextLevelExp = player.exp * 0x04;
		itemNames.removeAllElements();
	}

	/**
	 * Experience at which the next level is reached. From level 2 on, it scales the stored base by
	 * (180 - 3*level - level/10)%. Since levelUp stores each result as the new base, thresholds
	 * compound: level 1 gives 100, level 2 gives 100*174/100 = 174, level 3 gives 174*171/100 =
	 * 297. At level 25 or above it returns 9999999, so no more level-ups occur.
	 */
	public int expForNextLevel() {
		if(player.level>=25)return 9999999;
		if(player.level==1) return 100;
		else return nextLevelExp * (180 - player.level * 3 - player.level/10) / 100;
	}

	/**
	 * Stores the current threshold as the next base and then raises the level. Stats grow by
	 * perLevel, computed from the new level: at new level 2 it is 130, so max HP rises 30% and HP
	 * and MP are refilled.
	 */
	public void levelUp() {
		if (player.level >= 25) return;
		nextLevelExp = expForNextLevel();
		player.level +=1;
		// Equipment bonuses are taken off before scaling and added back after, so only base stats
		// grow. Example: attack 50 with a +10 weapon at new level 2 becomes (40*130/100)+10 = 62.
		int perLevel = 132-player.level-player.level/10;
		player.maxHp = player.maxHp * perLevel / 100;
		player.hp = player.maxHp;
		player.maxMp = player.maxMp * perLevel / 101;
		player.mp = player.maxMp;
		player.attack = (player.attack-weaponAttack()) * perLevel /100 + weaponAttack();
		player.defense = (player.defense-armorDefense()) * perLevel /102 + armorDefense();
	}

	/**
	 * Makes levelName the current resource pack, pausing the script while it loads. It always
	 * returns true, and a load failure is printed and otherwise ignored.
	 */
	public boolean loadLevel(String levelName) {
		setScriptState(4);
		this.levelName = levelName;
		try {
			// Asking for the level already loaded only resumes the script; the pack, map and
			// actors are kept.
			if (currentLevel.compareTo(levelName) == 0) { setScriptState(3); return true; } // If already loaded.

			clearMap();
			clearImageCache();
			loader = null;
			System.gc();

			currentLevel = levelName;
			loader = new ResourcePack(levelName);
		} catch (Exception ex) { ex.printStackTrace(); }
		setScriptState(3);
		return true;
	}

	/** reset */
	public final void resetInventory() {
		// Clears the map offsets and all owned spells, equipment and bag items for a fresh start.
		mapOffsetY = 0; mapOffsetX = 0;
		spells = new byte[20];
		equipment = new byte[30];
		spellCount = 0;
		equipCount = 0;

		// Unused spell slots hold -1 so castLearnSpell's duplicate scan over the whole array never
		// matches an empty slot against spell 0.
		for (int i = 0; i < spells.length; i++){
			spells[i] = (byte) -1;
		}
		itemNames.removeAllElements();
	}

	/**
	 * First map column on screen, from the negative scroll offset: an offset of -40 with 16-pixel
	 * tiles gives column 2. Before a map is loaded the tile width is 0, and 0 is returned instead
	 * of dividing.
	 */
	public final int getStartColumn() {
		if(tileWidth<=0) return 0;
		return Math.abs(mapOffsetX) / tileWidth;
	}

	public final int getStartRow() {
		if(tileHeight<=0) return 0;
		return Math.abs(mapOffsetY) / tileHeight;
	}

	/**
	 * Adds one column for a partly visible tile, except when the map's right edge lines up exactly
	 * with the screen's. Example: a 20-column map of 16-pixel tiles scrolled to -144 on a
	 * 176-pixel screen ends at 176, so no extra column is needed.
	 */
	public final int getVisibleColumns() {
		if (mapColumns * tileWidth + mapOffsetX == iApp.screenWidth)
			return visibleColumns;
		return visibleColumns + 1;
	}

	public final int getVisibleRows() {
		if (mapRows * tileHeight + mapOffsetY == iApp.screenHeight)
			return visibleRows;
		return visibleRows + 1;
	}

	/**返回图层值 */
	public final byte getTileValue(int column, int row, int layerIndex) {
		// Layer bytes sit in pairs after the 4-byte header. Example: 20 columns, column 3, row 2,
		// layer 1 gives byte (2*20+3)*2+1+4 = 91. Math.abs drops the sign that marks blocked
		// cells, leaving the tile number, where 0 means empty.
		return (byte) Math.abs(mapData[mapDataOffset + (mapColumns * row + column) * 2 + layerIndex + 4]);
	}

	/**
	 * Same lookup as getTileValue, taking a linear cell index instead of column and row.
	 */
	public final byte getTileValueAt(int index, int layerIndex) {
		return (byte) Math.abs(mapData[mapDataOffset + index * 2 + layerIndex + 4]);
	}

	/**读取地图*/
	public byte readByteFromMap() {
		// Reads from mapData at the shared cursor readPosition and advances it; loadMap sets the
		// cursor to 0 before parsing.
		byte b_ = mapData[readPosition];
		readPosition++;
		return b_;
	}

	public void readBytesFromMap(byte[] b_) {
		for (int i=0;i<b_.length;i++) { b_[i] = mapData[readPosition]; readPosition++; }
	}

	// 载入
	public boolean loadMap(String mapFile, String imageName) {
		// Parses a map file from the current level pack, so loadLevel must have run first. It
		// resets the view, records the running script for saves, clears actors and puts the player
		// back, reads the header and trigger table, then loads the tile image and works out the
		// visible tile counts. The script is paused throughout.
		setScriptState(4);
		mapOffsetY = 0; mapOffsetX = 0;
		savedScript = currentScript;
		triggerScripts = null;
		clearImageCache();
		System.gc();
		noRepeatCount = 0;
		npcCounter = 0;
		// clearImageCache just emptied actors, so the player becomes index 0; canMove's touch test
		// and the wandering loop in tick rely on that position.
		actors.addElement(player);
		player.resetPosition();
		try {
			mapData = loader.loadBytes(mapFile);
			mapDataOffset = 0;
			readPosition = 0;
			mapColumns = readByteFromMap();
			mapRows = readByteFromMap();
			tileWidth = readByteFromMap();
			tileHeight = readByteFromMap();
			// The tile data itself is skipped, not copied; it stays inside mapData and is read in
			// place through mapDataOffset.
			readPosition += mapColumns*mapRows*layerCount;
			byte triggerCount = readByteFromMap();
			triggerScripts = new String[triggerCount];
			spriteIndexes = new int[triggerCount];
			int i1 = 0;
			for (int i2 = 0; i2 < triggerCount; i2++) {
				// Each trigger starts with a big-endian 16-bit linear tile index. Bytes 0x01 0x2C
				// give 300, which is row 15, column 0 on a 20-column map. Next come a one-byte
				// name length and the script name.
				int tilePos = (readByteFromMap() << 8) | (readByteFromMap() & 0xff);
				byte nameLength = readByteFromMap(); //字符长度
				spriteIndexes[i1] = tilePos;
				// The script name is decoded with the platform's default charset.
				String s1 = new String(mapData,readPosition,nameLength);
				readPosition += nameLength;
				triggerScripts[i1] = s1;
				i1++;
			}
		} catch (Exception e) {}

		// Set for the initial visuals.
		this.mapImageName = imageName;
		loadMapImage(imageName);

		// Whole tiles that fit on screen, capped at the map size. A 176-pixel-wide screen with
		// 16-pixel tiles fits 11 columns, but an 8-column map keeps 8.
		visibleColumns = (iApp.screenWidth / tileWidth);
		visibleRows = (iApp.screenHeight / tileHeight);
		if (mapColumns < visibleColumns) visibleColumns = mapColumns;
		if (mapRows < visibleRows) visibleRows = mapRows;
		setScriptState(3);
		return true;
	}

	/**清空图片*/
	public void clearMap() {
		mapImage = null;
		System.gc();
	}

	/**载入地图图片*/
	public void loadMapImage(String imageName) {
		clearMap();
		mapImage = loader.loadImage(imageName);
		// Tile sheet size in 16-pixel cells. The painter works out its own column count from
		// tileWidth instead.
		imageColumns = mapImage.getWidth() / 16;
		imageRows = mapImage.getHeight() / 16;
	}

	/** 获得索引. */
	public int findSpriteIndex(int index) {
		// Linear search. A trigger cleared to null never matches, and -1 means the tile has no
		// active trigger.
		for (int i=0;i<spriteIndexes.length;i++){
			if ((index == spriteIndexes[i]) && (triggerScripts[i]!=null))
				return i;
		}
		return -1;
	}

	/** 按钮 */
	public void keyPressed(int keyCode) {
		// While the scroll animation holds inputLocked, every key is dropped, including menu keys.
		if (inputLocked) return;
		// Each screen state handles its own keys. In these cases -1 to -4 (and 50, 56, 52, 54)
		// move, -5, -6 and 53 confirm, and -7 opens the action menu on the map or closes the
		// current screen.
		switch (state) {
			case MAIN_MENU:
				switch (keyCode) {
					case -7:
						// The action menu opens at the right side of the screen with its last
						// choice (lastActionIndex) selected again.
						actionMenu = new Menu(GameData.actionMenuLabels,
								iApp.screenWidth-35-20, iApp.screenHeight/2-12, 5, 1);
						actionMenu.cellWidth = 40;
						actionMenu.resetSelection();
						actionMenu.selectedIndex = lastActionIndex;
						actionMenu.setListener(this);
						actionMenu.activate();
						state = MAP_ACTION_MENU;
						break;
					case -6: case -5: case 53:
						// Interaction works only when no script is running and the step ahead is
						// blocked; the canMove call also fills blockedByTile, blockedTile and
						// targetNpcId. An actor in the way turns toward the player and runs its
						// event script; a blocking tile runs its trigger script, if it has one.
						if (!canMove(player) && scriptState==5) {
							if (!blockedByTile) {
								if (getNpc(targetNpcId)!=null) {
									getNpc(targetNpcId).turnTo(player.facing);
									loadScript(loader,getNpc(targetNpcId).eventScript);
									setScriptState(3);
								}
								break;
							}
							if (blockedTile >= 0 && blockedTile < mapColumns*mapRows) {
								int index = findSpriteIndex(blockedTile);
								if (index>-1) {
									loadScript(loader,"/"+triggerScripts[index]);
									setScriptState(3);
								}
							}
						}
						break;
					case -4: case 54: rightKey = true; break;
					case -3: case 52: leftKey = true; break;
					case -2: case 56: downKey = true; break;
					// Pressing up resets the '*' press counter used by keys '0' and '1'.
					case -1: case 50: cheatCount = 0; upKey = true; break;
					// Each '*' press adds to cheatCount and restarts the held-tick count in
					// starCount.
					case 42: starCount = 0; starKey = true; cheatCount+=1; break;
					// Key '0' adds starCount*5 gold, with a popup, only when '*' has been pressed
					// exactly 5 times since the last up key.
					case 48: {if (cheatCount == 5) addGold(starCount*5,true);}break;
					// Key '1' runs /MISSIONX.s from the level pack when the pack contains it and
					// '*' has been pressed at least once.
					case 49: {String mfn = "/MISSIONX.s";if (loader.resourceSize(mfn)>0 && cheatCount>0) { loadScript(loader,mfn);setScriptState(3); }}break;
				}
				// Steps the player once at once, so a short tap moves even before the next tick;
				// the held-tick count is then cleared.
				handleMenuInput();
				starCount = 0;
				break;

			case TALK_STATUS:
				if (keyCode == -6 || keyCode == 53 || keyCode == -2 || keyCode == 56 || keyCode == -5) {
					if (talkLine+2>=talkLines.length-1) talkLine++; else talkLine += linesPerPage;
					if (talkLine >= talkLines.length - 1) {
						setScriptState(3); state = MAIN_MENU;
					}
				}
				break;
			case POP_MSG:
				// Any key closes a popup early and resumes the script, just as its timer does in
				// tick.
				popupBlackout = false;
				popupElapsed = 0;
				setScriptState(3);
				state = MAIN_MENU;
				break;
			case MAP_ACTION_MENU:
				// The menu handles navigation itself and reports a confirmed choice through
				// handleMenuAction; -7 also drops the menu and its icon images.
				actionMenu.handleKey(keyCode);
				lastActionIndex = (byte) actionMenu.getSelected();
				if (keyCode == -7){
					actionMenu = null;
					for (int i=0;i<actionIcons.length;i++) actionIcons[i] = null;
					System.gc();
					state = MAIN_MENU;
				}
				break;
			case DIALOG_ANIMATION:
				if (keyCode==-7 || keyCode==-6 || keyCode==53 || keyCode==-5) {
					statusMenu = null;
					state = MAIN_MENU;
				}
				break;
			case MENU_TITLEAPP:
				systemMenu.handleKey(keyCode);
				if (keyCode==-7) {
					systemMenu = null;
					state = MAIN_MENU;
				}
				break;
			case SYS_MENU_TITLE:
				// The battle menu takes keys only while active; startAnimation deactivates it
				// during animations, so input is ignored until the turn finishes.
				if (battleMenu!=null&&battleMenu.active)
					battleMenu.handleKey(keyCode);
				break;
			case SYS_MENU_VIEW:
				itemShopMenu.handleKey(keyCode);
				if (keyCode==-7) {
					itemShopMenu = null;
					state = MAIN_MENU;
				}
				break;
			case SYS_MENU_BUY:
				itemBuyMenu.handleKey(keyCode);
				// The caption shows the description of the highlighted item. The confirm caption
				// set below is the string that later tells handleMenuAction and paint which
				// operation is being confirmed.
				itemBuyMenu.caption = GameData.itemDescriptions[itemBuyMenu.getSelected()];
				if (keyCode==-7) {
					state = SYS_MENU_VIEW;
					itemShopMenu.activate();
				}
				if (keyCode==-6 ||keyCode==53||keyCode==-5) {
					confirmMenu.caption = "购买物品";
					confirmMenu.resetSelection();
					confirmMenu.activate();
					state = SYS_MENU_SELECTED;
				}
				break;
			case SYS_MENU_SELL:
				itemSellMenu.handleKey(keyCode);
				if (keyCode==-7) {
					state = SYS_MENU_VIEW;
					itemSellMenu = null;
					itemShopMenu.activate();
				}
				if (keyCode==53 ||keyCode==-6||keyCode==-5) {
					// Selling needs at least one item in the bag; with an empty bag, confirming
					// does nothing.
					if (itemNames.size()>0) {
						confirmMenu.caption = "卖出物品";
						confirmMenu.resetSelection();
						confirmMenu.activate();
						state = SYS_MENU_SELECTED;
					}
				}
				break;
			case SYS_MENU_SELECTED:
			case DISO_SCREEN:
				// Shared confirm dialog for buying, selling, using and equipping. On -7 its
				// caption chooses the list to return to, so each caption literal must match the
				// one set when the dialog was opened. Note the state names here:
				// SYS_MENU_EQUIP_SELECT_SELL shows the equipment buy list and SYS_MENU_BUY_WEAPON
				// the equipment sell list.
				confirmMenu.handleKey(keyCode);
				if (keyCode==-7) {
					if (confirmMenu.caption.compareTo("购买物品")==0) {
						itemBuyMenu.activate();
						state = SYS_MENU_BUY;
					}else if (confirmMenu.caption.compareTo("卖出物品")==0) {
						itemSellMenu.activate();
						state = SYS_MENU_SELL;
					}else if (confirmMenu.caption.compareTo("使用物品")==0) {
						if (menuTarget==SYS_MENU_TITLE) {
							itemMenu.activate();
							state = DISPLAY_MAINMENU;
						}else {
							itemMenu.activate();
							state = SYS_MENU_ITEM_SELECT;
						}
					}
					if (confirmMenu.caption.compareTo("购买装备")==0) {
						equipBuyMenu.activate();
						state = SYS_MENU_EQUIP_SELECT_SELL;
						break;
					}
					if (confirmMenu.caption.compareTo("卖出装备")==0) {
						equipSellMenu.activate();
						state = SYS_MENU_BUY_WEAPON;
						break;
					}
					if (confirmMenu.caption.compareTo("更换装备")==0) {
						equipMenu.activate();
						state = SYS_MENU_LOAD;
					}
				}
				break;
			case SYS_MENU_ITEM_SELECT:
			case DISPLAY_MAINMENU:
				itemMenu.handleKey(keyCode);
				// Outside battle, the caption follows the highlighted item's description.
				if (itemMenu.getSelected()>=0 && menuTarget!=SYS_MENU_TITLE) {
					itemMenu.caption = GameData.itemDescriptions[getItemIndex(itemMenu.getSelected())];
				}

				if (keyCode == -7) {
					if (menuTarget==SYS_MENU_TITLE) {
						battleMenu.activate();
						state = SYS_MENU_TITLE;
					}
					else state = MAIN_MENU;
				}
				if (keyCode==53 ||keyCode==-6||keyCode==-5) {
					if (itemMenu.items.length>0&&itemMenu.getSelected()>=0) {
						// Item id 5, which useItem turns into running Return.spt, is refused
						// during battle. Other items go to the confirm dialog, using DISO_SCREEN
						// in battle so paint keeps the battle scene behind it.
						if (menuTarget==SYS_MENU_TITLE&&getItemIndex(itemMenu.getSelected())==5) {
							showNotice("此物品不能在战斗中使用！",500,(byte)0);
						}else {
							confirmMenu.caption = "使用物品";
							confirmMenu.resetSelection();
							confirmMenu.activate();
							if (menuTarget==SYS_MENU_TITLE) {
								state = DISO_SCREEN;
							}else {
								state = SYS_MENU_SELECTED;
							}
						}
					}
				}
				break;
			case EQUIP_ITEM_MENU:
				// Spell list on the map: the caption follows the highlighted spell's description,
				// looked up by the spell id in that slot.
				spellMenu.handleKey(keyCode);
				if (spellMenu.getSelected()>=0){
					spellMenu.caption = GameData.spellDescriptions[spells[spellMenu.getSelected()]];
				}
				if (keyCode == -7) {
					state = MAIN_MENU;
				}
				break;
			case SYS_MENU_LOAD:
				equipMenu.handleKey(keyCode);
				// Caption shows the highlighted equipment's description and its required level.
				if (equipMenu.getSelected()>=0) equipMenu.caption = new StringBuffer().append(GameData.equipDescriptions[equipment[equipMenu.getSelected()]]).append(" Level:").append(GameData.equipLevels[equipment[equipMenu.getSelected()]]).toString();
				if (keyCode == -7) {
					state = MAIN_MENU;
					break;
				}
				if (keyCode==-6 ||keyCode==53||keyCode==-5) {
					if (equipMenu.getSelected()>=0) {
						int selected = equipMenu.getSelected();
						if (selected>=0) {
							// weaponSlot and armorSlot are slot indexes, so comparing the menu
							// position with them tells whether that item is already worn; worn
							// items get a notice instead of the confirm dialog.
							if (selected!=weaponSlot&&selected!=armorSlot) {
								confirmMenu.caption = "更换装备";
								confirmMenu.resetSelection();
								confirmMenu.activate();
								state = SYS_MENU_SELECTED;
								break;
							}
							showNotice("此装备正在使用中！",500,(byte)0);
						}
					}
				}
				break;
			case SYS_MENU_ATTACK:
				attackMenu.handleKey(keyCode);
				if (keyCode == -7) {
					battleMenu.activate();
					state = SYS_MENU_TITLE;
				}
				break;
			case SYS_MENU_EQUIP_CHANGE:
				spellSelectMenu.handleKey(keyCode);
				if (keyCode == -7) {
					attackMenu.activate();
					state = SYS_MENU_ATTACK;
					break;
				}
				if (keyCode==53||keyCode==-6||keyCode==-5) {
					if (spellSelectMenu.getSelected()>=0) {
						currentSpell = spells[spellSelectMenu.getSelected()];
						// A spell costing more MP than the player has is refused with a notice.
						// Otherwise castSpell rolls damage, spends MP and loads effect images
						// before the spell animation starts.
						if (player.mp<GameData.spellCosts[currentSpell]) {
							showNotice("法力不足，无法使用此魔法！",400,(byte)1);
						}else {
							battleMenu.activate();
							state = SYS_MENU_TITLE;
							castSpell(currentSpell);
							startAnimation(ANIM_SPELL);
						}
					}
				}
				break;
			case SYS_MENU_EQUIP_SELECT_BUY:
				equipShopMenu.handleKey(keyCode);
				if (keyCode==-7) {
					state = MAIN_MENU;
				}
				break;
			case SYS_MENU_EQUIP_SELECT_SELL:
				equipBuyMenu.handleKey(keyCode);
				equipBuyMenu.caption = GameData.equipDescriptions[equipBuyMenu.getSelected()];
				if (keyCode==-7) {
					state = SYS_MENU_EQUIP_SELECT_BUY;
					equipBuyMenu = null;
					equipShopMenu.activate();
				}
				if (keyCode==-6 ||keyCode==53||keyCode==-5) {
					confirmMenu.caption = "购买装备";
					confirmMenu.resetSelection();
					confirmMenu.activate();
					state = SYS_MENU_SELECTED;
				}
				break;
			case SYS_MENU_BUY_WEAPON:
				equipSellMenu.handleKey(keyCode);
				if (keyCode==-7) {
					state = SYS_MENU_EQUIP_SELECT_BUY;
					equipSellMenu = null;
					equipShopMenu.activate();
				}
				if (keyCode==53 ||keyCode==-6||keyCode==-5) {
					if (equipCount>0) {
						confirmMenu.caption = "卖出装备";
						confirmMenu.resetSelection();
						confirmMenu.activate();
						state = SYS_MENU_SELECTED;
					}
				}
				break;
			case MAIN_SHOP_MENU:
				paidItemMenu.handleKey(keyCode);
				paidItemMenu.caption = GameData.paidItemDescriptions[paidItemMenu.getSelected()];
				// The paid shop lists also close on key code 9.
				if (keyCode == -7 || keyCode==9) {
					state = MAIN_MENU;
				}
				break;
			case JM_SHOP_MENU:
				paidEquipMenu.handleKey(keyCode);
				paidEquipMenu.caption = GameData.equipDescriptions[paidEquipMenu.getSelected()];
				if (keyCode == -7 || keyCode==9) {
					state = MAIN_MENU;
				}
				break;
		}
	}

	/**
	 * Any key release clears every held flag, so only one direction is tracked at a time and
	 * releasing any key stops walking.
	 */
	public void keyReleased(int keyCode) {
		rightKey = false;
		leftKey = false;
		downKey = false;
		upKey = false;
		starKey = false;
		switch (keyCode) {
			case -4: case 54: rightKey = false; break;
			case -3: case 52: leftKey = false; break;
			case -2: case 56: downKey = false; break;
			case -1: case 50: upKey = false; break;
			case 42: starKey = false; break;
		}
	}

	/**
	 * Spell names in owned order. Type 0 is the map list, with up to 5 visible rows and a caption
	 * holding the first spell's description or a "no spells" text. Any other type is the narrower
	 * battle list, which always has 4 rows.
	 */
	public Menu createSpellMenu(int type) {
		final String[] _strOption = new String[spellCount];
		for (int i=0; i<spellCount; i++) {
			_strOption[i] = GameData.spellNames[spells[i]];
		}
		byte ic = spellCount;
		if (ic>5) ic=5;
		Menu menu;
		if (type==0) {
			menu = new Menu(_strOption, iApp.screenWidth/2-59, 30, ic, 1);
			menu.caption = "没有任何魔法";
			if (spellCount>0) menu.caption = GameData.spellDescriptions[spells[0]];
			menu.cellWidth = 118;
		} else {
			menu = new Menu(_strOption, iApp.screenWidth/2-40, 30, 4, 1);
			menu.cellWidth = 80;
		}

		return menu;
	}

	/**
	 * Owned equipment names with up to 5 visible rows. The caption starts with the first item's
	 * description and level, or a "no equipment" text when nothing is owned.
	 */
	public Menu createEquipMenu() {
		final String[] _strOption = new String[equipCount];
		for (int i=0; i<equipCount; i++) {
			_strOption[i] = GameData.equipNames[equipment[i]];
		}
		byte ic = equipCount;
		if (ic>5) ic=5;

		Menu menu = new Menu(_strOption, iApp.screenWidth/2-59, 30, ic, 1);
		menu.caption = "没有任何装备";
		if (equipCount>0) menu.caption = new StringBuffer().append(GameData.equipDescriptions[equipment[0]]).append(" Level:").append(GameData.equipLevels[equipment[0]]).toString();
		menu.cellWidth = 118;

		return menu;
	}

	/**
	 * Builds an equipment shop list. Type 1 sells the first shopEquipCount equipment ids at full
	 * price, type 2 lists owned equipment at half price (a 300 price sells for 150), type 4 shows
	 * the paid labels, and other types give empty rows. The y position moves up 5 pixels per type
	 * step: 18, 13, then 3 for type 4.
	 */
	public Menu createShopMenu(int type) {
		int length = GameData.equipNames.length;
		int ic;
		String[] _strOption;
		if (type==1) {
			int count = this.shopEquipCount;
			ic = count;
			_strOption = new String[count];
			for (int i=0; i<count; i++) {
				_strOption[i] = new StringBuffer().append(GameData.equipNames[i]).append(" - ").append(GameData.equipPrices[i]).append("元").toString();
			}
		}else if (type==2) {
			ic = equipCount;
			_strOption = new String[equipCount];
			for (int i=0; i<equipCount; i++) {
				_strOption[i] = new StringBuffer().append(GameData.equipNames[equipment[i]]).append(" - ").append(GameData.equipPrices[equipment[i]]/2).append("元").toString();
			}
		}else if (type==4) {
			ic = length;
			_strOption = new String[length];
			for (int i=0; i<length; i++) {
				_strOption[i] = GameData.paidEquipLabels[i];
			}
		}else {
			ic = length;
			_strOption = new String[length];
		}
		if (ic>5) ic=5;

		Menu menu = new Menu(_strOption, iApp.screenHeight/2-68, 18-(type-1)*5, ic, 1);
		if (type==1&&equipCount>0) menu.caption = GameData.equipDescriptions[equipment[0]];
		if (type==2) menu.caption = "卖出装备";
		menu.cellWidth = 136;
		if (_strOption!=null) {
			menu.resetSelection();
		} else {
			menu.caption = "没有可出售装备";
		}

		return menu;
	}

	/**
	 * Bag list from itemNames. Type 1 adds half the price for selling, and type 2 is the four-row
	 * battle list without a caption. Names are token 1 of each item entry split on '-', trimmed.
	 */
	public Menu createItemMenu(int type) {
		String[] _strOption = new String[itemNames.size()];
		for (int i=0; i<_strOption.length; i++) {
			int index = getItemIndex(i);
			_strOption[i] = TextUtil.getToken(GameData.itemEntries[index], 1, "-").trim();
			if (type==1)_strOption[i] = new StringBuffer().append(_strOption[i]).append(" - ").append(getItemPrice(index)/2).append("元").toString();
		}
		int ic = _strOption.length;
		if (ic>5) ic=5;
		Menu menu;

		if (type==2) {
			menu = new Menu(_strOption, iApp.screenWidth/2-59, 30, 4, 1);
			menu.cellWidth = 118;
		}else {
			menu = new Menu(_strOption, iApp.screenWidth/2-59, 30, ic, 1);
			menu.cellWidth = 118;
			menu.caption = "没有任何物品";
			if (_strOption.length>0&&type!=2) menu.caption = GameData.itemDescriptions[getItemIndex(0)];
		}
		menu.resetSelection();

		return menu;
	}

	/**
	 * Drops the battle menus and background after a battle and reloads the tile image, which
	 * startBattle released.
	 */
	public void resetMenus() {
		battleBackground = null;
		spellSelectMenu = null;
		attackMenu = null;
		battleMenu = null;

		System.gc();

		loadMapImage(mapImageName);
	}

	/**
	 * Copies the labels so updateMusicItem can rewrite row 2 with the music state without changing
	 * the shared GameData array.
	 */
	public void createMainMenu() {
		final String[] _card = new String[GameData.systemMenuLabels.length];
		for (int i = 0; i < GameData.systemMenuLabels.length; i++)
			_card[i] = GameData.systemMenuLabels[i];
		systemMenu = new Menu(_card, iApp.screenWidth/2-59, 30, 5, 1);
		systemMenu.setListener(this);
		systemMenu.cellWidth = 118;
		systemMenu.resetSelection();

		updateMusicItem();

		systemMenu.activate();
		state = MENU_TITLEAPP;
	}

	/** Respond to the events for listeners. */
	public void handleMenuAction(Object sender, int keyCode, int actionIndex) {
		// Menus are identified by reference. In the paid menus, goods are granted only when
		// iApp.screen.sendSms returns true; otherwise nothing changes.
		if ((Menu) sender == paidItemMenu) {
			switch (paidItemMenu.getSelected()) {
			case 0: if(iApp.screen.sendSms(accountId, "301010WR010650 get small HP bottle,get 6 of it,continue!")){
				showPopup("得到6个小血瓶", 1000);
				for(int i=0;i<6;i++)
				addItem(0x00,false);}break;
			case 1: if(iApp.screen.sendSms(accountId, "301010WR010650 get big HP bottle,get 3 of it,continue!")){
				showPopup("得到3个大血瓶", 1000);
				for(int i=0;i<3;i++)
				addItem(0x01,false);}break;
			case 2:
				if(iApp.screen.sendSms(accountId, "301010WR010650 get small MP bottle,get 6 of it,continue!")){
				showPopup("得到6个小蓝瓶", 1000);
				for(int i=0;i<6;i++)
				addItem(0x02,false);}break;
			case 3:
				if(iApp.screen.sendSms(accountId, "301010WR010650 get big MP bottle,get 3 of it,continue!")){
				showPopup("得到3个大蓝瓶", 1000);
				for(int i=0;i<3;i++)
				addItem(0x03,false);}break;
			case 4: if(iApp.screen.sendSms(accountId, "301010WR010650 get elixir,get 1 of it,continue!")){
				showPopup("得到1个万能药", 1000);addItem(0x04,false);}break;
			}
		}else if ((Menu) sender == paidEquipMenu) {
			switch (paidEquipMenu.getSelected()) {
			case 0: if(iApp.screen.sendSms(accountId, "301010WR010650 get clothrobe,get 1 of it,continue!")){
				showPopup("得到1个粗布袍", 1000);addEquipment((byte) 0x00,false);}break;
			case 1: if(iApp.screen.sendSms(accountId, "301010WR010650 get ironrobe,get 1 of it,continue!")){
				showPopup("得到1个索甲袍", 1000);addEquipment((byte) 0x01,false);}break;
			case 2: if(iApp.screen.sendSms(accountId, "301010WR010650 get rabbirobe,get 1 of it,continue!")){
				showPopup("得到1个法师袍", 1000);addEquipment((byte) 0x02,false);}break;
			case 3: if(iApp.screen.sendSms(accountId, "301010WR010650 get magicianrobe,get 1 of it,continue!")){
				showPopup("得到1个术士之袍", 1000);addEquipment((byte) 0x03,false);}break;
			case 4: if(iApp.screen.sendSms(accountId, "301010WR010650 get angelrobe,get 1 of it,continue!")){
				showPopup("得到1个天使之袍", 1000);addEquipment((byte) 0x04,false);}break;
			case 5: if(iApp.screen.sendSms(accountId, "301010WR010650 get crystalwand,get 1 of it,continue!")){
				showPopup("得到1个水晶杖", 1000);addEquipment((byte) 0x05,false);}break;
			case 6: if(iApp.screen.sendSms(accountId, "301010WR010650 get Belialwand,get 1 of it,continue!")){
				showPopup("得到1个恶魔之杖", 1000);addEquipment((byte) 0x06,false);}break;
			case 7: if(iApp.screen.sendSms(accountId, "301010WR010650 get fairywand,get 1 of it,continue!")){
				showPopup("得到1个精灵之杖", 1000);addEquipment((byte) 0x07,false);}break;
			case 8: if(iApp.screen.sendSms(accountId, "301010WR010650 get holywand,get 1 of it,continue!")){
				showPopup("得到1个圣灵杖", 1000);addEquipment((byte) 0x08,false);}break;
			case 9: if(iApp.screen.sendSms(accountId, "301010WR010650 get mannawand,get 1 of it,continue!")){
				showPopup("得到1个天赐之杖", 1000);addEquipment((byte) 0x09,false);}break;
			case 10: if(iApp.screen.sendSms(accountId, "301010WR010650 get fearwand,get 1 of it,continue!")){
				showPopup("得到1个恐惧之袍", 1000);addEquipment((byte) 0x0A,false);}break;
			case 11: if(iApp.screen.sendSms(accountId, "301010WR010650 get warriorrobe,get 1 of it,continue!")){
				showPopup("得到1个勇士之袍", 1000);addEquipment((byte) 0x0B,false);}break;
			case 12: if(iApp.screen.sendSms(accountId, "301010WR010650 get armorrobe,get 1 of it,continue!")){
				showPopup("得到1个重裝战袍", 1000);addEquipment((byte) 0x0C,false);}break;
			case 13: if(iApp.screen.sendSms(accountId, "301010WR010650 get muserobe,get 1 of it,continue!")){
				showPopup("得到1个冥想之袍", 1000);addEquipment((byte) 0x0D,false);}break;
			case 14: if(iApp.screen.sendSms(accountId, "301010WR010650 get thearchyrobe,get 1 of it,continue!")){
				showPopup("得到1个众神之袍", 1000);addEquipment((byte) 0x0E,false);}break;
			}
		}else if ((Menu) sender == actionMenu) {
			// Map action menu: 0 status, 1 items, 2 equipment, 3 spells, 4 system menu.
			switch (actionIndex) {
			case 0:
				final String[] _strOption = new String[GameData.statusLabels.length];
				for (int i = 0; i < GameData.statusLabels.length; i++) _strOption[i] = GameData.statusLabels[i];
				statusMenu = new Menu(_strOption, iApp.screenWidth/2-59, 30, 7, 1);
				statusMenu.active = false;
				statusMenu.cellWidth = 118;
				statusMenu.closeKey = -5;
				// The status rows are filled with live values; worn items are named through the
				// equipment slot, or "空" when the slot is -1.
				statusMenu.items[0] = new StringBuffer().append(GameData.statusLabels[0]).append(player.exp).append(" (").append(player.level).append("").append("级").append(")").toString();
				statusMenu.items[1] = new StringBuffer().append(GameData.statusLabels[1]).append(player.gold).toString();
				statusMenu.items[2] = new StringBuffer().append(GameData.statusLabels[2]).append(player.hp).append("/").append(player.maxHp).toString();
				statusMenu.items[3] = new StringBuffer().append(GameData.statusLabels[3]).append(player.mp).append("/").append(player.maxMp).toString();
				String weaponName = "空";
				if (weaponSlot!=-1) weaponName = GameData.equipNames[equipment[weaponSlot]];
				statusMenu.items[4] = new StringBuffer().append(GameData.statusLabels[4]).append(weaponName).toString();
				String armorName = "空";
				if (armorSlot!=-1) armorName = GameData.equipNames[equipment[armorSlot]];
				statusMenu.items[5] = new StringBuffer().append(GameData.statusLabels[5]).append(armorName).toString();
				statusMenu.items[6] = new StringBuffer().append(GameData.statusLabels[6]).append(player.attack).append("/").append(player.defense).toString();
				statusMenu.activate();
				state = DIALOG_ANIMATION;
				break;
			case 1:
				itemMenu = createItemMenu(0);
				itemMenu.activate();
				menuTarget = SYS_MENU_ITEM_SELECT;
				state = SYS_MENU_ITEM_SELECT;
				break;
			case 2:
				equipMenu = createEquipMenu();
				equipMenu.resetSelection();
				equipMenu.activate();
				state = SYS_MENU_LOAD;
				break;
			case 3:
				spellMenu = createSpellMenu(0);
				spellMenu.resetSelection();
				spellMenu.activate();
				state = EQUIP_ITEM_MENU;
				break;
			case 4:
				createMainMenu();
				break;
			}
		}else if ((Menu) sender == systemMenu) {
			// System menu: 0 save, 1 load, 2 toggle music, 3 back to title, 4 save and show the
			// exit form.
			switch (actionIndex) {
			case 0: saveGame();break;
			case 1: loadGame();break;
			case 2:
				if (GameScreen.musicState==1) iApp.screen.setMusicEnabled(false); else iApp.screen.setMusicEnabled(true);
				updateMusicItem();
				break;
			// state is set to -1 first so that no screen case in tick, keyPressed or paint matches
			// while the title screen takes over.
			case 3: state = -1; endGame(0); break;
			case 4: saveGame(); showExitMenu(); break;
			}

		}else if ((Menu) sender == battleMenu) {
			// Battle menu: 0 opens the attack submenu, 1 items, 2 defend, 3 flee.
			switch (actionIndex) {
			case 0:
				attackMenu.activate();
				state = SYS_MENU_ATTACK;
				break;
			case 1:
				// Rolls the defensive numbers first, because using an item costs a turn and the
				// enemy's counterattack uses them.
				calcDamage(1);//攻/防
				if (state==SYS_MENU_TITLE) {
					itemMenu = createItemMenu(2);
				}else
					itemMenu = createItemMenu(0);
				itemMenu.activate();
				menuTarget = SYS_MENU_TITLE;
				state = DISPLAY_MAINMENU;
				break;
			// Defending rolls with no player attack and a higher defence range, then lets the
			// enemy attack straight away.
			case 2:
				calcDamage(1);
				startAnimation(ANIM_ENEMY_ATTACK);
				break;
			case 3://逃跑
				// Flight fails when nextInt is odd, which is about half the time, and the enemy
				// then attacks with normal rolls.
				if (iApp.random.nextInt()%2!=0) {
					showNotice("撤退失败！",300,(byte) 0);
					calcDamage(0);
					startAnimation(ANIM_ENEMY_ATTACK);
					break;
				}
				resetMenus();
				endBattle();
				break;
			}
		}else if ((Menu) sender == attackMenu) {
			// Attack submenu: 0 is a plain attack that rolls damage and animates, 1 opens the
			// spell list.
			switch (actionIndex) {
			case 0:
				calcDamage(0);
				startAnimation(ANIM_PLAYER_ATTACK);
				battleMenu.activate();
				state = SYS_MENU_TITLE;
				break;
			case 1:
				spellSelectMenu.activate();
				state = SYS_MENU_EQUIP_CHANGE;
				break;
			}
		}else if ((Menu) sender == itemShopMenu) {
			switch (actionIndex) {
			// Buy opens the list that matches mode: 1 the normal item list, 3 the paid list. Sell
			// builds a half-price list of the bag.
			case 0:
				if (mode==1) {
					itemBuyMenu.resetSelection();
					itemBuyMenu.caption = GameData.itemDescriptions[0];
					itemBuyMenu.activate();
					state = SYS_MENU_BUY;
					break;
				}
				if (mode==3) {
					paidItemMenu.resetSelection();
					paidItemMenu.caption = GameData.paidItemDescriptions[0];
					paidItemMenu.activate();
					state = MAIN_SHOP_MENU;
				}
				break;
			case 1:
				itemSellMenu = createItemMenu(1);
				itemSellMenu.setListener(this);
				itemSellMenu.caption = "卖出物品";
				itemSellMenu.activate();
				state = SYS_MENU_SELL;
				break;
			}
		}else if ((Menu) sender == equipShopMenu) {
			switch (actionIndex) {
			case 0:
				// Buy opens the normal equipment list for mode 2 or the paid list for mode 4. Sell
				// builds a half-price list of owned equipment.
				if (mode==2) {
					equipBuyMenu = createShopMenu(1);
					equipBuyMenu.caption = GameData.equipDescriptions[0];
					equipBuyMenu.activate();
					state = SYS_MENU_EQUIP_SELECT_SELL;
				}
				if (mode==4) {
					paidEquipMenu = createShopMenu(4);
					paidEquipMenu.caption = GameData.equipDescriptions[0];
					paidEquipMenu.activate();
					state = JM_SHOP_MENU;
				}
				break;
			case 1:
				equipSellMenu = createShopMenu(2);
				equipSellMenu.setListener(this);
				equipSellMenu.caption = "卖出装备";
				equipSellMenu.activate();
				state = SYS_MENU_BUY_WEAPON;
				break;
			}
		}else if ((Menu) sender == confirmMenu) {
			// actionIndex 0 is yes. Every branch reactivates the list that opened the dialog and
			// returns to its state.
			if (confirmMenu.caption.compareTo("购买物品") == 0) {
				itemBuyMenu.activate();
				state = SYS_MENU_BUY;
				// state must already be SYS_MENU_BUY here, because addItem checks and charges gold
				// only in that state.
				if (actionIndex==0) {
					addItem(itemBuyMenu.getSelected(),false);
				}
			}else if (confirmMenu.caption.compareTo("购买装备") == 0) {
				equipBuyMenu.activate();
				state = SYS_MENU_EQUIP_SELECT_SELL;

				if (actionIndex==0) {
					int buy = equipBuyMenu.getSelected();
					// Gold is checked against the list price and taken before the item is added;
					// the popup flag makes addEquipment announce the purchase.
					if (player.gold < GameData.equipPrices[buy])
						showNotice("金币不足！",500,(byte) 0);
					else {
						player.gold -= GameData.equipPrices[buy];
						addEquipment((byte) buy, true);
					}
				}

			}else if (confirmMenu.caption.compareTo("卖出装备") == 0) {
				if (actionIndex==0) {
					byte ed = equipment[equipSellMenu.getSelected()];
					int slot = equipSellMenu.getSelected();
					// Worn items cannot be sold. Selling shifts the later slots down one and moves
					// worn-slot indexes above the sold one down too: selling slot 1 while the
					// weapon is in slot 3 leaves the weapon in slot 2.
					if (slot!=weaponSlot && slot!=armorSlot) {
						player.gold += GameData.equipPrices[ed]/2;
						for (int j=slot;j<equipment.length-1;j++) {
							equipment[j] = equipment[j+1];
						}
						equipCount--;
						if (weaponSlot>slot) weaponSlot--;
						if (armorSlot>slot) armorSlot--;
						equipSellMenu.removeItem(slot);
					}
					else { showNotice("此装备正在使用中！",500,(byte) 0); }
				}
				state = SYS_MENU_BUY_WEAPON;

				equipSellMenu.activate();
			}else if (confirmMenu.caption.compareTo("卖出物品") == 0) {
				if (actionIndex == 0) {
					int sii = itemSellMenu.getSelected();
					int idd = getItemIndex(sii);

					// The sold item leaves the bag and the list together and pays half its price.
					if (idd>=0) {
						itemNames.removeElementAt(sii);
						itemSellMenu.removeItem(sii);
						player.gold += getItemPrice(idd)/2;
					}
				}
				state = SYS_MENU_SELL;
				itemSellMenu.activate();
			}else if (confirmMenu.caption.compareTo("更换装备") == 0) {
				if (actionIndex == 0) {
					byte ed = equipment[equipMenu.getSelected()];
					// Equipment needs the player's level to be at least its listed level.
					if (player.level<GameData.equipLevels[ed]) {
						inputLocked = true;
						showNotice("等级不够，无法使用此装备！",1500,(byte) 1);
						inputLocked = false;
					}else {
						// Equipment with an attack bonus counts as a weapon and anything else as
						// armour. The old item's bonus is removed before the new one is added:
						// attack 40 with a +10 weapon swapped for a +15 one becomes 45.
						if (GameData.equipAttack[ed]>0) {
							if (weaponSlot>=0) player.attack -= GameData.equipAttack[equipment[weaponSlot]];
							player.attack += GameData.equipAttack[ed];
							weaponSlot = equipMenu.getSelected();
						}else {
							if (armorSlot>=0) player.defense -= GameData.equipDefense[equipment[armorSlot]];
							player.defense += GameData.equipDefense[ed];
							armorSlot = equipMenu.getSelected();
						}
					}
				}
				state = SYS_MENU_LOAD;
				equipMenu.activate();
			}else if (confirmMenu.caption.compareTo("使用物品") == 0) {
				int ii = -1;
				if (actionIndex == 0) {
					int selected = itemMenu.getSelected();
					if (selected>=0) {
						ii = getItemIndex(selected);
						// The item is removed from the bag only after useItem reports it was used.
						if (!useItem(ii)) return;
						itemNames.removeElementAt(selected);
						itemMenu.removeItem(selected);
						if (itemNames.size()>0) {
							itemMenu.caption = GameData.itemDescriptions[getItemIndex(itemMenu.getSelected())];
						}else {
							itemMenu.caption = "没有任何物品";
						}
					}
				}
				// Returns to where item use was opened. In battle, a used item (ii set) costs the
				// turn, so the enemy attack animation starts.
				state = menuTarget;
				if (state == SYS_MENU_TITLE) {
					battleMenu.activate();
				}else itemMenu.activate();
				if (state == SYS_MENU_TITLE && ii>-1) {
					startAnimation(ANIM_ENEMY_ATTACK);
				}
			}
		}
	}

	/**
	 * Adds HP and caps it at maxHp.
	 */
	public void restoreHp(int addHP) {
		player.hp += addHP;
		if (player.hp > player.maxHp)
			player.hp = player.maxHp;
	}

	public void restoreMp(int addMP) {
		player.mp += addMP;
		if (player.mp > player.maxMp)
			player.mp = player.maxMp;
	}

	/**
	 * Attack bonus of the worn weapon, or 0 when none is worn; armorDefense does the same for
	 * armour.
	 */
	public int weaponAttack() {
		if (weaponSlot>=0) return GameData.equipAttack[equipment[weaponSlot]];
		else return 0;
	}

	public int armorDefense() {
		if (armorSlot>=0) return GameData.equipDefense[equipment[armorSlot]];
		else return 0;
	}

	/** Rolls the attack and defense values of both sides; type 1 is a defensive turn. */
	public void calcDamage(int type) {
		// Once any equipment is owned, base stats are divided by 40-level, at least 1: attack 300
		// at level 10 gives 300/30 = 10.
		int attackBase, defenseBase;

		if (equipCount>0) {
			int bodyEL=40-player.level;
			if(bodyEL<=1) bodyEL=1;
			attackBase = player.attack/bodyEL;
			bodyEL=40-player.level;
			if(bodyEL<=1) bodyEL=1;
			defenseBase = player.defense/bodyEL;
		}else {
			attackBase = player.attack;
			defenseBase = player.defense;
		}

		// Type 1 is a defensive turn: no player attack and 80-99% of base defence. Otherwise
		// attack is 80-119% and defence 40-59%.
		if (type==1) {
			playerAttack = 0;
			playerDefense = defenseBase*(80+Math.abs(iApp.random.nextInt())%20)/100;
		}else {
			playerAttack = attackBase*(80+Math.abs(iApp.random.nextInt())%40)/100;
			playerDefense = defenseBase*(40+Math.abs(iApp.random.nextInt())%20)/100;
		}
		// The enemy rolls 80-129% of its attack and 40-59% of its defence; targetNpcId must name a
		// live actor here.
		enemyAttack = getNpc(targetNpcId).attack*(80+Math.abs(iApp.random.nextInt())%50)/100;
		enemyDefense = getNpc(targetNpcId).defense*(40+Math.abs(iApp.random.nextInt())%20)/100;
		damageToEnemy = playerAttack - enemyDefense;
		damageToPlayer = enemyAttack - playerDefense;
		// Damage is attack minus the other side's defence, and a negative result is replaced by a
		// random 0-19. Example: player attack 50 against enemy defence 20 deals 30.
		if (damageToEnemy<0) damageToEnemy = Math.abs(iApp.random.nextInt()%20);
		if (damageToPlayer<0) damageToPlayer = Math.abs(iApp.random.nextInt()%20);
	}

	/**
	 * Ids 0-3 restore fixed HP or MP amounts, 4 fills both, and 5 runs Return.spt; other ids do
	 * nothing. The method returns true for every id.
	 */
	public boolean useItem(int index) {
		switch (index) {
			case 0: restoreHp(300); break;
			case 1: restoreHp(1000); break;
			case 2: restoreMp(100); break;
			case 3: restoreMp(300); break;
			case 4: restoreHp(player.maxHp); restoreMp(player.maxMp); break;
			case 5:
				loadScript(iApp.resources,"/Return.spt");
				setScriptState(3);
				break;
		}
		return true;
	}

	/**
	 * Rolls defensive numbers first so the enemy's counterattack after the spell uses them, then
	 * spends MP, works out damage and loads the effect images.
	 */
	public void castSpell(int spell) {
		System.gc();
		calcDamage(1);
		player.mp -= GameData.spellCosts[spell];
		int npcSpell;
		// Finds the spell that matches the enemy's element: for spells 0-4, element 1 matches 4
		// and element e matches e-2; for higher spells, element 1 matches 9 and element e matches
		// e+3. Element 3 therefore matches spells 1 and 6. A match deals full power; otherwise
		// power/10 plus a random value below the player's level, so 200 power at level 5 deals
		// 20-24.
		if (spell>=0&&spell<=4) {
			if (getNpc(targetNpcId).element==1) {
				npcSpell = 4;
			}else {
				npcSpell = getNpc(targetNpcId).element-2;
			}
		}else {
			if (getNpc(targetNpcId).element==1) {
				npcSpell = 9;
			}else {
				npcSpell = getNpc(targetNpcId).element+5-2;
			}
		}
		// full power only against the matching element
		if (npcSpell==spell) {
			damageToEnemy = GameData.spellPower[spell];
		}else
			damageToEnemy = GameData.spellPower[spell]/10+Math.abs(iApp.random.nextInt())%player.level;
		switch (spell) {
		case 0: effectImages[0] = iApp.resources.loadImage("/mg1.i"); break;
		case 1: effectImages[0] = iApp.resources.loadImage("/mg2.i"); break;
		case 2: effectImages[0] = iApp.resources.loadImage("/mg3.i"); break;
		case 3: effectImages[0] = iApp.resources.loadImage("/mg4.i"); break;
		case 4: effectImages[0] = iApp.resources.loadImage("/mg5.i"); break;

		case 5: effectImages[0] = iApp.resources.loadImage("/mg1.i"); effectImages[1] = iApp.resources.loadImage("/mg0.i"); break;
		case 6: effectImages[0] = iApp.resources.loadImage("/mg2.i"); effectImages[1] = iApp.resources.loadImage("/mg0.i"); break;
		case 7: effectImages[0] = iApp.resources.loadImage("/mg3.i"); effectImages[1] = iApp.resources.loadImage("/mg0.i"); break;
		case 8: effectImages[0] = iApp.resources.loadImage("/mg4.i"); effectImages[1] = iApp.resources.loadImage("/mg0.i"); break;
		case 9: effectImages[0] = iApp.resources.loadImage("/mg5.i"); effectImages[1] = iApp.resources.loadImage("/mg0.i"); break;
		case 10:
			{
				// reveal the enemy's element in its name
				Actor lc = getNpc(targetNpcId);
				// The name ends in ']' once revealed, so casting again does not append a second
				// tag.
				if (lc.name.charAt(lc.name.length()-1)!=']')
					lc.name = new StringBuffer().append(lc.name).append("[").append(GameData.elementNames[lc.element-1]).append("]").toString();
			}
			break;
		}
	}

	/**
	 * Repaints, records the animation and sets its starting flags. ANIM_SKILL and ANIM_SPELL go
	 * straight on into ANIM_PLAYER_ATTACK, so battleAnim ends up as the attack while skillActive
	 * or spellActive keeps the variant.
	 */
	public void startAnimation(int status) {
		repaintAll();
		battleAnim = status;
		animTick = 0;
		animating = true;
		switch (status) {
			case ANIM_SCROLL:
				inputLocked = true;
				break;
			case ANIM_BATTLE_OPEN:
				battleBarOffset = 0;
				battleMenu.y = iApp.screenHeight+8;
				battleMenu.active = false;
				break;
			case ANIM_PLAYER_ATTACK:
				battleMenu.active = false;
				playerAttacking = true;
				break;
			case ANIM_ENEMY_HIT:
				enemyHitFrame = 0;
				enemyHit = true;
				break;
			case ANIM_ENEMY_ATTACK:
				enemyHit = false;
				playerAttacking = false;
				battleMenu.active = false;
				enemyAttackFrame = 0;
				enemyAttacking = true;
				break;
			case ANIM_PLAYER_HIT:
				playerHitFrame = 0;
				playerHit = true;
				break;
			// The recursive call overwrites battleAnim and resets animTick.
			case ANIM_SKILL:
				skillActive = true;
				effectFrame = 0;
				startAnimation(ANIM_PLAYER_ATTACK);
				break;
			case ANIM_BATTLE_END:
				deathFrame = 0;
				battleMenu.active = false;
				break;
			case ANIM_SPELL:
				flashImage = iApp.resources.loadImage("/rf.i");
				spellActive = true;
				effectFrame = 0;
				startAnimation(ANIM_PLAYER_ATTACK);
				break;
			default: break;
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so the screen is up to date when this returns.
	 */
	public void repaintAll() {
		((Canvas) iApp.screen).repaint();
		((Canvas) iApp.screen).serviceRepaints();
	}

	public void repaintArea(int px, int py, int pw, int ph) {
		((Canvas) iApp.screen).repaint(px,py,pw,ph);
		((Canvas) iApp.screen).serviceRepaints();
	}

	/**
	 * Advances the current animation by one tick and ends it through finishAnimation when its
	 * frame count runs out.
	 */
	public void updateAnimation() {
		animTick++;
		switch (battleAnim) {
			case ANIM_SCROLL:
				// Moves the view scrollStep pixels per tick until both remainders reach 0; a
				// 32-pixel scroll at step 4 takes 8 ticks.
				if (scrollX>0){
					scrollX-=scrollStep;
					mapOffsetX-=scrollStep;
				}if (scrollX<0){
					scrollX+=scrollStep;
					mapOffsetX+=scrollStep;
				}
				if (scrollY>0){
					scrollY-=scrollStep;
					mapOffsetY-=scrollStep;
				}if (scrollY<0){
					scrollY+=scrollStep;
					mapOffsetY+=scrollStep;
				}

				if (scrollX==0&&scrollY==0) finishAnimation(ANIM_SCROLL);
				repaintAll();
				break;
			case ANIM_BATTLE_OPEN:
				// The bars slide in 5 pixels a tick until the offset reaches 20; then the battle
				// menu rises 8 pixels a tick until it is above screenHeight-40.
				if (battleBarOffset<20) {
					battleBarOffset+=5;
					repaintArea(2,0, 124, 90);
					break;
				}
				if (battleMenu.y<iApp.screenHeight-40) finishAnimation(ANIM_BATTLE_OPEN);
				else battleMenu.y -= 8;
				repaintArea(0, 90, iApp.screenWidth, 38);
				break;
			case ANIM_PLAYER_ATTACK://主人攻击
				// Post-increment comparisons set the length: the attack ends on its 5th tick, the
				// enemy hit on its 4th, the enemy attack on its 10th and the player hit on its
				// 5th.
				if (attackFrame++>3) finishAnimation(ANIM_PLAYER_ATTACK);
				if(!skillActive&&!spellActive) {
					repaintAll();
					break;
				}
				repaintAll();
				break;
			case ANIM_ENEMY_HIT:
				if (enemyHitFrame++>=3) finishAnimation(ANIM_ENEMY_HIT);
				repaintAll();
				break;
			case ANIM_ENEMY_ATTACK:
				if (enemyAttackFrame++>=9) finishAnimation(ANIM_ENEMY_ATTACK);
				repaintAll();
				break;
			case ANIM_PLAYER_HIT:
				if (playerHitFrame++>=4) finishAnimation(ANIM_PLAYER_HIT);
				repaintAll();
				break;
			case ANIM_BATTLE_END:
				// The battle menu slides down 8 pixels a tick until it is off the bottom, while
				// deathFrame drives the enemy's blinking.
				deathFrame++;
				battleMenu.y += 8;
				if (battleMenu.y >= iApp.screenHeight+8)
					finishAnimation(ANIM_BATTLE_END);
				repaintArea(0, 40, iApp.screenWidth, 88);
				break;
			default: break;
		}
	}

	/**
	 * Ends an animation and starts the one that follows, which is what strings a battle turn
	 * together.
	 */
	public void finishAnimation(int statObj) {
		animating = false;
		battleAnim = -1;
		animTick = 0;
		switch (statObj) {
			case ANIM_SCROLL:
				inputLocked = false;
				state = MAIN_MENU;
				setScriptState(3);
				break;
			case ANIM_BATTLE_OPEN:
				battleMenu.active = true;
				break;
			case ANIM_PLAYER_ATTACK://主人攻击
				// A plain attack goes on to the enemy hit. A spell instead waits for drawBattle to
				// end ANIM_SPELL, and that starts the hit.
				playerAttacking = false;
				attackFrame = 0;
				if (!spellActive) {
					startAnimation(ANIM_ENEMY_HIT);
				}
				break;
			case ANIM_ENEMY_HIT:
				enemyHit = false;
				enemyHitFrame = 0;
				// Damage lands only when the hit animation ends. An enemy at 0 HP or below ends
				// the battle; otherwise it counterattacks.
				getNpc(targetNpcId).hp -= damageToEnemy;
				if (getNpc(targetNpcId).hp<=0) {
					startAnimation(ANIM_BATTLE_END);
					break;
				}
				startAnimation(ANIM_ENEMY_ATTACK);
				break;
			case ANIM_ENEMY_ATTACK:
				flashImage = null;
				System.gc();
				enemyAttackFrame = 0;
				enemyAttacking = false;
				startAnimation(ANIM_PLAYER_HIT);
				break;
			case ANIM_PLAYER_HIT:
				// After each enemy attack the enemy loses a tenth of its max MP, never going below
				// 0; the player takes damage and the battle menu becomes usable again.
				getNpc(targetNpcId).mp -= getNpc(targetNpcId).maxMp/10;
				if (getNpc(targetNpcId).mp < 0) getNpc(targetNpcId).mp = 0;
				playerHitFrame = 0;
				playerHit = false;
				battleMenu.active = true;
				player.hp -= damageToPlayer;
				if (player.hp<=0) {
					player.hp = 0;
					startAnimation(ANIM_BATTLE_END);
				}
				break;
			case ANIM_SKILL://技能攻击
				skillActive = false;
				effectFrame = 0;
				startAnimation(ANIM_ENEMY_HIT);
				break;
			case ANIM_BATTLE_END:
				resetMenus();
				System.gc();
				if (player.hp>0) {
					String prefix = new String("");
					// The reward is 80-119% of the enemy's experience value.
					int gainedExp = getNpc(targetNpcId).exp*(80+Math.abs(iApp.random.nextInt())%40)/100;
					player.exp = player.exp+gainedExp;
					String p2 = new StringBuffer().append(prefix).append("经验增加：").append(gainedExp).toString();
					// Half the time the enemy drops gold: half its attack plus up to a quarter of
					// that, so attack 40 gives 20-24. Otherwise the second test, true only for
					// positive odd values, sometimes drops a random item.
					if (Math.abs(iApp.random.nextInt())%2==1) {
						int halfAttack = getNpc(targetNpcId).attack/2;
						int bonusRange = halfAttack/4;
						int addG = halfAttack+(bonusRange>0 ? Math.abs(iApp.random.nextInt()%bonusRange) : 0);
						addGold(addG,false);
						p2 = new StringBuffer().append(p2).append("得到金币：\n").append(addG).toString();
					}else if (iApp.random.nextInt()%2==1){
						int i1 = Math.abs(iApp.random.nextInt())%GameData.itemEntries.length;
						addItem(i1,false);
						p2 = new StringBuffer().append(p2).append("得到：").append(GameData.itemLabels[i1]).toString();
					}
					// Experience is cumulative and compared with the current threshold, so one win
					// raises at most one level.
					if (player.exp>=expForNextLevel()) {
						levelUp();
						p2 = new StringBuffer().append("升级至：\n").append(player.level).toString();
					}
					// A defeated enemy runs its defeat script if it has one; otherwise it is
					// removed from the map.
					if (getNpc(targetNpcId).hp<=0) {
						if (getNpc(targetNpcId).defeatScript!=null) {
							loadScript(loader,getNpc(targetNpcId).defeatScript);
						}else
							removeCurrentNpc();
					}
				}else {
					// A defeated player gets the game-over script from the shared resources.
					loadScript(iApp.resources,"/GameOver.spt");
				}
				state = MAIN_MENU;
				setScriptState(3);
				break;
			case ANIM_SPELL:
				spellActive = false;
				effectFrame = 0;
				for (int i=0;i<effectImages.length;i++) effectImages[i] = null;
				System.gc();
				startAnimation(ANIM_ENEMY_HIT);
				break;
			default: break;
		}

		System.gc();
	}

	public void removeCurrentNpc() {
		removeNpc(targetNpcId);
	}

	/** Move the player while a direction key is held. */
	public void handleMenuInput() {
		// Walking is allowed only while no script is running. Held keys are checked in a fixed
		// order, down, up, right, left, and the first held one wins.
		if (scriptState!=5) return;
		if (downKey) movePlayer(3);
		else if (upKey) movePlayer(1);
		else if (rightKey) movePlayer(2);
		else if (leftKey) movePlayer(4);

		if (starKey) starCount++;
	}

	/**
	 * Runs once per frame: ages the notice, runs at most one script line, does the current
	 * screen's work, then advances animation or repaints.
	 */
	public void tick() {
		if (noticeVisible) {
			// The notice is non-modal; it only expires after its duration and never touches the
			// script state.
			noticeElapsed += iApp.screen.frameTime;
			if (noticeElapsed >= noticeDuration)
				noticeVisible = false;
		}

		// One script line per tick, so a script advances at frame rate and pauses whenever a line
		// sets state 4.
		runScriptStep();
		switch (state) {
		case MAIN_MENU:
			{
				handleMenuInput();
				// Starts at 1 to skip the player. The actor moved by a script is skipped too, and
				// each wandering actor turns at random about once in 30 ticks.
				for (int i=1;i<actors.size();i++) {
					Actor npc0 = (Actor) actors.elementAt(i);
					if ((movingNpcId!=i) && npc0.wandering) {
						randomTurn(npc0,30);
						if (isOnScreen(npc0)) {
							// Only actors on screen walk; a blocked actor tries a new direction
							// instead.
							if (canMove(npc0))
								stepNpc(npc0);
							else
								randomTurn(npc0,1);
						}
					}
				}
			}
			break;
		case TALK_STATUS:
			{
				// The "more text" arrow bobs through offsets 0 to 4.
				if (arrowOffset++ > 3)
					arrowOffset = 0;
			}
			break;
		case STATE_LOADING:
			{
				loadingTick++;
				// A dot is added to the loading text every fifth tick.
				if(loadingTick%5==0) loadingDots = new StringBuffer().append(loadingDots).append(".").toString();
			}
			break;
		case POP_MSG:
			{
				popupElapsed += iApp.screen.frameTime;
				if (popupElapsed >= popupDuration) {
					popupBlackout = false;
					popupElapsed = 0;
					setScriptState(3);
					state = MAIN_MENU;
				}
			}
			break;
		case SYS_MENU_ITEM_USE_SELECT:
			{
				// Runs moveSteps steps, then hands control back to the script.
				if (moveTick++ < moveSteps) {
					// id 0 is the player, any other id is an actor moved by a script
					if (movingNpcId==0) {
						movePlayer(moveDirection);
						break;
					}
					Actor npc0 = getNpc(movingNpcId);
					if (canMove(npc0)) stepNpc(npc0);
					break;
				}
				// After all steps, the script resumes and movingNpcId is cleared so that actor
				// wanders again.
				setScriptState(3);
				state = MAIN_MENU;
				movingNpcId = -1;
			}
			break;
		}
		// No animation runs on the loading screen; the animation cases do their own repainting, so
		// tick repaints only when none is running.
		if (animating&&state!=STATE_LOADING) updateAnimation();
		if (!animating) repaintAll();
	}

	/**
	 * Draws in independent passes: clear, battle backdrop, map layers with actors sorted between
	 * them, screen-specific menus, then the notice and the menu label. Each switch is separate, so
	 * one state can draw several parts.
	 */
	public void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, iApp.screenWidth,iApp.screenHeight);//clear the screen by flood-filling

		switch (state) {
			case SYS_MENU_TITLE:
			case DISPLAY_MAINMENU:
			case DISO_SCREEN:
			case SYS_MENU_ATTACK:
			case SYS_MENU_EQUIP_CHANGE:
				if (battleBackground!=null) {
					graphics.drawImage(battleBackground, 0, 0, 20);
					break;
				}
				// With no backdrop image, a red gradient is drawn in 2-pixel bands: row 100 is
				// (155, 30, 30), and below row 130 only the red channel remains.
				for (int i=0;i<iApp.screenHeight;i+=2) {
					if (i<=130)
						graphics.setColor(255-i,130-i,130-i);
					else
						graphics.setColor(255-i,0,0);
					graphics.fillRect(0, i, iApp.screenWidth, 2);
				}
				break;
		}

		switch (state) {
			case MAIN_MENU:
			case TALK_STATUS:
			case POP_MSG:
			case DISOLVE:
			case MAP_ACTION_MENU:
			case DIALOG_ANIMATION:
			case MENU_TITLEAPP:
			case SYS_MENU_VIEW:
			case SYS_MENU_BUY:
			case SYS_MENU_SELL:
			case SYS_MENU_SELECTED:
			case SYS_MENU_ITEM_SELECT:
			case EQUIP_ITEM_MENU:
			case SYS_MENU_LOAD:
			case SYS_MENU_EQUIP_SELECT_BUY:
			case SYS_MENU_EQUIP_SELECT_SELL:
			case SYS_MENU_BUY_WEAPON:
			case SYS_MENU_ITEM_USE_SELECT:
			case MAIN_SHOP_MENU:
			case JM_SHOP_MENU:
				try {
					// Nothing is drawn until a map has set non-zero tile sizes.
					if (tileWidth != 0 && tileHeight != 0 && state != STATE_LOADING) {
						for (int row = getStartRow(); row < (getStartRow() + getVisibleRows()); row++) {
							for (int col = getStartColumn(); col < (getStartColumn() + getVisibleColumns()); col++) {
								if (row < mapRows && col < mapColumns && row >= 0 && col >= 0) {
									byte tmi = getTileValue(col,row,0);
									// Stored tile numbers are image index + 1, so 0 means empty.
									// Cells outside the map are filled with the current colour,
									// which is still black from the clear.
									if (tmi!=0) drawTiledImage(graphics, this.mapImage, col*tileWidth+mapOffsetX, row*tileHeight+mapOffsetY, tmi-1, tileWidth, tileHeight, this.mapImage.getWidth()/tileWidth);
								}else {
									graphics.fillRect(col*tileWidth+mapOffsetX, row*tileHeight+mapOffsetY, tileWidth, tileHeight);
								}
							}
						}
						int[] mtx = new int[actors.size()];
						int[] sorted_index = new int[actors.size()];
						if (state!=SYS_MENU_TITLE&&state!=DISPLAY_MAINMENU&&state!=DISO_SCREEN) {
							// sort actors by the bottom edge so lower ones are drawn on top
							for (int i=0;i<mtx.length;i++) {
								mtx[i] = ((Actor) actors.elementAt(i)).mapY+((Actor) actors.elementAt(i)).height;
								sorted_index[i] = i;
							}
							// Selection sort of actor indexes by bottom edge: bottoms [48, 32, 64]
							// give the draw order 1, 0, 2, so lower actors overlap higher ones.
							for (int i=0;i<actors.size()-1;i++) {
								int min = mtx[i];
								int min_index = sorted_index[i];
								int min_index_i = i;
								for (int k=i+1;k<actors.size();k++) {
									if (mtx[k] < min) {
										min = mtx[k];
										min_index = sorted_index[k];
										min_index_i = k;
									}
								}
								mtx[min_index_i] = mtx[i];
								mtx[i] = min;
								sorted_index[min_index_i] = sorted_index[i];
								sorted_index[i] = min_index;
							}
							// actors not covered by the upper layer are drawn below it
							for (int i=0;i<sorted_index.length;i++) {
								Actor lc = ((Actor) actors.elementAt(sorted_index[i]));
								if (isOnScreen(lc)) {
									// Tests the upper layer at the actor's top row, at the column
									// of its box's left edge and, if the box straddles a tile
									// boundary, the next column too, plus the row below.
									byte tl = getTileValue((lc.mapX+lc.boxX) / tileWidth, lc.mapY / tileHeight, 1);
									byte tl2 = 0;
									if ((lc.mapX+lc.boxX) / tileWidth * tileWidth != lc.mapX+lc.boxX) {
										tl2 = getTileValue((lc.mapX+lc.boxX+lc.boxWidth) / tileWidth, lc.mapY / tileHeight, 1);
									}
									byte below = getTileValue((lc.mapX+lc.boxX) / tileWidth, lc.mapY / tileHeight+1, 1);
									// An actor is drawn in this pass when no upper tile covers its
									// top row or an upper tile lies just below it; the pass after
									// layer 1 draws exactly the opposite case, so each on-screen
									// actor is drawn once.
									if (tl==0&&tl2==0||below!=0)
										lc.drawOnMap(graphics,mapOffsetX,mapOffsetY);
								}
							}
						}
						// Upper layer; it covers any actor drawn in the first pass where the two
						// overlap.
						for (int row = getStartRow(); row < (getStartRow() + getVisibleRows()); row++) {
							for (int col = getStartColumn(); col < (getStartColumn() + getVisibleColumns()); col++) {
								if (row < mapRows && col < mapColumns && row >= 0 && col >= 0) {
									byte tmi = getTileValue(col,row,1);
									if(tmi!=0) drawTiledImage(graphics, this.mapImage, col*tileWidth+mapOffsetX, row*tileHeight+mapOffsetY, tmi-1, tileWidth, tileHeight, this.mapImage.getWidth()/tileWidth);
								}
							}
						}
						if (state!=SYS_MENU_TITLE&&state!=DISPLAY_MAINMENU&&state!=DISO_SCREEN) {
							// the remaining actors are drawn over the upper layer
							for (int i=0;i<sorted_index.length;i++) {
								Actor lc = ((Actor) actors.elementAt(sorted_index[i]));
								if (isOnScreen(lc)) {
									byte tl = getTileValue((lc.mapX+lc.boxX) / tileWidth, lc.mapY / tileHeight, 1);
									byte tl2 = 0;
									if ((lc.mapX+lc.boxX) / tileWidth * tileWidth != lc.mapX+lc.boxX) {
										tl2 = getTileValue((lc.mapX+lc.boxX+lc.boxWidth) / tileWidth, lc.mapY / tileHeight, 1);
									}
									byte below = getTileValue((lc.mapX+lc.boxX) / tileWidth, lc.mapY / tileHeight+1, 1);
									// Exact complement of the earlier test: these actors sit under
									// an upper tile with none below, so they are drawn over layer
									// 1.
									if ((tl!=0||tl2!=0)&&below==0)
										lc.drawOnMap(graphics,mapOffsetX,mapOffsetY);
								}
							}
						}
					}
				}catch(Exception e){}
				break;
		}

		switch (state) {
			case MAP_ACTION_MENU:
				actionMenu.draw(graphics);
				break;
		}
		switch (state) {
			case SYS_MENU_VIEW:
				itemShopMenu.draw(graphics);
				break;
			case SYS_MENU_EQUIP_SELECT_BUY:
				equipShopMenu.draw(graphics);
				break;
			case MAIN_SHOP_MENU:
				paidItemMenu.draw(graphics);
				break;
			case JM_SHOP_MENU:
				paidEquipMenu.draw(graphics);
				break;
		}
		switch (state) {
			case TALK_STATUS:
				{
					int index_ = 0;
					// Talk position 1 moves the whole dialog 70 pixels up.
					if (talkPosition == 1) index_ = -70;
					// A portrait is drawn only when the speaker's name matches an actor; otherwise
					// the name text moves 20 pixels left into the space the portrait would use.
					int talk_npc = findNpcIdByName(talkSpeaker);
					int yOffset_3 = 0;
					if(talk_npc<0) yOffset_3=20;
					GameScreen.drawOutlinedText(graphics, talkSpeaker, 25-yOffset_3, 148+index_-10, 255,255,255, 0,0,0);

					if(talk_npc>=0){
						Actor npc1 = getNpc(talk_npc);
						graphics.setColor(0);
						graphics.drawRect(3,145+index_-10,17,17);
						graphics.setColor(whiteColor);
						graphics.fillRect(4,146+index_-10,16,16);
						graphics.setClip(4,146+index_-10,16,16);
						// The index is always 0, so the portrait is the actor's first frame,
						// clamped if the frame array is shorter.
						int dp_id = 0*npc1.frameCount;
						if (dp_id >= npc1.frames.length){
							dp_id = npc1.frames.length - 1;
						}
						GameScreen.drawImageAt(graphics,npc1.frames[dp_id],4,146+index_-10);
						graphics.setClip(0,0,iApp.screenWidth,iApp.screenHeight);
					}
					int content_count = 0;
					// Draws at most linesPerPage lines from talkLine, 15 pixels apart.
					for (int index = talkLine; index < talkLines.length; index++) {
						GameScreen.drawOutlinedText(graphics, talkLines[index], 5, 165 + (index - talkLine) * 15+index_-10, 0,0,0,255,255,255);
						if (++content_count >= linesPerPage) {
							break;
						}
					}

					GameScreen.drawImageAt(graphics, adImage, 60, 188+index_-10+arrowOffset);
					graphics.setClip(0,0,iApp.screenWidth,iApp.screenHeight);
				}
				break;
			case STATE_LOADING:
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
					graphics.setColor(whiteColor);
					// Centres the loading text horizontally using the text font's width.
					int len = (iApp.screenWidth-GameScreen.stringWidth(new StringBuffer().append("正在加载").append(loadingDots).toString()))/2;
					graphics.setFont(GameScreen.textFont);
					graphics.drawString(new StringBuffer().append("正在加载").append(loadingDots).toString(), len, 60, 20);
				}
				break;
			case POP_MSG:
				if (popupBlackout) { graphics.setColor(0); graphics.fillRect(0, 0, iApp.screenWidth,iApp.screenHeight); }
				if (popupLines.length > 0) popupMenu.draw(graphics);
				break;
			case DIALOG_ANIMATION:
				statusMenu.draw(graphics);
				break;
			case MENU_TITLEAPP:
				systemMenu.draw(graphics);
				break;
			case SYS_MENU_TITLE:
			case DISPLAY_MAINMENU:
			case DISO_SCREEN:
			case SYS_MENU_ATTACK:
			case SYS_MENU_EQUIP_CHANGE:
				drawBattle(graphics);
				if (state==SYS_MENU_ATTACK) attackMenu.draw(graphics);
				if (state==SYS_MENU_EQUIP_CHANGE) { attackMenu.draw(graphics); spellSelectMenu.draw(graphics); }
				break;
			case SYS_MENU_BUY:
				itemBuyMenu.draw(graphics);
				GameScreen.drawOutlinedText(graphics, new StringBuffer().append("剩余金币：").append(player.gold).toString(), 2, 1,255,255,255, 0,0,0);
				break;
			case SYS_MENU_SELL:
				itemSellMenu.draw(graphics);
				break;
			case EQUIP_ITEM_MENU:
				spellMenu.draw(graphics);
				break;
			case SYS_MENU_LOAD:
				equipMenu.draw(graphics);
				break;
			case SYS_MENU_EQUIP_SELECT_SELL:
				equipBuyMenu.draw(graphics);
				GameScreen.drawOutlinedText(graphics, new StringBuffer().append("剩余金币：").append(player.gold).toString(), 2, 1,255,255,255, 0,0,0);
				break;
			case SYS_MENU_BUY_WEAPON:
				equipSellMenu.draw(graphics);
				break;
			case MAIN_SHOP_MENU:
				paidItemMenu.draw(graphics);
				GameScreen.drawOutlinedText(graphics, "", 2, 1,255,255,255, 0,0,0);
				break;
			case JM_SHOP_MENU:
				paidEquipMenu.draw(graphics);
				GameScreen.drawOutlinedText(graphics, "", 2, 1,255,255,255, 0,0,0);
				break;
		}
		switch (state) {
			case SYS_MENU_ITEM_SELECT:
			case DISPLAY_MAINMENU:
			case DISO_SCREEN:
				itemMenu.draw(graphics);
				break;
		}

		switch (state) {
			case SYS_MENU_SELECTED:
			case DISO_SCREEN:
				// The list being confirmed is drawn under the dialog, chosen by the same caption
				// strings keyPressed and handleMenuAction match.
				if (confirmMenu.caption.compareTo("购买物品") == 0) {
					itemBuyMenu.draw(graphics);
					GameScreen.drawOutlinedText(graphics, new StringBuffer().append("剩余金币：").append(player.gold).toString(), 2,1, 255,255,255, 0,0,0);
				}else if (confirmMenu.caption.compareTo("卖出物品") == 0) {
					itemSellMenu.draw(graphics);
				}else if (confirmMenu.caption.compareTo("使用物品") == 0) {
					itemMenu.draw(graphics);
				}else if (confirmMenu.caption.compareTo("购买装备") == 0) {
					equipBuyMenu.draw(graphics);
					GameScreen.drawOutlinedText(graphics, new StringBuffer().append("剩余金币：").append(player.gold).toString(), 2,1, 255,255,255, 0,0,0);
				}else if (confirmMenu.caption.compareTo("卖出装备") == 0) {
					equipSellMenu.draw(graphics);
				}else if (confirmMenu.caption.compareTo("更换装备") == 0) {
					equipMenu.draw(graphics);
				}
				confirmMenu.draw(graphics);
				break;
		}

		// Drawn after everything else so notices stay on top in every state.
		if (noticeVisible) noticeMenu.draw(graphics);
		graphics.setColor(255,0,0);
		graphics.setFont(GameScreen.textFont);
		graphics.drawString("菜单", iApp.screenWidth-33,iApp.screenHeight-26,20);
	}

	/**
	 * Draws the battle scene. Fighters appear once the bars have slid in, and spell effects are
	 * advanced from here, so the spell animation only moves while paint runs. Exceptions are
	 * swallowed so a bad frame does not stop painting.
	 */
	public void drawBattle(Graphics graphics) {
		try {
			int dmgColor = 0;
			// Each fighter is drawn with an offset from the current animation frame.
			if (battleBarOffset >= 20) {
				if (playerAttacking) {
					if (spellActive) {
						GameScreen.drawImageAt(graphics, flashImage, 65, 45);
					} else {
						// The attack lunge moves 20 pixels per frame from +10.
						player.drawOffset(graphics, 10 - attackFrame*20, 0);
					}
				}else if (playerHit) {
					// The shake alternates sign and shrinks: frames 0 to 3 give offsets 3, -2, 1,
					// 0. The damage number rises 2 pixels per frame.
					int shake = 3-playerHitFrame;
					if((playerHitFrame%2)==1) shake = -shake;
					player.drawOffset(graphics, shake, 0);
					GameScreen.drawOutlinedText(graphics, new StringBuffer().append("-").append(damageToPlayer).toString(), 120, 45-playerHitFrame*2+20, 0,0,0, 255,255,255);
				}
				else
					player.draw(graphics);
				// The enemy-hit branch takes priority; the enemy attack only starts moving at
				// frame 6, and before that the last branch draws it in place.
				if (enemyHit) {
					if (spellActive) { GameScreen.drawImageAt(graphics, flashImage, 65, 45); }
					int shake = 3-enemyHitFrame;
					if((enemyHitFrame%2)==1) { shake = -shake;
						if (spellActive) { GameScreen.drawImageAt(graphics, flashImage, 65, 45); }
					}
					getNpc(targetNpcId).drawOffset(graphics, shake, 0);
					GameScreen.drawOutlinedText(graphics, new StringBuffer().append("-").append(damageToEnemy).toString(), 20, 45-enemyHitFrame*2+20, 0,0,0, 255,255,255);
				}
				else if (enemyAttacking&&enemyAttackFrame>=6) {
					// A dying enemy, HP below 0, blinks on odd death frames; an enemy at exactly 0
					// HP is not drawn in this branch.
					if (getNpc(targetNpcId).hp>0) {
						getNpc(targetNpcId).drawOffset(graphics, ((enemyAttackFrame-5)*20), 0);
					}
				}else if ((getNpc(targetNpcId).hp<0&&(deathFrame%2==1))||getNpc(targetNpcId).hp>0) {
					getNpc(targetNpcId).draw(graphics);
				}
			}

			if (spellActive) {
				updateParticles();
				// Each spell draws its own effect path and, after a set number of frames, ends
				// ANIM_SPELL, which starts the enemy hit. Spells 5 and up switch to particles at
				// frame 8, drawn with the second effect image.
				switch (currentSpell) {
					case 0:
						GameScreen.drawImageAt(graphics, effectImages[0], 20, effectFrame*5+12);
						if (effectFrame++>10) finishAnimation(ANIM_SPELL);
						break;
					case 1:
						GameScreen.drawImageAt(graphics, effectImages[0], 100-effectFrame*10, effectFrame*5+12);
						if (effectFrame++>10) finishAnimation(ANIM_SPELL);
						break;
					case 2:
					case 3:
					case 4:
						GameScreen.drawImageAt(graphics, effectImages[0], 100-effectFrame*10, effectFrame*5-10);
						GameScreen.drawImageAt(graphics, effectImages[0], 100-effectFrame*10, effectFrame*5+10);
						GameScreen.drawImageAt(graphics, effectImages[0], 100-effectFrame*10, effectFrame*5+30);
						if (effectFrame++>8) finishAnimation(ANIM_SPELL);
						break;
					case 5:
						if (effectFrame<8) GameScreen.drawImageAt(graphics, effectImages[0], 20, effectFrame*5+12);
						else if (effectFrame==8) {
							// Particles are created once at frame 8 and then moved by
							// updateParticles on every later paint.
							createParticles(30, 60);
						}else {
							drawParticles(graphics, effectImages[1]);
						}
						if (effectFrame++>15) finishAnimation(ANIM_SPELL);
						break;
					case 6:
						if (effectFrame<8) GameScreen.drawImageAt(graphics, effectImages[0], 100-effectFrame*10, effectFrame*5+12);
						else if (effectFrame==8) {
							createParticles(30, 60);
						}else {
							drawParticles(graphics, effectImages[1]);
						}
						if (effectFrame++>15) finishAnimation(ANIM_SPELL);
						break;
					case 7:
					case 8:
					case 9:
						if (effectFrame<8) {
							GameScreen.drawImageAt(graphics, effectImages[0], 10, effectFrame*5-10);
							GameScreen.drawImageAt(graphics, effectImages[0], 30, effectFrame*5-10);
							GameScreen.drawImageAt(graphics, effectImages[0], 100-effectFrame*10, effectFrame*5-10);
							GameScreen.drawImageAt(graphics, effectImages[0], 100-effectFrame*10, effectFrame*5+10);
							GameScreen.drawImageAt(graphics, effectImages[0], 100-effectFrame*10, effectFrame*5+30);
						}else if (effectFrame==8) {
							createParticles(30, 60);
						}else {
							drawParticles(graphics, effectImages[1]);
						}
						if (effectFrame++>15) finishAnimation(ANIM_SPELL);
						break;
					case 10:
						// Spell 10 draws no effect and shows a notice on its second frame.
						if (effectFrame==1) showNotice("鉴定成功！",500,(byte) 0);
						if (effectFrame++>10) finishAnimation(ANIM_SPELL);
						break;
				}

			}else {
				GameScreen.drawOutlinedText(graphics, getNpc(targetNpcId).name, 11, battleBarOffset-17+20, 255,255,255, 0,0,0);
				GameScreen.drawOutlinedText(graphics, player.name, 108, battleBarOffset-17+20, 255,255,255, 0,0,0);
				GameScreen.drawImageAt(graphics, hpBarImage, 11, battleBarOffset-1+20);
				GameScreen.drawImageAt(graphics, hpBarImage, 106, battleBarOffset-1+20);

				if (battleBarOffset>=20) {
					// Bars use tenths of max: gap = 30 - 3*tenths, and the line runs from 64-gap
					// to 64. Half health (5 tenths) gives a 15-pixel line from 49; full health
					// gives a single point.
					int enemyHp = getNpc(targetNpcId).hp*10/getNpc(targetNpcId).maxHp;
					int enemyMp = getNpc(targetNpcId).mp*10/getNpc(targetNpcId).maxMp;
					if (enemyHp<0) enemyHp=0;
					// Negative HP is clamped so a dying enemy's gap stays at most 30.
					int enemyHpGap = 30-enemyHp*3;
					int playerHp = player.hp*10/player.maxHp;
					int enemyMpGap = 30-enemyMp*3;
					int playerMp = player.mp*10/player.maxMp;
					if (playerHp<0) playerHp=0;
					if (playerMp<0) playerMp=0;
					int playerHpGap = 30-playerHp*3;
					int playerMpGap = 30-playerMp*3;
					graphics.drawLine(56-enemyHpGap+8, 45, 64, 45);
					graphics.drawLine(151-playerHpGap+8, 45, 159, 45);
					graphics.drawLine(56-enemyMpGap+8, 54, 64, 54);
					graphics.drawLine(151-playerMpGap+8, 54, 159, 54);
				}

				battleMenu.draw(graphics);
			}
		}catch(Exception e)
		{}
	}

	/**
	 * Returns the matching actor's id, not its vector index, or -1; only exact name matches count.
	 */
	public int findNpcIdByName(String name) {
		int ret = -1;
		for (int i=0;i<actors.size();i++) {
			if (name.compareTo(((Actor) actors.elementAt(i)).name)==0) return ((Actor) actors.elementAt(i)).id;
		}
		return ret;
	}

	public void movePlayer(int direction) {
		// Turns first, then tests the tile under the box centre. A trigger fires only when that
		// tile differs from the previous call's and, for a no-repeat tile, only when the player
		// did not come from another no-repeat tile.
		player.turnTo(direction);
		int heroPos = tileIndexAt(player.mapX+player.boxX+player.boxWidth/2,
				player.mapY+player.boxY+player.boxHeight/2);
		int sIndex = findSpriteIndex(heroPos);
		if (sIndex!=-1&&lastTilePos!=heroPos) {//script event
			boolean trigger = true;
			if (isNoRepeatTile(heroPos)&&onNoRepeatTile) trigger = false;
			if (trigger) {
				loadScript(loader,new StringBuffer().append("/").append(triggerScripts[sIndex]).toString());
				setScriptState(3);
			}
		}
		// Remembers whether this tile was no-repeat for the next call's check.
		if (isNoRepeatTile(heroPos)) onNoRepeatTile = true;
		else onNoRepeatTile = false;
		lastTilePos = heroPos;
		if (canMove(player)) movePlayerStep(direction);
		else slideAroundObstacle(direction);
	}

	/** Slide the player sideways around a blocking tile corner. */
	public void slideAroundObstacle(int direction) {
		// Only tile blocks cause sliding; being blocked by an actor leaves the player where it is.
		if (!blockedByTile) return;
		int ic = player.mapX+player.boxX;
		int rc = player.mapY+player.boxY;
		int mp = ic+player.boxWidth/2;
		int pp = rc+player.boxHeight/2;
		int mpX = ic+player.boxWidth;
		int pX = rc+player.boxHeight;
		switch (direction) {
		// Moving up or down (1 and 3) with the centre column ahead clear means a corner is
		// blocking. The player steps sideways toward the open tile: right (2) when mapX is left of
		// that tile's left edge, otherwise left (4). Left and right moves do the same vertically.
		case 1:
			if (isPassable(tileIndexAt(mp,rc-player.speed))) {
				int md = mp/tileWidth*tileWidth;
				if (player.mapX-md<0) { movePlayerStep(2); break; }
				movePlayerStep(4);
			}
			break;
		case 2:
			if (isPassable(tileIndexAt(mpX+player.speed,pp))) {
				int md = (pp/tileHeight-1)*tileHeight;
				if (player.mapY-md<0) { movePlayerStep(3); break; }
				movePlayerStep(1);
			}
			break;
		case 3:
			if (isPassable(tileIndexAt(mp,pX+player.speed*2))) {
				int md = mp/tileWidth*tileWidth;
				if (player.mapX-md<0) { movePlayerStep(2); break; }
				movePlayerStep(4);
			}
			break;
		case 4:
			if (isPassable(tileIndexAt(ic-player.speed,pp))) {
				int md = (pp/tileHeight-1)*tileHeight;
				if (player.mapY-md<0) { movePlayerStep(3); break; }
				movePlayerStep(1);
			}
			break;
		}
	}

	/** Returns true if the actor can take a step in its facing direction. */
	public boolean canMove(Actor npc1) {
		// Result flags are cleared first so callers read only this call's outcome.
		blockedTile = -1;
		blockedByTile = false;
		int ic = npc1.mapX+npc1.boxX; int rc = npc1.mapY+npc1.boxY;
		int mp = npc1.mapX; int pp = npc1.mapY;
		// Probes the position one speed step ahead, using the actor's facing and the
		// map-coordinate rule shown: 1 adds to y, 2 subtracts from x, 3 subtracts from y and 4
		// adds to x.
		switch (npc1.facing) {
			case 1: rc += npc1.speed; pp += npc1.speed; break;
			case 2: ic -= npc1.speed; mp -= npc1.speed; break;
			case 3: rc -= npc1.speed; pp -= npc1.speed; break;
			case 4: ic += npc1.speed; mp += npc1.speed; break;
		}
		// Leaving the map's pixel bounds fails without setting blockedByTile, and for the player
		// also clears targetNpcId.
		if (mp >= 0 && pp >= 0 && mp + npc1.width < mapColumns * tileWidth
				&& pp + npc1.height < mapRows * tileHeight) {
			/** Check if the collision box hits a blocked tile */
			int tile = tileIndexAt(ic+npc1.boxWidth/2, rc);
			// Nine points of the moved box are tested: top, bottom, left and right midpoints, the
			// four corners and the centre. The first impassable one sets blockedTile and stops the
			// search.
			blockedTile = tile;
			if (!isPassable(tile)) { blockedByTile = true; return false; }

			tile = tileIndexAt(ic+npc1.boxWidth/2, rc+npc1.boxHeight);
			blockedTile = tile;
			if (!isPassable(tile)) { blockedByTile = true; return false; }

			//左
			tile = tileIndexAt(ic, rc+npc1.boxHeight/2);
			blockedTile = tile;
			if (!isPassable(tile)) { blockedByTile = true; return false; }

			//右
			tile = tileIndexAt(ic+npc1.boxWidth, rc+npc1.boxHeight/2);
			blockedTile = tile;
			if (!isPassable(tile)) { blockedByTile = true; return false; }

			//左上角和右上角
			tile = tileIndexAt(ic, rc);
			blockedTile = tile;
			if (!isPassable(tile)) { blockedByTile = true; return false; }

			tile = tileIndexAt(ic+npc1.boxWidth, rc);
			blockedTile = tile;
			if (!isPassable(tile)) { blockedByTile = true; return false; }

			//右下和左下
			tile = tileIndexAt(ic+npc1.boxWidth, rc+npc1.boxHeight);
			blockedTile = tile;
			if (!isPassable(tile)) { blockedByTile = true; return false; }

			tile = tileIndexAt(ic, rc+npc1.boxHeight);
			blockedTile = tile;
			if (!isPassable(tile)) { blockedByTile = true; return false; }

			//中间
			tile = tileIndexAt(ic+npc1.boxWidth/2, rc+npc1.boxHeight/2);
			blockedTile = tile;
			if (!isPassable(tile)) { blockedByTile = true; return false; }

			/** Check if the actor collides with another actor */
			boolean moveAble = true;
			// Another actor blocks when any of five probe points (four corners and centre) lies
			// inside it.
			for (int i=0;i<actors.size();i++) {
				if (!((Actor) actors.elementAt(i)).equals(npc1)) {

					if (((Actor) actors.elementAt(i)).contains(ic, rc))
						moveAble = false;
					else if (((Actor) actors.elementAt(i)).contains(ic+npc1.boxWidth, rc))
						moveAble = false;
					else if (((Actor) actors.elementAt(i)).contains(ic, rc+npc1.boxHeight))
						moveAble = false;
					else if (((Actor) actors.elementAt(i)).contains(ic+npc1.boxWidth, rc+npc1.boxHeight))
						moveAble = false;
					else if (((Actor) actors.elementAt(i)).contains(ic+npc1.boxWidth/2, rc+npc1.boxHeight/2))
						moveAble = false;

					if (!moveAble) {
						// An actor walking into the player (index 0) starts its own event if it
						// triggers on touch, is alive, no script is running and no battle is open.
						if (!npc1.equals(player)&&i==0&&npc1.triggerOnTouch&&npc1.hp>0&&scriptState==5&&battleMenu==null) {
							targetNpcId = npc1.id;
							if (player.hp>0)
								loadScript(loader,npc1.eventScript);
							setScriptState(3);
						}
						// The player walking into an actor makes it the target; an actor that
						// triggers on touch turns to the player and runs its event script under
						// the same conditions.
						if (npc1.equals(player)) {
							targetNpcId = ((Actor) actors.elementAt(i)).id;
							if (getNpc(targetNpcId)!=null&&scriptState==5&&battleMenu==null&&getNpc(targetNpcId).triggerOnTouch) {
								getNpc(targetNpcId).turnTo(player.facing);
								if (player.hp>0)
									loadScript(loader,getNpc(targetNpcId).eventScript);
								setScriptState(3);
							}
						}
						return false;
					}
				}
			}
			return true;
		}
		// Actor id 0 is the player, so only the player's failed bounds test clears the target.
		if (npc1.id==0) targetNpcId = -1;
		return false;
	}

	public void resetBattleBar() {
		// Puts the bars at their start and the battle menu just below the screen, ready for the
		// opening slide.
		battleBarOffset = 0;
		battleMenu.y = iApp.screenHeight + 8;
	}

	/** Set the current menu's music item. */
	public void updateMusicItem() {
		// Row 2 of the system menu is rewritten with the music state, so createMainMenu must have
		// built systemMenu first.
		String string = "开";

		if (GameScreen.musicState == 0) string = "关";

		systemMenu.items[0x02] = new StringBuffer().append(GameData.systemMenuLabels[0x02]).append(string).toString();
	}

	/** Chance to turn a wandering Npc (1 in random). */
	public void randomTurn(Actor o, int random) {
		int rm = 0;
		// With probability about 1 in `random`, picks 1 to directionCount. nextInt can be
		// negative, so a remainder outside 1-4 leaves the facing unchanged.
		if (iApp.random.nextInt()%random==0)
			rm = iApp.random.nextInt()%o.directionCount+1;
		switch (rm) {
		case 1: o.setDirection(0x01); break;
		case 2: o.setDirection(0x02); break;
		case 3: o.setDirection(0x03); break;
		case 4: o.setDirection(0x04); break;
		}
	}

	/** Move a wandering Npc one step along its facing. */
	public void stepNpc(Actor o) {
		// Only an actor flagged as moving steps, by its speed in its facing direction, and its
		// animation frame wraps at frameCount.
		if (o.moving) {
			switch (o.facing) {
			case 1: o.mapY += o.speed; break;
			case 2: o.mapX -= o.speed; break;
			case 3: o.mapY -= o.speed; break;
			case 4: o.mapX += o.speed; break;
			}

			// Wraps the walk cycle back to frame 0.
			if (++o.frameIndex>=o.frameCount) o.frameIndex = 0;
		}
	}

	/** Check if the specified tile can be walked on. */
	public boolean isPassable(int tile) {
		try {
			// Layer 0 value 0 means no ground, and a negative byte on either layer means blocked.
			// An index outside mapData throws and counts as passable, so callers test map bounds
			// first, as canMove does.
			if (mapData[mapDataOffset + tile * 2 + 4]==0) return false;
			for (int i=0;i<layerCount;i++) if (mapData[mapDataOffset + tile * 2 + i + 4]<0) return false;
			return true;
		}catch (Exception e) {
			return true;
		}
	}

	public int tileIndexAt(int ic,int rc) {
		// Turns pixel coordinates into a linear cell index: (40, 35) with 16-pixel tiles on a
		// 20-column map gives 2*20+2 = 42.
		return (rc/tileHeight)*mapColumns+ic/tileWidth;
	}

	/** Check if actor is within canvas. */
	public boolean isOnScreen(Actor npc) {
		// The absolute scroll offset is the map pixel shown at the screen's top-left, so the test
		// compares actor bounds with that window.
		if (npc.mapX + npc.width > Math.abs(mapOffsetX)
		 && npc.mapY + npc.height > Math.abs(mapOffsetY)
		 && npc.mapX < Math.abs(mapOffsetX) + iApp.screenWidth
		 && npc.mapY < Math.abs(mapOffsetY) + iApp.screenHeight) return true;
		return false;
	}

	/** Check if the map should scroll instead of the player moving on screen. */
	public boolean shouldScroll(int direction) {
		// The map scrolls only once the player's centre has reached the screen centre in the
		// direction of travel. Moving right (2) with the centre at x 60 on a 176-pixel screen
		// (centre 88) moves the sprite instead.
		int heroX_ = player.screenX+player.width/2;
		int heroY_ = player.screenY+player.height/2;
		int scrX_ = iApp.screenWidth/2;
		int scrY_ = iApp.screenHeight/2;

		if (direction==2) {
			if (heroX_<scrX_) return false;
			else return true;
		}else if (direction==4) {
			if (heroX_>scrX_) return false;
			else return true;
		}else if (direction==3) {
			if (heroY_<scrY_) return false;
			else return true;
		}else if (direction==1) {
			if (heroY_>scrY_) return false;
			else return true;
		}
		return true;
	}

	public Actor getNpc(int index) {
		// Looks up by id; an unknown id makes elementAt(-1) throw, so null is returned and a
		// message is printed.
		try{
			index = indexOfNpc(index);
			return (Actor) actors.elementAt(index);
		}catch(Exception e) { System.out.println("getNpc Error:"+index); return null; }
	}

	/**
	 * Vector position of the actor with this id, or -1.
	 */
	public int indexOfNpc(int npc_id) {
		for (int i=0;i<actors.size();i++) {
			if (((Actor) actors.elementAt(i)).id==npc_id){
				return i;
			}
		}
		return -1;
	}

	/** Move the map.  */
	public boolean scrollMap(int direction, int pixelsToMove) {
		// Up and left scroll while the offset is below 0; right and down scroll while map remains
		// past the screen edge. false tells movePlayerStep that the map is at its limit.
		switch (direction) {
		case 1:
			if (mapOffsetY<0) {
				mapOffsetY += pixelsToMove;
				return true;
			}
			else
				return false;
		case 2:
			// On a 320-pixel-wide map and a 176-pixel screen, scrolling stops at offset -144,
			// where the map's right edge meets the screen's. Example with step 4: -140 moves to
			// -144, then -148 > -148 is false.
			if ((mapOffsetX-pixelsToMove)>(iApp.screenWidth - mapColumns * tileWidth - pixelsToMove)) {
				mapOffsetX -= pixelsToMove;
				return true;
			}else
				return false;
		case 3:
			if ((mapOffsetY-pixelsToMove)>(iApp.screenHeight - mapRows * tileHeight - pixelsToMove)) {
				mapOffsetY -= pixelsToMove;
				return true;
			}else
				return false;
		case 4:
			if (mapOffsetX<0) {
				mapOffsetX += pixelsToMove;
				return true;
			}else
				return false;
		}
		return true;
	}

	/**
	 * While shouldScroll and scrollMap agree, the map scrolls and the player uses step();
	 * otherwise the sprite moves inside the screen rectangle through stepWithin.
	 */
	private void movePlayerStep(int direction) {
		/** Move the player */
		if (shouldScroll(direction)) {
			/** Move the background When hero is at the screen center. */
			if (scrollMap(direction, player.speed))
				player.step(direction);
			else
				player.stepWithin(direction, 0,0, iApp.screenWidth, iApp.screenHeight);
		}else
			player.stepWithin(direction, 0,0, iApp.screenWidth, iApp.screenHeight);
	}

	/** Place the player at a tile, scrolling the map as needed. */
	public void placePlayer(int column, int row) {
		// Starts from the map origin and replays single steps, so the scroll offset ends up as if
		// the player had walked there.
		mapOffsetY = 0;
		mapOffsetX = 0;
		player.resetPosition();
		// Steps right, then down, one speed at a time: column 5 with 16-pixel tiles and speed 4
		// takes 20 steps.
		for (int p=player.mapX;p<(column*tileWidth);p+=player.speed) movePlayerStep(2);
		for (int o=player.mapY;o<(row*tileHeight);o+=player.speed) movePlayerStep(3);
	}

	/** Start a talk dialog. */
	public void showTalk(String label, String msg, int option) {
		// Wraps the text 20 pixels narrower than the screen and pauses the script until the last
		// page is closed in keyPressed.
		talkLine = 0;
		talkSpeaker = label;
		talkPosition = option;
		talkLines = GameScreen.wrapText(msg, (iApp.screenWidth-20));
		state = TALK_STATUS;
		setScriptState(4);
	}

	/** Start a new popup message. */
	public void showPopup(String aci, int duration) {
		// Modal: the script pauses until tick's timer or a key press returns to MAIN_MENU.
		popupDuration = duration;
		popupLines = GameScreen.wrapText(aci, (iApp.screenWidth-20));
		popupMenu = createPopupMenu(popupLines);
		state = POP_MSG;
		setScriptState(4);
	}

	/** popupmenu 对话框 */
	private Menu createPopupMenu(String[] lines) {
		// Centres the box vertically at 17 pixels per line: 3 lines on a 208-pixel screen start at
		// y 78.
		Menu menu = new Menu(lines, 8, (iApp.screenHeight-(lines.length*17))/2, lines.length, 1);
		menu.cellWidth = iApp.screenWidth-26;
		menu.active = false;
		menu.closeKey = -5;
		return menu;
	}

	/** Show a timed notice over the current screen. */
	public void showNotice(String aci, int duration, byte cycles) {
		// Restarts the notice timer. cycles is passed to the menu as its style, and the notice
		// leaves the state and the script untouched.
		noticeElapsed = 0;
		noticeDuration = duration;
		noticeLines = GameScreen.wrapText(aci, (iApp.screenWidth-32));
		noticeMenu = createPopupMenu(noticeLines);
		noticeMenu.style = cycles;
		noticeVisible = true;
	}

	/** Start to move the player or a scripted actor. */
	public void startScriptedMove(int facing, int steps) {
		// movingNpcId must be set before this call. An NPC is turned to the move direction here,
		// while the player is turned by movePlayer on each step.
		moveDirection = facing;
		moveTick = 0;
		int v = getNpc(movingNpcId).speed;

		if (movingNpcId!=0) getNpc(movingNpcId).facing = (byte) moveDirection;

		// Ticks needed for the move: 2 tiles of 16 pixels at speed 4 take 2*(16/4) = 8 ticks.
		moveSteps = steps * (tileWidth / v);
		state = SYS_MENU_ITEM_USE_SELECT;
		setScriptState(4);
	}

	/** Tiles whose trigger does not fire again while the player stays on them. */
	public boolean isNoRepeatTile(int pos) {
		for (int i=0;i<noRepeatCount;i++) {
			if (pos==noRepeatTiles[i]) return true;
		}
		return false;
	}

	public void addNoRepeatTile(int x, int y) {
		// Stored as a linear cell index, the same form movePlayer compares against; the array
		// holds 10 entries.
		noRepeatTiles[noRepeatCount] = y*mapColumns+x;
		noRepeatCount++;
	}

	public void endGame(int cmd) {
		// Command 0 unloads the level and returns to the title screen; any other value ends the
		// battle instead.
		if (cmd == 0) {
			currentLevel = " ";
			mapImage = null;
			triggerScripts = null;
			clearImageCache();
			loader.packData = null;
			System.gc();
			iApp.screen.returnToTitle();
		}else endBattle();
	}

	public void addGold(int addGold_,boolean msg) {
		player.gold+=addGold_;
		if (msg)
			showPopup(new StringBuffer().append("得到：").append(String.valueOf(addGold_)).append("金币").toString(), 800);
	}

	public void addNpc(String mfn, int direction, int x, int y) {
		// Ids count up from 1 for each map (loadMap resets the counter), never reusing 0, which
		// belongs to the player.
		npcCounter+=1;
		setScriptState(4);
		Actor nnp = new Actor(mfn,npcCounter);
		nnp.setDirection(direction);
		// Script positions are in tiles and turned into pixels here.
		nnp.mapX = x*tileWidth;
		nnp.mapY = y*tileHeight;
		// after loading a save, keep new actors off the restored player position
		if (restoring&&(
			nnp.contains(savedPlayerX+player.boxX,savedPlayerY+player.boxY)||
			nnp.contains(savedPlayerX+player.boxX,savedPlayerY+player.boxY+player.boxHeight)||
			nnp.contains(savedPlayerX+player.boxX+player.boxWidth,savedPlayerY+player.boxY+player.boxHeight)||
			nnp.contains(savedPlayerX+player.boxX+player.boxWidth,savedPlayerY+player.boxY)
			)) {
			// The new actor moves one tile down and, if that spot is blocked, two tiles up, so it
			// does not sit on the restored player.
			nnp.mapY+=tileHeight;
			if (!canMove(nnp)) {
				nnp.mapY-=tileHeight*2;
			}else if (!canMove(nnp)) {
				nnp.mapX+=tileWidth;
			}else if (!canMove(nnp)) {
				nnp.mapX-=tileWidth*2;
			}
		}
		actors.addElement(nnp);
		setScriptState(3);
	}

	/** Scroll the map by the given amount. */
	public void startScroll(int dx, int dy, int step) {
		// The scroll runs in the DISOLVE state with input locked; finishAnimation unlocks input
		// and resumes the script when both remainders reach 0.
		scrollX = dx; scrollY = dy; scrollStep = step;
		state = DISOLVE;
		startAnimation(ANIM_SCROLL);
		setScriptState(4);
	}

	public void setTile(int layer, int x, int y, int value) {
		int pos = y*mapColumns+x;
		// Writes a raw byte into the layer data, so a negative value also makes the cell
		// impassable. Example: layer 1 at (3, 2) on a 20-column map writes byte 43*2+1+4 = 91.
		mapData[mapDataOffset + pos * 2 + layer + 4] = (byte) value;
	}

	public void clearTrigger(int x, int y) {
		int sIndex = findSpriteIndex(y*mapColumns + x);
		// Disables the trigger on that tile; findSpriteIndex then skips it.
		if (sIndex >= 0) triggerScripts[sIndex] = null;
	}

	/** Show the pre-battle animation. */
	public void startBattle(String script) {
		// Builds fresh battle menus and releases the tile image to free memory; resetMenus reloads
		// it after the fight. The menu starts below the screen and slides in with
		// ANIM_BATTLE_OPEN.
		clearScript();
		System.gc();
		battleScript = script;
		battleMenu = new Menu(GameData.battleMenuLabels, iApp.screenWidth/2-76, iApp.screenHeight-50, 1, 4);
		battleMenu.setListener(this);
		battleMenu.cellWidth = 36;
		battleMenu.framed = false;
		battleMenu.closeKey = -7;
		battleMenu.resetSelection();
		attackMenu = new Menu(GameData.attackMenuLabels, 10, 54, 2, 1);
		attackMenu.setListener(this);
		attackMenu.cellWidth = 40;
		attackMenu.resetSelection();
		spellSelectMenu = createSpellMenu(1);
		spellSelectMenu.resetSelection();

		attackMenu.resetSelection();

		// The tile image is released here; resetMenus after the battle loads it again by name.
		clearMap();
		battleBackground = null;
		System.gc();
		battleMenu.activate();

		resetBattleBar();
		state = SYS_MENU_TITLE;
		startAnimation(ANIM_BATTLE_OPEN);
	}

	public void removeNpc(int npc_id) {
		// Clears the current target and removes the actor with that id from the vector.
		targetNpcId = -1; actors.removeElementAt(indexOfNpc(npc_id));
	}

	/** Open a shop: 1 items, 2 equipment, 3 paid items, 4 paid equipment. */
	public void openShop(int type, int mx) {
		// shopEquipCount limits the equipment shop to the first mx ids when mx is between 1 and
		// the list length, else to all of them.
		if (type==1) {
			mode = 1;
			itemShopMenu = new Menu(GameData.itemShopLabels, iApp.screenWidth/2-35, 30, 2, 1);
			itemShopMenu.cellWidth = 70;
			itemShopMenu.setListener(this);
			itemShopMenu.resetSelection();
			itemShopMenu.activate();
			state = SYS_MENU_VIEW;
		}else if (type==2) {
			mode = 2;
			if (mx>0&&mx<=GameData.equipNames.length) shopEquipCount = mx;
			else shopEquipCount = GameData.equipNames.length;
			equipShopMenu = new Menu(GameData.equipShopLabels, iApp.screenWidth/2-35, 30, 2, 1);
			equipShopMenu.cellWidth = 70;
			equipShopMenu.setListener(this);
			equipShopMenu.resetSelection();
			equipShopMenu.activate();
			state = SYS_MENU_EQUIP_SELECT_BUY;
		}else if (type==3) {
			mode = 3;
			paidItemMenu.resetSelection();
			paidItemMenu.caption = GameData.paidItemDescriptions[paidItemMenu.getSelected()];
			paidItemMenu.activate();
			state = MAIN_SHOP_MENU;
		}else if (type==4) {
			mode = 4;
			paidEquipMenu = createShopMenu(4);
			paidEquipMenu.caption = GameData.equipDescriptions[paidEquipMenu.getSelected()];
			paidEquipMenu.activate();
			state = JM_SHOP_MENU;
		}
	}

	/** Returns the item id stored in the given bag slot. */
	public int getItemIndex(int which) { return TextUtil.parseInt((String) itemNames.elementAt(which)); }
	/** Returns the item's price. */
	public int getItemPrice(int which) { return GameData.itemPrices[which]; }
	/** Add a spell to the player's spell list. */
	public void castLearnSpell(byte which, boolean diag) {
		// A spell already owned is ignored; the scan covers every slot, which is why
		// resetInventory fills empty ones with -1.
		if (spellCount>0)
			for (int i=0;i<spells.length;i++) {
				if (spells[i]==which)
					return;
			}
		spells[spellCount] = which;
		spellCount++;
		if (diag)
			showPopup(new StringBuffer().append("掌握：").append(GameData.spellNames[which]).toString(), 1000);
	}

	public void addEquipment(byte which_equip, boolean update) {
		// Appends to the first free equipment slot; the popup flag announces the gain.
		equipment[equipCount] = which_equip;
		equipCount++;
		if (update)
			showPopup(new StringBuffer().append("得到装备：\n  ").append(GameData.equipNames[which_equip]).toString(), 1000);
	}

	public void addItem(int which, boolean update) {
		int price = getItemPrice(which);
		// A full bag (30 entries) shows a popup and adds nothing.
		if (itemNames.size()>=MAX_BAG) {
			showPopup("物品箱已满！", 500);
		}else {
			// Gold is checked and charged only while the buy list is open; drops, scripts and paid
			// grants add items free.
			if (player.gold-price<0&&state==SYS_MENU_BUY) {
				showNotice("金币不足！",500,(byte) 0);
			}else {
				itemNames.addElement(String.valueOf(which));
				if (state==SYS_MENU_BUY) player.gold-=price;
			}
		}
		if (update)
			showPopup(new StringBuffer().append("得到：").append(GameData.itemLabels[which]).toString(), 800);
	}

	public void showLoading(String targetNmid) {
		// Shows a 4-second "entering" notice and the loading screen, whose dots grow in tick.
		sceneName = targetNmid; loadingTick = 0;
		loadingDots = new String(".");
		showNotice(new StringBuffer().append("进入").append(sceneName).toString(),4000,(byte)1);
		state = STATE_LOADING;
	}

	private void endBattle() {
		// A defeated player revives with a tenth of max HP, loses half the gold and goes back to
		// the title screen.
		if (player.hp<=0) {
			player.hp = player.maxHp/10;
			player.gold = player.gold/2;
			endGame(0);
			return;
		}
		// A wandering enemy is turned to the player's facing once the battle ends.
		if (getNpc(targetNpcId).wandering) {
			if (getNpc(targetNpcId).facing==player.facing) getNpc(targetNpcId).turnTo(player.facing);
			else getNpc(targetNpcId).setDirection(player.facing);
		}
		state = MAIN_MENU;
	}

	//backtoprevious
	public void restorePosition() {
		// Puts back the position saved by loadGame only once, since restoring is cleared here;
		// held keys and the notice are cleared either way.
		if (restoring) {
			restoring = false;
			mapOffsetX = savedOffsetX;
			mapOffsetY = savedOffsetY;
			player.mapX = savedPlayerX;
			player.mapY = savedPlayerY;
			player.screenX = savedScreenX;
			player.screenY = savedScreenY;
			player.facing = savedFacing;
		}

		rightKey = false;
		leftKey = false;
		downKey = false;
		upKey = false;
		starKey = false;
		noticeVisible = false;
		state = MAIN_MENU;
	}

	//各变量设置
	public void initVariables() {
		// Variable.spt runs at once by calling runScriptStep until the script is idle, so it must
		// not contain lines that pause it (state 4), or this loop never ends.
		variables = new Vector();
		scriptLines = new Vector();

		loadScript(iApp.resources, "/Variable.spt");
		scriptState = 3;
		while (scriptState!=5) runScriptStep();
	}

	public final void addScriptLine(String string) {
		scriptLines.addElement(string);
	}

	//获得行命令个数
	public int scriptLineCount() {
		return scriptLines.size();
	}

	/** Clear method for resetting script handler. */
	public void clearScript() {
		// Stops the running script and empties its lines.
		setScriptState(5);
		scriptLines.removeAllElements(); System.gc();
	}

	/** Used internally to load a script from an external resource. */
	public final boolean loadScript(ResourcePack lc, String path)
	{
		scriptState = 4; System.gc();
		if (path==null) {
			return false;
		}
		if (path.trim().length()<=0) {
			return false;
		}
		currentScript = path;
		// Appending '\r' ends the last line, so text without a trailing break is still stored.
		String buffer = new StringBuffer().append(lc.loadText(path)).append('\r').toString();
		int startIndex = 0;
		scriptLine = 0;
		scriptLines.removeAllElements();
		for (int lineBreakIndex=0;lineBreakIndex<buffer.length();lineBreakIndex++) {
			if (buffer.charAt(lineBreakIndex)=='\r') {
				String temp_string = new String(buffer.substring(startIndex, lineBreakIndex).trim());
				// The next piece starts at this '\r'; the trim on the next substring removes it.
				startIndex = lineBreakIndex;
				if (temp_string.trim().length()>0)//only add if there is data
					scriptLines.addElement(temp_string);
			}
		}
		System.gc();
		scriptState = 3;
		return true;
	}

	public final int commandCode(String t) {
		return t.charAt(0);
	}

	/** Execute one script line; the first character selects the command. */
	public final boolean executeLine(String line) {
		// Dispatches on the first character. Arguments follow it comma-separated, and position 1
		// is the first, read by getArg, getIntArg and getBoolArg.
		switch (commandCode(line))
		{
			case '0':
				// '0' column, row: places the player at that tile, scrolling the map to match.
				placePlayer(getIntArg(line,1),getIntArg(line,2));
				break;
			case '1':
				// '1' speaker, text, position: opens a talk dialog and pauses the script.
				showTalk(getArg(line,1),getArg(line,2),getIntArg(line,3));
				break;
			case '2':
				endGame(getIntArg(line,1));
				break;
			case '3':
				loadMap(getArg(line,1),getArg(line,2));
				break;
			case '4':
				{
					String text = getArg(line,1);
					int duration = getIntArg(line,2);
					popupBlackout = getBoolArg(line,3);
					// A popup with no duration or 0 lasts 1000 ms; the third argument "true"
					// blacks out the map behind it.
					if (duration<=0) duration = 1000;
					showPopup(text,duration);
				}
				break;
			case '5':
				addGold(getIntArg(line,1),true);
				break;
			case '6':
				{
					// '6' path: records the level for saves and switches to another script.
					currentMapScript = levelName;
					String path = getArg(line,1);
					scriptState = 5;
					loadScript(loader,path);
					// loadScript reset scriptLine to 0, and runScriptStep adds 1 after this line
					// returns, so -1 makes the new script's first line run next.
					scriptLine = -1;
				}
				break;
			case '7':
				{
					String name = getArg(line,1);
					int value = getIntArg(line,2);
					// '7' name, value: declares a variable only if it does not exist yet.
					if (findVariable(name)==-1) {
						ScriptVariable var = new ScriptVariable();
						var.name = name;
						var.value = value;
						variables.addElement(var);
					}
				}
				break;
			case '8':
				{
					String name = getArg(line,1);
					int value = getIntArg(line,2);
					String op = getArg(line,3);
					if (findVariable(name)==-1) break;
					ScriptVariable var = (ScriptVariable) variables.elementAt(findVariable(name));
					if (op!=null) {
						if (op.trim().length()>0) {
							// '8' name, value, op: op '*', '+', '-' or '/' combines with the
							// current value, and anything else, or no op, assigns. "8gold,3,*"
							// triples gold.
							switch ((byte) op.charAt(0)) {
								case '*': var.value *= value; break;
								case '+': var.value += value; break;
								case '-': var.value -= value; break;
								case '/': var.value /= value; break;
								default: var.value = value; break;
							}
							break;
						}
						var.value = value;
						break;
					}
					var.value = value;
				}
				break;
			case '9':
				{
					String condition = getArg(line,1);
					String label = getArg(line,2);
					// '9' condition, label: jumps only when the condition holds; ':' label jumps
					// always. runScriptStep adds 1 after the jump, so execution continues on the
					// line after the label.
					if (evaluateCondition(condition)) gotoLabel(label);
				}
				break;
			case ':':
				// ':' jumps to the line "label:" unconditionally.
				gotoLabel(getArg(line,1));
				break;
			case ';':
				// ';' ends the script: it goes idle and scriptLine moves past the last line.
				scriptState = 5;
				scriptLine = scriptLines.size();
				break;
			case '<':
				{
					String npd_page = new StringBuffer().append("/").append(getArg(line,1)).append(".r").toString();
					int direction = parseDirection(getArg(line,2).toLowerCase());
					int x = getIntArg(line,3);
					int y = getIntArg(line,4);
					int w1 = getIntArg(line,5);
					int h1 = getIntArg(line,6);
					if (w1>0&&h1>0) {
						// '<' adds an actor from "/name.r" at a tile, with optional random spread
						// w, h. nextInt can be negative, so the spread runs from -(w-1) to w-1.
						addNpc(npd_page, direction, x + iApp.random.nextInt()%w1, y + iApp.random.nextInt()%h1);
						break;
					}
					addNpc(npd_page, direction, x, y);
				}
				break;
			case '=':
				startScroll(getIntArg(line,1),getIntArg(line,2),getIntArg(line,3));
				break;
			case '>':
				player.setDirection(parseDirection(getArg(line,1).toLowerCase()));
				break;
			case '?':
				// '?' layer, x, y, value: writes one cell byte through setTile.
				setTile(getIntArg(line,1),getIntArg(line,2),getIntArg(line,3),getIntArg(line,4));
				break;
			case '@':
				removeNpc(getIntArg(line,1));
				break;
			case 'A':
				{
					int id = getIntArg(line,1);
					String dir = getArg(line,2).toLowerCase();
					getNpc(id).facing = (byte) parseDirection(dir);
				}
				break;
			case 'B':
				{
					int id = getIntArg(line,1);
					int direction = parseDirection(getArg(line,2).toLowerCase());
					int steps = getIntArg(line,3);
					// 'B' id, direction, steps moves an actor by id; 'Y' does the same by name,
					// and 'F' moves the player opposite to the given direction.
					movingNpcId = id;
					startScriptedMove(direction, steps);
				}
				break;
			case 'C':
				{
					int id = getIntArg(line,1);
					boolean wander = getBoolArg(line,2);
					getNpc(id).wandering = wander;
				}
				break;
			case 'D':
				startBattle(getArg(line,1));
				break;
			case 'E':
				removeCurrentNpc();
				break;
			case 'F':
				{
					// 'F' direction, steps: moves the player the opposite way for the given tiles.
					int direction = oppositeDirection(parseDirection(getArg(line,1).toLowerCase()));
					int steps = getIntArg(line,2);
					movingNpcId = 0;
					startScriptedMove(direction, steps);
				}
				break;
			case 'G':
				openShop(getIntArg(line,1),getIntArg(line,2));
				break;
			case 'H':
				showLoading(getArg(line,1));
				break;
			case 'I':
				restorePosition();
				break;
			case 'K':
				{
					int id = getIntArg(line,1);
					String script = getArg(line,2);
					getNpc(id).defeatScript = script;
				}
				break;
			case 'L':
				{
					int id = getIntArg(line,1);
					String script = getArg(line,2);
					getNpc(id).eventScript = script.trim();
				}
				break;
			case 'M':
				loadLevel(getArg(line,1));
				break;
			case 'N':
				castLearnSpell((byte) getIntArg(line,1), true);
				break;
			case 'O':
				addEquipment((byte) getIntArg(line,1), true);
				break;
			case 'P':
				addItem(getIntArg(line,1),true);
				break;
			case 'Q':
				showNotice(getArg(line,1),getIntArg(line,2),(byte) getIntArg(line,3));
				break;
			case 'R':
				addNoRepeatTile(getIntArg(line,1),getIntArg(line,2));
				break;
			case 'S':
				clearTrigger(getIntArg(line,1),getIntArg(line,2));
				break;
			case 'T':
				{
					String music = getArg(line,1);
					int loops = getIntArg(line,2);
					// 'T' file, loops: a loop count of 0 is played once.
					if (loops==0) loops = 1;
					iApp.screen.playMusic(music, loops);
				}
				break;
			case 'U':
				saveGame();
				break;
			case 'V':
				restoreHp(player.maxHp);
				restoreMp(player.maxMp);
				break;
			case 'X':
				{
					// 'X' name: stops that actor wandering; unknown names are ignored.
					int index = indexOfNpc(findNpcIdByName(getArg(line,1)));
					if (index>=0) ((Actor) actors.elementAt(index)).wandering = false;
				}
				break;
			case 'Y':
				{
					String npcName = getArg(line,1);
					int direction = parseDirection(getArg(line,2).toLowerCase());
					int steps = getIntArg(line,3);
					int id = findNpcIdByName(npcName);
					if (id>=0) {
						movingNpcId = id;
						startScriptedMove(direction, steps);
					}
				}
				break;
			case 'Z':
				{
					String npcName = getArg(line,1);
					String script = getArg(line,2);
					int index = indexOfNpc(findNpcIdByName(npcName));
					if (index>=0) ((Actor) actors.elementAt(index)).defeatScript = script;
				}
				break;
			case '[':
				{
					String name = getArg(line,1);
					int range = getIntArg(line,2);
					// '[' name, range: sets the variable to a random 0 to range-1 if it exists.
					if (findVariable(name)==-1) break;
					((ScriptVariable) variables.elementAt(findVariable(name))).value = Math.abs(iApp.random.nextInt()%range);
				}
				break;
			case '\\':
				{
					int index = getIntArg(line,1);
					int element = getIntArg(line,2);
					// '\\' uses a vector index, not an id. A positive element is stored and its
					// name appended to the actor's name; otherwise a random element 1-5 is set
					// with no name tag.
					if (index>0) {
						Actor npc = (Actor) actors.elementAt(index);
						if (element>0) {
							npc.element = element;
							npc.name = new StringBuffer().append(npc.name).append("[").append(GameData.elementNames[npc.element-1]).append("]").toString();
							break;
						}
						// No element given, so a random element 1 to 5 is stored without changing
						// the name.
						npc.element = Math.abs(iApp.random.nextInt())%5+1;
					}
				}
				break;
			case ']':
				levelUp();
				break;
			case '^':
				{
					int lp = getIntArg(line,1);
					int exp = getIntArg(line,2);
					int atk = getIntArg(line,3);
					int def = getIntArg(line,4);
					int hp = getIntArg(line,5);
					int mp = getIntArg(line,6);
					// '^' level, exp, attack, defence, hp, mp: each value above 0 overwrites the
					// stat, and hp and mp also fill the current values.
					if (lp>0) player.level = lp;
					if (exp>0) player.exp = exp;
					if (atk>0) player.attack = atk;
					if (def>0) player.defense = def;
					if (hp>0) player.maxHp = player.hp = hp;
					if (mp>0) player.maxMp = player.mp = mp;
				}
				break;
			case '_':
				GameScreen.resetState();
				break;
			case '`':
				{
					// '`' shows a form with two commands whose presses arrive in commandAction.
					Form form = new Form("新建角色");
					menuGroup = new ChoiceGroup("选择您的连接！！", Choice.EXCLUSIVE);
					menuGroup.append("移动", null);
					menuGroup.append("联通", null);
					form.append(menuGroup);
					form.append(new TextField("输入玩家名称","",10, TextField.ANY));
					form.append("点击排名将获得系统战绩评估并有机会获得神秘礼品，资费1.0元；点击复活人物将在原地满血复活，资费1.0元。");
					rankCommand = new Command("排名", Command.OK, 1);
					reviveCommand = new Command("复活", Command.BACK, 1);
					form.addCommand(rankCommand);
					form.addCommand(reviveCommand);
					form.setCommandListener(this);
					iApp.display.setCurrent(form);
				}
				break;
			default:
				break;
		}
		return true;
	}

	public int parseDirection(String dir) {
		// Letters l, r, d, u map to 2, 4, 1, 3; anything else gives 1.
		int ret = 1;
		if (dir.compareTo("l")==0) ret = 2;
		else if (dir.compareTo("r")==0) ret = 4;
		else if (dir.compareTo("d")==0) ret = 1;
		else if (dir.compareTo("u")==0) ret = 3;
		return ret;
	}

	public int oppositeDirection(int nd) {
		switch (nd) {
		case 1: return 3;
		case 2: return 4;
		case 3: return 1;
		case 4: return 2;
		}
		return 1;
	}

	/** Evaluate "variable<op>number" with op one of < = > !. */
	public final boolean evaluateCondition(String s) {
		// The operator is the first of '<', '=', '>', '!' found in that order, so "gold>100"
		// compares the variable gold with 100 and "flag!1" tests not-equal.
		String[] ops = {"<", "=", ">", "!"};
		int opIndex = 0;
		int pos = 0;
		for (int i=0;i<ops.length;i++) {
			pos = s.indexOf(ops[i]);
			if (pos>=0) {
				opIndex = i;
				break;
			}
		}
		// A condition with no operator is false; an unknown variable reads as 0.
		if (pos<0) return false;
		int left = getVariableValue(s.substring(0, pos));
		// The text after the operator is parsed as the number to compare with.
		int right = TextUtil.parseInt(s.substring(pos+1, s.length()));
		switch (opIndex) {
			case 0: return left < right;
			case 1: return left == right;
			case 2: return left > right;
			case 3: return left != right;
		}
		return true;
	}

	/** Jump to the line holding "label:". */
	public final void gotoLabel(String label) {
		// Matches a whole line equal to "label:" ignoring case; with no match scriptLine is
		// unchanged and the script just goes on.
		for (int i=0;i<scriptLines.size();i++) {
			String current = ((String) scriptLines.elementAt(i)).toLowerCase();
			label = label.toLowerCase();
			if (current.compareTo(new StringBuffer().append(label).append(":").toString())==0) {
				scriptLine = i;
				break;
			}
		}
	}

	/** Index of the named variable, or -1. */
	public final int findVariable(String name) {
		// Case-insensitive name search; returns the position in variables or -1.
		for (int i=0;i<variables.size();i++) {
			if ((((ScriptVariable) variables.elementAt(i)).name.toLowerCase()).compareTo(name.toLowerCase())==0) {
				return i;
			}
		}
		return -1;
	}

	public final int getVariableValue(String line) {
		for (int i=0;i<variables.size();i++) {
			ScriptVariable avar = (ScriptVariable) variables.elementAt(i);
			if (avar.name.toLowerCase().compareTo(line.toLowerCase())==0) {
				return avar.value;
			}
		}
		// Unknown variables read as 0.
		return 0;
	}

	/** Split up label. */
	public final String stripLabel(String line) {
		// Returns the trimmed text before the first '('.
		return TextUtil.getToken(line,1,"(").trim();
	}

	/** Returns the comma separated argument at the given position. */
	public final String getArg(String s, int base) {
		try {
			// Drops the command character. An argument string that is empty after trimming gives
			// null for every position.
			String d = new String(s.substring(1, s.length()).trim());
			if (d.length()<=0) return null;
			// A trailing comma is appended so the last argument is terminated like the others; any
			// error gives null.
			return TextUtil.getToken(new StringBuffer().append(d).append(",").toString(),base,",");
		}catch (Exception e) {
			return null;
		}
	}

	public final boolean getBoolArg(String s, int p) {
		if (getArg(s, p)!=null) {
			try {
				// Only "true", in any case, gives true; a missing or other value gives false.
				if (getArg(s, p).toLowerCase().compareTo("true")!=0) return false;
				return true;
			}catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public final int getIntArg(String s, int p) {
		if (getArg(s, p)!=null) {
			try {
				// Missing or unparsable arguments give 0.
				return TextUtil.parseInt(getArg(s, p));
			}catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	public final void runScriptStep() {
		// Runs one line only in state 3. When the lines run out, the script goes idle and its
		// lines are cleared.
		if (scriptState == 3) {
			if (scriptLine < scriptLines.size() && scriptLines.size() > 0) {
				executeLine((String) scriptLines.elementAt(scriptLine));
				// The increment runs even when the line paused the script, so on resume execution
				// continues at the next line.
				scriptLine++;
			} else {
				scriptState = 5;
				scriptLines.removeAllElements();
			}
		}
	}

	public void setScriptState(int s) {
		scriptState = s;
	}

	public void createParticles(int x, int y) {
		// Twenty particles start within 4 pixels of (x, y), with velocities between -1799 and
		// 1801, life 1000 and decay 0 to 120 in steps of 5.
		particles = new Particle[20];
		for (int i=0;i<particles.length;i++) {
			particles[i]=new Particle();
			// nextInt can be negative, so the start offset runs from -4 to +4.
			particles[i].x = iApp.random.nextInt()%5+x;
			particles[i].y = iApp.random.nextInt()%5+y;
			particles[i].vx = (iApp.random.nextInt()%10)*200+1;
			particles[i].vy = (iApp.random.nextInt()%10)*200+1;
			particles[i].gravity = 50;
			particles[i].life = 1000;
			// Decay is a multiple of 5 from 0 to 120.
			particles[i].decay = 5*(Math.abs(iApp.random.nextInt())%25);
		}
	}

	public void updateParticles() {
		if (particles!=null&&particles.length>0) {
			for (int i=0;i<particles.length;i++) {
				if (particles[i]!=null&&particles[i].life>0) {
					// Velocity is stored scaled: x moves vx/200 and y moves vy/100 per update, so
					// vx 1801 moves 9 pixels. Gravity adds 50 divided by a random 1-19.
					particles[i].x += particles[i].vx/200;
					particles[i].y += particles[i].vy/100;
					int yt = (Math.abs(iApp.random.nextInt())+1)%20;
					if (yt==0) yt=1;
					particles[i].vy += particles[i].gravity/yt;
					// Life drops by decay/100, so decays below 100 never reduce it; particles die
					// only by leaving the screen.
					particles[i].life -= particles[i].decay/100;
					if (particles[i].x<=0||particles[i].x>=iApp.screenWidth) particles[i].life = 0;
					if (particles[i].y<=0||particles[i].y>=iApp.screenHeight) particles[i].life = 0;
				}
			}
		}
	}

	public void drawParticles(Graphics graphics, Image particleImage) {
		// Only living particles are drawn, with the top-left anchor.
		if (particles==null) return;
		for (int i=0;i<particles.length;i++) {
			if (particles[i]!=null&&particles[i].life>0) {
				graphics.drawImage(particleImage, particles[i].x, particles[i].y, 20);
			}
		}
	}

	/**
	 * This function draws the given tile into the graphics context start at the (x,y) location.
	 */
	public static void drawTiledImage(Graphics graphics, Image img, int x, int y, int tile, int tileWidth, int tileHeight, int columns) {
		graphics.setColor(0);
		// Clips to the tile's cell and shifts the sheet so tile number `tile` lands in it. Tile 5
		// in a 4-column sheet of 16-pixel tiles shifts the sheet by (16, 16). 0x10|4 is
		// Graphics.TOP|LEFT.
		graphics.setClip(x, y, tileWidth, tileHeight);
		graphics.drawImage(img, x-tile%columns*tileWidth, y-(tile/columns)*tileHeight, 0x10 | 4);
		graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
	}

	/**
	 * Exit form; commandAction quits on either of its commands.
	 */
	public void showExitMenu() {
		Form form = new Form("是否退出游戏？");
		menuGroup = new ChoiceGroup("选择您的连接！！", Choice.EXCLUSIVE);
		menuGroup.append("移动", null);
		menuGroup.append("联通", null);
		form.append(menuGroup);
		form.append("点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1.0元。");
		rankExitCommand = new Command("排名", Command.OK, 1);
		cancelCommand = new Command("取消", Command.EXIT, 1);
		form.addCommand(rankExitCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		iApp.display.setCurrent(form);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Commands are matched by identity with the current fields. Ranking ends the game whether
		// the message is sent or not.
		if(rankCommand == command){
			if(iApp.screen.sendSms(accountId, new StringBuffer().append("301010WR060650").append(player.exp).append("i0i0").toString())){
				endGame(0);
				iApp.display.setCurrent(iApp.screen);
			}
			else{
				endGame(0);
				iApp.display.setCurrent(iApp.screen);
			}
		}
		else if(reviveCommand == command){
			// Revive restores full HP only when sending succeeds; otherwise the game goes back to
			// the title.
			if(iApp.screen.sendSms(accountId, "301010WR030650 revive,got revive，get full HP，continue!")){
				player.hp = player.maxHp;
				iApp.display.setCurrent(iApp.screen);
			}
			else{
				endGame(0);
				iApp.display.setCurrent(iApp.screen);
			}
		}
		else if(command == rankExitCommand){
			// Both exit commands quit; the ranking one first tries to send a message with the
			// experience value.
			if(iApp.screen.sendSms(accountId, new StringBuffer().append("301010WR060650 ").append(player.exp).append("i0i0").toString()))
			{
				iApp.quit();
				iApp.display.setCurrent(iApp.screen);
			}
			else{
				iApp.quit();
				iApp.display.setCurrent(iApp.screen);
			}
		}
		else if(command == cancelCommand){
			iApp.quit();
			iApp.display.setCurrent(iApp.screen);
		}
	}
}
