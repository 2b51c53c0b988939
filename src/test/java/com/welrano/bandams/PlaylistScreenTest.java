/*
 * Runs the same tests against four playlist screens, each paired with the asset folder its tracks
 * come from. The two parameters go to ScreenTestBase, which opens the named screen before each
 * test, so the inherited tests also run once per screen. The tests here cover the pause, next,
 * previous and stop controls, shuffle and repeat modes kept across a recreation, sharing, setting
 * a ringtone, context menu downloads, and pending track info and playback surviving a rotation.
 * Each test acts through the base class helpers and then reads views, toasts, dialogs, started
 * intents or system settings.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// The jobs of the full playlist screens, with their controls, menus and downloads
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest extends ScreenTestBase {
    /**
     * The name template uses only the first element, so each run is reported under the screen's
     * activity class name. Each row supplies the constructor's two arguments in order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The second element is the asset path that the base class keeps as folder; its tag test
        // opens tone.wav under that path.
        return Arrays.asList(new Object[][] {{"Audio623878", "Audio623878/playlist_1"}, {"Audio623879", "Audio623879/playlist_2"},
                {"Audio623883", "Audio623883/playlist_4"}, {"Audio623884", "Audio623884/playlist_5"}});
    }

    public PlaylistScreenTest(String screen, String folder) {
        super(screen, folder);
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        // Starting the first row gives the pause control something to act on.
        row(0).performClick();
        host.run();
        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // the paused time blinks, but not on a stopped screen
        controller.pause().stop();
        boolean timeShown = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(timeShown, shown(R.id.time_current));
        // Bringing the activity back to started and resumed makes the later clicks act on a live
        // screen.
        controller.start().resume();
        host.run();
        // Next from row 0 reaches the second track, Song, and previous returns to the first,
        // Tuning tone.
        click(R.id.next);
        assertEquals("Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tuning tone", text(R.id.track_title));
        // Stop from the options menu shows play again and resets the elapsed time to 0:00.
        menu(R.id.stop);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesChangeAndStay() throws Exception {
        // One press of each indicator from the initial state gives these two toasts; the menu then
        // switches repeat to all.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        // Recreating destroys the activity, so the checked items below pass only if the new
        // instance restores both modes. invalidateOptionsMenu and an idled looper rebuild the menu
        // before it is read.
        controller.recreate();
        activity = controller.get();
        host.run();
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        // Row 1 is the track titled Song. Share starts a send intent whose text is a fixed phrase,
        // the title and the track's address.
        row(1).performClick();
        host.run();
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Song http://localhost:8080/song.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Sets the write settings app op for this app's uid and package on the Robolectric shadow,
     * which is where the screen's permission check reads it.
     */
    void setCanWriteSettings(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneNeedsTheRights() throws Exception {
        // With the op errored, context group 1 on row 0 opens a dialog asking for the right.
        setCanWriteSettings(AppOpsManager.MODE_ERRORED);
        select(0, 1);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Once the op is allowed, storage is granted and a GSM phone type is set, the same
        // selection leaves a default ringtone URI stored.
        setCanWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        select(0, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void downloadCancelAndDeleteFromTheContextMenu() throws Exception {
        // After group 12 on row 1 is chosen, the row's menu no longer offers group 12. After group
        // 19 it must come back.
        select(1, 12);
        assertNull(contextItem(1, 12));
        select(1, 19);
        // Polls up to 300 times at 10 ms, about three seconds, because the menu may change some
        // time after the selection returns.
        for (int i = 0; i < 300 && contextItem(1, 12) == null; i++)
            Thread.sleep(10);
        assertNotNull(contextItem(1, 12));

        // Groups 12 and 13 on row 4 each start a service. The first started intent is skipped so
        // that the second, the cancel request, is checked, together with the episode's source URI
        // extra.
        activity.onContextItemSelected(contextItem(4, 12));
        activity.onContextItemSelected(contextItem(4, 13));
        shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.welrano.bandams.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals("http://localhost:8080/episode1.wav", cancel.getStringExtra("com.welrano.bandams.extra.FROM_URI"));
    }

    @Test
    public void trackInfoBeingFetchedSurvivesARotation() throws Exception {
        // lookups wait, so the one asked for is still pending when the screen is recreated
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // Group 6 on row 0 asks for the first track's info. With the paused executor, that lookup
        // is still queued when the screen is recreated.
        activity.onContextItemSelected(contextItem(0, 6));
        controller.recreate();
        activity = controller.get();
        // the system restores the waiting dialog, before the playlist has loaded
        activity.showDialog(3);
        host.run();
        // awaitDialog polls until a dialog other than the progress one is showing, and its title
        // must name the first track.
        assertEquals("Tuning tone", ((TextView) awaitDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void playbackSurvivesARotation() throws Exception {
        // Playback from row 0 is checked after recreate. The new activity must show the same
        // title, the pause control and all five playlist rows.
        row(0).performClick();
        host.run();
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals("Tuning tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
