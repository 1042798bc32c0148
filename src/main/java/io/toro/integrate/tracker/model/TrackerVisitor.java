/*
 * One visit overload per tracker entity type; each element's accept picks the overload to call.
 */
package io.toro.integrate.tracker.model;

public interface TrackerVisitor {
    void visit(DocumentState documentState);

    void visit(DocumentType documentType);

    void visit(DocumentLog documentLog);

    void visit(DocumentProperty documentProperty);
}
