/*
 * Small static helpers for Solr documents: a random UUID as a document id, the text form of a date
 * for UTC date fields, and the lookup of one range facet by name in a response's facet list.
 */
package io.toro.integrate.core.solr.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.solr.client.solrj.response.RangeFacet;

public final class SolrUtils {

    private SolrUtils() {
        throw new AssertionError("Intentionally unimplemented");
    }

    /** @return a new unique document id. */
    public static String generateID() {
        return UUID.randomUUID().toString();
    }

    /** @return the date in Solr's UTC syntax, e.g. {@code 2026-12-14T15:20:00.000Z}. */
    public static String formatDateToUTC(Date date) {
        // A new formatter is built on every call because SimpleDateFormat holds mutable state, so
        // sharing one between threads could mix up output.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** @return the facet of the given name, or null when the list has none or is null. */
    public static RangeFacet findRangeFacet(List<RangeFacet> facets, String name) {
        return facets == null ? null : facets.stream().filter(facet -> name.equals(facet.getName())).findFirst().orElse(null);
    }
}
