{"worked":false,"errorMsg":"${validationError?js_string}"}
