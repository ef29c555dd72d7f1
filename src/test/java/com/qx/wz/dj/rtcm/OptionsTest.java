/*
 * Checks Options.Builder: a full build keeps the context and dss, a blank dss fails at the setter,
 * and a build without a context fails.
 */
package com.qx.wz.dj.rtcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Test
    public void builderBuildsAndRefusesBlankDssAndMissingContext() {
        Options options = new Options.Builder()
                .context(RuntimeEnvironment.getApplication())
                .dsk("dsk").dss("dss").deviceId("id").deviceType("type")
                .build();
        assertNotNull(options.getContext());
        assertEquals("dss", options.getDss());
        try {
            // The failure comes from dss itself, before build is reached, with the message "dss is
            // blank".
            new Options.Builder().dss(" ");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("dss is blank", e.getMessage());
        }
        try {
            // Every field except context is set here, so the NullPointerException can only come
            // from the context check.
            new Options.Builder().dsk("dsk").dss("dss").deviceId("id").deviceType("type").build();
            fail();
        } catch (NullPointerException e) {
            assertEquals("context == null", e.getMessage());
        }
    }
}
