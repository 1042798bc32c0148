/*
 * Records tracker documents, their states, logs, properties and parent-child relationships, and
 * reads or searches them back, all through static methods. Writes build AddDocumentMessage,
 * AddStateMessage, AddLogMessage or AddRelationshipMessage values and hand them to a
 * TrackerJmsPublisher. Reads go to TrackerService, and searches go to TrackerSearch. Each of the
 * three collaborators is fetched by bean name on first use and cached in a static field, so no
 * setup call has to come first. Every addDocumentState and addDocumentLog overload ends in one
 * method that builds the message, while the addDocument overloads build their own messages or
 * convert String content and delegate.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.solr.model.search.SearchResult;
import io.toro.integrate.core.util.BeanUtils;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.tracker.model.Document;
import io.toro.integrate.tracker.model.DocumentLogType;
import io.toro.integrate.tracker.model.DocumentState;
import io.toro.integrate.tracker.model.DocumentStateContent;
import io.toro.integrate.tracker.model.DocumentType;
import io.toro.integrate.tracker.model.jms.AddDocumentMessage;
import io.toro.integrate.tracker.model.jms.AddLogMessage;
import io.toro.integrate.tracker.model.jms.AddPropertyMessage;
import io.toro.integrate.tracker.model.jms.AddRelationshipMessage;
import io.toro.integrate.tracker.model.jms.AddStateMessage;
import io.toro.integrate.tracker.model.search.SearchDocument;
import io.toro.integrate.tracker.service.TrackerJmsPublisher;
import io.toro.integrate.tracker.service.TrackerSearch;
import io.toro.integrate.tracker.service.TrackerService;
import io.toro.integrate.tracker.web.model.SearchModel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * TrackerMethods allows for adding documents and logging information and searching documents
 * that have previously been added.
 */
public final class TrackerMethods {

    /**
     * Used only by the three bean getters, to report a failed lookup.
     */
    private static final ESBLogger LOG = new ESBLogger(TrackerMethods.class);
    /**
     * Stays null until getTrackerClientService finds the bean, and is read only through that
     * getter, so the lookup happens on first use rather than at class load.
     */
    private static TrackerJmsPublisher trackerClientService;
    /**
     * Lazily filled by getTrackerSearch in the same way.
     */
    private static TrackerSearch trackerSearch;
    /**
     * Lazily filled by getTrackerService in the same way.
     */
    private static TrackerService trackerService;

    /**
     * Any lookup failure is logged with its cause and null is returned. Callers call straight
     * through the result, so a missing bean then surfaces as a NullPointerException at the call
     * site.
     */
    private static TrackerJmsPublisher getTrackerClientService() {
        // A failed lookup leaves the field null, so the next call tries BeanUtils again instead of
        // caching the failure.
        if (trackerClientService == null) {
            try {
                // The cast assumes the bean named trackerClientService is a TrackerJmsPublisher;
                // any other type throws ClassCastException, which the catch below logs like any
                // other lookup failure.
                trackerClientService = (TrackerJmsPublisher) BeanUtils.getBean("trackerClientService");
            } catch (Exception ex) {
                LOG.errorIfEnabled("Unable to get the trackerClientService bean", ex);
            }
        }
        return trackerClientService;
    }

    /**
     * Same lookup-and-cache pattern as getTrackerClientService, returning the cached
     * TrackerService or the null left by a logged failure; the document, type and state lookups
     * and deleteDocument all go through it.
     */
    private static TrackerService getTrackerService() {
        if (trackerService == null) {
            try {
                trackerService = (TrackerService) BeanUtils.getBean("trackerService");
            } catch (Exception ex) {
                LOG.errorIfEnabled("Unable to get the trackerService bean", ex);
            }
        }
        return trackerService;
    }

    /**
     * Same lookup-and-cache pattern for TrackerSearch; all three searchTracker overloads go
     * through it.
     */
    private static TrackerSearch getTrackerSearch() {
        if (trackerSearch == null) {
            try {
                trackerSearch = (TrackerSearch) BeanUtils.getBean("trackerSearch");
            } catch (Exception ex) {
                LOG.errorIfEnabled("Unable to get the trackerSearch bean", ex);
            }
        }
        return trackerSearch;
    }

    /**
     * Package-private and empty; every member is static, so callers use the class without an
     * instance.
     */
    TrackerMethods() {
    }

    /**
     * The same five level names offered as choices for messageType in the typed addDocumentLog.
     */
    private static final String[] LOG_CHOICES = new String[]{"TRACE", "DEBUG", "INFO", "WARN", "ERROR"};
    /**
     * Gloop type text for an AddPropertyMessage array named documentProperties;
     * addDocumentProperties declares its model parameter with it.
     */
    private static final String PROPERTIES = "documentProperties#io.toro.integrate.tracker.AddPropertyMessage[]{\n}";
    /**
     * Describes an output model holding one child named searchResult. searchTracker builds the
     * model from this text and then fetches the child by that same name, so renaming the child
     * here means changing that get call too.
     */
    private static final String SEARCH_RESULT_OUTPUT = "output{\nsearchResult#io.toro.integrate.tracker.SearchResult{\n}\n}";
    /**
     * Same shape for getTrackerDocument, with the single child trackerDocument fetched by name.
     */
    private static final String DOCUMENT_OUTPUT = "output{\ntrackerDocument#io.toro.integrate.tracker.Document{\n}\n}";
    /**
     * Same shape for getTrackerDocumentStateContent, with the single child
     * trackerDocumentStateContent fetched by name.
     */
    private static final String DOCUMENT_STATE_CONTENT_OUTPUT = "output{\ntrackerDocumentStateContent#io.toro.integrate.tracker.DocumentStateContent{\n}\n}";

    /**
     * Gloop entry point for batch adds. The model's raw value must be a List of GloopModel; each
     * element is converted to an AddDocumentMessage and passed to the Collection overload, which
     * returns the ids in list order. An empty list yields an empty result.
     */
    @GloopComment("Asynchronously add documents to Tracker, the output is a list containing the internal ids")
    public static List<String> addDocuments(@GloopObjectParameter("addDocumentMessages#io.toro.integrate.tracker.AddDocumentMessage[]{\n}") @GloopParameter(allowNull = false) final GloopModel addDocumentMessages) {
        // Unchecked cast; a value that is not a List fails here with ClassCastException before any
        // document is sent.
        List<GloopModel> modelList = (List<GloopModel>) addDocumentMessages.getValue();

        return addDocuments(modelList.stream().map(m -> m.<AddDocumentMessage>getValue(AddDocumentMessage.class)).collect(Collectors.toList()));
    }

    /**
     * Builds a SearchModel from the filters, runs it through TrackerSearch and wraps the result in
     * the model described by SEARCH_RESULT_OUTPUT. pageSize and page default to 10 and 1, so a
     * call giving only a query returns the first page of ten hits.
     */
    @GloopObjectParameter(SEARCH_RESULT_OUTPUT)
    @GloopComment("Search tracker index")
    public static GloopModel searchTracker(final String query,
            final String[] externalId, final String[] documentTypeId,
            final String[] stateName, final String[] senderId,
            final String[] receiverId, final Date startDate,
            final Date endDate, final String[] year,
            final String[] month, final String[] day,
            final String[] userName,
            @GloopParameter(defaultValue = "10") int pageSize,
            @GloopParameter(defaultValue = "1") int page) throws ToroException {

        // SearchModel takes its arguments in a different order from this method: first a null,
        // then startDate and endDate ahead of senderId and receiverId, with query after them. Keep
        // the positions aligned when adding a filter, since several neighbours share the String[]
        // type and a swap would still compile.
        final SearchModel searchModel = new SearchModel(null, externalId, documentTypeId, stateName, startDate, endDate, senderId, receiverId, query, userName,
                pageSize, page, year, month, day);
        // Built before the search runs, so a ToroException from search discards it and no partial
        // output is returned.
        final GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(SEARCH_RESULT_OUTPUT);
        // Uses the SearchModel overload of search, unlike the query-string overloads at the end of
        // the class, so the filter arrays, dates and paging reach the search.
        final SearchResult<SearchDocument> searchResult = getTrackerSearch().search(searchModel);

        // Fetched by the child name written in SEARCH_RESULT_OUTPUT; the search result becomes
        // that child's value.
        final GloopModel searchResultModel = (GloopModel) outputModel.get("searchResult");
        searchResultModel.setValue(searchResult);

        return outputModel;
    }

    /**
     * Looks up one document by internal id and returns it as the trackerDocument child of a fresh
     * output model.
     */
    @GloopObjectParameter(DOCUMENT_OUTPUT)
    @GloopComment("Get Tracker Document")
    public static GloopModel getTrackerDocument(final String internalId) throws ToroException {

        // The document goes to setValue as returned, with no null check, unlike the state-content
        // lookup below.
        final Document doc = getTrackerService().getDocument(internalId);
        final GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(DOCUMENT_OUTPUT);

        final GloopModel docModel = (GloopModel) outputModel.get("trackerDocument");
        docModel.setValue(doc);

        return outputModel;
    }

    /**
     * Returns an output model whose child holds the content of the given state. When no state
     * exists for the id, the model is still returned with its child left unset, so callers must
     * inspect the child rather than the return value.
     */
    @GloopObjectParameter(DOCUMENT_STATE_CONTENT_OUTPUT)
    @GloopComment("Get Tracker Document State Content")
    public static GloopModel getTrackerDocumentStateContent(final Integer documentStateId) throws ToroException {
        final DocumentState documentState = getTrackerService().getDocumentState(documentStateId);
        final GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(DOCUMENT_STATE_CONTENT_OUTPUT);
        if (documentState != null) {
            // Only the content is placed in the output; the other parts of the DocumentState are
            // not copied into the model.
            final DocumentStateContent documentStateContent = documentState.getContent();
            final GloopModel contentModel = (GloopModel) outputModel.get("trackerDocumentStateContent");
            contentModel.setValue(documentStateContent);
        }
        return outputModel;
    }

    /**
     * Passes the internal id straight to TrackerService; nothing is returned to the caller.
     */
    public static void deleteDocument(String internalId) {
        getTrackerService().deleteDocument(internalId);
    }

    /**
     * Returns the Document object itself rather than a Gloop model; a plain pass-through to
     * TrackerService.getDocument.
     */
    @GloopParameter("Document")
    @GloopComment("<p>Get a tracker document from the database.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "   def document = '4324234523512-654645435'.getDocument(  )\n" +
            "</pre>")
    @GloopHide
    public static Document getDocument(@GloopParameter(value = "ID of the Document") String internalId) {
        return getTrackerService().getDocument(internalId);
    }

    /**
     * Pass-through to TrackerService.getDocumentsFromDocumentType; the list comes back as that
     * service returns it.
     */
    @GloopParameter("List<Document>")
    @GloopComment("<p>Get a list of tracker documents under a documentType from the database. </p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "   def document = '4324234523512-654645435'.getDocumentsFromDocType(  )\n" +
            "</pre>")
    @GloopHide
    public static List<Document> getDocumentsFromDocType(@GloopParameter(value = "ID of the DocumentType") String documentTypeId) {
        return getTrackerService().getDocumentsFromDocumentType(documentTypeId);
    }

    /**
     * Pass-through to TrackerService.getDocumentType with the type id.
     */
    @GloopParameter("DocumentType")
    @GloopComment("<p>Get a tracker document type from the database.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "   def document = '4324234523512-654645435'.getDocumentType(  )\n" +
            "</pre>")
    @GloopHide
    public static DocumentType getDocumentType(@GloopParameter(value = "of the DocumentType") String documentTypeId) {
        return getTrackerService().getDocumentType(documentTypeId);
    }

    /**
     * Pass-through to TrackerService.getDocumentState with the numeric state id.
     */
    @GloopParameter("Document")
    @GloopComment("<p>Get a tracker document state from the database.</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "   def documentState = 12345.getDocumentState(  )\n" +
            "</pre>")
    @GloopHide
    public static DocumentState getDocumentState(@GloopParameter(value = "ID of the DocumentState") Integer stateId) {
        return getTrackerService().getDocumentState(stateId);
    }

    /**
     * Takes the id from a Document object. Both Assert checks run before any message is built, so
     * a null document, or one without an internal id, throws IllegalArgumentException and nothing
     * is sent.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document State to Tracker Database. "
            + "DocumentState will not be indexed by default in the database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<p>\n"
            + "<pre>\n"
            + "    Document document = new Document('4324234523512-654645435')\n"
            + "    document.addDocumentState( \"Started\" )\n"
            + "</pre>")
    @GloopHide
    public static String addDocumentState(@GloopParameter(value = "Tracker Document Object") Document document,
            @GloopParameter(value = "The current state of the Document. Example state: Started, Stopped, and Error") String stateName) {
        Assert.notNull(document, "Document must not be null");
        Assert.notNull(document.getInternalId(), "Document Internal Id must not be null");
        // The (byte[]) cast is needed because a bare null would match both the String and the
        // byte[] four-argument overloads and fail to compile. The state is recorded with no
        // content and no filename, and false is passed as index.
        return addDocumentState(document.getInternalId(), stateName, (byte[]) null, false);
    }

    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document State to Tracker Database. "
            + "DocumentState will not be indexed by default in the database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentState( \"Started\" )\n"
            + "</pre>")
    public static String addDocumentState(@GloopParameter(value = "ID of the DocumentState") String internalId,
            @GloopParameter(value
                    = "The current state of the Document. Example state: Started, Stopped, and Error") String stateName) {

        // Same no-content route as the Document overload, but without the null checks on the id.
        return addDocumentState(internalId, stateName, (byte[]) null, false);
    }

    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document State to Tracker Database. "
            + "DocumentState will be indexed by default in the database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentState( \"Started\", \"This is an example Content\" )\n"
            + "</pre>")
    public static String addDocumentState(@GloopParameter(value = "ID of the DocumentState") String internalId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Data Content in String of the DocumentState") String content) {
        // Picks the String-content overload with index true; a null or empty content string later
        // falls to the no-content route with index false.
        return addDocumentState(internalId, stateName, content, true);
    }

    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document State to Tracker Database. "
            + "</br></p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentState( \"Started\", \"This is an example Content\", true )\n"
            + "</pre>")
    public static String addDocumentState(@GloopParameter(value = "ID of the DocumentState") String internalId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Data Content of the DocumentState") String content,
            @GloopParameter(value
                    = "If set to true DocumentState is indexed and searchable in Tracker") boolean index) {
        // The null filename selects the five-argument String overload, where the empty-content
        // check happens.
        return addDocumentState(internalId, stateName, null, content, index);
    }

    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document State to Tracker Database. "
            + "DocumentState will be indexed by default in the database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentState( \"Started\", \"This is an example Content\".getBytes() )\n"
            + "</pre>")
    public static String addDocumentState(@GloopParameter(value = "ID of the DocumentState") String internalId,
            @GloopParameter(value = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Data Content in byte array of the DocumentState") byte[] content) {
        // Byte counterpart of the String form, with index true; byte content gets no empty check
        // and is sent even when its length is zero.
        return addDocumentState(internalId, stateName, content, true);
    }

    @GloopComment("<p>Add Document State to Tracker Database. "
            + "DocumentState will be indexed by default in the database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentState( \"Started\", \"This is an example Content\".getBytes(), false )\n"
            + "</pre>")
    public static String addDocumentState(@GloopParameter(value = "ID of the DocumentState") String internalId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Data Content in byte array of the DocumentState") byte[] content,
            @GloopParameter(value
                    = "If set to true DocumentState is indexed and searchable in Tracker") boolean index) {
        // Here the null filename selects the five-argument byte[] overload, the last step, which
        // builds the message.
        return addDocumentState(internalId, stateName, null, content, index);
    }

    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document State to Tracker Database. "
            + "DocumentState will be indexed by default in the database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentState( \"Started\", \"example-output.xml\" ,\"This is an example Content\" )\n"
            + "</pre>")
    public static String addDocumentState(@GloopParameter(value = "ID of the DocumentState") String internalId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Filename of the content") String filename,
            @GloopParameter(value = "Data Content in String of the DocumentState") String content) {
        // Filename form with index defaulting to true.
        return addDocumentState(internalId, stateName, filename, content, true);
    }

    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document State to Tracker Database.</p> "
            + "<p><b>Example usage:</b></p>\n"
            + "<p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentState( \"Started\", \"example-output.xml\" ,\"This is an example Content\",\n"
            + "true )\n"
            + "</pre>")
    public static String addDocumentState(@GloopParameter(value = "ID of the DocumentState") String internalId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Filename of the content") String filename,
            @GloopParameter(value = "Data Content in String of the DocumentState") String content,
            @GloopParameter(value
                    = "If set to true DocumentState is indexed and searchable in Tracker") boolean index) {
        // Both null and "" take the first branch, because StringUtils.isEmpty already covers null
        // and the explicit test only short-circuits. On that branch the filename and the index
        // argument are dropped: addDocumentState("id", "Started", "out.xml", "", true) records the
        // state with no content and no filename.
        if (content == null || StringUtils.isEmpty(content)) {
            return addDocumentState(internalId, stateName, (byte[]) null, false);
        } else {
            // getBytes uses the platform default charset, so how non-ASCII content is encoded
            // depends on the JVM's settings.
            return addDocumentState(internalId, stateName, filename, content.getBytes(), index);
        }
    }

    /**
     * Final step of every addDocumentState overload. It builds one AddStateMessage from the id,
     * the state name, and the content paired with its filename, then passes it to the publisher's
     * logTracker. The return value is the id passed in, not anything the publisher produces.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document State to Tracker Database.</p> "
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentState( \"Started\", \"example-output.xml\" ,\"This is an example\n"
            + "Content\".getBytes(), false )\n"
            + "</pre>")
    public static String addDocumentState(@GloopParameter(value = "ID of the DocumentState") String internalId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Filename of the content") String filename,
            @GloopParameter(value = "Data Content in byte array of the DocumentState") byte[] content,
            @GloopParameter(value
                    = "If set to true DocumentState is indexed and searchable in Tracker") boolean index) {
        getTrackerClientService().logTracker(AddStateMessage.builder()
                .internalId(internalId)
                .stateName(stateName)
                .content(content, filename)
                .build());
        return internalId;
    }

    /**
     * Turns an exception into a small XML text and records it through the filename/String overload
     * as an "Error" state, with filename error.xml and index true. A null exception records
     * nothing and returns the id unchanged.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Exception to Tracker Database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "    } catch ( Exception ex ) {\n"
            + "        '4324234523512-654645435'.addDocumentException( ex )\n"
            + "    }\n"
            + "</pre>\n"
            + "<p>The exception message and stacktrace are written into a simple XML format, and indexed in tracker</p>")
    @Deprecated
    public static String addDocumentException(@GloopParameter(value = "ID of the DocumentState") String internalId,
            @GloopParameter(value = "Exception to be saved") Exception ex) {
        if (ex == null) {
            return internalId;
        }
        // Only the message is escaped with escapeHtml4, since it sits in element text. A null
        // message comes back from escapeHtml4 as null and concatenates as the text "null".
        String xml = "<exception>\n"
                + "    <message>" + StringEscapeUtils.escapeHtml4(ex.getMessage()) + "</message>\n";
        xml += "    <stacktrace>\n";

        StringWriter sw = new StringWriter();
        // printStackTrace writes the full trace, including its causes, into the StringWriter, so
        // it can be embedded as a string.
        ex.printStackTrace(new PrintWriter(sw));

        // The trace goes inside CDATA instead of being escaped, so angle brackets and ampersands
        // in it are kept as they are.
        xml += "    <![CDATA[\n" + sw.toString() + "]]>";
        xml += "    </stacktrace>\n</exception>";
        // The XML is never empty, so the empty-content branch of the String overload is not taken
        // and the content is sent.
        return addDocumentState(internalId, "Error", "error.xml", xml, true);
    }

    /**
     * Logs at INFO by delegating to the typed overload.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document Log to Tracker Database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentLog( \"This is an example logging message\")\n"
            + "</pre>")
    public static String addDocumentLog(@GloopParameter(value = "ID of the DocumentLog") String internalId,
            @GloopParameter(value
                    = "The message of the log") String message) {
        return addDocumentLog(internalId, "INFO", message);
    }

    /**
     * Sends one AddLogMessage whose type comes from DocumentLogType.from(messageType), and returns
     * the id passed in. The annotation offers the five level names as choices and marks
     * messageType as non-null; the conversion to a type happens in DocumentLogType.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document Log to Tracker Database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "     '4324234523512-654645435'.addDocumentLog( 'DEBUG' ,\"This is an example logging message\" )\n"
            + "</pre>")
    public static String addDocumentLog(@GloopParameter(value = "ID of the DocumentLog") String internalId,
            @GloopParameter(
                    choices = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR"},
                    value = "The messageType of the log Available type: </br> <ul> <li><code>TRACE</code></li>\n"
                    + "                   <li><code>DEBUG</code></li> <li><code>INFO</code></li> <li><code>WARN</code></li>\n"
                    + "                   <li><code>ERROR</code></li>\n"
                    + "                   </ul>",
                    allowNull = false) String messageType,
            @GloopParameter(value = "The message of the log") String message) {

        getTrackerClientService().logTracker(AddLogMessage.builder()
                .internalId(internalId)
                .documentLogType(DocumentLogType.from(messageType))
                .logMessage(message)
                .build());
        return internalId;
    }

    /**
     * Document-object form. The asserts reject a null document or internal id with
     * IllegalArgumentException before the publisher's addDocumentProperty is called, and the
     * document's internal id is returned.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document Property to Tracker Database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "     document.addDocumentProperty( \"ExampleProperty\", \"ExampleValue\" )\n"
            + "</pre>")
    @GloopHide
    public static String addDocumentProperty(@GloopParameter(value = "Tracker document") Document document,
            @GloopParameter(value = "Property name of the Document") String propertyName,
            @GloopParameter(value = "Property value of the Document") String propertyValue) {
        Assert.notNull(document, "Document must not be null");
        Assert.notNull(document.getInternalId(), "Document Internal Id must not be null");
        getTrackerClientService().addDocumentProperty(document.getInternalId(), propertyName, propertyValue);
        return document.getInternalId();
    }

    /**
     * Sends a single name/value pair through the publisher's addDocumentProperty, not through
     * logTracker, and returns the id passed in.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document Property to Tracker Database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocumentProperty( \"ExampleProperty\" ,\"ExampleValue\" )\n"
            + "</pre>")
    public static String addDocumentProperty(@GloopParameter(value = "ID of the Document Property") String internalId,
            @GloopParameter(value = "Property name of the Document") String propertyName,
            @GloopParameter(value = "Property value of the Document") String propertyValue) {
        getTrackerClientService().addDocumentProperty(internalId, propertyName, propertyValue);
        return internalId;
    }

    /**
     * Reads the model's value as an AddPropertyMessage array and passes it as one list to the
     * publisher's addDocumentProperties.
     */
    @GloopComment("<p>Add Document Properties to Tracker Database.</p>")
    public static void addDocumentProperties(@GloopParameter(value = "a GloopModel that contains an array of Document properties")
            @GloopObjectParameter(PROPERTIES) GloopModel properties) {
        // Arrays.asList gives a fixed-size list view over the array without copying it, so the
        // publisher gets the messages in array order.
        getTrackerClientService().addDocumentProperties(Arrays.asList(properties.<AddPropertyMessage[]>getValue(AddPropertyMessage[].class)));

    }

    /**
     * Sends one AddRelationshipMessage with the parent id first and the child id second, then
     * returns the parent id.
     */
    @GloopParameter(value = "parentInternalId")
    @GloopComment("<p>Add Document Relationship to Tracker Database.</p>\n"
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   'parentInternalId'.addDocumentRelationship( 'childInternalId' )\n"
            + "</pre>")
    public static String addDocumentRelationship(@GloopParameter(value = "ID of the parent document") String parentInternalId,
            @GloopParameter(value = "ID of the child document") String childInternalId) {
        getTrackerClientService().logTracker(new AddRelationshipMessage(parentInternalId, childInternalId));
        return parentInternalId;
    }

    /**
     * Minimal add, with no content or properties and index fixed to false. The user name comes
     * from CoreMethods.getUserName at call time. It returns whatever id the publisher's
     * addDocument gives back, unlike the state and log methods, which echo their input.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<a id=\"tracker\"/> <p>Add Document to Tracker Database. "
            + "Document will not be indexed by default in the\n"
            + "database.</p> "
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "   '4324234523512-654645435'.addDocument( \"888402-234256721\" ,\"ExampleDocumentType\", \"ExampleSender\",\n"
            + "\"ExampleReceiver\", \"Started\" )\n"
            + "</pre>")
    public static String addDocument(@GloopParameter(value = "Internal ID of the Document") String internalId,
            @GloopParameter(value = "External ID of the Document") String externalId,
            @GloopParameter(value = "Document type of the document") String documentTypeId,
            @GloopParameter(value = "Id of the sender") String senderId,
            @GloopParameter(value = "Id of the receiver") String receiverId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName) {
        return getTrackerClientService().addDocument(AddDocumentMessage.builder()
                .internalId(internalId)
                .externalId(externalId)
                .documentTypeId(documentTypeId)
                .senderId(senderId)
                .receiverId(receiverId)
                .username(CoreMethods.getUserName())
                .stateName(stateName)
                .index(false)
                .build());
    }

    /**
     * Full form with byte content, filename and a caller-chosen index; content and filename go
     * into the builder together through content(content, filename).
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document to Tracker Database.</p> "
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "     def content = \"This is an example byte array content\"\n"
            + "     '4324234523512-654645435'.addDocument( \"888402-234256721\" ,\"ExampleDocumentType\", \"ExampleSender\",\n"
            + "\"ExampleReceiver\", \"Started\", content.getBytes(), \"Example-output.xml\", true )\n"
            + "</pre>")
    public static String addDocument(@GloopParameter(value = "Internal ID of the Document") String internalId,
            @GloopParameter(value = "External ID of the Document") String externalId,
            @GloopParameter(value = "Document type of the document") String documentTypeId,
            @GloopParameter(value = "Id of the sender") String senderId,
            @GloopParameter(value = "Id of the receiver") String receiverId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Data Content in byte array of the document") byte[] content,
            @GloopParameter(value = "Filename of the content") String filename,
            @GloopParameter(value
                    = "If set to true Document is indexed and searchable in Tracker") boolean index) {
        return getTrackerClientService().addDocument(AddDocumentMessage.builder()
                .internalId(internalId)
                .externalId(externalId)
                .documentTypeId(documentTypeId)
                .senderId(senderId)
                .receiverId(receiverId)
                .username(CoreMethods.getUserName())
                .stateName(stateName)
                .content(content, filename)
                .index(index)
                .build());
    }

    /**
     * String form that converts content to bytes with the platform default charset and delegates
     * to the byte[] overload. A null content throws NullPointerException at getBytes, and unlike
     * addDocumentState, an empty string is still sent as zero bytes.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document to Tracker Database.</p> "
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "     def content = \"This is an example string content\"\n"
            + "     '4324234523512-654645435'.addDocument( \"888402-234256721\" ,\"ExampleDocumentType\", \"ExampleSender\",\n"
            + "\"ExampleReceiver\", \"Started\", content, \"Example-output.xml\", true )\n"
            + "</pre>")
    public static String addDocument(@GloopParameter(value = "Internal ID of the Document") String internalId,
            @GloopParameter(value = "External ID of the Document") String externalId,
            @GloopParameter(value = "Document type of the document") String documentTypeId,
            @GloopParameter(value = "Id of the sender") String senderId,
            @GloopParameter(value = "Id of the receiver") String receiverId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Data Content in byte array of the document") String content,
            @GloopParameter(value = "Filename of the content") String filename,
            @GloopParameter(value
                    = "If set to true Document is indexed and searchable in Tracker") boolean index) {
        return addDocument(internalId, externalId, documentTypeId, senderId, receiverId, stateName,
                content.getBytes(), filename, index);
    }

    /**
     * Properties form without content; index is fixed to false and the map goes to the builder as
     * given.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document to Tracker Database. "
            + "Document will not be indexed by default in the database.</p> "
            + "<p><b>Example\n"
            + "usage:</b></p>\n"
            + "<pre>\n"
            + "     def properties = [\"type\" : \"document\", \"name\" : \"ExampleMap\"]\n"
            + "     '4324234523512-654645435'.addDocument( \"888402-234256721\" ,\"ExampleDocumentType\", \"ExampleSender\",\n"
            + "\"ExampleReceiver\", \"Started\", properties  )\n"
            + "</pre>")
    public static String addDocument(@GloopParameter(value = "Internal ID of the Document") String internalId,
            @GloopParameter(value = "External ID of the Document") String externalId,
            @GloopParameter(value = "Document type of the document") String documentTypeId,
            @GloopParameter(value = "Id of the sender") String senderId,
            @GloopParameter(value = "Id of the receiver") String receiverId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Map of String properties") Map<String, String> properties) {
        return getTrackerClientService().addDocument(AddDocumentMessage.builder()
                .internalId(internalId)
                .externalId(externalId)
                .documentTypeId(documentTypeId)
                .senderId(senderId)
                .receiverId(receiverId)
                .username(CoreMethods.getUserName())
                .stateName(stateName)
                .index(false)
                .properties(properties)
                .build());
    }

    /**
     * Widest form, setting content, filename, index and properties on one message; the other
     * byte[] and properties forms build the same message with fewer fields set.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("Add Document to Tracker Database. "
            + "Document will not be indexed by default in the database.</br> <p><b>Example\n"
            + "usage:</b></p>\n"
            + "<pre>\n"
            + "     def properties = [\"type\" : \"ExampleDoc\", \"name\" : \"ExampleMap\"]\n"
            + "     def content = \"This is an example byte array content\"\n"
            + "     '4324234523512-654645435'.addDocument( \"888402-234256721\" ,\"ExampleDocumentType\", \"ExampleSender\",\n"
            + "\"ExampleReceiver\", \"Processed\", content.getBytes(), \"Example-Output\", false, properties  )\n"
            + "</pre>")
    public static String addDocument(@GloopParameter(value = "Internal ID of the Document") String internalId,
            @GloopParameter(value = "External ID of the Document") String externalId,
            @GloopParameter(value = "Document type of the document") String documentTypeId,
            @GloopParameter(value = "Id of the sender") String senderId,
            @GloopParameter(value = "Id of the receiver") String receiverId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Data Content in byte array of the document") byte[] content,
            @GloopParameter(value = "Filename of the content") String filename,
            @GloopParameter(value
                    = "If set to true Document is indexed and searchable in Tracker") boolean index,
            @GloopParameter(value = "Map of String properties") Map<String, String> properties) {
        return getTrackerClientService().addDocument(AddDocumentMessage.builder()
                .internalId(internalId)
                .externalId(externalId)
                .documentTypeId(documentTypeId)
                .senderId(senderId)
                .receiverId(receiverId)
                .username(CoreMethods.getUserName())
                .stateName(stateName)
                .content(content, filename)
                .index(index)
                .properties(properties)
                .build());
    }

    /**
     * String-content version of the widest form, with the same default-charset conversion and the
     * same NullPointerException on null content.
     */
    @GloopParameter(value = "document internalId")
    @GloopComment("<p>Add Document to Tracker Database."
            + " Document will not be indexed by default in the database.</p> "
            + "<p><b>Example\n"
            + "usage:</b></p>\n"
            + "<pre>\n"
            + "     def properties = [\"type\" : \"ExampleDoc\", \"name\" : \"ExampleMap\"]\n"
            + "     def content = \"This is an example byte array content\"\n"
            + "     '4324234523512-654645435'.addDocument( \"888402-234256721\" ,\"ExampleDocumentType\", \"ExampleSender\",\n"
            + "\"ExampleReceiver\", \"Processed\", content, \"Example-Output\", false, properties  )\n"
            + "</pre>")
    public static String addDocument(@GloopParameter(value = "Internal ID of the Document") String internalId,
            @GloopParameter(value = "External ID of the Document") String externalId,
            @GloopParameter(value = "Document type of the document") String documentTypeId,
            @GloopParameter(value = "Id of the sender") String senderId,
            @GloopParameter(value = "Id of the receiver") String receiverId,
            @GloopParameter(value
                    = "The state of the Document. Example state: Started, Stopped, and Error") String stateName,
            @GloopParameter(value = "Data Content in byte array of the document") String content,
            @GloopParameter(value = "Filename of the content") String filename,
            @GloopParameter(value
                    = "If set to true Document is indexed and searchable in Tracker") boolean index,
            @GloopParameter(value = "Map of String properties") Map<String, String> properties) {
        return addDocument(internalId, externalId, documentTypeId, senderId, receiverId, stateName,
                content.getBytes(), filename, index, properties);
    }

    /**
     * Makes one addDocument call per message in the collection's iteration order and collects the
     * returned ids in that order. A failure on one message ends the stream, and nothing here
     * undoes the messages already sent.
     */
    @GloopParameter(value = "Internal IDs of the added documents")
    @GloopComment("<p>Add multiple documents to the Tracker Database.</p> "
            + "<p><b>Example usage:</b></p>\n"
            + "<pre>\n"
            + "    def document = new AddDocumentMessage( \"internalId\", \"externalId\", \"documentTypeId\", \"senderId\",\n"
            + "\"receiverId\",\n"
            + "        \"userName\", \"stateName\", \"This is content.\", \"content.txt\".bytes, true, [ prop: \"value\" ] )\n"
            + "\n"
            + "    [ document ].addDocuments();\n"
            + "</pre>")
    @GloopHide
    public static List<String> addDocuments(@GloopParameter(value = "Tracker Documents to add") Collection<AddDocumentMessage> documents) {
        // The getter is called for each element but returns the cached bean after the first
        // successful lookup.
        return documents.stream()
                .map(document -> getTrackerClientService().addDocument(document))
                .collect(Collectors.toList());
    }

    /**
     * Runs a raw query string through TrackerSearch with no filters or paging, and returns the
     * plain SearchResult rather than a Gloop model.
     */
    @GloopParameter(value = "the search results")
    @GloopComment("<a id=\"trackerSearch\"/> </>Search Tracker Search Index</p>\n<p><b>Example usage:</b></p>\n<pre>\n"
            + "     def searchResult = '*:*'.searchTracker()\n</pre>")
    @GloopHide
    public static SearchResult searchTracker(@GloopParameter(
            value = "The search query to use") String query) throws ToroException {
        return getTrackerSearch().search(query);
    }

    /**
     * Varargs form that also passes facet names. A call with only a query resolves to the
     * one-argument overload, because Java prefers a match without varargs, so this form runs only
     * when facets or an array are supplied.
     */
    @GloopParameter(value = "the search results")
    @GloopComment("<p>Search Tracker Search Index, with facets</p>\n<p><b>Example usage:</b></p>\n<pre>\n"
            + "     def searchResult = '*:*'.searchTracker('facet1', 'facet2')\n</pre>")
    @GloopHide
    public static SearchResult searchTracker(@GloopParameter(
            value = "The search query to use") String query, @GloopParameter(
            value = "The facets to include in the search results") String... facets) throws ToroException {
        return getTrackerSearch().search(query, facets);
    }

}
