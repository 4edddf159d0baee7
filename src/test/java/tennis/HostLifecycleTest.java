/*
 * Calls the MIDlet's lifecycle methods directly: after pauseApp the emulator still reports it as
 * current, and after destroyApp it no longer does.
 */
package tennis;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostLifecycleTest
{
    @Test
    public void pauseKeepsTheMidletAndDestroyHandsItBackToTheHost()
    {
        Phone phone = new Phone();
        phone.midlet.pauseApp();
        assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        phone.midlet.destroyApp(true);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
