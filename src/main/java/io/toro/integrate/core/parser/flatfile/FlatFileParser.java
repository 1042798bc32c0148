package io.toro.integrate.core.parser.flatfile;

import groovy.lang.Closure;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * FlatFileParser(s) should be able to support parsing one or more types of flat files and returning
 * elements one by one using a Groovy closure.
 */
public interface FlatFileParser {
    /**
     * Keys of the properties map passed to parse. KEY_FIRSTLINE holds a decimal string, KEY_FORMAT
     * a CSVFormat.
     */
    public static final String KEY_FIRSTLINE = "firstLine";
    public static final String KEY_FORMAT = "format";

    // Whether this parser supports the given content type
    public boolean supportsMimeType(String mimeType);

    // Parses the data, passing each record to the closure
    public <T> T parse(InputStream data, Closure<T> closure, Map properties) throws IOException;
}
