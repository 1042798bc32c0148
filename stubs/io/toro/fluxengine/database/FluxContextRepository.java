// Stand-in for the maker's workflow module (io.toro.fluxengine), which is not in this repository:
// the flux contexts, in memory.
package io.toro.fluxengine.database;

import io.toro.fluxengine.model.FluxContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class FluxContextRepository {

    private final Map<Long, FluxContext> contexts = new ConcurrentSkipListMap<>();

    /** @return the context, or null when none has the id */
    public FluxContext getContext(Long id) {
        return id == null ? null : contexts.get(id);
    }

    public List<FluxContext> getAllFluxContexts() {
        return new ArrayList<>(contexts.values());
    }

    public List<FluxContext> getAllFluxContextsWithNameOf(String name) {
        return find(context -> context.getFluxName().equals(name));
    }

    public List<FluxContext> getAllFluxContextsWithNameAndTags(String name, Set<String> tags) {
        return find(context -> context.getFluxName().equals(name) && context.getTags().containsAll(tags));
    }

    /** @return the contexts that hold all the tags */
    public List<FluxContext> getFluxContextsByTags(Set<String> tags) {
        return find(context -> context.getTags().containsAll(tags));
    }

    public void updateFluxContext(FluxContext context) {
        contexts.put(context.getId(), context);
    }

    public boolean deleteFluxContext(Long id) {
        return contexts.remove(id) != null;
    }

    private List<FluxContext> find(Predicate<FluxContext> predicate) {
        return contexts.values().stream().filter(predicate).collect(Collectors.toList());
    }
}
