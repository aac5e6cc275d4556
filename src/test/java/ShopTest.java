/*
 * Walks the hero to the counter in a new game and drives the shops it opens with key presses. The
 * item and equipment shops are checked buying and selling, and refusing for lack of gold, a full
 * bag, a worn piece or too low a level. The two sms shops grant goods only while PaidSms takes the
 * message as sent. counter waits for both the shop's mode and a scriptState of 5 before any key is
 * pressed in the shop.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shops of the counter, used from the field through the running MIDlet. */
public class ShopTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emu.start();
    }

    /** A new game, and the hero walked up to the counter. */
    @Before
    public void toTheCounter() throws Exception {
        Emu.newGame();
        // Fifty steps up bring the hero from the new-game start to the counter.
        Emu.hold(Emu.UP, 50);
    }

    /** Uses the counter and waits for the shop it opens. */
    static void counter(int mode) throws Exception {
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.mode() == mode && Emu.getInt("GameScene", "scriptState") == 5);
    }

    static int gold() throws Exception {
        return Emu.heroInt("gold");
    }

    static int equipCount() throws Exception {
        return Emu.getInt(Emu.scene(), "equipCount");
    }

    /** Confirms the list's entry, then 是 in the confirm box. */
    static void confirm() throws Exception {
        Emu.key(Emu.FIRE);
        assertEquals(23, Emu.mode());
        Emu.key(Emu.FIRE);
    }

    @Test
    public void itemShopBuysSellsAndRefuses() throws Exception {
        // Mode 20 is the shop's first list; FIRE on its first entry opens the buy list, mode 21.
        counter(20);
        Emu.key(Emu.FIRE);
        assertEquals(21, Emu.mode());
        confirm();
        // The first item costs 30, so 1000 becomes 970.
        assertEquals(970, gold());
        assertEquals("[0]", Emu.bag().toString());
        Emu.key(Emu.SOFT_RIGHT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(22, Emu.mode());
        confirm();
        // Selling it back gives 15, half the price, so gold ends at 985.
        assertEquals(985, gold());
        assertEquals(0, Emu.bag().size());

        Emu.key(Emu.SOFT_RIGHT);
        Emu.key(Emu.UP);
        Emu.key(Emu.FIRE);
        // With 10 gold the 30-gold item is refused, and neither bag nor gold changes.
        Emu.set(Emu.hero(), "gold", 10);
        confirm();
        assertEquals("金币不足！", Emu.message());
        assertEquals(0, Emu.bag().size());
        assertEquals(10, gold());
        Emu.set(Emu.hero(), "gold", 1000);
        @SuppressWarnings("unchecked")
        Vector<Object> full = (Vector<Object>) Emu.bag();
        // With thirty entries in the bag, a purchase fails with the full-bag line, and the gold is
        // kept.
        for (int i = 0; i < 30; i++) {
            full.addElement("1");
        }
        confirm();
        assertEquals("物品箱已满！", ((String[]) Emu.get("GameScene", "timedLines"))[0]);
        assertEquals(30, Emu.bag().size());
        assertEquals(1000, gold());
    }

    @Test
    public void equipmentShopBuysSellsAndRefuses() throws Exception {
        counter(20);
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(11, Emu.mode());
        // After leaving the first shop, a second use of the counter opens the equipment shop in
        // mode 33.
        counter(33);
        Emu.key(Emu.FIRE);
        assertEquals("[粗布袍 - 500元, 索甲袍 - 1000元, 法师袍 - 2000元, 术士之袍 - 3000元, 天使之袍 - 4000元, 水晶杖 - 3000元]",
                Arrays.toString((String[]) Emu.get(Emu.get(Emu.scene(), "weaponShopMenu"), "items")));
        confirm();
        // The first robe costs 500, so the next one at 1000 is more than the 500 left.
        assertEquals(500, gold());
        assertEquals(1, equipCount());
        Emu.key(Emu.DOWN);
        confirm();
        assertEquals("金币不足！", Emu.message());
        assertEquals(500, gold());
        Emu.key(Emu.SOFT_RIGHT);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        assertEquals(35, Emu.mode());
        confirm();
        // Selling the robe in mode 35 pays back 250, half its price.
        assertEquals(750, gold());
        assertEquals(0, equipCount());
        Emu.key(Emu.SOFT_RIGHT);
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(11, Emu.mode());

        Emu.script("O0");
        Emu.idle();
        MenuTest.open(MenuTest.EQUIPMENT);
        // A scripted piece is put on through the game menu and then offered for sale; the shop
        // refuses it and keeps both count and gold.
        confirm();
        Emu.key(Emu.SOFT_RIGHT);
        Emu.script("8shop,1");
        counter(33);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        confirm();
        assertEquals("此装备正在使用中！", Emu.message());
        assertEquals(1, equipCount());
        assertEquals(750, gold());

        Emu.key(Emu.SOFT_RIGHT);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.set(Emu.hero(), "gold", 99999);
        Emu.script("G2,0");
        Emu.key(Emu.FIRE);
        // Eleven steps down reach index 11; with 99999 gold the only refusal left is the level
        // message.
        for (int i = 0; i < 11; i++) {
            Emu.key(Emu.DOWN);
        }
        confirm();
        assertEquals("你的等级不够，不能购买，先练练级吧！下次再买。", Emu.message());
        assertEquals(99999, gold());
    }

    @Test
    public void smsShopsGrantNothingUnpaidAndTheGoodsWhenPaid() throws Exception {
        Emu.script("8shop,2");
        counter(37);
        Emu.key(Emu.FIRE);
        assertEquals(37, Emu.mode());
        assertEquals(0, Emu.bag().size());
        assertEquals(1000, gold());
        // Only while PaidSms is registered does the same FIRE send one message and put six of item
        // 0 in the bag; the unpaid press above changed nothing.
        PaidSms.during(() -> Emu.key(Emu.FIRE));
        assertEquals(1, PaidSms.SENT.size());
        assertEquals("[0, 0, 0, 0, 0, 0]", Emu.bag().toString());
        Emu.idle();

        counter(38);
        Emu.key(Emu.FIRE);
        assertEquals(0, equipCount());
        assertEquals(1000, gold());
        PaidSms.during(() -> Emu.key(Emu.FIRE));
        assertEquals(1, equipCount());
        Emu.idle();
        // After the sms shops, the counter opens the mode-20 shop again, and one soft key press
        // leaves it for the field.
        counter(20);
        Emu.key(Emu.SOFT_RIGHT);
        assertEquals(11, Emu.mode());
    }
}
