import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite-backed actor whose stats and sprite setup are read from a key=value text entry in a
 * pak.
 */
public class Hero
{
    // ========== 数据字段 ==========
    String playerName;    // NM
    int level;            // LV
    int exp;              // E
    int gold;             // MO
    int hp;               // HP
    int maxHp;            // XP
    int mp;               // MP
    int maxMp;            // XM
    int attack;           // AK
    int defense;          // DF
    int id;               // pak selector passed to the constructor
    int jobKind;          // PY

    // ========== 状态 ==========
    boolean canMove;
    boolean visible;
    int layout;           // 1: drawn at the right-hand position with frame row 1

    // ========== 状态常量 ==========
    public static final byte STATE_IDLE = 1;
    public static final byte STATE_RUN = 101;
    public static final byte STATE_DEAD = 102;

    // ========== 精灵设置 ==========
    int frameWidth;       // WI
    int frameHeight;      // HE
    int rowCount;         // XR
    int columnCount;      // frames per row (RF)
    int moveStep;         // pixels per step (SZ)
    public boolean autoFight;   // IA
    String imageName;     // IM
    String talkScript;    // SF
    String eventScript;

    // ========== 移动/动画 ==========
    int screenX;
    int screenY;
    int pixelX;           // x
    int pixelY;           // y
    int frameIndex;       // current animation column
    byte direction;       // 1-4, also the frame row + 1
    Image[] frames;       // sprite frame array
    int spriteOffsetX;    // bounding box offset x
    int spriteOffsetY;    // bounding box offset y
    int spriteWidth;      // bounding box width
    int spriteHeight;     // bounding box height
    int animTicks;        // bob animation counter
    int lastX;            // pixel x at the last draw
    int lastY;            // pixel y at the last draw

    // ========== 方向常量 ==========
    public static final byte DIR_DOWN = 3;
    public static final byte DIR_UP = 1;
    public static final byte DIR_RIGHT = 2;
    public static final byte DIR_LEFT = 4;

    // key=value text being parsed, only held during construction
    private String text;

    // ========== Constructor ==========

    public Hero(String fileName, int slotIndex)
    {
        // slotIndex 0 reads from iApp.dataStore, anything else from the scene's pak
        PakFile pak;
        // Slot 0 reads from the shared data store; any other slot reads from the current scene's
        // pak.
        if (slotIndex == 0)
        {
            pak = iApp.dataStore;
        }
        else
        {
            pak = GameScene.pakFile;
        }

        // Read the entry and turn it into the key=value text parsed below
        byte[] bytes = pak.readBytes(fileName);
        // The read* helpers below all scan text, so it must be set before any of them run.
        text = TextUtil.decodeModifiedUtf8(bytes, 0, bytes.length);

        // The slot index is stored here as id.
        this.id = slotIndex;

        // ---- Parse basic fields ----
        this.jobKind = readInt("PY", 0);
        this.playerName = readString("NM", "X");
        this.level = readInt("LV", 1);
        this.exp = readInt("E", 10);
        this.gold = readInt("MO", 10);
        this.hp = readInt("HP", 10);
        this.maxHp = readInt("XP", 10);
        this.mp = readInt("MP", 10);
        this.maxMp = readInt("XM", 10);
        this.attack = readInt("AK", 10);
        this.defense = readInt("DF", 10);
        this.frameWidth = readInt("WI", 24);
        this.frameHeight = readInt("HE", 24);
        this.rowCount = readInt("XR", 1);
        this.columnCount = readInt("RF", 1);
        this.moveStep = readInt("SZ", 4);
        this.autoFight = readBoolean("IA", false);

        // ---- Parse sprite frame rect ----
        String rawFrame = readString("FR", "0,0,0,0");
        // The trailing comma gives the fourth value, h, a closing separator like the first three.
        rawFrame = rawFrame + ",";

        // With the "" default, a missing IM or SF key leaves the field null rather than empty.
        this.imageName = readString("IM", "");
        this.talkScript = readString("SF", "");

        // Parse rect components from FR field (comma-separated: x,y,w,h)
        this.spriteOffsetX = TextUtil.parseIntOrZero(TextUtil.substringBetween(rawFrame, 1, ","));
        this.spriteOffsetY = TextUtil.parseIntOrZero(TextUtil.substringBetween(rawFrame, 2, ","));
        this.spriteWidth = TextUtil.parseIntOrZero(TextUtil.substringBetween(rawFrame, 3, ","));
        this.spriteHeight = TextUtil.parseIntOrZero(TextUtil.substringBetween(rawFrame, 4, ","));

        // ---- Load sprite frames ----
        // Frames come from the same pak as the data, so imageName, frameWidth and frameHeight must
        // be parsed first.
        this.frames = GameScene.loadFrames(pak, this.imageName, 0, this.frameWidth, this.frameHeight);

        // ---- Cleanup ----
        this.text = null;
        System.gc();

        // Reset movement state
        reset();
    }

    // ========== Reset ==========

    public void reset()
    {
        screenY = 0;
        screenX = 0;
        pixelY = 0;
        pixelX = 0;
        direction = DIR_UP;
        visible = true;
        canMove = true;
    }

    // ========== Drawing ==========

    public void drawAt(Graphics g, int screenOffsetX, int screenOffsetY)
    {
        // Frame index = row * columnCount + frame_column, using rows 1 and 3
        int idleFrameIdx = 1 * columnCount + frameIndex;
        int walkFrameIdx = 3 * columnCount + frameIndex;

        // Bounds check
        if (walkFrameIdx >= frames.length)
        {
            // An empty frames array gives -1 here and the array access throws.
            walkFrameIdx = frames.length - 1;
        }
        if (idleFrameIdx >= frames.length)
        {
            idleFrameIdx = frames.length - 1;
        }

        if (layout == 1)
        {
            // Right-hand position: row 1
            MainCanvas.drawImageAt(g, frames[idleFrameIdx],
                    90 + screenOffsetX, 50 + screenOffsetY);
        }
        else
        {
            // Left-hand position: row 3
            MainCanvas.drawImageAt(g, frames[walkFrameIdx],
                    20 + screenOffsetX, 50 + screenOffsetY);
        }
    }

    public void draw(Graphics g)
    {
        drawAt(g, 0, 0);
    }

    /**
     * Paint the sprite at its pixel position shifted by (ox, oy).
     * Draws a shadow ellipse first, then the frame.
     */
    public void paintSprite(Graphics g, int ox, int oy)
    {
        // Update animation tick
        if (animTicks > 10000)
        {
            animTicks = 0;
        }
        // The counter advances only on calls where the compared position changed.
        if (lastX != pixelX || lastY != pixelY)
        {
            animTicks++;
        }

        // Draw shadow ellipse at sprite base
        int shadowX = pixelX + ox + spriteOffsetX;
        // The shadow starts 2 px below the box top and is 2 px shorter. For a box height of 10 it
        // covers rows 2 to 10, flush with the box bottom.
        int shadowY = pixelY + oy + spriteOffsetY + 2;
        g.fillArc(shadowX, shadowY, spriteWidth, spriteHeight - 2, 0, 360);

        // Determine frame index based on facing direction
        // Row = direction - 1, i.e. (0..3)
        int frameIdx = (direction - 1) * columnCount + frameIndex;

        // Bounds check
        if (frameIdx >= frames.length)
        {
            frameIdx = frames.length - 1;
        }

        // Bob effect: alternate 1 pixel for 4-row, single-column sprites
        int bob = 0;
        // Only sprites with 4 rows and 1 column bob, rising by 0 or 1 pixel on alternate ticks.
        if (canMove && rowCount == 4 && columnCount == 1)
        {
            bob = animTicks % 2;
        }

        // Draw the sprite frame
        MainCanvas.drawImageAt(g, frames[frameIdx],
                pixelX + ox, pixelY + oy - bob);

        lastX = pixelX;
        lastY = pixelY;
    }

    // ========== Pixel movement ==========

    /**
     * Attempt to move one step in the given direction, respecting boundaries.
     *
     * @param dir  direction 1-4
     * @param minX lower limit of screenX (direction 4)
     * @param minY lower limit of screenY (direction 1)
     * @param maxX upper limit of screenX (direction 2)
     * @param maxY upper limit of screenY (direction 3)
     */
    public void moveIfAllowed(int dir, int minX, int minY,
                              int maxX, int maxY)
    {
        // The limit is checked before the step is added, so a counter can end past its limit by
        // less than moveStep. Other values of dir do nothing.
        switch (dir)
        {
            case DIR_UP:
                if (screenY > minY)
                {
                    screenY -= moveStep;
                    step(dir);
                }
                break;

            case DIR_RIGHT:
                if (screenX < maxX)
                {
                    screenX += moveStep;
                    step(dir);
                }
                break;

            case DIR_DOWN:
                if (screenY < maxY)
                {
                    screenY += moveStep;
                    step(dir);
                }
                break;

            case DIR_LEFT:
                if (screenX > minX)
                {
                    screenX -= moveStep;
                    step(dir);
                }
                break;
        }
    }

    /**
     * Execute one animation frame step in the given direction (no boundary check).
     *
     * @param dir direction 1-4
     */
    public void step(int dir)
    {
        // Advance animation frame
        frameIndex++;
        // With columnCount 1 the frame index is always 0.
        if (frameIndex >= columnCount)
        {
            frameIndex = 0;
        }

        // Move pixel position based on direction
        if (dir == DIR_UP)
        {
            pixelY -= moveStep;
        }
        else if (dir == DIR_RIGHT)
        {
            pixelX += moveStep;
        }
        else if (dir == DIR_DOWN)
        {
            pixelY += moveStep;
        }
        else if (dir == DIR_LEFT)
        {
            pixelX -= moveStep;
        }
    }

    // ========== 点击检测 ==========

    public boolean containsPoint(int screenX, int screenY)
    {
        // Check if point is within sprite bounding box
        if (screenX < pixelX + spriteOffsetX)
        {
            return false;
        }
        if (screenY < pixelY + spriteOffsetY)
        {
            return false;
        }
        if (screenX > pixelX + spriteOffsetX + spriteWidth)
        {
            return false;
        }
        if (screenY > pixelY + spriteOffsetY + spriteHeight)
        {
            return false;
        }
        return true;
    }

    // ========== Direction setting ==========

    /**
     * Instantly set direction (no boundary check).
     */
    public void setDirection(int dir)
    {
        // Values outside 1 to 4 leave the direction unchanged.
        switch (dir)
        {
            case 1:
                direction = DIR_UP;
                break;
            case 2:
                direction = DIR_RIGHT;
                break;
            case 3:
                direction = DIR_DOWN;
                break;
            case 4:
                direction = DIR_LEFT;
                break;
        }
    }

    /**
     * Set direction as the opposite of the given one:
     * 1 -> 3, 2 -> 4, 3 -> 1, 4 -> 2.
     */
    public void setOppositeDirection(int dir)
    {
        // Values outside 1 to 4 leave the direction unchanged.
        switch (dir)
        {
            case 1:
                direction = DIR_DOWN;
                break;
            case 2:
                direction = DIR_LEFT;
                break;
            case 3:
                direction = DIR_UP;
                break;
            case 4:
                direction = DIR_RIGHT;
                break;
        }
    }

    // ========== 字段解析方法 ==========

    private String findValue(String key)
    {
        String result = null;
        // The first occurrence of key at the start of a line is used, so a short key such as "E"
        // is not found inside "HE" or a value.
        int keyPos = text.indexOf(key);
        while (keyPos > 0 && text.charAt(keyPos - 1) > ' ')
        {
            keyPos = text.indexOf(key, keyPos + 1);
        }

        if (keyPos >= 0)
        {
            // Find '=' after the key
            int eqPos = 0;
            for (int i = keyPos; i < text.length(); i++)
            {
                char c = text.charAt(i);
                if (c == '=')
                {
                    eqPos = i + 1;
                    break;
                }
            }

            // An eqPos of 0 means no '=' follows the key, and the result stays null.
            if (eqPos != 0)
            {
                // Find end of value (at carriage return or the end of the text)
                int valueEnd = text.length();
                char endMarker = '\r';
                // The value stops at '\r' or at the end of the text. A '\n' after '\r' belongs to
                // the next line and is removed by trim in the readers.
                for (int i = eqPos; i < text.length(); i++)
                {
                    char c = text.charAt(i);
                    if (c == endMarker)
                    {
                        valueEnd = i;
                        break;
                    }
                }
                // Extract value string
                result = new String(text.substring(eqPos, valueEnd));
            }
        }
        return result;
    }

    public int readInt(String key, int defaultValue)
    {
        int result = 0;
        String str = findValue(key);
        // A missing or blank value gives the default. Any other text goes to parseIntOrZero.
        if (str == null || str.trim().compareTo("") == 0)
        {
            result = defaultValue;
        }
        else
        {
            result = TextUtil.parseIntOrZero(str);
        }
        return result;
    }

    public String readString(String key, String defaultValue)
    {
        String result = null;
        String str = findValue(key);
        // Only a missing key falls back to the default, and a blank default yields null. A key
        // that is present but empty yields "".
        if (str == null)
        {
            str = defaultValue;
            if (str.trim().length() <= 0)
            {
                return null;
            }
        }
        result = str.trim();
        return result;
    }

    public boolean readBoolean(String key, boolean defaultValue)
    {
        boolean result = true;
        String str = findValue(key);
        if (str == null)
        {
            result = defaultValue;
        }
        else
        {
            str = str.trim().toUpperCase();
            // Only "false" in any letter case gives false. Any other value that is present, even
            // an empty one, gives true.
            if (str.compareTo("FALSE") == 0)
            {
                result = false;
            }
        }
        return result;
    }

}
