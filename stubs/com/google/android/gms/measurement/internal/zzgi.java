// Stand-in for Play services measurement's internal logger (not served): zzaz() gives its log,
// whose zzd()/zzj()/zzk() give the error, warning and info levels; zza(message) writes the message
// to the Android log at that level.
package com.google.android.gms.measurement.internal;

import android.util.Log;

public class zzgi {
    private final Logs logs = new Logs();

    public Logs zzaz() {
        return logs;
    }

    public static final class Logs {
        private final Level error = new Level(Log.ERROR);
        private final Level warning = new Level(Log.WARN);
        private final Level info = new Level(Log.INFO);

        public Level zzd() {
            return error;
        }

        public Level zzj() {
            return warning;
        }

        public Level zzk() {
            return info;
        }
    }

    public static final class Level {
        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        public void zza(String message) {
            Log.println(priority, "FA", message);
        }
    }
}
