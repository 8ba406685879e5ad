"""A small stand-in for the room gateway that MainActivity talks to, for runs on this machine.

Start: python3 stubs/gateway.py --port 8080 --rooms Lobby,Music --channels Help,Trading
Every request is a POST of a JSON body whose "action" is rooms, channels, join, poll or leave.
Rooms and channels come from the start arguments (the name is the id); sessions live in memory.
"""
import argparse
import json
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
sessions = {}  # session id -> {"room", "name", "events"}


def tell(room, text):
    for session in sessions.values():
        if session["room"] == room:
            session["events"].append({"text": text})


def answer(body, rooms, channels):
    action = body["action"]
    if action == "rooms":
        return {"rooms": [{"id": r, "name": r, "users": sum(s["room"] == r for s in sessions.values())} for r in rooms]}
    if action == "channels":
        return {"channels": [{"id": c, "name": c} for c in channels], "pending": False}
    if action == "join":
        if body["room"] not in rooms + channels:
            return 404
        sid = uuid.uuid4().hex
        tell(body["room"], body["name"] + " joined")
        sessions[sid] = {"room": body["room"], "name": body["name"], "events": [{"kind": "joined"}]}
        return {"id": sid}
    if action == "poll":
        session = sessions.get(body["id"])
        if session is None:
            return {"events": [], "closed": True}
        for text in body.get("messages", []):
            tell(session["room"], session["name"] + ": " + text)
        events, session["events"] = session["events"], []
        return {"events": events, "closed": False}
    if action == "leave":
        session = sessions.pop(body["id"], None)
        if session is not None:
            tell(session["room"], session["name"] + " left")
        return {}
    return 400


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            with lock:
                reply = answer(body, self.server.rooms, self.server.channels)
        except (ValueError, KeyError, TypeError, AttributeError):
            reply = 400
        if isinstance(reply, int):
            self.send_error(reply)
            return
        data = json.dumps(reply).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the room gateway.")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--rooms", default="Lobby")
    parser.add_argument("--channels", default="")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.rooms = [r for r in args.rooms.split(",") if r]
    server.channels = [c for c in args.channels.split(",") if c]
    server.serve_forever()
