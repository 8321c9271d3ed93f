#!/usr/bin/env python3
"""Stand-in for the BFF server, not the BFF server itself: it serves the three calls that the app's
ChatApi makes (/api/health, /api/chat/session, /api/chat) so that the app can run on this machine.
Its replies are computed from each request; sessions are kept in memory.

Run: python3 stubs/bff.py [port]   (port 8787 by default; set BFF_SECRET to require x-api-key)
"""
import base64
import binascii
import json
import os
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SESSIONS = {}  # sessionId -> {"userId", "project", "turns"}


class BadRequest(Exception):
    def __init__(self, code, error):
        super().__init__(error)
        self.code, self.error = code, error


def new_session(user_id, project):
    sid = str(uuid.uuid4())
    SESSIONS[sid] = {"userId": user_id, "project": project, "turns": []}
    return sid


def chat(body):
    message = body.get("message")
    if not isinstance(message, str) or not message.strip():
        raise BadRequest(400, "message is required")
    context = body.get("context") or {}
    extra = " · notes: " + context["memoryNotes"] if context.get("memoryNotes") else ""
    image = context.get("image")
    if image:
        try:
            size = len(base64.b64decode(image.get("data", ""), validate=True))
        except (binascii.Error, ValueError):
            raise BadRequest(400, "Bad image data")
        extra += " · %s, %d bytes" % (image.get("mimeType", "?"), size)
    sid = body.get("sessionId")
    if sid not in SESSIONS:
        sid = new_session(body.get("userId", ""), body.get("project", "general"))
    turns = SESSIONS[sid]["turns"]
    turns.append(message)
    reply = '%s (turn %d): you said "%s"' % (context.get("persona") or "Assistant", len(turns), message) + extra
    return {"response": reply, "sessionId": sid}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/api/health":
            self.answer(200, {"status": "ok", "gateway": "stand-in"})
        else:
            self.answer(404, {"error": "Not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length)
        if self.path not in ("/api/chat", "/api/chat/session"):
            return self.answer(404, {"error": "Not found"})
        secret = os.environ.get("BFF_SECRET")
        if secret and self.headers.get("x-api-key") != secret:
            return self.answer(401, {"error": "Unauthorized"})
        try:
            body = json.loads(raw or b"null")
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return self.answer(400, {"error": "Bad JSON"})
        try:
            if self.path == "/api/chat/session":
                self.answer(200, {"sessionId": new_session(body.get("userId", ""), body.get("project", "general"))})
            else:
                self.answer(200, chat(body))
        except BadRequest as e:
            self.answer(e.code, {"error": e.error})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print("BFF stand-in on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
