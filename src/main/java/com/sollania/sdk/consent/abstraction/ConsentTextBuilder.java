package com.sollania.sdk.consent.abstraction;

/**
 * Collects ordered arguments, plain strings or nested builders, and builds them into one text.
 */
public interface ConsentTextBuilder {

    // region Methods
    void addArgument(String argument);

    void addNestedText(ConsentTextBuilder nestedText);

    String build();
    // endregion
}
