<%@ include file="common.jspf" %><%@ page import="jp.valsarel.common.db.model.Context" %>
<h1>コンテキスト選択</h1>
<form method="get" action="contextChoice.do">
<input type="hidden" name="mode" value="search">
<input type="text" name="search_context" value="<%= h(request.getParameter("search_context")) %>">
<% for (Context.ContextType t : Context.ContextType.visibleValues()) { %>
<label><input type="checkbox" name="<%= t.getValue() %>" value="true"<%= "true".equals(request.getParameter(t.getValue())) ? " checked" : "" %>><%= h(Context.ContextType.getVisibleMap().get(t.getValue())) %></label>
<% } %>
<input type="submit" value="検索">
</form>
<% List<?> contexts = res == null ? null : (List<?>) res.get("contexts"); if (contexts != null) { %>
<table>
<tr><nyx:th>code</nyx:th><nyx:th>name</nyx:th><nyx:th>type</nyx:th></tr>
<% for (Object o : contexts) { Context c = (Context) o; %>
<tr><nyx:td><%= c.getContextCode() %></nyx:td><nyx:td><%= h(c.getContextName()) %></nyx:td><nyx:td><%= h(c.getContextType()) %></nyx:td></tr>
<% } %>
</table>
<% } %>
</body></html>
