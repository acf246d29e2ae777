/*
 * Helpers for service tests: reset process-wide statics by reflection, run services through
 * Robolectric's create and startCommand lifecycle, pick intents off the shadow application's queue
 * of started services, and poll until background work reports done. Recorder registers on the
 * LocalBroadcastManager singleton, so restart must come before a Recorder is built in each test,
 * because restart discards the instance that earlier receivers were registered on. Waiting is
 * always done through await, which idles the main looper between checks so that posted work and
 * broadcast deliveries can run.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helpers: starts services as Android does and waits for their work. */
final class Host {
    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: no local broadcast receivers and no registered cache maps. */
    static void restart() throws Exception {
        // The names must match the declared static fields exactly; a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // The null target works only because the field is static; a final field would still reject
        // the write even after setAccessible.
        field.set(null, null);
    }

    static <T extends Service> T start(Class<T> cls, Intent intent) {
        // Every start uses flags 0 and start id 1, after running onCreate.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** Starts the next service that the app asked for, after checking its class. */
    static Service startNext(Class<? extends Service> cls) {
        // Takes the next queued intent off the list, so each call consumes one start.
        Intent intent = shadowOf(app()).getNextStartedService();
        // An empty queue or a start of another class fails the test, and fail throws, so start is
        // not reached.
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            fail("expected a start of " + cls.getSimpleName() + ", got " + intent);
        }
        return start(cls, intent);
    }

    /** Skips started services up to the next one of the class. */
    static Intent nextStarted(Class<? extends Service> cls) {
        Intent intent;
        // Intents of other classes are consumed and dropped on the way; null means the queue ran
        // out with no match.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds with a 10 ms sleep, roughly 20 s plus idle time, before the test
        // fails; the looper is idled before each check so that posted results are seen.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Records local broadcasts of the given actions. */
    static final class Recorder extends BroadcastReceiver {
        /**
         * Copy-on-write lets the test read and clear the list while receivers append, with no
         * ConcurrentModificationException during last's scan.
         */
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // A filter matches only when it holds every category of the intent, so this lets
            // broadcasts carrying the default category through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent last(String action) {
            // Scans from the end so the newest broadcast of the action wins.
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).getAction().equals(action)) {
                    return received.get(i);
                }
            }
            return null;
        }

        Intent awaitLast(String action) throws InterruptedException {
            // Fails the test through await's timeout if none arrives, and otherwise returns the
            // newest match at that moment.
            await(() -> last(action) != null);
            return last(action);
        }
    }
}
