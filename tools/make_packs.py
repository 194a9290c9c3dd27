#!/usr/bin/env python3
"""Writes every placeholder resource pack into src/main/resources (files 0 2 3 4 5 6 7 8 10 11 12 13 17).

Formats: those MathUtil (pack container, loadObject tags), ImageBank and Renderer (layers) read, all
big-endian; stage entries 6 and 7 little-endian, as Collision parses them. Art is flat rectangles, audio is
silent WAV, texts are plain functional labels. Run from the project root: python3 tools/make_packs.py

Stage map (packs 11, 12, 13; all px, tile = 8 px; map 16 x 16 tiles = 128 x 128 px):
  walls: border ring (tiles x or y = 0 or 15, px < 8 or >= 120) and the inner wall tiles (4,2), (5,2)
         = px rect x 32..48, y 16..24 (reach it: walk left from the start to x 48, then walk up).
  player start: (64, 64).
  zones (16 x 16 px, rect x..x+16, y..y+16, type 1, fire when the player's position enters):
    10 ( 24, 24) checkpoint only (command 136)        up-left diagonal from the start
    11 ( 24, 96) +500 gold (100, 0, 99, 500)           down-left diagonal
    12 ( 56, 24) found item text 151 (172, 151)        straight up
    13 ( 56, 96) cut-scene group 1 (100, 0, 1, -1)      straight down      (pack 11 only)
    14 ( 96, 56) player dies (144)                      straight right
    15 ( 24, 56) shop (136; blockedTriggerId = 15)      straight left
    16 ( 96, 96) chapter end (114, a)                   down-right diagonal
    17 ( 96, 24) cut-scene group 2 (100, 0, 2, -1)      up-right diagonal  (pack 11 only)
    18 ( 56, 96) end of the game (175: game over -> ending -> credits -> main menu)  (pack 13 only)
  creature (pack 11 only): serial 20 at (16, 88), feet origin (sprite x 10..22, y 76..88; hit box x 8..24, y 72..88).

Chapter end argument a (command 114 -> progress = max(progress, a+1); gotoStage(a) loads chapter
min(a, 3) unless finalChapter == chapterCount-1, which sends it to the credits, Collision.gotoStage):
  pack 11 (chapter 0) a = 1 -> chapter 1.   pack 12 (chapter 2) a = 3 -> chapter 3.
  pack 13 is shared by chapters 1 and 3, so one value serves both. a = 2: chapter 1 -> chapter 2 (right);
  chapter 3 ends the game through zone 18 (command 175). a = 4 would send chapter 1 straight to
  chapter 3 (min(4,3)), skipping chapter 2, so a = 2 is the value that keeps 1 -> 2 -> 3 -> 4 working.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write_pack(name, entries):
    data = struct.pack('>i', len(entries))
    for e in entries:
        data += struct.pack('>i', len(e)) + e
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def wav(samples=800):  # 0.1 s of silence, 8 kHz mono 8-bit PCM
    return (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', samples) + b'\x80' * samples)


def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def bank(frames, anims=(), palettes=((0xFFFFFFFF,),), font=None):
    """frames: (x, y, w, h, colour); anims: lists of steps (frame, dx, dy, ticks, flags)."""
    b = struct.pack('>BH', 1 if font else 0, len(frames))
    for f in frames:
        b += struct.pack('>hhHHB', *f)
    b += struct.pack('>H', len(anims))
    for a in anims:
        b += struct.pack('>H', len(a))
        for s in a:
            b += struct.pack('>HhhBB', *s)
    b += struct.pack('>B', len(palettes))
    for p in palettes:
        b += struct.pack('>B', len(p)) + b''.join(struct.pack('>I', c) for c in p)
    if font:
        b += struct.pack('>BBB', *font)
    return b


def centred(w, h, colour):
    return (-(w // 2), -(h // 2), w, h, colour)


def step(frame, ticks=4):
    return (frame, 0, 0, ticks, 0)


BYTES0 = b'\x00'        # loadObject byte[0]
SHORTS0 = b'\x01'       # loadObject short[0]

# ---------------------------------------------------------------- "0" text table
TEXT = {
    4: 'Next', 6: 'No', 7: 'Yes', 9: 'Enable sound?', 10: 'Sound', 11: 'Music', 12: 'Effects',
    16: 'On', 17: 'Off', 18: 'Loading', 20: 'Press 5', 21: 'Quit the game?',
    24: 'Start a new game? Saved progress will be lost.', 25: 'Main menu', 26: 'Main menu',
    27: 'Chapters', 28: 'New game', 29: 'More games', 33: 'Options', 34: 'Help', 35: 'About',
    37: 'Exit', 38: 'Reset progress', 39: 'Reset all progress?', 40: 'Progress reset.',
    43: 'Continue', 44: 'Resume', 46: 'Save and return to the main menu?', 47: 'Try again?',
    80: 'Sample game. Version {V}. Placeholder art, sound and text.',
    105: 'The end. Thank you for playing.', 107: 'Health restored', 108: 'Weapon 1 ready',
    109: 'Weapon 2 ready', 110: 'Weapon 3 ready', 117: 'End of the demo.', 118: 'Ammo full',
    122: 'Last item', 123: 'Hint ', 124: 'Message', 125: 'Chapter ',
    129: 'Chapter 1', 131: 'Chapter 2', 130: 'Chapter 3', 132: 'Chapter 4',  # chapterNames order
    138: 'New game, no hints', 142: 'Shop', 143: 'Upgrade this weapon?', 144: 'Power',
    145: 'Rate', 146: 'Range', 148: 'Not enough gold.', 149: 'Maximum level.', 150: 'Buy this?',
    151: 'You found a key.', 152: 'Hello. This is a test scene.', 153: 'Guide',
    154: 'Walk into marked places to start events.', 155: 'This is the second scene.',
}
HELP = [('Moving', 'Walk with 2, 4, 6, 8 or the arrow keys. 1, 3, 7, 9 walk diagonally.'),
        ('Action', 'Hold 5 or FIRE to act or attack.'),
        ('Weapons', 'A spare key picks the next weapon you own.'),
        ('Party', 'Press 0 to leave or take a party member.'),
        ('Pause', 'The left soft key opens the pause menu.'),
        ('Checkpoints', 'Reaching a new place stores a checkpoint.'),
        ('Gold', 'Collect gold to spend in the shop.'),
        ('Shop', 'Buy weapons, upgrades and ammo.'),
        ('Health', 'When your health runs out you may try again.'),
        ('Scenes', 'Press 5 to read on. The right soft key skips a scene.'),
        ('Hints', 'Hint boxes explain new things. A new game without hints skips them.'),
        ('Chapters', 'Finished chapters can be played again from the Chapters menu.')]
for n, (title, body) in enumerate(HELP):
    TEXT[50 + 2 * n], TEXT[51 + 2 * n] = title, body

# ---------------------------------------------------------------- "3" font
NARROW = ".,:;'!|il`"
font = bank([(0, 0, 2 if chr(c) in NARROW else 5, 7, 0) for c in range(33, 127)],
            palettes=((0xFFFFFFFF,), (0xFFFFFF00,), (0xFF00FFFF,)), font=(7, 2, 1))
charmap = b'\x01' + b''.join(struct.pack('>h', c - 33 if 33 <= c <= 126 else -1) for c in range(256))

# ---------------------------------------------------------------- "4" interface banks
UI = ((0xFF000000, 0xFF404040, 0xFFC0C0C0, 0xFFECA44C, 0xFF8A5A20, 0xFFFFFFFF, 0xFFFFFF00, 0xFF40A0FF,
       0xFFE04040, 0xFF40C040),)
bank4 = [
    bank([centred(32, 32, 3)], [[step(0, 10)]], UI),                               # 0 intro, drawn at 64,80
    bank([(0, 0, 4, 5, 1), (0, 0, 4, 5, 5)], palettes=UI),                         # 1 loading bar cells
    bank([(0, 0, 6, 6, 4)] * 5 + [(-6, 0, 6, 6, 4), (0, 0, 6, 6, 4), (0, -5, 6, 6, 4), (-6, -5, 6, 6, 4),
          (0, 0, 40, 6, 4), (0, -5, 40, 6, 4), (0, 0, 6, 40, 4), (-5, 0, 6, 40, 4)], palettes=UI),  # 2 box
    bank([centred(8, 8, c) for c in (9, 8, 3, 7, 5, 5, 2)] + [(0, 0, 6, 4, 5), (0, 0, 6, 4, 5),
          centred(6, 6, 6)], palettes=UI),                                        # 3 keys, arrows, mark
    bank([centred(6, 6, 5)] + [centred(8, 8, c) for c in (7, 8, 7, 8, 9)] + [centred(6, 6, 6),
          centred(8, 8, 3), (0, 0, 0, 0, 0)], [[step(6, 8), step(8, 8)]], UI),    # 4 icons, blink arrow
    bank([(-64, -80, 128, 160, 1)], palettes=UI),                                  # 5 backdrop at 64,80
]

# ---------------------------------------------------------------- "6" tileset (frame = tile value)
def tile_colour(v, chapter):
    if v & 31 == 17:
        return 0xFF808080
    if v == 49:
        return 0xFF6A4A2A
    return 0xFF000000 | (0x10 + 8 * chapter) << 16 | (0x50 + (v & 15) * 4) << 8 | 0x18

tileset = bank([(0, 0, 8, 8, v) for v in range(64)],
               palettes=[[tile_colour(v, ch) for v in range(64)] for ch in range(4)])

# ---------------------------------------------------------------- "7" sprite sheets, "8" object banks
SPRITE = ((0xFF3060E0, 0xFF2040A0, 0xFFE03030, 0xFFA02020, 0xFFFFFFFF, 0xFFFFD040, 0xFF40E040, 0xFF909090),)


def unit_sheet(x, y, w, h, c1, c2):  # 121 animations, every one finite (2 steps or 1 step)
    anims = [[step(0), step(1)] if a % 2 == 0 else [step(0, 6)] for a in range(121)]
    return bank([(x, y, w, h, c1), (x, y, w, h, c2)], anims, SPRITE)


hud = bank([centred(6, 6, 4 + i % 4) for i in range(16)] + [(0, 0, 5, 7, 4)] * 10
           + [(0, 0, 8, 8, 5), (0, 0, 4, 4, 6), (0, 0, 4, 4, 7)],
           [[step(i, 8), step(i + 1, 8)] if i in (10, 12) else [step(i)] for i in range(13)], SPRITE)
plain = bank([(-4, -8, 8, 8, 7)], [[step(0)]], SPRITE)
sheets = [unit_sheet(-6, -16, 12, 16, 0, 1), hud, plain, plain, unit_sheet(-6, -12, 12, 12, 2, 3),
          plain, plain, plain, plain]
objects = [bank([(-4, -8, 8, 8, 5 + n % 3)], [[step(0)] for _ in range(4)], SPRITE) for n in range(6)]

# ---------------------------------------------------------------- stage packs
W = H = 16
INNER = [(4, 2), (5, 2)]


def cells(inside, wall):
    return bytes(wall if x in (0, W - 1) or y in (0, H - 1) or (x, y) in INNER else inside
                 for y in range(H) for x in range(W))


def rec(*v):
    return struct.pack('<%dh' % len(v), *v)


def zone(serial, x, y, cmd, a=0, b=0, c=0):
    return rec(4, serial, x, y, 11, 0, 1, 16, 16, 0, 0, 0, cmd, a, b, c)


# group 1: one camera line, time 1 dialogue (text 152, speaker 153), time 2 hint (text 154, number 1);
# group 2: one camera line, time 1 dialogue (text 155, speaker 153).
SCRIPT_11 = bytes([2, 1, 0, 1, 2, 0, 1,
                   1, 0, 2, 0, 1, 0, 1, 89, 152, 0, 153, 0, 2, 0, 1, 102, 154, 0, 1,
                   1, 0, 1, 0, 1, 0, 1, 89, 155, 0, 153, 0])


def stage(end_arg, first, last=False):
    ents = rec(5, 1, 64, 64, 4, 0, 0, 0, 100)
    ents += zone(10, 24, 24, 136) + zone(11, 24, 96, 100, 0, 99, 500) + zone(12, 56, 24, 172, 151)
    if first:
        ents += zone(13, 56, 96, 100, 0, 1, -1)
    ents += zone(14, 96, 56, 144) + zone(15, 24, 56, 136) + zone(16, 96, 96, 114, end_arg)
    if last:
        ents += zone(18, 56, 96, 175)
    if first:
        ents += zone(17, 96, 24, 100, 0, 2, -1)
        # last value v15 = stats[4]: sight range 2 << 12 = 32 px (0 would never notice the player)
        ents += rec(6, 20, 16, 88, 11, 0, 0, 0, 1, 0, 1, 10, 0, 0, 0, 2)
    header = struct.pack('>HH', W, H)
    return [header, cells(0, 17), bytes(W * H), header, cells(0, 17), b'', ents,
            SCRIPT_11 if first else b'\x00']


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_pack('0', [TEXT.get(i, '').encode('utf-8') for i in range(161)])
    write_pack('2', [wav() for _ in range(6)])
    write_pack('3', [b'', font, b'', charmap])
    write_pack('4', bank4)
    write_pack('5', [png(8, 8, (0xE0, 0xA0, 0x30))])
    write_pack('6', [tileset])
    write_pack('7', sheets)
    write_pack('8', objects)
    write_pack('10', [SHORTS0, SHORTS0, BYTES0])
    write_pack('11', stage(1, True))   # chapter 0
    write_pack('12', stage(3, False))  # chapter 2
    write_pack('13', stage(2, False, True))  # chapters 1 and 3 (see the note at the top)
    write_pack('17', [wav() for _ in range(19)] + [b'', BYTES0])
