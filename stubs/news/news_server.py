#!/usr/bin/env python3
"""Stand-in for the public news portals of pl.priviza.core.NewsSource (Onet, WP, Interia, Wyborcza).

A small HTTPS server on 127.0.0.1:443 (standard library only). It serves, from portals.json, each portal's
home page with headline links and its article pages carrying the og:description and article:published_time
meta that SelectedSourceNews reads; the page is chosen by the request's Host and path. A portal marked
"down" answers 503 on all its hosts. The JVM reaches it by settings only: -Djdk.net.hosts.file=stubs/news/hosts
and -Djavax.net.ssl.trustStore=stubs/news/truststore.p12 (password priviza); see make-cert.sh.

Usage: python3 stubs/news/news_server.py [port]
"""
import html
import json
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def key(url):
    parts = urlsplit(url)
    return parts.hostname, parts.path or "/"


def home_page(portal):
    links = [(a.get("via", a["url"]), a["title"]) for a in portal["articles"]]
    links += [(link["url"], link["title"]) for link in portal["links"]]
    items = "\n".join(f'<li><a href="{html.escape(u)}">{html.escape(t)}</a></li>' for u, t in links)
    return (f'<!doctype html><html lang="pl"><head><meta charset="utf-8"><title>{html.escape(portal["name"])}'
            f'</title></head><body><h1>{html.escape(portal["name"])}</h1><ul>\n{items}\n</ul></body></html>')


def article_page(portal, article):
    t, lead = html.escape(article["title"]), html.escape(article["lead"])
    return (f'<!doctype html><html lang="pl"><head><meta charset="utf-8"><title>{t} - {html.escape(portal["name"])}'
            f'</title><meta property="og:title" content="{t}"><meta property="og:description" content="{lead}">'
            f'<meta property="article:published_time" content="{html.escape(article["published"])}"></head>'
            f'<body><article><h1>{t}</h1><p>{lead}</p></article></body></html>')


def load(path):
    """Maps (host, path) to ("page", html) or ("redirect", url); down domains to a set."""
    with open(path, encoding="utf-8") as f:
        portals = json.load(f)["portals"]
    routes, down = {}, set()
    for portal in portals:
        if portal.get("down"):
            down.add(portal["domain"])
        routes[key(portal["home"])] = ("page", home_page(portal))
        for article in portal["articles"]:
            routes[key(article["url"])] = ("page", article_page(portal, article))
            if "via" in article:
                routes[key(article["via"])] = ("redirect", article["url"])
    return routes, down


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        path = urlsplit(self.path).path or "/"
        if any(host == d or host.endswith("." + d) for d in self.server.down):
            return self.reply(503, "text/html; charset=utf-8", b"<html><body>Serwis chwilowo niedostepny</body></html>")
        kind, value = self.server.routes.get((host, path), (None, None))
        if kind == "redirect":
            return self.reply(301, "text/html; charset=utf-8", b"", {"Location": value})
        if kind == "page":
            return self.reply(200, "text/html; charset=utf-8", value.encode("utf-8"))
        self.reply(404, "text/html; charset=utf-8", b"<html><body>Nie znaleziono</body></html>")

    def reply(self, code, content_type, body, headers=None):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("news stand-in: %s %s\n" % (self.headers.get("Host") if self.headers else "-", fmt % args))


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    server.routes, server.down = load(os.path.join(HERE, "portals.json"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"news stand-in on https://127.0.0.1:{port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
