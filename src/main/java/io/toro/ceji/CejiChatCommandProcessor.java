/*
 * Implements the built-in "ceji" command. With -l it lists the registered connectors, with -s it
 * echoes the search text, and otherwise it shows its help. The collection it reads is the one it
 * was given at construction, which the dispatcher passes as its live processor set, so the listing
 * follows later registrations.
 */
package io.toro.ceji;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

final class CejiChatCommandProcessor extends BaseChatCommandProcessor {

    private final Collection<ChatCommandProcessor> processors;

    CejiChatCommandProcessor() {
        // With the empty set, showConnectors replies "No available connectors found".
        this(ImmutableSet.of());
    }

    CejiChatCommandProcessor(Collection<ChatCommandProcessor> processors) {
        this.processors = processors;
    }

    @Override
    public String getDescription() {
        return "That's me!";
    }

    @Override
    protected void attachOptions(Options options) {
        // ceji -[h|l|s <text>]
        options.addOption("h", "help", false, "Show help.");
        options.addOption("l", "list", false, "Show the list of available connectors");
        options.addOption("s", "search", true, "Search for the text");
    }

    @Override
    public String getCommandPrefix() {
        return "ceji";
    }

    @Override
    protected String doProcessInternal(CommandLine cli) {
        // -l takes precedence over -s, so "ceji -l -s x" lists connectors. No option, or -h alone,
        // falls through to the help text.
        if (cli.hasOption('l')) {
            return showConnectors();
        }
        else if (cli.hasOption('s')) {
            return "searching for " + cli.getOptionValue('s');
        }
        return showHelp();
    }

    public String showConnectors() {
        if (processors.isEmpty()) {
            return "No available connectors found";
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("Here is a list of all available connectors:").append(System.lineSeparator());
        // Iterates a snapshot of the shared set. Because the dispatcher adds ceji to that same
        // set, the list includes ceji itself.
        for (ChatCommandProcessor processor : ImmutableSet.copyOf(processors)) {
            builder
                    .append(processor.getCommandPrefix()).append(" - ")
                    .append(processor.getDescription())
                    .append(System.lineSeparator());
        }

        return builder.toString();
    }

    @Override
    public String getPackageName() {
        return "core";
    }
}
