#!/usr/bin/env python3
"""Stand-in for the function-test web service and for the goo.gl short-link service.

The real services can't be had, so this small server answers what the app asks of them:
  POST {base}api/functionaltest_finish/  (JSON body, sent chunked)
    INIT ("result": 2) for a known transaction id -> {"status":1,"company_settings":...,
        "android_account_check":{"DO_CHECK":{"value":"on"|"off"}}}
    a report (result 1 or 0) for a known id -> recorded as one JSON line in the reports file,
        answered {"status":1,"evaluate":0|1}
    a transaction the data file marks refused -> {"status":N,"error":"text"}
    an unknown id -> {"status":409}
  GET http://goo.gl/<code>  (asked through this server as the JVM's HTTP proxy) -> 301 to the
    long URL the data file gives for that code, 404 for an unknown code.
Transactions and short links come from a JSON data file read at start; "{base}" in a long URL
stands for this server's own base URL. It prints "listening on <port>" once it is ready.

    python3 stubs/web_service.py [--port 8080] [--data stubs/transactions.json]
                                 [--reports target/web-service-reports.jsonl]
"""
import argparse
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

ENDPOINT = "api/functionaltest_finish/"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("web_service: " + fmt % args + "\n")

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip(), 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def reply(self, code, body=b"", headers=()):
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def reply_json(self, obj):
        self.reply(200, json.dumps(obj).encode(), [("Content-Type", "application/json")])

    def do_GET(self):
        url = urlsplit(self.path)
        if url.hostname != "goo.gl":
            return self.reply(404 if not url.hostname else 502)
        target = self.server.data.get("short_links", {}).get(url.path.strip("/"))
        if target is None:
            return self.reply(404)
        self.reply(301, headers=[("Location", target.replace("{base}", self.server.base))])

    def do_POST(self):
        body = self.read_body()
        if urlsplit(self.path).path != "/" + ENDPOINT:
            return self.reply(404)
        try:
            request = json.loads(body)
        except ValueError:
            return self.reply(400)
        transaction = self.server.data.get("transactions", {}).get(request.get("uuid"))
        if transaction is None:
            return self.reply_json({"status": 409})
        if "refused" in transaction:
            return self.reply_json(transaction["refused"])
        if request.get("result") == 2:
            return self.reply_json({
                "status": 1,
                "company_settings": transaction.get("company_settings", {}),
                "android_account_check": {"DO_CHECK": {"value": transaction.get("account_check", "off")}},
            })
        evaluate = 1 if str(request.get("evaluate", "0")) == "1" else 0
        value = request.get("result_value") or "{}"
        record = {"uuid": request.get("uuid"), "result": request.get("result"),
                  "result_value": json.loads(value), "evaluate": evaluate}
        with self.server.lock, open(self.server.reports, "a") as out:
            out.write(json.dumps(record) + "\n")
        self.reply_json({"status": 1, "evaluate": evaluate})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the function-test web service")
    parser.add_argument("--port", type=int, default=8080, help="0 takes a free port")
    parser.add_argument("--data", default=os.path.join(here, "transactions.json"))
    parser.add_argument("--reports", default="target/web-service-reports.jsonl")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    with open(args.data) as f:
        server.data = json.load(f)
    server.base = "http://127.0.0.1:%d/" % server.server_address[1]
    server.reports = args.reports
    server.lock = threading.Lock()
    os.makedirs(os.path.dirname(os.path.abspath(args.reports)), exist_ok=True)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
