#!/usr/bin/env python3
"""Writes the game's data and blank placeholder art under src/main/resources.

Run from the project root: python3 tools/makedata.py. Every image is one flat colour of the size
the code cuts it to; music tracks are silent MIDI files.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def put(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(name, w, h, rgba):
    raw = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    put(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
        + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def shorts(values):
    if not values:
        return struct.pack(">h", 0)
    return struct.pack(">h", len(values)) + b"".join(struct.pack(">h", v) for v in values)


def scripts(lines):
    return struct.pack(">h", len(lines)) + b"".join(utf(s) for s in lines)


def packed(entries):
    return b"".join(struct.pack(">i", len(e)) + e for e in entries)


# Images: name -> (width, height, colour)
IMAGES = {
    "logo1.png": (96, 40, (250, 250, 250, 255)),
    "loading.png": (4 * 8, 8, (255, 255, 255, 255)),
    "logoback.png": (128, 150, (30, 40, 80, 255)),
    "menu.png": (80, 7 * 13, (60, 60, 120, 255)),
    "system/0.png": (128, 40, (90, 60, 30, 255)),
    "system/1.png": (41, 18, (40, 40, 40, 255)),
    "system/5.png": (11 * 5, 7, (0, 0, 0, 0)),
    "system/6.png": (12 * 6, 8, (0, 0, 0, 0)),
    "system/7.png": (12 * 6, 8, (0, 0, 0, 0)),
    "system/8.png": (7, 7, (255, 0, 0, 255)),
    "system/9.png": (6, 7, (255, 255, 0, 255)),
    "system/10.png": (8 * 8, 8, (120, 200, 120, 255)),
    "system/11.png": (12 * 5, 7, (0, 0, 0, 0)),
    "system/12.png": (7, 7, (255, 215, 0, 255)),
    "system/13.png": (7, 7, (80, 120, 255, 255)),
    "system/14.png": (4 * 8, 8, (200, 200, 200, 255)),
    "mappic/0.png": (8 * 16, 16, (70, 140, 70, 255)),
    "mappic/1.png": (8 * 16, 16, (150, 130, 80, 255)),
    "sprite/0.png": (3 * 16, 4 * 24, (220, 60, 60, 255)),
    "sprite/1.png": (16, 24, (60, 60, 220, 255)),
    "sprite/2.png": (16, 24, (220, 160, 60, 255)),
    "fighter/0.png": (7 * 24, 32, (220, 60, 60, 255)),
    "fighter/1.png": (24, 24, (120, 120, 120, 255)),
    "fighter/2.png": (24, 32, (40, 120, 40, 255)),
}
for n in range(5):
    IMAGES["effect/%d.png" % n] = (2 * 24, 24, (255, 255, 255, 128))

# Items: id, kind, name, desc, price, values, status changes
ITEMS = [
    (1, 0, "药草", "恢复30体力", 10, [0, 0, 30, 0], None),
    (2, 1, "灵药", "全体恢复50体力", 40, [1, 1, 50, 0], None),
    (3, 2, "还魂丹", "复活同伴", 80, [2, 2, 40, 0], None),
    (4, 0, "法力水", "恢复20法力", 15, [3, 3, 0, 20], None),
    (10, 10, "木剑", "攻击+5", 30, [4, 0, 6, 5, 0], None),
    (11, 11, "皮帽", "防御+2", 20, [5, 0, 7, 2, 0], None),
    (12, 12, "布衣", "防御+3", 25, [5, 0, 7, 3, 0], None),
    (13, 13, "草鞋", "速度+2", 15, [6, 0, 10, 2, 0], None),
    (14, 14, "护符", "法防+3", 50, [7, 2, 9, 3, 0], None),
    (15, 10, "铁剑", "攻击+12", 80, [4, 3, 6, 12, 0], None),
    (21, 24, "火球", "攻击一个敌人", 0, [0, 1, 5, -30], None),
    (22, 20, "治疗", "恢复一个同伴", 0, [0, 2, 4, 40], None),
    (23, 25, "雷暴", "攻击全部敌人", 0, [0, 3, 8, -20], None),
    (24, 23, "毒雾", "", 0, [0, 4, 5, -15], [10, 3]),
]

# Unit kinds: name, [sprite, class, level, exp, maxhp, hp, maxmp, mp, atk, def, matk, mdef, speed, gold],
# statuses, drops, skills
UNITS = [
    ("阿明", [0, 1, 1, 0, 60, 60, 20, 20, 12, 6, 10, 5, 8, 0], None, None, [21, 22, 23]),
    ("野狼", [1, 0, 1, 12, 30, 30, 0, 0, 9, 3, 0, 2, 5, 8], None, [1, 50], [0]),
    ("树妖", [2, 0, 2, 20, 45, 45, 20, 20, 8, 4, 10, 4, 3, 15], None, [4, 30], [0, 24]),
]

FRAMES = [("hero", [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11], 3), ("npc", [0, 0, 0, 0], 1)]

SCRIPTS = [
    "map 0 2 3 2;music 3 -1;info 新的旅程开始了",
]


def tile_layers(cols, rows, base, overlay, walls, anims):
    data = struct.pack(">iib", cols, rows, 3 if overlay else 1) + bytes(b & 0xff for b in base)
    if overlay:
        data += bytes(b & 0xff for b in overlay)
    data += bytes(walls) + struct.pack(">b", len(anims))
    for delay, ids in anims:
        data += struct.pack(">bb", len(ids), delay) + bytes(ids)
    return data


def field(cols, rows, water=None, tree=None):
    base, walls = [], []
    for y in range(rows):
        for x in range(cols):
            edge = x in (0, cols - 1) or y in (0, rows - 1)
            base.append(2 if edge else 1)
            walls.append(1 if edge else 0)
    if water:
        base[water[1] * cols + water[0]] = -1
        walls[water[1] * cols + water[0]] = 1
    overlay = None
    if tree:
        overlay = [0] * (cols * rows)
        overlay[tree[1] * cols + tree[0]] = 5
    return base, overlay, walls


def sprite(sid, name, x, y, direction, frame, image, behavior, goods, talk):
    return (struct.pack(">b", sid) + utf(name) + struct.pack(">hh", x, y) + struct.pack(">bbbb", direction, 1, 1, 2)
            + utf(frame) + utf(image) + utf(behavior) + shorts(goods) + struct.pack(">b", 0) + scripts(talk)
            + struct.pack(">B", 24))


def scene(image, mapdata, spawn, has_spawn, triggers, sprites):
    return (struct.pack(">HH", image, mapdata) + shorts(spawn) + struct.pack(">?", has_spawn) + utf(triggers)
            + scripts([]) + struct.pack(">i", len(sprites)) + b"".join(sprites))


def main():
    for name, (w, h, colour) in IMAGES.items():
        png(name, w, h, colour)
    put("help.bin", utf("方向键行走，确定键对话。左软键打开菜单：角色属性、装备、物品和系统。")
        + utf("一个小小的角色扮演游戏。"))
    put("item.bin", struct.pack(">h", len(ITEMS)) + b"".join(
        struct.pack(">hb", i, k) + utf(n) + utf(d) + struct.pack(">h", p) + shorts(v) + shorts(s)
        for i, k, n, d, p, v, s in ITEMS))
    put("unit.bin", struct.pack(">h", len(UNITS)) + b"".join(
        utf(n) + shorts(a) + shorts(b) + shorts(c) + shorts(d) for n, a, b, c, d in UNITS))
    put("frame.bin", struct.pack(">h", len(FRAMES)) + b"".join(
        utf(n) + shorts(t) + struct.pack(">b", c) for n, t, c in FRAMES))
    put("script.bin", scripts(SCRIPTS))
    town = field(10, 12, water=(7, 3), tree=(2, 8))
    plain = field(8, 10)
    put("mapdata", packed([
        tile_layers(10, 12, town[0], town[1], town[2], [(4, [3, 4])]),
        tile_layers(8, 10, plain[0], None, plain[2], []),
        tile_layers(8, 7, [1] * 56, None, [0] * 56, []),
    ]))
    put("scene", packed([
        scene(0, 0, None, False,
              "7,9/8,9#event 1;fade 0 64 75;info 石碑发出了光芒;fade 1 64 75$4,10#map 1 2 5 1",
              [sprite(1, "老人", 5, 3, 2, "npc", "1", "stand", [1, 2, 4, 10, 11, 12, 13],
                      ["say 1 要买东西吗？ 买|卖|不用;if choice=0 1;shop 1;if choice=1 1;shop 0"]),
               sprite(2, "小孩", 3, 6, 2, "npc", "2", "wander", None,
                      ["say 2 外面有怪物，小心！;if event[1] 1;say 2 石碑在发光呢。"])]),
        scene(1, 1, [2, 1, 60, 2, 40], True,
              "1,5#map 0 4 9 0$6,1#if event[1] 1;stage 0 2", []),
    ]))
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
    for track in range(4):
        put("music/%d.mid" % track, midi)


if __name__ == "__main__":
    main()
