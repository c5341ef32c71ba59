#!/usr/bin/env python3
"""Stand-in for a Wi-Fi network camera (a device that can't be had here), Python standard library only.

It serves frames of one baseline JPEG file (default: frame.jpg beside this script) three ways:
  GET /snapshot.jpg   one JPEG as image/jpeg
  GET /stream.mjpg    an endless MJPEG stream, multipart/x-mixed-replace; boundary=frame
  rtsp://HOST/stream  RTSP over TCP (OPTIONS, DESCRIBE, SETUP with RTP/AVP/TCP interleaved, PLAY, TEARDOWN)
                      sending the frame as RTP/JPEG (RFC 2435, payload type 26): the JPEG's scan data split
                      into fragments, type 0 or 1 from the luma sampling (64 or 65 with restart markers),
                      and Q=255 with the file's own quantisation tables in band, or with --quality N the
                      Q factor N (only if the file's tables are the ones RFC 2435 derives from N).
The file must be baseline YCbCr 4:2:2 or 4:2:0 with the standard Huffman tables and sides that are multiples
of 8, which is what RTP/JPEG can carry. Run it inside a network namespace (netns.sh) so that the app reaches
it at a private IPv4 address; by default it listens on loopback only.
"""
import argparse
import http.server
import os
import random
import socket
import socketserver
import struct
import threading
import time

# Table K.1 and K.2 of the JPEG standard in natural (row) order, and the zig-zag order of a DQT segment.
LUMA = [16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55, 14, 13, 16, 24, 40, 57, 69, 56,
        14, 17, 22, 29, 51, 87, 80, 62, 18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92,
        49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99]
CHROMA = [17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99, 24, 26, 56, 99, 99, 99, 99, 99,
          47, 66, 99, 99, 99, 99, 99, 99] + [99] * 32
ZIGZAG = [0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6,
          7, 14, 21, 28, 35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31,
          39, 46, 53, 60, 61, 54, 47, 55, 62, 63]
# The standard Huffman tables (K.3), as counts of codes of length 1..16 followed by the symbols.
DC_LUMA = bytes.fromhex("00010501010101010100000000000000" "000102030405060708090a0b")
DC_CHROMA = bytes.fromhex("00030101010101010101010000000000" "000102030405060708090a0b")
AC_LUMA = bytes.fromhex(
    "0002010303020403050504040000017d"
    "01020300041105122131410613516107227114328191a1082342b1c11552d1f02433627282090a161718191a25262728292a"
    "3435363738393a434445464748494a535455565758595a636465666768696a737475767778797a838485868788898a"
    "92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9da"
    "e1e2e3e4e5e6e7e8e9eaf1f2f3f4f5f6f7f8f9fa")
AC_CHROMA = bytes.fromhex(
    "00020102040403040705040400010277"
    "000102031104052131061241510761711322328108144291a1b1c109233352f0156272d10a162434e125f11718191a2627"
    "28292a35363738393a434445464748494a535455565758595a636465666768696a737475767778797a82838485868788898a"
    "92939495969798999aa2a3a4a5a6a7a8a9aab2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9da"
    "e2e3e4e5e6e7e8e9eaf2f3f4f5f6f7f8f9fa")
STANDARD_HUFFMAN = {(0, 0): DC_LUMA, (1, 0): AC_LUMA, (0, 1): DC_CHROMA, (1, 1): AC_CHROMA}


def rfc_tables(q):
    """The luma and chroma tables, in zig-zag order, that RFC 2435 derives from a Q factor of 1..99."""
    scale = 5000 // q if q < 50 else 200 - q * 2
    return [bytes(min(255, max(1, (table[ZIGZAG[i]] * scale + 50) // 100)) for i in range(64)) for table in (LUMA, CHROMA)]


class RtpJpeg:
    """What RTP/JPEG carries of one baseline JPEG: type, size, tables and the entropy-coded scan."""

    def __init__(self, data):
        if data[:2] != b"\xff\xd8":
            raise ValueError("not a JPEG file")
        tables, huffman, pos = {}, {}, 2
        self.restart = 0
        while True:
            while data[pos + 1] == 0xFF:
                pos += 1
            marker, length = data[pos + 1], struct.unpack(">H", data[pos + 2:pos + 4])[0]
            body = data[pos + 4:pos + 2 + length]
            if marker == 0xDB:
                while body:
                    size = 128 if body[0] >> 4 else 64
                    tables[body[0] & 15] = body[1:1 + size]
                    body = body[1 + size:]
            elif marker == 0xC4:
                while body:
                    size = 17 + sum(body[1:17])
                    huffman[(body[0] >> 4, body[0] & 15)] = body[1:size]
                    body = body[size:]
            elif marker == 0xDD:
                self.restart = struct.unpack(">H", body[:2])[0]
            elif marker == 0xC0:
                precision, self.height, self.width, count = struct.unpack(">BHHB", body[:6])
                components = [body[6 + 3 * i:9 + 3 * i] for i in range(count)]
                if precision != 8 or count != 3 or self.width % 8 or self.height % 8:
                    raise ValueError("need 8-bit YCbCr with sides that are multiples of 8")
                sampling = [c[1] for c in components]
                if sampling[1:] != [0x11, 0x11] or sampling[0] not in (0x21, 0x22):
                    raise ValueError("need 4:2:2 or 4:2:0 sampling")
                self.type = 0 if sampling[0] == 0x21 else 1
                if components[1][2] != components[2][2]:
                    raise ValueError("Cb and Cr must share a quantisation table")
                self.tables = [tables[components[0][2]], tables[components[1][2]]]
            elif 0xC1 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
                raise ValueError("only baseline JPEG is supported")
            elif marker == 0xDA:
                selectors = [body[2 + 2 * i] for i in range(body[0])]
                used = {(0, 0), (1, 0), (0, 1), (1, 1)} if selectors == [0x00, 0x11, 0x11] else set()
                if not used or any(huffman.get(key) != STANDARD_HUFFMAN[key] for key in used):
                    raise ValueError("need the standard Huffman tables (save without optimisation)")
                end = data.rindex(b"\xff\xd9")
                self.scan = data[pos + 2 + length:end]
                return
            pos += 2 + length

    def packets(self, seq, timestamp, ssrc, quality, size=1400):
        """RTP packets of one frame; the marker bit is set on the last."""
        if quality:
            extra, q = b"", quality
        else:
            precision = sum(1 << i for i, t in enumerate(self.tables) if len(t) == 128)
            block = b"".join(self.tables)
            extra, q = struct.pack(">BBH", 0, precision, len(block)) + block, 255
        offset = 0
        while offset < len(self.scan):
            chunk = self.scan[offset:offset + size]
            last = offset + len(chunk) >= len(self.scan)
            rtp = struct.pack(">BBHII", 0x80, (0x80 if last else 0) | 26, seq & 0xFFFF, timestamp & 0xFFFFFFFF, ssrc)
            jpeg = struct.pack(">I", offset)[1:]
            header = b"\0" + jpeg + bytes([self.type + (64 if self.restart else 0), q, self.width // 8, self.height // 8])
            if self.restart:  # restart marker header: the interval, then F=L=1 and count 0x3FFF (not split by interval)
                header += struct.pack(">HH", self.restart, 0xFFFF)
            yield rtp + header + (extra if offset == 0 else b"") + chunk
            offset += len(chunk)
            seq += 1


class HttpCamera(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        frame = self.server.frame
        if self.path == "/snapshot.jpg":
            self.send_response(200)
            self.send_header("Content-Type", "image/jpeg")
            self.send_header("Content-Length", str(len(frame)))
            self.end_headers()
            self.wfile.write(frame)
        elif self.path == "/stream.mjpg":
            self.send_response(200)
            self.send_header("Content-Type", "multipart/x-mixed-replace; boundary=frame")
            self.end_headers()
            try:
                while True:
                    self.wfile.write(b"--frame\r\nContent-Type: image/jpeg\r\nContent-Length: %d\r\n\r\n" % len(frame))
                    self.wfile.write(frame + b"\r\n")
                    self.wfile.flush()
                    time.sleep(1 / self.server.fps)
            except (BrokenPipeError, ConnectionResetError):
                pass
        else:
            self.send_error(404)


class RtspCamera(socketserver.StreamRequestHandler):
    def handle(self):
        self.lock, self.playing, self.session = threading.Lock(), threading.Event(), None
        try:
            while True:
                first = self.rfile.read(1)
                if not first:
                    break
                if first == b"$":  # interleaved data from the client (RTCP): skipped
                    self.rfile.read(struct.unpack(">xH", self.rfile.read(3))[0])
                    continue
                request = (first + self.rfile.readline()).decode("ascii").split()
                headers = {}
                for line in iter(self.rfile.readline, b"\r\n"):
                    if not line or line == b"\n":
                        break
                    name, _, value = line.decode("ascii").partition(":")
                    headers[name.strip().lower()] = value.strip()
                self.rfile.read(int(headers.get("content-length", "0")))
                if not self.answer(request[0], request[1], headers):
                    break
        except (OSError, ValueError, IndexError):
            pass
        finally:
            self.playing.clear()

    def reply(self, headers, code="200 OK", extra="", body=b""):
        text = "RTSP/1.0 %s\r\nCSeq: %s\r\n%s" % (code, headers.get("cseq", "0"), extra)
        if body:
            text += "Content-Length: %d\r\n" % len(body)
        with self.lock:
            self.wfile.write(text.encode("ascii") + b"\r\n" + body)

    def answer(self, method, url, headers):
        path = "/" + url.split("://", 1)[-1].partition("/")[2]
        if path.rstrip("/") not in ("/stream", "/stream/track1"):
            self.reply(headers, "404 Not Found")
            return True
        if method in ("PLAY", "TEARDOWN") and (not self.session or headers.get("session") != self.session):
            self.reply(headers, "454 Session Not Found")
            return True
        session = "Session: %s;timeout=60\r\n" % self.session if self.session else ""
        if method == "OPTIONS" or method == "GET_PARAMETER":
            self.reply(headers, extra="Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n" + session)
        elif method == "DESCRIBE":
            host = self.connection.getsockname()[0]
            sdp = ("v=0\r\no=- 1 1 IN IP4 %s\r\ns=Kamera testowa\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
                   "m=video 0 RTP/AVP 26\r\na=control:track1\r\n" % host).encode("ascii")
            base = "rtsp://%s:%d/stream/" % (host, self.connection.getsockname()[1])
            self.reply(headers, extra="Content-Base: %s\r\nContent-Type: application/sdp\r\n" % base, body=sdp)
        elif method == "SETUP":
            transport = headers.get("transport", "")
            channels = [p.split("=", 1)[1] for p in transport.split(";") if p.startswith("interleaved=")]
            if "RTP/AVP/TCP" not in transport or not channels:
                self.reply(headers, "461 Unsupported Transport")
                return True
            self.channel = int(channels[0].split("-")[0])
            self.session = self.session or "%08X" % random.getrandbits(32)
            self.reply(headers, extra="Transport: RTP/AVP/TCP;unicast;interleaved=%s\r\nSession: %s;timeout=60\r\n"
                       % (channels[0], self.session))
        elif method == "PLAY":
            self.reply(headers, extra=session + "Range: npt=0.000-\r\n")
            if not self.playing.is_set():
                self.playing.set()
                threading.Thread(target=self.send_frames, daemon=True).start()
        elif method == "TEARDOWN":
            self.playing.clear()
            self.reply(headers, extra=session)
            return False
        else:
            self.reply(headers, "501 Not Implemented")
        return True

    def send_frames(self):
        seq, timestamp, ssrc = random.getrandbits(16), random.getrandbits(32), random.getrandbits(32)
        try:
            while self.playing.is_set():
                for packet in self.server.rtp.packets(seq, timestamp, ssrc, self.server.quality):
                    with self.lock:
                        self.wfile.write(struct.pack(">BBH", 0x24, self.channel, len(packet)) + packet)
                    seq += 1
                timestamp += 90000 // self.server.fps
                time.sleep(1 / self.server.fps)
        except OSError:
            self.playing.clear()


class ThreadingServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Network camera stand-in: JPEG, MJPEG and RTSP (RTP/JPEG).")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--http-port", type=int, default=80)
    parser.add_argument("--rtsp-port", type=int, default=554)
    parser.add_argument("--image", default=os.path.join(here, "frame.jpg"))
    parser.add_argument("--fps", type=int, default=5)
    parser.add_argument("--quality", type=int, default=0, help="send this RTP/JPEG Q factor (1..99) instead of Q=255")
    args = parser.parse_args()
    with open(args.image, "rb") as f:
        frame = f.read()
    rtp = RtpJpeg(frame)
    if args.quality and rfc_tables(args.quality) != rtp.tables:
        parser.error("the image's quantisation tables are not those of Q=%d" % args.quality)
    http_server = ThreadingServer((args.host, args.http_port), HttpCamera)
    rtsp_server = ThreadingServer((args.host, args.rtsp_port), RtspCamera)
    for server in (http_server, rtsp_server):
        server.frame, server.rtp, server.fps, server.quality = frame, rtp, args.fps, args.quality
    threading.Thread(target=http_server.serve_forever, daemon=True).start()
    print("camera stand-in: http://%s:%d/snapshot.jpg /stream.mjpg, rtsp://%s:%d/stream"
          % (args.host, args.http_port, args.host, args.rtsp_port), flush=True)
    rtsp_server.serve_forever()


if __name__ == "__main__":
    main()
