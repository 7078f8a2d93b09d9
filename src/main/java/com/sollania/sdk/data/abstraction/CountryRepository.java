package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.Fidel;

public interface CountryRepository {

    // region Methods
    String[] getCountryNames();

    String getCountryName(int index);

    String getCountryCode(Fidel.Country country);

    String getCountryCode(String countryName);

    /** -1 when the country is not in the repository. */
    int getCountryIndex(Fidel.Country country);

    /** -1 when no country has that name. */
    int indexOfCountryName(String countryName);

    Boolean isNorthAmerica(int index);
    // endregion
}
