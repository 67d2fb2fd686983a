{"worked":${worked?c},"errorMsg":"${(errorMsg!"")?js_string}"}
