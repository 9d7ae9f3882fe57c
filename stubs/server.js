// Stand-in for the app's servers, for tests and the start command.
// It is not the app: it keeps members, SMS codes, friendships, messages, uploads and the video
// catalogue in memory and computes each answer from the request and that state.
//
// Listens with TLS on 127.0.0.1:443 and :1901 (STUB_PORTS="443,1901" to change), certificate
// run/server.p12 (password "changeit", STUB_PFX_PASS), both made by start.sh. Every host name the
// app uses points here; calls are told apart by their query (data, file, func), never by host/path.
// WebSocket on /wss of every port. Data files: data/version.json, data/catalogue.json.
//
// "Sent" SMS codes: one line "mobile code" appended to run/sms.txt per get_sms_code.
// Uploads: run/uploads, served back at https://web.example/uploads/<name>.
// Images: any https://<host>/img/<name>.png is a small PNG made here (colour from the name).
//
// Control paths for tests only (the app never calls them), POST form or query:
//   ?data=test&func=set_vip      uid, viptime (epoch s)              -> {code, uid, viptime}
//   ?data=test&func=set_version  versionCode, versionName, content, endtime (versionCode 0 clears)
//                                                                    -> {code, versionCode, ...}
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');

const DIR = __dirname;
const RUN = path.join(DIR, 'run');
const UPLOADS = path.join(RUN, 'uploads');
const SMS_FILE = path.join(RUN, 'sms.txt');
fs.mkdirSync(UPLOADS, { recursive: true });
const readJson = (f) => JSON.parse(fs.readFileSync(path.join(DIR, 'data', f), 'utf8'));

// ---- state ----
const members = new Map();   // uid -> {uid, userid, nickname, sign, viptime, image, chatid, bindCode}
const byNumber = new Map();  // mobile -> uid
const byUserid = new Map();  // userid (the member's own short number, dialled to add a friend) -> uid
const smsCodes = new Map();  // mobile -> code
const friends = new Map();   // uid -> Map(friendUid -> {type, remark})
const messages = new Map();  // messageid -> {messageid, fromuid, touid, message, yingyong, mediaurl, inputtime, unread}
const requests = [];         // friend requests seen on the socket
const sockets = new Map();   // uid -> the socket that logged in last as that member
let version = readJson('version.json');
const catalogue = readJson('catalogue.json');
let nextUid = 1, nextMessage = 1, nextUpload = 1;

const now = () => Math.floor(Date.now() / 1000);
const newSign = () => crypto.randomBytes(16).toString('hex');
const int = (v) => (/^-?\d+$/.test(String(v ?? '').trim()) ? parseInt(v, 10) : 0);
const isVip = (m) => (m && m.viptime > now() ? 1 : 0);
const img = (host, name) => `https://${host}/img/${name}.png`;
const signed = (f) => { const m = members.get(int(f('uid'))); return m && f('sign') === m.sign ? m : null; };

function memberFor(mobile) {
  let uid = byNumber.get(mobile);
  if (!uid) {
    uid = nextUid++;
    members.set(uid, { uid, userid: String(80000000 + uid), nickname: '蜜友' + mobile.slice(-4), sign: newSign(), viptime: 0,
      image: img('web.example', 'member-' + uid), chatid: uid, bindCode: '' });
    byNumber.set(mobile, uid);
    byUserid.set(String(80000000 + uid), uid);
  }
  return members.get(uid);
}
// A member's sign is shown only to a caller who already holds it: a stale or foreign sign gets "",
// which the app's single-session check reads as "signed in elsewhere".
const shownSign = (m, sign) => (m && sign === m.sign ? m.sign : '');
const memberJson = (m, sign) => (m ? { uid: m.uid, sign: shownSign(m, sign), nickname: m.nickname, viptime: m.viptime, image: m.image }
  : { uid: 0, sign: '', nickname: '', viptime: 0, image: '' });
const friendOf = (a, b) => friends.get(a)?.get(b);
function makeFriends(a, b) {
  for (const [x, y] of [[a, b], [b, a]]) {
    if (!friends.has(x)) friends.set(x, new Map());
    if (!friends.get(x).has(y)) friends.get(x).set(y, { type: 1, remark: '' });
  }
}
function send(uid, obj) {
  const ws = sockets.get(int(uid));
  if (ws) ws.send(JSON.stringify(obj));
  return !!ws;
}

// ---- catalogue ----
const MEDIA = 'https://video.service.example:1901';
const serviceUrl = (cid) => `${MEDIA}/?data=hei&file=index&func=get_service&cid=${cid}`;
const videoList = (s) => s.list.map((v) => ({ cid: s.cid, id: v.id, title: v.title,
  thumb: img('video.service.example:1901', `video-${v.id}`), video: `${MEDIA}/media/${s.cid}-${v.id}.m3u8`,
  mp3url: `${MEDIA}/media/${s.cid}-${v.id}.mp3`, mp4url: `${MEDIA}/media/${s.cid}-${v.id}.mp4`,
  duration: v.duration, price: v.price }));
const serviceThumb = (s) => img('video.service.example:1901', 'service-' + s.cid);

// ---- images: a small PNG whose colour comes from its name ----
function png(name) {
  const [r, g, b] = crypto.createHash('md5').update(name).digest();
  const w = 48, row = Buffer.alloc(1 + w * 3);
  for (let x = 0; x < w; x++) row.set([r, g, b], 1 + x * 3);
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const td = Buffer.concat([Buffer.from(type), data]);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(zlib.crc32(td));
    return Buffer.concat([len, td, crc]);
  };
  const ihdr = Buffer.alloc(13); ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(w, 4); ihdr.set([8, 2, 0, 0, 0], 8);
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(w).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

// The update package: bytes made from the version data (a header line, then filler so that a
// download shows progress).
function updatePackage(v) {
  const head = `update package versionCode=${v.versionCode} versionName=${v.versionName}\n`;
  return Buffer.from((head + crypto.createHash('sha256').update(head).digest('hex').repeat(4096)).slice(0, 256 * 1024));
}

// ---- the calls ----
const calls = {
  'member/sms/get_sms_code'(f) {
    const mobile = String(f('mobile') || '').trim();
    if (!/^\d{11,20}$/.test(mobile)) return { code: 0, msg: '手机号码格式不正确' };
    const m = memberFor(mobile);
    m.sign = newSign(); // the app treats this reply as a login: it stores uid and sign at once
    const code = String(crypto.randomInt(100000, 1000000));
    smsCodes.set(mobile, code);
    fs.appendFileSync(SMS_FILE, `${mobile} ${code}\n`);
    return { code: 1, uid: m.uid, sign: m.sign, nickname: m.nickname, hidead: isVip(m), msg: '验证码已发送' };
  },
  'midian/member/login'(f) {
    const mobile = String(f('mobile') || '').trim(), code = smsCodes.get(mobile);
    const m = members.get(byNumber.get(mobile));
    if (!m || !code || String(f('password') || '').trim() !== code) return { code: 0, member: memberJson(null), number: '' };
    smsCodes.delete(mobile);
    m.sign = newSign();
    return { code: 1, member: memberJson(m, m.sign), number: m.userid };
  },
  'midian/member/get_member_one'(f) {
    const m = members.get(int(f('uid')));
    return { code: m ? 1 : 0, member: memberJson(m, f('sign')), number: m ? m.userid : '' };
  },
  'member/index/logout'(f) { return { code: members.has(int(f('uid'))) ? 1 : 0 }; },
  'content/version/index'() {
    if (!version || !(int(version.versionCode) > 0)) return { code: 0, versionCode: 0, versionName: '', content: '', endtime: 0 };
    return { code: 1, versionCode: int(version.versionCode), versionName: String(version.versionName),
      content: String(version.content), endtime: int(version.endtime) };
  },
  'member/member/get_member'(f) {
    const m = members.get(int(f('uid')));
    if (!m) return { code: 0, isvip: 0, nickname: '', sign: '', image: '', uid: 0 };
    return { code: 1, isvip: m.viptime, nickname: m.nickname, sign: shownSign(m, f('sign')), image: m.image, uid: m.uid };
  },
  'member/member/get_bindcode'(f) {
    const m = members.get(int(f('uid')));
    if (!m) return { code: 0, bind_code: '' };
    if (!m.bindCode) m.bindCode = crypto.randomBytes(4).toString('hex').toUpperCase();
    return { code: 1, bind_code: m.bindCode };
  },
  'midian/message/send_msg'(f) {
    const from = members.get(int(f('uid'))), to = members.get(int(f('friend_uid')));
    if (!from || !to || from === to) return { code: 0, chatId: 0, messageId: 0 };
    const msg = { messageid: nextMessage++, fromuid: from.uid, touid: to.uid, message: String(f('message') ?? ''),
      yingyong: String(f('yingyong') ?? ''), mediaurl: '', inputtime: int(f('inputtime')) || now(), unread: true };
    messages.set(msg.messageid, msg);
    return { code: 1, chatId: to.chatid, messageId: msg.messageid };
  },
  async 'midian/message/uploads_for_android'(f, req) {
    const file = f('file'), m = members.get(int(f('uid')));
    if (!m || !file || typeof file === 'string') return { code: 0, Mediaurl: '' };
    const ext = (/\.([A-Za-z0-9]{1,5})$/.exec(file.name || '') || [, 'bin'])[1].toLowerCase();
    const name = `${nextUpload++}-${m.uid}.${ext}`;
    fs.writeFileSync(path.join(UPLOADS, name), Buffer.from(await file.arrayBuffer()));
    return { code: 1, Mediaurl: `https://${req.headers.host || 'web.example'}/uploads/${name}` };
  },
  'midian/midian/get_number'(f) {
    const me = int(f('uid')), m = members.get(byUserid.get(String(f('number') || '').trim()));
    if (!m || m.uid === me) return { code: 0, member: {} };
    return { code: friendOf(me, m.uid) ? 2 : 1,
      member: { nickname: m.nickname, uid: m.uid, userid: m.userid, image: m.image, chatid: m.chatid } };
  },
  'content/midian/cancel_call'(f) { return { code: members.has(int(f('uid'))) ? 1 : 0 }; },
  'content/midian/jieshou_call'(f) { return { code: members.has(int(f('uid'))) ? 1 : 0 }; },
  'content/midian/save_nickname2'(f) {
    const fr = friendOf(int(f('uid')), int(f('friend_uid'))), name = String(f('nickname') || '');
    if (!fr || !name) return { code: 0 };
    fr.remark = name;
    return { code: 1 };
  },
  'content/midian/save_nickname'(f) {
    const m = signed(f), name = String(f('nickname') || '').trim();
    if (!m || !name) return { code: 0 };
    m.nickname = name;
    return { code: 1 };
  },
  'midian/midian/get_friend'(f) {
    const m = signed(f);
    if (!m) return { code: 0, list: [] };
    const list = [...(friends.get(m.uid) || new Map())].map(([uid, fr]) => {
      const o = members.get(uid);
      return { uid, userid: o.userid, nickname: fr.remark || o.nickname, image: o.image, type: fr.type };
    });
    return { code: 1, list };
  },
  'midian/message/get_notread'(f) {
    const m = signed(f);
    if (!m) return { code: 0, list: [] };
    const list = [];
    for (const msg of messages.values()) {
      if (msg.touid !== m.uid || !msg.unread) continue;
      msg.unread = false;
      const { messageid, fromuid, message, yingyong, mediaurl, inputtime } = msg;
      list.push({ messageid, fromuid, message, yingyong, mediaurl, inputtime });
    }
    return { code: 1, list };
  },
  'midian/midian/update_type'(f) {
    const fr = friendOf(int(f('uid')), int(f('friend_uid')));
    if (!fr || String(f('type') ?? '') === '') return { code: 0 };
    fr.type = int(f('type'));
    return { code: 1 };
  },
  'hei/index/checksign'(f) {
    const s = catalogue.services.find((x) => x.sign === String(f('sign') || ''));
    const m = members.get(int(f('uid')));
    if (!s) return { code: 0, inTatingId: 0, uid: 0, vip: 0, state: 0, servicename: '', thumb: '', list: [], hidead: isVip(m) };
    return { code: 1, inTatingId: s.cid, uid: s.uid, vip: m ? m.viptime : 0, state: s.state, servicename: s.classname,
      thumb: serviceThumb(s), list: videoList(s), hidead: isVip(m) };
  },
  'hei/index/get_service'(f) {
    const s = catalogue.services.find((x) => x.cid === int(f('cid')));
    if (!s) return { code: 0, service: {}, list: [] };
    return { code: 1, service: { cid: s.cid, classname: s.classname, thumb: serviceThumb(s), content: s.content,
      url: serviceUrl(s.cid) }, list: videoList(s) };
  },
  'test//set_vip'(f) {
    const m = members.get(int(f('uid')));
    if (!m) return { code: 0 };
    m.viptime = int(f('viptime'));
    return { code: 1, uid: m.uid, viptime: m.viptime };
  },
  'test//set_version'(f) {
    version = { versionCode: int(f('versionCode')), versionName: String(f('versionName') ?? ''),
      content: String(f('content') ?? ''), endtime: int(f('endtime')) };
    return { ...calls['content/version/index'](), code: version.versionCode > 0 ? 1 : 0 };
  },
};

// ---- HTTP ----
async function readFields(req, query) {
  const chunks = [];
  for await (const c of req) chunks.push(c);
  let form = null;
  const type = req.headers['content-type'];
  if (chunks.length && type) {
    try { form = await new Response(Buffer.concat(chunks), { headers: { 'content-type': type } }).formData(); } catch { form = null; }
  }
  return (name) => (form && form.has(name) ? form.get(name) : query.get(name) ?? undefined);
}

const TYPES = { png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', mp4: 'video/mp4', mp3: 'audio/mpeg' };
function reply(res, status, body, type) {
  res.writeHead(status, { 'content-type': type || 'application/json; charset=utf-8', 'content-length': body.length });
  res.end(body);
}

async function handle(req, res) {
  // The app builds URLs like https://web.example//?data=..., so the path is split off by hand.
  const raw = req.url || '/', qi = raw.indexOf('?');
  const pathname = qi < 0 ? raw : raw.slice(0, qi), query = new URLSearchParams(qi < 0 ? '' : raw.slice(qi + 1));
  let m;
  if ((m = /^\/+img\/([\w.-]+)\.png$/.exec(pathname))) return reply(res, 200, png(m[1]), 'image/png');
  if ((m = /^\/+uploads\/([\w-]+\.[A-Za-z0-9]+)$/.exec(pathname))) {
    const file = path.join(UPLOADS, m[1]);
    if (!fs.existsSync(file)) return reply(res, 404, Buffer.from('{"code":0}'));
    return reply(res, 200, fs.readFileSync(file), TYPES[m[1].split('.').pop().toLowerCase()] || 'application/octet-stream');
  }
  const key = `${query.get('data') || ''}/${query.get('file') || ''}/${query.get('func') || ''}`;
  if (key === 'content/version/download') {
    if (!version || int(version.versionCode) <= 0 || int(query.get('versionCode')) !== int(version.versionCode)) {
      return reply(res, 404, Buffer.from('{"code":0}'));
    }
    res.setHeader('content-disposition', `attachment; filename="update-${int(version.versionCode)}.apk"`);
    return reply(res, 200, updatePackage(version), 'application/vnd.android.package-archive');
  }
  const call = Object.hasOwn(calls, key) && calls[key];
  if (!call) return reply(res, 404, Buffer.from(JSON.stringify({ code: 0, msg: 'unknown call ' + key })));
  const out = await call(await readFields(req, query), req);
  console.log(new Date().toISOString(), req.headers.host, key, JSON.stringify(out).slice(0, 200));
  return reply(res, 200, Buffer.from(JSON.stringify(out)));
}

// ---- WebSocket ----
function onSocket(ws) {
  let me = 0;
  ws.on('message', (data) => {
    let j;
    try { j = JSON.parse(String(data)); } catch { return; }
    if (j.type === 'Login') {
      const uid = int(j.uid);
      if (me && sockets.get(me) === ws) sockets.delete(me);
      me = members.has(uid) ? uid : 0;
      if (me) sockets.set(me, ws);
      ws.send(JSON.stringify({ type: 'Login', chatId: me ? members.get(me).chatid : 0 }));
    } else if (!me) {
      return; // only a logged-in socket may send
    } else if (j.type === 'ChatMessage') {
      const to = int(j.uid), id = int(j.messageid);
      let msg = messages.get(id);
      if (!msg && id > 0 && members.has(to)) {
        msg = { messageid: id, fromuid: me, touid: to, message: String(j.message ?? ''), yingyong: String(j.yingyong ?? ''),
          mediaurl: String(j.mediaurl ?? ''), inputtime: int(j.inputtime) || now(), unread: true };
        messages.set(id, msg);
        nextMessage = Math.max(nextMessage, id + 1);
      }
      if (!msg || msg.fromuid !== me || msg.touid !== to) return;
      if (send(to, { type: 'ChatMessage', message: msg.message, yingyong: msg.yingyong, fromuid: me, messageid: msg.messageid })) msg.unread = false;
    } else if (j.type === 'NewFriend') {
      const to = int(j.touid);
      if (!members.has(to) || to === me) return;
      requests.push({ fromuid: me, touid: to, chatId: int(j.chatId), message: String(j.message ?? ''), time: now() });
      makeFriends(me, to);
      send(to, { type: 'NewFriend' });
    } else if (j.type === 'WithDraw') {
      const to = int(j.friend_uid), msg = messages.get(int(j.messageid));
      if (msg && msg.fromuid === me) msg.unread = false; // not yet read: the friend never gets it
      send(to, { type: 'WithDraw', messageid: int(j.messageid), friend_uid: me });
    } else if (j.type === 'YC_DELETE_CHAT') {
      const to = int(j.friend_uid);
      for (const msg of messages.values()) {
        if ((msg.fromuid === me && msg.touid === to) || (msg.fromuid === to && msg.touid === me)) msg.unread = false;
      }
      send(to, { type: 'YC_DELETE_CHAT', friend_uid: me, uid: to });
    }
  });
  ws.on('close', () => { if (me && sockets.get(me) === ws) sockets.delete(me); });
}

// ---- start ----
const pfx = fs.readFileSync(path.join(RUN, 'server.p12'));
const passphrase = process.env.STUB_PFX_PASS || 'changeit';
for (const port of (process.env.STUB_PORTS || '443,1901').split(',').map(Number)) {
  const server = https.createServer({ pfx, passphrase }, (req, res) => {
    handle(req, res).catch((e) => { console.error(e); if (!res.headersSent) reply(res, 500, Buffer.from('{"code":0}')); });
  });
  new WebSocketServer({ server, path: '/wss' }).on('connection', onSocket);
  server.listen(port, '127.0.0.1', () => console.log(`stand-in server on 127.0.0.1:${port}`));
}
