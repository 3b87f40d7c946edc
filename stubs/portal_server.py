#!/usr/bin/env python3
"""Stand-in for the school portal that the login screen talks to (the real one can't be had here).

Serves the app's two calls on 127.0.0.1 from portal.json beside this file:
  POST schoolBranches.php          {"package_name"}             -> the schools of that package
  POST schoolBasedParentLogin.php  {"reg_id", "school_id", ...} -> the parent account's students
Usage: python3 stubs/portal_server.py [PORT]   (then run the app with -Dportal.url=http://127.0.0.1:PORT/)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "portal.json")) as f:
    DATA = json.load(f)


def branches(request):
    schools = [{"school_id": s["school_id"], "school_name": s["school_name"]}
               for s in DATA["schools"] if s["package_name"] == request.get("package_name")]
    return {"schools": schools or None}


def login(request):
    for account in DATA["accounts"]:
        if (account["reg_id"] == request.get("reg_id")
                and account["school_id"] == request.get("school_id")
                and account["password"] == request.get("password")):
            if not account["active"]:
                school = next(s for s in DATA["schools"] if s["school_id"] == account["school_id"])
                return {"status": "failed", "message": "inactive", "contact": school["phone"]}
            students = [dict(student, school_id=account["school_id"], student_reg_id=account["reg_id"], user_type="parent")
                        for student in account["students"]]
            return {"status": "success", "student_details": students}
    return {"status": "failed", "message": "invalid"}


CALLS = {"/schoolBranches.php": branches, "/schoolBasedParentLogin.php": login}


class Portal(BaseHTTPRequestHandler):
    def do_POST(self):
        call = CALLS.get(self.path)
        if call is None:
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        body = json.dumps(call(request)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"portal stand-in on http://127.0.0.1:{port}/")
    HTTPServer(("127.0.0.1", port), Portal).serve_forever()
