/*
 * Holds the code, message and date that describe a failed card-link attempt.
 */
package com.sollania.sdk;

public class LinkResultError {
  public LinkResultErrorCode errorCode;
  public String message;
  public String date;

  public LinkResultError(LinkResultErrorCode errorCode, String message, String date) {
    this.errorCode = errorCode;
    this.message = message;
    this.date = date;
  }
}
