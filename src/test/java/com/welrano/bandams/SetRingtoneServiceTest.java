/*
 * Runs SetRingtoneService's intent handler directly on the test thread for one asset item and
 * records which local broadcasts it sends. set registers a receiver, builds the item, folder and
 * type extras, handles the intent, then idles the main looper so queued broadcasts arrive before
 * the checks. The tests check that an asset becomes the default only for the type asked, and that
 * a missing file gives an error and no default.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> received = new ArrayList<>();

    void set(String uri, int type) {
        IntentFilter filter = new IntentFilter("com.welrano.bandams.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.welrano.bandams.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the text after the last dot, so the two actions are recorded as
                // RINGTONE_SET and ERROR.
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_ITEM", new AudioItem(uri, "Tuning tone", "", AudioItem.Source.FILE));
        intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_FOLDER", "Audio623878/playlist_1");
        intent.putExtra("com.welrano.bandams.SetRingtoneService.RINGTONE_TYPE", type);
        // buildService only creates the service. onHandleIntent is called by hand so the work
        // finishes on this thread before set returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultRingtoneOrAlarm() {
        set("tone.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals("[RINGTONE_SET]", received.toString());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        // Setting the ringtone must leave the alarm default unset, so each type is written
        // separately.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));

        set("tone.wav", RingtoneManager.TYPE_ALARM);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void unreadableItemBroadcastsError() {
        set("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("[ERROR]", received.toString());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
