/*
 * Creates the app's two services once per test and sets up Robolectric so that binding, started
 * services, AsyncTasks, storage and playback behave as they do on a device. A test creates one
 * AppHost, calls openAudioScreen, and then calls runServices after each action that starts a
 * service. idle drains the main looper, where posted callbacks and local broadcasts run.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part that Robolectric leaves out: it creates the services, hands their binders
 * to the connections that bind them, delivers each started service intent to its service, runs
 * background tasks in place, mounts the storage, and plays every media source as a one-second
 * track.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    MainActivity launcher;
    /**
     * Kept so tests can drive the audio screen's lifecycle, such as stopping and starting it
     * again.
     */
    ActivityController<Audio45698> audioController;
    /** Robolectric records a bind as a start too; these intents only ever bind. */
    private final Intent[] bindOnly;

    AppHost() throws Exception {
        // The support library keeps static state that outlives a test: FileProvider's roots, while
        // each test has its own files folder, and LocalBroadcastManager with the receivers that
        // the last test's screens and services registered.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Clearing the singleton makes the next getInstance build a new manager with no receivers.
        broadcasts.set(null, null);
        // AsyncTask background work then runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A bundled asset's descriptor is told apart by where the asset starts in the package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // Every data source reports a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The services are created before the bindings below because each binding passes the
        // binder from the service's own onBind.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // filterEquals compares action, data, type, component and categories but not extras, so
        // every started intent of these shapes is skipped.
        bindOnly = new Intent[] { new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new Intent(app, AudioCacheService.class) };
        ShadowApplication shadow = shadowOf(app);
        ComponentName audio = new ComponentName(app, AudioService.class);
        // ACTION_START and ACTION_PLAY both bind to the same service, but only ACTION_START is
        // bind-only, so a started ACTION_PLAY is still delivered.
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
        // A delivery can start more services, and idling in between lets their main-thread
        // follow-ups run. The loop ends only when nothing more is queued.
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
            // The two long-lived services get each intent directly, so their state carries over
            // between calls.
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            // Any other component is treated as an IntentService and run through create, handle
            // and destroy on a new instance. A class that is not one makes asSubclass throw
            // ClassCastException.
            Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
        }
    }

    /**
     * Opens the audio screen from the launcher, as a tap on its entry does, and delivers the
     * services that it starts.
     */
    Audio45698 openAudioScreen() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The launcher's content view holds the entry list as its first child.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        // The tap only records the started activity intent, so the screen is built here from that
        // intent and taken through setup.
        audioController = Robolectric.buildActivity(Audio45698.class, shadowOf(launcher).getNextStartedActivity()).setup();
        runServices();
        return audioController.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
