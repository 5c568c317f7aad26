/*
 * Boots the app under Robolectric against ContentServer and records what each stage of launch
 * shows, as console text and PNG screenshots. start() moves through three stages and calls
 * settle() after each, so delayed work finishes before the next two steps. print() then walks the
 * visible view tree, and save() draws the decor view into a bitmap. Native graphics mode and the
 * fixed 360x640 dp xhdpi qualifiers give the screenshots real pixels at a set size.
 */
package com.cyrelor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cyrelor.base.Application;
import com.cyrelor.stub.ContentServer;

import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (not part of the test run): the stub content server, then the launcher
 * Activity under Robolectric. Prints the texts the window shows and saves it as target/start.png
 * (on a first start, the intro), then as target/start-main.png once the intro is skipped, and
 * with the drawer open as target/start-drawer.png. Run: mvn -q test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram {

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start(URI.create(Application.appProperties.getProperty("API_BASE_URL")).getPort());
        try {
            DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().visible().get();
            // Uses the fixed settle rather than waiting on a condition, since this first screen
            // may be either the intro or the main screen.
            settle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== screen");
            print(root);
            save(root, "target/start.png");
            View skip = activity.findViewById(R.id.skip);
            // findViewById returns null when no intro is shown, as on a start after the first. In
            // that case this stage and start-main.png are skipped.
            if (skip != null) {
                skip.performClick();
                settle();
                System.out.println("== after the intro");
                print(root);
                save(root, "target/start-main.png");
            }
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            // Passing false opens the drawer without animation, so the screenshot shows it fully
            // open.
            drawer.openDrawer(activity.findViewById(R.id.drawer_list), false);
            settle();
            System.out.println("== drawer");
            print(activity.findViewById(R.id.drawer_list));
            save(root, "target/start-drawer.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Sleeps 20 ms and idles the main looper 100 times, about two seconds in all. It gives other
     * threads time to post their work and then runs that work. Unlike the tests' polls, it never
     * stops early.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        // Empty texts are skipped. Buttons extend TextView, so their labels print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void save(View root, String path) throws Exception {
        // The size comes from the laid-out root. A zero width or height would make createBitmap
        // throw, so save must come after layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
            // working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
