// Stand-in for the maker's data-model module (io.toro.gloop), which is not in this repository:
// cursors over delimited (commons-csv), fixed-width (univocity-parsers) and Excel (Apache POI)
// files. A record's properties are named by the model reference, else the template's properties,
// else the field names, else the header row (the row before the first data row), else col0..n.
package io.toro.gloop;

import com.google.common.collect.Iterators;
import com.univocity.parsers.fixed.FieldAlignment;
import com.univocity.parsers.fixed.FixedWidthFields;
import com.univocity.parsers.fixed.FixedWidthParser;
import com.univocity.parsers.fixed.FixedWidthParserSettings;
import com.univocity.parsers.fixed.FixedWidthWriter;
import com.univocity.parsers.fixed.FixedWidthWriterSettings;

import io.toro.gloop.cursor.flatfile.FlatFileInputCursor;
import io.toro.gloop.cursor.flatfile.FlatFileOutputCursor;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.flatfile.FlatFileDescriptor;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@SuppressWarnings("deprecation")
public final class FlatFileMethods {

    private FlatFileMethods() {
    }

    public static GloopCursor getFlatFileInputCursor(InputStream in, FlatFileDescriptor descriptor, GloopExecutionContext context) {
        switch (descriptor.getType()) {
            case DELIMITED:
                return getDelimitedFileInputCursor(in, "UTF-8", descriptor.getDelimiter(), '"', null, null, 0, false, false, true,
                        null, null, null, descriptor.getFieldNames(), "\n", context);
            case FIXED_WIDTH:
                return getFixedWidthFileInputCursor(in, "UTF-8", "\n", ' ', true, descriptor.getWidths(), 0, null, null,
                        descriptor.getFieldNames(), context);
            default:
                return getExcelFileInputCursor(in, 0, 0, null, null, descriptor.getFieldNames(), context);
        }
    }

    public static GloopCursor getFlatFileInputCursor(InputStream in, String namespace, GloopExecutionContext context)
            throws GloopException {
        FlatFileDescriptor descriptor = FlatFileDescriptor.forNamespace(namespace);
        if (descriptor == null) {
            throw new GloopException("No flat file descriptor with the namespace [" + namespace + "]");
        }
        return getFlatFileInputCursor(in, descriptor, context);
    }

    public static GloopCursor getFlatFileOutputCursor(OutputStream out, String namespace, GloopExecutionContext context) {
        FlatFileDescriptor descriptor = FlatFileDescriptor.forNamespace(namespace);
        if (descriptor == null) {
            throw new IllegalArgumentException("No flat file descriptor with the namespace [" + namespace + "]");
        }
        switch (descriptor.getType()) {
            case DELIMITED:
                return getDelimitedFileOutputCursor(out, "UTF-8", descriptor.getDelimiter(), '"', "Minimal", null, null, null, null,
                        descriptor.getFieldNames(), "\n", false, context);
            case FIXED_WIDTH:
                return getFixedWidthOutputCursor(out, "UTF-8", descriptor.getWidths(), "\n", ' ', null, null,
                        descriptor.getFieldNames(), true, false, context);
            default:
                return getExcelFileOutputCursor(out, null, null, descriptor.getFieldNames(), false, context);
        }
    }

    public static GloopCursor getDelimitedFileInputCursor(InputStream in, String encoding, char delimiter, Character quote,
            Character commentStart, Character escape, int firstRow, boolean ignoreSurroundingSpaces, boolean allowMissingColumnNames,
            boolean ignoreEmptyLines, String nullString, String modelReferenceName, GloopModel modelTemplate, String[] fieldNames,
            String recordSeparator, GloopExecutionContext context) {
        CSVFormat format = CSVFormat.newFormat(delimiter).withQuote(quote).withCommentMarker(commentStart).withEscape(escape)
                .withIgnoreSurroundingSpaces(ignoreSurroundingSpaces).withAllowMissingColumnNames(allowMissingColumnNames)
                .withIgnoreEmptyLines(ignoreEmptyLines).withNullString(nullString).withRecordSeparator(recordSeparator);
        try {
            CSVParser parser = format.parse(new InputStreamReader(in, Charset.forName(encoding)));
            return input(Iterators.transform(parser.iterator(), record -> new ArrayList<Object>(record.toList())), firstRow,
                    names(modelReferenceName, modelTemplate, fieldNames), parser);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static GloopCursor getFixedWidthFileInputCursor(InputStream in, String encoding, String recordSeparator,
            char paddingCharacter, boolean leftJustified, int[] widths, int firstDataRow, String modelReferenceName,
            GloopModel modelTemplate, String[] fieldNames, GloopExecutionContext context) {
        FixedWidthParserSettings settings = new FixedWidthParserSettings(fields(widths, leftJustified));
        settings.getFormat().setPadding(paddingCharacter);
        settings.getFormat().setLineSeparator(recordSeparator);
        FixedWidthParser parser = new FixedWidthParser(settings);
        Iterator<String[]> rows = parser.iterate(new InputStreamReader(in, Charset.forName(encoding))).iterator();
        return input(Iterators.transform(rows, row -> new ArrayList<Object>(Arrays.asList(row))), firstDataRow,
                names(modelReferenceName, modelTemplate, fieldNames), parser::stopParsing);
    }

    public static GloopCursor getExcelFileInputCursor(InputStream in, int sheetNumber, int firstDataRow, String modelReferenceName,
            GloopModel modelTemplate, String[] fieldNames, GloopExecutionContext context) {
        try {
            Workbook workbook = WorkbookFactory.create(in);
            List<Sheet> sheets = sheetNumber < 0 ? StreamSupport.stream(workbook.spliterator(), false).collect(Collectors.toList())
                    : List.of(workbook.getSheetAt(sheetNumber));
            DataFormatter formatter = new DataFormatter();
            Iterator<List<Object>> rows = sheets.stream().flatMap(sheet -> StreamSupport.stream(sheet.spliterator(), false))
                    .map(row -> cells(row, formatter)).iterator();
            return input(rows, firstDataRow, names(modelReferenceName, modelTemplate, fieldNames), workbook);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static GloopCursor getDelimitedFileOutputCursor(OutputStream out, String encoding, char delimiter, Character quote,
            String quoteMode, Character escape, String nullString, String modelReferenceName, GloopModel modelTemplate,
            String[] fieldNames, String recordSeparator, boolean writeHeaderRecord, GloopExecutionContext context) {
        CSVFormat format = CSVFormat.newFormat(delimiter).withQuote(quote)
                .withQuoteMode(QuoteMode.valueOf((quoteMode == null ? "All" : quoteMode).toUpperCase(Locale.ROOT).replace(' ', '_')))
                .withEscape(escape).withNullString(nullString).withRecordSeparator(recordSeparator);
        try {
            CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(out, Charset.forName(encoding)), format);
            return new FlatFileOutputCursor(new FlatFileOutputCursor.RowWriter() {
                @Override
                public void write(List<?> row) throws IOException {
                    printer.printRecord(row);
                }

                @Override
                public void close() throws IOException {
                    printer.close();
                }
            }, names(modelReferenceName, modelTemplate, fieldNames), writeHeaderRecord);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static GloopCursor getFixedWidthOutputCursor(OutputStream out, String encoding, int[] widths, String recordSeparator,
            char paddingCharacter, String modelReferenceName, GloopModel modelTemplate, String[] fieldNames, boolean leftJustified,
            boolean writeHeaderRecord, GloopExecutionContext context) {
        FixedWidthWriterSettings settings = new FixedWidthWriterSettings(fields(widths, leftJustified));
        settings.getFormat().setPadding(paddingCharacter);
        settings.getFormat().setLineSeparator(recordSeparator);
        FixedWidthWriter writer = new FixedWidthWriter(new OutputStreamWriter(out, Charset.forName(encoding)), settings);
        return new FlatFileOutputCursor(new FlatFileOutputCursor.RowWriter() {
            @Override
            public void write(List<?> row) {
                writer.writeRow(row.toArray());
            }

            @Override
            public void close() {
                writer.close();
            }
        }, names(modelReferenceName, modelTemplate, fieldNames), writeHeaderRecord);
    }

    public static GloopCursor getExcelFileOutputCursor(OutputStream out, String modelReferenceName, GloopModel modelTemplate,
            String[] fieldNames, boolean writeHeaderRecord, GloopExecutionContext context) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        return new FlatFileOutputCursor(new FlatFileOutputCursor.RowWriter() {
            @Override
            public void write(List<?> values) {
                Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
                for (int i = 0; i < values.size(); i++) {
                    Object value = values.get(i);
                    if (value instanceof Number) {
                        row.createCell(i).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(i).setCellValue(value.toString());
                    }
                }
            }

            @Override
            public void close() throws IOException {
                workbook.write(out);
                workbook.close();
                out.close();
            }
        }, names(modelReferenceName, modelTemplate, fieldNames), writeHeaderRecord);
    }

    /** Skips the rows before the first data row, the last of them being the header. */
    private static GloopCursor input(Iterator<List<Object>> rows, int firstRow, List<String> names, AutoCloseable source) {
        List<Object> header = null;
        for (int i = 0; i < firstRow && rows.hasNext(); i++) {
            header = rows.next();
        }
        if (names == null && header != null) {
            names = header.stream().map(String::valueOf).collect(Collectors.toList());
        }
        return new FlatFileInputCursor(rows, names, source);
    }

    private static List<String> names(String modelReferenceName, GloopModel modelTemplate, String[] fieldNames) {
        GloopModel model = modelTemplate;
        if (modelReferenceName != null && !modelReferenceName.isEmpty()) {
            try {
                model = Gloop.resolveModel(modelReferenceName);
            } catch (GloopException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        if (model != null && !model.isArray() && !model.getGloopProperties().isEmpty()) {
            return model.getGloopProperties().stream().map(GloopObject::getName).collect(Collectors.toList());
        }
        return fieldNames == null || fieldNames.length == 0 ? null : Arrays.asList(fieldNames);
    }

    private static FixedWidthFields fields(int[] widths, boolean leftJustified) {
        FixedWidthFields fields = new FixedWidthFields();
        for (int width : widths) {
            fields.addField(width, leftJustified ? FieldAlignment.LEFT : FieldAlignment.RIGHT);
        }
        return fields;
    }

    private static List<Object> cells(Row row, DataFormatter formatter) {
        List<Object> cells = new ArrayList<>();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            cells.add(cell == null ? null : formatter.formatCellValue(cell));
        }
        return cells;
    }
}
