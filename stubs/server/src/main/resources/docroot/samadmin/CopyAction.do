<html>
<head><title>CopyAction</title></head>
<body><p>Done.</p></body>
</html>
