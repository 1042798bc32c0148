/*
 * Contract each chat connector implements so the dispatcher can route, describe, parse and scope
 * its commands.
 */
package io.toro.ceji;

import org.apache.commons.cli.Options;

public interface ChatCommandProcessor {

    String getCommandPrefix();

    String getDescription();

    Options getOptions();

    String doProcess(String[] command);

    String getPackageName();
}
