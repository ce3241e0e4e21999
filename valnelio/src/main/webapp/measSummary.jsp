<%@ page contentType="text/html" %>
<html><head><title>Measurement Summary</title><link rel="stylesheet" type="text/css" href="/general.css"></head>
<body>
<table class="outline">
<tr><td colspan="2" class="title">Measurement Summary</td></tr>
<tr class="row0"><td>Probes</td><td>${numProbes}</td></tr>
<tr class="row1"><td>Measurement channels</td><td>${numMeasChannels}</td></tr>
<tr class="row0"><td>Measurement samples</td><td>${numMeasSamples}</td></tr>
<tr class="row1"><td>Date</td><td>${dateTime}</td></tr>
</table>
</body></html>
