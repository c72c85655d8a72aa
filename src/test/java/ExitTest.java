/*
 * Fires on menu row 6 and checks that the emulator's current MIDlet is no longer the started game.
 */
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends HostTest {

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        select(6);
        press(Canvas.FIRE);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
