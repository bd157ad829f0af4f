#!/usr/bin/env python3
"""Stand-in for the event's API server (http://service.example:8002/, http://api.events.example:8002/).

Listens on 127.0.0.1:8002 and answers from data/events.json and the files under
data/<event>/<resource|abstract|image>/; anything that the data lacks answers 404.
Tokens that the app registers are kept in memory, per event.
"""
import json
import mimetypes
import os
import re
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
with open(os.path.join(DATA, "events.json"), encoding="utf-8") as f:
    EVENTS = json.load(f)
TOKENS = {}


def session(event_id, session_id):
    s = EVENTS[event_id]["sessions"].get(session_id)
    return s and {"session": {"id": session_id, "title": s["title"], "startTime": s["startTime"]},
                  "room": {"roomName": s["roomName"]}, "date": {"date": s["date"]}}


def promotion(event_id, promotion_id):
    return next((p for p in EVENTS[event_id]["promotions"] if p["id"] == promotion_id), None)


ROUTES = [
    (r"", lambda e: {"id": e, "name": EVENTS[e]["name"]}),
    (r"/session/([^/]+)", session),
    (r"/token", lambda e: TOKENS.get(e, [])),
    (r"/promotion", lambda e: EVENTS[e]["promotions"]),
    (r"/promotion/([^/]+)", promotion),
]


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body=b"", kind="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def event(self):
        m = re.fullmatch(r"/event/([^/]+)(.*)", self.path)
        return (m.group(1), m.group(2)) if m and m.group(1) in EVENTS else (None, None)

    def do_GET(self):
        event_id, rest = self.event()
        if event_id is None:
            return self.answer(404)
        m = re.fullmatch(r"/(resource|abstract|image)/([^/]+)", rest)
        if m:
            path = os.path.join(DATA, event_id, m.group(1), m.group(2))
            if not os.path.isfile(path):
                return self.answer(404)
            with open(path, "rb") as f:
                return self.answer(200, f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")
        for pattern, found in ROUTES:
            m = re.fullmatch(pattern, rest)
            if m:
                value = found(event_id, *m.groups())
                if value is not None:
                    return self.answer(200, json.dumps(value, ensure_ascii=False).encode())
        self.answer(404)

    def do_POST(self):
        event_id, rest = self.event()
        if event_id is None or rest != "/token":
            return self.answer(404)
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        token = form.get("token", [""])[0]
        if token and token not in TOKENS.setdefault(event_id, []):
            TOKENS[event_id].append(token)
        self.answer(200, json.dumps(EVENTS[event_id]["release"]).encode())


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 8002), Handler).serve_forever()
