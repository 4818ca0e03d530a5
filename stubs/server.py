#!/usr/bin/env python3
"""Stand-in for the study's server, which can't be had here: run `python3 stubs/server.py [port]`.

It binds 127.0.0.1 (port 8080 unless given) and answers the app's two POSTs with JSON bodies:

/cyclingDiary/uploadSP.php  {firstName, lastName, actCode, fileData: [...], tripData: [...]}
  For a participant in participants.csv (first name, last name and activation code must match)
  every location (keyed by locid) and trip (keyed by tripid) is stored, a later copy replacing
  an earlier one, and the reply is plain text: three sections joined by the letter "t",
  the stored locids joined by "|", the stored tripids joined by ",", then
  "sdate edate uid pkey ddays" (uid and pkey percent-encoded, each "t" written "!"; ddays is the
  number of days with stored points). An unknown participant gets an empty reply.

/cyclingDiary/mapDataSP.php  {firstName, lastName, activationCode, date[, function: "getDates"]}
  getDates: {"vals": [yyyy-MM-dd, ...], "labs": ["Monday, 14 December", ...]} for the days with
  stored points, oldest first, or {"vals": ["Nothing"]}. Otherwise the points of that day:
  {"lats", "lngs", "cls", "markers", "box"}, or {"lats": ["nothing"]}.
  cls: 0 for a GPS fix (locType 0), 1 for a network fix accurate to 400 m or better, 2 for a
  worse one. markers: the day's first and last point. box: [north, east, south, west].

A point's day is the date of its observation time (dt, seconds) in this machine's local time.
Received data is kept in server.db beside this file, so it survives restarts.
"""
import csv
import json
import os
import sqlite3
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import quote

HERE = os.path.dirname(os.path.abspath(__file__))
DB = os.path.join(HERE, "server.db")


def participant(first, last, code):
    with open(os.path.join(HERE, "participants.csv"), newline="") as f:
        for row in csv.DictReader(f):
            if (row["firstName"], row["lastName"], row["activationCode"]) == (first, last, code):
                return row
    return None


def connect():
    db = sqlite3.connect(DB)
    db.execute("CREATE TABLE IF NOT EXISTS locs (uid TEXT, locid INTEGER, dt INTEGER, gpsdt INTEGER,"
               " lat REAL, lng REAL, spd REAL, alt REAL, acc REAL, locType INTEGER, PRIMARY KEY (uid, locid))")
    db.execute("CREATE TABLE IF NOT EXISTS trips (uid TEXT, tripid INTEGER, dt INTEGER, status INTEGER,"
               " conf INTEGER, confdt INTEGER, PRIMARY KEY (uid, tripid))")
    return db


def day(dt):
    return time.strftime("%Y-%m-%d", time.localtime(dt))


def days(db, uid):
    return sorted({day(dt) for (dt,) in db.execute("SELECT dt FROM locs WHERE uid = ?", (uid,))})


def encode(value):
    return quote(value, safe="").replace("t", "!")


def upload(req):
    p = participant(req.get("firstName"), req.get("lastName"), req.get("actCode"))
    if p is None:
        return ""
    uid = p["uid"]
    with connect() as db:
        locids = []
        for r in req.get("fileData", []):
            db.execute("INSERT OR REPLACE INTO locs VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                       (uid, int(r["locid"]), int(r["dt"]), int(r["gpsdt"]), r["lat"], r["lng"],
                        r["spd"], r["alt"], r["acc"], int(r["locType"])))
            locids.append(str(int(r["locid"])))
        tripids = []
        for r in req.get("tripData", []):
            db.execute("INSERT OR REPLACE INTO trips VALUES (?, ?, ?, ?, ?, ?)",
                       (uid, int(r["tripid"]), int(r["dt"]), int(r["status"]), int(r["conf"]), int(r["confdt"])))
            tripids.append(str(int(r["tripid"])))
        ddays = len(days(db, uid))
    user = " ".join([p["sdate"], p["edate"], encode(uid), encode(p["key"]), str(ddays)])
    return "t".join(["|".join(locids), ",".join(tripids), user])


def map_data(req):
    p = participant(req.get("firstName"), req.get("lastName"), req.get("activationCode"))
    with connect() as db:
        if req.get("function") == "getDates":
            vals = days(db, p["uid"]) if p else []
            if not vals:
                return {"vals": ["Nothing"]}
            labs = [time.strftime("%A, %-d %B", time.strptime(v, "%Y-%m-%d")) for v in vals]
            return {"vals": vals, "labs": labs}
        rows = [] if p is None else [r for r in db.execute(
            "SELECT dt, lat, lng, acc, locType FROM locs WHERE uid = ? ORDER BY dt", (p["uid"],))
            if day(r[0]) == req.get("date")]
    if not rows:
        return {"lats": ["nothing"]}
    lats = [r[1] for r in rows]
    lngs = [r[2] for r in rows]
    cls = [0 if r[4] == 0 else 1 if r[3] <= 400 else 2 for r in rows]
    markers = [[lats[0], lngs[0]], [lats[-1], lngs[-1]]]
    return {"lats": lats, "lngs": lngs, "cls": cls, "markers": markers,
            "box": [max(lats), max(lngs), min(lats), min(lngs)]}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path == "/cyclingDiary/uploadSP.php":
            body, kind = upload(req).encode(), "text/plain"
        elif self.path == "/cyclingDiary/mapDataSP.php":
            body, kind = json.dumps(map_data(req)).encode(), "application/json"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("study server stand-in on http://127.0.0.1:%d" % port)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
