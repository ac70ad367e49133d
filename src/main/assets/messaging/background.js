// Relays between the app (native app "browser") and the content script of the page shown.
const app = browser.runtime.connectNative("browser");
let page = null;

browser.runtime.onConnect.addListener(port => {
  page = port;
  port.onMessage.addListener(message => app.postMessage(message));
  port.onDisconnect.addListener(() => {
    if (page === port) {
      page = null;
    }
  });
});

app.onMessage.addListener(message => {
  if (page) {
    page.postMessage(message);
  }
});
