/*
 * Checks that XStreamObjectConverter writes a SolrCore under the element name solr-core. The loop
 * builds a new converter each time, showing that every converter sets up the alias itself, not
 * only the first one made.
 */
package io.toro.integrate.core.xml.xstream;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.esbpackage.model.SolrCore;
import io.toro.integrate.core.xml.XMLObjectConverter;

import org.junit.jupiter.api.Test;

class XStreamObjectConverterTest {

    @Test
    void eachConverterWritesAClassUnderItsAlias() {
        SolrCore core = new SolrCore("items", true);
        for (int i = 0; i < 2; i++) {
            String xml = new XStreamObjectConverter().to(XMLObjectConverter.Type.XML, core);
            assertTrue(xml.startsWith("<solr-core"), xml);
        }
    }
}
