<%@ include file="common.jspf" %><%@ page import="jp.valsarel.common.db.model.User" %>
<h1>ユーザー選択</h1>
<form method="get" action="userChoice.do">
<input type="hidden" name="mode" value="search">
<input type="text" name="search_user" value="<%= h(request.getParameter("search_user")) %>">
<input type="submit" value="検索">
</form>
<% List<?> users = res == null ? null : (List<?>) res.get("users"); if (users != null) { %>
<table>
<tr><nyx:th>user id</nyx:th><nyx:th>name</nyx:th></tr>
<% for (Object o : users) { User u = (User) o; %>
<tr><nyx:td><%= h(u.getUserId()) %></nyx:td><nyx:td><%= h(u.getUserName()) %></nyx:td></tr>
<% } %>
</table>
<p><a href="userChoice.do?mode=search&search_user=<%= h(request.getParameter("search_user")) %>&offset=<%= (Integer) request.getAttribute("offset") + (Integer) request.getAttribute("limit") %>">次へ</a></p>
<% } %>
</body></html>
