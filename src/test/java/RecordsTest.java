/*
 * Plays game 0001, whose score beats the lowest of the five default records, then names the new
 * record, finds it in the list, opens its saved board and checks that the scores, the listed row
 * and the board all survive a restart of the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 4 and 5: a high score is named, listed, its board viewed, and all kept in the store. */
public class RecordsTest {
    static final int FIRE = Emulator.FIRE, UP = Emulator.UP, DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT;

    @Test
    public void aHighScoreIsNamedListedViewedAndKeptAfterARestart() {
        Emulator emulator = Emulator.start();
        GameTest.playNumber(emulator, "0001"); // a game that beats the lowest default record, 70
        emulator.key(Emulator.LEFT_SOFT);
        emulator.dropAll();
        emulator.frames(2);
        int score = (Integer) emulator.get("score");
        int words = (Integer) emulator.get("wordCount");
        byte[][] board = GameTest.board(emulator);
        assertTrue(score > 70);
        // the score goes before the first record it beats, and the last record drops out
        List<Integer> table = new ArrayList<>(Arrays.asList(150, 130, 110, 90, 70));
        int rank = 0;
        while (table.get(rank) >= score) {
            rank++;
        }
        table.add(rank, score);
        assertEquals(table.subList(0, 5).toString(), Arrays.toString((int[]) emulator.state("recordScores")));

        emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(17, emulator.screen());
        emulator.key(FIRE);
        assertEquals("no name yet", 17, emulator.screen());
        // UP turns the blank first character into 'A'; a name of that one letter is refused.
        emulator.key(UP);
        emulator.key(FIRE);
        assertEquals("a name needs two letters", 17, emulator.screen());
        emulator.keys(RIGHT, DOWN);
        assertEquals("below the blank come the digits", '9', ((char[]) emulator.get("chars"))[1]);
        emulator.key(UP);
        assertEquals("above 9 comes the blank", ' ', ((char[]) emulator.get("chars"))[1]);
        emulator.keys(DOWN, FIRE);
        assertEquals(14, emulator.screen());
        // A two-digit score gets one more space than a three-digit one so the scores end in one
        // column, e.g. "4.A9", six spaces, then "  95".
        String row = (rank + 1) + ".A9      " + (score < 100 ? "  " : " ") + score;
        assertEquals(row, emulator.text(195 + rank));

        // Pressing DOWN rank times highlights the new record's row.
        for (int i = 0; i < rank; i++) {
            emulator.key(DOWN);
        }
        emulator.key(FIRE);
        assertEquals(34, emulator.screen());
        assertEquals("Game 0001", emulator.text(8) + emulator.get("seedText"));
        assertTrue(Arrays.deepEquals(board, GameTest.board(emulator)));
        emulator.frames(2);
        assertEquals(score, emulator.get("score"));
        assertEquals(words, emulator.get("wordCount"));
        assertTrue("its words' bars", GameTest.hasColour(emulator, 0xE5564B));

        emulator.restart();
        assertEquals(table.subList(0, 5).toString(), Arrays.toString((int[]) emulator.state("recordScores")));
        assertEquals(row, emulator.text(195 + rank));
        byte[] stored = ((byte[][]) emulator.state("recordBoards"))[rank];
        // The stored board holds 49 bytes column after column: bytes col*7 to col*7+6 are column
        // col.
        for (int col = 0; col < 7; col++) {
            assertArrayEquals(board[col], Arrays.copyOfRange(stored, col * 7, col * 7 + 7));
        }
    }
}
