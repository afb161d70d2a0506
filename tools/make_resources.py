#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources: python3 tools/make_resources.py

Placeholder art: each image one plain colour, each MIDI file without notes. Level blobs follow
GameScreen.loadLevelTables (names, tiles 1, objects 3, points 4), cells GameScreen.loadCells,
frames GameData.loadFrame (kind 1: one embedded PNG per image). Positions are world units (shown
at 768/1024 on screen); actor ids are partnerIds, the ids events name. Actors (types below 100)
and decorations (200 and up) go in level-0 object sections, which carry a name index; event
objects (100 and up) in level-1 sections, which readEntities returns from before it treats the
section's items as actors.
"""
import math, os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
SRC = open(os.path.join(HERE, '..', 'src', 'main', 'java', 'GameCanvas.java')).read()
# GameCanvas.frameData: actor size per table and type, height in the high byte, width in the low
SIZES = [[int(n) for n in row.split(',')] for row in
         re.findall(r'\{([-\d, ]+)\}', SRC.split('frameData =')[1].split(';')[0])]
out = {}


def be(fmt, *v):
    return struct.pack('>' + fmt, *v)


def png(w, h, rgb, alpha=None):
    def chunk(t, d):
        return be('I', len(d)) + t + d + be('I', zlib.crc32(t + d))
    px = be('I', rgb)[1:] + (bytes([alpha]) if alpha else b'')
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 6 if alpha else 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress((b'\0' + px * w) * h, 9)) + chunk(b'IEND', b''))


def frame(w, h, colours, entries=(), alpha=None):
    """Kind 1 frame, size w x h; entries are (end mode, cells), a cell (ticks, image, transform)."""
    b = be('bbhh', 9 if entries else 1, len(colours), w, h)
    for c in colours:
        p = png(w, h, c, alpha)
        b += be('i', len(p)) + p
    if entries:
        b += be('b', len(entries))
        for mode, cells in entries:
            b += be('bb', len(cells), mode) + b''.join(be('bbb', *c) for c in cells)
    return b


STILL = (1, [(0, 0, 0)])                # image 0, not animated
LIT = (1, [(3, 1, 0), (3, 1, 0)])       # image 1; two cells, so the actor gets updated
ONCE = (1, [(2, 0, 0), (2, 0, 0)])      # an effect: wraps after a few ticks and ends


def midi():
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', 4) + b'\0\xff\x2f\0'


def jhash(s):
    h = 0
    for ch in s:
        h = (31 * h + ord(ch)) & 0xffffffff
    return h - (1 << 32) if h >> 31 else h


# --- level blobs -------------------------------------------------------------------------------
# Object fields after type, x, y (and the name index in level-0 sections), per type:
FIELDS = {0: 'ihhBhB',    # bounce strength (1024 = 1), points, id, active, event target, action
          1: 'ihhB',      # (kicker art) unused int, points, id, active
          3: 'hB', 4: 'hB',  # flipper art: id, active
          5: 'hhBhB', 25: 'hhBhB',  # target: points, id, active, event target, action
          7: 'hhBhBh',    # hole: points, id, active, event target, action, exit heading
          10: 'BhhhB',    # gate: active, points, id, event target, action
          12: 'bhB',      # lamp: cell (-1: none), id, active
          30: 'hhB',      # room entrance: points, event target, action
          100: 'BBhhBh',  # counter: goal, start, id, target, action, param
          104: 'hBhhB',   # delay: id, active, ticks*10, target, action
          106: 'hhBh',    # forward: id, target, action, param
          109: 'hhhh',    # bonus room: width, height, anchor id, seconds
          110: 'hh'}      # anchor: id, heading


class Level:
    def __init__(self, variant, w, h):
        self.v, self.w, self.h = variant, w, h
        self.names, self.sections, self.geo = [], [], {0: [], -2: []}

    def size(self, t):
        s = SIZES[self.v][t]
        return s & 255, s >> 8

    def name(self, n, data):
        n = '%d%s' % (self.v + 1, n)
        if n not in self.names:
            self.names.append(n)
            assert 'res/%d' % jhash(n) not in out, n   # no two files under one id
            out['res/%d' % jhash(n)] = data
        return self.names.index(n)

    def art(self, n, t, colours, entries=(STILL, LIT), wh=None):
        w, h = wh or self.size(t)
        return self.name(n, frame(round(w * .75), round(h * .75), colours, entries))

    def objects(self, slot, items, level=0):
        """items: (type, x, y, name index or None, *fields); level 1 sections carry no name."""
        b = be('bbb', level, len(items), slot)
        for t, x, y, nm, *f in items:
            b += be('hhh', t, round(x), round(y)) + (be('h', nm) if level == 0 else b'')
            b += be('Bh', f[0], f[1]) + be('B', len(f[2])) + be('%dh' % len(f[2]), *f[2]) \
                if t == 101 else be(FIELDS.get(t, ''), *f)
        self.sections.append((3, b))

    def centred(self, t, cx, cy):
        w, h = self.size(t)
        return cx - w / 2, cy - w / 2   # collision circles use the width on both axes

    def tiles(self, colour):
        rows = math.ceil(self.h * .75 / 40) + 1
        nm = self.name('bg', frame(40, 40, [colour]))
        self.sections.append((1, be('bbhhb', 7, rows, 0, 0, nm) + bytes(7 * rows)))

    def blob(self):
        geo = [(lv, segs) for lv, segs in self.geo.items() if segs]
        b = be('hhb', 0, 0, len(self.names))
        for i, n in enumerate(self.names):
            b += be('bH', i, len(n)) + n.encode()
        secs = self.sections + [(4, points(lv, segs)) for lv, segs in geo]
        b += be('hbb', 0, len(secs), 0) + b''.join(be('b', tag) + d for tag, d in secs)
        return b, [cells(self.w, self.h, segs) for lv, segs in geo]


# Segment kinds: -1 wall, 1 drain, 2 flipper (sweep degrees, actor id), 3 lane (actor id),
# 5 launcher, 7 trigger (action, id), 8 rail, 9 kicker (id, action).
EXTRA = {2: 'bh', 3: 'h', 7: 'Bh', 9: 'hB'}


def points(level, segs):
    pieces = sum(len(p) - 1 for k, e, p in segs)
    b = be('bhhb', level, pieces, len(segs), sum(k == 2 for k, e, p in segs))
    for kind, extra, pts in segs:
        b += be('b', kind) + be(EXTRA.get(kind, ''), *extra) + be('B', len(pts))
        b += b''.join(be('hh', round(x), round(y)) for x, y in pts)
    return b


def cells(w, h, segs, margin=12):
    """Per cell of the 10 x 12 grid (and a spare row), the pieces within margin of it."""
    pieces = []
    for kind, extra, pts in segs:
        for a, b in zip(pts, pts[1:]):
            shapes = [(a, b)]
            if kind == 2:   # a flipper: every pose of its sweep
                ang, r = math.atan2(b[1] - a[1], b[0] - a[0]), math.dist(a, b)
                shapes = [(a, (a[0] + r * math.cos(ang + math.radians(extra[0] * k / 5)),
                               a[1] + r * math.sin(ang + math.radians(extra[0] * k / 5))))
                          for k in range(6)]
            pieces.append(None if kind == 5 else shapes)   # the launcher is never hit
    cw, ch = w // 10, h // 12
    b = be('B', 130)
    for c in range(130):
        x0, y0 = c % 10 * cw, c // 10 * ch
        near = [i for i, shapes in enumerate(pieces) if shapes and any(
            min(math.hypot(max(x0 - x, 0, x - x0 - cw), max(y0 - y, 0, y - y0 - ch))
                for t in range(41) for x, y in [(p[0] + (q[0] - p[0]) * t / 40,
                                                 p[1] + (q[1] - p[1]) * t / 40)]) <= margin
            for p, q in shapes)]
        b += be('B', len(near)) + bytes(near)
    return b


# --- the tables --------------------------------------------------------------------------------
def table(L):
    """The playfield every table shares; returns its measures for the table's own extras."""
    W, H = L.w, L.h
    S, R, B, C = W - 31, W - 9, H - 7, (W - 19) // 2   # lane separator, right wall, bottom, centre
    L.tiles(0x203048)
    fl, fr = L.art('flipL', 3, [0x8090a0, 0xf0f0f0], wh=(37, 8)), \
        L.art('flipR', 4, [0x8090a0, 0xf0f0f0], wh=(37, 8))
    bump, targ = L.art('bumper', 0, [0xc03030, 0xff8080]), L.art('target', 5, [0x30a030, 0x80ff80])
    hole, kick = L.art('hole', 7, [0x101010, 0x606060]), L.art('kick', 1, [0xa0a030, 0xffff60], wh=(6, 16))
    lamp, gate = L.art('lamp', 12, [0x603000, 0xffa000], wh=(12, 12)), L.art('gate', 10, [0x3030c0, 0x8080ff])
    deco = L.art('deco', 200, [0x405060], (STILL,), wh=(14, 8))
    hx, hy = L.centred(7, 56, 206)
    L.objects(0, [(3, C - 48, B - 40, fl, 1, 1), (4, C + 11, B - 40, fr, 2, 1)]
              + [(0, *L.centred(0, C + dx, y), bump, 1300, 100, 10 + i, 1, -1, 0)
                 for i, (dx, y) in enumerate([(-30, 120), (30, 120), (0, 160)])]
              + [(5, *L.centred(5, S - 22, 250 + 28 * i), targ, 1000, 20 + i, 1, 30, 5) for i in range(3)]
              + [(7, hx, hy, hole, 2500, 50, 1, 51, 0, -1), (1, C - 3, B - 207, kick, 0, 100, 60, 1),
                 (12, C + 62, B - 95, lamp, -1, 70, 1)])
    rail = [(S + dx, y) for dx, y in [(-60, 200), (-75, 150), (-95, 100), (-125, 70), (-170, 60),
                                      (-210, 75), (-240, 110), (-255, 170), (-255, 240), (-245, 310),
                                      (-225, 370)]]
    gw, gh = L.size(10)
    L.objects(1, [(10, S - 170 - gw / 2, 60 - gh / 2, gate, 1, 5000, 75, 76, 0)])   # on the rail
    L.objects(0, [(200, x, y, deco) for x, y in [(C - 7, B - 70), (40, B - 90), (S - 60, B - 80)]])
    L.objects(0, [(100, 0, 0, None, 3, 0, 30, 31, 0, 0),      # three targets down ...
                  (104, 0, 0, None, 31, 1, 400, 32, 0),       # ... a moment later ...
                  (101, 0, 0, None, 1, 32, [20, 21, 22, 33, 34, 35]),   # ... all back up,
                  (106, 0, 0, None, 33, 0, 3, 25000),         # 25000 points,
                  (106, 0, 0, None, 34, 0, 100, 25000),       # message 56 (Jackpot) with them
                  (106, 0, 0, None, 35, 30, 7, -1),           # and the count starts again
                  (106, 0, 0, None, 51, 0, 107, -1),          # hole: message 63
                  (106, 0, 0, None, 76, 0, 109, -1),          # rail gate: message 65
                  (101, 0, 0, None, 1, 90, [91, 70]),         # top trigger: 1000 and the lamp
                  (106, 0, 0, None, 91, 0, 3, 1000)], level=1)
    L.geo[0] += [
        (-1, (), [(C + 48, B - 44), (C + 48, B), (C - 48, B), (C - 48, B - 44), (12, B - 112), (12, 70),
                  (30, 30), (70, 10), (W - 71, 10), (S, 30), (R, 70), (R, B), (S, B), (S, B - 160)]),
        (3, (70,), [(S, B - 160), (C + 48, B - 44)]),                  # right inlane lights lamp 70
        (-1, (), [(R, B - 185), (S, B - 220), (R, B - 245)]),        # turns the launch to the left
        (1, (), [(C - 48, B - 12), (C + 48, B - 12)]), (1, (), [(S, B - 12), (R, B - 12)]),
        (5, (), [(S + 11, B - 4), (S + 11, B - 32)]),
        (2, (-50, 1), [(C - 48, B - 44), (C - 12, B - 28)]), (2, (50, 2), [(C + 48, B - 44), (C + 12, B - 28)]),
        (9, (60, 0), [(C - 1, B - 193), (C - 1, B - 205)]),          # kicks upward: actor 60 scores
        (7, (0, 90), [(C, 12), (C, 45)]),
        (8, (), rail)]
    return S, R, B, C


def room(L, x0, y0, seconds, actors):
    """The bonus room at (x0, y0), 177 x 200: its own walls, flippers and drain (points section
    -2), its actors (object section -2: flipper art 1 and 2, then actors), its marker and anchor."""
    def at(*pts):
        return [(x0 + u, y0 + v) for u, v in pts]
    fl, fr = L.names.index('%dflipL' % (L.v + 1)), L.names.index('%dflipR' % (L.v + 1))
    L.objects(-2, [(3, x0 + 52, y0 + 174, fl, 1, 1), (4, x0 + 97, y0 + 174, fr, 2, 1)] + actors)
    L.objects(-2, [(109, x0, y0, None, 177, 200, 120, seconds),   # room, anchor, timer
                   (110, x0 + 50, y0 + 130, None, 120, 180)], level=1)   # the ball enters upward
    L.geo[-2] += [
        (-1, (), at((125, 172), (125, 196), (52, 196), (52, 172), (6, 150), (6, 6), (171, 6),
                    (171, 150), (125, 172))),
        (1, (), at((52, 188), (125, 188))),
        (2, (-50, 1), at((52, 172), (76, 182))), (2, (50, 2), at((125, 172), (101, 182)))]


def scenery(base, sizes):
    for i, (w, h) in enumerate(sizes):
        out['res/%d' % (base + i)] = png(w, h, 0x304060 + 0x1c0a04 * i)


def table1():
    L = Level(0, 321, 519)
    table(L)
    # loadLevel filters the slot -2 list (the bonus room's) even on a table without a room: give
    # it one inert object so that the list exists
    L.objects(-2, [(106, 0, 0, None, 149, -1, 0, 0)], level=1)
    return L


def table2():
    L = Level(1, 331, 544)
    S, R, B, C = table(L)
    L.geo[0].append((7, (0, 96), [(20, 60), (52, 60)]))      # trigger: the room, 2 ticks later
    L.objects(0, [(104, 0, 0, None, 96, 1, 10, 0, 23)], level=1)
    targ = L.art('target25', 25, [0x30a0a0, 0x80ffff])
    room(L, 20, 20, 20, [(25, x0, y0, targ, 2000, 121 + i, 0, -1, 0)   # frozen: freed one by one
                         for i, (x0, y0) in enumerate([(60, 60), (110, 60), (60, 110), (110, 110)])])
    return L


def table3():
    L = Level(2, 321, 521)
    S, R, B, C = table(L)
    ent = L.art('entry', 30, [0x8000c0, 0xd080ff])
    gate = L.art('gatebar', 200, [0xc0c0c0], (STILL,), wh=(165, 4))
    L.geo[0] += [(7, (0, 96), [(20, 60), (52, 60)]),           # trigger: the room, 2 ticks later
                 (7, (25, 0), [(S, B - 100), (R, B - 100)])]   # each launch lights the entry
    L.objects(0, [(30, *L.centred(30, 95, 300), ent, 1000, 97, 3)])   # lit and hit hard: the room
    L.objects(0, [(104, 0, 0, None, 96, 1, 10, 0, 23), (106, 0, 0, None, 97, 0, 3, 10000)], level=1)
    L.objects(-3, [(200, 26, 130, gate)])                      # the room's gate row, y 130
    bump, targ = L.names.index('3bumper'), L.names.index('3target')
    room(L, 20, 20, 25, [(0, x0, 55, bump, 1300, 100, 125 + i, 1, -1, 0) for i, x0 in enumerate((60, 110))]
         + [(5, x0, 120, targ, 1500, 127 + i, 0, -1, 0) for i, x0 in enumerate((55, 115))])
    return L


def main():
    out['0.mid'] = out['1.mid'] = out['2.mid'] = out['3.mid'] = midi()
    out['demo.png'] = png(120, 80, 0x2050a0)
    img = {131073: (16, 16, 0x40c0ff), 131074: (10, 10, 0xffff00), 131075: (16, 6, 0xc0c0c0),
           131076: (28, 8, 0x808080), 131077: (50, 7, 0xffe040), 131078: (60, 8, 0xffffff)}
    for i, (w, h, c) in img.items():
        out['res/%d' % i] = png(w, h, c)
    out['res/131082'] = frame(12, 12, [0xe0e0e0], [(1, [(4, 0, 0), (4, 0, 0)])] * 8)      # ball
    out['res/131083'] = frame(24, 29, [0xe0e0e0, 0xffffff], [STILL, (1, [(2, 1, 0)] * 3)])
    out['res/131084'] = frame(25, 25, [0x40ff40], [ONCE], 128)       # effect 2: target drops
    out['res/131081'] = frame(48, 50, [0xffffa0], [ONCE], 96)        # effect 3: hits
    out['res/131085'] = frame(24, 24, [0xa040a0], [STILL])
    out['res/131079'] = frame(12, 12, [0xffc000, 0xc08000, 0x804000],
                              [(1, [(1, 0, 0), (1, 1, 0), (1, 2, 0)])])   # message trail
    out['res/131134'] = frame(16, 18, [0xff60ff], [ONCE], 128)       # effect 6 (table 3)
    for i, (w, h, c) in enumerate([(59, 41, 0x909090), (67, 24, 0xff4040), (35, 52, 0x606060)]):
        out['res/%d' % (131135 + i)] = frame(w, h, [c], [(1, [(0, 0, 0), (0, 0, 2)])])   # sweeper
    scenery(131159, [(240, 7), (16, 16), (9, 240), (16, 16), (22, 20), (16, 24)])
    scenery(131165, [(248, 7)] + [(14, 14)] * 9)
    scenery(131175, [(240, 7)] + [(12, 12)] * 11)
    for i, L in enumerate([table1(), table2(), table3()]):
        out['res/%d' % (131086 + i)], cells = L.blob()
        for j, c in enumerate(cells):
            out['res/%d' % ([131187, 131188, 131190][i] + j)] = c
    os.makedirs(os.path.join(OUT, 'res'), exist_ok=True)
    for name in os.listdir(os.path.join(OUT, 'res')):   # res/ holds only what this writes
        if 'res/' + name not in out:
            os.remove(os.path.join(OUT, 'res', name))
    for path, data in out.items():
        with open(os.path.join(OUT, path), 'wb') as f:
            f.write(data)
    print(len(out), 'files written to', os.path.normpath(OUT))


main()
