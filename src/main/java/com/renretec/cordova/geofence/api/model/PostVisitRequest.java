/*
 * Holds the JSON body of a visit event, with wire names set by @SerializedName, e.g. eventOn is
 * sent as "event_on". Equality and hash code cover visitType, eventOn and geofences, so two
 * requests with the same type, time and geofence list compare equal.
 */
package com.renretec.cordova.geofence.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class PostVisitRequest {
  @SerializedName("transaction_key_id")
  @Expose
  String transactionKeyId;

  @SerializedName("device_visit_id")
  @Expose
  String deviceVisitId;

  @SerializedName("visit_type")
  @Expose
  String visitType;

  @SerializedName("event_on")
  @Expose
  String eventOn;

  /**
   * The constructor stores the caller's list itself, so later changes to it show up in the
   * serialized body and in equals.
   */
  @SerializedName("geofences")
  @Expose
  List<String> geofences;

  public PostVisitRequest(String visitType, String eventOn, List<String> geofences) {
    this.visitType = visitType;
    this.eventOn = eventOn;
    this.geofences = geofences;
  }

  public String getVisitType() {
    return visitType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PostVisitRequest)) return false;
    PostVisitRequest request = (PostVisitRequest) o;
    return Objects.equals(visitType, request.visitType)
        && Objects.equals(eventOn, request.eventOn)
        && Objects.equals(geofences, request.geofences);
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal objects get equal hashes.
    return Objects.hash(visitType, eventOn, geofences);
  }
}
