/*
 * Runs the MIDlet from launch to exit as one ordered walk. The methods run in name order and share
 * the one started MIDlet with no reset between them, so each begins where the previous one left
 * the title cursor and state. It checks the title screen and its wrapping cursor, and the help and
 * about screens. It then checks loading a stored pak with the star key and the settings record in
 * the ST store. Last come continuing, starting a game, and the exit that destroys the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the title screen and its entries, through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emu.start();
    }

    static Object canvas() throws Exception {
        return Emu.get("iApp", "gameScene");
    }

    static int selected() throws Exception {
        return Emu.getInt(canvas(), "selectedIndex");
    }

    @Test
    public void a_midletStartsOnTheTitleScreen() throws Exception {
        assertEquals("MainCanvas", Emu.display().getCurrent().getClass().getName());
        // The canvas is current at once, but the title state 1 has to be waited for.
        Emu.waitFor(() -> Emu.state() == 1);
        assertEquals(0x102040, Emu.pixel(5, 5)); // main.i
        assertEquals("新的历程", ((String[]) Emu.get("GameData", "mainMenuItems"))[selected()]);
    }

    @Test
    public void b_menuWrapsAtBothEnds() throws Exception {
        // Five entries: UP from 0 wraps to 4, '2' moves up like UP to 3, and DOWN then '8' wrap
        // past 4 back to 0.
        Emu.key(Emu.UP);
        assertEquals(4, selected());
        Emu.key('2');
        assertEquals(3, selected());
        Emu.key(Emu.DOWN);
        Emu.key('8');
        assertEquals(0, selected());
    }

    @Test
    public void c_helpAndAboutOpenScrollAndReturn() throws Exception {
        // Entry 2 opens state 3, whose helpMenu scrolls on its own until topRow passes 0; FIRE
        // goes back to the title.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(3, Emu.state());
        Object help = Emu.get(canvas(), "helpMenu");
        Emu.waitFor(() -> Emu.getInt(help, "topRow") > 0);
        Emu.key(Emu.FIRE);
        assertEquals(1, Emu.state());
        Emu.key(Emu.DOWN);
        // Entry 3 with the left soft key gives state 4, and the right soft key returns; three UPs
        // from 3 leave the cursor at 0 for the next test.
        Emu.key(Emu.SOFT_LEFT);
        assertEquals(4, Emu.state());
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(1, Emu.state());
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        Emu.key(Emu.UP);
        assertEquals(0, selected());
    }

    @Test
    public void d_starLoadsEachStoredPakForGetStoredImage() throws Exception {
        Object store = Emu.type("SaveStore").newInstance();
        Emu.call(store, "openRecord", "PAK");
        // The pak is written to the PAK record before the star key is pressed, so getStoredImage
        // can find /hero.i in it.
        Emu.call(store, "writeRecord", Files.readAllBytes(Paths.get("target/classes/co.pak")));
        Emu.call(store, "closeRecord");
        Emu.key(Emu.STAR);
        Image img = (Image) Emu.call("GameData", "getStoredImage", "/hero.i");
        assertNotNull(img);
        assertEquals(64, img.getHeight());
    }

    @Test
    public void e_settingsAreWrittenOnFirstRunAndReadBackOnTheNextStart() throws Exception {
        Object store = Emu.type("SaveStore").newInstance();
        Emu.call(store, "openRecord", "ST");
        // The first run has written {1, 1}; after setMusic(false) the record holds {1, 0}.
        assertArrayEquals(new byte[] {1, 1}, (byte[]) Emu.call(store, "getRecord", 1));
        Emu.call(store, "closeRecord");
        Emu.call(canvas(), "setMusic", false);
        // musicOn is set to 1 by hand, so reading 0 after building a new canvas shows the value
        // came from the store.
        Emu.set("MainCanvas", "musicOn", (byte) 1);
        Object next = Emu.type("MainCanvas").newInstance();
        // The second canvas's thread is stopped at once, leaving only the MIDlet's canvas running.
        Emu.call(next, "stopThread");
        assertEquals(0, Emu.getInt("MainCanvas", "musicOn"));
        Emu.call(store, "openRecord", "ST");
        assertArrayEquals(new byte[] {1, 0}, (byte[]) Emu.call(store, "getRecord", 1));
        // Sound is turned back on for the tests that follow.
        Emu.call(canvas(), "setMusic", true);
        Emu.call(store, "closeRecord");
    }

    @Test
    public void f_continueWithoutSaveStartsANewGameInTheField() throws Exception {
        // DOWN then FIRE choose the second entry; with no save this starts a new game, with the
        // hero at tile (5, 12) of 16-pixel tiles.
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.state() == 2 && Emu.mode() == 11);
        Object hero = Emu.hero();
        assertEquals(5, Emu.getInt(hero, "pixelX") / 16);
        assertEquals(12, Emu.getInt(hero, "pixelY") / 16);
        assertEquals(3, ((Vector<?>) Emu.get("GameScene", "actors")).size());
        // exitToTitle leaves the cursor on the first entry, as the single FIRE in the next test
        // needs.
        Emu.call(Emu.scene(), "exitToTitle", 0);
        assertEquals(1, Emu.state());
    }

    @Test
    public void g_newGameRunsTheStartScriptsIntoTheField() throws Exception {
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.state() == 2 && Emu.mode() == 11);
        Object hero = Emu.hero();
        // 80 and 192 are tile (5, 12) times 16, the same spot the continue test found.
        assertEquals(80, Emu.getInt(hero, "pixelX"));
        assertEquals(192, Emu.getInt(hero, "pixelY"));
        Vector<?> actors = (Vector<?>) Emu.get("GameScene", "actors");
        assertEquals("Villager", Emu.get(actors.elementAt(1), "playerName"));
        assertEquals("Slime", Emu.get(actors.elementAt(2), "playerName"));
        assertEquals(0x2040FF, Emu.pixel(80 + 8, 192 - 32 + 8)); // the hero, view scrolled 32 px
    }

    @Test
    public void h_exitDestroysTheMidletAndStopsTheFrameThread() throws Exception {
        Emu.call(Emu.scene(), "exitToTitle", 0);
        Object canvas = canvas();
        // UP from the first entry wraps to the last, and FIRE on it exits: the canvas is marked
        // stopped and the MIDlet's static instance is cleared.
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        assertTrue((Boolean) Emu.get(canvas, "stopped"));
        assertEquals(null, Emu.get("iApp", "instance"));
    }
}
