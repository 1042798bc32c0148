/*
 * Writes a collection as a flat run of child elements that all share one alias, and reads such a
 * run back by converting every child to a single fixed class. Item names are ignored on read. The
 * element type comes only from the class name given at construction, which defaults to String.
 */
package io.toro.integrate.core.xml.xstream;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriterHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

public class ExplicitListConverter extends CollectionConverter
{
    private String alias;
    private String className;

    public ExplicitListConverter (Mapper mapper, Class type, String alias, String className)
    {
        super (mapper, type);
        this.alias = alias;
        this.className = className;
    }

    public ExplicitListConverter (Mapper mapper, Class type, String alias)
    {
        this (mapper, type, alias, "java.lang.String");
    }

    protected void writeItem (Object item, MarshallingContext context, HierarchicalStreamWriter writer) {
        // A null item fails here with a NullPointerException, since the node needs the item's
        // class.
        ExtendedHierarchicalStreamWriterHelper.startNode (writer, alias, item.getClass ());
        context.convertAnother (item);
        writer.endNode ();
    }

    protected Object readItem (HierarchicalStreamReader reader, UnmarshallingContext context, Object current)
    {
        try
        {
            // The class name is resolved again for every item, and any lookup or conversion
            // failure is rethrown unchecked.
            Class type = Class.forName (className);
            return context.convertAnother (current, type);
        }
        catch (Exception ex)
        {
            throw new RuntimeException (ex);
        }
    }
}
