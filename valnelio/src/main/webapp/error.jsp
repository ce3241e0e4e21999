<%@ page contentType="text/html" %>
<html><head><title>Error</title><link rel="stylesheet" type="text/css" href="/general.css"></head>
<body>
<h2>Error</h2>
<p>The page could not be built; the server log tells why.</p>
</body></html>
