#!/usr/bin/env python3
"""Draws stubs/person.png, the stand-in "person" frame: a figure with a skin-toned face, neck and arms
in a blue shirt on a plain light-blue background (320x320 RGB), which the TFLite stand-in detects as a
person. Python's standard library only: python3 stubs/make-person-image.py"""
import os
import struct
import zlib

W = H = 320
BACKGROUND, SKIN, HAIR, SHIRT, TROUSERS, EYES, MOUTH = (164, 196, 226), (224, 172, 140), (70, 45, 30), (40, 90, 150), (60, 70, 90), (40, 40, 40), (120, 40, 40)


def colour(x, y):
    head = ((x - 160) / 34) ** 2 + ((y - 72) / 42) ** 2 <= 1
    if head and y < 50:
        return HAIR
    if head and 64 <= y <= 70 and (144 <= x <= 150 or 170 <= x <= 176):
        return EYES
    if head and 92 <= y <= 96 and 150 <= x <= 170:
        return MOUTH
    if head or (148 <= x <= 172 and 100 <= y <= 125):
        return SKIN
    if (80 <= x <= 108 or 212 <= x <= 240) and 125 <= y <= 225:
        return SKIN
    if 110 <= x <= 210 and 120 <= y <= 235:
        return SHIRT
    if (125 <= x <= 155 or 165 <= x <= 195) and 230 <= y <= 315:
        return TROUSERS
    return BACKGROUND


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


rows = b"".join(b"\x00" + bytes(v for x in range(W) for v in colour(x, y)) for y in range(H))
png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", W, H, 8, 2, 0, 0, 0)) + \
    chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "person.png"), "wb") as out:
    out.write(png)
