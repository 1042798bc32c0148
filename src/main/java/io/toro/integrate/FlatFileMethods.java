package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.exception.GloopException;
import io.toro.gloop.flatfile.FlatFileDescriptor;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gloop methods used to process data from flat files
 */
public class FlatFileMethods {

	/**
	 * Gloop provides ways to read/write data to flat files (CSV, Excel, Fixed
	 * Width). You must provide a FlatFileDescriptor definition in order for Gloop
	 * to parse the data and turn it into a capable Gloop cursor
	 * 
	 * @param flatFileData
	 * @param flatFileDescriptor
	 * @param context
	 * @return
	 */
	public static GloopCursor getFlatFileInputCursor(InputStream flatFileData, FlatFileDescriptor flatFileDescriptor, GloopExecutionContext context) {
		// The delegate is named by its full package because this class is also called
		// FlatFileMethods. A bare FlatFileMethods.getFlatFileInputCursor here would resolve to
		// this same method and call itself until the stack overflowed. Every wrapper below relies
		// on the same qualification.
		return io.toro.gloop.FlatFileMethods.getFlatFileInputCursor(flatFileData, flatFileDescriptor, context);
	}
	
	/**
	 * Reads an Excel file
	 * 
	 * @param flatFileData 		InputStream of data to read
	 * @param sheetNumber 		The sheet number to read from (0 is the first sheet), -1 reads all sheets
	 * @param firstDataRow 		First data row to read from (0 based)
	 * @param modelReferenceName 	Model reference name to use
	 * @param modelTemplate 	Model template to use
	 * @param fieldNames 		Specify what names should be used for the fields
	 * @param context 			Gloop Execution Context, populated implicitly
	 * @return
	 */
	public static GloopCursor getExcelFileInputCursor(
			@GloopParameter("Input Stream of data")InputStream flatFileData, 
			@GloopParameter(value="First Sheet, default 0. -1 will process all sheets", defaultValue="0")int sheetNumber,
			@GloopParameter(value="First Data row, default 0", defaultValue="0") int firstDataRow, 
			@GloopParameter("Model reference name to use") String modelReferenceName, 
			@GloopParameter("Model template to use") GloopModel modelTemplate, 
			String[] fieldNames, 
			GloopExecutionContext context) {
		// This wrapper passes its values through as given and does not check them. Per the
		// parameter descriptions, sheetNumber 0 is the first sheet and -1 reads every sheet, and
		// firstDataRow is 0-based, so a value of 2 starts reading at the third row. Both default
		// to 0 when the caller leaves them out.
		return io.toro.gloop.FlatFileMethods.getExcelFileInputCursor(flatFileData, sheetNumber, firstDataRow, modelReferenceName, modelTemplate, fieldNames, context);
	}

	/**
	 * If you are consuming a flat file with a header with a Flat File Descriptor defined that's stored in the gloop graph, you can call this gloop method:
	 * 
	 * getFlatFileInputCursor(InputStream flatFileData, String flatFileDescriptorName, GloopExecutionContext context)
	 * 
	 * Here's the parameters to this function:
	 * 
	 * flatFileData - The InputStream of the file you want to import
	 * flatFileDescriptorName - The namespace of the Flat File Descriptor definition in the gloop graph you want to use
	 * context - Gloop automatically populates this
	 * 
	 * This method returns a GloopCursor implementation that can be used to iterate over the records in the flat file.
	 * 
	 * @param flatFileData
	 * @param flatFileDescriptorName
	 * @param context
	 * @return
	 * @throws GloopException 
	 */
	@GloopParameter("A GloopCursor implementation that can be used to iterate over the records in the flat file")
	@GloopComment("Returns a GloopCursor that's used to read in a flat file.")
	public static GloopCursor getFlatFileInputCursor(
			@GloopParameter("The flat file data that will be read") InputStream flatFileData,
			@GloopParameter("The namespace of the flat file descriptor") String flatFileDescriptorName,
			@GloopParameter("The Gloop Execution Context, Gloop maps this automatically") GloopExecutionContext context
			) throws GloopException {
		// This overload takes the descriptor's namespace as a String, while the one above takes a
		// FlatFileDescriptor, so a caller passing a literal null as the second argument will not
		// compile because the call is ambiguous. This is the only wrapper that declares
		// GloopException, and it passes that exception to the caller unchanged rather than
		// catching it.
		return io.toro.gloop.FlatFileMethods.getFlatFileInputCursor(flatFileData, flatFileDescriptorName, context);
	}

	/**
	 * Delimited File
	 * 
	 * @param flatFileData
	 * @param encoding
	 * @param delimiter 
	 * @param quoteCharacter
	 * @param commentCharacter
	 * @param escapeCharacter
	 * @param firstRow
	 * @param ignoreSurroundingSpaces
	 * @param allowMissingColumnNames
	 * @param ignoreEmptyLines
	 * @param nullString
	 * @param modelReferenceName
	 * @param modelTemplate
	 * @param fieldNames
	 * @param recordSeparator
	 * @param context
	 * @return
	 */
	@GloopParameter("A GloopCursor implementation that can be used to iterate over the records in the flat file")
	@GloopComment("Returns a gloop cursor that's used to read in a delimited flat file")
	public static GloopCursor getDelimitedFileInputCursor(
			@GloopParameter("The flat file data that will be read") InputStream flatFileData,
			@GloopParameter(value = "The encoding to be used. Default value is UTF-8", defaultValue = "UTF-8")  String encoding,
			@GloopParameter(value = "Column delimiter. Default value is ,", defaultValue = ",")  char delimiter,
			@GloopParameter("Quote Character")  Character quoteCharacter,
			@GloopParameter("Character used to signify the start of a comment. If null commenting is disabled")  Character commentCharacter,
			@GloopParameter("Character used to escape other characters")  Character escapeCharacter, 
			@GloopParameter(value = "The 0 based index that signifies the first data row of the input", defaultValue = "0")  int firstRow,
			@GloopParameter(value = "Ignore spaces around column values. If true, column values will be trimmed", defaultValue = "false") boolean ignoreSurroundingSpaces,
			@GloopParameter(value = "Specified whether missing column names are allowed when parsing the header line", defaultValue = "false") boolean allowMissingColumnNames,
			@GloopParameter(value = "If true, empty lines will be ignored", defaultValue = "false") boolean ignoreEmptyLines,
			@GloopParameter("A string signifying what a null value is")  String nullString,
			@GloopParameter("""
					A namespace to a model that is used to determine what the model of the cursor
					                               will look like""")  String modelReferenceName,
			@GloopParameter("""
					An existing model to use to determine waht the model of the cursor will look
					                               like. It's important that the value of the model is not null. To do this, make
					                               sure the model is not an array, and has at least one property that has a
					                               non-null value""")  GloopModel modelTemplate,
			@GloopParameter("""
					A string array of the field names. This will be used to create a gloop model
					                               with the given names as it's properties""")  String[] fieldNames, 
			@GloopParameter(value = "The character signifying the end of a record. Default value is \\n", defaultValue = "\n")  String recordSeparator, 
			@GloopParameter("The Gloop Execution Context, Gloop maps this automatically")  GloopExecutionContext context) {
		// This method forwards sixteen arguments in declared order, and four of them are Strings,
		// so a reordering is not caught by the compiler. delimiter is a primitive char and can
		// never be null. quoteCharacter, commentCharacter and escapeCharacter are boxed so they
		// can be left null; per its description, a null commentCharacter turns comment handling
		// off. The recordSeparator default is a real newline, while its description writes \\n so
		// that the text shows a backslash and n instead of breaking the line.
		return io.toro.gloop.FlatFileMethods.getDelimitedFileInputCursor(flatFileData, encoding, delimiter, quoteCharacter,
				commentCharacter, escapeCharacter, firstRow, ignoreSurroundingSpaces, allowMissingColumnNames,
				ignoreEmptyLines, nullString, modelReferenceName, modelTemplate, fieldNames, recordSeparator, context);
	}

	
	/**
	 * Fixed Width File
	 * 
	 * @param flatFileData
	 * @param encoding
	 * @param recordSeparator
	 * @param paddingCharacter
	 * @param leftJustified
	 * @param widths
	 * @param firstDataRow
	 * @param modelReferenceName
	 * @param modelTemplate
	 * @param fieldNames
	 * @param context
	 * @return
	 */
	@GloopParameter("A GloopCursor implementation that can be used to iterate over the records in the flat file")
	@GloopComment("Returns a gloop cursor that's used to read in a fixed width flat file")
	public static GloopCursor getFixedWidthFileInputCursor(
			@GloopParameter("The flat file data that will be read") InputStream flatFileData,
			@GloopParameter(value = "The encoding to be used. Default value is UTF-8", defaultValue = "UTF-8")  String encoding,
			@GloopParameter(value = "The character signifying the end of a record. Default value is \\n", defaultValue = "\n")  String recordSeparator,
			@GloopParameter(value = """
					The character that's used to pad the columns. Default value is space. Used to remove
					                          the padding when parsing column values""", defaultValue = " ")  char paddingCharacter,
			@GloopParameter(value = "Specifies whether the values are left justified or not. Default value is true", defaultValue = "true") boolean leftJustified,
			@GloopParameter("An array of column widths to use")  int[] widths,
			@GloopParameter(value="The 0 based index that ignifies the first data row of the input", defaultValue = "0")  int firstDataRow,
			@GloopParameter("""
					A namespace to a model that is used to determine what the model of the cursor
					                          will look like""")  String modelReferenceName,
			@GloopParameter("""
					An existing model to use to determine waht the model of the cursor will look
					                          like. It's important that the value of the model is not null. To do this, make
					                          sure the model is not an array, and has at least one property that has a
					                          non-null value""")  GloopModel modelTemplate,
			@GloopParameter("""
					A string array of the field names. This will be used to create a gloop model
					                          with the given names as it's properties""")  String[] fieldNames,
			@GloopParameter("The Gloop Execution Context, Gloop maps this automatically")  GloopExecutionContext context) {
		// paddingCharacter is a primitive char with a default of a single space, and per its
		// description it is stripped from column values while parsing. widths has no default, so
		// the caller must always supply the column widths. Each entry gives the width of one
		// column, in the same order as the columns.
		return io.toro.gloop.FlatFileMethods.getFixedWidthFileInputCursor(flatFileData, encoding, recordSeparator, paddingCharacter, leftJustified, widths, firstDataRow, modelReferenceName, modelTemplate, fieldNames, context);
	}

	
	/**
	 * If you are consuming a flat file with a header with a Flat File Descriptor defined that's stored in the gloop graph, you can call this gloop method:
	 * 
	 * getFlatFileOutputCursor(OutputStream flatFileData, String flatFileDescriptorName, GloopExecutionContext context)
	 * 
	 * Here's the parameters to this function:
	 * 
	 * flatFileData - The OutputStream of the file you want to write to
	 * flatFileDescriptorName - The namespace of the Flat File Descriptor definition in the gloop graph you want to use
	 * context - Gloop automatically populates this
	 * 
	 * This method returns a GloopCursor implementation that can be used to write data to the OutputStream
	 * 
	 * @param flatFileData
	 * @param flatFileDescriptorName
	 * @param context
	 * @return
	 */
	@GloopParameter("A GloopCursor implementation that can be used to write the data to")
	@GloopComment("Returns a GloopCursor that's used to write to a flat file.")
	public static GloopCursor getFlatFileOutputCursor(
			@GloopParameter("The OutputStream that the data will be written to") OutputStream flatFileData, 
			@GloopParameter("The namespace of the flat file descriptor") String flatFileDescriptorName, 
			@GloopParameter("The Gloop Execution Context, Gloop maps this automatically") GloopExecutionContext context) {
		// This is the write-side counterpart of the namespace-based reader. Unlike that reader, it
		// declares no checked exception. The OutputStream is handed on as given: this wrapper
		// neither opens, flushes nor closes it.
		return io.toro.gloop.FlatFileMethods.getFlatFileOutputCursor(flatFileData, flatFileDescriptorName, context);
	}

	
	/**
	 * Delimited File
	 * 
	 * @param flatFileData
	 * @param encoding
	 * @param delimiter
	 * @param quoteCharacter
	 * @param quoteMode
	 * @param escapeCharacter
	 * @param nullString
	 * @param modelReferenceName
	 * @param modelTemplate
	 * @param fieldNames
	 * @param recordSeparator
	 * @param writeHeaderRecord
	 * @param context
	 * @return
	 */
	@GloopParameter("A GloopCursor implementation that can be used to iterate over the records in the flat file")
	@GloopComment("Returns a GloopCursor that's used to write to a delimited flat file.")
	public static GloopCursor getDelimitedFileOutputCursor(
			@GloopParameter("The OutputStream that the data will be written to") OutputStream flatFileData,
			@GloopParameter(value = "The encoding to be used. Default value is UTF-8", defaultValue = "UTF-8") String encoding,
			@GloopParameter(value = "Column delimiter. Default value is ,", defaultValue = ",") char delimiter,
			@GloopParameter("Quote Character") Character quoteCharacter,
			@GloopParameter(value =  """
					Tells the cursor how to quote column values. Choices are All, Minimal, Non
					                          Numeric, and None. <br/>
					                          <ul>
					                             <li>All - Quote all columns.</li>
					                             <li>Minimal - Quotes fields which contain special characters such as a delimiter,
					                              quote character or any of the characters in line separator.</li>
					                             <li>Non Numeric - Quotes all non-numeric fields.</li>
					                             <li>None -  Never quotes fields. When the delimiter occurs in data, it is
					                             preceded by the current escape character. If the escape character is not set,
					                             printing will throw an exception if any characters that require escaping are
					                             encountered.</li>
					                          </ul>""", choices = {"All", "Minimal", "Non Numeric", "None"}, defaultValue = "All" ) String quoteMode,
			@GloopParameter("Character used to escape other characters") Character escapeCharacter,
			@GloopParameter("A string signifying what a null value is") String nullString, 
			@GloopParameter("""
					A namespace to a model that is used to determine what the model of the cursor
					                          will look like""") String modelReferenceName,
			@GloopParameter("""
					An existing model to use to determine waht the model of the cursor will look
					                          like. It's important that the value of the model is not null. To do this, make
					                          sure the model is not an array, and has at least one property that has a
					                          non-null value""") GloopModel modelTemplate, 
			@GloopParameter("""
					A string array of the field names. This will be used to create a gloop model
					                          with the given names as it's properties""") String[] fieldNames, 
			@GloopParameter(value = "The character signifying the end of a record. Default value is \\n", defaultValue = "\n") String recordSeparator, 
			@GloopParameter(value = "If true, a header record containing the column names will be written", defaultValue = "true") boolean writeHeaderRecord,
			@GloopParameter("The Gloop Execution Context, Gloop maps this automatically") GloopExecutionContext context) {
		// quoteMode is passed on as the plain String the caller chose, so it has to match one of
		// the listed choices exactly, including the space in "Non Numeric". Per the description,
		// None with no escapeCharacter makes writing throw as soon as a value needs escaping. The
		// default is All, which quotes every column.
		return io.toro.gloop.FlatFileMethods.getDelimitedFileOutputCursor(flatFileData, encoding, delimiter, quoteCharacter, quoteMode, escapeCharacter, nullString, modelReferenceName, modelTemplate, fieldNames, recordSeparator, writeHeaderRecord, context);
	}

	

	/**
	 * Fixed Width
	 * 
	 * @param flatFileData
	 * @param encoding
	 * @param widths
	 * @param recordSeparator
	 * @param paddingCharacter
	 * @param modelReferenceName
	 * @param modelTemplate
	 * @param fieldNames
	 * @param leftJustified
	 * @param writeHeaderRecord
	 * @param context
	 * @return
	 */
	@GloopParameter("A GloopCursor implementation that can be used to iterate over the records in the flat file")
	@GloopComment("Returns a gloop cursor that's used to read in a fixed width flat file")
	public static GloopCursor getFixedWidthOutputCursor(
			@GloopParameter("The OutputStream that the data will be written to") OutputStream flatFileData,
			@GloopParameter(value = "The encoding to be used. Default value is UTF-8", defaultValue = "UTF-8")  String encoding,
			@GloopParameter("An array of column widths to use") int[] widths,
			@GloopParameter(value = "The character signifying the end of a record. Default value is \\n", defaultValue = "\n")  String recordSeparator,
			@GloopParameter(value = """
					The character that's used to pad the columns. Default value is space. Used to remove
					                          the padding when parsing column values""", defaultValue = " ")  char paddingCharacter,
			@GloopParameter("""
					A namespace to a model that is used to determine what the model of the cursor
					                          will look like""")  String modelReferenceName,
			@GloopParameter("""
					An existing model to use to determine waht the model of the cursor will look
					                          like. It's important that the value of the model is not null. To do this, make
					                          sure the model is not an array, and has at least one property that has a
					                          non-null value""")  GloopModel modelTemplate,
			@GloopParameter("""
					A string array of the field names. This will be used to create a gloop model
					                          with the given names as it's properties""")  String[] fieldNames, 
			@GloopParameter(value = "Specifies whether the values are left justified or not. Default value is true", defaultValue = "true") boolean leftJustified,
			@GloopParameter(value = "If true, a header record containing the column names will be written", defaultValue ="true") boolean writeHeaderRecord,
			@GloopParameter("The Gloop Execution Context, Gloop maps this automatically")  GloopExecutionContext context) {
		// Arguments go to the delegate in this method's own declared order, which differs from the
		// fixed width reader: here widths comes before recordSeparator, and leftJustified comes
		// after fieldNames. encoding, recordSeparator and modelReferenceName are all Strings, so
		// swapping any two of them would still compile but put values in the wrong slots.
		return io.toro.gloop.FlatFileMethods.getFixedWidthOutputCursor(flatFileData, encoding, widths, recordSeparator, paddingCharacter, modelReferenceName, modelTemplate, fieldNames, leftJustified, writeHeaderRecord, context);
	}

	

	/**
	 * Excel
	 * 
	 * @param flatFileData
	 * @param modelReferenceName
	 * @param modelTemplate
	 * @param fieldNames
	 * @param writeHeaderRecord
	 * @param context
	 * @return
	 */
	@GloopParameter("A GloopCursor implementation that can be used to iterate over the records in the flat file")
	@GloopComment("Returns a gloop cursor that's used to read in a fixed width flat file")
	public static GloopCursor getExcelFileOutputCursor(
			@GloopParameter("The OutputStream that the data will be written to") OutputStream flatFileData, 
			@GloopParameter(value = """
					A namespace to a model that is used to determine what the model of the cursor
					                          will look like""")  String modelReferenceName, 
			@GloopParameter("""
					An existing model to use to determine waht the model of the cursor will look
					                          like. It's important that the value of the model is not null. To do this, make
					                          sure the model is not an array, and has at least one property that has a
					                          non-null value""")  GloopModel modelTemplate, 
			@GloopParameter("""
					A string array of the field names. This will be used to create a gloop model
					                          with the given names as it's properties""")  String[] fieldNames, 
			@GloopParameter(value = "If true, a header record containing the column names will be written", defaultValue = "true") boolean writeHeaderRecord, 
			@GloopParameter("The Gloop Execution Context, Gloop maps this automatically")  GloopExecutionContext context) {
		// Excel output takes no encoding, delimiter, widths or quoting settings. Only the stream,
		// the three ways of describing the model, and the header flag are passed on.
		// writeHeaderRecord defaults to true, which means a header row containing the column names
		// is written unless the caller turns it off.
		return io.toro.gloop.FlatFileMethods.getExcelFileOutputCursor(flatFileData, modelReferenceName, modelTemplate, fieldNames, writeHeaderRecord, context);				
	}	
	

}
