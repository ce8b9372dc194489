#!/usr/bin/env python3
"""Stand-in for the Easy Life server (not the real one: that one commands phones and sends SMS).

Keeps its devices in memory and answers the app's JSON calls (see Api.kt). "SMS" it would send
are printed to its log. A help-desk person queues a message or an ON/OFF command for a device:
  curl -d '{"deviceId":"EL123456","title":"School","body":"Bus is late"}' 127.0.0.1:PORT/desk/message
  curl -d '{"deviceId":"EL123456","command":"OFF"}' 127.0.0.1:PORT/desk/command
The device's next poll delivers it.

Usage: python3 stubs/server.py PORT [HELPLINE]
"""
import hashlib
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DAY_MS = 24 * 60 * 60 * 1000
devices = {}          # device ID -> its record
lock = threading.Lock()
helpline = sys.argv[2] if len(sys.argv) > 2 else ""
counter = [0]


def log(*parts):
    print(*parts, flush=True)


def now_ms():
    return int(time.time() * 1000)


def masked(phone):
    digits = "".join(ch for ch in phone if ch.isdigit())
    return "******" + digits[-4:] if len(digits) > 4 else digits


def register(body):
    while True:
        dev_id = "EL%06d" % secrets.randbelow(10 ** 6)
        if dev_id not in devices:
            break
    devices[dev_id] = {"token": secrets.token_hex(16), "profile": body, "messages": [],
                       "command": "", "codes": {}, "hash": "", "expiry": 0}
    log("REGISTER", dev_id, body.get("owner", ""), body.get("user", ""), body.get("secondPhone", ""))
    return 200, {"deviceId": dev_id, "token": devices[dev_id]["token"], "helpline": helpline}


def device_call(path, body):
    dev_id = body.get("deviceId", "")
    dev = devices.get(dev_id)
    if dev is None or dev["token"] != body.get("token"):
        return 401, {"error": "device not registered"}
    phone = dev["profile"].get("secondPhone", "")
    if path == "profile":
        dev["profile"] = body
        log("PROFILE", dev_id, body.get("user", ""), "mode", body.get("mode", ""))
        return 200, {"ok": True}
    if path == "poll":
        out = {"helpline": helpline, "command": dev["command"], "messages": dev["messages"]}
        if dev["hash"] and dev["expiry"] > now_ms():
            out.update(passcodeHash=dev["hash"], passcodeExpiry=dev["expiry"])
        dev["command"], dev["messages"] = "", []
        return 200, out
    if path == "sos":
        log("SOS", dev_id, "SMS to", phone + ":", body.get("message", ""))
        return 200, {"ok": True}
    if path == "report":
        log("REPORT", dev_id, body.get("event", ""))
        return 200, {"ok": True}
    if path == "ticket":
        counter[0] += 1
        no = "T%05d" % counter[0]
        code = "%06d" % secrets.randbelow(10 ** 6)
        dev["expiry"] = now_ms() + DAY_MS
        dev["codes"][code] = dev["expiry"]
        dev["hash"] = hashlib.sha256((dev_id + ":" + code).encode()).hexdigest()
        log("TICKET", no, dev_id, body.get("purpose", ""))
        log("SMS to", phone + ":", "Easy Life pass code", code, "for ticket", no)
        return 200, {"no": no, "sentTo": masked(phone), "passcodeHash": dev["hash"],
                     "passcodeExpiry": dev["expiry"]}
    if path == "verify":
        expiry = dev["codes"].pop(body.get("code", ""), 0)
        ok = expiry > now_ms()
        if ok:
            dev["hash"] = ""
        log("VERIFY", dev_id, "ok" if ok else "refused")
        return 200, {"ok": ok}
    return 404, {"error": "unknown call"}


def desk_call(path, body):
    dev = devices.get(body.get("deviceId", ""))
    if dev is None:
        return 404, {"error": "no such device"}
    if path == "message":
        counter[0] += 1
        dev["messages"].append({"id": now_ms() * 1000 + counter[0] % 1000, "title": body.get("title", ""),
                                "body": body.get("body", ""), "time": now_ms()})
        return 200, {"queued": len(dev["messages"])}
    if path == "command" and body.get("command") in ("ON", "OFF"):
        dev["command"] = body["command"]
        return 200, {"queued": dev["command"]}
    return 400, {"error": "command must be ON or OFF"}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            body = {}
        parts = self.path.strip("/").split("/")
        with lock:
            if parts == ["api", "register"]:
                status, out = register(body)
            elif len(parts) == 2 and parts[0] == "api":
                status, out = device_call(parts[1], body)
            elif len(parts) == 2 and parts[0] == "desk":
                status, out = desk_call(parts[1], body)
            else:
                status, out = 404, {"error": "unknown call"}
        data = json.dumps(out).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    log("Easy Life server stand-in on http://127.0.0.1:%d" % server.server_port)
    server.serve_forever()
