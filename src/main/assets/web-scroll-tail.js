(function (px) {
  var root = document.documentElement;
  if (!root || !document.body) return false;
  var style = document.getElementById('le-scroll-tail');
  if (!style) {
    style = document.createElement('style');
    style.id = 'le-scroll-tail';
    (document.head || root).appendChild(style);
  }
  style.textContent = px > 0 ? 'body{padding-bottom:' + px + 'px !important}' : '';
  return px > 0;
})
