/*
 * Drives MainActivity with D-pad key events and checks what the channel list, tag panel and
 * section grid show, and what the bound ShowPadQueryService is asked to play. Before each test a
 * Backend serves images, its base URL is handed over through a system property, the service is
 * bound under the player's component name, and the remembered channel, tag and section ids are
 * reset to -1. Tests open or reopen the screen with a data file the service answers from, press
 * keys, and idle the main looper 50 ms after each step so posted work and timeouts run. close then
 * tears down the activity, Glide and the backend.
 */
package com.dorsazo.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import ashy.earl.common.app.App;

import com.bumptech.glide.Glide;
import com.dorsazo.browse.adapter.ChannelRecyclerAdapter;
import com.dorsazo.browse.adapter.SectionRecyclerAdapter;
import com.dorsazo.browse.adapter.TagRecyclerAdapter;
import com.dorsazo.net.NetCore;
import com.dorsazo.player.showpad.ShowPadMessages;
import com.dorsazo.player.showpad.ShowPadQueryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Backend;

/** The browse screen as Android starts it (DorsazoApp, then MainActivity) against the player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BrowseScreenTest {
    private static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
            LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
            ENTER = KeyEvent.KEYCODE_ENTER, BACK = KeyEvent.KEYCODE_BACK;

    private final DorsazoApp app = (DorsazoApp) RuntimeEnvironment.getApplication();
    private ShowPadQueryService player;
    private ActivityController<MainActivity> controller;
    private MainActivity screen;
    private Backend backend;

    @Before
    public void bindPlayer() throws Exception {
        backend = Backend.start(0); // serves the images
        // Cleared again in close, so one test's server address does not outlive its backend.
        System.setProperty("dorsazo.player.images", backend.baseUrl());
        player = Robolectric.setupService(ShowPadQueryService.class);
        // After this, binding to that component name connects to the in-process service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.dorsazo.player", ShowPadQueryService.class.getName()), player.onBind(null));
        // With -1 in all three ids nothing is remembered, and the screen opens on the channel
        // list.
        remember(-1, -1, -1);
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
        idle(); // the unbound player connection's notice reaches the client before it is set up again
        // Glide keeps a process-wide instance; tearing it down keeps one test's requests and
        // request manager from reaching the next test.
        Glide.tearDown();
        if (backend != null) {
            System.clearProperty("dorsazo.player.images");
            backend.stop();
            backend = null;
        }
    }

    @Test
    public void appStartSetsTheContextAndInstallsTheLogTreeWhenAllIsLoggable() {
        assertSame(app, App.getAppContext());
        // The log tree is installed only when the tag "all" is loggable at DEBUG. onCreate is run
        // again because the application was created before this setting.
        ShadowLog.setLoggable("all", Log.DEBUG);
        app.onCreate();
        open(null);
        // Lines logged under "demand" show that the screen's logging went through the installed
        // tree.
        assertFalse(ShadowLog.getLogsForTag("demand").isEmpty());
    }

    @Test
    public void queryFillsChannelListAndShopName() {
        open(null);
        assertTrue(visible(R.id.channel_linearlayout));
        assertFalse(visible(R.id.tag_parent_layout));
        // Each row shows its number in whichever of the two arrow views is visible, and texts
        // reads the shown one.
        assertEquals(Arrays.asList("01", "02", "03"), texts(R.id.mChannelListView, R.id.mArrowSelectTextView, R.id.mArrowUnSelectTextView));
        assertEquals("Blue Door Salon", text(R.id.textview_shop_name));

        // reopen closes the activity, switches the service's data file and opens the screen again.
        reopen(null, "player/showpad-changed.json");
        assertEquals("美发沙龙", text(R.id.textview_shop_name));
    }

    @Test
    public void enterOnChannelOpensItsTagsAndBackReturns() {
        open(null);
        press(ENTER);
        assertTrue(visible(R.id.tag_parent_layout));
        assertFalse(visible(R.id.channel_linearlayout));
        // The first channel has three tags, and the grid shows the first tag's sections.
        assertEquals(3, tags().getItemCount());
        assertEquals(Arrays.asList(1101L, 1102L, 1103L), sectionIds());
        assertEquals("News & Talk", text(R.id.mCurrentSelectChannelTextView));
        // The channel name is a Spanned; its first two characters carry a span with the selection
        // color.
        Spanned name = (Spanned) ((TextView) screen.findViewById(R.id.mCurrentSelectChannelTextView)).getText();
        ForegroundColorSpan[] firstTwo = name.getSpans(0, 2, ForegroundColorSpan.class);
        assertEquals(app.getColor(R.color.blue_select), firstTwo[0].getForegroundColor());

        press(BACK);
        assertTrue(visible(R.id.channel_linearlayout));
        assertFalse(visible(R.id.tag_parent_layout));

        press(DOWN, ENTER); // "Music" has no tags
        assertEquals(1, channels().getSelectedPosition());
        assertEquals(0, tags().getItemCount());
        assertFalse(visible(R.id.tag_parent_layout));

        // Scrolled down and back a little, rows bound to the first channels show others: a move among those
        // channels styles none of them.
        reopen(null, "player/showpad-long.json");
        // Three DOWNs, then a scroll to the end and back, leave the rows rebound to other
        // positions. The fourth DOWN then selects position 4.
        press(DOWN, DOWN, DOWN);
        RecyclerView list = scrolled(R.id.mChannelListView);
        press(DOWN);
        assertEquals(4, channels().getSelectedPosition());
        List<String> own = new ArrayList<>();
        // Every visible row must show its own adapter position plus one, so no rebound row keeps a
        // number from its earlier binding.
        for (int i = 0; i < list.getChildCount(); i++) own.add("0" + (list.getChildAdapterPosition(list.getChildAt(i)) + 1));
        assertEquals(own, texts(R.id.mChannelListView, R.id.mArrowSelectTextView, R.id.mArrowUnSelectTextView));
    }

    @Test
    public void upAndDownOnTagsChangeTheSections() {
        open(null);
        // ENTER opens the first channel's tags, and DOWN moves to the second tag, whose only
        // section is 1201.
        press(ENTER, DOWN);
        assertEquals(Arrays.asList(1201L), sectionIds());
        press(DOWN, DOWN); // stops at the last tag
        assertEquals(Arrays.asList(1301L, 1302L), sectionIds());
        press(UP);
        assertEquals(Arrays.asList(1201L), sectionIds());

        // Scrolled down and back a little, rows bound to the first tags show others: a move among those tags
        // styles none of them.
        reopen(null, "player/showpad-long.json");
        press(ENTER, DOWN, DOWN, DOWN);
        RecyclerView list = scrolled(R.id.mTagRecycleView);
        press(DOWN);
        assertEquals(4, tags().getSelectedPosition());
        // Only the row at position 4 may keep a background; rebound rows must not show an old
        // highlight.
        assertTrue(styled(list, row -> row.findViewById(R.id.mTextViewTag).getBackground() != null).stream().allMatch(p -> p == 4));
    }

    @Test
    public void gridMovesByRowAndColumnAndRightAtRowEndReturnsToTags() {
        open(null);
        // LEFT from the tags puts the focus on the grid's first cell.
        press(ENTER, LEFT);
        assertEquals(0, sections().getSelectedPosition());
        assertEquals("2.5", ((TextView) cell(0).findViewById(R.id.tv_player_duration)).getText().toString());
        press(DOWN);
        // DOWN moves from 0 to 2, so the three sections lie in rows of two: 0 and 1, then 2.
        assertEquals(2, sections().getSelectedPosition());
        press(DOWN, UP); // no row below 2
        assertEquals(0, sections().getSelectedPosition());
        press(RIGHT);
        assertEquals(1, sections().getSelectedPosition());
        press(LEFT, LEFT); // stops at the row start
        assertEquals(0, sections().getSelectedPosition());
        press(RIGHT, RIGHT, DOWN); // 1 ends its row: back in the tags, DOWN moves to the next tag
        assertEquals(Arrays.asList(1201L), sectionIds());

        reopen(null, "player/showpad-changed.json");
        press(ENTER, DOWN, LEFT); // Evening has no sections: the focus stays in the tags
        // -1 is the grid adapter's value when nothing is selected.
        assertEquals(-1, sections().getSelectedPosition());
        // ENTER on a tag with no sections still ends the screen.
        press(ENTER);
        assertTrue(screen.isFinishing());

        // Scrolled down and back a little, cells bound to the first sections show others: a move among those
        // sections styles none of them.
        reopen(null, "player/showpad-long.json");
        // LEFT enters at 0, RIGHT moves to 1, and DOWN moves to 3. After the scroll, the next DOWN
        // moves two positions further, to 5.
        press(ENTER, LEFT, RIGHT, DOWN);
        RecyclerView grid = scrolled(R.id.mSectionRecycleView);
        press(DOWN);
        assertEquals(5, sections().getSelectedPosition());
        // A cell counts as styled when its front layout's background was built from the focused
        // drawable resource; only cell 5 may have it.
        assertTrue(styled(grid, cell -> shadowOf(cell.findViewById(R.id.relativelayout_front_layout).getBackground())
                .getCreatedFromResId() == R.drawable.img_item_focues).stream().allMatch(p -> p == 5));
    }

    @Test
    public void enterOnTagPlaysThroughTheLastTagAndEnterOnSectionPlaysIt() {
        open(null);
        press(ENTER, DOWN, ENTER);
        // ENTER on the second tag sends one play list holding that tag's section and those of
        // every later tag: 1201, then 1301 and 1302.
        assertEquals(Arrays.asList(Arrays.asList(1201L, 1301L, 1302L)), player.plays());
        assertTrue(screen.isFinishing());
        // Playing also resets the remembered channel id to -1.
        assertEquals(-1, DorsazoApp.channelTaskId);

        reopen(null, "player/showpad.json");
        controller.pause().resume(); // a dialog over the page
        idle();
        // LEFT enters the grid at 0 and RIGHT moves to 1, so ENTER plays 1102 alone as the second
        // play list.
        press(ENTER, LEFT, RIGHT, ENTER);
        assertEquals(Arrays.asList(1102L), player.plays().get(1));
        assertTrue(screen.isFinishing());

        reopen(null, "player/showpad-changed.json");
        press(ENTER, ENTER); // Breakfast, then Evening, which has no section list
        assertEquals(Arrays.asList(1104L), player.plays().get(2));
    }

    @Test
    public void timeoutPlaysInTagModeAndCloses() {
        open(null);
        press(ENTER, DOWN, DOWN);
        // The timeout falls between 29 and 31 seconds after the last key. It then plays the
        // selected tag's sections, 1301 and 1302, and finishes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(Arrays.asList(1301L, 1302L)), player.plays());
        assertTrue(screen.isFinishing());
        // The timeout also resets the remembered tag id.
        assertEquals(-1, DorsazoApp.subTaskId);

        reopen(null, "player/showpad.json"); // in the channel list it only closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Still only the first play list: when the channel list times out, nothing new is played.
        assertEquals(1, player.plays().size());
        assertTrue(screen.isFinishing());

        reopen(null, "player/showpad-changed.json");
        press(ENTER); // Breakfast, then Evening, which has no section list
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The timeout that falls after a tag with no section list plays 1104, the same as ENTER
        // does.
        assertEquals(Arrays.asList(1104L), player.plays().get(1));
    }

    @Test
    public void rememberedIdsReopenTheTagPanelUnlessOpenFlagIsOne() {
        // The remembered channel 100, tag 130 and section 1302 reopen the tag panel with tag
        // position 2 selected.
        remember(100, 130, 1302);
        open(null);
        assertTrue(visible(R.id.tag_parent_layout));
        assertFalse(screen.findViewById(R.id.shop_logo_circle_imageview).isShown()); // the shop header is the channel panel's
        assertEquals(2, tags().getSelectedPosition());
        press(ENTER); // focus is in the grid, on the remembered section
        assertEquals(Arrays.asList(Arrays.asList(1302L)), player.plays());

        remember(100, 120, -1);
        // Only a tag is remembered this time, so ENTER on it plays from tag 120 through the last
        // tag.
        reopen(null, "player/showpad.json");
        press(ENTER); // focus is on the remembered tag
        assertEquals(Arrays.asList(1201L, 1301L, 1302L), player.plays().get(1));

        remember(300, 310, 3101);
        // Opening by menu drops what was remembered: the channel list shows its first channel,
        // channelTaskId becomes 100 rather than the remembered 300, and subTaskId is reset.
        reopen(ShowPadMessages.OPEN_BY_MENU, "player/showpad.json");
        assertTrue(visible(R.id.channel_linearlayout));
        assertEquals(0, channels().getSelectedPosition());
        assertEquals(100, DorsazoApp.channelTaskId);
        assertEquals(-1, DorsazoApp.subTaskId);
    }

    @Test
    public void playerPushesRefreshInPlaceOrClose() {
        open(null);
        press(ENTER);
        // A push while the tag panel is open refreshes it in place: the first channel now has two
        // tags, and the first of them holds section 1104.
        push("player/showpad-changed.json");
        assertTrue(visible(R.id.tag_parent_layout));
        assertEquals(Arrays.asList(1104L), sectionIds());
        assertEquals(2, tags().getItemCount());

        remember(-1, -1, -1);
        reopen(null, "player/showpad.json");
        press(DOWN, DOWN, ENTER); // the tags of Sports, which the changed list drops: the panel stays
        push("player/showpad-changed.json");
        assertTrue(visible(R.id.tag_parent_layout));
        press(BACK, ENTER); // the channel list is back on its first channel
        assertEquals("News & Talk", text(R.id.mCurrentSelectChannelTextView));

        // A list with nothing in it shows a toast and finishes the screen.
        push("player/showpad-empty.json");
        assertEquals("当前没有点播内容", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        reopen(null, "player/showpad.json");
        // The service dropping the connection also finishes the screen.
        for (android.content.ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            c.onServiceDisconnected(new ComponentName("com.dorsazo.player", ShowPadQueryService.class.getName()));
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void imagesLoadThroughNetCoreClientAndAFailedThumbnailShowsThePlaceholder() throws Exception {
        // The pool is emptied first, so a pooled connection afterwards can only come from this
        // test's image loads.
        NetCore.getInstance().getHttpClient(10_000L).connectionPool().evictAll();
        open(null);
        // The screen's Glide request manager is the app's own type, and the connection count below
        // shows its loads went through NetCore's client.
        assertTrue(Glide.with(screen) instanceof AppRequestManager);
        press(ENTER);
        waitFor(() -> thumbnail(0) != null && thumbnail(2) != null
                && ((ImageView) screen.findViewById(R.id.shop_logo_circle_imageview)).getDrawable() != null);
        assertTrue(backend.requests().contains("GET /images/logo.png"));
        assertTrue(backend.requests().contains("GET /images/none.png"));
        assertTrue(NetCore.getInstance().getHttpClient(10_000L).connectionPool().connectionCount() > 0);
        assertTrue(thumbnail(0) instanceof BitmapDrawable);
        // none.png is missing: portrait shows the 9:16 placeholder, landscape the 16:9 one
        assertTrue(thumbnail(2).getIntrinsicHeight() > thumbnail(2).getIntrinsicWidth());
        View frame = cell(0).findViewById(R.id.thumbnails_layout);
        // A portrait cell's frame is 16:9 tall: a width of 180 gives a height of 180 * 16 / 9 =
        // 320.
        assertEquals(frame.getWidth() * 16 / 9, frame.getHeight());

        // The qualifier changes the configuration, and reopen builds the activity again under it.
        RuntimeEnvironment.setQualifiers("+land");
        reopen(null, "player/showpad.json");
        press(ENTER);
        waitFor(() -> thumbnail(2) != null);
        assertTrue(thumbnail(2).getIntrinsicWidth() > thumbnail(2).getIntrinsicHeight());
    }

    // ---- helpers

    private void remember(long channel, long tag, long section) {
        // Statics on the application class that the screen reads when it opens, and that plays,
        // timeouts and menu opens reset, as the tests above check.
        DorsazoApp.channelTaskId = channel;
        DorsazoApp.subTaskId = tag;
        DorsazoApp.sectionId = section;
    }

    private void open(Integer openFlag) {
        // openFlag is added as an extra only when given, so null tests the case with no extra.
        Intent intent = new Intent(app, MainActivity.class);
        if (openFlag != null) intent.putExtra("openFlag", openFlag);
        // setup() takes the activity through create, start, resume and visible; the idle that
        // follows applies the service's answer to the query.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screen = controller.get();
        idle();
    }

    private void reopen(Integer openFlag, String data) {
        // The old activity closes before the data changes, so only the new activity's query gets
        // the new file.
        close();
        player.useData(data);
        open(openFlag);
    }

    private void push(String data) {
        player.useData(data);
        // Makes the service notify its bound clients; the idle then delivers the notice and the
        // screen's reaction.
        player.pushTaskChanged();
        idle();
    }

    private void press(int... keys) {
        for (int key : keys) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            // Idling after each key lets the work posted by one key finish before the next key
            // arrives.
            idle();
        }
    }

    private static void idle() {
        // Also moves Robolectric's clock forward by 50 ms, so a few key presses stay far short of
        // the screen's 30-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The list after the user scrolls it to its end and back a little. */
    private RecyclerView scrolled(int listId) {
        RecyclerView list = screen.findViewById(listId);
        // Jumps to the last item, then scrolls back 200 pixels, so rows near the top are rebound
        // to positions other than the ones they first showed.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        list.scrollBy(0, -200);
        idle();
        return list;
    }

    /** The positions of the rows a list shows with a style. */
    private static List<Integer> styled(RecyclerView list, java.util.function.Predicate<View> style) {
        List<Integer> styled = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Positions come from getChildAdapterPosition, so a row counts by what it is bound to,
            // not by its index among the children.
            if (style.test(list.getChildAt(i))) styled.add(list.getChildAdapterPosition(list.getChildAt(i)));
        }
        return styled;
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The visible text of each row of a list, from whichever of the two views is shown. */
    private List<String> texts(int listId, int... viewIds) {
        RecyclerView list = screen.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int viewId : viewIds) {
                View v = list.getChildAt(i).findViewById(viewId);
                // A row adds one entry for each listed view that is shown, so with one of the two
                // arrows shown each row adds one text.
                if (v.isShown()) texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }

    private ChannelRecyclerAdapter channels() {
        return (ChannelRecyclerAdapter) ((RecyclerView) screen.findViewById(R.id.mChannelListView)).getAdapter();
    }

    private TagRecyclerAdapter tags() {
        return (TagRecyclerAdapter) ((RecyclerView) screen.findViewById(R.id.mTagRecycleView)).getAdapter();
    }

    private SectionRecyclerAdapter sections() {
        return (SectionRecyclerAdapter) ((RecyclerView) screen.findViewById(R.id.mSectionRecycleView)).getAdapter();
    }

    private List<Long> sectionIds() {
        List<Long> ids = new ArrayList<>();
        // Reads the sections straight from the adapter, so ids of cells not laid out are included
        // too.
        for (int i = 0; i < sections().getItemCount(); i++) ids.add(sections().getSection(i).sectionId);
        return ids;
    }

    private View cell(int position) {
        RecyclerView grid = screen.findViewById(R.id.mSectionRecycleView);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        // Null when that position has no laid-out holder, for example before the grid is bound or
        // after it scrolls away.
        return holder == null ? null : holder.itemView;
    }

    private Drawable thumbnail(int position) {
        // Null until the cell exists and its image is set, so waitFor can poll this.
        return cell(position) == null ? null : ((ImageView) cell(position).findViewById(R.id.iv_maintab_item)).getDrawable();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms real sleep plus a main-looper idle, about 10 seconds in all.
        // This lets image loads on other threads finish and post their results before the final
        // assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
