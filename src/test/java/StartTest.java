/*
 * Starts the MIDlet and checks that the splash, title and main menu screens, 0, 1 and 2, show in
 * that order, then the menu's items and texts, and that the first start made the record store
 * "wow" holding the default scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 1: the MIDlet starts from its JAD in MicroEmulator. */
public class StartTest {
    @Test
    public void splashThenTitleThenTheMainMenuWithTheLanguageTextsAndAStoreMade() {
        Emulator emulator = Emulator.start();
        assertEquals(Arrays.asList(0, 1, 2), emulator.shown);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 80), GameTest.items(emulator, 2));
        assertEquals("Play", emulator.text(0));
        assertTrue(emulator.text(29).endsWith("Version 1.0.0" + emulator.text(45)));
        assertTrue(Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("wow"));
        // made on first start: the default records
        assertArrayEquals(new int[] {150, 130, 110, 90, 70}, (int[]) emulator.state("recordScores"));
    }
}
