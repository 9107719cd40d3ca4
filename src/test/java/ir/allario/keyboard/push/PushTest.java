/*
 * Runs every push scenario twice through the parameterized runner, once for each activity paired
 * with the static holder it reads. Each test writes holder fields by reflection, builds the
 * activity with Robolectric and checks the next started intent, its package and flags, and whether
 * the screen finishes. Fallback checks then turn on activity checking so that only one registered
 * address resolves, and the same activity must switch to that address. Because the holder fields
 * are static, they are cleared before each test so values cannot carry over between tests.
 */
package ir.allario.keyboard.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import ir.allario.keyboard.CPush;
import ir.allario.keyboard.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Each push type through other1 fed by Second and other2 fed by CPush. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PushTest {

    /**
     * The name pattern uses the first row element, so each run is labelled with the activity
     * class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() {
        // Each row is passed to the constructor in order: first the activity, then the holder it
        // reads.
        return Arrays.asList(new Object[][]{{other1.class, Second.class}, {other2.class, CPush.class}});
    }

    private final Class<? extends Activity> activity;
    private final Class<?> holder;

    public PushTest(Class<? extends Activity> activity, Class<?> holder) {
        this.activity = activity;
        this.holder = holder;
    }

    @Before
    public void clearHolder() throws Exception {
        // getFields returns only public fields, and these are all static, so a null target writes
        // the shared class value.
        for (Field field : holder.getFields()) {
            field.set(null, null);
        }
    }

    private void set(String field, String value) throws Exception {
        // A misspelt field name throws NoSuchFieldException and fails the test.
        holder.getField(field).set(null, value);
    }

    private Activity start() {
        // setup drives the activity through create, start and resume, so whatever the push does in
        // those callbacks has already run.
        return Robolectric.buildActivity(activity).setup().get();
    }

    private static Intent startedBy(Activity a) {
        // Each call removes one intent from the shadow's queue and returns null once it is empty,
        // so every startedBy consumes an intent.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** From here on startActivity throws ActivityNotFoundException, but for the fallback address. */
    private static void onlyFallbackHandled(String fallback) {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The empty ResolveInfo is registered for an intent with the same action and data, so only
        // a view intent for exactly this address resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), new ResolveInfo());
    }

    /** With only the fallback address handled, the push opens it and closes the screen. */
    private void assertFallsBackTo(String fallback) {
        // The holder still holds the address from earlier in the same test, and that address no
        // longer resolves, so the activity has to use the fallback.
        onlyFallbackHandled(fallback);
        Activity a = start();
        assertView(fallback, startedBy(a));
        assertTrue(a.isFinishing());
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Before activity checking is on, any intent counts as started, so the first phase sees the
     * holder's address and the second sees only the fallback.
     */
    private void assertOpensUrlElse(String type, String fallback) throws Exception {
        set("type", type);
        set("url", "https://example.com/" + type);
        Activity a = start();
        assertView("https://example.com/" + type, startedBy(a));
        assertTrue(a.isFinishing());

        assertFallsBackTo(fallback);
    }

    @Test
    public void bazaarOpensUrlElseTheBazaarSite() throws Exception {
        assertOpensUrlElse("bazaar", "http://cafebazaar.ir/");
    }

    @Test
    public void webOpensUrlElseGoogle() throws Exception {
        assertOpensUrlElse("web", "https://www.google.com");
    }

    @Test
    public void dialogShowsTextsAndImageAndDownloadOpensUrl() throws Exception {
        File png = File.createTempFile("url_ax", ".png");
        png.deleteOnExit();
        // A 3 by 2 image has different width and height, so a swapped or default size would fail
        // the checks below.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        set("type", "dialog");
        set("url", "https://example.com/app");
        set("title", "New version");
        set("matn", "Get it now");
        set("url_ax", png.toURI().toString());
        // Runs AsyncTask background work on the calling thread, and the looper idle below then
        // delivers its result to the views.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Activity a = start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("New version", ((TextView) a.findViewById(R.id.title)).getText().toString());
        assertEquals("Get it now", ((TextView) a.findViewById(R.id.matn)).getText().toString());
        Bitmap image = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_tabligh)).getDrawable()).getBitmap();
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // A dialog starts nothing and stays open until the download button is pressed.
        assertNull(startedBy(a));
        assertFalse(a.isFinishing());

        a.findViewById(R.id.download).performClick();
        assertView("https://example.com/app", startedBy(a));
        assertTrue(a.isFinishing());

        set("url_ax", new File(png.getParentFile(), "missing.png").toURI().toString());
        a = start();
        shadowOf(Looper.getMainLooper()).idle();
        // With an unreadable file the view still holds a BitmapDrawable, but its bitmap is null.
        assertNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.img_tabligh)).getDrawable()).getBitmap());

        // The dialog's download uses the same fallback address that the telegram type uses.
        onlyFallbackHandled("https://www.telegram.org");
        a.findViewById(R.id.download).performClick();
        assertView("https://www.telegram.org", startedBy(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void instagramIsPinnedToItsAppElseTheSite() throws Exception {
        set("type", "instagram");
        set("url", "https://instagram.com/_u/allario");
        Activity a = start();
        Intent intent = startedBy(a);
        assertView("https://instagram.com/_u/allario", intent);
        // The intent is pinned to one package.
        assertEquals("com.instagram.android", intent.getPackage());
        assertTrue(a.isFinishing());

        assertFallsBackTo("https://www.instagram.com/");
    }

    @Test
    public void telegramGoesToTheLastInstalledClientElseTheSite() throws Exception {
        set("type", "telegram");
        set("url", "tg://resolve?domain=allario");
        set("toast_text", "Join us");
        Activity a = start();
        Intent intent = startedBy(a);
        assertView("tg://resolve?domain=allario", intent);
        // With no client installed, the intent is left unpinned.
        assertNull(intent.getPackage());

        install("org.telegram.messenger");
        // With both installed, the package installed second is expected to win.
        install("com.hanista.mobogram");
        a = start();
        intent = startedBy(a);
        assertEquals("com.hanista.mobogram", intent.getPackage());
        // assertEquals on the whole flag value means no flag other than NEW_TASK may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals("Join us", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        assertFallsBackTo("https://www.telegram.org");
    }

    @Test
    public void unknownTypeStartsNothingAndBackDoesNothing() throws Exception {
        set("type", "sms");
        set("url", "https://example.com/");
        Activity a = start();
        // For an unknown type, back is pressed to show that it neither finishes the screen nor
        // starts anything.
        a.onBackPressed();
        assertNull(startedBy(a));
        assertFalse(a.isFinishing());
        // Confirms the layout was still inflated even though no action ran.
        assertEquals(R.id.download, a.findViewById(R.id.download).getId());
    }
}
