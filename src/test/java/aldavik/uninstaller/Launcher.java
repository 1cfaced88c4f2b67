/*
 * Launches MainActivity under Robolectric with native graphics and lets the main looper run. It
 * then reads every adapter item of the app list as a map, draws the window's decor view into a
 * bitmap and writes that bitmap out as a PNG.
 */
package aldavik.uninstaller;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host (Robolectric) does: mvn -B test -Dtest=Launcher. Prints each row
 * the list shows and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what is queued on the paused main looper over 100 ms of clock time, so the list is
        // filled before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ListView appList = (ListView) activity.findViewById(R.id.appList);
        for (int i = 0; i < appList.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) appList.getItemAtPosition(i);
            System.out.println(row.get("title") + "  " + row.get("data"));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
