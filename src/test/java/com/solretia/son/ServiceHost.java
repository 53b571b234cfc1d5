/*
 * Tests make one host each, drive everything through runUntil or run, and call destroy last.
 * Services live in a map keyed by class name and are created on first lookup. The constructor
 * registers binders for the screens' known bind intents, so that bindService connects to those
 * same instances. runUntil drains Robolectric's started-service queue, skips the entries that only
 * record binds, and then advances the main looper.
 */
package com.solretia.son;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services for the screens under Robolectric, as the system would: a service is
 * created once, the screens' binds get its binder, and every intent started with startService
 * (or sent through a PendingIntent) reaches its onStartCommand; an IntentService handles it on
 * its own worker thread. Robolectric's MediaPlayer takes every source as a one-minute track that
 * prepares in 10 ms.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class name for the host's whole life; destroy empties the map.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /** Robolectric lists a bind among the started services: these intents are only bound. */
    private final List<Intent> bindOnly = new ArrayList<Intent>();
    /** A bind with an intent that was started as well (a row's PLAY) lists the same object twice. */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * Shared by all services and pre-incremented, so the first delivered start gets id 1.
     */
    private int startId;

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 10);
            }
        });
        // The binds the screens make: the cache service (the player binds it too, so it comes
        // first), the player's START (onStart) and PLAY (a row tap before the first bind has
        // connected).
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
        bindOnly.add(bindable(
                new Intent("com.solretia.son.audio.action.START", null, app, AudioService.class)));
        // PLAY is made bindable but is left out of bindOnly, because a PLAY intent can also be a
        // real start; the identity set in isBind tells the two apart.
        bindable(new Intent("com.solretia.son.audio.action.PLAY", null, app, AudioService.class));
    }

    private Intent bindable(Intent intent) {
        // Looking up the service here creates it if needed, so the constructor creates the cache
        // service first and the player second.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
        return intent;
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindOnly) {
            // filterEquals ignores extras, so any START intent to the player counts as a bind
            // whatever extras it carries.
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        // The first time an intent object is seen it is delivered as a start; add returns false
        // the second time the same object appears, which marks that entry as its bind. A tapped
        // row's PLAY, listed twice, is thus delivered once.
        return !delivered.add(intent);
    }

    /** The running service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        return (S) service(serviceClass.getName());
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs the service's onCreate before it is stored.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className))
                        .create().get();
            } catch (ClassNotFoundException e) {
                // Rethrown as an AssertionError so that callers need not declare the checked
                // exception.
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Runs the main looper, 10 ms of its clock a step, and hands the started intents to their
     * services until done holds; fails after 20 s.
     */
    void runUntil(String what, Callable<Boolean> done) throws Exception {
        // The 20 s limit is measured in wall-clock time, not on the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Every queued start is handed over before the looper advances, so services see
            // intents in the order they were started.
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                    intent = shadowOf(app).getNextStartedService()) {
                if (!isBind(intent)) {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                }
            }
            // Advances the looper's clock by 10 ms and runs the tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Sleeps 5 ms of real time so that worker threads, such as an IntentService's or the
            // HTTP server's, can make progress.
            Thread.sleep(5);
        }
    }

    /** Runs the main looper and the services for that long of the looper's clock. */
    void run(long millis) throws Exception {
        // Measured on the uptime clock that idleFor advances, so run(100) takes about ten 10 ms
        // steps.
        final long until = android.os.SystemClock.uptimeMillis() + millis;
        runUntil(millis + " ms", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return android.os.SystemClock.uptimeMillis() >= until;
            }
        });
    }

    /** Ends every service, as the system does when the app goes. */
    void destroy() {
        // The map is copied and cleared before the calls, so no lookup during an onDestroy gets a
        // service that is being destroyed; the order of the calls follows the map and is not
        // fixed.
        List<Service> running = new ArrayList<Service>(services.values());
        services.clear();
        for (Service service : running) {
            service.onDestroy();
        }
    }
}
