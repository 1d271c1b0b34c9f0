#!/usr/bin/env python3
"""Stand-in for the game's login API (the real one is not available here).

Answers the launcher's JSON POST {"username", "password", "FP", "updater_version"} from an
accounts file of its own (default: login_accounts.json beside this file):
  {"ok": true, "result": {"authProviderCode": USERNAME, "authnToken": NEW_TOKEN, "serverIP": SERVER_IP}}
for a right password, else {"ok": false, "error": CODE}: 900 when updater_version is below
min_updater_version, 100 for a wrong username or password, 200 for an account marked banned.

Usage: python3 stubs/login_api.py [ACCOUNTS_FILE] [PORT]
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

ACCOUNTS = Path(sys.argv[1] if len(sys.argv) > 1 else Path(__file__).parent / 'login_accounts.json')
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8001


def version_tuple(version):
    return tuple(int(part) for part in version.split('.') if part.isdigit())


def answer(request):
    data = json.loads(ACCOUNTS.read_text())
    account = data['accounts'].get(request.get('username'))
    if version_tuple(request.get('updater_version', '0')) < version_tuple(data['min_updater_version']):
        return {'ok': False, 'error': '900'}
    if account is None or account['password'] != request.get('password'):
        return {'ok': False, 'error': '100'}
    if account.get('banned'):
        return {'ok': False, 'error': '200'}
    return {'ok': True, 'result': {'authProviderCode': request['username'], 'authnToken': secrets.token_hex(16), 'serverIP': data['server_ip']}}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        body = json.dumps(answer(request)).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    print(f'Login API stand-in answering from {ACCOUNTS} on http://127.0.0.1:{PORT}/', flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
