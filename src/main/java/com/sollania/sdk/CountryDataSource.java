/*
 * Exposes Fidel.allowedCountries as an indexed list and maps between index, display name, code and
 * Country. Names are the ISO codes rendered in the first locale of the app configuration. The
 * country array and the locale are both captured once in the constructor, so reassigning
 * Fidel.allowedCountries later does not reach an existing instance.
 */
package com.sollania.sdk;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import com.sollania.sdk.data.abstraction.CountryRepository;

import java.util.Arrays;
import java.util.Locale;

/**
 * The allowed countries set on Fidel, in order, with their names in the app's language.
 */
public final class CountryDataSource implements CountryRepository {
    private final Fidel.Country[] countries;
    private final Locale locale;

    public CountryDataSource(Context context) {
        // A null configuration becomes an empty array, so the name list is empty and every index
        // lookup returns null.
        countries = Fidel.allowedCountries != null ? Fidel.allowedCountries : new Fidel.Country[0];
        locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    private Fidel.Country at(int index) {
        // Out-of-range indexes, including the -1 from a failed name lookup, give null rather than
        // throwing.
        return index >= 0 && index < countries.length ? countries[index] : null;
    }

    @Override
    public String[] getCountryNames() {
        String[] names = new String[countries.length];
        for (int i = 0; i < countries.length; i++) {
            names[i] = getCountryName(i);
        }
        return names;
    }

    @Override
    public String getCountryName(int index) {
        Fidel.Country country = at(index);
        // For example, code "GB" with an English locale gives "United Kingdom".
        return country == null ? null : new Locale("", country.code).getDisplayCountry(locale);
    }

    @Override
    public String getCountryCode(Fidel.Country country) {
        return country.code;
    }

    @Override
    public String getCountryCode(String countryName) {
        Fidel.Country country = at(indexOfCountryName(countryName));
        return country == null ? null : country.code;
    }

    @Override
    public int getCountryIndex(Fidel.Country country) {
        return Arrays.asList(countries).indexOf(country);
    }

    @Override
    public int indexOfCountryName(String countryName) {
        // All names are rebuilt on each call and matched exactly, so a name in another locale or
        // in different case gives -1.
        return Arrays.asList(getCountryNames()).indexOf(countryName);
    }

    @Override
    public Boolean isNorthAmerica(int index) {
        Fidel.Country country = at(index);
        // Only the US and Canada count. A bad index gives null from at(), which matches neither,
        // so the result is false.
        return country == Fidel.Country.UNITED_STATES || country == Fidel.Country.CANADA;
    }
}
