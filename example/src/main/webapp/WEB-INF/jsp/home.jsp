<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html>
<body>
<h1><fmt:message key="title" bundle="${bundle}"/></h1>
<p><fmt:message key="greeting" bundle="${bundle}"><fmt:param value="${userName}"/></fmt:message></p>
<form method="post" action="greet">
  <input type="hidden" name="nonce" value="${nonce}"/>
  <input name="name"/>
  <button>Greet</button>
</form>
<p>Ajax nonce: <span id="ajaxNonce">${ajaxNonce}</span></p>
</body>
</html>
