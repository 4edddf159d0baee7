/*
 * Starts the game in MicroEmulator, presses the right soft key at the menu, and checks that the
 * host releases the MIDlet and its game thread ends.
 */
package tennis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void theRightSoftKeyInTheMenuEndsTheMidlet()
    {
        Phone phone = new Phone();
        phone.awaitMenu(30000);
        phone.press(Phone.RIGHT_SOFT);
        Phone.await("the host takes the MIDlet back", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        Phone.await("the game's thread ends", 3000, () -> !phone.canvas.gameThread.isAlive());
        assertTrue(phone.canvas.quit);
        assertFalse(phone.canvas.inMenu);
    }
}
