// Stand-in for a Blossom media server (BUD-01/02/04) on 127.0.0.1: PUT /upload stores the body under
// its sha256, GET /<sha256>[.ext], DELETE /<sha256>[.ext], GET /list/<pubkey>, PUT /mirror fetches
// {"url"} and stores it. Writes need an "Authorization: Nostr <base64 kind-24242 event>" header
// whose signature, t verb, x hash and expiration check out, else 401. Blobs live in memory.
// Usage: node blossom.mjs [port]
import http from 'node:http';
import { checkEvent, sha256hex } from './nostr.mjs';

const port = Number(process.argv[2] || process.env.BLOSSOM_PORT || 3000);
const base = `http://127.0.0.1:${port}`;
const blobs = new Map(); // sha256 -> { data, type, uploaded, owners: Set }

function auth(req, verb, sha) {
  const header = req.headers.authorization || '';
  if (!header.startsWith('Nostr ')) return [null, 'missing Nostr authorization'];
  let ev;
  try { ev = JSON.parse(Buffer.from(header.slice(6), 'base64').toString('utf8')); } catch { return [null, 'authorization is not a base64 event']; }
  const error = checkEvent(ev);
  if (error) return [null, error];
  if (ev.kind !== 24242) return [null, 'authorization event must be kind 24242'];
  const tag = (name) => ev.tags.filter((t) => t[0] === name).map((t) => t[1]);
  if (!tag('t').includes(verb)) return [null, `authorization t tag is not ${verb}`];
  const exp = Number(tag('expiration')[0]);
  if (!exp || exp < Date.now() / 1000) return [null, 'authorization expired'];
  if (sha && !tag('x').includes(sha)) return [null, 'authorization x tag does not match the blob'];
  return [ev.pubkey, null];
}

const descriptor = (sha, b) => ({ url: `${base}/${sha}`, sha256: sha, size: b.data.length, type: b.type, uploaded: b.uploaded });

function readBody(req) {
  return new Promise((resolve, reject) => {
    const parts = [];
    req.on('data', (c) => parts.push(c)).on('end', () => resolve(Buffer.concat(parts))).on('error', reject);
  });
}

function send(res, status, body, headers = {}) {
  const isJson = typeof body !== 'string' && !Buffer.isBuffer(body);
  res.writeHead(status, { 'Content-Type': isJson ? 'application/json' : 'text/plain', ...headers });
  res.end(isJson ? JSON.stringify(body) : body);
}

function store(sha, data, type, owner) {
  const blob = blobs.get(sha) || { data, type: type || 'application/octet-stream', uploaded: Math.floor(Date.now() / 1000), owners: new Set() };
  blob.owners.add(owner);
  blobs.set(sha, blob);
  return blob;
}

http.createServer(async (req, res) => {
  try {
    const url = new URL(req.url, base);
    const hashPath = url.pathname.match(/^\/([0-9a-f]{64})(\.[A-Za-z0-9]+)?$/);
    if (req.method === 'PUT' && url.pathname === '/upload') {
      const data = await readBody(req);
      const sha = sha256hex(data);
      const [owner, error] = auth(req, 'upload', sha);
      if (error) return send(res, 401, error, { 'X-Reason': error });
      const blob = store(sha, data, req.headers['content-type'], owner);
      return send(res, 200, descriptor(sha, blob));
    }
    if (req.method === 'PUT' && url.pathname === '/mirror') {
      const { url: source } = JSON.parse((await readBody(req)).toString('utf8'));
      const [owner, error] = auth(req, 'upload', null);
      if (error) return send(res, 401, error, { 'X-Reason': error });
      const fetched = await fetch(source);
      if (!fetched.ok) return send(res, 502, `mirror source answered ${fetched.status}`);
      const data = Buffer.from(await fetched.arrayBuffer());
      const sha = sha256hex(data);
      const blob = store(sha, data, fetched.headers.get('content-type'), owner);
      return send(res, 200, descriptor(sha, blob));
    }
    if (req.method === 'GET' && url.pathname.startsWith('/list/')) {
      const pubkey = url.pathname.slice(6);
      return send(res, 200, [...blobs.entries()].filter(([, b]) => b.owners.has(pubkey)).map(([sha, b]) => descriptor(sha, b)));
    }
    if (hashPath && (req.method === 'GET' || req.method === 'HEAD')) {
      const blob = blobs.get(hashPath[1]);
      if (!blob) return send(res, 404, 'not found');
      res.writeHead(200, { 'Content-Type': blob.type, 'Content-Length': blob.data.length });
      return res.end(req.method === 'GET' ? blob.data : undefined);
    }
    if (hashPath && req.method === 'DELETE') {
      const sha = hashPath[1];
      const [owner, error] = auth(req, 'delete', sha);
      if (error) return send(res, 401, error, { 'X-Reason': error });
      const blob = blobs.get(sha);
      if (!blob || !blob.owners.has(owner)) return send(res, 404, 'not found');
      blobs.delete(sha);
      return send(res, 200, 'deleted');
    }
    send(res, 404, 'not found');
  } catch (e) {
    send(res, 400, String(e.message || e));
  }
}).listen(port, '127.0.0.1', () => console.log(`blossom listening on ${base}`));
