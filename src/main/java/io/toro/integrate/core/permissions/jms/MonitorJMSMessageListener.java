/*
 * Receives invoke records from the monitor's JMS queue and indexes each one into Solr.
 */
package io.toro.integrate.core.permissions.jms;

import io.toro.integrate.core.permissions.model.search.ServiceInvoke;
import io.toro.integrate.core.solr.service.SolrService;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.solr.client.solrj.SolrServerException;

/**
 * Indexes each invoke record ({@link ServiceInvoke}) that reaches the monitor's queue into the core
 * package's {@code invoke_monitor} core.
 */
@SuppressWarnings("deprecation")
public class MonitorJMSMessageListener implements MessageListener {

    private final SolrService solrService;

    public MonitorJMSMessageListener(SolrService solrService) {
        this.solrService = solrService;
    }

    @Override
    public void onMessage(Message message) {
        try {
            // Messages that are not object messages holding a ServiceInvoke are skipped but still
            // acknowledged, so they are not delivered again.
            if (message instanceof ObjectMessage && ((ObjectMessage) message).getObject() instanceof ServiceInvoke) {
                solrService.add("core", SolrService.INVOKE_MONITOR, ((ObjectMessage) message).getObject());
            }
            // Acknowledging comes after indexing, so a failed index leaves the message
            // unacknowledged. The call has an effect only in client-acknowledge mode.
            message.acknowledge();
        } catch (JMSException | IOException | SolrServerException e) {
            // JMS, I/O and Solr failures are rethrown unchecked because onMessage cannot declare
            // checked exceptions.
            throw new IllegalStateException("Unable to index an invoke record: " + e.getMessage(), e);
        }
    }
}
