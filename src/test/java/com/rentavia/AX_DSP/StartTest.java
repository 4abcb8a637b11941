/*
 * Checks the screen right after launch with no device connected: the connect screen's Scan and
 * Disconnect buttons and the navigation buttons are shown. Each navigation button then shows its
 * own screen and hides the others' controls.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startsOnTheConnectScreenAndNavigates() {
        assertEquals("SCAN", Text(R.id.buttonScan));
        assertEquals("DISCONNECT", Text(R.id.buttonDisconnect));
        assertTrue(Shown(R.id.buttonNavConfig) && Shown(R.id.buttonNavCrossover) && Shown(R.id.buttonNavEq));
        assertFalse(Shown(R.id.buttonIdentify));

        Click(R.id.buttonNavConfig);
        assertTrue(Shown(R.id.buttonIdentify));
        assertFalse(Shown(R.id.buttonScan));

        Click(R.id.buttonNavCrossover);
        // Nothing is connected, so no output is assigned and the notice shows.
        assertTrue(Shown(R.id.textNoOutputAssigned));
        Click(R.id.buttonNavEq);
        assertTrue(Shown(R.id.buttonEqChannel));
        Click(R.id.buttonNavConnect);
        assertTrue(Shown(R.id.buttonScan));
    }
}
