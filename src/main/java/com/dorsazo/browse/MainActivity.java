/*
 * Shows an on-demand browser driven by the remote: a channel list, and for the chosen channel a
 * tag list beside a section grid. ShowPadClient is built in onResume, queries tasks once
 * connected, and the queried or changed lists are copied into channelTasks, from which
 * restoreSelection reselects the channel, tag and section ids kept in DorsazoApp. Key presses move
 * the selection according to currentMode. Enter or a PlaybackController timeout passes sections to
 * startPlay and closes the page, except when entering a channel. onPause tears the client down
 * again.
 */
package com.dorsazo.browse;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.collection.LongSparseArray;

import com.dorsazo.browse.adapter.ChannelRecyclerAdapter;
import com.dorsazo.browse.adapter.SectionRecyclerAdapter;
import com.dorsazo.browse.adapter.TagRecyclerAdapter;
import com.dorsazo.browse.util.AppLog;
import com.dorsazo.browse.util.PlaybackController;
import com.dorsazo.player.showpad.ExtraSectionInfo;
import com.dorsazo.player.showpad.SectionInfo;
import com.dorsazo.player.showpad.ShowPadClient;
import com.dorsazo.player.showpad.ShowPadMessages;
import com.dorsazo.player.showpad.TaskInfo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements ShowPadClient.Callback, PlaybackController.Listener {
    // 当前焦点所在区域：标签、节目、频道
    private static final int MODE_TAGS = 336;
    private static final int MODE_CONTENT = 352;
    private static final int MODE_CHANNELS = 368;

    private PlaybackController presenter;
    private ShowPadClient showPadClient;

    private TextView shopNameView, channelNameView;
    private CircleImageView shopLogoView;
    private RecyclerView tagRecyclerView, sectionRecyclerView, channelRecyclerView;

    private ChannelRecyclerAdapter channelAdapter;
    private TagRecyclerAdapter tagAdapter;
    private SectionRecyclerAdapter sectionAdapter;

    /**
     * Holds the latest full channel list; it is cleared and refilled in place, so the adapter and
     * the restore and back-key searches all read the same list.
     */
    private ArrayList<TaskInfo> channelTasks = new ArrayList<>();


    /**
     * Rows moved by one down press in the tag list; the up press always moves exactly one.
     */
    private int tagStep = 1;
    /**
     * Column count of the section grid, also used as the up/down step and for the left/right row
     * limits in dispatchKeyEvent.
     */
    private int gridColumns = 2;
    private RelativeLayout channelLayout;
    private LinearLayout tagLayout;
    private ImageView tagTipImageView;

    /**
     * The page starts in tag mode until restoreSelection or a key press picks the real panel.
     */
    private int currentMode = MODE_TAGS;

    private String shopName, logoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // openFlag 为 1 时重置上次的选中记录
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1; only OPEN_BY_MENU clears the remembered ids, so any other
            // launch tries to restore the last selection.
            int flag = intent.getIntExtra(ShowPadMessages.KEY_OPEN_FLAG, -1);
            if (ShowPadMessages.OPEN_BY_MENU == flag) {
                DorsazoApp.channelTaskId = -1;
                DorsazoApp.sectionId = -1;
                DorsazoApp.subTaskId = -1;
            }
        }

        // The layout must be set before initViews looks up views, and the adapters must exist
        // before initViews attaches them to their lists.
        setContentView(R.layout.main_layout);
        initPresenterAndAdapters();
        initViews();
    }

    /**
     * Plays a staggered slide-in over the channel rows, only while the channel panel is visible;
     * the delay is a fraction of the duration, so each row starts 0.18 × 300 = 54 ms after the one
     * before.
     */
    private void animateChannelListIn() {
        if(channelLayout.getVisibility() == View.VISIBLE) {
            final Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_in_right);
            animation.setDuration(300);
            final LayoutAnimationController cot = new LayoutAnimationController(animation);
            //控制显示的顺序
            cot.setOrder(LayoutAnimationController.ORDER_NORMAL);
            //各个动画播放的时间差(显示的速度)
            cot.setDelay(0.18f);
            channelRecyclerView.setLayoutAnimation(cot);
            channelRecyclerView.startLayoutAnimation();
        }
    }

    /**
     * Swaps from the channel panel to the tag panel; when the channel panel is already hidden it
     * returns early, so the slide and tip animations are not replayed.
     */
    private void showTagPanel() {
        if(channelLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        channelLayout.setVisibility(View.INVISIBLE);
        tagLayout.setVisibility(View.VISIBLE);
        Animation tagAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        tagAnimation.setDuration(200);
        tagLayout.startAnimation(tagAnimation);
        animateTagTip(true);
    }

    /**
     * Acts on the panel named by currentMode; entering a channel returns without closing, while
     * starting playback from tags or content breaks out to finish().
     */
    private void onEnterPressed() {
        switch (currentMode) {
            case MODE_CHANNELS: {
                int pos = channelAdapter.getSelectedPosition();

                Log.d(TAG, "[KEYCODE_ENTER]called FOR CHANNEL " + " pos = [" + pos + "]");
                TaskInfo channel = channelAdapter.getTask(pos);

                // A channel with no sub tasks only empties the tag list; the channel panel stays
                // up and currentMode stays MODE_CHANNELS.
                if (channel.subTasks != null && channel.subTasks.size() > 0) {
                    showTagPanel();
                    currentMode = MODE_TAGS;

                    // The grid is filled from the first tag so it matches tag 0, which is selected
                    // just below.
                    ArrayList<SectionInfo> sectionInfos = channel.subTasks.get(0).sectionInfos;
                    if (sectionInfos != null && sectionInfos.size() > 0)
                        sectionAdapter.setSections(sectionInfos);
                    else
                        sectionAdapter.setSections(new ArrayList<SectionInfo>());

                    tagAdapter.setTasks(channel.subTasks);
                    tagAdapter.restoreSelection(0);

                    showChannelName(channel.taskName);
                } else {
                    tagAdapter.setTasks(new ArrayList<TaskInfo>());
                }
                // 进入频道时不关闭页面
                return;
            }

            case MODE_TAGS: {
                int tagPos = tagAdapter.getSelectedPosition();
                Log.d(TAG, "[KEYCODE_ENTER] FOR TAG " + " pos = [" + tagPos + "]");

                List<TaskInfo> tagTasks = tagAdapter.getTasks();

                ArrayList<SectionInfo> highlightSections = new ArrayList<>();
                // Plays from the selected tag to the end of the list: with four tags and tag 1
                // selected, the sections of tags 1, 2 and 3 are joined in that order; tags whose
                // sections are null add nothing.
                for (int i = tagPos; i < tagTasks.size(); i++) {
                    if (tagTasks.get(i).sectionInfos != null)
                        highlightSections.addAll(tagTasks.get(i).sectionInfos);
                }

                try {
                    showPadClient.startPlay(highlightSections);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Clears the remembered ids so the next open starts with nothing selected; the
                // content branch below leaves them as they are.
                DorsazoApp.channelTaskId = -1;
                DorsazoApp.sectionId = -1;
                DorsazoApp.subTaskId = -1;
                break;
            }

            case MODE_CONTENT: {
                int pos = sectionAdapter.getSelectedPosition();

                SectionInfo sectionInfo = sectionAdapter.getSection(pos);

                Log.d(TAG, "[KEYCODE_ENTER]called FOR CONTENT " + "  sectionID:" + sectionInfo.sectionId);

                // A single picked section is wrapped in a one-item list because startPlay takes a
                // list.
                ArrayList<SectionInfo> infos = new ArrayList<>();
                infos.add(sectionInfo);
                try {
                    showPadClient.startPlay(infos);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            }

            default:
                return;
        }
        finish();
    }

    private void initPresenterAndAdapters() {
        presenter = PlaybackController.getInstance();
        presenter.addListener(this);

        channelAdapter = new ChannelRecyclerAdapter(getApplicationContext());
        tagAdapter = new TagRecyclerAdapter(this);
        sectionAdapter = new SectionRecyclerAdapter(this, isLandscape());
    }

    private void initViews() {
        channelLayout = (RelativeLayout) findViewById(R.id.channel_linearlayout);
        tagTipImageView = (ImageView) findViewById(R.id.mTagTipImageView);
        tagLayout = (LinearLayout) findViewById(R.id.tag_parent_layout);

        shopNameView = (TextView) findViewById(R.id.textview_shop_name);
        channelNameView = (TextView) findViewById(R.id.mCurrentSelectChannelTextView);
        shopLogoView = (CircleImageView) findViewById(R.id.shop_logo_circle_imageview);

        channelRecyclerView = (RecyclerView) findViewById(R.id.mChannelListView);
        LinearLayoutManager channelLayoutManager = new LinearLayoutManager(this);
        channelLayoutManager.setOrientation(RecyclerView.VERTICAL);

        channelRecyclerView.setLayoutManager(channelLayoutManager);
        channelRecyclerView.setItemAnimator(new DefaultItemAnimator());
        channelRecyclerView.setAdapter(channelAdapter);

        RelativeLayout tagLeftLayout = (RelativeLayout) findViewById(R.id.tag_left_layout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tagLeftLayout.getLayoutParams();
        // In landscape the left column of the tag panel is collapsed to zero width; in portrait it
        // takes the x105 dimension.
        params.width = isLandscape() ? 0 : getResources().getDimensionPixelOffset(R.dimen.x105);
        tagLeftLayout.setLayoutParams(params);

        tagRecyclerView = (RecyclerView) findViewById(R.id.mTagRecycleView);
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this);
        recyclerLayoutManager.setOrientation(RecyclerView.VERTICAL);

        tagRecyclerView.setLayoutManager(recyclerLayoutManager);
        tagRecyclerView.setItemAnimator(new DefaultItemAnimator());
        tagRecyclerView.setAdapter(tagAdapter);

        sectionRecyclerView = (RecyclerView) findViewById(R.id.mSectionRecycleView);
        // A grid with gridColumns columns, so item i sits at row i / gridColumns and column i %
        // gridColumns, which the key handling relies on.
        GridLayoutManager sectionLayoutManager = new GridLayoutManager(this, gridColumns);

        sectionRecyclerView.setLayoutManager(sectionLayoutManager);
        sectionRecyclerView.setItemAnimator(new DefaultItemAnimator());//设置item的增加和删除动画效果
        sectionRecyclerView.setAdapter(sectionAdapter);
    }

    /**
     * Compares the current display size in pixels; a square display counts as portrait.
     */
    private boolean isLandscape() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (dm.widthPixels > dm.heightPixels) {
            return true;
        } else return false;
    }

    /**
     * Looks up the remembered channel, tag and section ids in channelTasks, each search running
     * only if the one before matched, so a tag is searched only inside the found channel and a
     * section only inside the found tag. Positions stay -1 when nothing matches. keepPanel true
     * refreshes whichever panel is visible; false picks the panel from the match.
     */
    private void restoreSelection(boolean keepPanel) {
        AppLog.log("demand", "%s~ older operating, currentChannelTask:%d, currentSubTagTask:%d,currentSectionID:%d",
                TAG, DorsazoApp.channelTaskId, DorsazoApp.subTaskId, DorsazoApp.sectionId);

        int olderSectionPos = -1;
        int olderTagSelectPos = -1;
        int olderChannelSelectPos = -1;

        TaskInfo olderChannelTask = null;
        TaskInfo olderSubTagTask = null;

        if (DorsazoApp.channelTaskId >= 0) {
            for (int i = 0; i < channelTasks.size(); i++) {
                TaskInfo temp = channelTasks.get(i);
                if (DorsazoApp.channelTaskId == temp.taskId) {
                    olderChannelTask = temp;
                    olderChannelSelectPos = i;
                    break;
                }
            }
        }

        // A tag match requires a channel match, so a non-null olderSubTagTask always comes with a
        // non-null olderChannelTask, which tagMode and tagLayoutMode depend on.
        if (DorsazoApp.subTaskId >= 0 && olderChannelTask != null && olderChannelTask.subTasks != null) {
            ArrayList<TaskInfo> subTasks = olderChannelTask.subTasks;
            for (int i = 0; i < subTasks.size(); i++) {
                TaskInfo subTemp = subTasks.get(i);
                if (subTemp.taskId == DorsazoApp.subTaskId) {
                    olderSubTagTask = subTemp;
                    olderTagSelectPos = i;
                    break;
                }
            }
        }

        if (DorsazoApp.sectionId >= 0 && olderSubTagTask != null && olderSubTagTask.sectionInfos != null) {
            ArrayList<SectionInfo> sections = olderSubTagTask.sectionInfos;

            for (int j = 0; j < sections.size(); j++) {
                if (sections.get(j).sectionId == DorsazoApp.sectionId) {
                    olderSectionPos = j;
                    break;
                }
            }
        }
        AppLog.log("demand", "%s~ older match after olderSectionPos:%d, olderTagSelectPos:%d,olderChannelSelectPos:%d",
                TAG, olderSectionPos, olderTagSelectPos, olderChannelSelectPos);

        // On a task update the visible panel is refreshed in place and the panels are not
        // switched. The tag panel is refreshed only while its tag is still in the list.
        if (keepPanel) {
            // The channel panel is refreshed regardless of matches; the tag panel only when its
            // tag was still found, otherwise it is left untouched.
            if (channelLayout.getVisibility() == View.VISIBLE) {
                channelMode(olderChannelSelectPos);
            } else if (tagLayout.getVisibility() == View.VISIBLE && olderSubTagTask != null) {
                tagMode(olderChannelTask, olderSubTagTask, olderTagSelectPos, olderSectionPos);
            }
        } else {
            // Example: the channel is found at position 2 but its tag id is gone, so the tag
            // position is -1 and the channel panel opens with row 2 selected.
            if (olderTagSelectPos < 0) {
                channelLayoutMode(olderChannelSelectPos);
            } else {
                tagLayoutMode(olderChannelTask, olderSubTagTask, olderTagSelectPos, olderSectionPos);
            }
        }
    }

    /**
     * Refreshes the channel list without changing visibility or currentMode.
     */
    private void channelMode(int olderChannelSelectPos) {
        channelAdapter.setTasks(channelTasks);
        // Only positions above 0 are pushed; 0 and -1 leave the adapter's current selection as it
        // is.
        if (olderChannelSelectPos > 0) {
            channelAdapter.setSelectedPosition(olderChannelSelectPos);
        }
    }

    /**
     * Refreshes the tag panel contents in place, without changing visibility or currentMode;
     * callers pass both tasks non-null.
     */
    private void tagMode(TaskInfo olderChannelTask, TaskInfo olderSubTagTask, int olderTagSelectPos, int olderSectionPos) {
        tagAdapter.setTasks(olderChannelTask.subTasks);
        showChannelName(olderChannelTask.taskName);

        tagAdapter.selectTag(olderTagSelectPos);
        ArrayList<SectionInfo> sections = olderSubTagTask.sectionInfos;

        // A found section position implies the section list was non-null, because the search runs
        // only over a non-null list.
        if (olderSectionPos >= 0) {
            sectionAdapter.setSections(sections);
            sectionAdapter.setSelectedPosition(olderSectionPos);
            sectionRecyclerView.scrollToPosition(olderSectionPos);
        } else if (sections != null && !sections.isEmpty()) {
            sectionAdapter.setSections(sections);
        } else {
            sectionAdapter.setSections(new ArrayList<>());
        }
    }

    /**
     * Shows the channel panel, moves focus to channels, reloads the list and replays the row
     * slide-in, which needs the panel visible first.
     */
    private void channelLayoutMode(int olderChannelSelectPos) {
        tagLayout.setVisibility(View.INVISIBLE);
        channelLayout.setVisibility(View.VISIBLE);
        currentMode = MODE_CHANNELS;

        channelAdapter.setTasks(channelTasks);
        if (olderChannelSelectPos > 0)
            channelAdapter.setSelectedPosition(olderChannelSelectPos);
        animateChannelListIn();
    }

    /**
     * Called only with a tag position of 0 or more, so both tasks are non-null. A found section
     * puts focus in the grid on that item; otherwise focus stays on the tag list.
     */
    private void tagLayoutMode(TaskInfo olderChannelTask, TaskInfo olderSubTagTask, int olderTagSelectPos, int olderSectionPos) {
        channelLayout.setVisibility(View.INVISIBLE);
        tagLayout.setVisibility(View.VISIBLE);

        tagAdapter.setTasks(olderChannelTask.subTasks);
        showChannelName(olderChannelTask.taskName);

        tagAdapter.selectTag(olderTagSelectPos);
        ArrayList<SectionInfo> sections = olderSubTagTask.sectionInfos;

        if (olderSectionPos >= 0) {
            currentMode = MODE_CONTENT;

            sectionAdapter.setSections(sections);
            sectionAdapter.setSelectedPosition(olderSectionPos);
            sectionRecyclerView.scrollToPosition(olderSectionPos);
        } else {
            currentMode = MODE_TAGS;

            if (sections != null && sections.size() > 0) {
                sectionAdapter.setSections(sections);
            } else {
                sectionAdapter.setSections(new ArrayList<>());
            }
        }
    }

    /**
     * Colors the first two characters with blue_select and from index 3 to the end white; span
     * ends are exclusive, so for a five-character name characters 0–1 and 3–4 get a color. Names
     * of two characters or fewer are set plain, and empty or null names leave the view unchanged.
     */
    private void showChannelName(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (name.length() > 2) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(name);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_select)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置前两个字的颜色
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.WHITE), 3, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置指定位置字体的颜色
            channelNameView.setText(spannableStringBuilder);
        } else {
            channelNameView.setText(name);
        }
    }

    /**
     * Updates the shop name and logo only while the channel panel is visible; an empty shop name
     * falls back to a fixed text, and an empty logo URL leaves the image as it is.
     */
    private void showShopInfo() {
        if(channelLayout.getVisibility() == View.VISIBLE) {
            shopNameView.setText(!TextUtils.isEmpty(shopName) ? shopName : "美发沙龙");
            if (!TextUtils.isEmpty(logoUrl)) {
                com.bumptech.glide.Glide.with(this)
                        .load(logoUrl)
                        .into(shopLogoView);
            }
        }
    }

    /**
     * The presenter is stopped along with the client, so neither outlives the visible page.
     */
    @Override
    protected void onPause() {
        // The client is dropped here and built again in onResume.
        super.onPause();

        presenter.stop();
        if (showPadClient != null) {
            showPadClient.teardown();
            showPadClient = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh client is taken on each resume and this activity is registered as its callback,
        // which leads to onConnectionChanged and then the task query.
        if (showPadClient == null) {
            showPadClient = ShowPadClient.getInstance(getApplicationContext());
            showPadClient.setup(this);
        }

        // Also called on every key press in dispatchKeyEvent.
        presenter.restart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Balances the addListener call made in initPresenterAndAdapters.
        presenter.removeListener(this);
    }

    /**
     * Hides the tip with a fade-out, or places it above the selected tag and fades it in. The top
     * comes from the adapter's window location minus y45, or when that is null from the list's top
     * minus y35; the right margin is the tag list width.
     */
    private void animateTagTip(boolean show) {
        int animRes;
        if (!show) {
            tagTipImageView.setVisibility(View.INVISIBLE);
            animRes = R.anim.fade_out;
        } else {
            int top = tagRecyclerView.getTop() - getResources().getDimensionPixelOffset(R.dimen.y35);
            int right = tagRecyclerView.getWidth();

            int [] location = tagAdapter.getWindowLocation();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tagTipImageView.getLayoutParams();
            if(location != null) {
                top = location[1] - getResources().getDimensionPixelOffset(R.dimen.y45);
            }
            params.topMargin = top;
            params.rightMargin = right;
            tagTipImageView.setLayoutParams(params);
            tagTipImageView.setVisibility(View.VISIBLE);

            animRes = R.anim.fade_in;
        }

        Animation a = AnimationUtils.loadAnimation(this, animRes);
        tagTipImageView.startAnimation(a);
    }

    /**
     * An update refreshes the visible panel in place without switching panels or reloading shop
     * info; an empty list closes the page.
     */
    @Override
    public void onTaskChanged(List<TaskInfo> tasks, LongSparseArray<ExtraSectionInfo> extraSectionInfoSparseArray, String logoUrl, String shopName) {
        if(tasks == null || tasks.size() == 0) {
            showToast("当前没有点播内容");
            finish();
            return;
        }

        this.logoUrl = logoUrl;
        this.shopName = shopName;

        channelTasks.clear();
        channelTasks.addAll(tasks);
        restoreSelection(true);
    }

    /**
     * The first load picks the panel. showShopInfo runs after restoreSelection because it checks
     * channel panel visibility, which the restore step sets.
     */
    @Override
    public void onTasksQueried(List<TaskInfo> tasks, LongSparseArray<ExtraSectionInfo> extraSectionInfoSparseArray, String logoUrl, String shopName) {
        if(tasks == null || tasks.size() == 0) {
            showToast("当前没有点播内容");
            finish();
            return;
        }

        this.logoUrl = logoUrl;
        this.shopName = shopName;

        channelTasks.clear();
        channelTasks.addAll(tasks);
        restoreSelection(false);

        showShopInfo();
    }

    /**
     * Only key-down events are handled, and each one first calls presenter.restart. Every handled
     * key still reaches super, except a left press that moves focus into the grid.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            presenter.restart();

            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    if (event.hasNoModifiers()) {
                        onEnterPressed();
                    }
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (event.hasNoModifiers()) {
                        if (currentMode == MODE_TAGS) {
                            int tagCount = tagAdapter.getItemCount();
                            int selectedPosition = tagAdapter.getSelectedPosition();
                            // Example: with 5 tags, the 4th selected (position 3) and tagStep 1,
                            // down moves to position 4; from position 4 the target 5 is past the
                            // end, so nothing changes.
                            int shouldChangePosition = selectedPosition + tagStep;
                            if (shouldChangePosition < tagCount) {
                                TaskInfo temp = tagAdapter.getTask(shouldChangePosition);
                                tagAdapter.updateSelection(shouldChangePosition);
                                if (temp.sectionInfos != null && temp.sectionInfos.size() > 0) {
                                    sectionAdapter.setSections(temp.sectionInfos);
                                    animateTagTip(true);
                                } else {
                                    sectionAdapter.setSections(new ArrayList<SectionInfo>());
                                    animateTagTip(true);
                                }
                            }
                        } else if (currentMode == MODE_CHANNELS) {
                            int channelCount = channelAdapter.getItemCount();
                            int currentSelectPos = channelAdapter.getSelectedPosition();
                            int shouldChangePos = currentSelectPos + 1;
                            if (shouldChangePos < channelCount) {
                                channelAdapter.updateSelection(shouldChangePos);
                            }
                        } else if (currentMode == MODE_CONTENT) {
                            int sectionCount = sectionAdapter.getItemCount();
                            int currentSelectPos = sectionAdapter.getSelectedPosition();
                            // Down moves one grid row: with 2 columns and 5 items, position 2 goes
                            // to 4, while from 3 the target 5 is past the end and the selection
                            // stays.
                            int shouldChangePos = currentSelectPos + gridColumns;
                            if (shouldChangePos < sectionCount) {
                                sectionAdapter.updateSelection(shouldChangePos);
                            }
                        }
                    }
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_UP: {
                    if (event.hasNoModifiers()) {
                        if (currentMode == MODE_TAGS) {
                            int currentSelectPos = tagAdapter.getSelectedPosition();
                            int shouldChangePos = currentSelectPos - 1;
                            if (shouldChangePos >= 0) {
                                TaskInfo temp = tagAdapter.getTask(shouldChangePos);
                                tagAdapter.updateSelection(shouldChangePos);
                                if (temp.sectionInfos != null && temp.sectionInfos.size() > 0) {
                                    sectionAdapter.setSections(temp.sectionInfos);
                                    animateTagTip(true);
                                } else {
                                    sectionAdapter.setSections(new ArrayList<SectionInfo>());
                                    animateTagTip(true);
                                }
                            }

                        } else if (currentMode == MODE_CHANNELS) {
                            int currentSelectPos = channelAdapter.getSelectedPosition();
                            int shouldChangePos = currentSelectPos - 1;
                            if (shouldChangePos >= 0) {
                                channelAdapter.updateSelection(shouldChangePos);
                            }
                        } else if (currentMode == MODE_CONTENT) {
                            int currentSelectPos = sectionAdapter.getSelectedPosition();
                            // Up moves one grid row and stops at the top row: with 2 columns,
                            // position 1 would give -1, so it stays.
                            int shouldChangePos = currentSelectPos - gridColumns;
                            if (shouldChangePos >= 0) {
                                sectionAdapter.updateSelection(shouldChangePos);
                            }
                        }
                    }
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (event.hasNoModifiers()) {
                        if (currentMode == MODE_TAGS && sectionAdapter.getItemCount() > 0) {
                            // Moves focus into the grid at item 0; an empty grid takes no focus.
                            // Returning true keeps this event away from the default handling.
                            tagAdapter.highlightTag(tagAdapter.getSelectedPosition());

                            sectionAdapter.updateSelection(0);
                            sectionRecyclerView.scrollToPosition(0);

                            currentMode = MODE_CONTENT;
                            return true;
                        } else if (currentMode == MODE_CONTENT) {
                            int currentSelectPos = sectionAdapter.getSelectedPosition();
                            int shouldChangePos = currentSelectPos - 1;
                            // Left never wraps to the row above: with 2 columns, item 2 starts a
                            // row at 2, so the target 1 is below rowStart and the selection stays.
                            int rowStart = (currentSelectPos / gridColumns) * gridColumns;

                            if (shouldChangePos >= rowStart) {
                                sectionAdapter.updateSelection(shouldChangePos);
                            }
                        }
                    }
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (event.hasNoModifiers()) {
                        if (currentMode == MODE_CONTENT) {
                            int currentSelectPos = sectionAdapter.getSelectedPosition();
                            int shouldChangePos = currentSelectPos + 1;

                            // rowEnd is the last index of the current row, capped by the last
                            // item. With 2 columns and 5 items, at item 4 rowEnd is 5 while
                            // maxIndex is 4, so the target 5 fails both tests and focus returns to
                            // the tag list instead.
                            int rowEnd = (currentSelectPos / gridColumns) * gridColumns + (gridColumns - 1);
                            int maxIndex = sectionAdapter.getItemCount() - 1;
                            if ((rowEnd <= maxIndex && shouldChangePos <= rowEnd) || (rowEnd > maxIndex && shouldChangePos <= maxIndex)) {
                                sectionAdapter.updateSelection(shouldChangePos);
                            } else {
                                currentMode = MODE_TAGS;
                                int selectedTagPos = tagAdapter.getSelectedPosition();

                                // Focus goes back to the selected tag and the grid item that had
                                // it is reset.
                                tagAdapter.focusTag(selectedTagPos);
                                sectionAdapter.resetItem(currentSelectPos);
                            }
                        }
                    }
                    break;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * In tag mode a timeout plays from the selected tag to the end, as enter does; in every mode
     * it clears the remembered ids and closes the page.
     */
    @Override
    public void onTimeout() {
        if (MODE_TAGS == currentMode) {
            int tagPos = tagAdapter.getSelectedPosition();
            Log.d(TAG, "Time Out FOR TAG " + " pos = [" + tagPos + "]");

            List<TaskInfo> tagTasks = tagAdapter.getTasks();

            ArrayList<SectionInfo> highlightSections = new ArrayList<>();
            for (int i = tagPos; i < tagTasks.size(); i++) {
                if (tagTasks.get(i).sectionInfos != null)
                    highlightSections.addAll(tagTasks.get(i).sectionInfos);
            }

            try {
                showPadClient.startPlay(highlightSections);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        DorsazoApp.channelTaskId = -1;
        DorsazoApp.sectionId = -1;
        DorsazoApp.subTaskId = -1;
        finish();
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        if(isConnected) {
            try {
                showPadClient.queryTasks();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back only returns to channels while the tag panel is showing and the channel panel
            // is hidden.
            if (tagLayout.getVisibility() == View.VISIBLE && channelLayout.getVisibility() == View.INVISIBLE) {
                tagLayout.setVisibility(View.INVISIBLE);
                channelLayout.setVisibility(View.VISIBLE);

                currentMode = MODE_CHANNELS;
                sectionAdapter.clearSelection();
                animateTagTip(false);

                // The key is consumed only when a channel id is remembered; otherwise the panels
                // have already switched and the event still goes on to super.
                if (DorsazoApp.channelTaskId >= 0) {
                    // Defaults to 0 when the id is not in the list, and 0 is not pushed to the
                    // adapter below.
                    int olderChannelSelectPos = 0;
                    for (int i = 0; i < channelTasks.size(); i++) {
                        TaskInfo temp = channelTasks.get(i);
                        if (DorsazoApp.channelTaskId == temp.taskId) {
                            olderChannelSelectPos = i;
                            break;
                        }
                    }

                    channelAdapter.setTasks(channelTasks);
                    if (olderChannelSelectPos > 0)
                        channelAdapter.setSelectedPosition(olderChannelSelectPos);
                    showShopInfo();
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
