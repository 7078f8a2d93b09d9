package com.sollania.sdk;

/**
 * The kinds of error a link can end with; ActivityRegistrar's validators produce INVALID_URL and
 * STRING_OVER_THE_LIMIT.
 */
public enum LinkResultErrorCode {
    MISSING_MANDATORY_INFO,
    STRING_OVER_THE_LIMIT,
    INVALID_URL,
    USER_CANCELED
}
