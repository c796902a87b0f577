/*
 * Runs a seven-by-seven word game and its menus on a MIDP canvas: letter tokens from a seeded
 * shuffle are dropped into columns or swapped, each line of the board is split into up to three
 * dictionary words, and each word scores the square of its length. The constructor reads layout,
 * images, sounds and the dictionary from resources and opens screen 0. run then loops about every
 * 100 ms, passing the last mapped key in action to the handler for the current screen, starting
 * queued sound tracks and repainting through render. Screens are rows of screenTable and are
 * switched through openScreen, which resets the per-screen fields that run and drawMenu read.
 * During play, scoreCell and bestSplit keep the found words in cells, rebuildMarks and
 * applyCandidate mirror them into marks per cell, and slots carries the tile animations that hold
 * up further drops until they settle; results, records and settings live in GameState and are
 * saved with GameState.persist.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Owning MIDlet, used to quit the application and to hand the more-games link to the platform.
     */
    private MainMIDlet midlet;
    /**
     * Last key as mapped by mapKey. keyPressed writes it on the event thread; run reads it and
     * resets it to 0 once per frame, so a key pressed between two frames is handled at most once,
     * and a second press in the same frame replaces the first.
     */
    private int action;
    /**
     * Bit set of the held key: 1 select, 2 left, 4 right, 8 up, 16 down, 32 and 64 for the number
     * keys 1 and 3. keyReleased and pause clear it. While a text screen scrolls, run turns a held
     * left or up into -1 and a held right or down into -2.
     */
    private int keyState;
    /**
     * PIN typed on screen 36, built from the digit codes there. openScreen sends a request for
     * screen 26 to screen 36 while both this and GameState.code are empty.
     */
    private String pin;
    /**
     * Ranking source for screens 19 and 20 and for the ranking texts: 0 reads the global arrays of
     * GameState, 1 the friend arrays. Select on either ranking screen toggles it.
     */
    private int mode;
    /**
     * Read and written only through the static weekSeedOf and setWeekSeed helpers at the end of
     * the class.
     */
    private String weekSeed;
    /**
     * Set when a token picked on screen 30 is inserted. The next successful drop on screen 28
     * copies that tile's column and height into jokerCol and jokerRow and clears the flag, so
     * drawBoard gives that one tile icon 11.
     */
    private boolean jokerPending;
    /**
     * Frames drawn since startTime; run restarts the count every two seconds.
     */
    private int frameCount;
    private long startTime;
    /**
     * While true, render shows only the pause text and run skips the screen handlers. The next key
     * press clears it instead of acting on the key.
     */
    private boolean paused;
    /**
     * Set when a key ends the pause; run then restarts the music from the sound setting and clears
     * it again.
     */
    private boolean resumePending = false;
    /**
     * Set by pause so that run stops the current track once on its next pass.
     */
    private boolean suspended = false;
    /**
     * Game number passed to seedRandom in startGame; equal numbers give the same token order.
     * Random games draw it from 0..9999 through GameState.nextRandom(10000).
     */
    private int seed;
    /**
     * Value of the digits on the numeric entry screen, updated by adjustChar after each change.
     */
    private int number;
    private int selectedIndex;
    /**
     * Zero-based table position that textFor shows as rank + 1. A negative value means no position
     * and turns the rank texts into blanks.
     */
    private int rank;
    /**
     * The seed as the four-digit text from formatSeed, appended to the game title.
     */
    private String seedText;
    /**
     * Words on the board. drawPlacedSlots sets this and score to zero and drawSlotBar adds one
     * word and its squared length per bar, so outside screen 34 both totals are rebuilt every
     * frame from cells.
     */
    private int wordCount;
    private int score;
    /**
     * Points shown as "+bonus" at the label slot: on screen 28 the change in squared word lengths
     * caused by the last drop, after the swap phase the total over all found words.
     */
    private int bonus;
    /**
     * Best score reached in this session, shown through text 37. It is compared with the fifth
     * record to decide whether name entry opens after a game.
     */
    private int bestScore;
    /**
     * When true, loadBoard ignores the stored marks and rescores the tiles instead. Screen 19 sets
     * it before loading a ranking board, screen 14 clears it before loading a local record.
     */
    private boolean loadingSaved;

    // Board state
    private byte[] sequence;
    /**
     * Tiles as board[column][height], with height 0 at the bottom and drawn at screen row 6 -
     * height; 0 is an empty cell. setCell with a negative row stacks onto the lowest gap, so
     * columns filled that way have no holes and columnHeight gives their tile count.
     */
    private byte[][] board;
    /**
     * Word marks per cell, indexed like board. rebuildMarks keeps word lengths from cells entries
     * 0..6 in the low three bits and from entries 7..13 in bits 3 to 5, the form saved in the last
     * 49 bytes of a stored board. applyCandidate writes plain lengths, and drawing only tests
     * marks for zero.
     */
    private byte[][] marks;
    /**
     * Animation state: slots[col][height] holds the pixel where that tile is drawn now, with a
     * negative value for a resting coordinate. slots[7][0] belongs to the token above the board
     * and slots[7][1] to the bonus label. Any active entry in the first seven columns holds up
     * drops and the end-of-game check through hasPendingSlot.
     */
    private int[][][] slots;

    // Line buffers used while scoring
    private byte[] rowBuf;
    /**
     * rowBuf receives the seven tiles of one line and colBuf the wordMask result for each start
     * 0..5 of that line, which bestSplit then reads as its masks.
     */
    private byte[] colBuf;

    // Text entry buffers
    private char[] chars;
    /**
     * chars holds the visible characters of a text entry and codes their codes: 0 is a space,
     * 1..26 the letters A..Z, 27..36 the digits 0..9. adjustChar keeps the two arrays in step at
     * position cursorX.
     */
    private byte[] codes;
    /**
     * Last confirmed codes, used as the starting text of the entry screens. It starts as 16 zero
     * bytes; ensureBuffers(false) replaces it with 8 bytes and screen 36 with 6, so its length
     * follows the entry screen last set up.
     */
    private byte[] savedBytes;

    // Cursors and selections
    private byte cursorX;
    /**
     * Column of the last drop whose lines are not scored yet, or -1. Scoring waits until the
     * falling tile has settled, and is done by drawPlacedSlots, before the next drop, or at the
     * end of the game.
     */
    private byte pendingCol;
    /**
     * Index of the current token in sequence, the 50-byte token list built by startGame.
     * sequence[seqPos + 1] is shown as the next token, a 0 token at seqPos ends the game, and the
     * index stops at 49.
     */
    private byte seqPos;
    /**
     * srcRow and srcCol form the cursor cell on the swap screens 29 and 31, starting at (3, 3) and
     * kept inside 0..6 by the arrow handlers.
     */
    private byte srcRow;
    private byte srcCol;
    /**
     * First cell chosen on screen 29, or -1 when none; on screen 31 it is swapped with the cursor
     * cell and then cleared.
     */
    private byte dstRow;
    private byte dstCol;
    /**
     * Index into dictionary[1] of the token offered on screen 30. It is set to -1 when the token
     * is inserted, and screen 30 only opens while it is 0 or more, which allows one insert per
     * game.
     */
    private byte pickIndex;
    private boolean fromMenu;
    private boolean weekly;
    private boolean ready;

    // Found words per column (0..6) and row (7..13)
    private int[][] cells;
    /**
     * Working split in the seven-int form of each cells entry: [0] start of the first word, [1]
     * and [2] the slots given to the first and second word, [3] the third slot, and [4]..[6] the
     * word lengths found, 0 for none. Word two starts at [0] + [1] and word three at [0] + [1] +
     * [2]. cells entries 0..6 hold the lines of fixed height and 7..13 the columns read from the
     * top down.
     */
    private int[] candidate;
    /**
     * Copy of a cells entry taken before it is rescored, so applyCandidate can tell which words
     * are new.
     */
    private int[] lineValues;

    /**
     * Raw image bytes of each board skin; GameState.cursorX picks the one decoded into icon 4.
     */
    private byte[][] skins;
    /**
     * Images of the menu items with ids above 200; item id - 201 indexes this array.
     */
    private Image[] images;
    /**
     * Strings of the current language, null until loadLanguage runs; textFor returns blanks until
     * then.
     */
    private String[] texts;
    /**
     * Strings from the main resource, drawn in place of an image item when its image is missing or
     * during its blink.
     */
    private String[] labels;
    /**
     * Dictionary tables: [1] lists the letters that start words and also the tokens offered by the
     * pick, [2] maps shuffle indices 0..47 to tokens, and [3 + i] holds the words that begin with
     * the letter at dictionary[1][i], each stored without its first letter and ended by the byte
     * 124.
     */
    private byte[][] dictionary;
    /**
     * Screen layout read from the main resource: [0] margin, [1] gap, [2] and [3] border piece
     * size, [4] y of the token above the board, [5] and [6] next-token spot, [7] and [8] pick
     * indicator, [9] and [10] board origin, [11] and [12] cell size, [13] to [16] word count and
     * score positions, [17] skin count, [18] language count, [19..24] language file numbers.
     */
    private int[] layout;
    private int languageCount;
    private int skinCount;

    /**
     * Request thread started by screen 26 with requestType and this screen.
     */
    private ServerRequest worker;

    private int margin;
    private int gap;

    // Screen state
    private int screen;
    /**
     * Screen shown before the last openScreen call. The back keys of screens 12, 34 and 36 return
     * to it, and openScreen uses it to restore the selection.
     */
    private int prevScreen;
    /**
     * Screen that the in-game menu 10 resumes, set when the menu is opened from screens 28, 29 or
     * 31.
     */
    private int returnScreen;
    /**
     * Back target of help screen 4: 10 when it was reached from the in-game menu, 2 from the main
     * menu.
     */
    private int fallbackScreen;
    /**
     * Highlighted item of a list, or on scrolling text screens the first visible line.
     */
    private int selection;
    private int itemCount;
    /**
     * Slide-in counter: openScreen sets 100 on most screens, drawMenu lowers it by 10 per frame
     * and render clamps it at 0. Menu items are offset in proportion to it, soft keys stay hidden
     * until it reaches 0, and a select during it only ends it.
     */
    private int slide;
    /**
     * Frames left for marked tiles to blink; drawPlacedSlots counts it down to 0 and word finds
     * set it back to 40.
     */
    private int flashTimer;
    /**
     * Number of wrapped lines in the scrolling text or the game title, from countLines.
     */
    private int scrollMax;
    /**
     * Frame counter of the game title: it selects line animTick >> 5 of a wrapped title, or times
     * the change between title and counts every 32 frames.
     */
    private int animTick;
    private int visibleRows;
    /**
     * Time after which run treats the screen as if select were pressed; 0 turns it off.
     */
    private long deadline;
    /**
     * Frames to wait before a held key moves the selection again; each move sets it to 2.
     */
    private int repeatDelay;
    /**
     * Runs 0..29 in drawMenu; values below 15 and from 15 up give the two halves of each blink.
     */
    private int blinkPhase;
    /**
     * Phase 0..19 of the arrows around the pick token; every 5 steps add one more pair.
     */
    private int hintPhase;
    private boolean scrolling;
    private boolean entering;
    /**
     * Restricts adjustChar to the digit codes 27..36 and makes isNameDone return true.
     */
    private boolean numeric;
    /**
     * Kind of server request started on screen 26: 0 from menu 13, 1 after name or weekly entry, 2
     * and 3 from menu 18, 4 from screen 37.
     */
    private int requestType;

    /**
     * Each row is one screen: [0] title text id, [1] left and [2] right soft-key text ids, then
     * menu items from index 3, with -1 meaning none. Items above 200 show images[id - 201].
     * removeOption, setSound, openScreen and the mode toggles edit rows at run time, so these
     * literals are only the starting state.
     */
    private int[][] screenTable = {
        {-1, -1, -1},
        {-1, -1, -1},
        {19, 5, 6, 0, 1, 2, 3, 4, 80},
        {2, 5, 7, 14, 48, 16, -1},
        {3, -1, 7, 41, 42, 43},
        {41, -1, 7, 55},
        {42, -1, 7, 28},
        {43, -1, 7, 44},
        {25, -1, 7, 29},
        {20, 5, 7, 21, 22},
        {17, 5, 7, 18, 13, 14, 48, 3, 68},
        {16, 5, 7, 201, 205, 203, 204, 202, 206},
        {48, 5, 7, 207, 208, 209, 210, 211, -1},
        {47, 5, 7, 71, 65, 34, 35, 36},
        {56, 10, 7, 195, 196, 197, 198, 199},
        {35, 5, 7, 190, 191, 192, 193, 194},
        {36, 5, 7, -1, -1, -1},
        {56, 5, -1, 37, 49, 38},
        {1, 5, 7, 56, 69, 57, -1},
        {76, 72, 7, 185, 186, 187, 188, 189, 177},
        {74, 72, 7, 179, 180, 181, 182, 183, 178},
        {37, 5, -1, 58, 59},
        {61, -1, 7, 62},
        {66, -1, 7, 67},
        {65, 5, 7, -1, 49, 37},
        {65, 5, 7, -1, 49, 37},
        {63, -1, -1, 64},
        {63, -1, -1, 64},
        {8, 23, 27},
        {40, 12, 27},
        {26, 24, 7},
        {11, 12, 27},
        {30, 31, 32, -1},
        {39, 31, 32, -1},
        {8, -1, 7},
        {63, -1, -1, 49},
        {49, 5, 7, -1, 71, -1},
        {78, 31, 32, 79},
        {80, 31, 32, 81}
    };

    /**
     * Records the mapped key for run and the matching held-key bit. A press while paused only ends
     * the pause, so it never reaches a screen handler. Actions without a bit, such as 35 or 42,
     * still reach run through action.
     */
    public final void keyPressed(int code) {
        if (paused) {
            paused = false;
            resumePending = true;
            keyState = 0;
            return;
        }
        action = mapKey(code);
        switch (action) {
            case -5:
                keyState = 1;
                break;
            case -4:
                keyState = 4;
                break;
            case -3:
                keyState = 2;
                break;
            case -2:
                keyState = 16;
                break;
            case -1:
                keyState = 8;
                break;
            case 49:
                keyState = 32;
                break;
            case 51:
                keyState = 64;
                break;
            default:
                break;
        }
        keyTime = System.currentTimeMillis();
    }

    /**
     * Clears the held bits and the press time only; action stays set until run consumes it, so a
     * quick tap is still handled on the next frame.
     */
    public final void keyReleased(int code) {
        mapKey(code);
        keyState = 0;
        keyTime = 0L;
    }

    // Maps a key code to -1 up, -2 down, -3 left, -4 right, -5 select, -6/-7 soft keys
    private int mapKey(int code) {
        // The codes -998 and -999 are treated as the left and right soft keys, the same as -6 and
        // -7.
        if (code == -998) {
            return -6;
        }
        if (code == -999) {
            return -7;
        }
        if (code == -6) {
            return -6;
        }
        if (code == -7) {
            return -7;
        }
        switch (code) {
            // Number keys 0, 1, 3, 7 and 9 keep their Canvas key codes, 48 plus the digit, as the
            // action.
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                return code;
            // Keypad keys 2, 4, 5, 6 and 8 act as up, left, select, right and down.
            case 50:
                return -1;
            case 52:
                return -3;
            case 53:
                return -5;
            case 54:
                return -4;
            case 56:
                return -2;
            default:
                // Any other code goes through the game action; codes without one, such as the star
                // (42) and pound (35) keys, come back unchanged and are handled by the game
                // screens.
                switch (getGameAction(code)) {
                    case Canvas.UP:
                        return -1;
                    case Canvas.LEFT:
                        return -3;
                    case Canvas.RIGHT:
                        return -4;
                    case Canvas.DOWN:
                        return -2;
                    case Canvas.FIRE:
                        return -5;
                    default:
                        return code;
                }
        }
    }

    private long keyTime;

    public final void showNotify() {

    }

    public final void hideNotify() {
        // Losing the display pauses the game; run stops the music on its next pass.
        pause();
    }

    /**
     * Loads everything from /main.tmr and /dict.tmr in a fixed order, since each read takes the
     * next item from the open resource: layout ints, labels, four icons, the bytes of every skin,
     * the chosen skin and further icons, the 11 menu images, 9 sound tracks and the fonts. It then
     * removes menu items that cannot apply and opens the splash screen.
     */
    public GameScreen(MainMIDlet midlet) {
        pin = "";
        mode = 0;
        weekSeed = "";
        jokerPending = false;
        selectedIndex = -1;
        loadingSaved = false;
        sequence = new byte[50];
        board = new byte[7][7];
        marks = new byte[7][7];
        slots = new int[8][7][2];
        rowBuf = new byte[7];
        colBuf = new byte[7];
        savedBytes = new byte[16];
        fromMenu = false;
        weekly = false;
        ready = false;
        cells = new int[14][7];
        candidate = new int[7];
        lineValues = new int[7];
        skins = new byte[5][];
        worker = null;
        margin = 5;
        gap = 5;
        screen = -1;
        prevScreen = -2;
        returnScreen = -3;
        fallbackScreen = -4;
        selection = 0;
        itemCount = 0;
        slide = 0;
        flashTimer = 0;
        scrollMax = 0;
        animTick = 0;
        visibleRows = 0;
        deadline = 0L;
        repeatDelay = 0;
        scrolling = false;
        entering = false;
        numeric = false;
        requestType = 0;
        this.midlet = midlet;
        resources.open("/main.tmr");
        layout = resources.readInts();
        margin = layout[0];
        gap = layout[1];
        skinCount = layout[17];
        // Cuts the skin list after skinCount items: with 3 skins, entry 6 of row 12 becomes -1, so
        // openScreen counts the three items 207 to 209.
        screenTable[12][3 + skinCount] = -1;
        images = new Image[11];
        languageCount = layout[18];

        for (int i = 0; i < 6; i++) {
            // The language menu items become layout[19..24]; loadLanguage reads the same entries to
            // choose the file.
            screenTable[11][i + 3] = layout[i + 19];
        }

        // Items are removed from every menu when their feature is absent: 80 when
        // GameState.moreGamesUrl is "", 48 with fewer than two skins, 16 with fewer than two
        // languages.
        if (GameState.moreGamesUrl == "") {
            removeOption(80);
        }
        if (skinCount <= 1) {
            removeOption(48);
        }
        if (languageCount <= 1) {
            removeOption(16);
        }
        // Without GameState.online, items 69, 57, 71 and 65 are removed from every menu.
        // openScreen additionally shortens rows 18 and 13 by two in that case.
        if (!GameState.online) {
            removeOption(69);
            removeOption(57);
            removeOption(71);
            removeOption(65);
        }

        ensureBuffers(false);

        labels = resources.readStrings();
        loadImage(0, resources.readBytes());
        loadImage(1, resources.readBytes());
        loadImage(2, resources.readBytes());
        loadImage(3, resources.readBytes());
        for (int i = 0; i < skinCount; i++) {
            skins[i] = resources.readBytes();
        }
        // A stored skin index outside 0..skinCount - 1 falls back to skin 0 before its bytes are
        // decoded.
        if (GameState.cursorX < 0 || GameState.cursorX >= skinCount) {
            GameState.cursorX = 0;
        }
        loadImage(4, skins[GameState.cursorX]);
        loadImage(10, resources.readBytes());
        loadImage(5, resources.readBytes());
        loadImage(6, resources.readBytes());
        loadImage(7, resources.readBytes());
        loadImage(8, resources.readBytes());
        loadImage(9, resources.readBytes());
        loadImage(11, resources.readBytes());
        loadImage(12, resources.readBytes());

        // images has 11 entries, so 11 byte arrays are read and decoded here, in item order.
        for (int i = 0; i < images.length; i++) {
            byte[] b = resources.readBytes();
            images[i] = Image.createImage(b, 0, b.length);
        }

        for (int i = 0; i < 9; i++) {
            midiData[i] = resources.readBytes();
        }

        loadFonts();

        resources.open("/dict.tmr");
        dictionary = resources.readTables();
        resources.close();
        System.gc();
        // cursorX serves as the loop counter here and is left at 16; savedBytes starts all zero.
        for (cursorX = 0; cursorX < savedBytes.length; cursorX++) {
            savedBytes[cursorX] = 0;
        }
        // Track 0 is requested once, not looped, with the splash screen.
        requestTrack(0, false);
        openScreen(0);
    }

    public final void commandAction(Command command, Displayable displayable) {

    }

    /**
     * suspended makes run stop the track on its next pass, and resumePending is cleared so an
     * earlier key press does not restart the music during the pause.
     */
    public final void pause() {
        suspended = true;
        paused = true;
        resumePending = false;
        keyState = 0;
    }

    /**
     * Shows a stored 98-byte board for viewing: points, words and seed go into the live fields and
     * the tiles into board. With loadingSaved false the marks come from bytes 49..97 and cells is
     * rebuilt from their bits; with it true every cell is rescored and the marks are rebuilt from
     * that result.
     */
    private void loadBoard(int points, int words, int levelSeed, byte[] saved) {
        score = points;
        wordCount = words;
        seed = levelSeed;
        seedText = formatSeed(seed);
        pendingCol = -1;
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                board[y][x] = saved[y * 7 + x];
                if (!loadingSaved) {
                    marks[y][x] = saved[49 + (y * 7 + x)];
                }
            }
        }
        for (int i = 0; i < 14; i++) {
            for (int j = 0; j < 7; j++) {
                cells[i][j] = 0;
            }
        }
        if (loadingSaved) {
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 7; x++) {
                    scoreCell(x, y);
                }
            }
            rebuildMarks();
        } else {
            // Rebuilds each fixed-height line from the low three mark bits, walking k = 0..6 over
            // marks[k][line]. A word start adds k to the current slot of cells and fills the later
            // slots with -k, so the next start turns that slot into the distance between the two
            // starts. Example: words of 3 at k = 0 and 4 at k = 3 give [0] = 0, [1] = 3, [4] = 3,
            // [5] = 4. The walk jumps past each word and takes at most three.
            for (int col = 0; col < 7; col++) {
                int found = 0;
                int row = 0;
                while (row < 7 && found < 3) {
                    int value = marks[row][col] & 7;
                    if (value != 0) {
                        cells[col][found + 0] += row;
                        cells[col][found + 4] = value;
                        found++;

                        for (int j = found; j < 4; j++) {
                            cells[col][j + 0] = -row;
                        }
                        row += value - 1;
                    }
                    row++;
                }
            }
            // Same walk for the vertical lines, reading bits 3 to 5 of marks[line][k] from k = 6
            // down, with positions counted as 6 - k from the top, as scoreCell stores them in
            // entries 7..13.
            for (int row = 0; row < 7; row++) {
                int found = 0;
                int col = 6;
                while (col >= 0 && found < 3) {
                    int value = (marks[row][col] >> 3) & 7;
                    if (value != 0) {
                        cells[row + 7][found + 0] += 6 - col;
                        cells[row + 7][found + 4] = value;
                        found++;

                        for (int j = found; j < 4; j++) {
                            cells[row + 7][j + 0] = -(6 - col);
                        }
                        col -= value - 1;
                    }
                    col--;
                }
            }
        }
        // All slots are cleared so the loaded board is drawn at rest, and flashTimer makes its
        // marked tiles blink.
        clearSlots();
        flashTimer = 40;
    }

    /**
     * Same layout that loadBoard reads and the stored boards use: bytes 0..48 are tiles row by
     * row, bytes 49..97 the marks.
     */
    private static byte[] encodeBoard(byte[][] tiles, byte[][] marks) {
        byte[] data = new byte[98];
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                data[y * 7 + x] = tiles[y][x];
                data[49 + (y * 7 + x)] = marks[y][x];
            }
        }
        return data;
    }

    /**
     * Gives four digits with leading zeros, e.g. 42 gives "0042"; a value of 10000 or more keeps
     * all its leading digits in the first part, so 12345 gives "12345".
     */
    private static String formatSeed(int seed) {
        return "" + (seed / 1000) + (seed % 1000 / 100) + (seed % 100 / 10) + (seed % 10);
    }

    /**
     * Steps the code at cursorX by delta and wraps it: below 0, or below 27 in numeric mode, goes
     * to 36; 37 and above goes to 0, or 27 in numeric mode. Example: code 36 plus 1 becomes 0, a
     * space; in numeric mode code 27 minus 1 becomes 36, the digit 9. A delta of 0 only brings the
     * code into range and refreshes its character.
     */
    private void adjustChar(int delta) {
        codes[cursorX] += (byte) delta;
        if (codes[cursorX] < 0 || numeric && codes[cursorX] < 27) {
            codes[cursorX] = 36;
        }
        if (codes[cursorX] >= 37) {
            codes[cursorX] = (byte) (numeric ? 27 : 0);
        }
        if (codes[cursorX] == 0) {
            chars[cursorX] = ' ';
        } else if (codes[cursorX] < 27) {
            chars[cursorX] = (char) ('A' + codes[cursorX] - 1);
        } else {
            chars[cursorX] = (char) ('0' + codes[cursorX] - 27);
        }
        if (numeric) {
            // In numeric mode the whole entry is parsed again after each change, so number follows
            // the displayed digits, e.g. 0, 0, 4, 2 gives 42; a parse error is ignored and keeps
            // the previous number.
            try {
                number = Integer.parseInt(new String(chars));
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns " " until a language's texts are loaded and language is within
     * 0..languageCount - 1, so anything drawn earlier shows blank.
     */
    final String textFor(int id) {
        if (GameState.language < 0 || GameState.language >= languageCount || texts == null) {
            return " ";
        }
        switch (id) {
            // Id 37 appends bestScore to its text and is blank while bestScore is 0.
            case 37:
                if (bestScore > 0) {
                    return texts[id] + bestScore;
                }
                return " ";
            // Id 38 appends the one-based rank, or is blank without a rank.
            case 38:
                if (rank < 0) {
                    return " ";
                }
                return texts[id] + (rank + 1);
            // Ids 177 and 178 alternate on the 30-frame blinkPhase cycle: in its first 15 frames,
            // or whenever rank < 0, they show text 37 with GameState.cursorX (177) or
            // GameState.weekBest (178) if that value is positive; otherwise text 38 with the
            // one-based rank, or a blank when rank < 0.
            case 177:
                if (GameState.cursorX > 0 && (blinkPhase < 15 || rank < 0)) {
                    return texts[37] + GameState.cursorX;
                }
                if (rank < 0) {
                    return " ";
                }
                return texts[38] + (rank + 1);
            case 178:
                if (GameState.weekBest > 0 && (blinkPhase < 15 || rank < 0)) {
                    return texts[37] + GameState.weekBest;
                }
                if (rank < 0) {
                    return " ";
                }
                return texts[38] + (rank + 1);
            // Ids 179..183 show entries 5..9 of the global (mode 0) or friend table, numbered
            // 1..5, as position, name and score, with three, two or one spaces before a score
            // below 10, below 100 or higher, so the score ends the string.
            case 179:
            case 180:
            case 181:
            case 182:
            case 183:
                if (mode == 0) {
                    String p = "" + GameState.globalScores[id - 179];
                    if (GameState.globalScores[id - 179] < 10) {
                        p = "  " + p;
                    } else if (GameState.globalScores[id - 179] < 100) {
                        p = " " + p;
                    }
                    return (id - 179 + 1) + "." + (new String(GameState.globalNames[id - 179 + 5])) + (GameState.globalScores[id - 179 + 5] < 10 ? "   " : GameState.globalScores[id - 179 + 5] < 100 ? "  " : " ") + GameState.globalScores[id - 179 + 5];
                } else {
                    String p = "" + GameState.friendScores[id - 179];
                    if (GameState.friendScores[id - 179] < 10) {
                        p = "  " + p;
                    } else if (GameState.friendScores[id - 179] < 100) {
                        p = " " + p;
                    }
                    return (id - 179 + 1) + "." + (new String(GameState.friendNames[id - 179 + 5])) + (GameState.friendScores[id - 179 + 5] < 10 ? "   " : GameState.friendScores[id - 179 + 5] < 100 ? "  " : " ") + GameState.friendScores[id - 179 + 5];
                }
            case 184:
                return " ";
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
                // Ids 185..189 show entries 0..4 of the same tables; the score is left-padded to
                // three characters, e.g. 7 becomes "  7", so drawMenu can split the last three
                // characters off as the score column.
                if (mode == 0) {
                    String p = "" + GameState.globalScores[id - 185];
                    if (GameState.globalScores[id - 185] < 10) {
                        p = "  " + p;
                    } else if (GameState.globalScores[id - 185] < 100) {
                        p = " " + p;
                    }
                    return (id - 185 + 1) + "." + (new String(GameState.globalNames[id - 185])) + p;
                } else {
                    String p = "" + GameState.friendScores[id - 185];
                    if (GameState.friendScores[id - 185] < 10) {
                        p = "  " + p;
                    } else if (GameState.friendScores[id - 185] < 100) {
                        p = " " + p;
                    }
                    return (id - 185 + 1) + "." + (new String(GameState.friendNames[id - 185])) + p;
                }
            case 190:
            case 191:
            case 192:
            case 193:
            case 194:
                // Ids 190..194 show the five most recent game numbers that recordResult stored,
                // newest first.
                return formatSeed(GameState.seeds[id - 190]);
            case 195:
            case 196:
            case 197:
            case 198:
            case 199:
                // Ids 195..199 show the five local records as position, name and padded score, the
                // same layout as the ranking rows.
                return (id - 195 + 1) + "." + (new String(GameState.recordNames[id - 195])) + (GameState.recordScores[id - 195] < 10 ? "   " : GameState.recordScores[id - 195] < 100 ? "  " : " ") + GameState.recordScores[id - 195];
            default:
                // Any other id indexes texts directly; ids past its end give a blank.
                return (texts.length <= id) ? " " : texts[id];
        }
    }

    /**
     * Counts tiles from the bottom up to the first empty cell, e.g. 3 for a column with tiles at
     * heights 0..2, so columnHeight - 1 is the height of the top tile and -1 stands for an empty
     * column.
     */
    private int columnHeight(int col) {
        int y = 0;
        while (y < 7) {
            if (cellOrZero(col, y) == 0) {
                break;
            }
            y++;
        }
        return y;
    }

    private byte getCell(int col, int row) {
        return board[col][row];
    }

    /**
     * Reads a cell with bounds checks: a column outside 0..6 or a height of 7 or more reads as
     * empty.
     */
    private byte cellOrZero(int col, int row) {
        if (col < 0) {
            return 0;
        }
        if (row >= 7) {
            return 0;
        }
        if (col >= 7) {
            return 0;
        }
        return getCell(col, row);
    }

    /**
     * Writes a tile and reports success. A negative row stacks the tile onto the lowest empty cell
     * of the column and fails when all seven are filled; out-of-range columns and heights from 7
     * up fail without writing.
     */
    private boolean setCell(int col, int row, byte value) {
        if (col < 0) {
            return false;
        }
        if (col >= 7) {
            return false;
        }
        if (row >= 7) {
            return false;
        }
        if (row < 0) {
            for (int y = 0; y < 7; y++) {
                if (cellOrZero(col, y) == 0) {
                    board[col][y] = value;
                    return true;
                }
            }
            return false;
        }
        board[col][row] = value;
        return true;
    }

    /**
     * A negative row clears the top tile. Otherwise the tile at row is removed and the tiles above
     * slide down one, e.g. A, B, C at heights 0..2 become A, C after removing height 1, with
     * height 6 cleared.
     */
    private boolean removeCell(int col, int row) {
        if (col < 0) {
            return false;
        }
        if (col >= 7) {
            return false;
        }
        if (row >= 7) {
            return false;
        }
        if (row < 0) {
            for (int y = 6; y >= 0; y--) {
                if (cellOrZero(col, y) != 0) {
                    board[col][y] = 0;
                    return true;
                }
            }
            return false;
        }
        for (int y = row; y < 6; y++) {
            board[col][y] = getCell(col, y + 1);
        }
        board[col][6] = 0;
        return true;
    }

    /**
     * Token at position index of dictionary[1], the list the pick cycles through.
     */
    private byte getSeqAt(int index) {
        return dictionary[1][index];
    }

    /**
     * Sets every slot to rest, the two entries of column 7 included.
     */
    private void clearSlots() {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 7; y++) {
                for (int values = 0; values < 2; values++) {
                    slots[x][y][values] = -1;
                }
            }
        }
    }

    /**
     * True while any tile animation on the board is running. On screens 32 and 33 it reports true
     * regardless, which keeps drops and the end-of-game check from running there. The column 7
     * entries are never checked, so the token above the board and the bonus label do not hold up
     * play.
     */
    private boolean hasPendingSlot() {
        if (screen == 32 || screen == 33) {
            return true;
        }
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                for (int v = 0; v < 2; v++) {
                    if (slots[x][y][v] >= 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether the tile at (col, row) is drawn at its slot position instead of its cell. On screens
     * 32 and 33 every unmarked tile counts as moving, so drawBoard leaves out its background and
     * drawPlacedSlots sends it off screen through slotPosition. A negative coordinate asks about
     * the token above the board.
     */
    private boolean slotFilled(int col, int row) {
        if (col >= 0 && row >= 0) {
            if ((screen == 32 || screen == 33) && marks[col][row] == 0) {
                return true;
            }
        } else {
            col = 7;
            row = 0;
        }

        for (int v = 0; v < 2; v++) {
            if (slots[col][row][v] >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts an animation for a cell from pixel (x, y); slotPosition later moves it toward the
     * cell's own position. A negative cell means the token above the board; a cell at 7 or more
     * means the bonus label, whose x and y arrive as a column and height and are turned into
     * pixels here. Negative x or y start the tile above its column at layout[4], so it falls in;
     * on screen 32 the start is the cell itself.
     */
    private void setSlot(int col, int row, int x, int y) {
        if (col < 0 || row < 0) {
            col = 7;
            row = 0;
        } else if (col >= 7 || row >= 7) {
            col = 7;
            row = 1;
            x = layout[9] + layout[11] * x;
            y = layout[10] + layout[11] * (7 - y - 1);
        }

        if (x < 0 || y < 0) {
            slots[col][row][0] = layout[9] + layout[11] * col;
            slots[col][row][1] = layout[4];
            return;
        }
        if (screen == 32) {
            int cellWidth = layout[11];
            int cellHeight = layout[12];
            int boardX = layout[9];
            int boardY = layout[10];
            slots[col][row][0] = boardX + cellWidth * col;
            slots[col][row][1] = boardY + (7 - row - 1) * cellHeight;
        } else {
            slots[col][row][0] = x;
            slots[col][row][1] = y;
        }

    }

    /**
     * Returns where a slot is drawn this frame and advances its animation. Each active coordinate
     * moves by half the remaining distance per call, a quarter on screen 32, and comes to rest
     * within 2 px of the target. Example with a shift of 1 from y 10 to 50: calls return 30, 40,
     * 45, 47, 48 and then 50, when the slot rests.
     */
    private int[] slotPosition(int col, int row) {
        int cellWidth = layout[11];
        int cellHeight = layout[12];
        int boardX = layout[9];
        int boardY = layout[10];
        int[] out = new int[2];
        // The token above the board heads for the column under the drop cursor.
        if (col < 0 || row < 0) {
            col = 7;
            row = 0;
            out[0] = boardX + cursorX * cellWidth;
            out[1] = layout[4];
        } else if (col >= 7 || row >= 7) {
            // The bonus label's target is its own position 4 px right and one cell up, so while
            // its y is not negative it keeps rising by half a cell per frame.
            col = 7;
            row = 1;
            out[0] = slots[7][1][0];
            out[1] = slots[7][1][1];

            if (out[1] >= 0) {
                out[0] += 4;
                out[1] -= cellHeight;
            }
        } else if (screen == 32) {
            out[0] = boardX + cellWidth * col;
            out[1] = screenHeight + cellHeight * (row + 2);
        } else {
            out[0] = boardX + cellWidth * col;
            out[1] = boardY + (7 - row - 1) * cellHeight;
        }

        // Move each coordinate part of the way towards its target
        for (int i = 0; i < 2; i++) {
            if (slots[col][row][i] >= 0) {
                slots[col][row][i] += out[i] - slots[col][row][i] >> (screen == 32 ? 2 : 1);
                if (Math.abs(out[i] - slots[col][row][i]) < 2) {
                    slots[col][row][i] = -1;
                } else {
                    out[i] = slots[col][row][i];
                }
            }
        }
        return out;
    }

    /**
     * Pushes a game number onto the list of the five most recent, dropping the oldest, saves, and
     * returns the number so a call can be passed straight to startGame.
     */
    final int recordResult(int value) {
        for (int i = 4; i >= 1; i--) {
            GameState.seeds[i] = GameState.seeds[i - 1];
        }
        GameState.seeds[0] = value;
        GameState.persist(true);
        return value;
    }

    /**
     * Sets up a game from a game number, or a random one when levelSeed is negative: builds the
     * token order, empties the board, drops the first five tokens into columns 1..5 and opens swap
     * screen 29 with the cursor at (3, 3).
     */
    final void startGame(int levelSeed, boolean fromMenu, boolean weekly) {
        requestTrack(-1, false);
        this.fromMenu = fromMenu;
        this.weekly = weekly;
        // No tile is marked with the joker icon until a pick is used.
        jokerRow = -1;
        jokerCol = -1;
        for (int i = 0; i < 14; i++) {
            for (int j = 0; j < 7; j++) {
                cells[i][j] = 0;
            }
        }
        if (levelSeed < 0) {
            seed = GameState.nextRandom(10000);
        } else {
            seed = levelSeed;
        }
        seedText = formatSeed(seed);
        for (int i = 0; i < 48; i++) {
            sequence[i] = -1;
        }
        seedRandom((long) seed);
        // Shuffle the 48 token indices without repeats
        int pos = 47;
        // Positions are filled from 47 down; a drawn value is kept only if none of the positions
        // above pos already holds it, so the loop ends once 48 distinct values are placed. Because
        // seedRandom received the game number, the same number gives the same order.
        while (pos >= 0) {
            byte value = (byte) nextInt(48);
            int k;
            for (k = 47; k > pos && sequence[k] != value; k--) {
            }
            if (k <= pos) {
                sequence[pos] = value;
                pos--;
            }
        }
        // Shuffle indices become tokens through dictionary[2]; the 0 at index 48 marks the end of
        // the tokens.
        for (int i = 0; i < 48; i++) {
            sequence[i] = dictionary[2][sequence[i]];
        }
        sequence[48] = 0;
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                setCell(x, y, (byte) 0);
            }
        }
        clearSlots();
        pendingCol = -1;
        cursorX = 0;
        seqPos = 0;
        pickIndex = 0;
        wordCount = 0;
        // score is kept when a game restarts from the result screens 32 and 33; drawPlacedSlots
        // recomputes it from the words on every frame.
        if (screen != 32 && screen != 33) {
            score = 0;
        }
        // The first five tokens go to the bottom of columns 1..5, each falling from above its
        // column; seqPos is 5 afterwards.
        for (int i = 0; i < 5; i++) {
            setCell(i + 1, -1, sequence[seqPos++]);
            setSlot(i + 1, 0, -1, -1);
        }
        openScreen(29);
        srcRow = 3;
        srcCol = 3;
        dstRow = -1;
        dstCol = -1;
        // marks are cleared last so no tile of the new game blinks.
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                marks[y][x] = 0;
            }
        }
    }

    // Bit n of the result is set when a dictionary word of length n starts at the given position
    private byte wordMask(byte[] letters, int start, int length) {
        byte mask = 0;
        // Only starts that hold a tile and leave room for length letters are looked up; the first
        // letter picks the word table dictionary[3 + entry].
        if (letters.length >= start + 2 && letters.length >= start + length && letters[start] != 0) {
            int entry;
            for (entry = 0; entry < dictionary[1].length && dictionary[1][entry] != letters[start]; entry++) {
            }
            if (entry >= dictionary[1].length) {
                return 0;
            }
            entry += 3;
            // Each table word is compared letter by letter with the following tiles; when the
            // table word ends with the byte 124 right after n matched letters, bit n is set.
            // Example: tiles C, A, T with a table word A, T under C give bit 3. A mismatch, or
            // tiles that stop first, skips to the next separator.
            for (int k = 1; k < dictionary[entry].length; k++) {
                int n;
                for (n = 1; n < length && letters[start + n] != 0 && k < dictionary[entry].length && dictionary[entry][k] != 124
                        && letters[start + n] == dictionary[entry][k]; n++, k++) {
                }
                if (dictionary[entry][k] == 124) {
                    mask |= 1 << n;
                } else {
                    for (; k < dictionary[entry].length && dictionary[entry][k] != 124; k++) {
                    }
                }
            }
            return mask;
        }
        return 0;
    }

    /**
     * Rescores the fixed-height line at height row (cells entry row) and the vertical line of
     * column col (entry col + 7, read top down) and returns the larger of their best sums of
     * squared word lengths.
     */
    private int scoreCell(int col, int row) {
        int points = 0;
        int hintPoints = 0;
        if (row >= 7) {
            row = 6;
        }
        // During play all marks are cleared first, so only the words that applyCandidate finds new
        // in these two lines blink.
        if (screen != 32 && screen != 33 && screen != 34) {
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 7; x++) {
                    marks[y][x] = 0;
                }
            }
        }
        int ticks = row;
        for (int x = 0; x < 7; x++) {
            lineValues[x] = cells[ticks][x];
        }
        // lc collects the change in squared lengths over both lines: old values subtracted, new
        // ones added. Example: a line that held a 3-letter word (9) and now holds words of 3 and 4
        // letters (25) adds 16, shown as +16 on screen 28.
        int lc = 0 - (lineValues[4] * lineValues[4] + lineValues[5] * lineValues[5] + lineValues[6] * lineValues[6]);
        for (int x = 0; x < 7; x++) {
            rowBuf[x] = getCell(x, row);
        }
        for (int v = 0; v <= 5; v++) {
            colBuf[v] = wordMask(rowBuf, v, 7 - v);
        }
        int rl;
        if ((rl = bestSplit(colBuf, row, -1)) > 0) {
            points = rl;
        }
        lc += (cells[ticks][4] * cells[ticks][4] + cells[ticks][5] * cells[ticks][5] + cells[ticks][6] * cells[ticks][6]);
        if ((rl = applyCandidate(ticks, lineValues, cells[ticks])) > 0) {
            hintPoints = rl;
        }
        int cols = col + 7;
        for (int x = 0; x < 7; x++) {
            lineValues[x] = cells[cols][x];
        }
        lc -= (lineValues[4] * lineValues[4] + lineValues[5] * lineValues[5] + lineValues[6] * lineValues[6]);
        for (int x = 0; x < 7; x++) {
            rowBuf[x] = getCell(col, 7 - x - 1);
        }
        for (int v = 0; v <= 5; v++) {
            colBuf[v] = wordMask(rowBuf, v, 7 - v);
        }
        if ((rl = bestSplit(colBuf, -1, col)) > points) {
            points = rl;
        }
        lc += (cells[cols][4] * cells[cols][4] + cells[cols][5] * cells[cols][5] + cells[cols][6] * cells[cols][6]);

        if ((rl = applyCandidate(cols, lineValues, cells[cols])) > hintPoints) {
            hintPoints = rl;
        }

        // The longest new word picks the sound: n letters request track n + 1, so a new
        // seven-letter word requests track 8.
        if (hintPoints >= 2) {
            requestTrack(hintPoints + 3 - 2, false);
        }

        // Only a drop on screen 28 sets the bonus and starts the label at the dropped cell.
        if (screen == 28) {
            bonus = lc;
            setSlot(7, 7, col, row);
        }
        return points;

    }

    /**
     * Marks the words of a new split a that are not in the previous split c of one line and
     * returns the longest such length. A word counts as unchanged if its start and length match
     * the same word of c or, for words two and three, the word before it in c, so a word that only
     * moved to the next slot does not flash. marks get the plain length here, and nothing is
     * marked on screens 32 and 33.
     */
    private int applyCandidate(int line, int[] c, int[] a) {
        int points = 0;

        if (screen == 32 || screen == 33) {
            return 0;
        }

        if (a[4] != c[4] || a[0] != c[0]) {
            if (a[4] > 0) {
                points = a[4];
            }

            for (int i = a[0]; i < a[0] + a[4]; i++) {
                if (line < 7) {
                    marks[i][line] = (byte) a[4];
                } else {
                    marks[line - 7][7 - i - 1] = (byte) a[4];
                }
            }
        }

        if (a[5] != c[5] || a[0] + a[1] != c[0] + c[1]) {
            if (a[5] != c[4] || a[0] + a[1] != c[0]) {
                if (a[5] > points) {
                    points = a[5];
                }

                for (int i = a[0] + a[1]; i < a[0] + a[1] + a[5]; i++) {
                    if (line < 7) {
                        marks[i][line] = (byte) a[5];
                    } else {
                        marks[line - 7][7 - i - 1] = (byte) a[5];
                    }
                }
            }
        }

        if (a[6] != c[6] || a[0] + a[1] + a[2] != c[0] + c[1] + c[2]) {
            if (a[6] != c[5] || a[0] + a[1] + a[2] != c[0] + c[1]) {
                if (a[6] > points) {
                    points = a[6];
                }

                for (int i = a[0] + a[1] + a[2]; i < a[0] + a[1] + a[2] + a[6]; i++) {
                    if (line < 7) {
                        marks[i][line] = (byte) a[6];
                    } else {
                        marks[line - 7][7 - i - 1] = (byte) a[6];
                    }
                }
            }
        }

        if (points > 0) {
            flashTimer = 40;
        }
        return points;

    }

    // Tries every split of a line into up to three words and keeps the best one in cells
    private int bestSplit(byte[] masks, int row, int col) {
        int best = 0;
        // Offsets 0..3 and slot lengths 2..7 are tried for three consecutive words; each word is
        // the longest dictionary word that starts at its slot and fits in it. Only a sum of
        // squares strictly above the best replaces cells[line], so the first split found wins a
        // tie, and with no word found the entry keeps its earlier values. Example: if only CAT and
        // DOG are words in C, A, T, D, O, G, offset 0 with first slot 3 gives 9 + 9 = 18.
        for (int offset = 0; offset <= 3; offset++) {
            for (int len1 = 2; len1 <= 7; len1++) {
                for (int len2 = 2; len2 <= 7; len2++) {
                    for (int len3 = 2; len3 <= 7; len3++) {
                        int word1 = longestMatch(masks, offset, len1);
                        int word2 = longestMatch(masks, offset + len1, len2);
                        int word3 = longestMatch(masks, offset + len1 + len2, len3);
                        candidate[0] = offset;
                        candidate[1] = len1;
                        candidate[2] = len2;
                        candidate[3] = len3;
                        candidate[4] = word1;
                        candidate[5] = word2;
                        candidate[6] = word3;
                        if (word1 * word1 + word2 * word2 + word3 * word3 > best) {
                            int line = col < 0 ? row : col + 7;
                            for (int i = 0; i < 7; i++) {
                                cells[line][i] = candidate[i];
                            }
                            best = candidate[4] * candidate[4] + candidate[5] * candidate[5] + candidate[6] * candidate[6];
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Returns the largest n from maxLength down to 2 with bit n set in masks[start], or 0. The
     * whole slot must fit in the line: masks has 7 entries, so start 3 allows a maxLength of at
     * most 4 and a larger slot finds nothing.
     */
    private static int longestMatch(byte[] masks, int start, int maxLength) {
        if (masks.length >= start + 2 && masks.length >= start + maxLength && masks[start] != 0) {
            for (int n = maxLength; n >= 2; n--) {
                if ((masks[start] & 1 << n) != 0) {
                    return n;
                }
            }
            return 0;
        }
        return 0;
    }

    private void loadLanguage(byte index) {
        // An index outside 0..languageCount - 1 is replaced by 0 before the file is chosen.
        GameState.language = index;
        if (index < 0 || GameState.language >= languageCount) {
            GameState.language = 0;
        }
        // layout[19..24] hold the file number of each language; an index out of range falls back to
        // language 0.
        resources.open("/l" + layout[19 + GameState.language] + ".dat");
        texts = resources.readStrings();
        // Text 29 gets GameState.version and text 45 appended once the strings are loaded.
        texts[29] = texts[29].concat(GameState.version).concat(texts[45]);
        resources.close();
        System.gc();
        // The chosen language is saved with the other settings.
        GameState.persist(true);
    }

    /**
     * Keeps value % 2 in GameState.sound. A value of 1 requests track 1 looping on screens below
     * 28, or track 2 once on the game screens; anything else stops the track. Entries 14 and 15
     * are swapped in every menu, with 15 shown when the sound is off.
     */
    private void setSound(byte value) {
        byte sound;
        GameState.sound = sound = (byte) (value % 2);
        if (sound > 0) {
            if (screen < 28) {
                requestTrack(1, true);
            } else {
                requestTrack(2, false);
            }
        } else {
            requestTrack(-1, false);
        }
        for (int i = 0; i < screenTable.length; i++) {
            for (int j = 0; j < screenTable[i].length; j++) {
                if (screenTable[i][j] == 14 || screenTable[i][j] == 15) {
                    screenTable[i][j] = sound == 0 ? 15 : 14;
                }
            }
        }
        GameState.persist(true);
    }

    /**
     * Deletes an item id from the item part, index 3 on, of every screen row, shifting later items
     * left and filling the end with -1. Example: {2, 5, 7, 14, 48, 16, -1} without 48 becomes {2,
     * 5, 7, 14, 16, -1, -1}. Titles and soft keys are not touched.
     */
    private void removeOption(int option) {
        for (int i = 0; i < screenTable.length; i++) {
            for (int j = 3; j < screenTable[i].length; j++) {
                if (screenTable[i][j] == option) {
                    for (int k = j; k < screenTable[i].length; k++) {
                        screenTable[i][k] = k + 1 < screenTable[i].length ? screenTable[i][k + 1] : -1;
                    }
                }
            }
        }
    }

    /**
     * Switches to a screen: resets the selection, scrolling, timers and entry flags, counts the
     * items of its row, runs the setup of the target and finally places the selection on the item
     * that leads back to the previous screen. Screen numbers index screenTable.
     */
    final void openScreen(int target) {
        // Screen 26 needs a stored code or a PIN; without either, screen 36 comes first.
        if (target == 26 && GameState.code == "" && pin == "") {
            openScreen(36);
            return;
        }
        prevScreen = screen;
        screen = target;
        selection = 0;
        slide = 100;
        scrolling = false;
        deadline = 0L;
        scrollMax = 0;
        animTick = 0;
        // By default every entry after the title and keys counts as an item, -1 entries included;
        // the list screens below count only up to the first -1.
        itemCount = screenTable[screen].length - 3;
        if ((target == 18 || target == 13) && !GameState.online) {
            itemCount--;
            itemCount--;
        }
        if (target == 2 && GameState.moreGamesUrl == "") {
            itemCount--;
        }
        numeric = false;
        entering = false;
        switch (screen) {
            // Splash screens 0 and 1 leave after three seconds: run turns the expired deadline
            // into select.
            case 0:
                slide = 0;
                deadline = GameState.currentTime() + 3000L;
                break;
            case 1:
                // Screen 1 also reapplies the sound setting when it follows screen 0 or 10.
                if (prevScreen != 10 && prevScreen != 0) {
                    slide = 0;
                    deadline = GameState.currentTime() + 3000L;
                    break;
                }
                setSound(GameState.sound);
                slide = 0;
                deadline = GameState.currentTime() + 3000L;
                break;
            case 2:
                // Restores the right key of the settings screen, which screen 1 sets to 18 while
                // the first language is chosen.
                screenTable[3][2] = 7;
                break;
            case 18:
                // Item 6 is shown only when GameState.weeklySeed is set. The case then falls
                // through to update row 10 and recount items.
                screenTable[screen][6] = GameState.weeklySeed >= 0 ? 60 : -1;
                // fall through
            case 10:
                // Row 10 holds item 68 only in games started from the menu; the first slot holding
                // 68 or -1 is set to match.
                for (int i = 3; i < screenTable[10].length; i++) {
                    if (screenTable[10][i] == 68 || screenTable[10][i] == -1) {
                        screenTable[10][i] = fromMenu ? 68 : -1;
                        break;
                    }
                }
                // fall through
            case 3:
            case 11:
            case 12:
                itemCount = 0;
                while (itemCount < screenTable[screen].length - 3 && screenTable[screen][3 + itemCount] >= 0) {
                    itemCount++;
                }
                break;
            // Screen 4 remembers whether its back key returns to the in-game menu or to the main
            // menu.
            case 4:
                if (prevScreen == 10) {
                    fallbackScreen = 10;
                    break;
                }
                if (prevScreen == 2) {
                    fallbackScreen = 2;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 22:
            case 23:
            case 37:
            case 38:
                // Text screens scroll: selection becomes the first shown line, and scrollMax
                // counts the lines wrapped to the width inside both margins.
                scrollMax = countLines(textFor(screenTable[screen][3]), screenWidth - (margin << 1));
                scrolling = true;
                break;
            case 16:
                // Screen 16 takes four digits starting at 0000: code 27 is the digit 0 and
                // adjustChar(0) fills chars from it.
                numeric = true;
                ensureBuffers(true);
                number = 0;
                cursorX = 0;
                while (cursorX < chars.length) {
                    codes[cursorX] = 27;
                    adjustChar(0);
                    cursorX++;
                }
                cursorX = 0;
                entering = true;
                break;
            case 24:
            case 25:
            case 36:
                // Screens 24, 25 and 36 start from the last confirmed codes; while the first code
                // is a space, later spaces show as '?'. Screen 36 uses six fresh zero codes in
                // numeric mode, which adjustChar raises to 36, so the PIN starts as 999999.
                ensureBuffers(false);
                if (screen == 36) {
                    numeric = true;
                    savedBytes = new byte[6];
                    codes = new byte[6];
                    chars = new char[6];
                }
                // bestScore takes the stored weekly score, which these screens show through item
                // 37.
                bestScore = GameState.weeklyScore;
                cursorX = 0;
                while (cursorX < codes.length) {
                    codes[cursorX] = savedBytes[cursorX];
                    adjustChar(0);
                    if (codes[0] == 0 && codes[cursorX] == 0 && cursorX != 0) {
                        chars[cursorX] = '?';
                    }
                    cursorX++;
                }
                // fall through
            case 17:
                cursorX = 0;
                entering = true;
                break;
            case 19:
                // The ranking screens convert the one-based rank stored in GameState into the
                // zero-based rank.
                rank = GameState.lastWeekRank - 1;
                break;
            case 20:
                rank = GameState.weekRank - 1;
                break;
            case 26:
                // Screen 26 starts the server request and waits up to 30 seconds; run ignores keys
                // there and opens screen 22 when the deadline passes.
                try {
                    selection = 1;
                    worker = new ServerRequest(this, requestType);
                    worker.start();
                } catch (Throwable t) {
                }
                deadline = GameState.currentTime() + 30000L;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                // Game screens count the lines of their title at the width inside four margins;
                // render scrolls through them when there is more than one.
                scrollMax = countLines(textFor(screenTable[screen][0]), screenWidth - (margin << 2));
                slide = 0;
                break;
            default:
                break;
        }
        // Puts the highlight on the item that led to the screen just left. Example: returning to
        // the settings screen from the language list selects index 2 and from the skin list index
        // 1, which are items 16 and 48 in its starting row.
        switch (prevScreen) {
            case 3:
            case 11:
                if (screen == 11) {
                    selection = GameState.language;
                    return;
                }
                if (screen == 12) {
                    selection = GameState.cursorX;
                    return;
                }
                selection = 2;
                return;
            case 4:
                if (screen != 10) {
                    if (screen == 2) {
                        selection = 3;
                        return;
                    }
                    break;
                }
                // fall through
            case 8:
                selection = 4;
                break;
            case 6:
            case 15:
            case 18:
            case 20:
                if (screen != 14 && screen != 19 && screen != 20) {
                    selection = 1;
                    return;
                }
                break;
            case 7:
            case 16:
            case 19:
                selection = 2;
                return;
            case 12:
                if (screen == 3) {
                    selection = 1;
                    return;
                }
                selection = 3;
                return;
            default:
                break;
        }
    }

    /**
     * Sizes the entry buffers: four chars and codes for the game number, eight chars, codes and
     * saved codes for names. Arrays already of the right length are kept, so their contents carry
     * over.
     */
    final void ensureBuffers(boolean small) {
        if (small) {
            if (chars == null || chars.length != 4) {
                chars = new char[4];
            }
            if (codes == null || codes.length != 4) {
                codes = new byte[4];
                return;
            }
        } else {
            if (chars == null || chars.length != 8) {
                chars = new char[8];
            }
            if (codes == null || codes.length != 8) {
                codes = new byte[8];
            }
            if (savedBytes == null || savedBytes.length != 8) {
                savedBytes = new byte[8];
            }
        }
    }

    /**
     * Draws the tile backgrounds and the token for the current screen and, on screen 28, detects
     * the end of a game: once the token list reaches its 0 and no tile moves, the last drop is
     * scored, the result enters the records and the weekly best, everything is saved and screen 32
     * opens.
     */
    private void drawBoard(Graphics g) {
        int cellWidth = layout[11];
        int cellHeight = layout[12];
        int boardX = layout[9];
        int boardY = layout[10];

        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                byte value;
                // Moving tiles get no background here; drawPlacedSlots draws them at their slot
                // position.
                if ((value = getCell(x, y)) != 0 && !slotFilled(x, y)) {
                    // The cell at column jokerCol, row jokerRow uses icon 11. Screen 28
                    // sets it to where the first drop after an insert from screen 30 landed.
                    if (jokerCol == x && jokerRow == y) {
                        drawIcon(g, 11, boardX + cellWidth * x, boardY + (7 - y - 1) * cellHeight, 0);
                    } else {
                        drawIcon(g, 10, boardX + cellWidth * x, boardY + (7 - y - 1) * cellHeight, 0);
                    }
                }
            }
        }
        if (screen != 29 && screen != 31) {
            if (screen == 30) {
                // Flashing arrows around the token being picked
                hintPhase++;
                if (hintPhase < 0 || hintPhase >= 20) {
                    hintPhase = 0;
                }

                // hintPhase / 5 gives 0 to 3 pairs of arrows, each pair half a cell further out
                // from column 3.
                for (int i = 0; i < hintPhase / 5; i++) {
                    drawGlyph(40, true, false, boardX + 3 * cellWidth - cellWidth - (cellWidth >> 1) * i, layout[4], g);
                    drawGlyph(41, true, false, boardX + 3 * cellWidth + cellWidth + (cellWidth >> 1) * i, layout[4], g);
                }
                // The offered pick token sits above column 3 and the current token waits in the
                // next-token spot.
                drawGlyph(getSeqAt(pickIndex), false, true, boardX + 3 * cellWidth, layout[4], g);
                drawGlyph(sequence[seqPos], false, true, layout[5], layout[6], g);
            } else {
                // Outside the pick, the next-token spot shows the token after the current one, or
                // glyph 32 at the end of the list, and the current token is drawn above the board
                // where its slot animation puts it.
                drawGlyph(seqPos < 49 ? (int) sequence[seqPos + 1] : 32, false, true, layout[5], layout[6], g);
                if (sequence[seqPos] != 0) {
                    int[] s = slotPosition(-1, -1);
                    drawGlyph(sequence[seqPos], false, true, s[0], s[1], g);
                }
            }
        } else {
            // On the swap screens the first chosen cell is outlined red and the cursor cell green.
            if (dstCol >= 0 && dstRow >= 0) {
                g.setColor(0xFF0000);
                g.drawRect(boardX + cellWidth * dstCol, boardY + (7 - dstRow - 1) * cellHeight, cellWidth, cellHeight);
            }

            if (srcCol >= 0 && srcRow >= 0) {
                g.setColor(0x00FF00);
                g.drawRect(boardX + cellWidth * srcCol, boardY + (7 - srcRow - 1) * cellHeight, cellWidth, cellHeight);
            }
            drawGlyph(sequence[seqPos], false, true, layout[5], layout[6], g);
        }

        // All tokens placed and settled: score the board and record the result
        if (screen == 28 && !hasPendingSlot() && sequence[seqPos] == 0) {
            // The last drop is scored before the totals are rebuilt, so its words count.
            if (pendingCol >= 0) {
                scoreCell(pendingCol, columnHeight(pendingCol) - 1);
                pendingCol = -1;
            }
            drawPlacedSlots(g);
            rebuildMarks();
            flashTimer = 40;
            // drawPlacedSlots has just recomputed score and wordCount from the found words,
            // so these are the final values.
            byte[] m = encodeBoard(board, marks);
            if (m != null) {
                // The name buffers are filled from the last confirmed name, ready for the name
                // entry that may follow.
                ensureBuffers(false);
                cursorX = 0;
                while (cursorX < codes.length) {
                    codes[cursorX] = savedBytes[cursorX];
                    adjustChar(0);
                    if (codes[0] == 0 && codes[cursorX] == 0 && cursorX != 0) {
                        chars[cursorX] = '?';
                    }
                    cursorX++;
                }
                rank = 0;

                int i;
                // Inserts the result into the five-entry record table: the first entry with a
                // lower score gives the position, later entries move down one and the fifth drops
                // out. Example: scores 50, 40, 30, 20, 10 and a new 35 give 50, 40, 35, 30, 20. An
                // equal score does not displace an entry, and a result below all five is not
                // stored.
                for (i = 0; i < 5; i++) {
                    if (score > GameState.recordScores[i]) {
                        rank = i;
                        for (int k = 3; k >= i; k--) {
                            GameState.recordScores[k + 1] = GameState.recordScores[k];
                            GameState.recordWords[k + 1] = GameState.recordWords[k];
                            GameState.recordSeeds[k + 1] = GameState.recordSeeds[k];
                            for (int j = 0; j < m.length; j++) {
                                GameState.recordBoards[k + 1][j] = GameState.recordBoards[k][j];
                            }
                            for (int j = 0; j < 8; j++) {
                                GameState.recordNames[k + 1][j] = GameState.recordNames[k][j];
                            }
                        }
                        break;
                    }
                }
                if (i < 5) {
                    GameState.recordScores[rank] = score;
                    GameState.recordWords[rank] = wordCount;
                    GameState.recordSeeds[rank] = seed;
                    for (int j = 0; j < m.length; j++) {
                        GameState.recordBoards[rank][j] = m[j];
                    }

                    // Name bytes of 63 mark the new entry as waiting for a name; the menu handlers
                    // search for that value to find where name entry writes.
                    for (int j = 0; j < 8; j++) {
                        GameState.recordNames[rank][j] = 63;
                    }

                }
                // Only weekly games update the weekly best and its stored board.
                if (weekly && score > GameState.weeklyScore) {
                    GameState.weeklyScore = score;
                    GameState.weeklyWords = wordCount;
                    GameState.weeklySeed = seed;
                    for (int j = 0; j < m.length; j++) {
                        GameState.weeklyBoard[j] = m[j];
                    }
                }
                GameState.persist(true);
            }
            // bestScore keeps the best result of the session for the name-entry check.
            if (score > bestScore) {
                bestScore = score;
            }
            openScreen(32);
        }

        // Glyph 35 is drawn while the pick is still available, glyph 32 once it is used.
        drawGlyph(pickIndex >= 0 ? 35 : 32, false, true, layout[7], layout[8], g);
    }

    /**
     * Rewrites marks from cells so they match the found words. Entries 0..6 set the low three bits
     * of marks[k][i] along their line; entries 7..13 set bits 3 to 5 of marks[i - 7][6 - k], since
     * those lines are stored top down. A cell crossed by a word each way holds both lengths, e.g.
     * 3 and 4 give 3 | 32 = 35.
     */
    private void rebuildMarks() {
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                marks[y][x] = 0;
            }
        }
        // Columns keep their word length in bits 0-2, rows in bits 3-5
        for (int i = 0; i < 14; i++) {
            if (cells[i][4] != 0) {
                for (int k = cells[i][0]; k < cells[i][0] + cells[i][4]; k++) {
                    if (i < 7) {
                        marks[k][i] |= (byte) (cells[i][4] & 7);
                    } else {
                        marks[i - 7][7 - k - 1] |= (byte) (cells[i][4] << 3 & 0x38);
                    }
                }
            }
            if (cells[i][5] != 0) {
                for (int k = cells[i][0] + cells[i][1]; k < cells[i][0] + cells[i][1] + cells[i][5]; k++) {
                    if (i < 7) {
                        marks[k][i] |= (byte) (cells[i][5] & 7);
                    } else {
                        marks[i - 7][7 - k - 1] |= (byte) (cells[i][5] << 3 & 0x38);
                    }
                }
            }
            if (cells[i][6] != 0) {
                for (int k = cells[i][0] + cells[i][1] + cells[i][2]; k < cells[i][0] + cells[i][1] + cells[i][2] + cells[i][6]; k++) {
                    if (i < 7) {
                        marks[k][i] |= (byte) (cells[i][6] & 7);
                    } else {
                        marks[i - 7][7 - k - 1] |= (byte) (cells[i][6] << 3 & 0x38);
                    }
                }
            }
        }
    }

    /**
     * Game screens show the skin image centred, with the background tile repeated around it only
     * when the image is smaller than the screen in either direction; other screens are fully
     * tiled.
     */
    private void drawBackground(Graphics g) {
        switch (screen) {
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                if (screenHeight > getIconHeight(4) || screenWidth > getIconWidth(4)) {
                    int tileWidth = getIconWidth(3);
                    int tileHeight = getIconHeight(3);
                    for (int y = -1; y < (screenHeight + tileHeight - 1) / tileHeight; y++) {
                        for (int x = -1; x < (screenWidth + tileWidth - 1) / tileWidth; x++) {
                            drawIcon(g, 3, x * tileWidth, y * tileHeight, 0);
                        }
                    }
                }
                drawIcon(g, 4, screenWidth - getIconWidth(4) >> 1, screenHeight - getIconHeight(4) >> 1, 0);
                break;
            default: {
                int tileWidth = getIconWidth(3);
                int tileHeight = getIconHeight(3);
                for (int y = -1; y < (screenHeight + tileHeight - 1) / tileHeight; y++) {
                    for (int x = -1; x < (screenWidth + tileWidth - 1) / tileWidth; x++) {
                        drawIcon(g, 3, x * tileWidth, y * tileHeight, 0);
                    }
                }
                break;
            }
        }

        // Border pieces are layout[2] by layout[3]. Icon 9 is a strip of such pieces shifted so
        // the wanted one falls in each clipped cell: piece 1 on the top edge, 6 on the bottom, 3
        // on the left, 4 on the right, and 0, 2, 5, 7 in the top-left, top-right, bottom-left and
        // bottom-right corners.
        int i = layout[2];
        int j = layout[3];

        // Border pieces are cut out of one strip image through clipping
        for (int x = 0; x <= screenWidth / i; x++) {
            g.setClip(x * i, 0, i, j);
            drawIcon(g, 9, x * i - i * 1, 0, 0);
            g.setClip(x * i, screenHeight - j, i, j);
            drawIcon(g, 9, x * i - i * 6, screenHeight - j, 0);
        }
        for (int y = 0; y <= screenHeight / j; y++) {
            g.setClip(0, y * j, i, j);
            drawIcon(g, 9, i * -3, y * j, 0);
            g.setClip(screenWidth - i, y * j, i, j);
            drawIcon(g, 9, screenWidth - i - i * 4, y * j, 0);
        }

        g.setClip(0, 0, i, j);
        drawIcon(g, 9, i * 0, 0, 0);
        g.setClip(screenWidth - i, 0, i, j);
        drawIcon(g, 9, screenWidth - i - i * 2, 0, 0);
        g.setClip(0, screenHeight - j, i, j);
        drawIcon(g, 9, i * -5, screenHeight - j, 0);
        g.setClip(screenWidth - i, screenHeight - j, i, j);
        drawIcon(g, 9, screenWidth - i - i * 7, screenHeight - j, 0);
        // The clip is reset so later drawing is not confined to the last corner.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Besides drawing, each call counts one word and adds its squared length to score,
     * except on screen 34, so the totals are rebuilt every frame. Words of 3 and 4 give wordCount
     * 2 and score 25.
     */
    private void drawSlotBar(Graphics g, int line, int start, int length) {
        int cellWidth = layout[11];
        int cellHeight = layout[12];
        int boardX = layout[9];
        int boardY = layout[10];

        if (screen != 34) {
            wordCount++;
            score += length * length;
        }
        g.setColor(0xE5564B);
        // A line below 7 draws a horizontal bar across length cells at row 6 - line.
        // Otherwise the bar is vertical in column line - 7, starting at row start. Both bars
        // are 5 px thick and reach 2 px past the centres of the end cells.
        if (line < 7) {
            g.fillRect(boardX + cellWidth * start + (cellWidth >> 1) - 2, boardY + (7 - line - 1) * cellHeight + (cellHeight >> 1) - 2, cellWidth * (length - 1) + 4, 5);
            return;
        }
        g.fillRect(boardX + cellWidth * (line - 7) + (cellWidth >> 1) - 2, boardY + start * cellHeight + (cellHeight >> 1) - 2, 5, cellHeight * (length - 1) + 4);
    }

    /**
     * Gates the left key and the confirm on entry screens. Numeric entries and screens without
     * entry pass; a text entry needs at least two non-space codes, e.g. eight codes with seven
     * spaces fail and with six pass.
     */
    private boolean isNameDone() {
        if (numeric) {
            return true;
        }
        if (!entering) {
            return true;
        }

        int dt = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == 0) {
                dt++;
            }
        }

        if (dt < codes.length - 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws the word bars and all tiles, rebuilding score and wordCount on the way. It first
     * scores a pending drop once no tile moves, then draws moving tiles at their slot positions
     * and resting ones in their cells.
     */
    private void drawPlacedSlots(Graphics g) {
        int cellWidth = layout[11];
        int cellHeight = layout[12];
        int boardX = layout[9];
        int boardY = layout[10];

        if (pendingCol >= 0 && !hasPendingSlot()) {
            scoreCell(pendingCol, columnHeight(pendingCol) - 1);
            pendingCol = -1;
        }

        if (screen != 34) {
            wordCount = 0;
            score = 0;
        }

        // Bars under the found words
        for (int k = 0; k < 14; k++) {
            if (cells[k][4] != 0) {
                drawSlotBar(g, k, cells[k][0], cells[k][4]);
            }

            if (cells[k][5] != 0) {
                drawSlotBar(g, k, cells[k][0] + cells[k][1], cells[k][5]);
            }

            if (cells[k][6] != 0) {
                drawSlotBar(g, k, cells[k][0] + cells[k][1] + cells[k][2], cells[k][6]);
            }
        }

        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                byte value;
                if ((value = getCell(x, y)) != 0) {
                    if (slotFilled(x, y)) {
                        int[] s = slotPosition(x, y);
                        drawGlyph(value, false, true, s[0], s[1], g);
                    } else if (marks[x][y] == 0 || flashTimer / 4 % 2 == 0) {
                        drawGlyph(value, false, false, boardX + x * cellWidth, boardY + (7 - y - 1) * cellHeight, g);
                    }
                }
            }
        }

        // The label slot is addressed as cell (7, 7), which slotPosition maps to slots[7][1].
        if (bonus != 0) {
            int[] s = slotPosition(7, 7);
            drawFormatted("+" + bonus, 20, s[0], s[1], -1, -1, g);
        }

        if (flashTimer > 0) {
            flashTimer--;
        }
    }

    /**
     * Draws icon 8 centred horizontally on x with its top at y.
     */
    private void drawRightArrow(int x, int y, Graphics g) {
        int w = getIconWidth(8);
        drawIcon(g, 8, x - w / 2, y, 0);
    }

    /**
     * Draws icon 7 centred horizontally on middle with its top at top.
     */
    private void drawLeftArrow(int middle, int top, Graphics g) {
        int w = getIconWidth(7);
        drawIcon(g, 7, middle - w / 2, top, 0);
    }

    /**
     * Draws a menu screen from its screenTable row: title, soft keys, then scrolling text, a text
     * entry or the item list. top starts at the screen height and loses the rows taken by title
     * and keys, leaving the height for the body.
     */
    private void drawMenu(Graphics g) {
        int top = screenHeight;
        int w = getIconWidth(6);
        int h = getIconHeight(6);
        drawBackground(g);

        if (screenTable[screen][0] >= 0) {
            if (screenTable[screen][0] == 19 && icons[1] != null) {
                // Title text 19 is shown as the title image, which slides down with slide.
                drawIcon(g, 1, screenWidth - getIconWidth(1) >> 1, gap + slide * screenHeight / 150, 0);
                top -= getIconHeight(1) + gap;
            } else {
                drawIcon(g, 5, screenWidth - getIconWidth(5) >> 1, gap - (getIconHeight(5) - lineHeight >> 1), 0);
                drawFormatted(textFor(screenTable[screen][0]), 44, screenWidth >> 1, gap, -1, -1, g);
                top -= getIconHeight(5) + gap;
            }
        }

        if (screenTable[screen][1] >= 0) {// left button
            // The left key waits for the slide to end and for a valid name.
            if (slide <= 0 && isNameDone()) {
                drawIcon(g, 6, margin, screenHeight - gap - lineHeight - (h - lineHeight >> 1), 0);
                drawFormatted(textFor(screenTable[screen][1]), 52, margin + (w >> 1), screenHeight - gap, -1, -1, g);
            }

            top -= getIconHeight(5) + gap;
        }

        if (screenTable[screen][2] >= 0) {// right button
            if (slide <= 0) {
                drawIcon(g, 6, screenWidth - margin - w, screenHeight - gap - lineHeight - (h - lineHeight >> 1), 0);
                drawFormatted(textFor(screenTable[screen][2]), 52, screenWidth - margin - (w >> 1), screenHeight - gap, -1, -1, g);
            }

            // Both keys share one row, so the right key reserves it only when there is no left
            // key.
            if (screenTable[screen][1] < 0) {
                top -= getIconHeight(5) + gap;
            }
        }

        if (scrolling) {// scrolling text
            g.setClip(0, 0, screenWidth, screenHeight);
            if (selection > 0) {
                drawLeftArrow((screenWidth >> 1) - (getIconWidth(7) >> 1) - 1, screenHeight - gap - lineHeight - (h - lineHeight >> 1), g);
            }
            if (selection < itemCount - 1) {
                drawRightArrow((screenWidth >> 1) + (getIconWidth(8) >> 1) + 1, screenHeight - gap - lineHeight - (h - lineHeight >> 1), g);
            }

            // On text screens itemCount becomes the number of scroll positions, e.g. 20 lines with
            // 8 visible give 13, selection 0..12.
            visibleRows = top / (lineHeight + gap);
            int baseline = getIconHeight(5) + (gap << 1);
            if (scrollMax > visibleRows) {
                itemCount = scrollMax - visibleRows + 1;
            }

            for (int i = 0; i < visibleRows; i++) {
                if (screenTable[screen][3] >= 0 && i + selection < scrollMax) {
                    // Lines slide in from the right by slide * slide / 10 pixels: 1000 at slide
                    // 100, 250 at 50.
                    drawWrappedLine(textFor(screenTable[screen][3]), i + selection, 12, (screenWidth >> 1) + slide * slide / 10, baseline + i * (lineHeight + gap), g);
                }
            }

        } else if (entering) {// text entry

            int h2 = screenHeight >> 1;
            int extra = 30;
            // Screens below 140 px drop the extra 30 px between the prompts and the characters.
            if (screenHeight < 140) {
                extra = 0;
            }
            System.out.println("AZA " + screenHeight + " " + extra);
            if (screenTable[screen][3] != -1) {
                drawFormatted(textFor(screenTable[screen][3]), 12, (screenWidth >> 1) - 1, h2 - (lineHeight << 2) + slide * screenHeight / 400 - extra, -1, -1, g);
            }

            if (screenTable[screen][4] != -1) {
                drawFormatted(textFor(screenTable[screen][4]), 12, (screenWidth >> 1) - 1, h2 - lineHeight * 3 + slide * screenHeight / 400 - extra, -1, -1, g);
            }

            if (screenTable[screen][5] != -1) {
                drawFormatted(textFor(screenTable[screen][5]), 12, (screenWidth >> 1) - 1, h2 + lineHeight * 3 + slide * screenHeight / 400 + extra, -1, -1, g);
            }

            // Characters are spread evenly, the i-th at width / (n + 1) * (i + 1), e.g. 26, 52 ...
            // 208 for eight characters on 240 px; the arrows above and below mark cursorX.
            for (int i = 0; i < chars.length; i++) {
                drawFormatted("" + chars[i], 12, screenWidth / (chars.length + 1) * (i + 1), h2 + slide * screenHeight / 400, -1, -1, g);
            }

            drawLeftArrow(screenWidth / (chars.length + 1) * (cursorX + 1), h2 - getIconHeight(7) - gap + slide * screenHeight / 400, g);
            drawRightArrow(screenWidth / (chars.length + 1) * (cursorX + 1), h2 + gap + lineHeight + slide * screenHeight / 400, g);

        } else {
            // The list is centred vertically: max starts at half the space left over and grows by
            // one row per item, plus a slide offset that is added again for each item, so the list
            // starts spread out and closes up as slide falls.
            int top2 = top - itemCount * (lineHeight + gap);
            int max = top2 >> 1;
            for (int i = 0; i < itemCount; i++) {
                if (screenTable[screen][0] == 19 && icons[1] != null && i == 0) {// title image
                    max += getIconHeight(1) + gap;
                } else {
                    max += lineHeight + gap;
                }

                max += slide * screenHeight / 150;

                int m = screenTable[screen][i + 3];
                boolean imageNull = false;
                int size = 0;
                if (m > 200) {
                    if (images[m - 201] == null) {
                        imageNull = true;
                    }
                    // On the language and skin lists the selected image item blinks with its text
                    // label, the label shown while blinkPhase is below 15 and the slide is done.
                    // Skin labels come from texts 50 and up (id - 157), language labels from
                    // labels.
                    if (screen != 11 && screen != 12 || i != selection || slide > 0 || blinkPhase >= 15) {
                        if (images[m - 201] != null) {
                            size = images[m - 201].getWidth();
                        } else {
                            size = 1;
                        }
                    } else {
                        imageNull = true;
                        size = measureText(screen == 12 ? textFor(m + 50 - 207) : labels[m - 201], -1, -1);
                    }
                } else if (m >= 0) {
                    size = measureText(textFor(m), -1, -1);
                }

                // Only items with a width get the highlight, so -1 entries never show one.
                if (selection == i && size > 0) {// highlight
                    drawIcon(g, 5, screenWidth - getIconWidth(5) >> 1, max - (getIconHeight(5) - lineHeight >> 1) + slide * screenHeight / 400, 0);

                    if (screen == 19) {
                        drawIcon(g, 12, screenWidth - getIconWidth(12) - 10, max - (getIconHeight(5) - lineHeight >> 1) + slide * screenHeight / 400 + getIconHeight(5) / 2 - getIconHeight(12) / 2, 0);
                    }
                }

                if (m > 200) {
                    drawFormatted(imageNull ? (screen == 12 ? textFor(m + 50 - 207) : labels[m - 201]) : " ", (selection == i ? 32 : 0) | 4 | 8, screenWidth >> 1, max, -1, -1, g);
                    if (!imageNull) {
                        g.drawImage(images[m - 201], screenWidth >> 1, max, Graphics.HCENTER | Graphics.TOP);
                    }

                    // A taller image pushes the following items down by its extra height.
                    if (images[m - 201] != null && images[m - 201].getHeight() > lineHeight) {
                        max += images[m - 201].getHeight() - lineHeight;
                    }
                } else if (m >= 0) {// text
                    // On the ranking screens the first five items are split into position, name
                    // and score columns: two characters, the middle part and the last three, which
                    // relies on the padding textFor gives them.
                    if (screen != 14 && screen != 19 && screen != 20 || i >= 5) {
                        drawFormatted(textFor(m), (selection == i ? 32 : 0) | 4 | 8, (screenWidth >> 1) - 1, max + slide * screenHeight / 400, -1, -1, g);
                    } else {
                        // Table row: position, name and score in three columns
                        String st = textFor(m);
                        drawFormatted(st.substring(0, 2), (selection == i ? 32 : 0) | 1 | 8, lineHeight, max + slide * screenHeight / 400, -1, -1, g);
                        drawFormatted(st.substring(2, st.length() - 3), (selection == i ? 32 : 0) | 4 | 8, (screenWidth >> 1) - 1, max + slide * screenHeight / 400, -1, -1, g);
                        drawFormatted(st.substring(st.length() - 3, st.length()), (selection == i ? 32 : 0) | 2 | 8, screenWidth - lineHeight - 1 - 10, max + slide * screenHeight / 400, -1, -1, g);
                    }
                }

            }
        }

        // slide reaches 0 ten frames after a screen opens; blinkPhase cycles over 30 frames.
        slide -= 10;
        blinkPhase++;
        blinkPhase %= 30;
    }

    /**
     * Draws one frame: the pause message while paused, splash images on screens 0 and 1, the board
     * layout on game screens 28..34 and drawMenu for the rest.
     */
    public final void render(Graphics g) {
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawFormatted(textFor(46), 12, screenWidth >> 1, screenHeight >> 1, -1, -1, g);
            drawFormatted(textFor(5), 17, margin, screenHeight - gap, -1, -1, g);
            return;
        }

        if (slide < 0) {
            slide = 0;
        }

        switch (screen) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawIcon(g, 0, screenWidth - getIconWidth(0) >> 1, screenHeight - getIconHeight(0) >> 1, 0);
                return;
            case 1:
                g.setColor(0x636B63);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawIcon(g, 2, screenWidth - getIconWidth(2) >> 1, screenHeight - getIconHeight(2) >> 1, 0);
                return;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34: {
                int keyWidth = getIconWidth(6);
                int keyHeight = getIconHeight(6);

                drawBackground(g);
                if (screenTable[screen][0] >= 0) {
                    drawIcon(g, 5, screenWidth - getIconWidth(5) >> 1, gap - (getIconHeight(5) - lineHeight >> 1), 0);
                    // A title wider than one line scrolls, each line showing for 32 frames.
                    if (scrollMax > 1) {
                        drawWrappedLine(textFor(screenTable[screen][0]), animTick >> 5, 44, screenWidth >> 1, gap, g);
                        animTick++;
                        if (animTick >= scrollMax << 5) {
                            animTick = 0;
                        }
                    } else if (layout[14] < 0 && ++animTick > 32) {
                        drawFormatted(textFor(9) + wordCount, 41, layout[13], gap, -1, -1, g);
                        drawFormatted(textFor(33) + score, 42, layout[15], gap, -1, -1, g);
                        if (animTick > 64) {
                            animTick = 0;
                        }
                    } else {
                        drawFormatted(textFor(screenTable[screen][0]) + (screen != 28 && screen != 34 ? "" : seedText), 44, screenWidth >> 1, gap, -1, -1, g);
                    }
                }
                // With a score bar, the swap screens show the game title and number there and the
                // other game screens the counts.
                if (layout[14] >= 0) {
                    drawIcon(g, 5, screenWidth - getIconWidth(5) >> 1, layout[14] - (getIconHeight(5) - lineHeight >> 1), 0);
                    if (screen != 29 && screen != 31) {
                        drawFormatted(textFor(9) + wordCount, 41, layout[13], layout[14], -1, -1, g);
                        drawFormatted(textFor(33) + score, 42, layout[15], layout[16], -1, -1, g);
                    } else {
                        drawFormatted(textFor(screenTable[28][0]) + seedText, 44, screenWidth >> 1, layout[14], -1, -1, g);
                    }
                }
                if (screenTable[screen][1] >= 0) {
                    drawIcon(g, 6, margin, screenHeight - gap - lineHeight - (keyHeight - lineHeight >> 1), 0);
                    drawFormatted(textFor(screenTable[screen][1]), 52, margin + (keyWidth >> 1), screenHeight - gap, -1, -1, g);
                }
                if (screenTable[screen][2] >= 0) {
                    drawIcon(g, 6, screenWidth - margin - keyWidth, screenHeight - gap - lineHeight - (keyHeight - lineHeight >> 1), 0);
                    drawFormatted(textFor(screenTable[screen][2]), 52, screenWidth - margin - (keyWidth >> 1), screenHeight - gap, -1, -1, g);
                }

                drawBoard(g);
                drawPlacedSlots(g);
                return;
            }
            default:
                drawMenu(g);
                return;
        }
    }

    /**
     * Moves the drop cursor to a column whose top cell, height 6, is empty, and leaves it in place
     * if none is found. With dir 1 or -1 it steps that way up to 13 times, clamped at the edges.
     * With dir 0 the offsets are added one after another with clamping to 0..6, so from column 2
     * it tries 2, 3, 2, 4, 2, 5, 2, 6, 2, 6, 1, 6, 0.
     */
    private void moveCursor(int dir) {
        int
                move[] =
                {
                    0,
                    1,
                    -1,
                    2,
                    -2,
                    3,
                    -3,
                    4,
                    -4,
                    5,
                    -5,
                    6,
                    -6
                };
        byte current = cursorX;
        for (int i = 0; i < move.length; i++) {
            if (dir == 0) {
                current += move[i];
            } else {
                current += dir;
            }
            if (current < 0) {
                current = 0;
            }
            if (current >= 7) {
                current = 6;
            }
            if (cellOrZero(current, 6) == 0) {
                cursorX = current;
                return;
            }
        }
    }

    /**
     * Replaces every occurrence of target, recursing on the new string after each replacement so
     * the scan restarts from its beginning. target must not be empty, as its characters are read
     * while scanning. Example: replacing "ab" by "x" in "aab" fails at the second a, restarts one
     * past the first and gives "ax".
     */
    public static String replaceAll(String text, String target, String replacement) {
        int matched = 0;
        int start = -1;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == target.charAt(matched)) {
                if (start == -1) {
                    start = i;
                }

                ++matched;

                if (matched == target.length()) {
                    return replaceAll(new StringBuffer().append(text.substring(0,
                            start)).append(replacement).append(text.substring(start + matched)).toString(), target, replacement);
                }
            } else if (start != -1) {
                // The match is tried again from the character after its start.
                i = start;
                start = -1;
                matched = 0;
            }
        }

        return text;
    }

    /**
     * Game loop on its own thread: each pass handles the pending action for the current screen
     * unless paused, then services pause and resume, starts a queued track, repaints and sleeps
     * 100 ms. An exception leaves the inner loop and the outer loop enters it again, so the loop
     * keeps running past a failing frame.
     */
    public final void run() {
        startTime = System.currentTimeMillis();
        while (true) {
            try {
                while (true) {
                    resources.sleep(0L);
                    if (!paused) {
                        handle:
                        switch (screen) {
                            case 28:
                                // Drop phase: select, down or the left soft key drop the current
                                // token, left and right move the cursor, up or pound opens the
                                // pick.
                                switch (action) {
                                    case -7:
                                        // The right soft key opens the in-game menu, which resumes
                                        // this screen.
                                        returnScreen = screen;
                                        openScreen(10);
                                        break;
                                    case -6:
                                    case -5:
                                    case -2:
                                        // drop the current token into the column under the cursor
                                        if (sequence[seqPos] != 0 && !hasPendingSlot()) {
                                            // The previous drop is scored first, so its words
                                            // count before the new tile lands.
                                            if (pendingCol >= 0) {
                                                scoreCell(pendingCol, columnHeight(pendingCol) - 1);
                                                pendingCol = -1;
                                            }
                                            // A full column refuses the tile and nothing changes.
                                            // Otherwise the token above the board animates from
                                            // the next-token spot and the tile falls into its
                                            // cell.
                                            if (setCell(cursorX, -1, sequence[seqPos])) {
                                                setSlot(-1, -1, layout[5], layout[6]);
                                                setSlot(cursorX, columnHeight(cursorX) - 1, -1, -1);
                                                if (jokerPending) {
                                                    jokerCol = cursorX;
                                                    jokerRow = columnHeight(cursorX) - 1;
                                                    jokerPending = false;
                                                }
                                                pendingCol = cursorX;
                                                // The cursor then moves on as moveCursor(0) finds,
                                                // keeping it over a column with space.
                                                moveCursor(0);
                                                if (seqPos < 49) {
                                                    seqPos++;
                                                }
                                            }
                                        }
                                        break;
                                    case -4:
                                        // The token above the board starts from the old column, so
                                        // it glides to the new one.
                                        setSlot(-1, -1, layout[9] + cursorX * layout[11], layout[4]);
                                        moveCursor(1);
                                        break;
                                    case -3:
                                        setSlot(-1, -1, layout[9] + cursorX * layout[11], layout[4]);
                                        moveCursor(-1);
                                        break;
                                    case -1:
                                    case 35:
                                        if (pickIndex >= 0) {
                                            openScreen(30);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 29:
                            case 31:
                                // Swap phase before dropping: the cursor picks two cells to
                                // exchange; the left soft key or star ends the phase.
                                switch (action) {
                                    case -7:
                                        returnScreen = screen;
                                        openScreen(10);
                                        break;
                                    case -6:
                                    case 42:
                                        // Every filled cell is rescored, then bonus becomes the
                                        // sum of squared lengths of all found words, shown as a
                                        // label at column 3 as dropping starts on screen 28.
                                        for (int i = 0; i < 7; i++) {
                                            for (int j = 0; j < 7; j++) {
                                                if (cellOrZero(j, i) != 0) {
                                                    scoreCell(j, i);
                                                }
                                            }
                                        }
                                        bonus = 0;
                                        for (int m = 0; m < 14; m++) {
                                            bonus += cells[m][4] * cells[m][4];
                                            bonus += cells[m][5] * cells[m][5];
                                            bonus += cells[m][6] * cells[m][6];
                                        }
                                        setSlot(7, 7, 3, 0);
                                        openScreen(28);
                                        break;
                                    case -5: {
                                        // Screen 29 remembers the cursor cell and waits on screen
                                        // 31 for the second cell.
                                        if (screen == 29) {
                                            dstCol = srcCol;
                                            dstRow = srcRow;
                                            openScreen(31);
                                            break;
                                        }
                                        int cellWidth = layout[11];
                                        int cellHeight = layout[12];
                                        int originX = layout[9];
                                        int originY = layout[10];
                                        if (srcRow >= 0 && dstRow >= 0 && srcCol >= 0 && dstCol >= 0
                                                && srcRow < 7 && dstRow < 7 && srcCol < 7 && dstCol < 7) {
                                            byte swapA = getCell(srcCol, srcRow);
                                            byte swapB = getCell(dstCol, dstRow);
                                            // With exactly one empty cell, the tile leaves its
                                            // column, which closes up, and lands on top of the
                                            // other column rather than at the chosen height; the
                                            // tiles above the gap animate from one row higher. Two
                                            // tiles trade places with crossing animations, two
                                            // empty cells change nothing.
                                            if (swapA != 0 || swapB != 0) {
                                                if (swapA != 0 && swapB == 0) {
                                                    removeCell(srcCol, srcRow);
                                                    setCell(dstCol, -1, swapA);
                                                    setSlot(dstCol, columnHeight(dstCol) - 1, originX + srcCol * cellWidth, originY + (7 - srcRow - 1) * cellHeight);
                                                    for (int k = srcRow; k < columnHeight(srcCol); k++) {
                                                        setSlot(srcCol, k, originX + srcCol * cellWidth, originY + (7 - k - 2) * cellHeight);
                                                    }
                                                } else if (swapA == 0 && swapB != 0) {
                                                    removeCell(dstCol, dstRow);
                                                    setCell(srcCol, -1, swapB);
                                                    setSlot(srcCol, columnHeight(srcCol) - 1, originX + dstCol * cellWidth, originY + (7 - dstRow - 1) * cellHeight);
                                                    for (int k = dstRow; k < columnHeight(dstCol); k++) {
                                                        setSlot(dstCol, k, originX + dstCol * cellWidth, originY + (7 - k - 2) * cellHeight);
                                                    }
                                                } else {
                                                    setSlot(srcCol, srcRow, originX + dstCol * cellWidth, originY + (7 - dstRow - 1) * cellHeight);
                                                    setSlot(dstCol, dstRow, originX + srcCol * cellWidth, originY + (7 - srcRow - 1) * cellHeight);
                                                    setCell(srcCol, srcRow, swapB);
                                                    setCell(dstCol, dstRow, swapA);
                                                }
                                            }
                                        }
                                        // Either way the first choice is cleared and screen 29
                                        // opens again.
                                        dstCol = -1;
                                        dstRow = -1;
                                        openScreen(29);
                                        break;
                                    }
                                    case -4:
                                        if (srcCol < 6) {
                                            srcCol++;
                                        }
                                        break;
                                    case -3:
                                        if (srcCol > 0) {
                                            srcCol--;
                                        }
                                        break;
                                    // Down lowers the height, since height 0 is the bottom row.
                                    case -2:
                                        if (srcRow > 0) {
                                            srcRow--;
                                        }
                                        break;
                                    case -1:
                                        if (srcRow < 6) {
                                            srcRow++;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 30:
                                // Pick screen: left and right cycle the offered token and stay;
                                // select, down or the left soft key insert it; the right soft key,
                                // up or pound cancel. Both insert and cancel return to screen 28.
                                switch (action) {
                                    case -7:
                                    case -1:
                                    case 35:
                                        break;
                                    case -6:
                                    case -5:
                                    case -2: {
                                        // insert the picked token at the current position
                                        byte start = seqPos;
                                        byte value = getSeqAt(pickIndex);
                                        // The token list shifts up one from seqPos, so the picked
                                        // token becomes current and the old current token becomes
                                        // next; the byte at 48 moves to 49, so the end 0 moves
                                        // with the list.
                                        for (int i = 48; i >= start; i--) {
                                            sequence[i + 1] = sequence[i];
                                        }
                                        sequence[start] = value;
                                        pickIndex = -1;
                                        jokerPending = true;
                                        setSlot(-1, -1, layout[9] + 3 * layout[11], layout[4]);
                                        break;
                                    }
                                    case -4:
                                        // Cycling wraps at both ends: going left from 0, -1 % n is
                                        // -1 and adding n gives n - 1. break handle skips the
                                        // return to screen 28.
                                        pickIndex = (byte) ((pickIndex + 1) % dictionary[1].length);
                                        break handle;
                                    case -3:
                                        pickIndex = (byte) ((pickIndex - 1) % dictionary[1].length);
                                        if (pickIndex < 0) {
                                            pickIndex += (byte) dictionary[1].length;
                                        }
                                        break handle;
                                    default:
                                        break handle;
                                }
                                openScreen(28);
                                break;
                            default:
                                // Menu screens. The request screen ignores keys; its deadline
                                // still fires below.
                                if (screen == 26) {
                                    action = 0;
                                }
                                // An expired deadline acts as select, which ends the splash
                                // screens and the request wait.
                                if (deadline > 0L && GameState.currentTime() > deadline) {
                                    deadline = 0L;
                                    action = -5;
                                }
                                // The left soft key acts as select on menus.
                                if (action == -6) {
                                    action = -5;
                                }
                                // A select during the slide-in only completes it.
                                if (action == -5 && slide > 0) {
                                    slide = 0;
                                    action = 0;
                                }
                                if (repeatDelay > 0) {
                                    repeatDelay--;
                                }
                                // key repeat while scrolling
                                if (action == 0 && scrolling && repeatDelay == 0 && screen != 19) {
                                    // A held left or up repeats as up, a held right or down as
                                    // down; screen 19 is left out.
                                    if ((keyState & 2) == 0 && (keyState & 8) == 0) {
                                        if ((keyState & 4) != 0 || (keyState & 0x10) != 0) {
                                            action = -2;
                                        }
                                    } else {
                                        action = -1;
                                    }
                                }
                                // On entry screens up and down step the character under the
                                // cursor; the action then also reaches the selection code below.
                                if (entering && action == -1) {
                                    adjustChar(1);
                                } else if (entering && action == -2) {
                                    adjustChar(-1);
                                }
                                // Left and right move the entry cursor, wrapping at both ends.
                                if (entering && action == -3) {
                                    cursorX--;
                                    if (cursorX < 0) {
                                        cursorX = (byte) (codes.length - 1);
                                    }
                                    adjustChar(0);
                                    break;
                                }
                                if (entering && action == -4 && screen != 20) {
                                    cursorX++;
                                    if (cursorX >= codes.length) {
                                        cursorX = 0;
                                    }
                                    adjustChar(0);
                                    break;
                                }
                                if (action != -1 && action != -3) {
                                    // Down or right selects the next item, wrapping to the first
                                    // except on scrolling text, where it stops at the last
                                    // position; the ranking screens wrap after the fifth item.
                                    if (screen != 19 && (action == -2 || action == -4)) {
                                        selection = selection >= itemCount - 1 ? scrolling ? selection : 0 : selection + 1;
                                        if (selection >= itemCount) {
                                            selection = itemCount - 1;
                                        }
                                        if (selection < 0) {
                                            selection = 0;
                                        }
                                        repeatDelay = 2;
                                        if ((screen == 19 || screen == 20) && selection >= 5) {
                                            selection = 0;
                                        }
                                        break;
                                    }
                                    if (action == -4 && screen == 19) {
                                        // Right on screen 19 opens the selected stored board when
                                        // its game number is set.
                                        if (GameState.rankingSeeds[selection] >= 0) {
                                            int index = selection;
                                            int count = 0;
                                            // count gets the number of non-zero mark bytes of the
                                            // stored board.
                                            if (mode == 0 ? index >= 0 && index < GameState.globalBoards.length : index >= 0 && index < GameState.friendBoards.length) {
                                                for (int j = 49; j < 98; j++) {
                                                    if (mode == 0) {
                                                        if (GameState.globalBoards[index][j] != 0) {
                                                            count++;
                                                        }
                                                    } else if (GameState.friendBoards[index][j] != 0) {
                                                        count++;
                                                    }
                                                }

                                                if (mode == 0) {
                                                    jokerRow = GameState.globalJokerRows[index];
                                                    jokerCol = GameState.globalJokerCols[index];
                                                } else {
                                                    jokerRow = GameState.friendJokerRows[index];
                                                    jokerCol = GameState.friendJokerCols[index];
                                                }
                                                // Saved board has no marks yet: score it once and store the result
                                                if (count == 0) {
                                                    for (int j = 0; j < 7; j++) {
                                                        for (int k = 0; k < 7; k++) {
                                                            if (mode == 0) {
                                                                board[j][k] = GameState.globalBoards[index][j * 7 + k];
                                                            } else {
                                                                board[j][k] = GameState.friendBoards[index][j * 7 + k];
                                                            }
                                                        }
                                                    }
                                                    for (int j = 0; j < 7; j++) {
                                                        for (int k = 0; k < 7; k++) {
                                                            scoreCell(j, k);
                                                        }
                                                    }
                                                    rebuildMarks();

                                                    if (mode == 0) {
                                                        GameState.globalBoards[index] = encodeBoard(board, marks);
                                                    } else {
                                                        GameState.friendBoards[index] = encodeBoard(board, marks);
                                                    }
                                                    GameState.persist(true);
                                                }
                                            }

                                            if (mode == 0) {
                                                // loadingSaved makes loadBoard rescore the board
                                                // instead of reading its marks.
                                                loadingSaved = true;
                                                loadBoard(GameState.globalScores[selection], GameState.globalWords[selection], GameState.rankingSeeds[selection], GameState.globalBoards[selection]);
                                            } else {
                                                loadingSaved = true;
                                                loadBoard(GameState.friendScores[selection], GameState.friendWords[selection], GameState.rankingSeeds[selection], GameState.friendBoards[selection]);
                                            }
                                            openScreen(34);
                                        }
                                        break;
                                    }
                                    if (action == -2 && screen == 19) {
                                        selection = selection >= itemCount - 1 ? scrolling ? selection : 0 : selection + 1;
                                        if (selection >= itemCount) {
                                            selection = itemCount - 1;
                                        }
                                        if (selection < 0) {
                                            selection = 0;
                                        }
                                        repeatDelay = 2;
                                        if ((screen == 19 || screen == 20) && selection >= 5) {
                                            selection = 0;
                                        }
                                        break;
                                    }
                                    // Select, handled per screen.
                                    if (action == -5) {
                                        switch (screen) {
                                            case 0:
                                                icons[0] = null;
                                                System.gc();
                                                if (icons[4] != null) {
                                                    // Shift the layout so the board image is centered
                                                    int dx = screenWidth - getIconWidth(4) >> 1;
                                                    int dy = screenHeight - getIconHeight(4) >> 1;
                                                    layout[4] += dy;
                                                    layout[5] += dx;
                                                    layout[6] += dy;
                                                    layout[7] += dx;
                                                    layout[8] += dy;
                                                    layout[9] += dx;
                                                    layout[10] += dy;
                                                    layout[13] += dx;
                                                    // Score bar heights are rescaled instead: y becomes
                                                    // H - (boardH - y) * H / boardH, so boardH 200, H
                                                    // 320 and y 180 give 288.
                                                    if (layout[14] >= 0) {
                                                        layout[14] = screenHeight - (getIconHeight(4) - layout[14]) * screenHeight / getIconHeight(4);
                                                    }
                                                    layout[15] += dx;
                                                    if (layout[16] >= 0) {
                                                        layout[16] = screenHeight - (getIconHeight(4) - layout[16]) * screenHeight / getIconHeight(4);
                                                    }
                                                }
                                                openScreen(1);
                                                break;
                                            case 1:
                                                bestScore = 0;
                                                // With no language chosen (language < 0), screen 3 is
                                                // opened for the choice with its right soft key set
                                                // to 18; openScreen(2) later sets it back to 7.
                                                if (GameState.language < 0) {
                                                    loadLanguage((byte) GameState.defaultLanguage);
                                                    screenTable[3][2] = 18;
                                                    openScreen(3);
                                                    break;
                                                }
                                                loadLanguage(GameState.language);
                                                openScreen(2);
                                                break;
                                            case 2:
                                                // Main menu positions open screens 13, 18, 3, 4, 8
                                                // and 38 in that order, whatever items the row
                                                // holds.
                                                switch (selection) {
                                                    case 0:
                                                        openScreen(13);
                                                        break;
                                                    case 1:
                                                        openScreen(18);
                                                        break;
                                                    case 2:
                                                        openScreen(3);
                                                        break;
                                                    case 3:
                                                        openScreen(4);
                                                        break;
                                                    case 4:
                                                        openScreen(8);
                                                        break;
                                                    case 5:
                                                        openScreen(38);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 3:
                                                if (selection == 0) {
                                                    // Item 0 switches the sound on or off.
                                                    setSound(++GameState.sound);
                                                }
                                                switch (screenTable[screen][3 + selection]) {
                                                    case 16:
                                                        openScreen(11);
                                                        break;
                                                    case 48:
                                                        openScreen(12);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 4:
                                                switch (selection) {
                                                    case 0:
                                                        openScreen(5);
                                                        break;
                                                    case 1:
                                                        openScreen(6);
                                                        break;
                                                    case 2:
                                                        openScreen(7);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 9:
                                                switch (selection) {
                                                    case 0:
                                                        // Quit confirmed: the music is stopped before the
                                                        // MIDlet quits.
                                                        requestTrack(-1, false);
                                                        stopTrack();
                                                        midlet.quit();
                                                        break;
                                                    case 1:
                                                        openScreen(2);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 10:
                                                switch (selection) {
                                                    case 0:
                                                        openScreen(returnScreen);
                                                        break;
                                                    case 1:
                                                        setSound(GameState.sound);
                                                        // If the score reached the lowest table entry, name
                                                        // entry (screen 17) opens for the entry marked 63.
                                                        // Otherwise screen 21 opens for a weekly game once a
                                                        // weekly seed is stored, and screen 1 when not.
                                                        if (bestScore >= GameState.recordScores[4]) {
                                                            for (int i = 0; i < 5; i++) {
                                                                if (GameState.recordNames[i][0] == 63) {
                                                                    rank = i;
                                                                    break;
                                                                }
                                                            }
                                                            openScreen(17);
                                                        } else if (weekly && GameState.weeklySeed >= 0) {
                                                            openScreen(21);
                                                        } else {
                                                            openScreen(1);
                                                        }
                                                        break;
                                                    case 2:
                                                        setSound(++GameState.sound);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // After the position, the item id at that position
                                                // may act too: 3 opens help, 48 the skins, 68 a new
                                                // random game.
                                                switch (screenTable[10][3 + selection]) {
                                                    case 3:
                                                        openScreen(4);
                                                        break;
                                                    case 48:
                                                        openScreen(12);
                                                        break;
                                                    case 68:
                                                        startGame(recordResult(GameState.nextRandom(10000)), true, false);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 11:
                                                // The chosen language is loaded and saved, then the
                                                // settings screen returns.
                                                loadLanguage((byte) selection);
                                                openScreen(3);
                                                break;
                                            case 12:
                                                // The chosen skin index is clamped, its image
                                                // decoded into icon 4 and the choice saved.
                                                if ((GameState.cursorX = (byte) selection) < 0 || GameState.cursorX >= skinCount) {
                                                    GameState.cursorX = 0;
                                                }
                                                loadImage(4, skins[GameState.cursorX]);
                                                GameState.persist(true);
                                                openScreen(prevScreen);
                                                break;
                                            case 13:
                                                switch (selection) {
                                                    case 0:
                                                        // Without GameState.online two items of this menu
                                                        // were removed at construction, so positions 0..2
                                                        // stand for the items otherwise at 2..4.
                                                        if (screen == 13 && !GameState.online) {
                                                            startGame(recordResult(GameState.nextRandom(10000)), true, false);
                                                            break handle;
                                                        }
                                                        openScreen(36);
                                                        break handle;
                                                    case 1:
                                                        if (screen == 13 && !GameState.online) {
                                                            openScreen(15);
                                                            break handle;
                                                        }
                                                        requestType = 0;
                                                        openScreen(26);
                                                        break handle;
                                                    case 2:
                                                        if (screen == 13 && !GameState.online) {
                                                            break;
                                                        }
                                                        startGame(recordResult(GameState.nextRandom(10000)), true, false);
                                                        break handle;
                                                    case 3:
                                                        openScreen(15);
                                                        break handle;
                                                    case 4:
                                                        break;
                                                    default:
                                                        break handle;
                                                }
                                                openScreen(16);
                                                break;
                                            case 14:
                                                // A stored record opens only when its game number is
                                                // set, i.e. not negative.
                                                if (GameState.recordSeeds[selection] >= 0) {
                                                    loadingSaved = false;
                                                    loadBoard(GameState.recordScores[selection], GameState.recordWords[selection], GameState.recordSeeds[selection], GameState.recordBoards[selection]);
                                                    openScreen(34);
                                                }
                                                break;
                                            case 15:
                                                // Replays a recent game number without pushing it
                                                // onto the list again.
                                                startGame(GameState.seeds[selection], false, false);
                                                break;
                                            case 16:
                                                // Starts the typed game number and records it.
                                                startGame(recordResult(number), false, false);
                                                break;
                                            case 17:
                                                if (isNameDone()) {
                                                    // The name goes into every record whose name starts
                                                    // with the 63 marker; a '?' becomes a space, and the
                                                    // codes are kept as the next default.
                                                    for (int i = 0; i < 5; i++) {
                                                        if (GameState.recordNames[i][0] == 63) {
                                                            for (int j = 0; j < 8; j++) {
                                                                GameState.recordNames[i][j] = (byte) (chars[j] == '?' ? ' ' : chars[j]);
                                                                savedBytes[j] = codes[j];
                                                            }
                                                        }
                                                    }
                                                    GameState.persist(true);
                                                    bestScore = 0;
                                                    if (weekly) {
                                                        openScreen(21);
                                                    } else {
                                                        openScreen(14);
                                                    }
                                                }
                                                break;
                                            case 18:
                                                mode = 0;
                                                // Puts back the global titles and left keys that
                                                // screens 19 and 20 swap for the friends ranking.
                                                for (int i = 0; i < screenTable.length; i++) {
                                                    if (screenTable[i][0] == 75 || screenTable[i][0] == 77) {
                                                        screenTable[i][1] = 72;
                                                        screenTable[i][0]--;
                                                    }
                                                }
                                                switch (selection) {
                                                    case 0:
                                                        openScreen(14);
                                                        break;
                                                    case 1:
                                                        requestType = 2;
                                                        openScreen(26);
                                                        break;
                                                    case 2:
                                                        requestType = 3;
                                                        openScreen(26);
                                                        break;
                                                    case 3:
                                                        openScreen(24);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 19:
                                                // Toggles between the global and friend ranking and
                                                // swaps the title (76 and 77) and left key (72 and
                                                // 73) in every row showing it.
                                                mode++;
                                                if (mode > 1) {
                                                    mode = 0;
                                                    for (int i = 0; i < screenTable.length; i++) {
                                                        if (screenTable[i][0] == 77) {
                                                            screenTable[i][1] = 72;
                                                            screenTable[i][0] = 76;
                                                        }
                                                    }
                                                } else {
                                                    for (int i = 0; i < screenTable.length; i++) {
                                                        if (screenTable[i][0] == 76) {
                                                            screenTable[i][1] = 73;
                                                            screenTable[i][0] = 77;
                                                        }
                                                    }
                                                }
                                                selection = 0;
                                                openScreen(19);
                                                break;
                                            case 20:
                                                // Same toggle for the weekly ranking, swapping
                                                // titles 74 and 75 with the left keys.
                                                mode++;
                                                if (mode > 1) {
                                                    mode = 0;
                                                    for (int i = 0; i < screenTable.length; i++) {
                                                        if (screenTable[i][0] == 75) {
                                                            screenTable[i][1] = 72;
                                                            screenTable[i][0] = 74;
                                                        }
                                                    }
                                                } else {
                                                    for (int i = 0; i < screenTable.length; i++) {
                                                        if (screenTable[i][0] == 74) {
                                                            screenTable[i][1] = 73;
                                                            screenTable[i][0] = 75;
                                                        }
                                                    }
                                                }
                                                selection = 0;
                                                openScreen(20);
                                                break;
                                            case 21:
                                                switch (selection) {
                                                    case 0:
                                                        requestType = 1;
                                                        openScreen(26);
                                                        break;
                                                    case 1:
                                                        openScreen(37);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 24:
                                            case 25:
                                                if (isNameDone()) {
                                                    // The typed name is kept and a request of kind 1
                                                    // starts.
                                                    for (int i = 0; i < savedBytes.length; i++) {
                                                        savedBytes[i] = codes[i];
                                                    }
                                                    requestType = 1;
                                                    openScreen(26);
                                                }
                                                break;
                                            case 26:
                                                openScreen(22);
                                                break;
                                            case 32:
                                                startGame(seed, fromMenu, weekly);
                                                break;
                                            case 33:
                                                startGame(recordResult(GameState.nextRandom(10000)), true, false);
                                                break;
                                            case 36:
                                                // The digit codes become the PIN characters: code 27
                                                // plus 21 is 48, the character 0, so codes 27..36
                                                // give 0..9. GameState.code is cleared before the
                                                // previous screen returns.
                                                for (int i = 0; i < savedBytes.length; i++) {
                                                    savedBytes[i] = codes[i];
                                                }
                                                pin = "";
                                                GameState.code = "";
                                                for (int i = 0; i < savedBytes.length; i++) {
                                                    pin = pin + (char) (codes[i] + 21);
                                                }
                                                openScreen(prevScreen);
                                                break;
                                            case 37:
                                                requestType = 4;
                                                openScreen(26);
                                                break;
                                            case 38:
                                                try {
                                                    // Hands the more-games link to the platform, then
                                                    // stops the music and quits; an exception skips the
                                                    // rest.
                                                    midlet.platformRequest(GameState.moreGamesUrl);
                                                    requestTrack(-1, false);
                                                    stopTrack();
                                                    midlet.quit();
                                                } catch (Throwable t) {
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (action == -7) {
                                        // Right soft key: back navigation. Most screens return to
                                        // a fixed parent, screens 12, 34 and 36 to the previous
                                        // one. Result screen 33, and 32 when the game did not
                                        // start from the menu, fall through to the end-of-game
                                        // flow below.
                                        switch (screen) {
                                            case 0:
                                            case 1:
                                            case 3:
                                            case 8:
                                            case 9:
                                            case 13:
                                            case 18:
                                            case 22:
                                            case 23:
                                            case 37:
                                            case 38:
                                                openScreen(2);
                                                break handle;
                                            case 2:
                                                openScreen(9);
                                                break handle;
                                            case 4:
                                                openScreen(fallbackScreen);
                                                break handle;
                                            case 5:
                                            case 6:
                                            case 7:
                                                openScreen(4);
                                                break handle;
                                            case 10:
                                                openScreen(returnScreen);
                                                break handle;
                                            case 11:
                                                openScreen(3);
                                                break handle;
                                            case 12:
                                                openScreen(prevScreen);
                                                break handle;
                                            case 14:
                                            case 19:
                                            case 20:
                                                openScreen(18);
                                                break handle;
                                            case 15:
                                            case 16:
                                            case 25:
                                                openScreen(13);
                                                break handle;
                                            case 24:
                                                openScreen(37);
                                                break handle;
                                            case 32:
                                                if (fromMenu) {
                                                    openScreen(33);
                                                    break handle;
                                                }
                                                break;
                                            case 33:
                                                break;
                                            case 34:
                                                openScreen(prevScreen);
                                                break handle;
                                            case 36:
                                                openScreen(prevScreen);
                                                break handle;
                                            default:
                                                break handle;
                                        }
                                        // End of a game: name entry opens if the session best
                                        // reaches the lowest record, else the weekly screen for
                                        // weekly games, otherwise screen 1.
                                        setSound(GameState.sound);
                                        if (bestScore >= GameState.recordScores[4]) {
                                            for (int i = 0; i < 5; i++) {
                                                if (GameState.recordNames[i][0] == 63) {
                                                    rank = i;
                                                    break;
                                                }
                                            }
                                            openScreen(17);
                                        } else if (weekly) {
                                            openScreen(21);
                                        } else {
                                            openScreen(1);
                                        }
                                    }
                                    break;
                                }
                                // Up or left selects the previous item, wrapping to the last
                                // except on scrolling text; the ranking screens stop at the fifth.
                                selection = selection <= 0 ? scrolling ? selection : itemCount - 1 : selection - 1;
                                if (selection < 0) {
                                    selection = 0;
                                }
                                repeatDelay = 2;
                                if ((screen == 19 || screen == 20) && selection >= 5) {
                                    selection = 4;
                                }
                                break;
                        }
                        action = 0;
                    }
                    // pause() sets both flags: the track is stopped here, and once a key ends the
                    // pause it is restarted according to the sound setting.
                    if (suspended) {
                        requestTrack(-1, false);
                        suspended = false;
                    }
                    if (resumePending) {
                        setSound(GameState.sound);
                        resumePending = false;
                    }
                    // A queued track starts at most once per 750 ms, or 1400 ms while track 8
                    // plays; a timestamp of 0 or less lets it start at once.
                    if (playRequested && (timestamp <= 0L || System.currentTimeMillis() - timestamp > (currentTrack == 8 ? 1400 : 750))) {
                        playTrack(requestedTrack, loopRequested);
                        requestedTrack = -1;
                        timestamp = System.currentTimeMillis();
                        playRequested = false;
                    }
                    repaint();
                    // serviceRepaints waits for the paint, so render runs before the loop sleeps.
                    serviceRepaints();

                    if (System.currentTimeMillis() - startTime > 2000L) {
                        startTime = System.currentTimeMillis();
                        frameCount = 0;
                    }
                    frameCount++;
                    resources.sleep(100L);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Static accessors give other classes the fields of a screen; the arrays are returned as they
     * are, so changes through them are seen here.
     */
    static char[] charsOf(GameScreen screen) {
        return screen.chars;
    }

    static String[] labelsOf(GameScreen screen) {
        return screen.labels;
    }

    static String pinOf(GameScreen screen) {
        return screen.pin;
    }

    static byte[][] boardOf(GameScreen screen) {
        return screen.board;
    }

    static byte[][] dictionaryOf(GameScreen screen) {
        return screen.dictionary;
    }

    static String weekSeedOf(GameScreen screen) {
        return screen.weekSeed;
    }

    /**
     * Returns its argument so the call can be used as a value.
     */
    static String setWeekSeed(GameScreen screen, String weekSeed) {
        screen.weekSeed = weekSeed;
        return weekSeed;
    }

}
