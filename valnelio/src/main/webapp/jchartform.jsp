<%@ page contentType="text/html" %>
<%
  String mid = request.getParameter("measurement");
  if (mid == null || !mid.matches("[0-9]+")) mid = "";
%>
<html><head><title>Chart</title><link rel="stylesheet" type="text/css" href="/general.css"></head>
<body>
<h2>Chart of measurement <%= mid %></h2>
<form action="/jchart" method="get">
<input type="hidden" name="mid" value="<%= mid %>">
<table class="inner">
<tr><td>Type</td><td><select name="type"><option>graph</option><option>histogram</option></select></td></tr>
<tr><td>Title</td><td><input type="text" name="title" value="Measurement <%= mid %>"></td></tr>
<tr><td>Last seconds</td><td><input type="text" name="time" value="86400"></td></tr>
<tr><td>Width</td><td><input type="text" name="x" value="600"></td></tr>
<tr><td>Height</td><td><input type="text" name="y" value="400"></td></tr>
</table>
<input type="submit" value="Draw">
</form>
</body></html>
