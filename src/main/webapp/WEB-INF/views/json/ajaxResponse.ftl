{"worked":${worked?c},"errorMsg":"${(errorMsg!"")?json_string}"}
