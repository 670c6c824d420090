// Shared by the stand-ins: NIP-01 event id and BIP-340 signature check (curve math from @noble/curves).
import { createHash } from 'node:crypto';
import { schnorr } from '@noble/curves/secp256k1.js';

export const sha256hex = (data) => createHash('sha256').update(data).digest('hex');

export function checkEvent(ev) {
  if (!ev || typeof ev.id !== 'string' || typeof ev.pubkey !== 'string' || typeof ev.sig !== 'string') return 'invalid: malformed event';
  const id = sha256hex(JSON.stringify([0, ev.pubkey, ev.created_at, ev.kind, ev.tags, ev.content]));
  if (id !== ev.id) return 'invalid: event id does not match';
  try {
    if (!schnorr.verify(Buffer.from(ev.sig, 'hex'), Buffer.from(ev.id, 'hex'), Buffer.from(ev.pubkey, 'hex'))) return 'invalid: bad signature';
  } catch (e) {
    return 'invalid: bad signature';
  }
  return null;
}
