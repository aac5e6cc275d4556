/*
 * Runs a fixed-rate loop on its own thread that calls update, which advances whichever screen the
 * static state selects, while key presses, releases and paints go to the same screen. Vibration
 * and music flags persist as a two-byte record in the record store "ST". The constructor loads
 * that record, and each toggle rewrites it. The second loading-screen update calls loadResources,
 * which opens the pak files, loads the title images, starts music and switches to the title menu.
 * Choosing new game or continue there frees the title resources and builds the GameScene. A single
 * static Player is shared for MIDI playback.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Top-level canvas driven by the static state byte: MODE_INIT loading, MODE_TITLE title screen,
 * MODE_GAME running GameScene, MODE_HELP help text, MODE_ABOUT about text. Any other value, such
 * as the -1 set during scene construction, falls to the default branches and does nothing.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Static and read by both the run thread (update) and the event thread (keyPressed, paint), so
     * a write in one is seen by the other on its next call.
     */
    static byte state;
    private Thread thread;
    /**
     * Minimum milliseconds between the starts of two update calls in run; the constructor's 1000
     * is replaced by startThread(100) straight away.
     */
    public int frameDelay;
    /**
     * Once true, run returns after its current iteration; stopThread also clears thread, so the
     * loop's identity check fails too.
     */
    boolean stopped;
    static final byte MODE_INIT = 0;
    static final byte MODE_TITLE = 1;
    static final byte MODE_GAME = 2;
    static final byte MODE_HELP = 3;
    static final byte MODE_ABOUT = 4;
    static final byte MODE_LEVEL = 5;
    /**
     * Digit values are the character codes of '0' to '8' and '*'; the negative values are device
     * key codes that the handlers treat as arrows, fire and the two soft keys.
     */
    public static final int KEY_0 = 48;
    public static final int KEY_1 = 49;
    public static final int KEY_2 = 50;
    public static final int KEY_4 = 52;
    public static final int KEY_5 = 53;
    public static final int KEY_6 = 54;
    public static final int KEY_8 = 56;
    public static final int KEY_STAR = 42;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int ITEM_SPACING = 9;
    public static final int NO_VALUE = -1;
    /**
     * 20 is Graphics.TOP (16) | Graphics.LEFT (4), so x and y name the image's or text's top-left
     * corner.
     */
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font FONT_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * commandAction turns both commands into soft-key presses.
     */
    Command cmdOk = new Command("确定", Command.OK, 1);
    /**
     * Added only when the game scene starts, next to cmdOk, which stays attached.
     */
    Command cmdMenu = new Command("菜单", Command.BACK, 1);
    Command cmdBack = null;
    Command cmdOther = null;
    /**
     * Static and never reset; update's post-increment makes the first MODE_INIT update only
     * repaint and the second one load resources.
     */
    static int initCount = 0;
    /**
     * Passed to the GameScene constructor; true only when "Continue" finds at least one record in
     * store "S1".
     */
    boolean hasSave;
    Image background;
    Image adImage;
    Image auImage;
    /**
     * Index into GameData.mainMenuItems; up and down wrap around at both ends.
     */
    int selectedIndex;
    /**
     * Cycles 1, 2, 3, 0 across title paints, bobbing the two arrow images by up to 3 pixels.
     */
    int animFrame;
    /**
     * Non-zero means enabled; these two bytes mirror bytes 0 and 1 of record 1 in store "ST".
     */
    static byte vibrateOn;
    static byte musicOn;
    /**
     * Starts as " " so the first playMusic call with a real file name always creates a player.
     */
    String currentMusic = " ";
    Menu helpMenu;
    Menu aboutMenu;
    static String currentMidi = null;
    /**
     * Shared by every caller; at most one MIDI player is kept, and playMusic closes the old one
     * before creating another.
     */
    static Player player = null;
    static GameScene gameScene = null;

    public MainCanvas() {
        setFullScreenMode(true);
        this.stopped = true;
        this.frameDelay = 1000;
        // The loop thread starts before settings load, so update already runs in MODE_INIT while
        // the constructor continues.
        startThread(100);
        try {
            // Record 1 holds vibrate at byte 0 and music at byte 1.
            RecordStore rs = RecordStore.openRecordStore("ST", true);
            if (rs.getNumRecords() > 0) {
                byte[] settings = rs.getRecord(1);
                vibrateOn = settings[0];
                musicOn = settings[1];
            } else {
                // A fresh store gets both flags on, and the added record takes id 1, which
                // saveSettings later overwrites.
                musicOn = 1;
                vibrateOn = 1;
                byte[] settings = new byte[2];
                settings[1] = 1;
                settings[0] = 1;
                rs.addRecord(settings, 0, 2);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        addCommand(this.cmdOk);
    }

    public void setVibration(boolean on) {
        if (on) {
            vibrateOn = 1;
        } else {
            vibrateOn = 0;
        }
        saveSettings();
    }

    public void closeMenu(int idx) {
        try {
            // The idx argument is ignored and 0 is always forwarded; any exception from the call
            // is swallowed.
            iApp.gameScene.closeMenu(0);
        } catch (Exception e) {
        }
    }

    public void setMusic(boolean on) {
        if (on) {
            musicOn = 1;
            // A loop count of -1 repeats indefinitely; because the name matches currentMusic,
            // playMusic restarts the existing player instead of creating one.
            playMusic(this.currentMusic, -1);
        } else {
            musicOn = 0;
            stopMusic();
        }
        saveSettings();
    }

    private void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("ST", true);
            byte[] settings = new byte[2];
            settings[0] = vibrateOn;
            settings[1] = musicOn;
            // Overwrites record 1, which the constructor creates on first run; failures are
            // silently ignored.
            rs.setRecord(1, settings, 0, 2);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void loadPakFiles() {
        SaveStore store = new SaveStore();
        store.openRecord("PAK");
        int numRecords = store.getRecordCount();
        // Record ids start at 1, so record i + 1 is read for each of the numRecords records.
        for (int i = 0; i < numRecords; i++) {
            SaveStore.loadPak(store.getRecord(i + 1));
        }
        store.closeRecord();
    }

    public void keyPressed(int keyCode) {
        switch (state) {
            case MODE_TITLE:
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        // The activated item is chosen by position in the title menu: new game,
                        // continue, help, about, exit.
                        switch (this.selectedIndex) {
                            case 0:
                                this.hasSave = false;
                                startGameScene();
                                break;
                            case 1:
                                SaveStore store = new SaveStore();
                                store.openRecord("S1");
                                // Continue with an empty "S1" store starts a new game, the same as
                                // item 0.
                                if (store.getRecordCount() <= 0) {
                                    this.hasSave = false;
                                } else {
                                    this.hasSave = true;
                                }
                                store.closeRecord();
                                startGameScene();
                                break;
                            case 2:
                                // The help text is wrapped 20 pixels narrower than the view to
                                // leave a margin.
                                this.helpMenu = createMenu(wrapText("    - 新月降魔录 -\n\n       美丽的小村庄，失忆的女主角安妮带着自己的勇敢和善良，踏上了寻找身世的路，揭开新月女神石化之谜...\n\n- 场景下载说明\n\n   - 按键说明 -\n\n移动：\n   方向键或2,4,6,8\n\n确定：\n   左功能键或5\n\n取消及游戏菜单：\n   右功能键\n", iApp.viewWidth - 20));
                                state = MODE_HELP;
                                break;
                            case 3:
                                this.aboutMenu = createMenu(wrapText("    - 新月降魔录 -\n\n版本号：1.0.0\n\n000-00000000\n\n", iApp.viewWidth - 20));
                                state = MODE_ABOUT;
                                break;
                            case 4:
                                iApp.exitApp();
                                break;
                        }
                        // Repainting and flushing at once shows the newly selected screen without
                        // waiting for the next frame.
                        repaint();
                        serviceRepaints();
                        return;
                    case KEY_DOWN:
                    case KEY_8:
                        // Navigation does not repaint here; the title branch of update repaints
                        // every frame and picks up the new index.
                        if (this.selectedIndex < GameData.mainMenuItems.length - 1) {
                            this.selectedIndex++;
                            return;
                        } else {
                            this.selectedIndex = 0;
                            return;
                        }
                    // The star key reloads every record of store "PAK" through SaveStore.loadPak.
                    case KEY_STAR:
                        loadPakFiles();
                        return;
                    case KEY_UP:
                    case KEY_2:
                        if (this.selectedIndex > 0) {
                            this.selectedIndex--;
                            return;
                        } else {
                            this.selectedIndex = GameData.mainMenuItems.length - 1;
                            return;
                        }
                    default:
                        return;
                }
            case MODE_GAME:
                gameScene.onKeyPressed(keyCode);
                break;
            case MODE_HELP:
                // The menu sees the key first, for scrolling; then either soft key or fire returns
                // to the title screen.
                this.helpMenu.handleKey(keyCode);
                if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) {
                    state = MODE_TITLE;
                }
                repaint();
                break;
            case MODE_ABOUT:
                this.aboutMenu.handleKey(keyCode);
                if (keyCode == KEY_SOFT_RIGHT || keyCode == KEY_SOFT_LEFT || keyCode == KEY_FIRE) {
                    state = MODE_TITLE;
                }
                repaint();
                break;
            // MODE_INIT and the -1 state set during scene construction ignore keys.
            default:
        }
    }

    public Menu createMenu(String[] text) {
        Menu tmpMenu = new Menu(text, KEY_FIRE, 5, 7, 1);
        tmpMenu.drawBorder = false;
        tmpMenu.fancyBackground = false;
        tmpMenu.cellWidth = iApp.viewWidth + 12;
        tmpMenu.autoScroll = true;
        // 16777215 is 0xFFFFFF, white text on the black fill that paint draws for help and about.
        tmpMenu.textColor = 16777215;
        return tmpMenu;
    }

    public void keyReleased(int keyCode) {
        switch (state) {
            case MODE_GAME:
                gameScene.onKeyReleased(keyCode);
                break;
            default:
        }
    }

    public void update() {
        switch (state) {
            case MODE_INIT:
                // Post-increment: the first call sees 0 and only repaints, the second sees 1 and
                // loads, after which loadResources moves state to MODE_TITLE.
                if (initCount++ > 0) {
                    loadResources();
                }
                repaint();
                break;
            case MODE_TITLE:
                repaint();
                serviceRepaints();
                break;
            case MODE_GAME:
                gameScene.update();
                break;
            case MODE_HELP:
                this.helpMenu.update();
                repaint();
                break;
            case MODE_ABOUT:
                this.aboutMenu.update();
                repaint();
                break;
            default:
        }
    }

    public void paint(Graphics g) {
        g.setFont(FONT_LARGE);
        switch (state) {
            case MODE_TITLE:
                g.drawImage(this.background, 0, 0, ANCHOR_TOP_LEFT);
                // Measured with FONT_LARGE, the font set above, so centring matches the drawn
                // text: with viewWidth 176 and width 64, x = (176 - 64) / 2 + 1 = 57.
                int width = textWidth(GameData.mainMenuItems[this.selectedIndex]);
                g.setColor(255, 255, 255);
                drawOutlinedString(g, GameData.mainMenuItems[this.selectedIndex], ((iApp.viewWidth - width) / 2) + 1, 81, 0, 0, 0, 255, 255, 255);
                // Post-increment: when animFrame is 3 it resets to 0, otherwise it grows by one,
                // giving offsets 74 to 77 for the upper image.
                if (this.animFrame++ >= 3) {
                    this.animFrame = 0;
                }
                if (this.auImage != null) {
                    // The x value centres a 9-pixel-wide image on the view.
                    g.drawImage(this.auImage, ((iApp.viewWidth - 9) / 2) + 1, 74 + this.animFrame, ANCHOR_TOP_LEFT);
                }
                if (this.adImage != null) {
                    // Moves opposite to the upper image, from y 103 down to 100, so the pair bobs
                    // toward and away from the label.
                    g.drawImage(this.adImage, ((iApp.viewWidth - 9) / 2) + 1, 103 - this.animFrame, ANCHOR_TOP_LEFT);
                }
                break;
            case MODE_GAME:
                gameScene.paintScene(g);
                break;
            case MODE_HELP:
                g.setColor(0);
                g.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
                this.helpMenu.paint(g);
                break;
            case MODE_ABOUT:
                g.setColor(0);
                g.fillRect(0, 0, iApp.viewWidth, iApp.viewHeight);
                this.aboutMenu.paint(g);
                break;
            default:
        }
    }

    public static void vibrate() {
        if (vibrateOn != 0) {
            try {
                // Vibrates for 300 ms only when the setting is on; failures are printed, not
                // thrown.
                iApp.display.vibrate(300);
            } catch (Exception e) {
                System.out.println("Vibra Error!");
            }
        }
    }

    public void playMusic(String midiName, int loopCount) {
        if (musicOn != 0) {
            // A new player is created only when the name differs from currentMusic; the same name
            // reuses the existing player.
            if (midiName.compareTo(this.currentMusic) != 0) {
                // musicOn reads 0 while the player is swapped and is set back to 1 at the end.
                musicOn = 0;
                try {
                    if (player != null) {
                        player.stop();
                        player.close();
                        player = null;
                        System.gc();
                    }
                    // If creation fails, player stays null, the start block below is skipped, and
                    // currentMusic is still set to midiName.
                    player = Manager.createPlayer(iApp.dataStore.getInputStream(midiName), "audio/midi");
                } catch (MediaException e) {
                } catch (IOException e2) {
                }
            }
            Thread.yield();
            if (player != null) {
                try {
                    // Stopping before realize and start makes a repeated call restart the tune
                    // under the new loop count.
                    player.stop();
                    player.realize();
                    player.setLoopCount(loopCount);
                    player.start();
                } catch (MediaException e3) {
                }
            }
            musicOn = 1;
            this.currentMusic = midiName;
        }
    }

    public static void stopMusic() {
        try {
            if (player != null) {
                // The player is stopped but kept, so setMusic(true) can restart it without
                // reloading.
                player.stop();
            }
        } catch (MediaException e) {
        }
    }

    public void resumeGame() {
        switch (state) {
            default:
                return;
        }
    }

    public void loadResources() {
        System.gc();
        // configStore and dataStore must be set before the image reads and playMusic below, which
        // read from them.
        iApp.configStore = new PakFile("/ma.pak");
        iApp.dataStore = new PakFile("/co.pak");
        this.background = GameData.loadImage("/main.i");
        this.adImage = iApp.dataStore.readImage("/ad.i");
        this.auImage = iApp.configStore.readImage("/au.i");
        this.selectedIndex = 0;
        // Music starts only if musicOn is set; state changes last, so the title paints only after
        // its images are loaded.
        playMusic("/bg.mid", -1);
        state = MODE_TITLE;
        addCommand(this.cmdOk);
    }

    public void startGameScene() {
        // Title images and configStore are dropped before the scene is built so their memory can
        // be reclaimed.
        this.background = null;
        this.adImage = null;
        this.auImage = null;
        iApp.configStore = null;
        System.gc();
        // While GameScene is constructed, update, paint and key handling on other threads fall to
        // their default branches instead of using a half-built scene.
        state = -1;
        gameScene = new GameScene(this.hasSave);
        System.gc();
        state = MODE_GAME;
        addCommand(this.cmdMenu);
    }

    public void run() {
        // The identity check ends an old thread after stopThread or a later startThread replaces
        // the field.
        while (!this.stopped && this.thread == Thread.currentThread()) {
            long startTime = System.currentTimeMillis();
            update();
            try {
                // Busy-waits with yields until frameDelay has passed since the frame began; for
                // example, at 100 ms with a 30 ms update, idleTick is called repeatedly for about
                // 70 ms in game mode.
                while (System.currentTimeMillis() - startTime < this.frameDelay) {
                    if (state == MODE_GAME) {
                        gameScene.idleTick();
                    }
                    Thread.yield();
                }
            } catch (Exception e2) {
            }
            if (this.stopped) {
                return;
            }
        }
    }

    public void stopThread() {
        this.stopped = true;
        // Clearing the field lets a later startThread create a new thread, while the old one exits
        // at its identity check.
        this.thread = null;
        System.gc();
    }

    public void startThread(int sleepMillis) {
        this.frameDelay = sleepMillis;
        this.stopped = false;
        // If a thread already exists, only the delay and the stopped flag change.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public static int textWidth(String text) {
        // Sums per-character FONT_LARGE widths; an empty string gives 0.
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += FONT_LARGE.charWidth(text.charAt(i));
        }
        return sum;
    }

    public static void drawImageAt(Graphics g, Image b, int x, int y) {
        if (b != null) {
            g.drawImage(b, x, y, ANCHOR_TOP_LEFT);
        }
    }

    /**
     * Four 1-px offset copies in the border colour form the outline, and the text is then drawn
     * over them.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int borderR, int borderG, int borderB, int textR, int textG, int textB) {
        g.setColor(borderR, borderG, borderB);
        g.drawString(text, x - 1, y, ANCHOR_TOP_LEFT);
        g.drawString(text, x + 1, y, ANCHOR_TOP_LEFT);
        g.drawString(text, x, y - 1, ANCHOR_TOP_LEFT);
        g.drawString(text, x, y + 1, ANCHOR_TOP_LEFT);
        g.setColor(textR, textG, textB);
        g.drawString(text, x, y, ANCHOR_TOP_LEFT);
    }

    public static Image[] splitFrames(Image source, int startRegionX, int regionWidth, int regionHeight) {
        // Frame count is whole columns times whole rows; partial tiles at the right or bottom edge
        // are dropped.
        int columnCount = source.getWidth() / regionWidth;
        Image[] frames = new Image[columnCount * (source.getHeight() / regionHeight)];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(regionWidth, regionHeight);
            // The source is drawn at negative offsets so the wanted cell lands at (0, 0). With
            // startRegionX 0, width 64 and 16-pixel cells, frame 1 uses offset (-16, 0). Frame 4
            // uses -64: -64 % 64 is 0 and (-64 / 64) * 16 is -16, selecting row 1, column 0.
            int regionX = startRegionX % source.getWidth();
            int regionY = (startRegionX / source.getWidth()) * regionHeight;
            frames[i].getGraphics().drawImage(source, regionX, regionY, ANCHOR_TOP_LEFT);
            int[] tempPixels = new int[(regionWidth * regionHeight)];
            frames[i].getRGB(tempPixels, 0, regionWidth, 0, 0, regionWidth, regionHeight);
            // white pixels become transparent
            for (int j = 0; j < tempPixels.length; j++) {
                // -1 is opaque white (0xFFFFFFFF); both white pixels and any area of the new
                // mutable image that the source does not cover, which starts white, become fully
                // transparent.
                if (tempPixels[j] == -1) {
                    tempPixels[j] = 0;
                }
            }
            frames[i] = Image.createRGBImage(tempPixels, regionWidth, regionHeight, true);
            startRegionX -= regionWidth;
        }
        System.gc();
        return frames;
    }

    /**
     * Widths use FONT_LARGE. A line breaks when the accumulated width reaches maxWidth, where the
     * overflowing character starts the next line, or at '\n', which is dropped. Empty text gives
     * an empty array, and a trailing '\n' adds a final empty line.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int start = 0;
        int lineWidth = 0;
        int lineStart = 0;
        Vector lineVec = new Vector();
        for (int i = 0; i < text.length(); i++) {
            lineWidth += FONT_LARGE.charWidth(text.charAt(i));
            // The character that crosses maxWidth starts the next line, but lineWidth restarts at
            // 0, so that character's width is not counted on the new line.
            if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
                start = i;
                lineVec.addElement(new String(text.substring(lineStart, start)));
                lineStart = i;
                if (text.charAt(i) == '\n') {
                    lineStart++;
                }
                lineWidth = 0;
            }
        }
        // start holds the last break position, or 0 if no break occurred, so unwrapped text
        // becomes a single line. For "ab\ncd", "ab" is added in the loop and the '\n' at start is
        // skipped here, adding "cd".
        if (start < text.length()) {
            if (text.charAt(start) == '\n') {
                start++;
            }
            lineVec.addElement(new String(text.substring(start, text.length())));
        }
        String[] lines = new String[lineVec.size()];
        for (int i = 0; i < lineVec.size(); i++) {
            lines[i] = (String) lineVec.elementAt(i);
        }
        return lines;
    }

    public boolean sendSms(String destNum, String msgNum) {
        MessageConnection msgConn = null;
        boolean msgSent = true;
        try {
            String addr = "sms://" + destNum;
            msgConn = (MessageConnection) Connector.open(addr);
            // A null message or any IOException makes the method call itself again with the same
            // arguments, without limit.
            if (msgConn.newMessage("text") == null) {
                return sendSms(destNum, msgNum);
            }
            TextMessage msg = (TextMessage) msgConn.newMessage("text");
            msg.setAddress(addr);
            msg.setPayloadText("" + msgNum);
            msgConn.send(msg);
        } catch (IOException ioe) {
            return sendSms(destNum, msgNum);
        } catch (Throwable th) {
            // Any other error marks the send as failed, but the connection is still closed below.
            msgSent = false;
        }
        // Returns true only when the connection opened, the send did not fail and close succeeded;
        // it returns false if the connection never opened.
        if (msgConn != null) {
            try {
                msgConn.close();
                return msgSent;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public void commandAction(Command cmd, Displayable dis) {
        if (cmd == this.cmdOk) {
            keyPressed(KEY_SOFT_LEFT);
        } else if (cmd == this.cmdMenu) {
            keyPressed(KEY_SOFT_RIGHT);
        }
    }
}
