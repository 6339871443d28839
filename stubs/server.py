#!/usr/bin/env python3
"""Stand-in for the pairing server the app talks to; written from net/ApiClient.kt alone.

Serves what ApiClient calls: pairing with one-time codes, sync (assigned flow, app update,
picture inbox), log upload, pictures (list, file, ack) and the APK download.
State (devices, acks, logs) lives in memory; the data folder is re-read on every request:
  DIR/flow.json          {"id", "name", "version", "flow": {...}}  -> assigned_flow
  DIR/apk/app.apk + DIR/apk/version.json {"version_code", "version_name"} -> app_update
  DIR/frames/*.png|jpg|jpeg|gif|webp -> one delivery per (paired device, file)
Run: python3 stubs/server.py --port 8000 --data DIR --codes CODE1,CODE2
"""
import argparse, hashlib, json, os, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

TYPES = {".png": "image/png", ".jpg": "image/jpeg", ".jpeg": "image/jpeg", ".gif": "image/gif", ".webp": "image/webp"}
lock = threading.Lock()
codes = set()      # unused pairing codes
devices = {}       # token -> {"id", "name", "status", "app_version", "version_code", "last_sync", "acked", "logs"}
data = "."


def iso(ts):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(ts))


def file_hash(path):
    h = hashlib.sha256()
    with open(path, "rb") as f:
        for chunk in iter(lambda: f.read(65536), b""):
            h.update(chunk)
    return h.hexdigest()


def read_json(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def deliveries(dev):
    """All deliveries of the frames folder for one device, acked ones included."""
    folder = os.path.join(data, "frames")
    out = []
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        path = os.path.join(folder, name)
        base, ext = os.path.splitext(name)
        if ext.lower() not in TYPES or not os.path.isfile(path):
            continue
        did = hashlib.sha256(f"{dev['id']}/{name}".encode()).hexdigest()[:24]
        out.append({"delivery_id": did, "asset_id": hashlib.sha256(name.encode()).hexdigest()[:16],
                    "title": base, "content_type": TYPES[ext.lower()], "sha256": file_hash(path),
                    "size": os.path.getsize(path), "sent_at": iso(os.path.getmtime(path)),
                    "download_path": f"/api/device/frames/{did}/file", "_path": path})
    return out


def inbox(dev):
    return [{k: v for k, v in d.items() if k != "_path"} for d in deliveries(dev) if d["delivery_id"] not in dev["acked"]]


def app_update():
    apk, ver = os.path.join(data, "apk", "app.apk"), os.path.join(data, "apk", "version.json")
    if not (os.path.isfile(apk) and os.path.isfile(ver)):
        return None
    v = read_json(ver)
    return {"version_name": v["version_name"], "version_code": int(v["version_code"]), "sha256": file_hash(apk),
            "size": os.path.getsize(apk), "download_path": "/api/apk/download"}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, body=None, raw=None, ctype="application/json; charset=utf-8"):
        payload = raw if raw is not None else json.dumps(body if body is not None else {}, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def fail(self, code, detail):
        self.reply(code, {"detail": detail})

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        obj = json.loads(self.rfile.read(n) or b"{}")
        if not isinstance(obj, dict):
            raise ValueError("not an object")
        return obj

    def device(self):
        auth = self.headers.get("Authorization", "")
        dev = devices.get(auth[7:]) if auth.startswith("Bearer ") else None
        if dev is None:
            self.fail(401, "设备未配对或凭证已失效，请重新配对")
        return dev

    def send_file(self, path, ctype):
        with open(path, "rb") as f:
            self.reply(200, raw=f.read(), ctype=ctype)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path = urlsplit(self.path).path.rstrip("/")
        parts = path.split("/")
        try:
            with lock:
                if method == "POST" and path == "/api/device/pair":
                    return self.pair(self.body())
                if not path.startswith(("/api/device/", "/api/apk/")):
                    return self.fail(404, "接口不存在")
                dev = self.device()
                if dev is None:
                    return
                if method == "POST" and path == "/api/device/sync":
                    return self.sync(dev, self.body())
                if method == "POST" and path == "/api/device/logs":
                    return self.logs(dev, self.body())
                if method == "GET" and path == "/api/device/frames":
                    return self.reply(200, {"items": inbox(dev)})
                if method == "GET" and path == "/api/apk/download":
                    apk = os.path.join(data, "apk", "app.apk")
                    if not os.path.isfile(apk):
                        return self.fail(404, "服务器还没有托管安装包")
                    return self.send_file(apk, "application/vnd.android.package-archive")
                if len(parts) == 6 and parts[:4] == ["", "api", "device", "frames"] and parts[5] in ("file", "ack"):
                    d = next((d for d in deliveries(dev) if d["delivery_id"] == parts[4]), None)
                    if d is None:
                        return self.fail(404, "图片不存在")
                    if method == "GET" and parts[5] == "file":
                        return self.send_file(d["_path"], d["content_type"])
                    if method == "POST" and parts[5] == "ack":
                        dev["acked"].add(d["delivery_id"])
                        return self.reply(200, {})
                return self.fail(404, "接口不存在")
        except ValueError:  # also json.JSONDecodeError
            return self.fail(400, "请求格式错误")

    def pair(self, req):
        code = str(req.get("code", "")).strip()
        if code not in codes:
            return self.fail(400, "配对码无效或已使用")
        codes.discard(code)
        name = str(req.get("device_name") or "").strip() or "未命名设备"
        dev = {"id": "dev-" + secrets.token_hex(6), "name": name, "status": None, "app_version": req.get("app_version"),
               "version_code": req.get("version_code"), "last_sync": None, "acked": set(), "logs": []}
        token = secrets.token_urlsafe(32)
        devices[token] = dev
        self.reply(200, {"device_id": dev["id"], "device_token": token, "name": name})

    def sync(self, dev, req):
        for key in ("status", "app_version", "version_code"):
            if key in req:
                dev[key] = req[key]
        now = time.time()
        dev["last_sync"] = iso(now)
        flow_file = os.path.join(data, "flow.json")
        flow = read_json(flow_file) if os.path.isfile(flow_file) else None
        self.reply(200, {"server_time": iso(now), "assigned_flow": flow, "app_update": app_update(),
                         "frame_inbox": inbox(dev)})

    def logs(self, dev, req):
        logs = req.get("logs")
        if not isinstance(logs, list):
            return self.fail(400, "logs 必须是数组")
        dev["logs"].extend(logs)
        print(f"logs from {dev['id']}: {len(logs)} entries", flush=True)
        self.reply(200, {"accepted": len(logs)})


def main():
    global data
    ap = argparse.ArgumentParser(description="Stand-in for the app's pairing server")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--data", required=True)
    ap.add_argument("--codes", default="")
    args = ap.parse_args()
    data = args.data
    codes.update(c.strip() for c in args.codes.split(",") if c.strip())
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stub server listening on http://127.0.0.1:{args.port} (data {data})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
