// The page's side of the app: messages go to the app through the messaging extension.
function app(command, params, callback) {
  window.postMessage({command: command, params: params || {}, callback: callback}, "*");
}

// Asked by the app on the back key: "index" exits on a double press, other pages go back.
function getCurrentPageType() {
  return document.body.dataset.page;
}

window.addEventListener("load", function () {
  app("onload");
});
