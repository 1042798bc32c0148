/*
 * Routes each incoming chat message to the processor whose command prefix equals the message's
 * first word, then sends that processor's reply back over the Smack chat. Processors live in one
 * static, insertion-ordered, synchronized set shared by every instance, seeded with the test
 * processor and ceji. register and deregister change the set and then rebuild the ceji processor,
 * so ceji is re-added at the end and sees the current members. A first word of "all" runs every
 * processor on the remaining words and sends one combined reply.
 */
package io.toro.ceji;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import io.toro.integrate.GroovyMethods;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.util.Predicates2;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;

public final class ChatCommandDispatcher {
    private static final ESBLogger logger = new ESBLogger(ChatCommandDispatcher.class);

    /**
     * Insertion order decides which processor wins a prefix lookup and the order of sections in an
     * "all" reply.
     */
    private static final Set<ChatCommandProcessor> CHAT_PROCESSORS = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Holds the current ceji instance so reinitializeCeji can remove it before adding its
     * replacement.
     */
    private static final AtomicReference<CejiChatCommandProcessor> ceji;

    static {
        CHAT_PROCESSORS.add(new TestChatCommandProcessor());
        ceji = new AtomicReference<>();
        // Must run after ceji is assigned, because reinitializeCeji reads it.
        reinitializeCeji();
    }

    @VisibleForTesting
    static Set<ChatCommandProcessor> getChatProcessors() {
        return ImmutableSet.copyOf(CHAT_PROCESSORS);
    }

    private static void sendMessage(Chat chat, String message) {
        Predicate<String> sender = input -> {
            try {
                chat.sendMessage(input);
                return true;
            }
            catch (SmackException.NotConnectedException ex) {
                logger.errorIfEnabled("Unable to send chat message: '{}'. Reason '{}'", input, ex);
                // Returning false marks this attempt as failed to the retry wrapper below.
                return false;
            }
        };

        // The single-attempt predicate is wrapped by Predicates2.retry with 5000L, and the
        // wrapper's boolean result is discarded.
        sender = Predicates2.retry(sender, 5000L);
        sender.test(message);
    }

    private static Optional<ChatCommandProcessor> findProcessor(String commandPrefix) {
        // Returns the first processor whose prefix matches exactly, in set order, from a copy of
        // the set so that a processor (de)registered meanwhile cannot break the walk.
        for (ChatCommandProcessor processor : getChatProcessors()) {
            if (processor.getCommandPrefix().equals(commandPrefix)) {
                return Optional.of(processor);
            }
        }
        return Optional.absent();
    }

    /**
     * Synchronized on the class. A null processor is ignored silently, while an empty or null
     * prefix throws IllegalArgumentException.
     */
    public static synchronized void register(ChatCommandProcessor newProcessor) {
        if (newProcessor == null) {
            return;
        }
        Preconditions.checkArgument(
                !Strings.isNullOrEmpty(newProcessor.getCommandPrefix()),
                "Chat processor prefix can't be empty");

        // Removes any processor with the same prefix, so registering a new "test" processor
        // replaces the built-in one.
        deregister(newProcessor);
        CHAT_PROCESSORS.add(newProcessor);
        reinitializeCeji();
    }

    static void deregister(ChatCommandProcessor processor) {
        if (processor == null) {
            return;
        }
        deregister(processor.getCommandPrefix());
    }

    /**
     * ceji is rebuilt even when nothing matched. Deregistering "ceji" removes the current
     * instance, but the rebuild immediately adds a fresh one.
     */
    static synchronized void deregister(String prefix) {
        final Optional<ChatCommandProcessor> processor = findProcessor(prefix);
        if (processor.isPresent()) {
            logger.debugIfEnabled("Removing chat processor '{}'", prefix);
            CHAT_PROCESSORS.remove(processor.get());
        }
        reinitializeCeji();
    }

    // replaces the ceji processor so it is re-added after the other processors
    private static void reinitializeCeji() {
        CejiChatCommandProcessor ref = ceji.get();
        if (ref != null) {
            CHAT_PROCESSORS.remove(ref);
        }
        // Receives the live set rather than a copy, so its connector list tracks later changes.
        ref = new CejiChatCommandProcessor(CHAT_PROCESSORS);
        CHAT_PROCESSORS.add(ref);
        ceji.set(ref);
    }

    public void processMessage(Chat chat, Message message) {
        final String body = message.getBody();

        // A body of only spaces, such as "   ", splits to zero elements because trailing empty
        // strings are dropped. Repeated spaces yield empty tokens: "ceji  -l" gives ["ceji", "",
        // "-l"].
        final String[] args = body.split(" ");
        if (args.length == 0) {
            return;
        }

        // A one-word message such as "test" leaves an empty argument array.
        final String[] argsWithoutPrefix = Arrays.copyOfRange(args, 1, args.length);
        if (args[0].equals("all")) {
            StringBuilder reply = new StringBuilder(128);
            // Each section is "prefix:", a newline, then that processor's reply. No package is set
            // on this path.
            for (ChatCommandProcessor processor : getChatProcessors()) {
                String response = processor.doProcess(argsWithoutPrefix);
                reply.append(processor.getCommandPrefix()).append(":").append(System.lineSeparator())
                        .append(response).append(System.lineSeparator());
            }
            sendMessage(chat, reply.toString());
            return;
        }

        Optional<ChatCommandProcessor> processor = findProcessor(args[0]);
        if (!processor.isPresent()) {
            sendMessage(chat, "Sorry there was no connector for \"" + args[0] + "\"\nUse \"ceji -l\" for list of available connectors");
            return;
        }

        // sets the processor's package in the context
        final Optional<ESBPackage> currentPackage = ESBUtils.getPackage(processor.get().getPackageName());
        if (currentPackage.isPresent()) {
            GroovyMethods.setPackage(currentPackage.get());
        }

        final String response = processor.get().doProcess(argsWithoutPrefix);
        sendMessage(chat, response);
    }

}
