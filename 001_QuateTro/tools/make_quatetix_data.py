"""Makes QuateTix's data in the formats its classes read: the media files /QuateTix/0, 1, 2 and the
language copies 3-6 (entries of a 7-bit length and a type byte, type 3 a string table), the chunked
sprite, tile and sound files /QuateTix/a ... t (SpriteSheet, TileCache), and the numbered pictures
/QuateTix/10 ... 14. Art is blank one-colour blocks, tables hold plain working values, string
tables plain labels. Run from anywhere: python3 001_QuateTro/tools/make_quatetix_data.py"""
import math
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, "..", "..", "tools"))
from blank import blank_png, empty_midi  # noqa: E402

OUT = os.path.join(HERE, "..", "src", "main", "resources", "QuateTix")
SCENES = 30


def key(stream, offset):
    return stream << 20 | offset


# ---- chunked files a ... t: a chunk is a header int (count << 20 | size), count ints, data ----

streams = [bytearray(4) for _ in range(20)]


def put(stream, offset, refs, data):
    s = streams[stream]
    chunk = struct.pack(">I", len(refs) << 20 | len(data)) + b"".join(struct.pack(">i", r) for r in refs) + data
    chunk += b"\0" * (-len(chunk) % 4)
    if len(s) < offset:
        s.extend(b"\0" * (offset - len(s)))
    assert bytes(s[offset:offset + len(chunk)]).strip(b"\0") == b"", (stream, offset)
    s[offset:offset + len(chunk)] = chunk
    return key(stream, offset)


def tile(w, h, colour):
    """Raw 4-bit tile: size, background, colour key 0, 16 colours, one colour index everywhere."""
    palette = bytes(3) + bytes(colour) + bytes(42)
    return bytes([w - 1, h - 1, 0, 0, 15]) + palette + bytes([0x11]) * (w * h // 2)


# colour layers a sprite picks by its tile minimum: the palette of each layer, 16 colours
LAYERS = [put(11, 4 + 64 * i, [], bytes(3) + bytes(c) * 15) for i, c in enumerate(
    [(255, 255, 255), (255, 220, 0), (30, 30, 30), (200, 60, 60), (60, 160, 60), (60, 60, 200),
     (160, 100, 40), (120, 120, 120)])]
TILE = put(10, 4, LAYERS, tile(8, 8, (160, 160, 160)))
GLYPH = put(10, 200, LAYERS, tile(4, 6, (255, 255, 255)))


def sheet(tile_key, w, h, frames, sequences):
    """A sprite: one tile, frames of one part each (drawn left of centre and above the anchor, so
    the screen's edges hold them), sequences of one frame (delay 1)."""
    data = bytes([0, 1, 1, 1]) + struct.pack(">i", w << 16 | h << 24)
    part = 1 | (-(w // 2) & 255) << 8 | (-h & 255) << 16
    data += bytes([frames]) + struct.pack(">bi", 1, part) * frames
    data += bytes([sequences]) + bytes([1, 1, 0]) * sequences
    return [tile_key], data


SPRITES = [(0, 772, 64, 64), (0, 2776, 64, 64), (0, 4612, 20, 40), (0, 4956, 1, 20), (0, 5044, 64, 64),
           (1, 868, 20, 40), (1, 3596, 64, 64), (7, 19396, 64, 64), (7, 27940, 64, 64), (8, 1520, 64, 64),
           (19, 4, 64, 64), (2, 4, 64, 64)]                        # the sprites the code names
for stream, offset, frames, sequences in SPRITES:
    put(stream, offset, *sheet(TILE, 8, 8, frames, sequences))
put(19, 2008, *sheet(GLYPH, 4, 6, 94, 64))                       # the panel font: one block a glyph
for stream, offset in ((1, 1112), (5, 6976), (5, 7516)):         # tile keys the actor views name
    put(stream, offset, [], tile(8, 8, (120, 120, 200)))
put(7, 4, [], bytes([0, 0, 4, 0, 0, 0, 0, 0, 0]))                # 1x1 paletted background, one colour
MIDI = put(10, 400, [], empty_midi())
SOUNDS = put(10, 600, [MIDI] * 32, b"")                           # chunk 144: the sound list
BLANK = put(10, 800, *sheet(TILE, 8, 8, 64, 64))
refs = [BLANK] * 144 + [SOUNDS]
streams[0][4:4 + 4 * len(refs)] = b"".join(struct.pack(">i", r) for r in refs)   # channel 0's chunk list
for i, s in enumerate(streams):
    count = len(refs) if i == 0 else 0
    s[0:4] = struct.pack(">I", count << 20 | len(s))


# ---- media files: entries of varint length (type byte included), type 3 string tables ----

def varint(n):
    out = [n & 0x7f]
    while n > 0x7f:
        n >>= 7
        out.insert(0, 0x80 | n & 0x7f)
    return bytes(out)


def raw(data):
    return varint(len(data) + 1) + b"\0" + data


def strings(labels):
    body = varint(len(labels)) + b"".join(varint(len(t.encode())) + t.encode() for t in labels)
    return varint(len(body) + 1) + b"\3" + body


def table(name, size, known):
    return [known.get(i, "%s %d" % (name, i)) for i in range(size)]


TEXT40 = {0: "Yes", 1: "No", 2: "Records", 3: "Open", 4: "Read", 6: "Letters", 7: "New", 9: "OK",
          10: "Main menu", 12: "Version", 14: "Speed", 15: "Slow", 16: "Normal", 17: "Fast",
          18: "Faster", 19: "Fastest", 20: "Delete", 21: "Save 1", 22: "Save 2", 23: "Save 3",
          24: "Save 4", 26: "Back", 27: "More games", 33: "Portal", 34: "Start", 45: "Sound on?",
          50: "CREDITS", 52: "(demo)", 60: "Day", 62: "Night", 63: "Loading", 66: "Your name"}
TEXT47 = {11: "Not enough money", 14: "Quit the game?", 15: "Overwrite the saved game?",
          16: "Start a new game?", 17: "Yes", 18: "No", 20: "Score", 22: "Rank", 31: "Create your character",
          35: "Earned"}
TEXT48 = {0: "Tom", 1: "Mia", 2: "New character", 3: "Look", 4: "Points", 5: "Name", 6: "Man", 7: "Woman",
          8: "Description", 9: "A new life in the city starts in your own room.",
          10: "Work to earn money, rest on the sofa, sleep at night and talk to the people you meet."}
GAME = {0: "New game", 1: "Continue", 2: "Help", 3: "Credits", 4: "Scores", 5: "Settings", 6: "Exit",
        14: "Speed"}
SECTIONS = [("Item", 29), ("Text", 65), ("Title", 12), ("Name", 7), ("Place", 7), ("Option", 10),
            ("Message", 18), ("Thing", 7), ("Status", 6), ("Choice", 4), ("Erase", 4)]
curitem = []
for name, n in SECTIONS:
    curitem += [GAME.get(i, "%s %d" % (name, i)) if name == "Text" else "%s %d" % (name, i) for i in range(n)]
curitem += ["Text %d" % i for i in range(len(curitem), 176)]
curitem[131], curitem[134], curitem[135], curitem[141], curitem[142], curitem[172] = (
    "Continue", "HELP", "CREDITS", "Sound", "Vibration", "Phone book")
language = [
    strings(table("Label", 80, TEXT40)),                         # 40 menus and prompts
    strings(table("Line", 20, {})),                               # 41 phone book lines
    strings(["Player", "Anna", "Bob", "Carla", "Dan", "Eva", "Frank", "Gina", "Hugo"]),  # 42 names
    strings(["Credits line %d" % i for i in range(10)]),          # 43 credits
    strings(["Unused"]),                                         # 44
    strings(["Help page %d: the keys move, 5 chooses, the right key goes back." % i for i in range(4)]),
    strings(table("Label", 20, {})),                              # 46
    strings(table("Message", 128, TEXT47)),                       # 47
    strings(table("Creation", 40, TEXT48)),                       # 48 default names, creation screen, pages
    strings(table("Line", 256, {})),                              # 49 game lines
    strings(curitem),                                            # 50 items, texts, places, names
]


def byte_array(values):
    return bytes([len(values)]) + bytes(v & 255 for v in values)


def int_array(values):
    return bytes([len(values)]) + b"".join(struct.pack(">i", v) for v in values)


def short_array(values):
    return bytes([len(values)]) + b"".join(struct.pack(">h", v) for v in values)


def actor(frame, sex):
    return struct.pack(">iiii", 0, TILE, TILE, TILE) + bytes([0, 0, 0, 15, sex]) + bytes(28)


def place(x, y, action, row, col):
    """An object: blank sprite at x, y, not painted, kind 4 (before characters), its action (code and
    argument bytes), walkable, on one cell."""
    return (bytes([0]) + struct.pack(">i", BLANK) + bytes([x, y, 0, 0, 0]) + bytes([0, 4, 0, 0])
            + bytes([1]) + bytes(action) + bytes([0, col, row, 1, 1]))


def level(colour, door_to):
    out = bytes([6, 6, 88, 100, 2, 2]) + b"".join(b"\0" + struct.pack(">i", colour) for _ in range(3))
    out += bytes([4])                                             # objects: work place, bed, door, sofa
    out += place(80, 108, [13], 1, 0)                             # work (scene 13)
    out += place(88, 136, [2], 4, 4)                              # bed (scene 2): sleep, the day's end
    out += place(56, 128, [1, door_to, 2, 2], 5, 1)               # door (scene 1): room, entry offsets
    out += place(112, 124, [7], 1, 4)                             # sofa (scene 7): rest
    out += bytes([1, 2, 0]) + bytes([80, 120, 5, 100, 120, 5])    # one path of two points, looping at 0
    return out


scene = [
    int_array([60] * SCENES),                                     # durations in minutes
    int_array([10] * SCENES),                                     # money per scene
    int_array([88 << 16 | 110] * SCENES),                         # player frame position
]
lengths = [0] * SCENES
lengths[1] = 3                                                    # a door names the room and the entry offsets
rms = byte_array([0] * SCENES) + byte_array(lengths) + byte_array([0] * 65) + byte_array([0] * SCENES) * 7  # icon of talk items 0-64
rest = [3 if i == 7 else 0 for i in range(SCENES)]                  # scene 7 raises stat 1 by 3 steps
rms += b"".join(scene) + byte_array([0] * SCENES) + byte_array(rest) + byte_array([0] * SCENES) * 3
rms += byte_array([100] * SCENES) + byte_array([120] * SCENES)     # a partner's place per scene (x, y)
rms += byte_array([5] * 38) * 2 + byte_array([i % 4 for i in range(38)])   # action costs, values, tiers
rms += byte_array([4] * 9) + byte_array([0] * 9) + byte_array([i % 4 for i in range(9)])  # partner, code, stat
rms += byte_array([0] * SCENES) + byte_array([0, 10, 25, 45, 70, 100, 127]) + byte_array([0, 1, 2, 3, 4])  # J, talk levels K (127: never), shop
rms += byte_array([0] * SCENES) * 4 + byte_array([255] * SCENES)     # L, M, S, frame O, no start cue P
rms += byte_array([255] * SCENES) + byte_array([0] * SCENES) * 2   # no end cue Q, view R
SINES = short_array([round(16384 * math.sin(math.radians(a))) for a in range(91)])  # the talk ring's quarter sine
tables = int_array([TILE] * 8) * 6 + int_array([TILE] * 8) * 6    # body part sprites and icons
tables += b"".join(byte_array([0, 0, 0, 40 * i, 30 * i, 255 - 20 * i]) for i in range(8))  # skin palettes
places = bytes([3]) + b"".join(bytes([i]) + struct.pack(">iiH", i, (20 + 50 * i) << 24 | 60 << 16 | 30 << 8 | 30,
                                                          (20 + 50 * i) << 8 | 60) for i in range(3))
group2 = {51: bytes([0]), 52: bytes([9, 0]) + b"".join(actor(TILE, i & 1) for i in range(9)),  # the player and 8 characters
          53: tables, 54: bytes(8 * 38 * 2), 55: rms, 56: SINES, 57: places,  # 54: needs of each talk action
          60: level(0x6070A0, 1), 61: level(0x70A060, 2), 62: level(0xA07060, 0)}

os.makedirs(OUT, exist_ok=True)
files = {"0": b"".join(raw(b"") for _ in range(40)),
         "2": b"".join(raw(group2.get(i, b"")) for i in range(51, 65))}
for name in "13456":
    files[name] = b"".join(language)
for i, s in enumerate(streams):
    files[chr(97 + i)] = bytes(s)
for i in range(5):
    files["1%d" % i] = blank_png(126, 100, 0xFF8090A0)
for name, data in files.items():
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
