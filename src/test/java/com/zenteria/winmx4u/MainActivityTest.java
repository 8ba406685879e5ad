/*
 * Tests MainActivity under Robolectric against a local HttpServer gateway whose replies are
 * scripted per action and whose handler records every JSON request body. Setup publishes the
 * server's URL in the winmx4u.gateway system property, and teardown clears it. Tests find widgets
 * by child position under the content root, click them, then pump the main looper with await until
 * the status row shows an expected text. Assertions then read the recorded bodies through sent.
 * Teardown stops the activity's network executor through reflection before stopping the server.
 */
package com.zenteria.winmx4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Drives the real screen against a scripted gateway on 127.0.0.1 that records each request body. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Written by the server's handler thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** Replies by action ("send" for a poll that carries messages), taken in turn; the last one repeats. A reply that is not JSON is an HTTP status. */
    private final Map<String, Queue<String>> replies = new ConcurrentHashMap<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private ViewGroup root;

    /**
     * Join answers s1 then s2, so a test with two sessions can tell their leave requests apart.
     * Poll answers one joined event, then empty event lists from then on.
     */
    @Before public void startGateway() throws Exception {
        script("rooms", "{\"rooms\":[{\"id\":\"1\",\"name\":\"Lobby\",\"users\":12}]}");
        script("channels", "{\"channels\":[{\"id\":\"c1\",\"name\":\"Help\"}]}");
        script("join", "{\"id\":\"s1\"}", "{\"id\":\"s2\"}");
        script("poll", "{\"events\":[{\"kind\":\"joined\"}]}", "{\"events\":[]}");
        script("send", "{\"events\":[]}");
        script("leave", "{}");
        // Port 0 lets the system pick a free port, which is read back when the property is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            JSONObject body;
            // The \A delimiter makes the whole body one token. An empty body makes next() throw,
            // and that is rethrown unchecked.
            try { body = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()); } catch (Exception e) { throw new RuntimeException(e); }
            requests.add(body);
            // Any body carrying messages is answered from the send queue whatever its action, so a
            // poll that delivers text can fail on its own. An action with no script gives a null
            // queue here.
            Queue<String> queue = replies.get(body.has("messages") ? "send" : body.optString("action"));
            // Join scripted as s1,s2: the first request polls s1 and leaves one entry, and every
            // later join peeks s2.
            String reply = queue.size() > 1 ? queue.poll() : queue.peek(); boolean json = reply.startsWith("{");
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            // A reply such as 500 becomes that status, and -1 declares no body. JSON goes out as
            // 200 with its exact byte length.
            exchange.sendResponseHeaders(json ? 200 : Integer.parseInt(reply), json ? data.length : -1);
            // Closing the stream ends the exchange even when nothing is written.
            try (OutputStream out = exchange.getResponseBody()) { if (json) out.write(data); }
        });
        server.start();
        // The context at / catches the /gateway path too.
        System.setProperty("winmx4u.gateway", "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway");
    }

    /** Ends the screen's network thread first, so a poll it still has scheduled cannot reach the next test's gateway. */
    @After public void stopGateway() throws Exception {
        // Null when the test never reached start, leaving no executor to stop.
        if (controller != null) {
            Field field = MainActivity.class.getDeclaredField("network"); field.setAccessible(true);
            // Waits up to ten seconds for the running task to finish after the interrupt.
            ExecutorService network = (ExecutorService) field.get(controller.get()); network.shutdownNow(); network.awaitTermination(10, TimeUnit.SECONDS);
        }
        server.stop(0); System.clearProperty("winmx4u.gateway");
    }

    /**
     * Replaces the whole queue for that action, so tests may call it mid-test to change later
     * replies.
     */
    private void script(String action, String... answers) {
        Queue<String> queue = new ConcurrentLinkedQueue<>(); for (String answer : answers) queue.add(answer); replies.put(action, queue);
    }

    /**
     * Matches on action only, so polls that carry messages still count as poll.
     */
    private List<JSONObject> sent(String action) {
        List<JSONObject> found = new ArrayList<>(); for (JSONObject body : requests) if (body.optString("action").equals(action)) found.add(body); return found;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Each pass runs the main-thread tasks posted so far, then rechecks. Between passes it
        // sleeps 20 ms so the network thread can progress.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle(); if (done.call()) return;
        }
        throw new AssertionError("timed out");
    }

    /** Rows as onCreate adds them: title, name, channels, actions, status, transcript, composer. */
    private TextView view(int row, int... index) { return (TextView) (index.length == 0 ? root.getChildAt(row) : ((ViewGroup) root.getChildAt(row)).getChildAt(index[0])); }
    private String status() { return view(4).getText().toString(); }
    private EditText nick() { return (EditText) view(1); }
    private EditText draft() { return (EditText) view(6, 0); }
    /**
     * The transcript row holds one container, and the lines are that container's children.
     */
    private ViewGroup transcript() { return (ViewGroup) ((ViewGroup) root.getChildAt(5)).getChildAt(0); }
    private List<String> channels() {
        Spinner list = (Spinner) root.getChildAt(2); List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) labels.add((String) list.getItemAtPosition(i)); return labels;
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The layout set by onCreate is the first child of the content frame.
        root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        await(() -> status().equals("Choose a channel and join."));
    }

    /**
     * Child 1 of the actions row is the join button.
     */
    private void join() throws Exception { nick().setText("alice"); view(3, 1).performClick(); await(() -> status().equals("Connected.")); }

    @Test public void startShowsTitleRestoresNameAndLoadsChannels() throws Exception {
        // A throwaway activity writes the saved name before the real one starts, since both
        // instances share this activity's preferences.
        Robolectric.buildActivity(MainActivity.class).get().getPreferences(Activity.MODE_PRIVATE).edit().putString("name", "alice").commit();
        start();
        assertEquals("WinMx4u Mobile", view(0).getText().toString());
        assertEquals("alice", nick().getText().toString());
        // The package's launch intent must resolve to this activity.
        assertEquals(MainActivity.class.getName(), controller.get().getPackageManager().getLaunchIntentForPackage("com.zenteria.winmx4u").getComponent().getClassName());
    }

    @Test public void channelsMergeByIdShowUsersAndAskAgainWhilePending() throws Exception {
        // Id c1 arrives from both lists: Help from channels replaces Old from rooms, and Lobby
        // shows its user count as Lobby · 12.
        script("rooms", "{\"rooms\":[{\"id\":\"1\",\"name\":\"Lobby\",\"users\":12},{\"id\":\"c1\",\"name\":\"Old\"}]}");
        // pending true makes the screen ask for channels again, and the second answer adds
        // Trading, giving two requests.
        script("channels", "{\"channels\":[{\"id\":\"c1\",\"name\":\"Help\"}],\"pending\":true}", "{\"channels\":[{\"id\":\"c2\",\"name\":\"Trading\"}]}");
        start();
        assertEquals(2, sent("channels").size());
        assertEquals("[Lobby · 12, Help, Trading]", channels().toString());
    }

    @Test public void failedLoadsKeepTheEarlierList() throws Exception {
        // Grows the body past 512 KiB, 16 characters per pass, so it exceeds the gateway's size
        // limit.
        StringBuilder large = new StringBuilder("{\"rooms\":[],\"pad\":\""); while (large.length() <= 512 * 1024) large.append("0123456789abcdef");
        // Rooms answers Lobby at start, 500 on the first reload, then the oversized body on the
        // second.
        script("rooms", "{\"rooms\":[{\"id\":\"1\",\"name\":\"Lobby\"}]}", "500", large + "\"}");
        start();
        view(3, 0).performClick(); await(() -> status().equals("Could not load channels: Room gateway returned HTTP 500."));
        view(3, 0).performClick(); await(() -> status().equals("Could not load channels: Gateway response was too large."));
        // Neither failed reload changes the list built at start.
        assertEquals("[Lobby, Help]", channels().toString());
    }

    @Test public void joinChecksTheNameThenConnects() throws Exception {
        start();
        // The space makes the name invalid, so no join is sent.
        nick().setText("no spaces"); view(3, 1).performClick();
        assertEquals("Use letters, numbers or underscores.", nick().getError().toString());
        assertTrue(sent("join").isEmpty());
        // Surrounding spaces are trimmed before saving and joining.
        nick().setText(" alice "); view(3, 1).performClick();
        assertEquals("Joining Lobby · 12…", status());
        assertEquals("alice", controller.get().getPreferences(Activity.MODE_PRIVATE).getString("name", null));
        // The composer stays off until the session reports connected.
        assertFalse(draft().isEnabled());
        await(() -> status().equals("Connected."));
        assertEquals("{\"room\":\"1\",\"name\":\"alice\",\"action\":\"join\"}", sent("join").get(0).toString());
        assertTrue(draft().isEnabled() && view(6, 1).isEnabled());
    }

    @Test public void roomEventsAppendLinesUntilClosed() throws Exception {
        // The third poll reports closed, ending the session after two text lines.
        script("poll", "{\"events\":[{\"kind\":\"joined\"},{\"text\":\"bob: hi\"}]}", "{\"events\":[{\"text\":\"bob left\"}]}", "{\"events\":[],\"closed\":true}");
        start(); join();
        await(() -> status().equals("Disconnected."));
        // Child 1 is the second text line, so the joined event adds no line.
        assertEquals("bob left", ((TextView) transcript().getChildAt(1)).getText().toString());
        assertTrue(view(3, 1).isEnabled());
    }

    @Test public void sendDeliversPublicMessagesOnly() throws Exception {
        start(); join();
        // An empty draft sends nothing, as the single-send count below confirms.
        view(6, 1).performClick();
        draft().setText("/msg bob hi"); view(6, 1).performClick();
        assertEquals("This field sends public room messages.", draft().getError().toString());
        draft().setText("hello"); view(6, 1).performClick();
        await(() -> draft().getText().length() == 0);
        // Text travels as a messages array on a poll request.
        List<JSONObject> polls = sent("poll"); assertEquals("[\"hello\"]", polls.get(polls.size() - 1).getJSONArray("messages").toString());
        int sends = 0; for (JSONObject poll : polls) if (poll.has("messages")) sends++; assertEquals(1, sends);
        // A failed delivery reports its status and ends the session with a leave request.
        script("send", "500"); draft().setText("again"); view(6, 1).performClick();
        await(() -> status().equals("Delivery unconfirmed. Room gateway returned HTTP 500."));
        await(() -> sent("leave").size() == 1);
    }

    @Test public void leaveAndClosingTheScreenEndTheSession() throws Exception {
        start(); join();
        view(3, 2).performClick();
        assertEquals("Disconnected.", status());
        script("poll", "{\"events\":[{\"kind\":\"joined\"}]}"); // the first session's last poll may still come
        // Destroying the screen while the second session is connected must also send leave.
        join(); controller.destroy();
        await(() -> sent("leave").size() == 2);
        // Leave ids follow the order the joins were answered.
        assertEquals("s1", sent("leave").get(0).getString("id")); assertEquals("s2", sent("leave").get(1).getString("id"));
    }
}
