"""Blank placeholder art and sound for the data scripts: a PNG of one colour, an empty MIDI tune."""
import struct
import zlib


def blank_png(width, height, argb=0x00000000):
    """A width x height RGBA PNG filled with one colour (transparent by default)."""
    a, r, g, b = (argb >> 24) & 255, (argb >> 16) & 255, (argb >> 8) & 255, argb & 255
    row = b"\0" + bytes([r, g, b, a]) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def empty_midi():
    """A format-0 MIDI file with one track that only ends."""
    track = b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def blank_wav(samples=800):
    """A PCM WAV of silence, 8000 Hz 8-bit mono; a tenth of a second, as a much shorter clip gets no line."""
    data = b"\x80" * samples
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)
