<html>
<body>
<p>Signed in with the diagnostics session: going on to the system health page.</p>
<script>location.href = "system_health.do";</script>
</body>
</html>
