/* MAP bridge, injected after every page: ClxMapService.exec calls CLX_MAP.exec(plugin, action, callbackId, argsJson);
   the app answers with ClxMapService.handleCallback(callbackId, base64(json)). */
(function (w) {
  if (w.ClxMapService) { return; }
  var callbacks = {}, seq = 0;
  w.ClxMapService = {
    exec: function (plugin, action, args, onResult) {
      var id = plugin + '.' + action + '.' + (++seq);
      if (typeof onResult === 'function') { callbacks[id] = onResult; }
      w.CLX_MAP.exec(plugin, action, id, typeof args === 'string' ? args : JSON.stringify(args || {}));
      return id;
    },
    handleCallback: function (id, base64Json) {
      var onResult = callbacks[id];
      delete callbacks[id];
      if (onResult) { onResult(JSON.parse(decodeURIComponent(escape(w.atob(base64Json))))); }
    }
  };
  w.MapSpinnerWebInterface = {
    showSpinner: function () { w.ClxMapService.exec('MapSpinnerWebInterface', 'showSpinner'); }
  };
})(window);
