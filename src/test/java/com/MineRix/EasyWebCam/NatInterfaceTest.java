/*
 * Expects NatInterface.loadNativeLibrary to return false, not throw, when run outside Robolectric.
 */
package com.MineRix.EasyWebCam;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Runs on the plain JVM, where libEasyWebCam cannot be found. */
public class NatInterfaceTest {
    @Test
    public void missingNativeLibraryGivesFalse() {
        assertFalse(NatInterface.loadNativeLibrary());
    }
}
