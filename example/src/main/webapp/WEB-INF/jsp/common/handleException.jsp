<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<h1>${exceptionObj.message}</h1>
<p>${exceptionObj.cause}</p>
</body>
</html>
