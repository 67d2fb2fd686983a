{"worked":false,"errorMsg":"${validationError?json_string}"}
