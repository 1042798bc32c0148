/*
 * Converts gloop objects to and from JSON for scripts, covering strings, input streams, readers,
 * writers and Groovy IndentPrinter targets, plus cursors for reading and writing JSON too large to
 * handle as one object. Every method is a thin static wrapper over gloop library calls:
 * GloopObjectUtils, GloopObject, GloopJsonOutput, GloopJsonInputCursor, and the library class
 * io.toro.gloop.JsonMethods. The @GloopParameter and @GloopObjectParameter annotations declare
 * names, defaults and output shapes for the engine, so the Java defaults shown there only apply
 * when the engine fills in omitted arguments. No state is kept between calls.
 */
package io.toro.integrate;

import groovy.util.IndentPrinter;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.cursor.json.GloopJsonInputCursor;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopJsonOutput;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;

/**
 * The set of operations on JSON that the engine supports
 */
public class JsonMethods {
    /**
     * Gloop doc declaring the output of openJsonOutputCursor: an output model holding
     * jsonCursorOutput, which has an indentPrinter property typed as groovy.util.IndentPrinter and
     * a jsonOutputCursor array; it must stay consistent with what the library call returns.
     */
    private static final String OUTPUT_STRING = "output{\n" +
            "    jsonCursorOutput{\n" +
            "        indentPrinter:object:printer used to write the json out to::::groovy.util.IndentPrinter\n" +
            "        jsonOutputCursor[]*{\n" +
            "        }\n" +
            "    }\n" +
            "}";
    @GloopParameter( name = "gloopJson", value = "a JSON representation of the gloop object" )
    @GloopComment( "Convert a gloop object to JSON" )
    public static String gloopObjectToJsonString(
            @GloopParameter( "The gloop object to marshall as JSON" ) GloopObject gloopObject ) {
        // Single-argument form: the output options are whatever GloopObjectUtils.toJson uses, as
        // no includeRoot, includeNulls or pretty flags are passed from here.
        return GloopObjectUtils.toJson( gloopObject );
    }

    @GloopParameter( "A JSON representation of the gloop object" )
    @GloopComment( "Convert a gloop object to a json string" )
    public static String gloopObjectToJsonString(
            @GloopParameter( value = "The gloop object to convert to a JSON String", allowNull = false ) GloopObject gloopObject,
            @GloopParameter( value = "If the glopo Object is a model, this flag will state whether to include the name of the gloop\n" +
                    "model in the root of the json object",
                           defaultValue = "false" ) boolean includeRoot,
            @GloopParameter( value = "If true, null properties will be marshalled",
                           defaultValue = "false" ) boolean includeNulls ) {
        // Flags reach asJson as includeNulls then includeRoot, the reverse of the order this
        // method declares them in; with the engine defaults both false, nulls are left out and a
        // model's name is not added as a root key.
        return gloopObject.asJson( includeNulls, includeRoot );
    }

    @GloopParameter( "The gloop object" )
    @GloopComment( "Convert a JSON String to a gloop object" )
    public static GloopObject jsonStringToGloopObject(
            @GloopParameter( "The JSON string to unmarshall to a gloop object" ) String jsonString ) {
        // Each of the three fromJson overloads reads a whole JSON document into one gloop object
        // in memory; for large inputs the cursor methods further down are the alternative.
        return GloopObject.fromJson( jsonString );
    }

    @GloopParameter( "The gloop object" )
    @GloopComment( "Convert an input stream containing json data to a gloop object" )
    public static GloopObject inputStreamToGloopObject(
            @GloopParameter( "The input stream containing the JSON data" ) InputStream jsonInputStream ) {
        // The stream is handed to fromJson as is; this method neither opens nor closes it.
        return GloopObject.fromJson( jsonInputStream );
    }

    @GloopParameter( "The gloop object" )
    @GloopComment( "Convert a reader containing json data to a gloop object" )
    public static GloopObject readerToGloopObject(
            @GloopParameter( "The reader containing the gloop object" ) Reader jsonReader ) {
        // As with the stream variant, the reader is only passed through, and the caller keeps
        // ownership of it.
        return GloopObject.fromJson( jsonReader );
    }

    @GloopComment( "Marshalls the given gloop object to a writer" )
    public static void writeJson( @GloopParameter( value = "The writer to write the data to",
                                                   allowNull = false ) Writer writer,
                                  @GloopParameter( value = "The gloop object", allowNull = false ) GloopObject gloopObject,
                                  @GloopParameter( value = "If true, null properties will be marshalled",
                                                 defaultValue = "false" ) boolean includeNulls,
                                  @GloopParameter( value = "If the glopo Object is a model, this flag will state whether to include the name of the gloop\n" +
                                          "model in the root of the json object",
                                                 defaultValue = "false" ) boolean includeRoot,
                                  @GloopParameter( value = "Whether to write the JSON using indentation and new lines to make it easier to read",
                                                 defaultValue = "true" ) boolean pretty ) {
        // Writes into the caller's writer without closing it here; unlike the string conversion,
        // pretty defaults to true, and the arguments go to asJson in the order pretty,
        // includeNulls, includeRoot.
        gloopObject.asJson( writer, pretty, includeNulls, includeRoot );
    }

    @GloopComment( "Marshalls the given gloop object to an indent printer" )
    public static void printJson( @GloopParameter( value = "The printer to write the data to", allowNull = false ) IndentPrinter printer,
                                  @GloopParameter( value = "The gloop object", allowNull = false ) GloopObject gloopObject,
                                  @GloopParameter( value = "If true, null properties will be marshalled",
                                                 defaultValue = "false" ) boolean includeNulls,
                                  @GloopParameter( value = "If the glopo Object is a model, this flag will state whether to include the name of the gloop\n" +
                                          "model in the root of the json object",
                                                 defaultValue = "false" ) boolean includeRoot,
                                  @GloopParameter( value = "Whether to write the JSON using indentation and new lines to make it easier to read",
                                                 defaultValue = "true" ) boolean pretty ) {
        // GloopJsonOutput.asJson takes its flags in yet another order, includeRoot before
        // includeNulls with pretty last; a fresh empty HashSet is passed on each call, so nothing
        // in it carries over between calls.
        GloopJsonOutput.asJson( gloopObject, printer, includeRoot, includeNulls, new HashSet<>(), pretty );
    }

    @GloopParameter( "A cursor that will point to all records that have names contained in the jsonNodeNames property" )
    @GloopComment( "Parses a large JSON file. Use the jsonNodeNames property to tell it which nodes you want to extract from the JSON\n" +
                    "file.Use $jsonRoot for root arrays. This method will return a gloop cursor. Every record in the cursor will\n" +
                    "contain a json object that has the same name as any in the jsonNodeNames property." )
    @GloopObjectParameter( "gloopJsonCursor{\n" +
            "  gloopJsonCursor[]{\n" +
            "    nodeName\n" +
            "    cursorRecord:object\n" +
            " }\n" +
            "}" )
    public static GloopCursor getInputCursorFromFile(
            @GloopParameter( "The name of the file containing the JSON data" ) String filename,
            @GloopParameter( value = "The encoding of the JSON data. Default value is UTF-8",
                           defaultValue = "UTF-8" ) String encoding,
            @GloopParameter( "The names of the JSON objects to seek to whilst parsing the data" ) List<String> jsonNodeNames,
            @GloopParameter( "The Gloop Execution Context, Gloop maps this automatically" ) GloopExecutionContext context ) throws IOException {
        // Returns the cursor without reading records here; the constructor takes the node names
        // first, then the file name, encoding and context, and any IOException it raises reaches
        // the caller. Per the declared output, each record carries a nodeName and a cursorRecord
        // object.
        return new GloopJsonInputCursor( jsonNodeNames, filename, encoding, context );
    }

    @GloopParameter( "A cursor that will point to all records that have names contained in the jsonNodeNames property" )
    @GloopComment( "Parses a large JSON input stream. Use the jsonNodeNames property to tell it which nodes you want to extract from\n" +
                    "the JSON file.Use $jsonRoot for root arrays. This method will return a gloop cursor. Every record in the cursor\n" +
                    "will contain a json object that has the same name as any in the jsonNodeNames property." )
    @GloopObjectParameter( "gloopJsonCursor{\n" +
            "  gloopJsonCursor[]{\n" +
            "    nodeName\n" +
            "   cursorRecord:object\n" +
            " }\n" +
            "}" )
    public static GloopCursor getInputCursorFromInputStream(
            @GloopParameter( "The inputstream containing the JSON data" ) InputStream inputStream,
            @GloopParameter( value = "The encoding of the JSON data. Default value is UTF-8",
                           defaultValue = "UTF-8" ) String encoding,
            @GloopParameter( "The names of the JSON objects to seek to whilst parsing the data" ) List<String> jsonNodeNames,
            @GloopParameter( "The Gloop Execution Context, Gloop maps this automatically" ) GloopExecutionContext context ) throws IOException {
        // Same as the file version but reads from the given stream; the encoding default of UTF-8
        // comes from the annotation, so a direct Java caller must pass the encoding explicitly.
        return new GloopJsonInputCursor( jsonNodeNames, inputStream, encoding, context );
    }

    @GloopParameter( "An output cursor that can be used to add objects to" )
    @GloopComment( "Opens a cursor used to write large amounts of json data" )
    @GloopObjectParameter( OUTPUT_STRING )
    public static GloopModel openJsonOutputCursor(
            @GloopParameter( value = "Whether to write the JSON using indentation and new lines to make it easier to read",
                           defaultValue = "true" ) boolean prettyPrint,
            @GloopParameter( value = "Whether to print a start document character ({) before outputting any cursor data",
                           defaultValue = "true" ) boolean printStartDocumentBrace,
            @GloopParameter( value = "Whether to print comma before outputting any cursor data",
                           defaultValue = "true" ) boolean printCommaAtStart,
            @GloopParameter( value = "Whether to print an open array ([) character before outputting any cursor data",
                           defaultValue = "true" ) boolean printStartArrayBracket,
            @GloopParameter( value = "Whether to print an end array character (]) after outputting the cursor data",
                           defaultValue = "true" ) boolean printEndArrayBracket,
            @GloopParameter( value = "Whether to print an end document character (}) after outputting the cursor data",
                           defaultValue = "true" ) boolean printEndDocumentBrace,
            @GloopParameter( "The name to print before declaring the array (null if there is no name)" ) String name,
            @GloopParameter( value = "The indent to use if pretty printing. Default is 4 spaces",
                           allowNull = false,
                           defaultValue = "    " ) String indent,
            @GloopParameter( value = "True if the cursor will close the underlying destination after printing closing text",
                           defaultValue = "true" ) boolean closeDestination,
            @GloopParameter( "Where to write the data to. Must be a StringBuffer, Writer, or File" ) Object destination,
            @GloopParameter( "The Gloop Execution Context, Gloop maps this automatically" ) GloopExecutionContext context ) {
        // Forwards every argument unchanged and in the same order to the library method of the
        // same simple name; it is fully qualified because this class is also called JsonMethods.
        // The returned model is expected to have the shape declared by OUTPUT_STRING, and the
        // print flags decide which opening and closing characters surround the cursor data.
        return io.toro.gloop.JsonMethods.openJsonOutputCursor( prettyPrint,
                printStartDocumentBrace,
                printCommaAtStart,
                printStartArrayBracket,
                printEndArrayBracket,
                printEndDocumentBrace,
                name,
                indent,
                closeDestination,
                destination,
                context );
    }
}
