// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// the tick, run every second by the core package's flux-scheduler endpoint, that moves the
// contexts that are ready to their next states.
package io.toro.fluxengine.service;

import io.toro.fluxengine.service.manager.FluxManager;

public class FluxProcessService {

    private final FluxManager fluxManager;

    public FluxProcessService(FluxManager fluxManager) {
        this.fluxManager = fluxManager;
    }

    public void process() {
        fluxManager.tick();
    }
}
