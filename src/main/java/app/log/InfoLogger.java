/*
 * Same as ErrorLogger but through zzk(); a null logger throws.
 */
package app.log;

import com.google.android.gms.measurement.internal.zzgi;

public final class InfoLogger {
    public final static void logInfo(zzgi logger, final String message) {
        logger.zzaz().zzk().zza(message);
    }
}
