<html>
<head><title>JIRA server</title></head>
<body>
<h1>JIRA server ${(name!jiraServerName!"")?html}</h1>
<#list actionErrors as error><p class="error">${error?html}</p></#list>
<#list actionMessages as message><p>${message?html}</p></#list>
<#if authorisationUri??><p><a href="${authorisationUri?html}">Log in to ${(jiraServerName!"")?html}</a></p></#if>
<form method="post" action="updateJiraServer.do">
    <input type="hidden" name="id" value="${(id!"")?html}">
    <#if showActivityItemProviderCheckbox><p><label><input type="checkbox" name="activityItemProvider" value="true"<#if activityItemProvider> checked</#if>> Activity streams</label></p></#if>
    <p><label><input type="checkbox" name="allowUnassigned" value="true"<#if allowUnassigned> checked</#if>> Allow unassigned sub-tasks</label></p>
    <p>Sub-task type <#if issueTypes??><select name="subtaskId"><#list issueTypes as type><option value="${type.id}"<#if (subtaskId!"")?string == type.id> selected</#if>>${type.name?html}</option></#list></select><#else><input name="subtaskId" value="${(subtaskId?c)!""}"></#if></p>
    <p>Resolution transition <input name="subtaskResolutionActionId" value="${(subtaskResolutionActionId?c)!""}"></p>
    <p>Resolution <#if resolutions??><select name="subtaskResolutionId"><#list resolutions as resolution><option value="${resolution.id}"<#if (subtaskResolutionId!"")?string == resolution.id> selected</#if>>${resolution.name?html}</option></#list></select><#else><input name="subtaskResolutionId" value="${(subtaskResolutionId?c)!""}"></#if></p>
    <p><input type="submit" value="Save"> <input type="submit" name="testConnection" value="Test Connection"></p>
</form>
</body>
</html>
