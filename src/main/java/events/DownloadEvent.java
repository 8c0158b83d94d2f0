/*
 * Carries one integer event type; RxBus subscribers select it by class.
 */
package events;

/**
 * A download event posted on the RxBus. Type 3 asks the downloads list to reload.
 */
public class DownloadEvent {
    public int type;

    public DownloadEvent(int type) {
        this.type = type;
    }
}
