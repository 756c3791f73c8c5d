/*
 * Rejects a Configuration while keeping both the configuration and the set of inputs that failed
 * validation. The exception message is built once in the constructor, one line per failed input.
 */
package com.lanmezo.universal.exception;

import android.support.annotation.NonNull;

import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;

import java.util.Set;

public class IllegalConfigurationException extends IllegalArgumentException {
    @NonNull
    private final Configuration configuration;
    @NonNull
    private final Set<Input> errors;

    public IllegalConfigurationException(@NonNull Configuration configuration, @NonNull Set<Input> errors) {
        super(extractMessage(configuration, errors));
        this.configuration = configuration;
        this.errors = errors;
    }

    @NonNull
    public Set<Input> errors() {
        return errors;
    }

    @NonNull
    public Configuration configuration() {
        return configuration;
    }

    /**
     * Each error adds "\n", the input, " -> ", the value, " -> " and its validator. For example,
     * input X with value 5 gives "\nX -> `5` -> " followed by the validator. An empty set yields
     * an empty message. The capacity of 20 per error is only an initial size.
     */
    private static String extractMessage(@NonNull Configuration configuration, @NonNull Set<Input> errors) {
        final StringBuilder message = new StringBuilder(errors.size() * 20);
        for (Input error : errors) {
            message.append("\n").append(error).append(" -> ");
            final Object value = configuration.get(error);
            if (value == null) {
                // Appending a null String writes the text null without backticks, unlike a present
                // value, which is wrapped in backticks.
                message.append((String) null);
            } else {
                message.append("`").append(value).append("`");
            }
            message.append(" -> ").append(error.validator);
        }
        return message.toString();
    }
}
