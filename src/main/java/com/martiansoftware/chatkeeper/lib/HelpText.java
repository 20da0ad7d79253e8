/*
 * Builds the top-level help text in Jansi markup, which CmdAll renders to ANSI colours. Every %1$s
 * is replaced by Main.commandName, and the text block drops its common indentation.
 */
package com.martiansoftware.chatkeeper.lib;

import com.martiansoftware.chatkeeper.Main;

/**
 * The help text, in Jansi markup.
 */
public class HelpText {

    public static String getText() {
        return """
                @|bold ChatKeeper|@ keeps your ChatGPT conversations as Markdown files in your notes folder.

                @|bold Usage:|@
                  @|bold %1$s|@                    open the window
                  @|bold %1$s|@ <export>           open the window with this export chosen
                  @|bold %1$s keep|@ <export> <vault> [options]
                                        sync from the command line (see @|bold %1$s keep --help|@)
                  @|bold %1$s --help|@             show this help
                  @|bold %1$s --version|@          show the version
                """.formatted(Main.commandName);
    }
}
