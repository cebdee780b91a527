document.body.style.background = "url(css/images/logo.png)";
