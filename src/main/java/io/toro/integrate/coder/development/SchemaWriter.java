/*
 * Converts between models and Solr schemas, in two independent directions. writeAsSchema takes a
 * model's properties, choosing the model's reference when it has none of its own, and writes
 * schema.xml with a unique key, the fixed field types and one field per property.
 * writeAsGloopModel parses the schema XML, indexes its fieldType elements by name, and turns each
 * non-underscore field into a model-doc line. Enum fields get their values from the schema's
 * resources. The private parse method is used for both the schema and the enum config, and it
 * rejects any document with a DOCTYPE.
 */
package io.toro.integrate.coder.development;

import io.toro.gloop.Gloop;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.solr.util.RawSchema;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Turns models into Solr schemas and back. A model's properties become fields, typed by the
 * model's types (a string by default) and multi-valued when they are arrays; a schema's fields
 * become the properties of a model-doc text ({@code code/<namespace>/<name>.gloop} in the package),
 * an enum field's values taken from its {@code enumsConfig} resource.
 */
public class SchemaWriter {

    /**
     * Keys are lowercased model type names; any other type, or none, becomes string. For example,
     * a property of type "Integer" is lowercased to "integer" and becomes pint.
     */
    private static final Map<String, String> SOLR_TYPES = Map.of("long", "plong", "integer", "pint", "int", "pint",
            "double", "pdouble", "float", "pfloat", "number", "pdouble", "bigdecimal", "pdouble", "date", "pdate",
            "boolean", "boolean");

    /**
     * The trailing empty string makes the joined text end with a newline, so the next appended
     * line starts cleanly.
     */
    private static final String FIELD_TYPES = String.join("\n", "  <fieldType name=\"string\" class=\"solr.StrField\"/>",
            "  <fieldType name=\"boolean\" class=\"solr.BoolField\"/>",
            "  <fieldType name=\"pint\" class=\"solr.IntPointField\" docValues=\"true\"/>",
            "  <fieldType name=\"plong\" class=\"solr.LongPointField\" docValues=\"true\"/>",
            "  <fieldType name=\"pfloat\" class=\"solr.FloatPointField\" docValues=\"true\"/>",
            "  <fieldType name=\"pdouble\" class=\"solr.DoublePointField\" docValues=\"true\"/>",
            "  <fieldType name=\"pdate\" class=\"solr.DatePointField\" docValues=\"true\"/>", "");

    private final PackageManager packageManager;

    public SchemaWriter(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    /** Writes {@code <destination>/schema.xml} for the model (by its reference when it has no properties). */
    public void writeAsSchema(String packageName, Path destination, GloopModel model) throws IOException {
        List<GloopObject> properties = model.getGloopProperties();
        // The reference is resolved only when the model has no properties of its own; a resolve
        // failure is rethrown as an IOException.
        if (properties.isEmpty() && model.getReference() != null) {
            try {
                properties = Gloop.resolveModel(model.getReference()).getGloopProperties();
            } catch (GloopException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        if (properties.isEmpty()) {
            throw new IOException("Model " + model.getName() + " has no properties to make a schema of");
        }
        // The unique key is "id" when some property has that name, otherwise the first property.
        // Properties [name, age] give the key name.
        String key = properties.stream().anyMatch(property -> property.getName().equals("id")) ? "id" : properties.get(0).getName();
        StringBuilder schema = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<schema name=\"")
                .append(model.getName()).append("\" version=\"1.6\">\n  <uniqueKey>").append(key).append("</uniqueKey>\n")
                .append(FIELD_TYPES).append("  <field name=\"_version_\" type=\"plong\" indexed=\"false\" stored=\"false\"/>\n");
        for (GloopObject property : properties) {
            // A null type becomes "", which is not in SOLR_TYPES and so maps to string.
            String type = property.getType() == null ? "" : property.getType().toLowerCase(Locale.ROOT);
            schema.append("  <field name=\"").append(property.getName()).append("\" type=\"")
                    .append(SOLR_TYPES.getOrDefault(type, "string")).append("\" indexed=\"true\" stored=\"true\"")
                    .append(property.isArray() ? " multiValued=\"true\"" : "")
                    .append(property.getName().equals(key) ? " required=\"true\"" : "").append("/>\n");
        }
        Files.createDirectories(destination);
        // Any existing schema.xml in the destination is overwritten.
        Files.writeString(destination.resolve("schema.xml"), schema.append("</schema>\n"), StandardCharsets.UTF_8);
    }

    /** Writes the schema's fields as the model {@code <namespace>.<name>} in the package's code. */
    public void writeAsGloopModel(String packageName, String namespace, String name, RawSchema schema) {
        ESBPackage esbPackage = packageManager.getPackage(packageName);
        if (esbPackage == null) {
            // An unknown package name is rejected before anything is parsed or written.
            throw new IllegalArgumentException("No package " + packageName);
        }
        try {
            Document document = parse(schema.getSchema());
            Map<String, Element> fieldTypes = new HashMap<>();
            NodeList types = document.getElementsByTagName("fieldType");
            for (int i = 0; i < types.getLength(); i++) {
                fieldTypes.put(((Element) types.item(i)).getAttribute("name"), (Element) types.item(i));
            }
            // The header has the form name#namespace.name{; name Order in namespace shop gives
            // "Order#shop.Order{".
            StringBuilder model = new StringBuilder(name).append('#').append(namespace).append('.').append(name).append("{\n");
            NodeList fields = document.getElementsByTagName("field");
            for (int i = 0; i < fields.getLength(); i++) {
                Element field = (Element) fields.item(i);
                // Underscore fields, such as the _version_ field that writeAsSchema adds, are
                // internal to Solr and are left out of the model.
                if (field.getAttribute("name").startsWith("_")) {
                    continue;
                }
                Element type = fieldTypes.get(field.getAttribute("type"));
                // A field whose type has no fieldType element gets an empty class, and gloopType
                // then gives an empty type.
                String solrClass = type == null ? "" : type.getAttribute("class");
                // A field tags with multiValued="true" and an empty type gives the line "tags[]:".
                model.append(field.getAttribute("name")).append("true".equals(field.getAttribute("multiValued")) ? "[]" : "")
                        .append(':').append(gloopType(solrClass));
                // Only classes whose name contains "Enum" get a value list, written as ":one of A,
                // B".
                if (solrClass.contains("Enum")) {
                    model.append(":one of ").append(String.join(", ", enumValues(schema, type)));
                }
                model.append('\n');
            }
            String text = model.append("}\n").toString();
            // Dots in the namespace become folders: namespace shop.orders and name Order give
            // code/shop/orders/Order.gloop. Any existing file there is overwritten.
            Path file = esbPackage.getCodeHome().resolve(namespace.replace('.', '/')).resolve(name + ".gloop");
            Files.createDirectories(file.getParent());
            Files.writeString(file, text, StandardCharsets.UTF_8);
            GloopObject.fromGloopDoc(text);
        } catch (IOException e) {
            // Parse and file errors come out as an unchecked exception that names the model.
            throw new IllegalStateException("Unable to write model " + namespace + "." + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first of the listed names found anywhere in the lowercased class. For example,
     * solr.LongPointField gives long and solr.BoolField gives boolean; a class with no match gives
     * "".
     */
    private static String gloopType(String solrClass) {
        String type = solrClass.toLowerCase(Locale.ROOT);
        for (String gloop : new String[] {"long", "int", "double", "float", "date", "bool"}) {
            if (type.contains(gloop)) {
                return gloop.equals("int") ? "integer" : gloop.equals("bool") ? "boolean" : gloop;
            }
        }
        return "";
    }

    private static List<String> enumValues(RawSchema schema, Element type) throws IOException {
        List<String> values = new ArrayList<>();
        // The field type's enumsConfig attribute names a resource in the schema's resource map.
        // With no such resource, the list stays empty.
        String config = schema.getResources().get(type.getAttribute("enumsConfig"));
        if (config == null) {
            return values;
        }
        NodeList enums = parse(config).getElementsByTagName("enum");
        for (int i = 0; i < enums.getLength(); i++) {
            Element found = (Element) enums.item(i);
            // Values are taken from every enum element whose name equals the type's enumName,
            // trimmed and in document order.
            if (found.getAttribute("name").equals(type.getAttribute("enumName"))) {
                NodeList items = found.getElementsByTagName("value");
                for (int j = 0; j < items.getLength(); j++) {
                    values.add(items.item(j).getTextContent().trim());
                }
            }
        }
        return values;
    }

    private static Document parse(String xml) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature on, any document that declares a DOCTYPE fails to parse and comes
            // back as an IOException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Every configuration or parse failure is reported as an IOException, so callers deal
            // with one exception type.
            throw new IOException("Not a valid XML document: " + e.getMessage(), e);
        }
    }
}
