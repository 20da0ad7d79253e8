package com.martiansoftware.chatkeeper.lib;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;
import picocli.CommandLine.Command;

import unnamed.UpdateChecker;

/**
 * The top command: prints the help text; its subcommand does the work.
 */
@Command(name = "chatkeeper", mixinStandardHelpOptions = true, versionProvider = CmdAll.class,
        subcommands = CmdKeep.class)
public class CmdAll implements Runnable, CommandLine.IVersionProvider {

    /**
     * With picocli's default execution strategy, this runs only when no subcommand is named;
     * "keep" goes to CmdKeep instead.
     */
    @Override
    public void run() {
        System.out.print(Ansi.ansi().render(HelpText.getText()));
    }

    /** The same text as the window's title. */
    @Override
    public String[] getVersion() {
        // Falls back to "(undefined)" when the update checker gives no URL.
        return new String[] {"ChatKeeper " + UpdateChecker.getInstance().getUpdateUrl().orElse("(undefined)")};
    }
}
