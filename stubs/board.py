#!/usr/bin/env python3
"""Stand-in for the board and its XBee radio, for machines that have neither.

It opens a pseudo-terminal, prints the path of the port that the library is to open, then serves
on it until it is ended, printing each 8-character command that comes in on a line of its own.
By default it speaks XBee API frames (escaped bytes, AP=2): a 16-bit transmit request gets a
transmit status, and a reply goes back as a 16-bit receive frame with the given RSSI. With
--serial it takes and gives 8 raw characters. The version query gets --version, a read (action r)
gets the value given for its module letter and slot (D0A=512); with none it stays silent.

  python3 stubs/board.py [--serial] [--version 1.5.3] [--rssi -40] [D0A=512 ...]
"""
import argparse
import os
import tty

ESCAPED = (0x7E, 0x7D, 0x11, 0x13)


def frame(payload):
	body = bytes([len(payload) >> 8, len(payload) & 0xFF]) + payload + bytes([0xFF - (sum(payload) & 0xFF)])
	out = bytearray([0x7E])
	for b in body:
		out += bytes([0x7D, b ^ 0x20]) if b in ESCAPED else bytes([b])
	return bytes(out)


def incoming(fd):
	while True:
		yield from os.read(fd, 256)


def unescaped(src):
	b = next(src)
	return next(src) ^ 0x20 if b == 0x7D else b


def answer(command, values, version, send):
	print(command, flush=True)
	reply = version if command == 'Z00v0000' else values.get(command[:3]) if command[3:4] == 'r' else None
	if reply is not None:
		send(reply.ljust(8)[:8].encode())


def main():
	parser = argparse.ArgumentParser()
	parser.add_argument('--serial', action='store_true')
	parser.add_argument('--version')
	parser.add_argument('--rssi', type=int, default=0)
	parser.add_argument('values', nargs='*')
	args = parser.parse_args()
	values = dict(v.split('=', 1) for v in args.values)

	master, slave = os.openpty()
	tty.setraw(slave)
	print(os.ttyname(slave), flush=True)
	src = incoming(master)
	while True:
		if args.serial:
			command = bytes(next(src) for _ in range(8)).decode('latin-1')
			answer(command, values, args.version, lambda reply: os.write(master, reply))
			continue
		while next(src) != 0x7E:
			pass
		length = unescaped(src) << 8 | unescaped(src)
		payload = bytes(unescaped(src) for _ in range(length))
		unescaped(src)
		if payload[0] != 0x01:
			continue
		# Transmit request: API id, frame id, 16-bit address, options, data.
		os.write(master, frame(bytes([0x89, payload[1], 0])))
		reply = lambda data: os.write(master, frame(bytes([0x81]) + payload[2:4] + bytes([-args.rssi, 0]) + data))
		answer(payload[5:].decode('latin-1'), values, args.version, reply)


if __name__ == '__main__':
	main()
