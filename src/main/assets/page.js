// Lays the chapter out as viewport-wide columns, one page each; MyWebView3 scrolls by page width.
(function (w, d) {
    var M = 20, J = w.JavaCallback, st = d.createElement('style');
    (d.head || d.documentElement).appendChild(st);

    function p(k, v) { return '-webkit-' + k + ':' + v + '!important;' + k + ':' + v + '!important;'; }

    function fit() {
        var W = w.innerWidth, H = w.innerHeight, c = W - 2 * M, h = H - 2 * M, e = d.documentElement, n;
        st.textContent = 'html{margin:0!important;padding:0!important;height:' + H + 'px!important}' +
            'body{margin:' + M + 'px!important;padding:0!important;box-sizing:content-box!important;width:' + c +
            'px!important;height:' + h + 'px!important;' + p('column-width', c + 'px') + p('column-gap', 2 * M + 'px') +
            p('column-fill', 'auto') + '}img,svg,video{max-width:100%;max-height:' + h + 'px}';
        e.style.width = W + 'px';
        n = Math.max(1, Math.ceil(Math.max(e.scrollWidth, d.body.scrollWidth) / W));
        e.style.width = n * W + 'px';
        return n;
    }

    fit();
    w.pageFit = fit;
    w.addEventListener('resize', function () {
        var n = fit();
        J.setCurrentPage(Math.min(Math.round(w.pageXOffset / w.innerWidth), n - 1));
        J.requestBitmapInit();
    }, false);
})(window, document);
