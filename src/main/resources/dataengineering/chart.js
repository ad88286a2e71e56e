// Chart: legend buttons toggle series; points show their values in #tip.
(function () {
  var tip = document.getElementById('tip');
  document.querySelectorAll('[data-toggle]').forEach(function (b) {
    b.addEventListener('click', function () {
      var on = b.getAttribute('aria-pressed') !== 'false';
      b.setAttribute('aria-pressed', on ? 'false' : 'true');
      document.querySelectorAll('[data-s="' + b.getAttribute('data-toggle') + '"]').forEach(function (e) {
        if (on) e.setAttribute('hidden', ''); else e.removeAttribute('hidden');
      });
    });
  });
  if (!tip) return;
  function show(ev) {
    var t = ev.target;
    if (!t.hasAttribute || !t.hasAttribute('data-n')) return;
    var b = document.createElement('b'), v = document.createElement('div');
    var y = t.getAttribute('data-y'), u = t.getAttribute('data-u');
    b.textContent = t.getAttribute('data-n');
    v.textContent = t.getAttribute('data-x') + ': ' + (y || '–') + (y && u ? ' ' + u : '');
    tip.replaceChildren(b, v);
    tip.hidden = false;
    var f = tip.parentNode.getBoundingClientRect(), r = t.getBoundingClientRect();
    var x = r.left - f.left + r.width / 2 + 10, top = r.top - f.top - tip.offsetHeight - 6;
    if (x + tip.offsetWidth > f.width) x = Math.max(0, r.left - f.left - tip.offsetWidth - 10);
    if (top < 0) top = r.bottom - f.top + 6;
    tip.style.left = x + 'px';
    tip.style.top = top + 'px';
  }
  function hide(ev) {
    if (ev.target.hasAttribute && ev.target.hasAttribute('data-n')) tip.hidden = true;
  }
  document.addEventListener('mouseover', show);
  document.addEventListener('focusin', show);
  document.addEventListener('mouseout', hide);
  document.addEventListener('focusout', hide);
})();
