// Relays between the page and the background script.
// Page -> app: the page calls window.postMessage({command: ..., params: ..., callback: ...}, "*").
// App -> page: {script, callback?}: the script runs in the page (window.eval runs in the page's
// context); with a callback, its result goes back as {callback, value}.
const background = browser.runtime.connect();

window.addEventListener("message", event => {
  if (event.source === window && event.data && event.data.command) {
    background.postMessage(JSON.parse(JSON.stringify(event.data)));
  }
});

background.onMessage.addListener(message => {
  const value = window.eval(message.script);
  if (message.callback) {
    background.postMessage({callback: message.callback, value: value});
  }
});
