"""Makes Asphalt2's data: /ANIM.pak (the animations), /Asphalt2/TRACK.pak (the track), blank
placeholder images of one colour each (/Asphalt2/anim<sheet>.png, /Asphalt2/car<set>_<frame>.png)
and empty MIDI tunes for the sounds that the race plays (/Asphalt2/sound<id>.mid).

A pak is a u16 LE entry count, a u32 LE offset of each entry from the file start, then the entries.
Run from anywhere: python3 001_QuateTro/tools/make_asphalt2_data.py
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, "..", "..", "tools"))
from blank import blank_png, empty_midi  # noqa: E402

OUT = os.path.join(HERE, "..", "src", "main", "resources")


def pak(entries):
    data = struct.pack("<H", len(entries))
    offset = 2 + 4 * len(entries)
    for entry in entries:
        data += struct.pack("<I", offset)
        offset += len(entry)
    return data + b"".join(entries)


def animation(frames, frame_of, offset_of=lambda seq, w, h: (0, 0)):
    """One AnimationData entry: frames (sheet, w, h), one part per frame holding one cell anchored
    at its bottom centre, 34 sequences of 3 records each; sequence 17 runs (80 ms a record), the
    others hold each record until told otherwise."""
    out = struct.pack("<H", len(frames))
    for sheet, w, h in frames:
        out += bytes([0x80 | sheet, 0, 0, w, h, 0])
    out += struct.pack("<H", len(frames))
    for k, (sheet, w, h) in enumerate(frames):
        out += struct.pack("<Hbb", k, -(w // 2), -h)
    out += struct.pack("<H", len(frames)) + bytes([1] * len(frames))
    records = b""
    for seq in range(34):
        frame = frame_of(seq)
        dx, dy = offset_of(seq, frames[frame][1], frames[frame][2])
        records += struct.pack("<HBbb", frame, 4 if seq == 17 else 0, dx, dy) * 3
    out += struct.pack("<H", 34 * 3) + records
    return out + struct.pack("<H", 34) + bytes([3] * 34)


def empty_animation():
    return struct.pack("<HHHHH", 0, 0, 0, 0, 0)


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# Sheets (image slot 40 + n): red player, orange effects, grey smoke, white, dark helicopter,
# green marker and health bar, dark grey bar frame, blue pursuer.
SHEETS = [0xffd02020, 0xffff9000, 0xc0a0a0a0, 0xffffffff, 0xff303030, 0xff20e020, 0xff404040, 0xff2040ff]

anims = [empty_animation()] * 28
anims[0] = animation([(0, 36, 22)], lambda s: 0)                       # player body
anims[1] = animation([(1, 14, 8)], lambda s: 0)                        # flames, hits, crash
anims[2] = animation([(2, 12, 6)], lambda s: 0)                        # smoke
anims[3] = animation([(1, 6, 6)], lambda s: 0)                         # side sparks
anims[4] = animation([(3, 16, 16)], lambda s: 0)                       # beam hit
anims[5] = animation([(4, 44, 16)], lambda s: 0)                       # helicopter
# HUD: marker, bar frame (15) and health bar (16), placed above the point so the clip shows its
# bottom part.
anims[6] = animation([(5, 8, 8), (6, 6, 18), (5, 4, 16)], lambda s: {15: 1, 16: 2}.get(s, 0),
                     lambda s, w, h: (0, -(h // 2)) if s in (15, 16) else (0, 0))
anims[15] = animation([(1, 30, 18), (3, 4, 4)], lambda s: 1 if s in (21, 22) else 0)  # burns, lights
anims[27] = animation([(7, 36, 22)], lambda s: 0)                      # pursuer body
write("ANIM.pak", pak(anims))

for n, colour in enumerate(SHEETS):
    write("Asphalt2/anim%d.png" % n, blank_png(48, 24, colour))

# Car sets: 0 shadow and headlight, 1 rival (3 frames), 2 traffic (rear, front), 3 roadblock, 4 pickup.
CARS = [[(36, 6, 0x80000000), (6, 4, 0xffffff80)],
        [(36, 22, 0xffe0e020)] * 3,
        [(36, 26, 0xffe0e0e0), (36, 26, 0xffb0b0b0)],
        [(60, 24, 0xff2020a0)],
        [(16, 16, 0xff00e0e0)]]
for s, frames in enumerate(CARS):
    for k, (w, h, colour) in enumerate(frames):
        write("Asphalt2/car%d_%d.png" % (s, k), blank_png(w, h, colour))

# Track: (segments, curve, slope in quarter degrees); a hill whose top drops away is a jump.
PIECES = [(20, 0, 0), (30, 6, 0), (10, 0, 0), (10, 0, 16), (10, 0, -16), (30, -8, 0), (20, 0, 0),
          (30, 5, 0), (20, -5, 0), (20, 0, 0)]
curve, slope = b"", b""
for n, c, s in PIECES:
    curve += struct.pack("b", c) * n
    slope += struct.pack("b", s) * n
count = len(curve)
# Pickups, 0x2000 | lane from the left << 8 | kind: 0 one nitro, 1 full nitro, 2 wanted level
# cleared, 4 money; every 25 segments, in the two right (forward) lanes.
objects = [0] * count
for n, kind in enumerate([0, 0, 4, 0, 1, 0, 2, 4]):
    objects[12 + 25 * n] = 0x2000 | (2 + n % 2) << 8 | kind
track = struct.pack("<H", count) + curve + slope + bytes(count) + struct.pack("<%dH" % count, *objects)
# 4 lanes, all open; bit 0 is the rightmost lane, the two left ones are oncoming.
track += bytes([4, 0b1111, 0b1100])
write("Asphalt2/TRACK.pak", pak([track]))

# Sounds: 8 pickup, 9 pursuer, 10 car crash, 11 helicopter, 12 landing, 14 brake, 15 nitro,
# 16 player crash, 17 hard turn, 18 race over.
for sound in [8, 9, 10, 11, 12, 14, 15, 16, 17, 18]:
    write("Asphalt2/sound%d.mid" % sound, empty_midi())
