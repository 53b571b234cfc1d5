#!/usr/bin/env python3
"""Stand-in for a SHOUTcast v1 stream server (no registry serves one), for trying the app's
live stream and remote file on this machine. Standard library only.

    python3 stubs/shoutcast/server.py [--port 8000] [--max 32] [--bitrate 128] FILE

Binds 127.0.0.1. GET /7.html answers the status line
<html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html> from the server's own
state: CURRENT the open stream connections, PEAK the most at once, MAX the --max limit, UNIQUE
the distinct client addresses that opened a stream, STATUS 1, BITRATE from FILE's header if it is
a WAV file (byte rate * 8 / 1000) else --bitrate, SONGTITLE FILE's base name without extension.
GET /<base name of FILE> serves FILE whole. Any other path streams FILE's bytes looped endlessly,
at its bitrate, and counts as a listener while open.
"""

import argparse
import mimetypes
import os
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def wav_byte_rate(data):
    """The byte rate of a WAV file's fmt chunk, or None if data is not a WAV file."""
    if len(data) < 12 or data[0:4] != b"RIFF" or data[8:12] != b"WAVE":
        return None
    pos = 12
    while pos + 8 <= len(data):
        chunk_id = data[pos:pos + 4]
        size = struct.unpack("<I", data[pos + 4:pos + 8])[0]
        if chunk_id == b"fmt " and size >= 12:
            return struct.unpack("<I", data[pos + 16:pos + 20])[0]
        pos += 8 + size + (size & 1)
    return None


class Station:
    def __init__(self, path, max_listeners, bitrate):
        with open(path, "rb") as f:
            self.data = f.read()
        self.file_name = os.path.basename(path)
        self.title = os.path.splitext(self.file_name)[0]
        self.content_type = mimetypes.guess_type(path)[0] or "audio/mpeg"
        byte_rate = wav_byte_rate(self.data)
        self.bitrate = byte_rate * 8 // 1000 if byte_rate else bitrate
        self.byte_rate = byte_rate or bitrate * 1000 // 8
        self.max_listeners = max_listeners
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.addresses = set()

    def status_line(self):
        with self.lock:
            fields = [self.current, 1, self.peak, self.max_listeners, len(self.addresses),
                      self.bitrate, self.title]
        return "<html><body>%s</body></html>" % ",".join(str(x) for x in fields)

    def listener_joined(self, address):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)

    def listener_left(self):
        with self.lock:
            self.current -= 1


class Handler(BaseHTTPRequestHandler):
    station = None

    def do_GET(self):
        station = self.station
        path = self.path.split("?", 1)[0]
        if path == "/7.html":
            self.send_body(station.status_line().encode("utf-8"), "text/html")
        elif path == "/" + station.file_name:
            self.send_body(station.data, station.content_type)
        else:
            self.stream()

    def send_body(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        station = self.station
        self.send_response(200)
        self.send_header("Content-Type", station.content_type)
        self.send_header("icy-name", station.title)
        self.end_headers()
        station.listener_joined(self.client_address[0])
        try:
            # A tenth of a second of sound at a time, looping over the file.
            chunk = max(1, station.byte_rate // 10)
            pos = 0
            while True:
                piece = station.data[pos:pos + chunk]
                if len(piece) < chunk:
                    piece += station.data[:chunk - len(piece)]
                pos = (pos + chunk) % len(station.data)
                self.wfile.write(piece)
                self.wfile.flush()
                time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.listener_left()


def main():
    parser = argparse.ArgumentParser(description="SHOUTcast v1 server stand-in")
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--max", type=int, default=32, help="listener limit shown as MAX")
    parser.add_argument("--bitrate", type=int, default=128, help="kbit/s of a file that is not WAV")
    parser.add_argument("file")
    args = parser.parse_args()
    Handler.station = Station(args.file, args.max, args.bitrate)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Streaming %s on http://127.0.0.1:%d/" % (args.file, args.port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
