/*
 * Status model for ad placements. Listeners receive StatusChange values that name the network, the
 * placement and the placement's new status.
 */
package com.nordanix.plugins.aads;

/**
 * A network that shows placements and tells its listeners how each one goes.
 */
public interface PlacementManager {

    enum Status {
        STARTED,
        PRELOADED,
        CLICKED,
        FINISHED,
        FAILED
    }

    interface ActivityListener {

        void onPlacementStatusChanged(StatusChange change);
    }

    /**
     * Immutable event. error is non-null only through the Throwable constructor, which always sets
     * FAILED. A FAILED change built with the status constructor has a null error.
     */
    class StatusChange {

        public final PlacementManager source;
        public final String placement;
        public final Status status;
        public final Throwable error;

        public StatusChange(PlacementManager source, String placement, Status status) {
            this(source, placement, status, null);
        }

        public StatusChange(PlacementManager source, String placement, Throwable error) {
            this(source, placement, Status.FAILED, error);
        }

        private StatusChange(PlacementManager source, String placement, Status status, Throwable error) {
            this.source = source;
            this.placement = placement;
            this.status = status;
            this.error = error;
        }
    }
}
