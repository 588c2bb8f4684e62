// Stand-in for the PDA scanner SDK (a device): the run feeds the trigger's scans through scan().
package com.obreno.pdasdk;

import android.content.Context;

/** Holds the registered callback; each scan fed while one is registered reaches it. */
public final class PdaUtil {
    private static ScanCallback callback;

    private PdaUtil() {
    }

    public static synchronized void register(Context context, ScanCallback scanCallback) {
        callback = scanCallback;
    }

    public static synchronized void unregister(Context context) {
        callback = null;
    }

    /** The scanner read {@code scanData}: delivered to the registered callback, dropped without one. */
    public static void scan(String scanData) {
        ScanCallback target;
        synchronized (PdaUtil.class) {
            target = callback;
        }
        if (target != null) target.onScanResult(scanData);
    }
}
