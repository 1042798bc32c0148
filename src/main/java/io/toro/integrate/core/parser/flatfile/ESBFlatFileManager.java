package io.toro.integrate.core.parser.flatfile;

import groovy.lang.Closure;

import io.toro.integrate.core.exception.ToroException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;

/**
 * Flat File Manager can be used to parse any type of flat file contents. A file's MIME type
 * needs to be detected and each parser interface is queried for support of that MIME type. The
 * first parser to support the MIME type will then be tasked with parsing the InputStream.
 */
public class ESBFlatFileManager {
    private final Tika tika = new Tika();
    /**
     * Order matters: getParser returns the first converter whose supportsMimeType accepts the
     * detected type. With an empty list every eachRecord call throws ToroException.
     */
    private List<FlatFileParser> converters = new LinkedList<FlatFileParser>();

    public List<FlatFileParser> getConverters() {
        return converters;
    }

    public void setConverters(List<FlatFileParser> converters) {
        this.converters = converters;
    }

    /**
     * Iterates through all records in a file using the given delimiter.
     *
     * @param file      File to be iterated
     * @param firstLine First line where the parser should start
     * @param delimiter Delimiter of character data
     * @param closure   {@link Closure} to be called with each record
     * @return data returned by closure
     * @throws IOException
     */
    public <T> T eachRecord(File file, int firstLine, char delimiter, Closure<T> closure) throws IOException, ToroException {
      // The type detected from the file is only a hint; getParser runs detection again on the
      // stream with this type as a hint.
      try (InputStream in = new FileInputStream(file)) {
        return eachRecord(in, tika.detect(file), firstLine, delimiter, closure);
      }
    }

    /**
     * Iterates through all records in a file, starting at line 0.
     *
     * @param file      File to be iterated
     * @param format    CSVFormat of character data
     * @param closure   {@link Closure} to be called with each record
     * @return data returned by closure
     * @throws IOException
     */
    public <T> T eachRecord(File file, CSVFormat format, Closure<T> closure) throws IOException, ToroException {
      try (InputStream in = new FileInputStream(file)) {
        return eachRecord(in, tika.detect(file), format, closure);
      }
    }

    /**
     * Iterates through all records in a file.
     *
     * @param file      File to be iterated
     * @param firstLine Starting line in the file to parse
     * @param format    CSVFormat representing the configuration of the file
     * @param closure   {@link Closure} to be called with each record
     * @return data returned by closure
     * @throws IOException
     */
    public <T> T eachRecord(File file, int firstLine, CSVFormat format, Closure<T> closure) throws IOException, ToroException {
      try (InputStream in = new FileInputStream(file)) {
        return eachRecord(in, tika.detect(file), firstLine, format, closure);
      }
    }

    /**
     * Iterates through all records in a file.
     *
     * @param file      File to be iterated
     * @param firstLine First line where the parser should start
     * @param sheet     Sheet in the data that should be iterated (if applicable)
     * @param closure   {@link Closure} to be called with each record
     * @return data returned by closure
     * @throws IOException
     */
    public <T> T eachRecord(File file, int firstLine, int sheet, Closure<T> closure) throws IOException, ToroException {
      try (InputStream in = new FileInputStream(file)) {
        return eachRecord(in, tika.detect(file), firstLine, sheet, closure);
      }
    }

    /**
     * Iterates through all records in a stream using the default CSV format with the given delimiter.
     *
     * @param self      InputStream to be iterated
     * @param mimeType  MIME type of the data
     * @param firstLine First line where the parser should start
     * @param delimiter Delimiter of character data
     * @param closure   {@link Closure} to be called with each record
     * @return data returned by closure
     * @throws IOException
     */
    public <T> T eachRecord(InputStream self, String mimeType, int firstLine, char delimiter, Closure<T> closure) throws IOException, ToroException {
        // Only the delimiter differs from CSVFormat.DEFAULT; for example ';' reads "a;b" as two
        // fields.
        return eachRecord(self, mimeType, firstLine, CSVFormat.DEFAULT.withDelimiter(delimiter), closure);
    }

    /**
     * Iterates through all records in a stream, starting at line 0.
     *
     * @param self      InputStream to be iterated
     * @param mimeType  MIME type of the data
     * @param format    CSVFormat of character data
     * @param closure   {@link Closure} to be called with each record
     * @return data returned by closure
     * @throws IOException
     */
    public <T> T eachRecord(InputStream self, String mimeType, CSVFormat format, Closure<T> closure) throws IOException, ToroException {
      return eachRecord(self, mimeType, 0, format, closure);
    }

    /**
     * Iterates through all records in a stream.
     *
     * @param self      InputStream to be iterated
     * @param mimeType  MIME type of the data
     * @param firstLine First line where the parser should start
     * @param format    CSVFormat representing the configuration of the file
     * @param closure   {@link Closure} to be called with each record
     * @return data returned by closure
     * @throws IOException
     */
    public <T> T eachRecord(InputStream self, String mimeType, int firstLine, CSVFormat format, Closure<T> closure) throws IOException, ToroException {
      // Detection in getParser reads bytes from this same stream before the parser does. A
      // BufferedInputStream supports mark and reset, so those bytes are rewound and still reach
      // the parser instead of being lost.
      if (!(self instanceof BufferedInputStream)) {
        self = new BufferedInputStream(self);
      }

      // The parser is chosen before parse consumes the stream; the other order would leave nothing
      // to detect from.
      FlatFileParser parser = getParser(self, mimeType);

      Map properties = new HashMap();
      properties.put(FlatFileParser.KEY_FORMAT, format);
      // Properties carry strings: a firstLine of 3 is stored as "3" and the parser has to convert
      // it back.
      properties.put(FlatFileParser.KEY_FIRSTLINE, "" + firstLine);

      return parser.parse(self, closure, properties);
    }

    /**
     * Iterates through all records in a stream.
     *
     * @param self      InputStream to be iterated
     * @param mimeType  MIME type of the data
     * @param firstLine First line where the parser should start
     * @param sheet     Sheet in the data that should be iterated (if applicable)
     * @param closure   {@link Closure} to be called with each record
     * @return data returned by closure
     * @throws IOException
     */
    public <T> T eachRecord(InputStream self, String mimeType, int firstLine, int sheet, Closure<T> closure) throws IOException, ToroException {
      // Same buffering as the CSV overload, for the same reason.
      if (!(self instanceof BufferedInputStream)) {
        self = new BufferedInputStream(self);
      }

      FlatFileParser parser = getParser(self, mimeType);

      Map properties = new HashMap();
      properties.put(FlatFileParser.KEY_FIRSTLINE, "" + firstLine);
      // This overload sends no KEY_FORMAT, and the sheet key is a literal with no constant in
      // FlatFileParser; a parser reading it must use the same spelling.
      properties.put("sheetIndex", "" + sheet);

      return parser.parse(self, closure, properties);
    }

    private FlatFileParser getParser(InputStream data, String mimeType) throws IOException, ToroException {
      Metadata metadata = new Metadata();
      // The caller's type is passed as a Content-Type hint; detection also looks at the stream's
      // leading bytes.
      metadata.add("Content-Type", mimeType);

      for (FlatFileParser parser : getConverters()) {
        // Detection runs again for every converter tried, each time marking and resetting the
        // stream. The converters see the detected type, which may differ from mimeType.
        if (parser.supportsMimeType(tika.detect(data, metadata))) {
          return parser;
        }
      }

      // The message names the caller's type, not the one detected.
      throw new ToroException("No flat file parser found for MIME type: " + mimeType);
    }
}
