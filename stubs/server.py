#!/usr/bin/env python3
"""Stand-in for the app's server: serves only GET /proactive/pending, which the companion polls.

    python3 stubs/server.py --token TOKEN EVENTS.json [--port N]

EVENTS.json is a JSON array of the elder's events, each an object with "title" and "message".
A poll with the header "Authorization: Bearer TOKEN" gets the events not yet delivered, once.
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, HTTPServer

parser = argparse.ArgumentParser()
parser.add_argument("--token", required=True)
parser.add_argument("--port", type=int, default=8000)
parser.add_argument("events")
args = parser.parse_args()
with open(args.events, encoding="utf-8") as f:
    pending = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        global pending
        if self.path != "/proactive/pending":
            self.answer(404, {"detail": "not found"})
        elif self.headers.get("Authorization") != "Bearer " + args.token:
            self.answer(401, {"detail": "not signed in"})
        else:
            delivered, pending = pending, []
            self.answer(200, {"value": delivered})

    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
