/*
 * Describes one Solr core of a package by name and enabled flag, which XStream reads and writes as
 * attributes of a solr-core element.
 */
package io.toro.integrate.core.esbpackage.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A Solr core of a package; only enabled cores are opened.
 */
@XStreamAlias("solr-core")
public class SolrCore {

    @XStreamAsAttribute
    private String name;

    /**
     * A primitive, so it is false unless set.
     */
    @XStreamAsAttribute
    private boolean enabled;

    /** For the package descriptor's reader. */
    private SolrCore() {
    }

    public SolrCore(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
