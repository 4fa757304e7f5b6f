<html>
<body>
<script>
writeToDom('<param name="fnd_cache_archive" value="lib/ss_stubs-api.jar,lib/bootstrap.jar.pack.gz,remote_client.jar">')
writeToDom('<param name="fnd_cache_version" value="1,1,1">')
writeToDom('<param name="server_name" value="stand-in">')
</script>
</body>
</html>
