package io.toro.integrate.common;

import com.google.common.base.Supplier;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

/**
 * Supplies a random non-blank line of a text file, read on each call; null when it has none.
 */
public class FileContentRandomLineSupplier implements Supplier<String> {

    private final File file;

    public FileContentRandomLineSupplier(File file) {
        this.file = file;
    }

    @Override
    public String get() {
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.trim().isEmpty())
                    .collect(Collectors.toList());
            return lines.isEmpty() ? null : lines.get(ThreadLocalRandom.current().nextInt(lines.size()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
