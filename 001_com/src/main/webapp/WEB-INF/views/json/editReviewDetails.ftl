{"worked":${worked?c},"errorMsg":"${(errorMsg!"")?js_string}","title":"${(title!"")?js_string}","description":"${(description!"")?js_string}","allowJoin":${allowJoin?c}}
