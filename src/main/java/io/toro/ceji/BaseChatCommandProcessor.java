/*
 * Gives chat command processors a shared template: doProcess parses the incoming words against the
 * subclass's options with Commons CLI and passes the parsed line to doProcessInternal. When
 * parsing fails, the parser's error message becomes the reply. Each instance owns one Options
 * object, which the subclass fills through attachOptions whenever getOptions is called.
 */
package io.toro.ceji;

import io.toro.integrate.core.util.ESBLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class BaseChatCommandProcessor implements ChatCommandProcessor {
    protected final ESBLogger logger = new ESBLogger(getClass());
    protected final Options options = new Options();
    protected final CommandLineParser commandLineParser = new DefaultParser();
    protected final HelpFormatter helpFormatter = new HelpFormatter();

    @Override
    public String getDescription() {
        return this.getClass().getSimpleName();
    }

    /**
     * attachOptions runs on every call against the same Options instance, so subclasses add their
     * options again each time. Both doProcess and showHelp go through here.
     */
    public final Options getOptions() {
        attachOptions(options);
        return options;
    }

    @Override
    public final String doProcess(String[] command) {
        try {
            final CommandLine cli = commandLineParser.parse(getOptions(), command);
            return doProcessInternal(cli);
        }
        catch (ParseException ex) {
            logger.debug("Unable to process command: {}, reason:", command, ex);
            // The parser's message, such as a missing argument for an option, is returned as the
            // chat reply instead of being thrown.
            return ex.getMessage();
        }
    }

    public String showHelp() {
        final StringWriter writer = new StringWriter();
        // Lays out the option table 74 characters wide, with a left pad of 1 and a pad of 3 before
        // each description.
        helpFormatter.printOptions(new PrintWriter(writer), 74, getOptions(), 1, 3);
        return writer.toString();
    }

    protected abstract String doProcessInternal(CommandLine cli);

    protected abstract void attachOptions(Options options);


}
