package io.toro.integrate;

import com.google.common.annotations.VisibleForTesting;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.builder.GloopStringBuilder;
import io.toro.gloop.object.property.GloopModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utilities for converting arrays to <a href="http://www.groovy-lang.org/syntax.html#lambdas">Lambdas</a> and using them <br>
 * for filtering, sorting, limiting, etc. Use {@link StreamMethods#toStream(Collection)} to convert to a
 * Stream. Converting to a Stream does not load the data into memory immediately. <br>
 * <br>
 * All these methods can be chained and accept either a Stream or an array (not both)
 */
@SuppressWarnings("unused")
public final class StreamMethods
{
	/**
	 * Messages shared by applyToTap and collectToSink for a missing source or for two sources
	 * given at once.
	 */
	private final static String NO_DATA_SOURCE_ERROR_MESSAGE = "You have to provide a source of data for a Stream!";
	private final static String AMBIGUOUS_DATA_SOURCE_ERROR_MESSAGE = "Provide only one source of data. Set only the Stream or the Collection.";

	StreamMethods(){}

	/**
	 * Converts an array to a Stream in order to use Streaming functions.
	 * 
	 * @param collection the collection to convert to a Stream
	 * @return a Stream containing the items in the collection
	 */
	@GloopComment("Converts an array of items into a stream.")
	@GloopObjectParameter("output:a stream of elements from an array{\n" +
								"output:object:output Stream::::::stream.Stream\n" +
							"}")
	public static Stream toStream(@GloopParameter("array to convert to Stream") Collection collection)
	{
		// Passing null for the stream routes a non-null collection to collectionAction; a null
		// collection throws the no-data-source error.
		return applyToTap(null, null, collection, (tap) -> tap.stream());
	}

	/**
	 * Invokes an action on the data represented by either a stream or a collection. Either stream or collection
	 * should be provided, not both.
	 *
	 * @param stream the stream data source
	 * @param streamAction the action to invoke if stream is not null
	 * @param collection the collection data source
	 * @param collectionAction the action to invoke if stream is null and collection is not null
	 * @return the stream returned by either streamAction or collectionAction
	 */
	@VisibleForTesting
	static Stream applyToTap(final Stream stream, final UnaryOperator<Stream> streamAction, final Collection collection,
								final Function<Collection, Stream> collectionAction)
	{
		// An empty collection next to a stream is not treated as ambiguous; the stream wins.
		// collectToSink is stricter and rejects any non-null collection next to a stream.
		if (stream != null && (collection != null && !collection.isEmpty()))
		{
			throw new IllegalArgumentException(AMBIGUOUS_DATA_SOURCE_ERROR_MESSAGE);
		}

		if (stream != null)
		{
			return streamAction.apply(stream);
		}
		else if (collection != null)
		{
			return collectionAction.apply(collection);
		}
		else
		{
			throw new IllegalArgumentException(NO_DATA_SOURCE_ERROR_MESSAGE);
		}
	}

	/**
	 * Filters elements based on a given predicate.
	 *
	 * @param stream the stream data source, leave empty if using collection data source
	 * @param collection the collection data source, leave null if using stream data source
	 * @param predicate the condition to filter elements
	 * @return a stream with the elements filtered
	 */
	@GloopComment("Filters out items based on a given condition.")
	@GloopObjectParameter("output:a stream of filtered elements{\n" +
								"output:object:output Stream::::::stream.Stream\n" +
							"}")
	public static Stream filter(@GloopParameter("stream data source") final Stream stream,
									@GloopParameter("array data source") final Collection collection,
									@GloopParameter("the condition for filtering") final Closure<Boolean> predicate)
	{
		// A closure that returns null fails when it is unboxed to the boolean the predicate needs,
		// throwing a NullPointerException during consumption.
		return applyToTap(stream,
						(tap) -> tap.filter((x) -> predicate.call(x)),
						collection,
						(tap) -> tap.stream().filter((x) -> predicate.call(x)));
	}

	/**
	 * Sorts elements in natural order.
	 *
	 * @param stream the stream data source, leave empty if using collection data source
	 * @param collection the collection data source, leave null if using stream data source
	 * @return a stream with the elements sorted
	 */
	@GloopComment("Sorts items in natural order.")
	@GloopObjectParameter("output:a stream of elements sorted by natural order{\n" +
								"output:object:output Stream::::::stream.Stream\n" +
							"}")
	@SuppressWarnings("unchecked")
	public static Stream sorted(@GloopParameter("stream data source") final Stream stream,
								@GloopParameter("array data source") final Collection collection)
	{
		// Elements must be Comparable or the terminal operation throws ClassCastException; sorting
		// buffers the whole stream once it is consumed.
		return applyToTap(stream,
						(tap)-> tap.sorted(),
						collection,
						(tap) -> tap.stream().sorted());
	}

	/**
	 * Sorts elements based on a given comparator.
	 *
	 * @param stream the stream data source, leave empty if using collection data source
	 * @param collection the collection data source, leave null if using stream data source
	 * @param comparator the comparator on how to sort the elements
	 * @return a stream with the elements sorted
	 */
	@GloopComment("Sorts items based on a provided comparator.")
	@GloopObjectParameter("output:a stream of elements sorted by a comparator{\n" +
								"output:object:output Stream::::::stream.Stream\n" +
							"}")
	public static Stream sorted(@GloopParameter("stream data source") final Stream stream,
								@GloopParameter("array data source") final Collection collection,
								@GloopParameter("the closure to determine order") final Closure<Integer> comparator)
	{
		// A null result from the closure cannot be unboxed to the int a comparator needs, so it
		// throws a NullPointerException.
		Comparator comparatorFunction = (o1, o2) -> comparator.call(o1, o2);
		return sortTapWithComparator(stream, collection, comparatorFunction);
	}

	/**
	 * Sorts elements based on a specified property.
	 *
	 * @param stream the stream data source, leave empty if using collection data source
	 * @param collection the collection data source, leave null if using stream data source
	 * @param sortBy the property to use as the basis for sorting
	 * @return a stream with the elements sorted
	 */
	@GloopComment("Sorts Gloop Models by a certain property.")
	@GloopObjectParameter("output:a stream of Gloop Models sorted by a property{\n" +
								"output:object:output Stream::::::stream.Stream\n" +
							"}")
	public static Stream<GloopModel> sorted(@GloopParameter("stream data source") final Stream<GloopModel> stream,
											@GloopParameter("array data source") final Collection<GloopModel> collection,
											@GloopParameter("property to use as basis for sorting") final String sortBy)
	{
		// A property that is missing or not Comparable maps to no key, and an element with no key
		// compares as equal to any other.
		Function<GloopModel, Comparable> gloopProperty = (x) -> {
			Object property = x.get(sortBy);

			if (property instanceof Comparable)
			{
				return ((Comparable)property);
			}
			else
			{
				return null;
			}
		};
		return sortTapWithComparator(stream, collection, Comparator.comparing(gloopProperty, (a, b) -> a == null || b == null ? 0 : a.compareTo(b)));
	}

	@SuppressWarnings("unused")
	private static Stream<GloopModel> sortTapWithComparator(Stream<GloopModel> stream, Collection<GloopModel> collection, Comparator<GloopModel> comparator)
	{
		return applyToTap(stream,
				(tap) -> {
					// The cast is unchecked; a stream of anything other than GloopModel fails only
					// when the comparator runs.
					@SuppressWarnings("unchecked") Stream<GloopModel> tStream = (Stream<GloopModel>) tap;
					return tStream.sorted(comparator);
				},
				collection,
				(tap) -> {
					@SuppressWarnings("unchecked") Collection<GloopModel> tCollection = (Collection<GloopModel>) tap;
					return tCollection.stream().sorted(comparator);
				});
	}

	/**
	 * Limits the number of items to process.
	 *
	 * @param stream the stream data source, leave empty if using collection data source
	 * @param collection the collection data source, leave null if using stream data source
	 * @param limit the amount of items to process
	 * @return a stream with the source data limited to a certain length
	 */
	@GloopComment("Limits the items to be processed.")
	@GloopObjectParameter("output:a limited stream of items{\n" +
							"output:object:output Stream::::::stream.Stream\n" +
							"}")
	@SuppressWarnings("unused")
	public static Stream limit(@GloopParameter("stream data source") final Stream stream,
										@GloopParameter("array data source") final Collection collection,
										@GloopParameter("the amount to process") final long limit)
	{
		// The lambda ignores tap and uses stream directly; both are the same object because
		// applyToTap passes stream through unchanged. A negative limit throws
		// IllegalArgumentException.
		return applyToTap(stream,
				(tap) -> stream.limit(limit),
				collection,
				(tap) -> tap.stream().limit(limit));
	}

	/**
	 * Skips n number of items in the stream
	 *
	 * @param stream the stream data source, leave empty if using collection data source
	 * @param collection the collection data source, leave null if using stream data source
	 * @param skip the number of leading elements to skip from processing
	 * @return the stream with the first skip items omitted
	 */
	@GloopComment("Skips n number of items in the stream.")
	@GloopObjectParameter("output:a limited stream of items{\n" +
								"output:object:output Stream::::::stream.Stream\n" +
							"}")
	@SuppressWarnings("unused")
	public static Stream skip(@GloopParameter("stream data source") final Stream stream,
										@GloopParameter("array data source") final Collection collection,
										@GloopParameter("the number of leading elements to skip") final long skip)
	{
		// A negative skip throws IllegalArgumentException; skipping more items than exist gives an
		// empty stream.
		return applyToTap(stream,
				(tap) -> stream.skip(skip),
				collection,
				(tap) -> tap.stream().skip(skip));
	}

	/**
	 * Filters out the duplicates of an item.
	 *
	 * @param stream the stream data source, leave empty if using collection data source
	 * @param collection the collection data source, leave null if using stream data source
	 * @return a stream of distinct items from the source data
	 */
	@GloopComment("Filters out duplicates of an item.")
	@GloopObjectParameter("output:a stream of distinct items{\n" +
								"output:object:output Stream::::::stream.Stream\n" +
							"}")
	@SuppressWarnings("unchecked")
	public static Stream distinct(@GloopParameter("stream data source") final Stream stream,
							@GloopParameter("array data source") final Collection collection)
	{
		// Duplicates are decided by equals and hashCode, and the first occurrence is the one kept.
		return applyToTap(stream,
						(tap) -> tap.distinct(),
						collection,
						(tap) -> tap.stream().distinct());
	}

	/**
	 * Counts the number of items passes through a Stream.
	 *
	 * @param stream the stream data source
	 * @return the number of elements in the stream
	 */
	@GloopComment("Counts the number of items from the stream.")
	@GloopObjectParameter("output:the number of elements{\n" +
								"output:long:count of items\n" +
							"}")
	@SuppressWarnings("unused")
	public static Long count(@GloopParameter("stream data source") final Stream stream)
	{
		// Terminal operation: the stream is consumed and cannot be reused. The collection is fixed
		// to null, so only a stream source is accepted.
		return collectToSink(stream, null, (x) -> x.count());
	}

	/**
	 * Runs a terminal function on the single source and returns its result; a null function result
	 * is passed through.
	 */
	@VisibleForTesting
	static <T> T collectToSink(Stream stream, Collection collection, Function<Stream, T> function)
	{
		if (stream != null && collection != null)
		{
			throw new IllegalArgumentException(AMBIGUOUS_DATA_SOURCE_ERROR_MESSAGE);
		}

		if (stream != null)
		{
			return function.apply(stream);
		}
		else if (collection != null)
		{
			return function.apply(collection.stream());
		}
		else
		{
			throw new IllegalArgumentException(NO_DATA_SOURCE_ERROR_MESSAGE);
		}
	}

	/**
	 * Collects the elements of a stream and puts them in a list.
	 *
	 * @param stream the stream data source
	 * @return a list of elements that were in the stream
	 */
	@GloopComment("Collects the stream elements into a new List.")
	@GloopObjectParameter("output:a list of items collected from a Stream{\n" +
								"output[]:object:array of items\n" +
							"}")
	public static List toList(@GloopParameter("stream data source") final Stream stream)
	{
		return (List) collectToSink(stream, null, (tap) -> tap.collect(Collectors.toList()));
	}

	@GloopComment("Consumes each element of the stream to do a provided operation.")
	public static void forEach(@GloopParameter("stream data source") final Stream stream,
			@GloopParameter("the closure to apply each item to") final Closure consumer)
	{
		if (stream == null)
		{
			throw new IllegalArgumentException(NO_DATA_SOURCE_ERROR_MESSAGE);
		}

		// Consumes the stream; anything the closure returns is discarded.
		stream.forEach(consumer::call);
	}

	@GloopComment("Groups together elements based on a property of a Gloop Model.")
	@GloopObjectParameter("output:a grouping of items from a Stream{\n" +
								"groups[]{\n" +
									"key\n" +
									"elements[]{\n" +
									"}\n" +
								"}\n" +
							"}")
	@SuppressWarnings("unchecked")
	public static GloopModel groupBy(@GloopParameter("stream data source") final Stream<GloopModel> stream,
					@GloopParameter("array data source") final Collection<GloopModel> collection,
					@GloopParameter("the property to group items") final String groupBy)
	{
		Function<Stream, GloopModel> collector = (tap) -> {
			// groupingBy rejects a null key, so a model without the groupBy property throws
			// NullPointerException. It builds a HashMap, so the order of the groups is not
			// defined.
			Map map = (Map) tap.collect(Collectors.groupingBy((x) -> ((GloopModel) x).get(groupBy)));

			GloopModel output = new GloopModel("output");
			GloopModel groups = new GloopModel("groups");
			groups.setArray(true);
			output.addChild(groups);

			List<GloopModel> values = new ArrayList<>();

			// Each group becomes one entry with a string key and an array of its elements, e.g.
			// grouping by "type" gives one entry per distinct type.
			map.forEach((key, value) -> {
				GloopModel entry = new GloopModel();
				entry.setAllowNull(true);
				entry.addChild(GloopStringBuilder.New("key").allowNull(true).value(key).build());
				entry.addChild(GloopModelBuilder.New("elements")
												.array(true)
												.allowNull(true)
												.value((Collection) value).build());
				values.add(entry);
			});

			@SuppressWarnings("unchecked")
			Collection<GloopModel> entries = (Collection<GloopModel>) groups.getValue();
			entries.addAll(values);

			return output;
		};
		return collectToSink(stream, collection, collector);
	}
}
