/*
 * Starts the app through AppTest, prints the toolbar title and each pager tab's title to standard
 * output, and checks for three tabs and the title Wheeler. It then draws the window's decor view
 * into a bitmap and writes it as a PNG screenshot.
 */
package org.quavedex.wheeler;

import static org.junit.Assert.assertEquals;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the manifest's application and launcher activity, resumed and visible. Prints the
 * title and the tabs and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        System.out.println("Title: " + title());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Tab: " + pager.getAdapter().getPageTitle(i));
        }
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Wheeler", title());

        View decor = main.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out when the test runs.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
