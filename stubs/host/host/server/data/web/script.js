document.addEventListener("DOMContentLoaded", function () { document.title = document.title + " (loaded)"; });
