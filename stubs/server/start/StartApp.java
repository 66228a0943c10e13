/* Start runner, standing in for the phone: starts the backend stand-in, points the app at it and launches the app under Robolectric. */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run with {@code mvn test -Dtest=StartApp}. It launches the manifest's launcher activity, acts as
 * Android for each activity that the current one starts, then prints the texts on the last screen
 * and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0, 0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("hyr_manager", Context.MODE_PRIVATE).edit()
                    .putString("key_app_requesturl", server.url())
                    .putString("key_socket_address", "127.0.0.1:" + server.socketPort())
                    .putString("key_lottery_url", server.lotteryUrl()).commit();
            System.out.println("backend stand-in at " + server.url());

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            Intent intent = launcher.setClassName(app, found.get(0).activityInfo.name);
            Activity current = null;
            for (int screens = 0; intent != null && screens < 10; screens++) {
                current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                System.out.println("screen: " + current.getClass().getSimpleName());
                intent = settle(current, 8000);
            }
            settle(current, 3000);
            View root = current.getWindow().getDecorView();
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream("target/start.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("picture of the last screen: target/start.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main looper for up to the given time, returning the first activity the screen
     * starts (null when it starts none).
     */
    private static Intent settle(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
