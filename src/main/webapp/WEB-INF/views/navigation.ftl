<html>
<head><title>Navigation</title></head>
<body>
<#list adminSections as section><#if section.items?has_content>
<h2>${section.label?html}</h2>
<ul><#list section.items as item><li><a href="${item.url?html}">${item.label?html}</a></li></#list></ul>
</#if></#list>
</body>
</html>
