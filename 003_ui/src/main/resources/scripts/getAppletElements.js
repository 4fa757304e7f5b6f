// Lists the applet elements of the page and of its frames of the same origin.
(function () {
    var applets = [];
    function collect(doc) {
        var found = doc.getElementsByTagName("applet");
        for (var i = 0; i < found.length; i++) {
            applets.push({id: found[i].id, appletString: found[i].outerHTML});
        }
        var frames = doc.querySelectorAll("frame, iframe");
        for (var j = 0; j < frames.length; j++) {
            try {
                if (frames[j].contentDocument) {
                    collect(frames[j].contentDocument);
                }
            } catch (e) {
                // a frame of another origin can't be read
            }
        }
    }
    collect(document);
    return applets;
})();
