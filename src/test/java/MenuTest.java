/*
 * Drives the running MIDlet through Emu to open the field's game menu and check each entry:
 * status, items, equipment, magic, and the system entries for sound, save, load and return to the
 * title. The MIDlet is started once for the class and a new game is begun before each test, so
 * each test depends only on the scripts and keys it applies itself. The helpers open the menu with
 * the right soft key and read a menu's labels from the current scene by reflection. The grid test
 * builds a menu directly to check how the cursor moves and scrolls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu and saving, used from the field through the running MIDlet. */
public class MenuTest {
    /**
     * Entry positions in the game menu, in the order its labels are shown; open passes them to
     * pick.
     */
    static final int STATUS = 0, ITEMS = 1, EQUIPMENT = 2, MAGIC = 3, SYSTEM = 4;
    /**
     * Entry positions in the system menu, named saveMenu, used with pick after open(SYSTEM).
     */
    static final int SAVE = 0, LOAD = 1, SOUND = 2, TITLE = 3;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emu.start();
    }

    @Before
    public void newGame() throws Exception {
        Emu.newGame();
    }

    /** Moves a menu's cursor down to an entry and confirms it. */
    static void pick(Object menu, int entry) throws Exception {
        Emu.pick(menu, entry, Emu.DOWN);
    }

    /** Opens the game menu with the right soft key and an entry of it. */
    static void open(int entry) throws Exception {
        Emu.key(Emu.SOFT_RIGHT);
        // The mode is checked before gameMenu is looked up, so a press that did not open the menu
        // fails here rather than in the reflective lookup.
        assertEquals(16, Emu.mode());
        pick(Emu.get(Emu.scene(), "gameMenu"), entry);
    }

    static Object menu(String name) throws Exception {
        return Emu.get(Emu.scene(), name);
    }

    static String[] items(String name) throws Exception {
        Object menu = menu(name);
        // The items array can hold more slots than are in use, so only the first itemCount labels
        // are returned; comparing the whole array would take in the spare slots.
        return Arrays.copyOf((String[]) Emu.get(menu, "items"), Emu.getInt(menu, "itemCount"));
    }

    /** A menu of n labels in 2 columns with a window of the given rows, as the game builds one. */
    static Object grid(int n, int rows) throws Exception {
        String[] labels = new String[n];
        Arrays.fill(labels, "x");
        Object menu = Emu.type("Menu").getConstructor(String[].class, int.class, int.class, int.class, int.class)
                .newInstance(labels, 1, 13, rows, 2);
        // Called before any key, so every press below acts on a laid-out menu.
        Emu.call(menu, "layout");
        return menu;
    }

    /** Presses a key on a menu and paints it; the selected item's row is in view. */
    static int press(Object menu, int key) throws Exception {
        Emu.call(menu, "handleKey", key);
        Emu.call(menu, "paint", javax.microedition.lcdui.Image.createImage(176, 224).getGraphics());
        // Row of the selection within the window: with 2 columns, index 9 is row 4, and a topRow
        // of 3 makes it window row 1, which must lie in 0..visibleRows-1.
        int row = Emu.getInt(menu, "selected") / 2 - Emu.getInt(menu, "topRow");
        assertTrue(row >= 0 && row < Emu.getInt(menu, "visibleRows"));
        return (Integer) Emu.call(menu, "getSelectedIndex");
    }

    @Test
    public void gridKeysKeepTheSelectionOnAnItemInView() throws Exception {
        // From index 0, LEFT wraps to the last item 4 and RIGHT wraps back to 0. UP goes to the
        // last row's first item 4, and UP again goes to 2. RIGHT then gives 3, and DOWN from 3
        // lands on 4 because row 2 has no second column.
        Object small = grid(5, 4); // 3 rows in a window of 4
        assertEquals(4, press(small, Emu.LEFT));
        assertEquals(0, press(small, Emu.RIGHT));
        assertEquals(4, press(small, Emu.UP));
        assertEquals(2, press(small, Emu.UP));
        assertEquals(3, press(small, Emu.RIGHT));
        assertEquals(4, press(small, Emu.DOWN));
        // With 5 rows in a window of 2, UP from 0 selects the last item 9, and each further UP
        // moves back one row of two, so the window has to scroll with the selection.
        Object big = grid(10, 2); // 5 rows in a window of 2
        assertEquals(9, press(big, Emu.UP));
        assertEquals(7, press(big, Emu.UP));
        assertEquals(5, press(big, Emu.UP));
        big = grid(10, 3);
        assertEquals(9, press(big, Emu.UP));
        // Removing the selected last item leaves the selection on the new last item, 8.
        Emu.call(big, "removeItem", 9);
        assertEquals(8, Emu.call(big, "getSelectedIndex"));
    }

    @Test
    public void rightSoftKeyOpensAndClosesTheMenu() throws Exception {
        Emu.key(Emu.SOFT_RIGHT);
        // The five labels follow the order of STATUS to SYSTEM; the second soft key press closes
        // the menu and returns to mode 11, the mode the other tests reach after leaving a menu.
        assertEquals("[状态, 物品, 装备, 魔法, 系统]", Arrays.toString(items("gameMenu")));
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(11, Emu.mode());
    }

    @Test
    public void statusShowsTheHero() throws Exception {
        open(STATUS);
        assertEquals(17, Emu.mode());
        // A fresh game's hero; the attack of 1200 is also the base that the equipment test adds
        // its bonus to.
        assertEquals("[经验：0 (1级), 金钱：1000, 生命：200/200, 法力：150/150, 武器：空, 护具：空, 攻/防：1200/10]",
                Arrays.toString(items("statusMenu")));
        Emu.key(Emu.FIRE);
        assertEquals(11, Emu.mode());
    }

    @Test
    public void itemsUseAPotionOrSayTheBagIsEmpty() throws Exception {
        open(ITEMS);
        assertEquals("没有任何物品", Emu.get(menu("itemMenu"), "title"));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.script("P0");
        Emu.idle();
        // The hp is lowered so the potion has something to restore; using it brings hp back to the
        // full 200 shown on the status screen.
        Emu.set(Emu.hero(), "hp", 20);
        open(ITEMS);
        assertEquals("[小血瓶]", Arrays.toString(items("itemMenu")));
        Emu.key(Emu.FIRE);
        // Mode 23 is the confirm box that ShopTest.confirm also expects; the second FIRE accepts
        // it.
        assertEquals(23, Emu.mode());
        Emu.key(Emu.FIRE);
        assertEquals(200, Emu.heroInt("hp"));
        // Using the only potion empties the bag, and the menu falls back to its empty-bag title.
        assertEquals("没有任何物品", Emu.get(menu("itemMenu"), "title"));
        assertEquals(0, Emu.bag().size());
    }

    @Test
    public void equippingAddsTheBonusAndAnotherPieceMovesIt() throws Exception {
        open(EQUIPMENT);
        assertEquals("没有任何装备", Emu.get(menu("equipMenu"), "title"));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.script("O0", "O1", "O5");
        Emu.idle();
        open(EQUIPMENT);
        assertEquals("[粗布袍, 索甲袍, 水晶杖]", Arrays.toString(items("equipMenu")));
        // Picking and accepting the first robe sets defense to 90. The second robe raises it to
        // 130, and the staff raises attack from 1200 to 1450.
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        assertEquals(90, Emu.heroInt("defense"));
        pick(menu("equipMenu"), 1);
        Emu.key(Emu.FIRE);
        assertEquals(130, Emu.heroInt("defense"));
        pick(menu("equipMenu"), 2);
        Emu.key(Emu.FIRE);
        assertEquals(1450, Emu.heroInt("attack"));
        // FIRE on the staff again, now that it is worn, is refused with the in-use message.
        Emu.key(Emu.FIRE);
        assertEquals("此装备正在使用中！", Emu.message());
    }

    @Test
    public void magicListsTheLearntSpellsWithTheirCost() throws Exception {
        open(MAGIC);
        assertEquals("没有任何魔法", Emu.get(menu("magicMenu"), "title"));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.script("N0");
        Emu.idle();
        open(MAGIC);
        assertEquals("[金魔法]", Arrays.toString(items("magicMenu")));
        // With a spell in the list, the title shows its attack and mana cost instead of the
        // empty-list text.
        assertEquals("攻:1000 法:-60", Emu.get(menu("magicMenu"), "title"));
    }

    @Test
    public void soundIsTurnedOffAndOnAndStored() throws Exception {
        open(SYSTEM);
        // Picking the sound entry turns sound off at once; both the label and the second byte of
        // record 1 in the ST store show it.
        pick(menu("saveMenu"), SOUND);
        assertEquals("音效：关", items("saveMenu")[2]);
        Object store = Emu.type("SaveStore").newInstance();
        Emu.call(store, "openRecord", "ST");
        assertArrayEquals(new byte[] {1, 0}, (byte[]) Emu.call(store, "getRecord", 1));
        Emu.call(store, "closeRecord");
        // FIRE on the still-selected sound entry turns sound back on, and the static musicOn
        // follows.
        Emu.key(Emu.FIRE);
        assertEquals("音效：开", items("saveMenu")[2]);
        assertEquals(1, Emu.getInt("MainCanvas", "musicOn"));
    }

    @Test
    public void savedGameLoadsBackInGameAndContinuesFromTheTitle() throws Exception {
        // The scripts put a variable, a bag item, a spell and a worn piece in place before saving,
        // so the continue from the title can be checked against each of them.
        Emu.script("8got,1", "P2", "N0", "O5");
        Emu.idle();
        // Walking up and left moves the hero and scrolls the view away from the start, so matching
        // position and viewY show the save was restored, not the defaults.
        Emu.hold(Emu.UP, 20);
        Emu.hold(Emu.LEFT, 3);
        open(SYSTEM);
        pick(menu("saveMenu"), SAVE);
        assertEquals("游戏已保存", ((String[]) Emu.get("GameScene", "timedLines"))[0]);
        Emu.idle();
        int x = Emu.heroInt("pixelX");
        int y = Emu.heroInt("pixelY");
        int viewY = Emu.getInt(Emu.scene(), "viewY");
        assertTrue(viewY > -32);
        // Walking down after saving makes the loaded position differ from the current one.
        Emu.hold(Emu.DOWN, 3);
        open(SYSTEM);
        pick(menu("saveMenu"), LOAD);
        Emu.idle();
        assertEquals(x, Emu.heroInt("pixelX"));
        assertEquals(y, Emu.heroInt("pixelY"));

        // Gold is changed after the save, so the continue must bring back the saved 1000, not 5.
        Emu.set(Emu.hero(), "gold", 5);
        open(SYSTEM);
        pick(menu("saveMenu"), TITLE);
        // The switch to the title is waited for rather than asserted at once; DOWN then FIRE
        // choose the title's second entry, the same keys StartTest uses to continue.
        Emu.waitFor(() -> Emu.state() == 1);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.idle();
        assertEquals(x, Emu.heroInt("pixelX"));
        assertEquals(y, Emu.heroInt("pixelY"));
        assertEquals(1000, Emu.heroInt("gold"));
        assertEquals(1200, Emu.heroInt("attack"));
        assertEquals("[2]", Emu.bag().toString());
        assertEquals(1, Emu.getInt(Emu.scene(), "magicCount"));
        assertEquals(5, ((byte[]) Emu.get("GameScene", "equipIds"))[0]);
        assertEquals(1, Emu.call(Emu.scene(), "getVariableValue", "got"));
        // The same three actors that StartTest counts after starting in the field.
        assertEquals(3, FieldTest.actors().size());
        assertEquals(viewY, Emu.getInt(Emu.scene(), "viewY"));
    }
}
