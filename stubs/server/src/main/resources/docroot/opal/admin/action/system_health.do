<html>
<body>
<p>Stand-in diagnostics system health.</p>
</body>
</html>
