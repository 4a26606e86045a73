#!/usr/bin/env python3
"""Stand-in for the phone's mobile data link (host side, not the app's code): a point-to-point TUN
device, rmnet0, from this machine (198.18.0.1) to the network's far end (198.18.0.2; the settings'
mos.example, named in the machine's hosts file by .ci/run), whose echo requests are answered with
real echo replies after the link's round trip (default 40 ms).

host.Phone starts it when the phone's mobile data comes up; it prints "up" once the link is up and
ends when its standard input closes (the phone's JVM is gone). Needs root (CAP_NET_ADMIN) and
/dev/net/tun. Usage: radio_link.py [round trip in ms]"""
import fcntl
import os
import select
import socket
import struct
import sys
import time

NAME, NEAR, FAR = b'rmnet0', '198.18.0.1', '198.18.0.2'
TUNSETIFF, IFF_TUN, IFF_NO_PI = 0x400454ca, 0x0001, 0x1000
SIOCSIFADDR, SIOCSIFDSTADDR, SIOCGIFFLAGS, SIOCSIFFLAGS, IFF_UP = 0x8916, 0x8918, 0x8913, 0x8914, 0x1


def checksum(data):
    if len(data) % 2:
        data += b'\0'
    total = sum(struct.unpack('!%dH' % (len(data) // 2), data))
    total = (total >> 16) + (total & 0xffff)
    total += total >> 16
    return ~total & 0xffff


def echo_reply(packet):
    """The reply to an IPv4 ICMP echo request to the far end, or None for anything else."""
    if len(packet) < 28 or packet[0] >> 4 != 4 or packet[9] != 1:
        return None
    header_length = (packet[0] & 0x0f) * 4
    icmp = packet[header_length:]
    if packet[16:20] != socket.inet_aton(FAR) or icmp[0] != 8:
        return None
    icmp = b'\0\0\0\0' + icmp[4:]
    icmp = icmp[:2] + struct.pack('!H', checksum(icmp)) + icmp[4:]
    header = packet[:8] + bytes([64, 1]) + b'\0\0' + packet[16:20] + packet[12:16]
    header = header[:10] + struct.pack('!H', checksum(header)) + header[12:]
    return header + icmp


def main():
    round_trip = (float(sys.argv[1]) if len(sys.argv) > 1 else 40) / 1000
    tun = os.open('/dev/net/tun', os.O_RDWR)
    fcntl.ioctl(tun, TUNSETIFF, struct.pack('16sH', NAME, IFF_TUN | IFF_NO_PI))
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    for request, address in ((SIOCSIFADDR, NEAR), (SIOCSIFDSTADDR, FAR)):
        fcntl.ioctl(s, request, struct.pack('16sH2s4s8s', NAME, socket.AF_INET, b'', socket.inet_aton(address), b''))
    flags = struct.unpack('16sH', fcntl.ioctl(s, SIOCGIFFLAGS, struct.pack('16sH14s', NAME, 0, b''))[:18])[1]
    fcntl.ioctl(s, SIOCSIFFLAGS, struct.pack('16sH14s', NAME, flags | IFF_UP, b''))
    print('up', flush=True)
    pending = []  # (when due, reply), in the order the requests came
    while True:
        timeout = max(0.0, pending[0][0] - time.monotonic()) if pending else None
        ready, _, _ = select.select([tun, sys.stdin], [], [], timeout)
        if sys.stdin in ready and not sys.stdin.buffer.read1(4096):
            return
        if tun in ready:
            reply = echo_reply(os.read(tun, 65535))
            if reply:
                pending.append((time.monotonic() + round_trip, reply))
        while pending and pending[0][0] <= time.monotonic():
            os.write(tun, pending.pop(0)[1])


if __name__ == '__main__':
    main()
