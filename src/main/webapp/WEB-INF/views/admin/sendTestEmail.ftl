<html>
<head><title>Send a test email</title></head>
<body>
<h1>Send a test email</h1>
<form method="post" action="sendTestEmail.do">
    <p>To <input name="to" value="${(to!"")?html}"></p>
    <#list fieldErrors["to"]![] as error><p class="error">${error?html}</p></#list>
    <p>From <input name="from" value="${(from!"")?html}"></p>
    <p>Subject <input name="subject" value="${(subject!"")?html}"></p>
    <p>Message<br><textarea name="message" rows="4" cols="80">${(message!"")?html}</textarea></p>
    <p><input type="submit" value="Send"></p>
</form>
<#if maillog??><h2>Mail log</h2><div class="maillog">${maillog}</div></#if>
</body>
</html>
