/*
 * Runs the game as a MIDlet and keeps all shared game state in static fields that the other game
 * classes read and change directly. startApp loads the animation and sheet tables, builds the
 * screen and starts a new game from level.txt. updateTick then advances the player, every non-null
 * object and the message queue under the canvas lock. paint draws the map, objects, player, HUD
 * and current message around a camera that follows the player. The map is two byte layers indexed
 * row * mapCols + col, objects is a slotted array with null gaps, and a save puts score, the code
 * layer, the objects and the player into one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the game's static core: the data tables and sprite sheets, the map, the objects,
 * the bag, the messages and the HUD. The game classes call it statically.
 */
public final class CNM extends MIDlet
{
    /**
     * Set by the first startApp; vibrate needs it to reach the Display.
     */
    public static CNM midlet;
    /**
     * Also the lock that updateTick holds; once it exists, startApp only resumes it.
     */
    public static GameScreen canvas;
    /**
     * Replaced by newGame and by loading a save, so a reference kept from before those points is
     * no longer the live player.
     */
    public static DoctorPlayer player;
    /**
     * Items lying in the world and inmates. Removed objects leave a null slot.
     */
    public static Sprite[] objects = new Sprite[0];
    /**
     * Set by the size line of level.txt; both layers hold mapCols * mapRows bytes.
     */
    public static int mapCols;
    public static int mapRows;

    /**
     * anims[set][index] lists the frame numbers of one animation.
     */
    private static int[][][] anims = new int[26][][];
    /**
     * Indexed by sheet id from tables.txt, ids 0 to 20; drawSpriteFrame expects the id to have had
     * a sheet line.
     */
    private static Image[] sheets = new Image[21];
    private static int[] sheetFrameWidth = new int[21];
    private static int[] sheetOffsetX = new int[21];

    // The map's two layers, a byte a tile, row by row: collision bits and codes.
    private static byte[] flags;
    /**
     * Codes above 47 on a tile with a floor below are drawn as usable places; under a storage the
     * code is an item kind plus one.
     */
    private static byte[] codes;
    /**
     * Tile column and row from the start line, where newGame places the doctor.
     */
    private static int startX;
    private static int startY;

    private static final Random random = new Random();
    /**
     * Zeroed by newGame and replaced from the save on load.
     */
    private static int score;
    /**
     * Once set by winGame, updateTick and handleKey do nothing and paint shows the end box;
     * restart clears it.
     */
    private static boolean won;

    /**
     * Holds Item objects, one per kind, because addItem merges counts into an existing item of the
     * same kind.
     */
    private static final Vector bag = new Vector();
    /**
     * Index of the item the HUD shows and useSelectedItem hands to the player.
     */
    private static int selected;

    // Queued messages as {label, text}; the shown one stays for messageTicks ticks.
    private static final Vector messages = new Vector();
    /**
     * Package-visible so the tests can read it; null means the shown message has no label.
     */
    static String shownLabel;
    /**
     * Null when no message is up.
     */
    static Vector shownLines;
    /**
     * Falls by one each tick in updateMessages; at 0 or below, the next queued message may show.
     */
    private static int messageTicks;

    /**
     * The same font measures lines in wrap and draws them, so the wrapped widths match what
     * appears on screen.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * HUD name for each player form, indexed by getForm(); the last, empty entry is form 6, the
     * form a new game opens in.
     */
    private static final String[] formNames = { "Bubu", "Pizza", "Doktor", "Ukryty", "Torba", "Winda", "" };
    /**
     * Offscreen 176×22 picture of the HUD, made on first use and repainted only when hudDirty is
     * set.
     */
    private static Image hud;
    private static boolean hudDirty = true;
    private static Player tune;

    public void startApp() throws MIDletStateChangeException {
        // canvas is non-null only after a first successful start, so this tells a resume apart
        // from a launch.
        if (canvas != null) {
            canvas.resume();
            return;
        }
        midlet = this;
        try {
            loadTables();
            canvas = new GameScreen();
            newGame();
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    public void pauseApp() {
        canvas.pause();
    }

    public void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    // ---------------------------------------------------------------- //
    // Data files
    // ---------------------------------------------------------------- //

    /**
     * Reads a text resource into its lines split at spaces, leaving out blank lines and '#'
     * comments.
     */
    private static Vector readLines(String name) throws IOException {
        InputStream in = CNM.class.getResourceAsStream(name);
        // getResourceAsStream answers null for an absent resource, so that case becomes an
        // IOException.
        if (in == null)
            throw new IOException("missing " + name);
        // The whole file is read into memory first so it can be decoded as UTF-8 in one piece,
        // keeping multi-byte characters whole.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; )
            buf.write(b);
        in.close();
        String text = new String(buf.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        // Each pass takes the text up to the next '\n'; trim also drops a trailing '\r', so CRLF
        // files read the same.
        for (int start = 0, end; start < text.length(); start = end + 1) {
            if ((end = text.indexOf('\n', start)) < 0)
                end = text.length();
            String line = text.substring(start, end).trim();
            if (line.length() == 0 || line.charAt(0) == '#')
                continue;
            Vector words = new Vector();
            // Only spaces split words, so a tab stays inside a word; runs of spaces give empty
            // pieces, which j > i drops, so "a  b" yields {a, b}.
            for (int i = 0, j; i < line.length(); i = j + 1) {
                if ((j = line.indexOf(' ', i)) < 0)
                    j = line.length();
                if (j > i)
                    words.addElement(line.substring(i, j));
            }
            String[] t = new String[words.size()];
            words.copyInto(t);
            lines.addElement(t);
        }
        return lines;
    }

    /**
     * A non-numeric word throws NumberFormatException and a short line throws
     * ArrayIndexOutOfBoundsException; neither is caught, so a bad line stops loading.
     */
    private static int number(String[] t, int i) {
        return Integer.parseInt(t[i]);
    }

    /**
     * tables.txt: "anim set index frames..." and "sheet id frameWidth offsetX", the sheet's
     * picture being /sheet<id>.png with its frames side by side.
     */
    private static void loadTables() throws IOException {
        Vector lines = readLines("/tables.txt");
        for (int n = 0; n < lines.size(); n++) {
            String[] t = (String[]) lines.elementAt(n);
            // Both kinds of line carry their id in the second word.
            int id = number(t, 1);
            if (t[0].equals("anim")) {
                int index = number(t, 2);
                // The set grows to index + 1 slots and keeps earlier entries, so anim lines may
                // come in any order; indexes 0 then 3 leave slots 1 and 2 null until their lines
                // arrive.
                int[][] set = anims[id] == null ? new int[0][] : anims[id];
                if (index >= set.length) {
                    anims[id] = new int[index + 1][];
                    System.arraycopy(set, 0, anims[id], 0, set.length);
                }
                // Every word after the first three is a frame number; a line of only three words
                // gives an empty animation.
                int[] frames = new int[t.length - 3];
                for (int i = 0; i < frames.length; i++)
                    frames[i] = number(t, i + 3);
                anims[id][index] = frames;
            } else if (t[0].equals("sheet")) {
                // A missing picture makes createImage throw IOException, which ends startApp.
                sheets[id] = Image.createImage("/sheet" + id + ".png");
                sheetFrameWidth[id] = number(t, 2);
                sheetOffsetX[id] = number(t, 3);
            }
        }
    }

    /**
     * level.txt: "size cols rows", "start col row", "map row bits" (a hex digit a tile, '.' for
     * 0), "code col row values..." (stacked downwards from that tile), "inmate kind col row
     * stage [item]" and "item kind col row".
     */
    private static void loadLevel() throws IOException {
        Vector lines = readLines("/level.txt");
        // Objects are reset first so that a new game holds only this level's objects.
        objects = new Sprite[0];
        for (int n = 0; n < lines.size(); n++) {
            String[] t = (String[]) lines.elementAt(n);
            String key = t[0];
            // The size line must come before any map or code line, because those write into the
            // arrays made here.
            if (key.equals("size")) {
                mapCols = number(t, 1);
                mapRows = number(t, 2);
                flags = new byte[mapCols * mapRows];
                codes = new byte[mapCols * mapRows];
            } else if (key.equals("start")) {
                startX = number(t, 1);
                startY = number(t, 2);
            } else if (key.equals("map")) {
                int row = number(t, 1);
                for (int col = 0; col < t[2].length(); col++) {
                    char c = t[2].charAt(col);
                    // A row string shorter than mapCols leaves the rest of its row 0.
                    flags[row * mapCols + col] = (byte) (c == '.' ? 0 : Character.digit(c, 16));
                }
            } else if (key.equals("code")) {
                // Values stack downwards from the given tile: "code 4 10 7 9" sets tile (4,10) to
                // 7 and tile (4,11) to 9.
                for (int i = 3; i < t.length; i++)
                    setTileCode(number(t, 1), number(t, 2) + i - 3, number(t, i));
            } else if (key.equals("inmate")) {
                Inmate inmate = new Inmate(number(t, 1), number(t, 2), number(t, 3), number(t, 4));
                // A sixth word gives the inmate an item to carry.
                if (t.length > 5)
                    inmate.setHeldItem(new Item(number(t, 5)));
                addObject(inmate);
            } else if (key.equals("item")) {
                addObject(new Item(number(t, 1), number(t, 2), number(t, 3)));
            }
        }
    }

    private static void newGame() throws IOException {
        // loadLevel sets startX and startY, where the new player is placed, so it must run first.
        loadLevel();
        score = 0;
        restart();
        player = new DoctorPlayer(startX, startY);
        player.onEnding();
    }

    /**
     * A new or loaded game starts running, with no old lines left to show.
     */
    private static void restart() {
        won = false;
        messages.removeAllElements();
        // shownLines stays until the next updateMessages, which clears it because the count is
        // then below 1.
        messageTicks = 0;
        hudDirty = true;
    }

    // ---------------------------------------------------------------- //
    // Animation tables and sprite sheets
    // ---------------------------------------------------------------- //

    public static int animLength(int set, int index) {
        // set and index are those of the anim lines in tables.txt; an index with no line throws.
        return anims[set][index].length;
    }

    public static int animFrame(int set, int index, int i) {
        return anims[set][index][i];
    }

    public static void drawSprite(int id, Graphics g, int frame, int x, int y) {
        drawSpriteFrame(id, g, frame, x, y, 0);
    }

    /**
     * Transform 2 mirrors the frame, as Sprite.TRANS_MIRROR of lcdui.game. The offset moves the
     * frame's left edge, mirrored with it.
     */
    public static void drawSpriteFrame(int id, Graphics g, int frame, int x, int y, int transform) {
        Image sheet = sheets[id];
        int w = sheetFrameWidth[id];
        // The offset moves the left edge opposite ways: offset 3 at x = 100 draws from 97
        // unmirrored and from 103 mirrored.
        int left = transform == 2 ? x + sheetOffsetX[id] : x - sheetOffsetX[id];
        // Frame n is the strip starting at n * w, spanning the sheet's full height.
        g.drawRegion(sheet, frame * w, 0, w, sheet.getHeight(), transform, left, y,
                     Graphics.TOP | Graphics.LEFT);
    }

    public static int spriteFrameOffsetX(int id, int frame) {
        return sheetOffsetX[id];
    }

    public static int spriteFrameWidth(int id, int frame) {
        return sheetFrameWidth[id];
    }

    // ---------------------------------------------------------------- //
    // Map
    // ---------------------------------------------------------------- //

    /**
     * Reads one of the two layers; outside the map it answers 0.
     */
    private static int tile(byte[] layer, int col, int row) {
        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows)
            return 0;
        // The mask gives 0 to 255, so bytes above 127 do not come back negative.
        return layer[row * mapCols + col] & 0xFF;
    }

    public static int tileFlag(int col, int row) {
        return tile(flags, col, row);
    }

    public static int tileCode(int col, int row) {
        return tile(codes, col, row);
    }

    /**
     * Writes the code layer: cleared triggers, opened doors.
     */
    public static void setTileCode(int col, int row, int value) {
        // Unlike reads, a write is not bounds-checked, so col and row must lie inside the map.
        codes[row * mapCols + col] = (byte) value;
    }

    public static int alignDown(int v) {
        // Clears the low 8 bits, rounding down to a multiple of 256: 700 gives 512, and -1 gives
        // -256.
        return v & ~255;
    }

    // ---------------------------------------------------------------- //
    // Objects
    // ---------------------------------------------------------------- //

    public static void addObject(Sprite sprite) {
        // The first null slot is reused so live objects keep their indexes; only a full array
        // grows, by 8, so 8 full slots become 16 with the new sprite at index 8.
        int i = 0;
        while (i < objects.length && objects[i] != null)
            i++;
        if (i == objects.length) {
            Sprite[] grown = new Sprite[objects.length + 8];
            System.arraycopy(objects, 0, grown, 0, objects.length);
            objects = grown;
        }
        objects[i] = sprite;
    }

    public static void removeObject(Sprite sprite) {
        // Matches by identity and clears every such slot; the array length never shrinks.
        for (int i = 0; i < objects.length; i++)
            if (objects[i] == sprite)
                objects[i] = null;
    }

    public static Inmate findEnemy(int tx, int ty) {
        // Returns the first inmate in slot order on that tile, or null.
        for (int i = 0; i < objects.length; i++)
            if (objects[i] instanceof Inmate && objects[i].tileX == tx && objects[i].tileY == ty)
                return (Inmate) objects[i];
        return null;
    }

    /**
     * Knocked-out inmates are gone once the player has left by elevator.
     */
    public static void cleanupEnemies() {
        for (int i = 0; i < objects.length; i++)
            if (objects[i] instanceof Inmate && ((Inmate) objects[i]).isStunned())
                objects[i] = null;
    }

    // ---------------------------------------------------------------- //
    // Bag
    // ---------------------------------------------------------------- //

    public static void clearInventory() {
        bag.removeAllElements();
        selected = 0;
        hudDirty = true;
    }

    /**
     * A kind already in the bag only grows its count.
     */
    public static void addItem(Item item) {
        // When merged, the passed item is dropped and only its count carries over; the selection
        // does not move.
        Item held = findItemById(item.getKind());
        if (held != null) {
            held.addCount(item.getCount());
            return;
        }
        // A new kind goes last and becomes the selected one.
        bag.addElement(item);
        selected = bag.size() - 1;
        hudDirty = true;
    }

    public static void removeItem(Item item) {
        // Removal shifts later items down, so selected may now point at a different item; it
        // resets to 0 only when it falls past the end.
        bag.removeElement(item);
        if (selected >= bag.size())
            selected = 0;
        hudDirty = true;
    }

    /**
     * Uses up one of the kind; true when there was one.
     */
    public static boolean removeItemById(int kind) {
        Item item = findItemById(kind);
        if (item == null)
            return false;
        item.consume();
        return true;
    }

    public static Item findItemById(int kind) {
        for (int i = 0; i < bag.size(); i++)
            if (((Item) bag.elementAt(i)).getKind() == kind)
                return (Item) bag.elementAt(i);
        return null;
    }

    public static void notifyItemChanged(Item item) {
        // The item argument is not read; any change just marks the HUD for redrawing.
        hudDirty = true;
    }

    public static void selectPrevItem() {
        if (bag.size() > 0)
            selected = (selected + bag.size() - 1) % bag.size();
        hudDirty = true;
    }

    public static void selectNextItem() {
        if (bag.size() > 0)
            selected = (selected + 1) % bag.size();
        hudDirty = true;
    }

    public static void useSelectedItem() {
        if (bag.size() > 0)
            player.consume((Item) bag.elementAt(selected));
    }

    /**
     * The code under a storage is its item kind plus one, so that 0 stays empty.
     */
    public static int itemIndex(int code) {
        return code - 1;
    }

    public static void saveInventory(DataOutputStream out) throws IOException {
        // Layout: the count, each item as writeObject writes it, then the selected index, which
        // loadInventory reads back in the same order.
        out.writeInt(bag.size());
        for (int i = 0; i < bag.size(); i++)
            writeObject(out, (Sprite) bag.elementAt(i));
        out.writeInt(selected);
    }

    public static void loadInventory(DataInputStream in) throws IOException {
        bag.removeAllElements();
        for (int n = in.readInt(); n > 0; n--)
            bag.addElement(readObject(in));
        // The selected index is taken as stored.
        selected = in.readInt();
        hudDirty = true;
    }

    // ---------------------------------------------------------------- //
    // Messages and HUD
    // ---------------------------------------------------------------- //

    public static void addMessage(String text) {
        addLabeledMessage(null, text);
    }

    public static void addLabeledMessage(String label, String text) {
        // Only queued here; updateMessages shows them one at a time, oldest first.
        messages.addElement(new String[] { label, text });
    }

    public static void addScore(int n) {
        score += n;
        hudDirty = true;
    }

    public static void refreshHud() {
        hudDirty = true;
    }

    /**
     * Breaks text at its newlines and between words so that each line fits the screen.
     */
    private static Vector wrap(String text) {
        // fit is the last space or end seen. When the text from start to the current break exceeds
        // 168 px (176 less 4 px on each side of a line drawn at x = 4), the line is cut at fit.
        // For "aaa bbb ccc" where only "aaa bbb" fits, the end gives "aaa bbb" and then "ccc". One
        // word wider than the limit stays whole, because fit must lie past start.
        Vector lines = new Vector();
        int start = 0;
        int fit = -1;
        for (int i = 0; i <= text.length(); i++) {
            boolean end = i == text.length() || text.charAt(i) == '\n';
            if (!end && text.charAt(i) != ' ')
                continue;
            if (fit > start && font.substringWidth(text, start, i - start) > 168) {
                lines.addElement(text.substring(start, fit));
                start = fit + 1;
            }
            fit = i;
            if (end) {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        return lines;
    }

    /**
     * Shows the next queued message once the current one has been up long enough to read.
     */
    private static void updateMessages() {
        // The count keeps falling below 0 while the queue is empty, so a new message shows on the
        // very next tick.
        if (--messageTicks > 0)
            return;
        shownLines = null;
        if (messages.isEmpty())
            return;
        String[] message = (String[]) messages.elementAt(0);
        messages.removeElementAt(0);
        shownLabel = message[0];
        shownLines = wrap(message[1]);
        // Longer texts stay up longer: 24 ticks plus one per character, so 42 characters give 66
        // ticks.
        messageTicks = 24 + message[1].length();
    }

    private static void drawHud() {
        if (hud == null)
            hud = Image.createImage(176, 22);
        Graphics g = hud.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 22);
        g.setFont(font);
        g.setColor(0xC02020);
        // The bar is 40 px at full health; multiplying before dividing keeps the fraction, so 450
        // of 600 gives 30 px.
        g.fillRect(2, 3, 40 * player.getHealth() / player.getMaxHealth(), 6);
        g.setColor(0xFFFFFF);
        g.drawRect(2, 3, 40, 6);
        // getForm must return 0 to 6 to index formNames.
        g.drawString(formNames[player.getForm()], 2, 10, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(score), 174, 0, Graphics.TOP | Graphics.RIGHT);
        if (bag.size() > 0) {
            Item item = (Item) bag.elementAt(selected);
            item.drawAt(g, 58, 11);
            // The count suffix appears only above 1, as in "name x3".
            g.drawString(item.getName() + (item.getCount() > 1 ? " x" + item.getCount() : ""),
                         72, 10, Graphics.TOP | Graphics.LEFT);
        }
        hudDirty = false;
    }

    // ---------------------------------------------------------------- //
    // Loop, drawing and keys
    // ---------------------------------------------------------------- //

    /**
     * Holds the canvas lock so that key events and painting never see half a tick.
     */
    public static void updateTick() {
        synchronized (canvas) {
            // After a win nothing moves, but paint still draws the end box.
            if (won)
                return;
            // The player moves before the objects, so objects see his position from this tick.
            player.update();
            for (int i = 0; i < objects.length; i++)
                if (objects[i] != null)
                    objects[i].update();
            updateMessages();
        }
    }

    /**
     * The camera keeps the player in the middle, his feet low on the screen.
     */
    public static void paint(Graphics g) {
        g.setColor(0x182028);
        g.fillRect(0, 0, 176, 204);
        // These put the player's centre at x = 88, half of the 176-pixel width, and his bottom at
        // y = 150 of the 204-pixel height.
        int camX = Sprite.toScreenX(player.getCenterX()) - 88;
        int camY = player.getBottomScreenY() - 150;
        g.translate(-camX, -camY);
        // Tiles are 24 px. The range starts one tile early to cover partly visible edges and
        // negative camera values: camX = 100 gives columns 3 to 11.
        for (int row = camY / 24 - 1; row <= (camY + 204) / 24; row++)
            for (int col = camX / 24 - 1; col <= (camX + 176) / 24; col++) {
                int bits = tileFlag(col, row);
                if (bits != 0) {
                    // A value of exactly 1 is drawn light grey, and any other non-zero value dark.
                    g.setColor(bits == 1 ? 0x788088 : 0x484C58);
                    g.fillRect(col * 24, row * 24, 23, 24);
                }
                // Usable places stand on a floor; the codes under them are their data.
                if (tileCode(col, row) > 47 && (tileFlag(col, row + 1) & 1) != 0) {
                    g.setColor(0xA07840);
                    // The frame runs from 22 px above this tile's top to its bottom, covering the
                    // tile above as well.
                    g.drawRect(col * 24 + 2, row * 24 - 22, 19, 45);
                }
            }
        for (int i = 0; i < objects.length; i++)
            if (objects[i] != null && objects[i].isOnScreen())
                objects[i].draw(g);
        player.draw(g);
        // Undoing the translation lets the HUD and the message box use screen coordinates.
        g.translate(camX, camY);

        if (hudDirty)
            drawHud();
        g.drawImage(hud, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        if (shownLines != null) {
            int h = font.getHeight();
            int n = shownLines.size() + (shownLabel != null ? 1 : 0);
            // The box sits on the bottom with 2 px spare; its height is one font line per wrapped
            // line, plus one for a label.
            int y = 202 - n * h;
            g.setColor(0x000000);
            g.fillRect(0, y - 2, 176, n * h + 4);
            if (shownLabel != null) {
                g.setColor(0xFFD040);
                g.drawString(shownLabel, 4, y, Graphics.TOP | Graphics.LEFT);
                y += h;
            }
            g.setColor(0xFFFFFF);
            for (int i = 0; i < shownLines.size(); i++, y += h)
                g.drawString((String) shownLines.elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
        }
        if (won) {
            g.setColor(0x000000);
            g.fillRect(0, 70, 176, 50);
            g.setColor(0xFFFFFF);
            g.drawString("Koniec gry!", 88, 76, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Wynik: " + score, 88, 96, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void handleKey(int keyCode) {
        // After a win, keys are ignored.
        if (!won)
            player.onKey(GameScreen.getKeyMask(keyCode));
    }

    /**
     * The soft keys: 0 saves the game, 1 loads it, or starts a new one when nothing is saved.
     */
    public static void onKeyAction(int action) {
        try {
            // Opens the store named cnm, creating it if needed; the save always lives in record 1,
            // the first one added.
            RecordStore store = RecordStore.openRecordStore("cnm", true);
            try {
                // Layout: score, the whole code layer, the object count and every slot (null slots
                // as empty names), then the player.
                if (action == 0) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buf);
                    out.writeInt(score);
                    out.write(codes);
                    out.writeInt(objects.length);
                    for (int i = 0; i < objects.length; i++)
                        writeObject(out, objects[i]);
                    writeObject(out, player);
                    byte[] data = buf.toByteArray();
                    // The first save adds record 1, and later saves overwrite it.
                    if (store.getNumRecords() == 0)
                        store.addRecord(data, 0, data.length);
                    else
                        store.setRecord(1, data, 0, data.length);
                } else if (store.getNumRecords() == 0) {
                    // With nothing saved, the load key starts a fresh game instead.
                    newGame();
                } else {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    score = in.readInt();
                    // readFully fills the existing codes array, so the save must come from a map
                    // of the same size; the flag layer is not saved.
                    in.readFully(codes);
                    // The array is sized from the save, null slots included.
                    objects = new Sprite[in.readInt()];
                    for (int i = 0; i < objects.length; i++)
                        objects[i] = readObject(in);
                    player = (DoctorPlayer) readObject(in);
                    // Clears the win flag and pending messages, as for a new game.
                    restart();
                }
            } finally {
                // Closing in finally keeps the store from staying open when a read or write
                // throws.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            addMessage(e.toString());
        }
    }

    // ---------------------------------------------------------------- //
    // Saving objects
    // ---------------------------------------------------------------- //

    /**
     * A sprite goes with its class name, and null as an empty name.
     */
    public static void writeObject(DataOutputStream out, Sprite sprite) throws IOException {
        if (sprite == null) {
            out.writeUTF("");
            return;
        }
        // The full class name lets readObject rebuild the sprite; the sprite then writes its own
        // fields.
        out.writeUTF(sprite.getClass().getName());
        sprite.save(out);
    }

    public static Sprite readObject(DataInputStream in) throws IOException {
        String name = in.readUTF();
        if (name.length() == 0)
            return null;
        Sprite sprite;
        try {
            // Needs an accessible no-argument constructor on each saved class; any reflection
            // failure becomes an IOException.
            sprite = (Sprite) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        // load must read exactly what save wrote, because records follow one another in the same
        // stream.
        sprite.load(in);
        return sprite;
    }

    // ---------------------------------------------------------------- //
    // End and effects
    // ---------------------------------------------------------------- //

    public static void winGame() {
        // Freezes updates and keys until restart clears the flag.
        won = true;
    }

    /**
     * Without sound on the phone the game goes on silently.
     */
    public static void playMidi(int n) {
        try {
            // Only one tune plays at a time; the previous player is closed before the next one is
            // made.
            if (tune != null)
                tune.close();
            tune = Manager.createPlayer(CNM.class.getResourceAsStream("/tune" + n + ".mid"), "audio/midi");
            tune.start();
        } catch (Exception e) {
            tune = null;
        }
    }

    public static void vibrate() {
        // Vibrates for 200 ms.
        Display.getDisplay(midlet).vibrate(200);
    }

    // ---------------------------------------------------------------- //
    // Helpers
    // ---------------------------------------------------------------- //

    public static int randomRange(int lo, int hi) {
        // Gives lo up to hi - 1; hi must exceed lo, or nextInt throws.
        return lo + random.nextInt(hi - lo);
    }

    public static boolean chance(int percent) {
        // nextInt(100) gives 0 to 99, so 0 never succeeds and 100 always does.
        return random.nextInt(100) < percent;
    }

    public static int clampInt(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    public static int absDiff(int a, int b) {
        return a > b ? a - b : b - a;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so touching edges do not count: x1 = 0, w1 = 10 does not
        // overlap x2 = 10.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
