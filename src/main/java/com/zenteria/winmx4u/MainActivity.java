/*
 * Runs an Android screen that loads a list of chat rooms from one JSON-over-HTTP gateway, joins a
 * chosen room under a screen name, shows incoming events and sends public room messages. All
 * network work runs on one background thread, and results are handed back to the UI thread, which
 * alone reads and writes the state fields. Each join or reset bumps a generation number. Every
 * callback compares the number it captured against the current one and drops its result if they
 * differ, so replies that arrive after a leave or failure never touch the screen. Polling chains
 * itself: an ordinary poll reply schedules the next poll, while a send is a single extra poll that
 * carries one message.
 */
package com.zenteria.winmx4u;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Accessible WinMX reader/sender. */
public final class MainActivity extends Activity {
    /**
     * Every action is a POST to this one endpoint, told apart only by the "action" field that
     * request adds to the body.
     */
    private static final String GATEWAY = "https://www.chat.example/webchat/gateway-api.php";
    /**
     * A single worker means gateway requests run one after another and never overlap; onDestroy
     * shuts it down so no new work is accepted.
     */
    private final ScheduledExecutorService network = Executors.newSingleThreadScheduledExecutor();
    private final List<Room> rooms = new ArrayList<>();
    private EditText nick, draft; private Spinner list; private ArrayAdapter<String> roomAdapter;
    private Button refresh, join, leave, send; private TextView status; private LinearLayout transcript;
    /**
     * session is non-null only after a join reply is accepted; pendingJoin covers the time between
     * the Join tap and that reply; joined becomes true on a "joined" event; sendPending covers a
     * message poll in flight; stopped is set once in onDestroy.
     */
    private ScrollView scroll; private String session; private int generation; private boolean refreshing, pendingJoin, joined, sendPending, stopped;

    private ArrayAdapter<String> makeAdapter() {
        return new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Converts 12 density-independent pixels to raw pixels, e.g. 24 px at density 2.0.
        int pad = (int) (getResources().getDisplayMetrics().density * 12.0F); root.setPadding(pad, pad, pad, pad);
        // Keep the controls out of the system bars.
        root.setOnApplyWindowInsetsListener((v, in) -> {
            // The insets are returned unconsumed after the bars' sizes are added to the base
            // padding.
            v.setPadding(in.getSystemWindowInsetLeft() + pad, in.getSystemWindowInsetTop() + pad,
                    in.getSystemWindowInsetRight() + pad, pad + in.getSystemWindowInsetBottom());
            return in;
        });
        TextView title = new TextView(this); title.setText("WinMx4u Mobile"); title.setTextSize(24); root.addView(title);
        nick = new EditText(this); nick.setSingleLine(true); nick.setHint("Screen name");
        nick.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        // Restores the name that joinRoom last saved under the key "name".
        nick.setText(getPreferences(MODE_PRIVATE).getString("name", "")); root.addView(nick);
        list = new Spinner(this); roomAdapter = makeAdapter(); list.setAdapter(roomAdapter);
        list.setContentDescription("WinMX channels"); root.addView(list);
        LinearLayout actions = new LinearLayout(this); refresh = button(actions, "Channels", v -> refreshRooms());
        join = button(actions, "Join", v -> joinRoom()); leave = button(actions, "Leave", v -> leaveRoom()); root.addView(actions);
        status = new TextView(this); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);
        transcript = new LinearLayout(this); transcript.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(this); scroll.addView(transcript);
        // A height of 0 with weight 1 lets the transcript take all space the other rows leave.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout composer = new LinearLayout(this); draft = new EditText(this); draft.setSingleLine(true); draft.setHint("Room message");
        draft.setFilters(new InputFilter[]{new InputFilter.LengthFilter(230)});
        // A width of 0 with weight 1 stretches the draft across the row beside Send.
        composer.addView(draft, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); send = button(composer, "Send", v -> sendMessage()); root.addView(composer);
        setContentView(root); updateButtons(); refreshRooms();
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener action) {
        Button b = new Button(this); b.setText(label); b.setOnClickListener(action); parent.addView(b); return b;
    }

    private void updateButtons() {
        // Idle means no session and no join in progress; Join also needs a loaded room list, and
        // the draft and Send unlock only after the gateway reports the join.
        boolean idle = session == null && !pendingJoin; refresh.setEnabled(idle && !refreshing); nick.setEnabled(idle); list.setEnabled(idle);
        join.setEnabled(idle && !rooms.isEmpty()); leave.setEnabled(!idle); draft.setEnabled(joined); send.setEnabled(joined && !sendPending);
    }

    private void refreshRooms() {
        // The refreshing flag blocks overlapping loads, and nothing starts once the activity is
        // destroyed.
        if (refreshing || stopped) return; refreshing = true; status.setText("Loading channels…"); updateButtons();
        network.execute(() -> {
            try {
                Map<String, Room> byId = new LinkedHashMap<>();
                // Rooms and channels are merged by id; a repeated id replaces the label but keeps
                // its first position in the map's order.
                loadRooms(request("rooms", new JSONObject()).getJSONArray("rooms"), byId);
                // Keep asking for channels while the gateway reports them as pending, for a bounded number of attempts.
                for (int attempt = 0; attempt < 10; attempt++) {
                    JSONObject channels = request("channels", new JSONObject());
                    loadRooms(channels.getJSONArray("channels"), byId);
                    // The loop stops when the gateway no longer says pending or more than five
                    // distinct entries exist; otherwise it makes up to ten channel requests with a
                    // 600 ms sleep after each, so at most 6 s of waiting.
                    if (!channels.optBoolean("pending") || byId.size() > 5) break;
                    Thread.sleep(600);
                }
                // Any failure, including a missing JSON key, ends in the catch and reports the
                // exception message.
                runOnUiThread(() -> showRooms(byId.values(), "Choose a channel and join."));
            } catch (Exception e) { runOnUiThread(() -> showRooms(Collections.emptyList(), "Could not load channels: " + e.getMessage())); }
        });
    }
    private void loadRooms(JSONArray array, Map<String, Room> byId) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i); String id = item.getString("id"); String label = item.getString("name");
            // A user count is appended when present, e.g. "Lobby · 12".
            if (item.has("users")) label += " · " + item.getInt("users"); byId.put(id, new Room(id, label));
        }
    }
    private void showRooms(Collection<Room> found, String message) {
        if (stopped) return;
        // An empty result leaves the previous list in place, so a failed refresh does not wipe the
        // choices.
        if (!found.isEmpty()) {
            rooms.clear(); rooms.addAll(found); roomAdapter.clear();
            for (Room room : rooms) roomAdapter.add(room.label);
        }
        // The message is shown only when not joined or joining, so a late refresh cannot overwrite
        // session status.
        refreshing = false; if (session == null && !pendingJoin) status.setText(message); updateButtons();
    }
    private void joinRoom() {
        int selected = list.getSelectedItemPosition(); if (selected < 0 || selected >= rooms.size()) return;
        // The trimmed name must be 1 to 24 ASCII letters, digits or underscores; anything else
        // stops here with an error on the field.
        String name = nick.getText().toString().trim(); if (!name.matches("[A-Za-z0-9_]{1,24}")) { nick.setError("Use letters, numbers or underscores."); return; }
        // The bumped generation is captured as current, which ties every later callback to this
        // join.
        getPreferences(MODE_PRIVATE).edit().putString("name", name).apply(); Room room = rooms.get(selected); int current = ++generation;
        pendingJoin = true; transcript.removeAllViews(); status.setText("Joining " + room.label + "…"); updateButtons();
        network.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("room", room.id).put("name", name); String sid = request("join", body).getString("id");
                runOnUiThread(() -> {
                    // If the user left or the screen closed while the join was in flight, the new
                    // session is released at the gateway instead of adopted.
                    if (current != generation || stopped) { disconnect(sid); return; }
                    session = sid; pendingJoin = false; updateButtons(); poll(sid, current, "", 0);
                });
            } catch (Exception e) { runOnUiThread(() -> showFailure(current, e)); }
        });
    }
    private void poll(String sid, int current, String outgoing, long delay) {
        // No polls are scheduled after destroy, since the executor would reject them once shut
        // down.
        if (stopped || network.isShutdown()) return;
        network.schedule(() -> {
            try {
                // A send is the same poll request with one message in a "messages" array.
                JSONObject body = new JSONObject().put("id", sid); if (!outgoing.isEmpty()) body.put("messages", new JSONArray().put(outgoing));
                JSONObject response = request("poll", body);
                runOnUiThread(() -> {
                    if (stopped || current != generation) return;
                    // The draft is cleared only if it still holds the sent text, so anything typed
                    // meanwhile is kept.
                    if (!outgoing.isEmpty()) { sendPending = false; if (draft.getText().toString().trim().equals(outgoing)) draft.setText(""); }
                    JSONArray events = response.optJSONArray("events");
                    if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject event = events.optJSONObject(i); if (event == null) continue;
                        if (event.optString("kind").equals("joined")) { joined = true; status.setText("Connected."); }
                        else if (event.has("text")) append(event.optString("text")); }
                    // Only ordinary polls reschedule, 850 ms later; a send poll ends its own chain
                    // so the regular polling loop is not doubled.
                    if (response.optBoolean("closed")) { resetSession(); status.setText("Disconnected."); }
                    else { updateButtons(); if (outgoing.isEmpty()) poll(sid, current, "", 850); }
                });
            } catch (Exception e) { runOnUiThread(() -> showFailure(current, e)); }
        }, delay, TimeUnit.MILLISECONDS);
    }
    private void append(String text) {
        TextView line = new TextView(this); line.setText(text); line.setTextIsSelectable(true); transcript.addView(line);
        // Keeps at most 250 lines by dropping the oldest.
        if (transcript.getChildCount() > 250) transcript.removeViewAt(0);
        // Posting waits until the new line is laid out, so the scroll reaches the true bottom.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }
    private void sendMessage() {
        String text = draft.getText().toString().trim(); if (text.isEmpty() || session == null || sendPending) return;
        // Text starting with a slash is refused, since this field is only for public room
        // messages.
        if (text.startsWith("/")) { draft.setError("This field sends public room messages."); return; }
        // The current generation is passed so the reply is dropped if the session is reset before
        // it arrives.
        sendPending = true; updateButtons(); poll(session, generation, text, 0);
    }
    private void showFailure(int current, Exception e) { if (stopped || current != generation) return;
        // The session and send state are read before resetSession clears them.
        String oldSession = session; boolean sendFailed = sendPending; resetSession();
        status.setText((sendFailed ? "Delivery unconfirmed. " : "") + e.getMessage());
        if (oldSession != null) disconnect(oldSession);
    }
    /**
     * Bumping the generation invalidates every callback still in flight.
     */
    private void resetSession() { generation++; session = null; sendPending = false; pendingJoin = false; joined = false; updateButtons(); }
    private void leaveRoom() { String old = session; resetSession(); status.setText("Disconnected."); if (old != null) disconnect(old); }
    /**
     * Fire-and-forget: a failed leave is ignored; once the executor is shut down, the leave runs on
     * a thread of its own.
     */
    private void disconnect(String sid) { Runnable leave = () -> { try { request("leave", new JSONObject().put("id", sid)); } catch (Exception ignored) {} };
        if (network.isShutdown()) new Thread(leave).start(); else network.execute(leave); }
    /**
     * stopped is set first so queued callbacks return early; the leave is queued before shutdown,
     * so it still runs.
     */
    @Override protected void onDestroy() { stopped = true; if (session != null) disconnect(session); network.shutdown(); super.onDestroy(); }

    private static JSONObject request(String action, JSONObject body) throws Exception {
        // The caller's body object is modified, since the action is added to it.
        body.put("action", action); byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("winmx4u.gateway", GATEWAY)).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000); connection.setReadTimeout(9000); connection.setRequestMethod("POST");
            connection.setRequestProperty("Origin", "https://www.chat.example"); connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true); connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            // Any status other than 200 becomes an IOException with the code.
            int code = connection.getResponseCode(); if (code != 200) throw new IOException("Room gateway returned HTTP " + code + ".");
            try (InputStream raw = connection.getInputStream(); ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096]; int got;
                // The size is checked before each chunk is written, so the buffer never grows past
                // 512 KiB.
                while ((got = raw.read(chunk)) != -1) { if (response.size() + got > 512 * 1024) throw new IOException("Gateway response was too large."); response.write(chunk, 0, got); }
                return new JSONObject(response.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }
    /**
     * id is what is sent to the gateway; label is the text shown in the spinner.
     */
    private static final class Room { final String id; final String label; Room(String id, String label) { this.id = id; this.label = label; } }
}
