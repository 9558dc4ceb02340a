/*
 * Launches MainActivity under Robolectric with native graphics, with a ShopServer whose URL is put
 * into GlobalHelper.SERVER_PROPERTY before the activity is built. It lets the main looper settle,
 * prints every visible, non-empty text in the view tree, and draws the decor view into a PNG. The
 * finally block stops the server even when setup, drawing or writing throws.
 */
package com.miletix.acshirt;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletix.acshirt.ui.MainActivity;
import com.miletix.basemodule.network.GlobalHelper;
import com.miletix.stubs.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the only way this machine can host it: MainActivity under Robolectric, with the
 * stand-in server running and the app pointed at it. Prints the texts the screen shows, saves a
 * picture of it to target/main-screen.png and ends.
 *
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0, as in ShopServerRule; the URL is read back from the server rather than built
        // here, so it names whatever port was actually taken.
        ShopServer server = new ShopServer(0);
        System.setProperty(GlobalHelper.SERVER_PROPERTY, server.url());
        try {
            // setup() drives the activity through create, start and resume and makes its window
            // visible, so the decor view has been laid out before it is printed and drawn.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the tasks that startup posted to the main looper, so the texts and picture
            // reflect them; idle() does not wait for work running on other threads.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("MainActivity shows:");
            printTexts(screen);

            // Sized from the laid-out decor view; createBitmap throws if either size is zero,
            // which would happen if the window had never been laid out.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Relative to the working directory, which under the mvn command is the project
            // folder, whose target folder the build has already created.
            File png = new File("target/main-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks depth-first in child order. A view that is INVISIBLE or GONE ends the walk for its
     * whole subtree, because its children are never visited. TextViews with empty text, including
     * subclasses such as buttons and edit fields, print nothing.
     */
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
