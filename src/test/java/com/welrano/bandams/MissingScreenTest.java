/*
 * Runs the test once for each of the two screens listed, passing the screen id and its playlist
 * folder to the base class constructor.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

// The screens that only list, play and describe their tracks
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MissingScreenTest extends ScreenTestBase {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio623549", "Audio623549/playlist_6"}, {"Audio623881", "Audio623881/playlist_3"}});
    }

    public MissingScreenTest(String screen, String folder) {
        super(screen, folder);
    }

    @Test
    public void rowMenusOfferOnlyWhatTheScreenDoes() throws Exception {
        // Expects no context item for these coordinates, while the selection below must make
        // AudioService's current item "Song".
        assertNull(contextItem(1, 12));
        select(1, 14);
        assertEquals("Song", host.service(AudioService.class).getCurrentItem().title);
    }
}
