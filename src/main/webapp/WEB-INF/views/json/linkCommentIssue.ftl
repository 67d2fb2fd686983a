{"worked":${(errorMsg??)?string("false","true")},"key":"${(key!"")?json_string}","status":"${(status!"")?json_string}","url":"${(url!"")?json_string}","errorMsg":"${(errorMsg!"")?json_string}"}
