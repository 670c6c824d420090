// Stand-in for a Nostr relay (NIP-01 over WebSocket) on 127.0.0.1: checks each EVENT's id and
// BIP-340 signature, answers OK true/false, keeps accepted events in memory and answers REQ with
// the matching stored events, then EOSE. Usage: node relay.mjs [port]
import { WebSocketServer } from 'ws';
import { checkEvent } from './nostr.mjs';

const port = Number(process.argv[2] || process.env.RELAY_PORT || 7777);
const events = [];

function matches(ev, f) {
  if (f.ids && !f.ids.includes(ev.id)) return false;
  if (f.authors && !f.authors.includes(ev.pubkey)) return false;
  if (f.kinds && !f.kinds.includes(ev.kind)) return false;
  if (f.since && ev.created_at < f.since) return false;
  if (f.until && ev.created_at > f.until) return false;
  for (const key of Object.keys(f).filter((k) => k.startsWith('#'))) {
    if (!ev.tags.some((t) => t[0] === key.slice(1) && f[key].includes(t[1]))) return false;
  }
  return true;
}

const wss = new WebSocketServer({ host: '127.0.0.1', port });
wss.on('connection', (ws) => {
  ws.on('message', (data) => {
    let msg;
    try { msg = JSON.parse(data.toString()); } catch { return ws.send(JSON.stringify(['NOTICE', 'invalid: not JSON'])); }
    if (msg[0] === 'EVENT') {
      const ev = msg[1];
      const error = checkEvent(ev);
      if (!error && !events.some((e) => e.id === ev.id)) events.push(ev);
      ws.send(JSON.stringify(['OK', ev && ev.id, !error, error || '']));
    } else if (msg[0] === 'REQ') {
      const filters = msg.slice(2);
      const found = events.filter((ev) => filters.length === 0 || filters.some((f) => matches(ev, f)));
      const limit = Math.min(...filters.map((f) => f.limit ?? Infinity));
      found.sort((a, b) => b.created_at - a.created_at).slice(0, limit).forEach((ev) => ws.send(JSON.stringify(['EVENT', msg[1], ev])));
      ws.send(JSON.stringify(['EOSE', msg[1]]));
    } else if (msg[0] === 'CLOSE') {
      ws.send(JSON.stringify(['CLOSED', msg[1], '']));
    }
  });
});
wss.on('listening', () => console.log(`relay listening on ws://127.0.0.1:${port}`));
