package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part that Robolectric leaves out: it creates the services, hands their binders
 * to the connections that bind them, delivers each started service intent to its service, runs
 * background tasks in place, and plays every media source as a one-second track.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** Robolectric records a bind as a start too; these intents only ever bind. */
    private final Intent[] bindOnly;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        bindOnly = new Intent[] { new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new Intent(app, AudioCacheService.class) };
        ShadowApplication shadow = shadowOf(app);
        ComponentName audio = new ComponentName(app, AudioService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio, audioService.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), audio, audioService.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Delivers the service intents started so far, and those that they start in turn.
     */
    void runServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            idle();
        }
    }

    void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        for (Intent bound : bindOnly) {
            if (bound.filterEquals(intent)) {
                return;
            }
        }
        if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
