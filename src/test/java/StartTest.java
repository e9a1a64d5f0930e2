import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, its canvas runs frames and the first screen shows. */
public class StartTest
{
    @Test
    public void startsRunsFramesAndShowsTheFirstScreen()
    {
        Phone.start();
        // Waits up to 20 s for gameState 1.
        Phone.until(() -> Phone.i("MeteosCanvas", "gameState") == 1, 20000);
        assertTrue(Phone.get("GloftMTOS", "game") != null);
        int ticks = Phone.i("MeteosCanvas", "tickCount");
        Phone.frames(5);
        // Each frame must add at least one tick.
        assertTrue(Phone.i("MeteosCanvas", "tickCount") >= ticks + 5);
        // the boot splash (screen 0) is current, its screens loaded by loadAll(1)
        assertEquals(0, Phone.i("Widget", "currentScreen"));
    }
}
