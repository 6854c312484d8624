"""Makes BlockBreaker's data: the .bsprite sheets (blank one-colour frames) in the little-endian
format BlockBreaker.SpriteSheet reads, levels.dat as BlockBreaker.Game and BlockBoard read it, and
empty MIDI sounds. Run from anywhere: python3 001_QuateTro/tools/make_blockbreaker_data.py"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, "..", "..", "tools"))
from blank import empty_midi  # noqa: E402

OUT = os.path.join(HERE, "..", "src", "main", "resources", "BlockBreaker")

# ARGB4444; index 0 is transparent
PALETTE = [0x0000, 0xFFFF, 0xF888, 0xF00F, 0xFF00, 0xF0F0, 0xFFF0, 0xF0FF,
           0xFF0F, 0xFF80, 0xF008, 0xF444, 0xF800, 0xF080, 0xF808, 0xF088]


def sheet(frames, anims=()):
    """frames: (width, height, x offset, y offset, colour index); anims: lists of (frame, ticks)."""
    out = struct.pack("<HHBB", 5632, 0, 1, len(PALETTE)) + struct.pack("<16H", *PALETTE)
    out += struct.pack("<H", len(frames)) + bytes(b & 255 for f in frames for b in f[:4])
    for w, h, _, _, colour in frames:
        data = bytes([colour * 17]) * ((w * h + 1) // 2)  # 4 bits per pixel, all one colour
        out += struct.pack("<H", len(data)) + data
    entries = [e for a in anims for e in a]
    out += struct.pack("<H", len(entries)) + b"".join(bytes([f, t, 0, 0]) for f, t in entries)
    out += struct.pack("<H", len(anims))
    first = 0
    for a in anims:
        out += struct.pack("<HH", len(a), first)
        first += len(a)
    return out


def level(origin_x, origin_y, rows, overlay):
    head = bytes([origin_x, origin_y, len(rows[0]), len(rows), 0])
    return head + bytes(c for r in rows for c in r) + bytes(c for r in overlay for c in r)


def zeros(rows):
    return [[0] * len(rows[0]) for _ in rows]


LEVELS = []
# 1: a column above the racket's start; the bottom brick drops a longer-racket capsule
rows = [[1], [2], [1]]
over = zeros(rows)
over[2][0] = 1
LEVELS.append(level(5, 6, rows, over))
# 2: plain, two-hit (2, 23) and chain (3) bricks; catch, guns, multiball, fire and points capsules
rows = [[1, 1, 1, 1, 1, 1, 1, 1, 1],
        [2, 1, 1, 3, 3, 3, 1, 1, 2],
        [1, 23, 1, 1, 1, 1, 1, 23, 1],
        [0, 1, 1, 1, 1, 1, 1, 1, 0]]
over = zeros(rows)
over[3][4], over[2][1], over[2][7], over[1][0], over[0][4] = 4, 5, 3, 6, 13
LEVELS.append(level(1, 3, rows, over))
# 3: hard (4), one-side (12-15), effect (20), win (18), flicker (25, 26) bricks
rows = [[4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4],
        [12, 12, 1, 20, 1, 18, 1, 20, 1, 13, 13],
        [1, 14, 1, 1, 2, 2, 2, 1, 1, 15, 1],
        [1, 1, 25, 1, 1, 1, 1, 1, 26, 1, 1],
        [0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0]]
over = zeros(rows)
over[4][5], over[4][2], over[4][8], over[3][4], over[3][6], over[2][0], over[0][5] = 8, 9, 10, 11, 7, 2, 12
LEVELS.append(level(0, 2, rows, over))

SHEETS = {
    "ball": sheet([(9, 9, 4, 4, 1)], [[(0, 0)]] * 8),
    "break": sheet([(13, 6, 0, 0, 2)], [[(0, 2)] * 3]),
    "explosion": sheet([(13, 6, 0, 0, 9)], [[(0, 2)] * 3]),
    "frame": sheet([(176, 22, 0, 0, 10), (11, 198, 0, 0, 11)]),
    "items": sheet([(10, 5, 0, 0, 2 + k % 14) for k in range(21)], [[(k, 0)] for k in range(21)]),
    # glyph 0 holds the font metrics: advance of a space, line height, spacing, baseline
    "font": sheet([(4, 7, 1, 0, 1)] + [(4, 6, 0, 0, 1)] * 81),
    "cleared": sheet([(80, 12, 40, 6, 5)]),
    "gameover": sheet([(80, 12, 40, 6, 4)]),
    "sprite_bricks": sheet([(13, 6, 0, 0, 2 + k % 14) for k in range(23)], [[(k, 2)] for k in range(23)]),
    "reactor": sheet([(4, 4, 2, 2, 9)], [[(0, 0)]] * 2),
    "magnet": sheet([(12, 3, 0, 0, 7)], [[(0, 0)]] * 2),
    "turret": sheet([(9, 4, 0, 0, 4)], [[(0, 0)]] * 2),
    "racket_new": sheet([(13, 8, 0, 0, 2), (2, 6, 0, 0, 3), (3, 6, 0, 0, 3)]),
}

os.makedirs(OUT, exist_ok=True)
for name, data in SHEETS.items():
    assert len(data) < 56000
    with open(os.path.join(OUT, name + ".bsprite"), "wb") as f:
        f.write(data)
offsets, pos = [], 0
for data in LEVELS:
    offsets.append(pos)
    pos += len(data)
with open(os.path.join(OUT, "levels.dat"), "wb") as f:
    f.write(struct.pack(">H", len(LEVELS)) + b"".join(struct.pack(">I", o) for o in offsets) + b"".join(LEVELS))
for sound in range(4, 11):
    with open(os.path.join(OUT, "sound%d.mid" % sound), "wb") as f:
        f.write(empty_midi())
