package com.sollania.sdk.consent;

import com.sollania.sdk.consent.abstraction.ConsentTextBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A text whose %n$s placeholders are filled in order by arguments and nested texts; nested texts
 * are built when this one is.
 */
public final class ConsentTextTemplate implements ConsentTextBuilder {

    // region Fields
    private final String template;
    private final List<Object> arguments = new ArrayList<>();
    // endregion

    // region Initializer
    public ConsentTextTemplate(String template) {
        this.template = template;
    }
    // endregion

    // region Methods
    @Override
    public void addArgument(String argument) {
        arguments.add(argument);
    }

    @Override
    public void addNestedText(ConsentTextBuilder nestedText) {
        arguments.add(nestedText);
    }

    @Override
    public String build() {
        Object[] values = arguments.toArray();
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof ConsentTextBuilder) {
                values[i] = ((ConsentTextBuilder) values[i]).build();
            }
        }
        return String.format(template, values);
    }
    // endregion
}
