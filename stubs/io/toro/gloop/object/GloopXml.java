// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// models as XML and back. A model is an element named by its alias (a prefixed alias such as
// "soapenv:Body" declares its namespace), its properties child elements; an array repeats its
// element. Read back, an element with child elements is a model, repeated children an array, and
// an element with text alone a string property.
package io.toro.gloop.object;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class GloopXml {

    private GloopXml() {
    }

    public static String toXml(GloopModel model) {
        StringWriter text = new StringWriter();
        try {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
            writer.writeStartDocument("UTF-8", "1.0");
            write(writer, model.getAlias(), model);
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Unable to write model " + model.getAlias() + " as XML", e);
        }
        return text.toString();
    }

    private static void write(XMLStreamWriter writer, String name, Object value) throws XMLStreamException {
        if (value instanceof GloopModel && ((GloopModel) value).isArray()) {
            for (Object element : (Collection<?>) ((GloopModel) value).getValue()) {
                write(writer, name, element);
            }
            return;
        }
        writer.writeStartElement(name);
        if (value instanceof GloopModel) {
            GloopModel model = (GloopModel) value;
            if (model.getNamespaceUri() != null) {
                writer.writeAttribute(name.contains(":") ? "xmlns:" + name.substring(0, name.indexOf(':')) : "xmlns", model.getNamespaceUri());
            }
            for (GloopObject child : model.getGloopProperties()) {
                write(writer, child.getAlias(), child instanceof GloopModel ? child : child.getValue());
            }
        } else if (value != null) {
            writer.writeCharacters(value.toString());
        }
        writer.writeEndElement();
    }

    public static GloopModel fromXml(InputStream xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(true);
            return (GloopModel) read(factory.newDocumentBuilder().parse(xml).getDocumentElement());
        } catch (Exception e) {
            throw new IOException("Not a valid XML document: " + e.getMessage(), e);
        }
    }

    private static GloopObject read(Element element) {
        Map<String, List<Element>> children = new LinkedHashMap<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.computeIfAbsent(nodes.item(i).getNodeName(), any -> new ArrayList<>()).add((Element) nodes.item(i));
            }
        }
        if (children.isEmpty()) {
            return new GloopObject(element.getNodeName(), element.getTextContent());
        }
        GloopModel model = new GloopModel(element.getNodeName(), true);
        model.setNamespaceUri(element.getNamespaceURI());
        children.forEach((name, elements) -> {
            if (elements.size() == 1) {
                model.addChild(read(elements.get(0)));
            } else {
                GloopModel array = new GloopModel(name, true);
                array.setArray(true);
                List<Object> values = new ArrayList<>();
                for (Element found : elements) {
                    GloopObject item = read(found);
                    values.add(item instanceof GloopModel ? item : item.getValue());
                }
                array.setValue(values);
                model.addChild(array);
            }
        });
        return model;
    }
}
