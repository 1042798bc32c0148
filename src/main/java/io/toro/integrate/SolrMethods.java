/*
 * Offers Solr operations as static methods, backed by services that the Spring-autowired
 * constructor stores in static fields. That constructor must have run before any method that uses
 * those fields is called. Most operations first resolve an ESBPackage: the named one, or the
 * current one from GroovyMethods.getPackage when the name is null or empty. They then pass its
 * name and the core name to SolrService. The model-returning variants wrap the UpdateResponse or
 * QueryResponse into a model parsed from one of the two output declarations. Schema conversions go
 * through SchemaWriter, and insertMany hands a core's SolrClient to a GloopSolrOutputCursor.
 */
package io.toro.integrate;

import com.google.common.base.Strings;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.cursor.solr.GloopSolrOutputCursor;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.coder.development.SchemaWriter;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.solr.service.SolrService;
import io.toro.integrate.core.solr.util.RawSchema;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.MapSolrParams;
import org.springframework.beans.factory.annotation.Autowired;

public final class SolrMethods {
    /**
     * Static and set only by the constructor; until it runs, every field is null and any method
     * that uses it throws NullPointerException.
     */
    private static SolrService solrService;
    private static SchemaWriter writer;
    private static PackageManager packageManager;
    /**
     * Output template with a single "queryResponse" child; the name must match the
     * get("queryResponse") lookup in the model-returning query.
     */
    private static final String QUERY_RESPONSE_OUTPUT = "" +
            "output{\n" +
            "queryResponse#io.toro.integrate.solr.QueryResponse{\n" +
            "  }\n" +
            "}";
    /**
     * Output template with a single "updateResponse" child; deleteByQuery, deleteById and the
     * model-returning writeToIndex all look up that name.
     */
    private static final String UPDATE_RESPONSE_OUTPUT = "" +
            "output{\n" +
            "updateResponse#io.toro.integrate.solr.UpdateResponse{\n" +
            "  }\n" +
            "}";

    /**
     * Spring supplies the collaborators through this constructor, and copying them into statics
     * makes them reachable from the static methods.
     */
    @Autowired
    SolrMethods(SolrService esbSolrServer, SchemaWriter writer, PackageManager packageManager) {
        SolrMethods.solrService = esbSolrServer;
        SolrMethods.writer = writer;
        SolrMethods.packageManager = packageManager;
    }

    @GloopObjectParameter(UPDATE_RESPONSE_OUTPUT)
    public static GloopModel deleteByQuery(
            @GloopParameter(value = "Solr core name", allowNull = false) String coreName,
            @GloopParameter("Integrate Package of the solr core. If empty the default package will be the current package where the service is invoked") String packageName,
            @GloopParameter(value = "Solr delete query parameter", allowExtraProperties = false, allowNull = false) String query) throws SolrServerException, IOException {

        // Goes through the hidden deleteByQueryString, which resolves the package, so an empty
        // packageName falls back to the current package.
        UpdateResponse response = deleteByQueryString(coreName, packageName, query);
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(UPDATE_RESPONSE_OUTPUT);
        GloopModel retVal = (GloopModel) outputModel.get("updateResponse");

        // The declared child lists no fields, so extra properties are enabled before the response
        // value is set.
        retVal.setAllowExtraProperties(true);
        retVal.setValue(response);

        return outputModel;
    }

    /**
     * Private overload taking an already resolved package; the public bean variant resolves the
     * package and then delegates here.
     */
    private static UpdateResponse writeToIndex(ESBPackage esbPackage, String coreName, Object bean) throws IOException, SolrServerException {
        return solrService.add(esbPackage.getName(), coreName, bean);
    }

    /**
     * SolrServerException and IOException are rethrown wrapped in ToroRuntimeException, so neither
     * query overload that calls this declares checked exceptions.
     */
    private static QueryResponse query(ESBPackage esbPackage, String coreName, Map<String, String> query) {

        try {
            // Each map entry becomes one Solr parameter. For example, {"q":"video","sort":"price
            // desc"} sends q=video and sort=price desc.
            MapSolrParams solrParams = new MapSolrParams(query);
            return solrService.query(esbPackage.getName(), coreName, solrParams);
        } catch (SolrServerException | IOException e) {
            throw new ToroRuntimeException(e);
        }
    }


    /**
     * Resolves the package of the current invocation; there is no further fallback when none is
     * set.
     */
    private static ESBPackage getESBPackage() {
        ESBPackage esbPackage = GroovyMethods.getPackage();
        if (esbPackage == null)
            throw new ToroRuntimeException("No package has been set, cannot get solr servers");
        return esbPackage;
    }

    /**
     * A null or empty name selects the current package; any other name must exist in
     * PackageManager. For example, "" resolves to the current package, while an unknown "pkgA"
     * throws "No package under [pkgA] found, cannot get solr servers".
     */
    private static ESBPackage getESBPackage(String packageName) {
        if (packageName == null || packageName.length() == 0)
            return getESBPackage();
        else {
            ESBPackage esbPackage = packageManager.getPackage(packageName);
            if (esbPackage == null)
                throw new ToroRuntimeException(String.format("No package under [%s] found, cannot get solr servers", packageName));
            return esbPackage;
        }
    }

    @GloopComment("Delete a document by id")
    @GloopObjectParameter(UPDATE_RESPONSE_OUTPUT)
    public static GloopModel deleteById(
            @GloopParameter(value = "Solr core name", allowNull = false) String coreName,
            @GloopParameter("Integrate Package of the solr core. If empty the default package will be the current package where the service is invoked") String packageName,
            @GloopParameter("List of document id to delete") List<String> ids) throws SolrServerException, IOException {
        // The package is resolved inline, and the id list is passed to SolrService as given.
        UpdateResponse response = solrService.deleteById(getESBPackage(packageName).getName(), coreName, ids);
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(UPDATE_RESPONSE_OUTPUT);
        GloopModel retVal = (GloopModel) outputModel.get("updateResponse");

        retVal.setAllowExtraProperties(true);
        retVal.setValue(response);

        return outputModel;
    }

    @GloopComment("Delete a solr document by query </br>")
    @GloopHide
    public static UpdateResponse deleteByQueryString(@GloopParameter("The SolrServer name") String coreName,
                                                     @GloopParameter("Integrate Package where solr core resides If empty the default package will be the current\n       package where the service is invoked") String packageName,
                                                     @GloopParameter("solr query parameters </br>") String query) throws SolrServerException, IOException {
        // The query string reaches SolrService unchanged; only the package name is resolved here.
        return solrService.deleteByQuery(getESBPackage(packageName).getName(), coreName, query);
    }





    @GloopComment("Creates a solr schema in the provided destination directory from the supplied gloop model")
    public static void gloopModelToSolrSchema(@GloopParameter(value = "The output directory of the generated schema", allowNull = false) String destination,
                                              @GloopParameter("The integrate package name where the gloop model resides") String packageName,
                                              @GloopParameter("The gloop model to be converted to a solr schema") String modelNamespace) throws IOException {
        // Builds an empty model named after the namespace reference and points it at that
        // reference; this model is all that writeAsSchema receives.
        GloopModel model = new GloopModel(GloopModel.getNameFromReference(modelNamespace));
        model.setReference(modelNamespace);
        // Unlike the Solr operations, packageName is passed as given and not resolved through
        // getESBPackage, so an empty value is not replaced by the current package here.
        writer.writeAsSchema(packageName, Paths.get(destination), model);
    }

    @GloopComment("Create a GloopModel file in the selected Integrate Package's model\n" +
            "folder based from a Solr schema.xml input string\n" +
            "and the provided resources\n" +
            "</br>")
    @GloopHide
    public static void solrSchemaToGloopModel(String name,
                                              @GloopParameter("solr schema xml") String schema,
                                              @GloopParameter("Integrate Package of where the generated GloopModel will reside.\n" +
                                                      "If empty the  default package will be the current package where the service is invoked")String packageName,
                                              @GloopParameter("Package namespace of the GloopModel")String namespace,
                                              @GloopParameter("the required resources needed to properly parse the solr schema\n" +
                                                      "such as specifying the enumConfig.xml.</br>\n\n" +
                                                      "For example:\n" +
                                                      "if your schema xml looks like this </br>\n" +
                                                      "<code>\n" +
                                                      "<schema>\n" +
                                                      "...\n" +
                                                      " <types>\n" +
                                                      "     <fieldType name=\"enum\" class=\"solr.EnumField\" enumsConfig=\"enumsConfig.xml\" enumName=\"priority\"/>\n" +
                                                      " </types>\n" +
                                                      " <fields>\n" +
                                                      "     <field indexed=\"true\" multiValued=\"false\" name=\"priorityLevel\" required=\"true\" stored=\"true\"  type=\"enum\"/>\n" +
                                                      " </fields>\n" +
                                                      " ...\n" +
                                                      "</code>\n" +
                                                      "</br>\n" +
                                                      "The fieldType enum requires external xml config resource enumConfig.xml to\n" +
                                                      "know what are the choices for the priorityLevel field. To satisfy the requirement,\n" +
                                                      "simply populate the resources map with key value of 'enumsConfig.xml' and its xml string")Map<String, String> resources) {
        // Bundles the schema text and its resource map into a RawSchema; packageName is again
        // passed unresolved.
        writer.writeAsGloopModel(packageName, namespace, name, new RawSchema(schema, resources));
    }

    @GloopComment("Create a GloopModel file in the selected Integrate Package's model folder based from a Solr schema.xml string and the provided resources")
    public static void solrSchemaToGloopModel(
            @GloopParameter("Output model file name") String name,
            @GloopParameter("schema xml in string") String schema,
            @GloopParameter("Integrate Package of where the generated GloopModel will reside. If empty the default package will be the current package where the service is invoked") String packageName,
            @GloopParameter(value = "Package namespace of the GloopModel", allowNull = false, defaultValue = "model") String namespace,
            @GloopParameter(value = "Additional resources needed to properly parse the schema string", allowExtraProperties = false, allowNull = true) @GloopObjectParameter("resources[]{\n  resourceName\n  resourceContent\n}")List<GloopModel> resources) {
        // Turns the resourceName/resourceContent pairs into a map. A repeated name keeps its last
        // content: [{a.xml, X}, {a.xml, Y}] becomes {a.xml: Y}. A null list yields an empty map,
        // and a null or empty name throws before anything is written. Content may be null.
        Map<String, String> resourceMap = new HashMap<>();
        // populate info
        if (resources != null) {
            for (GloopModel resource : resources) {
                String resourceName = (String) resource.get("resourceName");
                if (Strings.isNullOrEmpty(resourceName)) {
                    throw new IllegalArgumentException("One or more resources contains empty resource name");
                }

                String resourceContent = (String) resource.get("resourceContent");
                resourceMap.put(resourceName, resourceContent);
            }
        }
        // Resolves to the Map overload, because resourceMap is a Map rather than a List.
        solrSchemaToGloopModel(name, schema, packageName, namespace, resourceMap);
    }

    @GloopComment("Index or update a bean object and store it to the selected Integrate Package's Solr Core.\n" +
            "To index a new bean, the bean object fields must be annotated with {@link Field} \n" +
            "for solr to know what field to index\n" +
            "</br>\n\n" +
            "If user wants to replace an entire document in solr, all you need is to create your \n" +
            "bean object with the id of the existing document in the bean object field. Calling this\n" +
            "method will replace the existing document with your new bean object document.\n\n" +
            "If however user wants to partially update a solr document, one must create a \n" +
            "{@link SolrInputDocument} and populate the field with solr syntax for updating \n" +
            "a solr document.\n\n" +
            "For example if the following document exist in the index:\n" +
            "<code>\n" +
            "  {\"id\":\"mydoc\",\n" +
            "   \"price\":10,\n" +
            "   \"popularity\":42,\n" +
            "   \"categories\":[\"kids\"],\n" +
            "   \"promo_ids\":[\"a123x\"],\n" +
            "   \"tags\":[\"free_to_try\",\"buy_now\",\"clearance\",\"on_sale\"]\n" +
            "  }\n" +
            "</code>\n" +
            "</br>\n" +
            "In order to update the price. User will need to create a solr document and use the \n" +
            "existing id field\n" +
            "</br>\n" +
            "<code>\n" +
            "     SolrInputDocument doc = new SolrInputDocument();\n" +
            "     doc.setField(\"id\", \"mydoc\") //the ID of the existing docs\n" +
            "     Map<String,Object> modifier = new HashMap<>();\n" +
            "     modifier.put( \"set\", 500 ); //set is one of solr's modifier. \n" +
            "     doc.setField( \"price\", modifier );\n" +
            "     SolrMethods.writeToIndex( \"coreName\", \"packageName\", doc )\n" +
            "</code>")
    @GloopHide
    public static UpdateResponse writeToIndex(
            @GloopParameter("Solr core name") String coreName,
            @GloopParameter("Integrate Package where solr core resides If empty the  default\npackage will be the current package where the service is invoked") String packageName,
            @GloopParameter("bean object to index") Object bean) throws IOException, SolrServerException {
        // Resolves the package first, so an unknown package name fails before anything is sent to
        // Solr.
        return writeToIndex(getESBPackage(packageName), coreName, bean);
    }

    @GloopComment("Index or update a bean object and store it to selected Integrate Package's Solr Core. The bean object fields must be annotated with @org.apache.solr.client.solrj.beans.Field for solr to know what field to indexbased from a Solr schema.xml string and the provided resources")
    @GloopObjectParameter(UPDATE_RESPONSE_OUTPUT)
    public static GloopModel writeToIndex(
            @GloopParameter(value = "Solr core name", allowNull = false) String coreName,
            @GloopParameter("Integrate Package of the solr core. If empty the default package will be the current package where the service is invoked") String packageName,
            @GloopParameter(value = "the gloop model to index", allowNull = false, allowExtraProperties = true) GloopModel gloopModel)  throws IOException, SolrServerException {

        // Converts the model's value into a SolrInputDocument, which is then added to the resolved
        // core.
        SolrInputDocument doc = gloopModel.getValue(SolrInputDocument.class);
        UpdateResponse response = solrService.add(getESBPackage(packageName).getName(), coreName, doc);
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(UPDATE_RESPONSE_OUTPUT);
        GloopModel retVal = (GloopModel) outputModel.get("updateResponse");

        retVal.setAllowExtraProperties(true);
        retVal.setValue(response);

        return outputModel;
    }

    @GloopComment("Query an Integrate Package Solr Core using solr query parameters.")
    @GloopHide
    public static QueryResponse query(@GloopParameter("Solr core name") String coreName,
                                      @GloopParameter("Integrate Package where solr core resides If\nempty the default package will be the current\n       package where the service is invoked") String packageName,
                                      @GloopParameter("Solr query parameters") Map<String, String> solrParams) {
        // Map-based variant; Solr and IO failures arrive wrapped by the private query helper.
        return query(getESBPackage(packageName), coreName, solrParams);
    }

    @GloopComment("Query an Integrate Package Solr Core using solr query parameters.")
    @GloopObjectParameter(QUERY_RESPONSE_OUTPUT)
    public static GloopModel query(
            @GloopParameter(value = "Solr core name", allowNull = false) String coreName,
            @GloopParameter("Integrate Package of the solr core. If empty the default package will be the current package where the service is invoked") String packageName,
            @GloopParameter(value = "Solr query parameter", allowExtraProperties = false, allowNull = true) @GloopObjectParameter("solrParams[]{\n  paramKey\n  paramValue\n}") List<GloopModel> solrParams) {

        // Each key keeps a single value, so repeated keys collapse to the last one. For example,
        // two entries with paramKey "fq" send only the second. A null list sends no parameters at
        // all, and an empty key throws before any query is made.
        Map<String, String> parameters = new HashMap<>();
        // populate info
        if (solrParams != null) {
            for (GloopModel solrParam : solrParams) {
                String paramKey = (String) solrParam.get("paramKey");
                if (Strings.isNullOrEmpty(paramKey)) {
                    throw new IllegalArgumentException("One or more SolrParam contains empty paramKey");
                }

                String paramValue = (String) solrParam.get("paramValue");
                parameters.put(paramKey, paramValue);
            }
        }
        // Checked Solr exceptions surface as ToroRuntimeException from the private helper.
        QueryResponse response = query(getESBPackage(packageName), coreName, parameters);
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(QUERY_RESPONSE_OUTPUT);
        GloopModel retVal = (GloopModel) outputModel.get("queryResponse");

        retVal.setAllowExtraProperties(true);
        retVal.setValue(response);

        return outputModel;
    }

    @GloopParameter("Solr Search Result")
    @GloopComment("<p>\n" +
            "Get configured SolrServer for specific core\n" +
            "</p>\n" +
            "<p>\n" +
            "<b>Example usage:</b>\n" +
            "</p>\n" +
            "\n" +
            "<pre>\n" +
            "   def solr = 'solrName'.solr()\n" +
            "   def query = new SolrQuery( 'q=video&sort=price desc' )\n" +
            "   def queryResult = solr.query( query )\n" +
            "</pre>")
    @Deprecated
    public static SolrClient solr(@GloopParameter("The SolrServer name") String coreName) throws ToroException {
        // Unlike the other operations, this uses only the current package, with no packageName
        // fallback, and throws the checked ToroException instead of ToroRuntimeException.
        ESBPackage esbPackage = GroovyMethods.getPackage();
        if (esbPackage != null) {
            return solrService.getSolrClient(esbPackage.getName(), coreName);
        }

        throw new ToroException("No package has been set, cannot get solr servers");
    }

    @GloopParameter("GloopCursor that will be accepting GloopModels that will be written to Solr")
    @GloopComment("Open a GloopCursor which accepts a GloopModel that is converted to a SolrInputDocument, allowing Gloop to write\n" +
            "records.")
    public static GloopCursor insertMany(@GloopParameter(value = "the SolrCore name", allowNull = false) String coreName,
                                         @GloopParameter("Integrate Package of where the SolrCore is located.\n" +
                                                 "If empty the default package will be the current package where the service is invoked") String packageName,
                                         @GloopParameter(allowNull = false,
                                                  choices = {"Never", "Batch", "On Close"},
                                                  value = "tells the cursor when to commit the cached documents <br />\n" +
                                                         "<ul>\n" +
                                                            "<li>Never - Do not commit any documents to Solr</li>\n" +
                                                            "<li>Batch - Only commit the documents when the batch size specified is satisfied</li>\n" +
                                                            "<li>On Close - Commit documents only when the cursor is closed</li>\n" +
                                                        "</ul>", defaultValue = "On Close") String commitMode,
                                         @GloopParameter(value = "boolean stating whether the cursor will close the client after it has been exhausted",
                                                  allowNull = false,
                                                  defaultValue = "false") boolean closeClient,
                                         @GloopParameter("the Gloop Execution Context") GloopExecutionContext context) {

        // A client is fetched for the resolved package and core on each call. commitMode and
        // closeClient are passed to the cursor unchanged, and the cursor interprets them.
        SolrClient solrClient = solrService.getSolrClient(getESBPackage(packageName).getName(), coreName);
        return new GloopSolrOutputCursor(solrClient, commitMode, closeClient,  context);
    }

    @GloopParameter("GloopCursor that will be accepting GloopModels that will be written to Solr")
    @GloopComment("Open a GloopCursor which accepts a GloopModel that is converted to a SolrInputDocument, allowing Gloop to write\n" +
            "records.")
    public static GloopCursor insertMany(@GloopParameter(value = "the SolrCore name", allowNull = false) String coreName,
                                         @GloopParameter("Integrate Package of where the SolrCore is located.\n" +
                                                 "If empty the default package will be the current package where the service is invoked") String packageName,
                                         @GloopParameter(allowNull = false,
                                                  choices = {"Never", "Batch", "On Close"},
                                                  value = "tells the cursor when to commit the cached documents <br />\n" +
                                                          "<ul>\n" +
                                                            "<li>Never - Do not commit any documents to Solr</li>\n" +
                                                            "<li>Batch - Only commit the documents when the batch size specified is satisfied</li>\n" +
                                                            "<li>On Close - Commit documents only when the cursor is closed</li>\n" +
                                                         "</ul>", defaultValue = "On Close") String commitMode,
                                         @GloopParameter(value = "boolean stating whether the cursor will close the client after it has been exhausted",
                                                  allowNull = false,
                                                  defaultValue = "false") boolean closeClient,
                                         @GloopParameter(value = "how many write models to cache before sending them to solr",
                                                  allowNull = false,
                                                  defaultValue = "1000") int batchSize,
                                         @GloopParameter("the Gloop Execution Context") GloopExecutionContext context) {

        // Same as the other insertMany, but the batch size is also passed to the cursor; that
        // overload leaves it out entirely.
        SolrClient solrClient = solrService.getSolrClient(getESBPackage(packageName).getName(), coreName);
        return new GloopSolrOutputCursor(solrClient, commitMode, closeClient, batchSize, context);
    }

}
