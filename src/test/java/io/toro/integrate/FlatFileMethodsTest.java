/*
 * Drives flat-file reading and writing from a Groovy script in a package named files. It covers
 * delimited text, fixed-width, Excel and a descriptor registered at run time. Each format is
 * written to a byte stream and read back as lists of maps, and all results are joined into one
 * string the test compares at once. A second script asks for an unregistered descriptor to check
 * the error text. A separate test calls ESBFlatFileManager directly on a temp file and checks that
 * failed parses leave no descriptor open on it.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.parser.flatfile.ESBFlatFileManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlatFileMethodsTest {

    private static ESBServer server;

    @BeforeAll
    static void start() throws Exception {
        Path files = TestServer.emptyHome().resolve("packages/files");
        TestServer.write(files.resolve("conf/package.xml").toFile(), "<esb-package id=\"files\"/>");
        // In the script, read drains a cursor into plain Java maps and closes it, model builds a
        // GloopModel from named values, and input wraps a string as a stream. The CSV holds a
        // quoted field containing a comma and a blank line. The expected output shows the header
        // used as keys, the comma kept inside city, and the blank line dropped, giving three rows.
        TestServer.write(files.resolve("code/files/Flat.groovy").toFile(), String.join("\n",
                "import io.toro.gloop.flatfile.FlatFileDescriptor",
                "import io.toro.gloop.object.property.GloopModel",
                "def read = { cursor -> def rows = []; while (cursor.hasNext()) { cursor.nextRecord(); rows << cursor.value.toJava(false) }; cursor.close(); rows }",
                "def model = { Map values -> def m = new GloopModel('row', true); values.each { m.put(it.key, it.value) }; m }",
                "def input = { String text -> new ByteArrayInputStream(text.bytes) }",
                "def csv = 'id,name,city\\n1,Ann,\"Paris, FR\"\\n\\n2,Bo,Rome\\n3,Cy,Oslo\\n'",
                "def result = [read(input(csv).getDelimitedFileInputCursor('UTF-8', ',' as char, '\"' as Character, null, null, 1,",
                "    false, false, true, null, null, null, null, '\\n', null))]",
                "def out = new ByteArrayOutputStream()",
                "def writer = out.getDelimitedFileOutputCursor('UTF-8', ';' as char, '\"' as Character, 'Minimal', null, null, null, null,",
                "    null, '\\n', true, null)",
                "writer.append(model(id: 7, name: 'Dee; Jr')); writer.append(model(id: 8, name: 'Eve')); writer.close()",
                "result << out.toString() << read(input(out.toString()).getDelimitedFileInputCursor('UTF-8', ';' as char, '\"' as Character,",
                "    null, null, 1, false, false, true, null, null, null, null, '\\n', null))",
                "out = new ByteArrayOutputStream()",
                "writer = out.getFixedWidthOutputCursor('UTF-8', [3, 6] as int[], '\\n', '.' as char, null, null, ['id', 'name'] as String[], true, false, null)",
                "writer.append(model(id: 1, name: 'Ann')); writer.append(model(id: 22, name: 'Bob')); writer.close()",
                "result << out.toString() << read(input(out.toString()).getFixedWidthFileInputCursor('UTF-8', '\\n', '.' as char, true,",
                "    [3, 6] as int[], 0, null, null, ['id', 'name'] as String[], null))",
                "out = new ByteArrayOutputStream()",
                "writer = out.getExcelFileOutputCursor(null, null, null, true, null)",
                "writer.append(model(sku: 'A1', qty: 2)); writer.append(model(sku: 'B2', qty: 5)); writer.close()",
                "result << read(new ByteArrayInputStream(out.toByteArray()).getExcelFileInputCursor(0, 1, null, null, null, null))",
                "FlatFileDescriptor.delimited('|' as char, 'code', 'label').register('shop.Codes')",
                "result << read(input('x|first\\ny|second\\n').getFlatFileInputCursor('shop.Codes', null))",
                "result.join('\\n')", ""));
        // Asks for a descriptor namespace that nothing registers. The stream is empty because only
        // the lookup error is checked.
        TestServer.write(files.resolve("code/files/Unknown.groovy").toFile(),
                "new ByteArrayInputStream(new byte[0]).getFlatFileInputCursor('no.such.Descriptor', null)\n");
        server = TestServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void flatFilesAreReadAndWrittenAsModels() throws Throwable {
        // Minimal quoting quotes only "Dee; Jr", since it contains the ';' delimiter, and the
        // header line id;name is written first. The fixed-width writer pads with dots to widths 3
        // and 6, so id 1 becomes "1.." and name Ann becomes "Ann...". Reading back strips the
        // padding. The empty strings come from each writer's trailing newline.
        assertEquals(String.join("\n",
                "[[id:1, name:Ann, city:Paris, FR], [id:2, name:Bo, city:Rome], [id:3, name:Cy, city:Oslo]]",
                "id;name", "7;\"Dee; Jr\"", "8;Eve", "",
                "[[id:7, name:Dee; Jr], [id:8, name:Eve]]",
                "1..Ann...", "22.Bob...", "",
                "[[id:1, name:Ann], [id:22, name:Bob]]",
                "[[sku:A1, qty:2], [sku:B2, qty:5]]",
                "[[code:x, label:first], [code:y, label:second]]"),
                CoreMethods.invoke("files", "groovy:files.Flat", new HashMap<>()));
        ToroException unknown = assertThrows(ToroException.class,
                () -> CoreMethods.invoke("files", "groovy:files.Unknown", new HashMap<>()));
        // The actual message is passed as the failure text, so a mismatch shows what was thrown.
        assertTrue(unknown.getMessage().contains("No flat file descriptor with the namespace [no.such.Descriptor]"), unknown.getMessage());
    }

    @Test
    void aFileThatNoParserReadsIsClosedAgain(@TempDir Path folder) throws Exception {
        // The file holds valid CSV. Each eachRecord overload is called with a null final argument
        // and must throw ToroException; what matters is whether the file stays open afterwards.
        File csv = Files.write(folder.resolve("rows.csv"), "a,b\n".getBytes(StandardCharsets.UTF_8)).toFile();
        ESBFlatFileManager manager = new ESBFlatFileManager();
        assertThrows(ToroException.class, () -> manager.eachRecord(csv, 0, ',', null));
        assertThrows(ToroException.class, () -> manager.eachRecord(csv, CSVFormat.DEFAULT, null));
        assertThrows(ToroException.class, () -> manager.eachRecord(csv, 0, CSVFormat.DEFAULT, null));
        assertThrows(ToroException.class, () -> manager.eachRecord(csv, 0, 0, null));
        // Each entry under /proc/self/fd is a symbolic link to something this process has open. No
        // link may resolve to the CSV path, which shows every overload closed the file even though
        // it threw. Entries that vanish or cannot be read mid-scan count as no match.
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(open.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(csv.toPath());
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }
}
