"""Makes the game-pack launcher's data (SellaNia.GameScreen): /d1, /d2 and the splash /voda.png.

A container is a u16 LE count of offsets, then the u32 LE offsets of its blocks from the end of that
header, the last one marking the end; block n runs from offset n to offset n+1.
/d1: title sheet, 256-byte char map, font sheet, header sheet, then for each language (English,
French, German, Italian, Spanish) its text (ISO 8859-1 strings ending in 0x00) and its index
(u16 LE count, u16 LE end offsets). /d2: loading sheet, icon sheet (sequences 0-3 for the arrows),
the menu tune.
Sheets are in the little-endian SpriteSheet format that SpriteSheet.load reads; all art is blank:
one-colour modules (transparent, black behind the loading screen, white font boxes).
Run from anywhere: python3 001_QuateTro/tools/make_launcher_data.py
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, "..", "..", "tools"))
from blank import blank_png, empty_midi  # noqa: E402

OUT = os.path.join(HERE, "..", "src", "main", "resources")


def container(blocks):
    offsets, at = [], 0
    for block in blocks:
        offsets.append(at)
        at += len(block)
    offsets.append(at)
    return struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(blocks)


def sheet(modules, patches, composites, frames=(), sequences=()):
    """modules (w, h, argb4444), patches (module, dx, dy), composites (part count, first part),
    frames (composite, duration), sequences (frame count, first frame); pixels encoded 10225
    (runs: 0x80 + length, palette index) with one palette of the modules' colours."""
    out = struct.pack("<HI", 1, 0) + struct.pack("<H", len(modules))
    out += b"".join(bytes([w, h]) for w, h, _ in modules)
    out += struct.pack("<H", len(patches)) + b"".join(struct.pack("<Bbbb", m, dx, dy, 0) for m, dx, dy in patches)
    out += struct.pack("<H", len(composites)) + b"".join(struct.pack("<BBH", n, 0, i) for n, i in composites)
    out += bytes(4 * len(composites))
    out += struct.pack("<H", len(frames)) + b"".join(struct.pack("<BBbbB", c, d, 0, 0, 0) for c, d in frames)
    out += struct.pack("<H", len(sequences)) + b"".join(struct.pack("<BH", n, i) for n, i in sequences)
    colours = [c for _, _, c in modules]
    out += struct.pack("<HBB", 0x4444, 1, len(colours)) + b"".join(struct.pack("<H", c) for c in colours)
    out += struct.pack("<H", 10225)
    for k, (w, h, _) in enumerate(modules):
        runs, left = b"", w * h
        while left:
            n = min(left, 127)
            runs += bytes([0x80 + n, k])
            left -= n
        out += struct.pack("<H", len(runs)) + runs
    return out


def blank_sheet(composites):
    """One transparent 1x1 module shown by every composite."""
    return sheet([(1, 1, 0x0000)], [(0, 0, 0)], [(1, 0)] * composites)


# Font: glyph 0 is the reference (its dx is the letter spacing), every mapped character is glyph 1.
FONT = sheet([(5, 7, 0xFFFF)], [(0, 1, 0), (0, 0, 0)], [(2, 0)])
CHAR_MAP = bytes([1] * 256)

# String ids as GameScreen reads them; the others stay empty.
IDS = [0, 1, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 27, 28, 29, 30, 31, 33, 35, 36, 37, 38, 39, 40, 41, 42]
TEXTS = [
    ["SOUND ON?", "CONTINUE", "MAIN MENU", "LOADING", "BUY THE FULL GAME?", "THE DEMO IS OVER",
     "PLAY DEMO", "BUY GAME", "PLATFORM GAME DEMO", "POOL GAME DEMO", "STREET RACE DEMO",
     "BRICK GAME DEMO", "LIFE SIM DEMO", "MORE GAMES\nIN THE SHOP", "PLEASE WAIT", "STARTING GAME",
     "EXIT", "YES", "NO", "BACK", "PLAY", "BUY", "OPTIONS", "MORE GAMES", "SOUND", "ON", "OFF",
     "LANGUAGE"],
    ["ACTIVER LE SON ?", "CONTINUER", "MENU PRINCIPAL", "CHARGEMENT", "ACHETER LE JEU COMPLET ?",
     "LA DÉMO EST TERMINÉE", "JOUER LA DÉMO", "ACHETER LE JEU", "DÉMO PLATEFORME", "DÉMO BILLARD",
     "DÉMO COURSE DE RUE", "DÉMO CASSE-BRIQUES", "DÉMO SIMULATION DE VIE",
     "PLUS DE JEUX\nDANS LA BOUTIQUE", "VEUILLEZ PATIENTER", "LANCEMENT DU JEU", "QUITTER", "OUI",
     "NON", "RETOUR", "JOUER", "ACHETER", "OPTIONS", "PLUS DE JEUX", "SON", "OUI", "NON", "LANGUE"],
    ["TON AN?", "WEITER", "HAUPTMENÜ", "LADEN", "VOLLVERSION KAUFEN?", "DIE DEMO IST ZU ENDE",
     "DEMO SPIELEN", "SPIEL KAUFEN", "PLATTFORMSPIEL-DEMO", "BILLARD-DEMO", "STRASSENRENNEN-DEMO",
     "MAUERBRECHER-DEMO", "LEBENSSIMULATION-DEMO", "MEHR SPIELE\nIM SHOP", "BITTE WARTEN",
     "SPIEL STARTET", "BEENDEN", "JA", "NEIN", "ZURÜCK", "SPIELEN", "KAUFEN", "OPTIONEN",
     "MEHR SPIELE", "TON", "AN", "AUS", "SPRACHE"],
    ["ATTIVARE L'AUDIO?", "CONTINUA", "MENU PRINCIPALE", "CARICAMENTO", "ACQUISTA IL GIOCO COMPLETO?",
     "LA DEMO È FINITA", "GIOCA LA DEMO", "ACQUISTA IL GIOCO", "DEMO PIATTAFORME", "DEMO BILIARDO",
     "DEMO CORSA SU STRADA", "DEMO SPACCA-MATTONI", "DEMO SIMULAZIONE DI VITA",
     "ALTRI GIOCHI\nNEL NEGOZIO", "ATTENDERE PREGO", "AVVIO DEL GIOCO", "ESCI", "SÌ", "NO",
     "INDIETRO", "GIOCA", "ACQUISTA", "OPZIONI", "ALTRI GIOCHI", "AUDIO", "SÌ", "NO", "LINGUA"],
    ["¿ACTIVAR EL SONIDO?", "CONTINUAR", "MENÚ PRINCIPAL", "CARGANDO", "¿COMPRAR EL JUEGO COMPLETO?",
     "LA DEMO HA TERMINADO", "JUGAR LA DEMO", "COMPRAR EL JUEGO", "DEMO DE PLATAFORMAS",
     "DEMO DE BILLAR", "DEMO CARRERA CALLEJERA", "DEMO ROMPELADRILLOS", "DEMO SIMULADOR DE VIDA",
     "MÁS JUEGOS\nEN LA TIENDA", "ESPERA, POR FAVOR", "INICIANDO EL JUEGO", "SALIR", "SÍ", "NO",
     "VOLVER", "JUGAR", "COMPRAR", "OPCIONES", "MÁS JUEGOS", "SONIDO", "SÍ", "NO", "IDIOMA"],
]


def text_blocks(texts):
    strings = [""] * (max(IDS) + 1)
    for i, s in zip(IDS, texts):
        strings[i] = s
    text, ends = b"", []
    for s in strings:
        text += s.encode("iso-8859-1") + b"\0"
        ends.append(len(text))
    return [text, struct.pack("<H", len(ends)) + b"".join(struct.pack("<H", e) for e in ends)]


def main():
    d1 = [blank_sheet(1), CHAR_MAP, FONT, blank_sheet(6)]
    for texts in TEXTS:
        d1 += text_blocks(texts)
    loading = sheet([(176, 102, 0xF000), (176, 118, 0xF000)], [(0, 0, 0), (1, 0, 0)], [(1, 0), (1, 1)])
    icons = sheet([(1, 1, 0x0000)], [(0, 0, 0)], [(1, 0)] * 15, [(0, 1)] * 4, [(1, k) for k in range(4)])
    files = {"d1": container(d1), "d2": container([loading, icons, empty_midi()]), "voda.png": blank_png(176, 220)}
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
