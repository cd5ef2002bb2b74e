#!/usr/bin/env python3
"""Writes every resource the game loads, from the readable sources in res/, into a build output.

    python3 tools/makeres.py res target/classes

Texts and tables (UTF-8 in res/) become UTF-16LE with a BOM and CRLF lines; res/assets.json
describes the placeholder images, rectangle tables, maps, sprite sheets and tunes. Loose files go
in the output's root; the rest go into /package.lclll, whose layout ResourceIndex reads.
"""
import json
import os
import struct
import sys
import zlib


def utf16(text):
    return b"\xff\xfe" + text.replace("\r\n", "\n").replace("\n", "\r\n").encode("utf-16-le")


def colour(hex_colour):
    return bytes.fromhex(hex_colour[1:])


def png(hex_colour, width, height):
    """A flat RGB image."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + colour(hex_colour) * width
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


def rect_table(rects):
    """.sid: a count byte, then per rectangle one skipped byte and x, y, w, h as little-endian shorts."""
    return bytes([len(rects)]) + b"".join(b"\0" + struct.pack("<4h", *r) for r in rects)


def map_file(name, spec, images):
    """.m10 for SpritePack: five layers of image pieces, each layer 208 px tall."""
    length, sky, far, floor, mark, front = spec
    pieces = {  # image: (colour, width, height, first x, step, y)
        "sky": (sky, 200, 128, 0, 200, 0),
        "far": (far, 40, 60, 60, 150, 68),
        "floor": (floor, 200, 80, 0, 200, 128),
        "mark": (mark, 6, 80, 0, 100, 128),
        "front": (front, 14, 40, 150, 300, 168),
    }
    coords = []

    def coord(x, y):
        if (x, y) not in coords:
            coords.append((x, y))
        return coords.index((x, y))

    names = []
    parts = b""
    for layer in ("sky", "far", "floor", "mark", "front"):
        hex_colour, w, h, x, step, y = pieces[layer]
        image = "%s_%s" % (name, layer)
        images[image] = png(hex_colour, w, h)
        names.append(image)
        placed = [(px, y) for px in range(x, length, step)]
        parts += b"\x40" + struct.pack("<3h", coord(0, 0), coord(length, 208), len(placed))
        for px, py in placed:
            parts += struct.pack("<B", 0) + bytes([len(names) - 1])
            parts += struct.pack("<3h", coord(px, py), coord(0, 0), coord(min(w, length - px), h))
    header = b"\0" * 10 + bytes([len(names)])
    for image in names:
        header += b"\0" + bytes([len(image)]) + b"\0" * 6 + image.encode("utf-16-le")
    header += struct.pack("<h", len(coords)) + b"".join(struct.pack("<2h", *c) for c in coords)
    return header + b"\0" + parts


def sheet_file(spec, attacks, frame_count, ticks):
    """.j10 as SpriteSheet reads it: every frame shows the whole flat image."""
    _, w, h, sequences, hits = spec
    out = struct.pack(">h", sequences)
    for seq in range(sequences):
        out += struct.pack(">h", frame_count)
        boxes = [(0, -(w >> 1), -h, w, h)]
        if hits == "all":
            boxes.append((1, -(w >> 1), -h, w, h))
        elif seq in attacks:
            # Even sequences face right, odd ones left.
            boxes.append((1, 0 if seq % 2 == 0 else -45, -40, 45, 30))
        for _ in range(frame_count):
            out += struct.pack(">6h", 0, 0, w, h, len(boxes), ticks)
            out += b"".join(struct.pack(">5h", *box) for box in boxes)
    return out


def midi(notes):
    track = b"\x00\xc0\x00"
    for note in notes:
        track += b"\x00\x90" + bytes([note, 96]) + b"\x30\x80" + bytes([note, 0])
    track += b"\x00\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def main(source, output):
    assets = json.load(open(os.path.join(source, "assets.json")))
    loose = {}
    packed = {}

    def text(name):
        return open(os.path.join(source, name), encoding="utf-8").read()

    loose["word.txt"] = utf16(text("word.txt"))
    loose["data.ini"] = utf16(text("data.ini"))
    for stage in range(1, 9):
        packed["%d.ini" % stage] = utf16(text("%d.ini" % stage))
    for name, (hex_colour, w, h) in assets["loose_images"].items():
        loose[name + ".png"] = png(hex_colour, w, h)
    for name, (hex_colour, w, h) in assets["packed_images"].items():
        packed[name + ".png"] = png(hex_colour, w, h)
    for number, table in assets["rect_tables"].items():
        rects = table["rects"]
        width = max(r[0] + r[2] for r in rects)
        height = max(r[1] + r[3] for r in rects)
        loose[table["image"] + ".png"] = png(table["color"], width, height)
        packed[number + ".sid"] = rect_table(rects)
    images = {}
    for name, spec in assets["maps"].items():
        if name != "layers":
            packed[name + ".m10"] = map_file(name, spec, images)
    sheets = assets["sheets"]
    for name, spec in sheets.items():
        if isinstance(spec, list) and name != "attack_sequences":
            packed[name + ".j10"] = sheet_file(spec, sheets["attack_sequences"],
                                               sheets["frames_per_sequence"], sheets["ticks_per_frame"])
            images[name] = png(spec[0], spec[1], spec[2])
    for name, data in images.items():
        packed[name + ".png"] = data
    for name, notes in assets["tunes"].items():
        if name != "about":
            loose[name + ".mid"] = midi(notes)

    package = b""
    for name, data in sorted(packed.items()):
        path = ("/" + name).encode("ascii")
        package += struct.pack(">h", len(path)) + path + struct.pack(">i", len(data)) + data
    loose["package.lclll"] = package
    os.makedirs(output, exist_ok=True)
    for name, data in loose.items():
        with open(os.path.join(output, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
