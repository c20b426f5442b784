// Plain in-memory STAND-IN for the signage server (the server that commands the players on
// other machines), written only for running and trying the player here. It is not that server:
// nothing is persisted, there is no real auth beyond opaque bearer tokens, and every answer is
// built from what the operator set through /admin and what the players sent.
// Listens on 127.0.0.1 only, port from env PORT (default 4000).
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 4000);
const HOST = '127.0.0.1';
const BASE = `http://${HOST}:${PORT}`;
const SECRET = crypto.randomBytes(32); // signs media download URLs; new on every start
const TOKEN_TTL_SEC = 12 * 60 * 60;
const SIGNED_URL_TTL_MS = 15 * 60 * 1000;
const SAFE_ID = /^[A-Za-z0-9_-]{1,128}$/;
const MAX_RECORDS = 500; // per record list, oldest dropped first
const MIME = { jpg: 'image/jpeg', jpeg: 'image/jpeg', png: 'image/png', gif: 'image/gif', webp: 'image/webp',
  mp4: 'video/mp4', webm: 'video/webm', mov: 'video/quicktime', mkv: 'video/x-matroska' };
const ASSIGNMENT_FIELDS = ['startEpoch', 'lanSyncTickIntervalMs', 'lanSyncNudgeThresholdMs', 'lanSyncSeekThresholdMs',
  'lanSyncLeaderTimeoutMs', 'iceServers', 'schedule', 'windowEndsAt', 'nextTransitionAt', 'manifestVersion',
  'lanSyncKey', 'leaderScore', 'lanSyncMembers', 'lanSyncStartPolicy', 'playbackQueue'];
const RESPONSE_FIELDS = ['nextEligibleAt', 'nextTransitionAt', 'retainMediaIds', 'cachePolicy', 'prefetch', 'timezone'];

// ── State ────────────────────────────────────────────────────────────────────
const announces = new Map();   // pairing code -> { code, hardware, firstSeenAt, lastSeenAt, count }
const devices = new Map();     // device id -> { id, name, organisationId, locationId, orientation, pairingCode, hardware, token, ... }
const byCode = new Map();      // pairing code -> device id (set on approval)
const tokens = new Map();      // token -> { deviceId, expiresAt }
const assignments = new Map(); // device id -> { assignment, response: {nextEligibleAt, ...}, setAt }
const versions = new Map();    // device id -> last default playlist version
const media = new Map();       // media id -> { id, name, type, duration, ext, private, bytes }
const playlists = new Map();   // playlist id -> [media id]
const commands = [];           // { id, deviceId, commandType, socketEvent, payload, createdAt, deliveredAt, acks }
const uploads = new Map();     // s3Key -> { deviceId, issuedAt, bytes, receivedAt }
const records = { heartbeats: [], playbackEvents: [], lanSyncEvents: [], acks: [], screenshots: [] };

const now = () => Date.now();
const newId = () => crypto.randomUUID();
const record = (list, entry) => { list.push(entry); if (list.length > MAX_RECORDS) list.shift(); };
const err = (statusCode, message) => ({ statusCode, message });

function issueToken(device) {
  if (device.token) tokens.delete(device.token);
  device.token = crypto.randomBytes(24).toString('base64url');
  device.tokenExpiresAt = now() + TOKEN_TTL_SEC * 1000;
  tokens.set(device.token, { deviceId: device.id, expiresAt: device.tokenExpiresAt });
  return device.token;
}

function deviceView(d) {
  return { id: d.id, name: d.name, organisationId: d.organisationId, locationId: d.locationId, orientation: d.orientation };
}

function registeredBody(d) {
  const expiresInSeconds = Math.max(0, Math.floor((d.tokenExpiresAt - now()) / 1000));
  return { status: 'registered', device: deviceView(d), token: d.token, expiresInSeconds };
}

function mediaPath(m) { return `/api/storage/media/${m.id}.${m.ext}`; }

function sign(path, exp) { return crypto.createHmac('sha256', SECRET).update(`${path}\n${exp}`).digest('hex'); }

function validSig(path, exp, sig) {
  if (!/^\d+$/.test(exp || '') || Number(exp) < now() || !/^[0-9a-f]{64}$/.test(sig || '')) return false;
  return crypto.timingSafeEqual(Buffer.from(sign(path, exp), 'hex'), Buffer.from(sig, 'hex'));
}

function manifest(playlistId) {
  const ids = playlists.get(playlistId);
  if (!ids) return null;
  const items = ids.map((id) => media.get(id)).filter(Boolean).map((m) => ({
    id: m.id, name: m.name, type: m.type, duration: m.duration,
    cdnUrl: BASE + mediaPath(m), downloadPath: `media/${m.id}.${m.ext}`,
    fileSizeBytes: m.bytes.length, fileSizeMb: Math.round((m.bytes.length / 1048576) * 100) / 100,
  }));
  return { playlistId, totalDuration: items.reduce((s, i) => s + i.duration, 0), items };
}

// The body minus the clock fields, the ETag over it plus the manifests it points at (so a changed
// playlist or re-uploaded media also changes the tag).
function assignmentState(deviceId) {
  const a = assignments.get(deviceId);
  const core = { assignment: a ? a.assignment : null, ...(a ? a.response : {}) };
  const playlistIds = new Set();
  if (core.assignment && core.assignment.playlistId) playlistIds.add(core.assignment.playlistId);
  if (core.prefetch && core.prefetch.playlistId) playlistIds.add(core.prefetch.playlistId);
  for (const q of (core.assignment && core.assignment.playbackQueue) || []) if (q && q.playlistId) playlistIds.add(q.playlistId);
  const hash = crypto.createHash('sha1')
    .update(JSON.stringify([core, [...playlistIds].sort().map((id) => manifest(id))])).digest('hex');
  return { core, hash };
}

// ── HTTP helpers ─────────────────────────────────────────────────────────────
function send(res, status, body, headers = {}) {
  if (body === undefined) { res.writeHead(status, headers); return res.end(); }
  const text = JSON.stringify(body);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text), ...headers });
  res.end(text);
}

function readBody(req, limit) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > limit) { reject(Object.assign(new Error('body too large'), { status: 413 })); req.destroy(); return; }
      chunks.push(c);
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

async function readJson(req) {
  const buf = await readBody(req, 1024 * 1024);
  if (buf.length === 0) return {};
  try {
    const v = JSON.parse(buf.toString('utf8'));
    if (v && typeof v === 'object' && !Array.isArray(v)) return v;
  } catch (_) { /* fall through */ }
  throw Object.assign(new Error('body must be a JSON object'), { status: 400 });
}

// Resolves the bearer token to its device, or answers 401 (unknown/old/expired token) or 404
// (token of a deleted device) and returns null.
function auth(req, res) {
  const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
  const t = m && tokens.get(m[1]);
  if (!t || t.expiresAt < now()) { send(res, 401, err(401, 'invalid or expired token')); return null; }
  const d = devices.get(t.deviceId);
  if (!d) { send(res, 404, err(404, 'device not found')); return null; }
  return d;
}

function authAs(req, res, id) {
  const d = auth(req, res);
  if (d && d.id !== id) { send(res, 403, err(403, 'token belongs to another device')); return null; }
  return d;
}

// ── Routes ───────────────────────────────────────────────────────────────────
const routes = [];
const route = (method, pattern, handler) => routes.push({ method, pattern, handler });

// Pairing: a register announce by code, answered "registered" once an operator approved the code.
route('POST', /^\/api\/devices\/register$/, async (req, res) => {
  const body = await readJson(req);
  const code = String(body.pairingCode || '').trim();
  if (!code) return send(res, 400, err(400, 'pairingCode is required'));
  const prev = announces.get(code);
  announces.set(code, { code, hardware: body, firstSeenAt: prev ? prev.firstSeenAt : now(), lastSeenAt: now(), count: (prev ? prev.count : 0) + 1 });
  const d = devices.get(byCode.get(code));
  if (!d) return send(res, 200, { status: 'pending' });
  d.hardware = body;
  d.lastAnnounceAt = now();
  send(res, 200, registeredBody(d));
});

route('GET', /^\/api\/devices\/pairing-status\/([^/]+)$/, (req, res, [code]) => {
  if (!announces.has(code)) return send(res, 404, err(404, 'unknown pairing code'));
  const d = devices.get(byCode.get(code));
  send(res, 200, d ? registeredBody(d) : { status: 'pending' });
});

route('POST', /^\/api\/devices\/me\/token$/, (req, res) => {
  const d = auth(req, res);
  if (d) send(res, 200, { token: issueToken(d), expiresIn: TOKEN_TTL_SEC });
});

route('GET', /^\/api\/devices\/me\/assignment$/, (req, res) => {
  const d = auth(req, res);
  if (!d) return;
  const { core, hash } = assignmentState(d.id);
  const etag = `"${hash}"`;
  const inm = String(req.headers['if-none-match'] || '').split(',').map((s) => s.trim().replace(/^W\//, ''));
  if (inm.includes(etag)) return send(res, 304, undefined, { ETag: etag });
  const t = now();
  send(res, 200, { ...core, desiredStateVersion: hash.slice(0, 16), serverTimeUtc: t, serverTimeIso: new Date(t).toISOString() }, { ETag: etag });
});

route('GET', /^\/api\/devices\/me\/commands$/, (req, res) => {
  const d = auth(req, res);
  if (!d) return;
  const items = commands.filter((c) => c.deviceId === d.id && !c.deliveredAt);
  items.forEach((c) => { c.deliveredAt = now(); });
  send(res, 200, { items: items.map((c) => ({ id: c.id, commandType: c.commandType, socketEvent: c.socketEvent, payload: c.payload })) });
});

route('POST', /^\/api\/devices\/me\/commands\/([^/]+)\/ack$/, async (req, res, [commandId]) => {
  const d = auth(req, res);
  if (!d) return;
  const body = await readJson(req);
  const c = commands.find((x) => x.id === commandId && x.deviceId === d.id);
  if (!c) return send(res, 404, err(404, 'unknown command'));
  const ack = { status: body.status ?? null, at: now() };
  c.acks.push(ack);
  record(records.acks, { deviceId: d.id, commandId, socketEvent: c.socketEvent, ...ack });
  send(res, 200, { ok: true });
});

for (const [suffix, list] of [['heartbeat', 'heartbeats'], ['playback-event', 'playbackEvents'], ['lan-sync-event', 'lanSyncEvents']]) {
  route('POST', new RegExp(`^/api/devices/([^/]+)/${suffix}$`), async (req, res, [id]) => {
    const d = authAs(req, res, id);
    if (!d) return;
    const body = await readJson(req);
    record(records[list], { deviceId: d.id, at: now(), body });
    if (list === 'heartbeats') d.lastHeartbeatAt = now();
    send(res, 200, { ok: true });
  });
}

route('POST', /^\/api\/devices\/([^/]+)\/screenshot-upload-url$/, (req, res, [id]) => {
  const d = authAs(req, res, id);
  if (!d) return;
  const s3Key = `screenshots/${d.id}-${now()}-${crypto.randomBytes(4).toString('hex')}.jpg`;
  uploads.set(s3Key, { deviceId: d.id, issuedAt: now(), bytes: null, receivedAt: null });
  send(res, 200, { uploadUrl: `${BASE}/api/storage/${s3Key}`, s3Key });
});

route('POST', /^\/api\/devices\/([^/]+)\/screenshot\/confirm$/, async (req, res, [id]) => {
  const d = authAs(req, res, id);
  if (!d) return;
  const body = await readJson(req);
  const up = uploads.get(body.s3Key);
  if (!up || up.deviceId !== d.id) return send(res, 400, err(400, 'unknown s3Key for this device'));
  const received = !!up.bytes;
  record(records.screenshots, {
    deviceId: d.id, at: now(), s3Key: body.s3Key, resolution: body.resolution ?? null, fileSizeBytes: body.fileSizeBytes ?? null,
    received, receivedBytes: received ? up.bytes.length : null, url: received ? `${BASE}/api/storage/${body.s3Key}` : null,
  });
  send(res, 200, { ok: true, received });
});

route('GET', /^\/api\/playlists\/([^/]+)\/manifest$/, (req, res, [id]) => {
  if (!auth(req, res)) return;
  const m = manifest(id);
  if (!m) return send(res, 404, err(404, 'unknown playlist'));
  send(res, 200, m);
});

route('GET', /^\/api\/devices\/me\/media\/([^/]+)\/download$/, (req, res, [id]) => {
  if (!auth(req, res)) return;
  const m = media.get(id);
  if (!m) return send(res, 404, err(404, 'unknown media'));
  const exp = now() + SIGNED_URL_TTL_MS;
  const path = mediaPath(m);
  send(res, 200, { url: `${BASE}${path}?exp=${exp}&sig=${sign(path, exp)}`, expiresAt: exp });
});

// Storage: media (private ones only with a valid signature) and uploaded screenshots.
route('GET', /^\/api\/storage\/(media|screenshots)\/([^/]+)$/, (req, res, [kind, file], url) => {
  let bytes = null;
  let ext = file.split('.').pop().toLowerCase();
  if (kind === 'media') {
    const m = media.get(file.replace(/\.[^.]*$/, ''));
    if (!m || file !== `${m.id}.${m.ext}`) return send(res, 404, err(404, 'not found'));
    if (m.private && !validSig(url.pathname, url.searchParams.get('exp'), url.searchParams.get('sig'))) {
      return send(res, 403, err(403, 'missing, invalid or expired signature'));
    }
    bytes = m.bytes;
    ext = m.ext;
  } else {
    const up = uploads.get(`screenshots/${file}`);
    if (!up || !up.bytes) return send(res, 404, err(404, 'not found'));
    bytes = up.bytes;
  }
  res.writeHead(200, { 'Content-Type': MIME[ext] || 'application/octet-stream', 'Content-Length': bytes.length });
  res.end(req.method === 'HEAD' ? undefined : bytes);
});

route('PUT', /^\/api\/storage\/screenshots\/([^/]+\.jpg)$/, async (req, res, [file]) => {
  const up = uploads.get(`screenshots/${file}`);
  if (!up) return send(res, 403, err(403, 'no upload URL was issued for this key'));
  up.bytes = await readBody(req, 50 * 1024 * 1024);
  up.receivedAt = now();
  send(res, 200, { ok: true, size: up.bytes.length });
});

// ── Operator surface ─────────────────────────────────────────────────────────
route('GET', /^\/admin\/state$/, async (req, res) => {
  const sockets = (await io.fetchSockets()).map((s) => ({ id: s.id, ...s.data }));
  send(res, 200, {
    pending: [...announces.values()].filter((a) => !byCode.has(a.code)),
    devices: [...devices.values()],
    assignments: Object.fromEntries(assignments),
    media: [...media.values()].map(({ bytes, ...m }) => ({ ...m, fileSizeBytes: bytes.length, url: BASE + mediaPath(m) })),
    playlists: Object.fromEntries(playlists),
    commands,
    uploads: [...uploads].map(([s3Key, u]) => ({ s3Key, deviceId: u.deviceId, issuedAt: u.issuedAt, receivedAt: u.receivedAt, size: u.bytes ? u.bytes.length : null })),
    ...records,
    sockets,
  });
});

route('POST', /^\/admin\/approve$/, async (req, res) => {
  const body = await readJson(req);
  const code = String(body.code || '');
  const a = announces.get(code);
  if (!a) return send(res, 404, err(404, 'this code was never announced'));
  if (byCode.has(code)) return send(res, 409, err(409, 'code already approved'), { 'X-Device-Id': byCode.get(code) });
  const d = {
    id: newId(), name: body.name || a.hardware.hostname || `device-${code}`,
    organisationId: body.organisationId || 'org-local', locationId: body.locationId ?? null,
    orientation: body.orientation ?? a.hardware.orientation ?? null, pairingCode: code, hardware: a.hardware, createdAt: now(),
  };
  issueToken(d);
  devices.set(d.id, d);
  byCode.set(code, d.id);
  send(res, 200, { ok: true, device: deviceView(d) });
});

route('PUT', /^\/admin\/media\/([^/]+)$/, async (req, res, [id], url) => {
  if (!SAFE_ID.test(id)) return send(res, 400, err(400, 'media id must match [A-Za-z0-9_-]{1,128}'));
  const q = url.searchParams;
  let ext = (q.get('ext') || '').toLowerCase().replace(/^\./, '');
  let type = q.get('type') || (MIME[ext] || '').split('/')[0];
  if (!ext) ext = type === 'video' ? 'mp4' : type === 'image' ? 'jpg' : '';
  const duration = Number(q.get('duration'));
  // Any other type is a plain stored file (an update APK, say), served but not for playlists.
  if (!/^[a-z0-9]{1,8}$/.test(ext)) return send(res, 400, err(400, 'bad ext'));
  if ((type === 'image' || type === 'video') && (!Number.isInteger(duration) || duration <= 0)) return send(res, 400, err(400, 'duration must be a positive whole number of seconds'));
  const bytes = await readBody(req, 1024 * 1024 * 1024);
  if (bytes.length === 0) return send(res, 400, err(400, 'empty body: send the file as the request body'));
  const m = { id, name: q.get('name') || id, type, duration, ext, private: q.get('private') === '1', bytes, storedAt: now() };
  media.set(id, m);
  send(res, 200, { ok: true, id, fileSizeBytes: bytes.length, cdnUrl: BASE + mediaPath(m), private: m.private });
});

route('POST', /^\/admin\/playlists$/, async (req, res) => {
  const body = await readJson(req);
  if (!body.id || !Array.isArray(body.items)) return send(res, 400, err(400, 'id and items (media ids) are required'));
  const missing = body.items.filter((i) => !media.has(i));
  if (missing.length) return send(res, 400, err(400, `unknown media: ${missing.join(', ')}`));
  playlists.set(String(body.id), body.items.map(String));
  send(res, 200, manifest(String(body.id)));
});

route('POST', /^\/admin\/assign$/, async (req, res) => {
  const body = await readJson(req);
  const d = devices.get(body.deviceId);
  if (!d) return send(res, 404, err(404, 'unknown device'));
  if ('assignment' in body && body.assignment === null) {
    assignments.delete(d.id);
    return send(res, 200, { ok: true, assignment: null });
  }
  const playlistId = body.playlistId == null ? null : String(body.playlistId);
  if (playlistId === null || body.campaignId == null) return send(res, 400, err(400, 'campaignId and playlistId are required ("" = nothing scheduled)'));
  if (playlistId !== '' && !playlists.has(playlistId)) return send(res, 400, err(400, 'unknown playlist'));
  const version = body.version ?? (versions.get(d.id) || 0) + 1;
  if (!Number.isInteger(version)) return send(res, 400, err(400, 'version must be an integer'));
  versions.set(d.id, Math.max(version, versions.get(d.id) || 0));
  const assignment = {
    currentCampaignId: String(body.campaignId), currentPlaylistVersion: version, playlistId,
    locationId: body.locationId !== undefined ? body.locationId : d.locationId,
    lanSyncEnabled: !!body.lanSyncEnabled,
    orientation: body.orientation !== undefined ? body.orientation : d.orientation,
  };
  for (const k of ASSIGNMENT_FIELDS) if (body[k] !== undefined) assignment[k] = body[k];
  const response = {};
  for (const k of RESPONSE_FIELDS) if (body[k] !== undefined) response[k] = body[k];
  assignments.set(d.id, { assignment, response, setAt: now() });
  send(res, 200, { ok: true, assignment, ...response });
});

route('POST', /^\/admin\/emit$/, async (req, res) => {
  const body = await readJson(req);
  if (!body.deviceId || !body.event) return send(res, 400, err(400, 'deviceId and event are required'));
  const room = `device:${body.deviceId}`;
  const n = (await io.in(room).fetchSockets()).length;
  const commandId = body.payload && body.payload.commandId;
  // A command sent over the socket with a commandId is kept too, so its acks are recorded.
  if (commandId && !commands.some((c) => c.id === commandId)) {
    commands.push({ id: String(commandId), deviceId: body.deviceId, commandType: body.event, socketEvent: body.event,
      payload: body.payload, createdAt: now(), deliveredAt: now(), acks: [] });
  }
  if (body.payload === undefined) io.to(room).emit(body.event);
  else io.to(room).emit(body.event, body.payload);
  send(res, 200, { ok: true, sockets: n });
});

route('POST', /^\/admin\/commands$/, async (req, res) => {
  const body = await readJson(req);
  if (!devices.has(body.deviceId) || !body.socketEvent) return send(res, 400, err(400, 'known deviceId and socketEvent are required'));
  const id = newId();
  const c = { id, deviceId: body.deviceId, commandType: body.socketEvent, socketEvent: body.socketEvent,
    payload: { ...(body.payload || {}), commandId: id }, createdAt: now(), deliveredAt: null, acks: [] };
  commands.push(c);
  send(res, 200, c);
});

route('DELETE', /^\/admin\/devices\/([^/]+)$/, async (req, res, [id]) => {
  const d = devices.get(id);
  if (!d) return send(res, 404, err(404, 'unknown device'));
  devices.delete(id);          // its token stays in `tokens`, so auth() answers 404 for it
  byCode.delete(d.pairingCode);
  announces.delete(d.pairingCode);
  assignments.delete(id);
  const room = `device:${id}`;
  const sockets = await io.in(room).fetchSockets();
  io.to(room).emit('DEVICE_UNREGISTERED', { deviceId: id });
  setTimeout(() => io.in(room).disconnectSockets(true), 200);
  send(res, 200, { ok: true, notifiedSockets: sockets.length });
});

// ── Server ───────────────────────────────────────────────────────────────────
const server = http.createServer(async (req, res) => {
  const started = now();
  res.on('finish', () => console.log(`${new Date().toISOString()} ${req.method} ${req.url} -> ${res.statusCode} ${now() - started}ms`));
  const url = new URL(req.url, BASE);
  const method = req.method === 'HEAD' ? 'GET' : req.method;
  let pathMatched = false;
  for (const r of routes) {
    const m = r.pattern.exec(url.pathname);
    if (!m) continue;
    pathMatched = true;
    if (r.method !== method) continue;
    try {
      await r.handler(req, res, m.slice(1).map(decodeURIComponent), url);
    } catch (e) {
      if (!res.headersSent) send(res, e.status || 500, err(e.status || 500, e.message));
      if (!e.status) console.error(e);
    }
    return;
  }
  send(res, pathMatched ? 405 : 404, err(pathMatched ? 405 : 404, pathMatched ? 'method not allowed' : 'not found'));
});

const io = new Server(server, { serveClient: false });

async function sendPeerList(orgId, locationId) {
  const room = `loc:${orgId}:${locationId}`;
  const peers = new Map();
  for (const s of await io.in(room).fetchSockets()) peers.set(s.data.deviceId, { deviceId: s.data.deviceId, name: s.data.name });
  io.to(room).emit('SYNC_PEER_LIST', { locationId, peers: [...peers.values()] });
}

function socketLog(socket, what) {
  console.log(`${new Date().toISOString()} socket ${socket.id} device=${socket.data.deviceId || '-'} ${what}`);
}

// Refuses a connection whose token is unknown, expired, of a deleted device, or of another device.
io.use((socket, next) => {
  const q = socket.handshake.query;
  const t = tokens.get(String(socket.handshake.auth?.token || ''));
  const d = t && t.expiresAt >= now() && devices.get(t.deviceId);
  if (!d || (q.deviceId && q.deviceId !== d.id)) {
    console.log(`${new Date().toISOString()} socket refused deviceId=${q.deviceId || '-'}`);
    return next(new Error('unauthorized'));
  }
  socket.data = { deviceId: d.id, name: d.name, orgId: d.organisationId, queryOrgId: q.orgId ?? null, role: q.role ?? null, locationId: null, connectedAt: now() };
  next();
});

io.on('connection', (socket) => {
  const { deviceId, orgId } = socket.data;
  socket.join(`device:${deviceId}`);
  socketLog(socket, 'connected');

  const leave = async () => {
    const loc = socket.data.locationId;
    if (loc === null) return;
    socket.data.locationId = null;
    socket.leave(`loc:${orgId}:${loc}`);
    await sendPeerList(orgId, loc);
  };

  socket.on('sync:join', async (msg) => {
    const locationId = msg && msg.locationId != null ? String(msg.locationId) : '';
    socketLog(socket, `sync:join ${locationId}`);
    if (!locationId) return;
    if (socket.data.locationId !== locationId) await leave();
    socket.data.locationId = locationId;
    socket.join(`loc:${orgId}:${locationId}`);
    await sendPeerList(orgId, locationId);
  });

  socket.on('sync:leave', async () => { socketLog(socket, 'sync:leave'); await leave(); });

  socket.on('sync:signal', async (msg) => {
    if (!msg || !msg.toDeviceId || !msg.type) return;
    const target = devices.get(String(msg.toDeviceId));
    socketLog(socket, `sync:signal ${msg.type} -> ${msg.toDeviceId}`);
    if (!target || target.organisationId !== orgId) return;
    io.to(`device:${target.id}`).emit('sync:signal', { fromDeviceId: deviceId, type: msg.type, payload: msg.payload ?? {} });
  });

  socket.on('disconnect', async (reason) => { socketLog(socket, `disconnected (${reason})`); await leave(); });
});

server.listen(PORT, HOST, () => console.log(`signage server stand-in on ${BASE} (API ${BASE}/api/, operator ${BASE}/admin/)`));
