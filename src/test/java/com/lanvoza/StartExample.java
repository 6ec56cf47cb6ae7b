/*
 * Starts the app to its home screen against a Backend, draws the whole window into a bitmap, and
 * writes it as a PNG under target, printing the file's path.
 */
package com.lanvoza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: the launcher as Android starts it, against the backend stand-in, until the home screen shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.backend();
        HomeActivity_ home = Host.home().get();
        Host.until(() -> true);

        View screen = home.getWindow().getDecorView();
        // NATIVE graphics mode makes Robolectric draw real pixels, and the w360dp-h760dp
        // qualifiers fix the window size the bitmap takes.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen: " + file.getAbsolutePath());
    }
}
