/*
 * Exposes a file on the local filesystem through Spring's MultipartFile interface, so code that
 * expects an upload can be handed a path. The name and content type are fixed at construction from
 * the path's last element and the given media type. Size, bytes and streams read the file again on
 * each call. transferTo moves the file, so afterwards the stored path no longer holds it.
 */
package io.toro.integrate.core.web.multipart.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;
import org.springframework.http.MediaType;
import org.springframework.web.multipart.MultipartFile;

/**
 * Local Multipart File Structure
 */
public final class LocalMultipartFile implements MultipartFile {

    private final Path file;
    private final String mediaType;
    private final String fileName;

    public LocalMultipartFile(Path file, MediaType mediaType) {
        this.file = file;
        this.mediaType = mediaType.toString();
        // The path must have a last element; for a root path getFileName returns null and this
        // line throws.
        this.fileName = file.getFileName().toString();
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public String getOriginalFilename() {
        return getName();
    }

    @Override
    public String getContentType() {
        return mediaType;
    }

    @Override
    public boolean isEmpty() {
        // A missing file reports false here, while a file that can't be read reports true.
        if (Files.notExists(file)) {
            return false;
        }
        try {
            // Reads the whole file into memory just to test its length.
            return getBytes().length <= 0;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public long getSize() {
        // File.length returns 0 for a missing file rather than throwing.
        return file.toFile().length();
    }

    @Override
    public byte[] getBytes() throws IOException {
        try (InputStream input = Files.newInputStream(file);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()){
            IOUtils.copy(input, buffer);
            return buffer.toByteArray();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(file);
    }

    @Override
    public void transferTo(File dest) throws IOException, IllegalStateException {
        // Creates any missing parent directories first; Files.move without options fails if dest
        // already exists.
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.move(file, dest.toPath());
    }
}
