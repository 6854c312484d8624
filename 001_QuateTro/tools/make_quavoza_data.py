#!/usr/bin/env python3
"""Writes the platform game's data (QuavoZa.GameCanvas reads it): /KingKong/d1, d2, t0..t2 and
/QuavoZa/m, l, s, ts under src/main/resources. Each file is a library: u16 LE entry count + 1,
u32 LE offsets (the last one is the end), then the entries. Art is blank, sounds are empty MIDI,
tables hold plain working values and texts are labels that say what each one is.
Run from anywhere: python3 001_QuateTro/tools/make_quavoza_data.py"""
import math
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, "..", "..", "tools"))
from blank import blank_png, empty_midi  # noqa: E402

OUT = os.path.join(HERE, "..", "src", "main", "resources")
LANGUAGES = 6


def library(entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack("<H", len(entries) + 1) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(entries)


def sprite(modules, frames, anims):
    """AnimTable's format: modules (w, h) left to right on a blank sheet; frames as lists of
    (module, x, y); animations as lists of (frame, duration, x offset, y offset); palette 0 of one colour."""
    out = struct.pack("<H", len(modules)) + b"".join(struct.pack("<BB", w, h) for w, h in modules)
    out += struct.pack("<H", len(frames))
    for parts in frames:
        out += bytes([len(parts)]) + b"".join(struct.pack("<Bbbb", m, x, y, 0) for m, x, y in parts)
    out += struct.pack("<H", len(anims))
    for seq in anims:
        out += bytes([len(seq)]) + b"".join(struct.pack("<BBbbB", f, d, dx, dy, 0) for f, d, dx, dy in seq)
    png = blank_png(sum(w for w, _ in modules), max(h for _, h in modules))
    return out + struct.pack("<HI", 1, 0) + struct.pack("<I", len(png)) + png


def actor_sprite(anims, step=4, kong=False):
    # a 24 x 32 body and a 128 x 32 reach (frames 8 to 15, played by the attack animations 16 to 23;
    # an enemy attacks within 4 tiles) standing on the anchor; animations of 8 frames, the walks (4 to 6) moving 4 pixels a frame,
    # which the actor keeps when the animation wraps. The kong's jump onto a ledge 4 rows up and 2 columns
    # ahead (startClimb, then 14 to 16) rises 80 pixels and steps 32 forward; he moves along a wall on 17
    def offset(a, f):
        if kong and a in (14, 15):
            return 0, -5 * (f + 1)
        return (step * f if 4 <= a <= 6 or (kong and a == 17) else 4 * (f + 1) if kong and a == 16 else 0), 0
    return sprite([(24, 32), (128, 32)], [[(0, -12, -32)]] * 8 + [[(1, -64, -32)]] * 8,
                  [[(f + (8 if 16 <= a <= 23 else 0), 1) + offset(a, f) for f in range(8)] for a in range(anims)])


def strings(texts):
    """A text block (each string ends with a zero byte) and its offset table: u16 count, then
    u16 offsets just past each terminator."""
    data, ends = b"", []
    for t in texts:
        data += t.encode("latin-1") + b"\0"
        ends.append(len(data))
    return data, struct.pack("<H", len(ends)) + b"".join(struct.pack("<H", e) for e in ends)


def write(path, data):
    path = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


MENU = ["Select level", "Continue", "Play", "Buy the full game", "More games", "Options", "Menu 6", "Controls",
        "Help", "About", "Exit"] + ["Level %d" % n for n in range(1, 12)] + [
        "Sound: on", "Sound: off", "Hints: on", "Hints: off", "Resume", "Restart level", "Reset progress",
        "Reset progress?", "Yes", "No", "Restart level?", "Yes", "No", "Enable sound?", "Yes", "No",
        "Back", "Select", "Menu 40", "Back"]
SPEECH = (["The kong is beaten: play again?"] + ["Message %d" % n for n in range(1, 7)]
          + ["Level %d title" % n for n in range(1, 12)]
          + ["Game complete", "Message 19", "Loading...", "Cut-scene", "Press a key", "Message 23", "Message 24"]
          + ["Help page %d" % n for n in range(1, 6)] + ["About: version *"]
          + ["About page %d" % n for n in range(2, 10)] + ["Loading level %d" % n for n in range(1, 12)]
          + ["Trial version", "Buy the full game", "to keep playing", "Buy", "Stage"])
COPYRIGHT = ["Copyright page 1", "Copyright page 2", "Presents", "Press a key"]
HINTS = ["Level 1 hint %d" % n for n in range(20)]


def d1():
    font_table = bytes(255 if c < 32 else 0 for c in range(256))
    levels = b"".join(bytes([0, 0]) for _ in range(11))  # tileset 0, no extra bytes, per level
    types = [(196608, 1), (1671174, 2), (6291467, 3), (6291468, 4)]  # (type, sprite); id = low byte
    table = b"".join(struct.pack("<I", t | s << 24) for t, s in types) + b"\xff\xff\xff\xff" * (37 - len(types))
    sprites = b"".join(bytes([0, n, 1, 0]) for n in range(30))  # resource n of /QuavoZa/s, one palette
    entries = [b"", sprite([(16, 16)], [[(0, -8, -8)]], []), sprite([(5, 7)], [[(0, 0, 0)]], []),
               font_table, levels, table, sprites]
    for _ in range(LANGUAGES):
        entries += list(strings(COPYRIGHT))
    return library(entries)


def d2():
    cos = b"".join(struct.pack("<h", round(256 * math.cos(math.radians(a)))) for a in range(181))
    entries = [cos]
    for _ in range(LANGUAGES):
        entries += list(strings(MENU)) + list(strings(SPEECH))
    return library(entries)


W, H = 40, 14


def level():
    ids, flags = bytearray(W * H), bytearray(W * H)
    for y in range(H):
        for x in range(W):
            # solid ground (2) and a ledge of it 4 rows up, walls (3) at both ends, a raised platform (1)
            kind = 2 if y >= 12 or (y == 7 and 5 <= x <= 8) else 3 if x in (0, W - 1) else 1 if (y == 9 and 12 <= x <= 15) else 0
            ids[x + y * W] = kind
            flags[x + y * W] = kind << 1
    def entity(values):
        return bytes([len(values)]) + b"".join(struct.pack("<h", v) for v in values)
    ents = (entity([0x00, 40, 191, 0])  # the kong (main actor), facing right
            + entity([0x06, 440, 191, 400, 480, 0, 0, 0, 0, 0, 3050, 0])  # raptor patrolling 400..480
            + entity([0x0C, 200, 160, 32, 32, 216, 191, 0, 0, 0])  # checkpoint: save at (216, 191)
            + entity([0x0B, 170, 150, 16, 42, 251, 2, 0, 150, 197, 0])  # volume 150: cut-scene task 2
            + entity([0x0B, 568, 150, 40, 42, 255, 1, 0, 0, 197, 0]))  # volume: level complete
    # task 0 loops behind the title menu, task 1 opens the level, task 2 (volume 150) removes its
    # volume (Sprite[0] = object 150, flag 0x1000) and shows hint 1
    def task(body):
        return struct.pack("<Hh", len(body), -1) + bytes(body)
    tasks = bytes([3]) + task([42, 50]) + task([43, 3, 0, 43, 2, 40, 42, 30]) + task([34, 0, 150, 23, 0, 0, 16, 0, 0, 43, 3, 1, 43, 2, 40, 42, 20])
    text, offsets = strings(HINTS)
    entries = [bytes([255, 0, 1, 0, 0]), bytes([W, H, 4]) + struct.pack("<4h", 0, 1, 2, 3),
               bytes(W * H), bytes(ids), bytes(flags), ents, tasks]
    for n in range(LANGUAGES):
        entries += [text, offsets if n == 0 else b""]
    return library(entries)


def tileset():
    return library([sprite([(16, 16)] * 4, [[(m, 0, 0)] for m in range(4)], [])])


def main():
    write("/KingKong/d1", d1())
    write("/KingKong/d2", d2())
    write("/QuavoZa/m", library([bytes([1] * 25)] + [empty_midi()] * 25))
    write("/QuavoZa/l", level())
    # sprites that actors play animations on get 140, the HUD and icon sheets one; the raptor's (2)
    # faces left unflipped (its type bit 0x8000 turns isBehind), so its walks step left
    write("/QuavoZa/s", library([actor_sprite(140 if n in (1, 2, 3, 4, 13, 25, 29) else 1, -4 if n == 2 else 4, n == 1)
                                 for n in range(30)]))
    for name in ("/KingKong/t0", "/KingKong/t1", "/KingKong/t2", "/QuavoZa/ts"):
        write(name, tileset())


if __name__ == "__main__":
    main()
