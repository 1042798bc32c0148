/*
 * Provides ceji's canned chat replies and the hook for registering connectors. Each Type constant
 * draws its message from a supplier built over its own text file in the ESB home's conf/ceji
 * directory. Success and failure replies place that random line above the caller's detail.
 */
package io.toro.integrate;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import io.toro.ceji.ChatCommandDispatcher;
import io.toro.ceji.ChatCommandProcessor;
import io.toro.gloop.annotation.GloopHide;
import io.toro.integrate.common.FileContentRandomLineSupplier;
import io.toro.integrate.core.util.ESBUtils;

import java.io.File;
import java.nio.file.Paths;

public final class CejiMethods {
    /**
     * Resolved once, when the class initializes, and the Type constants build their file paths
     * from it.
     */
    private static final File RESPONSES_DIR = Paths.get(ESBUtils.getHome(), "conf", "ceji").toFile();

    private CejiMethods() {
        throw new AssertionError("Intentionally unimplemented");
    }

    public static String cejiSuccessResponse(String success) {
        final String response = Type.SUCCESS.getRandomMessage();
        // For example, cejiSuccessResponse("done") returns the random line, a newline, then
        // "done".
        return String.format("%s\n%s", response, success);
    }

    public static String cejiFailureResponse(String failure) {
        final String response = Type.FAILURE.getRandomMessage();
        return String.format("%s\n%s", response, failure);
    }

    public static String cejiWaitingResponse() {
        return Type.WAIT.getRandomMessage();
    }

    public static String cejiConfirmationResponse() {
        return Type.CONFIRM.getRandomMessage();
    }

    @GloopHide
    public static void addCejiConnector(String name, ChatCommandProcessor processor) {
        // Fails with a NullPointerException carrying this message, whereas the dispatcher's
        // register would ignore a null processor silently.
        Preconditions.checkNotNull(processor, "Can't register null chat processor");
        ChatCommandDispatcher.register(processor);
    }

    enum Type {
        SUCCESS("success-responses.txt"),
        FAILURE("failure-responses.txt"),
        WAIT("wait-responses.txt"),
        CONFIRM("confirmation-responses.txt");

        private final Supplier<String> messageSupplier;

        Type(String fileName) {
            final File src = new File(RESPONSES_DIR, fileName);
            messageSupplier = new FileContentRandomLineSupplier(src);
        }

        String getRandomMessage() {
            return messageSupplier.get();
        }
    }
}
