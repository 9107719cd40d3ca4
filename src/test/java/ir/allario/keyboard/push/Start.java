/*
 * Drives one activity from system properties and prints the result, so a push can be tried by hand
 * without a device. The holder fields are filled from properties, listed packages are installed on
 * the shadow package manager, and the activity is built. Async work and the main looper are then
 * run to completion, the download button is clicked if asked, and the texts, image size, every
 * started intent, the latest toast and the finishing state are printed.
 */
package ir.allario.keyboard.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import ir.allario.keyboard.CPush;
import ir.allario.keyboard.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the push service's part under Robolectric. It fills the holder of the activity
 * named by -Dpush (other1 reads Second, other2 reads CPush) from -Dpush.type, push.url and the
 * rest, installs the packages in -Dpush.installed, runs the activity and prints what it did.
 * Surefire's default patterns leave it out of a plain mvn test; README.md shows how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Any value other than other2, including an absent property, selects other1 and its
        // holder.
        boolean second = "other2".equals(System.getProperty("push"));
        Class<?> holder = second ? CPush.class : Second.class;
        for (Field field : holder.getFields()) {
            field.set(null, System.getProperty("push." + field.getName()));
        }
        // The empty default splits into one empty name, and input such as a,,b also yields an
        // empty name; both are skipped below.
        for (String name : System.getProperty("push.installed", "").split(",")) {
            if (!name.isEmpty()) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
        }
        // Background image loading runs inline, so its result is posted before the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Class<? extends Activity> type = second ? other2.class : other1.class;
        Activity activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The click happens only when push.click is exactly download.
        if ("download".equals(System.getProperty("push.click"))) {
            activity.findViewById(R.id.download).performClick();
        }

        System.out.println("activity: " + activity.getClass().getSimpleName() + " fed by " + holder.getSimpleName());
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.title)).getText());
        System.out.println("matn: " + ((TextView) activity.findViewById(R.id.matn)).getText());
        Drawable drawable = ((ImageView) activity.findViewById(R.id.img_tabligh)).getDrawable();
        // A missing drawable or one of another kind prints as none.
        Bitmap image = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        System.out.println("image: " + (image == null ? "none" : image.getWidth() + "x" + image.getHeight()));
        // Drains the queue, printing every started intent in the order it was started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.getAction() + " " + intent.getDataString()
                    + " package=" + intent.getPackage() + " flags=0x" + Integer.toHexString(intent.getFlags()));
        }
        // Prints null when no toast was shown.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finishing: " + activity.isFinishing());
    }
}
