/*
 * Narrows the process-wide PackageReceiver events to one package name and passes each matching
 * event to its own listeners. The monitor registers with PackageReceiver in its constructor. A
 * listener added later hears only events that arrive after it was added.
 */
package ashy.earl.common.util;

import android.content.Context;

import ashy.earl.common.packages.ObjectList;
import ashy.earl.common.packages.PackageReceiver;

/**
 * Watches one package through PackageReceiver and tells its listeners when that package is added,
 * replaced, removed or changed. The code passed on is the event's PackageReceiver.REASON_* value.
 */
public final class PackageMonitor {
    /**
     * The four reason flags are ORed into one mask for the PackageListener constructor.
     */
    private static final int EVENTS = PackageReceiver.REASON_ADDED | PackageReceiver.REASON_REPLACED
            | PackageReceiver.REASON_REMOVED | PackageReceiver.REASON_CHANGED;

    public interface Listener {
        void onPackageChanged(int code);
    }

    private final String packageName;
    private final ObjectList<Listener> listeners = new ObjectList<>();

    private final PackageReceiver.PackageListener receiverListener = new PackageReceiver.PackageListener(EVENTS) {
        @Override
        protected void onPackageEvent(PackageReceiver.PackageEvent event) {
            // packageName must not be null, since it is the receiver of this equals call.
            if (!packageName.equals(event.pkgName)) {
                return;
            }
            for (Listener listener : listeners) {
                listener.onPackageChanged(event.reason);
            }
        }
    };

    public PackageMonitor(Context context, String packageName) {
        this.packageName = packageName;
        PackageReceiver.getInstance(context).addListener(receiverListener);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }
}
