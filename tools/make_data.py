#!/usr/bin/env python3
"""Writes the game's data records, placeholder images and silent MIDI files into
src/main/resources. Run from the project root: python3 tools/make_data.py"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

def write(path, data):
    path = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def ints(*v):
    return b''.join(struct.pack('>i', x) for x in v)

# --- placeholder images: one plain colour, size fitting the frames the code asks for
def png(w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

GREY, DARK, BLUE, RED, GREEN, GOLD = (200, 200, 200, 255), (40, 40, 60, 255), (60, 90, 200, 255), (200, 60, 60, 255), (60, 180, 90, 255), (220, 190, 60, 255)
IMAGES = {
    # system images: frame size x frame count, as runStage loads them
    'system/battle_menu.png': (176, 18, DARK), 'system/battle_menu_select.png': (23 * 5, 12, GOLD),
    'system/battle_cursor.png': (15 * 2, 14, GOLD), 'system/bar_red.png': (3, 3, RED), 'system/bar_blue.png': (3, 3, BLUE),
    'system/number_s_red.png': (7 * 10, 7, RED), 'system/number_s_white.png': (7 * 10, 7, GREY),
    'system/number_m_green.png': (7 * 10, 10, GREEN), 'system/number_m_white.png': (7 * 10, 10, GREY),
    'system/number_l_white.png': (9 * 10, 13, GREY), 'system/battle_miss.png': (24, 10, GREY),
    'system/battle_immune.png': (30, 10, BLUE), 'system/battle_bar.png': (54, 20, DARK),
    'system/battle_state_bg.png': (176, 42, DARK), 'system/battle_msg_bg.png': (176, 18, DARK),
    'system/battle_mp_bg.png': (36, 12, BLUE), 'system/battle_state_icon.png': (15 * 2, 20, GREEN),
    'system/item_icon.png': (13 * 6, 13, GOLD), 'system/skill_icon.png': (13 * 6, 13, BLUE),
    'system/info_updown.png': (15 * 2, 12, GREY),
    # banners (battle backdrops)
    'banner/field.png': (176, 140, (90, 140, 90, 255)), 'banner/cave.png': (176, 140, (90, 80, 70, 255)),
    'banner/swamp.png': (176, 140, (70, 100, 90, 255)),
    # allies: 3 frames of 24x32, portraits 4 poses of 54x18, item and cast poses 2 frames of 24x32
    'unit/hero.png': (24 * 3, 32, BLUE), 'unit/mage.png': (24 * 3, 32, RED),
    'unit/hero_face.png': (54 * 4, 18, BLUE), 'unit/mage_face.png': (54 * 4, 18, RED),
    'unit/hero_item.png': (24 * 2, 32, GOLD), 'unit/mage_item.png': (24 * 2, 32, GOLD), 'unit/cast.png': (24 * 2, 32, GOLD),
    # monsters: one frame each
    'monster/slime.png': (32, 24, GREEN), 'monster/bat.png': (32, 24, DARK), 'monster/goblin.png': (32, 40, RED),
}
# effects: 4 frames of 32x32, half transparent
for name in ('slash', 'fire', 'heal', 'item', 'bite', 'roar', 'mend'):
    IMAGES['effect/%s.png' % name] = (32 * 4, 32, (250, 240, 160, 128))

# --- silent MIDI: one track, one tempo event, 2 beats of rest, end of track
def midi():
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x83\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track

SOUNDS = ['battle1.mid', 'battle2.mid', 'system/battle_victory.mid', 'system/battle_lvup.mid']

# --- /text/<id>: loadText's layout. stats: hp, maxHp, mp, maxMp, level, maxLevel, exp, nextExp, gold,
# escape chance, speed, attack, defense, accuracy, evasion, critical, immune status
def unit(name, text, stats, bounds, skills, drops, extra):
    skills = skills + [(-1, 0)] * (3 - len(skills))
    drops = drops + [(0, 0, 0)] * (3 - len(drops))
    return (utf(name) + utf(text) + ints(*stats) + ints(*bounds) + b''.join(ints(*p) for p in skills)
            + b''.join(ints(*d) for d in drops) + struct.pack('>b', len(extra)) + ints(*extra))

UNITS = {
    1: unit('Hero', 'hero', [120, 120, 20, 20, 1, 10, 0, 20, 0, 0, 12, 24, 8, 95, 5, 10, 0], [0, 0, 24, 32],
            [(1001, 0), (1003, 0), (1006, 0)], [], [24, 32, 0, 0, 24, 32]),
    2: unit('Mage', 'mage', [80, 80, 40, 40, 9, 10, 0, 20, 0, 0, 10, 16, 5, 95, 5, 5, 0], [0, 0, 24, 32],
            [(1001, 0), (1002, 0), (1004, 0)], [], [24, 32, 0, 0, 24, 32]),
    101: unit('Slime', 'slime', [40, 40, 0, 0, 1, 1, 6, 0, 10, 5, 8, 18, 4, 90, 0, 5, 0], [0, 0, 32, 24],
              [(2001, 60), (2002, 40)], [(1101, 500, 0), (1201, 200, 1)], []),
    102: unit('Bat', 'bat', [30, 30, 0, 0, 1, 1, 5, 0, 8, 10, 16, 16, 2, 90, 10, 5, 0], [0, 0, 32, 24],
              [(2001, 70), (2003, 30)], [(1102, 300, 0)], []),
    103: unit('Goblin', 'goblin', [70, 70, 10, 10, 1, 1, 12, 0, 20, 0, 9, 22, 6, 90, 5, 10, 1], [0, 0, 32, 40],
              [(2001, 50), (2004, 20), (2005, 30)], [(1103, 250, 0), (1202, 150, 0)], []),
}

# --- /text/Skill/<id>: name, description, target type, MP cost, effect, power (negative heals), icon,
# status given (1 stun, 2 poison) and its turns
def skill(name, desc, target, cost, effect, power, icon, state=0, rounds=0):
    return utf(name) + utf(desc) + ints(target, cost, effect, power, icon, state, rounds)

SKILLS = {
    1001: skill('Attack', 'A plain blow to one enemy.', 5, 0, 1, 100, 0),
    1002: skill('Fire', 'Flames over every enemy.', 6, 6, 2, 80, 1),
    1003: skill('Smash', 'A heavy blow to one enemy.', 5, 4, 1, 160, 2),
    1004: skill('Heal', 'Restores one ally.', 1, 3, 3, -150, 3),
    1006: skill('Stun Blow', 'A blow that may stun for a turn.', 5, 5, 1, 60, 4, 1, 2),
    2001: skill('Bite', 'Bites one ally.', 1, 0, 5, 100, 0),
    2002: skill('Poison Fang', 'A bite that poisons.', 1, 0, 5, 50, 0, 2, 3),
    2003: skill('Screech', 'Hurts every ally.', 2, 0, 6, 60, 0),
    2004: skill('Mend', 'Heals one monster.', 5, 0, 7, -80, 0),
    2005: skill('Rally', 'Heals every monster a little.', 6, 0, 7, -30, 0),
}

# --- /text/Item/<id>, /text/Weapon/<id>: name, description, kind, target type, effect, HP, MP, icon,
# excluded ally ids (count, ids)
def item(name, desc, kind, target, effect, hp, mp, icon, excluded=()):
    return utf(name) + utf(desc) + ints(kind, target, effect, hp, mp, icon, len(excluded), *excluded)

ITEMS = {
    1101: item('Potion', 'Restores 50 HP to one ally.', 0, 1, 4, 50, 0, 0),
    1102: item('Ether', 'Restores 20 MP to the user.', 0, 7, 4, 0, 20, 1, (1,)),
    1103: item('Phoenix', 'For a fallen ally.', 1, 3, 4, 50, 0, 2),
    1104: item('Mist', 'Restores 30 HP to all allies.', 0, 2, 4, 30, 0, 3),
    1105: item('Bomb', 'Hurts every enemy.', 0, 6, 2, -30, 0, 4),
    1106: item('Life Mist', 'Touches every ally, fallen or not.', 1, 4, 4, 20, 0, 5),
}
WEAPONS = {
    1201: item('Bronze Sword', 'A plain sword.', 2, 0, 0, 0, 0, 0),
    1202: item('Iron Axe', 'A heavy axe.', 2, 0, 0, 0, 0, 0),
}

# --- /text/EffectCollection/<n>: 8 shorts (frames, effect frame w, h, pose frame w, h, actor x, y,
# facing), flash colour (int), drawn over each target (boolean), effect image, pose image
def effect(frames, x, y, facing, colour, each, image, pose):
    return (struct.pack('>8h', frames, 32, 32, 24, 32, x, y, facing) + struct.pack('>I', colour)
            + bytes([1 if each else 0]) + utf(image) + utf(pose))

EFFECTS = {
    1: effect(8, 100, 70, 0, 0xFFFFFFFF, True, 'effect/slash.png', 'unit/cast.png'),
    2: effect(12, 100, 70, 0, 0xFFFF4000, True, 'effect/fire.png', 'unit/cast.png'),
    3: effect(10, 100, 70, 0, 0, True, 'effect/heal.png', 'unit/cast.png'),
    4: effect(8, 100, 70, 0, 0, True, 'effect/item.png', 'unit/cast.png'),
    5: effect(8, 60, 70, 1, 0, True, 'effect/bite.png', ''),
    6: effect(10, 60, 70, 1, 0, False, 'effect/roar.png', ''),
    7: effect(8, 60, 70, 1, 0xFF40FF40, True, 'effect/mend.png', ''),
}

# --- /text/MonsterTeam/<id>: banner, BGM, monsters (template, x, y), battle-long effects (side, HP per
# update, updates)
def team(banner, bgm, monsters, effects):
    return (utf(banner) + utf(bgm) + ints(len(monsters)) + b''.join(ints(*m) for m in monsters)
            + ints(len(effects)) + b''.join(ints(*e) for e in effects))

TEAMS = {
    1: team('banner/field.png', 'battle1.mid', [(101, 20, 50), (101, 50, 90)], []),
    2: team('banner/cave.png', 'battle2.mid', [(102, 10, 40), (103, 50, 60), (101, 20, 100)], [(1, 2, 6)]),
    3: team('banner/swamp.png', 'battle1.mid', [(103, 40, 60)], [(0, -3, 4)]),
}

if __name__ == '__main__':
    for p, (w, h, c) in IMAGES.items():
        write('images/' + p, png(w, h, c))
    for p in SOUNDS:
        write('sound/' + p, midi())
    for folder, table in (('', UNITS), ('Skill/', SKILLS), ('Item/', ITEMS), ('Weapon/', WEAPONS),
                          ('EffectCollection/', EFFECTS), ('MonsterTeam/', TEAMS)):
        for k, v in table.items():
            write('text/%s%d' % (folder, k), v)
