#!/usr/bin/env python3
"""Stand-in for the OWL+USB monitor: a device, which these machines lack.

It opens a pseudo-terminal in raw mode and links NAME (default COM3) in the working folder to it,
so the program's port scan finds it. Then, as the program reads the device:
  - sends the handshake (169, "001") until it reads the reply 90;
  - sends a history batch, a record (89) every 30 minutes from DAYS days ago up to now, then
    WAIT (169, "WAIT"), and reads the 165;
  - sends a live reading (81) every INTERVAL seconds and reads each 165;
  - when it is ended (SIGTERM or Ctrl-C), sends a zero packet, as an unplugged device reads.
Every packet is 11 bytes; byte 10 is the low 8 bits of the sum of bytes 0..9. A reading is the
raw value that the program turns into watts as raw x 0.07 x voltage.
Usage: owl_usb.py [NAME] [--days N] [--interval SECONDS]
"""
import argparse
import math
import os
import random
import select
import signal
import sys
import time
import tty

VOLTAGE = 230
TARIFF = 1250  # cost field: hundredths of a minor unit per kWh, 12.5p/kWh


def packet(body):
    body = bytes(body)[:10].ljust(10, b"\0")
    return body + bytes([sum(body) & 0xFF])


def watts_at(t):
    """A day's pattern: a base load, a morning and a larger evening peak."""
    lt = time.localtime(t)
    hour = lt.tm_hour + lt.tm_min / 60
    return 250 + 900 * math.exp(-((hour - 7.5) ** 2) / 2) + 1800 * math.exp(-((hour - 19) ** 2) / 4)


def reading(kind, t, w):
    lt = time.localtime(t)
    raw = max(0, min(0xFFFF, round(w / (0.07 * VOLTAGE))))
    return packet([kind, lt.tm_year % 100, lt.tm_mon, lt.tm_mday, lt.tm_hour, lt.tm_min,
                   TARIFF & 0xFF, TARIFF >> 8, raw & 0xFF, raw >> 8])


def wait_for(fd, wanted, timeout):
    """Reads single bytes until one equals wanted; False when the time runs out."""
    end = time.time() + timeout
    while time.time() < end:
        if select.select([fd], [], [], max(0, end - time.time()))[0]:
            b = os.read(fd, 1)
            if b and b[0] == wanted:
                return True
    return False


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("name", nargs="?", default="COM3")
    ap.add_argument("--days", type=int, default=3)
    ap.add_argument("--interval", type=float, default=3)
    args = ap.parse_args()

    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.name):
        os.remove(args.name)
    os.symlink(os.ttyname(slave), args.name)

    def stop(*_):
        os.write(master, bytes(11))
        time.sleep(1)  # closing the pty would discard the packet before the program reads it
        if os.path.islink(args.name):
            os.remove(args.name)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print(f"owl_usb: {args.name} -> {os.ttyname(slave)}", flush=True)

    while True:
        os.write(master, packet([169] + list(b"001")))
        if wait_for(master, 90, 1):
            break
    print("owl_usb: handshake answered (90)", flush=True)

    now = time.time()
    t = (now - args.days * 86400) // 1800 * 1800
    batch = b""
    count = 0
    while t <= now:
        batch += reading(89, t, watts_at(t))
        t += 1800
        count += 1
    os.write(master, batch + packet([169] + list(b"WAIT")))
    acked = wait_for(master, 165, 10)
    print(f"owl_usb: sent {count} history records, read 165: {acked}", flush=True)

    while True:
        time.sleep(args.interval)
        t = time.time()
        os.write(master, reading(81, t, watts_at(t) * random.uniform(0.9, 1.1)))
        print(f"owl_usb: live reading, read 165: {wait_for(master, 165, 2)}", flush=True)


if __name__ == "__main__":
    main()
