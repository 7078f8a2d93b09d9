package com.sollania.sdk.data.abstraction;

/**
 * Supplies the API key and program ID that go with each card-linking request.
 */
public interface CredentialsProvider {

    // region Methods
    String getApiKey();

    String getProgramId();
    // endregion
}
