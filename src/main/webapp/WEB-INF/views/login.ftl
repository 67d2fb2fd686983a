<html>
<head><title>Log in</title></head>
<body>
<h1>Log in</h1>
<#list actionErrors as error><p class="error">${error?html}</p></#list>
<form method="post" action="login.do">
    <p>Username <input name="username"></p>
    <p>Password <input type="password" name="password"></p>
    <p><label><input type="checkbox" name="rememberMe" value="true"> Remember me</label></p>
    <p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
