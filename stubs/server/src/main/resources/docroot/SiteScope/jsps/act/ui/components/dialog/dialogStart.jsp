<html>
<head><title>Report</title></head>
<body>
<p>Opening the report...</p>
<script>window.open(window.opener.__targetURL, "report");</script>
</body>
</html>
