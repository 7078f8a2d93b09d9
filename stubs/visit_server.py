#!/usr/bin/env python3
"""Stand-in for the visits API server that the geofence part reports to (not the real service).

One HTTP server on 127.0.0.1 serving both paths of ApiEndpoints, so the app's apiUrl and
platformUrl may both point at it:
  POST .../oauth/v2/token      the refresh_token grant of the client id and secret given on the
                               command line issues a new access and refresh token; anything else
                               is refused.
  POST .../app/customer/visit  401 unless the bearer token is the access token issued last,
                               400 without visit_type, event_on or geofences, else 200; each
                               accepted visit is printed as one JSON line.

Usage: python3 stubs/visit_server.py PORT CLIENT_ID CLIENT_SECRET
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, CLIENT_ID, CLIENT_SECRET = int(sys.argv[1]), sys.argv[2], sys.argv[3]
issued = {"access_token": None}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"null")
        except ValueError:
            body = None
        if not isinstance(body, dict):
            body = {}
        path = self.path.split("?")[0].rstrip("/")
        if path.endswith("/oauth/v2/token"):
            self.token(body)
        elif path.endswith("/app/customer/visit"):
            self.visit(body)
        else:
            self.reply(404, {"error": "not_found"})

    def token(self, body):
        if (body.get("grant_type") != "refresh_token" or not body.get("refresh_token")
                or body.get("client_id") != CLIENT_ID or body.get("client_secret") != CLIENT_SECRET):
            return self.reply(400, {"error": "invalid_grant"})
        issued["access_token"] = secrets.token_hex(16)
        self.reply(200, {"access_token": issued["access_token"], "refresh_token": secrets.token_hex(16),
                         "token_type": "bearer", "expires_in": 3600})

    def visit(self, body):
        token = issued["access_token"]
        if token is None or self.headers.get("Authorization") != "Bearer " + token:
            return self.reply(401, {"error": "invalid_token"})
        if not all(body.get(key) for key in ("visit_type", "event_on", "geofences")):
            return self.reply(400, {"error": "visit_type, event_on and geofences are required"})
        print(json.dumps(body), flush=True)
        self.reply(200, {"status": "recorded"})

    def reply(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
