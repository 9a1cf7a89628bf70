// Stand-in for the management console (.../epc.js: enrollment, policies and tasks, events) and for the
// maker's cloud (url/status web reputation, Nimbus scanner choice and fallback reports), on 127.0.0.1.
// Usage: node stubs/server/server.js stubs/server/example.json [port]   (default port 8787)
// The JSON file (token, policies, urls, scannerChoice) is read afresh on each request.
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');

const file = process.argv[2];
const port = Number(process.argv[3] || 8787);
const events = []; // every event the agent sent, in order
if (!file) {
    console.error('usage: node server.js <file.json> [port]');
    process.exit(1);
}
// Secret scheme shared with the agent (BDMobileUtils): AES-128-CBC, key = SHA-256("console-shared-secret")[0..16),
// wire value = Base64(IV || ciphertext).
const KEY = crypto.createHash('sha256').update('console-shared-secret', 'utf8').digest().subarray(0, 16);

function encrypt(plain) {
    const iv = crypto.randomBytes(16);
    const c = crypto.createCipheriv('aes-128-cbc', KEY, iv);
    return Buffer.concat([iv, c.update(String(plain), 'utf8'), c.final()]).toString('base64');
}

function secret(obj, key) {
    if (obj && typeof obj[key] === 'string') obj[key] = encrypt(obj[key]);
}

// A copy of a file policy with its plain secrets encrypted: content.lockPassword,
// content.settings.general.sdkLicense, content.settings.profiles[].settings.wifi[].passwordAndroid.
function forWire(policy) {
    const p = JSON.parse(JSON.stringify(policy));
    for (const f of p.files || []) {
        const c = f.content || {};
        secret(c, 'lockPassword');
        const s = c.settings || {};
        secret(s.general, 'sdkLicense');
        for (const prof of s.profiles || []) {
            for (const w of (prof.settings && prof.settings.wifi) || []) secret(w, 'passwordAndroid');
        }
    }
    return p;
}

function log(req, path, text) {
    console.log(new Date().toISOString().slice(11, 19) + ' ' + req.method + ' ' + path + ' ' + text);
}

function send(res, code, type, body) {
    res.writeHead(code, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
    res.end(body);
}

function json(res, obj, code) {
    send(res, code || 200, 'application/json', JSON.stringify(obj));
}

function console_(req, res, path, body, cfg) {
    let b;
    try {
        b = JSON.parse(body.toString('utf8'));
    } catch (e) {
        log(req, path, 'unreadable JSON (' + body.length + ' bytes)');
        return json(res, { error: 'bad json' }, 400);
    }
    const auth = b.auth || {};
    const ok = auth.custid === cfg.token;
    const who = 'custid=' + auth.custid + ' hwid=' + auth.hwid;
    if (Array.isArray(b.policies)) {
        const listed = b.policies.map(p => p.polid);
        const inFile = cfg.policies || [];
        const ids = new Set(inFile.map(p => p.polid));
        const add = ok ? inFile.filter(p => !listed.includes(p.polid)).map(forWire) : [];
        const rem = ok ? listed.filter(id => !ids.has(id)).map(polid => ({ polid: polid, appid: 41 })) : [];
        log(req, path, 'sync ' + who + ' auth=' + ok + ' listed=[' + listed + '] add=[' + add.map(p => p.polid) +
            '] rem=[' + rem.map(r => r.polid) + ']');
        return json(res, { auth: { result: ok }, tasks: { result: true }, policies: { result: true, add: add, rem: rem } });
    }
    if (b.auth && Object.keys(b).every(k => k === 'auth' || k === 'seal')) {
        log(req, path, 'credentials ' + who + ' compname=' + auth.compname + ' -> ' + ok);
        return json(res, { auth: { result: ok } });
    }
    const evs = b.events || {};
    events.push(b);
    log(req, path, 'event #' + events.length + ' ' + who + ' ' + (Object.keys(evs).map(k => k + '[' +
        (Array.isArray(evs[k]) ? evs[k].length : '') + ']').join(' ') || Object.keys(b).join(',')));
    console.log('  ' + JSON.stringify(b.events || b).slice(0, 600));
    json(res, { result: true });
}

function urlStatus(req, res, path, body, cfg) {
    let b = {};
    try {
        b = JSON.parse(body.toString('utf8'));
    } catch (e) {
    }
    const url = String((b.params && b.params.url) || '');
    let host = '';
    try {
        host = new URL(url.includes('://') ? url : 'http://' + url).hostname.toLowerCase();
    } catch (e) {
    }
    const urls = cfg.urls || {};
    let verdict = null;
    for (let h = host; h && !verdict; h = h.includes('.') ? h.slice(h.indexOf('.') + 1) : '') verdict = urls[h];
    const result = verdict ? { status_code: 1, status_message: verdict, categories: [], domain_grey: false }
        : { status_code: 0 };
    log(req, path, 'url=' + url + ' -> ' + (verdict || 'clean'));
    json(res, { jsonrpc: '2.0', id: b.id || 1, result: result });
}

// Nimbus container: 4-byte BE count, then per item 4-byte BE length + bytes; an item is a frame:
// 2-byte BE type, 4-byte BE length, JSON payload.
function frame(type, obj) {
    const payload = Buffer.from(JSON.stringify(obj), 'utf8');
    const head = Buffer.alloc(6);
    head.writeUInt16BE(type, 0);
    head.writeUInt32BE(payload.length, 2);
    return Buffer.concat([head, payload]);
}

function nimbus(req, res, path, body, cfg) {
    const out = [];
    const seen = [];
    try {
        const n = body.readUInt32BE(0);
        let at = 4;
        for (let i = 0; i < n; i++) {
            const len = body.readUInt32BE(at);
            const item = body.subarray(at + 4, at + 4 + len);
            at += 4 + len;
            const type = item.readUInt16BE(0);
            const payload = item.subarray(6, 6 + item.readUInt32BE(2)).toString('utf8');
            seen.push('0x' + type.toString(16));
            if (type === 0x1002) console.log('  fallback report: ' + payload);
            out.push(frame(type, type === 0x1001 ? { f: cfg.scannerChoice } : { ok: true }));
        }
    } catch (e) {
        log(req, path, 'malformed container (' + body.length + ' bytes)');
        return send(res, 400, 'text/plain', 'malformed request');
    }
    log(req, path, 'requests ' + seen.join(',') + ' scannerChoice=' + cfg.scannerChoice);
    const count = Buffer.alloc(4);
    count.writeUInt32BE(out.length, 0);
    const parts = [count];
    for (const o of out) {
        const len = Buffer.alloc(4);
        len.writeUInt32BE(o.length, 0);
        parts.push(len, o);
    }
    const reply = Buffer.concat(parts);
    res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': reply.length });
    res.end(reply);
}

http.createServer((req, res) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
        const body = Buffer.concat(chunks);
        const path = req.url.split('?')[0];
        let cfg;
        try {
            cfg = JSON.parse(fs.readFileSync(file, 'utf8'));
        } catch (e) {
            log(req, path, 'cannot read ' + file + ': ' + e.message);
            return send(res, 500, 'text/plain', 'server file unreadable');
        }
        if (req.method !== 'POST') {
            log(req, path, 'not handled');
            return send(res, 405, 'text/plain', 'POST only');
        }
        if (path.endsWith('epc.js')) return console_(req, res, path, body, cfg);
        if (path === '/url/status') return urlStatus(req, res, path, body, cfg);
        if (path === '/nimbus') return nimbus(req, res, path, body, cfg);
        log(req, path, 'unknown path (' + body.length + ' bytes)');
        send(res, 404, 'text/plain', 'not found');
    });
}).listen(port, '127.0.0.1', () => console.log('console (.../epc.js) and cloud (/url/status, /nimbus) stand-in on http://127.0.0.1:' +
    port + ', file ' + file));
