/*
 * Builds the whole scene before any screen exists, since the main screen's first requests go out
 * while setup() runs: the stub server gets its users, places, discoveries, list entries, a thank
 * and a follow, and only then is the activity built. The main looper is then run on a fixed clock
 * rather than until some condition holds, so whatever has arrived by then is what gets printed and
 * drawn. The text walk and the drawing both read the same decor view, and the server is stopped
 * last.
 */
package com.oblelio.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblelio.activity.MainBrowseActivity;
import com.oblelio.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric, its host here, against the stub API server. Not a
 * test (the test run leaves it out); README.md gives the command. It starts the server with a few
 * users, places and discoveries, launches MainBrowseActivity, lets the first answers arrive,
 * prints the texts on screen and writes a picture of it to target/start/main_browse.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        // Integer.getInteger returns null when the stub.port system property is not set.
        server.start(Integer.getInteger("stub.port"));
        // addUser returns the new user's id as a String; addDiscovery, thank and follow take that
        // id to name who acts.
        String ann = server.addUser("ann@example.com", "ann-secret", "Ann Walker");
        String raj = server.addUser("raj@example.com", "raj-secret", "Raj Patel");
        // addPlace returns an int id that addDiscovery takes, after a name, an address and two
        // coordinates.
        int cafe = server.addPlace("Blue Bottle", "160 Berry St, Brooklyn", 40.7195, -73.9608);
        int park = server.addPlace("Prospect Park", "Brooklyn", 40.6602, -73.9690);
        int museum = server.addPlace("The Met", "1000 5th Ave, New York", 40.7794, -73.9632);
        // Each discovery ties a user id, a place id, a caption and a 320 by 320 JPEG from
        // StubServer.jpeg; the returned id is what addToList and thank take.
        String brew = server.addDiscovery(ann, cafe, "Best cold brew in town #coffee", StubServer.jpeg(320, 320, 0x8d6e63));
        String lake = server.addDiscovery(raj, park, "Rowing on the lake at sunset", StubServer.jpeg(320, 320, 0x1e88e5));
        String hall = server.addDiscovery(ann, museum, "The temple hall is quiet before noon", StubServer.jpeg(320, 320, 0xfdd835));
        server.addToList(StubServer.FOOD_LIST, brew);
        server.addToList(StubServer.OUTDOOR_LIST, lake);
        server.addToList(StubServer.ART_LIST, hall);
        // The second user thanks the first discovery and follows that discovery's owner.
        server.thank(raj, brew);
        server.follow(raj, ann);

        // setup() runs create, start, postCreate, resume and visible, so the views are laid out
        // and have a size before they are drawn.
        MainBrowseActivity activity = Robolectric.buildActivity(MainBrowseActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Idling every 50 ms for five seconds handles replies as they come back from the network
        // threads; a reply slower than that is simply missing from the output.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("Texts on screen:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The qualifiers give a 360 by 640 dp screen at xhdpi, twice the baseline density, so the
        // screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory of the run; mkdirs
        // creates target/start when it is missing.
        File file = new File("target/start/main_browse.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Bitmap.compress ignores the quality of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        server.stop();
    }

    /**
     * A view that is not VISIBLE is skipped with its whole subtree, even where a child is itself
     * VISIBLE; any TextView, buttons included, adds its non-empty text, and children are walked in
     * index order, depth first.
     */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
