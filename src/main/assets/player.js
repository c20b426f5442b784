/*
 * Signage player page. Plays a campaign's items in a loop aligned to server time:
 * loop position = (serverNow - startEpoch) mod totalMs, serverNow = Date.now() + __clockOffsetMs.
 *
 * A "loop clock" is the master: position = baseU + (serverNow - baseT) * rate while playing.
 * Items switch when the clock enters them; a playing video is slaved to the clock
 * (seek when far off, small playbackRate nudges when near). LAN sync adjusts the clock.
 * The page talks back through window.Native (the app's JsBridge) when it exists.
 */
(function () {
  'use strict';

  var TICK_MS = 50;               // main loop period
  var POSITION_REPORT_MS = 50;    // Native.onPositionUpdate period: the LAN leader ticks with this value
  var LOAD_TIMEOUT_MS = 8000;     // an item that shows nothing by then counts as failed
  var NUDGE_MS = 80;              // LanSyncManager defaults: nudge / seek thresholds
  var SEEK_MS = 500;
  var NUDGE_SLOW = 0.95, NUDGE_FAST = 1.05;
  var DEFAULT_ITEM_S = 10;        // used when an item has no positive duration

  var stage = document.getElementById('stage');
  var loader = document.getElementById('loader');
  var loaderText = document.getElementById('loader-text');
  var loaderProgress = document.getElementById('loader-progress');
  var loaderBar = document.getElementById('loader-bar');

  var S = {
    campaign: null, items: [], totalMs: 0,
    gen: 0,              // bumped by every load/stop; stale async work checks it
    status: 'idle',      // idle | playing | paused | stopped
    rate: 1,             // clock rate (playerSetRate / LAN nudge); 0 holds the clock
    lanNudge: 0,         // -1 slowing, +1 speeding, 0 none
    baseU: 0, baseT: 0,  // loop clock (unwrapped position in ms at server time baseT)
    lastLoop: 0, lastU: 0, key: null,
    cur: null, next: null,
    muted: false,        // becomes true once unmuted autoplay is refused
    watchAt: null, watchFiredFor: null,
    lastReport: 0, z: 1
  };

  // ── helpers ──────────────────────────────────────────────────────────────

  function native(name) {
    var n = window.Native;
    if (!n || typeof n[name] !== 'function') return undefined;
    try { return n[name].apply(n, Array.prototype.slice.call(arguments, 1)); }
    catch (e) { console.warn('Native.' + name + ' failed: ' + e); return undefined; }
  }
  function serverNow() { return Date.now() + (Number(window.__clockOffsetMs) || 0); }
  function mod(a, m) { return ((a % m) + m) % m; }
  function effRate() { return S.status === 'playing' ? S.rate : 0; }
  function unwrapped(now) { return S.baseU + (now - S.baseT) * effRate(); }
  function rebase() { var now = serverNow(); S.baseU = unwrapped(now); S.baseT = now; }
  function setStatus(st) { rebase(); S.status = st; }
  function setClockRate(r) { rebase(); S.rate = r; }
  function setUnwrapped(u) {
    S.baseU = u; S.baseT = serverNow(); S.lastU = u;
    S.lastLoop = S.totalMs ? Math.floor(u / S.totalMs) : 0;
  }
  function alignToEpoch(epoch) { setUnwrapped(serverNow() - epoch); }
  function positionMs() { return S.totalMs ? mod(unwrapped(serverNow()), S.totalMs) : 0; }

  function locate(items, pos) {
    for (var i = 0; i < items.length; i++) {
      if (pos < items[i].startMs + items[i].durMs) return { index: i, offset: pos - items[i].startMs };
    }
    return { index: items.length - 1, offset: 0 };
  }

  function normalizeItems(raw) {
    var t = 0;
    return raw.map(function (it) {
      var d = Number(it.duration);
      var n = {
        id: String(it.id), name: it.name || String(it.id), cdnUrl: it.cdnUrl || '',
        isVideo: String(it.type || '').toLowerCase() === 'video',
        durMs: (d > 0 ? d : DEFAULT_ITEM_S) * 1000, startMs: t
      };
      t += n.durMs;
      return n;
    });
  }

  function mediaSrc(item) {
    var local = native('getMediaUrl', item.id);
    return (local ? String(local) : '') || item.cdnUrl;
  }

  function report(e, type, cause, delayMs) {
    var ev = { itemName: e.item.name, itemIndex: e.index, type: type };
    if (delayMs !== undefined) ev.delayMs = Math.max(0, Math.round(delayMs));
    if (cause) ev.cause = cause;
    native('onPlaybackEvent', JSON.stringify(ev));
  }

  // ── loader ───────────────────────────────────────────────────────────────

  function showLoader(message) {
    loaderText.textContent = message == null ? '' : String(message);
    loaderProgress.className = 'hidden';
    loader.className = '';
  }
  function updateLoadingProgress(current, total, title) {
    var c = Number(current) || 0, t = Number(total) || 0;
    loaderText.textContent = (title ? String(title) + '\n' : '') + (t > 0 ? c + ' / ' + t : '');
    loaderBar.style.width = (t > 0 ? Math.min(100, Math.max(0, 100 * c / t)) : 0) + '%';
    loaderProgress.className = '';
    loader.className = '';
  }
  function hideLoader() { loader.className = 'hidden'; }

  // ── media entries (one element per item being shown or preloaded) ─────────

  function createEntry(item, index, gen) {
    var e = { item: item, index: index, gen: gen, ready: false, failed: false, started: false,
      current: false, dead: false, old: null, t0: 0, nudge: 0, waiters: [] };
    var src = mediaSrc(item);
    e.usedCdn = !item.cdnUrl || src === item.cdnUrl;
    var el;
    if (item.isVideo) {
      el = document.createElement('video');
      el.muted = S.muted; el.playsInline = true; el.preload = 'auto'; el.loop = false;
      el.setAttribute('playsinline', ''); el.setAttribute('webkit-playsinline', '');
      el.addEventListener('loadeddata', function () { markReady(e); });
      el.addEventListener('playing', function () { if (e.current && !e.dead) started(e); });
      el.addEventListener('error', function () {
        var err = el.error;
        fail(e, 'video error' + (err ? ' code ' + err.code + (err.message ? ': ' + err.message : '') : ''));
      });
    } else {
      el = document.createElement('img');
      el.alt = '';
      el.addEventListener('load', function () { markReady(e); });
      el.addEventListener('error', function () { fail(e, 'image failed to load'); });
    }
    e.el = el;
    stage.appendChild(el);
    if (src) el.src = src; else setTimeout(function () { fail(e, 'no media url'); }, 0);
    return e;
  }

  function settle(e) { var w = e.waiters; e.waiters = []; w.forEach(function (f) { f(); }); }

  function markReady(e) {
    if (e.dead || e.ready) return;
    e.ready = true;
    settle(e);
    if (!e.current) native('onPreloadComplete', e.item.id);
    else if (!e.item.isVideo) started(e);
  }

  function started(e) {
    if (e.started) return;
    e.started = true;
    dropOld(e);
    report(e, 'item_start', null, performance.now() - e.t0);
  }

  function fail(e, cause) {
    if (e.dead || e.failed) return;
    if (!e.usedCdn) {               // local copy failed: try the CDN once
      e.usedCdn = true;
      e.el.src = e.item.cdnUrl;
      if (e.item.isVideo) e.el.load();
      return;
    }
    e.failed = true;
    settle(e);
    report(e, 'item_error', cause);
    if (e.current) dropOld(e);      // show black instead of the previous item
  }

  function dropOld(e) { if (e.old) { destroy(e.old); e.old = null; } }

  function destroy(e) {
    if (!e || e.dead) return;
    e.dead = true; e.current = false;
    settle(e);
    dropOld(e);
    var el = e.el;
    if (e.item.isVideo) { try { el.pause(); el.removeAttribute('src'); el.load(); } catch (x) { /* ignore */ } }
    if (el.parentNode) el.parentNode.removeChild(el);
  }

  function clearStage() {
    destroy(S.cur); destroy(S.next); S.cur = S.next = null; S.key = null;
  }

  function waitSettled(e, timeoutMs) {
    return new Promise(function (resolve) {
      if (e.ready || e.failed || e.dead) { resolve(); return; }
      e.waiters.push(resolve);
      setTimeout(resolve, timeoutMs);
    });
  }

  // Make item `index` the visible one; the previous one stays below it until the new one shows.
  function switchTo(index) {
    var old = S.cur, e = S.next;
    if (!e || e.index !== index || e.gen !== S.gen || e.dead) { destroy(e); e = createEntry(S.items[index], index, S.gen); }
    S.next = null;
    var keep = null;
    if (old) {
      old.current = false;
      if (old.started && !old.failed) { keep = old; dropOld(old); }
      else { keep = old.old; old.old = null; destroy(old); }
    }
    if (keep && keep.item.isVideo) { try { keep.el.pause(); } catch (x) { /* ignore */ } }  // freeze its frame, stop its sound
    e.old = keep; e.current = true; e.t0 = performance.now();
    e.el.style.zIndex = String(++S.z);
    e.el.style.visibility = 'visible';
    S.cur = e;
    if (e.failed) dropOld(e);
    else if (e.item.isVideo) startVideo(e);
    else if (e.ready) started(e);
    setTimeout(function () {
      if (S.cur === e && !e.started && !e.failed && !e.dead && effRate() > 0) { e.usedCdn = true; fail(e, 'load timeout'); }
    }, LOAD_TIMEOUT_MS);
    // Preload the following item (for a one-item loop: a second copy of the same item).
    var ni = (index + 1) % S.items.length;
    S.next = createEntry(S.items[ni], ni, S.gen);
  }

  function targetSec(e) { return (positionMs() - e.item.startMs) / 1000; }

  function startVideo(e) {
    var v = e.el;
    function go() {
      if (e.dead || S.cur !== e) return;
      var t = targetSec(e);
      if (t > 0.05 && (!isFinite(v.duration) || t < v.duration)) { try { v.currentTime = t; } catch (x) { /* ignore */ } }
      playVideo(e);
    }
    if (v.readyState >= 1) go(); else v.addEventListener('loadedmetadata', go, { once: true });
  }

  function playVideo(e) {
    var v = e.el;
    if (e.dead || e.failed || effRate() <= 0) return;
    v.playbackRate = effRate();
    var wasMuted = v.muted;
    var p = v.play();
    if (p && p.catch) {
      p.catch(function (err) {
        if (e.dead || S.cur !== e) return;
        if (err && err.name === 'NotAllowedError' && !wasMuted) {   // autoplay with sound refused
          S.muted = true; v.muted = true; playVideo(e);
        } else if (!err || err.name !== 'AbortError') {
          fail(e, 'play() rejected: ' + (err && (err.name + ': ' + err.message)));
        }
      });
    }
  }

  // Keep the current video on the loop clock: seek when far off, nudge playbackRate when near.
  function syncVideo() {
    var e = S.cur;
    if (!e || !e.item.isVideo || e.dead || e.failed) return;
    var v = e.el, r = effRate();
    if (r <= 0) { if (!v.paused) v.pause(); return; }
    if (v.readyState < 1) return;
    var t = targetSec(e);
    if (isFinite(v.duration) && t >= v.duration - 0.05) return;  // file shorter than slot: hold last frame
    if (v.paused) { try { v.currentTime = t; } catch (x) { /* ignore */ } playVideo(e); return; }
    if (v.seeking || v.readyState < 3) return;
    var drift = (v.currentTime - t) * 1000, ad = Math.abs(drift);   // + = video ahead
    if (ad >= SEEK_MS) { v.currentTime = t; e.nudge = 0; }
    else if (ad >= NUDGE_MS || (e.nudge && ad > NUDGE_MS / 4)) e.nudge = drift > 0 ? -1 : 1;
    else e.nudge = 0;
    var want = r * (e.nudge < 0 ? NUDGE_SLOW : e.nudge > 0 ? NUDGE_FAST : 1);
    if (Math.abs(v.playbackRate - want) > 0.001) v.playbackRate = want;
  }

  // Re-evaluate which item the clock is in; hard = also seek the current video right now.
  function resync(hard) {
    if (!S.campaign || S.status !== 'playing') return;
    var loc = locate(S.items, positionMs());
    var key = S.lastLoop + ':' + loc.index;
    if (key !== S.key) { S.key = key; switchTo(loc.index); return; }
    var e = S.cur;
    if (hard && e && e.item.isVideo && !e.dead && e.el.readyState >= 1) {
      try { e.el.currentTime = Math.max(0, targetSec(e)); } catch (x) { /* ignore */ }
      e.nudge = 0;
    }
    syncVideo();
  }

  // ── main loop ────────────────────────────────────────────────────────────

  function checkWatch() {
    if (S.watchAt != null && serverNow() >= S.watchAt && S.watchFiredFor !== S.watchAt) {
      S.watchFiredFor = S.watchAt; S.watchAt = null;
      native('onScheduleBoundary');
    }
  }

  function tick() {
    checkWatch();
    if (!S.campaign || S.status !== 'playing' || !S.totalMs) return;
    var now = serverNow(), u = unwrapped(now), loop = Math.floor(u / S.totalMs), pos = u - loop * S.totalMs;
    if (loop !== S.lastLoop) {
      // Report only a natural wrap, not a jump of the clock offset.
      if (loop === S.lastLoop + 1 && u - S.lastU < 2000) native('onLoopBoundary', Math.round(now - pos));
      S.lastLoop = loop;
    }
    S.lastU = u;
    var loc = locate(S.items, pos), key = loop + ':' + loc.index;
    if (key !== S.key) { S.key = key; switchTo(loc.index); }
    syncVideo();
    var pnow = performance.now();
    if (pnow - S.lastReport >= POSITION_REPORT_MS) { S.lastReport = pnow; native('onPositionUpdate', Math.round(pos)); }
  }

  function armWatch(at) {
    var t = Number(at);
    S.watchAt = t > 0 ? t : null;
  }

  function sameContent(c, items) {
    var old = S.campaign;
    if (!old || old.campaignId !== c.campaignId || old.playlistId !== c.playlistId ||
        Number(old.startEpoch) !== Number(c.startEpoch) || S.items.length !== items.length) return false;
    for (var i = 0; i < items.length; i++) {
      var a = S.items[i], b = items[i];
      if (a.id !== b.id || a.durMs !== b.durMs || a.isVideo !== b.isVideo) return false;
    }
    return true;
  }

  // ── API called by the app ────────────────────────────────────────────────

  window.onCampaignReady = function (campaign, immediate) {
    if (!campaign || !campaign.items || !campaign.items.length) return Promise.reject(new Error('Campaign has no items'));
    var items = normalizeItems(campaign.items);
    var total = items[items.length - 1].startMs + items[items.length - 1].durMs;
    armWatch(campaign.windowEndsAt);
    if (!immediate && S.status === 'playing' && sameContent(campaign, items)) {
      S.campaign = campaign;            // same content, new version: keep playing seamlessly
      return Promise.resolve();
    }
    var gen = ++S.gen;
    var epoch = Number(campaign.startEpoch) > 0 ? Number(campaign.startEpoch) : serverNow();
    var first = locate(items, mod(serverNow() - epoch, total)).index;
    var pre = createEntry(items[first], first, gen);
    // Keep the old content (or the loader) on screen until the first item has loaded.
    return waitSettled(pre, LOAD_TIMEOUT_MS).then(function () {
      if (gen !== S.gen) { destroy(pre); return; }
      destroy(S.next);
      S.next = pre; S.key = null;
      S.campaign = campaign; S.items = items; S.totalMs = total;
      campaign.startEpoch = epoch;
      S.status = 'playing'; S.rate = 1; S.lanNudge = 0;
      alignToEpoch(epoch);
      hideLoader();
      tick();
    });
  };

  window.onForceSync = function (startEpoch) {
    var epoch = Number(startEpoch);
    if (!S.campaign || !(epoch > 0)) return;
    S.campaign.startEpoch = epoch;
    if (S.status !== 'playing') return;       // resumePlayback realigns to it
    setClockRate(1); S.lanNudge = 0;
    alignToEpoch(epoch);
    resync(true);
  };

  window.playerSeekTo = function (ms) {
    var p = Number(ms);
    if (!S.campaign || !isFinite(p)) return;
    setUnwrapped(S.lastLoop * S.totalMs + mod(p, S.totalMs));
    resync(true);
  };

  window.playerSetRate = function (rate) {
    var r = Number(rate);
    if (!isFinite(r) || r < 0) return;
    setClockRate(r); S.lanNudge = 0;
    syncVideo();
  };

  window.onLanSyncTick = function (leaderTime, position, phase, startEpoch) {
    if (!S.campaign || !S.totalMs) return;
    if (phase === 'LOOP') {
      var epoch = Number(startEpoch) > 0 ? Number(startEpoch) : serverNow();
      S.campaign.startEpoch = epoch;
      if (S.status !== 'playing') return;
      setClockRate(1); S.lanNudge = 0;
      alignToEpoch(epoch);
      resync(false);
      return;
    }
    if (phase !== 'TICK' || S.status !== 'playing' || S.rate === 0) return;
    var leader = Number(position);
    if (!isFinite(leader)) return;
    leader = mod(leader, S.totalMs);
    var drift = positionMs() - leader;              // + = this screen is ahead
    if (drift > S.totalMs / 2) drift -= S.totalMs;
    else if (drift < -S.totalMs / 2) drift += S.totalMs;
    var ad = Math.abs(drift);
    if (ad >= SEEK_MS) {
      setClockRate(1); S.lanNudge = 0;
      window.playerSeekTo(leader);
    } else if (ad >= NUDGE_MS || (S.lanNudge && ad > NUDGE_MS / 2)) {
      S.lanNudge = drift > 0 ? -1 : 1;
      setClockRate(drift > 0 ? NUDGE_SLOW : NUDGE_FAST);
    } else if (S.lanNudge) {
      S.lanNudge = 0; setClockRate(1);
    }
  };

  window.player = {
    pause: function () {
      if (S.status !== 'playing') return;
      setStatus('paused');
      syncVideo();
    },
    resumePlayback: function () {
      if (S.status !== 'paused' || !S.campaign) return;
      S.status = 'playing'; S.rate = 1; S.lanNudge = 0;
      alignToEpoch(Number(S.campaign.startEpoch));   // rejoin the schedule, not the paused spot
      hideLoader();
      resync(true);
    },
    stopForSchedule: function (showWaiting) {
      S.gen++;
      S.status = 'stopped'; S.campaign = null; S.items = []; S.totalMs = 0;
      S.watchAt = null;
      clearStage();
      if (showWaiting) showLoader(typeof showWaiting === 'string' ? showWaiting : 'Waiting for schedule…');
      else hideLoader();                         // blank black screen
    },
    armWindowWatch: function (opts) {
      armWatch(opts && typeof opts === 'object' ? opts.windowEndsAt : opts);
      checkWatch();
    }
  };

  window.getPlaybackState = function () {
    var c = S.campaign, e = S.cur;
    var v = window.__playlistVersion != null ? window.__playlistVersion : (c ? c.version : null);
    return JSON.stringify({
      status: S.status, campaignId: c ? c.campaignId : null, playlistId: c ? c.playlistId : null,
      version: v, itemIndex: e ? e.index : -1, itemId: e ? e.item.id : null,
      positionMs: Math.round(positionMs()), totalDurationMs: S.totalMs, rate: S.rate
    });
  };

  window.getPlaybackPositionMs = function () { return Math.round(positionMs()); };

  window.showLoader = showLoader;
  window.updateLoadingProgress = updateLoadingProgress;

  setInterval(tick, TICK_MS);
})();
