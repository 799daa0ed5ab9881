/*
 * Runs one SafetyNet attestation at a time and reduces the answer to an integer code handed to a
 * ResultCallback. sendSafetyNetRequest records the package name, signing-certificate digests and
 * APK digest, makes a random nonce and notes the request time, then calls SafetyNet attest. On
 * success the JWS payload is parsed into a SafetyNetResponse and checked by validateResponse
 * against those stored values. On a malformed answer (code 11) or an API failure, a background
 * thread waits with backoff and calls sendSafetyNetRequest again until maxRetryCount retries are
 * used. The state field guards re-entry, and retryCount spans all attempts until a final result
 * resets it.
 */
package com.galnetra.gb_jp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

class SafetyNetClient {
    private String apiKey;
    private String apkDigest;
    private byte[] nonce;
    private String packageName;
    /**
     * Wall-clock start of the latest attempt; validateResponse measures the 120-second window from
     * it.
     */
    private long requestTimeMillis;
    private ResultCallback callback;
    private List<String> certificateDigests;
    /**
     * Last non-empty JWS string received; an API failure clears it.
     */
    private String jwsResult = "";
    private final Random random = new SecureRandom();
    /**
     * Retries already made for the current request; reset to 0 when a result is delivered, so the
     * next request gets the full allowance.
     */
    private int retryCount = 0;
    private int sequence = 0;
    /**
     * 0 before any request, 1 while an attestation is outstanding, 2 after a final result; only 1
     * makes sendSafetyNetRequest refuse a call.
     */
    private int state = 0;

    public interface ResultCallback {
        void onResult(int i);
    }

    /**
     * An empty key only triggers a warning; it is still stored and passed to attest as is.
     */
    public SafetyNetClient(String key) {
        MTFPLog.d("MTFPSafetyNet", "MTFPSafetyNet created.");
        if (TextUtils.isEmpty(key)) {
            MTFPLog.w("MTFPSafetyNet", "Google Device Verification Api Key not defined, cannot properly validate safety net response without it. See https://developer.android.com/google/play/safetynet/start.html#verify-compat-check");
        }
        this.apiKey = key;
    }

    public static String getApkDigest(Context context) {
        return Base64.encodeToString(computeApkDigest(context), Base64.NO_WRAP);
    }

    /**
     * Yields one Base64 SHA-256 digest per signing certificate, in the order the package manager
     * lists them; that order matters because validateResponse compares the lists element by
     * element. An unknown package gives an empty list, and a missing algorithm skips that
     * certificate.
     */
    public static List<String> getCertificateDigests(Context context, String packageName) {
        List<String> certificateDigests = new ArrayList<>();
        PackageManager manager = context.getPackageManager();
        try {
            Signature[] signatures = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            int length = signatures.length;

            for (int i = 0; i < length; i++) {
                try {
                    MessageDigest sha = MessageDigest.getInstance("SHA-256");
                    sha.update(signatures[i].toByteArray());
                    certificateDigests.add(Base64.encodeToString(sha.digest(), Base64.NO_WRAP));
                } catch (NoSuchAlgorithmException nsae) {
                    nsae.printStackTrace();
                }
            }

            return certificateDigests;
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
            return certificateDigests;
        }
    }

    /**
     * Hashes the installed APK file at getPackageCodePath; any error is printed and yields null.
     */
    private static byte[] computeApkDigest(Context context) {
        String apkPath = context.getPackageCodePath();

        try {
            FileInputStream fileStream = new FileInputStream(apkPath);
            return digestStream(fileStream, "SHA-256");
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * The DigestInputStream feeds every byte read into the digest, so the loop only drains the
     * stream in 2048-byte chunks. The stream is closed even if reading throws, and an empty stream
     * yields the hash of empty input.
     */
    public static byte[] digestStream(InputStream stream, String hashAlgorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(hashAlgorithm);

        try {
            DigestInputStream dis = new DigestInputStream(stream, digest);
            byte[] buffer = new byte[2048];

            while (dis.read(buffer) != -1) {
            }

            dis.close();
        } finally {
            stream.close();
        }

        return digest.digest();
    }

    /**
     * 32 bytes from SecureRandom, so every attempt, retries included, sends a fresh nonce.
     */
    private byte[] generateNonce(String data) {
        byte[] bytes = new byte[32];
        this.random.nextBytes(bytes);
        return bytes;
    }

    /**
     * A compact JWS is header.payload.signature; only the middle segment is Base64-decoded and
     * parsed as JSON. Anything not made of exactly three dot-separated parts gives null, which
     * validateResponse turns into 11.
     */
    private SafetyNetResponse parseResponse(String response) {
        SafetyNetResponse parsed = null;
        String[] split = response.split("\\.");
        if (split.length == 3) {
            parsed = SafetyNetResponse.parse(new String(Base64.decode(split[1], Base64.DEFAULT)));
        }

        return parsed;
    }

    // Exponential backoff (capped at 2^5 seconds) plus up to one second of jitter
    private void sleepBeforeRetry(int retryCount) {
        // For example, retryCount 0 waits 1000 to 1999 ms, 3 waits 8000 to 8999 ms, and 5 or more
        // waits 32000 to 32999 ms.
        long sleepTime = (long) Math.pow(2.0D, Math.min(retryCount, 5)) * 1000L + this.random.nextInt(1000);
        MTFPLog.d("MTFPSafetyNet", "Retry! SafetyNet Sleep(" + sleepTime + ")");

        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException ignored) {
        }

    }

    /**
     * Returns 1 and does nothing if an attempt is outstanding, otherwise 0 once the request is
     * issued; the real outcome arrives later through callback.onResult.
     */
    public int sendSafetyNetRequest(final Context context, final ResultCallback callback, final int maxRetryCount) {
        MTFPLog.d("MTFPSafetyNet", "sendSafetyNetRequest called.");
        if (this.state == 1) {
            MTFPLog.e("MTFPSafetyNet", "SafetyNetAPI request failed. state error.");
            return 1;
        } else {
            this.callback = callback;
            this.packageName = context.getPackageName();
            // Local expectations are recomputed on every attempt, retries included, before state
            // is set to 1.
            this.certificateDigests = getCertificateDigests(context, this.packageName);
            MTFPLog.d("MTFPSafetyNet", "apkCertificateDigests:" + this.certificateDigests);
            this.apkDigest = getApkDigest(context);
            MTFPLog.d("MTFPSafetyNet", "apkDigest:" + this.apkDigest);
            this.state = 1;
            this.requestTimeMillis = System.currentTimeMillis();
            this.nonce = this.generateNonce("SafetyNetNonce:" + this.requestTimeMillis);
            SafetyNet.getClient(context).attest(this.nonce, this.apiKey).addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                @Override
                public void onSuccess(SafetyNetApi.AttestationResponse result) {
                    String thisJwsResult = result.getJwsResult();
                    MTFPLog.d("MTFPSafetyNet", "Success! SafetyNet result:\n" + thisJwsResult + "\n");
                    // An empty string still goes on to parseResponse, where it splits into a
                    // single part and so ends as 11.
                    if (!TextUtils.isEmpty(thisJwsResult)) {
                        SafetyNetClient.this.jwsResult = thisJwsResult;
                    }

                    SafetyNetResponse response = SafetyNetClient.this.parseResponse(thisJwsResult);
                    int safetyResult = SafetyNetClient.this.validateResponse(response);
                    // Only code 11 is retried; device, app, nonce and timestamp failures are
                    // final. With maxRetryCount 2 there are at most three attempts.
                    if (safetyResult == 11 && SafetyNetClient.this.retryCount < maxRetryCount) {
                        // The listener runs on the main thread: the retry waits on its own thread.
                        new Thread(new Runnable() {
                            public void run() {
                                SafetyNetClient.this.sleepBeforeRetry(SafetyNetClient.this.retryCount);
                                // state must return to 0 before the call below, or
                                // sendSafetyNetRequest would see 1 and return without sending.
                                SafetyNetClient.this.state = 0;
                                // Incremented after the sleep, so the first retry sleeps on a base
                                // of 2^0 and logs 1 of maxRetryCount.
                                ++SafetyNetClient.this.retryCount;
                                MTFPLog.d("MTFPSafetyNet", "Retry! SafetyNet Verification (" + SafetyNetClient.this.retryCount + "/" + maxRetryCount + ")");
                                SafetyNetClient.this.sendSafetyNetRequest(context, SafetyNetClient.this.callback, maxRetryCount);
                            }
                        }).start();
                    } else {
                        // Marks the request finished and resets the counter before notifying, so
                        // the callback can start a new request.
                        SafetyNetClient.this.state = 2;
                        SafetyNetClient.this.retryCount = 0;
                        SafetyNetClient.this.callback.onResult(safetyResult);
                    }

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    SafetyNetClient.this.jwsResult = "";
                    if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        Log.d("MTFPSafetyNet", "Error: " + CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getMessage());
                    } else {
                        Log.d("MTFPSafetyNet", "ERROR! " + e.getMessage());
                    }

                    // Every API failure is retried the same way as code 11.
                    if (SafetyNetClient.this.retryCount < maxRetryCount) {
                        new Thread(new Runnable() {
                            public void run() {
                                SafetyNetClient.this.sleepBeforeRetry(SafetyNetClient.this.retryCount);
                                SafetyNetClient.this.state = 0;
                                SafetyNetClient.this.retryCount = SafetyNetClient.this.retryCount + 1;
                                MTFPLog.d("MTFPSafetyNet", "Retry! SafetyNet Verification (" + SafetyNetClient.this.retryCount + "/" + maxRetryCount + ")");
                                SafetyNetClient.this.sendSafetyNetRequest(context, SafetyNetClient.this.callback, maxRetryCount);
                            }
                        }).start();
                    } else {
                        SafetyNetClient.this.state = 2;
                        SafetyNetClient.this.retryCount = 0;
                        // 12 reports that every attempt failed at the API level rather than in
                        // validation.
                        SafetyNetClient.this.callback.onResult(12);
                    }

                }
            });
            return 0;
        }
    }

    // Result codes: 0 valid, 1 device check failed, 2 app check failed, 3 both failed,
    // 10 nonce or timestamp mismatch, 11 missing or erroneous response
    private int validateResponse(SafetyNetResponse response) {
        if (response == null) {
            MTFPLog.e("MTFPSafetyNet", "MTFPSafetyNetResponse is null.");
            return 11;
        } else {
            // Advice is only logged; it never changes the result.
            if (response.getAdvice() != null) {
                MTFPLog.e("MTFPSafetyNet", "MTFPSafetyNetResponse advice = " + response.getAdvice());
            }

            if (response.getError() != null) {
                MTFPLog.e("MTFPSafetyNet", "MTFPSafetyNetResponse error = " + response.getError());
                return 11;
            } else {
                boolean invalidBasicResponse = false;
                // A payload lacking either field passes this check, since SafetyNetResponse
                // defaults both flags to true.
                if (!response.isCtsProfileMatch() || !response.isBasicIntegrity()) {
                    MTFPLog.e("MTFPSafetyNet", "invalid device, isCtsProfileMatch = " + response.isCtsProfileMatch() + ", isBasicIntegrity = " + response.isBasicIntegrity());
                    invalidBasicResponse = true;
                }

                boolean invalidAdvancedResponse = false;
                // A response without a package name fails this comparison.
                if (!this.packageName.equalsIgnoreCase(response.getApkPackageName())) {
                    MTFPLog.e("MTFPSafetyNet", "invalid packageName, expected = \"" + this.packageName + "\"");
                    MTFPLog.e("MTFPSafetyNet", "invalid packageName, response = \"" + response.getApkPackageName() + "\"");
                    invalidAdvancedResponse = true;
                }

                // Arrays.equals needs the same length, order and values; a response without the
                // digest array fails here.
                if (!Arrays.equals(this.certificateDigests.toArray(), response.getApkCertificateDigests())) {
                    MTFPLog.e("MTFPSafetyNet", "invalid apkCertificateDigest, local/expected = " + Arrays.asList(this.certificateDigests));
                    MTFPLog.e("MTFPSafetyNet", "invalid apkCertificateDigest, response = " + Arrays.asList(response.getApkCertificateDigests()));
                    invalidAdvancedResponse = true;
                }

                if (!this.apkDigest.equals(response.getApkDigest())) {
                    MTFPLog.e("MTFPSafetyNet", "invalid ApkDigest, local/expected = \"" + this.apkDigest + "\"");
                    MTFPLog.e("MTFPSafetyNet", "invalid ApkDigest, response = \"" + response.getApkDigest() + "\"");
                    invalidAdvancedResponse = true;
                }

                // Device and app failures together give 3, device alone 1, app alone 2; nonce and
                // timestamp are checked only when both groups pass.
                if (invalidBasicResponse) {
                    return invalidAdvancedResponse ? 3 : 1;
                } else if (invalidAdvancedResponse) {
                    return 2;
                } else {
                    // Base64.DEFAULT ends the string with a newline, which trim removes; 32 bytes
                    // encode to 44 characters, below the 76-character line limit, so no inner
                    // breaks occur.
                    String encodedNonce = Base64.encodeToString(this.nonce, Base64.DEFAULT).trim();
                    if (!encodedNonce.equals(response.getNonce())) {
                        MTFPLog.e("MTFPSafetyNet", "invalid nonce, expected = \"" + encodedNonce + "\"");
                        MTFPLog.e("MTFPSafetyNet", "invalid nonce, response   = \"" + response.getNonce() + "\"");
                        return 10;
                    } else {
                        // Server timestamp minus this attempt's start; for example, a response
                        // stamped 125000 ms after the request exceeds the 120000 ms limit and
                        // gives 10.
                        long timestampDiff = response.getTimestampMs() - this.requestTimeMillis;
                        if (timestampDiff > 120000L) {
                            MTFPLog.e("MTFPSafetyNet", "Duration calculated from the timestamp of response \"" + timestampDiff + " \" exceeds permitted duration of \"120000\"");
                            return 10;
                        } else {
                            return 0;
                        }
                    }
                }
            }
        }
    }
}
