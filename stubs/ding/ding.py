#!/usr/bin/env python3
"""Stand-in for the DingTalk robot endpoint: takes POST /robot/send?access_token=... and prints
each text message's token, whether it is an info or an alert (an alert is sent at all), and its
content. It answers {"errcode":0,"errmsg":"ok"}; a body that is not a text message gets a
non-zero errcode.

    python3 stubs/ding/ding.py [--port 8090]
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    # Keeps the connection open between posts, as the sender's HTTP client expects.
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        url = urlparse(self.path)
        token = parse_qs(url.query).get("access_token", [""])[0]
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            content = body["text"]["content"] if url.path == "/robot/send" and body.get("msgtype") == "text" else None
        except (ValueError, KeyError, TypeError, AttributeError):
            content = None
        if isinstance(content, str):
            kind = "ALERT" if (body.get("at") or {}).get("isAtAll") else "INFO"
            print("[%s] token=%s\n%s\n" % (kind, token, content), flush=True)
            answer = {"errcode": 0, "errmsg": "ok"}
        else:
            answer = {"errcode": 400, "errmsg": "not a text message"}
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="DingTalk robot endpoint stand-in")
    parser.add_argument("--port", type=int, default=8090)
    port = parser.parse_args().port
    print("DingTalk receiver stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
