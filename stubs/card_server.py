#!/usr/bin/env python3
"""Stand-in for the card server that the card-linking part links cards with (not the real service).

One HTTP server on 127.0.0.1. A POST to any path with the JSON body that CardLinker sends
(apiKey, programId, number, expMonth, expYear, countryCode) is refused with 401 for a missing or
unknown API key or program ID, and with 400 and a message for a number that fails the Luhn check,
a scheme it doesn't know, or an expired or invalid expiry. Otherwise it answers 201 with a new card
computed from the request: a fresh id, created and updated times, the scheme, the first six and
last four digits, the expiry, the country code, the program ID, and live false for a test key.

Usage: python3 stubs/card_server.py PORT API_KEY PROGRAM_ID
"""
import datetime
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT, API_KEY, PROGRAM_ID = int(sys.argv[1]), sys.argv[2], sys.argv[3]
ACCOUNT_ID = str(uuid.uuid4())


def passes_luhn(number):
    total = 0
    for i, char in enumerate(reversed(number)):
        digit = int(char) * (2 if i % 2 else 1)
        total += digit - 9 if digit > 9 else digit
    return total % 10 == 0


def scheme_of(number):
    if number.startswith("4"):
        return "visa"
    if 51 <= int(number[:2]) <= 55 or 2221 <= int(number[:4]) <= 2720:
        return "mastercard"
    if number[:2] in ("34", "37"):
        return "amex"
    return None


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            card = json.loads(self.rfile.read(length) or b"null")
        except ValueError:
            card = None
        if not isinstance(card, dict):
            return self.reply(400, {"message": "The request body must be a JSON object."})
        if card.get("apiKey") != API_KEY:
            return self.reply(401, {"message": "Missing or unknown API key."})
        if card.get("programId") != PROGRAM_ID:
            return self.reply(401, {"message": "Missing or unknown program ID."})
        number = str(card.get("number") or "")
        if not number.isdigit() or len(number) < 12 or not passes_luhn(number):
            return self.reply(400, {"message": "The card number is not valid."})
        scheme = scheme_of(number)
        if scheme is None:
            return self.reply(400, {"message": "This card scheme is not supported."})
        month, year = int(card.get("expMonth") or 0), int(card.get("expYear") or 0)
        year += 2000 if year < 100 else 0
        today = datetime.date.today()
        if not 1 <= month <= 12 or (year, month) < (today.year, today.month):
            return self.reply(400, {"message": "The card has expired."})
        now = datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="milliseconds")
        self.reply(201, {
            "id": str(uuid.uuid4()), "created": now, "updated": now, "type": "card", "scheme": scheme,
            "programId": PROGRAM_ID, "live": not API_KEY.startswith("pk_test_"),
            "firstNumbers": number[:6], "lastNumbers": number[-4:], "expYear": year, "expMonth": month,
            "expDate": "%04d-%02d-01" % (year, month), "countryCode": card.get("countryCode"),
            "accountId": ACCOUNT_ID,
        })

    def reply(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
