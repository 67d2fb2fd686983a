<html>
<head><title>People<#if repositoryName??> of ${repositoryName?html}:/${pi.localPath.path?html}</#if></title></head>
<body>
<h1>People<#if repositoryName??> of ${repositoryName?html}:/${pi.localPath.path?html}</#if></h1>
<#list actionErrors as error><p class="error">${error?html}</p></#list>
<#if peopleList??>
<table>
<tr><th>Name</th><th>Display name</th><#if repositoryName??><th>Commits</th></#if></tr>
<#list peopleList as person>
<tr class="person"><td>${person.name?html}</td><td>${(person.displayName!"")?html}</td><#if repositoryName??><td>${person.commits}</td></#if></tr>
</#list>
</table>
</#if>
</body>
</html>
