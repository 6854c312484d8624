"""Makes the TV client's resources in ../src/main/resources: blank placeholder PNGs of the sizes
its layout draws them at (screen 176x220), and the .bmf fonts that TextFactory reads (keep-case
boolean, UTF glyph string with the space, one width byte per glyph, then the PNG glyph strip; the
strip is blank, one colour per font)."""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, "..", "..", "tools"))
from blank import blank_png  # noqa: E402

OUT = os.path.join(HERE, "..", "src", "main", "resources")

# name: (width, height, ARGB)
IMAGES = {
    "vf_logo.png": (40, 40, 0xFFE60000),        # LoadingScreen, bottom centre
    "pmobile.png": (100, 32, 0xFF888888),       # LoadingScreen, top centre above the bar at y 60
    "navi_not_selected.png": (31, 200, 0xFF404040),  # MainScreen category column
    "navi_selected.png": (31, 200, 0xFFE60000),      # its marked row, clipped by Layout
    "background.png": (146, 200, 0xFF202020),   # MainScreen right of the column, FavoritePanel
    "epg_icon.png": (40, 40, 0xFF1E5AA8),       # TV overview entry
    "vod_icon.png": (40, 40, 0xFF2E8B3C),       # video entry
    "def_big.png": (34, 26, 0xFF808080),        # channel logo in the grid and the player (clip 36x27)
    "def_small.png": (26, 18, 0xFF808080),      # channel logo in the guide rows (24 apart)
    "selection.png": (40, 32, 0x80FFFFFF),      # ChannelGrid selection over a logo
    "shad.png": (34, 4, 0x60000000),            # shadow under a logo
    "line.png": (140, 2, 0xFFE60000),           # line over the grid
    "footer_non.png": (176, 24, 0xFFDDDDDD),    # CommandBar, idle
    "footer_act.png": (176, 24, 0xFFE60000),    # CommandBar, pressed: left and right halves
    "controller.png": (176, 40, 0xFFF0F0F0),    # ChannelController bar above the footer (black text)
    "vol.png": (24, 24, 0xFF2E8B3C),
    "vol_m.png": (24, 24, 0xFF808080),
    "epgs.png": (24, 24, 0xFF1E5AA8),
    "epga.png": (24, 24, 0xFF8E44AD),
    "all_epg_bg.png": (176, 220, 0xFF202020),   # EpgScreen
    "red_arr_up.png": (12, 8, 0xFFE60000),      # turned for the down arrows
    "gr_arr_up.png": (12, 8, 0xFF2E8B3C),
    "epg_line.png": (135, 1, 0xFF606060),       # between guide rows
    "epg_sel1.png": (32, 22, 0x80FFFFFF),       # guide selection on the logo
    "epg_sel2.png": (135, 24, 0x80FFFFFF),      # guide selection on the row
    "s_epg_left.png": (32, 220, 0xFF404040),    # FavoritePanel left part
    "popupbg.png": (176, 1, 0xFFEEEEEE),        # ScrollPanel, drawn on every row
    "buf_bg.png": (176, 220, 0xFF000000),       # TvPlayer buffering screen
}
for frame in range(1, 6):
    IMAGES["buf_%d.png" % frame] = (32, 32, 0xFFE60000)  # its animation frames

FONTS = {
    "tah12bw.bmf": (True, 0xFFFFFFFF),
    "tah12bb.bmf": (True, 0xFF000000),
    "tah12bu.bmf": (True, 0xFF1E3C96),
    "tah12b.bmf": (False, 0xFF000000),
    "tah12w.bmf": (False, 0xFFFFFFFF),
    "tah12r.bmf": (False, 0xFFE60000),
    "tah12winv.bmf": (False, 0xFF0050A0),
}
GLYPHS = " " + "".join(chr(c) for c in range(33, 127)) + "ÄÖÜäöüß€°§"
GLYPH_HEIGHT = 14


def glyph_width(ch, bold):
    if ch in " il.,:;!|'`":
        width = 3
    elif ch in "fjrtI()[]{}":
        width = 4
    elif ch in "mwMW€":
        width = 9
    elif ch.isupper():
        width = 7
    else:
        width = 6
    return width + (1 if bold else 0)


def bmf(bold, argb):
    text = GLYPHS.encode("utf-8")
    widths = bytes(glyph_width(ch, bold) for ch in GLYPHS)
    return (b"\x01" + struct.pack(">H", len(text)) + text + widths
            + blank_png(sum(widths), GLYPH_HEIGHT, argb))


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (width, height, argb) in IMAGES.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(blank_png(width, height, argb))
    for name, (bold, argb) in FONTS.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(bmf(bold, argb))


if __name__ == "__main__":
    main()
