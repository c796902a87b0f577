/*
 * Walks the game's menus through Emulator: each test starts at the main menu with empty record
 * stores, opens items by key, and checks screen numbers, item ids, texts, GameState fields and
 * painted pixels. Settings tests call restart, which keeps the record stores, to show that a
 * choice was stored. The last test calls the text layout methods directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 9 to 14 and 22: sound, skin, language, help and about, exit, pause, more games. */
public class MenuTest {
    static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN,
            LEFT_SOFT = Emulator.LEFT_SOFT, RIGHT_SOFT = Emulator.RIGHT_SOFT;

    /** From the main menu, the item at that place. */
    static void open(Emulator emulator, int item) {
        for (int i = 0; i < item; i++) {
            emulator.key(DOWN);
        }
        emulator.key(FIRE);
    }

    @Test
    public void soundOnAndOffSwitchesTheTextAndTheMusic() {
        Emulator emulator = Emulator.start();
        // Item 2 of the main menu is options, screen 3; its first item is the sound toggle, which
        // FIRE switches without leaving the screen.
        open(emulator, 2);
        assertEquals(3, emulator.screen());
        assertEquals(Arrays.asList(15, 48, 16), GameTest.items(emulator, 3));
        assertEquals("Sound: off", emulator.text(15));
        emulator.key(FIRE);
        // Sound on swaps the item's text id from 15 to 14 and starts track 1 in an MMAPI player.
        assertEquals(1, (int) (Byte) emulator.state("sound"));
        assertEquals(Arrays.asList(14, 48, 16), GameTest.items(emulator, 3));
        emulator.waitFor(() -> (Integer) emulator.get("currentTrack") == 1, 3000);
        assertTrue("the menus' tune is handed to the MMAPI player", emulator.get("player") != null);
        Player player = (Player) emulator.get("player");
        // The reference taken just before is used because stopTrack closes that player; playTrack
        // then starts the same track again and returns true.
        emulator.call("stopTrack");
        assertEquals("a stopped player is released", Player.CLOSED, player.getState());
        assertEquals("and the same track plays again", true, emulator.call("playTrack", 1, true));
        emulator.key(FIRE);
        assertEquals(0, (int) (Byte) emulator.state("sound"));
        assertEquals(Arrays.asList(15, 48, 16), GameTest.items(emulator, 3));
        emulator.waitFor(() -> (Integer) emulator.get("currentTrack") == -1, 3000);
        assertNull(emulator.get("player"));
    }

    @Test
    public void skinIsChosenAndKeptAfterARestart() {
        Emulator emulator = Emulator.start();
        open(emulator, 2);
        // Options item 1 opens the skins, screen 12; picking the second returns to options with
        // GameState.cursorX at 1.
        open(emulator, 1);
        assertEquals(12, emulator.screen());
        assertEquals(Arrays.asList(207, 208), GameTest.items(emulator, 12));
        open(emulator, 1);
        assertEquals(3, emulator.screen());
        assertEquals(1, emulator.state("cursorX"));

        // Unlike start, restart keeps the record stores, so the skin must come back from storage
        // to show in the board picture.
        emulator.restart();
        assertEquals(1, emulator.state("cursorX"));
        GameTest.play(emulator, 2);
        emulator.frames(2);
        assertEquals("the second skin's board picture", 0x5A1E32, emulator.picture().getRGB(10, 100) & 0xFFFFFF);
    }

    @Test
    public void languageIsChosenAndKeptAfterARestart() {
        Emulator emulator = Emulator.start();
        open(emulator, 2);
        // Options item 2 opens the languages, screen 11; the second choice changes the texts at
        // once and again after a restart.
        open(emulator, 2);
        assertEquals(11, emulator.screen());
        assertEquals(Arrays.asList(201, 202), GameTest.items(emulator, 11));
        open(emulator, 1);
        assertEquals(3, emulator.screen());
        assertEquals("Opzioni", emulator.text(2));

        emulator.restart();
        assertEquals("Gioca", emulator.text(0));
    }

    @Test
    public void helpTopicsScrollAndAboutShowsTheVersion() {
        Emulator emulator = Emulator.start();
        open(emulator, 3);
        assertEquals(4, emulator.screen());
        for (int topic = 0; topic < 3; topic++) {
            // back on the topics, the one just read stays selected
            open(emulator, topic == 0 ? 0 : 1);
            assertEquals(5 + topic, emulator.screen());
            emulator.frames(1);
            int lines = (Integer) emulator.get("scrollMax");
            assertTrue(lines > 1);
            if (lines > (Integer) emulator.get("visibleRows")) {
                emulator.key(DOWN);
                assertEquals("scrolled one line", 1, emulator.get("selection"));
            }
            emulator.key(RIGHT_SOFT);
            assertEquals(4, emulator.screen());
        }
        emulator.key(RIGHT_SOFT);
        assertEquals(2, emulator.screen());
        open(emulator, 1); // Help stays selected
        assertEquals(8, emulator.screen());
        // Text 29 is the about text; '|' breaks a line, as countLines shows, so an empty line
        // follows the version.
        assertTrue(emulator.text(29).contains("Version 1.0.0||"));
    }

    @Test
    public void exitSavesTheStateAndEnds() throws Exception {
        Emulator emulator = Emulator.start();
        // Loaded while the MIDlet runs: after exit midlet() is null, so state() could not find
        // GameState, and serialize is called through this class.
        Class<?> state = emulator.midlet().getClass().getClassLoader().loadClass("GameState");
        emulator.key(RIGHT_SOFT);
        assertEquals(9, emulator.screen());
        assertEquals("Exit the game?", emulator.text(20));
        ((int[]) emulator.state("seeds"))[0] = 1234; // a change that only the exit saves
        emulator.key(FIRE);
        emulator.waitFor(() -> emulator.midlet() == null, 3000);
        java.lang.reflect.Method serialize = state.getDeclaredMethod("serialize");
        serialize.setAccessible(true);
        // Record 1 of the store must hold exactly what serialize gives now, including the 1234
        // that the restart then reads back.
        byte[] stored = MIDletBridge.getRecordStoreManager().openRecordStore("wow", false).getRecord(1);
        assertArrayEquals((byte[]) serialize.invoke(null), stored);

        emulator.restart();
        assertEquals(1234, ((int[]) emulator.state("seeds"))[0]);
    }

    @Test
    public void pauseShowsItsScreenAndTheNextKeyOnlyResumes() {
        Emulator emulator = Emulator.start();
        GameTest.play(emulator, 2);
        byte row = (Byte) emulator.get("srcRow");
        // Called as the platform does when the MIDlet loses the screen; two frames later the game
        // is paused and paints the black pause screen.
        emulator.call("hideNotify");
        emulator.frames(2);
        assertEquals(true, emulator.get("paused"));
        assertEquals("the pause screen", 0, emulator.picture().getRGB(10, 100) & 0xFFFFFF);
        emulator.key(UP);
        emulator.frames(1);
        assertEquals(false, emulator.get("paused"));
        assertEquals(29, emulator.screen());
        assertEquals("the key that resumes does nothing else", row, emulator.get("srcRow"));
        emulator.key(UP);
        assertEquals(row + 1, (int) (Byte) emulator.get("srcRow"));
    }

    @Test
    public void moreGamesOpensTheLinkAndEnds() {
        Emulator emulator = Emulator.start();
        // The sixth main menu item, id 80, leads to screen 38. LEFT_SOFT there ends the MIDlet
        // after it passes the link from the JAD to platformRequest, which Emulator records.
        assertEquals(80, GameTest.items(emulator, 2).get(5).intValue());
        open(emulator, 5);
        assertEquals(38, emulator.screen());
        emulator.key(LEFT_SOFT);
        emulator.waitFor(() -> emulator.midlet() == null, 3000);
        assertEquals("http://127.0.0.1:8088/more_games.php", emulator.platformRequest);
    }

    @Test
    public void countLinesBreaksAtBarsAndBeforeTheWordThatOverflows() {
        Emulator emulator = Emulator.start();
        // countLines returns the line count and leaves each line's start and end in offsets. A '|'
        // breaks the line and is skipped, so "ab|cd|ef" gives (0,2), (3,5), (6,8).
        assertEquals(3, emulator.call("countLines", "ab|cd|ef", 1000));
        assertArrayEquals(new short[] {0, 2, 3, 5, 6, 8}, Arrays.copyOf((short[]) emulator.get("offsets"), 6));
        // A width that fits "aaaa bb" cannot take "aaaa bbbb", so the line breaks before the word
        // that overflows.
        int width = (Integer) emulator.call("measureText", "aaaa bb", -1, -1);
        assertEquals(2, emulator.call("countLines", "aaaa bbbb", width));
        assertArrayEquals("the space is dropped", new short[] {0, 4, 5, 9}, Arrays.copyOf((short[]) emulator.get("offsets"), 4));
        assertEquals(1, emulator.call("countLines", "aaaa bbbb", 1000));
        // With room for only five b's, the ten-letter word does not fit on a line by itself and is
        // cut into (2,7) and (7,12).
        width = (Integer) emulator.call("measureText", "bbbbb", -1, -1);
        assertEquals(3, emulator.call("countLines", "a bbbbbbbbbb", width));
        assertArrayEquals("a word wider than the line is cut", new short[] {0, 1, 2, 7, 7, 12},
                Arrays.copyOf((short[]) emulator.get("offsets"), 6));
    }
}
