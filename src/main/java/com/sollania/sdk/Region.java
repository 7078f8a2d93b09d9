package com.sollania.sdk;

/**
 * The consent text differs for North America.
 */
public enum Region {
    NORTH_AMERICA,
    DEFAULT
}
