/*
 * JMS payload that links a parent document to a child document by their internal ids. It has no
 * builder and is not a TrackerElement, so it is read only through its getters.
 */
package io.toro.integrate.tracker.model.jms;

public class AddRelationshipMessage extends TrackerJMSMessage {
    /**
     * Package-private rather than private, so classes in this package can set them without the
     * setters.
     */
    String parentInternalId;
    String childInternalId;

    public AddRelationshipMessage() {
    }

    public AddRelationshipMessage(String parentInternalId, String childInternalId) {
        this.parentInternalId = parentInternalId;
        this.childInternalId = childInternalId;
    }


    public String getParentInternalId() {
        return parentInternalId;
    }

    public void setParentInternalId(String parentInternalId) {
        this.parentInternalId = parentInternalId;
    }

    public String getChildInternalId() {
        return childInternalId;
    }

    public void setChildInternalId(String childInternalId) {
        this.childInternalId = childInternalId;
    }
}
