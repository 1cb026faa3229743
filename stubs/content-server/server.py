# Stand-in of the app's own content server (the scripts ContentApi.java calls), for local testing on this machine.
# Start:   python3 stubs/content-server/server.py --port 8784 [--password admin] [--data /tmp/content.json]
# Point:   run the app with -Dzebrarelay.api.root=http://127.0.0.1:8784/
# POST <script>.php with a JSON object -> 200 {"ok":true,...} or 4xx {"ok":false,"message":"..."}; GET api.php?kind=news,
# GET api.php?since=N (NoticeWorker, -Dzebrarelay.notices.url=http://127.0.0.1:8784/api.php) and GET dca_url.php take no body. Scripts: manage.php (news/notifications), dca_url.php, access.php, simulator.php,
# devices.php, users.php, dca_logs.php, mailbox.php, dca_claim.php; actions and fields as the app's callers send them.
# Admin actions need --password (default "admin"); device actions need the token the device first registered with.
# "217" is SUPERADMIN; billing version 1 is the app's built-in 2026 config; the DeCA URL starts as
# https://127.0.0.1:8781/ (stubs/deca-site). State is in memory; --data FILE is read at start and written per POST.
import argparse
import json
import os
import re
import threading
import time
import uuid
from collections import Counter
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit
from zoneinfo import ZoneInfo

LOCK = threading.Lock()
DATA = None
PASSWORD = "admin"
MADRID = ZoneInfo("Europe/Madrid")
INITIAL_CONFIG = {"schemaVersion": 2, "currency": "EUR", "fuelMonths": [], "vatPercent": "21", "linkPrice": "12.69",
                  "morningPercent": "60", "afternoonPercent": "40",
                  "tariffs": [{"id": f"tariff-{i + 1}", "name": f"Tarifa {i + 1}", "price": p}
                              for i, p in enumerate(["183.90", "195.49", "212.67", "225.51"])]}
STATE = {"items": [], "next_id": 1, "dca_url": {"url": "https://127.0.0.1:8781/", "revision": 0},
         "access": {}, "access_revision": 0, "sim_revision": 1, "current": 1, "requests": {},
         "versions": [{"number": 1, "publishedAt": "2026-01-01T00:00:00Z", "effectiveFrom": "2026-01-01",
                       "actor": "", "config": INITIAL_CONFIG}],
         "devices": {}, "admin_reset_at": 0, "logs": {}, "mailbox": [], "claims": []}


class Fail(Exception):
    """args: (status, message)"""


def need(condition, message, status=400):
    if not condition:
        raise Fail(status, message)


def admin(b):
    need(b.get("password") == PASSWORD, "Contraseña de administración incorrecta.", 403)


def now():
    return int(time.time())


def ok(message=None, **fields):
    return dict({"ok": True}, **({"message": message} if message else {}), **fields)


def item_status(item):
    return "CADUCADA" if item["status"] == "PUBLICADA" and 0 < item["expiresAt"] <= now() else item["status"]


def manage(b):
    admin(b)
    kind, action, items = b.get("kind"), b.get("action"), STATE["items"]
    need(kind in ("news", "notifications"), "Tipo de publicación no válido.")
    news = kind == "news"
    title, message = str(b.get("title", "")).strip(), str(b.get("message", "")).strip()
    if action == "list":
        mine = sorted((i for i in items if i["kind"] == kind), key=lambda i: -i["id"])
        offset = max(0, int(b.get("offset") or 0))
        return ok(total=len(mine), items=[dict({k: i[k] for k in ("id", "title", "message", "createdAt", "expiresAt",
                                                                   "revision")}, status=item_status(i))
                                          for i in mine[offset:offset + 20]])
    if action == "publish":
        days = b.get("expiry_days")
        need(title and message and len(title) <= 100 and len(message) <= (10000 if news else 1000)
             and isinstance(days, int) and (0 if news else 1) <= days <= 90,
             "Completa los campos y revisa los días de publicación.")
        if not b.get("request_id") or not any(i["kind"] == kind and i["request_id"] == b["request_id"] for i in items):
            created = now()
            items.append({"id": STATE["next_id"], "kind": kind, "title": title, "message": message,
                          "createdAt": created, "expiresAt": created + days * 86400 if days else 0,
                          "status": "PUBLICADA", "revision": 1, "request_id": b.get("request_id")})
            STATE["next_id"] += 1
        return ok("Noticia publicada." if news else "Notificación publicada.")
    item = next((i for i in items if i["kind"] == kind and str(i["id"]) == str(b.get("id"))), None)
    need(item, "La publicación no existe.")
    if action == "edit":
        need(title and message, "Completa título y texto.")
        need(item_status(item) == "PUBLICADA" and str(b.get("revision")) == str(item["revision"]),
             "La publicación ha cambiado. Actualiza el historial.", 409)
        item.update(title=title, message=message, revision=item["revision"] + 1)
        return ok("Cambios guardados.")
    if action == "withdraw":
        item["status"] = "RETIRADA"
        return ok("Publicación retirada.")
    need(action == "delete", "Acción no válida.")
    items.remove(item)
    return ok("Publicación eliminada.")


def news_feed():
    shown = sorted((i for i in STATE["items"] if i["kind"] == "news" and item_status(i) == "PUBLICADA"),
                   key=lambda i: -i["id"])
    return ok(news=[{k: i[k] for k in ("id", "title", "message", "createdAt")} for i in shown])


def notices(since):
    shown = sorted((i for i in STATE["items"] if i["kind"] == "notifications" and item_status(i) == "PUBLICADA"
                    and i["id"] > since), key=lambda i: i["id"])
    return {"notices": [{k: i[k] for k in ("id", "title", "message")} for i in shown]}


def dca_url(b):
    if b is not None:
        admin(b)
        need(b.get("action") in ("get", "set"), "Acción no válida.")
    if b is not None and b["action"] == "set":
        url = urlsplit(str(b.get("url", "")))
        need(url.scheme == "https" and url.hostname and url.username is None,
             "La URL debe ser https, con servidor y sin credenciales.")
        need(str(b.get("revision")) == str(STATE["dca_url"]["revision"]),
             "La URL ha cambiado en el servidor. Consulta de nuevo.", 409)
        STATE["dca_url"] = {"url": url.geturl(), "revision": STATE["dca_url"]["revision"] + 1}
    return ok(**STATE["dca_url"])


def access_of(username):
    entry = STATE["access"].get(username, {})
    return {"username": username, "role": "SUPERADMIN" if username == "217" else entry.get("role", "USER"),
            "blocked": entry.get("blocked", False)}


def access(b):
    action = b.get("action")
    if action == "status":
        need(str(b.get("username", "")), "Falta el usuario.")
        return ok(access=access_of(str(b["username"])))
    admin(b)
    need(action in ("list", "set"), "Acción no válida.")
    if action == "set":
        user, blocked = str(b.get("username", "")), b.get("blocked") is True
        need(re.fullmatch(r"[0-9]{3}", user) and user != "217" and b.get("role") in ("USER", "ADMIN")
             and b.get("confirm") is True, "Introduce otro usuario de tres cifras. SUPERADMIN está protegido.")
        need(str(b.get("revision")) == str(STATE["access_revision"]), "Los accesos han cambiado. Actualiza la lista.",
             409)
        if blocked or b["role"] == "ADMIN":
            STATE["access"][user] = {"role": "USER" if blocked else "ADMIN", "blocked": blocked}
        else:
            STATE["access"].pop(user, None)
        STATE["access_revision"] += 1
    return ok(revision=str(STATE["access_revision"]),
              items=[{"id": "217", "role": "SUPERADMIN", "blocked": False}] +
              [{"id": user, **v} for user, v in sorted(STATE["access"].items())])


def version(number):
    found = next((v for v in STATE["versions"] if v["number"] == number), None)
    need(found, "La versión no existe.")
    return found


def simulator(b):
    action = b.get("action")
    tokens = {"revision": STATE["sim_revision"], "current": STATE["current"]}
    if action == "current":
        known = b.get("knownVersion")
        if isinstance(known, int) and known >= STATE["current"]:
            return ok(unchanged=True, **tokens)
        return ok(version=version(STATE["current"]), **tokens)
    admin(b)
    if action == "list":
        return ok(items=[{k: v[k] for k in ("number", "publishedAt", "actor")} for v in reversed(STATE["versions"])],
                  **tokens)
    if action == "get":
        return ok(version=version(b.get("number")), **tokens)
    if action == "publish" and b.get("requestId") and b["requestId"] in STATE["requests"]:
        return ok(version=version(STATE["requests"][b["requestId"]]), **tokens)
    need(action in ("publish", "delete"), "Acción no válida.")
    need(b.get("confirm") is True and b.get("revision") == STATE["sim_revision"],
         "La configuración ha cambiado en el servidor. Vuelve a cargarla.", 409)
    if action == "delete":
        target = version(b.get("number"))
        need(target["number"] != STATE["current"], "No se puede eliminar la versión vigente.", 409)
        STATE["versions"].remove(target)
        STATE["sim_revision"] += 1
        return ok(revision=STATE["sim_revision"])
    config = b.get("config")
    need(isinstance(config, dict) and config.get("schemaVersion") == 2 and config.get("currency") == "EUR",
         "Configuración no válida.")
    stamp = datetime.now(timezone.utc)
    number = max(v["number"] for v in STATE["versions"]) + 1
    STATE["versions"].append({"number": number, "publishedAt": stamp.strftime("%Y-%m-%dT%H:%M:%SZ"),
                              "effectiveFrom": stamp.astimezone(MADRID).date().isoformat(),
                              "actor": str(b.get("actor_username", "")), "config": config})
    STATE["requests"][str(b.get("requestId") or "")] = STATE["current"] = number
    STATE["sim_revision"] += 1
    return ok(revision=STATE["sim_revision"], current=number, version=version(number))


def device_of(b):
    d = STATE["devices"].get(str(b.get("device_id", "")))
    need(d and b.get("token") and d["token"] == b.get("token"), "Dispositivo no registrado.", 403)
    return d


def register(b):
    ident, token = str(b.get("device_id", "")), str(b.get("token", ""))
    need(ident and token, "Faltan el dispositivo o su clave.")
    STATE["devices"].setdefault(ident, {"id": ident, "token": token, "logout": None, "adminLastAccess": 0,
                                        "lastActive": 0, "location": None})
    d, t = device_of(b), now()
    d.update({k: str(b.get(k, "")) for k in ("session_id", "username", "plate", "delegation", "vehicle", "model",
                                              "version")}, versionCode=int(b.get("version_code") or 0), lastContact=t)
    if b.get("foreground") is True:
        d["lastActive"] = t
    if int(b.get("admin_last_access") or 0) > STATE["admin_reset_at"]:
        d["adminLastAccess"] = int(b["admin_last_access"])
    if isinstance(b.get("location"), dict):
        loc = b["location"]
        d["location"] = {"latitude": loc.get("latitude"), "longitude": loc.get("longitude"),
                         "accuracy": loc.get("accuracy"), "capturedAt": int(loc.get("time") or 0) // 1000}
    if pending(d) and b.get("logout_ack") == d["logout"]["id"]:
        d["logout"]["confirmedAt"] = t
    reply = ok(access=access_of(d["username"])) if d["username"] else ok()
    if pending(d):
        reply["logout"] = {"id": d["logout"]["id"], "session_id": d["logout"]["session_id"]}
    return reply


def pending(d):
    return bool(d["logout"] and not d["logout"]["confirmedAt"])


def order_logout(d):
    d["logout"] = {"id": str(uuid.uuid4()), "session_id": d["session_id"], "requestedAt": now(), "confirmedAt": 0}


def users(b):
    admin(b)
    action, devices = b.get("action"), STATE["devices"]
    rows = sorted(devices.values(), key=lambda d: -d["lastContact"])
    named = [d for d in rows if d["username"]]
    if action not in ("list", "export", "logout"):
        need(b.get("confirm") == action, "Falta la confirmación.")
    if action == "list":
        offset, t = max(0, int(b.get("offset") or 0)), now()
        per = lambda key: {v: len({d["username"] for d in named if d[key] == v}) for v in {d[key] for d in named}}
        return ok(items=[{k: v for k, v in d.items() if k != "token"} for d in rows[offset:offset + 50]],
                  total=len(rows), updatedAt=t, registered=len(named), unregistered=len(rows) - len(named),
                  adminAccess=sum(1 for d in rows if d["adminLastAccess"] > 0),
                  multiUsers=sum(1 for n in Counter(d["username"] for d in named).values() if n > 1),
                  delegationUsers=per("delegation"), vehicleUsers=per("vehicle"),
                  deviceTypes=Counter(next((k for k in ("ZEBRA", "MEMOR") if k in d["model"].upper()), "OTROS")
                                      for d in rows),
                  **{name: sum(1 for d in rows if d["lastActive"] > t - days * 86400)
                     for name, days in (("active24h", 1), ("active7d", 7), ("active30d", 30))})
    if action == "export":
        when = lambda s: datetime.fromtimestamp(s, timezone.utc).strftime("%d/%m/%Y %H:%M") if s > 0 else ""
        cell = lambda v: '"' + v.replace('"', '""') + '"' if re.search('[;"\r\n]', v) else v
        lines = ["Usuario;Matrícula;Modelo;Versión;Con acceso;Última actividad;Última comunicación;Acceso ADMIN;"
                 "Último acceso ADMIN"] + [";".join(cell(v) for v in (
                     "'" + d["username"] if d["username"] else "", d["plate"], d["model"], d["version"],
                     "SÍ" if d["username"] else "NO", when(d["lastActive"]), when(d["lastContact"]),
                     "SÍ" if d["adminLastAccess"] > 0 else "NO", when(d["adminLastAccess"]))) for d in rows]
        return ok(csv="\ufeff" + "\r\n".join(lines) + "\r\n", total=len(rows))
    if action == "logout":
        d = devices.get(str(b.get("device_id", "")))
        need(d and d["session_id"] and d["session_id"] == b.get("session_id") and not pending(d),
             "La sesión ya no está activa o tiene un cierre pendiente. Actualiza la lista.", 409)
        order_logout(d)
        return ok("Cierre de sesión enviado.")
    if action == "logout_all":
        targets = [d for d in rows if d["session_id"] and not pending(d)]
        for d in targets:
            order_logout(d)
        return ok(f"Cierre enviado a {len(targets)} dispositivos.")
    if action in ("delete", "delete_force"):
        d = devices.get(str(b.get("device_id", "")))
        need(d, "El dispositivo no existe.")
        need(action == "delete_force" or not pending(d), "El dispositivo tiene un cierre pendiente de confirmación.",
             409)
        del devices[d["id"]]
        return ok("Dispositivo eliminado.")
    if action == "reset":
        need(not any(pending(d) for d in rows), "Hay cierres pendientes de confirmación. Espera a que se confirmen.",
             409)
        devices.clear()
        return ok("Historial reiniciado.")
    need(action == "reset_admin", "Acción no válida.")
    STATE["admin_reset_at"] = now()
    for d in rows:
        d["adminLastAccess"] = 0
    return ok("Historial de acceso admin reiniciado.")


def dca_logs(b):
    action, logs = b.get("action"), STATE["logs"]
    if action == "list":
        admin(b)
        rows = sorted(logs.values(), key=lambda r: -int(r.get("startedAt") or 0))
        offset = max(0, int(b.get("offset") or 0))
        return ok(items=rows[offset:offset + 100], total=len(rows))
    d = device_of(b)
    if action == "put":
        record = b.get("record")
        need(isinstance(record, dict) and isinstance(record.get("startedAt"), int) and record["startedAt"] > 0,
             "Registro no válido.")
        day = datetime.fromtimestamp(record["startedAt"] / 1000, MADRID).date().isoformat()
        logs[d["id"] + ":" + day] = dict(record, id=d["id"] + ":" + day, device_id=d["id"], day=day, model=d["model"])
        return ok(day=day)
    if action == "delete":
        logs.pop(d["id"] + ":" + str(b.get("day", "")), None)
        return ok()
    need(action == "delete_before", "Acción no válida.")
    for key in [k for k, r in logs.items() if r["device_id"] == d["id"]]:
        if int(logs[key].get("startedAt") or 0) <= int(b.get("before") or 0):
            del logs[key]
    return ok()


def mailbox(b):
    action, box = b.get("action"), STATE["mailbox"]
    if action == "send":
        user, kind, message = str(b.get("username", "")), b.get("kind"), str(b.get("message", "")).strip()
        need(user and kind in ("ERROR", "SUGERENCIA", "PREGUNTA") and message,
             "Faltan el usuario, el tipo o el mensaje.")
        box.append({"id": str(uuid.uuid4()), "username": user, "kind": kind, "message": message, "createdAt": now()})
        return ok("Mensaje enviado.")
    if action == "list":
        return ok(messages=list(reversed(box)))
    need(action == "delete", "Acción no válida.")
    kept = [m for m in box if m["id"] != b.get("id")]
    need(len(kept) < len(box), "El mensaje no existe.")
    box[:] = kept
    return ok("Mensaje borrado.")


def dca_claim(b):
    claim = str(b.get("username", "")) + "|" + str(b.get("day", ""))
    need(b.get("action") == "claim" and re.fullmatch(r".+\|\d{4}-\d{2}-\d{2}", claim), "Solicitud no válida.")
    need(claim not in STATE["claims"], "DeCA TEST ya se ha activado hoy para este usuario.", 409)
    STATE["claims"].append(claim)
    return ok("DeCA TEST activado.")


SCRIPTS = {"/manage.php": manage, "/dca_url.php": dca_url, "/access.php": access, "/simulator.php": simulator,
           "/devices.php": register, "/users.php": users, "/dca_logs.php": dca_logs, "/mailbox.php": mailbox,
           "/dca_claim.php": dca_claim}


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
        with LOCK:
            if parts.path == "/api.php" and parts.query == "kind=news":
                return self.reply(200, news_feed())
            if parts.path == "/api.php" and parts.query.startswith("since="):
                try:
                    return self.reply(200, notices(int(parts.query[6:])))
                except ValueError:
                    return self.reply(400, {"ok": False, "message": "since must be an integer"})
            if parts.path == "/dca_url.php":
                return self.reply(200, dca_url(None))
        self.reply(404, {"ok": False, "message": "not found"})

    def do_POST(self):
        script = SCRIPTS.get(urlsplit(self.path).path)
        if script is None:
            return self.reply(404, {"ok": False, "message": "not found"})
        with LOCK:
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8"))
                need(isinstance(body, dict), "El cuerpo debe ser un objeto JSON.")
                status, answer = 200, script(body)
            except Fail as fail:
                status, answer = fail.args[0], {"ok": False, "message": fail.args[1]}
            except (TypeError, ValueError, KeyError, AttributeError):
                status, answer = 400, {"ok": False, "message": "Solicitud no válida."}
            if DATA and status == 200:
                with open(DATA + ".tmp", "w", encoding="utf-8") as f:
                    json.dump(STATE, f, ensure_ascii=False, indent=1)
                os.replace(DATA + ".tmp", DATA)
        self.reply(status, answer)


def main():
    global DATA, PASSWORD
    parser = argparse.ArgumentParser(description="Stand-in of the app's content server (ContentApi)")
    parser.add_argument("--port", type=int, default=8784)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--password", default=PASSWORD, help="admin password the panels must send")
    parser.add_argument("--data", help="JSON file to keep the state in across restarts")
    args = parser.parse_args()
    DATA, PASSWORD = args.data, args.password
    if DATA and os.path.exists(DATA):
        with open(DATA, encoding="utf-8") as f:
            STATE.update(json.load(f))
    print(f"content-server stand-in on http://{args.host}:{args.port}/ (data {DATA or 'in memory'})", flush=True)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
