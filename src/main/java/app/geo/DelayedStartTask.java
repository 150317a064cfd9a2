/*
 * Settles the service some time after it was created: with no navigation and no watched job it
 * stops.
 */
package app.geo;

import com.fenvafen.biketourplanner.BackgroundTravelService;

public final class DelayedStartTask implements Runnable {
    public final BackgroundTravelService service;

    public DelayedStartTask(BackgroundTravelService service) { this.service = service; }

    @Override
    public void run() { service.updateServiceState(); }
}
