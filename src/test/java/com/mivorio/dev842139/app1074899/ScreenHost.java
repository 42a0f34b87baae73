/*
 * Holds the state that must live across a screen run: the services created so far, the intents
 * that only bind, and a start counter that keeps rising across all starts. The constructor must
 * run before the activity is built, because it clears statics left by earlier tests and sets up
 * the binders that the activity's bindService calls are answered with. runStartedServices then
 * drains the started-service list until it is empty, and advance moves the main looper's clock
 * between two such drains.
 */
package com.mivorio.dev842139.app1074899;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of running a screen under Robolectric, as Android would: it creates the
 * services a screen binds and hands their binders to bindService, and runs the services the
 * screen (or a service) starts: an IntentService in a new instance through onHandleIntent, any
 * other service in its one running instance through onStartCommand. MediaPlayer is the host's
 * shadow: every data source plays for TRACK_MILLIS.
 */
final class ScreenHost {

    /**
     * Length of every track, since every data source reports this duration.
     */
    static final int TRACK_MILLIS = 5000;
    static final String P = "com.mivorio.dev842139.app1074899.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. A service already here gets onStartCommand on this instance, even when
     * it is an IntentService.
     */
    final Map<String, Service> running = new HashMap<>();
    /**
     * FilterComparison compares action, data, type, component and categories but ignores extras,
     * so a bind intent with different extras still counts as bind-only.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * Counts up with every onStartCommand, so each start gets a new id.
     */
    private int startId;

    ScreenHost() throws Exception {
        ContentServer.shared();
        // Statics outlive a test: each host starts with no cache map and a LocalBroadcastManager
        // of its own application, so receivers of an earlier test get nothing.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the field cleared, the next getInstance call builds a new manager from the
        // application it is given.
        broadcasts.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Zero preparation delay, so a player is prepared as soon as the looper runs.
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // AudioService is bound with START, and PLAY is answered with the binder of the same
        // instance.
        audio = bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class),
                new Intent(P + "audio.action.PLAY", null, app, AudioService.class));
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /**
     * Creates the service and answers bindService for the bind intent and the other intents
     * with its binder. Robolectric also lists every bound intent as started: the bind intent is
     * left out when started services run, the others (start intents a screen may also bind
     * with) are run.
     */
    <T extends Service> T bind(Class<T> type, Intent bindIntent, Intent... intents) {
        bindOnly.add(new Intent.FilterComparison(bindIntent));
        T service = Robolectric.buildService(type).create().get();
        running.put(type.getName(), service);
        // Each intent gets whatever onBind returns for that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, type), service.onBind(bindIntent));
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
        return service;
    }

    /**
     * Runs every started service until none is left, and the main looper's work after each.
     */
    void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A bind intent that Robolectric also lists as started is skipped here, so the service
            // does not get an extra start.
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            Class<?> type = Class.forName(name);
            // An IntentService not yet running gets a fresh instance for each intent. It handles
            // the intent on this thread and is then destroyed.
            if (IntentService.class.isAssignableFrom(type) && !running.containsKey(name)) {
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                // getDeclaredMethod looks only at the class itself, so the service class must
                // declare onHandleIntent.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                controller.destroy();
            } else {
                Service service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                    running.put(name, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            }
            // Drains the main looper after each service, so any service started by posted work is
            // picked up by the same loop.
            idle();
        }
    }

    /**
     * Lets the main looper's clock run, so players prepare and progress is posted.
     */
    void advance(long millis) throws Exception {
        // Runs pending starts before the clock moves, and again afterwards for starts caused by
        // timers that became due.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        runStartedServices();
    }

    static void idle() {
        // Runs only tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
