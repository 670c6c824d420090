// Stand-in for the social sites the bridges read (Facebook page plugin, Bluesky public API, Mastodon
// public API, Telegram channel preview) and a plain file server for their images and for media that
// yt-dlp downloads. It serves the files under social-fixtures/, chosen by the page, actor, account or
// channel asked for; "{{BASE}}" in a text fixture becomes this server's own URL so image links point back
// here. Usage: node social.mjs [port]
import http from 'node:http';
import { readFile } from 'node:fs/promises';
import { extname, join, basename } from 'node:path';
import { fileURLToPath } from 'node:url';

const port = Number(process.argv[2] || process.env.SOCIAL_PORT || 8088);
const base = `http://127.0.0.1:${port}`;
const root = join(fileURLToPath(new URL('.', import.meta.url)), 'social-fixtures');
const types = { '.html': 'text/html; charset=utf-8', '.json': 'application/json', '.png': 'image/png', '.mp4': 'video/mp4' };
const name = (value) => basename(String(value || '')).replace(/^@/, '');

function fixtureFor(url) {
  const q = url.searchParams;
  const path = url.pathname;
  if (path === '/plugins/page.php') return `facebook/${name(new URL(q.get('href')).pathname)}.html`;
  if (path === '/xrpc/app.bsky.actor.getProfile') return `bluesky/${name(q.get('actor'))}.profile.json`;
  if (path === '/xrpc/app.bsky.feed.getAuthorFeed') return `bluesky/${name(q.get('actor'))}.feed.json`;
  if (path === '/api/v1/accounts/lookup') return `mastodon/${name(q.get('acct'))}.account.json`;
  const statuses = path.match(/^\/api\/v1\/accounts\/([^/]+)\/statuses$/);
  if (statuses) return `mastodon/${name(statuses[1])}.statuses.json`;
  const channel = path.match(/^\/s\/([^/]+)$/);
  if (channel) return `telegram/${name(channel[1])}.html`;
  if (path.startsWith('/media/')) return `media/${name(path)}`;
  return null;
}

http.createServer(async (req, res) => {
  const url = new URL(req.url, base);
  const file = fixtureFor(url);
  try {
    if (!file) throw new Error('no such page');
    let body = await readFile(join(root, file));
    const type = types[extname(file)] || 'application/octet-stream';
    if (!file.startsWith('media/')) body = Buffer.from(body.toString('utf8').replaceAll('{{BASE}}', base));
    res.writeHead(200, { 'Content-Type': type, 'Content-Length': body.length });
    res.end(req.method === 'HEAD' ? undefined : body);
  } catch {
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    res.end('not found');
  }
}).listen(port, '127.0.0.1', () => console.log(`social sites listening on ${base}`));
