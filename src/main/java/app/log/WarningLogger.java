/*
 * Passes a message through logger.zzaz().zzj().zza(); a null logger throws NullPointerException.
 */
package app.log;

import com.google.android.gms.measurement.internal.zzgi;

public final class WarningLogger {
    public final static void logWarning(zzgi logger, final String message) {
        logger.zzaz().zzj().zza(message);
    }
}
