/*
 * Draws and drives a grid menu of text labels and/or icons for a MIDP canvas, with a tiled image
 * frame, an optional title, a wiggling cursor and per-cell hints. The constructors set the grid
 * geometry, load the shared frame and cursor images into static fields, and compute how many rows
 * the items need. handleKey moves the selection index and the topRow window and reports
 * confirmations to the static listener. paint reads that state and draws only the rows from topRow
 * to topRow + visibleRows, while update adds a pixel-by-pixel automatic scroll. Both listener and
 * focused are static, so setListener and show on one menu affect every menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Menu {
    /**
     * Starts at -1, which matches no cell, so nothing is highlighted and getSelectedIndex returns
     * -1 until layout selects the first item.
     */
    int selected = -1;
    /**
     * Index of the first grid row drawn; handleKey and update move it to keep the selection or the
     * scroll in view.
     */
    int topRow;
    /**
     * Rows needed to hold itemCount items at the given column count, rounded up.
     */
    int rowCount;
    public String[] items;
    public Image[] icons;
    public boolean visible = true;
    public boolean drawBorder = true;
    public boolean fancyBackground = true;
    public int originX;
    public int originY;
    public int visibleRows;
    public int columns;
    /**
     * Static, so it is shared by all menus and replaced by any call to setListener.
     */
    public static SelectionListener listener;
    public int cellWidth;
    public int cellHeight;
    public boolean showCursor;
    public boolean highlighted;
    public String title = null;
    /**
     * Cursor wiggle offset in pixels, cycled through 0 to 3 while the focused menu paints its
     * selected cell.
     */
    private int cursorFrame;
    public int iconOffset;
    static Image cursorImage;
    static Image cornerTopLeft;
    static Image cornerTopRight;
    static Image cornerBottomLeft;
    static Image cornerBottomRight;
    static Image barLeft;
    static Image barTop;
    static Image barRight;
    static Image barBottom;
    public boolean autoScroll;
    /**
     * Pixels subtracted from every cell's y position during auto-scroll; it runs from 0 up to
     * cellHeight and is reset by any key press.
     */
    int scrollPixels;
    int scrollOffset;
    public int itemCount;
    int tick;
    /**
     * Only the menu stored here draws its cursor and hint.
     */
    static Menu focused;
    /**
     * When set, it is indexed by cell index like items, so it needs an entry for every index that
     * can be selected.
     */
    public String hints[];
    public byte style;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_LEFT = 0;
    int textColor = 0;
    public int exitKey;

    /**
     * A null label array is allowed and gives a menu with zero items.
     */
    public Menu(String[] itemLabels, int x, int y, int rows, int cols) {
        this.items = itemLabels;
        int menuLength = this.items == null ? 0 : this.items.length;
        this.initialize(menuLength, x, y, rows, cols);
    }

    public Menu(Image[] itemIcons, int x, int y, int rows, int cols) {
        this.icons = itemIcons;
        // Unlike items, icons is read without a null check, so it must not be null.
        this.initialize(this.icons.length, x, y, rows, cols);
    }

    /**
     * Cells default to 35 by 16 pixels. cols must not be zero, because the row count divides by
     * it.
     */
    private void initialize(int itemCount, int x, int y, int rows, int cols) {
        this.originX = x;
        this.originY = y;
        this.visibleRows = rows;
        this.columns = cols;
        this.cellWidth = 35;
        this.cellHeight = 16;
        this.showCursor = true;
        // Images are loaded only while the static field is still null, so only the first menu
        // built reads them from the data store.
        if (cursorImage == null) {
            cursorImage = iApp.dataStore.readImage("/h.i");
        }
        if (cornerTopLeft == null) {
            cornerTopLeft = iApp.dataStore.readImage("/r0.i");
        }
        if (cornerTopRight == null) {
            cornerTopRight = iApp.dataStore.readImage("/r1.i");
        }
        if (cornerBottomLeft == null) {
            cornerBottomLeft = iApp.dataStore.readImage("/r2.i");
        }
        if (cornerBottomRight == null) {
            cornerBottomRight = iApp.dataStore.readImage("/r3.i");
        }
        if (cursorImage == null) {
            cursorImage = iApp.dataStore.readImage("/h.i");
        }
        if (barLeft == null) {
            barLeft = iApp.dataStore.readImage("/bar0.png");
        }
        if (barTop == null) {
            barTop = iApp.dataStore.readImage("/bar1.png");
        }
        if (barRight == null) {
            barRight = iApp.dataStore.readImage("/bar2.png");
        }
        if (barBottom == null) {
            barBottom = iApp.dataStore.readImage("/bar3.png");
        }
        this.itemCount = itemCount;
        // number of rows needed to hold all items, rounded up
        this.rowCount = itemCount / this.columns;
        // Example: 7 items in 3 columns gives 7 / 3 = 2 rows; 2 * 3 = 6 < 7, so the count becomes
        // 3.
        if (this.rowCount * this.columns < itemCount) {
            ++this.rowCount;
        }
    }

    /**
     * Puts the view at the top and selects the first cell; without this call, selected stays at
     * -1.
     */
    public void layout() {
        this.topRow = 0;
        this.selected = 0;
    }

    /**
     * handleKey uses cmd 0 to report a confirmed selection, with the selected index as code.
     */
    protected final void notifyListener(int cmd, int code) {
        if (listener != null) {
            listener.onMenuEvent(this, cmd, code);
        }
    }

    public void setListener(SelectionListener selectionListener) {
        listener = selectionListener;
    }

    /**
     * The previously focused menu stops drawing its cursor and hint.
     */
    public void show() {
        focused = this;
    }

    public void paint(Graphics g) {
        tick += 70;
        if (tick > 10000) {
            tick = 0;
        }
        g.setFont(MainCanvas.FONT_LARGE);
        int titleOffset = 0;
        int paddingY = 8;
        // A title moves the frame height and all cell content down by 15 pixels.
        if (this.title != null) {
            titleOffset = 15;
        }
        if (this.drawBorder) {
            if (this.fancyBackground) {
                g.setColor(-419779846);
            } else {
                g.setColor(250, 170, 250);
            }
            if (this.visibleRows == 0 || this.columns == 0 || this.items == null) {
                // The background is 2 px shorter when the grid has no rows, no columns or no
                // items.
                paddingY = 6;
            }
            // Example: 3 columns, 2 visible rows, no title and paddingY 8 give a fill 113 pixels
            // wide and 32 + 8 - 1 = 39 pixels high.
            g.fillRect(this.originX, this.originY - 1, this.cellWidth * this.columns + 8, this.cellHeight * this.visibleRows + paddingY + titleOffset - 1);
            // The edge loops below count tiles from x and y zero rather than from the origin, so
            // they can draw past the frame; this clip keeps them inside it.
            g.setClip(this.originX - 1, this.originY - 2, this.cellWidth * this.columns + 11, this.cellHeight * this.visibleRows + paddingY + titleOffset + 1);
            // The right-hand edge pieces and corners are drawn at right + 5, and the bottom ones
            // at bottom + 1 and bottom + 2.
            int right = this.originX + this.cellWidth * this.columns - 1;
            int bottom = this.originY + this.cellHeight * this.visibleRows + paddingY - 3 + titleOffset - 5;
            // tile the frame edges, then draw the corners over them
            for (int i = 0; i < right / barTop.getWidth() + 1; ++i) {
                MainCanvas.drawImageAt(g, barTop, this.originX - 1 + i * barTop.getWidth(), this.originY - 2);
                MainCanvas.drawImageAt(g, barBottom, this.originX - 1 + i * barTop.getWidth(), bottom + 2);
            }
            for (int j = 0; j < bottom / barLeft.getHeight() + 1; ++j) {
                MainCanvas.drawImageAt(g, barLeft, this.originX - 1, this.originY + j * barLeft.getHeight() + 1);
                MainCanvas.drawImageAt(g, barRight, right + 5, this.originY + j * barLeft.getHeight() + 1);
            }
            MainCanvas.drawImageAt(g, cornerTopLeft, this.originX - 1, this.originY - 2);
            MainCanvas.drawImageAt(g, cornerTopRight, right + 5, this.originY - 2);
            MainCanvas.drawImageAt(g, cornerBottomLeft, this.originX - 1, bottom + 1);
            MainCanvas.drawImageAt(g, cornerBottomRight, right + 5, bottom + 1);
            // Restores a full-screen clip so that the title and cells are not cut off.
            g.setClip(0, 0, iApp.viewWidth, iApp.viewHeight);
        }
        if (this.title != null) {
            g.setColor(0);
            g.drawString(this.title, this.originX + 6, this.originY + 3, MainCanvas.ANCHOR_TOP_LEFT);
        }
        // Cell index is row * columns + col. Rows past the last item give indices that the bounds
        // checks below skip.
        for (int row = this.topRow; row < this.topRow + this.visibleRows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                int cellX = this.originX + this.cellWidth * col;
                int cellY = this.originY + this.cellHeight * (row - this.topRow);
                if (selected == row * this.columns + col && visible) {
                    g.setColor(255, 255, 100);
                } else {
                    g.setColor(GameScene.textColor);
                }
                if (this.icons != null && row * this.columns + col < this.icons.length) {
                    g.drawImage(this.icons[row * this.columns + col], cellX + this.iconOffset, cellY + titleOffset - this.scrollPixels, MainCanvas.ANCHOR_TOP_LEFT);
                }
                if (this.items != null) {
                    int xOffset = 0;
                    g.setColor(textColor);
                    if (this.style == ALIGN_CENTER && row * this.columns + col < this.items.length) {
                        // Centres the label across the whole row width, not one cell. Example:
                        // cellWidth 35, 1 column, text 21 pixels wide gives (35 - 21) / 2 - 3 = 4.
                        xOffset = (this.cellWidth * this.columns - MainCanvas.textWidth(this.items[row * this.columns + col])) / 2 - 3;
                    }
                    if (row * this.columns + col < this.items.length) {
                        // Labels sit 13 pixels to the right of the cell's icon offset, leaving
                        // space for the cursor image.
                        g.drawString(this.items[row * this.columns + col], cellX + this.iconOffset + 13 + xOffset, cellY + titleOffset - this.scrollPixels + 5, MainCanvas.ANCHOR_TOP_LEFT);
                    }
                }
                if (focused == this && selected == row * this.columns + col && visible) {
                    if (showCursor) {
                        // small back-and-forth wiggle of the cursor
                        if (cursorFrame++ > 2) {
                            cursorFrame = 0;
                        }
                        MainCanvas.drawImageAt(g, cursorImage, cellX + cursorFrame + this.iconOffset, cellY + titleOffset - this.scrollPixels + 4);
                    }
                    if (this.hints != null) {
                        // The hint is drawn 16 pixels above the selected cell, following the
                        // cursor wiggle.
                        MainCanvas.drawOutlinedString(g, this.hints[row * this.columns + col], cellX + cursorFrame + this.iconOffset, cellY + titleOffset - 16, 0, 0, 0, 255, 255, 255);
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when there is no content, when itemCount is zero, or when the selection is past
     * the end; an initial -1 passes through unchanged.
     */
    public int getSelectedIndex() {
        if (this.items == null && this.icons == null) {
            return -1;
        }
        if (this.itemCount <= 0) {
            return -1;
        }
        if (this.selected >= this.itemCount) {
            return -1;
        }
        return this.selected;
    }

    public void handleKey(int keyCode) {
        // Any key cancels a partial auto-scroll offset, so cells snap back to their row positions.
        this.scrollPixels = 0;
        if (this.visible) {
            switch (keyCode) {
                // fire / soft keys / keypad 5
                case MainCanvas.KEY_5:
                case MainCanvas.KEY_SOFT_LEFT:
                case MainCanvas.KEY_FIRE: {
                    // Confirmation reaches the listener only when a valid item is selected.
                    if (this.getSelectedIndex() < 0 || this.getSelectedIndex() >= this.itemCount) break;
                    this.notifyListener(0, this.getSelectedIndex());
                    break;
                }
                // up / keypad 2
                case MainCanvas.KEY_2:
                case MainCanvas.KEY_UP: {
                    // With a single row, up and down do nothing.
                    if (this.rowCount <= 1) break;
                    // The view scrolls up one row while the selection is in the upper half of the
                    // window. Example: 4 visible rows, topRow 3, selection in row 5 gives 5 - 3 =
                    // 2 <= 2, so topRow becomes 2.
                    if (this.topRow > 0 && this.selected / this.columns - this.topRow <= this.visibleRows / 2) {
                        --this.topRow;
                    }
                    if (this.selected >= this.columns) {
                        this.selected -= this.columns;
                        break;
                    }
                    // Above the first row, the selection wraps to the last item and the view jumps
                    // to the last full page.
                    this.selected = this.itemCount - 1;
                    this.topRow = Math.max(0, this.rowCount - this.visibleRows);
                    break;
                }
                // down / keypad 8
                case MainCanvas.KEY_8:
                case MainCanvas.KEY_DOWN: {
                    if (this.rowCount <= 1) break;
                    // The view scrolls down only while rows remain below the window and the
                    // selection is in the lower half of it.
                    if (this.rowCount - this.topRow > this.visibleRows && this.selected / this.columns - this.topRow >= this.visibleRows / 2) {
                        ++this.topRow;
                    }
                    // Below the last row, the selection wraps to the first item and the view goes
                    // back to the top. Above a partly filled last row it stops on the last item.
                    if (this.selected < (this.rowCount - 1) * this.columns) {
                        this.selected = Math.min(this.selected + this.columns, this.itemCount - 1);
                        break;
                    }
                    this.selected = 0;
                    this.topRow = 0;
                    break;
                }
                // left / keypad 4
                case MainCanvas.KEY_4:
                case MainCanvas.KEY_LEFT: {
                    // With a single column, left and right do nothing.
                    if (this.columns <= 1) break;
                    if (this.selected >= 1) {
                        --this.selected;
                        break;
                    }
                    // Left from the first item wraps to the last item and shows the last page.
                    this.selected = this.itemCount - 1;
                    this.topRow = Math.max(0, this.rowCount - this.visibleRows);
                    break;
                }
                // right / keypad 6
                case MainCanvas.KEY_RIGHT:
                case MainCanvas.KEY_6: {
                    if (this.columns <= 1) break;
                    // Right advances until the last item, then wraps to the first item.
                    if (this.selected < this.itemCount - 1) {
                        ++this.selected;
                        break;
                    }
                    this.selected = 0;
                    this.topRow = 0;
                }
            }
        }
    }

    /**
     * Only items is shifted. The array keeps its length, so its last slot still holds the
     * previous last label. Only itemCount shrinks.
     */
    public void removeItem(int index) {
        // index must be below itemCount. Only labels shift; icons and hints keep their old
        // positions.
        for (int i = index; i < this.itemCount - 1; ++i) {
            this.items[i] = this.items[i + 1];
        }
        --this.itemCount;
        this.rowCount = this.itemCount / this.columns;
        if (this.rowCount * this.columns < this.itemCount) {
            ++this.rowCount;
        }
        // visibleRows shrinks permanently and does not grow back when items are added.
        if (this.visibleRows > this.rowCount) {
            this.visibleRows = this.rowCount;
        }
        // When the window would run past the last row, it scrolls up one row, and the selection
        // index is also decremented.
        if (this.rowCount - this.topRow < this.visibleRows && this.topRow > 0) {
            --this.topRow;
            --this.selected;
        }
        // A selection left past the last item moves back onto it.
        if (this.selected >= this.itemCount) {
            --this.selected;
        }
    }

    /**
     * Each call moves the content up one pixel; after cellHeight calls (16 by default), topRow
     * advances one row. It stops once the last page is in view.
     */
    public void update() {
        if (this.autoScroll && this.topRow < this.rowCount - this.visibleRows) {
            ++this.scrollPixels;
            if (this.scrollPixels >= this.cellHeight) {
                this.scrollPixels = 0;
                ++this.topRow;
                this.scrollOffset = 0;
            }
        }
    }
}
