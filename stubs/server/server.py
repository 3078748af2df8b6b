#!/usr/bin/env python3
"""Stand-in for the servers this app talks to but which can't be had here (tests and local runs only).

One HTTPS program (python3 standard library) plays, by Host header:
  chat backend  chat.company.example, portal.example, chat.appserver.example  /api/admin/...
  app-home JSON chat.kivo.example/app-home/flags.json, chat.acmeweb.example/app-home/menu.json and
                menu-<ws>.json, chat.example/app-home/native.json                (files in seed/)
  update server updates.example and app-updates.example: /dl/latest.json and the package it names
  PBX           pbx.example/api.php?hd=dn_doi_ma
State lives in memory, starts from seed/data.json and every answer is computed from it and the request.
Run: python3 stubs/server/server.py --cert target/stub-tls/cert.pem --key target/stub-tls/key.pem --port 443
(bash stubs/server/tls.sh target/stub-tls makes the certificate, trust store and hosts file.)

Endpoints (paths under /api/admin/; every one needs the __Host-hc_sess cookie, else 401; every
POST/PATCH/DELETE needs X-CSRF-Token = me's csrf_token, else 403 {error:{code:"auth.csrf_invalid"}};
errors are {error:{code, message}}; p/{pid} must be one of the user's websites, else 404):
  GET    me                                   {data:{user{id,email,name}, properties[{id,name}], csrf_token}}
  POST   auth/logout                          ends the session
  GET    auth/devices                         {data:[{id,name,created_at,last_used_at}]} quick-login devices
  POST   auth/devices {name}                  201 {data:{id, token}} registers this device for the user
  DELETE auth/devices/{id}                    revokes one (and sessions it opened)
  POST   auth/devices/revoke-all              revokes all of the user's devices
  POST   auth/device-login {device_id, token} no cookie/CSRF needed: sets __Host-hc_sess, {data:{session}}
  POST   push/fcm/subscribe {token, device_name, device_key, ua}   201/200 {data:{device_key}}
  DELETE push/fcm/subscribe {token}           204
  POST   push/fcm/prefs {token, prefs, hide_content}               200 (404 for an unknown token)
  POST   push/fcm/log {kind, version, text}   204
  GET    p/{pid}/conversations?folder&view&status&unread&q&channel&sms&smsk&contact&page&limit
         {data:[conv], meta:{page,total,unread_total,sms_unread,sms:{customer|otp|system|spam:{unread,total}}}}
  GET    p/{pid}/conversations/{cid}?after_seq=N   {data:{conversation{..., contact, channel_info{can_reply},
         sms{class,reason,blocked,allowed}}, messages[seq>N], out_status[{id,out_status,out_error}], visitor}}
  PATCH  p/{pid}/conversations/{cid} {status?, assignee_id?}
  POST   p/{pid}/conversations/{cid}/read
  POST   p/{pid}/conversations/{cid}/messages {text, kind:text|note, client_msg_id}  201 {data:msg}
  POST   p/{pid}/conversations/{cid}/messages/{mid}/retry
  POST   p/{pid}/conversations/{cid}/files    multipart: file, text?, client_msg_id  201 {data:msg}
  GET    p/{pid}/files/{fid}                  the uploaded bytes (attachment url)
  POST   p/{pid}/sms-inbox/conv/{cid}/{trust|untrust|spam|notspam|block}  {data:{action_id}}
  POST   p/{pid}/sms-inbox/undo/{action_id}
  GET    p/{pid}/poll?since=&wait=            {data:[{id,seq_last,status,last_msg_preview,unread,last_msg_at,
         quiet, call?}], meta:{server_time}}  (holds up to wait s for a change)
  GET|POST p/{pid}/shortcuts, PATCH|DELETE p/{pid}/shortcuts/{id}, POST p/{pid}/shortcuts/{id}/render
         {conversation_id} -> {data:{body}} with {ten_khach} {ten_nhan_vien} {ten_site} filled
  GET    p/{pid}/calls?limit&status=missed&dir=in|out&mine=1&before=<started_at>
  GET    p/{pid}/calls/{id}                   {data:{status,direction,user,greet{lines,loop_from,el}}}
  POST   p/{pid}/calls/{id}/end {result, duration_s}
  GET    p/{pid}/voice/callbacks, POST p/{pid}/voice/callbacks/{id}/done
  GET    p/{pid}/voice/invite/state?conversation_id   {data:{online,pending}};  POST p/{pid}/voice/invite
  GET    p/{pid}/monitor/visitors/{vid}/history   {data:{pages[{url,title,referrer,at}]}} newest first
  GET    p/{pid}/sms/quick-info?call_id|gwcall_id|conversation_id
  POST   p/{pid}/sms/quick {to|to_idx, body, number_id, idempotency_key, ...}  202 {data:{item{id,status,error}}}
  GET    p/{pid}/sms/quick/{id}               status moves one step per read
PBX: POST pbx.example/api.php?hd=dn_doi_ma {ma, cv}: a cookie only when base64url(sha256(cv)) is the
challenge the code was issued for.

Outside world (any host, any method, JSON body; nothing in the app calls these):
  /_stub/login {email}            the web page's sign-in: Set-Cookie + {data:{cookie:"__Host-hc_sess=..."}}
  /_stub/reset                    reload the seed (sessions, state, network up)
  /_stub/net {up}                 up=false: every other request is dropped unanswered (IOException)
  /_stub/message {text, conversation_id | pid?, channel?, name?, phone?, email?, sms_class?, visitor_id?}
                                  a customer writes -> {data:{conversation_id, message_id, seq}}
  /_stub/call {action:ring, pid?, from, conversation_id?} -> {data:{call_id, conversation_id}};
              {action:answer, call_id, email?}; {action:end, call_id}
  /_stub/view {visitor_id, url, title?, referrer?, pid?}   a visitor views a page
  /_stub/pbx-code {cc | cv}       the PBX login page issues a code for challenge cc (or for verifier cv)
                                  -> {data:{code, link: "https://tongdai.company.example/?ma=<code>[&cv=<cv>]"}}
  /_stub/release {versionCode?, versionName?, notes?, mandatory?, package?, file?, sha256?}
  /_stub/app-home {name, json}    replace an app-home file
  /_stub/state                    the state, for assertions
"""
import argparse, base64, copy, hashlib, json, os, re, secrets, ssl, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed")
BACKEND = {"chat.company.example", "portal.example", "chat.appserver.example"}
HOME = {"chat.kivo.example": r"flags\.json", "chat.acmeweb.example": r"menu(-[\w-]+)?\.json", "chat.example": r"native\.json"}
UPD = {"updates.example", "app-updates.example"}
COOKIE = "__Host-hc_sess"
LOCK = threading.Condition()
S = {}


class E(Exception):
    def __init__(self, code, msg="", err=""):
        self.code, self.msg, self.err = code, msg, err or {401: "auth.required", 403: "forbidden", 404: "not_found",
                                                           409: "conflict", 413: "too_large", 429: "rate_limited"}.get(code, "invalid")


def iso(t=None): return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(time.time() if t is None else t))
def rid(p): return p + secrets.token_hex(5)
def need(ok, code, msg, err=""):
    if not ok: raise E(code, msg, err)


def load():
    d = json.load(open(os.path.join(SEED, "data.json"), encoding="utf-8"))
    now = time.time()
    S.clear()
    S.update(up=True, clock=0, sessions={}, push={}, logs=[], files={}, undo={}, invites=set(), sms_out={}, pbx={}, users={u["id"]: u for u in d["users"]}, sites={s["id"]: s for s in d["sites"]},
             contacts={}, visitors={}, convs={}, calls={}, callbacks={}, shortcuts={}, devices={})
    for k in d["contacts"]:
        k["first_seen_at"] = iso(now - k.pop("first_seen")); S["contacts"][k["id"]] = k
    for v in d["visitors"]:
        v.update(first_seen_at=iso(now - v.pop("first_seen")), seen=now - v["seen"],
                 pages=[{"url": u, "title": t, "referrer": r, "at": iso(now - a)} for u, t, r, a in v["pages"]])
        S["visitors"][v["id"]] = v
    for c in d["convs"]:
        msgs = c.pop("msgs")
        c.update(msgs=[], rev=0, quiet=0)
        if "sms" in c: c["sms"] = dict({"reason": "", "blocked": False, "allowed": False}, **c["sms"])
        for st, body, ago, *ex in msgs:
            x = ex[0] if ex else {}
            kind = x.get("kind", "text")
            add_msg(c, st, body, S["users"].get(x.get("u")), kind, out=x.get("out", "sent" if st == "staff" and kind != "note" else ""),
                    err=x.get("err", ""), meta=x.get("meta"), t=now - ago)
        S["convs"][c["id"]] = c
    for c in d["calls"]:
        c.update(started_at=iso(now - c.pop("ago")), duration_s=c.get("duration_s", 0), ring_t=0)
        S["calls"][c["id"]] = c
    S["callbacks"] = {x["id"]: dict(x, done=False) for x in d["callbacks"]}
    S["shortcuts"] = {x["id"]: x for x in d["shortcuts"]}
    for v in d["devices"]:
        v["created_at"] = v["last_used_at"] = iso(now - v.pop("ago")); S["devices"][v["id"]] = v
    S["home"] = {n: json.load(open(os.path.join(SEED, n), encoding="utf-8")) for n in os.listdir(SEED)
                 if n.endswith(".json") and n not in ("data.json", "latest.json")}
    S["latest"] = json.load(open(os.path.join(SEED, "latest.json"), encoding="utf-8"))
    name = S["latest"]["url"].rsplit("/", 1)[1]
    S["pkg"] = (name, open(os.path.join(SEED, name), "rb").read())


def stamp():
    S["clock"] = max(int(time.time() * 1000), S["clock"] + 1)
    return S["clock"]


def touch(c, quiet):
    c["rev"], c["quiet"] = stamp(), quiet
    LOCK.notify_all()


def add_msg(c, st, body, u=None, kind="text", cmid="", out="", err="", atts=(), meta=None, t=None):
    k = S["contacts"].get(c.get("contact")) or {}
    m = {"id": rid("m"), "seq": (c["msgs"][-1]["seq"] if c["msgs"] else 0) + 1, "sender_type": st, "kind": kind,
         "visibility": "internal" if kind == "note" else "public", "body": body, "created_at": iso(t),
         "sender_name": u["name"] if u else (k.get("name", "") if st == "customer" else ""),
         "out_status": out, "out_error": err, "attachments": list(atts), "client_msg_id": cmid, "meta": meta}
    c["msgs"].append(m)
    return m


# ---------------------------------------------------------------- JSON views
def contact_json(k, full):
    o = {f: k.get(f, "") for f in ("name", "phone", "email")}
    if full:
        o.update({f: k.get(f, "") for f in ("id", "display_code", "job_title", "first_seen_at")}, channels=k.get("channels", []),
                 chats_count=sum(1 for c in S["convs"].values() if c.get("contact") == k["id"]))
    return o


def last_pub(c): return next((m for m in reversed(c["msgs"]) if m["kind"] != "note"), None)
def preview(m): return m["body"] or ("[Tệp] " + m["attachments"][0]["name"] if m["attachments"] else "")
def ringing(c): return next((x for x in S["calls"].values() if x["conv"] == c["id"] and x["status"] == "ringing"), None)


def conv_json(c, full=False):
    m, a, k = last_pub(c), S["users"].get(c.get("assignee")) or {}, S["contacts"].get(c.get("contact"))
    o = {"id": c["id"], "status": c["status"], "channel": c["channel"], "subject": c.get("subject", ""),
         "last_msg_at": m and m["created_at"], "last_msg_preview": m and preview(m), "last_msg_sender": m and m["sender_type"],
         "unread": c["unread"], "seq_last": c["msgs"][-1]["seq"] if c["msgs"] else 0, "assignee_id": a.get("id"),
         "assignee_name": a.get("name"), "need_human": c.get("need_human", False), "priority": c.get("priority", 0),
         "contact": contact_json(k, full) if k else None}
    if c.get("sms"): o.update(sms_class=c["sms"]["class"], sms_reason=c["sms"]["reason"])
    if full:
        o["channel_info"] = {"can_reply": not c.get("down")}
        if c.get("sms"): o["sms"] = dict(c["sms"])
    return o


def call_json(x):
    k, u, c = S["contacts"].get(x.get("contact")), S["users"].get(x.get("user")), S["convs"].get(x.get("conv"))
    m = c and last_pub(c)
    return {"id": x["id"], "direction": x["direction"], "status": x["status"], "from": x["from"], "to": x["to"],
            "duration_s": x["duration_s"], "started_at": x["started_at"], "contact": k and contact_json(k, False),
            "conversation_id": x.get("conv"), "user": u and {"name": u["name"]},
            "last_msg_preview": x.get("summary") or (m and preview(m))}


# ---------------------------------------------------------------- routing
A, P = [], []


def route(table, method, pat):
    def deco(f):
        table.append((method, re.compile(pat + "$"), f))
        return f
    return deco


class Ctx:
    pass


def conv_of(x, cid):
    c = S["convs"].get(cid)
    need(c and c["site"] == x.site["id"], 404, "Không tìm thấy hội thoại.")
    return c


@route(A, "GET", "me")
def me(x):
    u = x.u
    return 200, {"data": {"user": {"id": u["id"], "email": u["email"], "name": u["name"]},
                          "properties": [{"id": s, "name": S["sites"][s]["name"]} for s in u["sites"]], "csrf_token": x.s["csrf"]}}


def new_session(uid, device=None):
    tok = secrets.token_urlsafe(32)
    S["sessions"][tok] = {"user": uid, "csrf": secrets.token_urlsafe(24), "device": device}
    return tok, f"{COOKIE}={tok}; Path=/; Secure; HttpOnly; SameSite=Lax"


@route(A, "POST", "auth/logout")
def logout(x):
    S["sessions"].pop(x.tok, None)
    return 200, {}, [f"{COOKIE}=; Path=/; Secure; HttpOnly; Max-Age=0"]


def my_device(x, did):
    d = S["devices"].get(did)
    need(d and d["user"] == x.u["id"], 404, "Không tìm thấy thiết bị.")
    return d


@route(A, "GET", "auth/devices")
def devices(x):
    return 200, {"data": [{k: d[k] for k in ("id", "name", "created_at", "last_used_at")}
                          for d in S["devices"].values() if d["user"] == x.u["id"]]}


@route(A, "POST", "auth/devices")
def dev_register(x):
    d = {"id": rid("d"), "user": x.u["id"], "name": str(x.js.get("name") or "Thiết bị")[:80], "token": secrets.token_urlsafe(32),
         "created_at": iso(), "last_used_at": iso()}
    S["devices"][d["id"]] = d
    x.s["device"] = d["id"]
    return 201, {"data": {"id": d["id"], "token": d["token"]}}


def revoke(x, ids):
    for did in ids:
        S["devices"].pop(did, None)
        for t in [t for t, s in S["sessions"].items() if s["device"] == did and t != x.tok]: del S["sessions"][t]
    return 200, {}


@route(A, "DELETE", r"auth/devices/([^/]+)")
def dev_revoke(x, did): return revoke(x, [my_device(x, did)["id"]])


@route(A, "POST", "auth/devices/revoke-all")
def dev_revoke_all(x): return revoke(x, [d["id"] for d in list(S["devices"].values()) if d["user"] == x.u["id"]])


@route(A, "POST", "auth/device-login")
def dev_login(x):
    tok, did = str(x.js.get("token") or ""), x.js.get("device_id")
    d = next((d for d in S["devices"].values() if secrets.compare_digest(d["token"], tok)), None)
    need(d and did in (None, "", d["id"]), 401, "Thiết bị đã bị thu hồi hoặc mã không đúng.", "auth.device_invalid")
    d["last_used_at"] = iso()
    val, ck = new_session(d["user"], d["id"])
    return 200, {"data": {"session": val}}, [ck]


@route(A, "POST", "push/fcm/subscribe")
def push_sub(x):
    tok = str(x.js.get("token") or "")
    need(tok, 422, "Thiếu token.")
    old = S["push"].get(tok)
    dk = str(x.js.get("device_key") or "")
    if len(dk) < 32: dk = (old or {}).get("device_key") or secrets.token_urlsafe(32)
    S["push"][tok] = dict(old or {"prefs": None, "hide_content": False}, user=x.u["id"], device_key=dk,
                          device_name=str(x.js.get("device_name", ""))[:80], ua=str(x.js.get("ua", ""))[:200])
    return (200 if old else 201), {"data": {"device_key": dk}}


def my_push(x):
    p = S["push"].get(str(x.js.get("token") or ""))
    need(p and p["user"] == x.u["id"], 404, "Thiết bị chưa đăng ký nhận thông báo.")
    return p


@route(A, "DELETE", "push/fcm/subscribe")
def push_unsub(x):
    my_push(x)
    del S["push"][x.js["token"]]
    return 204, None


@route(A, "POST", "push/fcm/prefs")
def push_prefs(x):
    p = my_push(x)
    need(isinstance(x.js.get("prefs"), dict), 422, "Tùy chọn không hợp lệ.")
    p.update(prefs=x.js["prefs"], hide_content=bool(x.js.get("hide_content")))
    return 200, {}


@route(A, "POST", "push/fcm/log")
def push_log(x):
    S["logs"].append({"user": x.u["id"], "kind": str(x.js.get("kind", "")), "version": str(x.js.get("version", "")),
                      "text": str(x.js.get("text", ""))[:20000], "at": iso()})
    return 204, None


# ---- conversations
def sms_counts(convs):
    out = {}
    for k in ("customer", "otp", "system", "spam"):
        cs = [c for c in convs if c["channel"] == "sms" and c["sms"]["class"] == k]
        out[k] = {"unread": sum(1 for c in cs if c["unread"] > 0), "total": len(cs)}
    return out


@route(P, "GET", "conversations")
def conv_list(x):
    q, uid = x.q, x.u["id"]
    sms, folder, view, st = q.get("sms") == "1", q.get("folder", "chats"), q.get("view", "all"), q.get("status", "")
    txt, ch, smsk, contact = q.get("q", "").strip().casefold(), q.get("channel", ""), q.get("smsk", ""), q.get("contact", "")
    site = [c for c in S["convs"].values() if c["site"] == x.site["id"]]

    def ok(c):
        spam = c["status"] == "spam" or (c.get("sms") or {}).get("class") == "spam"
        if contact:
            if c.get("contact") != contact: return False
        elif sms:
            if c["channel"] != "sms" or (folder == "spam") != spam or (smsk and folder != "spam" and c["sms"]["class"] != smsk): return False
        elif c["channel"] == "sms" and not txt: return False
        if not sms and folder != "all" and (c["status"] in ("spam", "trash") if folder == "chats" else c["status"] != folder): return False
        if view == "mine" and c.get("assignee") != uid or view == "unassigned" and c.get("assignee"): return False
        if st and folder == "chats" and c["status"] != st or ch and not sms and c["channel"] != ch: return False
        if q.get("unread") == "1" and c["unread"] <= 0: return False
        if txt:
            j = conv_json(c)
            hay = " ".join(filter(None, [j["subject"], j["last_msg_preview"]] + list((j["contact"] or {}).values())))
            return txt in hay.casefold()
        return True
    # Times have whole seconds: within one second the conversation changed last goes first.
    rows = sorted((c for c in site if ok(c)), key=lambda c: ((last_pub(c) or {}).get("created_at") or "", c["rev"], c["id"]), reverse=True)
    page, limit = max(1, int(q.get("page") or 1)), min(100, max(1, int(q.get("limit") or 30)))
    sc = sms_counts(site)
    return 200, {"data": [conv_json(c) for c in rows[(page - 1) * limit:page * limit]],
                 "meta": {"page": page, "total": len(rows), "sms": sc, "sms_unread": sc["customer"]["unread"] + sc["otp"]["unread"],
                          "unread_total": sum(c["unread"] for c in site if c["channel"] != "sms" and c["status"] not in ("spam", "trash"))}}


@route(P, "GET", r"conversations/([^/]+)")
def conv_detail(x, cid):
    c, after = conv_of(x, cid), int(x.q.get("after_seq") or 0)
    v = S["visitors"].get(c.get("visitor"))
    return 200, {"data": {
        "conversation": conv_json(c, True), "messages": [m for m in c["msgs"] if m["seq"] > after],
        "out_status": [{"id": m["id"], "out_status": m["out_status"], "out_error": m["out_error"] or None} for m in c["msgs"] if m["out_status"]],
        "visitor": v and dict({k: v[k] for k in ("id", "device", "browser", "os", "country", "city", "lang", "first_seen_at")},
                              page_views_total=len(v["pages"]))}}


@route(P, "PATCH", r"conversations/([^/]+)")
def conv_patch(x, cid):
    c, js = conv_of(x, cid), x.js
    need(js.keys() & {"status", "assignee_id"}, 422, "Không có gì để cập nhật.")
    if "status" in js:
        need(js["status"] in ("open", "pending", "closed", "spam", "trash"), 422, "Trạng thái không hợp lệ.")
        c["status"] = js["status"]
    if "assignee_id" in js:
        a = js["assignee_id"] or None
        need(a is None or x.site["id"] in (S["users"].get(a) or {}).get("sites", ()), 422, "Nhân viên không thuộc website này.")
        c["assignee"] = a
    touch(c, 1)
    return 200, {}


@route(P, "POST", r"conversations/([^/]+)/read")
def conv_read(x, cid):
    c = conv_of(x, cid)
    c["unread"] = 0
    touch(c, 1)
    return 200, {}


def staff_msg(x, c, body, cmid, kind="text", atts=()):
    old = next((m for m in c["msgs"] if cmid and m["client_msg_id"] == cmid), None)
    if old: return 200, {"data": old}
    out = "" if kind == "note" else "failed" if c.get("down") else "sent"
    m = add_msg(c, "staff", body, x.u, kind, cmid, out, "Kênh đang mất kết nối." if out == "failed" else "", atts)
    if kind != "note": c["unread"] = 0
    touch(c, 1)
    return 201, {"data": m}


@route(P, "POST", r"conversations/([^/]+)/messages")
def send(x, cid):
    c, text, kind = conv_of(x, cid), str(x.js.get("text") or "").strip(), x.js.get("kind") or "text"
    need(text, 422, "Tin nhắn trống.")
    need(kind in ("text", "note") and len(text) <= 5000, 422, "Tin nhắn không hợp lệ.")
    return staff_msg(x, c, text, str(x.js.get("client_msg_id") or ""), kind)


@route(P, "POST", r"conversations/([^/]+)/messages/([^/]+)/retry")
def retry(x, cid, mid):
    c = conv_of(x, cid)
    m = next((m for m in c["msgs"] if m["id"] == mid), None)
    need(m, 404, "Không tìm thấy tin.")
    need(m["out_status"] == "failed", 409, "Tin này không ở trạng thái lỗi.")
    need(not c.get("down"), 409, "Kênh vẫn đang mất kết nối.")
    m["out_status"], m["out_error"] = "sent", ""
    touch(c, 1)
    return 200, {}


def multipart(raw, ctype):
    b = re.search(r'boundary="?([^";]+)', ctype or "")
    need(b, 400, "Thiếu multipart boundary.")
    parts = {}
    for chunk in raw.split(b"--" + b.group(1).encode())[1:]:
        if chunk.startswith(b"--"): break
        head, _, data = chunk.partition(b"\r\n\r\n")
        h = head.decode("utf-8", "replace")
        name, fn, ct = (re.search(p, h, re.I) for p in (r'; name="([^"]*)"', r'filename="([^"]*)"', r"Content-Type:\s*([^\r\n;]+)"))
        if name: parts[name.group(1)] = (fn and fn.group(1), ct and ct.group(1).strip(), data[:-2] if data.endswith(b"\r\n") else data)
    return parts


@route(P, "POST", r"conversations/([^/]+)/files")
def upload(x, cid):
    c = conv_of(x, cid)
    parts = multipart(x.raw, x.h.headers.get("Content-Type"))
    need("file" in parts and parts["file"][0] is not None, 422, "Thiếu tệp.")
    name, mime, data = parts["file"]
    need(0 < len(data) <= 10 * 1024 * 1024, 413 if data else 422, "Tệp rỗng hoặc quá 10 MB.")
    fid = rid("f")
    S["files"][fid] = {"site": x.site["id"], "name": name[:120] or "tep", "mime": mime or "application/octet-stream", "data": data}
    att = {"id": fid, "name": S["files"][fid]["name"], "mime": S["files"][fid]["mime"], "size": len(data), "state": "ready",
           "url": f"/api/admin/p/{x.site['id']}/files/{fid}"}
    cap = parts.get("text", (0, 0, b""))[2].decode("utf-8", "replace").strip()[:5000]
    return staff_msg(x, c, cap, parts.get("client_msg_id", (0, 0, b""))[2].decode(), atts=[att])


@route(P, "GET", r"files/([^/]+)")
def download(x, fid):
    f = S["files"].get(fid)
    need(f and f["site"] == x.site["id"], 404, "Không tìm thấy tệp.")
    return 200, f["data"], f["mime"]


SMS_ACTS = {"trust": {"allowed": True}, "untrust": {"allowed": False}, "spam": {"class": "spam", "allowed": False},
            "notspam": {"class": "customer", "blocked": False}, "block": {"class": "spam", "blocked": True, "allowed": False}}


@route(P, "POST", r"sms-inbox/conv/([^/]+)/([a-z]+)")
def sms_act(x, cid, act):
    c = conv_of(x, cid)
    need(c["channel"] == "sms" and act in SMS_ACTS, 422, "Thao tác không hợp lệ.")
    aid = rid("a")
    S["undo"][aid] = (c["id"], dict(c["sms"]), x.u["id"])
    c["sms"].update(SMS_ACTS[act])
    if act == "trust" and c["sms"]["class"] == "spam": c["sms"]["class"] = "customer"
    touch(c, 1)
    return 200, {"data": {"action_id": aid}}


@route(P, "POST", r"sms-inbox/undo/([^/]+)")
def sms_undo(x, aid):
    u = S["undo"].get(aid)
    need(u and u[2] == x.u["id"], 404, "Không còn hoàn tác được.")
    c = conv_of(x, u[0])
    c["sms"] = u[1]
    del S["undo"][aid]
    touch(c, 1)
    return 200, {}


@route(P, "GET", "poll")
def poll(x):
    since = x.q.get("since", "")
    since = int(since) if since.isdigit() else None
    end = time.time() + min(25.0, float(x.q.get("wait") or 0))

    def changed(): return [c for c in S["convs"].values() if c["site"] == x.site["id"] and c["rev"] > since]
    while since is not None and not changed() and time.time() < end and S["up"]:
        LOCK.wait(max(0.01, end - time.time()))
    out = []
    for c in changed() if since is not None else []:
        j = conv_json(c)
        o = {k: j[k] for k in ("id", "seq_last", "status", "last_msg_preview", "unread", "last_msg_at")}
        o["quiet"] = c["quiet"]
        r = ringing(c)
        if r: o["call"] = {"id": r["id"]}
        out.append(o)
    return 200, {"data": out, "meta": {"server_time": str(max([S["clock"]] + [since or 0]))}}


# ---- shortcuts
def sc_json(s, u):
    return {k: s[k] for k in ("id", "code", "title", "body", "scope")} | {"can_edit": s.get("owner") == u["id"] or u["role"] == "admin"}


def sc_visible(x): return [s for s in S["shortcuts"].values() if s["site"] == x.site["id"] and (s["scope"] == "all" or s.get("owner") == x.u["id"])]


def sc_check(x, sid=None):
    code, body = str(x.js.get("code") or ""), str(x.js.get("body") or "").strip()
    need(re.fullmatch(r"[a-z0-9_-]{1,64}", code), 422, "Mã gõ tắt chỉ gồm chữ không dấu, số, - và _.")
    need(body and len(body) <= 5000, 422, "Nội dung mẫu trống hoặc quá 5000 ký tự.")
    need(all(s["code"] != code or s["id"] == sid for s in sc_visible(x)), 409, "Mã gõ tắt đã có.")
    return {"code": code, "body": body, "title": str(x.js.get("title") or "").strip()[:100] or code}


def sc_get(x, sid):
    s = next((s for s in sc_visible(x) if s["id"] == sid), None)
    need(s, 404, "Không tìm thấy mẫu.")
    return s


@route(P, "GET", "shortcuts")
def sc_list(x): return 200, {"data": [sc_json(s, x.u) for s in sc_visible(x)]}


@route(P, "POST", "shortcuts")
def sc_create(x):
    scope = x.js.get("scope") or "user"
    need(scope == "user" or scope == "all" and x.u["role"] == "admin", 403, "Chỉ quản trị viên tạo được mẫu chung.")
    s = dict(sc_check(x), id=rid("s"), site=x.site["id"], scope=scope, owner=x.u["id"])
    S["shortcuts"][s["id"]] = s
    return 201, {}


@route(P, "PATCH", r"shortcuts/([^/]+)")
def sc_update(x, sid):
    s = sc_get(x, sid)
    need(sc_json(s, x.u)["can_edit"], 403, "Bạn không sửa được mẫu này.")
    s.update(sc_check(x, sid))
    return 200, {}


@route(P, "DELETE", r"shortcuts/([^/]+)")
def sc_delete(x, sid):
    need(sc_json(sc_get(x, sid), x.u)["can_edit"], 403, "Bạn không xoá được mẫu này.")
    del S["shortcuts"][sid]
    return 200, {}


@route(P, "POST", r"shortcuts/([^/]+)/render")
def sc_render(x, sid):
    s, c = sc_get(x, sid), conv_of(x, str(x.js.get("conversation_id") or ""))
    k = S["contacts"].get(c.get("contact")) or {}
    vals = {"{ten_khach}": k.get("name") or k.get("phone") or "anh/chị", "{ten_nhan_vien}": x.u["name"], "{ten_site}": x.site["name"]}
    return 200, {"data": {"body": re.sub(r"\{ten_khach\}|\{ten_nhan_vien\}|\{ten_site\}", lambda m: vals[m.group(0)], s["body"])}}


# ---- calls, callbacks, invites
MISSED = ("missed", "rejected", "busy")


def call_of(x, cid):
    c = S["calls"].get(cid)
    need(c and c["site"] == x.site["id"], 404, "Không tìm thấy cuộc gọi.")
    return c


@route(P, "GET", "calls")
def calls(x):
    q = x.q
    rows = [c for c in S["calls"].values() if c["site"] == x.site["id"] and (q.get("status") != "missed" or c["status"] in MISSED)
            and q.get("dir", c["direction"]) == c["direction"] and (q.get("mine") != "1" or c.get("user") == x.u["id"])
            and (not q.get("before") or c["started_at"] < q["before"])]
    rows.sort(key=lambda c: (c["started_at"], c["id"]), reverse=True)
    return 200, {"data": [call_json(c) for c in rows[:min(100, max(1, int(q.get("limit") or 30)))]]}


@route(P, "GET", r"calls/([^/]+)")
def call_get(x, cid):
    c = call_of(x, cid)
    u, g = S["users"].get(c.get("user")), x.site.get("greet")
    d = {"status": c["status"], "direction": c["direction"], "user": u and {"id": u["id"], "name": u["name"]}}
    if g and c["direction"] == "in" and c["status"] in ("ringing", "talking"):
        d["greet"] = dict(g, el=round(time.time() - c["ring_t"], 1))
    return 200, {"data": d}


def finish_call(c, status, dur):
    c.update(status=status, duration_s=dur)
    conv = S["convs"].get(c.get("conv"))
    if not conv: return
    peer = c["from"] if c["direction"] == "in" else c["to"]
    text = f"Cuộc gọi nhỡ từ {peer}" if status in MISSED and c["direction"] == "in" else f"Cuộc gọi với {peer} kết thúc ({status}, {dur} giây)"
    add_msg(conv, "system", text, meta={"type": "call", "phone": peer, "status": status, "ev": "end"})
    if status in MISSED and c["direction"] == "in":
        cb = {"id": rid("cb"), "site": c["site"], "conv": conv["id"], "phone": peer, "done": False}
        S["callbacks"][cb["id"]] = cb
    touch(conv, 0)


@route(P, "POST", r"calls/([^/]+)/end")
def call_end(x, cid):
    c = call_of(x, cid)
    need(c["status"] in ("ringing", "talking"), 409, "Cuộc gọi đã kết thúc.")
    res = x.js.get("result")
    need(res in ("answered", "missed", "rejected", "busy", "failed"), 422, "Kết quả không hợp lệ.")
    finish_call(c, res, max(0, int(x.js.get("duration_s") or 0)))
    return 200, {}


@route(P, "GET", "voice/callbacks")
def cb_list(x):
    return 200, {"data": [{"id": t["id"], "conversation_id": t["conv"], "phone": t["phone"]}
                          for t in S["callbacks"].values() if t["site"] == x.site["id"] and not t["done"]]}


@route(P, "POST", r"voice/callbacks/([^/]+)/done")
def cb_done(x, tid):
    t = S["callbacks"].get(tid)
    need(t and t["site"] == x.site["id"] and not t["done"], 404, "Không còn việc gọi lại này.")
    t.update(done=True, by=x.u["id"])
    return 200, {}


def online(c):
    v = S["visitors"].get(c.get("visitor"))
    return bool(v and time.time() - v["seen"] < 120)


@route(P, "GET", "voice/invite/state")
def invite_state(x):
    c = conv_of(x, x.q.get("conversation_id", ""))
    return 200, {"data": {"online": online(c), "pending": c["id"] in S["invites"]}}


@route(P, "POST", "voice/invite")
def invite(x):
    c = conv_of(x, str(x.js.get("conversation_id") or ""))
    need(online(c), 409, "Khách không còn online.")
    S["invites"].add(c["id"])
    return 200, {}


@route(P, "GET", r"monitor/visitors/([^/]+)/history")
def history(x, vid):
    v = S["visitors"].get(vid)
    need(v and v["site"] == x.site["id"], 404, "Không tìm thấy khách truy cập.")
    return 200, {"data": {"pages": v["pages"]}}


# ---- quick SMS
def norm_vn(v):
    s = str(v).strip()
    d = re.sub(r"\D+", "", s)
    if d.startswith("84"): loc = d[2:]
    elif s.startswith("+") or not d.startswith("0"): return None
    else: loc = d[1:]
    return "+84" + loc if re.fullmatch(r"[35789]\d{8}|2\d{9}", loc) else None


def sms_targets(x, src):
    out = []
    c = S["convs"].get(src.get("conversation_id") or "")
    if c and c["site"] == x.site["id"]:
        out += [(S["contacts"].get(c.get("contact")) or {}).get("phone", ""), c.get("subject", "")]
    for key in ("call_id", "gwcall_id"):
        k = S["calls"].get(src.get(key) or "")
        if k and k["site"] == x.site["id"]: out.append(k["from"] if k["direction"] == "in" else k["to"])
    return list(dict.fromkeys(n for n in map(norm_vn, out) if n))


@route(P, "GET", "sms/quick-info")
def sms_info(x):
    s = x.site
    opts = [{"i": i, "mask": n[:5] + "****" + n[-3:], "local": "0" + n[3:5] + "****" + n[-3:]} for i, n in enumerate(sms_targets(x, x.q))]
    return 200, {"data": {"numbers": [{k: n[k] for k in ("id", "label", "sim", "enabled", "online", "default")} for n in s["numbers"]],
                          "to_options": opts, "can_custom_to": x.u["role"] == "admin", "allow_accents": s["allow_accents"], "max_len": s["max_len"]}}


@route(P, "POST", "sms/quick")
def sms_send(x):
    js, s, uid = x.js, x.site, x.u["id"]
    key = re.sub(r"[^A-Za-z0-9]", "", str(js.get("idempotency_key") or ""))[:40]
    old = next((m for m in S["sms_out"].values() if key and m["user"] == uid and m["idem"] == key), None)
    if old: return 200, {"data": {"item": sms_item(old)}}
    num = next((n for n in s["numbers"] if n["id"] == js.get("number_id") and n["enabled"]), None)
    need(num, 422, "Số gửi không dùng được.")
    body = str(js.get("body") or "").strip()
    need(body, 422, "Nhập nội dung tin.")
    need(s["allow_accents"] or not re.search(r"[^\x20-\x7e\n\r]", body), 422, "Tin phải viết không dấu.")
    need(len(body) <= s["max_len"], 422, f"Tin dài quá {s['max_len']} ký tự.")
    if "to" in js:
        need(x.u["role"] == "admin", 403, "Bạn chỉ được chọn số của khách, không nhập số khác.")
        to = norm_vn(js["to"])
        need(to, 422, "Số nhận không hợp lệ.")
    else:
        opts, i = sms_targets(x, js), js.get("to_idx")
        need(isinstance(i, int) and 0 <= i < len(opts), 422, "Khách này chưa có số điện thoại hợp lệ.")
        to = opts[i]
    need(sum(1 for m in S["sms_out"].values() if m["user"] == uid and time.time() - m["t"] < 3600) < 20, 429,
         "Gửi quá nhiều tin trong 1 giờ — thử lại sau.")
    m = {"id": rid("q"), "site": s["id"], "user": uid, "idem": key, "to": to, "body": body, "number": num["id"], "t": time.time(), "i": 0,
         "steps": ["queued", "sending", "sent", "delivered"] if num["online"] else ["queued", "queued", "expired"]}
    S["sms_out"][m["id"]] = m
    return 202, {"data": {"item": sms_item(m)}}


def sms_item(m):
    st = m["steps"][m["i"]]
    return {"id": m["id"], "status": st, "error": "Máy gửi không trực tuyến." if st == "expired" else ""}


@route(P, "GET", r"sms/quick/([^/]+)")
def sms_status(x, qid):
    m = S["sms_out"].get(qid)
    need(m and m["site"] == x.site["id"], 404, "Không tìm thấy tin.")
    m["i"] = min(m["i"] + 1, len(m["steps"]) - 1)
    return 200, {"data": {"item": sms_item(m)}}


def api(x, path):
    if x.method == "POST" and path == "auth/device-login": return dev_login(x)
    sess = S["sessions"].get(x.tok)
    need(sess, 401, "Phiên đăng nhập đã hết hạn.")
    x.s, x.u = sess, S["users"][sess["user"]]
    if x.method != "GET":
        need(secrets.compare_digest(x.h.headers.get("X-CSRF-Token") or "", sess["csrf"]), 403, "Mã CSRF không hợp lệ.", "auth.csrf_invalid")
    table, m = A, re.match(r"p/([^/]+)/(.*)", path)
    if m:
        need(m.group(1) in x.u["sites"], 404, "Không tìm thấy website.")
        x.site, path, table = S["sites"][m.group(1)], m.group(2), P
    for method, rx, f in table:
        g = rx.match(path)
        if g and method == x.method: return f(x, *g.groups())
    raise E(404 if not any(rx.match(path) for _, rx, _ in table) else 405, "Không có đường dẫn này.")


# ---------------------------------------------------------------- outside world (/_stub/...)
def site_arg(js): return S["sites"][js.get("pid") or next(iter(S["sites"]))]


def stub(x, name):
    js = x.js
    if name == "reset":
        load(); LOCK.notify_all(); return 200, {}
    if name == "net":
        S["up"] = bool(js.get("up")); LOCK.notify_all(); return 200, {}
    if name == "state":
        return 200, {k: v for k, v in S.items() if k not in ("files", "pkg", "home", "invites")} | {"invites": sorted(S["invites"])}
    if name == "login":
        u = next((u for u in S["users"].values() if u["email"] == str(js.get("email", "")).lower()), None)
        need(u, 404, "Không có tài khoản này.")
        val, ck = new_session(u["id"])
        return 200, {"data": {"cookie": f"{COOKIE}={val}"}}, [ck]
    if name == "message":
        return stub_message(js)
    if name == "call":
        return stub_call(js)
    if name == "view":
        v = S["visitors"].get(js.get("visitor_id"))
        if not v:
            v = S["visitors"][js["visitor_id"]] = {"id": js["visitor_id"], "site": site_arg(js)["id"], "first_seen_at": iso(), "pages": [],
                                                    **{k: "" for k in ("device", "browser", "os", "country", "city", "lang")}}
        v["pages"].insert(0, {"url": str(js["url"]), "title": js.get("title", ""), "referrer": js.get("referrer", ""), "at": iso()})
        v["seen"] = time.time()
        return 200, {}
    if name == "pbx-code":
        cc = js.get("cc") or base64.urlsafe_b64encode(hashlib.sha256(str(js["cv"]).encode()).digest()).rstrip(b"=").decode()
        code = secrets.token_urlsafe(12)
        S["pbx"][code] = (cc, time.time() + 300)
        return 200, {"data": {"code": code, "link": f"https://tongdai.company.example/?ma={code}" + (f"&cv={js['cv']}" if "cv" in js else "")}}
    if name == "release":
        if "package" in js or "file" in js:
            S["pkg"] = (js.get("file") or S["pkg"][0], str(js["package"]).encode() if "package" in js else S["pkg"][1])
            S["latest"]["url"] = "https://updates.example/dl/" + S["pkg"][0]
        S["latest"].update({k: js[k] for k in ("versionCode", "versionName", "notes", "mandatory", "sha256") if k in js})
        return 200, {}
    if name == "app-home":
        need(isinstance(js.get("json"), dict) and re.fullmatch(r"[\w.-]+\.json", str(js.get("name"))), 422, "name, json")
        S["home"][js["name"]] = js["json"]
        return 200, {}
    raise E(404, "Không có /_stub/" + name)


def conv_for(js):
    c = S["convs"].get(js.get("conversation_id") or "")
    if c: return c
    site, ch = site_arg(js), js.get("channel", "web")
    k = next((k for k in S["contacts"].values() if k["site"] == site["id"] and js.get("phone") and k["phone"] == js["phone"]), None)
    if not k and (js.get("name") or js.get("phone") or js.get("email")):
        k = {"id": rid("k"), "site": site["id"], "first_seen_at": iso(), "display_code": "", "job_title": "", "channels": [ch],
             **{f: js.get(f, "") for f in ("name", "phone", "email")}}
        S["contacts"][k["id"]] = k
    c = {"id": rid("cv"), "site": site["id"], "channel": ch, "contact": k and k["id"], "visitor": js.get("visitor_id"), "status": "open",
         "unread": 0, "msgs": [], "rev": 0, "quiet": 0, "subject": js.get("subject", "")}
    if ch == "sms": c["sms"] = {"class": js.get("sms_class", "customer"), "reason": js.get("sms_reason", ""), "blocked": False, "allowed": False}
    S["convs"][c["id"]] = c
    return c


def stub_message(js):
    c = conv_for(js)
    blocked = (c.get("sms") or {}).get("blocked", False)
    if c["status"] in ("closed", "pending") and not blocked: c["status"] = "open"
    m = add_msg(c, "customer", str(js.get("text", "")))
    c["unread"] += 0 if blocked else 1
    touch(c, 1 if blocked else 0)
    return 200, {"data": {"conversation_id": c["id"], "message_id": m["id"], "seq": m["seq"]}}


def stub_call(js):
    act = js.get("action")
    if act == "ring":
        site, frm = site_arg(js), str(js.get("from", ""))
        conv = conv_for(dict(js, channel="voice", phone=frm))
        c = {"id": rid("ca"), "site": site["id"], "direction": "in", "status": "ringing", "from": frm, "to": site["hotline"], "duration_s": 0,
             "started_at": iso(), "ring_t": time.time(), "contact": conv.get("contact"), "conv": conv["id"], "user": None}
        S["calls"][c["id"]] = c
        S["invites"].discard(conv["id"])
        add_msg(conv, "system", f"Cuộc gọi đến từ {frm}", meta={"type": "call", "phone": frm, "status": "ringing", "ev": "start"})
        touch(conv, 0)
        return 200, {"data": {"call_id": c["id"], "conversation_id": conv["id"]}}
    c = S["calls"].get(js.get("call_id"))
    need(c and c["status"] in ("ringing", "talking"), 404, "Không có cuộc gọi đang diễn ra này.")
    if act == "answer":
        u = next((u for u in S["users"].values() if u["email"] == js.get("email") or not js.get("email") and c["site"] in u["sites"]), None)
        c.update(status="talking", user=u["id"], ans_t=time.time())
        touch(S["convs"][c["conv"]], 1)
    elif act == "end":
        finish_call(c, "answered" if c["status"] == "talking" else "missed", int(time.time() - c.get("ans_t", time.time())))
    else:
        raise E(422, "action: ring | answer | end")
    return 200, {"data": {"status": c["status"]}}


# ---------------------------------------------------------------- other hosts
def other(x, host, path):
    if host in HOME and x.method == "GET":
        m = re.fullmatch(r"/app-home/(" + HOME[host] + ")", path)
        need(m and m.group(1) in S["home"], 404, "")
        return 200, S["home"][m.group(1)]
    if host in UPD and x.method == "GET":
        name, data = S["pkg"]
        if path == "/dl/latest.json":
            return 200, dict({"sha256": hashlib.sha256(data).hexdigest()}, **S["latest"])
        need(path == "/dl/" + name, 404, "")
        return 200, data, "application/vnd.android.package-archive"
    if host == "pbx.example" and path == "/api.php" and x.q.get("hd") == "dn_doi_ma" and x.method == "POST":
        cc, exp = S["pbx"].pop(str(x.js.get("ma")), (None, 0))
        cv = str(x.js.get("cv") or "")
        ok = cc and time.time() < exp and secrets.compare_digest(
            base64.urlsafe_b64encode(hashlib.sha256(cv.encode()).digest()).rstrip(b"=").decode(), cc)
        need(ok, 403, "Mã tổng đài không đúng hoặc đã hết hạn.")
        return 200, {}, [f"td_sess={secrets.token_urlsafe(24)}; Path=/; Secure; HttpOnly"]
    raise E(404, "")


class H(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a): sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if self.headers else "-", fmt % a))

    def body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if not n:
                    while self.rfile.readline().strip(): pass
                    return out
                out += self.rfile.read(n)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def handle_any(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        u = urllib.parse.urlsplit(self.path)
        x = Ctx()
        x.h, x.method, x.raw, x.q = self, self.command, self.body(), dict(urllib.parse.parse_qsl(u.query))
        ck = re.search(COOKIE + r"=([^;\s]*)", self.headers.get("Cookie") or "")
        x.tok = ck.group(1) if ck else ""
        if not u.path.startswith("/_stub/") and not S["up"]:
            self.close_connection = True
            return
        try:
            x.js = {}
            if x.raw and "json" in (self.headers.get("Content-Type") or ""):
                x.js = json.loads(x.raw)
                need(isinstance(x.js, dict), 400, "JSON phải là object.")
            with LOCK:
                if u.path.startswith("/_stub/"): r = stub(x, u.path[7:])
                elif host in BACKEND and u.path.startswith("/api/admin/"): r = api(x, u.path[11:])
                else: r = other(x, host, u.path)
        except E as e:
            r = (e.code, {"error": {"code": e.err, "message": e.msg}})
        except (ValueError, KeyError, TypeError) as e:
            r = (400, {"error": {"code": "invalid", "message": f"Yêu cầu không hợp lệ ({e.__class__.__name__}: {e})."}})
        code, payload = r[0], r[1]
        extra = r[2] if len(r) > 2 else ()
        ctype = extra if isinstance(extra, str) else "application/json; charset=utf-8"
        data = payload if isinstance(payload, bytes) else b"" if payload is None else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(code)
        for c in ([] if isinstance(extra, str) else extra): self.send_header("Set-Cookie", c)
        if code != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if code != 204: self.wfile.write(data)

    do_GET = do_POST = do_PATCH = do_DELETE = do_PUT = handle_any


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--cert"), ap.add_argument("--key"), ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--bind", default="127.0.0.1")
    a = ap.parse_args()
    load()
    srv = ThreadingHTTPServer((a.bind, a.port), H)
    srv.daemon_threads = True
    if a.cert:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.cert, a.key)
        srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    sys.stderr.write(f"stand-in server on {a.bind}:{a.port} ({'https' if a.cert else 'http'})\n")
    srv.serve_forever()


if __name__ == "__main__":
    main()
