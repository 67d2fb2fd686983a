{"worked":false,"loginRequired":true}
