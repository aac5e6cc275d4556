/*
 * Plays slime battles end to end through the running MIDlet, driving it only through the Emu
 * helper: key presses, waits on conditions, and reflective reads of fields such as mode, state and
 * hero stats. battle() starts a test from a new game, runs optional script lines, walks a fixed
 * key path into the slime and waits until the battle menu accepts keys; choose() then confirms a
 * menu entry. All tests share one MIDlet started once for the class, so each relies on newGame for
 * a fresh start. lose() and command() reach the game-over form and fire its commands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Battles against the slime, played from the field through the running MIDlet. */
public class BattleTest {
    /**
     * These are positions in the battle menu's items, in the order the first test asserts.
     */
    static final int ATTACK = 0, ITEM = 1, DEFEND = 2, RETREAT = 3;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // The MIDlet is started once and shared by every test in the class.
        Emu.start();
    }

    /** A new game, the given lines run, then a walk into the slime. */
    static Object battle(String... lines) throws Exception {
        Emu.newGame();
        if (lines.length > 0) {
            Emu.script(lines);
            Emu.idle();
        }
        // These hold counts are the walk from the new-game start to the slime. After it comes a
        // wait for mode 19, then turnOver, so the first choose() finds the menu ready.
        Emu.hold(Emu.UP, 20);
        Emu.hold(Emu.RIGHT, 16);
        Emu.hold(Emu.UP, 10);
        Emu.waitFor(() -> Emu.mode() == 19);
        turnOver();
        return slime();
    }

    static Object slime() throws Exception {
        // The slime is NPC 2 in the scene, fetched through the scene's getNpc method.
        return Emu.call(Emu.scene(), "getNpc", 2);
    }

    static Object menu() throws Exception {
        return Emu.get(Emu.scene(), "battleMenu");
    }

    /** Waits until the battle menu takes keys again and no event is ending or next to start. */
    static void turnOver() throws Exception {
        // Holds until no endEvent is running and either the mode has left 19 or the menu is
        // visible with eventType at -1.
        Emu.waitFor(() -> !Emu.running("endEvent") && (Emu.mode() != 19
                || (Boolean) Emu.get(menu(), "visible") && Emu.getInt("GameScene", "eventType") == -1)
                && !Emu.running("endEvent"));
    }

    /** Moves the battle menu's cursor to an entry and confirms it. */
    static void choose(int entry) throws Exception {
        // In Menu.handleKey, RIGHT moves one entry and wraps from the last entry to the first, so
        // any entry can be reached with this key.
        Emu.pick(menu(), entry, Emu.RIGHT);
    }

    @Test
    public void touchingTheSlimeOpensTheBattleScreen() throws Exception {
        battle();
        assertEquals("[攻, 物, 防, 撤]", java.util.Arrays.toString((String[]) Emu.get(menu(), "items")));
        assertEquals(0x909090, Emu.pixel(6, 22)); // the slime's HP/MP gauge
        assertEquals(0x909090, Emu.pixel(71, 22)); // the hero's
        assertEquals(0x9B1E1E, Emu.pixel(170, 100)); // background above row 130
        assertEquals(0x370000, Emu.pixel(170, 200)); // and below it
        assertTrue(Emu.pixel(5, 8) != Emu.pixel(170, 8)); // the slime's name
    }

    @Test
    public void attackHitsAndWinningLevelsUpAndRunsTheDefeatScript() throws Exception {
        Object slime = battle("^0,50");
        choose(ATTACK);
        assertEquals(31, Emu.mode());
        Emu.key(Emu.FIRE);
        // 30 is the hp the slime still has in the magic test after a spell that only identifies
        // it.
        Emu.waitFor(() -> Emu.getInt(slime, "hp") < 30);
        Emu.waitFor(() -> Emu.mode() == 12);
        assertEquals(2, Emu.heroInt("level"));
        assertTrue(Emu.heroInt("exp") >= 50 + 96);
        assertEquals(260, Emu.heroInt("maxHp"));
        Emu.key(Emu.FIRE);
        Emu.idle();
        // After the defeat script, two actors remain on the field.
        assertEquals(2, FieldTest.actors().size());
    }

    @Test
    public void magicListsSpellsIdentifiesHitsAndNeedsMana() throws Exception {
        Object slime = battle("N0", "N10");
        choose(ATTACK);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(32, Emu.mode());
        assertEquals("[金魔法, 鉴定术]", java.util.Arrays.toString((String[]) Emu.get(Emu.get(Emu.scene(), "spellMenu"), "items")));
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        // MP is still 100 after the second spell, and the slime's hp stays at 30 below, so that
        // spell only renames it with one bracketed element.
        assertEquals(100, Emu.heroInt("mp"));
        turnOver();
        String name = (String) Emu.get(slime, "playerName");
        assertTrue(name, name.matches("Slime\\[[金木土水火]\\]"));
        assertEquals(30, Emu.getInt(slime, "hp"));
        Emu.set(Emu.hero(), "mp", 10);
        choose(ATTACK); // both lists keep their cursors: 魔法, then 鉴定术
        Emu.key(Emu.FIRE);
        Emu.key(Emu.FIRE);
        // With 10 MP the second spell is refused and this message is shown.
        assertEquals("法力不足，无法使用此魔法！", Emu.message());
        Emu.set(Emu.hero(), "mp", 150);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        // Back on the first spell, MP drops from 150 to 90, a cost of 60.
        assertEquals(90, Emu.heroInt("mp"));
        Emu.waitFor(() -> Emu.getInt(slime, "hp") <= 0);
    }

    @Test
    public void aPotionFromTheBagHealsAndIsUsedUp() throws Exception {
        battle("P0");
        Emu.set(Emu.hero(), "hp", 20);
        choose(ITEM);
        assertEquals(25, Emu.mode());
        Emu.key(Emu.FIRE);
        assertEquals(26, Emu.mode());
        Emu.key(Emu.FIRE);
        // The one potion is used up, so the bag is empty. HP rises from 20 to over 100, and the
        // slime's turn then keeps it under 200.
        assertEquals(0, Emu.bag().size());
        assertTrue(Emu.heroInt("hp") > 100);
        turnOver();
        assertTrue(Emu.heroInt("hp") < 200);
    }

    @Test
    public void defendGivesTheSlimeItsTurnAndRetreatWorksOrFails() throws Exception {
        battle("^0,0,0,0,9000");
        choose(DEFEND);
        turnOver();
        int hp = Emu.heroInt("hp");
        assertTrue(hp < 9000);
        boolean failed = false;
        // Up to 30 retreat attempts are made while the battle lasts.
        for (int i = 0; i < 30 && Emu.mode() == 19; i++) {
            choose(RETREAT);
            if (Emu.mode() == 19) {
                assertEquals("撤退失败！", Emu.message());
                failed = true;
                turnOver();
                // A failed retreat gives the slime a turn, so HP must drop after every failure.
                assertTrue(Emu.heroInt("hp") < hp);
                hp = Emu.heroInt("hp");
            }
            // An escape before any failure starts a fresh battle, so the loop keeps trying until a
            // failure has been seen.
            if (Emu.mode() == 11 && !failed) {
                battle("^0,0,0,0,9000");
                hp = Emu.heroInt("hp"); // the new battle refilled it
            }
        }
        // The loop must end out of battle in mode 11 with at least one failure behind it; 30
        // failures in a row fail this assertion.
        assertEquals(11, Emu.mode());
        assertTrue(failed);
        Emu.set(Emu.hero(), "hp", 0); // leaving the battle with no HP goes to the title
        Emu.call(Emu.scene(), "exitToTitle", 1);
        assertEquals(1, Emu.state());
    }

    /** Loses a battle: "Game over", then the pay form; returns the form. */
    static Form lose() throws Exception {
        battle("^0,0,0,1,40");
        choose(DEFEND);
        // Defending loses this battle; the wait is for mode 14 together with blackout.
        Emu.waitFor(() -> Emu.mode() == 14 && (Boolean) Emu.get(Emu.scene(), "blackout"));
        assertEquals("Game over", ((String[]) Emu.get("GameScene", "timedLines"))[0]);
        Emu.waitFor(() -> Emu.display().getCurrent() instanceof Form);
        return (Form) Emu.display().getCurrent();
    }

    static void command(Displayable form, String label) throws Exception {
        // Fires whichever of the scene's two commands carries the label; if neither matches,
        // nothing happens.
        for (String field : new String[] {"primaryCmd", "secondaryCmd"}) {
            Command c = (Command) Emu.get(Emu.scene(), field);
            if (c.getLabel().equals(label)) {
                Emu.display().commandAction(c, form);
            }
        }
    }

    @Test
    public void losingShowsGameOverThenUnpaidRankOrReviveGoBackToTheTitle() throws Exception {
        // Without payment, both commands end at state 1 with the canvas shown again.
        command(lose(), "排名");
        Emu.waitFor(() -> Emu.state() == 1);
        Emu.waitFor(() -> Emu.display().getCurrent().getClass().getName().equals("MainCanvas"));
        command(lose(), "复活");
        Emu.waitFor(() -> Emu.state() == 1);
    }

    @Test
    public void aPaidReviveRefillsTheHero() throws Exception {
        Form form = lose();
        // The paid path sends exactly one message, enters state 2 and refills HP to 40.
        PaidSms.during(() -> command(form, "复活"));
        assertEquals(1, PaidSms.SENT.size());
        assertEquals(2, Emu.state());
        assertEquals(40, Emu.heroInt("hp"));
        Emu.waitFor(() -> Emu.display().getCurrent().getClass().getName().equals("MainCanvas"));
    }
}
