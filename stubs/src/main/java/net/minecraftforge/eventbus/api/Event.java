// Stand-in for Forge 47 net.minecraftforge.eventbus.api.Event (base of every event, with cancel support).
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public Event() {
    }

    // Host-side: events that may be canceled override this to return true.
    public boolean isCancelable() {
        return false;
    }

    // Host-side: read after post.
    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: "
                    + getClass().getName());
        }
        canceled = cancel;
    }
}
