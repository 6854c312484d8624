#!/usr/bin/env python3
"""Writes the pool game's data files /QuateTro/0 ... /QuateTro/9 (5 and 9 per language) as
Scene's loader reads them: records of a 7-bit size (type byte included), a type byte (4 PNG,
3 string table, else raw) and the payload, resource ids numbered across the files.
Art is blank one-colour placeholders, tables hold plain working values, texts are plain labels."""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, "..", "..", "tools"))
from blank import blank_png, blank_wav, empty_midi  # noqa: E402

OUT = os.path.join(HERE, "..", "src", "main", "resources", "QuateTro")
COUNTS = [12, 2, 22, 7, 13, 34, 21, 4, 16, 3]  # Scene.initArrays
LANGUAGES = ["ENGLISH", "FRENCH", "GERMAN", "ITALIAN", "SPANISH"]
res = {}


def ints(*values):
    return b"".join(struct.pack(">i", v) for v in values)


def png(i, w, h, argb):
    res[i] = (4, blank_png(w, h, argb))


def sprite(index, w, h, sequences):
    """SpriteData: index, unused, frame count, cell count, blob count; one frame (3 entry bytes,
    u16 LE x and y), one cell of one part, and `sequences` one-frame sequences."""
    d = bytes([index, 0, 1, 1, sequences]) + bytes([0, w, h]) + struct.pack("<HH", 0, 0)
    d += bytes([1, 1]) + bytes([0, 0, 0, 0])       # cell 0: delay 1, one part at 0,0 of frame 0
    d += bytes([1, 0]) * sequences                  # each sequence: one frame (also its length-1), cell 0
    return d


def font():
    """Font sheet (SpriteData index 35): 96 glyphs 5x8 side by side in image 38."""
    d = bytes([35, 0, 96, 0, 0])
    for g in range(96):
        d += bytes([0, 5, 8]) + struct.pack("<HH", g * 6, 0)
    return d


def layout(balls):
    """A table in the level format parseLevelEntry reads: balls 1..15 then the cue ball (each ball
    heads Unit.playerList as it is read, so the cue ball heads the numbered balls) at their spots,
    six pockets (type 25) with their drop points, and the cushion chain (type 26) around the cloth."""
    entries = []
    for n in list(range(1, 16)) + [0]:
        entries.append((n, balls[n][0], balls[n][1], b""))
    pockets = [(19, 17, -2, -2), (97, 17, 2, -2), (19, 102, -2, 0), (97, 102, 2, 0), (19, 187, -2, 2), (97, 187, 2, 2)]
    for c, (x, y, ox, oy) in enumerate(pockets):
        entries.append((25, x, y, bytes([ox & 255, oy & 255, c])))
    # Unit reads waypoints 0..5 as the cushion lines (left x, right x, top y, the two middle y,
    # bottom y) that pick the cushion zones, so they come first, each a chain of its own.
    for x, y in ((19, 102), (97, 102), (19, 17), (97, 82), (19, 122), (97, 187)):
        entries.append((26, x, y, bytes([1])))
    # The cushion: Unit looks up cushion segments by zone (which zones depend on where a ball
    # runs), so every zone holds the four rails: six closed chains round the cloth, each starting
    # at a waypoint; Unit files the first segment of each chain in its upper list.
    rails = [(19, 17), (97, 17), (97, 187), (19, 187), (19, 17)]
    for zone in range(6):
        for k, (x, y) in enumerate(rails):
            flags = (0 if k == 0 else 2) | (1 if k == len(rails) - 1 else 0)
            entries.append((26, x, y, bytes([flags])))
    n = len(entries)
    cols = [bytearray(n) for _ in range(7)]
    extra = b""
    for i, (kind, x, y, ex) in enumerate(entries):
        cols[0][i] = len(ex)
        cols[1][i] = 2 if kind <= 15 else 0
        cols[2][i] = kind
        cols[3][i], cols[4][i] = x & 255, x >> 8
        cols[5][i], cols[6][i] = y & 255, y >> 8
        extra += ex
    return bytes([n]) + b"".join(bytes(c) for c in cols) + extra


def rack(order):
    spots = [(58, 160)]
    rows = [(58, 60)]
    pos = []
    for row in range(5):
        for k in range(row + 1):
            pos.append((58 - row * 4 + k * 8, 60 - row * 7))
    table = [None] * 16
    table[0] = spots[0]
    for n, p in zip(order, pos):
        table[n] = p
    for n in range(16):
        if table[n] is None:
            table[n] = (2 + n, 205)   # off the cloth, left out of the game
    return table


# Sprites and art
res[1] = (0, sprite(1, 7, 7, 6))
res[2] = (0, sprite(2, 8, 8, 12))
png(3, 7, 7, 0xFFFFFFFF)
png(4, 7, 7, 0xFFFFD000)
png(5, 7, 7, 0xFF000000)
png(6, 8, 8, 0xFF8080C0)
res[7] = (0, font())
png(12, 56, 20, 0xFF202060)
png(13, 56, 20, 0xFF202060)
png(14, 176, 110, 0xFF103010)
png(15, 18, 30, 0xFF204020)
png(17, 58, 103, 0xFF107010)   # a quarter of the table, mirrored into the whole cloth
for i in (16, 18, 19, 20, 42, 43, 44, 81, 83, 84, 88):
    png(i, 16, 16, 0xFF606060)
png(38, 96 * 6, 8, 0xFFFFFFFF)
for i, idx in ((74, 174), (75, 175), (79, 179), (131, 181)):
    res[i] = (0, sprite(idx, 8, 8, 12))
png(132, 176, 110, 0xFF103010)
png(133, 8, 8, 0xFFFFFFFF)

# Sprite info (resource 11): per kind id the sprite data id, image id and palette byte.
info = bytearray(ints(-1, -1) + b"\0") * 100
for k in range(16):
    info[9 * k:9 * k + 9] = ints(1, 3 if k == 0 else 5 if k == 8 else 4) + b"\0"
for k in (46, 47, 58, 59, 63, 64, 66, 67, 68, 69, 70, 72):
    info[9 * k:9 * k + 9] = ints(2, 6) + b"\0"
res[11] = (0, bytes(info))

# Loading grids: row 0 of resource 99 lists the kinds createSprite builds while loading (46 and
# 47 the profiles' previews); row 0 of grid 100 the resources kept loaded for the whole game
# (art, texts, tables); 101 and 102 list nothing more.
KINDS = [35, 85, 86, 87, 16, 24, 27, 41, 43, 46, 47, 60, 61, 77, 83]
res[99] = (0, ints(*(KINDS + [-1])))
KEPT = [1, 2, 3, 4, 5, 6, 12, 13, 14, 15, 16, 17, 18, 19, 20, 42, 43, 44] + list(range(56, 73)) + \
    [74, 75, 79, 81, 83, 84, 88, 92, 93, 95, 97, 106, 107, 108, 109, 110, 111, 112, 131, 132, 133]
res[100] = (0, ints(*(KEPT + [-1])))
for i in (101, 102):
    res[i] = (0, ints(-1))

# Tables
ai = b""
for level in range(9):
    # percents 0-6 (6 the least quality a shot may have), 7-10 whole numbers (9, 10 the cue
    # ball's spot for a break), 11 the aim's spread, then the two search options
    ai += ints(50, 50, 40 + level * 5, 60, 90, 50, 20, 2, 3, 58, -160, 50) + bytes([1, 1])
res[91] = (0, ai)
res[92] = (0, ints(*([0, 0, 16384, 16384] * 8)))
res[93] = (0, ints(*range(12)))
themes = [(0x006000, 0x008000, 0x004000, 0x005000, 0x603010, 0x704020)] * 11
res[95] = (0, b"".join(ints(*t) for t in themes))
# The default high scores: a name text id (71.70 to 71.74), the score, two bytes.
res[96] = (0, b"".join(ints(0x470000 + 70 + i, 500 - i * 100) + bytes([0, 0]) for i in range(5)))
charmap = bytearray(256)
for c in range(32, 128):
    charmap[c] = c - 32
res[97] = (0, bytes(charmap))
import math  # noqa: E402
res[103] = (0, ints(*[int(round(math.sin(i * math.pi / 128) * 16384)) for i in range(65)]))
res[104] = (0, ints(*[int(math.sqrt(i) * 16) for i in range(256)]))
for i in range(106, 111):
    res[i] = (0, ints(*range(16)))
res[111] = (0, layout(rack([1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15])))
res[112] = (0, layout(rack([1, 2, 3, 9, 4, 5, 6, 7, 8])))
# The tunes: Scene.loadTrack opens tracks 0-4 (115-119) as MIDI, tracks 5 and above as WAV.
for i in range(115, 131):
    res[i] = (0, empty_midi() if i < 120 or i == 129 else blank_wav())

# Texts: plain labels that say what each entry is.
NAMED = {
    (56, 0): "About %s", (56, 1): "Version %s",
    (67, 12): "Foul", (67, 47): "Good shot", (67, 48): "Ball in hand", (67, 57): "You win", (67, 62): "You lose",
    (69, 5): "Match vs CPU", (69, 6): "Two players", (69, 7): "Options", (69, 8): "High scores", (69, 9): "Profiles",
    (69, 10): "Credits", (69, 11): "About", (69, 12): "Exit", (69, 13): "Options", (69, 14): "High scores",
    (69, 15): "About", (69, 16): "Exit", (69, 129): "8-ball", (69, 130): "9-ball",
    (71, 2): "On", (71, 3): "Off", (71, 44): "Player 1", (71, 45): "Player 2", (71, 64): "Credits: QuateTro pool", (71, 63): "%i",
    (69, 0): "Sound", (69, 1): "Music", (69, 2): "Table", (69, 4): "Back",
    (71, 70): "Name 1", (71, 71): "Name 2", (71, 72): "Name 3", (71, 73): "Name 4", (71, 74): "Name 5",
    (72, 1): "Press a key", (68, 0): "Arrows aim and set the power, 5 shoots",
}
SIZES = {56: 8, 57: 8, 58: 8, 59: 8, 60: 8, 61: 8, 62: 8, 63: 8, 64: 8, 65: 8, 66: 40, 67: 120, 68: 8,
         69: 160, 70: 8, 71: 100, 72: 8}
for t, n in SIZES.items():
    res[t] = (3, [NAMED.get((t, i), "text %d.%d" % (t, i)) for i in range(n)])


def varint(v):
    out = [v & 127]
    v >>= 7
    while v:
        out.append(128 | (v & 127))
        v >>= 7
    return bytes(reversed(out))


def record(rid):
    kind, payload = res.get(rid, (0, b""))
    if kind == 3:
        body = varint(len(payload)) + b"".join(varint(len(s.encode())) + s.encode() for s in payload)
    else:
        body = payload
    return varint(len(body) + 1) + bytes([kind]) + body


def write(name, first, count):
    with open(os.path.join(OUT, name), "wb") as f:
        for rid in range(first, first + count):
            f.write(record(rid))


os.makedirs(OUT, exist_ok=True)
start = 0
for file, count in enumerate(COUNTS):
    if file == 5:
        for lang in LANGUAGES:
            write("5_" + lang, start, count)
    elif file == 9:
        for lang in ("ENGLISH", "FRENCH"):
            write("9_" + lang, start, count)
    else:
        write(str(file), start, count)
    start += count
