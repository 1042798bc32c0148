/*
 * Answers the "test" prefix with a fixed liveness reply. Because it declares no options, plain
 * words are ignored, and a dash option such as -x yields the parser's error message.
 */
package io.toro.ceji;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class TestChatCommandProcessor extends BaseChatCommandProcessor {
    @Override
    public String getDescription() {
        return "Checks whether CEJI is up";
    }

    @Override
    protected String doProcessInternal(CommandLine cli) {
        return "All systems working!";
    }

    @Override
    protected void attachOptions(Options options) {
    }

    @Override
    public String getCommandPrefix() {
        return "test";
    }

    @Override
    public String getPackageName() {
        // The dispatcher looks up the "core" package and sets it in context before running this
        // processor.
        return "core";
    }
}
