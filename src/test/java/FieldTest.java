/*
 * Drives the running MIDlet through Emu to check walking, NPCs, talk pages, chests, the shop,
 * hidden keys and the script language's commands, reading the results from scene, hero and store
 * fields by reflection. The MIDlet starts once for the class, and each test begins from a new
 * game's field. Script lines go through Emu.script, which returns once the script ends or holds,
 * so checks right after it see the command's effect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The field and the script engine, through the running MIDlet. */
public class FieldTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emu.start();
    }

    @Before
    public void newGame() throws Exception {
        Emu.newGame();
    }

    static int sceneInt(String field) throws Exception {
        return Emu.getInt(Emu.scene(), field);
    }

    static Vector<?> actors() throws Exception {
        return (Vector<?>) Emu.get("GameScene", "actors");
    }

    static Object npc(int id) throws Exception {
        return Emu.call(Emu.scene(), "getNpc", id);
    }

    /**
     * The tests expect 0 from this for a name that was never declared.
     */
    static int var(String name) throws Exception {
        return (Integer) Emu.call(Emu.scene(), "getVariableValue", name);
    }

    /** Walks to the villager and faces it from below. */
    static void faceVillager() throws Exception {
        Emu.hold(Emu.LEFT, 12);
        Emu.hold(Emu.UP, 30);
    }

    @Test
    public void walkMovesAStepAFrameWallsStopAndTheViewScrolls() throws Exception {
        // Keypad digits steer like the arrows: '4' goes left here, '2' goes up and '8' goes down
        // below.
        Emu.hold('4', 3);
        int x = Emu.heroInt("pixelX");
        // Three frames of '4' from x 80 must land on a multiple of 4 below it, e.g. 76, 72 or 68,
        // as each step is 4 pixels.
        assertTrue(x < 80 && (80 - x) % 4 == 0);
        Emu.hold(Emu.LEFT, 20);
        // Twenty frames would go past x 16, so a wall stops the hero there; at that spot the view
        // is scrolled by 32.
        assertEquals(16, Emu.heroInt("pixelX"));
        assertEquals(-32, sceneInt("viewY"));
        Emu.hold('2', 60);
        assertEquals(12, Emu.heroInt("pixelY"));
        assertEquals(0, sceneInt("viewY"));
        Emu.hold(Emu.RIGHT, 3);
        assertTrue(Emu.heroInt("pixelX") > 16);
        Emu.hold('8', 3);
        assertTrue(Emu.heroInt("pixelY") > 12);
    }

    @Test
    public void wanderingNpcsMoveUntilStopped() throws Exception {
        Object villager = npc(1);
        // x*1000+y packs the position into one int for comparison; it stays unique while y is
        // under 1000.
        int before = Emu.getInt(villager, "pixelX") * 1000 + Emu.getInt(villager, "pixelY");
        Emu.script("C1,true");
        Emu.waitFor(() -> Emu.getInt(villager, "pixelX") * 1000 + Emu.getInt(villager, "pixelY") != before);
        Emu.script("C1,false");
        // The 150 ms lets any step under way finish before the resting position is taken, and the
        // next 500 ms must show no change.
        Thread.sleep(150);
        int stopped = Emu.getInt(villager, "pixelX") * 1000 + Emu.getInt(villager, "pixelY");
        Thread.sleep(500);
        assertEquals(stopped, Emu.getInt(villager, "pixelX") * 1000 + Emu.getInt(villager, "pixelY"));
    }

    @Test
    public void talkingShowsTheNamedPageWithPortraitThenHeals() throws Exception {
        // hp starts at 50 so that the heal after the page shows, ending at 200.
        Emu.set(Emu.hero(), "hp", 50);
        faceVillager();
        assertEquals(1, sceneInt("targetNpcId"));
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.mode() == 12);
        assertEquals("Villager", Emu.get(Emu.scene(), "pageTitle"));
        // The colour is read from a fresh paint of the open page.
        assertEquals(0x20A020, Emu.pixel(12, 84));
        Emu.key(Emu.FIRE);
        Emu.idle();
        assertEquals(200, Emu.heroInt("hp"));
    }

    @Test
    public void chestRunsOnceAndTheCounterOpensTheShop() throws Exception {
        // Walking right then up reaches the chest, whose page opens with no key press.
        Emu.hold(Emu.RIGHT, 16);
        Emu.hold(Emu.UP, 12);
        Emu.waitFor(() -> Emu.mode() == 12);
        assertEquals("Chest", Emu.get(Emu.scene(), "pageTitle"));
        Emu.key(Emu.FIRE);
        Emu.idle();
        assertEquals(2000, Emu.heroInt("gold"));
        // The chest adds gold, puts items 0 and 2 in the bag, adds magic 10 after 0 and sets got
        // to 1.
        assertEquals("[0, 2]", Emu.bag().toString());
        assertArrayEquals(new byte[] {0, 10}, java.util.Arrays.copyOf((byte[]) Emu.get("GameScene", "magicIds"), 2));
        assertEquals(1, var("got"));
        // Stepping away and back opens the chest's other page; gold staying at 2000 shows its
        // reward ran once.
        Emu.hold(Emu.DOWN, 3);
        Emu.hold(Emu.UP, 5);
        Emu.waitFor(() -> Emu.mode() == 12);
        assertTrue(((String[]) Emu.get("GameScene", "pageLines"))[0].startsWith("The chest is"));
        Emu.key(Emu.FIRE);
        Emu.idle();
        assertEquals(2000, Emu.heroInt("gold"));

        // FIRE at the counter opens the shop (mode 20), and the right soft key leaves it for the
        // field (mode 11).
        Emu.hold(Emu.LEFT, 16);
        Emu.hold(Emu.UP, 40);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.mode() == 20);
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(11, Emu.mode());
    }

    @Test
    public void hiddenKeysRunTheMissionScriptAndPayForTheHeldStar() throws Exception {
        // STAR then '1' runs the mission script, which leaves gold at 1500.
        Emu.key(Emu.STAR);
        Emu.key('1');
        Emu.idle();
        assertEquals(1500, Emu.heroInt("gold"));
        // Tapping STAR four times and then pressing '0' pays nothing; only holding STAR counts
        // starFrames, and '0' then pays 5 gold a frame, e.g. 4 frames give 1520.
        Emu.key(Emu.UP);
        for (int i = 0; i < 4; i++) {
            Emu.key(Emu.STAR);
        }
        Emu.key('0');
        assertEquals(1500, Emu.heroInt("gold"));
        Emu.hold(Emu.STAR, 5);
        int frames = sceneInt("starFrames");
        assertTrue(frames > 0);
        Emu.key('0');
        assertEquals(1500 + frames * 5, Emu.heroInt("gold"));
    }

    @Test
    public void variablesDeclareAssignAndCompute() throws Exception {
        // The expected 6 shows that a second declaration keeps 5: 5+3=8, *2=16, -4=12, /2=6,
        // whereas starting from 9 would give 10. V reads the v declared here, and assigning the
        // undeclared nope leaves it at 0.
        Emu.script("7v,5", "7v,9", "8v,3,+", "8v,2,*", "8v,4,-", "8v,2,/", "8nope,1");
        assertEquals(6, var("V"));
        assertEquals(0, var("nope"));
        // After 7 is assigned, the '?' form leaves v at 8, and '[' then sets it to 0.
        Emu.script("8v,7", "8v,8,?");
        assertEquals(8, var("v"));
        Emu.script("[v,1");
        assertEquals(0, var("v"));
    }

    @Test
    public void conditionsJumpToLabelsAndSemicolonEnds() throws Exception {
        // r starts at 0 and only gains 1 or is set to 100, so 5 means all five increments ran and
        // no line setting 100 did. The ! test fails with c at 6 and falls through, the = jump to
        // L3 lands on l3, the undeclared zz compares equal to 0, and ';' ends the script before
        // its last line.
        Emu.script("7r,0", "7c,6",
                "9c<7,l1", "8r,100", "l1:", "8r,1,+",
                "9c>5,l2", "8r,100", "l2:", "8r,1,+",
                "9c!6,nowhere", "8r,1,+",
                "9c=6,L3", "8r,100", "l3:", "8r,1,+",
                "9c>=6,l4", "8r,1,+",
                ":l4", "8r,100", "l4:",
                "9zz=0,l5", "8r,100", "l5:",
                ";", "8r,100");
        assertEquals(5, var("r"));
    }

    @Test
    public void chainingRunsTheNamedSceneScriptAndRecordsThePak() throws Exception {
        // Command 6 chains to the named script; the mission's 1500 gold and the recorded pak name
        // show it ran.
        Emu.script("6/MISSIONX.s");
        Emu.idle();
        assertEquals(1500, Emu.heroInt("gold"));
        assertEquals("/s1.pak", Emu.get(Emu.scene(), "savedPakName"));
    }

    @Test
    public void textPagesTimedMessagesAndOverlays() throws Exception {
        // The page holds the script, so mode 12 is already set on return, and '5' then closes it.
        Emu.script("1Sign,Read me,1");
        assertEquals(12, Emu.mode());
        assertEquals(1, sceneInt("pageKind"));
        Emu.key('5');
        Emu.idle();
        // The timed message is mode 14, and true turns on the blackout.
        Emu.script("4Dark,300,true");
        assertEquals(14, Emu.mode());
        assertTrue((Boolean) Emu.get(Emu.scene(), "blackout"));
        Emu.idle();
        Emu.script("4Long,60000,false");
        Emu.key('5'); // any key ends a timed message
        assertEquals(11, Emu.mode());
        assertEquals(0, sceneInt("timedElapsed"));
        // Q shows the overlay box without holding the script, so scriptState is already 5 and the
        // box's style is 1.
        Emu.script("QHello,500,1");
        assertEquals(5, Emu.getInt("GameScene", "scriptState"));
        assertTrue((Boolean) Emu.get(Emu.scene(), "msgShowing"));
        assertEquals(1, Emu.getInt(Emu.get(Emu.scene(), "msgBox"), "style"));
        // 5 adds 250 gold and announces it with a timed message, leaving gold at 1250.
        Emu.script("5250");
        assertEquals("得到：250金币", ((String[]) Emu.get("GameScene", "timedLines"))[0]);
        Emu.idle();
        assertEquals(1250, Emu.heroInt("gold"));
    }

    @Test
    public void heroAndNpcCommands() throws Exception {
        // Tiles are 16 pixels: the hero at (3,4) is at pixels (48,64) and the new npc at (4,8) is
        // at (64,128); facing l gives direction 2 and r gives 3.
        Emu.script("03,4", ">l", "<npc,r,4,8", "A3,u", "C3,false", "L3,/npc.s", "K3,/win.s",
                "C1,true", "XVillager", "ZVillager,/win.s", "\\3,2");
        assertEquals(48, Emu.heroInt("pixelX"));
        assertEquals(64, Emu.heroInt("pixelY"));
        assertEquals(2, Emu.heroInt("direction"));
        Object added = npc(3);
        // it may wander a few steps before C3,false runs
        assertTrue(Math.abs(Emu.getInt(added, "pixelX") - 64) + Math.abs(Emu.getInt(added, "pixelY") - 128) <= 16);
        assertEquals(3, Emu.getInt(added, "direction"));
        assertFalse((Boolean) Emu.get(added, "canMove"));
        assertEquals("/npc.s", Emu.get(added, "talkScript"));
        assertEquals("/win.s", Emu.get(added, "eventScript"));
        assertEquals("Villager[木]", Emu.get(added, "playerName"));
        assertFalse((Boolean) Emu.get(npc(1), "canMove"));
        assertEquals("/win.s", Emu.get(npc(1), "eventScript"));
        int y = Emu.getInt(added, "pixelY");
        Emu.script("B3,d,1");
        Emu.idle();
        // B3,d,1 moves npc 3 one tile, 16 pixels, down; F moves the hero and Y moves an npc named
        // by name the same way.
        assertEquals(y + 16, Emu.getInt(added, "pixelY"));
        Emu.script("Fr,1");
        Emu.idle();
        assertEquals(64, Emu.heroInt("pixelX"));
        Emu.script("YVillager,r,1");
        Emu.idle();
        assertEquals(48, Emu.getInt(npc(1), "pixelX"));
        // After @3 there are still three actors; E then removes the npc in targetNpcId, villager
        // 1, so getNpc(1) returns null.
        Emu.script("@3");
        assertEquals(3, actors().size());
        Emu.set(Emu.scene(), "targetNpcId", 1);
        Emu.script("E");
        assertEquals(2, actors().size());
        assertEquals(null, npc(1));
    }

    @Test
    public void actorFilesReadEachKeyFromTheStartOfItsLineToItsEnd() throws Exception {
        Object hero = Emu.hero();
        // E=7 must be found and not the E inside HE=20, so a key is matched only at a line start;
        // IM's value runs to the end of the text with no line break after it, and an empty value
        // falls back to the default 10.
        Emu.set(hero, "text", "\r\nHE=20\r\nNM=Eve\r\nE=7\r\nIM=/x.i");
        assertEquals(7, Emu.call(hero, "readInt", "E", 10));
        assertEquals("/x.i", Emu.call(hero, "readString", "IM", ""));
        Emu.set(hero, "text", "\r\nXM=");
        assertEquals(10, Emu.call(hero, "readInt", "XM", 10));
    }

    @Test
    public void mapCommands() throws Exception {
        Object scene = Emu.scene();
        // Tiles are indexed y*12+x, so 4*12+3 is tile (3,4), 129 is 10*12+9 and 1*12+1 is (1,1);
        // after these lines (3,4) is open, 129 has no event and (1,1) is marked.
        Emu.script("?0,3,4,-2", "S9,10", "R1,1");
        assertFalse((Boolean) Emu.call(scene, "isBlocked", 4 * 12 + 3));
        assertEquals(-1, Emu.call(scene, "findEventAt", 129));
        assertTrue((Boolean) Emu.call(scene, "isMarked", 1 * 12 + 1));
        int viewX = sceneInt("viewX");
        // The = command scrolls the view, and viewX ends 16 lower.
        Emu.script("=16,0,8");
        Emu.idle();
        assertEquals(viewX - 16, sceneInt("viewX"));
        // Loading /m.map undoes the changes above: (3,4) is blocked again, event 1 is back at 129,
        // and one actor remains.
        Emu.script("3/m.map,/t.png", "I");
        Emu.idle();
        assertEquals(1, actors().size());
        assertTrue((Boolean) Emu.call(scene, "isBlocked", 4 * 12 + 3));
        assertEquals(1, Emu.call(scene, "findEventAt", 129));
    }

    @Test
    public void gainAndStatCommands() throws Exception {
        // N1 runs once here and once more below, and magicCount stays 1, so a repeated gain is not
        // added again.
        Emu.script("N1");
        Emu.idle();
        Emu.script("N1", "O5", "P4");
        Emu.idle();
        assertEquals(1, sceneInt("magicCount"));
        assertEquals(1, sceneInt("equipCount"));
        assertEquals(5, ((byte[]) Emu.get("GameScene", "equipIds"))[0]);
        assertEquals("[4]", Emu.bag().toString());
        Emu.set(Emu.hero(), "hp", 10);
        Emu.set(Emu.hero(), "mp", 10);
        // V refills hp to 200 and mp to 150.
        Emu.script("V");
        assertEquals(200, Emu.heroInt("hp"));
        assertEquals(150, Emu.heroInt("mp"));
        Emu.script("]");
        // ] raises the level by one, and maxHp goes up to 260.
        assertEquals(2, Emu.heroInt("level"));
        assertEquals(260, Emu.heroInt("maxHp"));
        // ^ takes level, exp, attack, defense, hp and maxMp in that order.
        Emu.script("^5,0,300,40,500,90");
        assertEquals(5, Emu.heroInt("level"));
        assertEquals(0, Emu.heroInt("exp"));
        assertEquals(300, Emu.heroInt("attack"));
        assertEquals(40, Emu.heroInt("defense"));
        assertEquals(500, Emu.heroInt("hp"));
        assertEquals(90, Emu.heroInt("maxMp"));
    }

    @Test
    public void musicSceneAndSaveCommands() throws Exception {
        Object canvas = Emu.get("iApp", "gameScene");
        Emu.set(canvas, "currentMusic", " ");
        Emu.script("T/bg.mid,1", "_", "M/s1.pak", "HTown");
        assertEquals("/bg.mid", Emu.get(canvas, "currentMusic"));
        assertEquals(13, Emu.mode());
        assertEquals("Town", Emu.get(Emu.scene(), "sceneName"));
        Emu.script("I");
        assertEquals(11, Emu.mode());
        Emu.script("U");
        assertEquals("游戏已保存", ((String[]) Emu.get("GameScene", "timedLines"))[0]);
        Object store = Emu.type("SaveStore").newInstance();
        Emu.call(store, "openRecord", "S1");
        assertEquals(1, Emu.call(store, "getRecordCount"));
        byte[] saved = (byte[]) Emu.call(store, "getRecord", 1);
        Emu.call(store, "closeRecord");
        Emu.idle();
        Emu.set(Emu.scene(), "savedPakName", null); // a save that fails keeps the old one
        Emu.script("U");
        assertEquals(11, Emu.mode());
        Emu.call(store, "openRecord", "S1");
        // The stored record still holds the first save's bytes.
        assertArrayEquals(saved, (byte[]) Emu.call(store, "getRecord", 1));
        Emu.call(store, "closeRecord");
    }
}
