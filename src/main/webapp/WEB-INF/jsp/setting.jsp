<%@ include file="common.jspf" %><%@ page import="jp.valsarel.common.db.NyxSetting, jp.valsarel.common.db.Setting" %>
<h1>設定</h1>
<p><a href="setting.do?mode=ca_connect">CA接続テスト</a> | <a href="setting.do?mode=sso_connect">SSO接続テスト</a> | <a href="setting.do?mode=app_connect">APP接続テスト</a> | <a href="setting.do?mode=ca_init">CAデータベース初期化</a></p>
<form method="post" action="setting.do">
<input type="hidden" name="mode" value="update">
<input type="text" name="name"> <input type="text" name="value"> <input type="submit" value="保存">
</form>
<%
	NyxSetting settingManager = (NyxSetting) request.getAttribute("settingManager");
	if (settingManager != null && response.getStatus() != HttpServletResponse.SC_UNAUTHORIZED) {
%>
<table>
<tr><nyx:th>category</nyx:th><nyx:th>name</nyx:th><nyx:th>value</nyx:th><nyx:th>edit</nyx:th></tr>
<% for (Setting s : settingManager.getSettingMap().values()) { %>
<tr><nyx:td><%= h(s.getParent()) %></nyx:td><nyx:td title="<%= s.getDisplay() %>"><%= h(s.getName()) %></nyx:td><nyx:td><%= h(s.getValue()) %></nyx:td><nyx:td><%= h(s.getMode()) %></nyx:td></tr>
<% } %>
</table>
<% } %>
</body></html>
