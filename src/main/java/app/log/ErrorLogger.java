/*
 * Passes a message through logger.zzaz().zzd().zza(); a null logger throws NullPointerException.
 */
package app.log;

import com.google.android.gms.measurement.internal.zzgi;

public final class ErrorLogger {
    public final static void logError(zzgi logger, final String message) {
        logger.zzaz().zzd().zza(message);
    }
}
