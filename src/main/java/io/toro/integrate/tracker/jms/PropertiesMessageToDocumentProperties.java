/*
 * Maps each property entry in the message to a DocumentProperty built from its internal id, name
 * and value. List order is kept, and an empty list yields an empty list.
 */
package io.toro.integrate.tracker.jms;

import io.toro.integrate.tracker.model.DocumentProperty;
import io.toro.integrate.tracker.model.jms.AddPropertiesMessage;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class PropertiesMessageToDocumentProperties implements Function<AddPropertiesMessage, List<DocumentProperty>>  {

    @Override
    public List<DocumentProperty> apply(AddPropertiesMessage addPropertiesMessage) {
        return addPropertiesMessage.getProperties().stream().map(
                prop -> new DocumentProperty(prop.getInternalId(), prop.getPropertyName(), prop.getPropertyValue())
        ).collect(Collectors.toList());
    }
}
