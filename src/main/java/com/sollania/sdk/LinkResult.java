/*
 * Carries the outcome of a card-link attempt across Android process boundaries through a Parcel.
 * writeToParcel writes a leading flag and then either the three error fields or the card fields in
 * a fixed order. The private Parcel constructor reads them back in that same order, and CREATOR
 * routes unparceling to it. Metadata travels as JSON text and is parsed again on read.
 */
package com.sollania.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the result of a card-link attempt.
 * If the error property is non-null then methods should not cast to members other than mapped & error.
 */
public class LinkResult implements Parcelable {

  /**
   * Both default to FALSE so an error result still unboxes without failing; mapped is never
   * parcelled and reads back as FALSE.
   */
  public Boolean mapped = Boolean.FALSE;
  public Boolean live = Boolean.FALSE;
  private LinkResultError error;
  public String id;
  public String created;
  public String updated;
  public String type;
  public String scheme;
  public String programId;
  public String firstNumbers;
  public String lastNumbers;
  public int expYear;
  public int expMonth;
  public String expDate;
  public String countryCode;
  public String accountId;
  public JSONObject metaData;

  public LinkResult(LinkResultErrorCode errorCode, String errorMessage, String date) {
    error = new LinkResultError(errorCode, errorMessage, date);
  }

  public LinkResult(String id) {
    this.id = id;
  }

  /**
   * Must mirror writeToParcel field for field; a flag of 1 selects the error branch, and any other
   * value selects the card fields.
   */
  private LinkResult(Parcel in) {
    boolean hasError = in.readInt() == 1;
    if (hasError) {
      // requireNonNull makes a parcel missing the code, message or date throw NullPointerException
      // instead of building a partial error.
      error = new LinkResultError((LinkResultErrorCode)Objects.requireNonNull(in.readSerializable()), Objects.requireNonNull(in.readString()), Objects.requireNonNull(in.readString()));
    } else {
      id = in.readString();
      created = in.readString();
      updated = in.readString();
      type = in.readString();
      scheme = in.readString();
      programId = in.readString();
      // Any nonzero int counts as live, which matches the 1 or 0 written.
      live = in.readInt() != 0;
      firstNumbers = in.readString();
      lastNumbers = in.readString();
      expYear = in.readInt();
      expMonth = in.readInt();
      expDate = in.readString();
      countryCode = in.readString();
      accountId = in.readString();
      String metaDataRawJson = in.readString();
      if (metaDataRawJson != null) {
        // Malformed JSON is logged and leaves metaData null rather than failing the whole read.
        try {
          metaData = new JSONObject(metaDataRawJson);
        } catch (JSONException ex) {
          String errorMessage = ex.getLocalizedMessage();
          if (errorMessage != null) {
            Log.e("Fidel.DEBUG", errorMessage);
          }
        }
      }
    }
  }

  public LinkResultError getError() {
    return error;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // An error result writes only the error fields, so any card fields set alongside it are
    // dropped.
    boolean hasError = error != null;
    dest.writeInt(hasError ? 1 : 0);
    if (hasError) {
      dest.writeSerializable(error.errorCode);
      dest.writeString(error.message);
      dest.writeString(error.date);
    } else {
      dest.writeString(id);
      dest.writeString(created);
      dest.writeString(updated);
      dest.writeString(type);
      dest.writeString(scheme);
      dest.writeString(programId);
      dest.writeInt(live ? 1 : 0);
      dest.writeString(firstNumbers);
      dest.writeString(lastNumbers);
      dest.writeInt(expYear);
      dest.writeInt(expMonth);
      dest.writeString(expDate);
      dest.writeString(countryCode);
      dest.writeString(accountId);
      // always written so the reader stays aligned; null means no metadata
      dest.writeString(metaData != null ? metaData.toString() : null);
    }
  }

  /**
   * Android looks up this exact static name to recreate instances.
   */
  public static final Creator<LinkResult> CREATOR = new Creator<LinkResult>() {
    @Override
    public LinkResult createFromParcel(Parcel in) {
      return new LinkResult(in);
    }

    @Override
    public LinkResult[] newArray(int size) {
      return new LinkResult[size];
    }
  };
}
