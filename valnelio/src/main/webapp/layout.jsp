<%@ page contentType="text/html" %>
<html><head><title>Valnelio</title><link rel="stylesheet" type="text/css" href="/general.css"></head>
<body>
<table class="outline" width="100%">
<tr><td class="title">Valnelio</td></tr>
<tr class="row0"><td>
 <a href="/listRegisteredMeasurements">Measurements</a> |
 <a href="/viewMeasSummary">Summary</a> |
 <a href="/registry">Objects</a> |
 <a href="/store">Stores</a> |
 <a href="/mqstatus">Message queue</a> |
 <a href="/dbsetup/def">Database</a>
</td></tr>
<tr><td><jsp:include page="${body}"/></td></tr>
</table>
</body></html>
