/*
 * Builds BookShelfActivity, sizes and lays out its whole window at 720×1280 pixels, then walks the
 * view tree for texts before drawing it into an ARGB bitmap. The pixel size follows the qualifier:
 * w360dp-h640dp at xhdpi's factor of two gives 360×2 = 720 by 640×2 = 1280, so layout, bitmap and
 * configuration agree.
 */
package tw.org.miroria.standingorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the device and launches the launcher activity, prints the texts on
 * screen and writes target/start.png. Run it with the README's start command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        BookShelfActivity activity = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // measure and layout must both run before draw; without them the views keep zero size and
        // the bitmap stays empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // The real graphics library does the drawing because the class asks for GraphicsMode
        // NATIVE.
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/start.png");
    }

    /**
     * Walks depth first in child order and returns at any view that is not VISIBLE, so nothing
     * under an INVISIBLE or GONE parent is printed; empty texts are skipped. Example: a visible
     * TextView reading Hello prints [TextView] Hello.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
