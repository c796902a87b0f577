/*
 * Drives the packaged game through Emulator: each test starts it with empty record stores at the
 * main menu, presses keys as a player would, then checks game fields read by reflection and pixels
 * of the painted screen. play and playNumber walk from the main menu into a game, and endGame
 * walks back. The last two tests call wordMask and bestSplit directly instead of playing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 2, 3, 6, 7 and 8, and the word rules they rest on. */
public class GameTest {
    static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT,
            RIGHT = Emulator.RIGHT, LEFT_SOFT = Emulator.LEFT_SOFT, RIGHT_SOFT = Emulator.RIGHT_SOFT;

    /**
     * Copies each column, so a snapshot taken before a move does not follow later changes to the
     * game's array; only columns 0 to 6 are copied.
     */
    static byte[][] board(Emulator emulator) {
        byte[][] board = (byte[][]) emulator.get("board");
        byte[][] copy = new byte[7][];
        for (int col = 0; col < 7; col++) {
            copy[col] = board[col].clone();
        }
        return copy;
    }

    /**
     * A new array holding the first 48 bytes of the letter sequence, the size of the deck in
     * dict.txt, so it holds one whole deal.
     */
    static byte[] deck(Emulator emulator) {
        return Arrays.copyOf((byte[]) emulator.get("sequence"), 48);
    }

    /** Main menu, Play, then the item at that place of the Play menu. */
    static void play(Emulator emulator, int item) {
        emulator.key(FIRE);
        for (int i = 0; i < item; i++) {
            emulator.key(DOWN);
        }
        emulator.key(FIRE);
    }

    /** From the main menu: Play, game by number, four digits typed with up and right, select. */
    static void playNumber(Emulator emulator, String digits) {
        // Item 4 of the Play menu is game by number, screen 16. Each digit is UP pressed that many
        // times, then RIGHT, so "0042" is RIGHT, RIGHT, four UPs and RIGHT, two UPs and RIGHT.
        play(emulator, 4);
        assertEquals(16, emulator.screen());
        for (char digit : digits.toCharArray()) {
            for (int i = 0; i < digit - '0'; i++) {
                emulator.key(UP);
            }
            emulator.key(RIGHT);
        }
        emulator.key(FIRE);
        assertEquals(29, emulator.screen());
    }

    /** Pause menu, end game: without a record, back to the main menu through the title. */
    static void endGame(Emulator emulator) {
        // DOWN then FIRE takes the pause menu's second item; the wait is long because the way back
        // to screen 2 passes through the title.
        emulator.keys(RIGHT_SOFT, DOWN, FIRE);
        emulator.waitFor(() -> emulator.screen() == 2, 6000);
    }

    @Test
    public void randomGameRearrangesDropsScoresAndEnds() {
        Emulator emulator = Emulator.start();
        play(emulator, 2);
        assertEquals(29, emulator.screen());
        byte[][] before = board(emulator);
        // the cursor starts at column 3, row 3; pick column 1, row 0, then column 2, row 0
        emulator.keys(LEFT, LEFT, DOWN, DOWN, DOWN, FIRE);
        // Screen 31 means a letter is picked; RIGHT and FIRE swap it with cell (2,0), so the two
        // cells trade letters and the game returns to screen 29.
        assertEquals(31, emulator.screen());
        emulator.keys(RIGHT, FIRE);
        assertEquals(29, emulator.screen());
        assertEquals(before[2][0], board(emulator)[1][0]);
        assertEquals(before[1][0], board(emulator)[2][0]);

        emulator.key(LEFT_SOFT);
        assertEquals(28, emulator.screen());
        emulator.dropAll();
        emulator.frames(2);
        int words = 0;
        int score = 0;
        // Slots 4 to 6 of each entry hold the lengths of up to three words on one line, or 0. Each
        // word scores its length squared, so CAT and DOGS add two words and 9 + 16 = 25.
        int[][] cells = (int[][]) emulator.get("cells");
        for (int[] line : cells) {
            for (int w = 4; w < 7; w++) {
                words += line[w] > 0 ? 1 : 0;
                score += line[w] * line[w];
            }
        }
        assertTrue(words > 0);
        assertEquals(words, emulator.get("wordCount"));
        assertEquals(score, emulator.get("score"));
        assertTrue("bars under the words", hasColour(emulator, 0xE5564B));
    }

    static boolean hasColour(Emulator emulator, int rgb) {
        for (int y = 0; y < 220; y++) {
            for (int x = 0; x < 176; x++) {
                if ((emulator.picture().getRGB(x, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void jokerLetterIsInsertedOnceAndItsCellMarked() {
        Emulator emulator = Emulator.start();
        play(emulator, 2);
        emulator.keys(LEFT_SOFT, UP);
        assertEquals(30, emulator.screen());
        // Entry 1 of the dictionary is the string of first letters BuildResources writes; RIGHT,
        // RIGHT, LEFT leaves the chooser on the second one.
        byte[] letters = ((byte[][]) emulator.get("dictionary"))[1];
        emulator.keys(RIGHT, RIGHT, LEFT);
        emulator.key(FIRE);
        assertEquals(28, emulator.screen());
        byte[] sequence = (byte[]) emulator.get("sequence");
        int next = (Byte) emulator.get("seqPos");
        assertEquals(letters[1], sequence[next]);

        emulator.settle();
        emulator.key(DOWN);
        int col = (Integer) emulator.get("jokerCol");
        int row = (Integer) emulator.get("jokerRow");
        assertEquals(letters[1], board(emulator)[col][row]);
        emulator.settle();
        emulator.frames(1);
        // The board starts at (25, 46) with 18-pixel cells and row 0 at the bottom, and +1 samples
        // just inside the cell; column 2, row 0 is pixel (62, 155).
        assertEquals("joker tile", 0xA07020, emulator.picture().getRGB(25 + 18 * col + 1, 46 + 18 * (6 - row) + 1) & 0xFFFFFF);

        emulator.key(UP);
        assertEquals("one joker a game", 28, emulator.screen());
    }

    @Test
    public void gameNumberDealsItsOwnDeckEveryTime() {
        Emulator emulator = Emulator.start();
        playNumber(emulator, "0042");
        assertEquals(42, emulator.get("seed"));
        assertEquals(42, ((int[]) emulator.state("seeds"))[0]);
        byte[] deck = deck(emulator);
        // Entry 2 of the dictionary is the 48-letter deck; equal sorted arrays show that the deal
        // uses each of its letters once, only reordered.
        byte[] sorted = deck.clone();
        Arrays.sort(sorted);
        byte[] letters = ((byte[][]) emulator.get("dictionary"))[2].clone();
        Arrays.sort(letters);
        assertArrayEquals("a shuffle of the dictionary's deck", letters, sorted);

        endGame(emulator);
        playNumber(emulator, "0043");
        assertNotEquals(Arrays.toString(deck), Arrays.toString(deck(emulator)));
        endGame(emulator);
        playNumber(emulator, "0042");
        assertArrayEquals(deck, deck(emulator));
    }

    @Test
    public void recentGamesReplayAGameNumber() {
        Emulator emulator = Emulator.start();
        playNumber(emulator, "0107");
        byte[] deck = deck(emulator);
        int[] recent = ((int[]) emulator.state("seeds")).clone();
        endGame(emulator);
        // Item 3 of the Play menu is recent games, screen 15, where text 190 shows the number with
        // four digits.
        play(emulator, 3);
        assertEquals(15, emulator.screen());
        assertEquals("0107", emulator.text(190));
        emulator.key(FIRE);
        assertEquals(29, emulator.screen());
        assertEquals(107, emulator.get("seed"));
        assertArrayEquals(deck, deck(emulator));
        assertArrayEquals("a replay is not listed again", recent, (int[]) emulator.state("seeds"));
    }

    @Test
    public void pauseMenuContinuesStartsANewGameAndEndsTheGame() {
        Emulator emulator = Emulator.start();
        play(emulator, 2);
        emulator.key(LEFT_SOFT);
        emulator.settle();
        int seqPos = (Byte) emulator.get("seqPos");
        emulator.key(RIGHT_SOFT);
        assertEquals(10, emulator.screen());
        // The pause menu, screen 10, as text ids: the first continues, the second ends the game as
        // endGame uses it, and the sixth starts a new game.
        assertEquals(Arrays.asList(18, 13, 15, 48, 3, 68), items(emulator, 10));
        emulator.key(FIRE);
        emulator.frames(3);
        assertEquals(28, emulator.screen());
        assertEquals("continue drops nothing", seqPos, (int) (Byte) emulator.get("seqPos"));

        int seed = (Integer) emulator.get("seed");
        // Five DOWNs reach the sixth item. The new seed goes to the head of seeds and the previous
        // game's seed moves to second place.
        emulator.keys(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(29, emulator.screen());
        assertEquals(emulator.get("seed"), ((int[]) emulator.state("seeds"))[0]);
        assertEquals(seed, ((int[]) emulator.state("seeds"))[1]);

        endGame(emulator);
        assertEquals(2, emulator.screen());
    }

    /** The items a menu screen shows, as ids. */
    static List<Integer> items(Emulator emulator, int screen) {
        // Item ids start at slot 3 of a screen's row. The count comes from the game's current
        // itemCount, so every caller passes the screen now shown.
        int[] row = ((int[][]) emulator.get("screenTable"))[screen];
        List<Integer> items = new ArrayList<>();
        for (int i = 3; i < 3 + (Integer) emulator.get("itemCount"); i++) {
            items.add(row[i]);
        }
        return items;
    }

    @Test
    public void wordsAlongALineComeFromTheDictionary() {
        Emulator emulator = Emulator.start();
        byte[] line = "CATDOGS".getBytes();
        // Bit n is set when an n-letter word starts at the given place, so DO, DOG and DOGS at 3
        // give 4 + 8 + 16 = 28.
        assertEquals("CAT", 1 << 3, mask(emulator, line, 0));
        assertEquals("AT", 1 << 2, mask(emulator, line, 1));
        assertEquals("DO, DOG and DOGS", 1 << 2 | 1 << 3 | 1 << 4, mask(emulator, line, 3));
        assertEquals("no word begins GS", 0, mask(emulator, line, 5));
        assertEquals("PLAN, PLANE, PLANET, PLANETS", 1 << 4 | 1 << 5 | 1 << 6 | 1 << 7, mask(emulator, "PLANETS".getBytes(), 0));
        assertEquals("an empty cell ends a word", 1 << 2, mask(emulator, new byte[] {'A', 'T', 0, 'E', 0, 0, 0}, 0));
    }

    static int mask(Emulator emulator, byte[] line, int start) {
        // A seven-letter word sets bit 7 and makes the byte negative, so & 0xFF turns PLANETS's
        // -16 back into 240. The third argument is the number of cells from start to the end.
        return (Byte) emulator.call("wordMask", line, start, line.length - start) & 0xFF;
    }

    @Test
    public void theBestSplitOfALineScoresTheSquaresOfItsWords() {
        Emulator emulator = Emulator.start();
        // The best split picks the words with the highest sum of squared lengths: CAT and DOGS
        // give 25, more than the 20 of AT and DOGS.
        assertEquals("CAT and DOGS beat AT and DOGS", 9 + 16, split(emulator, "CATDOGS"));
        int[] cells = ((int[][]) emulator.get("cells"))[0];
        // The chosen split is read back from the first entry of cells, with the words' places in
        // slots 0 and 1 and their lengths in slots 4 and 5.
        assertArrayEquals("CAT at 0, DOGS 3 further on", new int[] {0, 3, 3, 4}, new int[] {cells[0], cells[1], cells[4], cells[5]});
        assertEquals("one word of seven beats shorter ones", 49, split(emulator, "PLANETS"));
        assertEquals("three words", 4 + 4 + 9, split(emulator, "ATTOCAT"));
        assertEquals("no word", 0, split(emulator, "XQXQXQX"));
    }

    static int split(Emulator emulator, String text) {
        // Only starts 0 to 5 are filled: a start of 6 leaves one cell, too short for a word, so
        // masks[6] stays 0.
        byte[] masks = new byte[7];
        for (int v = 0; v <= 5; v++) {
            masks[v] = (Byte) emulator.call("wordMask", text.getBytes(), v, 7 - v);
        }
        return (Integer) emulator.call("bestSplit", masks, 0, -1);
    }
}
