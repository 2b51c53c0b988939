package com.welrano.bandams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the Android system's part under Robolectric: mounts the storage, gives the media player
 * the length of what it plays, creates the app's services, hands bound clients their binders
 * and delivers each started intent to its service.
 */
class Host {
    static String failingMedia;
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();

    Host() throws Exception {
        Content.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        failingMedia = null;
        // an asset is known by its place in the package, whichever descriptor opens it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // every track lasts a second; the failing one fails as soon as it starts
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (failingMedia != null && source.equals(DataSource.toDataSource(failingMedia)))
                info.scheduleErrorAtOffset(10, 1, -1004);
            return info;
        });
        bind(AudioService.class, "com.welrano.bandams.audio.action.START");
        bind(AudioService.class, "com.welrano.bandams.audio.action.PLAY");
        bind(AudioCacheService.class, "com.welrano.bandams.AudioCache.action.START");
    }

    void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<S>) t).create().get());
    }

    // Delivers the started intents, and those that they start, until the app is idle
    void run() throws Exception {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            quiet = 0;
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else
                service.onStartCommand(intent, 0, 1);
        }
    }
}
