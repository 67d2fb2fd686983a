{"worked":${worked?c},"errorMsg":"${(errorMsg!"")?json_string}","title":"${(title!"")?json_string}","description":"${(description!"")?json_string}","allowJoin":${allowJoin?c}}
