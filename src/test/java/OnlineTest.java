/*
 * Drives the game's online features end to end: each test but the last launches a local HTTP game
 * server on port 8088 as a separate Java process, starts the MIDlet in the emulator and steers it
 * with key presses, then checks the screens and fields it reaches against what the server returns
 * to direct requests or prints on its console. Other players are simulated through get, register
 * and save, which bypass the game. enterPin and rankings begin from the main menu, and stopServer
 * ends the process after each test so the port is free for the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

/** Jobs 15 to 21 against the game server's stand-in (stubs/GameServer.java) on loopback. */
public class OnlineTest {
    static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT,
            LEFT_SOFT = Emulator.LEFT_SOFT, RIGHT_SOFT = Emulator.RIGHT_SOFT;

    /**
     * Null in the test that runs without a server, which is why stopServer checks it.
     */
    private Process server;
    /**
     * Appended by the reader thread and read by the test thread, hence a synchronized
     * StringBuffer; it holds every console line after the first.
     */
    private final StringBuffer serverOutput = new StringBuffer();

    /** The stand-in as the README starts it, with weeks of the given length. */
    void startServer(int weekSeconds) throws Exception {
        // Uses the Java runtime that runs the tests, which can run the single source file
        // directly; the relative path means the tests must run from the project root.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/GameServer.java", "8088", "" + weekSeconds).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocking on the first line waits until the server is listening, since its main prints
        // only after start returns; with stderr merged, a compile error shows up here as the
        // assertion message.
        String first = out.readLine();
        assertTrue(first, first.startsWith("game server stand-in"));
        // Draining the rest on a daemon thread keeps the process from stalling on a full pipe
        // without holding the test JVM open.
        Thread reader = new Thread(() -> out.lines().forEach(line -> serverOutput.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for the process to end releases port 8088 before the next test binds it.
            server.waitFor();
        }
    }

    /** A request of another client, straight to the stand-in. */
    static String get(String request) throws Exception {
        // The server answers errors with status 200 and an "error|..." body, so callers see them
        // as text to assert on rather than as exceptions.
        try (InputStream in = new URL("http://127.0.0.1:8088/" + request).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String register(String pin) throws Exception {
        // A reply "ok|<code>" yields the code after the bar.
        return get("register.php?pin=" + pin).split("\\|")[1];
    }

    static void save(String code, int score, int words, String grid, int joker) throws Exception {
        // seed and limit are sent, but the server reads only dictionary, score, word, grid, code
        // and joker; a joker of -1 is stored and listed as -1, the same as no joker.
        assertEquals("ok", get("save_score.php?dictionary=EN&score=" + score + "&grid=" + URLEncoder.encode(grid, "UTF-8")
                + "&word=" + words + "&seed=1&code=" + code + "&limit=10&joker=" + joker));
    }

    /** From the main menu: Play, PIN, "120999" (up turns a 9 into 0), then back to the menu. */
    static void enterPin(Emulator emulator) {
        // Item 0 of the main menu opens the PIN screen, 36, whose six digits start as 9s.
        GameTest.play(emulator, 0);
        assertEquals(36, emulator.screen());
        assertEquals("999999", new String((char[]) emulator.get("chars")));
        // Two UPs take the first digit from 9 to 0 to 1; RIGHT and three UPs take the second from
        // 9 to 0, 1, 2.
        emulator.keys(UP, UP, RIGHT, UP, UP, UP);
        assertEquals("digits wrap from 9 to 0", "129999", new String((char[]) emulator.get("chars")));
        // Nine DOWNs take the third digit from 9 down through 8 to 0, giving 120999.
        emulator.keys(RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals("120999", new String((char[]) emulator.get("chars")));
        emulator.key(FIRE);
        assertEquals(13, emulator.screen());
        // Confirming stores only the PIN; the code stays empty until a later request registers it.
        assertEquals("", emulator.state("code"));
        emulator.key(RIGHT_SOFT);
    }

    /** Moves the highlight down to the item at that place and selects it. */
    static void choose(Emulator emulator, int item) {
        // Only DOWN is pressed, at most ten times so an unreachable item cannot loop forever; FIRE
        // then selects whatever is highlighted.
        for (int i = 0; i < 10 && (Integer) emulator.get("selection") != item; i++) {
            emulator.key(DOWN);
        }
        emulator.key(FIRE);
    }

    /** From the main menu, or with the right key from a ranking: Rankings, then that item. */
    static void rankings(Emulator emulator, int item, int screen) {
        // Screen 2 is the main menu, whose item 1 is Rankings; from a ranking, RIGHT_SOFT returns
        // to the rankings menu, screen 18.
        if (emulator.screen() == 2) {
            choose(emulator, 1);
        } else {
            emulator.key(RIGHT_SOFT);
        }
        assertEquals(18, emulator.screen());
        choose(emulator, item);
        // Gives the network reply up to ten seconds to bring up the screen passed, which without a
        // server is the error screen 22.
        emulator.waitFor(() -> emulator.screen() == screen, 10000);
    }

    /** A ranking row as drawn: position, name and score, with the padding folded. */
    static String row(Emulator emulator, int id) {
        // For example "2.222222", a run of spaces or NUL padding, and "50" becomes "2.222222 50".
        return emulator.text(id).replaceAll("[ \\x00]+", " ");
    }

    @Test
    public void pinRegistersWithTheNextRequestAndTheWeeklyGameStarts() throws Exception {
        startServer(3600);
        Emulator emulator = Emulator.start();
        // Choosing the weekly game, item 1, before any PIN leads to the PIN screen; two right soft
        // keys return to the main menu, where enterPin starts.
        GameTest.play(emulator, 1);
        assertEquals("no code and no PIN: the PIN comes first", 36, emulator.screen());
        emulator.key(RIGHT_SOFT);
        emulator.key(RIGHT_SOFT);
        enterPin(emulator);
        GameTest.play(emulator, 1);
        // This second try sends the first request, which registers with the stored PIN and then
        // opens the week's game, screen 29.
        emulator.waitFor(() -> emulator.screen() == 29, 10000);
        String code = (String) emulator.state("code");
        assertTrue(code.length() > 0);
        String seed = get("get_seed.php?code=" + code);
        // Another client asking with the same code must get the seed the game is playing;
        // substring(3) strips "ok|".
        assertEquals("ok|" + emulator.get("seed"), seed);
        assertEquals("the week's number is kept as a recent game", Integer.parseInt(seed.substring(3)), ((int[]) emulator.state("seeds"))[0]);
        assertEquals(true, emulator.get("weekly"));
    }

    @Test
    public void weeklyScoreIsSentPublishedAndSentAgainFromTheRankings() throws Exception {
        startServer(3600);
        Emulator emulator = Emulator.start();
        enterPin(emulator);
        GameTest.play(emulator, 1);
        emulator.waitFor(() -> emulator.screen() == 29, 10000);
        emulator.key(LEFT_SOFT);
        emulator.dropAll();
        emulator.frames(2);
        int score = (Integer) emulator.get("score");
        int words = (Integer) emulator.get("wordCount");
        int seed = (Integer) emulator.get("seed");
        emulator.key(RIGHT_SOFT);
        if (emulator.screen() == 17) { // a new high score is named first
            // UP, RIGHT, UP gives a name of two letters, the least the name screen accepts.
            emulator.keys(UP, RIGHT, UP, FIRE);
        }
        // Screen 21 offers to send the weekly score; FIRE sends it and 37 follows once the server
        // answers.
        assertEquals(21, emulator.screen());
        emulator.key(FIRE);
        emulator.waitFor(() -> emulator.screen() == 37, 10000);
        String code = (String) emulator.state("code");
        String table = get("get_data.php?dictionary=EN&code=" + code + "&prev=false&limit=10");
        // The reply's second line is the player's rank and score, here "1|score", and the player's
        // row ends with score, words, joker -1 and the PIN, which the server lists as the name.
        assertTrue(table, table.contains("\n1|" + score + "\n"));
        assertTrue(table, table.contains("|" + score + "|" + words + "|-1|120999\n"));

        emulator.key(LEFT_SOFT);
        // Leaving the confirmation publishes the score, which the server only prints, so the check
        // waits on its console output.
        emulator.waitFor(() -> emulator.screen() == 2, 10000);
        emulator.waitFor(() -> serverOutput.toString().contains("published"), 3000);
        assertTrue(serverOutput.toString(), serverOutput.toString().contains("published by 120999: I scored " + score
                + " points with " + words + " words in weekly game " + seed + "!"));

        // Rankings item 3 sends the weekly best again through screen 24.
        rankings(emulator, 3, 24);
        assertEquals("send your weekly best", 60, ((int[][]) emulator.get("screenTable"))[18][6]);
        emulator.keys(UP, RIGHT, UP, FIRE); // a name of two letters at least
        emulator.waitFor(() -> emulator.screen() == 37, 10000);
        // Sending the same score again keeps rank 1, as the server replaces a best only with a
        // higher score.
        assertTrue(get("get_data.php?dictionary=EN&code=" + code + "&prev=false&limit=10").contains("\n1|" + score + "\n"));

        // with no code stored, publishing registers first and then publishes
        Field text = emulator.midlet().getClass().getClassLoader().loadClass("GameState").getDeclaredField("code");
        // Loading through the MIDlet's class loader reaches the GameState class the running game
        // uses; the field is static, hence the null target.
        text.setAccessible(true);
        text.set(null, "");
        emulator.key(LEFT_SOFT);
        emulator.waitFor(() -> emulator.screen() == 2, 10000);
        // Two publications split the console text into three parts, so this waits for the second
        // one.
        emulator.waitFor(() -> serverOutput.toString().split("published by 120999").length == 3, 3000);
    }

    @Test
    public void thisWeeksRankingShowsGlobalAndFriendsAndThePlayersOwnRow() throws Exception {
        startServer(3600);
        // Two other players hold 120 and 50 this week, and the player has no score yet.
        save(register("111111"), 120, 9, "", -1);
        save(register("222222"), 50, 4, "", -1);
        Emulator emulator = Emulator.start();
        enterPin(emulator);
        rankings(emulator, 1, 20);
        assertEquals("the player has no score: -1 rows", 0, emulator.state("weekRank"));
        // Text 178, which shows the player's best and rank, is blank; global rows start at text
        // 179, so 222222 in second place is text 180.
        assertEquals(" ", emulator.text(178));
        assertEquals("2.222222 50", row(emulator, 180));
        // two rows: the global slots after them are cleared, and so are the empty friends' slots
        assertArrayEquals(new byte[16], ((byte[][]) emulator.state("globalNames"))[7]);
        assertArrayEquals(new byte[16], ((byte[][]) emulator.state("friendNames"))[5]);

        // Saving 130 under the game's own code puts the player first when the ranking is opened
        // again.
        save((String) emulator.state("code"), 130, 6, "", -1);
        rankings(emulator, 1, 20);
        assertEquals("1.120999 130", row(emulator, 179));
        assertEquals("2.111111 120", row(emulator, 180));
        assertEquals("3.222222 50", row(emulator, 181));
        assertEquals(1, emulator.state("weekRank"));
        // Text 178 alternates between the best score and the rank, so each is waited for in turn.
        emulator.waitFor(() -> emulator.text(178).equals("Best: 130"), 4000);
        emulator.waitFor(() -> emulator.text(178).equals("Rank: 1"), 4000);

        // LEFT_SOFT switches to the friends table, mode 1, with its own title; the server lists
        // there only the asking player's row, so 120999 comes first.
        emulator.key(LEFT_SOFT);
        assertEquals(1, emulator.get("mode"));
        assertEquals(75, ((int[][]) emulator.get("screenTable"))[20][0]);
        assertEquals("1.120999 130", row(emulator, 179));
        rankings(emulator, 1, 20);
        assertEquals("opened again: the global title", 74, ((int[][]) emulator.get("screenTable"))[20][0]);
    }

    @Test
    public void lastWeeksRankingOpensAListedBoardWithItsJoker() throws Exception {
        // A 20-second week lets the test cross into the next week within one run.
        int week = 20;
        startServer(week);
        Emulator emulator = Emulator.start();
        enterPin(emulator);
        // Opening last week's ranking sends the first request, which registers the player so that
        // the code is set for the save below.
        rankings(emulator, 2, 19);
        // Its 49 letters, A to Y then A to X, fill the 7 by 7 board.
        String grid = "ABCDEFGHIJKLMNOPQRSTUVWXYABCDEFGHIJKLMNOPQRSTUVWX";
        long millis = week * 1000L;
        // Waits until less than fifteen seconds of the week have passed, so the three saves land
        // in one week; at 16 s into a week it waits about four seconds for the next.
        emulator.waitFor(() -> System.currentTimeMillis() % millis < millis - 5000, millis); // both in one week
        long thisWeek = System.currentTimeMillis() / millis;
        save(register("333333"), 90, 7, grid, 9);
        save((String) emulator.state("code"), 60, 5, grid.toLowerCase(), 31);
        save(register("444444"), 30, 3, grid, -1);
        // Once a new week starts, these saves are read with prev=true as last week's.
        emulator.waitFor(() -> System.currentTimeMillis() / millis > thisWeek, millis + 1000);
        rankings(emulator, 2, 19);
        assertEquals("1.333333 90", row(emulator, 185));
        assertEquals("2.120999 60", row(emulator, 186));
        assertEquals(60, emulator.state("cursorX"));
        assertEquals(2, emulator.state("lastWeekRank"));

        // RIGHT opens the board of the highlighted first row, 333333's.
        emulator.key(RIGHT);
        assertEquals(34, emulator.screen());
        // position p of the grid is column p % 7 and row 6 - p / 7: the joker at 9 is column 2, row 5
        assertEquals('A', ((byte[][]) emulator.get("board"))[0][6]);
        assertEquals('J', ((byte[][]) emulator.get("board"))[2][5]);
        assertArrayEquals(new int[] {2, 5}, new int[] {(Integer) emulator.get("jokerCol"), (Integer) emulator.get("jokerRow")});
        // Back to the ranking, two DOWNs to the third row, 444444's, and RIGHT opens its board.
        emulator.keys(RIGHT_SOFT, DOWN, DOWN, RIGHT);
        assertEquals("a board without a joker has no mark", -1, emulator.get("jokerRow"));

        // Back again and LEFT_SOFT to the friends table, where only the player's own row is
        // listed.
        emulator.keys(RIGHT_SOFT, LEFT_SOFT);
        assertEquals(1, emulator.get("mode"));
        assertEquals("1.120999 60", row(emulator, 185));
        emulator.keys(UP, UP); // the switch leaves the third row selected
        assertEquals(0, emulator.get("selection"));
        emulator.key(RIGHT);
        assertEquals(34, emulator.screen());
        // the friend's joker at 31 is column 3, row 2
        assertEquals('G', ((byte[][]) emulator.get("board"))[3][2]);
        assertArrayEquals(new int[] {3, 2}, new int[] {(Integer) emulator.get("jokerCol"), (Integer) emulator.get("jokerRow")});
    }

    @Test
    public void withNoServerTheErrorScreenShows() {
        // No server is started, so the rankings request fails and screen 22 shows.
        Emulator emulator = Emulator.start();
        enterPin(emulator);
        rankings(emulator, 1, 22);
        assertEquals("Error", emulator.text(61));
        emulator.key(RIGHT_SOFT);
        // RIGHT_SOFT leaves the error screen for the main menu.
        assertEquals(2, emulator.screen());
    }
}
