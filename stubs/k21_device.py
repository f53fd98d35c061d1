#!/usr/bin/env python3
"""STAND-IN for the terminal's K21 secure processor (a device, not available here).

It serves the SDK's serial protocol on a pty linked at /dev/ttyHSL1, so the SDK's own code runs
unchanged against it:
  request  02 | LEN | VER | CMD(2) | DATA | 03 | LRC
  response 02 | LEN | VER | CMD(2) | CODE(2 ASCII) | DATA | 03 | LRC
LEN is 2-byte BCD counting VER up to the byte before 03; LRC is the XOR of LEN through 03.

- Power: it creates the K21 power file that K21GpioController writes ("1" on, "0" off); while off it
  answers nothing. "SUDO" seen within a second of power-on puts it in update mode, shown in the
  status byte of device info.
- State: a JSON file (--state) re-read on every request; keys it lacks come from k21_state.json
  beside this script. Tests and the example write it to put a card in, take it out, make a command
  fail ("fail": {"1D08": "12"}), corrupt uploads ("corrupt_uploads": true), answer the firmware
  upload's length and blocks with another tag ("upload_reply_tag": 9) and so on.
- Output (--out): requests.log (one line a request: CMD and DATA in hex), uploads (firmware.bin,
  files/NAME), the printer's paper (paper.raw, 48 bytes a dot row, drawn into paper.png) and the
  printer's text (print.txt, barcodes and GBK text prints).
- --run CMD...: serves while CMD runs and exits with CMD's status.
Python 3 standard library only.
"""
import argparse
import hashlib
import json
import os
import pty
import select
import signal
import subprocess
import sys
import time
import tty
import zlib
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULTS = os.path.join(HERE, 'k21_state.json')
OK = b'00'
NO_CARD = b'36'
UNKNOWN = b'99'
PAPER_BYTES = 48  # 384 dots a row


def bcd2(n):
    return bytes([((n // 1000) % 10) << 4 | (n // 100) % 10, ((n // 10) % 10) << 4 | n % 10])


def unbcd2(b0, b1):
    return ((b0 >> 4) * 10 + (b0 & 15)) * 100 + (b1 >> 4) * 10 + (b1 & 15)


def llvar(data):
    return bcd2(len(data)) + data


def take_llvar(data, i):
    n = unbcd2(data[i], data[i + 1])
    return data[i + 2:i + 2 + n], i + 2 + n


def merge(into, over):
    for key, value in over.items():
        if isinstance(value, dict) and isinstance(into.get(key), dict):
            merge(into[key], value)
        else:
            into[key] = value


def decode(data):
    try:
        return data.decode('utf-8')
    except UnicodeDecodeError:
        return data.decode('gbk')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def lrc(data):
    x = 0
    for b in data:
        x ^= b
    return x


def frame(ver, cmd, code, data):
    body = ver + cmd + code + data
    inner = bcd2(len(body)) + body + b'\x03'
    return b'\x02' + inner + bytes([lrc(inner)])


def pad(text, size, encoding='ascii'):
    return text.encode(encoding)[:size].ljust(size, b'\x00')


def utf16(text, chars):
    return text[:chars].ljust(chars).encode('utf-16-le')


class K21:
    def __init__(self, state_path, out_dir, power_path):
        self.state_path = state_path
        self.out = out_dir
        self.power_path = power_path
        os.makedirs(os.path.join(out_dir, 'files'), exist_ok=True)
        self.powered = True
        self.power_on_at = time.monotonic()
        self.update_mode = False
        self.stored = {}   # product strings set through FF 01
        self.upload = None
        self.file_upload = None
        self.rx = b''

    # ---- state -------------------------------------------------------------------------
    def state(self):
        with open(DEFAULTS, encoding='utf-8') as f:
            state = json.load(f)
        try:
            with open(self.state_path, encoding='utf-8') as f:
                merge(state, json.load(f))
        except (OSError, ValueError):
            pass
        return state

    def poll_power(self):
        try:
            with open(self.power_path) as f:
                on = f.read().strip() != '0'
        except OSError:
            on = True
        if on and not self.powered:
            self.power_on_at = time.monotonic()
            self.update_mode = False
            self.rx = b''
        self.powered = on

    # ---- framing -----------------------------------------------------------------------
    def feed(self, data):
        """Takes bytes from the SDK and returns the bytes to answer."""
        if not self.powered:
            return b''
        self.rx += data
        if b'SUDO' in self.rx and time.monotonic() - self.power_on_at <= 1.0:
            self.update_mode = True
        out = b''
        while True:
            start = self.rx.find(b'\x02')
            if start < 0:
                self.rx = self.rx[-3:]  # a "SUDO" split across reads
                return out
            self.rx = self.rx[start:]
            if len(self.rx) < 3:
                return out
            n = unbcd2(self.rx[1], self.rx[2])
            if len(self.rx) < n + 5:
                return out
            whole, self.rx = self.rx[:n + 5], self.rx[n + 5:]
            if n < 4 or whole[n + 3] != 3 or lrc(whole[1:n + 4]) != whole[n + 4]:
                self.rx = whole[1:] + self.rx
                continue
            ver, cmd, data = whole[3:5], whole[5:7], whole[7:n + 3]
            self.log(cmd, data)
            out += frame(ver, cmd, *self.handle(cmd, data))

    def log(self, cmd, data):
        with open(os.path.join(self.out, 'requests.log'), 'a') as f:
            f.write('%s %s\n' % (cmd.hex().upper(), data.hex().upper()))

    def handle(self, cmd, data):
        state = self.state()
        key = cmd.hex().upper()
        if key in state.get('fail', {}):
            return state['fail'][key].encode(), b''
        handler = getattr(self, 'cmd_' + key, None)
        if handler is None:
            return UNKNOWN, b''
        result = handler(state, data)
        return (OK, result) if isinstance(result, bytes) else result

    # ---- terminal ----------------------------------------------------------------------
    def cmd_F101(self, state, data):
        d = state['device']
        status = d['update_status'] if self.update_mode else d['status']
        return (pad(d['sn'], 12) + bytes([d['privatize']]) + pad(d['app_version'], 16)
                + bytes.fromhex(d['reserved']) + bytes([status]) + pad(d['firmware'], 64, 'gbk')
                + llvar(d['csn'].encode()) + llvar(d['ksn'].encode())
                + bytes.fromhex(d['product_id']) + bytes.fromhex(d['manufacturer_id'])
                + llvar(d['product_sn'].encode()) + llvar(d['boot_version'].encode())
                + llvar(d['bt_name'].encode()) + llvar(bytes.fromhex(d['bt_address']))
                + bytes.fromhex(d['hardware_version']))

    def ack(self, state, data):
        return b''

    cmd_1D01 = cmd_1D02 = cmd_1D08 = cmd_FE01 = cmd_FE02 = cmd_FE03 = cmd_1DAB = ack

    def cmd_1D0E(self, state, data):
        return state['switch'].encode()

    def cmd_1D0F(self, state, data):
        return state['adc'].get(str(data[0]), '0000').encode()

    def cmd_1D12(self, state, data):
        return b'\x00' if data[0] in state['baud_indexes'] else b'\x01'

    def cmd_1DAA(self, state, data):
        return bytes.fromhex(state['extended_info'].get(str(data[0]), ''))

    def cmd_1D0A(self, state, data):
        return take_llvar(data, 0)[0]

    def cmd_FF01(self, state, data):
        self.stored[str(data[0])] = take_llvar(data, 1)[0]
        return b''

    def cmd_FF02(self, state, data):
        value = self.stored.get(str(data[0]))
        if value is None:
            value = state['product'].get(str(data[0]), '').encode('gbk')
        return llvar(value)

    def cmd_1A05(self, state, data):
        body = data[5:]
        return b'00' + hashlib.sha256(body).digest()[:8]

    def finish_upload(self, state, tag, upload, md5, path):
        content = bytes(upload['data'])
        if state['corrupt_uploads'] and content:
            content = bytes([content[0] ^ 0xFF]) + content[1:]
        with open(path, 'wb') as f:
            f.write(content)
        return bytes([tag]) + (b'00' if hashlib.md5(content).digest() == md5 else b'01')

    def cmd_1D09(self, state, data):
        tag = data[0]
        if tag == 1:
            self.upload = {'data': bytearray()}
        elif tag == 2 and self.upload is not None:
            block, i = take_llvar(data, 1)
            offset = int.from_bytes(data[i:i + 4], 'big')
            total = int.from_bytes(data[i + 4:i + 8], 'big')
            buf = self.upload['data']
            if len(buf) < total:
                buf.extend(bytes(total - len(buf)))
            buf[offset:offset + len(block)] = block
        elif tag == 3 and self.upload is not None:
            md5 = take_llvar(data, 1)[0]
            reply = self.finish_upload(state, tag, self.upload, md5, os.path.join(self.out, 'firmware.bin'))
            self.upload = None
            return reply
        else:
            return bytes([tag]) + b'02'
        return bytes([state['upload_reply_tag'] or tag]) + b'00'

    def cmd_1D0D(self, state, data):
        name, i = take_llvar(data, 0)
        name = os.path.basename(name.decode('gbk'))
        tag = data[i]
        if tag == 1:
            self.file_upload = {'name': name, 'data': bytearray()}
        elif tag == 2 and self.file_upload is not None and self.file_upload['name'] == name:
            self.file_upload['data'] += take_llvar(data, i + 1)[0]
        elif tag == 3 and self.file_upload is not None and self.file_upload['name'] == name:
            md5 = take_llvar(data, i + 1)[0]
            reply = self.finish_upload(state, tag, self.file_upload, md5, os.path.join(self.out, 'files', name))
            self.file_upload = None
            return reply
        else:
            return bytes([tag]) + b'02'
        return bytes([tag]) + b'00'

    # ---- magnetic, IC, RF cards --------------------------------------------------------
    def cmd_D101(self, state, data):
        return bytes([state['mag_params'].get(str(data[0]), 0) & 0xFF])

    cmd_D102 = cmd_D107 = ack

    def cmd_D108(self, state, data):
        return b'\x00' if state['mag_card']['swiped'] else b'\x01'

    def cmd_D109(self, state, data):
        card = state['ic_card']
        return bytes([card['mode'] if card['present'] else 0])

    def cmd_D10A(self, state, data):
        card = state['rf_card']
        if not card['present']:
            return b''
        return b'\x04' + bytes([card['subtype']]) + llvar(bytes.fromhex(card['payload']))

    def swiped_card(self, card):
        pan = card['pan']
        return (b'\x00' + bytes.fromhex(pan.ljust(20, 'F')) + hashlib.sha1(pan.encode()).digest()
                + b'\x00' + llvar(card['track1'].encode()) + llvar(card['track2'].encode())
                + llvar(card['track3'].encode()))

    def cmd_D104(self, state, data):
        deadline = time.monotonic() + data[1]  # the reader waits up to the timeout for a swipe
        while not state['mag_card']['swiped'] and time.monotonic() < deadline:
            time.sleep(0.05)
            state = self.state()
        card = state['mag_card']
        return self.swiped_card(card) if card['swiped'] else (NO_CARD, b'')

    def cmd_D105(self, state, data):
        card = state['mag_card']
        if not card['swiped']:
            return NO_CARD, b''
        block = card['expiry'].encode() + bytes([card['card_type']]) + b'\x00\x00'
        return (self.swiped_card(card) + block + bytes.fromhex(card['ksn'])
                + llvar(bytes.fromhex(card['extras'])))

    def cmd_E101(self, state, data):
        return b'\x00' if state['ic_card']['present'] else b'\x01'

    def cmd_E103(self, state, data):
        card = state['ic_card']
        return bytes.fromhex(card['atr']) if card['present'] else (NO_CARD, b'')

    cmd_E104 = ack

    def apdu(self, present, replies, apdu):
        if not present:
            return b'\x01'
        return b'\x00' + bytes.fromhex(replies.get(apdu.hex().upper(), '6D00'))

    def cmd_E105(self, state, data):
        card = state['ic_card']
        return self.apdu(card['present'], card['apdu'], take_llvar(data, 1)[0])

    def cmd_E107(self, state, data):
        return self.apdu(True, state['ic_card']['sam_apdu'], take_llvar(data, 2)[0])

    # ---- ID card and scanner -----------------------------------------------------------
    def id_block(self, card):
        text = (utf16(card['name'], 15) + utf16(card['gender'], 1) + utf16(card['nation'], 2)
                + utf16(card['birth'], 8) + utf16(card['address'], 35) + utf16(card['number'], 18)
                + utf16(card['office'], 15) + utf16(card['valid_from'], 8) + utf16(card['valid_to'], 8))
        text = text.ljust(256, b' ')
        photo = b''
        seed = card['number'].encode()
        while len(photo) < 1024:
            seed = hashlib.sha256(seed).digest()
            photo += seed
        block = b'\x01\x00\x04\x00' + text + photo[:1024]
        return block + bytes([lrc(block)])

    def cmd_E106(self, state, data):
        card = state['id_card']
        return self.id_block(card) if card['present'] else (NO_CARD, b'')

    def cmd_E10B(self, state, data):
        card = state['id_card']
        return b'\x00' + llvar(self.id_block(card)) if card['present'] else b'\x01\x00\x00'

    def cmd_E109(self, state, data):
        return b'\x00' if state['id_card']['present'] else b'\x01'

    cmd_E10F = cmd_E109

    def ready(self, state, data):
        return b'\x00'

    cmd_E10A = cmd_E10E = ready

    def cmd_E108(self, state, data):
        code = state['scanner']['code']
        return code.encode() if code else (NO_CARD, b'')

    def cmd_E10C(self, state, data):
        code = state['scanner']['code'].encode()
        return b'\x00' + llvar(code) if code else b'\x01\x00\x00'

    cmd_E10D = ack


    # ---- printer -----------------------------------------------------------------------
    def status(self, state, data=b''):
        return bytes([state['printer']['status']])

    cmd_1B47 = cmd_1B55 = status
    cmd_1B49 = cmd_1B53 = cmd_1B51 = cmd_1B54 = cmd_1B56 = ack

    def cmd_1B46(self, state, data):
        if data[0] == ord('L'):
            self.paper([bytes(PAPER_BYTES)] * data[1])
        return b''

    def text(self, line):
        with open(os.path.join(self.out, 'print.txt'), 'a', encoding='utf-8') as f:
            f.write(line + '\n')

    def cmd_1B57(self, state, data):
        self.text('[2D] ' + decode(take_llvar(data, 5)[0]))
        return self.status(state)

    def cmd_1B58(self, state, data):
        self.text('[1D] ' + decode(take_llvar(data, 3)[0].rstrip(b'\x00')))
        return self.status(state)

    def cmd_1B50(self, state, data):
        kind = data[0]
        header, i = take_llvar(data, 3)
        body = take_llvar(data, i + 8)[0]
        if kind in (ord('Z'), ord('J')):
            self.text(body.decode('gbk'))
        elif kind == ord('O'):
            self.paper([b'\xff' * PAPER_BYTES] * len(body))
        elif kind in (ord('M'), 0xFF):
            width, height = unbcd2(header[0], header[1]), unbcd2(header[2], header[3])
            stride = (width + 7) // 8
            if kind == ord('M'):
                rows = [body[r * stride:(r + 1) * stride] for r in range(height)]
            else:  # a stored image, drawn as its frame
                edge = b'\xff' * stride
                side = bytes([0x80]) + bytes(stride - 2) + bytes([0x01]) if stride > 1 else edge
                rows = [edge if r in (0, height - 1) else side for r in range(height)]
            self.paper([r[:PAPER_BYTES].ljust(PAPER_BYTES, b'\x00') for r in rows])
        return self.status(state)

    def paper(self, rows):
        raw = os.path.join(self.out, 'paper.raw')
        with open(raw, 'ab') as f:
            f.write(b''.join(rows))
        with open(raw, 'rb') as f:
            dots = f.read()
        # 1-bit grey PNG, 0 = black: each dot row inverted, after a filter byte of 0.
        height = len(dots) // PAPER_BYTES
        scan = b''.join(b'\x00' + bytes(255 - b for b in dots[r * PAPER_BYTES:(r + 1) * PAPER_BYTES])
                        for r in range(height))
        with open(os.path.join(self.out, 'paper.png'), 'wb') as f:
            f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 384, max(height, 1), 1, 0, 0, 0, 0))
                    + chunk(b'IDAT', zlib.compress(scan or b'\x00' + b'\xff' * PAPER_BYTES)) + chunk(b'IEND', b''))


def serve(args):
    master, slave = pty.openpty()
    tty.setraw(slave)
    tty.setraw(master)
    with open(args.power, 'w') as f:
        f.write('1')
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(os.ttyname(slave), args.link)
    os.makedirs(os.path.dirname(os.path.abspath(args.state)), exist_ok=True)
    k21 = K21(args.state, args.out, args.power)
    child = subprocess.Popen(args.run) if args.run else None
    try:
        while child is None or child.poll() is None:
            ready, _, _ = select.select([master], [], [], 0.01)
            k21.poll_power()
            if ready:
                reply = k21.feed(os.read(master, 65536))
                if reply:
                    os.write(master, reply)
        return child.returncode
    except KeyboardInterrupt:
        return 0
    finally:
        if os.path.islink(args.link):
            os.remove(args.link)


def stop(*_):
    raise KeyboardInterrupt


def main():
    signal.signal(signal.SIGTERM, stop)
    p = argparse.ArgumentParser(description='Stand-in K21 processor on a pty.')
    p.add_argument('--link', default='/dev/ttyHSL1')
    p.add_argument('--power', default='/dev/k21_power')
    p.add_argument('--state', default=os.path.join(HERE, 'out', 'state.json'))
    p.add_argument('--out', default=os.path.join(HERE, 'out'))
    p.add_argument('--run', nargs=argparse.REMAINDER)
    sys.exit(serve(p.parse_args()))


if __name__ == '__main__':
    main()
