// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// writes each appended model to a Solr core as a document, batchSize at a time. The commit mode
// says when they are committed: "Batch" (after each batch), "On Close" (the default) or "Never".
package io.toro.gloop.cursor.solr;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;

public class GloopSolrOutputCursor implements GloopCursor {

    private final SolrClient client;
    private final String commitMode;
    private final boolean closeClient;
    private final int batchSize;
    private final List<SolrInputDocument> pending = new ArrayList<>();
    private long count;
    private boolean closed;

    public GloopSolrOutputCursor(SolrClient client, String commitMode, boolean closeClient, GloopExecutionContext context) {
        this(client, commitMode, closeClient, 1000, context);
    }

    public GloopSolrOutputCursor(SolrClient client, String commitMode, boolean closeClient, int batchSize, GloopExecutionContext context) {
        this.client = client;
        this.commitMode = commitMode == null ? "On Close" : commitMode;
        this.closeClient = closeClient;
        this.batchSize = batchSize;
        if (context != null) {
            context.addCloseable(this);
        }
    }

    @Override
    public void append(Object record) {
        pending.add(((GloopModel) record).getValue(SolrInputDocument.class));
        count++;
        if (pending.size() >= batchSize) {
            flush("Batch".equals(commitMode));
        }
    }

    private void flush(boolean commit) {
        try {
            if (!pending.isEmpty()) {
                client.add(pending);
                pending.clear();
            }
            if (commit) {
                client.commit();
            }
        } catch (IOException | SolrServerException e) {
            throw new IllegalStateException("Unable to write to Solr: " + e.getMessage(), e);
        }
    }

    @Override
    public long size() {
        return count;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        flush(!"Never".equals(commitMode));
        if (closeClient) {
            try {
                client.close();
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
