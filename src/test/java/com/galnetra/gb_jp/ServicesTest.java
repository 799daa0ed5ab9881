/*
 * Robolectric tests drive GameActivity's service entry points and check what reaches the Android
 * shadows, the log and EngineCalls. The services covered are analytics, alarm-scheduled
 * notifications, view and share intents, and the safety check. launch() runs before every test: it
 * builds a fresh activity, gives its package a signature and empties EngineCalls, so each test
 * sees only its own engine calls. Notification tests go through schedule() and then fire(). The
 * safety tests reach into Adjust and SafetyNetClient by reflection, and validate() needs client
 * and valid, which only attestationResultIsValidated sets.
 */
package com.galnetra.gb_jp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.*;
import android.content.pm.*;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.*;
import android.os.Process;
import android.util.Base64;
import com.adjust.sdk.*;
import com.scottyab.rootbeer.RootBeer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.*;
import javax.imageio.ImageIO;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** MTFPActivity reads Robolectric's clock, so a test can set the safety check's sampling draw. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicesTest.DeviceRootBeer.class, instrumentedPackages = "com.galnetra.gb_jp.MTFPActivity")
public class ServicesTest {
    /** RootBeer without its checks of host files (most hosts have su on PATH). */
    @Implements(RootBeer.class)
    public static class DeviceRootBeer {
        /**
         * The real RootBeer instance being shadowed, so its unshadowed checks can still be called.
         */
        @RealObject
        private RootBeer real;

        /**
         * Narrowed to the root-management-app check, so a test makes the device rooted just by
         * installing such a package.
         */
        @Implementation
        public boolean isRooted() {
            return real.detectRootManagementApps();
        }
    }

    private GameActivity a;
    private SafetyNetClient client;
    private String valid;

    @Before
    public void launch() {
        // Offline mode makes Adjust keep its packages queued instead of sending them, which is
        // where the analytics test reads them.
        Adjust.setOfflineMode(true);
        a = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Gives the package one signing certificate for SafetyNetClient.getCertificateDigests to
        // report in the attestation test.
        shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1})};
        // Launching may already record engine calls, and clearing here keeps them out of every
        // test's assertions.
        EngineCalls.clear();
    }

    /** Adjust events carry token, revenue and user id; SmartBeat and GrowthPush hear their calls. */
    @Test
    public void analyticsReachAdjustSmartBeatAndGrowthPush() throws Exception {
        a.setUserIdAdjustCallback("u7");
        a.sendTrackingEventOnTutorial();
        a.sendTrackingEventOnPurchase(1.5, "JPY");
        a.pushSmartBeatHistory("h1");
        a.setSmartBeatUserId("u7");
        a.sendSmartBeatLog("m1");
        a.setGrowthPushTag("k", "v");
        a.trackGrowthPushEvent("e1");
        List<ActivityPackage> events = List.of();
        // Adjust queues events on its own threads, so this polls every 20 ms for up to 5 s until
        // two EVENT packages appear; events.get(1) below then fails if they never do.
        for (long end = System.currentTimeMillis() + 5000; events.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // field() passes null along, so while Adjust has not built a handler yet the queue is
            // null and the loop keeps the previous list.
            List<ActivityPackage> queue = field(field(field(Adjust.getDefaultInstance(), "activityHandler"), "packageHandler"), "packageQueue");
            // The queue is copied before streaming because Adjust's threads may change it
            // meanwhile.
            events = queue == null ? events : new ArrayList<>(queue).stream().filter(p -> p.getActivityKind() == ActivityKind.EVENT).toList();
        }
        Map<String, String> tutorial = events.get(0).getParameters(), purchase = events.get(1).getParameters();
        // Revenue is stored as a string parameter, so it is parsed back to Double before comparing
        // with 1.5.
        assertEquals(List.of("tutor1", "{\"app_user_id\":\"u7\"}", "purch1", 1.5, "JPY"), List.of(tutorial.get("event_token"),
                tutorial.get("callback_params"), purchase.get("event_token"), Double.valueOf(purchase.get("revenue")), purchase.get("currency")));
        assertTrue(logs("SmartBeat").containsAll(List.of("breadcrumbs [h1]", "userId u7", "log m1 (session placeholder-smartbeat-key, userId u7)")));
        assertEquals(List.of("initialize placeholder-growth-app placeholder-growth-credential production",
                "requestRegistrationId placeholder-growth-app production", "tags {k=v}", "trackEvent e1 (placeholder-growth-app)"), logs("GrowthPush"));
    }

    /** The alarm, delay seconds ahead, reaches MTFPPushService, which posts on Channel_ID. */
    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("Channel_ID"));
        ScheduledAlarm alarm = schedule(7, "Title", true);
        // The notification data asks for a 30 s delay, so the alarm must be an RTC wakeup at the
        // current time plus 30000 ms.
        assertEquals(List.of(AlarmManager.RTC_WAKEUP, ShadowSystem.currentTimeMillis() + 30000), List.of(alarm.getType(), alarm.getTriggerAtMs()));
        Notification n = fire(alarm, 7);
        assertEquals(List.of("Channel_ID", "Tick", "Title", "Text", R.drawable.ic_notification, "file:///s.ogg", GameActivity.class.getName()),
                List.of(n.getChannelId(), n.tickerText, shadowOf(n).getContentTitle(), shadowOf(n).getContentText(), n.getSmallIcon().getResId(), n.sound.toString(),
                        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()));
    }

    @Test
    public void foregroundPostsOnlyWhenAsked() {
        // By default the test process counts as foreground, so with foregroundEnable false the
        // fired alarm posts nothing.
        assertNull(fire(schedule(1, "T", false), 1));
        var process = new RunningAppProcessInfo("p", Process.myPid(), null);
        // Reporting this process as cached puts the app in the background, and the same request is
        // then posted.
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(a.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        assertNotNull(fire(schedule(1, "T", false), 1));
    }

    @Test
    public void rescheduleUpdatesContentAndDeleteCancels() {
        schedule(7, "Old", true);
        // Scheduling the same id again replaces the pending alarm rather than adding one, and the
        // replacement carries the new title.
        schedule(7, "New", true);
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals("New", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("contentTitle"));
        a.deleteNotification(7);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /** Links open; postTwitter shares text and the source with the overlay at bottom-left, else opens Twitter's store page. */
    @Test
    public void linksAndPostTwitter() throws Exception {
        a.openUrl("http://127.0.0.1/news");
        assertViewed("http://127.0.0.1/news");
        a.openStoreReviewPage();
        assertViewed("market://details?id=com.galnetra.gb_jp");
        var source = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
        // The source is filled solid so every pixel outside the overlay has one known color.
        source.getGraphics().fillRect(0, 0, 100, 50);
        String shot = "/cache/capture/photo/shot.png";
        new File(a.getFilesDir() + shot).getParentFile().mkdirs();
        ImageIO.write(source, "png", new File(a.getFilesDir() + shot));
        // No installed activity accepts an image share yet, so postTwitter falls back to opening
        // the store page.
        a.postTwitter("hi", shot);
        assertViewed("http://play.google.com/store/apps/details?id=com.twitter.android");

        var twitter = new ComponentName("com.twitter.android", "com.twitter.Composer");
        var filter = new IntentFilter(Intent.ACTION_SEND, "image/png");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a Twitter composer that accepts ACTION_SEND of image/png, which makes the
        // share path available.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(twitter, filter);
        a.postTwitter("hi", shot);
        Intent shared = shadowOf(a).getNextStartedActivity();
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image travels as a content URI from the app's FileProvider authority, not as a file
        // path.
        assertEquals(List.of(Intent.ACTION_SEND, "com.twitter.android", "hi", "com.galnetra.gb_jp.fileprovider"),
                List.of(shared.getAction(), shared.getPackage(), shared.getStringExtra(Intent.EXTRA_TEXT), uri.getAuthority()));
        var post = BitmapFactory.decodeStream(a.getContentResolver().openInputStream(uri));
        var overlay = BitmapFactory.decodeStream(a.getAssets().open("nativeAndroid/gui/photo_studio/tex/copyright.png"));
        // Probes bracket the overlay. Post (63,34) must equal overlay (63,0), so its top row sits
        // at y 34 of the 50-pixel height. Post (64,49), just right of it, and post (0,33), just
        // above it, keep the source color.
        assertEquals(List.of(100, 50, overlay.getPixel(63, 0), source.getRGB(0, 0), source.getRGB(0, 0)),
                List.of(post.getWidth(), post.getHeight(), post.getPixel(63, 34), post.getPixel(64, 49), post.getPixel(0, 33)));
    }

    /** Unrooted, a call not sampled answers 0, a sampled one attests (failing here: 12 after a retry, waited for off the main thread); rooted: 4. */
    @Test
    public void safetyCheckAnswersBySamplingAndRoot() throws Exception {
        // With an unsampled clock the answer comes back at once, so the engine call is asserted
        // without waiting.
        setClock(false);
        a.requestSafetyNet(1);
        assertEquals(List.of("safetyNetRequestCallback(0)"), EngineCalls.of("safetyNet"));
        setClock(true);
        a.requestSafetyNet(1);
        // The sampled request answers from another thread after a retry. Each idle of the main
        // looper must finish within 500 ms, which shows the retry's wait does not run there.
        for (long end = System.currentTimeMillis() + 10000; EngineCalls.of("safetyNet").size() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            long idle = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("the main thread waited for the retry", System.currentTimeMillis() - idle < 500);
        }
        var rootManager = new PackageInfo();
        // RootBeer lists this package among root-management apps, so installing it makes the
        // shadowed isRooted true and the next request answers 4.
        rootManager.packageName = "eu.chainfire.supersu";
        shadowOf(a.getPackageManager()).installPackage(rootManager);
        a.requestSafetyNet(0);
        assertEquals(List.of("safetyNetRequestCallback(0)", "safetyNetRequestCallback(12)", "safetyNetRequestCallback(4)"), EngineCalls.of("safetyNet"));
    }

    /** A request while one runs answers 1; a result is validated to 0, 1, 2, 3, 10 or 11; parse rejects non-JSON. */
    @Test
    public void attestationResultIsValidated() throws Exception {
        client = new SafetyNetClient("key");
        assertEquals(0, client.sendSafetyNetRequest(a, code -> { }, 0));
        // The first request is still running, so a second one is refused with 1.
        assertEquals(1, client.sendSafetyNetRequest(a, code -> { }, 0));
        // Builds a payload that passes every check, from the client's private nonce, this
        // package's name and its real APK and certificate digests; validate() then changes fields
        // of it.
        valid = new JSONObject().put("nonce", Base64.encodeToString(field(client, "nonce"), Base64.NO_WRAP))
                .put("apkPackageName", a.getPackageName()).put("apkDigestSha256", SafetyNetClient.getApkDigest(a))
                .put("apkCertificateDigestSha256", new JSONArray(SafetyNetClient.getCertificateDigests(a, a.getPackageName())))
                .put("timestampMs", System.currentTimeMillis()).toString();
        assertEquals(0, validate());
        assertEquals(1, validate("basicIntegrity", false));
        assertEquals(2, validate("apkPackageName", "other"));
        assertEquals(3, validate("ctsProfileMatch", false, "apkDigestSha256", "x"));
        assertEquals(10, validate("nonce", "x"));
        // A timestamp 200 s in the future is rejected with the same 10 as a wrong nonce.
        assertEquals(10, validate("timestampMs", System.currentTimeMillis() + 200000));
        assertEquals(11, validate("error", "e"));
        assertNull(SafetyNetResponse.parse("not JSON"));
    }

    /**
     * Null-safe so chained lookups through objects not yet created yield null instead of throwing.
     */
    private static <T> T field(Object o, String name) {
        return o == null ? null : ReflectionHelpers.getField(o, name);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).toList();
    }

    /**
     * Requests a notification 30 s ahead with the given title under id and returns the alarm it
     * scheduled. With no alarm pending, the result is null.
     */
    private ScheduledAlarm schedule(int id, String title, boolean foregroundEnable) {
        a.sendNotification(new MTFPNotificationData(30, "Tick", title, "Text", R.drawable.ic_notification, "file:///s.ogg", false, foregroundEnable), id);
        return alarms().peekNextScheduledAlarm();
    }

    /**
     * Idling the main looper lets the service started by the alarm post its notification. The
     * result is null when nothing was posted under id.
     */
    private Notification fire(ScheduledAlarm alarm, int id) {
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(a.getSystemService(AlarmManager.class));
    }

    private void assertViewed(String uri) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, uri), List.of(intent.getAction(), intent.getDataString()));
    }

    private static void setClock(boolean sampled) {
        // Searches seeds upward from one past the current uptime. It stops at the first seed whose
        // Random gives a first draw at or under 0.02 exactly when sampled is true, then makes that
        // seed the current time. The new time is therefore always later than the uptime, and a
        // draw seeded from this clock lands on the wanted side.
        long t = SystemClock.uptimeMillis() + 1;
        while (new Random(t).nextDouble() <= 0.02 != sampled) t++;
        SystemClock.setCurrentTimeMillis(t);
    }

    private int validate(Object... changes) throws Exception {
        JSONObject payload = new JSONObject(valid);
        // changes holds key and value pairs, each overriding one field of the valid payload; an
        // odd count throws on the missing value.
        for (int i = 0; i < changes.length; i += 2) payload.put((String) changes[i], changes[i + 1]);
        // validateResponse is private, so it is called by reflection on the parsed response.
        return ReflectionHelpers.callInstanceMethod(client, "validateResponse",
                ReflectionHelpers.ClassParameter.from(SafetyNetResponse.class, SafetyNetResponse.parse(payload.toString())));
    }
}
