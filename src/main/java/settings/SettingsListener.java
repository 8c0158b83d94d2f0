/*
 * Namespace for the Callback interface through which settings changes reach their handler; the
 * outer class itself holds no state.
 */
package settings;

/**
 * Holds the callback a settings change is reported through.
 */
public class SettingsListener {

    public interface Callback {
        void onClose();

        /** Restarts downloads paused for want of a network. */
        void refreshTasks();

        /** Same, limited to the downloads of the saved paths. */
        void refreshTasksFromCache();

        void startPendingTasks();

        void onReloadRequested();
    }
}
