/*
 * Renders Apache Velocity templates to strings, and before each render puts a GroovyMethods
 * instance under the key "esb" among the template variables. The two closure-based overloads are
 * hidden from Gloop and render through the static Velocity singleton. The Map-based overload uses
 * the engine Spring injects through the constructor, and the one-argument overload delegates to it
 * with an empty map.
 */
package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.context.GloopContextMapWrapper;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;

public final class VelocityMethods {

    /**
     * Static, but assigned by the constructor that Spring calls, so the Map-based and one-argument
     * overloads work only after Spring has created an instance.
     */
    private static VelocityEngine velocityEngine;

    @Autowired
    VelocityMethods(final VelocityEngine esbVelocityEngine) {
        this.velocityEngine = esbVelocityEngine;
    }

    @GloopHide
    public static String parse(Map params,Closure<Object> template){
        final StringWriter sw = new StringWriter();
        // Writes into the caller's own map and replaces any existing "esb" entry.
        params.put("esb", new GroovyMethods());
        // The closure is called once, and its result's toString() is the template text. "template"
        // is the name Velocity gives this template in log and error messages.
        Velocity.evaluate(new VelocityContext(params), sw, "template", template.call().toString());
        return sw.toString();

    }

    @GloopHide
    public static String parse(String template,Closure<Map> params){
        final StringWriter sw = new StringWriter();
        // The closure supplies the variables, and the map it returns is the one that receives the
        // "esb" entry.
        Map paramMap  = params.call();
        paramMap.put("esb", new GroovyMethods());
        Velocity.evaluate(new VelocityContext(paramMap), sw, "template", template);
        return sw.toString();

    }

    @GloopParameter("Evaluated velocity template")
    @GloopComment("Evaluate a velocity template, using all the variables available in the current gloop context")
    public static String parse(@GloopParameter(value = "Velocity template", allowNull = false) String template, GloopExecutionContext context) {
        // Uses the variables of the execution context's current variable scope, forwarding them
        // and the context to the three-argument overload.
        return parse(template, context.getCurrentVariableContext(), context);
    }

    @GloopParameter("Evaluated velocity template")
    @GloopComment("Evaluate a velocity template, using all the variables available in the mapped gloop modelVariables mapped belong in a model called context")
    public static String parse(@GloopParameter(value = "Velocity template", allowNull = false) String template, @GloopParameter(allowExtraProperties = true) GloopModel context, GloopExecutionContext gloopExecutionContext) {
        // Builds a new model named VelocityContextModel from the given model's properties and
        // wraps it with the execution context. The wrapper is then passed as the variables to the
        // two-argument overload.
        return parse(template, new GloopContextMapWrapper(gloopExecutionContext, new GloopModel("VelocityContextModel", context.getGloopProperties(), true)));
    }

    @GloopComment("<p>Parse velocity Template. A variable called 'esb' of this class is added to the context</p>\n" +
            "<p><b>Example usage:</b></p>\n" +
            "\n" +
            "<pre>\n" +
            "     def context = [\"firstname\" : \"James\", \"lastname\" : \"Greg\"]\n" +
            "     println 'Hello $firstname $lastname'.parse( context );\n" +
            "</pre>")
    @GloopParameter("Evaluated velocity template")
    public static String parse(@GloopParameter(value = "Velocity template", allowNull = false) String template, @GloopParameter(value = "Velocity variables", allowNull = false) Map<String, Object> params) {
        final StringWriter sw = new StringWriter();
        // Mutates the passed map, so a caller's own "esb" key is overwritten and stays set after
        // the call.
        params.put("esb", new GroovyMethods());
        velocityEngine.evaluate(new VelocityContext(params), sw, "template", template);
        return sw.toString();
    }

    @GloopComment("<p>Parse velocity Template. A variable called 'esb', which is an instance of this class is added to the context\n" +
            "</p> <p><b>Example usage:</b></p>\n" +
            "<pre>\n" +
            "     'Hello world'.parse();\n" +
            "</pre>")
    public static String parse(@GloopParameter("Velocity Template") String template) {
        // The map starts empty, so the template can see only "esb".
        return parse(template, new HashMap());

    }
}
