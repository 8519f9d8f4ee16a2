// Stand-in for the player app's ShowPad query service (package com.dorsazo.player), which the browse screen binds.
// It speaks ShowPadMessages over a Messenger: keeps the registered client, answers QUERY_TASKS with the channels,
// tags, sections, extra infos, shop name and logo URL of a data file it reads (stubs/resources/player/), records the
// section ids of each START_PLAY and can push TASK_CHANGED. Bundles cross a Parcel both ways, as between two processes.
// Image paths in the data ("/images/...") are resolved against the system property dorsazo.player.images
// (default http://127.0.0.1, the backend stand-in on port 80 inside the netns).
package com.dorsazo.player.showpad;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ShowPadQueryService extends Service {
    private final List<List<Long>> plays = new ArrayList<>();
    private Messenger client;
    private String dataFile = "player/showpad.json";

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ShowPadMessages.MSG_TO_SERVER_REGIST:
                    client = msg.replyTo;
                    break;
                case ShowPadMessages.MSG_TO_SERVER_UNREGIST:
                    client = null;
                    break;
                case ShowPadMessages.MSG_TO_SERVER_QUERY_TASKS:
                    send(ShowPadMessages.MSG_TO_CLIENT_QUERY_TASKS_RST);
                    break;
                case ShowPadMessages.MSG_TO_SERVER_START_PLAY: {
                    Bundle b = acrossProcess((Bundle) msg.obj);
                    b.setClassLoader(SectionInfo.class.getClassLoader());
                    List<Long> ids = new ArrayList<>();
                    for (SectionInfo section : b.<SectionInfo>getParcelableArrayList(ShowPadMessages.EXTRA_TASKS)) {
                        ids.add(section.sectionId);
                    }
                    plays.add(ids);
                    break;
                }
                default:
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /** The section ids of each START_PLAY received, in order. */
    public List<List<Long>> plays() {
        return plays;
    }

    /** Answers from another data file (a class path resource) from now on. */
    public void useData(String dataFile) {
        this.dataFile = dataFile;
    }

    /** Pushes the tasks of the data file to the registered client as TASK_CHANGED. */
    public void pushTaskChanged() {
        send(ShowPadMessages.MSG_TO_CLIENT_TASK_CHANGED);
    }

    private void send(int what) {
        if (client == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, what, acrossProcess(readTasks())));
        } catch (RemoteException | IOException | JSONException e) {
            throw new IllegalStateException("ShowPad stand-in cannot answer from " + dataFile, e);
        }
    }

    private Bundle readTasks() throws IOException, JSONException {
        InputStream in = getClass().getClassLoader().getResourceAsStream(dataFile);
        if (in == null) throw new IOException("no data file " + dataFile);
        byte[] bytes = in.readAllBytes();
        in.close();
        JSONObject data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        Bundle b = new Bundle();
        b.putParcelableArrayList(ShowPadMessages.EXTRA_TASKS, tasks(data.optJSONArray("channels"), "tags"));
        ArrayList<ExtraSectionInfo> extras = new ArrayList<>();
        JSONArray extra = data.optJSONArray("extra");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            extras.add(extraInfo(extra.getJSONObject(i)));
        }
        b.putParcelableArrayList(ShowPadMessages.EXTRA_EXTRA_INFO, extras);
        b.putString(ShowPadMessages.EXTRA_SHOP_NAME, data.optString("shop_name", null));
        b.putString(ShowPadMessages.EXTRA_SHOP_LOGO, url(data.optString("shop_logo", null)));
        return b;
    }

    /** Channels (with "tags") or tags (with "sections"); a missing list stays null. */
    private ArrayList<TaskInfo> tasks(JSONArray array, String childKey) throws JSONException {
        ArrayList<TaskInfo> tasks = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            TaskInfo task = new TaskInfo();
            task.taskId = o.getLong("id");
            task.taskName = o.getString("name");
            if (o.has("tags")) task.subTasks = tasks(o.getJSONArray("tags"), "sections");
            if (o.has("sections")) {
                task.sectionInfos = new ArrayList<>();
                JSONArray sections = o.getJSONArray("sections");
                for (int j = 0; j < sections.length(); j++) {
                    JSONObject s = sections.getJSONObject(j);
                    SectionInfo section = new SectionInfo();
                    section.sectionId = s.getLong("id");
                    section.thumb = url(s.optString("thumb", null));
                    section.duration = s.optLong("duration");
                    task.sectionInfos.add(section);
                }
            }
            tasks.add(task);
        }
        return tasks;
    }

    /** ExtraSectionInfo is built only from its wire form, a Bundle of its keys. */
    private static ExtraSectionInfo extraInfo(JSONObject o) {
        Bundle b = new Bundle();
        b.putLong("SECTION_ID", o.optLong("section_id"));
        b.putInt("TYPE", o.optInt("type"));
        b.putString("VIDEO_URL", o.optString("video_url", null));
        b.putBoolean("IS_STREAM", o.optBoolean("is_stream"));
        b.putString("NAME", o.optString("name", null));
        Parcel p = Parcel.obtain();
        try {
            p.writeBundle(b);
            p.setDataPosition(0);
            return ExtraSectionInfo.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    private static String url(String path) {
        if (path == null || !path.startsWith("/")) return path;
        return System.getProperty("dorsazo.player.images", "http://127.0.0.1") + path;
    }

    /** What the other process receives: the bundle written to a parcel and read back, its items not yet unparcelled. */
    private static Bundle acrossProcess(Bundle b) {
        if (b == null) return null;
        Parcel p = Parcel.obtain();
        try {
            p.writeBundle(b);
            p.setDataPosition(0);
            return p.readBundle();
        } finally {
            p.recycle();
        }
    }
}
