<html>
<head><title>PasteAction</title></head>
<body><p>Done.</p></body>
</html>
