#!/usr/bin/env python3
"""Stand-in for the player's backend (a server that commands the players), on 127.0.0.1 only.

It serves what the player calls and keeps its state in a data folder (--data), so an operator can
work it with curl or by editing files there (see README, "The backend stand-in").

Player side:   POST /api/pairing/register, GET /api/pairing/status/{code}
Operator side: POST /operator/pair {"code", "location"}
"""
import argparse
import json
import os
import secrets
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.RLock()
DATA = "."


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


def main():
    global DATA
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default="state/backend")
    a = ap.parse_args()
    DATA = os.path.abspath(a.data)
    os.makedirs(DATA, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print(f"backend: stand-in on http://127.0.0.1:{a.port}, data in {DATA}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
