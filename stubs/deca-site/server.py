#!/usr/bin/env python3
"""Stand-in of the external DeCA web site, for this machine only (Python 3.11 stdlib, no installs).

It serves the shape that DcaAccessCheck and FirstDcaClient read: the login form at "/" with an
anti-forgery token (__RequestVerificationToken) bound to the DecaSession cookie, the login POST to
"/", the plate-change confirmation form at /Auth/ConfirmLicensePlateUpdate, the documents page at
/Documents/Index (.documents-page, a TODOS link in .filter-toolbar, .mobile-card with a
.compact-grid "Tipo" label) and a logout link at /Auth/Logout.

Start (from the checkout root):
    python3 stubs/deca-site/server.py --port 8781                      # plain HTTP, for curl
    python3 stubs/deca-site/server.py --port 8781 --cert C.pem --key K.pem   # HTTPS, for the app
The app accepts only https URLs (DcaAccessCheck, FirstDcaClient, DcaUrlConfig, DcaSettingsForm),
so point it at https://127.0.0.1:8781/ with --cert/--key, a certificate the app's runtime trusts
and whose name matches the host. The URL is not typed in the DeCA settings form: it comes from
DcaUrlConfig (the admin "URL común" panel, stored in the "dca_global_url" preferences).

Accounts and their documents come from accounts.json beside this file (or --accounts FILE). It is
re-read on every request, so adding an entry to an account's "documents" list while the server
runs makes it appear on the next poll. Document type is one of entrega, recogida, viaje.
A confirmed plate change is kept in memory only, and lost when the server stops.
"""
import argparse
import html
import json
import secrets
import ssl
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

COOKIE = "DecaSession"
TYPES = ("entrega", "recogida", "viaje")
LABELS = {"entrega": "ENTREGAS", "recogida": "RECOGIDAS", "viaje": "VIAJES"}
sessions = {}        # session id -> {"token", "user", "pending": (user, plate) or None}
plates = {}          # username -> plate confirmed while this server runs
lock = threading.Lock()
options = None


def account(username):
    data = json.loads(Path(options.accounts).read_text(encoding="utf-8"))
    for entry in data.get("accounts", []):
        if str(entry.get("username")) == username:
            return entry
    return None


def current_plate(entry):
    with lock:
        return plates.get(str(entry["username"]), str(entry.get("plate", "")))


def local_path(value):
    """Only same-site paths are honoured as returnUrl."""
    return value if value.startswith("/") and not value.startswith("//") else "/Documents/Index"


def page(title, body):
    return ("<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\">"
            f"<title>{html.escape(title)} - DeCA</title></head><body>\n{body}\n</body></html>\n")


def login_page(token, username="", error=False, return_url=""):
    summary = ("<div class=\"validation-summary-errors\"><ul>"
               "<li>Usuario o contraseña incorrectos.</li></ul></div>\n") if error else ""
    return page("Acceso", f"""<h1>Acceso DeCA</h1>
<form method="post" action="/">
{summary}<label for="Username">Usuario</label>
<input id="Username" name="Username" type="text" value="{html.escape(username)}">
<label for="Password">Contraseña</label>
<input id="Password" name="Password" type="password">
<label for="LicensePlate">Matrícula</label>
<input id="LicensePlate" name="LicensePlate" type="text">
<input id="RememberMe" name="RememberMe" type="checkbox" value="true"> Recordarme
<input name="__RequestVerificationToken" type="hidden" value="{html.escape(token)}">
<input name="returnUrl" type="hidden" value="{html.escape(return_url)}">
<button type="submit">Entrar</button>
</form>""")


def confirm_page(token, old, new, return_url):
    question = (f"¿Actualizar la matrícula de {html.escape(old)} a {html.escape(new)}?" if old
                else f"¿Asignar la matrícula {html.escape(new)}?")
    return page("Confirmar matrícula", f"""<h1>Cambio de matrícula</h1>
<p>{question}</p>
<form method="post" action="/Auth/ConfirmLicensePlateUpdate">
<input name="__RequestVerificationToken" type="hidden" value="{html.escape(token)}">
<input name="returnUrl" type="hidden" value="{html.escape(return_url)}">
<button type="submit">Confirmar</button>
</form>
<a href="/">Cancelar</a>""")


def documents_page(entry, wanted):
    docs = [d for d in entry.get("documents", [])
            if str(d.get("type", "")).lower() in TYPES
            and (wanted is None or str(d.get("type", "")).lower() == wanted)]
    links = "<a href=\"/Documents/Index\">TODOS</a>" + "".join(
        f"<a href=\"/Documents/Index?type={t}\">{LABELS[t]}</a>" for t in TYPES)
    cards = "".join(f"""<div class="mobile-card"><div class="compact-grid">
<span>Tipo</span><span>{html.escape(str(d["type"]).capitalize())}</span>
<span>Número</span><span>{html.escape(str(d.get("number", "")))}</span>
<span>Fecha</span><span>{html.escape(str(d.get("date", "")))}</span>
</div></div>
""" for d in docs) or "<p class=\"empty\">No hay documentos</p>\n"
    return page("Documentos", f"""<header>Usuario {html.escape(str(entry["username"]))} -
Matrícula {html.escape(current_plate(entry))} <a href="/Auth/Logout">Cerrar sesión</a></header>
<div class="documents-page">
<div class="filter-toolbar">{links}</div>
{cards}</div>""")


class Handler(BaseHTTPRequestHandler):
    server_version = "DeCA-stand-in"

    def session(self):
        """Returns (session id, session, is_new); an unknown or missing cookie starts a new one."""
        for part in self.headers.get("Cookie", "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == COOKIE:
                with lock:
                    if value in sessions:
                        return value, sessions[value], False
        sid = secrets.token_urlsafe(24)
        with lock:
            sessions[sid] = {"token": secrets.token_urlsafe(32), "user": None, "pending": None}
            return sid, sessions[sid], True

    def reply(self, code, body="", location=None):
        data = body.encode("utf-8")
        self.send_response(code)
        if self.new_sid:
            secure = "; Secure" if options.cert else ""
            self.send_header("Set-Cookie", f"{COOKIE}={self.sid}; Path=/; HttpOnly{secure}")
        if location:
            self.send_header("Location", location)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(data)

    def logged_in(self):
        """The session's account, re-read from the file, or None."""
        entry = account(self.state["user"]) if self.state["user"] else None
        if entry is None:
            self.state["user"] = None
        return entry

    def do_GET(self):
        self.sid, self.state, self.new_sid = self.session()
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/":
            if self.logged_in():
                return self.reply(302, location=local_path(query.get("returnUrl", "")))
            return self.reply(200, login_page(self.state["token"],
                                              return_url=query.get("returnUrl", "")))
        if url.path.lower() == "/documents/index":
            entry = self.logged_in()
            if entry is None:
                return self.reply(302, location="/?returnUrl=%2FDocuments%2FIndex")
            wanted = query.get("type", "").lower()
            return self.reply(200, documents_page(entry, wanted if wanted in TYPES else None))
        if url.path == "/Auth/ConfirmLicensePlateUpdate":
            pending = self.state["pending"]
            entry = account(pending[0]) if pending else None
            if entry is None:
                return self.reply(302, location="/")
            return self.reply(200, confirm_page(self.state["token"], current_plate(entry),
                                                pending[1], pending[2]))
        if url.path == "/Auth/Logout":
            self.state.update(user=None, pending=None)
            return self.reply(302, location="/")
        self.reply(404, page("No encontrado", "<h1>Página no encontrada</h1>"))

    def do_POST(self):
        self.sid, self.state, self.new_sid = self.session()
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8"),
                                              keep_blank_values=True).items()}
        url = urlsplit(self.path)
        if form.get("__RequestVerificationToken") != self.state["token"]:
            return self.reply(400, page("Error", "<h1>Solicitud no válida</h1>"))
        return_url = form.get("returnUrl", "")
        if url.path == "/":
            username, plate = form.get("Username", ""), form.get("LicensePlate", "").strip().upper()
            entry = account(username)
            if entry is None or form.get("Password") != str(entry.get("password")) or not plate:
                self.state.update(user=None, pending=None)
                return self.reply(200, login_page(self.state["token"], username, True, return_url))
            if plate != current_plate(entry):
                self.state.update(user=None, pending=(username, plate, return_url))
                return self.reply(302, location="/Auth/ConfirmLicensePlateUpdate")
            self.state.update(user=username, pending=None)
            return self.reply(302, location=local_path(return_url))
        if url.path == "/Auth/ConfirmLicensePlateUpdate" and not url.query:
            pending = self.state["pending"]
            if not pending or account(pending[0]) is None:
                return self.reply(302, location="/")
            with lock:
                plates[pending[0]] = pending[1]
            self.state.update(user=pending[0], pending=None)
            return self.reply(302, location=local_path(return_url or pending[2]))
        self.reply(404, page("No encontrado", "<h1>Página no encontrada</h1>"))


def main():
    global options
    parser = argparse.ArgumentParser(description="Stand-in of the DeCA site for this machine")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8781)
    parser.add_argument("--accounts", default=str(Path(__file__).with_name("accounts.json")))
    parser.add_argument("--cert", help="PEM certificate: serve HTTPS (the app needs https)")
    parser.add_argument("--key", help="PEM private key for --cert")
    options = parser.parse_args()
    httpd = ThreadingHTTPServer((options.host, options.port), Handler)
    if options.cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(options.cert, options.key)
        httpd.socket = context.wrap_socket(httpd.socket, server_side=True)
    scheme = "https" if options.cert else "http"
    print(f"DeCA stand-in on {scheme}://{options.host}:{options.port}/ "
          f"(accounts: {options.accounts})", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
