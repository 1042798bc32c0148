/*
 * Base type for the invokable services of a package. It holds each service's metadata, owning
 * package and advanced flag, all taken from a builder that subclasses extend, and leaves parameter
 * discovery, documentation and parameter-type checks to subclasses. getMethodParameters asks
 * populateMethodParameters once and caches the result sorted by parameter name, and services are
 * ordered by service name. The nested Meta parses an /invoke request path into package, service
 * group and service names, with the package defaulting to core.
 */
package io.toro.integrate.core.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.toro.doc.Documentation;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.invoker.MethodParameter;
import io.toro.integrate.core.service.annotation.ESBDefaultValueType;
import io.toro.integrate.core.service.annotation.InputTypeField;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Denotes metadata about which parameters and object types the logic that is can
 * accept. An example would be a class method or a shell invoker
 *
 */
public abstract class Service implements Comparable<Service>, AutoCloseable {

    private final ServiceMeta serviceMeta;
    protected final ESBPackage esbPackage;
    protected final boolean advanced;
    /**
     * Stays null until getMethodParameters first runs, so toString prints null before then.
     */
    private Set<MethodParameter> methodParameters;

    @Deprecated
    public static class Meta {

        /**
         * Empty segments are dropped, so leading, trailing and doubled slashes do not shift the
         * segment positions used below.
         */
        private static final Splitter SLASH_SPLITTER = Splitter.on('/').omitEmptyStrings();

        private final String packageName;
        private final String serviceGroup;
        private final String serviceName;
        private final List<String> splittedPath;

        private Meta(final String packageName, final String serviceGroup, final String serviceName, final List<String> splittedPath) {
            this.packageName = packageName;
            this.serviceGroup = serviceGroup;
            this.serviceName = serviceName;
            this.splittedPath = splittedPath;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getServiceGroup() {
            return serviceGroup;
        }

        public String getServiceName() {
            return serviceName;
        }

        /**
         * Returns a copy, so callers cannot change the parsed segments.
         */
        public List<String> getSplittedPath() {
            return new ArrayList<>(splittedPath);
        }

        /**
         * Strips the query, URL-decodes the path as UTF-8 and then parses it; a request URI that
         * does not parse as a URI gives an empty result instead of an exception.
         */
        public static Optional<Meta> of(final HttpServletRequest request) {
            String urlPath;
            try {
                urlPath = trimQueryString(request.getRequestURI());
            } catch (URISyntaxException e) {
                return Optional.empty();
            }

            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run; decoding also turns '+' into a space.
            try {
                urlPath = URLDecoder.decode(urlPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            return of(urlPath);
        }

        /**
         * Accepts only paths whose first segment is invoke and picks the layout by segment count,
         * from two to five; any other count gives an empty result.
         */
        private static Optional<Meta> of(final String urlPath) {
            String packageName = "core";
            String serviceGroupName;
            String serviceName;

            final List<String> chopped = SLASH_SPLITTER.splitToList(urlPath);

            if (chopped.isEmpty() || !chopped.get(0).equals("invoke")) {
                return Optional.empty();
            }

            // With two segments and a dot, the part after the last dot is the service and the rest
            // is the group, in the core package; /invoke/a.b.run gives group a.b and service run.
            if (chopped.size() == 2 && chopped.get(1).contains(".")) {
                int index = chopped.get(1).lastIndexOf(".");
                serviceGroupName = chopped.get(1).substring(0, index);
                serviceName = chopped.get(1).substring(index + 1);
            } else if (chopped.size() == 3) {
                packageName = chopped.get(1);
                serviceGroupName = chopped.get(2);
                serviceName = null;
            } else if (chopped.size() == 4) {
                packageName = chopped.get(1);
                serviceGroupName = chopped.get(2);
                if (!serviceGroupName.contains(":")) {
                    serviceGroupName = chopped.get(2) + ":" + chopped.get(3);
                    serviceName = null;
                } else {
                    serviceName = chopped.get(3);
                }
            } else if (chopped.size() == 5) {
                packageName = chopped.get(1);
                serviceGroupName = chopped.get(2) + ":" + chopped.get(3);
                serviceName = chopped.get(4);
            } else {
                return Optional.empty();
            }

            return Optional.of(new Meta(packageName, serviceGroupName, serviceName, chopped));
        }

        /**
         * Rebuilds the URI with a null query, so anything after a question mark is dropped, while
         * scheme, authority, path and fragment are kept.
         */
        private static String trimQueryString(final String url) throws URISyntaxException {
            final URI uri = new URI(url);
            return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()).toString();
        }
    }

    /**
     * Self-typed builder: subclasses pass themselves as T so that advance returns the concrete
     * builder for chaining, and the unchecked cast depends on that.
     */
    protected static abstract class Builder<T extends Builder<T>> {

        private final ESBPackage esbPackage;
        private final ServiceMeta serviceMeta;
        private boolean advance;

        @Deprecated
        protected Builder(final ESBPackage esbPackage, final ServiceMeta serviceMeta) {
            this.esbPackage = esbPackage;
            this.serviceMeta = serviceMeta;
        }

        public T advance(final boolean advance) {
            this.advance = advance;
            return (T) this;
        }

        public abstract Service build();
    }

    /**
     * Throws NullPointerException when the builder lacks a ServiceMeta or package; advanced is
     * false unless advance(true) was called.
     */
    protected Service(final Builder<?> builder) {
        Preconditions.checkNotNull(builder.serviceMeta, "ServiceMeta must not be empty");
        Preconditions.checkNotNull(builder.esbPackage, "Integrate Package must not be empty");
        this.serviceMeta = builder.serviceMeta;
        this.esbPackage = builder.esbPackage;
        this.advanced = builder.advance;
    }

    private static Set<MethodParameter> getDefaultMapMethodParameter() {
        final MethodParameter mp = new MethodParameter();
        mp.setInputTypeField(InputTypeField.TEXT_AREA);
        mp.setParameterClass(LinkedHashMap.class);
        mp.setParameterName("parameters");
        final StringBuilder defaultXMLValueBuilder = new StringBuilder();

        defaultXMLValueBuilder.append("<linked-hash-map>\n");
        defaultXMLValueBuilder.append("   <entry>\n");
        defaultXMLValueBuilder.append("       <string>key</string>\n");
        defaultXMLValueBuilder.append("       <string>value</string>\n");
        defaultXMLValueBuilder.append("   </entry>\n");
        defaultXMLValueBuilder.append("</linked-hash-map>");
        mp.addDefaultValue(ESBDefaultValueType.XML, defaultXMLValueBuilder.toString());

        final StringBuilder defaultJSONValueBuilder = new StringBuilder();

        defaultJSONValueBuilder.append("{\n");
        defaultJSONValueBuilder.append("    \"key1\": \"value1\",\n");
        defaultJSONValueBuilder.append("    \"key2\": \"value2\"\n");
        defaultJSONValueBuilder.append("}");

        mp.addDefaultValue(ESBDefaultValueType.JSON, defaultJSONValueBuilder.toString());

        final Set<MethodParameter> mpSet = new HashSet<>();
        mpSet.add(mp);
        return mpSet;
    }

    public final boolean isAdvanced() {
        return advanced;
    }

    /**
     * The {@link ServiceMeta} of this {@link Service}
     *
     * @return the {@link ServiceMeta} of this {@link Service}
     */
    public final ServiceMeta getServiceMeta() {
        return serviceMeta;
    }

    /**
     * Name of this service
     */
    public final String getServiceName() {
        return serviceMeta.getServiceName();
    }

    /**
     * Gets the {@link ESBPackage} this {@link Service} comes from
     */
    @Deprecated
    final ESBPackage getEsbPackage() {
        return esbPackage;
    }

    /**
     * Gets all the parameters types this service can accept
     *
     * @return the class types of this service
     */
    public final Set<MethodParameter> getMethodParameters() {
        // Computed once from populateMethodParameters and then copied into a TreeSet ordered by
        // parameter name, so later calls return the same sorted set and parameters that share a
        // name keep only one entry.
        if (methodParameters == null) {
            methodParameters = populateMethodParameters();
            final TreeSet<MethodParameter> tempSet =
                new TreeSet<>(Comparator.comparing(MethodParameter::getParameterName));
            tempSet.addAll(methodParameters);
            methodParameters = tempSet;
        }
        return methodParameters;
    }

    /**
     * Nothing to release by default; subclasses that hold resources override this.
     */
    @Override
    public void close() {}

    public abstract Set<MethodParameter> populateMethodParameters();

    public abstract Documentation getDocumentation();

    /**
     * Checks if the given parameters can be passed into this service
     *
     * @param params the parameters to check
     * @return true if this service can support the given parameters
     */
    public abstract boolean supports(Map<String, Class> params);

    /**
     * Orders by service name and ranks this service above a null argument by returning 1.
     */
    @Override
    public int compareTo(final Service service) {

        if (service != null) {
            return getServiceName().compareTo(service.getServiceName());
        }

        return 1;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Service{")
                .append("serviceName='").append(serviceMeta.getServiceName()).append('\'')
                .append(", methodParameters=").append(methodParameters)
                .append(", advanced=").append(advanced)
                .append('}').toString();
    }

}
