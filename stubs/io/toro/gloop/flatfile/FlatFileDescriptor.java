// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// how a kind of flat file is laid out (delimited, fixed width or Excel, its field names and
// options), registered under a namespace by which FlatFileMethods finds it.
package io.toro.gloop.flatfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlatFileDescriptor {

    public enum Type { DELIMITED, FIXED_WIDTH, EXCEL }

    private static final Map<String, FlatFileDescriptor> REGISTRY = new ConcurrentHashMap<>();

    private final Type type;
    private final String[] fieldNames;
    private final char delimiter;
    private final int[] widths;

    private FlatFileDescriptor(Type type, String[] fieldNames, char delimiter, int[] widths) {
        this.type = type;
        this.fieldNames = fieldNames;
        this.delimiter = delimiter;
        this.widths = widths;
    }

    public static FlatFileDescriptor delimited(char delimiter, String... fieldNames) {
        return new FlatFileDescriptor(Type.DELIMITED, fieldNames, delimiter, null);
    }

    public static FlatFileDescriptor fixedWidth(int[] widths, String... fieldNames) {
        return new FlatFileDescriptor(Type.FIXED_WIDTH, fieldNames, ',', widths);
    }

    public static FlatFileDescriptor excel(String... fieldNames) {
        return new FlatFileDescriptor(Type.EXCEL, fieldNames, ',', null);
    }

    /** Registers this descriptor under the namespace, in place of any before it. */
    public FlatFileDescriptor register(String namespace) {
        REGISTRY.put(namespace, this);
        return this;
    }

    /** @return the descriptor registered under the namespace, or null */
    public static FlatFileDescriptor forNamespace(String namespace) {
        return namespace == null ? null : REGISTRY.get(namespace);
    }

    public Type getType() {
        return type;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public int[] getWidths() {
        return widths;
    }
}
