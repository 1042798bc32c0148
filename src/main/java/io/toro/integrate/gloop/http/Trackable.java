/*
 * Holds the tracking settings for one HTTP document as an immutable value: the ids, the three
 * state names and the TrackMethod scope. An instance comes from a GloopModel through fromModel,
 * from a Builder filled field by field, or from nullModel when no settings exist.
 * Builder.buildModel goes the other way and writes builder fields into a new GloopModel under the
 * same keys that the model constructor reads. Callers check ignore() to decide whether any
 * tracking happens. keyToTrackableInternalId and keyToTrackableDocumentTypeId give two-step
 * property paths that start at the trackable model.
 */
package io.toro.integrate.gloop.http;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.tracker.TrackMethod;

import org.apache.commons.lang3.StringUtils;

/**
 * Rest document details.
 *
 */
public final class Trackable {

    /**
     * The qualified name of the Trackable model.
     */
    public static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.tracker.Trackable";

    /**
     * Name of the model that nullModel builds, and the first element of each key path below; it
     * equals the name Builder.createModel derives from the class name.
     */
    public static final String KEY_TRACKABLE = "trackable";

    private static final String KEY_INTERNAL_ID = "internalId";
    private static final String KEY_DOCUMENT_TYPE_ID = "documentTypeId";
    private static final String KEY_SENDER_ID = "senderId";
    private static final String KEY_RECEIVER_ID = "receiverId";
    private static final String KEY_START_STATE = "startState";
    private static final String KEY_SUCCESS_STATE = "successState";
    private static final String KEY_ERROR_STATE = "errorState";
    private static final String KEY_TRACKING_SCOPE = "trackingScope";

    private final String internalId;
    private final String documentTypeId;
    private final String senderId;
    private final String receiverId;
    private final String startState;
    private final String successState;
    private final String errorState;
    private final TrackMethod trackingScope;

    private Trackable(String internalId, String documentTypeId, String senderId, String receiverId, String startState, String successState, String errorState, TrackMethod trackingScope) {
        this.internalId = internalId;
        this.documentTypeId = documentTypeId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.startState = startState;
        this.successState = successState;
        this.errorState = errorState;
        this.trackingScope = trackingScope;
    }

    /**
     * Reads each property by its key. The three-argument calls pass a fallback: "HTTP" for the
     * document type, "Error" for the error state, and the name of NONE for the scope. The scope
     * text goes through TrackMethod.valueOf, so it must match a constant name exactly, such as
     * "REQUEST". Lower-case or unknown text makes valueOf throw IllegalArgumentException, and
     * construction fails.
     */
    private Trackable(GloopModel httpDetails){
        
        internalId = Models.getProperty(KEY_INTERNAL_ID, httpDetails);
        documentTypeId = Models.getProperty(KEY_DOCUMENT_TYPE_ID, httpDetails, "HTTP");
        senderId = Models.getProperty(KEY_SENDER_ID, httpDetails);
        receiverId = Models.getProperty(KEY_RECEIVER_ID, httpDetails);
        startState = Models.getProperty(KEY_START_STATE, httpDetails);
        successState = Models.getProperty(KEY_SUCCESS_STATE, httpDetails);
        errorState = Models.getProperty(KEY_ERROR_STATE, httpDetails,"Error");
        trackingScope = TrackMethod.valueOf(Models.getProperty(KEY_TRACKING_SCOPE, httpDetails, TrackMethod.NONE.toString()));
    }

    /**
     * Create a Trackable instance from a GloopModel.
     *
     * @param trackableModel the GloopModel object.
     * @return a new Trackable instance.
     */
    public static Trackable fromModel(GloopModel trackableModel) {
       return new Trackable(trackableModel);
    }

    /**
     * Get an empty Trackable object. Its tracking scope is NONE, so it is ignored.
     *
     * @return An empty Trackable object.
     */
    public static Trackable nullModel() {
        // Builds a model with no properties set, so every field takes the value read for a missing
        // key and the scope comes out as NONE, which makes ignore() return true.
        return Trackable.fromModel(GloopModelBuilder.New(Trackable.KEY_TRACKABLE).build());
    }

    /**
     * Create a new {@link Builder} instance used to build Trackable objects.
     *
     * @return the new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field into a fresh Builder, so a caller can change one field and call build()
     * for a modified copy while this instance stays unchanged.
     */
    public Builder toBuilder() {
        return Trackable.builder()
                .internalId(internalId)
                .documentType(documentTypeId)
                .senderId(senderId)
                .receiverId(receiverId)
                .startState(startState)
                .successState(successState)
                .errorState(errorState)
                .trackScope(trackingScope);
    }
    
    public String getInternalId(){
        return internalId;
    }
    
    public String getDocumentTypeId() {
        return documentTypeId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public String getStartState() {
        return startState;
    }

    public String getSuccessState() {
        return successState;
    }

    public String getErrorState() {
        return errorState;
    }

    public TrackMethod getTrackMethod() {
        return trackingScope;
    }
    
    /**
     * True only for NONE. A Trackable built through Builder without trackScope has a null scope,
     * and then this returns false.
     */
    public boolean ignore(){
        return TrackMethod.NONE.equals(trackingScope);
    }

    /**
     * Create a new Glooper model, based upon the qualified gloop model name.
     *
     * @return the Glooper model.
     */
    public static GloopModel createModel() {
        // Returns an empty model that references QUALIFIED_GLOOP_NAME; Builder.buildModel fills
        // this same kind of model.
        return Builder.createModel();
    }

    /**
     * The path {"trackable", "internalId"} addresses the internal id nested inside a parent
     * model's trackable property.
     */
    public static String[] keyToTrackableInternalId(){
        return new String[]{KEY_TRACKABLE, KEY_INTERNAL_ID};
    }

    public static String[] keyToTrackableDocumentTypeId(){
        return new String[]{KEY_TRACKABLE, KEY_DOCUMENT_TYPE_ID};
    }

    /**
     * Builder class for Trackable objects.
     *
     * @see Trackable
     */
    public static class Builder {

        private String internalId;
        private String documentType;
        private String senderId;
        private String receiverId;
        private String startState;
        private String successState;
        private String errorState;
        /**
         * Every field starts as null and is passed to build() unchanged if its setter is never
         * called; no default is applied here, unlike the model constructor.
         */
        private TrackMethod trackingScope;

        public Builder internalId(String internalId) {
            this.internalId = internalId;
            return this;
        }
        
        public Builder documentType(String documentType) {
            this.documentType = documentType;
            return this;
        }

        public Builder senderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder receiverId(String receiverId) {
            this.receiverId = receiverId;
            return this;
        }

        public Builder startState(String startState) {
            this.startState = startState;
            return this;
        }

        public Builder successState(String successState) {
            this.successState = successState;
            return this;
        }

        public Builder errorState(String errorState) {
            this.errorState = errorState;
            return this;
        }

        /**
         * Named trackScope, while the Trackable getter is getTrackMethod; both refer to the
         * trackingScope field.
         */
        public Builder trackScope(TrackMethod scope){
            trackingScope = scope;
            return this;
        }

        /**
         * Build a new Glooper model object, based on the properties of this builder object.
         *
         * @return a GloopModel object.
         */
        public GloopModel buildModel() {
            // Writes every builder field, null ones included, under the key constants that the
            // model constructor reads back. The scope is stored as the TrackMethod value itself,
            // not as its name.
            GloopModel trackingDetailsModel = Trackable.createModel();
            trackingDetailsModel.setProperty(KEY_INTERNAL_ID, this.internalId);
            trackingDetailsModel.setProperty(KEY_DOCUMENT_TYPE_ID, this.documentType);
            trackingDetailsModel.setProperty(KEY_SENDER_ID, this.senderId);
            trackingDetailsModel.setProperty(KEY_RECEIVER_ID, this.receiverId);
            trackingDetailsModel.setProperty(KEY_START_STATE, this.startState);
            trackingDetailsModel.setProperty(KEY_SUCCESS_STATE, this.successState);
            trackingDetailsModel.setProperty(KEY_ERROR_STATE, this.errorState);
            trackingDetailsModel.setProperty(KEY_TRACKING_SCOPE, this.trackingScope);
            return trackingDetailsModel;
        }

        /**
         * Build a fully initialized object of {@link Trackable}.
         *
         * @return completed {@link Trackable} instance
         */
        public Trackable build() {
            // Arguments go positionally to the eight-argument constructor; documentType here fills
            // documentTypeId there, so the order must stay aligned with that constructor.
            return new Trackable(internalId, documentType, senderId, receiverId, startState, successState, errorState, trackingScope);
        }

        private static GloopModel createModel() {
            // uncapitalize turns "Trackable" into "trackable", giving the model the same name as
            // KEY_TRACKABLE.
            String modelName = StringUtils.uncapitalize(Trackable.class.getSimpleName());
            return GloopModelBuilder.New(modelName)
                    .reference(QUALIFIED_GLOOP_NAME)
                    .build();
        }
    }
}
