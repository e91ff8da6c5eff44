#!/usr/bin/env python3
"""Stand-in for the player's backend (a server that commands the players), on 127.0.0.1 only.

It serves what the player calls and keeps its state in a data folder (--data), so an operator can
work it with curl or by editing files there (see README, "The backend stand-in").

Player side:   POST /api/pairing/register, GET /api/pairing/status/{code}, GET /api/playlist/{location},
               GET /media/{name} (Range), POST /api/device/report, POST /api/device/snapshot,
               GET|PUT /api/device/usb/{sha}, POST /api/device/usb/{sha}/finish,
               GET /player/android/version.json and the APK beside it (Range), GET /tenants.json
Operator side: POST /operator/pair {"code", "location"}
               POST /operator/video?location=&name=[&order=&time_start=&time_end=&label=]  (the file as body)
               POST /operator/set?location=   {"banner"|"config"|"timezone"|"usb_blocked"|"update_prompt": ...}
               POST /operator/command?location=   {"kind": "..."}
               POST /operator/update?version=&code=[&cert_sha256=&urgent=1]  (the APK as body)
What the players send back lands in received/ (reports.jsonl, acks.jsonl, snapshots/, usb/).
"""
import argparse
import hashlib
import json
import os
import secrets
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.RLock()
DATA = "."
USB_MAX = 2 << 30


def path(*parts):
    return os.path.join(DATA, *parts)


def load(name, default):
    try:
        with open(path(name), encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def save(name, value):
    p = path(name)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p + ".tmp", "w", encoding="utf-8") as f:
        json.dump(value, f, ensure_ascii=False, indent=1)
    os.replace(p + ".tmp", p)


def sha256(p):
    h = hashlib.sha256()
    with open(p, "rb") as f:
        for block in iter(lambda: f.read(1 << 16), b""):
            h.update(block)
    return h.hexdigest()


def append(name, record):
    p = path("received", name)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, "a", encoding="utf-8") as f:
        f.write(json.dumps(record, ensure_ascii=False) + "\n")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        print("backend: " + fmt % args, flush=True)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def send(self, code, obj=None, raw=None, ctype="application/json", headers=()):
        data = raw if raw is not None else (b"" if obj is None else json.dumps(obj, ensure_ascii=False).encode())
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def route(self):
        url = urllib.parse.urlsplit(self.path)
        parts = [urllib.parse.unquote(p) for p in url.path.split("/") if p]
        query = dict(urllib.parse.parse_qsl(url.query))
        for name in dir(self):
            if name.startswith(self.command.lower() + "_"):
                pattern = name.split("_", 1)[1].split("_")
                if len(pattern) == len(parts) and all(p == "X" or p == q.replace("-", "").replace(".", "") for p, q in zip(pattern, parts)):
                    args = [q for p, q in zip(pattern, parts) if p == "X"]
                    return getattr(self, name)(*args, query=query)
        self.send(404, {"detail": "not found"})

    do_GET = do_POST = do_PUT = do_HEAD = route

    # ---- pairing ----
    def post_api_pairing_register(self, query):
        form = dict(urllib.parse.parse_qsl(self.body().decode()))
        code, device = form.get("pairing_code", ""), form.get("device_id", "")
        if not code or not device:
            return self.send(400, {"detail": "pairing_code and device_id required"})
        with LOCK:
            codes = load("pairing.json", {})
            known = codes.get(code)
            if known and known["device_id"] != device:
                return self.send(409, {"detail": "code in use"})
            codes[code] = known or {"device_id": device, "hardware_id": form.get("hardware_id"),
                                    "registered_ms": int(time.time() * 1000)}
            save("pairing.json", codes)
        self.send(200, {"status": codes[code].get("status", "pending")})

    def get_api_pairing_status_X(self, code, query):
        with LOCK:
            entry = load("pairing.json", {}).get(code)
        if not entry or entry["device_id"] != self.headers.get("X-Device-Id"):
            return self.send(404, {"detail": "unknown code"})
        if entry.get("status") != "paired":
            return self.send(200, {"status": "pending"})
        self.send(200, {"status": "paired", "device_token": entry["device_token"], "location_code": entry["location"]})

    def device(self):
        """The paired device of the request's X-API-Key, or None after a 401 was sent."""
        with LOCK:
            dev = load("devices.json", {}).get(self.headers.get("X-API-Key", ""))
        if dev is None:
            self.send(401, {"detail": "unknown device token"})
        return dev

    def send_file(self, p):
        """A file with Range support: "bytes=N-" gives 206 from N, past the end 416."""
        if not os.path.isfile(p):
            return self.send(404, {"detail": "no file"})
        size = os.path.getsize(p)
        rng = self.headers.get("Range", "")
        start = int(rng[6:].split("-")[0]) if rng.startswith("bytes=") else 0
        if start >= size and start > 0:
            return self.send(416, headers=[("Content-Range", f"bytes */{size}")])
        with open(p, "rb") as f:
            f.seek(start)
            data = f.read()
        if start:
            return self.send(206, raw=data, ctype="application/octet-stream",
                             headers=[("Content-Range", f"bytes {start}-{size - 1}/{size}")])
        self.send(200, raw=data, ctype="application/octet-stream")

    # ---- playlist and media ----
    def get_api_playlist_X(self, location, query):
        dev = self.device()
        if dev is None:
            return
        if dev["location"] != location:
            return self.send(401, {"detail": "token of another location"})
        acks = self.headers.get("X-Player-Acks")
        with LOCK:
            if acks:
                done = dict(kv.split("=", 1) for kv in acks.split(",") if "=" in kv)
                append("acks.jsonl", {"location": location, "ms": int(time.time() * 1000), "acks": done})
                acked = load(f"locations/{location}/acked.json", [])
                save(f"locations/{location}/acked.json", sorted(set(acked) | {int(k) for k in done}))
            acked = set(load(f"locations/{location}/acked.json", []))
            settings = load(f"locations/{location}/settings.json", {})
            body = {
                "videos": load(f"locations/{location}/playlist.json", []),
                "commands": [c for c in load(f"locations/{location}/commands.json", []) if c["id"] not in acked],
                "server_time_ms": int(time.time() * 1000),
            }
        for key in ("banner", "config", "timezone", "usb_blocked", "update_prompt"):
            if key in settings:
                body[key] = settings[key]
        self.send(200, body)

    def get_media_X(self, name, query):
        if self.device() is not None:
            self.send_file(path("media", os.path.basename(name)))

    # ---- what comes back ----
    def post_api_device_report(self, query):
        dev = self.device()
        if dev is not None:
            append("reports.jsonl", {"location": dev["location"], "code": dev["code"],
                                     "ms": int(time.time() * 1000), "report": json.loads(self.body() or b"{}")})
            self.send(200, {"ok": True})

    def post_api_device_snapshot(self, query):
        dev = self.device()
        if dev is None:
            return
        data = self.body()
        p = path("received", "snapshots", f"{dev['location']}_{int(time.time() * 1000)}_{self.headers.get('X-Command-Id', 0)}.jpg")
        os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(p, "wb") as f:
            f.write(data)
        self.send(200, {"ok": True, "bytes": len(data)})

    # ---- USB uploads: resumable per hash ----
    def usb_state(self, sha, dev):
        part = path("received", "usb", sha + ".part")
        if sha in load(f"locations/{dev['location']}/settings.json", {}).get("usb_blocked", []):
            return {"state": "blocked"}
        if os.path.isfile(path("received", "usb", sha + ".mp4")):
            return {"state": "exists"}
        have = os.path.getsize(part) if os.path.isfile(part) else 0
        return {"state": "partial" if have else "new", "have": have, "max_bytes": USB_MAX}

    def get_api_device_usb_X(self, sha, query):
        dev = self.device()
        if dev is not None:
            self.send(200, self.usb_state(sha, dev))

    def put_api_device_usb_X(self, sha, query):
        dev = self.device()
        if dev is None:
            return
        data = self.body()
        with LOCK:
            st = self.usb_state(sha, dev)
            if st["state"] not in ("new", "partial"):
                return self.send(200, st)
            if int(query.get("offset", -1)) != st["have"]:
                return self.send(409, {"detail": st})
            if st["have"] + len(data) > USB_MAX:
                return self.send(200, {"state": "too_big", "max_bytes": USB_MAX})
            os.makedirs(path("received", "usb"), exist_ok=True)
            with open(path("received", "usb", sha + ".part"), "ab") as f:
                f.write(data)
            self.send(200, self.usb_state(sha, dev))

    def post_api_device_usb_X_finish(self, sha, query):
        dev = self.device()
        if dev is None:
            return
        meta = json.loads(self.body() or b"{}")
        with LOCK:
            st = self.usb_state(sha, dev)
            if st["state"] in ("blocked", "exists"):
                return self.send(200, {"state": "blocked" if st["state"] == "blocked" else "done"})
            part = path("received", "usb", sha + ".part")
            if not os.path.isfile(part) or sha256(part) != sha:
                if os.path.isfile(part):
                    os.remove(part)
                return self.send(200, {"state": "new"})
            os.replace(part, path("received", "usb", sha + ".mp4"))
            save(f"received/usb/{sha}.json", dict(meta, location=dev["location"], size=os.path.getsize(path("received", "usb", sha + ".mp4"))))
        self.send(200, {"state": "done"})

    # ---- self-update and tenants ----
    def get_player_android_X(self, name, query):
        self.send_file(path("update", os.path.basename(name)))

    def get_tenantsjson(self, query):
        self.send_file(path("tenants.json"))

    # ---- operator ----
    def post_operator_pair(self, query):
        req = json.loads(self.body() or b"{}")
        code, location = str(req.get("code", "")), str(req.get("location", ""))
        with LOCK:
            codes = load("pairing.json", {})
            if code not in codes or not location:
                return self.send(404, {"detail": "no such code shown (or no location)"})
            token = secrets.token_hex(16)
            codes[code].update(status="paired", device_token=token, location=location)
            save("pairing.json", codes)
            devices = load("devices.json", {})
            devices[token] = {"location": location, "device_id": codes[code]["device_id"], "code": code}
            save("devices.json", devices)
        self.send(200, {"device_token": token, "location": location})

    def post_operator_video(self, query):
        location, name = query.get("location", ""), os.path.basename(query.get("name", ""))
        if not location or not name:
            return self.send(400, {"detail": "location and name required"})
        os.makedirs(path("media"), exist_ok=True)
        with open(path("media", name), "wb") as f:
            f.write(self.body())
        digest = sha256(path("media", name))
        with LOCK:
            videos = [v for v in load(f"locations/{location}/playlist.json", []) if v["filename"] != name]
            item = {"id": digest[:12], "filename": name, "file_hash": digest,
                    "order_index": int(query.get("order", len(videos) + 1)), "url": "/media/" + urllib.parse.quote(name),
                    "size": os.path.getsize(path("media", name))}
            item.update({k: query[k] for k in ("time_start", "time_end", "label") if query.get(k)})
            videos.append(item)
            save(f"locations/{location}/playlist.json", sorted(videos, key=lambda v: v["order_index"]))
        self.send(200, item)

    def post_operator_set(self, query):
        location = query.get("location", "")
        with LOCK:
            settings = load(f"locations/{location}/settings.json", {})
            settings.update(json.loads(self.body() or b"{}"))
            save(f"locations/{location}/settings.json", settings)
        self.send(200, settings)

    def post_operator_update(self, query):
        code = int(query.get("code", 0))
        name = f"screenikum-{code}.apk"
        os.makedirs(path("update"), exist_ok=True)
        with open(path("update", name), "wb") as f:
            f.write(self.body())
        manifest = {"version": query.get("version", str(code)), "version_code": code, "url": name,
                    "sha256": sha256(path("update", name)), "size": os.path.getsize(path("update", name)),
                    "cert_sha256": query.get("cert_sha256", ""), "urgent": query.get("urgent") == "1"}
        save("update/version.json", manifest)
        self.send(200, manifest)

    def post_operator_command(self, query):
        location = query.get("location", "")
        with LOCK:
            commands = load(f"locations/{location}/commands.json", [])
            command = {"id": max([c["id"] for c in commands], default=0) + 1, "kind": json.loads(self.body() or b"{}").get("kind", "")}
            save(f"locations/{location}/commands.json", commands + [command])
        self.send(200, command)


def main():
    global DATA, USB_MAX
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default="state/backend")
    ap.add_argument("--usb-max-bytes", type=int, default=2 << 30, help="largest USB upload taken")
    a = ap.parse_args()
    DATA, USB_MAX = os.path.abspath(a.data), a.usb_max_bytes
    os.makedirs(DATA, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print(f"backend: stand-in on http://127.0.0.1:{a.port}, data in {DATA}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
