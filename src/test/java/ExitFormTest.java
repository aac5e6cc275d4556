/*
 * Plays a new game into the system menu's save-and-exit entry and checks that slot S1 then holds
 * one record. It then fires the exit form's rank command inside PaidSms.during and expects one SMS
 * sent, the canvas stopped and the MIDlet's instance cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** 保存并退出: the game is saved and the exit form's 排名 sends an SMS, then the MIDlet ends. */
public class ExitFormTest {
    @Test
    public void saveAndExitSavesThenRankSendsAnSmsAndEndsTheMidlet() throws Exception {
        Emu.start();
        Emu.newGame();
        Object canvas = Emu.get("iApp", "gameScene");
        MenuTest.open(MenuTest.SYSTEM);
        MenuTest.pick(MenuTest.menu("saveMenu"), 4);
        Emu.waitFor(() -> Emu.display().getCurrent() instanceof Form);
        // A fresh store opened on S1 reads what the save wrote.
        Object store = Emu.type("SaveStore").newInstance();
        Emu.call(store, "openRecord", "S1");
        assertEquals(1, Emu.call(store, "getRecordCount"));
        PaidSms.during(() -> Emu.display().commandAction((Command) Emu.get(Emu.scene(), "rankCmd"), Emu.display().getCurrent()));
        assertEquals(1, PaidSms.SENT.size());
        assertTrue((Boolean) Emu.get(canvas, "stopped"));
        assertEquals(null, Emu.get("iApp", "instance"));
    }
}
