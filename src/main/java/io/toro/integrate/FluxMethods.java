/*
 * Lets gloop services start, signal, stop and inspect flux executions by delegating to a
 * FluxManager and a FluxContextRepository kept in static fields. The autowired constructor fills
 * those fields, so any method that reaches the manager or repository needs an instance to have
 * been created first. Otherwise the field is null when the call runs. Executions go through
 * doExecute and events go through createEvent; both copy only the non-null options into the
 * request or event. The visible getContext/getContexts methods call the hidden fluxGet* lookups
 * and wrap the result in a GloopModel shaped by the gloop doc constants. Tag edits load a context,
 * change its tag set and hand it back to the repository.
 */
package io.toro.integrate;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import io.toro.fluxengine.database.FluxContextRepository;
import io.toro.fluxengine.debugger.FluxStateContext;
import io.toro.fluxengine.exception.FluxNotFoundException;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxExecutionRequest;
import io.toro.fluxengine.model.event.FluxEvent;
import io.toro.fluxengine.model.event.FluxEventSummary;
import io.toro.fluxengine.service.manager.FluxManager;
import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The class holds no instance state: instances exist only so the constructor can set the shared
 * static collaborators that every static entry point uses.
 */
public final class FluxMethods {

	// Private field used to interact with flux manager to execute, terminate and send events
	private static FluxManager fluxManager;

	// Private field used to interact with flux context repository to retrieve and update contexts
	private static FluxContextRepository fluxContextRepository;

	private static final String NAME_CONTEXT_ID = "contextId";

	private static final String NAME_STATE_NAME = "stateName";

	private static final String NAME_SUMMARY = "summary";

	/**
	 * Documentation texts reused across many overloaded annotations, so each overload family shows
	 * identical parameter descriptions.
	 */
	private static final String DOC_CONTEXT_ID = "id of the flux context";

	private static final String DOC_EXECUTE = "Executes a flux service of a certain package";

	private static final String DOC_FLUX_NAME = "name of the flux service";

	private static final String DOC_TAGS_INCLUDE = "tags to include to the service";

	private static final String DOC_TAGS_REMOVE = "tags to remove from the service";

	private static final String DOC_EXTERNAL_EVENT = "the external event to send";

	private static final String DOC_FLUX_INPUT = "flux input to set";

	private static final String DOC_START_STATE = "name of state where the execution should start";

	private static final String DOC_SUMMARY = "summary of executed and transitioned flux services";

	private static final String DOC_TRANSITIONED_STATE = "name of the transitioned state";

	private static final String DOC_SEND_EXTERNAL_EVENT = "Sends an external event to all flux services that can execute waiting and trigger flux services";

	private static final String FLUX_CONTEXT_OUTPUT = "output:context of a running flux service{\n" + "fluxContext#io.toro.integrate.flux.FluxContext{\n" + "}\n" + "}";

	/**
	 * Same output pattern as above, but the property is fluxContexts and the trailing [] marks it
	 * as a list, matching the List returned by the fluxGetContexts overloads.
	 */
	private static final String FLUX_CONTEXT_OUTPUT_ARRAY = "output:list of context of running flux services{\n" + "fluxContexts#io.toro.integrate.flux.FluxContext[]{\n" + "}\n" + "}";

	/**
	 * Output shape for getFluxStateContext; buildModel fills its fluxStateContext property.
	 */
	private static final String STATE_CONTEXT_OUTPUT = "output:context of a running flux' state{\n" + "fluxStateContext#io.toro.integrate.flux.FluxStateContext{\n" + "}\n" + "}";

	/**
	 * Constructor intended for auto-wiring of flux context repository and flux manager inside the gloop method class
	 */
	@Autowired
	FluxMethods(FluxManager fluxManager, FluxContextRepository contextRepository) {
		// Static assignment means each new instance overwrites the collaborators for all callers,
		// and the static methods read whichever values were stored last.
		FluxMethods.fluxManager = fluxManager;
		FluxMethods.fluxContextRepository = contextRepository;
	}

	/**
	 * Shared path for every fluxExecute overload. Only fluxName is always applied, and the Long
	 * returned by executeFlux is what the overloads expose under the name contextId.
	 */
	private static Long doExecute(String fluxName, Object input, String startState, Set<String> tags) {

		FluxExecutionRequest request = new FluxExecutionRequest(fluxName);

		// Null input, start state or tags are skipped rather than set, so the request keeps
		// whatever defaults FluxExecutionRequest starts with for any option a caller leaves out.
		if (input != null) {
			request.setInput(input);
		}

		if (startState != null) {
			request.setStartState(startState);
		}

		if (tags != null) {
			request.setTags(tags);
		}

		return fluxManager.executeFlux(request);
	}

	/**
	 * Builds the event shared by every fluxSendEvent overload. Null input or tags are skipped, as
	 * in doExecute.
	 */
	private static FluxEvent createEvent(String event, Object input, Set<String> tags) {

		FluxEvent fluxEvent = new FluxEvent(event);

		if (input != null) {
			fluxEvent.setInput(input);
		}

		// Tags are merged into the tag collection the event already holds, not swapped for a new
		// one, so any tags FluxEvent starts with remain.
		if (tags != null) {
			fluxEvent.getTags()
					.addAll(tags);
		}

		return fluxEvent;

	}

	/**
	 * Parses the gloop doc into a fresh model on every call, finds the child model named
	 * propertyName and stores value in it. For example, getContext(5) parses FLUX_CONTEXT_OUTPUT,
	 * looks up fluxContext and puts in whatever the repository returned for id 5, including null.
	 */
	private static GloopModel buildModel(Object value, String gloopDoc, String propertyName) {
		GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(gloopDoc);
		GloopModel valueModel = (GloopModel) outputModel.get(propertyName);
		valueModel.setValue(value);
		return outputModel;
	}

	/**
	 * Result comes from the hidden fluxGetContext. A missing id yields a model whose fluxContext
	 * value is null rather than an exception.
	 */
	@GloopObjectParameter(FLUX_CONTEXT_OUTPUT)
	@GloopComment("Retrieves a flux context based on its id.")
	public static GloopModel getContext(@GloopParameter(value = DOC_CONTEXT_ID, allowNull = false) Long contextId) {
		return buildModel(fluxGetContext(contextId), FLUX_CONTEXT_OUTPUT, "fluxContext");
	}

	/**
	 * With no arguments Java picks this fixed-arity overload over the varargs
	 * getContexts(String...), so the call returns every context.
	 */
	@GloopObjectParameter(FLUX_CONTEXT_OUTPUT_ARRAY)
	@GloopComment("Retrieves all flux contexts")
	public static GloopModel getContexts() {
		return buildModel(fluxGetContexts(), FLUX_CONTEXT_OUTPUT_ARRAY, "fluxContexts");
	}

	/**
	 * A call with one String argument resolves here and not to the varargs overload, because
	 * fixed-arity overloads are tried first. getContexts("orders") therefore filters by name, not
	 * by the tag "orders".
	 */
	@GloopObjectParameter(FLUX_CONTEXT_OUTPUT_ARRAY)
	@GloopComment("Retrieves all flux contexts with the specified name")
	public static GloopModel getContexts(@GloopParameter(value = "name of the flux services", allowNull = false) String name) {
		return buildModel(fluxGetContexts(name), FLUX_CONTEXT_OUTPUT_ARRAY, "fluxContexts");
	}

	/**
	 * The first argument is always the name and the rest are tags. The tags are turned into a set
	 * by the hidden overload, so repeated tags collapse.
	 */
	@GloopObjectParameter(FLUX_CONTEXT_OUTPUT_ARRAY)
	@GloopComment("Retrieves all flux contexts with the specified name and tags")
	public static GloopModel getContexts(@GloopParameter(value = "name of the flux services", allowNull = false) String name, @GloopParameter("list of tags that the flux services should contain") String... tags) {
		return buildModel(fluxGetContexts(name, tags), FLUX_CONTEXT_OUTPUT_ARRAY, "fluxContexts");
	}

	/**
	 * Reached only with zero tags, which goes to the no-argument overload instead, or with two or
	 * more separate Strings, which go to the name-and-tags overload. In practice it is used with
	 * an explicit String[] argument.
	 */
	@GloopObjectParameter(FLUX_CONTEXT_OUTPUT_ARRAY)
	@GloopComment("Retrieves all flux contexts that contains the specified tags")
	public static GloopModel getContexts(@GloopParameter(value = "list of tags that the flux services should contain", allowNull = false) String... tags) {
		return buildModel(fluxGetContexts(tags), FLUX_CONTEXT_OUTPUT_ARRAY, "fluxContexts");
	}

	/**
	 * The value is null when the context id is unknown, and otherwise whatever the context returns
	 * for stateName.
	 */
	@GloopObjectParameter(STATE_CONTEXT_OUTPUT)
	@GloopComment("Retrieves the state context of a running flux service")
	public static GloopModel getFluxStateContext(@GloopParameter(value = DOC_CONTEXT_ID, allowNull = false) Long contextId, @GloopParameter(value = "name of the state", allowNull = false) String stateName) {
		return buildModel(fluxGetStateContext(contextId, stateName), STATE_CONTEXT_OUTPUT, "fluxStateContext");
	}

	/**
	 * The GloopModel and Map overloads differ only in input type. Both pass the input object
	 * unchanged to request.setInput.
	 */
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	@GloopComment(DOC_EXECUTE)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_FLUX_INPUT) GloopModel input, @GloopParameter(DOC_START_STATE) String startState, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags) {
		return doExecute(fluxName, input, startState, tags);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_FLUX_INPUT) Map<String,Object> input, @GloopParameter(DOC_START_STATE) String startState, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags) {
		return doExecute(fluxName, input, startState, tags);
	}


	/**
	 * The shorter overloads below pass null for each missing option, and doExecute then leaves
	 * those options unset.
	 */
	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName) {
		return doExecute(fluxName, null, null, null);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_START_STATE) String startState) {
		return doExecute(fluxName, null, startState, null);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_FLUX_INPUT) GloopModel input) {
		return doExecute(fluxName, input, null, null);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_FLUX_INPUT) Map<String,Object> input) {
		return doExecute(fluxName, input, null, null);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_START_STATE) String startState, @GloopParameter(DOC_FLUX_INPUT) GloopModel input) {
		return doExecute(fluxName, input, startState, null);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_START_STATE) String startState, @GloopParameter(DOC_FLUX_INPUT) Map<String,Object> input) {
		return doExecute(fluxName, input, startState, null);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags) {
		return doExecute(fluxName, null, null, tags);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_START_STATE) String startState, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags) {
		return doExecute(fluxName, null, startState, tags);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_FLUX_INPUT) GloopModel input, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags) {
		return doExecute(fluxName, input, null, tags);
	}

	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_FLUX_INPUT) Map<String,Object> input, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags) {
		return doExecute(fluxName, input, null, tags);
	}

	/**
	 * The varargs array itself becomes the input. fluxExecute("f", tags, a, b) sends the array [a,
	 * b], and a call with no inputs still sends an empty, non-null array, so setInput is called.
	 */
	@GloopComment(DOC_EXECUTE)
	@GloopParameter(name = NAME_CONTEXT_ID, value = DOC_CONTEXT_ID)
	public static Long fluxExecute(@GloopParameter(value = DOC_FLUX_NAME, allowNull = false) String fluxName, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags, @GloopParameter("flux inputs to set") Object... inputs) {
		return doExecute(fluxName, inputs, null, tags);
	}

	@GloopParameter("true if deletion is successful and false if the flux is not found")
	@GloopComment("Terminates the execution of a flux service")
	public static void fluxTerminate(@GloopParameter(value = DOC_CONTEXT_ID, allowNull = false) Long contextId) {
		fluxManager.terminateFlux(contextId);
	}

	/**
	 * Broadcast form: the event is handed to the manager without a context id, and the manager's
	 * FluxEventSummary is returned as summary.
	 */
	@GloopParameter(name = NAME_SUMMARY, value = DOC_SUMMARY)
	@GloopComment(DOC_SEND_EXTERNAL_EVENT)
	public static FluxEventSummary fluxSendEvent(@GloopParameter(value = DOC_EXTERNAL_EVENT, allowNull = false) String event, @GloopParameter(DOC_FLUX_INPUT) GloopModel input, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags) {
		return fluxManager.sendEvent(createEvent(event, input, tags));
	}

	@GloopComment(DOC_SEND_EXTERNAL_EVENT)
	@GloopParameter(name = NAME_SUMMARY, value = DOC_SUMMARY)
	public static FluxEventSummary fluxSendEvent(@GloopParameter(value = DOC_EXTERNAL_EVENT, allowNull = false) String event, @GloopParameter(DOC_FLUX_INPUT) Map<String,Object> input, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags) {
		return fluxManager.sendEvent(createEvent(event, input, tags));
	}

	@GloopComment(DOC_SEND_EXTERNAL_EVENT)
	@GloopParameter(name = NAME_SUMMARY, value = DOC_SUMMARY)
	public static FluxEventSummary fluxSendEvent(@GloopParameter(value = DOC_EXTERNAL_EVENT, allowNull = false) String event, @GloopParameter(DOC_TAGS_INCLUDE) Set<String> tags) {
		// ImmutableMap.of() is a Map, not a GloopModel, so this call resolves to the Map overload.
		// Because an empty map is non-null, createEvent still sets it as the event input.
		return fluxSendEvent(event, ImmutableMap.of(), tags);
	}

	/**
	 * Targeted form: the event goes to one context, and the returned value is the state name read
	 * from the manager's result. Unboxing a null contextId here would throw NullPointerException.
	 */
	@GloopParameter(name = NAME_STATE_NAME, value = DOC_TRANSITIONED_STATE)
	@GloopComment(DOC_SEND_EXTERNAL_EVENT)
	public static String fluxSendEvent(@GloopParameter(value = DOC_CONTEXT_ID, allowNull = false) Long contextId, @GloopParameter(value = DOC_EXTERNAL_EVENT, allowNull = false) String event, @GloopParameter(DOC_FLUX_INPUT) GloopModel input) {
		return fluxManager.sendEvent(contextId.longValue(), createEvent(event, input, null)).getState();
	}

	@GloopComment(DOC_SEND_EXTERNAL_EVENT)
	@GloopParameter(name = NAME_STATE_NAME, value = DOC_TRANSITIONED_STATE)
	public static String fluxSendEvent(@GloopParameter(value = DOC_CONTEXT_ID, allowNull = false) Long contextId, @GloopParameter(value = DOC_EXTERNAL_EVENT, allowNull = false) String event, @GloopParameter(DOC_FLUX_INPUT) Map<String,Object> input) {
		return fluxManager.sendEvent(contextId.longValue(), createEvent(event, input, null)).getState();
	}

	@GloopComment(DOC_SEND_EXTERNAL_EVENT)
	@GloopParameter(name = NAME_STATE_NAME, value = DOC_TRANSITIONED_STATE)
	public static String fluxSendEvent(@GloopParameter(value = DOC_CONTEXT_ID, allowNull = false) Long contextId, @GloopParameter(value = DOC_EXTERNAL_EVENT, allowNull = false) String event) {
		// Same delegation pattern as the tag-only broadcast above: an empty map is passed, so the
		// Map overload is chosen.
		return fluxSendEvent(contextId, event, ImmutableMap.of());
	}

	@GloopComment("Adds tags to a running flux service")
	public static void fluxAddTags(@GloopParameter(value = DOC_CONTEXT_ID, allowNull = false) Long contextId, @GloopParameter(DOC_TAGS_INCLUDE) String... tags) throws FluxNotFoundException {

		// Loads the context through the repository-backed lookup; a null result means the id is
		// unknown and is reported as FluxNotFoundException.
		FluxContext context = fluxGetContext(contextId);

		if (context == null) {
			throw new FluxNotFoundException(contextId);
		} else {
			// Tags are deduplicated into a set first, then merged. The update call after the
			// change is what passes the changed context back to the repository.
			context.getTags().addAll(Sets.newHashSet(tags));
			fluxContextRepository.updateFluxContext(context);
		}
	}

	@GloopComment("Removes tags to a running flux service")
	public static void fluxRemoveTags(@GloopParameter(value = DOC_CONTEXT_ID, allowNull = false) Long contextId, @GloopParameter(DOC_TAGS_REMOVE) String... tags) throws FluxNotFoundException {

		FluxContext context = fluxGetContext(contextId);

		if (context == null) {
			throw new FluxNotFoundException(contextId);
		} else {
			// removeAll ignores tags the context does not hold, so removing an absent tag only
			// writes the context back unchanged.
			context.getTags().removeAll(Sets.newHashSet(tags));
			fluxContextRepository.updateFluxContext(context);
		}

	}

	@GloopParameter("the context of the running flux")
	@GloopComment("Retrieves a {@link FluxContext} based on its id")
	@GloopHide
	public static FluxContext fluxGetContext(@GloopParameter("the id of the flux being queried") Long contextId) {
		return fluxContextRepository.getContext(contextId);
	}

	@GloopParameter("all flux contexts")
	@GloopComment("Retrieves all {@link FluxContext} from the repository")
	@GloopHide
	public static List<FluxContext> fluxGetContexts() {
		return fluxContextRepository.getAllFluxContexts();
	}

	@GloopParameter("the selected flux services")
	@GloopComment("Retrieves all {@link FluxContext} with the specified name")
	@GloopHide
	public static List<FluxContext> fluxGetContexts(@GloopParameter("the name of the flux services") String name) {
		return fluxContextRepository.getAllFluxContextsWithNameOf(name);
	}

	@GloopParameter("the selected flux services")
	@GloopComment("Retrieves all {@link FluxContext} with the specified name and that contains all the tags specified")
	@GloopHide
	public static List<FluxContext> fluxGetContexts(@GloopParameter("the name of the flux services") String name, @GloopParameter("the tags that the flux services should contain") String... tags) {
		// The varargs tags are passed as a set, so order and repeats do not affect the query.
		return fluxContextRepository.getAllFluxContextsWithNameAndTags(name, Sets.newHashSet(tags));
	}

	@GloopParameter("the selected flux services")
	@GloopComment("Retrieves all {@link FluxContext} that contains all the tags specified")
	@GloopHide
	public static List<FluxContext> fluxGetContexts(@GloopParameter("the tags that the flux services should contain") String... tags) {
		return fluxContextRepository.getFluxContextsByTags(Sets.newHashSet(tags));
	}

	@GloopParameter("the context of the state")
	@GloopComment("Retrieves the {@link FluxStateContext} of a running flux service")
	@GloopHide
	public static FluxStateContext fluxGetStateContext(@GloopParameter("the id of the flux") Long contextId, @GloopParameter("the name of the state") String stateName) {

		// When the context id is unknown, the method returns null instead of throwing, and
		// getStateContext is not called.
		FluxContext fluxContext = fluxGetContext(contextId);

		FluxStateContext stateContext = null;

		if (fluxContext != null) {

			stateContext = fluxContext.getStateContext(stateName);

		}

		return stateContext;
	}


}
