// Portal stand-in's chat script: the app fetches every chat.js afresh.
window.portalChat = { ready: true };
