#!/usr/bin/env python3
"""Stand-in for the Raldevio workspace server (Net.BASE), for running and testing the app on this
machine. It answers the endpoints that the app calls under /api/ from in-memory data seeded from data.json
(sign-in, the revisioned document store behind /api/sync, chat actions, uploads, calendar, call
signalling, minutes, notes, push log), computing every answer from what it was sent.

    python3 stubs/server.py [--port N] [--data PATH]     (port 0 = any free port)

Binds 127.0.0.1 only; the first line printed is `listening on http://127.0.0.1:PORT`, and sign-in
codes are printed as `login code for EMAIL: 123456`. Python 3 stdlib only.
"""
import argparse, base64, hashlib, json, mimetypes, os, re, secrets, signal, struct, threading, time, traceback, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

LOCK = threading.RLock()                      # one lock around all state
CHUNK, BIG, MAX_BODY = 1 << 20, 50 << 20, 256 << 20
RING_MS, TYPING_MS, STALE_MS, KEEP_CHANGES, DAY = 45_000, 6_000, 60_000, 5000, 86_400_000
COLLS = ("channels", "messages", "reacts", "chatprefs")
SERVER_FIELDS = ("id", "rev", "updatedAt", "updatedBy")
MSG_FIELDS = ("body", "files", "mentions", "replyTo", "thread", "silent", "poll", "everyone", "labels", "meeting", "call", "fwd")
EDITABLE = ("body", "files", "mentions", "labels", "everyone", "thread", "replyTo", "silent")
ID_RE = re.compile(r"^[A-Za-z0-9_.:-]{1,120}$")
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")


# ---- helpers
def now_ms():
    return int(time.time() * 1000)


def iso(ms=None):
    """The one time format: 2024-05-01T10:00:00.000Z (the app compares these as strings)."""
    ms = now_ms() if ms is None else int(ms)
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime(ms // 1000)) + ".%03dZ" % (ms % 1000)


def parse_ms(s):
    """ISO-8601 (any fraction, Z or offset), or "+Nd HH:MM" (days from today, UTC) -> epoch ms or None."""
    m = re.match(r"^\+(\d+)d (\d\d):(\d\d)$", str(s or ""))
    if m:
        return (now_ms() // DAY + int(m[1])) * DAY + (int(m[2]) * 60 + int(m[3])) * 60_000
    m = re.match(r"^(\d{4})-(\d\d)-(\d\d)(?:[T ](\d\d):(\d\d)(?::(\d\d)(?:[.,](\d+))?)?)?(Z|[+-]\d\d:?\d\d)?$", str(s or "").strip())
    if not m:
        return None
    y, mo, d, h, mi, sec, frac, tz = m.groups()
    try:
        ms = int(datetime(int(y), int(mo), int(d), int(h or 0), int(mi or 0), int(sec or 0), tzinfo=timezone.utc).timestamp()) * 1000
    except ValueError:
        return None
    ms += int((frac or "0")[:3].ljust(3, "0"))
    if tz and tz != "Z":
        ms -= (1 if tz[0] == "+" else -1) * (int(tz[1:3]) * 60 + int(tz[-2:])) * 60_000
    return ms


def norm(s):
    ms = parse_ms(s)
    return iso(ms) if ms is not None else ""


def new_id(prefix):
    n, s = now_ms(), ""
    while n:
        n, d = divmod(n, 36)
        s = "0123456789abcdefghijklmnopqrstuvwxyz"[d] + s
    return prefix + s + secrets.token_hex(2)


class Err(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


def need(cond, code, msg):
    if not cond:
        raise Err(code, msg)
    return cond


def num(v, what="number"):
    try:
        return int(v or 0)
    except (TypeError, ValueError):
        raise Err(400, "Bad %s." % what)


def ints(a):
    return [int(x) for x in (a if isinstance(a, list) else []) if isinstance(x, int) or str(x).lstrip("-").isdigit()]


def strip(d):
    return {k: v for k, v in (d or {}).items() if k not in SERVER_FIELDS}


class Raw:
    """A reply that is not JSON: file bytes, a photo, an .ics."""
    def __init__(self, data, ctype, headers=None):
        self.data, self.ctype, self.headers = data, ctype, headers or {}


def png(size, rgb):
    """A small avatar built here: a lighter disc on a solid square."""
    light, c = bytes(min(255, v + 70) for v in rgb), size / 2 - 0.5
    rows = b"".join(b"\0" + b"".join(light if (x - c) ** 2 + (y - c) ** 2 < (size * .3) ** 2 else bytes(rgb) for x in range(size)) for y in range(size))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


# ---- the world: every piece of state
class World:
    def __init__(self, data):
        t0 = now_ms()
        self.people = {int(p["id"]): {"photo": "", "seen": "", "role": "member", "title": "", **p, "id": int(p["id"]), "email": p["email"].lower()}
                       for p in data.get("people", [])}
        self.depts, self.config = data.get("departments", []), data.get("config", {})
        self.personal = {int(k): v for k, v in data.get("personal", {}).items()}
        self.docs, self.rev, self.changes = {c: {} for c in COLLS}, 0, []
        self.sessions, self.codes, self.typing = {}, {}, {}           # typing: ch -> {uid: ms}
        self.calls, self.sig_id, self.scheduled = {}, 0, {}
        self.minutes, self.uploads, self.files = {}, {}, {}
        self.notes, self.tokens, self.push_log = {}, {}, {}           # each keyed by uid
        self.telegram, self.tg_pending, self.accounts = {}, {}, {}
        seed = [("channels", c.pop("id"), dict(c, createdAt=iso(t0 - 30 * DAY))) for c in map(dict, data.get("channels", []))]
        for i, m in enumerate(map(dict, data.get("messages", []))):
            m.update(by=self.name(int(m.get("byId", 0))), createdAt=iso(t0 - int(m.pop("ago", 60)) * 60_000), files=m.get("files", []), mentions=m.get("mentions", []))
            if m.get("poll"):
                m["poll"] = self.norm_poll(m["poll"])
            seed.append(("messages", m.pop("id", "m-seed-%d" % i), m))
        seed += [("reacts", k, {"emojis": v}) for k, v in data.get("reacts", {}).items()]
        for coll, id, d in seed:
            self.rev += 1
            self.docs[coll][id] = dict(d, id=id, rev=self.rev, updatedAt=d.get("createdAt", iso(t0)), updatedBy=int(d.get("byId", 0)))
        self.floor = self.rev                                          # changes up to floor are not kept
        for n in data.get("notes", []):
            self.note(int(n["to"]), n.get("text", ""), n.get("link", ""), int(n.get("by", 0)), n.get("kind", "info"))
        self.events = {}
        for e in data.get("events", []):
            s = (t0 // DAY + int(e.get("day", 1))) * DAY + sum(int(x) * f for x, f in zip(e.get("time", "10:00").split(":"), (3_600_000, 60_000)))
            self.events[e["id"]] = dict({"location": "", "link": "", "notes": "", "allDay": False, "attendees": [], "rsvp": {}}, **{k: v for k, v in e.items() if k not in ("day", "time", "minutes")},
                                        start=iso(s), end=iso(s + int(e.get("minutes", 60)) * 60_000), cancelled=False, createdAt=iso(t0))

    # -- the document store: every write bumps rev and records a change --
    def put_doc(self, coll, id, data, by=0):
        self.rev += 1
        if data is None:
            self.docs[coll].pop(id, None)
        else:
            data = self.docs[coll][id] = dict(strip(data), id=id, rev=self.rev, updatedAt=iso(), updatedBy=by)
        self.changes.append((self.rev, coll, id))
        if len(self.changes) > KEEP_CHANGES:
            self.floor = self.changes[-KEEP_CHANGES - 1][0]
            del self.changes[:-KEEP_CHANGES]
        return data

    def members(self, ch):
        return ints(ch.get("members")) or (ints(ch["id"][3:].split("-")) if ch["id"].startswith("dm-") else [])

    def kind(self, ch):
        return "dm" if ch["id"].startswith("dm-") else ch.get("kind") or "private"

    def can_see(self, uid, ch):
        return ch is not None and (uid in self.members(ch) or self.kind(ch) == "channel")

    def visible(self, uid, coll, id, d):
        if coll == "channels":
            return self.can_see(uid, d)
        if coll == "messages":
            return self.can_see(uid, self.docs["channels"].get(d.get("channel")))
        if coll == "reacts":
            m = self.docs["messages"].get(id.rsplit("__", 1)[0])
            return m is not None and self.visible(uid, "messages", m["id"], m)
        return id == str(uid)

    def chan(self, uid, cid):
        ch = need(self.docs["channels"].get(str(cid or "")), 404, "No such chat.")
        return need(self.can_see(uid, ch) and ch, 403, "You are not in this chat.")

    def msg(self, uid, mid):
        m = need(self.docs["messages"].get(str(mid or "")), 404, "No such message.")
        self.chan(uid, m.get("channel"))
        return m

    def admin(self, uid):
        return self.people[uid].get("role") in ("admin", "super_admin")

    def name(self, uid):
        return self.people[uid]["name"] if uid in self.people else "Someone"

    # -- messages --
    def norm_poll(self, p):
        need(isinstance(p, dict), 400, "Bad poll.")
        opts = []
        for i, o in enumerate(p.get("opts") or []):
            o = dict(o) if isinstance(o, dict) else {"text": str(o)}
            o["id"] = str(o.get("id") or "o%d" % (i + 1))            # the app sends options without ids
            if isinstance(o.get("file"), str) and o["file"] in self.files:
                o["file"] = self.files[o["file"]]["rec"]
            opts.append(o)
        need(len(opts) >= 2, 400, "A poll needs two options.")
        return dict(p, opts=opts, votes={o["id"]: [] for o in opts}, closed=bool(p.get("closed")))

    def post_message(self, uid, p, mid=None):
        ch = self.chan(uid, p.get("channel"))
        if mid and mid in self.docs["messages"]:                      # the same message sent again
            return need(self.docs["messages"][mid].get("byId") == uid and self.docs["messages"][mid], 409, "That message id is taken.")
        need(not mid or ID_RE.match(mid), 400, "Bad message id.")
        d = {k: p[k] for k in MSG_FIELDS if p.get(k) is not None}
        d.update(body=str(d.get("body") or ""), mentions=ints(d.get("mentions")), files=[f for f in d.get("files") or [] if isinstance(f, dict) and f.get("id")])
        if d.get("poll"):
            d["poll"] = self.norm_poll(d["poll"])
        need(d["body"].strip() or d["files"] or d.get("poll") or d.get("call"), 400, "The message is empty.")
        need(not d.get("replyTo") or d["replyTo"] in self.docs["messages"], 400, "The message replied to is gone.")
        d.update(channel=ch["id"], by=self.name(uid), byId=uid, createdAt=iso())
        d = self.put_doc("messages", mid or new_id("m"), d, uid)
        self.typing.get(ch["id"], {}).pop(uid, None)
        self.mark_seen(uid, ch["id"], d["createdAt"])
        link, where = "#/messages/%s?m=%s" % (ch["id"], d["id"]), "a direct chat" if self.kind(ch) == "dm" else ch.get("name") or ch["id"]
        told = {uid}
        for u in d["mentions"]:
            if u not in told and u in self.people and self.can_see(u, ch):
                self.note(u, "%s mentioned you in %s" % (self.name(uid), where), link, uid, "mention")
                told.add(u)
        r = self.docs["messages"].get(d.get("replyTo") or "")
        if r and r.get("byId") not in told:
            self.note(r["byId"], "%s replied to you in %s" % (self.name(uid), where), link, uid, "reply")
        for u in [] if d.get("silent") else self.members(ch):
            if u != uid and self.tokens.get(u) and ch["id"] not in ((self.docs["chatprefs"].get(str(u)) or {}).get("mute") or []):
                self.log_push(u, "%s: %s" % (self.name(uid), d["body"][:60] or "📎 File"), "sent to %d phone(s)" % len(self.tokens[u]))
        return d

    def mark_seen(self, uid, cid, at=None):
        p = strip(self.docs["chatprefs"].get(str(uid)))
        at = at or iso()
        if (p.get("seen") or {}).get(cid, "") < at:
            self.put_doc("chatprefs", str(uid), dict(p, seen=dict(p.get("seen") or {}, **{cid: at})), uid)

    def note(self, uid, text, link, by=0, kind="info"):
        self.notes.setdefault(uid, []).append({"id": new_id("n"), "kind": kind, "text": text, "link": link, "by": by, "at": iso(), "read": False})

    def log_push(self, uid, title, result, why=""):
        self.push_log.setdefault(uid, []).append({"title": title, "at": iso(), "result": result, "why": why})
        del self.push_log[uid][:-50]

    # -- calls --
    def call(self, uid, cid, live=True):
        c = need(self.calls.get(cid), 404, "No such call.")
        ch = self.docs["channels"].get(c["channel"])
        need(str(uid) in c["people"] or (ch and uid in self.members(ch)), 403, "You are not in this call.")
        if live:                                   # a removed or ended call can still be polled, to learn that
            need(c["people"].get(str(uid)) != "removed", 403, "You were removed from the call.")
            need(not c["ended"], 410, "The call has ended.")
        c["last"][str(uid)] = now_ms()
        return c

    def call_view(self, c):
        return {k: c[k] for k in ("id", "channel", "video", "host", "people", "ended", "how")} | {"ice": [], "minutes": {"by": c["minutes"].get("by", 0)}}

    def ring(self, c, uid):
        c["people"][str(uid)], c["rang"][str(uid)] = "ringing", now_ms()

    def settle(self, c):
        """Ends the call when nobody is left to talk to, and posts it into the chat."""
        st = c["people"]
        joined, ringing = [u for u, s in st.items() if s == "joined"], [u for u, s in st.items() if s == "ringing"]
        if c["ended"] or len(joined) >= 2 or (joined and ringing):
            return
        how = "ended" if c["answered"] else "declined" if "declined" in st.values() and not ringing else "missed"
        st.update({u: "missed" for u in ringing} | {u: "left" for u in joined})
        c.update(ended=True, how=how)
        secs, what = (now_ms() - c["answered"]) // 1000 if c["answered"] else 0, "video call" if c["video"] else "voice call"
        body = "📞 %s · %d:%02d" % (what.capitalize(), secs // 60, secs % 60) if how == "ended" else "📞 %s %s" % (how.capitalize(), what)
        try:
            self.post_message(c["host"], {"channel": c["channel"], "body": body, "call": {"id": c["id"], "how": how, "video": c["video"], "secs": secs}})
        except Err:
            pass                                                       # the chat is gone, or the host left it

    def tick(self):
        """Time-driven work: due scheduled messages, unanswered rings, silent peers, stale typing."""
        t = now_ms()
        for s in [s for s in self.scheduled.values() if s["atMs"] <= t]:
            del self.scheduled[s["id"]]
            try:
                self.post_message(s["by"], dict(s["message"], channel=s["channel"]))
            except Err as e:
                print("scheduled %s dropped: %s" % (s["id"], e.msg), flush=True)
        for c in [c for c in self.calls.values() if not c["ended"]]:
            for u, s in list(c["people"].items()):
                if s == "ringing" and t - c["rang"].get(u, t) > RING_MS:
                    c["people"][u] = "missed"
                elif s == "joined" and t - c["last"].get(u, t) > STALE_MS:
                    c["people"][u] = "left"
            self.settle(c)
        self.typing = {ch: {u: v for u, v in who.items() if t - v < TYPING_MS} for ch, who in self.typing.items()}


W = None
ROUTES = []


def route(method, pattern, auth=True):
    def deco(f):
        ROUTES.append((method, re.compile("^" + pattern + "$"), auth, f))
        return f
    return deco


# ---- sign-in
def user(p):
    return {k: p.get(k, "") for k in ("id", "name", "title", "photo", "role", "email")}


def start_session(r, p):
    tok = secrets.token_urlsafe(24)
    W.sessions[tok] = p["id"]
    r.cookies.append("raldevio_session=%s; Path=/; HttpOnly; SameSite=Lax" % tok)
    return {"ok": True, "user": user(p)}


def by_email(email):
    return next((p for p in W.people.values() if p["email"] == email), None)


@route("POST", "/api/app/login", auth=False)
def login(r):
    email = str(r.body.get("email") or "").strip().lower()
    need(EMAIL_RE.match(email), 400, "Enter a valid email address.")
    p = by_email(email)
    if "password" in r.body:
        ok = p and p.get("password") and secrets.compare_digest(str(r.body["password"] or "").encode(), str(p["password"]).encode())
        return start_session(r, need(ok and p, 401, "Wrong email or password."))
    if p is None:
        name = need(str(r.body.get("name") or "").strip()[:80], 400, "NAME")
        nid = max(W.people, default=0) + 1
        p = W.people[nid] = {"id": nid, "name": name, "email": email, "title": "", "role": "member", "photo": "", "seen": ""}
        print("new person %d: %s <%s>" % (p["id"], name, email), flush=True)
    code = "%06d" % secrets.randbelow(1_000_000)
    W.codes[email] = {"code": code, "exp": now_ms() + 600_000, "tries": 0}
    print("login code for %s: %s" % (email, code), flush=True)
    return {"code": True}


@route("POST", "/api/app/login/code", auth=False)
def login_code(r):
    email = str(r.body.get("email") or "").strip().lower()
    c = need(W.codes.get(email), 400, "Ask for a new code first.")
    if c["exp"] < now_ms() or c["tries"] >= 5:
        del W.codes[email]
        raise Err(400, "That code has expired. Ask for a new one.")
    if not secrets.compare_digest(str(r.body.get("code") or "").strip().encode(), c["code"].encode()):
        c["tries"] += 1
        raise Err(400, "Wrong code.")
    del W.codes[email]
    return start_session(r, by_email(email))


@route("POST", "/api/logout", auth=False)
def logout(r):
    W.sessions.pop(r.token, None)
    r.cookies.append("raldevio_session=; Path=/; Max-Age=0; HttpOnly")
    return {"ok": True}


# ---- bootstrap and sync
def rank(p):
    return "admin" if p.get("role") in ("admin", "super_admin") else ""


@route("GET", "/api/me")
def me(r):
    return {"user": user(r.me), "departments": W.depts, "caps": {"sec": {"calendar": "rw"}},
            "people": [{k: p.get(k, "") for k in ("id", "name", "title", "photo")} for p in W.people.values()]}


@route("GET", "/api/chat/people")
def chat_people(r):
    return {"people": [{"id": p["id"], "name": p["name"], "photo": p["photo"], "seen": p["seen"], "rank": rank(p)} for p in W.people.values()]}


@route("GET", r"/api/chat/people/(\d+)")
def chat_person(r, uid):
    p = need(W.people.get(int(uid)), 404, "No such person.")
    boss = W.people.get(p.get("reportsTo") or 0)
    return {k: p.get(k, "") for k in ("id", "name", "title", "email", "workPhone", "team", "bio", "skills", "birthday", "photo", "seen")} | {"rank": rank(p), "reportsTo": boss["name"] if boss else ""}


@route("GET", r"/api/people/(\d+)/photo")
def photo(r, uid):
    p = need(W.people.get(int(uid)), 404, "No such person.")
    h = hashlib.sha1(("%d/%s" % (p["id"], p["photo"])).encode()).digest()
    return Raw(png(64, (60 + h[0] % 140, 60 + h[1] % 140, 60 + h[2] % 140)), "image/png", {"Cache-Control": "max-age=3600"})


@route("GET", "/api/chat/config")
def chat_config(r):
    return {"reactions": W.config.get("reactions", []), "labels": W.config.get("labels", [])}


@route("GET", "/api/sync")
def sync(r):
    W.tick()
    only, since, uid, out = [c for c in (r.q.get("only") or ",".join(COLLS)).split(",") if c in COLLS], num(r.q.get("since"), "since"), r.uid, []
    full = since <= 0 or since < W.floor or since > W.rev       # since > rev: this server restarted
    if full:
        out = [{"coll": c, "id": i, "data": d} for c in only for i, d in W.docs[c].items() if W.visible(uid, c, i, d)]
    else:
        done = set()
        for rev, c, i in reversed(W.changes):                  # the latest state of each changed doc
            if rev <= since:
                break
            if c in only and (c, i) not in done:
                done.add((c, i))
                d = W.docs[c].get(i)
                if d is not None and W.visible(uid, c, i, d):
                    out.append({"coll": c, "id": i, "data": d})
                elif c == "channels" or (d is None and (c != "chatprefs" or i == str(uid))):
                    out.append({"coll": c, "id": i, "data": None})   # deleted, or no longer mine
        out.reverse()
    typing = {ch: [W.name(u) for u in who if u != uid] for ch, who in W.typing.items() if W.can_see(uid, W.docs["channels"].get(ch))}
    calls = [{"id": c["id"], "video": c["video"], "by": W.name(c["host"]), "channel": c["channel"]}
             for c in W.calls.values() if not c["ended"] and c["people"].get(str(uid)) == "ringing"]
    return {"full": full, "rev": W.rev, "changes": out, "typing": {k: v for k, v in typing.items() if v}, "calls": calls}


@route("GET", "/api/docs/invalidate")
def invalidate(r):
    W.tick()
    return {"ok": True, "rev": W.rev}


# ---- document writes
@route("PUT", r"/api/docs/([a-z]+)/([^/]+)")
def doc_put(r, coll, id):
    need(coll in COLLS, 404, "No such collection.")
    need(ID_RE.match(id), 400, "Bad id.")
    body, uid = strip(r.body), r.uid
    if coll == "messages":
        old = W.docs["messages"].get(id)
        if old is None:                                        # a new message under the client's id
            return {"ok": True, "doc": W.post_message(uid, body, id)}
        W.msg(uid, id)
        need(old.get("byId") == uid or W.admin(uid), 403, "Only the author can edit this message.")
        new = strip(old) | {k: ints(body[k]) if k == "mentions" else body[k] for k in EDITABLE if k in body}
        if new.get("body") != old.get("body"):
            new["editedAt"] = iso()
        return {"ok": True, "doc": W.put_doc("messages", id, new, uid)}
    if coll == "reacts":
        mid, _, u = id.rpartition("__")
        need(u == str(uid), 403, "You can only set your own reactions.")
        W.msg(uid, mid)
        emojis = [str(e) for e in body.get("emojis") or [] if e][:20]
        return {"ok": True, "doc": W.put_doc("reacts", id, {"emojis": emojis} if emojis else None, uid)}
    if coll == "chatprefs":
        need(id == str(uid), 403, "You can only set your own preferences.")
        seen = dict((W.docs["chatprefs"].get(id) or {}).get("seen") or {})
        seen.update({k: str(v) for k, v in (body.get("seen") or {}).items() if str(v) > seen.get(k, "")})   # later wins
        return {"ok": True, "doc": W.put_doc("chatprefs", id, dict(body, seen=seen), uid)}
    return {"ok": True, "doc": channel_put(uid, id, body)}


def channel_put(uid, id, body):
    old = W.docs["channels"].get(id)
    if old is None:
        if id.startswith("dm-"):
            ids = ints(id[3:].split("-"))
            need(ids and len(ids) <= 2 and id == "dm-" + "-".join(map(str, sorted(set(ids)))), 400, "A direct chat id is dm-A-B with A < B.")
            need(uid in ids, 403, "You can only open your own direct chats.")
            d = {"kind": "dm", "members": sorted(ids), "self": len(ids) == 1, "group": False}
        else:
            grp = bool(body.get("group")) or id.startswith("grp-")
            d = {"kind": body.get("kind") if body.get("kind") in ("channel", "private") else "private", "members": sorted(set(ints(body.get("members"))) | {uid}),
                 "group": grp, "self": False, "name": str(body.get("name") or "").strip()[:80] or ("New group" if grp else id)}
        need(all(i in W.people for i in d["members"]), 404, "No such person.")
        return W.put_doc("channels", id, d | {"byId": uid, "about": str(body.get("about") or ""), "pins": [], "photo": str(body.get("photo") or ""), "createdAt": iso()}, uid)
    need(W.can_see(uid, old), 403, "You are not in this chat.")
    boss, dm = old.get("byId") == uid or W.admin(uid), W.kind(old) == "dm"
    new = strip(old) | {k: body[k] for k in ("about", "photo", "pins") + (() if dm else ("name", "group")) if k in body}
    if not dm and body.get("kind") in ("channel", "private") and body["kind"] != old.get("kind"):
        new["kind"] = need(boss, 403, "Only the owner can change the chat type.") and body["kind"]
    added = set()
    if "members" in body and not dm:
        cur, want = set(W.members(old)), set(ints(body["members"]))
        need(all(i in W.people for i in want), 404, "No such person.")
        need(boss or cur - want <= {uid}, 403, "Only the owner can remove people.")
        new["members"], added = sorted(want), want - cur
    d = W.put_doc("channels", id, new, uid)
    if added:                                                  # newcomers get the history on their next sync
        for m in [m for m in W.docs["messages"].values() if m.get("channel") == id]:
            for coll, k in [("messages", m["id"])] + [("reacts", k) for k in W.docs["reacts"] if k.startswith(m["id"] + "__")]:
                W.put_doc(coll, k, W.docs[coll][k], W.docs[coll][k].get("updatedBy", 0))
    return d


@route("DELETE", r"/api/docs/([a-z]+)/([^/]+)")
def doc_delete(r, coll, id):
    need(coll in COLLS, 404, "No such collection.")
    uid, d = r.uid, need(W.docs[coll].get(id), 404, "No such document.")
    if coll == "messages":
        ch = W.chan(uid, d.get("channel"))
        need(uid in (d.get("byId"), ch.get("byId")) or W.admin(uid), 403, "Only the author can delete this message.")
        gone = [("reacts", k) for k in W.docs["reacts"] if k.startswith(id + "__")]
    elif coll == "channels":
        need(W.can_see(uid, d) and (d.get("byId") == uid or W.admin(uid)), 403, "Only the owner can delete this chat.")
        gone = [("messages", m["id"]) for m in W.docs["messages"].values() if m.get("channel") == id]
    else:
        need(id == str(uid) or id.endswith("__%d" % uid), 403, "Not yours.")
        gone = []
    for c, k in gone + [(coll, id)]:
        W.put_doc(c, k, None, uid)
    return {"ok": True}


# ---- chat actions
@route("POST", "/api/chat/send")
def chat_send(r):
    return {"ok": True, "id": W.post_message(r.uid, r.body, str(r.body["id"]) if r.body.get("id") else None)["id"]}


@route("POST", "/api/chat/read")
def chat_read(r):
    W.mark_seen(r.uid, W.chan(r.uid, r.body.get("ch"))["id"])
    return {"ok": True}


@route("POST", "/api/chat/typing")
def chat_typing(r):
    W.typing.setdefault(W.chan(r.uid, r.body.get("ch"))["id"], {})[r.uid] = now_ms()
    return {"ok": True}


@route("GET", "/api/chat/reads")
def chat_reads(r):
    ch = W.chan(r.uid, r.q.get("ch"))
    seen = {u: ((W.docs["chatprefs"].get(str(u)) or {}).get("seen") or {}).get(ch["id"], "") for u in W.members(ch)}
    msgs = sorted((m for m in W.docs["messages"].values() if m.get("channel") == ch["id"]), key=lambda m: m["createdAt"])[-100:]
    return {"ch": ch["id"], "msgs": {m["id"]: [{"id": u, "name": W.name(u), "at": s} for u, s in seen.items() if u != m.get("byId") and s >= m["createdAt"]] for m in msgs}}


@route("POST", "/api/chat/pin")
def chat_pin(r):
    m = W.msg(r.uid, r.body.get("id"))
    ch = W.docs["channels"][m["channel"]]
    pins = [p for p in ch.get("pins") or [] if (p.get("id") if isinstance(p, dict) else p) != m["id"]] + ([m["id"]] if r.body.get("on") else [])
    W.put_doc("channels", ch["id"], dict(ch, pins=pins), r.uid)
    return {"ok": True, "pins": pins}


@route("POST", "/api/chat/forward")
def chat_forward(r):
    ids, to = r.body.get("ids"), r.body.get("to")
    need(isinstance(ids, list) and isinstance(to, list) and ids and to, 400, "Pick messages and chats.")
    src = sorted((W.msg(r.uid, i) for i in ids), key=lambda m: m["createdAt"])
    return {"ok": True, "ids": [W.post_message(r.uid, {"channel": c, "body": m["body"], "files": m.get("files"), "poll": m.get("poll") and dict(m["poll"], closed=False),
                                                        "fwd": {"id": m["id"], "by": m["by"], "byId": m["byId"], "from": m["channel"]}})["id"] for c in to for m in src]}


@route("POST", "/api/chat/meet")
def chat_meet(r):
    start, mins = parse_ms(r.body.get("start")) or now_ms(), max(1, num(r.body.get("minutes") or 60, "minutes"))
    code = "".join(chr(97 + b % 26) for b in secrets.token_bytes(10))
    return {"link": "https://meet.workspace.example/%s-%s-%s" % (code[:3], code[3:7], code[7:]), "title": str(r.body.get("title") or "Meeting"),
            "start": iso(start), "end": iso(start + mins * 60_000)}


def sched_view(s):
    m = s["message"]
    return {"id": s["id"], "channel": s["channel"], "text": m.get("body", ""), "body": m.get("body", ""), "files": m.get("files", []),
            "mentions": m.get("mentions", []), "replyTo": m.get("replyTo", ""), "scheduled_for": s["atMs"], "at": iso(s["atMs"])}


@route("POST", "/api/chat/scheduled")
def sched_add(r):
    m = need(r.body.get("message"), 400, "Nothing to schedule.")
    need(isinstance(m, dict) and (str(m.get("body") or "").strip() or m.get("files")), 400, "The message is empty.")
    s = {"id": new_id("s"), "by": r.uid, "channel": W.chan(r.uid, m.get("channel"))["id"], "message": {k: m[k] for k in MSG_FIELDS if k in m},
         "atMs": need(parse_ms(r.body.get("at")), 400, "Pick a time.")}
    W.scheduled[s["id"]] = s
    return {"ok": True, "item": sched_view(s)}


@route("GET", "/api/chat/scheduled")
def sched_list(r):
    W.tick()
    items = [sched_view(s) for s in W.scheduled.values() if s["by"] == r.uid and r.q.get("ch") in (None, "", s["channel"])]
    return {"items": sorted(items, key=lambda s: s["scheduled_for"])}


@route("DELETE", r"/api/chat/scheduled/([^/]+)")
def sched_del(r, id):
    need(W.scheduled.get(id, {}).get("by") == r.uid, 404, "No such scheduled message.")
    del W.scheduled[id]
    return {"ok": True}


@route("GET", "/api/chat/preview")
def chat_preview(r):
    """Computed from the address alone: nothing is fetched."""
    u = urlsplit(str(r.q.get("u") or "").strip())
    need(u.scheme in ("http", "https") and u.hostname, 400, "Not a web address.")
    host, last = u.hostname.lower().removeprefix("www."), unquote(u.path.rstrip("/").rsplit("/", 1)[-1]).rsplit(".", 1)[0]
    title = re.sub(r"[-_+]+", " ", last).strip().capitalize() or host
    return {"url": u.geturl(), "title": title, "site": host, "description": "%s on %s" % (title, host) if last else host, "image": "", "icon": "%s://%s/favicon.ico" % (u.scheme, u.netloc)}


@route("POST", "/api/chat/reply")
def chat_reply(r):
    to = W.msg(r.uid, r.body.get("to"))
    need(to["channel"] == r.body.get("ch"), 400, "That message is in another chat.")
    return {"ok": True, "id": W.post_message(r.uid, {"channel": to["channel"], "body": r.body.get("text"), "replyTo": to["id"]})["id"]}


@route("GET", "/api/chat/me")
def chat_me(r):
    out = user(r.me) | {"telegram": {"linked": r.uid in W.telegram, "username": W.telegram.get(r.uid, "")}, "phones": len(W.tokens.get(r.uid, []))}
    return out | ({"prefs": strip(W.docs["chatprefs"].get(str(r.uid)))} if r.q.get("full") else {})


@route("POST", "/api/chat/telegram/link")
def tg_link(r):
    tok = secrets.token_urlsafe(12)
    W.tg_pending[tok] = r.uid
    return {"url": "https://t.me/RaldevioWorkspaceBot?start=" + tok, "token": tok}


@route("POST", "/api/chat/telegram/hook", auth=False)
def tg_hook(r):
    """Stands in for the bot's webhook: {token, username} completes a link made above."""
    uid = need(W.tg_pending.pop(str(r.body.get("token") or ""), None), 404, "Unknown or used token.")
    W.telegram[uid] = str(r.body.get("username") or "user%d" % uid)
    return {"ok": True}


@route("DELETE", "/api/chat/telegram/link")
def tg_unlink(r):
    W.telegram.pop(r.uid, None)
    return {"ok": True}


def poll_write(r, change, open_only=True):
    """Votes live inside the message's poll (poll.votes {optId: [uid]}), so /api/sync carries them."""
    m = W.msg(r.uid, r.body.get("id"))
    p = need(isinstance(m.get("poll"), dict) and json.loads(json.dumps(m["poll"])), 400, "That message is not a poll.")
    need(not (open_only and p.get("closed")), 400, "The poll is closed.")
    if open_only:
        p["votes"] = {k: [u for u in v if u != r.uid] for k, v in (p.get("votes") or {}).items()}   # my old votes out
    change(m, p)
    W.put_doc("messages", m["id"], dict(m, poll=p), r.uid)
    return {"ok": True, "votes": p["votes"]}


@route("POST", "/api/chat/polls/vote")
def poll_vote(r):
    def vote(m, p):
        choice = list(dict.fromkeys(str(c) for c in r.body.get("choice") or []))
        need(choice and all(c in p["votes"] for c in choice), 400, "Pick an option.")
        need(p.get("multi") or len(choice) == 1, 400, "Pick one option.")
        for c in choice:
            p["votes"][c].append(r.uid)
    return poll_write(r, vote)


@route("POST", "/api/chat/polls/retract")
def poll_retract(r):
    return poll_write(r, lambda m, p: None)


@route("POST", "/api/chat/polls/close")
def poll_close(r):
    def close(m, p):
        need(m.get("byId") == r.uid or W.admin(r.uid), 403, "Only the author can stop this poll.")
        p.update(closed=True, closedAt=iso())
    return poll_write(r, close, open_only=False)


@route("GET", "/api/chat/polls/mine")
def poll_mine(r):
    ps = [m for m in W.docs["messages"].values() if isinstance(m.get("poll"), dict) and W.visible(r.uid, "messages", m["id"], m)]
    return {"polls": [m["id"] for m in ps if m["byId"] == r.uid], "voted": [m["id"] for m in ps if any(r.uid in v for v in m["poll"]["votes"].values())]}


# ---- notes and push
@route("GET", "/api/notes")
def notes(r):
    items = W.notes.get(r.uid, [])[::-1][:100]
    return {"unread": sum(not n["read"] for n in items), "items": items}


@route("POST", "/api/notes/read")
def notes_read(r):
    for n in W.notes.get(r.uid, []):
        n["read"] = True
    return {"ok": True}


@route("POST", "/api/push/(register|unregister)")
def push_reg(r, what):
    tok = need(str(r.body.get("token") or "").strip(), 400, "No token.")
    for toks in W.tokens.values():                             # a phone belongs to one person
        if tok in toks:
            toks.remove(tok)
    if what == "register":
        W.tokens.setdefault(r.uid, []).append(tok)
    return {"ok": True, "phones": len(W.tokens.get(r.uid, []))}


@route("GET", "/api/push/log")
def push_log(r):
    return {"log": W.push_log.get(r.uid, [])[::-1]}


@route("POST", "/api/push/test")
def push_test(r):
    n = len(W.tokens.get(r.uid, []))
    W.log_push(r.uid, "Test notification", "sent to %d phone(s)" % n if n else "not sent", "" if n else "no phone registered")
    return {"phones": n}


# ---- uploads and files
def file_record(r, name, mime, data, channel, extra):
    mime = mime if mime and mime != "application/octet-stream" else mimetypes.guess_type(name)[0] or "application/octet-stream"
    rec = {"id": new_id("f"), "name": name, "mime": mime, "size": len(data)}
    if str(extra.get("thumb") or "").startswith("data:image/") and len(extra["thumb"]) < 100_000:
        rec["thumb"] = extra["thumb"]
    if extra.get("w") and extra.get("h"):
        rec.update(w=num(extra["w"]), h=num(extra["h"]))
    elif data[:8] == b"\x89PNG\r\n\x1a\n" and len(data) > 24:
        rec["w"], rec["h"] = struct.unpack(">II", data[16:24])
    W.files[rec["id"]] = {"rec": rec, "data": data, "by": r.uid, "channel": channel, "got": set()}
    return rec


def safe_name(n):
    return re.sub(r"[\\/\x00-\x1f]", "_", str(n or "")).strip()[:200] or "file"


def upload(r, id):
    u = W.uploads.get(id)
    return need(u and u["by"] == r.uid and u, 404, "No such upload.")


def parts_of(u):
    return max(1, -(-u["size"] // CHUNK)) if u["size"] else max(u["parts"], default=-1) + 1


@route("POST", "/api/chat/uploads")
def up_open(r):
    size = num(r.body.get("size"), "size")
    need(0 <= size <= 4 << 30, 413, "That file is too big.")
    u = {"id": new_id("u"), "by": r.uid, "channel": W.chan(r.uid, r.body.get("channel"))["id"], "name": safe_name(r.body.get("name")), "size": size, "parts": {}, "mime": "", "file": None}
    W.uploads[u["id"]] = u
    return {"id": u["id"], "chunk": CHUNK}


@route("GET", r"/api/chat/uploads/([^/]+)")
def up_state(r, id):
    u = upload(r, id)
    return {"id": id, "parts": sorted(u["parts"]), "chunk": CHUNK, "size": u["size"], "done": bool(u["file"]), "file": u["file"]}


@route("PUT", r"/api/chat/uploads/([^/]+)")
def up_part(r, id):
    u, p = upload(r, id), num(r.q.get("part", "x"), "part")
    need(not u["file"], 409, "That upload is finished.")
    need(p >= 0 and (not u["size"] or p < parts_of(u)), 400, "Part out of range.")
    need(len(r.raw) <= CHUNK, 413, "Part too big.")
    u["parts"][p] = r.raw
    if r.ctype and "json" not in r.ctype:
        u["mime"] = r.ctype.split(";")[0].strip()
    return {"ok": True, "part": p, "have": len(u["parts"])}


@route("POST", r"/api/chat/uploads/([^/]+)/done")
def up_done(r, id):
    u = upload(r, id)
    if not u["file"]:
        n = parts_of(u)
        need(all(i in u["parts"] for i in range(n)), 400, "Missing part %s." % next((i for i in range(n) if i not in u["parts"]), ""))
        data = b"".join(u["parts"][i] for i in range(n))
        need(not u["size"] or len(data) == u["size"], 400, "Got %d bytes of %d." % (len(data), u["size"]))
        u["file"], u["parts"] = file_record(r, u["name"], u["mime"], data, u["channel"], r.body), dict.fromkeys(range(n), b"")
    return u["file"]


@route("POST", "/api/chat/upload")
def up_legacy(r):
    ch = W.chan(r.uid, r.body.get("channel"))
    try:
        data = base64.b64decode(str(r.body.get("data") or ""), validate=True)
    except ValueError:
        raise Err(400, "The file data is not base64.")
    return file_record(r, safe_name(r.body.get("name")), str(r.body.get("mime") or ""), data, ch["id"], r.body)


@route("GET", r"/api/files/([^/]+)")
def file_get(r, id):
    f = need(W.files.get(id), 404, "No such file.")
    f["got"].add(r.uid)
    disp = "attachment" if r.q.get("dl") == "1" else "inline"
    return Raw(f["data"], f["rec"]["mime"], {"Content-Disposition": "%s; filename*=UTF-8''%s" % (disp, quote(f["rec"]["name"])), "Cache-Control": "private, max-age=86400"})


@route("GET", r"/api/chat/files/([^/]+)/state")
def file_state(r, id):
    f = need(W.files.get(id), 404, "No such file.")
    ch = W.docs["channels"].get(f["channel"])
    others = set(W.members(ch) if ch else []) - {f["by"]}
    return {"big": f["rec"]["size"] > BIG, "gone": False, "have": len(f["got"] & others), "of": len(others), "mine": f["by"] == r.uid}


# ---- calendar
def ev_view(e, uid):
    return e | {"mine": e["organizer"] == uid, "you": "yes" if e["organizer"] == uid else e["rsvp"].get(str(uid), "pending")}


def ev_sees(e, uid):
    return e["organizer"] == uid or uid in e["attendees"]


def event(r, id):
    e = W.events.get(id)
    return need(e and ev_sees(e, r.uid) and e, 404, "No such event.")


def ev_fields(b, old=None):
    e = dict(old or {})
    for k in ("title", "location", "link", "notes", "allDay", "start", "end", "attendees"):
        if k in b or old is None:
            v = b.get(k)
            if k == "allDay":
                e[k] = bool(v)
            elif k == "attendees":
                e[k] = sorted(set(ints(v)))
            elif k in ("start", "end"):
                e[k] = iso(need(parse_ms(v), 400, "Give the event a %s time." % k))
            else:
                e[k] = str(v or "")[:2000]
    need(e["start"] < e["end"], 400, "The event must end after it starts.")
    need(e["title"].strip(), 400, "Give the event a title.")
    need(all(u in W.people for u in e["attendees"]), 404, "No such person.")
    return e


def within(s, e, a, b):
    return s < b and e > a


@route("GET", "/api/calendar")
def calendar(r):
    a, b = norm(r.q.get("from")), norm(r.q.get("to"))
    need(a and b and a <= b, 400, "Give from and to times.")
    mine = [dict(x, s=norm(x.get("s")), e=norm(x.get("e"))) for x in W.personal.get(r.uid, [])]
    out = {"events": sorted((ev_view(e, r.uid) for e in W.events.values() if ev_sees(e, r.uid) and within(e["start"], e["end"], a, b)), key=lambda e: e["start"]),
           "personal": [x for x in mine if within(x["s"], x["e"], a, b)]}
    if r.q.get("people"):
        out["busy"] = {str(u): busy(u, a, b) for u in ints(r.q["people"].split(","))}
    return out


def busy(u, a, b):
    """Busy blocks of one person: events not cancelled nor declined, and personal items."""
    segs = [(e["start"], e["end"]) for e in W.events.values() if ev_sees(e, u) and not e["cancelled"] and e["rsvp"].get(str(u)) != "no"]
    segs += [(norm(x.get("s")), norm(x.get("e"))) for x in W.personal.get(u, [])]
    return [{"s": s, "e": e} for s, e in sorted(segs) if within(s, e, a, b)]


@route("POST", "/api/calendar/events")
def ev_add(r):
    e = ev_fields(r.body) | {"id": new_id("e"), "organizer": r.uid, "rsvp": {}, "cancelled": False, "createdAt": iso()}
    W.events[e["id"]] = e
    for u in set(e["attendees"]) - {r.uid}:
        W.note(u, "%s invited you: %s" % (W.name(r.uid), e["title"]), "#/calendar?event=" + e["id"], r.uid, "event")
    return {"ok": True, "id": e["id"], "event": ev_view(e, r.uid)}


@route("GET", r"/api/calendar/events/([A-Za-z0-9_-]+)\.ics")
def ev_ics(r, id):
    e = event(r, id)
    t = lambda s: re.sub(r"[-:]", "", s[:19]) + "Z"
    esc = lambda s: re.sub(r"([\\;,])", r"\\\1", str(s)).replace("\n", "\\n")
    ics = ["BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Raldevio//Workspace stand-in//EN", "BEGIN:VEVENT", "UID:%s@workspace.example" % id, "DTSTAMP:" + t(iso()),
           "DTSTART:" + t(e["start"]), "DTEND:" + t(e["end"]), "SUMMARY:" + esc(e["title"]), "LOCATION:" + esc(e["location"]),
           "DESCRIPTION:" + esc((e["notes"] + "\n" + e["link"]).strip()), "STATUS:" + ("CANCELLED" if e["cancelled"] else "CONFIRMED"), "END:VEVENT", "END:VCALENDAR", ""]
    return Raw("\r\n".join(ics).encode(), "text/calendar; charset=utf-8", {"Content-Disposition": 'attachment; filename="%s.ics"' % id})


@route("GET", r"/api/calendar/events/([A-Za-z0-9_-]+)")
def ev_get(r, id):
    return {"event": ev_view(event(r, id), r.uid)}


@route("(PUT|DELETE)", r"/api/calendar/events/([A-Za-z0-9_-]+)")
def ev_change(r, id):
    e = event(r, id)
    need(e["organizer"] == r.uid or W.admin(r.uid), 403, "Only the organizer can change this event.")
    if r.method == "DELETE":
        e["cancelled"] = True
        for u in set(e["attendees"]) - {r.uid}:
            W.note(u, "%s cancelled: %s" % (W.name(r.uid), e["title"]), "#/calendar?event=" + id, r.uid, "event")
        return {"ok": True}
    e = W.events[id] = ev_fields(r.body, e)
    e["rsvp"] = {k: v for k, v in e["rsvp"].items() if int(k) in e["attendees"]}
    return {"ok": True, "event": ev_view(e, r.uid)}


@route("POST", r"/api/calendar/events/([A-Za-z0-9_-]+)/rsvp")
def ev_rsvp(r, id):
    e = event(r, id)
    need(r.body.get("status") in ("yes", "maybe", "no"), 400, "Answer yes, maybe or no.")
    need(not e["cancelled"], 400, "That event was cancelled.")
    e["rsvp"][str(r.uid)] = r.body["status"]
    return {"ok": True, "event": ev_view(e, r.uid)}


PROVIDERS = ("google", "microsoft", "apple")


@route("GET", "/api/calendar/accounts")
def cal_accounts(r):
    return {"accounts": list(W.accounts.get(r.uid, {}).values()), "avail": dict.fromkeys(PROVIDERS, True)}


@route("DELETE", r"/api/calendar/accounts/([^/]+)")
def cal_account_del(r, k):
    need(W.accounts.get(r.uid, {}).pop(k, None), 404, "No such account.")
    return {"ok": True}


@route("GET", r"/api/calendar/oauth/([a-z]+)/start")
def oauth_start(r, k):
    need(k in PROVIDERS[:2], 404, "Unknown calendar provider.")
    return {"url": "https://oauth.workspace.example/%s/authorize?state=%s" % (k, secrets.token_urlsafe(12))}   # no provider here


@route("POST", "/api/calendar/apple")
def cal_apple(r):
    need(EMAIL_RE.match(str(r.body.get("appleId") or "").strip()), 400, "Enter your Apple ID email.")
    need(len(str(r.body.get("password") or "").strip()) >= 8, 400, "Enter an app-specific password.")
    acc = W.accounts.setdefault(r.uid, {})["apple"] = {"k": "apple", "provider": "apple", "email": r.body["appleId"].strip(), "at": iso()}
    return {"ok": True, "account": acc}


# ---- calls and minutes
@route("POST", "/api/calls")
def call_start(r):
    ch = W.chan(r.uid, r.body.get("channel"))
    W.tick()
    c = next((c for c in W.calls.values() if c["channel"] == ch["id"] and not c["ended"]), None)   # a live call here: join it
    if c is None:
        cid = new_id("c")
        c = W.calls[cid] = {"id": cid, "channel": ch["id"], "video": bool(r.body.get("video")), "host": r.uid, "people": {}, "rang": {}, "last": {},
                            "signals": [], "ended": False, "how": "", "answered": 0, "minutes": {}}
        for u in set(W.members(ch)) - {r.uid}:
            W.ring(c, u)
            if W.tokens.get(u):
                W.log_push(u, "📞 %s call from %s" % ("Video" if c["video"] else "Voice", W.name(r.uid)), "sent to %d phone(s)" % len(W.tokens[u]))
    return join(c, r.uid)


def join(c, uid):
    c["people"][str(uid)], c["last"][str(uid)] = "joined", now_ms()
    if uid != c["host"] and not c["answered"]:
        c["answered"] = now_ms()
    return W.call_view(c)


@route("POST", r"/api/calls/([^/]+)/join")
def call_join(r, id):
    return join(W.call(r.uid, id), r.uid)


@route("GET", r"/api/calls/([^/]+)")
def call_poll(r, id):
    W.tick()
    c, since = W.call(r.uid, id, live=False), num(r.q.get("since"), "since")
    return W.call_view(c) | {"signals": [{k: s[k] for k in ("id", "from", "kind", "data")} for s in c["signals"]
                                         if s["id"] > since and (s["to"] == r.uid or (s["to"] == 0 and s["from"] != r.uid))]}


def add_signal(c, frm, to, kind, data):
    W.sig_id += 1
    c["signals"] = c["signals"][-1999:] + [{"id": W.sig_id, "from": frm, "to": to, "kind": kind, "data": data}]
    return {"ok": True, "id": W.sig_id}


@route("POST", r"/api/calls/([^/]+)/(signal|react)")
def call_signal(r, id, what):
    c = W.call(r.uid, id)
    need(c["people"].get(str(r.uid)) == "joined", 409, "Join the call first.")
    if what == "react":
        return add_signal(c, r.uid, 0, "react", {"e": str(r.body.get("e") or "")[:16]})
    to, kind = num(r.body.get("to"), "recipient"), str(r.body.get("kind") or "")
    need(re.match(r"^[a-z]{1,20}$", kind), 400, "Bad signal kind.")
    need(to == 0 or str(to) in c["people"], 404, "That person is not in the call.")   # to 0 = everyone else
    return add_signal(c, r.uid, to, kind, r.body["data"] if isinstance(r.body.get("data"), dict) else {})


@route("POST", r"/api/calls/([^/]+)/(decline|hangup|end|leave)")
def call_leave(r, id, what):
    c, me = W.call(r.uid, id, live=False), str(r.uid)
    declined = what == "decline" or r.body.get("how") == "declined"
    if not c["ended"] and c["people"].get(me) in ("joined", "ringing", None):
        c["people"][me] = "declined" if declined or c["people"].get(me) != "joined" else "left"
        W.settle(c)
    return W.call_view(c) | {"ok": True}


@route("POST", r"/api/calls/([^/]+)/reached")
def call_reached(r, id):
    c = W.call(r.uid, id, live=False)
    c.setdefault("reached", []).append(r.uid)
    return {"ok": True, "ringing": c["people"].get(str(r.uid)) == "ringing"}


@route("POST", r"/api/calls/([^/]+)/(invite|remove)")
def call_people(r, id, what):
    c = W.call(r.uid, id)
    need(c["people"].get(str(r.uid)) == "joined", 409, "Join the call first.")
    if what == "invite":
        who = ints(r.body.get("people"))
        need(who and all(u in W.people for u in who), 400, "Pick people to invite.")
        for u in who:
            if c["people"].get(str(u)) != "joined":
                W.ring(c, u)
    else:
        need(c["host"] == r.uid or W.admin(r.uid), 403, "Only the host can remove people.")
        u = str(num(r.body.get("user"), "user"))
        need(u in c["people"], 404, "That person is not in the call.")
        c["people"][u] = "removed"
        W.settle(c)
    return W.call_view(c)


@route("POST", r"/api/calls/([^/]+)/minutes")
def minutes_start(r, id):
    c = W.call(r.uid, id)
    need(c["minutes"].get("by") in (None, r.uid), 409, "Someone is already taking minutes.")
    mid = new_id("mn")
    W.minutes[mid] = {"id": mid, "call": id, "by": r.uid, "parts": {}, "done": False}
    c["minutes"] = {"by": r.uid, "id": mid}
    return {"id": mid}


def minutes(r, id):
    m = need(W.minutes.get(id), 404, "No such minutes.")
    need(m["by"] == r.uid, 403, "Not your minutes.")
    return need(not m["done"] and m, 400, "Those minutes are already finished.")


@route("POST", r"/api/minutes/([^/]+)/audio")
def minutes_audio(r, id):
    m, part = minutes(r, id), num(r.q.get("part", "x"), "part")
    need(part >= 1 and r.raw, 400, "Parts count from 1 and are not empty.")
    if part == 1:
        m["parts"].clear()                                     # a resend starts over from part 1
    m["parts"][part] = r.raw
    return {"ok": True, "part": part}


@route("POST", r"/api/minutes/([^/]+)/finish")
def minutes_finish(r, id):
    m = minutes(r, id)
    n = len(m["parts"])
    need(n and sorted(m["parts"]) == list(range(1, n + 1)), 400, "Audio parts are missing.")
    m.update(done=True, size=sum(map(len, m["parts"].values())))
    c = W.calls.get(m["call"])
    if c and c["minutes"].get("id") == id:
        c["minutes"] = {}
    W.note(r.uid, "Minutes received (%d KB of audio)" % (m["size"] // 1024), "#/minutes/" + id, 0, "minutes")
    return {"ok": True, "id": id, "size": m["size"], "parts": n}


# ---- HTTP plumbing
class Req:
    pass


def dispatch(r):
    wrong_method = False
    for method, rx, auth, f in ROUTES:
        m = rx.match(r.path)
        if m and not re.fullmatch(method, r.method):
            wrong_method = True
        elif m:
            need(r.me is not None or not auth, 401, "Please sign in.")
            return f(r, *[unquote(g) for g in m.groups()])
    raise Err(405, "Method not allowed.") if wrong_method else Err(404, "Not found.")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"                              # keep-alive, as OkHttp likes
    server_version = "RaldevioStandIn/1"

    def log_message(self, fmt, *args):                          # quiet: stdout carries only what tests read
        pass

    def handle_any(self):
        r, cookies = Req(), []
        try:
            u, n = urlsplit(self.path), int(self.headers.get("Content-Length") or 0)
            if n > MAX_BODY:
                self.close_connection = True
                raise Err(413, "Too big.")
            r.method, r.path, r.headers, r.cookies = self.command, u.path, self.headers, cookies
            r.q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
            r.raw, r.ctype, r.body = self.rfile.read(n) if n > 0 else b"", (self.headers.get("Content-Type") or "").lower(), {}
            bytes_body = r.path.endswith("/audio") or (r.method == "PUT" and r.path.startswith("/api/chat/uploads/"))
            if r.raw and not bytes_body:
                try:
                    r.body = json.loads(r.raw.decode("utf-8"))
                except ValueError:
                    raise Err(400, "The body is not valid JSON.")
                need(isinstance(r.body, dict), 400, "The body must be a JSON object.")
            jar = dict(c.strip().split("=", 1) for c in (self.headers.get("Cookie") or "").split(";") if "=" in c)
            r.token = jar.get("raldevio_session", "")
            with LOCK:
                r.uid = W.sessions.get(r.token)
                r.me = W.people.get(r.uid)
                if r.me:
                    r.me["seen"] = iso()                       # presence
                res, status = dispatch(r), 200
        except Err as e:
            res, status = {"error": e.msg}, e.code
        except Exception as e:
            traceback.print_exc()
            res, status = {"error": "Server error: %s" % e.__class__.__name__}, 500
        raw = isinstance(res, Raw)
        data = res.data if raw else json.dumps(res, ensure_ascii=False).encode()
        try:
            self.send_response(status)
            self.send_header("Content-Type", res.ctype if raw else "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            for k, v in list(res.headers.items() if raw else []) + [("Set-Cookie", c) for c in cookies]:
                self.send_header(k, v)
            self.end_headers()
            self.wfile.write(data)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    global W
    ap = argparse.ArgumentParser(description="Stand-in workspace server for the Raldevio app.")
    ap.add_argument("--port", type=int, default=8765, help="0 = any free port (default 8765)")
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    a = ap.parse_args()
    with open(a.data, encoding="utf-8") as f:
        W = World(json.load(f))
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    port = srv.server_address[1]
    stop = threading.Event()

    def ticker():                                              # scheduled messages and rings come due on their own
        while not stop.wait(1.0):
            with LOCK:
                try:
                    W.tick()
                except Exception:
                    traceback.print_exc()

    def on_signal(*_):
        raise KeyboardInterrupt
    threading.Thread(target=ticker, daemon=True).start()
    signal.signal(signal.SIGTERM, on_signal)
    signal.signal(signal.SIGINT, on_signal)
    print("listening on http://127.0.0.1:%d" % port, flush=True)
    try:
        srv.serve_forever(poll_interval=0.25)
    except KeyboardInterrupt:
        pass
    finally:
        stop.set()
        srv.server_close()
        print("stopped", flush=True)


if __name__ == "__main__":
    main()
