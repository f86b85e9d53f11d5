<%@ include file="common.jspf" %><%@ page import="jp.valsarel.common.db.model.*" %><% if (request.getHeader("NyxAuthGate") != null) { /* 認証ゲート経由の表示 */ %><nyx:checkAuth/><% } %>
<h1>アドレス帳</h1>
<%
	String[] keys = {"self", "email", "subemail", "telephone", "mobaile", "sex", "birthday", "address", "skin", "memo"};
	User user = res == null ? null : (User) res.get("user");
	if (user != null) {
		boolean disable = Boolean.TRUE.equals(res.get("disable"));
%>
<form method="post" action="address.do">
<input type="hidden" name="mode" value="editdo">
<input type="hidden" name="user_id" value="<%= h(user.getUserId()) %>">
<table>
<tr><nyx:th>user</nyx:th><nyx:td><%= h(user.getUserId()) %> <%= h(user.getUserName()) %></nyx:td></tr>
<% for (String key : keys) { Ext ext = user.getExt().get(key); %>
<tr><nyx:th><%= key %></nyx:th><nyx:td><input type="text" name="<%= key %>" value="<%= ext == null ? "" : h(ext.getFieldValue()) %>"<%= disable ? " disabled" : "" %>>
<select name="<%= key %>_check"<%= disable ? " disabled" : "" %>><% for (String m : new String[] {"", "OPEN", "MASK", "HIDDEN"}) { %><option value="<%= m %>"<%= ext != null && m.equals(ext.getFieldModify()) ? " selected" : "" %>><%= m %></option><% } %></select></nyx:td></tr>
<% } %>
<tr><nyx:th>skins</nyx:th><nyx:td><%= h(res.get("skins")) %></nyx:td></tr>
<tr><nyx:th>access</nyx:th><nyx:td><% for (AccessUser au : user.getAccessUser()) { %><label><input type="checkbox" name="user" value="<%= h(au.getVerifyUserId()) %>" checked><%= h(au.getVerifyUserId()) %></label> <% } %><% for (AccessContext ac : user.getAccessContext()) { %><label><input type="checkbox" name="context" value="<%= ac.getVerifyContextCode() %>" checked><%= ac.getVerifyContextCode() %></label> <% } %></nyx:td></tr>
</table>
<% if (!disable) { %><input type="submit" value="保存"><% } %>
</form>
<% } else { %>
<form method="get" action="address.do">
<input type="hidden" name="mode" value="searchdo">
ユーザー <input type="text" name="user_name_search" value="<%= h(request.getParameter("user_name_search")) %>">
コンテキスト <input type="text" name="context_name_search" value="<%= h(request.getParameter("context_name_search")) %>">
<input type="submit" value="検索">
</form>
<% List<?> users = res == null ? null : (List<?>) res.get("users"); if (users != null) { %>
<p><%= request.getAttribute("rowcount") %> 件</p>
<table>
<tr><nyx:th>user id</nyx:th><nyx:th>name</nyx:th></tr>
<% for (Object o : users) { User u = (User) o; %>
<tr><nyx:td><a href="address.do?mode=view&user_id=<%= h(u.getUserId()) %>"><%= h(u.getUserId()) %></a></nyx:td><nyx:td><%= h(u.getUserName()) %></nyx:td></tr>
<% } %>
</table>
<% } } %>
</body></html>
