# Stand-in of the notice endpoint polled by NoticeWorker.java, for local testing on this machine.
# Start:   python3 stubs/notices/server.py --port 8782 [--data stubs/notices/notices.json]
# Point:   run the app with -Dzebrarelay.notices.url=http://127.0.0.1:8782/api.php
# GET  /api.php?since=N  -> {"notices":[{"id":..,"title":..,"message":..}, ...]}  (ids > N, ascending)
# POST /api.php  body {"title":"...","message":"..."}  -> adds a notice with the next id, returns it
#   ("body" is accepted as an alias of "message"; NoticeWorker itself only reads "message").
import argparse
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LOCK = threading.Lock()
DATA = "stubs/notices/notices.json"


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def save(notices):
    tmp = DATA + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(notices, f, ensure_ascii=False, indent=2)
    os.replace(tmp, DATA)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        parts = urlsplit(self.path)
        if parts.path != "/api.php":
            return self.reply(404, {"error": "not found"})
        try:
            since = int(parse_qs(parts.query).get("since", ["0"])[0])
        except ValueError:
            return self.reply(400, {"error": "since must be an integer"})
        with LOCK:
            notices = load()
        picked = sorted((n for n in notices if n["id"] > since), key=lambda n: n["id"])
        self.reply(200, {"notices": picked})

    def do_POST(self):
        if urlsplit(self.path).path != "/api.php":
            return self.reply(404, {"error": "not found"})
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            item = json.loads(raw.decode("utf-8") or "{}")
            if not isinstance(item, dict):
                raise ValueError
        except ValueError:
            return self.reply(400, {"error": "body must be a JSON object"})
        message = item.get("message", item.get("body", ""))
        with LOCK:
            notices = load()
            notice = {"id": max((n["id"] for n in notices), default=0) + 1,
                      "title": str(item.get("title", "Relay Notices")),
                      "message": str(message)}
            notices.append(notice)
            save(notices)
        self.reply(201, notice)


def main():
    global DATA
    parser = argparse.ArgumentParser(description="Stand-in notice endpoint for NoticeWorker")
    parser.add_argument("--port", type=int, default=8782)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--data", default=DATA)
    args = parser.parse_args()
    DATA = args.data
    if not os.path.exists(DATA):
        os.makedirs(os.path.dirname(DATA) or ".", exist_ok=True)
        save([])
    print(f"notices stand-in on http://{args.host}:{args.port}/api.php (data {DATA})", flush=True)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
