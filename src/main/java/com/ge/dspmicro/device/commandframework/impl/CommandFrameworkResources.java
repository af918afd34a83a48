package com.ge.dspmicro.device.commandframework.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages of the command framework, looked up by key in the messages properties file beside this class in the
 * bundle.
 */
public final class CommandFrameworkResources {
    private static final CommandFrameworkResources _instance = new CommandFrameworkResources();

    private final ResourceBundle _messages = ResourceBundle.getBundle(
            "com.ge.dspmicro.device.commandframework.impl.messages", Locale.ROOT,
            CommandFrameworkResources.class.getClassLoader());

    private CommandFrameworkResources() {
    }

    /**
     * @return the one instance
     */
    public static CommandFrameworkResources getInstance() {
        return _instance;
    }

    /**
     * Formats a message.
     *
     * @param key -- key of the message
     * @param args -- values for the message's {0}, {1}, ...
     * @return the formatted message
     */
    public String getString(String key, Object... args) {
        return MessageFormat.format(_messages.getString(key), args);
    }
}
