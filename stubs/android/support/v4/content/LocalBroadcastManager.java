// Stand-in for the support-library LocalBroadcastManager, written on platform Handler and IntentFilter.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts. Receivers are matched when sendBroadcast is called and are called later
 * on the main thread, with the application context. Safe to use from any thread.
 */
public final class LocalBroadcastManager {

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean active = true;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** One manager per application context; a new application context gets a fresh one. */
    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (LOCK) {
            // Unlike the library, which keeps its first manager for good, here another application
            // context replaces the manager and its receivers.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Removes every filter of the receiver; broadcasts already sent but not delivered are dropped. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.receiver == receiver) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    /** Returns true if at least one receiver matched; delivery happens later on the main thread. */
    public boolean sendBroadcast(final Intent intent) {
        String action = intent.getAction();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (alreadyMatched(matched, r.receiver)) {
                    continue;
                }
                int match = r.filter.match(action, type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    matched.add(r);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration r : matched) {
                    if (r.active) {
                        r.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }

    private static boolean alreadyMatched(List<Registration> matched, BroadcastReceiver receiver) {
        for (Registration r : matched) {
            if (r.receiver == receiver) {
                return true;
            }
        }
        return false;
    }
}
