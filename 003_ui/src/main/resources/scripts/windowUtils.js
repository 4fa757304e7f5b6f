// Runs in a popup that its page has hidden: the window that opened it gets the focus back.
if (window.opener && !window.opener.closed) {
    window.opener.focus();
}
