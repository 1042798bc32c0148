/*
 * Static services for Gloop flows that raise exceptions, convert between models, read and write
 * JVM system properties, evaluate Groovy against the current context, and operate on cursors.
 * Every cursor method, and the JSON dump of the context, is a one-line delegation to
 * io.toro.gloop.GloopMethods. The class holds no fields, so calls share only the cursor, model or
 * execution context passed in. dynamicModelToMapModelArray and mapModelArrayToDynamicModel work in
 * opposite directions: one turns each property into a {name, value} entry, and the other turns
 * each entry back into a property.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopObjectRegistry;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.service.step.StepUtils;

import java.util.Collection;

public class GloopMethods {	
	/**
	 * Always throws and never returns normally; the checked Exception carries the given message
	 * and wraps the cause.
	 */
	public static void throwException(@GloopParameter(value = "Exception Message", allowNull = false) String exceptionMessage, @GloopParameter(value = "Cause", allowNull = false) Throwable cause) throws Exception {
		throw new Exception(exceptionMessage, cause);
	}
	
	/**
	 * Unlike the other two overloads, this one is package-private. The new Exception takes its
	 * message from the cause.
	 */
	static void throwException(@GloopParameter(value = "Cause", allowNull = false) Throwable cause) throws Exception {
		throw new Exception(cause);
	}
	
	@GloopComment(value="This service maps `model map` Gloop Models " +
			"to a new Model that will contain new Gloop properties, whose names will be equal to the `name` in an entry, and " +
			"whose value will be the `value` in an entry.\n" + 
			"\n" + 
			"For example: If you had a `model map` model with 2 entries whose names were `TORO` and `Integrate` and whose " +
			"values were `Cloud`, and `Ninja` respectively, the resulting model would be represented in JSON as follows:\n" + 
			"\n" + 
			"````json\n" + 
			"{\n" + 
			"    \"TORO\": \"Cloud\",\n" + 
			"    \"Integrate\": \"Ninja\"\n" + 
			"}\n" + 
			"````\n" + 
			"\n" + 
			"In this example the source JSON would have looked like this:\n" +
			"````\n" + 
			"[\n" + 
			"    {\n" + 
			"        \"name\": \"TORO\",\n" + 
			"        \"value\": \"Cloud\"\n" + 
			"     },\n" + 
			"     {\n" + 
			"         \"name\": \"Integrate\",\n" + 
			"         \"value\": \"Ninja\"\n" + 
			"     }\n" + 
			"]\n" + 
			"````")
	@GloopObjectParameter("output{\n" + 
			"  output[]{\n" + 
			"    name\n" + 
			"    value:object\n" + 
			"  }\n" + 
			"}")
	public static GloopModel dynamicModelToMapModelArray(@GloopParameter(allowExtraProperties = true) GloopModel anonymousModel) {
		// Parses a Gloop doc string matching the @GloopObjectParameter declaration, so the
		// returned model has exactly the declared output shape.
		GloopModel outputModel = (GloopModel)GloopObject.fromGloopDoc("output{\n" + 
				"  output[]{\n" + 
				"    name\n" + 
				"    value:object\n" + 
				"  }\n" + 
				"}");
		// The array inside the wrapper; entries are added here, while the wrapper is what gets
		// returned.
		GloopModel output = (GloopModel)outputModel.get("output");
		// Walks every property of the input model; an input with no properties yields an empty
		// output array.
		for(GloopObject gloopObject : anonymousModel.getGloopProperties()) {
			// A fresh entry model is parsed on each pass, so every array element is a separate
			// object rather than one reused instance.
			GloopModel entryModel = (GloopModel)GloopObject.fromGloopDoc("entry{\n" + 
					"    name\n" + 
					"    value:object\n" + 
					"  }");
			// The entry name comes from the property alias. For example, a property TORO holding
			// "Cloud" becomes the entry {name: "TORO", value: "Cloud"}.
			entryModel.put("name", gloopObject.getAlias());
			entryModel.put("value", gloopObject.getValue());
			// Entries are handed to leftShift in the order getGloopProperties returns them.
			output.leftShift(entryModel);
		}
		// The wrapper is returned rather than the array, so callers read the entries at
		// output.output[].
		return outputModel;
	}
	
	@GloopComment(value="This service maps `model map` Gloop Models " +
			"to a new Model that will contain new Gloop properties, whose names will be equal to the `name` in an entry, and " +
			"whose value will be the `value` in an entry.\n" + 
			"\n" + 
			"For example: If you had a `model map` model with 2 entries whose names were `TORO` and `Integrate` and whose " +
			"values were `Cloud`, and `Ninja` respectively, the resulting model would be represented in JSON as follows:\n" + 
			"\n" + 
			"````json\n" + 
			"{\n" + 
			"    \"TORO\": \"Cloud\",\n" + 
			"    \"Integrate\": \"Ninja\"\n" + 
			"}\n" + 
			"````")
	@GloopParameter(allowExtraProperties=true)
	public static GloopModel mapModelArrayToDynamicModel(@GloopObjectParameter("model[]{\n" + 
			"  name\n" + 
			"  value:object\n" + 
			"}\n") GloopModel mapModelArray) {
		// The result model starts empty; one child is added per input entry.
		GloopModel output = new GloopModel("output", true);
		// Unchecked cast: the array's value must be a collection whose elements are all models
		// with a String name, or a ClassCastException is thrown here or on the next line.
		for(GloopModel gloopModel : (Collection<GloopModel>)mapModelArray.getValue()) {
			// The registry builds the property object from each entry's name and value, so the
			// property type is not decided in this class.
			GloopObject gloopObject = GloopObjectRegistry.getRegisteredObject((String)gloopModel.get("name"), gloopModel.get("value"));
			output.addChild(gloopObject);
		}
		return output;
	}
	
	@GloopParameter(name="systemTime", value="the time in milliseconds")
	@GloopComment("Gets the current system time in milliseconds " + 
			" @see java.lang.System#currentTimeMillis()")
	public static long getSystemTime() {
		// Wall-clock milliseconds since the epoch, so successive calls can go backwards if the
		// system clock is adjusted.
		return System.currentTimeMillis();
	}
	
	@GloopParameter(name="systemProperty", value="System property value. This will return null if the property isn't set")
	@GloopComment("Gets a Java System Property " + 
			" @see java.lang.System#getSystemProperty()")
	public static String getSystemProperty(@GloopParameter("The name of the property to get") String propertyName,
			@GloopParameter("The default values to use if the property isn't set") String defaultValue) {
		// Returns defaultValue when the property is unset, so null comes back only if defaultValue
		// is null. A null propertyName throws NullPointerException, and an empty one throws
		// IllegalArgumentException.
		return System.getProperty(propertyName, defaultValue);
	}

	@GloopParameter(value="System property value. This will return null if the property isn't set")
	@GloopComment("Sets a Java System Property " +
			" @see java.lang.System#setSystemProperty()")
	public static String setSystemProperty(@GloopParameter("The name of the property to get") String propertyName,
			@GloopParameter("The value to assign to the system property") String value) {
		// Returns the property's previous value, or null if it was unset. The change is JVM-wide
		// and is seen by all code in the process. A null name or value throws
		// NullPointerException.
		return System.setProperty(propertyName, value);
	}
	
	@GloopParameter(value="the result of the scriptlet")
	@GloopComment("Run a piece of groovy code on the current context")
	public static Object runScriptlet(@GloopParameter("The groovy code snippet to execute agains the current context") String groovyCodeSnippet,
			@GloopParameter("The Gloop Execution Context, Gloop maps this automatically") GloopExecutionContext executionContext) {
		// With a null execution context, null is passed for the variable context as well instead
		// of dereferencing it. The result of eval is returned unchanged, and the simple class name
		// is passed as the final argument.
		return StepUtils.eval(executionContext, (executionContext != null ? executionContext.getCurrentVariableContext() : null), null,
				groovyCodeSnippet, GloopMethods.class.getSimpleName());
	}
	
	@GloopParameter(value="true if the cursor has more records")
	@GloopComment("Checks whether the given gloop cursor has another record")
	public static boolean cursorHasNext(@GloopParameter("Gloop Cursor") GloopCursor gloopCursor) {
		return gloopCursor.hasNext();
	}
	
	@GloopComment("Moves the cursor to the next record")
	public static void cursorNextRecord(@GloopParameter("Gloop Cursor") GloopCursor gloopCursor) {
		gloopCursor.nextRecord();
	}
	
	@GloopParameter(value="The current value of the gloop cursor (record the cursor is pointing to)")
	@GloopComment("Gets the value of the current record from the cursor")
	public static Object cursorGetValue(@GloopParameter("Gloop Cursor") GloopCursor gloopCursor) {
		return gloopCursor.getValue();
	}

	@GloopComment("Adds all the value to the cursor. Collections, arrays and GloopObject arrays will be iterated and elements\n" +
			"will be added individually")
	public static void cursorAppend(@GloopParameter(value="Gloop Cursor", allowNull=false) GloopCursor gloopCursor, @GloopParameter(value="The value to add to the cursor", allowNull=false) Object appendValue) {
		// The fully qualified name is needed because this class has the same simple name; an
		// unqualified call would resolve to this method and recurse without end.
		io.toro.gloop.GloopMethods.cursorAppend(gloopCursor, appendValue);
	}

	@GloopParameter(value="the size of the cursor")
	@GloopComment("Get the size of a cursor\"")
	public static long cursorSize(@GloopParameter("Gloop Cursor") GloopCursor gloopCursor) {
		return io.toro.gloop.GloopMethods.cursorSize(gloopCursor);
	}
	
	@GloopParameter(value="How many records were actually skipped")
	@GloopComment("Skips the next X records in a cursor")
	public static int cursorSkip(@GloopParameter("Gloop Cursor") GloopCursor gloopCursor,
			@GloopParameter("how many records to try and skip over") int numRecordsToSkip) {
		// Returns the delegate's count unchanged, which can be used to detect that fewer records
		// remained than were requested.
		return io.toro.gloop.GloopMethods.cursorSkip(gloopCursor, numRecordsToSkip);
	}
	
	@GloopParameter(value="The number of records that were skipped over")
	@GloopComment("Automatically iterates through the cursor until the last record is reached")
	public static int cursorLast(@GloopParameter("Gloop Cursor") GloopCursor gloopCursor) {
		return io.toro.gloop.GloopMethods.cursorLast(gloopCursor);
	}
	
	@GloopComment("Closes a cursor")
	public static void cursorClose(@GloopParameter("Gloop Cursor") GloopCursor gloopCursor) {
		io.toro.gloop.GloopMethods.cursorClose(gloopCursor);
	}
	
	@GloopParameter(value="The model array containing all the cursor data")
	@GloopComment("Iterates through a cursor and creates an in-memory gloop model array")
	@GloopObjectParameter("output{\n" + 
			"cursorValues[]*{\n" + 
			"}\n" + 
			"}")
	public static GloopModel cursorToArray(@GloopParameter("Gloop Cursor") GloopCursor gloopCursor) {
		// The resulting model has the cursorValues[] shape declared on this method.
		return io.toro.gloop.GloopMethods.cursorToArray(gloopCursor);
	}
	
	@GloopParameter(value="A JSON string representing the gloop context")
	@GloopComment("Outputs a JSON representation of the current gloop variable context")
	public static String contextToJsonString(@GloopParameter("The Gloop Execution Context, Gloop maps this automatically") GloopExecutionContext executionContext) {
		// Receives the execution context directly; unlike runScriptlet, it does not extract the
		// variable context first.
		return io.toro.gloop.GloopMethods.contextToJsonString(executionContext);
	}
	
	@GloopComment("Throws an exception using the given message")
	public static void throwException(@GloopParameter(value="Exception message", allowNull=false) String exceptionMessage) throws Exception {
		// Same as the two-argument overload but with no cause attached to the thrown Exception.
		throw new Exception(exceptionMessage);
	}
}
