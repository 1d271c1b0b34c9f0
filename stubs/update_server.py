#!/usr/bin/env python3
"""Stand-in for the game's update server (the real one is not available here).

Serves a content folder on 127.0.0.1 and builds from it, on each request:
  /version_list              the manifest: one selectable entry per type folder, with its versions
  /TYPE/VERSION/files_list   the files of one version: path, size, SHA-512 and one source
  /files/TYPE/VERSION/PATH   the stored bytes of a file
Content layout: CONTENT/TYPE/VERSION/... holds the files of a version. CONTENT/TYPE/live names the
live version and CONTENT/TYPE/test the test version (both optional, one version name each).
A file stored as NAME.xz is listed as NAME with an "xz" source; the size and hash are those of
its unpacked bytes.

Usage: python3 stubs/update_server.py [CONTENT_DIR] [PORT]
"""
import hashlib
import json
import lzma
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import quote, unquote

CONTENT = Path(sys.argv[1] if len(sys.argv) > 1 else Path(__file__).parent / 'content').resolve()
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8000
BASE = f'http://127.0.0.1:{PORT}'


def read_name(path):
    return path.read_text().strip() if path.is_file() else None


def version_list():
    entries = []
    for type_dir in sorted(p for p in CONTENT.iterdir() if p.is_dir()):
        live, test = read_name(type_dir / 'live'), read_name(type_dir / 'test')
        versions = []
        for version_dir in sorted(p for p in type_dir.iterdir() if p.is_dir()):
            version = {'version': version_dir.name, 'url': f'{BASE}/{quote(type_dir.name)}/{quote(version_dir.name)}/files_list'}
            if version_dir.name == live:
                version['release'] = 'live'
            elif version_dir.name == test:
                version['release'] = 'test'
            versions.append(version)
        entries.append({'type': type_dir.name, 'selectable': True, 'selectable_name': type_dir.name, 'versions': versions})
    return {'version_list': entries}


def files_list(version_dir):
    files = []
    for stored in sorted(p for p in version_dir.rglob('*') if p.is_file()):
        relative = stored.relative_to(version_dir).as_posix()
        data = stored.read_bytes()
        source_type = 'raw'
        if stored.suffix == '.xz':
            relative, source_type, data = relative[:-len('.xz')], 'xz', lzma.decompress(data)
        url = f'{BASE}/files/{quote(version_dir.relative_to(CONTENT).as_posix())}/{quote(stored.relative_to(version_dir).as_posix())}'
        files.append({'path': relative, 'size': len(data),
                      'hash': [{'algorithm': 'SHA-512', 'value': hashlib.sha512(data).hexdigest().upper()}],
                      'sources': [{'url': url, 'size': stored.stat().st_size, 'type': source_type}]})
    return {'files_list': files}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = [unquote(p) for p in self.path.split('?')[0].strip('/').split('/')]
        target = CONTENT.joinpath(*parts[1:]).resolve() if parts[0] == 'files' else None
        if parts == ['version_list']:
            self.send(200, 'application/json', json.dumps(version_list()).encode())
        elif len(parts) == 3 and parts[2] == 'files_list' and (CONTENT / parts[0] / parts[1]).is_dir():
            self.send(200, 'application/json', json.dumps(files_list(CONTENT / parts[0] / parts[1])).encode())
        elif target and target.is_file() and CONTENT in target.parents:
            self.send(200, 'application/octet-stream', target.read_bytes())
        else:
            self.send(404, 'text/plain', b'not found')

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    print(f'Update server stand-in serving {CONTENT} on {BASE}', flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
