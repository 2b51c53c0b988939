/*
 * Sets up and drives one playlist screen per test. The subclass passes the activity's simple class
 * name and its asset folder, open builds that activity from the package's launch intent, and the
 * helpers click views, press options and context menu items, read texts and visibility, and wait
 * for background lookups. Each helper that acts calls host.run() before returning, so callers can
 * check results right away. The tests here run on every screen; those that check the player bar
 * skip it when the layout has no track title view.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

// The jobs that every playlist screen has, driven as a user drives them
public abstract class ScreenTestBase {
    /**
     * Simple name of the activity class in the app's package. It is used to launch the activity
     * and to build its title resource name and saved playlist file name.
     */
    final String screen;
    /**
     * Asset path holding the screen's files; the tag test opens tone.wav under it.
     */
    final String folder;
    Host host;
    /**
     * Tests that recreate the screen replace both controller's product and activity, since
     * recreate yields a new instance.
     */
    ActivityController<? extends AppCompatActivity> controller;
    AppCompatActivity activity;

    ScreenTestBase(String screen, String folder) {
        this.screen = screen;
        this.folder = folder;
    }

    @Before
    public void open() throws Exception {
        // A new Host is made for each test before the activity, because its app is needed to build
        // the launch intent.
        host = new Host();
        // The launch intent keeps its launcher action and category while setClassName retargets it
        // to the tested screen. If the package had no launch activity, the call would return null
        // and this line would throw.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                .setClassName(host.app, "com.welrano.bandams." + screen);
        // The class is loaded by name from the intent's component and cast to AppCompatActivity.
        // Robolectric's setup then drives it through create, start, post-create, resume and
        // visible.
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class), launch).setup();
        activity = controller.get();
        host.run();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean shownIn(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * RecyclerView binds view holders only during layout, so the list is measured and laid out at
     * a fixed 480 by 2000 first. A position with no laid-out holder makes
     * findViewHolderForAdapterPosition return null, and reading itemView then throws.
     */
    View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    // Long-presses a row: the item of a context menu group, or null when the menu lacks it
    MenuItem contextItem(int position, int group) {
        // The row's own createContextMenu fills a fresh builder, so the result reflects the menu
        // as the screen would build it now. When several items share the group, only the first is
        // returned.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    void select(int position, int group) throws Exception {
        // Whatever contextItem returns, null included, is handed to the activity's handler
        // unchanged.
        activity.onContextItemSelected(contextItem(position, group));
        host.run();
    }

    // Waits for a lookup in the background and the dialog it opens
    Dialog awaitDialog() throws Exception {
        // Keeps waiting while there is no dialog or the latest one is a progress dialog, sleeping
        // 10 ms and then running main looper tasks so a result posted from a worker thread can
        // open its dialog. After 300 tries, about three seconds, it returns the latest dialog
        // anyway, which may be null or still the progress dialog.
        for (int i = 0; i < 300 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsExpandedPlaylistAndSavesIt() {
        // The title is looked up by name, the screen name plus _activity_title. If that resource
        // is missing, getIdentifier gives 0 and getString then throws.
        int title = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle());
        // Screens without a track title view have no player bar, so those checks are skipped
        // there.
        if (activity.findViewById(R.id.track_title) != null) {
            assertEquals("No track", text(R.id.track_title));
            assertTrue(shown(R.id.play) && shown(R.id.next) && shown(R.id.seekbar));
        }
        // The loaded playlist must have five items with Episode 1 at position 4, and it must be
        // saved to a JSON file in app storage named after the screen.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 1", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
        assertTrue(activity.getFileStreamPath(screen + "_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        row(0).performClick();
        host.run();
        // Playback state is read from AudioService itself, obtained through host, so it is checked
        // even on screens without player views.
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Tuning tone", service.getCurrentItem().title);
        if (activity.findViewById(R.id.track_title) == null)
            return;
        assertEquals("Tuning tone", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(activity.getString(R.string.track_playing), ((TextView) row(0).findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpanded() throws Exception {
        // Clicks without host.run(), so the expanded spinner can be seen while the refresh is
        // pending. Running the host afterwards collapses it once the list is loaded again.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsStreamStatisticsAndFileTags() throws Exception {
        // Group 6 asks for track info. Row 2 is the live stream, whose dialog carries the title
        // and a bitrate line from the stream statistics.
        select(2, 6);
        Dialog info = awaitDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith("Live radio"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Bitrate: 64 kbit/s"));
        info.dismiss();

        // Robolectric keys shadow metadata by data source, so the artist is registered for this
        // asset's exact descriptor, offset and length. A lookup using another offset or length
        // finds no tags.
        AssetFileDescriptor asset = activity.getAssets().openFd(folder + "/tone.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        asset.close();
        select(0, 6);
        assertEquals("The Band", ((TextView) awaitDialog().findViewById(R.id.artist_text)).getText().toString());

        // a file without tags: the waiting dialog closes and the title alone is shown
        select(1, 6);
        Dialog untagged = awaitDialog();
        // Passes only if a real info dialog is showing, which shows the waiting dialog was
        // replaced rather than left open.
        assertTrue(untagged.isShowing() && !(untagged instanceof ProgressDialog));
        assertFalse(shownIn(untagged, R.id.artist_text));
    }

}
