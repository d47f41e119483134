#!/usr/bin/env python3
"""Stand-in for the operator's server, http://<site>/api/mobile.php?resource=..., which holds the operator's
menus and accounts and starts wash bays and readers; no machine here has it. It answers from site.json beside
it and from each request's parameters, keeping what the requests change in memory, and serves the other files
beside it (the menu icons). Listens on localhost only.

Usage: python3 stubs/server/server.py PORT
"""
import json
import math
import mimetypes
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "site.json"), encoding="utf-8") as f:
    SITE = json.load(f)
apptokens = {}       # mobile -> the apptoken it gave last
last_positions = {}  # mobile -> (lat, long) it gave last to nearby


def cardholder(mobile="", hexcode="", countrycode=""):
    for holder in SITE["cardholders"]:
        if hexcode and holder["Hexcode"] == hexcode:
            return holder
        if mobile and holder["Mobile"] == mobile and countrycode in ("", holder["CountryCode"]):
            return holder
    return None


def distance_km(lat1, long1, lat2, long2):
    """Great-circle distance (haversine)."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(long2 - long1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(a))


def startinformation(p):
    answer = dict(SITE["startinformation"])
    mobile = p.get("mobile", "")
    if mobile:
        apptokens[mobile] = p.get("apptoken", "")
    holder = cardholder(mobile)
    answer["CardholderFound"] = "1" if holder else "0"
    if holder:
        answer["Admin"] = holder["Admin"]
        if holder["Admin"]:
            answer["AdminSupplier"] = str(holder["Supplier"])
        answer["hexcode"] = holder["Hexcode"]
    return answer


def nearby(p):
    mobile = p.get("mobile", "")
    if p.get("gpslat") and p.get("gpslong"):
        last_positions[mobile] = (float(p["gpslat"]), float(p["gpslong"]))
    position = last_positions.get(mobile)
    texts = SITE["nearby"]
    answer = {"MaxDistance": texts["MaxDistance"], "ErrorNotCloseEnough": texts["ErrorNotCloseEnough"]}
    holder = cardholder(mobile)
    if holder:
        answer["ReadergroupID"] = holder["Facility"]
    if position is None or not SITE["facilities"]:
        answer["ErrorNoFacilitiesFound"] = texts["ErrorNoFacilitiesFound"]
        return answer
    facilities = []
    for f in SITE["facilities"]:
        facilities.append({"ReadergroupID": f["ReadergroupID"], "ReadergroupName": f["Name"],
                           "Distance": round(distance_km(position[0], position[1], f["GpsLat"], f["GpsLong"]), 3),
                           "GpsLat": f["GpsLat"], "GpsLong": f["GpsLong"], "StartMethod": f["StartMethod"],
                           "CloseToMessage": f["CloseToMessage"], "MaxDistance": f["MaxDistance"]})
    answer["Facilities"] = sorted(facilities, key=lambda f: f["Distance"])
    return answer


def deleteaccount(p):
    holder = cardholder(p.get("mobile", ""), countrycode=p.get("countrycode", ""))
    if holder:
        SITE["cardholders"].remove(holder)
    return {"Deleted": holder is not None}


def checkabmandentryiwash(p):
    holder = cardholder(p.get("mobile", ""), countrycode=p.get("countrycode", ""))
    return "checkabmandentryiwash~" + ("OK" if holder and holder["HasAbm"] else "NOABM" if holder else "NOTFOUND")


def startreader(p):
    holder = cardholder(p.get("mobile", ""), p.get("hexcode", ""))
    device = next((d for d in SITE["devices"] if d["Device"] == p.get("device")), None)
    if holder is None:
        return {"Title": "Not started", "Message": "No account was found for you."}
    if device is None:
        return {"Title": "Not started", "Message": "There is no device " + p.get("device", "") + "."}
    device["Started"] = True
    return {"Title": "Started", "Message": device["Name"] + " is started."}


def simplelogging(p):
    print("log from %s: %s" % (p.get("mobile", ""), p.get("message", "")), flush=True)
    return "logged"


RESOURCES = {f.__name__: f for f in (startinformation, nearby, deleteaccount, checkabmandentryiwash, startreader, simplelogging)}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/api/mobile.php":
            params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            resource = RESOURCES.get(params.get("resource"))
            if resource is None:
                return self.send_error(404, "unknown resource")
            answer = resource(params)
            body = answer if isinstance(answer, str) else json.dumps(answer).replace("{site}", self.headers["Host"])
            return self.reply(body.encode("utf-8"), "application/json" if body.startswith("{") else "text/plain")
        path = os.path.realpath(os.path.join(HERE, url.path.lstrip("/")))
        if not path.startswith(HERE + os.sep) or not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as f:
            self.reply(f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")

    def log_message(self, format, *args):
        pass

    def reply(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type + ("; charset=utf-8" if content_type.startswith(("text", "application/json")) else ""))
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
