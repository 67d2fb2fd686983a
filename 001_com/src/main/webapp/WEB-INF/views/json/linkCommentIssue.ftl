{"worked":${(errorMsg??)?string("false","true")},"key":"${(key!"")?js_string}","status":"${(status!"")?js_string}","url":"${(url!"")?js_string}","errorMsg":"${(errorMsg!"")?js_string}"}
