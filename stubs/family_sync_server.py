#!/usr/bin/env python3
"""Stand-in for the family sync server (the parent side, which nobody serves).

Written from the app's callers (sync/RemoteSyncClient.kt, sync/RemoteSyncManager.kt), standard
library only. It pairs devices with the code the parent side issued, keeps each device's records
by date and its access flags, and hands out the family's settings from family_settings.json,
which the parent edits and which is read on each request.

    python3 stubs/family_sync_server.py --port 8765 [--code AB12CD] [--family 家长端]
"""
import argparse
import json
import secrets
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

SETTINGS_FILE = Path(__file__).with_name("family_settings.json")
SETTINGS_KEYS = ("revision", "base_quota_minutes", "max_protection_minutes", "reminders_enabled",
                 "overlay_enabled", "carry_over_overrun_enabled", "minimum_daily_quota_minutes",
                 "strict_adjusted_plan_exit_enabled")


def normalized_code(code):
    return code.strip().upper().replace("-", "")


class FamilyServer(ThreadingHTTPServer):
    def __init__(self, address, pairing_code, family_name):
        super().__init__(address, Handler)
        self.pairing_code = normalized_code(pairing_code)
        self.family_name = family_name
        self.devices = {}  # token -> {"device_id", "device_name", "child_name", "records", "permissions"}

    def settings(self):
        stored = json.loads(SETTINGS_FILE.read_text(encoding="utf-8"))
        return {key: stored[key] for key in SETTINGS_KEYS}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            length = int(self.headers.get("Content-Length", 0))
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, {"detail": "请求不是有效的JSON"})
        if self.path == "/api/v1/devices/pair":
            return self.pair(body)
        if self.path == "/api/v1/devices/sync":
            return self.sync(body)
        self.reply(404, {"detail": "未知的接口"})

    def pair(self, body):
        if normalized_code(str(body.get("pairing_code", ""))) != self.server.pairing_code:
            return self.reply(400, {"detail": "绑定码无效，请在家长端重新生成"})
        token = secrets.token_urlsafe(24)
        device = {"device_id": uuid.uuid4().hex, "device_name": body.get("device_name", ""),
                  "child_name": body.get("child_name", ""), "records": {}, "permissions": {}}
        self.server.devices[token] = device
        print(f"paired {device['device_id']}: {device['device_name']} ({device['child_name']}, "
              f"app {body.get('app_version', '')})", flush=True)
        self.reply(200, {"device_id": device["device_id"], "device_token": token,
                         "family_name": self.server.family_name, "settings": self.server.settings()})

    def sync(self, body):
        auth = self.headers.get("Authorization", "")
        device = self.server.devices.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if device is None:
            return self.reply(401, {"detail": "设备未绑定或凭证已失效"})
        device["child_name"] = body.get("child_name", device["child_name"])
        device["permissions"] = body.get("permissions", {})
        for record in body.get("records", []):
            device["records"][record["date"]] = record
            print(f"record {device['device_id']} {record['date']}: status {record.get('status')}, "
                  f"used {record.get('used_millis')} ms of {record.get('quota_minutes')} min, "
                  f"overrun {record.get('overrun_millis')} ms", flush=True)
        print(f"permissions {device['device_id']}: {json.dumps(device['permissions'])}", flush=True)
        self.reply(200, {"settings": self.server.settings()})

    def reply(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--code", help="the pairing code the parent side issued (made at random if left out)")
    parser.add_argument("--family", default="家长端", help="the family name the device shows once paired")
    args = parser.parse_args()
    code = args.code or secrets.token_hex(3).upper()
    server = FamilyServer((args.host, args.port), code, args.family)
    print(f"family sync server on http://{args.host}:{server.server_address[1]}, pairing code {normalized_code(code)}",
          flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
