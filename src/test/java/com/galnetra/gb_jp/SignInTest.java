/*
 * Robolectric tests drive Google and Facebook sign-in, sign-out and token queries through
 * GameActivity and check the callback strings recorded in EngineCalls. Each test launches its own
 * activity and clears EngineCalls after setup, so only the calls under test are compared. Google
 * results are fed in as hand-built result intents or stored accounts. Facebook results are built
 * through the SDK's non-public LoginClient classes by reflection. Play services are absent, so any
 * Google call that reaches them has to wait for their error dialog to be cancelled.
 */
package com.galnetra.gb_jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.google.android.gms.common.api.Status;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * One hour from now in epoch seconds, the unit account() writes as expirationTime, so such a
     * token is still valid.
     */
    private static final long LATER = System.currentTimeMillis() / 1000 + 3600;
    /**
     * The request code the Facebook SDK uses for its login activity, which onActivityResult must
     * be given for the SDK to handle the result.
     */
    private static final int FACEBOOK_LOGIN = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    private static GameActivity launch() {
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static GoogleSignInAccount account(long expiry) throws Exception {
        // Builds an account from JSON whose id token is gtok and whose expiry is the given epoch
        // second; 0 makes it already expired.
        return GoogleSignInAccount.zaa("{\"tokenId\":\"gtok\",\"expirationTime\":\"" + expiry
                + "\",\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[]}");
    }

    private static void signedIn(Activity a, long expiry) throws Exception {
        // Stores the account with the default sign-in options, the state getGoogleSignInToken and
        // googleSignOut then find.
        zzp.zzd(a).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account(expiry));
    }

    private static AccessToken facebookToken() {
        return new AccessToken("ftok", "app", "user", List.of("public_profile"), null, null, null,
                new Date(System.currentTimeMillis() + 3600000), null, null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, idling the main looper so posted work can run. It
        // returns quietly on timeout, and the caller's next assertion reports the failure.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Play services are missing here: a request to them waits on their error dialog till the user cancels it. */
    private static void cancelPlayServicesDialogAndWaitFor(String call) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Cancelling the dialog ends the waiting Play services request in failure, which is what
        // finally reaches the engine.
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> !EngineCalls.of(call).isEmpty());
    }

    /** The sign-in result's id token reaches the engine; an error status reports "". */
    @Test
    public void googleSignInResultReachesTheEngine() throws Exception {
        GameActivity a = launch();
        a.googleSignIn();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // Sign-in must start Google's hub activity under the request code that onActivityResult
        // later routes on.
        assertEquals(MTFPJNI.REQUEST_GOOGLE_SIGNIN, started.requestCode);
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());
        EngineCalls.clear();
        // A successful result carries the account, whose id token gtok is forwarded; a cancelled
        // status below forwards an empty token.
        a.onActivityResult(MTFPJNI.REQUEST_GOOGLE_SIGNIN, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account(LATER)));
        a.onActivityResult(MTFPJNI.REQUEST_GOOGLE_SIGNIN, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertEquals(List.of("googleSignInCallback(gtok)", "googleSignInCallback()"), EngineCalls.of("googleSignIn"));
    }

    @Test
    public void googleSignOutRevokesAndCallsBack() throws Exception {
        GameActivity a = launch();
        signedIn(a, LATER);
        EngineCalls.clear();
        a.googleSignOut();
        // The stored account is gone at once, before the revoke that needs Play services has
        // finished.
        assertNull(GoogleSignIn.getLastSignedInAccount(a));
        cancelPlayServicesDialogAndWaitFor("googleSignOutCallback");
        assertEquals(List.of("googleSignOutCallback()"), EngineCalls.of("googleSignOut"));
    }

    @Test
    public void googleSignInTokenIsTheLastAccountsOrEmpty() throws Exception {
        GameActivity a = launch();
        // With no stored account the first query answers "", and after signedIn the second answers
        // gtok.
        zzp.zzd(a).clear();
        EngineCalls.clear();
        a.getGoogleSignInToken();
        signedIn(a, LATER);
        a.getGoogleSignInToken();
        assertEquals(List.of("googleSignInCallback()", "googleSignInCallback(gtok)"), EngineCalls.of("googleSignIn"));
    }

    /** An expired token signs in silently; when that fails it reports "" as every other failure does. */
    @Test
    public void expiredGoogleTokenSignsInSilentlyAndReportsFailureAsEmpty() throws Exception {
        GameActivity a = launch();
        // Expiry 0 is in the past, so the token query tries a silent sign-in, which needs Play
        // services and fails once their dialog is cancelled.
        signedIn(a, 0);
        EngineCalls.clear();
        a.getGoogleSignInToken();
        cancelPlayServicesDialogAndWaitFor("googleSignInCallback");
        assertEquals(List.of("googleSignInCallback()"), EngineCalls.of("googleSignIn"));
    }

    @Test
    public void facebookSignInResultReachesTheEngine() throws Exception {
        GameActivity a = launch();
        a.facebookSignIn();
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FACEBOOK_LOGIN, started.requestCode);
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // The login request is read back out of the started intent to check the permissions asked
        // for and to build a matching result.
        Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        assertEquals(Set.of("public_profile"), permissions.invoke(request));
        // createTokenResult is not public, so reflection builds the success result the SDK expects
        // in the result intent.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        EngineCalls.clear();
        a.onActivityResult(FACEBOOK_LOGIN, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, facebookToken())));
        assertEquals(List.of("facebookSignInCallback(ftok)"), EngineCalls.of("facebookSignIn"));
    }

    /** A cancel, and a result without data (an error to the SDK), each report "". */
    @Test
    public void facebookCancelAndErrorReportEmpty() {
        GameActivity a = launch();
        EngineCalls.clear();
        a.onActivityResult(FACEBOOK_LOGIN, Activity.RESULT_CANCELED, null);
        // A RESULT_OK without data is an error to the SDK and is reported like the cancel, as "".
        a.onActivityResult(FACEBOOK_LOGIN, Activity.RESULT_OK, null);
        assertEquals(List.of("facebookSignInCallback()", "facebookSignInCallback()"), EngineCalls.of("facebookSignIn"));
    }

    @Test
    public void facebookSignOutLogsOutAndCallsBack() {
        GameActivity a = launch();
        AccessToken.setCurrentAccessToken(facebookToken());
        EngineCalls.clear();
        a.facebookSignOut();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals(List.of("facebookSignOutCallback()"), EngineCalls.of("facebookSignOut"));
    }

    @Test
    public void facebookSignInTokenIsAnsweredOnceOrEmpty() {
        GameActivity a = launch();
        AccessToken.setCurrentAccessToken(facebookToken());
        EngineCalls.clear();
        // The token is read at call time, so after clearing it the second query answers "".
        a.getFacebookSignInToken();
        AccessToken.setCurrentAccessToken(null);
        a.getFacebookSignInToken();
        assertEquals(List.of("facebookSignInCallback(ftok)", "facebookSignInCallback()"), EngineCalls.of("facebookSignIn"));
    }
}
