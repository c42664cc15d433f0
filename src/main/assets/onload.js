// Reader API for both views: test.html loads this file into each chapter (WebView), EPUBReader3
// evaluates it after each load (XWalk). Positions are character offsets over the body's text.
(function (w, d) {
    var J = w.JavaCallback || {}, FONT_DIR = 'file:///sdcard/fzdianda/download/', T0 = Date.now(),
        H = {}, A = {}, pend = null, spk = -1,
        css = '.highlight-green{background:rgba(60,200,60,.35)}.highlight-yellow{background:rgba(255,220,0,.45)}' +
            '.highlight-purple{background:rgba(170,90,255,.35)}.highlight-orange{background:rgba(255,150,0,.4)}' +
            '.highlight-underline{border-bottom:2px solid #e33}.annotate-text,.annotate-record,.annotate-draw,' +
            '.annotate-photo{border-bottom:1px dashed #39f}.exam-result{color:#c00}';

    function list() {
        var n = [], o = [], t = '', x, tw = d.createTreeWalker(d.body, 5, function (e) {
            return e.nodeType == 1 && (/^(script|style)$/i.test(e.nodeName) || e.hasAttribute('data-skip')) ? 2 : 1;
        }, false);
        while ((x = tw.nextNode())) if (x.nodeType == 3) { n.push(x); o.push(t.length); t += x.data; }
        return {n: n, o: o, t: t};
    }

    function off(L, c, k) {
        var i = L.n.indexOf(c), r;
        if (i >= 0) return L.o[i] + k;
        r = d.createRange(); r.setStart(c, k);
        for (i = 0; i < L.n.length; i++) if (r.comparePoint(L.n[i], 0) >= 0) return L.o[i];
        return L.t.length;
    }

    function sel() {
        var s = w.getSelection(), r, L, a, b;
        if (!s || !s.rangeCount || s.isCollapsed) return null;
        r = s.getRangeAt(0); L = list();
        a = off(L, r.startContainer, r.startOffset); b = off(L, r.endContainer, r.endOffset);
        return a < b ? [a, b, L] : null;
    }

    function ok(q) { return q.height > 0; }

    function rs(n, a, b) {
        var r = d.createRange(); r.setStart(n, a); r.setEnd(n, b);
        return [].filter.call(r.getClientRects(), ok);
    }

    function rectAt(p) {
        var L = list(), i, k, q;
        for (i = 0; i < L.n.length; i++) if (p < L.o[i] + L.n[i].length) {
            for (k = Math.max(0, p - L.o[i]); k < L.n[i].length; k++) if ((q = rs(L.n[i], k, k + 1)).length) return q[0];
        }
        return null;
    }

    function first(L) {
        var pg = paged(), i, k, q, v = function (r) { return pg ? r.left >= 0 : r.top >= 0; };
        for (i = 0; i < L.n.length; i++) {
            q = rs(L.n[i], 0, L.n[i].length);
            if (!q.length || !v(q[q.length - 1])) continue;
            for (k = 0; k < L.n[i].length; k++) {
                q = rs(L.n[i], k, k + 1);
                if (q.length && v(q[0]) && /\S/.test(L.n[i].data[k])) return L.o[i] + k;
            }
        }
        return 0;
    }

    function wrap(s, e, cls, key, id) {
        var L = list(), i, x, a, b, sp;
        for (i = 0; i < L.n.length; i++) {
            x = L.n[i]; a = Math.max(s, L.o[i]) - L.o[i]; b = Math.min(e, L.o[i] + x.length) - L.o[i];
            if (a >= b || !/\S/.test(x.data.slice(a, b))) continue;
            if (b < x.length) x.splitText(b);
            if (a > 0) x = x.splitText(a);
            sp = d.createElement('span'); sp.className = cls; sp.setAttribute(key, id);
            x.parentNode.insertBefore(sp, x); sp.appendChild(x);
        }
    }

    function spans(key, id) {
        return [].filter.call(d.querySelectorAll('span[' + key + ']'), function (s) {
            return id == null || s.getAttribute(key) == String(id);
        });
    }

    function unwrap(key, id) {
        spans(key, id).forEach(function (s) {
            var p = s.parentNode;
            while (s.firstChild) p.insertBefore(s.firstChild, s);
            p.removeChild(s); p.normalize();
        });
    }

    function rects(key, id) {
        var q = [];
        spans(key, id).forEach(function (s) { q = q.concat([].filter.call(s.getClientRects(), ok)); });
        return q;
    }

    // Java puts these strings between single quotes in javascript: URLs and splits them on $ and |.
    function clean(t) { return t.replace(/[$|'"\\%\s]+/g, ' ').trim() || '-'; }

    function ser(s, e, id, cls, t) { return [s, e, id, cls, 'body', clean(t)].join('$'); }

    function parse(str) {
        return String(str || '').split('|').slice(1).map(function (x) { return x.split('$'); })
            .filter(function (p) { return p.length > 3 && +p[1] > +p[0]; });
    }

    function uid(p) { return p + Date.now().toString(36) + Math.random().toString(36).slice(2, 7); }

    function paged() { return !!J.setCurrentPage; }

    // Panels: XWalk places them over the view, WebView over the scrolled content.
    function panel(q) {
        var a = q[0], b = q[q.length - 1], x = paged() ? 0 : w.pageXOffset, y = paged() ? 0 : w.pageYOffset;
        return [a.left + a.width / 2 + x, a.top + y, b.left + b.width / 2 + x, b.bottom + y].map(Math.round);
    }

    function doc(r) { return r ? [r.left + w.pageXOffset, r.top + w.pageYOffset] : null; }

    function goRect(r) {
        if (paged()) J.setCurrentPage(r ? Math.floor((r.left + w.pageXOffset + 1) / w.innerWidth) : 0);
        else if (r) w.scrollTo(0, r.top + w.pageYOffset - 40);
    }

    function redraw() {
        if (w.pageFit) w.pageFit();
        if (J.requestBitmapInit && Date.now() - T0 > 2500) J.requestBitmapInit();
    }

    function clearSelection() { var s = w.getSelection(); if (s) s.removeAllRanges(); }

    function initPanel() {
        var s = w.getSelection(), q, p;
        if (!s || !s.rangeCount) return;
        J.selectionChanged(s.toString());
        q = [].filter.call(s.getRangeAt(0).getClientRects(), ok);
        if (q.length) { p = panel(q); J.initPanel(p[0], p[1], p[2], p[3]); }
    }

    function addHighlight(id, s, e, cls, t) { H[id] = [s, e, cls, t]; wrap(s, e, cls, 'data-h', id); }

    function highlightSelection(style) {
        var r = sel(), s, e, rm = [], id, more = true;
        if (!r) return;
        s = r[0]; e = r[1];
        while (more) {
            more = false;
            for (id in H) if (rm.indexOf(id) < 0 && H[id][0] < e && H[id][1] > s) {
                s = Math.min(s, H[id][0]); e = Math.max(e, H[id][1]); rm.push(id); more = true;
            }
        }
        rm.forEach(function (x) { unwrap('data-h', x); delete H[x]; });
        id = uid('h');
        addHighlight(id, s, e, style, r[2].t.slice(s, e));
        J.saveHighlightLocation(ser(s, e, id, style, H[id][3]), rm);
        clearSelection(); J.endSelectionMode(); redraw();
    }

    function changeHighlight(id, style) {
        var h = H[id];
        if (!h) return;
        h[2] = style;
        spans('data-h', id).forEach(function (s) { s.className = style; });
        J.modifyHighlightLocation(id, ser(h[0], h[1], id, style, h[3]));
        redraw();
    }

    function deleteHighlight(id) { unwrap('data-h', id); delete H[id]; redraw(); }

    function restoreHighlight(str) {
        var t = list().t;
        unwrap('data-h'); H = {};
        parse(str).forEach(function (p) { addHighlight(p[2], +p[0], +p[1], p[3], t.slice(+p[0], +p[1])); });
        redraw();
    }

    function locationHighlight(id) { goRect(rects('data-h', id)[0]); }

    function canAddAttachment(v) {
        var r = sel(), can = !!r, id;
        if (r) {
            J.selectionChanged(r[2].t.slice(r[0], r[1]));
            for (id in A) if (A[id][0] < r[1] && A[id][1] > r[0]) can = false;
        }
        pend = can ? r : null;
        J.returnCanAddAttachmentResult(can, v);
    }

    function icon(cid) {
        var p = doc(rects('data-c', cid)[0]);
        if (p) J.addAttachment2Web(cid, p[0], p[1]);
    }

    function addAttachment(id, cls) {
        var r = pend || sel(), cid = uid('c');
        pend = null;
        if (!r) return;
        A[cid] = [r[0], r[1], cls];
        wrap(r[0], r[1], cls, 'data-c', cid);
        J.saveAttachmentLocation(id, ser(r[0], r[1], cid, cls, r[2].t.slice(r[0], r[1])));
        icon(cid);
        clearSelection(); J.endSelectionMode(); redraw();
    }

    function deleteAttachment(cid) { unwrap('data-c', cid); delete A[cid]; redraw(); }

    function restoreAttachment(str) {
        unwrap('data-c'); A = {};
        parse(str).forEach(function (p) {
            A[p[2]] = [+p[0], +p[1], p[3]];
            wrap(+p[0], +p[1], p[3], 'data-c', p[2]);
            icon(p[2]);
        });
        redraw();
    }

    function reLocationAttachment() { for (var cid in A) icon(cid); }

    function locationAttachment(cid) { goRect(rects('data-c', cid)[0]); }

    function range(j) {
        try { return JSON.parse(j).characterRange; } catch (e) { return null; }
    }

    function addBookmark(id) {
        var L = list(), s = first(L), j = JSON.stringify({characterRange: {start: s, end: s + 1}});
        if (!/\S/.test(L.t)) return J.deleteBookmark(id);
        J.saveBookmarkSelection(id, L.t.slice(s, s + 80).replace(/\s+/g, ' ').trim().slice(0, 50), j);
        restoreBookmark(id, j);
    }

    function restoreBookmark(id, j) {
        var c = range(j), p = c && doc(rectAt(+c.start));
        if (p) J.addBookmark2Web(id, p[0], p[1]);
    }

    function locationBookmark(j) { var c = range(j); goRect(c && rectAt(+c.start)); }

    function esc(s) { return s.replace(/\s+/g, ' ').replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;'); }

    function search(word) {
        var t = list().t, lo = t.toLowerCase(), q = String(word).toLowerCase(), res = [], i = 0;
        if (q) while ((i = lo.indexOf(q, i)) >= 0) {
            res.push(esc(t.slice(Math.max(0, i - 15), i)) + '<font color="red">' + esc(t.substr(i, q.length)) +
                '</font>' + esc(t.substr(i + q.length, 30)));
            i += q.length;
        }
        J.returnSearchResult(word, res);
    }

    function locationSearch(word, n) {
        var L = list(), lo = L.t.toLowerCase(), q = String(word).toLowerCase(), i = -q.length, k, r, a, b;
        for (k = 0; q && k <= n && (i = lo.indexOf(q, i + q.length)) >= 0; k++) ;
        if (!q || i < 0 || k <= n) return goRect(null);
        for (k = 0; k < L.n.length; k++) {
            if (!a && i < L.o[k] + L.n[k].length) a = [L.n[k], i - L.o[k]];
            if (!b && L.n[k].length && i + q.length <= L.o[k] + L.n[k].length) b = [L.n[k], i + q.length - L.o[k]];
        }
        r = d.createRange(); r.setStart(a[0], a[1]); r.setEnd(b[0], b[1]);
        clearSelection(); w.getSelection().addRange(r);
        goRect(rectAt(i));
    }

    function speakSelection() { var r = sel(); spk = r ? r[0] : first(list()); speak(1); }

    function speak() {
        var t = list().t, c, e;
        if (spk < 0) spk = first(list());
        while (spk < t.length) {
            c = t.substr(spk, 200); e = c.search(/[。！？!?；;\n]/) + 1;
            if (!e) e = c.length < 200 || c.lastIndexOf(' ') < 1 ? c.length : c.lastIndexOf(' ') + 1;
            spk += e; c = c.slice(0, e).trim();
            if (c) return J.speak(c);
        }
        spk = -1;
        J.speakEnd();
    }

    function speakStop() { spk = -1; }

    function playPause() { [].forEach.call(d.querySelectorAll('audio,video'), function (m) { m.pause(); }); }

    function setFontName(f) {
        var s = d.getElementById('rd-font') || (d.head || d.documentElement).appendChild(d.createElement('style'));
        s.id = 'rd-font';
        s.textContent = f ? '@font-face{font-family:"' + f + '";src:url("' + FONT_DIR + f + '.ttf")}' +
            'body,body *{font-family:"' + f + '"!important}' : '';
        if (f && d.fonts) d.fonts.load('1em "' + f + '"').then(function () {
            if (J.restore) J.restore();
            redraw();
        }, function () {});
    }

    // Exam markup: <form class="exam" data-paper="ID"> with named inputs; the answer shows in .exam-result.
    function initExam(user, bid, host) {
        [].forEach.call(d.querySelectorAll('form.exam'), function (f) {
            if (f.examReady) return;
            f.examReady = true;
            f.addEventListener('change', redraw, false);
            f.addEventListener('submit', function (ev) {
                var ans = {}, out = f.querySelector('.exam-result') || f.appendChild(d.createElement('div')), E = w.EpubCallback;
                ev.preventDefault();
                [].forEach.call(f.elements, function (x) {
                    if (!x.name || /^(submit|button|reset)$/.test(x.type) || /^(radio|checkbox)$/.test(x.type) && !x.checked) return;
                    ans[x.name] = ans[x.name] == null ? x.value : ans[x.name] + ',' + x.value;
                });
                out.className = 'exam-result'; out.setAttribute('data-skip', '1');
                out.textContent = E && E.submitExam ? E.submitExam(JSON.stringify({userId: user, bookId: bid,
                    examHost: host, paperId: f.getAttribute('data-paper') || f.id, answers: ans})) || '' : '';
                redraw();
            }, false);
        });
    }

    function start() {
        T0 = Date.now();
        J.allImage([].map.call(d.images, function (i) { return i.src; }));
        if (J.getFont) setFontName(J.getFont());
        J.onload();
    }

    [initPanel, highlightSelection, changeHighlight, deleteHighlight, restoreHighlight, canAddAttachment,
        addAttachment, deleteAttachment, restoreAttachment, reLocationAttachment, locationAttachment, addBookmark,
        restoreBookmark, locationBookmark, locationHighlight, search, locationSearch, clearSelection, setFontName,
        initExam, speakSelection, speak, speakStop, playPause].forEach(function (f) { w[f.name] = f; });

    var st = d.createElement('style');
    st.textContent = css;
    (d.head || d.documentElement).appendChild(st);
    d.addEventListener('selectionchange', function () {
        var s = w.getSelection();
        if (s && !s.isCollapsed) J.selectionChanged(s.toString());
    }, false);
    d.addEventListener('click', function (ev) {
        var t = ev.target, id = null, p, q;
        while (t && t.nodeType == 1 && !(id = t.getAttribute('data-h'))) t = t.parentNode;
        if (!id || !w.getSelection().isCollapsed || !(q = rects('data-h', id)).length) return;
        p = panel(q);
        J.initHighlightPanel(id, p[0], p[1], p[2], p[3]);
    }, false);
    d.addEventListener('play', function (ev) { if (J.play) J.play(ev.target.currentSrc || ev.target.src || ''); }, true);
    if (d.readyState == 'complete') start(); else w.addEventListener('load', start, false);
})(window, document);
