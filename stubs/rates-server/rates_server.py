#!/usr/bin/env python3
# Stand-in for the gone quotes CSV service (download.finance.yahoo.com/d/quotes.csv) that
# CurrencyManager.fetchRates asks. Not part of the app build. It answers
#   GET /d/quotes.csv?s=EURXOF=X+USDXOF=X+...+&f=l1&e=.csv
# (also as an absolute URL, when the app reaches it as an HTTP proxy) with one line per symbol, in
# request order: how many units of the second code one unit of the first buys, computed from a rates
# table of every currency against one base ("code,rate" lines, see rates.csv). Unknown codes get
# "0.00", which the app reads as "no rate".
# Usage: python3 rates_server.py [--port 8080] [--rates rates.csv] [--host 127.0.0.1]
import argparse
import os
from decimal import Context, Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import unquote, urlsplit


def load_rates(path):
    rates = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.strip()
            if not line or line.startswith("#"):
                continue
            code, rate = line.split(",")[:2]
            try:
                rates[code.strip().upper()] = Decimal(rate.strip())
            except InvalidOperation:
                pass
    return rates


def quote(rates, symbol):
    # "EURXOF=X" -> units of XOF for 1 EUR
    pair = symbol.split("=")[0].upper()
    base, other = rates.get(pair[:3]), rates.get(pair[3:6])
    if len(pair) != 6 or not base or not other:
        return "0.00"
    return format(Context(prec=9).divide(other, base).normalize(), "f")


class Handler(BaseHTTPRequestHandler):
    rates = {}

    def do_GET(self):
        parts = urlsplit(self.path)
        if not parts.path.endswith("/quotes.csv"):
            self.send_error(404)
            return
        symbols = []
        for field in parts.query.split("&"):
            if field.startswith("s="):
                symbols = [unquote(s) for s in field[2:].split("+") if s.strip()]
        body = "".join(quote(self.rates, s) + "\n" for s in symbols).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/csv; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in quotes CSV server")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--rates", default=os.path.join(here, "rates.csv"))
    args = parser.parse_args()
    Handler.rates = load_rates(args.rates)
    server = HTTPServer((args.host, args.port), Handler)
    print("rates server on %s:%d" % (args.host, server.server_port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
