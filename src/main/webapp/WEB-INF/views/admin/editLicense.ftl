<html>
<head><title>Licenses</title></head>
<body>
<h1>Licenses</h1>
<#list actionErrors as error><p class="error">${error?html}</p></#list>
<#list actionMessages as message><p>${message?html}</p></#list>
<form method="post" action="editLicense.do">
    <p>FishEye license<br><textarea name="feLicense" rows="8" cols="80">${(feLicense!"")?html}</textarea></p>
    <#list fieldErrors["feLicense"]![] as error><p class="error">${error?html}</p></#list>
    <p>Crucible license<br><textarea name="cruLicense" rows="8" cols="80">${(cruLicense!"")?html}</textarea></p>
    <#list fieldErrors["cruLicense"]![] as error><p class="error">${error?html}</p></#list>
    <p><input type="submit" value="Save"></p>
</form>
</body>
</html>
