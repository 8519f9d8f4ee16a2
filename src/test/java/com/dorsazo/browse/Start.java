/*
 * Runs the app end to end under Robolectric and records what it shows. It starts the stub HTTP,
 * SNTP and DNS servers and binds the player's query service in-process. It then launches
 * MainActivity and replays the key words from the keys property, printing one status line after
 * each. Finally it renders the decor view to a PNG once animations and image loads have settled.
 * The main looper moves only when idle() advances it, so every key and wait advances Robolectric's
 * clock explicitly. print reads the activity's private currentMode and the selection of three list
 * adapters, and the stubs are stopped only after the picture is written.
 */
package com.dorsazo.browse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorsazo.browse.adapter.ChannelRecyclerAdapter;
import com.dorsazo.browse.adapter.SectionRecyclerAdapter;
import com.dorsazo.browse.adapter.TagRecyclerAdapter;
import com.dorsazo.player.showpad.ShowPadQueryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import stubs.Backend;
import stubs.DnsResponder;
import stubs.SntpResponder;

/**
 * The start (see README): runs the app as Android would, under Robolectric, with the stand-ins: DorsazoApp, then
 * MainActivity (extra openFlag from -DopenFlag), pressing the keys of -Dkeys (UP DOWN LEFT RIGHT ENTER BACK, WAIT =
 * past the inactivity timeout), printing after each what the screen shows and what the player was asked to play,
 * and writing a PNG of the window (-Dpng, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {
    /**
     * Kept in a field so that print and list can reach the running activity's views after each
     * key.
     */
    private MainActivity screen;
    /**
     * The bound service instance whose plays() each status line reports, so it must be the same
     * object handed to the binder below.
     */
    private ShowPadQueryService player;

    @Test
    public void run() throws Exception {
        Backend backend = Backend.start(80);
        SntpResponder sntp = SntpResponder.start(123);
        DnsResponder dns = DnsResponder.start(53);
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate, so onBind below returns a binder
        // from a live service.
        player = Robolectric.setupService(ShowPadQueryService.class);
        // Any bindService to this component name in the com.dorsazo.player package now connects
        // in-process to player's binder instead of looking for another app.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.dorsazo.player", ShowPadQueryService.class.getName()), player.onBind(null));
        Intent intent = new Intent(app, MainActivity.class);
        String flag = System.getProperty("openFlag", "");
        // The extra is added only when the property is set and non-empty; a value that is not a
        // whole number makes Integer.parseInt throw and ends the run here.
        if (!flag.isEmpty()) intent.putExtra("openFlag", Integer.parseInt(flag));
        // setup() takes the activity through create, start and resume and makes its window
        // visible, so views have sizes before the first print.
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // One second of looper time lets the work the activity posted at startup run before the
        // first status line.
        idle(Duration.ofSeconds(1));
        print("start");
        // Splits on runs of whitespace or commas after trimming; a leading comma still yields an
        // empty first word, and an empty property yields one empty word, which the next line
        // skips.
        for (String key : System.getProperty("keys", "").trim().split("[\\s,]+")) {
            if (key.isEmpty()) continue;
            if (key.equals("WAIT")) {
                // WAIT sends no key and only advances the looper 31 seconds, so timed callbacks
                // due within that span fire.
                idle(Duration.ofSeconds(31));
            } else {
                // Builds the constant name from the word: LEFT becomes KEYCODE_DPAD_LEFT, ENTER
                // becomes KEYCODE_ENTER, and BACK first becomes DPAD_BACK and is then rewritten to
                // KEYCODE_BACK.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + (key.equals("ENTER") ? "ENTER" : "DPAD_" + key).replace("DPAD_BACK", "BACK"));
                // As a remote sends it: down, then up.
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                // Half a second of looper time lets whatever the key posted run before its status
                // line is printed.
                idle(Duration.ofMillis(500));
            }
            print(key);
        }
        // The decor view covers the whole window; at mdpi with the configured 960 by 540 dp, the
        // bitmap comes out 960 by 540 pixels.
        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws frames while the clock moves, each stamped with the clock's time as the window's own frames would
        // be, so that running animations end; and waits (in real time) for the image loads to fill the image views
        // on the screen. Then the picture, one frame after the last animation has ended.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        // These are private platform fields reached by reflection; if the platform renames them,
        // getDeclaredField throws NoSuchFieldException and the picture is never written.
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(window);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        // A real-time cap of ten seconds, so an image that never loads cannot hold the run
        // forever.
        long end = System.currentTimeMillis() + 10_000;
        // The loop always draws once more after deciding to stop. On the first pass last is false,
        // so it draws, idles 16 ms and sleeps 10 ms; when busy turns false or the cap passes, last
        // becomes true, and the next pass draws the final frame and breaks.
        for (boolean last = false; ; last = !busy(window) || System.currentTimeMillis() > end) {
            // SystemClock.uptimeMillis is Robolectric's looper clock here, the same clock idle()
            // advances, so each frame carries the time the animations are measured against.
            drawingTime.setLong(info, SystemClock.uptimeMillis());
            window.draw(new Canvas(bitmap));
            if (last) break;
            idle(Duration.ofMillis(16));
            // The real sleep gives image loads running on other threads time to deliver their
            // drawables, which looper time alone does not provide.
            Thread.sleep(10);
        }
        // FileOutputStream throws if the target directory does not exist; the default path needs a
        // target directory under the working directory.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dns.stop();
        sntp.stop();
        backend.stop();
    }

    /** Whether a shown view still animates or is an image view still waiting for its image. */
    private static boolean busy(View view) {
        // Hidden or gone subtrees are never waited on, so an empty image view inside them cannot
        // keep the loop running until the cap.
        if (view.getVisibility() != View.VISIBLE) return false;
        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded()) return true;
        // Every visible ImageView without a drawable counts as busy, including one that is never
        // given an image; such a view keeps the loop going until the ten-second cap.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() == null) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (busy(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    private static void idle(Duration duration) {
        // idleFor moves the main looper's clock forward by the duration and runs every message
        // that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void print(String key) throws Exception {
        // currentMode is a private field of MainActivity; renaming it makes every status line fail
        // with NoSuchFieldException.
        Field mode = MainActivity.class.getDeclaredField("currentMode");
        mode.setAccessible(true);
        int m = mode.getInt(screen);
        ChannelRecyclerAdapter channels = (ChannelRecyclerAdapter) list(R.id.mChannelListView);
        TagRecyclerAdapter tags = (TagRecyclerAdapter) list(R.id.mTagRecycleView);
        SectionRecyclerAdapter sections = (SectionRecyclerAdapter) list(R.id.mSectionRecycleView);
        StringBuilder s = new StringBuilder("[" + key + "] panel=");
        // The channel panel wins whenever it is visible; otherwise a mode value of 352 prints as
        // grid, and any other value prints as tags.
        s.append(screen.findViewById(R.id.channel_linearlayout).getVisibility() == View.VISIBLE ? "channels"
                : m == 352 ? "grid" : "tags");
        // A position outside 0 to itemCount-1, such as -1 or one left over after a list shrinks,
        // prints "-" instead of throwing on lookup.
        int c = channels.getSelectedPosition(), t = tags.getSelectedPosition(), g = sections.getSelectedPosition();
        s.append(" channel=").append(c >= 0 && c < channels.getItemCount() ? channels.getTask(c).taskName : "-");
        s.append(" tag=").append(t >= 0 && t < tags.getItemCount() ? tags.getTasks().get(t).taskName : "-");
        s.append(" section=").append(g >= 0 && g < sections.getItemCount() ? sections.getSection(g).sectionId : "-");
        s.append(" shop=\"").append(text(R.id.textview_shop_name)).append("\" channelName=\"")
                .append(text(R.id.mCurrentSelectChannelTextView)).append('"');
        // Appends "(page closed)" once the activity is finishing, for example after a BACK key has
        // closed it.
        s.append(" played=").append(player.plays()).append(screen.isFinishing() ? " (page closed)" : "");
        System.out.println(s);
    }

    private RecyclerView.Adapter<?> list(int id) {
        return ((RecyclerView) screen.findViewById(id)).getAdapter();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
