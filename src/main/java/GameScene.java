/*
 * Runs one tile-map role-playing scene: it loads pak archives and maps, interprets line-based
 * script files, turns key presses into field movement and menus, plays turn-based battles as
 * chains of timed events, keeps the hero's bag, equipment and spells, and writes or reads one save
 * record. Each frame, update() runs at most one script line through runScriptStep, then the work
 * of the current mode, then updateEvent, and paintScene draws whatever that mode needs. Two
 * numbers steer everything: mode picks the screen and how keys are handled, and scriptState
 * decides whether scripts run (3), wait for a screen to finish (4), or are done so the player may
 * move and interact (5). The static actors list is shared state whose first entry is the hero
 * after loadMap, and loadMap, loadTileset and pak scripts all read from pakFile, which loadPak
 * opens.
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
 * Acts as the listener for every Menu it creates and for the LCDUI forms, so onMenuEvent tells
 * menus apart by comparing the sender with each menu field, and commandAction compares commands by
 * identity.
 */
public class GameScene implements SelectionListener, CommandListener {

    /**
     * The open archive that map, tileset, sprite and pak script reads go through; loadPak replaces
     * it and exitToTitle drops its data.
     */
    static PakFile pakFile;
    /**
     * Number of filled slots in imageKeys and imageCache; loadFrames appends at this index and
     * clearCaches sets it back to 0.
     */
    static byte loadedCount;
    /**
     * Slot count of the sprite cache. loadFrames does no bound check, so at most this many
     * distinct names may be loaded between two clearCaches calls.
     */
    static byte cacheSize = 6;
    static String imageKeys[] = new String[cacheSize];
    /**
     * Each slot holds the frame array that MainCanvas.splitFrames returned for the name at the
     * same index of imageKeys; the placeholder inner array of length 1 is replaced on the first
     * load.
     */
    static Image imageCache[][] = new Image[cacheSize][1];
    byte tempByte;
    /**
     * Screen modes held in mode. MODE_3 and MODE_4 are also passed to setRunState, where 3 lets
     * runScriptStep execute lines and 4 holds the script until a page, timed message, walk, scroll
     * or load finishes.
     */
    final static byte MODE_3 = 3, MODE_1 = 1, MODE_2 = 2, MODE_4 = 4,
            MODE_11 = 11, MODE_12 = 12, MODE_13 = 13, MODE_14 = 14,
            MODE_15 = 15, MODE_16 = 16, MODE_17 = 17, MODE_18 = 18,
            MODE_19 = 19, MODE_90 = 90, MODE_91 = 91, MODE_92 = 92,
            MODE_20 = 20, MODE_21 = 21, MODE_22 = 22, MODE_23 = 23,
            MODE_24 = 24, MODE_25 = 25, MODE_26 = 26, MODE_28 = 28,
            MODE_29 = 29, MODE_30 = 30, MODE_31 = 31, MODE_32 = 32,
            MODE_33 = 33, MODE_34 = 34, MODE_35 = 35, MODE_36 = 36,
            MODE_38 = 38, MODE_37 = 37;
    /**
     * Set by openShop to a value from 1 to 4 and read in onMenuEvent to choose which buy list the
     * shop's first option opens.
     */
    public static int shopType;
    /**
     * commandAction matches commands by identity; command 96 replaces these two with its own pair,
     * so the form built there is the one whose commands reach the primary and secondary branches.
     */
    Command primaryCmd = new Command("确定", Command.OK, 0),
            secondaryCmd = new Command("返回", Command.BACK, 0),
            rankCmd, cancelCmd;
    ChoiceGroup netChoice;
    /**
     * Current screen mode; onKeyPressed, update and paintScene each switch on it. It starts as the
     * loading mode and changes when resetState, a closed page or an expired message sets MODE_11.
     */
    byte mode = MODE_13;
    /**
     * Records where the item menu was opened: MODE_24 for the field or MODE_19 for battle. After a
     * use is confirmed, mode returns to this value, and a use in battle hands the enemy a turn.
     */
    byte useContext;
    static int textColor = 0xffffff;
    /**
     * Battle and scroll animation steps. startEvent sets one up, updateEvent advances it once per
     * frame, and endEvent finishes it and usually starts the next, so one attack plays as the
     * chain 52, 53, 54, 55.
     */
    final static byte EVENT_50 = 50, EVENT_51 = 51, EVENT_52 = 52,
            EVENT_53 = 53, EVENT_54 = 54, EVENT_55 = 55, EVENT_56 = 56,
            EVENT_57 = 57, EVENT_58 = 58;
    /**
     * The event updateEvent is advancing; endEvent sets it to -1.
     */
    static int eventType;
    /**
     * Per-event frame counters: dialogSlide for the battle opening, hitShake for 52, enemyShake
     * for 53, fadeCount for 54, hurtCount for 55, effectStep for spell effects and blinkCount for
     * 57.
     */
    byte dialogSlide, hitShake, enemyShake, fadeCount, hurtCount, effectStep, blinkCount;
    /**
     * Drawing flags read by paintHud to choose the hero and enemy poses and to decide whether a
     * spell or special effect is playing.
     */
    boolean showHeroHit, showEnemyHit, healFx, hurtFx, showSpecialFx, showMagicFx;
    /**
     * Battle numbers from calcBattleStats. damageToEnemy is applied in endEvent for 53 and
     * damageToHero in endEvent for 55; castSpellId picks the effect that paintHud animates.
     */
    int heroAttack, heroDefense, enemyAttack, enemyDefense, damageToHero, damageToEnemy, castSpellId;
    Image tileImages[];
    Image tileset;
    /**
     * Layer 0 of the whole map, drawn once by loadMap; paintScene blits it at (viewX, viewY) and
     * draws layer 1 over it every frame.
     */
    Image mapImage;
    static Hero hero;
    /**
     * All actors on the map. loadMap empties it and adds the hero first, so index 0 is the hero.
     * NPC ids from addNpc are separate from list positions, and indexOfNpc maps an id to its
     * position.
     */
    static Vector actors = new Vector();
    String reservedName = null;
    byte layerCount = 2;
    /**
     * Pixel offset of the map against the screen. It stays at 0 or below, so the first visible
     * tile column is |viewX| / mapTileW.
     */
    int viewX, viewY;
    /**
     * Set in loadMap to the script name that was running when the map loaded; saveGame stores it
     * and loadGame queues that script again.
     */
    String mapPakName;
    /**
     * Parallel arrays from the map file: eventIds holds tile indices (row * mapCols + col) and
     * eventNames holds the script run when the hero enters or faces that tile. A null name marks
     * an event removed by clearEvent.
     */
    String eventNames[];
    int eventIds[];
    /**
     * Start of the map data in mapData. loadMap sets it to 0, and every tile access adds 4 to it
     * to skip the header bytes.
     */
    int dataOffset;
    /**
     * Map size in tiles and tile size in pixels, read from the map header. mapColsVisible and
     * mapRowsVisible are how many whole tiles fit on screen, capped at the map size.
     */
    int mapCols, mapRows, mapTileW, mapTileH, mapColsVisible, mapRowsVisible;
    /**
     * Held-key flags set on press and cleared on release. handleHeldKeys turns them into one move
     * per frame, and inputLocked drops every press while a scroll runs.
     */
    boolean upHeld, downHeld, leftHeld, rightHeld, inputLocked, starHeld;
    int eventTick;
    /**
     * Gates updateEvent in update and also suppresses update's own repaint, because each event
     * repaints the screen itself.
     */
    boolean eventRunning;
    /**
     * Id of the actor the hero is facing or fighting, set by canMove on contact. Battle code reads
     * it through getNpc, and -1 means none.
     */
    int targetNpcId;
    /**
     * Tile index of the last point canMove probed, or -1. When the hero is stopped by a tile, the
     * fire key runs the event on this tile.
     */
    int blockedTile;
    /**
     * canMove sets this true when a tile stopped the move and leaves it false when another actor
     * or the map edge did; the fire key and autoMove both branch on it.
     */
    boolean blockedByActor;
    /**
     * Flash picture loaded for spell casts (event 58) and freed in endEvent for 54.
     */
    static Image flashImage;
    /**
     * Spell animation frames loaded by castSpell. Slot 0 is the moving sprite and slot 1 the
     * particle image used by spells 5 to 9; endEvent for 58 frees both.
     */
    static Image effectImages[] = new Image[2];
    /**
     * Battle background. While it is null, paintScene draws a red gradient instead.
     */
    static Image sceneBg = null;
    static Image adImage;
    static Image hpImage;
    static Image extraImage;
    /**
     * Read cursor into mapData used by readByte and readBytes while loadMap parses the header and
     * the event table.
     */
    int readPos;
    String sceneName = "游戏";
    /**
     * Dots after the loading text. update adds one every five frames in MODE_13, and enterScene
     * resets it.
     */
    String loadingDots = null;
    int loadingTick;
    /**
     * Counts frames while '*' is held. handleHeldKeys increments it, and every key press in the
     * field clears it.
     */
    int starFrames;
    /**
     * Last name given to loadPak, kept even when that pak was already open; command 54 copies it
     * into savedPakName.
     */
    String pendingPakName = null;
    String reservedText = null;
    Image menuImages[];
    boolean unusedFlag;
    /**
     * Tile the hero's centre was on at the previous moveHero call. An event fires only when this
     * changes, so standing on an event tile does not repeat it.
     */
    int lastTileIdx;
    String tilesetName;
    /**
     * The first markedCount entries of markedPos hold tile indices added by command 82. markPos
     * does no bound check, so at most 10 may be added per map.
     */
    byte markedCount;
    /**
     * Whether the previous tile was marked. Moving from one marked tile onto another marked event
     * tile does not run that tile's script.
     */
    boolean lastMarked;
    int markedPos[] = new int[10];
    /**
     * Pak name written into the save record; loadGame queues a load of it before the saved script.
     */
    String savedPakName;
    /**
     * Name of the open pak. ' ' matches no real name, so resetting the field to it forces the next
     * loadPak to reopen the archive.
     */
    String loadedPakName = new String(" ");
    /**
     * weaponSlot and armorSlot are positions in equipIds, not equipment ids, with -1 meaning
     * empty, and selling equipment shifts them. nextActorId gives each addNpc call a fresh id
     * starting at 1.
     */
    int weaponSlot = -1, armorSlot = -1, nextActorId;
    byte menuCursor;
    /**
     * Set by loadGame so that addNpc keeps NPCs off the saved hero position and resetState
     * (command 73) puts the hero and view back.
     */
    boolean restorePending;
    int savedViewX, savedViewY, savedHeroX, savedHeroY, savedScreenX,
            savedScreenY;
    byte savedDir;
    /**
     * Bag contents as item ids stored as decimal strings, parsed back by getItemId. addItem keeps
     * the bag at BAG_LIMIT entries or fewer.
     */
    static Vector bagItems = new Vector();
    final static int BAG_LIMIT = 30;
    /**
     * Learned spell ids. resetInventory sizes it to 20 and fills it with -1, so learnMagic's
     * whole-array duplicate scan never matches an empty slot.
     */
    static byte magicIds[];
    /**
     * Owned equipment ids. resetInventory sizes it to 30 and addEquip does not check for space, so
     * equipCount must stay below 30.
     */
    static byte equipIds[];
    byte magicCount, equipCount;
    /**
     * nextExp is the experience threshold last passed (see calcNextExp). stepCount is saved and
     * restored, starCount counts '*' presses since the last up key, and shopCount limits the
     * weapon shop list.
     */
    int nextExp, stepCount, starCount, shopCount;
    Menu gameMenu, statusMenu, itemMenu, saveMenu, timedMenu, msgBox,
            spareMenu, battleMenu, skillMenu, buyItemMenu, potionShopMenu,
            sellItemMenu, shopMenu, equipShopMenu, confirmMenu, magicMenu,
            equipMenu, spellMenu, weaponShopMenu, armorShopMenu, sellEquipMenu;
    /**
     * Wrapped lines of the current text page; two are shown at a time, starting at pageStart.
     */
    static String pageLines[];
    String pageTitle;
    /**
     * pageKind 1 draws the page 70 pixels higher, and pageBlink bobs the prompt image. The timed
     * and message fields add iApp.gameScene.frameDelay each frame and compare the total with their
     * duration in milliseconds.
     */
    int pageKind, pageBlink, timedDuration, timedElapsed, msgDuration, msgElapsed;
    boolean msgShowing;
    final int readyCount = 2;
    int pageStart = 0;
    String battleName;
    boolean blackout;
    /**
     * Scripted walk state for MODE_36: moveTotal frames in moveDir for the actor whose id is
     * targetIdx (0 for the hero). targetIdx is set to -1 when the walk ends.
     */
    int moveDir, moveTick, moveTotal, targetIdx;
    static String timedLines[], msgLines[];
    /**
     * Remaining scroll distance for event 50 and the number of pixels moved per frame.
     */
    int scrollX, scrollY, scrollSpeed;
    /**
     * Particles for spells 5 to 9, created by spawnParticles and advanced on each paint by
     * updateParticles.
     */
    Particle particles[];
    int fadeSpeed = 1000;
    /**
     * STAGE_5 matches the idle script state 5, which handleHeldKeys requires before it moves the
     * hero.
     */
    public static final byte STAGE_1 = 1, STAGE_2 = 2, STAGE_3 = 3, STAGE_4 = 4, STAGE_5 = 5;
    /**
     * Index of the next script line runScriptStep will run.
     */
    private static int scriptPos;
    private static Vector scriptLines;
    /**
     * Script variables defined by command 55. saveGame stores only their values, by position, so
     * the variable script must define them in the same order every run.
     */
    public static Vector variables;
    /**
     * 3 runs one line per runScriptStep, 4 waits for a screen to finish, and 5 means no script is
     * running. Movement, talking and tile events only happen at 5.
     */
    public static int scriptState;
    /**
     * Name of the last script file loadScript read; loadMap copies it into mapPakName.
     */
    public static String currentPak;
    /**
     * Bytes of the current map file: a 4-byte header, two bytes per tile (one per layer), then the
     * event table.
     */
    byte mapData[];

    /**
     * Builds the hero, the menus reused across shops and an empty inventory, then runs the
     * variable script to completion. With resume false it queues the start script; with true it
     * restores the save.
     */
    public GameScene(boolean resume) {
        enterScene("游戏");
        hero = new Hero("/rl.r", 0);
        hero.layout = 1;
        initHeroStats();
        adImage = iApp.dataStore.readImage("/ad.i");
        hpImage = iApp.dataStore.readImage("/hp.i");
        menuImages = new Image[5];
        // The confirm, buy-item and potion menus are created once here and reused. The other menus
        // are built each time they open.
        confirmMenu = new Menu(GameData.confirmOptions, 50, 32, 2, 1);
        confirmMenu.title = " ";
        confirmMenu.cellWidth = 66;
        confirmMenu.setListener(this);
        confirmMenu.drawBorder = false;
        buyItemMenu = new Menu(GameData.itemEntries, 1, 18, 5, 1);
        buyItemMenu.cellWidth = 117;
        buyItemMenu.title = " ";
        buyItemMenu.setListener(this);
        potionShopMenu = new Menu(GameData.potionShopNames, 1, 18, 5, 1);
        potionShopMenu.cellWidth = 117;
        potionShopMenu.title = " ";
        potionShopMenu.setListener(this);
        resetInventory();
        mode = MODE_13;
        refreshCanvas();
        // The variables have to exist before loadGame, because loadGame writes saved values into
        // them by index.
        runStartScript();
        if (!resume) {
            loadScript(iApp.dataStore, "/Start.spt");
            // State 3 lets update run the start script, one line per frame.
            setRunState(MODE_3);
            weaponSlot = -1;
            armorSlot = -1;
        } else {
            loadGame();
        }
    }

    // Save layout: variables, view, hero stats, inventory, pak name and current script name.
    public void saveGame() {
        // The old record is deleted only once the new bytes are ready. An exception anywhere below
        // is swallowed, and the saved message is shown only when the record was written.
        SaveStore store = new SaveStore();
        boolean saved = false;
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(bytesOut);
            // Variables are written first, as a count followed by values only; their names are not
            // stored.
            dataOut.writeShort(variables.size());
            for (int i = 0; i < variables.size(); i++) {
                dataOut.writeInt(((Variable) variables.elementAt(i)).value);
            }
            dataOut.writeShort(viewX);
            dataOut.writeShort(viewY);
            dataOut.writeShort(hero.level);
            dataOut.writeInt(hero.exp);
            dataOut.writeInt(hero.gold);
            dataOut.writeInt(nextExp);
            dataOut.writeInt(hero.hp);
            dataOut.writeInt(hero.maxHp);
            dataOut.writeInt(hero.mp);
            dataOut.writeInt(hero.maxMp);
            dataOut.writeInt(hero.attack);
            dataOut.writeInt(hero.defense);
            // Positions are stored as 16-bit shorts, so coordinates must fit in -32768 to 32767.
            dataOut.writeShort(hero.pixelX);
            dataOut.writeShort(hero.pixelY);
            dataOut.writeShort(hero.screenX);
            dataOut.writeShort(hero.screenY);
            dataOut.writeByte(hero.direction);
            dataOut.writeInt(stepCount);
            dataOut.writeByte(magicCount);
            dataOut.writeByte(equipCount);
            dataOut.writeInt(weaponSlot);
            dataOut.writeInt(armorSlot);
            // Bag entries are written as single bytes through parseItemId, so item ids must fit in
            // a byte.
            dataOut.writeShort(bagItems.size());
            for (int i = 0; i < bagItems.size(); i++) {
                dataOut.writeByte(parseItemId((String) bagItems.elementAt(i)));
            }
            // Only the first magicCount and equipCount entries are written; loadGame reads the
            // counts first and then this many ids.
            for (int i = 0; i < magicCount; i++) {
                dataOut.writeByte(magicIds[i]);
            }
            for (int i = 0; i < equipCount; i++) {
                dataOut.writeByte(equipIds[i]);
            }
            // Each name is a one-byte length followed by its bytes. loadGame reads the length back
            // with readByte, so names must stay below 128 bytes.
            dataOut.writeByte(savedPakName.length());
            dataOut.write(savedPakName.getBytes());
            dataOut.writeByte(mapPakName.length());
            dataOut.write(mapPakName.getBytes());
            SaveStore.deleteRecord("S1");
            store.openRecord("S1");
            // A writeRecord result above 0 counts as success and enables the saved message below.
            saved = store.writeRecord(bytesOut.toByteArray()) > 0;
            dataOut.close();
            store.closeRecord();
        } catch (Exception ex) {
        }
        System.gc();
        if (saved) {
            showTimedMsg("游戏已保存", 800);
        }
    }

    /**
     * Empties actors, the hero included, and replaces the image cache. The old arrays are dropped
     * and collected before the new ones are allocated, so both are not held at once.
     */
    public static void clearCaches() {
        actors.removeAllElements();
        imageKeys = null;
        imageCache = null;
        System.gc();
        imageKeys = new String[cacheSize];
        imageCache = new Image[cacheSize][1];
        loadedCount = 0;
    }

    /**
     * Returns the frames for a name, reading and splitting the image only the first time. Names
     * are matched exactly with compareTo, and a hit returns the same array object, so actors that
     * use the same sprite share frames. A miss fills slot loadedCount, which must be below
     * cacheSize.
     */
    public static Image[] loadFrames(PakFile pak, String name, int startX, int frameWidth, int frameHeight) {
        int found = -1;
        for (int i = 0; i < loadedCount; i++) {
            if (name.compareTo(imageKeys[i]) == 0) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            imageKeys[loadedCount] = name;
            Image image = pak.readImage(name);
            imageCache[loadedCount] = MainCanvas.splitFrames(image, startX, frameWidth, frameHeight);
            loadedCount++;
            return imageCache[loadedCount - 1];
        }
        return imageCache[found];
    }

    /**
     * Restores the single save record, reading fields in exactly the order saveGame writes them.
     * Instead of loading the map directly it queues two script lines: an 'M' line that runs
     * loadPak and a '6' line (command 54) that runs the saved script. setRunState(MODE_3) at the
     * end starts them on the next frames.
     */
    public void loadGame() {
        SaveStore store = new SaveStore();
        store.openRecord("S1");
        // With no record the player sees a message, and script running is switched back on with
        // nothing else changed.
        if (store.getRecordCount() <= 0) {
            showMsgBox("游戏没有任何存档数据！", 1000, (byte) 0);
            setRunState(MODE_3);
            store.closeRecord();
            return;
        }
        // clearScriptState stops any running script, and the ' ' pak name makes the queued 'M'
        // line reopen the archive even if it is already loaded.
        clearScriptState();
        loadedPakName = " ";
        enterScene("游戏");
        refreshCanvas();
        try {
            byte bytes[] = store.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(bytes);
            DataInputStream dataIn = new DataInputStream(input);
            short varCount = dataIn.readShort();
            // Values are assigned by position. A save with more values than there are variables
            // throws, and the catch below then leaves the remaining fields unrestored.
            for (int i = 0; i < varCount; i++) {
                Variable variable = (Variable) variables.elementAt(i);
                variable.value = dataIn.readInt();
                System.out.println(variable.name + ":" + variable.value);
            }
            viewX = dataIn.readShort();
            viewY = dataIn.readShort();
            hero.level = dataIn.readShort();
            hero.exp = dataIn.readInt();
            hero.gold = dataIn.readInt();
            nextExp = dataIn.readInt();
            hero.hp = dataIn.readInt();
            hero.maxHp = dataIn.readInt();
            hero.mp = dataIn.readInt();
            hero.maxMp = dataIn.readInt();
            hero.attack = dataIn.readInt();
            hero.defense = dataIn.readInt();
            hero.pixelX = dataIn.readShort();
            hero.pixelY = dataIn.readShort();
            hero.screenX = dataIn.readShort();
            hero.screenY = dataIn.readShort();
            hero.direction = dataIn.readByte();
            stepCount = dataIn.readInt();
            magicCount = dataIn.readByte();
            equipCount = dataIn.readByte();
            weaponSlot = dataIn.readInt();
            armorSlot = dataIn.readInt();
            // The bag is emptied first so that loading replaces it rather than adding to it.
            short itemCount = dataIn.readShort();
            bagItems.removeAllElements();
            for (int i = 0; i < itemCount; i++) {
                bagItems.addElement(intToString(dataIn.readByte()));
            }
            for (int i = 0; i < magicCount; i++) {
                magicIds[i] = dataIn.readByte();
            }
            for (int i = 0; i < equipCount; i++) {
                equipIds[i] = dataIn.readByte();
            }
            byte pakBytes[] = new byte[dataIn.readByte()];
            dataIn.read(pakBytes);
            savedPakName = new String(pakBytes);
            byte scriptBytes[] = new byte[dataIn.readByte()];
            dataIn.read(scriptBytes);
            String scriptName = new String(scriptBytes);
            // The position is kept aside because the queued scripts will run loadMap, which resets
            // the view and the hero. resetState copies these values back while restorePending is
            // set.
            savedViewX = viewX;
            savedViewY = viewY;
            savedHeroX = hero.pixelX;
            savedHeroY = hero.pixelY;
            savedScreenX = hero.screenX;
            savedScreenY = hero.screenY;
            savedDir = hero.direction;
            restorePending = true;
            // With scriptPos at 0 and the line list emptied by clearScriptState, the two added
            // lines form the whole script.
            scriptPos = 0;
            addScriptLine("M" + savedPakName);
            addScriptLine("6" + scriptName);
            dataIn.close();
        } catch (Exception exception) {
        }
        store.closeRecord();
        System.gc();
        setRunState(MODE_3);
    }

    /**
     * Bag entries are decimal strings; parseIntOrZero turns them back into ids for the save, with
     * 0 for text that does not parse.
     */
    public int parseItemId(String name) {
        return TextUtil.parseIntOrZero(name);
    }

    public String intToString(int value) {
        return String.valueOf(value);
    }

    public void initHeroStats() {
        // Seeds nextExp from the starting exp. calcNextExp does not use it until level 2.
        nextExp = hero.exp * 4;
        bagItems.removeAllElements();
    }

    /**
     * This is the threshold for hero.exp. It is 100 at level 1; after that it is the previous
     * threshold times (180 - 3*level - level/10) percent: 100, then 174 at level 2, then 297 at
     * level 3. At level 25, the cap, 9999999 keeps the check from passing.
     */
    public int calcNextExp() {
        if (hero.level >= 25) {
            return 9999999;
        }
        if (hero.level == 1) {
            return 100;
        }
        return nextExp * (180 - hero.level * 3 - hero.level / 10) / 100;
    }

    /**
     * Stats grow by the factor 132 - level - level/10 percent, taken after the level increment:
     * reaching level 2 gives 130%. hp and mp refill to the new caps (maxHp and maxMp). For attack
     * and defense only the part not from equipment is scaled, and the equipped bonus is
     * added back unchanged.
     */
    public void levelUp() {
        if (hero.level >= 25) {
            return;
        }
        // calcNextExp runs before the increment, so nextExp keeps the threshold just passed and
        // the next call scales it. Starting at level 1, 100 is stored, the level becomes 2, and
        // the next threshold is 174.
        nextExp = calcNextExp();
        hero.level++;
        int factor = 132 - hero.level - hero.level / 10;
        hero.maxHp = hero.maxHp * factor / 100;
        hero.hp = hero.maxHp;
        // mp and defense divide by 101 and 102 instead of 100, so they grow a little less. With
        // factor 130, maxHp 200 becomes 260 but maxMp 100 becomes 128.
        hero.maxMp = hero.maxMp * factor / 101;
        hero.mp = hero.maxMp;
        // Example: attack 50 with a 10-point weapon at factor 130 gives (50 - 10) * 130 / 100 + 10
        // = 62.
        hero.attack = (hero.attack - getWeaponAtkBonus()) * factor / 100 + getWeaponAtkBonus();
        hero.defense = (hero.defense - getArmorDefBonus()) * factor / 102 + getArmorDefBonus();
    }

    /**
     * Opens an archive by name unless it is already the loaded one. Scripts are held in state 4
     * during the load and set back to 3 afterwards. The result is always true; a failed open is
     * only printed.
     */
    public boolean loadPak(String name) {
        setRunState(MODE_4);
        pendingPakName = name;
        try {
            if (loadedPakName.compareTo(name) == 0) {
                setRunState(MODE_3);
                return true;
            }
            System.out.println("load pak name :" + name);
            // The tileset, the sprite cache and the old archive are released and collected before
            // the new archive is read.
            releaseTileset();
            clearCaches();
            pakFile = null;
            System.gc();
            loadedPakName = name;
            pakFile = new PakFile(name);
            System.out.println("Pack load success:" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setRunState(MODE_3);
        return true;
    }

    /**
     * Resets the view and empties spells, equipment and bag. magicIds is filled with -1 because
     * learnMagic scans the whole array for duplicates; equipIds needs no fill because only its
     * first equipCount entries are ever read.
     */
    public final void resetInventory() {
        viewY = 0;
        viewX = 0;
        magicIds = new byte[20];
        equipIds = new byte[30];
        magicCount = 0;
        equipCount = 0;
        for (int i = 0; i < magicIds.length; i++) {
            magicIds[i] = -1;
        }
        bagItems.removeAllElements();
    }

    /**
     * First tile column on screen. The guard covers the time before a map sets the tile size.
     * Example: viewX -40 with 16-pixel tiles gives column 2.
     */
    public final int startCol() {
        if (mapTileW <= 0) {
            return 0;
        }
        return Math.abs(viewX) / mapTileW;
    }

    public final int startRow() {
        if (mapTileH <= 0) {
            return 0;
        }
        return Math.abs(viewY) / mapTileH;
    }

    /**
     * Number of columns to draw. One extra column covers a partly visible one, unless the map's
     * right edge sits exactly on the screen's right edge. Example: 20 columns of 16 pixels on a
     * 128-pixel screen line up when viewX is -192.
     */
    public final int colSpan() {
        if (mapCols * mapTileW + viewX == iApp.viewWidth) {
            return mapColsVisible;
        }
        return mapColsVisible + 1;
    }

    /**
     * Same rule as colSpan, applied to rows and the bottom edge.
     */
    public final int rowSpan() {
        if (mapRows * mapTileH + viewY == iApp.viewHeight) {
            return mapRowsVisible;
        }
        return mapRowsVisible + 1;
    }

    /**
     * Layer byte for a tile: a 4-byte header, then two bytes per tile in row order. The absolute
     * value is returned because a negative byte marks a tile that stops movement (see isBlocked)
     * while it draws the same picture; -5 and 5 both draw frame 4.
     */
    public final byte tileAt(int col, int row, int layer) {
        return (byte) Math.abs(mapData[dataOffset + (mapCols * row + col) * 2 + layer + 4]);
    }

    /**
     * Same lookup as tileAt for a tile given as its index (row * mapCols + col).
     */
    public final byte tileFlag(int index, int layer) {
        return (byte) Math.abs(mapData[dataOffset + index * 2 + layer + 4]);
    }

    /**
     * Reads one byte at readPos and advances the cursor. Bytes are signed, so header values above
     * 127 read as negative.
     */
    public byte readByte() {
        byte value = mapData[readPos];
        readPos++;
        return value;
    }

    /**
     * Fills buf from readPos onward and advances the cursor by buf.length.
     */
    public void readBytes(byte[] buf) {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = mapData[readPos];
            readPos++;
        }
    }

    /**
     * Parses a map file from the open pak, rebuilds the actor list with only the hero, and renders
     * layer 0 into mapImage. Scripts wait in state 4 until the end. Layer bytes are not copied:
     * tileAt, isBlocked and setTile work on mapData in place, so the skip below only moves readPos
     * on to the event table.
     */
    public boolean loadMap(String pakName, String tilesetArg) {
        setRunState(MODE_4);
        viewY = 0;
        viewX = 0;
        // currentPak here is the script that issued the load, kept so that a save can run it
        // again.
        mapPakName = currentPak;
        eventNames = null;
        clearCaches();
        System.gc();
        markedCount = 0;
        nextActorId = 0;
        // After clearCaches the hero goes back in as the first actor, which the i == 0 test in
        // canMove relies on.
        actors.addElement(hero);
        hero.reset();
        try {
            mapData = pakFile.readBytes(pakName);
            dataOffset = 0;
            readPos = 0;
            // Header: column count, row count, tile width and tile height, one signed byte each.
            mapCols = readByte();
            mapRows = readByte();
            mapTileW = readByte();
            mapTileH = readByte();
            // Skips the tile bytes; for a 20 by 15 map with 2 layers that is 600 bytes.
            readPos += mapCols * mapRows * layerCount;
            byte eventCount = readByte();
            eventNames = new String[eventCount];
            eventIds = new int[eventCount];
            int index = 0;
            for (int i = 0; i < eventCount; i++) {
                // Event tile index as a big-endian 16-bit value, with the low byte masked to stay
                // unsigned. Bytes 0x01 and 0x2C give 300, which on a 20-column map is row 15,
                // column 0.
                int id = readByte() << 8 | readByte() & 0xff;
                byte nameLen = readByte();
                eventIds[index] = id;
                // The name bytes become a String in the platform's default encoding and name a
                // script in the pak.
                String evName = new String(mapData, readPos, nameLen);
                readPos += nameLen;
                eventNames[index] = evName;
                index++;
            }
        } catch (Exception e) {
        }
        this.tilesetName = tilesetArg;
        System.out.println(pakName + "___" + tilesetArg + ":" + pakFile.getLength(tilesetArg));
        loadTileset(tilesetArg);
        // Visible tile counts are capped at the map size, so colSpan and rowSpan stay within small
        // maps. mapTileW and mapTileH must be nonzero here.
        mapColsVisible = iApp.viewWidth / mapTileW;
        mapRowsVisible = iApp.viewHeight / mapTileH;
        if (mapCols < mapColsVisible) {
            mapColsVisible = mapCols;
        }
        if (mapRows < mapRowsVisible) {
            mapRowsVisible = mapRows;
        }
        mapImage = null;
        System.gc();
        // viewX and viewY are 0 from the top of this method, so tiles land at their map positions.
        // Tile value v draws frame v - 1 of the tileset, and 0 leaves a black cell.
        mapImage = Image.createImage(mapTileW * mapCols, mapTileH * mapRows);
        Graphics g = mapImage.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if (tileAt(col, row, 0) != 0) {
                    g.setColor(0x000000);
                    drawFrame(g, tileset, col * mapTileW + viewX, row * mapTileH + viewY,
                            tileAt(col, row, 0) - 1, mapTileW, mapTileH, tileset.getWidth() / mapTileW);
                } else {
                    g.setColor(0x000000);
                    g.fillRect(col * mapTileW, row * mapTileH,
                            mapTileW, mapTileH);
                }
            }
        }
        setRunState(MODE_3);
        return true;
    }

    public void releaseTileset() {
        tileImages = null;
        tileset = null;
        System.gc();
    }

    /**
     * tileImages holds the tileset cut into tile-sized frames, while tileset keeps the whole sheet
     * that drawFrame clips from. The old set is released first so the two do not sit in memory at
     * once.
     */
    public void loadTileset(String name) {
        System.gc();
        releaseTileset();
        Image image = pakFile.readImage(name);
        tileImages = MainCanvas.splitFrames(image, 0, mapTileW, mapTileH);
        tileset = image;
    }

    /**
     * Returns the event slot for a tile index, or -1. Cleared events with a null name are skipped,
     * and the first live match wins.
     */
    public int findEventAt(int tile) {
        for (int i = 0; i < eventIds.length; i++) {
            if (tile == eventIds[i] && eventNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Routes a key press by mode. Menu modes pass the key to their menu, whose selections come
     * back through onMenuEvent; this method only handles going back, description titles and
     * opening the confirm menu. The confirm menu's title string is the only record of which action
     * is pending, so it must be set before the menu is shown.
     */
    public void onKeyPressed(int key) {
        if (inputLocked) {
            return;
        }
        switch (mode) {
            case MODE_11:
                switch (key) {
                    case MainCanvas.KEY_SOFT_RIGHT:
                        // The game menu is rebuilt every time but reopens on the last highlighted
                        // entry, stored in menuCursor.
                        gameMenu = new Menu(GameData.gameMenuItems, 76, 36, 5, 1);
                        gameMenu.cellWidth = 40;
                        gameMenu.layout();
                        gameMenu.selected = menuCursor;
                        gameMenu.setListener(this);
                        gameMenu.show();
                        mode = MODE_16;
                        break;
                    case MainCanvas.KEY_SOFT_LEFT:
                    case MainCanvas.KEY_FIRE:
                    case MainCanvas.KEY_5:
                        // canMove is called for its side effects: it sets targetNpcId, blockedTile
                        // and blockedByActor for the hero's next step. Interaction only happens
                        // while no script runs (state 5) and that step is blocked.
                        if (!canMove(hero) && scriptState == 5) {
                            // Stopped by another actor: that actor turns toward the hero and its
                            // talk script runs. At the map edge targetNpcId is -1, getNpc returns
                            // null and nothing happens.
                            if (!blockedByActor) {
                                if (getNpc(targetNpcId) != null) {
                                    getNpc(targetNpcId).setOppositeDirection(hero.direction);
                                    loadScript(pakFile, getNpc(targetNpcId).talkScript);
                                    setRunState(MODE_3);
                                }
                                break;
                            }
                            // Stopped by a tile: the faced tile's event script runs if there is
                            // one and the index lies on the map.
                            if (blockedTile >= 0 && blockedTile < mapCols * mapRows) {
                                int idx = findEventAt(blockedTile);
                                if (idx > -1) {
                                    loadScript(pakFile, "/" + eventNames[idx]);
                                    setRunState(MODE_3);
                                }
                            }
                        }
                        break;
                    case MainCanvas.KEY_RIGHT:
                    case MainCanvas.KEY_6:
                        // Direction presses only set flags; handleHeldKeys moves the hero each
                        // frame until the key is released.
                        rightHeld = true;
                        break;
                    case MainCanvas.KEY_LEFT:
                    case MainCanvas.KEY_4:
                        leftHeld = true;
                        break;
                    case MainCanvas.KEY_DOWN:
                    case MainCanvas.KEY_8:
                        downHeld = true;
                        break;
                    case MainCanvas.KEY_UP:
                    case MainCanvas.KEY_2:
                        // The up key restarts the '*' count that the 0 and 1 keys check.
                        starCount = 0;
                        upHeld = true;
                        break;
                    case MainCanvas.KEY_STAR:
                        // Each '*' press restarts the frame count and adds one to starCount.
                        starFrames = 0;
                        starHeld = true;
                        starCount++;
                        break;
                    case MainCanvas.KEY_0:
                        // starFrames counts update frames while '*' is held and is cleared after
                        // every key press. So this pays 5 gold for each frame of the latest '*'
                        // hold, and only when starCount is exactly 5, meaning five '*' presses
                        // since the last up key.
                        if (starCount == 5) {
                            addGold(starFrames * 5, true);
                        }
                        break;
                    case MainCanvas.KEY_1: {
                            String missionFile = "/MISSIONX.s";
                            // Runs only when the pak holds that file and '*' has been pressed
                            // since the last up key.
                            if (pakFile.getLength(missionFile) > 0 && starCount > 0) {
                                loadScript(pakFile, missionFile);
                                setRunState(MODE_3);
                            }
                            break;
                        }
                }
                // Cleared after every key, so starFrames only holds frames counted since the
                // latest key press.
                starFrames = 0;
                break;
            case MODE_12:
                if (key != MainCanvas.KEY_SOFT_LEFT && key != MainCanvas.KEY_5
                        && key != MainCanvas.KEY_DOWN && key != MainCanvas.KEY_8 && key != MainCanvas.KEY_FIRE) {
                    break;
                }
                if (pageStart + 2 >= pageLines.length - 1) {
                    pageStart += 1;
                } else {
                    pageStart += 2;
                }
                if (pageStart >= pageLines.length - 1) {
                    // Closing the page resumes the script that opened it.
                    setRunState(MODE_3);
                    mode = MODE_11;
                }
                break;
            case MODE_14:
                // Any key ends a timed message early and resumes the script, as the timeout in
                // update would.
                blackout = false;
                timedElapsed = 0;
                setRunState(MODE_3);
                mode = MODE_11;
                break;
            case MODE_16:
                gameMenu.handleKey(key);
                // Remembered so the next game menu opens on the same entry.
                menuCursor = (byte) gameMenu.getSelectedIndex();
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    gameMenu = null;
                    // The menu images are dropped and collected when the game menu closes.
                    for (int i = 0; i < menuImages.length; i++) {
                        menuImages[i] = null;
                    }
                    System.gc();
                    mode = MODE_11;
                }
                break;
            case MODE_17:
                if (key != MainCanvas.KEY_SOFT_RIGHT && key != MainCanvas.KEY_SOFT_LEFT
                        && key != MainCanvas.KEY_5 && key != MainCanvas.KEY_FIRE) {
                    break;
                }
                statusMenu = null;
                mode = MODE_11;
                break;
            case MODE_18:
                saveMenu.handleKey(key);
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    saveMenu = null;
                    mode = MODE_11;
                }
                break;
            case MODE_19:
                // Battle keys are ignored while an animation has hidden the battle menu.
                if (battleMenu != null && battleMenu.visible) {
                    battleMenu.handleKey(key);
                }
                break;
            case MODE_20:
                shopMenu.handleKey(key);
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    shopMenu = null;
                    mode = MODE_11;
                }
                break;
            case MODE_21:
                buyItemMenu.handleKey(key);
                // The title follows the highlighted item and shows its description.
                buyItemMenu.title = GameData.itemDescriptions[buyItemMenu.getSelectedIndex()];
                // Back returns to the shop menu. The confirm check below reacts only to the select
                // keys, so the same press does not also open it.
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    mode = MODE_20;
                    shopMenu.show();
                }
                if (key != MainCanvas.KEY_SOFT_LEFT && key != MainCanvas.KEY_5
                        && key != MainCanvas.KEY_FIRE) {
                    break;
                }
                confirmMenu.title = "购买物品";
                confirmMenu.layout();
                confirmMenu.show();
                mode = MODE_23;
                break;
            case MODE_22:
                sellItemMenu.handleKey(key);
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    mode = MODE_20;
                    sellItemMenu = null;
                    shopMenu.show();
                }
                // Selling needs a non-empty bag.
                if ((key == MainCanvas.KEY_5 || key == MainCanvas.KEY_SOFT_LEFT
                        || key == MainCanvas.KEY_FIRE) && bagItems.size() > 0) {
                    confirmMenu.title = "卖出物品";
                    confirmMenu.layout();
                    confirmMenu.show();
                    mode = MODE_23;
                }
                break;
            case MODE_23:
            case MODE_26:
                confirmMenu.handleKey(key);
                // Back on the confirm menu reopens the list named by its title; accepting is
                // handled in onMenuEvent. MODE_26 is the variant used for item use in battle.
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    if (confirmMenu.title.compareTo("购买物品") == 0) {
                        buyItemMenu.show();
                        mode = MODE_21;
                    } else if (confirmMenu.title.compareTo("卖出物品") == 0) {
                        sellItemMenu.show();
                        mode = MODE_22;
                    } else if (confirmMenu.title.compareTo("使用物品") == 0) {
                        // Item use goes back to the battle list or the field list, depending on
                        // where the list was opened.
                        if (useContext == MODE_19) {
                            itemMenu.show();
                            mode = MODE_25;
                        } else {
                            itemMenu.show();
                            mode = MODE_24;
                        }
                    }
                    if (confirmMenu.title.compareTo("购买装备") == 0) {
                        weaponShopMenu.show();
                        mode = MODE_34;
                    } else if (confirmMenu.title.compareTo("卖出装备") == 0) {
                        sellEquipMenu.show();
                        mode = MODE_35;
                    } else if (confirmMenu.title.compareTo("更换装备") == 0) {
                        equipMenu.show();
                        mode = MODE_30;
                    }
                }
                break;
            case MODE_24:
            case MODE_25:
                itemMenu.handleKey(key);
                // Outside battle the list title shows the highlighted item's description; the
                // battle list has no title.
                if (itemMenu.getSelectedIndex() >= 0 && useContext != MODE_19) {
                    itemMenu.title = GameData.itemDescriptions[getItemId(itemMenu.getSelectedIndex())];
                }
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    if (useContext == MODE_19) {
                        battleMenu.show();
                        mode = MODE_19;
                    } else {
                        mode = MODE_11;
                    }
                }
                if ((key == MainCanvas.KEY_5 || key == MainCanvas.KEY_SOFT_LEFT
                        || key == MainCanvas.KEY_FIRE) && itemMenu.items.length > 0
                        && itemMenu.getSelectedIndex() >= 0) {
                    // Item 5 runs a script through applyItemEffect and is refused during battle.
                    if (useContext == MODE_19 && getItemId(itemMenu.getSelectedIndex()) == 5) {
                        showMsgBox("此物品不能在战斗中使用！", 500, (byte) 0);
                        break;
                    }
                    confirmMenu.title = "使用物品";
                    confirmMenu.layout();
                    confirmMenu.show();
                    // The battle confirm mode keeps the battle background and HUD drawn under the
                    // menu.
                    if (useContext == MODE_19) {
                        mode = MODE_26;
                    } else {
                        mode = MODE_23;
                    }
                }
                break;
            case MODE_28:
                magicMenu.handleKey(key);
                if (magicMenu.getSelectedIndex() >= 0) {
                    // magicIds maps the menu row to a spell id for its description.
                    magicMenu.title = GameData.magicDescriptions[magicIds[magicMenu.getSelectedIndex()]];
                }
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    mode = MODE_11;
                }
                break;
            case MODE_30:
                equipMenu.handleKey(key);
                if (equipMenu.getSelectedIndex() >= 0) {
                    equipMenu.title = GameData.equipDescriptions[equipIds[equipMenu.getSelectedIndex()]];
                }
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    mode = MODE_11;
                    break;
                }
                if ((key == MainCanvas.KEY_SOFT_LEFT || key == MainCanvas.KEY_5
                        || key == MainCanvas.KEY_FIRE) && equipMenu.getSelectedIndex() >= 0) {
                    int selected = equipMenu.getSelectedIndex();
                    if (selected >= 0) {
                        // A piece already in the weapon or armor slot cannot be chosen again.
                        if (selected != weaponSlot && selected != armorSlot) {
                            confirmMenu.title = "更换装备";
                            confirmMenu.layout();
                            confirmMenu.show();
                            mode = MODE_23;
                        } else {
                            showMsgBox("此装备正在使用中！", 500, (byte) 0);
                        }
                    }
                }
                break;
            case MODE_31:
                skillMenu.handleKey(key);
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    battleMenu.show();
                    mode = MODE_19;
                }
                break;
            case MODE_32:
                spellMenu.handleKey(key);
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    skillMenu.show();
                    mode = MODE_31;
                } else if ((key == MainCanvas.KEY_5 || key == MainCanvas.KEY_SOFT_LEFT
                        || key == MainCanvas.KEY_FIRE) && spellMenu.getSelectedIndex() >= 0) {
                    // The row is mapped to a spell id, and the cast needs at least that spell's mp
                    // cost.
                    castSpellId = magicIds[spellMenu.getSelectedIndex()];
                    if (hero.mp < GameData.magicCosts[castSpellId]) {
                        showMsgBox("法力不足，无法使用此魔法！", 400, (byte) 1);
                    } else {
                        battleMenu.show();
                        mode = MODE_19;
                        // castSpell computes the damage and loads the effect images. Event 58 then
                        // plays the effect, after which endEvent applies the damage through event
                        // 53.
                        castSpell(castSpellId);
                        startEvent(EVENT_58);
                    }
                }
                break;
            case MODE_33:
                equipShopMenu.handleKey(key);
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    mode = MODE_11;
                }
                break;
            case MODE_34:
                weaponShopMenu.handleKey(key);
                // The title shows the highlighted piece's description from the equipment table.
                weaponShopMenu.title = GameData.equipDescriptions[weaponShopMenu.getSelectedIndex()];
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    mode = MODE_33;
                    weaponShopMenu = null;
                    equipShopMenu.show();
                }
                if (key == MainCanvas.KEY_SOFT_LEFT || key == MainCanvas.KEY_5
                        || key == MainCanvas.KEY_FIRE) {
                    confirmMenu.title = "购买装备";
                    confirmMenu.layout();
                    confirmMenu.show();
                    mode = MODE_23;
                }
                break;
            case MODE_35:
                sellEquipMenu.handleKey(key);
                if (key == MainCanvas.KEY_SOFT_RIGHT) {
                    mode = MODE_33;
                    sellEquipMenu = null;
                    equipShopMenu.show();
                }
                // Selling needs at least one owned piece.
                if ((key == MainCanvas.KEY_5 || key == MainCanvas.KEY_SOFT_LEFT
                        || key == MainCanvas.KEY_FIRE) && equipCount > 0) {
                    confirmMenu.title = "卖出装备";
                    confirmMenu.layout();
                    confirmMenu.show();
                    mode = MODE_23;
                }
                break;
            case MODE_37:
                potionShopMenu.handleKey(key);
                potionShopMenu.title = GameData.potionShopDescriptions[potionShopMenu.getSelectedIndex()];
                // Key code 9 closes this shop, as does the right soft key.
                if (key == MainCanvas.KEY_SOFT_RIGHT || key == 9) {
                    mode = MODE_11;
                }
                break;
            case MODE_38:
                armorShopMenu.handleKey(key);
                armorShopMenu.title = GameData.equipDescriptions[armorShopMenu.getSelectedIndex()];
                if (key == MainCanvas.KEY_SOFT_RIGHT || key == 9) {
                    mode = MODE_11;
                }
                break;
        }
    }

    /**
     * Clears the held flags set in onKeyPressed. Releases are handled in every mode, so no flag
     * stays set when a menu takes over in the middle of a hold.
     */
    public void onKeyReleased(int key) {
        switch (key) {
            case MainCanvas.KEY_RIGHT:
            case MainCanvas.KEY_6:
                rightHeld = false;
                break;
            case MainCanvas.KEY_LEFT:
            case MainCanvas.KEY_4:
                leftHeld = false;
                break;
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_8:
                downHeld = false;
                break;
            case MainCanvas.KEY_UP:
            case MainCanvas.KEY_2:
                upHeld = false;
                break;
            case MainCanvas.KEY_STAR:
                starHeld = false;
                break;
        }
    }

    /**
     * Lists learned spells by name. Mode 0 is the field list, with at most five rows and a
     * description title; any other mode is the four-row battle list placed beside the skill menu.
     */
    public Menu createMagicMenu(int mode) {
        String names[] = new String[magicCount];
        for (int i = 0; i < magicCount; i++) {
            names[i] = GameData.magicNames[magicIds[i]];
        }
        byte max = magicCount;
        if (max > 5) {
            max = 5;
        }
        Menu menu;
        if (mode == 0) {
            menu = new Menu(names, 1, 13, max, 1);
            menu.title = "没有任何魔法";
            if (magicCount > 0) {
                menu.title = GameData.magicDescriptions[magicIds[0]];
            }
            menu.cellWidth = 117;
        } else {
            menu = new Menu(names, 48, 13, 4, 1);
            menu.cellWidth = 70;
        }
        return menu;
    }

    /**
     * Lists owned equipment in equipIds order, so a row index equals the slot position used by
     * weaponSlot and armorSlot. The title shows the first piece's description, or the empty text.
     */
    public Menu createEquipMenu() {
        String names[] = new String[equipCount];
        for (int i = 0; i < equipCount; i++) {
            names[i] = GameData.equipNames[equipIds[i]];
        }
        byte max = equipCount;
        if (max > 5) {
            max = 5;
        }
        Menu menu = new Menu(names, 1, 13, max, 1);
        menu.title = "没有任何装备";
        if (equipCount > 0) {
            menu.title = GameData.equipDescriptions[equipIds[0]];
        }
        menu.cellWidth = 117;
        return menu;
    }

    /**
     * Builds a shop list. Kind 1 offers the first shopCount catalogue pieces at full price, kind 2
     * lists owned pieces at half price (what selling pays), and kind 4 uses the premium names. The
     * top edge moves up 5 pixels per kind: 18, 13 and 3.
     */
    public Menu createShopMenu(int kind) {
        int length = GameData.equipNames.length;
        int max;
        String names[];
        if (kind == 1) {
            max = shopCount;
            names = new String[shopCount];
            for (int i = 0; i < shopCount; i++) {
                names[i] = GameData.equipNames[i] + " - " + GameData.equipPrices[i] + "元";
            }
        } else if (kind == 2) {
            max = equipCount;
            names = new String[equipCount];
            for (int i = 0; i < equipCount; i++) {
                names[i] = GameData.equipNames[equipIds[i]] + " - " + GameData.equipPrices[equipIds[i]] / 2 + "元";
            }
        } else if (kind == 4) {
            max = length;
            names = new String[length];
            for (int i = 0; i < length; i++) {
                names[i] = GameData.premiumEquipNames[i];
            }
        } else {
            max = length;
            names = new String[length];
        }
        if (max > 5) {
            max = 5;
        }
        Menu menu = new Menu(names, 1, 18 - (kind - 1) * 5, max, 1);
        if (kind == 1 && equipCount > 0) {
            menu.title = GameData.equipDescriptions[equipIds[0]];
        }
        if (kind == 2) {
            menu.title = "卖出装备";
        }
        menu.cellWidth = 117;
        if (names != null) {
            menu.layout();
        } else {
            menu.title = "没有可出售装备";
        }
        return menu;
    }

    /**
     * Lists bag items by the first '-' field of their catalogue entry. Mode 1 appends the
     * half-price sale value, mode 2 is the battle list with four rows and no title, and other
     * modes show the first item's description.
     */
    public Menu createItemMenu(int mode) {
        String names[] = new String[bagItems.size()];
        for (int i = 0; i < names.length; i++) {
            int itemId = getItemId(i);
            names[i] = TextUtil.substringBetween(GameData.itemEntries[itemId], 1, "-").trim();
            if (mode == 1) {
                names[i] = names[i] + " - " + itemPrice(itemId) / 2 + "元";
            }
        }
        int max = names.length;
        if (max > 5) {
            max = 5;
        }
        Menu menu;
        if (mode == 2) {
            menu = new Menu(names, 1, 13, 4, 1);
            menu.cellWidth = 117;
        } else {
            menu = new Menu(names, 1, 13, max, 1);
            menu.cellWidth = 117;
            menu.title = "没有任何物品";
            if (names.length > 0 && mode != 2) {
                menu.title = GameData.itemDescriptions[getItemId(0)];
            }
        }
        menu.layout();
        return menu;
    }

    /**
     * Drops the battle menus and background and reloads the tileset that startBattle released, so
     * the field can be drawn again.
     */
    public void resetBattleView() {
        sceneBg = null;
        spellMenu = null;
        skillMenu = null;
        battleMenu = null;
        System.gc();
        loadTileset(tilesetName);
    }

    /**
     * The labels are copied so that updateMusicLabel can rewrite row 2 with the music state
     * without changing GameData.
     */
    public void openSaveMenu() {
        String names[] = new String[GameData.systemMenuItems.length];
        for (int i = 0; i < GameData.systemMenuItems.length; i++) {
            names[i] = GameData.systemMenuItems[i];
        }
        saveMenu = new Menu(names, 1, 12, 6, 1);
        saveMenu.setListener(this);
        saveMenu.cellWidth = 117;
        saveMenu.layout();
        updateMusicLabel();
        saveMenu.show();
        mode = MODE_18;
    }

    /**
     * Handles a selection from any menu, telling them apart by comparing the sender with each menu
     * field. Shop and equipment choices mostly open a confirm step, and the confirm branch at the
     * end performs the purchase, sale, equip or use.
     */
    public void onMenuEvent(Object sender, int event, int selectedIndex) {
        if (sender == potionShopMenu) {
            // Each potion option calls sendSms and adds its fixed number of items only when the
            // result is true. addItem charges no gold here because mode is not MODE_21, but the
            // bag limit still applies to each item.
            switch (potionShopMenu.getSelectedIndex()) {
                case 0:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到小血瓶" + " 得到6个小血瓶，继续游戏！")) {
                        showTimedMsg("得到6个小血瓶", 1000);
                        for (int k = 0; k < 6; k++) {
                            addItem(0, false);
                        }
                    }
                    break;
                case 1:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到大血瓶" + " 得到2个大血瓶，继续游戏！")) {
                        showTimedMsg("得到2个大血瓶", 1000);
                        for (int k = 0; k < 2; k++) {
                            addItem(1, false);
                        }
                    }
                    break;
                case 2:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到小蓝瓶" + " 得到6个小蓝瓶，继续游戏！")) {
                        showTimedMsg("得到6个小蓝瓶", 1000);
                        for (int k = 0; k < 6; k++) {
                            addItem(2, false);
                        }
                    }
                    break;
                case 3:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到大蓝瓶" + " 得到4个大蓝瓶，继续游戏！")) {
                        showTimedMsg("得到4个大蓝瓶", 1000);
                        for (int k = 0; k < 4; k++) {
                            addItem(3, false);
                        }
                    }
                    break;
                case 4:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到万能药" + " 得到2个万能药，继续游戏！")) {
                        showTimedMsg("得到2个万能药", 1000);
                        for (int k = 0; k < 2; k++) {
                            addItem(4, false);
                        }
                    }
                    break;
            }
        } else if (sender == armorShopMenu) {
            // Same pattern for equipment: a true sendSms result adds one piece with addEquip,
            // which does not check the 30-slot limit. Options 5 to 7 and 10 to 11 need a level
            // above 10; options 8, 9 and 12 to 14 need a level above 18.
            switch (armorShopMenu.getSelectedIndex()) {
                case 0:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到粗布袍" + " 得到1个粗布袍，继续游戏！")) {
                        showTimedMsg("得到1个粗布袍", 1000);
                        addEquip((byte) 0, false);
                    }
                    break;
                case 1:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到索甲袍" + " 得到1个索甲袍，继续游戏！")) {
                        showTimedMsg("得到1个索甲袍", 1000);
                        addEquip((byte) 1, false);
                    }
                    break;
                case 2:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到法师袍" + " 得到1个法师袍，继续游戏！")) {
                        showTimedMsg("得到1个法师袍", 1000);
                        addEquip((byte) 2, false);
                    }
                    break;
                case 3:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到术士之袍" + " 得到1个术士之袍，继续游戏！")) {
                        showTimedMsg("得到1个术士之袍", 1000);
                        addEquip((byte) 3, false);
                    }
                    break;
                case 4:
                    if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                            + " 得到天使之袍" + " 得到1个天使之袍，继续游戏！")) {
                        showTimedMsg("得到1个天使之袍", 1000);
                        addEquip((byte) 4, false);
                    }
                    break;
                case 5:
                    if (hero.level > 10) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到水晶杖" + " 得到1个水晶杖，继续游戏！")) {
                            showTimedMsg("得到1个水晶杖", 1000);
                            addEquip((byte) 5, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
                case 6:
                    if (hero.level > 10) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到恶魔之杖" + " 得到1个恶魔之杖，继续游戏！")) {
                            showTimedMsg("得到1个恶魔之杖", 1000);
                            addEquip((byte) 6, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
                case 7:
                    if (hero.level > 10) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到精灵之杖" + " 得到1个精灵之杖，继续游戏！")) {
                            showTimedMsg("得到1个精灵之杖", 1000);
                            addEquip((byte) 7, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
                case 8:
                    if (hero.level > 18) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到圣灵杖" + " 得到1个圣灵杖，继续游戏！")) {
                            showTimedMsg("得到1个圣灵杖", 1000);
                            addEquip((byte) 8, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
                case 9:
                    if (hero.level > 18) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到天赐之杖" + " 得到1个天赐之杖，继续游戏！")) {
                            showTimedMsg("得到1个天赐之杖", 1000);
                            addEquip((byte) 9, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
                case 10:
                    if (hero.level > 10) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到恐惧之袍" + " 得到1个恐惧之袍，继续游戏！")) {
                            showTimedMsg("得到1个恐惧之袍", 1000);
                            addEquip((byte) 10, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
                case 11:
                    if (hero.level > 10) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到勇士之袍" + " 得到1个勇士之袍，继续游戏！")) {
                            showTimedMsg("得到1个勇士之袍", 1000);
                            addEquip((byte) 11, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
                case 12:
                    if (hero.level > 18) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到重裝战袍" + " 得到1个重裝战袍，继续游戏！")) {
                            showTimedMsg("得到1个重裝战袍", 1000);
                            addEquip((byte) 12, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
                case 13:
                    if (hero.level > 18) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到冥想之袍" + " 得到1个冥想之袍，继续游戏！")) {
                            showTimedMsg("得到1个冥想之袍", 1000);
                            addEquip((byte) 13, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
                case 14:
                    if (hero.level > 18) {
                        if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_ITEM"
                                + " 得到众神之袍" + " 得到1个众神之袍，继续游戏！")) {
                            showTimedMsg("得到1个众神之袍", 1000);
                            addEquip((byte) 14, false);
                        }
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                    break;
            }
        } else if (sender == gameMenu) {
            switch (selectedIndex) {
                case 0: {
                        // The status lines are copied from GameData and filled with the hero's
                        // numbers. Equipped names go through equipIds because the slots hold
                        // positions, not ids.
                        String choices[] = new String[GameData.statusLabels.length];
                        for (int i = 0; i < GameData.statusLabels.length; i++) {
                            choices[i] = GameData.statusLabels[i];
                        }
                        statusMenu = new Menu(choices, 1, 5, 7, 1);
                        statusMenu.setListener(this);
                        statusMenu.visible = false;
                        statusMenu.cellWidth = 117;
                        statusMenu.exitKey = MainCanvas.KEY_FIRE;
                        statusMenu.items[0] = GameData.statusLabels[0] + hero.exp + " (" + hero.level + "" + "级" + ")";
                        statusMenu.items[1] = GameData.statusLabels[1] + hero.gold;
                        statusMenu.items[2] = GameData.statusLabels[2] + hero.hp + "/" + hero.maxHp;
                        statusMenu.items[3] = GameData.statusLabels[3] + hero.mp + "/" + hero.maxMp;
                        String weaponName = "空";
                        if (weaponSlot != -1) {
                            weaponName = GameData.equipNames[equipIds[weaponSlot]];
                        }
                        statusMenu.items[4] = GameData.statusLabels[4] + weaponName;
                        String armorName = "空";
                        if (armorSlot != -1) {
                            armorName = GameData.equipNames[equipIds[armorSlot]];
                        }
                        statusMenu.items[5] = GameData.statusLabels[5] + armorName;
                        statusMenu.items[6] = GameData.statusLabels[6] + hero.attack + "/" + hero.defense;
                        statusMenu.show();
                        mode = MODE_17;
                        break;
                    }
                case 1:
                    itemMenu = createItemMenu(0);
                    itemMenu.show();
                    // useContext records the field, so a confirmed use returns to the field list.
                    useContext = MODE_24;
                    mode = MODE_24;
                    break;
                case 2:
                    equipMenu = createEquipMenu();
                    equipMenu.layout();
                    equipMenu.show();
                    mode = MODE_30;
                    break;
                case 3:
                    magicMenu = createMagicMenu(0);
                    magicMenu.layout();
                    magicMenu.show();
                    mode = MODE_28;
                    break;
                case 4:
                    openSaveMenu();
                    break;
            }
        } else if (sender == saveMenu) {
            switch (selectedIndex) {
                case 0:
                    saveGame();
                    break;
                case 1:
                    loadGame();
                    break;
                case 2:
                    // Toggles the music and rewrites the label in the open menu.
                    if (MainCanvas.musicOn == 1) {
                        iApp.gameScene.setMusic(false);
                    } else {
                        iApp.gameScene.setMusic(true);
                    }
                    updateMusicLabel();
                    break;
                case 3:
                    exitToTitle(0);
                    break;
                case 4:
                    // The last option saves before opening the exit form.
                    saveGame();
                    showExitMenu();
                    break;
            }
        } else if (sender == battleMenu) {
            switch (selectedIndex) {
                case 0:
                    skillMenu.show();
                    mode = MODE_31;
                    break;
                case 1:
                    // Item use in battle prepares the enemy's reply with calcBattleStats(1): the
                    // hero deals no damage and guards with 80-99% of defense.
                    calcBattleStats(1);
                    if (mode == MODE_19) {
                        itemMenu = createItemMenu(2);
                    } else {
                        itemMenu = createItemMenu(0);
                    }
                    itemMenu.show();
                    useContext = MODE_19;
                    mode = MODE_25;
                    break;
                case 2:
                    // Guarding skips the hero's attack. Event 54 goes straight to the enemy's turn
                    // with the guarded numbers.
                    calcBattleStats(1);
                    startEvent(EVENT_54);
                    break;
                case 3:
                    // odd random value means the retreat failed
                    if (iApp.random.nextInt() % 2 != 0) {
                        showMsgBox("撤退失败！", 300, (byte) 0);
                        // A failed retreat gives the enemy a turn against the normal, unguarded
                        // defense of 40-59%.
                        calcBattleStats(0);
                        startEvent(EVENT_54);
                        break;
                    }
                    // A successful retreat leaves the battle without rewards.
                    resetBattleView();
                    afterBattle();
                    break;
            }
        } else if (sender == skillMenu) {
            switch (selectedIndex) {
                case 0:
                    // A plain attack: event 52 plays the hero's strike and chains to 53, where the
                    // damage is applied.
                    calcBattleStats(0);
                    startEvent(EVENT_52);
                    battleMenu.show();
                    mode = MODE_19;
                    break;
                case 1:
                    spellMenu.show();
                    mode = MODE_32;
                    break;
            }
        } else if (sender == shopMenu) {
            switch (selectedIndex) {
                case 0:
                    // The shop's first option opens the item list for shop 1 or the potion list
                    // for shop 3.
                    if (shopType == 1) {
                        buyItemMenu.layout();
                        buyItemMenu.title = GameData.itemDescriptions[0];
                        buyItemMenu.show();
                        mode = MODE_21;
                        break;
                    }
                    if (shopType == 3) {
                        potionShopMenu.layout();
                        potionShopMenu.title = GameData.potionShopDescriptions[0];
                        potionShopMenu.show();
                        mode = MODE_37;
                    }
                    break;
                case 1:
                    // The sell list is built fresh from the bag, with sale prices.
                    sellItemMenu = createItemMenu(1);
                    sellItemMenu.setListener(this);
                    sellItemMenu.title = "卖出物品";
                    sellItemMenu.show();
                    mode = MODE_22;
                    break;
            }
        } else if (sender == equipShopMenu) {
            switch (selectedIndex) {
                case 0:
                    // Shop type 2 opens the regular weapon list and type 4 the premium list.
                    if (shopType == 2) {
                        weaponShopMenu = createShopMenu(1);
                        weaponShopMenu.title = GameData.equipDescriptions[0];
                        weaponShopMenu.show();
                        mode = MODE_34;
                    }
                    if (shopType == 4) {
                        armorShopMenu = createShopMenu(4);
                        armorShopMenu.title = GameData.equipDescriptions[0];
                        armorShopMenu.show();
                        mode = MODE_38;
                    }
                    break;
                case 1:
                    sellEquipMenu = createShopMenu(2);
                    sellEquipMenu.setListener(this);
                    sellEquipMenu.title = "卖出装备";
                    sellEquipMenu.show();
                    mode = MODE_35;
                    break;
            }
        } else if (sender == confirmMenu) {
            // option 0 of the confirm menu accepts the pending action named by its title
            if (confirmMenu.title.compareTo("购买物品") == 0) {
                // mode must be MODE_21 before addItem is called, because addItem checks and
                // charges gold only in that mode.
                buyItemMenu.show();
                mode = MODE_21;
                if (selectedIndex == 0) {
                    addItem(buyItemMenu.getSelectedIndex(), false);
                }
            } else if (confirmMenu.title.compareTo("购买装备") == 0) {
                weaponShopMenu.show();
                mode = MODE_34;
                if (selectedIndex == 0) {
                    int selected = weaponShopMenu.getSelectedIndex();
                    // Buying needs enough gold and a level tier that allows the index: level 5 or
                    // below up to index 5, levels 6 to 15 up to index 10, above 15 up to index 15.
                    // At level 7, index 8 is sold and index 12 refused.
                    if (hero.gold < GameData.equipPrices[selected]) {
                        showMsgBox("金币不足！", 500, (byte) 0);
                    } else if (hero.level <= 5 && (byte) selected <= 5) {
                        hero.gold -= GameData.equipPrices[selected];
                        addEquip((byte) selected, false);
                    } else if (hero.level > 5 && hero.level <= 15 && (byte) selected <= 10) {
                        hero.gold -= GameData.equipPrices[selected];
                        addEquip((byte) selected, false);
                    } else if (hero.level > 15 && (byte) selected <= 15) {
                        hero.gold -= GameData.equipPrices[selected];
                        addEquip((byte) selected, false);
                    } else {
                        showMsgBox("你的等级不够，不能购买，先练练级吧！下次再买。", 1000, (byte) 0);
                    }
                }
            } else if (confirmMenu.title.compareTo("卖出装备") == 0) {
                if (selectedIndex == 0) {
                    // Equipped pieces cannot be sold. A sale pays half price, shifts later entries
                    // down one place, and lowers any slot position above the sold row by one so it
                    // keeps pointing at the same piece: weaponSlot 3 becomes 2 when row 1 is sold.
                    byte equipId = equipIds[sellEquipMenu.getSelectedIndex()];
                    int selected = sellEquipMenu.getSelectedIndex();
                    if (selected != weaponSlot && selected != armorSlot) {
                        hero.gold += GameData.equipPrices[equipId] / 2;
                        for (int k = selected; k < equipIds.length - 1; k++) {
                            equipIds[k] = equipIds[k + 1];
                        }
                        equipCount--;
                        if (weaponSlot > selected) {
                            weaponSlot--;
                        }
                        if (armorSlot > selected) {
                            armorSlot--;
                        }
                        sellEquipMenu.removeItem(selected);
                    } else {
                        showMsgBox("此装备正在使用中！", 500, (byte) 0);
                    }
                }
                mode = MODE_35;
                sellEquipMenu.show();
            } else if (confirmMenu.title.compareTo("卖出物品") == 0) {
                if (selectedIndex == 0) {
                    int selected = sellItemMenu.getSelectedIndex();
                    // The bag entry and the menu row are removed together so their indices stay
                    // aligned.
                    int itemId = getItemId(selected);
                    if (itemId >= 0) {
                        bagItems.removeElementAt(selected);
                        sellItemMenu.removeItem(selected);
                        hero.gold += itemPrice(itemId) / 2;
                    }
                }
                mode = MODE_22;
                sellItemMenu.show();
            } else if (confirmMenu.title.compareTo("更换装备") == 0) {
                if (selectedIndex == 0) {
                    int selected = equipMenu.getSelectedIndex();
                    // Items with attack above 0 go to the weapon slot and all others to the armor
                    // slot. The old item's bonus comes off attack or defense before the new
                    // one is added.
                    if (GameData.equipAttack[equipIds[selected]] > 0) {
                        if (weaponSlot >= 0) {
                            hero.attack -= GameData.equipAttack[equipIds[weaponSlot]];
                        }
                        hero.attack += GameData.equipAttack[equipIds[selected]];
                        weaponSlot = selected;
                    } else {
                        if (armorSlot >= 0) {
                            hero.defense -= GameData.equipDefense[equipIds[armorSlot]];
                        }
                        hero.defense += GameData.equipDefense[equipIds[selected]];
                        armorSlot = selected;
                    }
                }
                mode = MODE_30;
                equipMenu.show();
            } else if (confirmMenu.title.compareTo("使用物品") == 0) {
                int itemId = -1;
                if (selectedIndex == 0) {
                    int selected = itemMenu.getSelectedIndex();
                    if (selected >= 0) {
                        // The item leaves the bag only when applyItemEffect returns true.
                        itemId = getItemId(selected);
                        if (!applyItemEffect(itemId)) {
                            return;
                        }
                        bagItems.removeElementAt(selected);
                        itemMenu.removeItem(selected);
                        if (bagItems.size() > 0) {
                            itemMenu.title = GameData.itemDescriptions[getItemId(itemMenu.getSelectedIndex())];
                        } else {
                            itemMenu.title = "没有任何物品";
                        }
                    }
                }
                // Control goes back to the list or battle named by useContext. An item used in
                // battle hands the enemy its turn through event 54.
                mode = useContext;
                if (mode == MODE_19) {
                    battleMenu.show();
                } else {
                    itemMenu.show();
                }
                if (mode == MODE_19 && itemId > -1) {
                    startEvent(EVENT_54);
                }
            }
        }
    }

    /**
     * Adds hp without going past maxHp; addMp below does the same for mp.
     */
    public void healHp(int amount) {
        hero.hp += amount;
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
        }
    }

    public void addMp(int amount) {
        hero.mp += amount;
        if (hero.mp > hero.maxMp) {
            hero.mp = hero.maxMp;
        }
    }

    /**
     * Attack granted by the equipped weapon, or 0 with none; levelUp keeps this part out of the
     * scaling.
     */
    public int getWeaponAtkBonus() {
        if (weaponSlot >= 0) {
            return GameData.equipAttack[equipIds[weaponSlot]];
        }
        return 0;
    }

    public int getArmorDefBonus() {
        if (armorSlot >= 0) {
            return GameData.equipDefense[equipIds[armorSlot]];
        }
        return 0;
    }

    /**
     * Rolls one exchange of blows. If any equipment is owned, attack and defense are first divided
     * by 40 - level (at least 1), so attack 300 at level 10 becomes 10. Mode 1 is a guarding turn
     * with no hero attack and 80-99% defense; other modes roll 80-119% attack and 40-59% defense.
     * A negative damage on either side becomes a random 0 to 19.
     */
    public void calcBattleStats(int mode) {
        int atkRaw, defRaw;
        if (equipCount > 0) {
            int atkDivisor = 40 - hero.level;
            if (atkDivisor <= 1) {
                atkDivisor = 1;
            }
            atkRaw = hero.attack / atkDivisor;
            int defDivisor = 40 - hero.level;
            if (defDivisor <= 1) {
                defDivisor = 1;
            }
            defRaw = hero.defense / defDivisor;
        } else {
            atkRaw = hero.attack;
            defRaw = hero.defense;
        }
        if (mode == 1) {
            heroAttack = 0;
            heroDefense = defRaw * (80 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        } else {
            heroAttack = atkRaw * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
            heroDefense = defRaw * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        }
        // Enemy attack is 80-129% of its attack and its defence 40-59% of its defense field. The
        // target NPC must exist, or getNpc returns null and this throws.
        enemyAttack = getNpc(targetNpcId).attack * (80 + Math.abs(iApp.random.nextInt()) % 50) / 100;
        enemyDefense = getNpc(targetNpcId).defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        damageToEnemy = heroAttack - enemyDefense;
        damageToHero = enemyAttack - heroDefense;
        if (damageToEnemy < 0) {
            damageToEnemy = Math.abs(iApp.random.nextInt() % 20);
        }
        if (damageToHero < 0) {
            damageToHero = Math.abs(iApp.random.nextInt() % 20);
        }
    }

    /**
     * Applies an item by id: 0 and 1 restore 300 and 1000 hp, 2 and 3 restore 100 and 300 mp, 4
     * fills both, and 5 runs the return script. It returns true for every id, so any chosen item
     * is consumed.
     */
    public boolean applyItemEffect(int id) {
        switch (id) {
            case 0:
                healHp(300);
                break;
            case 1:
                healHp(1000);
                break;
            case 2:
                addMp(100);
                break;
            case 3:
                addMp(300);
                break;
            case 4:
                healHp(hero.maxHp);
                addMp(hero.maxMp);
                break;
            case 5: {
                    loadScript(iApp.dataStore, "/Return.spt");
                    setRunState(MODE_3);
                    break;
                }
        }
        return true;
    }

    /**
     * Prepares a spell turn. The enemy's reply is rolled as a guarding turn and the mp cost is
     * paid (the caller has checked it). Spells 0-4 match jobKind - 2, or 4 when jobKind is 1;
     * spells 5-9 match jobKind + 3, or 9 when jobKind is 1. With jobKind 3, spells 1 and 6 match.
     */
    public void castSpell(int id) {
        System.gc();
        calcBattleStats(1);
        hero.mp -= GameData.magicCosts[id];
        int spellKind;
        if (id >= 0 && id <= 4) {
            if (getNpc(targetNpcId).jobKind == 1) {
                spellKind = 4;
            } else {
                spellKind = getNpc(targetNpcId).jobKind - 2;
            }
        } else if (getNpc(targetNpcId).jobKind == 1) {
            spellKind = 9;
        } else {
            spellKind = getNpc(targetNpcId).jobKind + 5 - 2;
        }
        // A matching spell deals the full table damage; otherwise it deals a tenth plus 0 to level
        // - 1. Damage 200 at level 5 gives 20 to 24 on a mismatch.
        if (spellKind == id) {
            damageToEnemy = GameData.magicDamage[id];
        } else {
            damageToEnemy = GameData.magicDamage[id] / 10 + Math.abs(iApp.random.nextInt()) % hero.level;
        }
        // Loads the pictures that paintHud animates; spells 5 to 9 also load the particle image.
        switch (id) {
            case 0:
                effectImages[0] = iApp.dataStore.readImage("/mg1.i");
                break;
            case 1:
                effectImages[0] = iApp.dataStore.readImage("/mg2.i");
                break;
            case 2:
                effectImages[0] = iApp.dataStore.readImage("/mg3.i");
                break;
            case 3:
                effectImages[0] = iApp.dataStore.readImage("/mg4.i");
                break;
            case 4:
                effectImages[0] = iApp.dataStore.readImage("/mg5.i");
                break;
            case 5:
                effectImages[0] = iApp.dataStore.readImage("/mg1.i");
                effectImages[1] = iApp.dataStore.readImage("/mg0.i");
                break;
            case 6:
                effectImages[0] = iApp.dataStore.readImage("/mg2.i");
                effectImages[1] = iApp.dataStore.readImage("/mg0.i");
                break;
            case 7:
                effectImages[0] = iApp.dataStore.readImage("/mg3.i");
                effectImages[1] = iApp.dataStore.readImage("/mg0.i");
                break;
            case 8:
                effectImages[0] = iApp.dataStore.readImage("/mg4.i");
                effectImages[1] = iApp.dataStore.readImage("/mg0.i");
                break;
            case 9:
                effectImages[0] = iApp.dataStore.readImage("/mg5.i");
                effectImages[1] = iApp.dataStore.readImage("/mg0.i");
                break;
            // Spell 10 loads no picture. It appends the enemy's element name in brackets, but only
            // when the name does not already end with ']'.
            case 10: {
                    Hero npc = getNpc(targetNpcId);
                    if (npc.playerName.charAt(npc.playerName.length() - 1) != ']') {
                        npc.playerName = npc.playerName + "[" + GameData.elementNames[npc.jobKind - 1] + "]";
                    }
                    break;
                }
        }
    }

    /**
     * Starts an event and sets the flags its drawing needs, repainting first. Events 56 and 58
     * start 52 from inside, so eventType ends as 52 while showSpecialFx or showMagicFx stays set.
     * For 58 the effect then runs from paintHud, which calls endEvent(EVENT_58) when its animation
     * ends.
     */
    public void startEvent(int event) {
        refreshCanvas();
        eventType = event;
        eventTick = 0;
        eventRunning = true;
        switch (event) {
            case EVENT_50:
                inputLocked = true;
                break;
            case EVENT_51:
                dialogSlide = 0;
                // The battle menu starts below the screen and slides up during event 51.
                battleMenu.originY = iApp.viewHeight + 8;
                battleMenu.visible = false;
                break;
            case EVENT_52:
                battleMenu.visible = false;
                showHeroHit = true;
                break;
            case EVENT_53:
                enemyShake = 0;
                showEnemyHit = true;
                break;
            case EVENT_54:
                showEnemyHit = false;
                showHeroHit = false;
                battleMenu.visible = false;
                fadeCount = 0;
                healFx = true;
                break;
            case EVENT_55:
                hurtCount = 0;
                hurtFx = true;
                break;
            case EVENT_56:
                showSpecialFx = true;
                effectStep = 0;
                startEvent(EVENT_52);
                break;
            case EVENT_57:
                blinkCount = 0;
                battleMenu.visible = false;
                break;
            case EVENT_58:
                flashImage = iApp.dataStore.readImage("/rf.i");
                showMagicFx = true;
                effectStep = 0;
                startEvent(EVENT_52);
                break;
        }
    }

    /**
     * Queues a full repaint; serviceRepaints blocks until paint has run, so the drawing happens
     * inside this call.
     */
    public void refreshCanvas() {
        ((Canvas) iApp.gameScene).repaint();
        ((Canvas) iApp.gameScene).serviceRepaints();
    }

    /**
     * Same as refreshCanvas, for one rectangle.
     */
    public void repaintRegion(int x, int y, int w, int h) {
        ((Canvas) iApp.gameScene).repaint(x, y, w, h);
        ((Canvas) iApp.gameScene).serviceRepaints();
    }

    /**
     * Advances the running event by one frame. Each event ends itself through endEvent once its
     * counter passes a limit, and that usually starts the next step.
     */
    public void updateEvent() {
        eventTick++;
        switch (eventType) {
            case EVENT_50:
                // The view moves scrollSpeed pixels per frame while the remaining distance counts
                // toward 0. Distances must be multiples of the speed, or they pass 0 and the event
                // never ends; -32 at speed 4 ends after 8 frames.
                if (scrollX > 0) {
                    scrollX -= scrollSpeed;
                    viewX -= scrollSpeed;
                }
                if (scrollX < 0) {
                    scrollX += scrollSpeed;
                    viewX += scrollSpeed;
                }
                if (scrollY > 0) {
                    scrollY -= scrollSpeed;
                    viewY -= scrollSpeed;
                }
                if (scrollY < 0) {
                    scrollY += scrollSpeed;
                    viewY += scrollSpeed;
                }
                if (scrollX == 0 && scrollY == 0) {
                    endEvent(EVENT_50);
                }
                refreshCanvas();
                break;
            case EVENT_51:
                // First the name strip slides in 5 pixels per frame for four frames, then the
                // battle menu rises 8 pixels per frame. On a 128-pixel screen it goes 136, 128,
                // 120, 112, 104, 96, and the event ends at 96 because that is below 100.
                if (dialogSlide < 20) {
                    dialogSlide += 5;
                    repaintRegion(2, 0, 124, 90);
                } else {
                    if (battleMenu.originY < iApp.viewHeight - 28) {
                        endEvent(EVENT_51);
                    } else {
                        battleMenu.originY -= 8;
                    }
                    repaintRegion(0, 90, iApp.viewWidth, 38);
                }
                break;
            case EVENT_52:
                // Post-increment: the check sees 0, 1, 2 and 3, so the strike lasts four frames.
                if (hitShake++ > 2) {
                    endEvent(EVENT_52);
                }
                if (showSpecialFx || showMagicFx) {
                    refreshCanvas();
                } else {
                    refreshCanvas();
                }
                break;
            case EVENT_53:
                if (enemyShake++ >= 3) {
                    endEvent(EVENT_53);
                }
                refreshCanvas();
                break;
            case EVENT_54:
                // Runs nine frames; paintHud slides the enemy aside while fadeCount is 6 or more.
                if (fadeCount++ >= 8) {
                    endEvent(EVENT_54);
                }
                refreshCanvas();
                break;
            case EVENT_55:
                if (hurtCount++ >= 3) {
                    endEvent(EVENT_55);
                }
                refreshCanvas();
                break;
            case EVENT_57:
                blinkCount++;
                // The battle menu slides down 8 pixels per frame until it is off screen, and odd
                // blinkCount frames draw a beaten enemy.
                battleMenu.originY += 8;
                if (battleMenu.originY >= iApp.viewHeight + 8) {
                    endEvent(EVENT_57);
                }
                repaintRegion(0, 40, iApp.viewWidth, 88);
                break;
        }
    }

    /**
     * Finishes an event and starts whatever follows. An attack runs 52, 53 (damage to the enemy),
     * then 54 and 55 (damage to the hero), and 57 closes the battle when either side's hp runs
     * out.
     */
    public void endEvent(int event) {
        eventRunning = false;
        eventType = -1;
        eventTick = 0;
        switch (event) {
            case EVENT_50:
                // The scroll is done, so input returns and the script that started the scroll
                // resumes.
                inputLocked = false;
                mode = MODE_11;
                setRunState(MODE_3);
                break;
            case EVENT_51:
                battleMenu.visible = true;
                break;
            case EVENT_52:
                showHeroHit = false;
                hitShake = 0;
                // A spell's effect is still playing in paintHud, which starts 53 itself when the
                // effect ends.
                if (!showMagicFx) {
                    startEvent(EVENT_53);
                }
                break;
            case EVENT_53:
                showEnemyHit = false;
                enemyShake = 0;
                // Damage lands here, at the end of the enemy's shake; an hp of 0 or less ends the
                // battle.
                getNpc(targetNpcId).hp -= damageToEnemy;
                if (getNpc(targetNpcId).hp <= 0) {
                    startEvent(EVENT_57);
                    break;
                }
                startEvent(EVENT_54);
                break;
            case EVENT_54:
                // The spell flash is freed once the enemy's turn begins.
                flashImage = null;
                System.gc();
                fadeCount = 0;
                healFx = false;
                startEvent(EVENT_55);
                break;
            case EVENT_55:
                // Each enemy turn also takes a tenth of the enemy's maxMp from its mp, stopping
                // at 0.
                getNpc(targetNpcId).mp -= getNpc(targetNpcId).maxMp / 10;
                if (getNpc(targetNpcId).mp < 0) {
                    getNpc(targetNpcId).mp = 0;
                }
                hurtCount = 0;
                hurtFx = false;
                battleMenu.visible = true;
                // The enemy's damage to the hero lands here. If it brings hp to 0 or below, hp is
                // clamped at 0 and the battle ends.
                hero.hp -= damageToHero;
                if (hero.hp <= 0) {
                    hero.hp = 0;
                    startEvent(EVENT_57);
                }
                break;
            case EVENT_56:
                showSpecialFx = false;
                effectStep = 0;
                startEvent(EVENT_53);
                break;
            case EVENT_57:
                // Leaving battle: the tileset comes back first, then rewards or game over follow.
                resetBattleView();
                System.gc();
                if (hero.hp > 0) {
                    String prefix = new String("");
                    // Experience gain is 80-119% of the enemy's exp. hero.exp is the
                    // experience total that calcNextExp is compared against.
                    int expGain = getNpc(targetNpcId).exp * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
                    hero.exp = hero.exp + expGain;
                    String expMsg = prefix + "经验增加：" + expGain;
                    String itemMsg;
                    // About half of wins pay gold. Otherwise a second roll, taken without
                    // Math.abs, equals 1 only for positive odd values, so a random item drops in
                    // roughly a quarter of all wins.
                    if (Math.abs(iApp.random.nextInt()) % 2 == 1) {
                        int half = getNpc(targetNpcId).attack / 2;
                        // half / 4 is the modulus, so the enemy's attack must be at least 8 or this
                        // divides by zero. Attack 100 pays 50 to 61.
                        int gold = half + Math.abs(iApp.random.nextInt() % (half / 4));
                        addGold(gold, false);
                        itemMsg = expMsg + "得到金币：\n" + gold;
                    } else if (iApp.random.nextInt() % 2 == 1) {
                        int itemId = Math.abs(iApp.random.nextInt()) % GameData.itemEntries.length;
                        addItem(itemId, false);
                        itemMsg = expMsg + "得到：" + GameData.itemNames[itemId];
                    }
                    // At most one level is gained per win, even when the new total passes several
                    // thresholds; the rest carries over to the next win's check.
                    if (hero.exp >= calcNextExp()) {
                        levelUp();
                        itemMsg = "升级至：\n" + hero.level;
                    }
                    // A beaten enemy with an event script runs that script; otherwise it is
                    // removed from the map.
                    if (getNpc(targetNpcId).hp <= 0) {
                        if (getNpc(targetNpcId).eventScript != null) {
                            loadScript(pakFile, getNpc(targetNpcId).eventScript);
                        } else {
                            removeTargetActor();
                        }
                    }
                } else {
                    // The hero lost, so the game-over script is loaded from the data store.
                    loadScript(iApp.dataStore, "/GameOver.spt");
                }
                // Both outcomes return to the field with the script running.
                mode = MODE_11;
                setRunState(MODE_3);
                break;
            case EVENT_58:
                // The spell animation is done: its images are freed and the enemy's shake plays
                // with the spell damage.
                showMagicFx = false;
                effectStep = 0;
                for (int i = 0; i < effectImages.length; i++) {
                    effectImages[i] = null;
                }
                System.gc();
                startEvent(EVENT_53);
                break;
        }
        System.gc();
    }

    public void removeTargetActor() {
        removeActor(targetNpcId);
    }

    /**
     * Turns held keys into movement once per frame, only while no script runs. The values are
     * moveHero's codes, 3 for down, 1 up, 2 right and 4 left, which mirror dirCode's values (see
     * mirrorDir). Holding two keys moves in both directions in the same frame.
     */
    public void handleHeldKeys() {
        if (scriptState != STAGE_5) {
            return;
        }
        if (downHeld) {
            moveHero(3);
        }
        if (upHeld) {
            moveHero(1);
        }
        if (rightHeld) {
            moveHero(2);
        }
        if (leftHeld) {
            moveHero(4);
        }
        if (starHeld) {
            starFrames++;
        }
    }

    /**
     * One frame of logic: the message timer, one script line, the current mode's work, then the
     * running event. When no event runs this repaints; events repaint the screen themselves.
     */
    public void update() {
        if (msgShowing) {
            msgElapsed += iApp.gameScene.frameDelay;
            if (msgElapsed >= msgDuration) {
                msgShowing = false;
            }
        }
        runScriptStep();
        switch (mode) {
            case MODE_11:
                handleHeldKeys();
                // NPCs from position 1 onward turn at random about once in 30 frames and walk only
                // while on screen; a blocked NPC rolls a new direction at once. The entry whose
                // position equals targetIdx is left to the scripted walk.
                for (int i = 1; i < actors.size(); i++) {
                    Hero actor = (Hero) actors.elementAt(i);
                    if (targetIdx != i && actor.canMove) {
                        randomMove(actor, 30);
                        if (onScreen(actor)) {
                            if (canMove(actor)) {
                                moveActor(actor);
                            } else {
                                randomMove(actor, 1);
                            }
                        }
                    }
                }
                break;
            case MODE_12:
                if (pageBlink++ > 3) {
                    pageBlink = 0;
                }
                break;
            case MODE_13:
                loadingTick++;
                // A dot is added every fifth frame.
                if (loadingTick % 5 == 0) {
                    loadingDots = loadingDots + ".";
                }
                break;
            case MODE_14:
                timedElapsed += iApp.gameScene.frameDelay;
                if (timedElapsed >= timedDuration) {
                    blackout = false;
                    timedElapsed = 0;
                    setRunState(MODE_3);
                    mode = MODE_11;
                }
                break;
            case MODE_36:
                // A scripted walk runs for moveTotal frames. The hero moves through moveHero, so
                // event tiles on the way can fire; an NPC steps only while canMove allows.
                if (moveTick++ < moveTotal) {
                    if (targetIdx == 0) {
                        moveHero(moveDir);
                        break;
                    }
                    Hero actor = getNpc(targetIdx);
                    if (canMove(actor)) {
                        moveActor(actor);
                    }
                    break;
                }
                setRunState(MODE_3);
                mode = MODE_11;
                targetIdx = -1;
                break;
        }
        // Events are frozen while the loading screen is up.
        if (eventRunning && mode != MODE_13) {
            updateEvent();
        }
        if (!eventRunning) {
            refreshCanvas();
        }
    }

    /**
     * Draws the frame in layers chosen by mode: the battle background, the map with actors and
     * overhead tiles, menus, the text page or loading screen, confirm menus over their lists, and
     * finally the message box on top.
     */
    public void paintScene(Graphics graphics) {
        switch (mode) {
            case MODE_19:
            case MODE_25:
            case MODE_26:
            case MODE_31:
            case MODE_32:
                if (sceneBg != null) {
                    graphics.drawImage(sceneBg, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                // Without a background image, 2-pixel stripes fade from pink to red down the
                // screen: row 100 uses (155, 30, 30), and rows past 130 drop green and blue to 0.
                for (int i = 0; i < iApp.viewHeight; i += 2) {
                    if (i <= 130) {
                        graphics.setColor(255 - i, 130 - i, 130 - i);
                    } else {
                        graphics.setColor(255 - i, 0, 0);
                    }
                    graphics.fillRect(0, i, iApp.viewWidth, 2);
                }
                break;
        }
        switch (mode) {
            case MODE_11:
            case MODE_12:
            case MODE_14:
            case MODE_15:
            case MODE_16:
            case MODE_17:
            case MODE_18:
            case MODE_20:
            case MODE_21:
            case MODE_22:
            case MODE_23:
            case MODE_24:
            case MODE_28:
            case MODE_30:
            case MODE_33:
            case MODE_34:
            case MODE_35:
            case MODE_36:
            case MODE_37:
            case MODE_38:
                // Any exception while drawing the map is swallowed, so the menus below still draw.
                try {
                    if (mapTileW != 0 && mapTileH != 0 && mode != MODE_13) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
                        graphics.drawImage(mapImage, viewX, viewY, Graphics.TOP | Graphics.LEFT);
                        int actorOrder[] = new int[actors.size()];
                        int actorIndex[] = new int[actors.size()];
                        if (mode != MODE_19 && mode != MODE_25 && mode != MODE_26) {
                            // sort actors by their bottom edge so lower ones are drawn on top
                            for (int i = 0; i < actorOrder.length; i++) {
                                actorOrder[i] = ((Hero) actors.elementAt(i)).pixelY + ((Hero) actors.elementAt(i)).frameHeight;
                                actorIndex[i] = i;
                            }
                            for (int i = 0; i < actors.size() - 1; i++) {
                                int min = actorOrder[i];
                                int minIndex = actorIndex[i];
                                int minPos = i;
                                for (int j = i + 1; j < actors.size(); j++) {
                                    if (actorOrder[j] < min) {
                                        min = actorOrder[j];
                                        minIndex = actorIndex[j];
                                        minPos = j;
                                    }
                                }
                                actorOrder[minPos] = actorOrder[i];
                                actorOrder[i] = min;
                                actorIndex[minPos] = actorIndex[i];
                                actorIndex[i] = minIndex;
                            }
                            // First pass, drawn before layer 1: actors with no layer-1 tile at
                            // their top-left and top-right, or with one on the row below. Layer 1
                            // is drawn after them, so it covers them where they overlap.
                            for (int i = 0; i < actorIndex.length; i++) {
                                Hero actor = (Hero) actors.elementAt(actorIndex[i]);
                                if (onScreen(actor)) {
                                    byte upperTile = tileAt((actor.pixelX + actor.spriteOffsetX) / mapTileW, actor.pixelY / mapTileH, 1);
                                    byte sideTile = 0;
                                    if ((actor.pixelX + actor.spriteOffsetX) / mapTileW * mapTileW != actor.pixelX + actor.spriteOffsetX) {
                                        sideTile = tileAt((actor.pixelX + actor.spriteOffsetX + actor.spriteWidth) / mapTileW, actor.pixelY / mapTileH, 1);
                                    }
                                    byte belowTile = tileAt((actor.pixelX + actor.spriteOffsetX) / mapTileW, actor.pixelY / mapTileH + 1, 1);
                                    if (upperTile == 0 && sideTile == 0 || belowTile != 0) {
                                        actor.paintSprite(graphics, viewX, viewY);
                                    }
                                }
                            }
                        }
                        // Layer 1 is drawn for visible cells only, with a bounds check because
                        // colSpan and rowSpan may reach one cell past the map.
                        for (int row = startRow(); row < startRow() + rowSpan(); row++) {
                            for (int col = startCol(); col < startCol() + colSpan(); col++) {
                                if (row < mapRows && col < mapCols && row >= 0 && col >= 0 && tileAt(col, row, 1) != 0) {
                                    drawFrame(graphics, tileset, col * mapTileW + viewX, row * mapTileH + viewY,
                                            tileAt(col, row, 1) - 1, mapTileW, mapTileH, tileset.getWidth() / mapTileW);
                                }
                            }
                        }
                        // Second pass, drawn over layer 1: exactly the actors the first pass
                        // skipped, those with a layer-1 tile on their top row and none below, so
                        // every on-screen actor is drawn once.
                        if (mode != MODE_19 && mode != MODE_25 && mode != MODE_26) {
                            for (int i = 0; i < actorIndex.length; i++) {
                                Hero actor = (Hero) actors.elementAt(actorIndex[i]);
                                if (onScreen(actor)) {
                                    byte upperTile = tileAt((actor.pixelX + actor.spriteOffsetX) / mapTileW, actor.pixelY / mapTileH, 1);
                                    byte sideTile = 0;
                                    if ((actor.pixelX + actor.spriteOffsetX) / mapTileW * mapTileW != actor.pixelX + actor.spriteOffsetX) {
                                        sideTile = tileAt((actor.pixelX + actor.spriteOffsetX + actor.spriteWidth) / mapTileW, actor.pixelY / mapTileH, 1);
                                    }
                                    byte belowTile = tileAt((actor.pixelX + actor.spriteOffsetX) / mapTileW, actor.pixelY / mapTileH + 1, 1);
                                    if ((upperTile != 0 || sideTile != 0) && belowTile == 0) {
                                        actor.paintSprite(graphics, viewX, viewY);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
        }
        switch (mode) {
            case MODE_16:
                gameMenu.paint(graphics);
                break;
        }
        switch (mode) {
            case MODE_20:
                shopMenu.paint(graphics);
                break;
            case MODE_33:
                equipShopMenu.paint(graphics);
                break;
            case MODE_37:
                potionShopMenu.paint(graphics);
                break;
            case MODE_38:
                armorShopMenu.paint(graphics);
                break;
        }
        switch (mode) {
            case MODE_12: {
                    // Text page: pageKind 1 lifts it 70 pixels. When the title names an actor,
                    // that actor's first frame is shown as a portrait and the title moves right;
                    // two lines from pageStart follow, with the prompt image bobbing by pageBlink.
                    int base = 0;
                    if (pageKind == 1) {
                        base = -70;
                    }
                    // findActorIndex returns an actor id, which getNpc then looks up.
                    int idx = findActorIndex(pageTitle);
                    int offX = 0;
                    if (idx < 0) {
                        offX = 20;
                    }
                    MainCanvas.drawOutlinedString(graphics, pageTitle, 25 - offX, 78 + base,
                            255, 255, 255, 0, 0, 0);
                    if (idx >= 0) {
                        Hero npc = getNpc(idx);
                        graphics.setColor(0x000000);
                        graphics.drawRect(3, 75 + base, 17, 17);
                        graphics.setColor(textColor);
                        graphics.fillRect(4, 76 + base, 16, 16);
                        graphics.setClip(4, 76 + base, 16, 16);
                        int frIdx = 0 * npc.columnCount;
                        if (frIdx >= npc.frames.length) {
                            frIdx = npc.frames.length - 1;
                        }
                        MainCanvas.drawImageAt(graphics, npc.frames[frIdx], 4, 76 + base);
                        graphics.setClip(0, 0, iApp.viewWidth, iApp.viewHeight);
                    }
                    int k = 0;
                    for (int i = pageStart; i < pageLines.length; i++) {
                        MainCanvas.drawOutlinedString(graphics, pageLines[i], 5, 95 + (i - pageStart) * 15 + base,
                                0, 0, 0, 255, 255, 255);
                        if (++k >= 2) {
                            break;
                        }
                    }
                    MainCanvas.drawImageAt(graphics, adImage, 60, 118 + base + pageBlink);
                    break;
                }
            case MODE_13: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
                    graphics.setColor(textColor);
                    // The loading text is centred horizontally at y 90.
                    int lx = (iApp.viewWidth - MainCanvas.textWidth("正在加载" + loadingDots)) / 2;
                    graphics.setFont(MainCanvas.FONT_LARGE);
                    graphics.drawString("正在加载" + loadingDots, lx, 90, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            case MODE_14:
                if (blackout) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
                }
                if (timedLines.length > 0) {
                    timedMenu.paint(graphics);
                }
                break;
            case MODE_17:
                statusMenu.paint(graphics);
                break;
            case MODE_18:
                saveMenu.paint(graphics);
                break;
            case MODE_19:
            case MODE_25:
            case MODE_26:
            case MODE_31:
            case MODE_32:
                paintHud(graphics);
                if (mode == MODE_31) {
                    skillMenu.paint(graphics);
                }
                if (mode == MODE_32) {
                    skillMenu.paint(graphics);
                    spellMenu.paint(graphics);
                }
                break;
            case MODE_21:
                buyItemMenu.paint(graphics);
                MainCanvas.drawOutlinedString(graphics, "剩余金币：" + hero.gold, 2, 1,
                        255, 255, 255, 0, 0, 0);
                break;
            case MODE_22:
                sellItemMenu.paint(graphics);
                break;
            case MODE_28:
                magicMenu.paint(graphics);
                break;
            case MODE_30:
                equipMenu.paint(graphics);
                break;
            case MODE_34:
                weaponShopMenu.paint(graphics);
                MainCanvas.drawOutlinedString(graphics, "剩余金币：" + hero.gold, 2, 1,
                        255, 255, 255, 0, 0, 0);
                break;
            case MODE_35:
                sellEquipMenu.paint(graphics);
                break;
            case MODE_37:
                potionShopMenu.paint(graphics);
                MainCanvas.drawOutlinedString(graphics, "", 2, 1,
                        255, 255, 255, 0, 0, 0);
                break;
            case MODE_38:
                armorShopMenu.paint(graphics);
                MainCanvas.drawOutlinedString(graphics, "", 2, 1,
                        255, 255, 255, 0, 0, 0);
                break;
        }
        switch (mode) {
            case MODE_24:
            case MODE_25:
            case MODE_26:
                itemMenu.paint(graphics);
                break;
        }
        switch (mode) {
            case MODE_23:
            case MODE_26:
                // The confirm menu is drawn over the list its title refers to.
                if (confirmMenu.title.compareTo("购买物品") == 0) {
                    buyItemMenu.paint(graphics);
                    MainCanvas.drawOutlinedString(graphics, "剩余金币：" + hero.gold, 2, 1,
                            255, 255, 255, 0, 0, 0);
                } else if (confirmMenu.title.compareTo("卖出物品") == 0) {
                    sellItemMenu.paint(graphics);
                } else if (confirmMenu.title.compareTo("使用物品") == 0) {
                    itemMenu.paint(graphics);
                } else if (confirmMenu.title.compareTo("购买装备") == 0) {
                    weaponShopMenu.paint(graphics);
                    MainCanvas.drawOutlinedString(graphics, "剩余金币：" + hero.gold, 2, 1,
                            255, 255, 255, 0, 0, 0);
                } else if (confirmMenu.title.compareTo("卖出装备") == 0) {
                    sellEquipMenu.paint(graphics);
                } else if (confirmMenu.title.compareTo("更换装备") == 0) {
                    equipMenu.paint(graphics);
                }
                confirmMenu.paint(graphics);
                break;
        }
        // The message box is drawn over every mode.
        if (msgShowing) {
            msgBox.paint(graphics);
        }
    }

    /**
     * Draws the battle screen and, while a spell plays, advances its animation. Neither fighter
     * shows until the name strip has slid in (dialogSlide 20). Exceptions are swallowed, so a
     * missing image does not stop the frame.
     */
    public void paintHud(Graphics graphics) {
        try {
            if (dialogSlide >= 20) {
                if (showHeroHit) {
                    if (showMagicFx) {
                        MainCanvas.drawImageAt(graphics, flashImage, 65, 45);
                    } else {
                        // The strike pose slides left 20 pixels per frame: offsets 10, -10, -30,
                        // -50.
                        hero.drawAt(graphics, 10 - hitShake * 20, 0);
                    }
                } else if (hurtFx) {
                    // The hurt shake alternates sides with a shrinking size, offsets 3, -2, 1, 0
                    // for hurtCount 0 to 3, while the damage number rises 2 pixels per frame.
                    int xOffset = 3 - hurtCount;
                    if (hurtCount % 2 == 1) {
                        xOffset = -xOffset;
                    }
                    hero.drawAt(graphics, xOffset, 0);
                    MainCanvas.drawOutlinedString(graphics, "-" + damageToHero, 90, 45 - hurtCount * 2,
                            0, 0, 0, 255, 255, 255);
                } else {
                    hero.draw(graphics);
                }
                if (showEnemyHit) {
                    if (showMagicFx) {
                        MainCanvas.drawImageAt(graphics, flashImage, 65, 45);
                    }
                    int xOffset = 3 - enemyShake;
                    if (enemyShake % 2 == 1) {
                        xOffset = -xOffset;
                        if (showMagicFx) {
                            MainCanvas.drawImageAt(graphics, flashImage, 65, 45);
                        }
                    }
                    getNpc(targetNpcId).drawAt(graphics, xOffset, 0);
                    MainCanvas.drawOutlinedString(graphics, "-" + damageToEnemy, 20, 45 - enemyShake * 2,
                            0, 0, 0, 255, 255, 255);
                } else if (healFx && fadeCount >= 6) {
                    if (getNpc(targetNpcId).hp > 0) {
                        getNpc(targetNpcId).drawAt(graphics, (fadeCount - 5) * 20, 0);
                    }
                } else if (getNpc(targetNpcId).hp < 0 && blinkCount % 2 == 1 || getNpc(targetNpcId).hp > 0) {
                    getNpc(targetNpcId).draw(graphics);
                }
            }
            // Spell animations advance one step per paint and end themselves with
            // endEvent(EVENT_58): cases 0-1 after 12 paints, 2-4 after 10, and 5-9 after 17, with
            // the particle burst spawned at step 8.
            if (showMagicFx) {
                updateParticles();
                switch (castSpellId) {
                    case 0:
                        MainCanvas.drawImageAt(graphics, effectImages[0], 20, effectStep * 5 + 12);
                        if (effectStep++ > 10) {
                            endEvent(EVENT_58);
                        }
                        break;
                    case 1:
                        MainCanvas.drawImageAt(graphics, effectImages[0], 100 - effectStep * 10, effectStep * 5 + 12);
                        if (effectStep++ > 10) {
                            endEvent(EVENT_58);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                        MainCanvas.drawImageAt(graphics, effectImages[0], 100 - effectStep * 10, effectStep * 5 - 10);
                        MainCanvas.drawImageAt(graphics, effectImages[0], 100 - effectStep * 10, effectStep * 5 + 10);
                        MainCanvas.drawImageAt(graphics, effectImages[0], 100 - effectStep * 10, effectStep * 5 + 30);
                        if (effectStep++ > 8) {
                            endEvent(EVENT_58);
                        }
                        break;
                    case 5:
                        if (effectStep < 8) {
                            MainCanvas.drawImageAt(graphics, effectImages[0], 20, effectStep * 5 + 12);
                        } else if (effectStep == 8) {
                            spawnParticles(30, 60);
                        } else {
                            drawParticles(graphics, effectImages[1]);
                        }
                        if (effectStep++ > 15) {
                            endEvent(EVENT_58);
                        }
                        break;
                    case 6:
                        if (effectStep < 8) {
                            MainCanvas.drawImageAt(graphics, effectImages[0], 100 - effectStep * 10, effectStep * 5 + 12);
                        } else if (effectStep == 8) {
                            spawnParticles(30, 60);
                        } else {
                            drawParticles(graphics, effectImages[1]);
                        }
                        if (effectStep++ > 15) {
                            endEvent(EVENT_58);
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                        if (effectStep < 8) {
                            MainCanvas.drawImageAt(graphics, effectImages[0], 10, effectStep * 5 - 10);
                            MainCanvas.drawImageAt(graphics, effectImages[0], 30, effectStep * 5 - 10);
                            MainCanvas.drawImageAt(graphics, effectImages[0], 100 - effectStep * 10, effectStep * 5 - 10);
                            MainCanvas.drawImageAt(graphics, effectImages[0], 100 - effectStep * 10, effectStep * 5 + 10);
                            MainCanvas.drawImageAt(graphics, effectImages[0], 100 - effectStep * 10, effectStep * 5 + 30);
                        } else if (effectStep == 8) {
                            spawnParticles(30, 60);
                        } else {
                            drawParticles(graphics, effectImages[1]);
                        }
                        if (effectStep++ > 15) {
                            endEvent(EVENT_58);
                        }
                        break;
                    case 10:
                        if (effectStep == 1) {
                            showMsgBox("鉴定成功！", 500, (byte) 0);
                        }
                        if (effectStep++ > 10) {
                            endEvent(EVENT_58);
                        }
                        break;
                }
            } else {
                MainCanvas.drawOutlinedString(graphics, getNpc(targetNpcId).playerName, 3, dialogSlide - 17,
                        255, 255, 255, 0, 0, 0);
                MainCanvas.drawOutlinedString(graphics, hero.playerName, 92, dialogSlide - 17,
                        255, 255, 255, 0, 0, 0);
                MainCanvas.drawImageAt(graphics, hpImage, 3, dialogSlide - 1);
                MainCanvas.drawImageAt(graphics, hpImage, 68, dialogSlide - 1);
                if (dialogSlide >= 20) {
                    // The bars show lost hp and mp. The ratio is cut to tenths, and a line of 3
                    // pixels per missing tenth is drawn leftward from x 56 (enemy) or 121 (hero).
                    // hp 70 of 100 gives 7, so the line runs 9 pixels, from 47 to 56.
                    int npcHpPx = getNpc(targetNpcId).hp * 10 / getNpc(targetNpcId).maxHp;
                    int npcMpPx = getNpc(targetNpcId).mp * 10 / getNpc(targetNpcId).maxMp;
                    if (npcHpPx < 0) {
                        npcHpPx = 0;
                    }
                    int npcHpX = 30 - npcHpPx * 3;
                    int heroHpPx = hero.hp * 10 / hero.maxHp;
                    int npcMpX = 30 - npcMpPx * 3;
                    int heroMpPx = hero.mp * 10 / hero.maxMp;
                    if (heroHpPx < 0) {
                        heroHpPx = 0;
                    }
                    if (heroMpPx < 0) {
                        heroMpPx = 0;
                    }
                    int heroHpX = 30 - heroHpPx * 3;
                    int heroMpX = 30 - heroMpPx * 3;
                    graphics.drawLine(56 - npcHpX, 25, 56, 25);
                    graphics.drawLine(121 - heroHpX, 25, 121, 25);
                    graphics.drawLine(56 - npcMpX, 34, 56, 34);
                    graphics.drawLine(121 - heroMpX, 34, 121, 34);
                }
                battleMenu.paint(graphics);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks an actor up by exact player name and returns its id, not its position, or -1; callers
     * pass the result to getNpc or indexOfNpc.
     */
    public int findActorIndex(String name) {
        int result = -1;
        for (int i = 0; i < actors.size(); i++) {
            if (name.compareTo(((Hero) actors.elementAt(i)).playerName) == 0) {
                return ((Hero) actors.elementAt(i)).id;
            }
        }
        return result;
    }

    /**
     * One step of the hero for a key-side direction code. It first checks the tile under the
     * sprite centre for an event: the script runs only on entering a new tile, and not when moving
     * from one marked tile to another. Then the hero steps, or slides around a corner when a tile
     * blocks.
     */
    public void moveHero(int dir) {
        hero.setOppositeDirection(dir);
        int tileIdx = tileIndex(hero.pixelX + hero.spriteOffsetX + hero.spriteWidth / 2,
                hero.pixelY + hero.spriteOffsetY + hero.spriteHeight / 2);
        int eventIdx = findEventAt(tileIdx);
        if (eventIdx != -1 && lastTileIdx != tileIdx) {
            boolean go = true;
            if (isMarked(tileIdx) && lastMarked) {
                go = false;
            }
            if (go) {
                System.out.println("roleMove");
                loadScript(pakFile, "/" + eventNames[eventIdx]);
                setRunState(MODE_3);
            }
        }
        if (isMarked(tileIdx)) {
            lastMarked = true;
        } else {
            lastMarked = false;
        }
        lastTileIdx = tileIdx;
        if (canMove(hero)) {
            moveHeroDir(dir);
        } else {
            autoMove(dir);
        }
    }

    // Slides the hero around a blocking tile corner.
    public void autoMove(int dir) {
        // Only stops caused by a tile qualify (see blockedByActor).
        if (!blockedByActor) {
            return;
        }
        int leftX = hero.pixelX + hero.spriteOffsetX,
                topY = hero.pixelY + hero.spriteOffsetY,
                centerX = leftX + hero.spriteWidth / 2,
                centerY = topY + hero.spriteHeight / 2,
                rightX = leftX + hero.spriteWidth,
                bottomY = topY + hero.spriteHeight;
        switch (dir) {
            case 1:
                // If the tile straight ahead of the sprite centre is walkable, the hero shifts
                // sideways toward that tile's column. With 16-pixel tiles and centre x 37 the
                // column starts at 32, so pixelX 28 steps right (code 2) and pixelX 33 steps left
                // (code 4).
                if (isBlocked(tileIndex(centerX, topY - hero.moveStep))) {
                    int x = centerX / mapTileW * mapTileW;
                    if (hero.pixelX - x < 0) {
                        moveHeroDir(2);
                        break;
                    }
                    moveHeroDir(4);
                }
                break;
            case 2:
                if (isBlocked(tileIndex(rightX + hero.moveStep, centerY))) {
                    // Sideways slides compare against the top of the row above the centre's row.
                    int y = (centerY / mapTileH - 1) * mapTileH;
                    if (hero.pixelY - y < 0) {
                        moveHeroDir(3);
                        break;
                    }
                    moveHeroDir(1);
                }
                break;
            case 3:
                // Moving down probes two steps ahead instead of one.
                if (isBlocked(tileIndex(centerX, bottomY + hero.moveStep * 2))) {
                    int x = centerX / mapTileW * mapTileW;
                    if (hero.pixelX - x < 0) {
                        moveHeroDir(2);
                    } else {
                        moveHeroDir(4);
                    }
                    System.out.println("role.stepSize:" + hero.moveStep);
                }
                break;
            case 4:
                if (isBlocked(tileIndex(leftX - hero.moveStep, centerY))) {
                    int y = (centerY / mapTileH - 1) * mapTileH;
                    if (hero.pixelY - y < 0) {
                        moveHeroDir(3);
                        break;
                    }
                    moveHeroDir(1);
                }
                break;
        }
    }

    /**
     * Decides whether an actor may take one step in its facing direction and records why not. The
     * sprite box, shifted one step, must keep the frame inside the map; then nine points of it
     * must all be on walkable tiles (isBlocked true), and none of five points may fall inside
     * another actor. Direction codes here are 1 down, 2 left, 3 up and 4 right.
     */
    public boolean canMove(Hero actor) {
        blockedTile = -1;
        blockedByActor = false;
        int objX = actor.pixelX + actor.spriteOffsetX;
        int objY = actor.pixelY + actor.spriteOffsetY;
        int nextPX = actor.pixelX;
        int nextPY = actor.pixelY;
        switch (actor.direction) {
            case 1:
                objY += actor.moveStep;
                nextPY += actor.moveStep;
                break;
            case 2:
                objX -= actor.moveStep;
                nextPX -= actor.moveStep;
                break;
            case 3:
                objY -= actor.moveStep;
                nextPY -= actor.moveStep;
                break;
            case 4:
                objX += actor.moveStep;
                nextPX += actor.moveStep;
                break;
        }
        // The frame box must stay inside the map; if it does not, the hero's targetNpcId is
        // cleared below.
        if (nextPX >= 0 && nextPY >= 0 && nextPX + actor.frameWidth < mapCols * mapTileW
                && nextPY + actor.frameHeight < mapRows * mapTileH) {
            int tileIdx = tileIndex(objX + actor.spriteWidth / 2, objY);
            blockedTile = tileIdx;
            if (!isBlocked(tileIdx)) {
                blockedByActor = true;
                return false;
            }
            tileIdx = tileIndex(objX + actor.spriteWidth / 2, objY + actor.spriteHeight);
            blockedTile = tileIdx;
            if (!isBlocked(tileIdx)) {
                blockedByActor = true;
                return false;
            }
            tileIdx = tileIndex(objX, objY + actor.spriteHeight / 2);
            blockedTile = tileIdx;
            if (!isBlocked(tileIdx)) {
                blockedByActor = true;
                return false;
            }
            tileIdx = tileIndex(objX + actor.spriteWidth, objY + actor.spriteHeight / 2);
            blockedTile = tileIdx;
            if (!isBlocked(tileIdx)) {
                blockedByActor = true;
                return false;
            }
            tileIdx = tileIndex(objX, objY);
            blockedTile = tileIdx;
            if (!isBlocked(tileIdx)) {
                blockedByActor = true;
                return false;
            }
            tileIdx = tileIndex(objX + actor.spriteWidth, objY);
            blockedTile = tileIdx;
            if (!isBlocked(tileIdx)) {
                blockedByActor = true;
                return false;
            }
            tileIdx = tileIndex(objX + actor.spriteWidth, objY + actor.spriteHeight);
            blockedTile = tileIdx;
            if (!isBlocked(tileIdx)) {
                blockedByActor = true;
                return false;
            }
            tileIdx = tileIndex(objX, objY + actor.spriteHeight);
            blockedTile = tileIdx;
            if (!isBlocked(tileIdx)) {
                blockedByActor = true;
                return false;
            }
            tileIdx = tileIndex(objX + actor.spriteWidth / 2, objY + actor.spriteHeight / 2);
            blockedTile = tileIdx;
            if (!isBlocked(tileIdx)) {
                blockedByActor = true;
                return false;
            }
            boolean free = true;
            for (int i = 0; i < actors.size(); i++) {
                Hero other = (Hero) actors.elementAt(i);
                if (!other.equals(actor)) {
                    if (other.containsPoint(objX, objY)) {
                        free = false;
                    } else if (other.containsPoint(objX + actor.spriteWidth, objY)) {
                        free = false;
                    } else if (other.containsPoint(objX, objY + actor.spriteHeight)) {
                        free = false;
                    } else if (other.containsPoint(objX + actor.spriteWidth, objY + actor.spriteHeight)) {
                        free = false;
                    } else if (other.containsPoint(objX + actor.spriteWidth / 2, objY + actor.spriteHeight / 2)) {
                        free = false;
                    }
                    if (!free) {
                        // an NPC walking into the hero may start its own script
                        if (!actor.equals(hero) && i == 0 && actor.autoFight && actor.hp > 0
                                && scriptState == 5 && battleMenu == null) {
                            targetNpcId = actor.id;
                            if (hero.hp > 0) {
                                loadScript(pakFile, actor.talkScript);
                            }
                            setRunState(MODE_3);
                        }
                        // The hero bumping into an actor always records it as targetNpcId for the
                        // fire key. An autoFight actor is also turned to face the hero and its
                        // talk script starts, but only outside battle and while no script runs.
                        if (actor.equals(hero)) {
                            targetNpcId = other.id;
                            if (getNpc(targetNpcId) != null && scriptState == 5 && battleMenu == null
                                    && getNpc(targetNpcId).autoFight) {
                                getNpc(targetNpcId).setOppositeDirection(hero.direction);
                                if (hero.hp > 0) {
                                    loadScript(pakFile, getNpc(targetNpcId).talkScript);
                                }
                                setRunState(MODE_3);
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        if (actor.id == 0) {
            targetNpcId = -1;
        }
        return false;
    }

    public void resetDialog() {
        dialogSlide = 0;
        battleMenu.originY = iApp.viewHeight + 8;
    }

    public void updateMusicLabel() {
        String label = "开";
        if (MainCanvas.musicOn == 0) {
            label = "关";
        }
        saveMenu.items[2] = GameData.systemMenuItems[2] + label;
    }

    /**
     * With a chance of about 1 in rate, picks nextInt() % rowCount + 1. Signed remainders make
     * this range from 2 - rowCount to rowCount, and only 1 to 4 change the direction; rate 1
     * always rolls.
     */
    public void randomMove(Hero actor, int rate) {
        int dir = 0;
        if (iApp.random.nextInt() % rate == 0) {
            dir = iApp.random.nextInt() % actor.rowCount + 1;
        }
        switch (dir) {
            case 1:
                actor.setDirection(1);
                break;
            case 2:
                actor.setDirection(2);
                break;
            case 3:
                actor.setDirection(3);
                break;
            case 4:
                actor.setDirection(4);
                break;
        }
    }

    /**
     * Moves a visible actor one step and cycles its walk frame through columnCount frames. It does
     * not check collisions, so callers run canMove first.
     */
    public void moveActor(Hero actor) {
        if (actor.visible) {
            switch (actor.direction) {
                case 1:
                    actor.pixelY += actor.moveStep;
                    break;
                case 2:
                    actor.pixelX -= actor.moveStep;
                    break;
                case 3:
                    actor.pixelY -= actor.moveStep;
                    break;
                case 4:
                    actor.pixelX += actor.moveStep;
                    break;
            }
            if (++actor.frameIndex >= actor.columnCount) {
                actor.frameIndex = 0;
            }
        }
    }

    // Returns false for empty tiles and tiles with a negative layer value.
    public boolean isBlocked(int tile) {
        // canMove treats a tile as walkable only when this returns true. An index outside mapData
        // lands in the catch and counts as walkable.
        try {
            if (mapData[dataOffset + tile * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < layerCount; i++) {
                if (mapData[dataOffset + tile * 2 + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception exception) {
            return true;
        }
    }

    /**
     * Pixel to tile index: x 40, y 20 with 16-pixel tiles on a 20-column map gives 1 * 20 + 2 =
     * 22.
     */
    public int tileIndex(int x, int y) {
        return y / mapTileH * mapCols + x / mapTileW;
    }

    /**
     * Overlap test between the actor's frame and the view rectangle, both in map pixels.
     */
    public boolean onScreen(Hero actor) {
        if (actor.pixelX + actor.frameWidth > Math.abs(viewX) && actor.pixelY + actor.frameHeight > Math.abs(viewY)
                && actor.pixelX < Math.abs(viewX) + iApp.viewWidth && actor.pixelY < Math.abs(viewY) + iApp.viewHeight) {
            return true;
        }
        return false;
    }

    /**
     * True when the hero's centre on screen is at or past the screen centre in the key direction
     * (2 right, 4 left, 3 down, 1 up); moveHeroDir then scrolls the map instead of moving the hero
     * on screen.
     */
    public boolean isOutsideCenter(int dir) {
        // screenX and screenY are saved and restored along with viewX and viewY.
        int hx = hero.screenX + hero.frameWidth / 2;
        int hy = hero.screenY + hero.frameHeight / 2;
        int cx = iApp.viewWidth / 2;
        int cy = iApp.viewHeight / 2;
        if (dir == 2) {
            if (hx < cx) {
                return false;
            }
            return true;
        }
        if (dir == 4) {
            if (hx > cx) {
                return false;
            }
            return true;
        }
        if (dir == 3) {
            if (hy < cy) {
                return false;
            }
            return true;
        }
        if (dir == 1) {
            if (hy > cy) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Looks an actor up by id. For an unknown id, elementAt(-1) throws, which is caught, logged,
     * and returns null.
     */
    public Hero getNpc(int id) {
        try {
            id = indexOfNpc(id);
            return (Hero) actors.elementAt(id);
        } catch (Exception e) {
            System.out.println("getNpc Error:" + id);
            return null;
        }
    }

    /**
     * Position of the actor with this id, or -1.
     */
    public int indexOfNpc(int id) {
        for (int i = 0; i < actors.size(); i++) {
            if (((Hero) actors.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scrolls the view one step when the map can still scroll that way and reports whether it did.
     * Case 2 reduces to viewX > viewWidth - map width, so a 320-pixel map on a 128-pixel screen
     * scrolls until viewX reaches -192.
     */
    public boolean tryMove(int dir, int step) {
        switch (dir) {
            case 1:
                if (viewY < 0) {
                    viewY += step;
                    return true;
                }
                return false;
            case 2:
                if (viewX - step > iApp.viewWidth - mapCols * mapTileW - step) {
                    viewX -= step;
                    return true;
                }
                return false;
            case 3:
                if (viewY - step > iApp.viewHeight - mapRows * mapTileH - step) {
                    viewY -= step;
                    return true;
                }
                return false;
            case 4:
                if (viewX < 0) {
                    viewX += step;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Scrolls the map under the hero while the hero is at the screen centre and the map has room;
     * otherwise the hero moves on screen.
     */
    private void moveHeroDir(int dir) {
        if (isOutsideCenter(dir)) {
            if (tryMove(dir, hero.moveStep)) {
                hero.step(dir);
            } else {
                hero.moveIfAllowed(dir, 0, 0, iApp.viewWidth, iApp.viewHeight);
            }
        } else {
            hero.moveIfAllowed(dir, 0, 0, iApp.viewWidth, iApp.viewHeight);
        }
    }

    /**
     * Places the hero at a tile by resetting and then replaying right steps followed by down
     * steps, so the view scrolls just as it would during play.
     */
    public void walkTo(int cols, int rows) {
        viewY = 0;
        viewX = 0;
        hero.reset();
        for (int x = hero.pixelX; x < cols * mapTileW; x += hero.moveStep) {
            moveHeroDir(2);
        }
        for (int y = hero.pixelY; y < rows * mapTileH; y += hero.moveStep) {
            moveHeroDir(3);
        }
    }

    /**
     * Opens a text page and holds the script in state 4 until the last page is dismissed in
     * onKeyPressed.
     */
    public void showTextPage(String title, String text, int kind) {
        pageStart = 0;
        pageTitle = title;
        pageKind = kind;
        pageLines = MainCanvas.wrapText(text, iApp.viewWidth - 20);
        mode = MODE_12;
        setRunState(MODE_4);
    }

    /**
     * Shows a centred message that holds the script until duration milliseconds pass or a key is
     * pressed.
     */
    public void showTimedMsg(String msg, int duration) {
        timedDuration = duration;
        timedLines = MainCanvas.wrapText(msg, iApp.viewWidth - 20);
        timedMenu = createTextMenu(timedLines);
        mode = MODE_14;
        setRunState(MODE_4);
    }

    /**
     * Centres the box vertically at 17 pixels per line, 9 pixels above the middle: 3 lines on a
     * 128-pixel screen start at y 29.
     */
    private Menu createTextMenu(String lines[]) {
        Menu menu = new Menu(lines, 6, (iApp.viewHeight - lines.length * 17) / 2 - 9, lines.length, 1);
        menu.cellWidth = iApp.viewWidth - 26;
        menu.visible = false;
        menu.exitKey = MainCanvas.KEY_FIRE;
        return menu;
    }

    /**
     * An overlay message that times out in update. Unlike showTimedMsg, it changes neither the
     * mode nor the script state.
     */
    public void showMsgBox(String msg, int duration, byte style) {
        msgElapsed = 0;
        msgDuration = duration;
        msgLines = MainCanvas.wrapText(msg, iApp.viewWidth - 32);
        msgBox = createTextMenu(msgLines);
        msgBox.style = style;
        msgShowing = true;
    }

    /**
     * Starts a scripted walk of a number of tiles for the actor whose id is targetIdx. moveTotal
     * is steps * (tileW / moveStep) frames, so 2 tiles of 16 pixels at step 4 take 8 frames. The
     * actor must exist, because getNpc runs first.
     */
    public void startMove(int dir, int steps) {
        moveDir = dir;
        moveTick = 0;
        int step = getNpc(targetIdx).moveStep;
        if (targetIdx != 0) {
            getNpc(targetIdx).direction = (byte) dir;
        }
        moveTotal = steps * (mapTileW / step);
        mode = MODE_36;
        setRunState(MODE_4);
    }

    public boolean isMarked(int pos) {
        for (int i = 0; i < markedCount; i++) {
            if (pos == markedPos[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a tile given as column and row; see markedPos for the limit.
     */
    public void markPos(int x, int y) {
        markedPos[markedCount] = y * mapCols + x;
        markedCount++;
    }

    /**
     * Argument 0 drops the map, caches and pak data and lets the canvas reload its resources; any
     * other value just leaves battle through afterBattle.
     */
    public void exitToTitle(int arg) {
        if (arg == 0) {
            loadedPakName = " ";
            tileImages = null;
            tileset = null;
            eventNames = null;
            clearCaches();
            pakFile.data = null;
            System.gc();
            iApp.gameScene.loadResources();
        } else {
            afterBattle();
        }
    }

    public void addGold(int amount, boolean showMsg) {
        hero.gold += amount;
        if (showMsg) {
            showTimedMsg("得到：" + String.valueOf(amount) + "金币", 800);
        }
    }

    /**
     * Creates an NPC with the next id at a tile position while scripts wait in state 4. After a
     * load, an NPC that covers a corner of the saved hero box is first moved one row down; if
     * canMove then reports that spot blocked, it is moved to one row above its original place.
     */
    public void addNpc(String name, int dir, int col, int row) {
        nextActorId++;
        setRunState(MODE_4);
        Hero npc = new Hero(name, nextActorId);
        npc.setDirection(dir);
        npc.pixelX = col * mapTileW;
        npc.pixelY = row * mapTileH;
        // keep a restored hero position free of newly placed NPCs
        if (restorePending
                && (npc.containsPoint(savedHeroX + hero.spriteOffsetX, savedHeroY + hero.spriteOffsetY)
                || npc.containsPoint(savedHeroX + hero.spriteOffsetX, savedHeroY + hero.spriteOffsetY + hero.spriteHeight)
                || npc.containsPoint(savedHeroX + hero.spriteOffsetX + hero.spriteWidth, savedHeroY + hero.spriteOffsetY + hero.spriteHeight)
                || npc.containsPoint(savedHeroX + hero.spriteOffsetX + hero.spriteWidth, savedHeroY + hero.spriteOffsetY))) {
            npc.pixelY += mapTileH;
            if (!canMove(npc)) {
                npc.pixelY -= mapTileH * 2;
            } else if (!canMove(npc)) {
                npc.pixelX += mapTileW;
            } else if (!canMove(npc)) {
                npc.pixelX -= mapTileW * 2;
            }
        }
        actors.addElement(npc);
        setRunState(MODE_3);
    }

    /**
     * Scrolls the view by (dx, dy) at speed pixels per frame through event 50, with input locked
     * and the script held until the scroll ends.
     */
    public void startScroll(int dx, int dy, int speed) {
        scrollX = dx;
        scrollY = dy;
        scrollSpeed = speed;
        mode = MODE_15;
        startEvent(EVENT_50);
        setRunState(MODE_4);
    }

    /**
     * Overwrites one layer byte in mapData. Walkability and layer 1 change at once, but layer 0
     * was rendered into mapImage by loadMap, so its picture stays until the map is loaded again.
     */
    public void setTile(int layer, int col, int row, int value) {
        int idx = row * mapCols + col;
        mapData[dataOffset + idx * 2 + layer + 4] = (byte) value;
    }

    /**
     * Disables the event on a tile by nulling its name.
     */
    public void clearEvent(int col, int row) {
        int k = findEventAt(row * mapCols + col);
        if (k >= 0) {
            eventNames[k] = null;
        }
    }

    /**
     * Sets up a battle against the current targetNpcId. The calling script stops here, the battle,
     * skill and spell menus are built, the tileset is released until resetBattleView, and event 51
     * slides the battle screen in.
     */
    public void startBattle(String monsterName) {
        clearScriptState();
        System.gc();
        battleName = monsterName;
        battleMenu = new Menu(GameData.battleMenuItems, 2, iApp.viewHeight + 5, 1, 4);
        battleMenu.setListener(this);
        battleMenu.cellWidth = 29;
        battleMenu.drawBorder = false;
        battleMenu.exitKey = MainCanvas.KEY_SOFT_RIGHT;
        battleMenu.layout();
        skillMenu = new Menu(GameData.attackMenuItems, 10, 51, 2, 1);
        skillMenu.setListener(this);
        skillMenu.cellWidth = 40;
        skillMenu.layout();
        spellMenu = createMagicMenu(1);
        spellMenu.layout();
        skillMenu.layout();
        releaseTileset();
        sceneBg = null;
        System.gc();
        battleMenu.show();
        resetDialog();
        mode = MODE_19;
        startEvent(EVENT_51);
    }

    /**
     * The id must belong to a listed actor; otherwise indexOfNpc returns -1 and removeElementAt
     * throws.
     */
    public void removeActor(int id) {
        targetNpcId = -1;
        actors.removeElementAt(indexOfNpc(id));
    }

    /**
     * Opens a shop: 1 sells items, 2 sells equipment limited to the first count pieces (all of
     * them when count is out of range), 3 sells potions, and 4 sells premium equipment.
     */
    public void openShop(int kind, int count) {
        if (kind == 1) {
            shopType = 1;
            shopMenu = new Menu(GameData.itemShopOptions, 25, 30, 2, 1);
            shopMenu.cellWidth = 70;
            shopMenu.setListener(this);
            shopMenu.layout();
            shopMenu.show();
            mode = MODE_20;
        } else if (kind == 2) {
            shopType = 2;
            if (count > 0 && count <= GameData.equipNames.length) {
                shopCount = count;
            } else {
                shopCount = GameData.equipNames.length;
            }
            equipShopMenu = new Menu(GameData.equipShopOptions, 25, 30, 2, 1);
            equipShopMenu.cellWidth = 70;
            equipShopMenu.setListener(this);
            equipShopMenu.layout();
            equipShopMenu.show();
            mode = MODE_33;
        } else if (kind == 3) {
            shopType = 3;
            potionShopMenu.layout();
            potionShopMenu.title = GameData.potionShopDescriptions[potionShopMenu.getSelectedIndex()];
            potionShopMenu.show();
            mode = MODE_37;
        } else if (kind == 4) {
            shopType = 4;
            armorShopMenu = createShopMenu(4);
            armorShopMenu.title = GameData.equipDescriptions[armorShopMenu.getSelectedIndex()];
            armorShopMenu.show();
            mode = MODE_38;
        }
    }

    /**
     * Item id of a bag position; non-numeric text gives 0.
     */
    public int getItemId(int index) {
        return TextUtil.parseIntOrZero((String) bagItems.elementAt(index));
    }

    public int itemPrice(int id) {
        return GameData.itemPrices[id];
    }

    /**
     * Adds a spell unless it is already known; magicIds has 20 slots.
     */
    public void learnMagic(byte id, boolean showMsg) {
        if (magicCount > 0) {
            for (int i = 0; i < magicIds.length; i++) {
                if (magicIds[i] == id) {
                    return;
                }
            }
        }
        magicIds[magicCount] = id;
        magicCount++;
        if (showMsg) {
            showTimedMsg("掌握：" + GameData.magicNames[id], 1000);
        }
    }

    /**
     * Appends an equipment id without a capacity check against the 30 slots.
     */
    public void addEquip(byte id, boolean showMsg) {
        equipIds[equipCount] = id;
        equipCount++;
        if (showMsg) {
            showTimedMsg("得到装备：\n  " + GameData.equipNames[id], 1000);
        }
    }

    /**
     * Adds an item while the bag holds fewer than 30. Gold is checked and charged only in the buy
     * mode MODE_21, so grants in other modes are free.
     */
    public void addItem(int id, boolean showMsg) {
        int price = itemPrice(id);
        if (bagItems.size() >= BAG_LIMIT) {
            showTimedMsg("物品箱已满！", 500);
        } else if (hero.gold - price < 0 && mode == MODE_21) {
            showMsgBox("金币不足！", 500, (byte) 0);
        } else {
            bagItems.addElement(String.valueOf(id));
            if (mode == MODE_21) {
                hero.gold -= price;
            }
        }
        if (showMsg) {
            showTimedMsg("得到：" + GameData.itemNames[id], 800);
        }
    }

    /**
     * Switches to the loading screen and shows the scene name for 4 seconds. mode stays MODE_13
     * until other code sets it, such as resetState through command 73.
     */
    public void enterScene(String name) {
        sceneName = name;
        loadingTick = 0;
        loadingDots = new String(".");
        showMsgBox("进入" + sceneName, 4000, (byte) 1);
        mode = MODE_13;
    }

    /**
     * Leaves battle without rewards. A dead hero is left with a tenth of maxHp and half the gold
     * and goes back to the title. Otherwise a wandering enemy turns: setOppositeDirection when it
     * faces the hero's direction, else it takes the hero's direction.
     */
    private void afterBattle() {
        if (hero.hp <= 0) {
            hero.hp = hero.maxHp / 10;
            hero.gold = hero.gold / 2;
            exitToTitle(0);
            return;
        }
        if (getNpc(targetNpcId).canMove) {
            if (getNpc(targetNpcId).direction == hero.direction) {
                getNpc(targetNpcId).setOppositeDirection(hero.direction);
            } else {
                getNpc(targetNpcId).setDirection(hero.direction);
            }
        }
        mode = MODE_11;
    }

    /**
     * Returns to field control. It restores the saved position once after a load, then clears the
     * held keys and the message box.
     */
    public void resetState() {
        if (restorePending) {
            restorePending = false;
            viewX = savedViewX;
            viewY = savedViewY;
            hero.pixelX = savedHeroX;
            hero.pixelY = savedHeroY;
            hero.screenX = savedScreenX;
            hero.screenY = savedScreenY;
            hero.direction = savedDir;
        }
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        starHeld = false;
        msgShowing = false;
        mode = MODE_11;
    }

    /**
     * Creates fresh variable and line lists, then runs the variable script synchronously until it
     * finishes. Every command in that script must leave the run state at 3, because a command that
     * sets 4 would keep this loop spinning.
     */
    public void runStartScript() {
        variables = new Vector();
        scriptLines = new Vector();
        loadScript(iApp.dataStore, "/Variable.spt");
        scriptState = MODE_3;
        while (scriptState != 5) {
            runScriptStep();
        }
    }

    public final void addScriptLine(String line) {
        scriptLines.addElement(line);
    }

    public int scriptLineCount() {
        return scriptLines.size();
    }

    /**
     * Stops the script: state 5 and no lines.
     */
    public void clearScriptState() {
        setRunState(5);
        scriptLines.removeAllElements();
        System.gc();
    }

    // Splits a script file into non-empty lines at '\r'.
    public final boolean loadScript(PakFile pak, String name) {
        // State 4 holds the runner during the read; null or blank names return false with the
        // state still at 4.
        scriptState = 4;
        System.gc();
        if (name == null) {
            return false;
        }
        if (name.trim().length() <= 0) {
            return false;
        }
        currentPak = name;
        // The appended '\r' closes the last line. Each cut starts at the previous '\r', so the
        // '\n' of a CRLF pair ends up at the start of the next piece and trim removes it; A, CR,
        // LF, B gives the lines A and B.
        String text = pak.readText(name) + '\r';
        int end = 0;
        scriptPos = 0;
        scriptLines.removeAllElements();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(end, i).trim());
                end = i;
                if (line.trim().length() > 0) {
                    scriptLines.addElement(line);
                }
            }
        }
        System.gc();
        scriptState = MODE_3;
        return true;
    }

    public final int cmdCode(String s) {
        return s.charAt(0);
    }

    // The first character of a script line selects the command; arguments are comma separated.
    public final boolean runCommand(String s) {
        System.out.println("eV_CID:" + (int) s.charAt(0));
        switch (cmdCode(s)) {
            case 48:
                walkTo(getIntArg(s, 1), getIntArg(s, 2));
                break;
            case 49:
                showTextPage(getArg(s, 1), getArg(s, 2), getIntArg(s, 3));
                break;
            case 50:
                exitToTitle(getIntArg(s, 1));
                break;
            case 51: {
                    loadMap(getArg(s, 1), getArg(s, 2));
                    break;
                }
            case 52: {
                    String text = getArg(s, 1);
                    int dur = getIntArg(s, 2);
                    // A duration of 0, or a missing one, means 1000 ms.
                    blackout = getBoolArg(s, 3);
                    if (dur <= 0) {
                        dur = 1000;
                    }
                    showTimedMsg(text, dur);
                    break;
                }
            case 53:
                addGold(getIntArg(s, 1), true);
                break;
            case 54: {
                    // Switches to another script. runScriptStep raises scriptPos from -1 to 0
                    // after this returns, so the new script starts at its first line.
                    savedPakName = pendingPakName;
                    String text = getArg(s, 1);
                    scriptState = 5;
                    loadScript(pakFile, text);
                    scriptPos = -1;
                    break;
                }
            case 55: {
                    String varName = getArg(s, 1);
                    int varValue = getIntArg(s, 2);
                    // Defines a variable only once; a repeated definition keeps the current value.
                    if (findVariable(varName) == -1) {
                        Variable variable = new Variable();
                        variable.name = varName;
                        variable.value = varValue;
                        variables.addElement(variable);
                    }
                    break;
                }
            case 56: {
                    String varName = getArg(s, 1);
                    int varValue = getIntArg(s, 2);
                    String op = getArg(s, 3);
                    if (findVariable(varName) == -1) {
                        break;
                    }
                    Variable variable = (Variable) variables.elementAt(findVariable(varName));
                    if (op != null) {
                        if (op.trim().length() > 0) {
                            // The operator's first character decides: '*', '+', '-' or '/' combine
                            // varValue with the current value, and any other character, or no
                            // operator, assigns it.
                            switch ((byte) op.charAt(0)) {
                                case 42:
                                    variable.value *= varValue;
                                    break;
                                case 43:
                                    variable.value += varValue;
                                    break;
                                case 45:
                                    variable.value -= varValue;
                                    break;
                                case 47:
                                    variable.value /= varValue;
                                    break;
                                default:
                                    variable.value = varValue;
                                    break;
                            }
                            break;
                        }
                        variable.value = varValue;
                        break;
                    }
                    variable.value = varValue;
                    break;
                }
            case 57: {
                    String cond = getArg(s, 1);
                    String label = getArg(s, 2);
                    if (evalCondition(cond)) {
                        // jumpToLabel points scriptPos at the label line, and runScriptStep's
                        // increment then moves past it.
                        jumpToLabel(label);
                    }
                    break;
                }
            case 58:
                jumpToLabel(getArg(s, 1));
                break;
            case 59:
                // Ends the script: state 5, with the position past the last line.
                scriptState = 5;
                scriptPos = scriptLines.size();
                break;
            case 60: {
                    String fileName = "/" + getArg(s, 1) + ".r";
                    int dir = dirCode(getArg(s, 2).toLowerCase());
                    int col = getIntArg(s, 3);
                    int row = getIntArg(s, 4);
                    int randCol = getIntArg(s, 5);
                    int randRow = getIntArg(s, 6);
                    // Random offsets use signed remainders, so column 10 with randCol 3 lands on 8
                    // to 12.
                    if (randCol > 0 && randRow > 0) {
                        addNpc(fileName, dir, col + iApp.random.nextInt() % randCol, row + iApp.random.nextInt() % randRow);
                        break;
                    }
                    addNpc(fileName, dir, col, row);
                    break;
                }
            case 61:
                startScroll(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3));
                break;
            case 62: {
                    String dirName = getArg(s, 1).toLowerCase();
                    hero.setDirection(dirCode(dirName));
                    break;
                }
            case 63:
                setTile(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3), getIntArg(s, 4));
                break;
            case 64:
                removeActor(getIntArg(s, 1));
                break;
            case 65: {
                    int actorId = getIntArg(s, 1);
                    String dirName = getArg(s, 2).toLowerCase();
                    getNpc(actorId).direction = (byte) dirCode(dirName);
                    break;
                }
            case 66: {
                    int actorId = getIntArg(s, 1);
                    int dir = dirCode(getArg(s, 2).toLowerCase());
                    int steps = getIntArg(s, 3);
                    // targetIdx holds an actor id here, and startMove looks it up.
                    targetIdx = actorId;
                    startMove(dir, steps);
                    break;
                }
            case 67: {
                    int actorId = getIntArg(s, 1);
                    boolean canMoveFlag = getBoolArg(s, 2);
                    getNpc(actorId).canMove = canMoveFlag;
                    break;
                }
            case 68:
                startBattle(getArg(s, 1));
                break;
            case 69:
                removeTargetActor();
                break;
            case 70: {
                    // The hero's walk takes the mirrored code that moveHero expects.
                    int dir = mirrorDir(dirCode(getArg(s, 1).toLowerCase()));
                    int steps = getIntArg(s, 2);
                    targetIdx = 0;
                    startMove(dir, steps);
                    break;
                }
            case 71:
                openShop(getIntArg(s, 1), getIntArg(s, 2));
                break;
            case 72:
                enterScene(getArg(s, 1));
                break;
            case 73:
                resetState();
                break;
            case 75: {
                    int actorId = getIntArg(s, 1);
                    String script = getArg(s, 2);
                    getNpc(actorId).eventScript = script;
                    break;
                }
            case 76: {
                    int actorId = getIntArg(s, 1);
                    String script = getArg(s, 2);
                    getNpc(actorId).talkScript = script.trim();
                    break;
                }
            case 77: {
                    loadPak(getArg(s, 1));
                    break;
                }
            case 78:
                learnMagic((byte) getIntArg(s, 1), true);
                break;
            case 79:
                addEquip((byte) getIntArg(s, 1), true);
                break;
            case 80:
                addItem(getIntArg(s, 1), true);
                break;
            case 81:
                showMsgBox(getArg(s, 1), getIntArg(s, 2), (byte) getIntArg(s, 3));
                break;
            case 82:
                markPos(getIntArg(s, 1), getIntArg(s, 2));
                break;
            case 83:
                clearEvent(getIntArg(s, 1), getIntArg(s, 2));
                break;
            case 84: {
                    String musicName = getArg(s, 1);
                    int loops = getIntArg(s, 2);
                    // A loop count of 0 means play once.
                    if (loops == 0) {
                        loops = 1;
                    }
                    iApp.gameScene.playMusic(musicName, loops);
                    break;
                }
            case 85:
                saveGame();
                break;
            case 86:
                healHp(hero.maxHp);
                addMp(hero.maxMp);
                break;
            case 88: {
                    // Name-based commands turn the name into an id with findActorIndex, then into
                    // a position with indexOfNpc.
                    int idx = indexOfNpc(findActorIndex(getArg(s, 1)));
                    if (idx >= 0) {
                        ((Hero) actors.elementAt(idx)).canMove = false;
                    }
                    break;
                }
            case 89: {
                    String actorName = getArg(s, 1);
                    int dir = dirCode(getArg(s, 2).toLowerCase());
                    int steps = getIntArg(s, 3);
                    int found = findActorIndex(actorName);
                    if (found >= 0) {
                        targetIdx = found;
                        startMove(dir, steps);
                    }
                    break;
                }
            case 90: {
                    String actorName = getArg(s, 1);
                    String script = getArg(s, 2);
                    int idx = indexOfNpc(findActorIndex(actorName));
                    if (idx >= 0) {
                        ((Hero) actors.elementAt(idx)).eventScript = script;
                    }
                    break;
                }
            // Sets an existing variable to a random value from 0 to range - 1.
            case 91: {
                    String varName = getArg(s, 1);
                    int varRange = getIntArg(s, 2);
                    if (findVariable(varName) == -1) {
                        break;
                    }
                    ((Variable) variables.elementAt(findVariable(varName))).value = Math.abs(iApp.random.nextInt() % varRange);
                    break;
                }
            case 92: {
                    int actorId = getIntArg(s, 1);
                    int kind = getIntArg(s, 2);
                    // Unlike the id-based commands, this one uses the number as a position in
                    // actors. A positive kind sets jobKind and tags the name with its element;
                    // otherwise jobKind becomes a random 1 to 5 with no tag.
                    if (actorId > 0) {
                        Hero npc = (Hero) actors.elementAt(actorId);
                        if (kind > 0) {
                            npc.jobKind = kind;
                            npc.playerName = npc.playerName + "[" + GameData.elementNames[npc.jobKind - 1] + "]";
                            break;
                        }
                        npc.jobKind = Math.abs(iApp.random.nextInt()) % 5 + 1;
                    }
                    break;
                }
            case 93:
                levelUp();
                break;
            case 94: {
                    int level = getIntArg(s, 1);
                    int expValue = getIntArg(s, 2);
                    int attackValue = getIntArg(s, 3);
                    int defenseValue = getIntArg(s, 4);
                    int maxHpValue = getIntArg(s, 5);
                    int maxMpValue = getIntArg(s, 6);
                    // Only positive arguments overwrite, so 0 or a missing argument keeps the
                    // current value. Setting a cap (maxHp or maxMp) also refills hp or mp to it.
                    if (level > 0) {
                        hero.level = level;
                    }
                    if (expValue > 0) {
                        hero.exp = expValue;
                    }
                    if (attackValue > 0) {
                        hero.attack = attackValue;
                    }
                    if (defenseValue > 0) {
                        hero.defense = defenseValue;
                    }
                    if (maxHpValue > 0) {
                        hero.maxHp = maxHpValue;
                        hero.hp = maxHpValue;
                    }
                    if (maxMpValue > 0) {
                        hero.maxMp = maxMpValue;
                        hero.mp = maxMpValue;
                    }
                    break;
                }
            case 95:
                MainCanvas.stopMusic();
                break;
            case 96: {
                    // Shows a form with two commands, which commandAction handles.
                    Form netPay = new Form("新建角色");
                    netChoice = new ChoiceGroup("选择您的连接！！", Choice.EXCLUSIVE);
                    netChoice.append("移动", null);
                    netChoice.append("联通", null);
                    netPay.append(netChoice);
                    netPay.append(new TextField("输入玩家名称", "", 10, TextField.ANY));
                    netPay.append("点击排名将获得系统战绩评估并有机会获得神秘礼品，资费1.0元；"
                            + "点击复活人物将在原地满血复活，资费1.0元。");
                    primaryCmd = new Command("排名", Command.OK, 1);
                    secondaryCmd = new Command("复活", Command.BACK, 1);
                    netPay.addCommand(primaryCmd);
                    netPay.addCommand(secondaryCmd);
                    netPay.setCommandListener(this);
                    iApp.display.setCurrent(netPay);
                    break;
                }
            case 97:
                break;
            default:
                System.out.println("CER" + cmdCode(s));
                break;
        }
        return true;
    }

    /**
     * Maps 'l', 'r', 'd' and 'u' to 2, 4, 1 and 3; anything else gives 1.
     */
    public int dirCode(String s) {
        int dir = 1;
        if (s.compareTo("l") == 0) {
            dir = 2;
        } else if (s.compareTo("r") == 0) {
            dir = 4;
        } else if (s.compareTo("d") == 0) {
            dir = 1;
        } else if (s.compareTo("u") == 0) {
            dir = 3;
        }
        return dir;
    }

    /**
     * Swaps 1 with 3 and 2 with 4, turning dirCode's values into the codes moveHero takes.
     */
    public int mirrorDir(int dir) {
        switch (dir) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    // Evaluates "variable<op>number" with op one of < = > !.
    public final boolean evalCondition(String s) {
        String ops[] = {"<", "=", ">", "!"};
        int opIndex = 0;
        int pos = 0;
        // The first operator found in the fixed order < = > ! is used, at its first position:
        // gold>50 compares the variable gold with 50. Unknown variables count as 0.
        for (int i = 0; i < ops.length; i++) {
            pos = s.indexOf(ops[i]);
            if (pos >= 0) {
                opIndex = i;
                break;
            }
        }
        if (pos < 0) {
            return false;
        }
        int left = getVariableValue(s.substring(0, pos));
        int right = TextUtil.parseIntOrZero(s.substring(pos + 1, s.length()));
        switch (opIndex) {
            case 0:
                return left < right;
            case 1:
                return left == right;
            case 2:
                return left > right;
            case 3:
                return left != right;
            default:
                return true;
        }
    }

    /**
     * Labels are lines of the form name:, matched case-insensitively; with no match, scriptPos
     * stays where it was.
     */
    public final void jumpToLabel(String label) {
        for (int i = 0; i < scriptLines.size(); i++) {
            String line = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(label + ":") == 0) {
                scriptPos = i;
                break;
            }
        }
    }

    /**
     * Case-insensitive lookup that returns the position, or -1.
     */
    public final int findVariable(String name) {
        for (int i = 0; i < variables.size(); i++) {
            if (((Variable) variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Missing names read as 0.
     */
    public final int getVariableValue(String name) {
        for (int i = 0; i < variables.size(); i++) {
            Variable variable = (Variable) variables.elementAt(i);
            if (variable.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variable.value;
            }
        }
        return 0;
    }

    public final String commandName(String s) {
        return TextUtil.substringBetween(s, 1, "(").trim();
    }

    /**
     * Returns field index (1-based) of the comma-separated text after the command character, or
     * null when there is none. The extra comma closes the last field: 4Hi,900 gives Hi for field 1
     * and 900 for field 2.
     */
    public final String getArg(String s, int index) {
        try {
            String body = new String(s.substring(1, s.length()).trim());
            if (body.length() <= 0) {
                return null;
            }
            return TextUtil.substringBetween(body + ",", index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the word true, in any case, gives true.
     */
    public final boolean getBoolArg(String s, int index) {
        if (getArg(s, index) != null) {
            try {
                if (getArg(s, index).toLowerCase().compareTo("true") != 0) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Missing or non-numeric fields give 0.
     */
    public final int getIntArg(String s, int index) {
        if (getArg(s, index) != null) {
            try {
                return TextUtil.parseIntOrZero(getArg(s, index));
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Runs one line per call while the state is 3, and running off the end sets state 5 and clears
     * the lines. A command may change the state, so the lines after it wait until the state
     * returns to 3.
     */
    public final void runScriptStep() {
        if (scriptState == MODE_3) {
            if (scriptPos < scriptLines.size() && scriptLines.size() > 0) {
                runCommand((String) scriptLines.elementAt(scriptPos));
                scriptPos++;
            } else {
                scriptState = 5;
                scriptLines.removeAllElements();
            }
        }
    }

    public void setRunState(int state) {
        scriptState = state;
    }

    /**
     * MainCanvas calls this while it waits out the rest of a frame; the scene has nothing to do
     * between frames.
     */
    public void idleTick() {
    }

    /**
     * Makes 20 particles within 4 pixels of (x, y). Velocities are fixed-point: vx ranges from
     * -1799 to 1801 and moves x by vx / 200, up to about 9 pixels per step.
     */
    public void spawnParticles(int x, int y) {
        particles = new Particle[20];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle();
            particles[i].x = iApp.random.nextInt() % 5 + x;
            particles[i].y = iApp.random.nextInt() % 5 + y;
            particles[i].vx = iApp.random.nextInt() % 10 * 200 + 1;
            particles[i].vy = iApp.random.nextInt() % 10 * 200 + 1;
            particles[i].gravity = 50;
            particles[i].life = 1000;
            particles[i].decay = 5 * (Math.abs(iApp.random.nextInt()) % 25);
        }
    }

    /**
     * vy moves y by vy / 100 and gains gravity divided by a random 1 to 19. life drops by decay /
     * 100, which is only 0 or 1 for decay 0 to 120, so particles mostly end by leaving the screen.
     */
    public void updateParticles() {
        if (particles == null || particles.length <= 0) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null || particles[i].life <= 0) {
                continue;
            }
            particles[i].x += particles[i].vx / 200;
            particles[i].y += particles[i].vy / 100;
            int div = (Math.abs(iApp.random.nextInt()) + 1) % 20;
            if (div == 0) {
                div = 1;
            }
            particles[i].vy += particles[i].gravity / div;
            particles[i].life -= particles[i].decay / 100;
            if (particles[i].x <= 0 || particles[i].x >= iApp.viewWidth) {
                particles[i].life = 0;
            }
            if (particles[i].y <= 0 || particles[i].y >= iApp.viewHeight) {
                particles[i].life = 0;
            }
        }
    }

    public void drawParticles(Graphics g, Image img) {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (particles[i] == null || particles[i].life <= 0) {
                continue;
            }
            g.drawImage(img, particles[i].x, particles[i].y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one cell of a sprite sheet by clipping to the destination and offsetting the sheet:
     * frame 5 with 4 columns of 16 pixels draws the sheet at (dstX - 16, dstY - 16). The clip is
     * reset to the whole view afterwards.
     */
    public static void drawFrame(Graphics g, Image image,
            int dstX, int dstY, int frame, int frameW, int frameH, int cols) {
        g.setColor(0x000000);
        g.setClip(dstX, dstY, frameW, frameH);
        g.drawImage(image,
                dstX - frame % cols * frameW,
                dstY - frame / cols * frameH,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, iApp.viewWidth, iApp.viewHeight);
    }

    /**
     * Shows the exit form; commandAction handles its two commands.
     */
    public void showExitMenu() {
        Form exitForm = new Form("是否退出游戏？");
        netChoice = new ChoiceGroup("选择您的连接！！", Choice.EXCLUSIVE);
        netChoice.append("移动", null);
        netChoice.append("联通", null);
        exitForm.append(netChoice);
        exitForm.append("点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1.0元。");
        rankCmd = new Command("排名", Command.OK, 1);
        cancelCmd = new Command("取消", Command.EXIT, 1);
        exitForm.addCommand(rankCmd);
        exitForm.addCommand(cancelCmd);
        exitForm.setCommandListener(this);
        iApp.display.setCurrent(exitForm);
    }

    /**
     * Handles the form commands by identity. The primary command leaves to the title whatever
     * sendSms returns. The secondary command restores hp only when sendSms returns true and
     * otherwise leaves to the title. Both exit-form commands close the app whatever sendSms
     * returns.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (primaryCmd == command) {
            if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_RANK"
                    + hero.exp + "i" + "0" + "i" + "0")) {
                exitToTitle(0);
                iApp.display.setCurrent(iApp.gameScene);
            } else {
                exitToTitle(0);
                iApp.display.setCurrent(iApp.gameScene);
            }
        } else if (secondaryCmd == command) {
            if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_REVIVE"
                    + " 复活" + " 已经得到复活，补满生命，继续游戏！")) {
                hero.hp = hero.maxHp;
                iApp.display.setCurrent(iApp.gameScene);
            } else {
                exitToTitle(0);
                iApp.display.setCurrent(iApp.gameScene);
            }
        } else if (command == rankCmd) {
            if (iApp.gameScene.sendSms("SMS_SERVICE_NUMBER", "PAY_CODE_RANK"
                    + hero.exp + "i" + "0" + "i" + "0")) {
                iApp.exitApp();
                iApp.display.setCurrent(iApp.gameScene);
            } else {
                iApp.exitApp();
                iApp.display.setCurrent(iApp.gameScene);
            }
        } else if (command == cancelCmd) {
            iApp.exitApp();
            iApp.display.setCurrent(iApp.gameScene);
        }
    }
}
