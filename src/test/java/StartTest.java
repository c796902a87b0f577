import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSplashTitleThenMainMenuWithTheLanguageTexts() {
        Emulator emulator = Emulator.start();
        assertEquals(2, emulator.screen());
        assertEquals("Play", emulator.text(0));
        assertEquals("Exit", emulator.text(6));
        // the stored state was made on first start: five recent game numbers and the default table
        assertArrayEquals(new int[] {150, 130, 110, 90, 70}, (int[]) emulator.state("limits"));
        assertNotNull(emulator.get("dictionary"));
        assertTrue(((String) emulator.text(29)).contains("1.0.0"));
    }
}
