/*
 * Injected by AddDevice into every page of its WebView once the page has loaded. When the user
 * taps a table row, the row is handed to the app: HtmlViewer.seturl gets the address of the
 * document holding the row, then HtmlViewer.getrow gets that one row as table HTML. The script
 * runs only in the top document, so it walks the frames itself.
 */
(function () {
    function rowOf(node) {
        while (node && !(node.tagName && node.tagName.toUpperCase() === 'TR')) {
            node = node.parentNode;
        }
        return node;
    }

    function contentOf(frame) {
        try {
            return frame.contentDocument;
        } catch (e) {
            return null;
        }
    }

    function watch(doc) {
        if (!doc || doc.htmlViewerWatched) {
            return;
        }
        doc.htmlViewerWatched = true;
        doc.addEventListener('click', function (event) {
            var row = rowOf(event.target);
            if (!row) {
                return;
            }
            HtmlViewer.seturl(doc.URL);
            HtmlViewer.getrow('<table>' + row.outerHTML + '</table>');
        }, true);
        var frames = doc.querySelectorAll('frame, iframe');
        for (var i = 0; i < frames.length; i++) {
            watchFrame(frames[i]);
        }
    }

    function watchFrame(frame) {
        // A frame that loads another page gets a new document, which is watched in its turn.
        frame.addEventListener('load', function () {
            watch(contentOf(frame));
        });
        watch(contentOf(frame));
    }

    watch(document);
})();
