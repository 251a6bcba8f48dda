#!/usr/bin/env python3
"""Stand-in for the Vinli back end that TripsAPI calls: the trips of a JSON file, served on 127.0.0.1.

Usage: python3 stubs/vinli_server.py [port] [data.json]   (8080 and stubs/trips.json by default)
"""
import json
import os
import re
import sys
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TRIPS = re.compile(r"^/api/v1/(drivers|devices)/([^/]+)/trips$")
PLAYBACK = re.compile(r"^/api/v[23]/trips/([^/]+)/playback$")


def parse_time(value):
    moment = datetime.fromisoformat(value.replace("Z", "+00:00"))
    return moment if moment.tzinfo else moment.replace(tzinfo=timezone.utc)


class Handler(BaseHTTPRequestHandler):
    trips = []

    def do_GET(self):
        url = urlsplit(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        match = TRIPS.match(url.path)
        if match:
            return self.list_trips("driverId" if match.group(1) == "drivers" else "deviceId", match.group(2), query)
        match = PLAYBACK.match(url.path)
        if match:
            return self.playback(match.group(1), query)
        self.reply(404, {"message": "Not found"})

    def list_trips(self, owner, owner_id, query):
        since, until = (parse_time(query[key]) if query.get(key) else None for key in ("since", "until"))
        found = [trip for trip in self.trips if trip[owner] == owner_id
                 and (since is None or parse_time(trip["start"]) >= since)
                 and (until is None or parse_time(trip["start"]) <= until)]
        found.sort(key=lambda trip: parse_time(trip["start"]), reverse=query.get("sortDir") == "desc")
        if query.get("limit"):
            found = found[:int(query["limit"])]
        headers = {}
        if "session=" not in self.headers.get("Cookie", ""):
            headers["Set-Cookie"] = "session=%s; Path=/; HttpOnly" % uuid.uuid4().hex
        fields = ("id", "driverId", "deviceId", "start", "stop")
        self.reply(200, {"trips": [{key: trip[key] for key in fields} for trip in found]}, headers)

    def playback(self, trip_id, query):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or not auth[len("Bearer "):].strip():
            return self.reply(401, {"message": "Unauthorized"})
        trip = next((trip for trip in self.trips if trip["id"] == trip_id), None)
        if trip is None:
            return self.reply(404, {"message": "Trip not found"})
        since = int(query.get("since", 0))
        self.reply(200, {"tripId": trip_id, "points": [point for point in trip["points"] if point["timestamp"] > since]})

    def reply(self, code, body, headers=None):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "trips.json")
    with open(path) as data:
        Handler.trips = json.load(data)["trips"]
    print("Vinli stand-in on http://127.0.0.1:%d/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
