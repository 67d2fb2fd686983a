<#list changesets as data>
${data.cs.displayId} by ${data.cs.author} in ${repname}:/${watchpath}
${data.cs.comment!""}
<#list data.cs.revisions as rev>
  ${rev.path} ${rev.revision}
</#list>
<#if data.canComment>Discuss: ${data.commentUrlAbs}</#if>

</#list>
