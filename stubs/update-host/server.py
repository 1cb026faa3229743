# Stand-in of the update host read by UpdateManager.java, for local testing on this machine.
# Start:   python3 stubs/update-host/server.py --port 8783 [--config stubs/update-host/release.json]
# Point:   run the app with -Dzebrarelay.manifest.url=http://127.0.0.1:8783/version.json
# GET /version.json is built per request from the config file:
#   {"versionCode":417,"versionName":"0.19.1","apkUrl":"<base>/<apk name>","sha256":"<64 hex of the file>",
#    "obligatoria":false,"notasPersonalizadas":true,"cambios":"..."}
# GET /<apk name> serves the APK file named by "apk" (path relative to the config file's folder).
# Config keys: versionCode, versionName, obligatoria, notasPersonalizadas, cambios (manifest names),
#   apk (file path), apkBaseUrl (origin put in apkUrl; empty = http://<Host header of the request>).
# NOTE: UpdateManager rejects the whole manifest unless apkUrl is https://files.rutaviva.example/...,
#   so for an accepted offer set apkBaseUrl to "https://files.rutaviva.example" and route that host
#   (TLS) to this server. If the APK file is missing, a tiny placeholder zip is written at startup;
#   it passes the SHA-256 check but not the package/version/signature check (supply a real APK).
import argparse
import hashlib
import json
import os
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CONFIG = "stubs/update-host/release.json"
MANIFEST_KEYS = ("versionCode", "versionName", "obligatoria", "notasPersonalizadas", "cambios")


def settings():
    with open(CONFIG, encoding="utf-8") as f:
        conf = json.load(f)
    apk = os.path.join(os.path.dirname(os.path.abspath(CONFIG)), conf.get("apk", "Rutaviva-update.apk"))
    return conf, apk


def sha256(path):
    digest = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(8192), b""):
            digest.update(chunk)
    return digest.hexdigest()


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        try:
            conf, apk = settings()
        except (OSError, ValueError) as error:
            return self.send(500, f"bad config: {error}\n".encode(), "text/plain; charset=utf-8")
        name = os.path.basename(apk)
        if path == "/version.json":
            base = (conf.get("apkBaseUrl") or "").rstrip("/") or "http://" + self.headers.get(
                "Host", f"127.0.0.1:{self.server.server_port}")
            manifest = {k: conf[k] for k in MANIFEST_KEYS if k in conf}
            try:
                manifest.update(apkUrl=f"{base}/{name}", sha256=sha256(apk))
            except OSError:
                return self.send(500, b"apk file missing\n", "text/plain; charset=utf-8")
            body = json.dumps(manifest, ensure_ascii=False).encode("utf-8")
            return self.send(200, body, "application/json; charset=utf-8")
        if path == "/" + name and os.path.isfile(apk):
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(os.path.getsize(apk)))
            self.end_headers()
            with open(apk, "rb") as f:
                for chunk in iter(lambda: f.read(65536), b""):
                    self.wfile.write(chunk)
            return
        self.send(404, b"not found\n", "text/plain; charset=utf-8")


def main():
    global CONFIG
    parser = argparse.ArgumentParser(description="Stand-in update host for UpdateManager")
    parser.add_argument("--port", type=int, default=8783)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--config", default=CONFIG)
    args = parser.parse_args()
    CONFIG = args.config
    conf, apk = settings()
    if not os.path.exists(apk):
        with zipfile.ZipFile(apk, "w") as z:
            z.writestr("README.txt", f"Placeholder for version {conf.get('versionCode')}; not a real APK.\n")
        print(f"wrote placeholder {apk}", flush=True)
    print(f"update-host stand-in on http://{args.host}:{args.port}/version.json (config {CONFIG})", flush=True)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
