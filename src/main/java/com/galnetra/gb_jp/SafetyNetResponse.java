/*
 * Holds the fields of a decoded SafetyNet JWS payload and builds them from JSON text through
 * parse. parse copies only keys that are present, so absent string and array fields stay null
 * while the two integrity flags stay true. SafetyNetClient then compares these values with its own
 * expectations. Any JSON error makes parse return null instead of a partial object.
 */
package com.galnetra.gb_jp;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SafetyNetResponse {
    private String nonce;
    /**
     * Starts as true and changes only when the payload carries the key; basicIntegrity behaves the
     * same way.
     */
    private boolean ctsProfileMatch = true;
    private boolean basicIntegrity = true;
    /**
     * Boxed, so it stays null when the payload has no timestampMs.
     */
    private Long timestampMs;
    private String error;
    private String advice;
    private String apkPackageName;
    /**
     * Filled from the apkCertificateDigestSha256 array in payload order.
     */
    private String[] apkCertificateDigests;
    private String apkDigest;

    public SafetyNetResponse() {
    }

    /**
     * Expects the already decoded payload text, not the full JWS. A string that is not a JSON
     * object, or a value of the wrong type such as a non-boolean ctsProfileMatch, throws
     * JSONException and yields null.
     */
    public static SafetyNetResponse parse(String decodedJWTPayload) {
        MTFPLog.d("MTFPSafetyNetResponse", "MTFPSafetyNetResponse parse. decodedJWTPayload: " + decodedJWTPayload);
        SafetyNetResponse response = new SafetyNetResponse();

        try {
            JSONObject json = new JSONObject(decodedJWTPayload);
            if (json.has("nonce")) {
                response.nonce = json.getString("nonce");
            }

            JSONArray arr;
            if (json.has("apkCertificateDigestSha256")) {
                arr = json.getJSONArray("apkCertificateDigestSha256");
                if (arr != null) {
                    String[] result = new String[arr.length()];

                    for (int i = 0; i < arr.length(); ++i) {
                        result[i] = arr.getString(i);
                    }

                    response.apkCertificateDigests = result;
                }
            }

            if (json.has("apkDigestSha256")) {
                response.apkDigest = json.getString("apkDigestSha256");
            }

            if (json.has("apkPackageName")) {
                response.apkPackageName = json.getString("apkPackageName");
            }

            if (json.has("ctsProfileMatch")) {
                response.ctsProfileMatch = json.getBoolean("ctsProfileMatch");
            }

            if (json.has("basicIntegrity")) {
                response.basicIntegrity = json.getBoolean("basicIntegrity");
            }

            if (json.has("timestampMs")) {
                response.timestampMs = json.getLong("timestampMs");
            }

            if (json.has("error")) {
                response.error = json.getString("error");
            }

            if (json.has("advice")) {
                response.advice = json.getString("advice");
            }

            return response;
        } catch (JSONException e) {
            MTFPLog.e("MTFPSafetyNetResponse", "problem parsing decodedJWTPayload: " + e.getMessage());
            return null;
        }
    }

    public String getNonce() {
        return this.nonce;
    }

    public long getTimestampMs() {
        return this.timestampMs;
    }

    public String getApkPackageName() {
        return this.apkPackageName;
    }

    public String[] getApkCertificateDigests() {
        return this.apkCertificateDigests;
    }

    public String getApkDigest() {
        return this.apkDigest;
    }

    public boolean isCtsProfileMatch() {
        return this.ctsProfileMatch;
    }

    public boolean isBasicIntegrity() {
        return this.basicIntegrity;
    }

    public String getError() {
        return this.error;
    }

    public String getAdvice() {
        return this.advice;
    }

    /**
     * Prints every field, with the certificate digests expanded by Arrays.toString.
     */
    public String toString() {
        return "MTFPSafetyNetResponse{nonce='" + this.nonce + '\'' + ", timestampMs=" + this.timestampMs + ", apkPackageName='" + this.apkPackageName + '\'' + ", apkCertificateDigestSha256=" + Arrays.toString(this.apkCertificateDigests) + ", apkDigestSha256='" + this.apkDigest + '\'' + ", ctsProfileMatch=" + this.ctsProfileMatch + ", basicIntegrity=" + this.basicIntegrity + ", error=" + this.error + ", advice=" + this.advice + '}';
    }
}
